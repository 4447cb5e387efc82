/*
 * Runs a single ExternalUtil.pushTrackPoint call on its own thread, using values captured at
 * construction, so the caller is not blocked.
 */
package app.evverex.ui;

import android.content.Context;

public final class ExportTrackThread extends Thread
{

    public final Context context;
    public final float latDn;
    public final float lonDn;
    public final float latUp;
    public final float lonUp;
    public final long time;
    public final int mode;
    public final int countLimit;
    public final int flags;

    public ExportTrackThread(Context context, float latDn, float lonDn, float latUp, float lonUp, float altitude, long time, int mode, int countLimit, int flags)
    {
        this.context = context;
        this.latDn = latDn;
        this.lonDn = lonDn;
        this.latUp = latUp;
        // The fourth float argument is not kept; the fifth one is stored here.
        this.lonUp = altitude;
        this.time = time;
        this.mode = mode;
        this.countLimit = countLimit;
        this.flags = flags;
    }

    @Override
    public final void run()
    {
        // The stored altitude is passed in the fourth coordinate position, and null is passed as
        // the eighth argument.
        ExternalUtil.pushTrackPoint(context, latDn, lonDn, latUp, lonUp, time, mode, null, countLimit, flags);
    }
}
