/*
 * Background worker that turns queued track entries into city-name labels for a ViewAdapter.
 * enqueue records two ids under a start-time key, and run drains those entries, loads or builds a
 * SplitRecord for each and collects them in batch. flushBatch resolves the batch, may sample the
 * track for a via name, writes cache entries and delivers each result to the sink. Setting stopped
 * ends the loop.
 */
package app.evverex.ui;

import android.content.Context;
import android.text.TextUtils;

import app.ui.ViewAdapter;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CityNameKeeper extends Thread {

    public final ViewAdapter sink;
    public final Context context;
    /**
     * Keyed by start time in ms, so re-enqueuing the same key before it is processed replaces its
     * id pair.
     */
    public final ConcurrentHashMap pending =
            new ConcurrentHashMap();
    public final ConcurrentHashMap resolved =
            new ConcurrentHashMap();
    public final boolean useCache;
    public final ArrayList batch = new ArrayList();
    public volatile boolean stopped;

    public CityNameKeeper(Context context, boolean useCache) {
        this.sink = new ViewAdapter(20, this);
        this.context = context;
        this.useCache = useCache;
    }

    /**
     * Does nothing on an empty batch; otherwise every queued lookup gets one delivery to the sink.
     */
    public void flushBatch(ViewAdapter sink) {
        Context ctx = context;
        ArrayList queue = batch;
        if (queue.isEmpty()) return;
        GpsCache.logKukanWorker("flush:" + queue.size());

        // Each lookup adds two request pairs, (kind, title) and (url, path), so three lookups give
        // six items per list and names comes back in pairs.
        ArrayList kinds = new ArrayList();
        ArrayList titles = new ArrayList();
        for (Iterator<PendingLookup> it = queue.iterator(); it.hasNext(); ) {
            PendingLookup p1 = it.next();
            kinds.add(p1.city.kind);
            titles.add(p1.city.title);
            kinds.add(p1.city.url);
            titles.add(p1.city.path);
        }
        try {
            String[] names = ExternalUtil.loadCityNames(ctx, kinds, titles, useCache);
            String unknown = ctx.getString(R.string.kw_cityname_unknown);
            for (int i = 0; i < queue.size(); i++) {
                PendingLookup p1 = (PendingLookup) queue.get(i);
                // Entry i's answers sit at 2i and 2i+1, e.g. entry 2 reads names[4] and names[5].
                String name1 = names[i * 2];
                String name2 = names[i * 2 + 1];
                String via = null;
                // The via lookup runs only when both names are non-empty and equal and
                // enabledSecond is false.
                if (!TextUtils.isEmpty(name1) && !p1.city.enabledSecond &&
                        !TextUtils.isEmpty(name2) && name1.equals(name2)) {
                    GpsCache.logKukanWorker("start via:" + name1);
                    int gid = p1.secondCoord;
                    int tid = p1.firstCoord;
                    ArrayList<TrackPoint> recs = RecordStorage.readRecords(ctx, tid, gid);
                    int maxStep = 10;
                    // The sample step is the record count over ten, at least 2: 25 records give 2,
                    // and 200 give 20.
                    int interval = Math.max(2, recs.size() / maxStep);

                    StringBuilder sbLng = new StringBuilder();
                    StringBuilder sbLat = new StringBuilder();
                    int idx = recs.size() / 2;
                    // sample points alternately below and above the middle of the track
                    int side = 0, count = -1;
                    while (0 <= idx && idx < recs.size()) {
                        if (sbLng.length() > 0) {
                            sbLng.append(",");
                            sbLat.append(",");
                        }
                        // Each coordinate is XORed with 0x47 and written in base 36.
                        sbLng.append(Integer.toString(recs.get(idx).longitudeE6 ^ 0x47, 36));
                        sbLat.append(Integer.toString(recs.get(idx).latitudeE6 ^ 0x47, 36));
                        if (KukanAct.debugEnabled) GpsCache.logKukanWorker(":" + idx);
                        count++;
                        if (count % 2 == 0) side++;
                        // From the middle m, the index goes m, m-s, m+s, m-2s, m+2s and so on
                        // until the first index outside the list. With 25 records and step 2 this
                        // gives 12,10,14 ... 0,24, thirteen points, and an empty list gives none.
                        idx = interval * side * (count % 2 == 0 ? -1 : 1) + recs.size() / 2;
                    }
                    SplitRecord city = p1.city;
                    String q = ExternalUtil.fetchViaCity(
                            ctx, city.kind, city.title, sbLng.toString(), sbLat.toString());

                    // ERR writes no cache entry and leaves via null; NP caches the record's own
                    // four fields with the flags false, true.
                    if (!"ERR".equals(q)) {
                        if ("NP".equals(q)) {
                            String k0 = city.kind + ":" + city.title +
                                    ":" + city.url + ":" + city.path;
                            GpsCache.saveCacheEntry(context, tid, gid, k0, false, true);
                        } else {
                            if (KukanAct.debugEnabled) GpsCache.logKukanWorker(q);
                            // Parts 0 and 1 replace url and path in the cached key, and part 2
                            // becomes via; a reply with fewer than three parts throws into the
                            // catch below, which drops the batch.
                            String[] parts = TextUtils.split(q, ":");
                            String k0 = city.kind + ":" + city.title +
                                    ":" + parts[0] + ":" + parts[1];
                            GpsCache.saveCacheEntry(context, tid, gid, k0, true, false);
                            via = parts[2];
                        }
                    }
                }

                String[] combined = GpsCache.splitIntervalPairs(unknown, name1, via != null ? via : name2);
                if (via != null) {
                    PendingLookup r = p1;
                    String[] cp = combined;
                    // A found via name is delivered with the flag true regardless of enabledFirst.
                    sink.putCityName(r.key, cp, true);
                } else {
                    PendingLookup r = p1;
                    String[] cp = combined;
                    sink.putCityName(r.key, cp, r.city.enabledFirst);
                }
            }
            // Cleared once every entry is delivered; after an exception the batch is reported and
            // dropped.
            queue.clear();
        } catch (Exception e) {
            // Errors are logged and the batch is dropped; they are rethrown only in debug mode.
            GpsCache.logKukanWorker("flush failed:" + e);
            queue.clear();
            if (KukanAct.debugEnabled) throw e;
        }
    }

    public void enqueue(TrackEntry e) {
        int first = e.trackId;
        int second = e.sourceId;
        long key = e.startTime.getTime();
        ConcurrentHashMap q = pending;
        if (q != null) {
            q.put(key, new SerialPair(first, second));
        }
    }

    @Override
    public void run() {
        GpsCache.logKukanWorker("CityNameKeeper start");
        // Each pass drains all pending entries, flushes the rest of batch, then waits 600 ms.
        while (!stopped) {
            Iterator it = pending.entrySet().iterator();
            while (it.hasNext() && !stopped) {
                Map.Entry en = (Map.Entry) it.next();
                long k = (Long) en.getKey();
                int tid = (Integer) ((SerialPair) en.getValue()).first;
                int gid = (Integer) ((SerialPair) en.getValue()).second;
                // The entry is removed before processing, so one that fails below is dropped
                // unless it is enqueued again.
                it.remove();
                if (resolved.containsKey(k)) continue;
                try {
                    SplitRecord c;
                    // The cached record is used only when isCityCacheNewer holds; otherwise one is
                    // built from the first and last stored points.
                    if (GpsCache.isCityCacheNewer(context, tid, gid)) {
                        c = GpsCache.loadCachedCity(context, tid, gid);
                    } else {
                        c = null;
                    }
                    if (c == null) {
                        // An empty record list makes get(0) throw; the catch waits one second and
                        // moves on.
                        ArrayList<TrackPoint> pts = RecordStorage.readRecords(context, tid, gid);
                        TrackPoint s = pts.get(0);
                        TrackPoint e2 = pts.get(pts.size() - 1);
                        c = GpsCache.saveEncodedCache(context, tid, gid,
                                s.longitudeE6, s.latitudeE6, e2.longitudeE6, e2.latitudeE6);
                    }
                    long fk = k;
                    ViewAdapter s2 = sink;
                    PendingLookup lab = new PendingLookup();
                    lab.city = c;
                    lab.key = fk;
                    lab.firstCoord = tid;
                    lab.secondCoord = gid;
                    batch.add(lab);
                    // Flushing at ten keeps each batch from this loop to ten lookups: a pass with
                    // 23 entries flushes 10, then 10, then 3 at the end.
                    if (batch.size() >= 10) flushBatch(s2);
                } catch (RuntimeException e) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            flushBatch(sink);
            if (!stopped) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException ignored) {
                }
            }
        }
        ConcurrentHashMap m = resolved;
        if (m != null) {
            m.clear();
        }
        GpsCache.logKukanWorker("CityNameKeeper stop");
    }
}
