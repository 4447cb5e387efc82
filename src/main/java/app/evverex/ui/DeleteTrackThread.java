/*
 * Worker thread whose job depends on the constructor used. Mode 0 hands its Context, Handler and
 * value to ExternalUtil.syncTrackRecords. Mode 1 deletes each track id held by a
 * KukanDialogListener and posts a progress update to the activity's UI thread after each id. It
 * posts a final update whether the loop ends, aborts or hits a NoSpaceException.
 */
package app.evverex.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.selrovio.evverex_impl.KukanAct;

import java.util.Iterator;

public final class DeleteTrackThread extends Thread {

    public final int mode;
    /**
     * Typed Object because the constructors store different types here; run casts them back
     * according to mode.
     */
    public final Object context;
    public final Object handler;
    public final int value;

    public DeleteTrackThread(Context context, Handler handler, int value) {
        this.mode = 0;
        this.context = context;
        this.handler = handler;
        this.value = value;
    }

    /**
     * The listener is stored in handler and the progress dialog in context; run reads them back
     * from those same fields.
     */
    public DeleteTrackThread(KukanDialogListener listener, DetachAwareProgressDialog progress, int value) {
        this.mode = 1;
        this.handler = listener;
        this.context = progress;
        this.value = value;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                ExternalUtil.syncTrackRecords((Context)this.context, (Handler)this.handler, "re", this.value, 0);
                return;
            }
            default: {
                KukanDialogListener listener = (KukanDialogListener)this.handler;
                int deleted = 0;

                try {
                    int[] trackIds = (int[])listener.target;
                    int count = trackIds.length;

                    for(int i = 0; i < count; ++i) {
                        KukanAct activity = listener.activity;
                        int trackId = trackIds[i];
                        KukanAct.debugLog("del:" + trackId);
                        Iterator iterator = activity.trackList.iterator();
                        // Zero marks a track id with no matching entry in trackList; such an id is
                        // skipped and not counted.
                        long startTime = 0L;

                        while(iterator.hasNext()) {
                            TrackEntry entry = (TrackEntry)iterator.next();
                            if (entry.trackId == trackId) {
                                startTime = entry.startTime.getTime();
                                break;
                            }
                        }

                        if (startTime != 0L) {
                            KukanAct.deleteTrack(listener.activity, startTime, trackId, listener.groupId, true);
                            ++deleted;
                        }

                        // Returning here still runs the finally block, so the final update is
                        // posted, but nameMap is not reloaded.
                        if (BackupUtils.isDialogDismissed((ProgressDialog)this.context)) {
                            KukanAct.debugLog("Abort");
                            return;
                        }

                        activity.runOnUiThread(new ProgressUpdateRunnable(this, deleted, 0));
                    }

                    listener.activity.nameMap = RecordStorage.loadMetaMap(listener.activity);
                } catch (NoSpaceException e) {
                    KukanAct.showNoSpaceDialog(listener.activity);
                } finally {
                    // Flag 1 marks the final update, sent with the count of deleted tracks however
                    // the loop ended.
                    listener.activity.runOnUiThread(new ProgressUpdateRunnable(this, deleted, 1));
                }
            }
        }
    }
}
