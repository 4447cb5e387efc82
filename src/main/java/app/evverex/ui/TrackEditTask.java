/*
 * Runs one of two track edits in the background, picked by mode: 0 shifts every timestamp of a
 * TimeShiftDialog's track, and any other value trims a TrimDialog's track by seconds from its
 * start and end. onPreExecute may show a progress dialog stored on the dialog object.
 * doInBackground puts the edited points into the points field and, unless a flag says otherwise,
 * registers them as a new track. onPostExecute dismisses the progress and reports on the UI
 * thread. The dialog object in state carries both the inputs and the outcome flags.
 */
package app.evverex.ui;

import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.evverex.R;

import java.util.ArrayList;
import java.util.Date;

public final class TrackEditTask extends AsyncTask<Void, Void, Void> {
    public final int mode;
    /**
     * A TimeShiftDialog for mode 0, otherwise a TrimDialog. Every method casts it by mode, so mode
     * and object must match.
     */
    public final Object state;
    /**
     * Written in doInBackground and read in onPostExecute, with no other synchronization.
     */
    public ArrayList<TrackPoint> points;

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        switch (this.mode) {
            case 0: {
                TimeShiftDialog dialog = (TimeShiftDialog) this.state;
                // When the dialog is not showing, progressDialog is reset to null, and
                // doInBackground then skips its ErrorToastTask mode 0 post.
                if (dialog.isShowing) {
                    dialog.progressDialog = BackupUtils.createProgressDialog(dialog.activity, dialog.activityRef.getString(R.string.ca_loading));
                    dialog.progressDialog.show();
                    break;
                } else {
                    dialog.progressDialog = null;
                    break;
                }
            }
            default: {
                TrimDialog dialog2 = (TrimDialog) this.state;
                if (dialog2.initialized) {
                    dialog2.progressDialog = BackupUtils.createProgressDialog(dialog2.activity, dialog2.activity.getString(R.string.et_trim_prgmes1));
                    dialog2.progressDialog.show();
                    break;
                } else {
                    dialog2.progressDialog = null;
                    break;
                }
            }
        }
    }

    public TrackEditTask(
            int mode,
            Object state) {
        this.mode = mode;
        this.state = state;
    }

    @Override // android.os.AsyncTask
    public final Void doInBackground(Void... params) {
        switch (this.mode) {
            case 0: {
                TimeShiftDialog dialog = (TimeShiftDialog) this.state;
                if (dialog.isShowing) {
                    this.points = RecordStorage.readRecords(dialog.activityRef, dialog.kind, dialog.initialGroup);
                    // Seconds become milliseconds added to every point: a shiftTimeSec of 3600
                    // moves each time 3600000 later, and a negative value moves them earlier.
                    long shiftMillis = dialog.shiftTimeSec * 1000L;
                    for (int i = 0; i < this.points.size(); i++) {
                        this.points.get(i).time += shiftMillis;
                    }
                }
                // This save branch reads element 0, so it needs points loaded and non-empty.
                if (!dialog.isSaved) {
                    if (dialog.progressDialog != null) {
                        dialog.handler.post(new ErrorToastTask(this, 0));
                    }
                    // The first point's time serves as the track key and is moved by
                    // EditTools.nextFreeKey against the known tracks before registering.
                    long nextFreeKey = EditTools.nextFreeKey(this.points.get(0).time, dialog.tracks);
                    this.points.get(0).time = nextFreeKey;
                    try {
                        // isCanceled holds registerTrack's result, and onPostExecute shows the
                        // finish toast and posts onSave only when it is true. A NoSpaceException
                        // leaves it unchanged and posts ErrorToastTask mode 1.
                        dialog.isCanceled = EditTools.registerTrack(dialog.activityRef, dialog.selectedGroup, this.points, dialog.tracks, dialog.saveName, dialog.saveTag, dialog.tag);
                    } catch (NoSpaceException e) {
                        dialog.handler.post(new ErrorToastTask(this, 1));
                    }
                }
                return null;
            }
            default: {
                TrimDialog dialog2 = (TrimDialog) this.state;
                if (dialog2.initialized) {
                    // The bounds below read the first and last records, so a positive start or end
                    // needs at least one record.
                    ArrayList readRecords = RecordStorage.readRecords(dialog2.activity, dialog2.firstCoord, dialog2.secondCoord);
                    long startSec = dialog2.startSec;
                    long endSec = dialog2.endSec;
                    int size = readRecords.size();
                    TrackPoint[] pointArray = new TrackPoint[size];
                    readRecords.toArray(pointArray);
                    // startSec is scaled by 1000, so it is treated as seconds from the first
                    // point. With 60 and a first point at 1000000, fromTime is 1060000. A value of
                    // zero or less gives -1, which keeps every point with a non-negative time.
                    long fromTime = startSec > 0 ? (startSec * 1000L) + pointArray[0].time : -1L;
                    // With a last point at 5000000 and endSec 120, toTime is 4880000. A value of
                    // zero or less disables the upper cut.
                    long toTime = endSec > 0 ? pointArray[size - 1].time - (endSec * 1000L) : Long.MAX_VALUE;
                    ArrayList<TrackPoint> trimmed = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        TrackPoint trackPoint = pointArray[i];
                        long time = trackPoint.time;
                        // Both bounds are exclusive: with fromTime 1060000, a point at 1060000 is
                        // cut and one at 1060001 is kept.
                        if (time > fromTime && time < toTime) {
                            trimmed.add(trackPoint);
                        }
                    }
                    this.points = trimmed;
                    // An empty trim ends the task before saving, and onPostExecute then reports
                    // nothing because points is empty.
                    if (trimmed.isEmpty()) {
                        return null;
                    }
                }
                // UiUpdateTask2 mode 0 is posted before saving and mode 1 on a NoSpaceException.
                // The first point moves to a free key as in mode 0.
                if (!dialog2.busy) {
                    dialog2.handler.post(new UiUpdateTask2(this, 0));
                    long nextFreeKey2 = EditTools.nextFreeKey(this.points.get(0).time, dialog2.map);
                    this.points.get(0).time = nextFreeKey2;
                    try {
                        dialog2.changed = EditTools.registerTrack(dialog2.activity, dialog2.groupId, this.points, dialog2.map, dialog2.saveName, dialog2.title, dialog2.note);
                    } catch (NoSpaceException e2) {
                        dialog2.handler.post(new UiUpdateTask2(this, 1));
                    }
                }
                return null;
            }
        }
    }

    @Override
    public final void onPostExecute(Void result) {
        switch (this.mode) {
            case 0: {
                TimeShiftDialog dialog = (TimeShiftDialog) this.state;
                BackupUtils.dismissSafely(dialog.progressDialog);
                // When isSaved is set, no track was registered: the dialog is shown again and the
                // shifted points go to ExternalUtil.sendToChizroid.
                if (dialog.isSaved) {
                    dialog.showDialog();
                    ArrayList<TrackPoint> shiftedPoints = this.points;
                    ExternalUtil.sendToChizroid(dialog.activity, shiftedPoints, "", new Date(), false, null, null, false);
                } else if (dialog.isCanceled) {
                    Toast.makeText(dialog.activityRef, R.string.et_errremove_t_finish, 0).show();
                    Runnable runnable = dialog.onSave;
                    if (runnable != null) {
                        dialog.handler.post(runnable);
                    }
                }
                return;
            }
            default: {
                TrimDialog dialog2 = (TrimDialog) this.state;
                BackupUtils.dismissSafely(dialog2.progressDialog);
                if (!this.points.isEmpty()) {
                    if (dialog2.busy) {
                        // The Boolean argument is true only while the tab tagged tab3 is selected.
                        ExternalUtil.sendToChizroid(dialog2.activity, this.points, "", new Date(), false, null, Boolean.valueOf("tab3".equals(dialog2.tabHost.getCurrentTabTag())), false);
                        dialog2.show2();
                    } else if (dialog2.changed) {
                        Toast.makeText(dialog2.activity, R.string.et_errremove_t_finish, 0).show();
                        dialog2.handler.post(dialog2.onSaved);
                    }
                }
                return;
            }
        }
    }
}
