/*
 * Reduces a stored track's points on a background thread, in one of two modes chosen by the
 * constructor. Mode 0 drops inner points with the lowest routeLengthDiff score until a target
 * count remains. Mode 1 either drops up to a given number of the highest turnScore points, or
 * drops points that imply a speed above a limit. onPreExecute shows a progress dialog only when
 * work will run. doInBackground reduces the points into thinnedPoints and removedCount, then saves
 * them as a new track or leaves them for export. onPostExecute closes the dialog and reports.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.evverex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public final class ThinTrackTask extends AsyncTask<Void, Void, Void>
{

    /**
     * Random seed source: mode 1 uses it directly and mode 0 passes it to GpxUtil. As a result,
     * runs within one process repeat the same choices.
     */
    public final long processId;
    /**
     * Keeps its initial 0 when no reduction ran, which later reads as nothing removed.
     */
    public int removedCount;
    public List<TrackPoint> thinnedPoints;

    /**
     * 0 for the thinning dialog and 1 for the smoothing dialog; each method casts params back to
     * the dialog type that matches mode.
     */
    public final int mode;
    public final Object params;

    public ThinTrackTask(MabikiOptionDialog dialog)
    {
        this.mode = 0;
        this.params = dialog;
        processId = android.os.Process.myPid();
    }

    public ThinTrackTask(SmoothingOptionsDialog dialog)
    {
        this.mode = 1;
        this.params = dialog;
        processId = android.os.Process.myPid();
    }

    @Override
    public final void onPreExecute() {
        int kind = mode;
        super.onPreExecute();
        // Runs on the UI thread; the progress dialog is left null when no work will run, so
        // dismissSafely later has nothing to close.
        switch (kind)
        {
            case 0:
            {
                MabikiOptionDialog dialog = (MabikiOptionDialog)this.params;
                // doInBackground also processes mode 0 only while dialog.cancelled is true.
                if (dialog.cancelled) {
                    dialog.progressDialog = BackupUtils.createProgressDialog(dialog.activity, dialog.hostActivity.getString(R.string.et_mabk_prgmes1));
                    dialog.progressDialog.show();
                } else {
                    dialog.progressDialog = null;
                }
                return;
            }
            default:
            {
                SmoothingOptionsDialog options = (SmoothingOptionsDialog)this.params;
                // The progress dialog is also skipped when options.closed is set, but
                // doInBackground processes on smoothingEnabled alone.
                if (options.smoothingEnabled && !options.closed)
                {
                    options.progressDialog = BackupUtils.createProgressDialog(options.activity, options.context.getString(R.string.et_errremove_prgmes1));
                    options.progressDialog.show();
                } else {
                    options.progressDialog = null;
                }
                return;
            }
        }
    }

    @Override public final Void doInBackground(Void[] args) {
        switch (mode)
        {
            case 0:
            {
                MabikiOptionDialog dialog = (MabikiOptionDialog)this.params;
                if (dialog.cancelled)
                {
                    Activity activity = dialog.hostActivity;
                    // The records are copied into an array so that each point's score can be kept
                    // at the same index.
                    ArrayList<TrackPoint> rawList = RecordStorage.readRecords(activity, dialog.groupId, dialog.initialGroup);
                    TrackPoint[] points = new TrackPoint[rawList.size()];
                    rawList.toArray(points);

                    int i;

                    GpxUtil util = new GpxUtil(processId);
                    int remain = dialog.remain;

                    long seed = util.seed;
                    util.random = new Random(seed);
                    GpxUtil.logDebug("seed=" + seed);

                    final int n = points.length;
                    // With three or fewer points nothing is dropped, and removedCount becomes 0.
                    if (n <= 3)
                    {
                        this.thinnedPoints = Arrays.asList(points);
                        this.removedCount = rawList.size() - this.thinnedPoints.size();
                    }
                    else
                    {
                        final int scoreLength = n - 2;
                        // The loop below picks rows 0 to 9 of GpxUtil.permutations, so at least
                        // ten rows of inner indices must be present afterwards.
                        util.buildPermutations(scoreLength);
                        util.segmentCache = new int[n];
                        for (i = 0; i < util.segmentCache.length; i++)
                            util.segmentCache[i] = -1;

                        // Total length is the sum of each segment's straight-line length in raw E6
                        // units, truncated per segment. For example, steps of 3000 and 4000 add
                        // 5000. Every routeLengthDiff call receives this total.
                        int pathLength = 0;
                        for (i = 1; i < n; i++)
                        {
                            final int X = points[i].longitudeE6 - points[i - 1].longitudeE6;
                            final int Y = points[i].latitudeE6 - points[i - 1].latitudeE6;
                            pathLength += (int)Math.sqrt(X * X + Y * Y);
                        }

                        // -1 marks the fixed end points, -2 a removed point
                        int removed = 0;
                        int[] scores = new int[n];
                        scores[0] = -1;
                        for (i = 1; i < n - 1; i++)
                        {
                            // Inner points get a routeLengthDiff score, and only nonnegative
                            // scores are removal candidates.
                            scores[i] = util.routeLengthDiff(points, i, pathLength);
                        }
                        scores[n - 1] = -1;

                        // Drops one point per pass until remain points are left or no candidate
                        // exists. For example, n = 10 and remain = 4 allow up to six removals,
                        // while a remain below 2 stops with only the two ends left.
                        while (n - removed > remain)
                        {
                            // A random one of ten orderings sets the scan order, so among equal
                            // scores the one met first wins and ties do not always fall on the
                            // same index.
                            int[] permutation = GpxUtil.permutations[util.random.nextInt(10)];
                            int maxIndex = -1;
                            int maxValue = 0;
                            for (int j = 0; j < permutation.length; j++)
                            {
                                int k = permutation[j];
                                // Takes the first nonnegative score and then any strictly smaller
                                // one, so the lowest nonnegative score is removed.
                                if (maxIndex < 0 || scores[k] < maxValue)
                                {
                                    int currentValue = scores[k];
                                    if (currentValue >= 0)
                                    {
                                        maxIndex = k;
                                        maxValue = currentValue;
                                    }
                                }
                            }

                            // With no nonnegative score left, only the ends and already removed
                            // points remain.
                            if (maxIndex < 0) break;

                            removed++;
                            scores[maxIndex] = -2;

                            // Removing a point changes its neighbours' surroundings, so neighbours
                            // with positive scores are rescored; the index bounds keep the ends at
                            // 0 and n-1 untouched.
                            if (maxIndex > 1 && scores[maxIndex - 1] > 0)
                                scores[maxIndex - 1] = util.routeLengthDiff(points, maxIndex - 1, pathLength);
                            if (maxIndex < n - 2 && scores[maxIndex + 1] > 0)
                                scores[maxIndex + 1] = util.routeLengthDiff(points, maxIndex + 1, pathLength);
                        }

                        ArrayList<TrackPoint> result = new ArrayList<TrackPoint>(remain);

                        for (i = 0; i < n; i++)
                        {
                            // Keeps the ends (-1) and every point still scored, skipping the -2
                            // marks.
                            if (scores[i] >= -1) result.add(points[i]);
                        }

                        this.thinnedPoints = result;

                        this.removedCount = rawList.size() - this.thinnedPoints.size();
                    }
                }

                // Also reached when the work was skipped, because removedCount is still 0; message
                // kind 0 is posted and dirty is cleared.
                if (this.removedCount <= 0)
                {
                    dialog.handler.post(new DialogToastTask(this, 0));
                    dialog.dirty = false;
                }
                else
                {
                    // When confirmed is set nothing is saved here, and onPostExecute hands the
                    // points on instead.
                    if (!dialog.confirmed)
                    {
                        if (dialog.progressDialog != null)
                            dialog.handler.post(new DialogToastTask(this, 1));

                        // Before registering, the first point's time is replaced with the value
                        // from nextFreeKey. The point is the same object read from storage.
                        long newTime0 = EditTools.nextFreeKey(this.thinnedPoints.get(0).time, dialog.extraData);
                        this.thinnedPoints.get(0).time = newTime0;

                        try
                        {
                            // dirty holds registerTrack's result, and onPostExecute shows the
                            // finish toast only when it is true.
                            dialog.dirty = EditTools.registerTrack(dialog.hostActivity, dialog.selectedGroup,
                                                                   this.thinnedPoints, dialog.extraData,
                                                                   dialog.saveName, dialog.memberName, dialog.memberId);
                        }
                        catch (NoSpaceException e)
                        {
                            // A storage failure only posts message kind 2.
                            dialog.handler.post(new DialogToastTask(this, 2));
                        }
                    }
                }
                return null;
            }
            default:
            {
                SmoothingOptionsDialog options = (SmoothingOptionsDialog)this.params;
                if (options.smoothingEnabled)
                {
                    Context context = options.context;
                    ArrayList<TrackPoint> rawList = RecordStorage.readRecords(context, options.speedLimitStep, options.fallbackValue);

                    int i;
                    int limit = options.speedLimit;
                    // A limit of 0 selects turn-based smoothing. Any other value is a speed limit,
                    // converted below as kilometres per hour.
                    if (limit == 0)
                    {
                        List<TrackPoint> thinned;

                        // Two or fewer points have no inner point that could be dropped.
                        if (rawList.size() <= 2)
                        {
                            thinned = rawList;
                        }
                        else
                        {
                            // Seeded with the process id and logged, so the same input within one
                            // process gives the same removals.
                            long seed = processId;
                            int smoothFactor = options.smoothFactor;
                            Random random = new Random(seed);
                            GpxUtil.logDebug("seed=" + seed);

                            final int n = rawList.size();
                            TrackPoint[] points = new TrackPoint[n];
                            rawList.toArray(points);

                            // Ten random orderings of the inner point indices 1..n-2
                            final int scoreLength = n - 2;
                            // Overwrites the static GpxUtil.permutations shared with mode 0. Each
                            // row is a random ordering of indices 1 to n-2, built by drawing
                            // indices and skipping ones already used.
                            GpxUtil.permutations = new int[10][scoreLength];
                            for (int p = 0; p < 10; p++)
                            {
                                boolean[] used = new boolean[scoreLength];
                                int filled = 0;
                                while (filled < scoreLength)
                                {
                                    int candidate = random.nextInt(scoreLength);
                                    if (!used[candidate])
                                    {
                                        GpxUtil.permutations[p][filled] = candidate + 1;
                                        used[candidate] = true;
                                        filled++;
                                    }
                                }
                            }

                            int removed = 0;
                            int[] scores = new int[n];
                            // -100 marks the fixed ends and -1000 marks a removed point; only
                            // scores of 0 or more are candidates.
                            scores[0] = -100;
                            for (i = 1; i < n - 1; i++)
                            {
                                scores[i] = GpxUtil.turnScore(points, i);
                            }
                            scores[n - 1] = -100;

                            // Removes at most smoothFactor points, or fewer if candidates run out;
                            // a value of zero or less removes nothing.
                            while (removed < smoothFactor)
                            {
                                int[] permutation = GpxUtil.permutations[random.nextInt(10)];
                                int bestIndex = -1;
                                int bestScore = 0;
                                int j, listIndex;
                                for (j = 0; j < permutation.length; j++)
                                {
                                    listIndex = permutation[j];
                                    // Takes the first nonnegative score and then any strictly
                                    // larger one, so the highest turnScore in this ordering is
                                    // removed.
                                    if (bestIndex < 0 || scores[listIndex] > bestScore)
                                    {
                                        int currentScore = scores[listIndex];
                                        if (currentScore >= 0)
                                        {
                                            bestIndex = listIndex;
                                            bestScore = currentScore;
                                        }
                                    }
                                }

                                if (bestIndex < 0)
                                {
                                    break;
                                }

                                removed++;
                                scores[bestIndex] = -1000;

                                // Neighbours with positive scores are rescored because their
                                // adjacent point has gone.
                                if (bestIndex > 1 && scores[bestIndex - 1] > 0)
                                    scores[bestIndex - 1] = GpxUtil.turnScore(points, bestIndex - 1);
                                if (bestIndex < n - 2 && scores[bestIndex + 1] > 0)
                                    scores[bestIndex + 1] = GpxUtil.turnScore(points, bestIndex + 1);
                            }

                            GpxUtil.logDebug("deleted:" + removed);
                            GpxUtil.logDebug("new length=" + (n - removed));

                            ArrayList<TrackPoint> result = new ArrayList<TrackPoint>(points.length - removed);
                            for (i = 0; i < n; i++)
                            {
                                // The ends (-100) and all surviving points are kept.
                                if (scores[i] != -1000)
                                {
                                    result.add(points[i]);
                                }
                            }
                            thinned = result;
                        }

                        this.thinnedPoints = thinned;
                    }
                    else
                    {
                        // Converts km/h to m/s; for example, 36 gives 10.0.
                        double speedLimitMs = ((double)limit * 1000d / 3600d);
                        GpxUtil.logDebug("speedLimitMS=" + speedLimitMs);
                        // The reference is the last kept point, so a dropped outlier never becomes
                        // the base for the next speed check.
                        boolean first = true;
                        int prevLongE6 = 0, prevLatE6 = 0;
                        long prevTime = 0;
                        int removed = 0;

                        final int n = rawList.size();
                        boolean[] deletionFlags = new boolean[n];

                        for (i = 0; i < n; i++)
                        {
                            TrackPoint point = rawList.get(i);
                            // The first point has no predecessor and is always kept.
                            if (!first)
                            {
                                double distanceMeters = GpxUtil.distanceMeters(prevLatE6 / 1000000.0f, prevLongE6 / 1000000.0f,
                                                                         point.latitudeE6 / 1000000.0f, point.longitudeE6 / 1000000.0f);
                                // The interval is in whole, truncated seconds. Under one second it
                                // becomes 0, and the division then gives infinity for any positive
                                // distance, which counts as too fast. Zero distance gives NaN,
                                // which does not. Example: 150 m in 10 s is 15 m/s, above a 10 m/s
                                // limit.
                                int intervalSeconds = (int)((point.time - prevTime) / 1000L);
                                double speedValueMs = distanceMeters / (double)intervalSeconds;
                                GpxUtil.logDebug("" + speedValueMs);

                                if (speedValueMs > speedLimitMs)
                                {
                                    deletionFlags[i] = true;
                                    ++removed;
                                }
                            }

                            if (!deletionFlags[i])
                            {
                                prevLongE6 = point.longitudeE6;
                                prevLatE6 = point.latitudeE6;
                                prevTime = point.time;
                                first = false;
                            }
                        }

                        GpxUtil.logDebug("deleted:" + removed);
                        GpxUtil.logDebug("new length=" + (n - removed));

                        ArrayList<TrackPoint> result = new ArrayList<TrackPoint>(n - removed);
                        for (i = 0; i < n; i++)
                        {
                            if (!deletionFlags[i])
                                result.add(rawList.get(i));
                        }

                        this.thinnedPoints = result;
                    }

                    // For either method, this is the number of points dropped.
                    this.removedCount = rawList.size() - this.thinnedPoints.size();
                }

                if (this.removedCount <= 0)
                {
                    options.handler.post(new SmootherCallback(this, 0));
                    options.savingEnabled = false;
                }
                else
                {
                    // methodEnabled plays the part here that confirmed plays in mode 0.
                    if (!options.methodEnabled)
                    {
                        if (options.progressDialog != null)
                            options.handler.post(new SmootherCallback(this, 1));

                        long newTime0 = EditTools.nextFreeKey(this.thinnedPoints.get(0).time, options.options);
                        this.thinnedPoints.get(0).time = newTime0;

                        try
                        {
                            options.savingEnabled = EditTools.registerTrack(options.context,
                                                                            options.groupId,
                                                                            this.thinnedPoints,
                                                                            options.options,
                                                                            options.saveName,
                                                                            options.startName,
                                                                            options.endName);
                        }
                        catch (NoSpaceException e)
                        {
                            // A storage failure resets removedCount to 0 and posts message kind 2.
                            this.removedCount = 0;
                            options.handler.post(new SmootherCallback(this, 2));
                        }
                    }
                }
                return null;
            }
        }

    }

    @Override public final void onPostExecute(Void result)
    {

        // Runs on the UI thread, so toasts and dialogs are shown directly rather than posted.
        int kind = mode;
        switch (kind)
        {
            case 0:
            {
                MabikiOptionDialog dialog = (MabikiOptionDialog)this.params;
                BackupUtils.dismissSafely(dialog.progressDialog);

                // In confirmed mode the option dialog is shown again and the reduced points go to
                // sendToChizroid with the current date instead of being saved.
                if (dialog.confirmed)
                {
                    dialog.showOptionDialog();
                    ExternalUtil.sendToChizroid(dialog.activity, this.thinnedPoints, "", new Date(), false, null, null, false);
                }
                else if (dialog.dirty)
                {
                    Toast.makeText(dialog.hostActivity, R.string.et_mabk_t_finish, Toast.LENGTH_SHORT).show();
                    if (dialog.onDone != null)
                        dialog.handler.post(dialog.onDone);
                }

                break;
            }

            default:
            {
                SmoothingOptionsDialog options = (SmoothingOptionsDialog)this.params;
                BackupUtils.dismissSafely(options.progressDialog);

                if (options.methodEnabled)
                {
                    options.showDialog(options.startName, options.endName);

                    ExternalUtil.sendToChizroid(options.activity, this.thinnedPoints, "", new Date(), false, null, null, false);
                }
                else
                {
                    if (options.savingEnabled)
                    {
                        // closed suppresses the toast but not onDone.
                        if (!options.closed)
                        {
                            Toast.makeText(options.context, R.string.et_errremove_t_finish, Toast.LENGTH_SHORT).show();
                        }

                        if (options.onDone != null)
                            options.handler.post(options.onDone);
                    }

                    // Posted whether or not saving succeeded, whenever a tracker is set.
                    if (options.tracker != null)
                        options.handler.post(new SmootherCallback(this, 3));
                }

                break;
            }

        }
    }
}
