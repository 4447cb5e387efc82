/*
 * Builds small elevation-profile thumbnails for tracks on a background thread and keeps them in an
 * in-memory LRU cache keyed by each track's start time. Callers add work with queueBitmap, which
 * puts the track's ids into pending. run repeatedly drains pending, takes a bitmap from GpsCache's
 * disk cache or, failing that, reads the track's points and draws one with renderChart, saving
 * newly drawn ones to disk. The paints, digit bitmaps and chart style are set once in the
 * constructor and shared by every render. Setting stopRequested ends the loop, after which the
 * cached bitmap references are cleared.
 */
package app.evverex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ThumbnailKeeper extends Thread {
    /**
     * Maps start time in milliseconds to Bitmap; it is wrapped in a synchronized map because run
     * writes it on this thread while other threads may read it.
     */
    public final Map cache;
    /**
     * Keyed by start time, so queueing the same start time twice before the worker reaches it
     * keeps only the latest ids.
     */
    public final ConcurrentHashMap pending; // Long -> SerialPair(kukanId, serial)
    /**
     * Volatile so that a stop set from another thread is seen by the loop and by the inner
     * iteration check.
     */
    public volatile boolean stopRequested;
    /**
     * Read once in the constructor; renderChart draws styles 1 to 3 and returns an undrawn bitmap
     * for any other value.
     */
    public final int chartStyle;

    public final Paint winterPaint;
    public final Paint summerPaint;
    public final Paint autumnPaint;
    public final Paint fillPaint;
    public final Paint linePaint;

    public final Context context;
    /**
     * Indexed by digit value, so numberBitmaps[7] is drawn for the digit 7.
     */
    public final Bitmap[] numberBitmaps;

    // グラフスタイル: 1=季節グラデーション+塗りつぶし+線, 2=塗りつぶし, 3=線
    public ThumbnailKeeper(Context context) {
        this.context = context;
        numberBitmaps = new Bitmap[10];
        pending = new ConcurrentHashMap();
        Resources res = context.getResources();
        numberBitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.bd0);
        numberBitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.bd1);
        numberBitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.bd2);
        numberBitmaps[3] = BitmapFactory.decodeResource(res, R.drawable.bd3);
        numberBitmaps[4] = BitmapFactory.decodeResource(res, R.drawable.bd4);
        numberBitmaps[5] = BitmapFactory.decodeResource(res, R.drawable.bd5);
        numberBitmaps[6] = BitmapFactory.decodeResource(res, R.drawable.bd6);
        numberBitmaps[7] = BitmapFactory.decodeResource(res, R.drawable.bd7);
        numberBitmaps[8] = BitmapFactory.decodeResource(res, R.drawable.bd8);
        numberBitmaps[9] = BitmapFactory.decodeResource(res, R.drawable.bd9);

        // 85 dp converted to pixels, e.g. 170 px at density 2; the gradients below span this
        // square from top-left to bottom-right.
        final int TN_SIZE = (int) (85 * KukanAct.density);
        float right = TN_SIZE;
        float bottom = TN_SIZE;
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff50508f);
        fillPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xff606090);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2f);

        LinearGradient w1 = new LinearGradient(0, 0, right, bottom, 0xff202020, 0xffffffff, Shader.TileMode.CLAMP);
        LinearGradient w2 = new LinearGradient(0, 0, right, bottom, 0xff202020, 0xffffa060, Shader.TileMode.CLAMP);
        LinearGradient w3 = new LinearGradient(0, 0, right, bottom, 0xff202020, 0xffffd700, Shader.TileMode.CLAMP);

        winterPaint = new Paint();
        winterPaint.setShader(w1);
        summerPaint = new Paint();
        summerPaint.setShader(w2);
        autumnPaint = new Paint();
        autumnPaint.setShader(w3);

        cache = Collections.synchronizedMap(new BitmapLruCache());
        chartStyle = RecordStorage.getThumbnailSize(context);
    }

    // サムネイル用の標高グラフを描画
    public final Bitmap renderChart(ArrayList trip) {
        // An empty track still yields a bitmap of normal size, so callers never receive null from
        // here.
        if (trip.isEmpty()) {
            int size = (int)(85 * KukanAct.density);
            return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565); // return empty bitmap
        }

        // 1) 距離を計算: 累積距離 [m]、標高移動平均
        final int tripSize = trip.size();
        int[] dist = new int[tripSize];
        int[] elev = new int[tripSize];

        // Starting at 1 keeps max positive, so the divisions by max below can never divide by
        // zero, even when every elevation is 0 or negative.
        int max = 1;
        int prevLon = 0, prevLat = 0;
        // Elevation is smoothed over a ring buffer of the last five altitudes.
        int REC_AVGCNT = 5;
        int[] ele = new int[REC_AVGCNT];
        int next = 0;
        boolean full = false;


        Calendar cal = Calendar.getInstance();
        TrackPoint rec0 = (TrackPoint) trip.get(0);
        cal.setTime(new Date(rec0.time));
        int month = cal.get(Calendar.MONTH) + 1;
        // Months 3-5 give 0, 6-8 give 1, 9-11 give 2, and 12, 1 and 2 give 3, taken from the first
        // point's time in the default time zone.
        int season = month >= 3 && month <= 5 ? 0 : month >= 6 && month <= 8 ? 1 : month >= 9 && month <= 11 ? 2 : 3;
        GpsCache.logKukanWorker("month=" + month + ",season=" + season);

        int idx = 0;
        for(Iterator i = trip.iterator(); i.hasNext(); ) {
            TrackPoint r = (TrackPoint)i.next();

            // 累積距離計算
            if (idx == 0) {
                dist[idx] = 0; // 最初のノードだけは距離0
            } else {
                // Coordinates are stored as millionths of a degree, so dividing by 1E6 gives
                // degrees, e.g. 35500000 becomes 35.5.
                double d = GpxUtil.distanceMeters(prevLat / 1E6, prevLon / 1E6, r.latitudeE6 / 1E6, r.longitudeE6 / 1E6);
                // Each step is rounded to the nearest metre before being added, so dist holds
                // whole metres from the first point.
                int intD = (int) (d + 0.5);
                dist[idx] = dist[idx - 1] + intD;
            }

            prevLon = r.longitudeE6;
            prevLat = r.latitudeE6;

            // 標高移動平均
            if(next == REC_AVGCNT) next = 0;
            ele[next++] = r.altitude;
            if(next == REC_AVGCNT) full = true;

            // Averages only the values seen so far: altitudes 100, 110 and 120 give 110 at the
            // third point, and from the fifth point on, the last five are averaged.
            int usingIdx = full ? REC_AVGCNT : next;
            double sum = 0;
            for (int i2 = 0; i2 < usingIdx; i2++) {
                sum += ele[i2];
            }

            elev[idx] = usingIdx == 0 ? 0 : (int)(sum / usingIdx);
            if (elev[idx] > max) {
                max = elev[idx]; // 最大値を更新
            }

            idx++;
        }


        // totalDist is 0 when all points share one position; using 1 then puts every x at 0
        // instead of dividing by zero.
        int totalDist = dist[dist.length - 1];
        if (totalDist <= 0) {
            // 0 除算を避ける
            totalDist = 1;
        }

        // 3) グラフ描画
        int TN_SIZE = (int)(85 * KukanAct.density);
        Canvas c = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(TN_SIZE, TN_SIZE, Bitmap.Config.RGB_565);
        c.setBitmap(bitmap);
        Paint paint;
        if (chartStyle == 1) {
            int w = c.getWidth();
            int h = c.getHeight();
            // Summer uses summerPaint, winter uses winterPaint, and both spring and autumn use
            // autumnPaint.
            paint = season == 1 ? summerPaint : season == 3 ? winterPaint : autumnPaint;
            c.drawRect(0, 0, w, h, paint); // 背景
            // Polygon作成
            Path polygon = new Path();
            // The path starts at the top-left origin and drops to the bottom-left, so the filled
            // shape runs along the bottom edge under the profile.
            polygon.lineTo(0, h);
            int pt = 0;
            int py = 0;
            for (int i2= 0; i2 < tripSize; i2++) {
                // x scales distance to width and y puts the highest elevation at the top: with w =
                // h = 170, dist 500 of 1000 and elev 50 of max 100, the point is (85, 85).
                int x1 = w * dist[i2] / totalDist;
                int y1 = h * (max - elev[i2]) / max;
                pt = x1;
                py = y1;
                if (i2 > 0) polygon.lineTo(pt, py);
                else polygon.lineTo(pt, py);
            }
            // Closing down to the bottom at the last x and back to the bottom-left turns the
            // profile into a fillable area.
            polygon.lineTo(pt, h); // 折り返し下
            polygon.lineTo(0, h); // 左下
            // 一発で描画
            c.drawPath(polygon, fillPaint);

            // 線を描画
            int prevX = 0;
            int prevY = 0;
            for (int j = 0; j < tripSize; j++) {
                int currX = w * dist[j] / totalDist;
                int currY = h * (max - elev[j]) / max;
                if (j > 0) {
                    c.drawLine(prevX, prevY, currX, currY, linePaint);
                }
                prevX = currX;
                prevY = currY;
            }
            // 数字描画
            String dis = (String.valueOf(max < 0 ? -max : max));

            // Draws max one digit bitmap at a time, 13 dp apart along the top edge, e.g. 1234 puts
            // 1, 2, 3 and 4 at x = 0, 13, 26 and 39 dp.
            for (int idx2= 0; idx2< dis.length(); idx2++) {
                int i2= idx2+ 1;
                int d2= Integer.parseInt(dis.substring(idx2, i2));
                c.drawBitmap(numberBitmaps[d2], 13 * idx2* KukanAct.density, 0, null);
            }
        } else if (chartStyle == 2 || chartStyle == 3) { // 2=塗りつぶし, 3=線
            int w = c.getWidth();
            int h = c.getHeight();
            // This maps season 1 to 1, season 3 to 2, and both spring and autumn to 0.
            int sn = season == 1 ? 1 : season == 3 ? 2 : 0; // 0=春・秋 桃色, 1=夏 空色, 2=冬 黒

            // 背景グラデーション
            paint = new Paint();
            Shader sh = sn == 0 ? new LinearGradient(0, h, w, 0, 0xffffffff, Color.parseColor("#ffc0cb"), Shader.TileMode.CLAMP) :
                    sn == 1 ? new LinearGradient(0, 0, w, h, Color.parseColor("#dffefe"), Color.parseColor("#87ceeb"), Shader.TileMode.CLAMP) :
                    sn == 2 ? new LinearGradient(0, h, w, 0, 0xffffffff, Color.parseColor("#303030"), Shader.TileMode.CLAMP) :
                    null;
            if (sh == null) throw new IllegalArgumentException("type=" + sn);
            paint.setShader(sh);
            c.drawRect(0, 0, w, h, paint); // 背景

            if (chartStyle == 2) { // 標高ポリゴンを塗りつぶし
                Path polygon = new Path();
                polygon.lineTo(0, h);
                int pt = 0;

                for (int j = 0; j < tripSize; j++) {
                    int currX = w * dist[j] / totalDist;
                    int currY = h * (max - elev[j]) / max;
                    polygon.lineTo(currX, currY);
                    pt = currX;
                }
                polygon.lineTo(pt, h); // 折り返し下
                polygon.lineTo(0, h); // 左下
                // 一発で描画
                Paint p = new Paint();
                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                // The fill colours carry an alpha byte, so the background gradient shows through
                // the profile.
                p.setColor(sn == 0 ? Color.parseColor("#50ff69b4") :
                        sn == 1 ? Color.parseColor("#300010FF") :
                        sn == 2 ? Color.parseColor("#a0f0f0f0") : null);
                c.drawPath(polygon, p);
            }

            if(chartStyle == 3) { // 線を描画
                Paint lp = new Paint();
                lp.setStyle(Paint.Style.STROKE);
                lp.setAntiAlias(true);
                // The stroke is 6 px wide regardless of density, unlike the thumbnail size.
                lp.setStrokeWidth(6f);
                lp.setColor(sn == 0 ? Color.parseColor("#ff69b4") :
                        sn == 1 ? Color.parseColor("#FFFFFF") :
                        sn == 2 ? Color.parseColor("#f0f0f0") : null);
                int prevX = 0;
                int prevY = 0;
                for (int j = 0; j < tripSize; j++) {
                    int currX = w * dist[j] / totalDist;
                    int currY = h * (max - elev[j]) / max;
                    if (j > 0) {
                        c.drawLine(prevX, prevY, currX, currY, lp);
                    }
                    prevX = currX;
                    prevY = currY;
                }
            }
            if(max<0) max = -max;

            // 数字描画
            String vStr = String.valueOf(max);
            paint = new Paint();
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setAntiAlias(true);
            p.setColor(sn == 0 ? Color.parseColor("#c00000") :
                    sn == 1 ? Color.parseColor("#0000c0") :
                    sn == 2 ? Color.parseColor("#FFFFFF") : null);
            // The text is a quarter of the height, with its baseline at textSize, so the number
            // sits in the top-left corner.
            float textSize = h / 4;
            p.setTextSize(textSize);
            float tx =2f;
            float ty =textSize;
            c.drawText(vStr, tx,ty,p);
        }

        return bitmap;
    }

    /**
     * Only ids and the start time are queued; the drawing happens later on the worker thread in
     * run.
     */
    public final void queueBitmap(TrackEntry te) {
        int kukanId = te.trackId;
        int serial = te.sourceId;
        long modDt = te.startTime.getTime();

        if (pending != null)
            pending.put(modDt, new SerialPair(kukanId, serial));
    }

    @Override
    public final void run( ) {
        GpsCache.logKukanWorker("ThumbnailKeeper start");
        // Each pass drains everything currently pending, then pauses 600 ms before looking again.
        while (!stopRequested) {
            for (Iterator i = pending.entrySet().iterator(); i.hasNext() && !stopRequested; ) {
                Map.Entry entry = (Map.Entry) i.next();
                Long modDt = (Long) entry.getKey();
                int kukanId = (Integer) ((SerialPair) entry.getValue()).first;
                int serial = (Integer) ((SerialPair) entry.getValue()).second;
                // The entry is removed before the work, so a failed one is not retried unless it
                // is queued again.
                i.remove();

                // Tracks already in memory are skipped without touching disk.
                if (cache.containsKey(modDt)) continue;
                Bitmap bitmap = null;
                try {
                    // The disk cache is tried first; only on a miss are the records read and
                    // drawn, and the new bitmap is then saved to disk under the same key.
                    bitmap = GpsCache.loadBitmapCache(context, modDt);
                    if (bitmap != null) { /* do nothing */ }
                    else {
                        ArrayList data = RecordStorage.readRecords(context, kukanId, serial);
                        bitmap = renderChart(data);

                        if (bitmap != null) GpsCache.saveBitmapCache(context, modDt, bitmap);
                    }
                } catch (RuntimeException ex) {
                    // After a runtime failure the worker pauses for one second before going on to
                    // the next entry.
                    try { Thread.sleep(1000L); } catch (InterruptedException e) { }
                }

                if (bitmap == null)
                    GpsCache.logKukanWorker("updatePhoto: bitmap is null");
                else {
                    // Only non-null bitmaps enter the memory cache, so a missing thumbnail can be
                    // queued again later.
                    cache.put(modDt, bitmap);
                }
            }

            if (!stopRequested) {
                // An interrupt only cuts the pause short; the loop still ends only through
                // stopRequested.
                try { Thread.sleep(600L); } catch (InterruptedException e) { }
            }
        }

        GpsCache.logKukanWorker("freeAllCacheData");
        if (cache == null) GpsCache.logKukanWorker("imageCache == null");
        else {
            int count = 0;

            // Clears every value in place so the bitmaps can be reclaimed, counting entries for
            // the log.
            for (Iterator i = cache.entrySet().iterator(); i.hasNext(); ++count) {
                Map.Entry entry = (Map.Entry) i.next();
                entry.setValue(null);
            }

            GpsCache.logKukanWorker(count + " Bitmaps reference set null.");
        }

        GpsCache.logKukanWorker("ThumbnailKeeper stop");
    }
}
