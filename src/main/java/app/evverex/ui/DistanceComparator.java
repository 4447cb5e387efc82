/*
 * Sorts sampled paths by how close any of their first twenty samples comes to a fixed target.
 * Closeness is the sum of the absolute X and Y differences. Each path's minimum is computed once
 * and then reused from a map keyed by the path's hash code, so repeated comparisons during one
 * sort are cheap.
 */
package app.evverex.ui;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders {@link SampledPath} objects by their smallest Manhattan distance to a target point.
 */
public final class DistanceComparator implements Comparator
{

    public final int targetX;
    public final int targetY;
    /**
     * Entries are never removed, so the map grows with every distinct path this comparator sees.
     */
    public final HashMap<Integer, Long> cache = new HashMap<Integer, Long>();

    public DistanceComparator(int targetX, int targetY)
    {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public final long minDistance(SampledPath path)
    {
        Long value = cache.get(path.hashCode());
        if (value != null)
        {
            return value;
        }

        // Starts at Integer.MAX_VALUE, and the loop reads indices 0 to 19 of both sample arrays,
        // so each array needs at least twenty values. Example: target (10, 10) and sample (13, 6)
        // give 3 + 4 = 7.
        long result = 2147483647L;
        for (int i = 0; i < 20; i++)
        {
            int deltaX = Math.abs(path.firstSamples[i] - targetX);
            int deltaY = Math.abs(path.secondSamples[i] - targetY);
            long total = deltaX + deltaY;

            if (total < result) result = total;
        }

        cache.put(path.hashCode(), result);

        return result;
    }

    @Override public final int compare(Object p1, Object p2)
    {
        long distance1 = minDistance((SampledPath)p1);
        long distance2 = minDistance((SampledPath)p2);
        if (distance1 > distance2)
        {
            return 1;
        }

        return (distance1 < distance2) ? -1 : 0;
    }
}
