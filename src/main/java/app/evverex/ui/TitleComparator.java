/*
 * Sorts tracks by the first string of their row, looked up by start time. Titles are compared
 * without a leading date, and the full text is used only to break ties.
 */
package app.evverex.ui;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

/** Comparator sorting tracks by the first string of their row, ignoring a leading date */
public final class TitleComparator implements Comparator {
    /**
     * Matches a yyyy-mm-dd date at the very start, optionally followed by a space and hh:mm:ss.
     */
    public static final Pattern DATE_PREFIX =
            Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}( [0-9]{2}:[0-9]{2}:[0-9]{2}){0,1}");
    public final boolean descending;
    public final Map rowsByKey;

    public TitleComparator(Map rows, boolean descending) {
        this.rowsByKey = rows;
        this.descending = descending;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        String[] lr = (String[]) rowsByKey.get(((TrackEntry) lhs).startTime.getTime());
        String[] rr = (String[]) rowsByKey.get(((TrackEntry) rhs).startTime.getTime());
        // A track with no row compares equal to any other track.
        if (lr == null || rr == null) { return 0; }

        String lt = lr[0];
        String rt = rr[0];
        String ltNoDate = DATE_PREFIX.matcher(lt).replaceAll("");
        String rtNoDate = DATE_PREFIX.matcher(rt).replaceAll("");
        // For example, "2020-01-02 Hike" and "2020-01-01 Hike" both reduce to " Hike", so the full
        // strings decide, and the 01 entry comes first when ascending.
        if (ltNoDate.equals(rtNoDate)) {
            return lt.compareTo(rt) * (descending ? -1 : 1);
        } else {
            return ltNoDate.compareTo(rtNoDate) * (descending ? -1 : 1);
        }
    }

}
