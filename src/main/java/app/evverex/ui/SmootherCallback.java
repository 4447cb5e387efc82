/*
 * UI-thread callbacks for ThinTrackTask, chosen by kind, that read the SmoothingOptionsDialog
 * stored in holder.params. Kinds 0 to 2 show the et_errremove_t_noerr toast, change the progress
 * text, or show the out-of-space toast. Any other kind handles completion. It writes a meta row
 * when nothing was removed, or deletes the track when points were removed. It then runs the
 * follow-up chain of checks, optional export and calendar, weather, backup, Drive queueing and a
 * run preference, and finally closes the tracker's activity.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import java.util.ArrayList;
import java.util.Map;

public final class SmootherCallback implements Runnable {
    public final ThinTrackTask holder;
    public final int kind;

    public SmootherCallback(ThinTrackTask holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        Context ctx;
        ThinTrackTask holder0 = this.holder;
        switch (this.kind) {
            case 0:
                ctx = ((SmoothingOptionsDialog) holder0.params).context;
                // Toast length 1 is the long duration.
                Toast.makeText(ctx, R.string.et_errremove_t_noerr, 1).show();
                return;

            case 1:
                SmoothingOptionsDialog options = (SmoothingOptionsDialog) holder0.params;
                // Only the message of the existing progress dialog changes; this callback neither
                // shows nor dismisses it.
                options.progressDialog.setMessage(options.context.getString(R.string.et_errremove_prgmes2));
                return;

            case 2:
                Context c = ((SmoothingOptionsDialog) holder0.params).context;
                Toast.makeText(c, NoSpaceException.getNoSpaceMessage(c), 1).show();
                return;

            default:
                // Completed
                TaskContext tc = ((SmoothingOptionsDialog) holder0.params).tracker;
                // The list size is read and discarded; only removedCount picks the branch below.
                java.util.List list = holder0.thinnedPoints;
                if (list != null) {
                    list.size();
                }

                int removedCount = holder0.removedCount;
                tc.getClass();
                MainAct.log("TrackSmoother finished. start onFinish");
                Long stamp = tc.timestamp;
                String tag = tc.data;
                String groupName = tc.name;
                Context ctx0 = tc.context;
                // With nothing removed, the entry for stamp becomes a row of tc.name, tc.tag, a
                // null and tc.data, and the whole map is written back.
                if (removedCount == 0) {
                    // no removal: mark in meta
                    Map paramMap = tc.params;
                    String[] row = new String[]{groupName, tc.tag, null, tag};
                    paramMap.put(stamp, row);
                    try {
                        // A RuntimeException from the write is only logged, so the follow-up chain
                        // still runs.
                        RecordStorage.writeMetaMap(ctx0, paramMap);
                    } catch (RuntimeException ex) {
                        MainAct.log(ex.toString());
                    }
                } else {
                    // removed: show toast and delete from storage
                    Toast.makeText(ctx0, R.string.ma_autoclean_end_t, 0).show();

                    try {
                        // deleteTrack receives the tracker's requestCode, 0 and false. A
                        // NoSpaceException shows the out-of-space toast, and the chain continues.
                        KukanAct.deleteTrack(tc.context, stamp, tc.requestCode, 0, false);
                    } catch (NoSpaceException e) {
                        Toast.makeText(ctx0, NoSpaceException.getNoSpaceMessage(ctx0), 1).show();

                    }
                }


                // The latest entry is fetched after the write or delete, so the later steps see
                // storage as it now stands.
                TrackEntry entry = RecordStorage.getLastKukan(ctx0, 0);
                sync.KmiCheckTask.check(ctx0, entry, groupName, tag);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx0);
                Handler h = tc.handler;
                // Export and calendar registration each depend on their own preference, and both
                // are off by default. Weather, backup restore and Drive queueing run
                // unconditionally.
                if (prefs.getBoolean("PAEXPORT", false)) {
                    ExternalUtil.autoExport(ctx0, h, groupName, tag);
                }

                if (PreferenceManager.getDefaultSharedPreferences(ctx0).getBoolean("PAGCAL", false)) {
                    ExternalUtil.autoRegisterGCalendar(ctx0, h);
                }

                ExternalUtil.startAutoWeather(ctx0, h);
                BackupUtils.restoreAutoBackup(ctx0);
                GoogleDriveBackupService.queueTrackBackup(ctx0, entry);
                // commit stores p21 synchronously, before the activity is finished below.
                SharedPreferences.Editor e = RecordStorage.getRunPrefs(ctx0).edit();
                e.putBoolean("p21", true);
                e.commit();
                Activity act = tc.activity;
                // When the tracker has no activity, nothing is closed.
                if (act != null) {
                    MainAct.log("closeAct.finish2");
                    act.finish();
                }

        }

    }
}
