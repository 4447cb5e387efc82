/*
 * Comparator that orders TrackEntry objects by the whole seconds between startTime and endTime,
 * longest first, or shortest first when descending is set.
 */
package app.evverex.ui;

import java.util.Comparator;
import java.util.Date;

// Compares track entries by computed duration.
public final class DurationComparator implements Comparator {
    public final boolean descending;

    public DurationComparator(boolean descending) {
        this.descending = descending;
    }

    // Compare by elapsed duration, longer first, optionally reversing the result.
    @Override
    public final int compare(Object first, Object second) {
        TrackEntry r1 = (TrackEntry)first;
        TrackEntry r2 = (TrackEntry)second;

        int result = 0;
        // If either entry lacks a start or end time, the pair compares as equal.
        if (r1.startTime != null && r1.endTime != null && r2.startTime != null && r2.endTime != null) {
            // Milliseconds are divided down to whole seconds before the cast to int, so 90500 ms
            // gives 90.
            int duration1 = (int)((r1.endTime.getTime() - r1.startTime.getTime()) / 1000);
            int duration2 = (int)((r2.endTime.getTime() - r2.startTime.getTime()) / 1000);
            if (duration1 < duration2) {
                result = 1;
            } else if (duration1 > duration2) {
                result = -1;
            }
            if (descending) result *= -1;
        }
        return result;
    }
}
