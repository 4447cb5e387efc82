/*
 * Worker thread whose job depends on which constructor built it. The ArrayList constructor sends
 * the last point's values and the list through ExternalUtil.pushTrackPoint. The List constructor
 * passes the list to a static helper on m_2.
 */
package app.evverex.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TrackPointThread extends Thread {
    public final int kind;
    public final List items;
    public final Context context;

    public TrackPointThread(Context ctx, ArrayList list) {
        this.kind = 0;
        this.items = list;
        this.context = ctx;
    }

    /**
     * An argument whose static type is ArrayList selects the constructor above and gets kind 0;
     * only other List types reach this one.
     */
    public TrackPointThread(Context ctx, List list) {
        this.kind = 1;
        this.context = ctx;
        this.items = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The list must not be empty; its last element supplies every value passed below.
                TrackPoint last = (TrackPoint) this.items.get(this.items.size() - 1);
                // E6 values are divided by 1,000,000, so 139767125 gives about 139.767125. As a
                // float, this keeps only about seven significant digits.
                float lon = (float) last.longitudeE6 / 1000000.0F;
                float lat = (float) last.latitudeE6 / 1000000.0F;
                float alt = (float) last.altitude;
                float spd = last.ratio;
                long t = last.time;
                // w is the run preference p6, or 0 when it is unset.
                int w = RecordStorage.getRunPrefs(this.context).getInt("p6", 0);
                int extra2 = last.extra2;
                int extra1 = last.extra1;
                List list = (ArrayList) this.items;
                ExternalUtil.pushTrackPoint(this.context, lon, lat, alt, spd, t, w, (ArrayList) list, extra2, extra1);
                break;

            default:
                com.google.android.gms.internal.auth.m_2.i0(this.context, this.items);
        }

    }
}
