/*
 * Runs off the UI thread to write the displayed calendar to outFile, either as a PNG snapshot of
 * the table view or as a CSV file with one line per day, and then posts the follow-up work to the
 * activity's UI thread. Any failure while writing, including wrapped IOExceptions, posts
 * ExportUiAction kind 0 and an error toast, then stops. On success the same UI action is posted,
 * and then the file is either offered for sharing through an ACTION_SEND intent or saved. Saving
 * copies the file to a SAF destination when outUri is set, and a DispatchTask 3 receives the final
 * path.
 */
package app.evverex.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

import saf.SafFile;
import tasks.DispatchTask;

/**
 * Writes the calendar as a PNG image or as a per-day CSV file, then shares or saves it.
 */
public final class ExportThread extends Thread {

    public final CalendarAct activity;
    public final boolean asImage;  // true:image  false:csv
    public final View tab_view;
    public final File outFile;
    public final ProgressDialog progDlg;
    public final boolean share;
    public final Uri outUri;
    public final String safName;

    public ExportThread(CalendarAct activity, boolean asImage, View tab_view,
                 File outFile, DetachAwareProgressDialog progDlg,
                 boolean share, Uri outUri, String safName) {
        this.activity = activity; this.asImage = asImage; this.tab_view = tab_view;
        this.outFile = outFile; this.progDlg = progDlg; this.share = share; this.outUri = outUri;
        this.safName = safName;
    }

    @Override
    public void run() {
        final CalendarAct mEx = activity;
        final boolean mAsImage = asImage;
        final File tmpFile = outFile;
        try {
            try {
                if (mAsImage) {
                    TableLayout table = (TableLayout) tab_view.findViewById(R.id.tab_cal);
                    // The table must already be measured; a zero width or height makes
                    // Bitmap.createBitmap throw, which lands in the error path below. RGB_565
                    // keeps no alpha channel and uses two bytes per pixel.
                    Bitmap bitmapsrc = Bitmap.createBitmap(
                            table.getMeasuredWidth(), table.getMeasuredHeight(), Bitmap.Config.RGB_565);
                    bitmapsrc.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    Canvas canvas = new Canvas( bitmapsrc );
                    table .draw( canvas );
                    ByteArrayOutputStream baos;
                    baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the compressor ignores the quality value 0.
                    bitmapsrc.compress(Bitmap.CompressFormat.PNG, 0, baos);
                    FileUtil.writeBytes(tmpFile, baos.toByteArray(), false);

                    // Images larger than 400 px are decoded again from the file and rewritten
                    if(bitmapsrc.getHeight() > 400 || bitmapsrc.getWidth() > 400){
                        // The size check uses the unscaled bitmap, so a 500 by 300 table is
                        // rewritten while a 400 by 400 one keeps its first write.
                        bitmapsrc = GpsCache.decodeScaledBitmap(tmpFile.getAbsolutePath());
                        baos = new ByteArrayOutputStream();
                        bitmapsrc.compress(Bitmap.CompressFormat.PNG, 0, baos);
                        FileUtil.writeBytes(tmpFile, baos.toByteArray(), false);
                    }
                } else {
                    DateFormat k_dateFormat = new SimpleDateFormat("yyyy/M/d");
                    // Works on a clone so the activity's displayed month is left alone; day 1 is
                    // set before getActualMaximum so the month length is read from a valid date.
                    Calendar dt = (Calendar) mEx.displayedMonth.clone();
                    dt.set(Calendar.DAY_OF_MONTH, 1);
                    final int mx = dt.getActualMaximum(Calendar.DAY_OF_MONTH);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= mx; i++) {
                        dt.set(Calendar.DAY_OF_MONTH, i);
                        final String sFilterDay = mEx.keyFormat.format(dt.getTime());
                        // The per-day values sit in the map at index selectedGroup + 2, keyed by
                        // the keyFormat day string. A day with no entry writes an empty field, so
                        // a 30-day month gives 30 lines, some of which may be a date followed by a
                        // bare comma.
                        final Integer mils = (Integer) ((ConcurrentHashMap) mEx.dayDistancesByMonth.get(mEx.selectedGroup+2)).get(sFilterDay);
                        sb.append(k_dateFormat.format(dt.getTime()))
                                .append(",")
                                .append(mils == null ? "" : mils.toString())
                                .append("\n");
                    }
                    FileUtil.writeText(tmpFile, sb.toString(), false);
                }
            } catch (IOException ex) {
                // Wrapping the IOException lets the single Throwable handler below treat it like
                // any other failure.
                throw new RuntimeException(ex);
            }
        } catch (Throwable ex) {
            // A failure posts the same UI action as success, then shows the error; sharing and
            // saving are skipped.
            mEx.runOnUiThread(new ExportUiAction(this, 0));
            showError(ex);
            return;
        }
        mEx.runOnUiThread(new ExportUiAction(this, 0));

        String mimeType;
        if (mAsImage) mimeType = "image/png";
        else          mimeType = "text/csv";

        final CalendarAct mEx2 = mEx;
        if(share){
            // On Nougat and later both formats are shared with an intent through IntentLaunchTask
            // 0; earlier versions use IntentLaunchTask 1 only for CSV and hand images to
            // ExportUiAction 1.
            if(RecordStorage.isNougatOrLater()){
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mimeType);
                RecordStorage.putFileExtra(mEx2, intent, tmpFile);
                mEx2.runOnUiThread(new IntentLaunchTask(this, intent, 0));
            }else{
                if(!mAsImage){
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    RecordStorage.putFileExtra(mEx2, intent, tmpFile);
                    mEx2.runOnUiThread(new IntentLaunchTask(this, intent, 1));
                }else{
                    mEx2.runOnUiThread( new ExportUiAction(this, 1) );
                }
            }
        }else{
            Runnable click_r = null;
            if(outUri != null){
                // Copy the temporary file to the SAF destination, then remove it
                final SafFile safFile = new SafFile(mEx2, "[SAF@EXPORT]", safName, mimeType);
                OutputStream out = safFile.openOutputStream();
                try{
                    FileUtil.copyFileToStream(tmpFile, out);
                }catch(IOException ex){
                    // If the copy fails, only the error is shown and the temporary file is kept.
                    showError(ex);
                    return;
                }

                // The SAF path is resolved before the temporary file is deleted, and the
                // DispatchTask receives that path instead of the temporary one.
                final String sTmpPath = safFile.resolvePath(mEx2);
                tmpFile.delete();
                click_r = new DispatchTask(3, this, sTmpPath);
            }else{
                click_r = new DispatchTask(3, this, tmpFile.getAbsolutePath());
            }
            mEx2.runOnUiThread(click_r);
        }
    }

    private void showError(final Throwable ex) {
        // Posts the toast to the UI thread because run executes on this worker thread; the toast
        // text is the throwable's toString.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, String.valueOf(ex), Toast.LENGTH_LONG).show();
            }
        });
    }

}
