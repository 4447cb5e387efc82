/*
 * Handles a click on one of a track item's actions. The constructor that was used sets the mode,
 * and the three constructors differ only in parameter order. Mode 0 opens the track settings for
 * the stored track id. Mode 1 builds the edit-tools dialog for the track at position, gives each
 * tool button its own listener sharing the same handler, names and finishing object, and starts a
 * background city lookup. Any other mode closes the current dialog and asks for calendar entry
 * text.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.util.ArrayList;
import java.util.Map;

import tasks.DispatchTask;

/**
 * Click handler for a track item: mode 0 opens the track settings, 1 the edit tools,
 * 2 a dialog for a calendar entry.
 */
public final class ItemActionListener implements View.OnClickListener {

    public final int mode; // 0:track settings, 1:edit tools, 2:calendar entry
    public final KukanAct activity;
    public final AlertDialog dialog;
    public final int position;
    /**
     * Holds the track id in modes 0 and 1 and the string token in mode 2; onClick casts it to
     * match.
     */
    public final Object value;

    public ItemActionListener(KukanAct activity, Long trackId, AlertDialog alt, int posFinal) {
        this.mode = 0; this.activity = activity; this.value = trackId; this.dialog = alt; this.position = posFinal;
    }

    public ItemActionListener(KukanAct activity, int position, AlertDialog dialog, Long trackId) {
        this.mode = 1; this.activity = activity; this.position = position; this.dialog = dialog; this.value = trackId;
    }

    public ItemActionListener(KukanAct activity, AlertDialog alt, int posFinal, String hopCountToken) {
        this.mode = 2; this.activity = activity; this.dialog = alt; this.position = posFinal; this.value = hopCountToken;
    }

    @Override
    public void onClick(View v) {
        final Object itemValue = value;
        final KukanAct mEx = activity;
        switch (mode) {
        case 0: {
            KukanAct.showTrackSettings(mEx, mEx.nameMap, (Long) itemValue, new UiTask(8, this));
        } break;
        case 1: {
            final KukanAct mKukanAct = activity;
            // While RecordStorage reports the run flag as set, editing is refused with a toast and
            // no dialog is built.
            if(RecordStorage.isRunFlag1Set(mKukanAct)){
                Toast.makeText(mKukanAct, R.string.ka_t_editerr, Toast.LENGTH_LONG).show();
            } else {
                final Integer iMaxItem = mKukanAct.selectingIndex;
                final ArrayList<TrackEntry> kukanList = mKukanAct.trackList;
                final Map mapTrackNameSet = mKukanAct.nameMap;
                final Handler handler = new Handler();
                // Every tool receives this same DispatchTask 12, built with the activity's
                // selectingIndex as read at click time.
                final DispatchTask updateCalendar = new DispatchTask(12, this, iMaxItem);
                int position = this.position;
                // The names come from the nameMap array stored under the track's start time in
                // milliseconds; they supply the title, export and URL values handed to every tool.
                final androidx.fragment.app.g_2 namesSet = androidx.fragment.app.g_2.B(
                        (String[]) mapTrackNameSet.get(kukanList.get(position).startTime.getTime()));
                final String sTitle = (String) namesSet.e;
                final String sExport = (String) namesSet.h;
                final String sUrl = (String) namesSet.f;
                // Only the Mabiki button's listener receives this record count.
                final int count = KukanAct.readRecordCount(mKukanAct, kukanList.get(position));
                final View view = mKukanAct.getLayoutInflater().inflate(R.layout.editdesc, null);
                ((RadioGroup) view.findViewById(R.id.edtool)).setOnCheckedChangeListener(
                    new ToolSwitchListener(view, 0));
                AlertDialog.Builder adb = new AlertDialog.Builder(mKukanAct);
                adb.setTitle(R.string.et_edittool_dt).setIcon(R.drawable.ic_cut)
                   .setView(view)
                   .setPositiveButton(R.string.dialog_close, new ClickHandler(10));
                final AlertDialog alt = adb.show();
                // Built after show() because it needs the shown dialog; every tool gets this one
                // object together with the handler and the update task.
                final androidx.fragment.app.c finalize = new androidx.fragment.app.c(alt, handler, updateCalendar);

                view.findViewById(R.id.btnEditMerge).setOnClickListener(
                    new MergeTrackClickListener(mKukanAct, handler, kukanList, mapTrackNameSet, position,
                            sTitle, sExport, finalize));
                // Smooth, Trim and TimeShift share EditToolClickListener and are told apart by its
                // second argument: 0, 1 and 2.
                View.OnClickListener buttonListener = new EditToolClickListener(position, 0,
                        mKukanAct, handler, finalize, sTitle, sExport, sUrl, kukanList, mapTrackNameSet);
                view.findViewById(R.id.btnEditSmooth).setOnClickListener( buttonListener );
                buttonListener = new BackupClickListener(position, count,
                        mKukanAct, handler, finalize, sTitle, sExport, sUrl, kukanList, mapTrackNameSet);
                view.findViewById(R.id.btnEditMabiki).setOnClickListener( buttonListener );
                buttonListener = new EditToolClickListener(position, 1,
                        mKukanAct, handler, finalize, sTitle, sExport, sUrl, kukanList, mapTrackNameSet);
                view.findViewById(R.id.btnEditTrim).setOnClickListener( buttonListener );
                buttonListener = new EditToolClickListener(position, 2,
                        mKukanAct, handler, finalize, sTitle, sExport, sUrl, kukanList, mapTrackNameSet);
                view.findViewById(R.id.btnEditTimeShift).setOnClickListener( buttonListener );

                view.findViewById(R.id.btnEditGsiAlt).setOnClickListener(
                        new EditGsiListener(mKukanAct, kukanList, position, handler, mapTrackNameSet, sTitle, finalize,
                                sExport, sUrl));

                // Started last, after all listeners are set, on its own thread with the inflated
                // view.
                new CityLookupTask(kukanList, position, mKukanAct, view).start();
            }
        } break;
        default: {
            final KukanAct mEx2 = activity;
            final KukanAct mEx4 = activity;
            // The default mode closes the item dialog before opening the calendar dialog.
            dialog.dismiss();
            final String sTags = (String) itemValue;
            final String sDate = sTags;
            final TrackEntry trackEntry = (TrackEntry) mEx4.trackList.get(position);
            final String sDesc = ExternalUtil.formatDistance(KukanAct.countTrackPoints(mEx4, trackEntry));
            EditText edtComment = new EditText(mEx4);
            // The text box is prefilled with the token, a space, and the value from
            // countTrackPoints formatted by ExternalUtil.formatDistance. The OK button passes the
            // edited text, the entry and the token to DialogClickListener3.
            edtComment.setText(sDate + " " + sDesc);
            AlertDialog.Builder adb = new AlertDialog.Builder(mEx4);
            adb.setIcon(android.R.drawable.ic_menu_month).setTitle(R.string.eu_gcalendar_dt).setMessage(R.string.eu_gcalendar_dm).setView(edtComment)
                .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(edtComment, trackEntry, mEx2, sDate))
                .setNegativeButton(R.string.dialog_cancel, new ClickHandler(15)).show();
        } break;
        }
    }

}
