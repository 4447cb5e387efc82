/*
 * Orders tracks by point count. Each count is computed once through KukanAct.countTrackPoints and
 * cached under the track's start time in milliseconds.
 */
package app.evverex.ui;

import android.content.Context;

import com.selrovio.evverex_impl.KukanAct;

import java.util.Comparator;
import java.util.HashMap;

/** Comparator caching track point counts */
public final class SortKeyComparator implements Comparator {
    public final HashMap cache = new HashMap();
    public final Context context;
    public final boolean descending;

    public SortKeyComparator(Context context, boolean descending) {
        this.context = context;
        this.descending = descending;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        TrackEntry left = (TrackEntry) lhs;
        TrackEntry right = (TrackEntry) rhs;
        int az = getPointCount(left);
        int bz = getPointCount(right);
        // With descending false, the larger count sorts first: counts 10 and 4 give
        // 4.compareTo(10) = -1, so the left track leads. descending flips the sign.
        return Integer.valueOf(bz).compareTo(az) * (descending ? -1 : 1);
    }

    private int getPointCount(TrackEntry track) {
        // The key is the start time, so two tracks starting at the same millisecond share one
        // cached count.
        Integer cached = (Integer) cache.get(track.startTime.getTime());
        if (cached == null) {
            cached = KukanAct.countTrackPoints(context, track);
            cache.put(track.startTime.getTime(), cached);
        }
        return cached.intValue() != 0 ? cached.intValue() : 0;
    }
}
