/*
 * Background thread that loads the records of one list entry, tests whether its first point lies
 * inside a fixed latitude/longitude box, and derives an altitude-source value. It hands these to
 * AltToolUpdater through runOnUiThread, so the views are touched only on the UI thread.
 */
package app.evverex.ui;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public final class CityLookupTask extends Thread {
    public final ArrayList list;
    public final int index;
    public final Activity activity;
    public final View view;

    public CityLookupTask(ArrayList list, int index, Activity a, View fv) {
        this.list = list;
        this.index = index;
        this.activity = a;
        this.view = fv;
    }

    @Override
    public void run() {
        int itemIndex = index;
        // Both ids come from the entry at index, and readRecords gets the track id first.
        int source = ((TrackEntry) list.get(itemIndex)).sourceId;
        int id = ((TrackEntry) list.get(itemIndex)).trackId;
        Activity act = activity;
        ArrayList ar = RecordStorage.readRecords(act, id, source);

        // Needs at least one record; nothing is posted for an empty list.
        if (ar.isEmpty()) return;
        TrackPoint l0 = (TrackPoint) ar.get(0);
        // first point lies within Japan's latitude/longitude range (degrees * 1e6)
        final boolean japan = l0.latitudeE6 > 20420000
                && l0.latitudeE6 < 45550000
                && l0.longitudeE6 > 122940000
                && l0.longitudeE6 < 153980000;

        boolean isUnknown;
        final int alt = TrackPoint.altitudeSource(ar);
        // isUnknown is passed on as altChanged and is true for any value but 1, which picks the
        // first label and help text.
        isUnknown = alt != 1;

        // Skips posting once the activity is finishing, so the views of a closing screen are not
        // updated.
        if (act.isFinishing()) return;
        act.runOnUiThread(new AltToolUpdater(this, japan, alt, isUnknown));
    }
}
