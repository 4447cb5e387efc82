/*
 * Gathers several callback roles in one object: type picks which branch of each callback runs, and
 * value holds the object that branch casts and acts on, so a helper serves only the callbacks its
 * type was built for. Two static helpers stand apart: readRecList turns a track file of 36-byte
 * records into a type-22 helper whose map holds one SampledPath per segment, and countGroups
 * counts how many full groups a number of items fills.
 */
package app.availability;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.TelemetryData;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import app.evverex.ui.ActionClickListener;
import app.evverex.ui.DriveRestoreThread;
import app.evverex.ui.GDriveImportTask;
import app.evverex.ui.GoogleDriveBackupClickListener;
import app.evverex.ui.HierarchyChangeRelay;
import app.evverex.ui.IndexListener;
import app.evverex.ui.IntentHandler;
import app.evverex.ui.KukanMenuClickListener;
import app.evverex.ui.LoadCallback;
import app.evverex.ui.LocationHolder;
import app.evverex.ui.ProgressHolder;
import app.evverex.ui.ProgressPanelDialog;
import app.evverex.ui.RadioSelectListener;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.SampledPath;
import app.evverex.ui.StatusCallback;
import app.evverex.ui.Task;
import app.evverex.ui.TrackPoint;
import app.evverex.ui.WorkoutExportTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.WeakHashMap;

public class TaggedHelper implements IntentHandler, IndexListener, RadioSelectListener, StatusCallback, LoadCallback, Task {
    /**
     * Switches name only types 10, 13, 15, 17, 20 and 22; every other type falls to each switch's
     * default branch.
     */
    public final int type;
    /**
     * Each callback casts this to the class its type expects, so a value of another class throws
     * ClassCastException when that callback runs.
     */
    public Object value;

    public TaggedHelper(int type) {
        this.type = type;

        // Type 22 holds segment paths by key; every other type starts with a null value.
        switch (type) {
            case 22:
                value = new HashMap<Integer, SampledPath>();
                break;
        }
    }

    /**
     * Returns null when the file is missing or a read fails; an empty file still yields one entry,
     * key 0, sampled from an empty list.
     */
    public static TaggedHelper readRecList(Context context, int m) {
        File f = RecordStorage.getKukanFile(context, m);
        RecordStorage.logTrackFileAcc("readRecList. f=" + f.getAbsolutePath());
        if (!f.exists()) {
            RecordStorage.logTrackFileAcc(" ->NotFound");
            return null;
        }

        RecordStorage.logTrackFileAcc(" ->size=" + f.length());
        TaggedHelper res = new TaggedHelper(22);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f.getAbsolutePath()));
            byte[] buff = new byte[36];
            // Decoded into again for every record, which is why points kept in the list are
            // copies.
            TrackPoint pt = new TrackPoint();
            ArrayList<TrackPoint> lst = new ArrayList<TrackPoint>();
            // The first record only clears seg1 and is never added as a point. Trace: for records
            // 0 to 5 with only record 3 at altitude -30000, records 1 and 2 go under key 0, record
            // 3 closes them and sets g_id to 3, and at end of file records 4 and 5 go under key 3.
            boolean seg1 = true;
            int cnt = 0;
            int g_id = 0;
            while (true) {
                int len = in.read(buff); //バイナリモードfwriteと違いバイト数が返る
                HashMap map = (HashMap) res.value;
                // End of file stores the open segment, so the last one is kept even when no
                // separator follows it.
                if (len == -1) {
                    SampledPath sp = new SampledPath();
                    sp.sample(lst);
                    map.put(g_id, sp);
                    break;
                }

                RecordStorage.decodeRecord(pt, buff);

                // An altitude of -30000 marks a segment break; the marker record is added to no
                // segment.
                if (!seg1 && pt.altitude != -30000) {
                    // Only longitude and latitude are copied into the segment.
                    TrackPoint copyPt = new TrackPoint();
                    copyPt.longitudeE6 = pt.longitudeE6;
                    copyPt.latitudeE6 = pt.latitudeE6;
                    lst.add(copyPt);
                } else {
                    if (!seg1) {
                        //2行目以降のタイミングならMap登録
                        SampledPath sp = new SampledPath();
                        sp.sample(lst);
                        map.put(g_id, sp);
                        lst = new ArrayList<TrackPoint>();
                        // The next segment is keyed by this separator's own index, since cnt is
                        // incremented only after this step.
                        g_id = cnt;
                    } else {
                        seg1 = false;
                    }
                }
                cnt++;
            }
        } catch (IOException e) {
            if (MainAct.debug) e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //nop
                }
            }
        }
        RecordStorage.logTrackFileAcc(" ->cnt=" + ((HashMap) res.value).size());
        return res;
    }


    /**
     * For a positive cntPerGroup the result is numberGps divided by cntPerGroup, remainder
     * dropped: with 7 and 3, rec reaches 3 after the third and sixth items, giving 2, and the
     * leftover item isn't counted. For cntPerGroup of 0 or less every item counts, plus one.
     */
    public static int countGroups(int numberGps, int cntPerGroup) {
        int cnt = 0;
        int rec = 0;
        for (int i = 0; i < numberGps; i++) {
            rec++;
            if (rec == cntPerGroup) {
                rec = 0;
                cnt++;
            } else if (rec > cntPerGroup) {
                cnt++;
                rec = 1;
            }
        }
        if (rec + 1 > cntPerGroup) {
            cnt++;
        }
        return cnt;
    }

    /**
     * Type 15 ignores progress and advances the export task by its stepSize; other types pass
     * progress on as a fraction, so 50 becomes 0.5.
     */
    public void setProgress(int progress) {
        switch (type) {
            case 15:
                WorkoutExportTask workoutExportTask = (WorkoutExportTask) value;
                final float stepSize = workoutExportTask.stepSize;
                workoutExportTask.progressValue += stepSize;
                workoutExportTask.setStepProgress(workoutExportTask.progressValue);
                break;
            default:
                GDriveImportTask gDriveImportTask = (GDriveImportTask) value;
                gDriveImportTask.publishProgress(
                        progress * 0.01F,
                        null
                );
                break;
        }
    }

    /**
     * value must be a Button; it is relabelled with the restart string.
     */
    @Override
    public void perform() {
        ((Button) value).setText(R.string.ma_restart);
    }

    /**
     * Type 10 starts the intent from a CalendarAct, any other type from a ChartAct, both with
     * request code 11 for the returned result.
     */
    @Override
    public void handleIntent(Intent intent) {
        switch (type) {
            case 10:
                ((CalendarAct) value).startActivityForResult(intent, 11);
                break;
            default:
                ((ChartAct) value).startActivityForResult(intent, 11);
                break;
        }
    }

    @Override
    public void onItemSelected(int choice) {
        // The model receives the choice before the dialog is dismissed.
        ProgressPanelDialog dialog = (ProgressPanelDialog) value;
        dialog.model.onItemSelected(choice);
        dialog.dismiss();
    }

    @Override
    public void onStateChanged(boolean b) {
        // Type 17 reaches the activity through a ProgressHolder owned by a
        // GoogleDriveBackupClickListener; other types expect a DriveRestoreThread. The flag picks
        // the success or failure text.
        switch (type) {
            case 17:
                Toast.makeText(((GoogleDriveBackupClickListener) ((ProgressHolder) value).owner).mainAct,
                        b ? R.string.gdi_t_success : R.string.gdi_t_failed,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                Toast.makeText(((DriveRestoreThread) value).mainAct,
                        b ? R.string.gdi_t_success : R.string.gdi_t_failed,
                        Toast.LENGTH_LONG)
                        .show();
                break;
        }
    }

    @Override
    public void onCleared() {
        switch (type) {
            case 20: {
                // KukanAct's search has ended (its result dialog was closed): the search view
                // folds up as it does in KukanAct.onPause.
                MenuItem searchItem = (MenuItem) ((KukanAct) value).menuHolder.e;
                // Skipped when the holder has no search item, leaving nothing to collapse.
                if (searchItem != null) {
                    SearchView searchView = (SearchView) searchItem.getActionView();
                    searchView.onActionViewCollapsed();
                    searchView.clearFocus();
                }
                break;
            }
            // Shows the cancelled message in a short toast, reaching the activity as
            // onStateChanged does.
            case 17:
                Toast.makeText(((GoogleDriveBackupClickListener) ((ProgressHolder) value).owner).mainAct,
                        R.string.gdbs_canceled, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(((DriveRestoreThread) value).mainAct,
                        R.string.gdbs_canceled, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStatus(int fromClient, int left, String message) {
        // Type 13 shows message on the listener's extra button and stores left as its tag; any
        // other type shows page left in the view pager.
        switch (type) {
            case 13:
                ActionClickListener actionClickListener = (ActionClickListener) value;
                ((Button) actionClickListener.extra).setText(message);
                ((Button) actionClickListener.extra).setTag(left);
                break;
            default:
                ((KukanMenuClickListener) value).activity.viewPager.setCurrentItem(left);
                break;
        }
    }

    @Override
    public void onSelected(RadioButton button) {
        // A button with no id gets its hash code as id before its check changes are routed to the
        // group's checkedListener.
        if (button.getId() == View.NO_ID) button.setId(button.hashCode());
        button.setOnCheckedChangeListener(((HierarchyChangeRelay) value).group.checkedListener);
    }

    /**
     * Stores value as given; unlike the one-argument constructor, type 22 gets no new map here.
     */
    public TaggedHelper(int i, Object value) {
        type = i;
        this.value = value;
    }
}
