/*
 * Builds the calendar's per-slot tables on a background thread and hands them to the CalendarAct
 * on the UI thread. doInBackground reads the group map and the metadata map and sizes every slot
 * list from the largest group id. It then walks each group's tracks and files each dated track
 * under slot 0, under its group's slot and, for selected groups, under slot 1. onPostExecute,
 * which AsyncTask runs after doInBackground, swaps these lists into the activity and redraws.
 */
package app.evverex.ui;

import android.app.Activity;
import android.os.AsyncTask;

import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.KukanAct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the calendar's tables: for slot 0 (all groups), slot 1 (the custom groups) and slot
 * id + 2 (each group) the distance per day ("yyyyMMdd") and month ("yyyyMM") and, per day, the
 * tracks, their titles and their list labels. Then the calendar is built again.
 */
public final class CalendarLoadTask extends AsyncTask<Void, Void, Void> {
    public final CalendarAct calendar;
    public final Activity activity;
    public final List groupIds = new ArrayList();
    public final List groupNames = new ArrayList();
    /**
     * The three per-day list tables are parallel: for a given slot and day, entry i of dayIndexes,
     * dayRecords and dayLabels describes the same track, because add appends to all three
     * together.
     */
    public final List dayRecords = new ArrayList();
    public final List dayIndexes = new ArrayList();
    public final List dayLabels = new ArrayList();
    public final List dayDistances = new ArrayList();
    public final List monthDistances = new ArrayList();

    public CalendarLoadTask(CalendarAct calendar, Activity activity) {
        this.calendar = calendar;
        this.activity = activity;
    }

    @Override
    public Void doInBackground(Void... params) {
        LinkedHashMap groups = KukanAct.loadGroupMap(activity);
        LinkedHashMap meta = RecordStorage.loadMetaMap(activity);
        // Starts at 0, so an empty group map still yields one empty name and three slots. Example:
        // groups 0 and 4 give maxId 4, five names with "" at 1 to 3, and seven slots, where 2 to 6
        // belong to ids 0 to 4.
        int maxId = 0;
        for (Iterator it = groups.keySet().iterator(); it.hasNext(); ) {
            maxId = Math.max(maxId, (Integer) it.next());
        }
        // Group ids index groupNames directly.
        for (int id = 0; id <= maxId; id++) {
            groupNames.add(groups.containsKey(id) ? ((String[]) groups.get(id))[0] : "");
        }
        for (int slot = 0; slot < maxId + 3; slot++) {
            dayRecords.add(new ConcurrentHashMap());
            dayIndexes.add(new ConcurrentHashMap());
            dayLabels.add(new ConcurrentHashMap());
            dayDistances.add(new ConcurrentHashMap());
            monthDistances.add(new ConcurrentHashMap());
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        for (Iterator it = groups.keySet().iterator(); it.hasNext(); ) {
            int gid = (Integer) it.next();
            groupIds.add(gid);
            List tracks = RecordStorage.readKukanList(activity, gid);
            for (int i = 0; i < tracks.size(); i++) {
                TrackEntry e = (TrackEntry) tracks.get(i);
                // A track without a start time has neither a day key nor a metadata key, so it is
                // left out of every table.
                if (e.startTime == null) continue;
                int dist;
                // A track whose point count throws is still listed, with distance 0.
                try {
                    dist = KukanAct.countTrackPoints(activity, e);
                } catch (RuntimeException ex) {
                    dist = 0;
                }
                // Metadata is keyed by the start time in milliseconds; when there is no entry, the
                // title falls back to the formatted start date.
                String[] values = (String[]) meta.get(e.startTime.getTime());
                String title = values != null ? (String) androidx.fragment.app.g_2.B(values).e : KukanAct.DATE_FORMAT.format(e.startTime);
                String label = timeFormat.format(e.startTime) + " " + title + " (" + CalendarAct.formatDistance(activity, dist, true) + ")";
                String day = dayFormat.format(e.startTime);
                // One track can be counted in up to three slots, so the totals of slots 0 and 1
                // include tracks that are also counted in their group's slot.
                add(0, day, e, title, label, dist);
                add(gid + 2, day, e, title, label, dist);
                if (calendar.selectedGroups.contains(gid)) add(1, day, e, title, label, dist);
            }
        }
        return null;
    }

    private void add(int slot, String day, TrackEntry e, String title, String label, int dist) {
        list(dayIndexes, slot, day).add(e);
        list(dayRecords, slot, day).add(title);
        list(dayLabels, slot, day).add(label);
        sum((ConcurrentHashMap) dayDistances.get(slot), day, dist);
        // The month key is the first six characters of the day key, its yyyyMM part.
        sum((ConcurrentHashMap) monthDistances.get(slot), day.substring(0, 6), dist);
    }

    private static List list(List slots, int slot, String day) {
        ConcurrentHashMap m = (ConcurrentHashMap) slots.get(slot);
        List l = (List) m.get(day);
        if (l == null) {
            l = new ArrayList();
            m.put(day, l);
        }
        return l;
    }

    private static void sum(ConcurrentHashMap m, String key, int dist) {
        Integer old = (Integer) m.get(key);
        m.put(key, (old == null ? 0 : old) + dist);
    }

    @Override
    public void onPostExecute(Void result) {
        CalendarAct a = calendar;
        a.groupIds = groupIds;
        a.groupNames = groupNames;
        a.dayRecordsByMonth = dayRecords;
        a.dayIndexesByMonth = dayIndexes;
        a.dayLabelsByMonth = dayLabels;
        a.dayDistancesByMonth = dayDistances;
        a.monthDistancesByGroup = monthDistances;
        // A first load, or one after a date was picked, opens the base month (page 500).
        a.setDisplayedMonth(a.needsReload ? a.currentPage : 500);
        a.refreshTitle();
        a.applyColorScheme();
        // Set after the first display so that later loads keep currentPage instead of jumping back
        // to page 500.
        a.needsReload = true;
    }
}
