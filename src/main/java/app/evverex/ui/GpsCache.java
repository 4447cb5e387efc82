/*
 * Static helpers shared by several screens, grouped around three kinds of state. The first is a
 * file cache rooted at the "fc" directory that getCachePath resolves, on external storage or in
 * the internal cache dir; each *CacheFile helper builds its name there, and the load, save and
 * delete methods pair up through those names. The second is a pause timer held both in
 * GpsController.pauseUntil and in the "gim" preferences; pauseForMinutes saves the end time first,
 * then resets the interval settings, then notifies and stops GPS. The third is GPS timeout and
 * interval tuning through RecordStorage, plus bitmap scaling and debug-gated logging.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;
import com.selrovio.evverex_impl.SdCardManageAct;

import location.SortComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public abstract class GpsCache {

    /**
     * Lookup table for the accuracy setting; getIntervalSettings maps a 1-based stored index into
     * it, so index 1 gives 30 and index 4 gives 15.
     */
    public static final int[] accuracyValues = { 30, 50, 70, 15 };
    /**
     * Memo for getLastPauseMinutes. Once it is set, that method returns it without reading the
     * preference list again, and nothing in this class clears it.
     */
    public static Integer cachedPauseMinutes = null;
    /**
     * Lookup table for the interval setting, indexed 1-based by getIntervalSettings. Element 0 (2)
     * also serves as the floor in initInterval and as the trigger value in
     * adjustAtEphemerisExpired.
     */
    public static final int[] intervalValues = { 2, 30, 60, 15, 180, 600 };
    /**
     * Computed by getCachePath on its first call and then reused for the life of the process, so a
     * later change to the storage preference does not move the cache until the process restarts.
     */
    public static Boolean sdCardUsable = null;
    public static boolean pauseDialogOpen = false;

    /**
     * The kc cache is keyed only by pageType here. It counts as fresh when it is readable and was
     * modified at or after the record file. If the record file does not exist, File.lastModified
     * returns 0, so any readable cache passes.
     */
    public static boolean isPageCacheFresh(Context context, int pageType) {
        File kukanFile = RecordStorage.getKukanFile(context, pageType);
        File cacheFile = kcCacheFile(context, pageType);
        if (cacheFile.canRead()) {
            if (KukanAct.debugEnabled) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                logFileCache("fc=" + df.format(new Date(cacheFile.lastModified())) + ",f=" + df.format(new Date(kukanFile.lastModified())));
            }
            return cacheFile.lastModified() >= kukanFile.lastModified();
        }
        return false;
    }

    public static void showPausingNotification(Context context) {
        String msg;
        // A zero or negative pauseUntil means no pause is set, so no notification is posted. GPS
        // is still stopped below in either case.
        if (GpsController.pauseUntil <= 0) {
            msg = null;
        } else {
            // Formats the end time as hour and minute without a leading zero, for example 9:05.
            String endTimeStr = new SimpleDateFormat("H:mm").format(new Date(GpsController.pauseUntil));
            msg = context.getString(R.string.gim_notify_pausing, endTimeStr);
        }
        if (msg != null) {
            BackupUtils.showNotification(context, msg, "", null, System.currentTimeMillis(),
                    R.layout.main, 2, RecordStorage.isPopEnabled(context), null, 0);
        }
        GpsController.stopGpsAll(context, false);
        GpsController.stopGpsKeep();
    }

    /**
     * The cached copy is kept only when its length is exactly 131044 bytes. A missing file, or a
     * file of any other size, is overwritten with the bundled "0.dat" asset, copied in 1 KB
     * chunks.
     */
    public static void copyDefaultData(Context context) throws IOException {
        String outPath = getDefaultDatPath(context);
        File outFile = new File(outPath);
        if (outFile.exists()) {
            long size = outFile.length();
            if (size == 131044) {
                return;
            }
            logGeoid(outPath + " invalid size =" + outFile.length());
        } else {
            logGeoid(outPath + " not exists.");
        }
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = context.getAssets().open("0.dat");
            out = new BufferedOutputStream(new FileOutputStream(outPath));
            byte[] buf = new byte[1024];
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                } else {
                    out.write(buf, 0, len);
                }
            }
            logGeoid("created. " + outPath);
        } catch (Throwable t) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e3) {
                }
            }
            throw t;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        try {
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads the entry written by saveCacheEntry. It returns null when the file is unreadable or
     * empty, and otherwise returns SplitRecord.parse of the whole text.
     */
    public static SplitRecord loadCachedCity(Context context, int cityId, int pageType) {
        boolean isDebug = Receive.debugEnabled || MainAct.debug;
        File cacheFile = cityCacheFile(context, cityId, pageType);
        if (!cacheFile.canRead()) {
            if (isDebug) {
                logFileCache("Can't read:" + cacheFile.getAbsolutePath());
            }
            return null;
        }
        String content = FileUtil.readFileText(cacheFile);
        if (content.equals("")) {
            if (isDebug) {
                logFileCache("Empty file:" + cacheFile.getAbsolutePath());
            }
            return null;
        }
        if (isDebug) {
            logFileCache("use cache file:" + cacheFile.getAbsolutePath());
        }
        return SplitRecord.parse(content);
    }

    /**
     * Decodes four bytes, least significant first. For example, bytes 01 02 00 00 give 1 + 2*256 =
     * 513. If fewer than four bytes are read, defaultValue is returned, although the file pointer
     * has still moved past whatever was read.
     */
    public static int readLittleEndianInt(RandomAccessFile raf, int defaultValue) throws IOException {
        byte[] buf = new byte[4];
        int read = raf.read(buf);
        if (read != 4) {
            return defaultValue;
        }
        int b0 = buf[0];
        // Java bytes are signed, so adding 256 turns -1 back into 255 before the byte is weighted.
        if (b0 < 0) {
            b0 += 256;
        }
        int b1 = buf[1];
        if (b1 < 0) {
            b1 += 256;
        }
        int b2 = buf[2];
        if (b2 < 0) {
            b2 += 256;
        }
        int b3 = buf[3];
        if (b3 < 0) {
            b3 += 256;
        }
        // When the last byte is 128 or more, the product wraps in int arithmetic and the result is
        // negative, which matches a signed 32-bit reading.
        return (int) (b0 + (b1 * 256) + (b2 * 65536) + (b3 * 16777216));
    }

    /**
     * Same lookup as loadCachedCity, but for the sd file, and it returns the raw text without
     * parsing it.
     */
    public static String readSpeedCache(Context context, int cityId, int pageType) {
        boolean isDebug = Receive.debugEnabled || MainAct.debug;
        File cacheFile = sdCacheFile(context, cityId, pageType);
        if (!cacheFile.canRead()) {
            if (isDebug) {
                logFileCache("Can't read:" + cacheFile.getAbsolutePath());
            }
            return null;
        }
        String content = FileUtil.readFileText(cacheFile);
        if (content.equals("")) {
            if (isDebug) {
                logFileCache("Empty file:" + cacheFile.getAbsolutePath());
            }
            return null;
        }
        if (isDebug) {
            logFileCache("use cache file:" + cacheFile.getAbsolutePath());
        }
        return content;
    }

    /**
     * Reads the whole thumbnail file into memory, then decodes it. It returns null if the file is
     * unreadable, if an I/O error occurs, or if BitmapFactory cannot decode the bytes.
     */
    public static Bitmap loadBitmapCache(Context context, long cityId) {
        boolean isDebug = Receive.debugEnabled || MainAct.debug;
        File cacheFile = thumbCacheFile(context, cityId);
        if (!cacheFile.canRead()) {
            if (isDebug) {
                logFileCache("Can't read:" + cacheFile.getAbsolutePath());
            }
            return null;
        }
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(cacheFile.getAbsolutePath()));
            byte[] buf = new byte[1024];
            out = new ByteArrayOutputStream();
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                } else {
                    out.write(buf, 0, len);
                }
            }
            byte[] bmpData = out.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
            if (bmp != null) {
                if (isDebug) {
                    logFileCache("Bitmap decode from cache:" + cityId + ":" + cacheFile.getAbsolutePath());
                }
                return bmp;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e2) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e3) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e4) {
                }
            }
        }
        return null;
    }

    /**
     * Works in two passes. The first reads only the bounds and picks an integer subsample so that
     * decoding does not load the full image. The second decodes and then scales so the longer side
     * fits 400 px.
     */
    public static Bitmap decodeScaledBitmap(String filePath) {
        logGraphics("resizeS:" + filePath);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        opt.inTempStorage = new byte[16384];
        BitmapFactory.decodeFile(filePath, opt);
        // Integer division, so images under 400 px on both sides get 0, which BitmapFactory treats
        // as 1. For example, 3000x2000 gives max(7, 5) = 7.
        int sampleSize = Math.max(opt.outWidth / 400, opt.outHeight / 400);
        logGraphics("sampleSize=" + sampleSize);
        opt.inSampleSize = sampleSize;
        opt.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
        if (bmp == null) {
            return null;
        }
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();
        // Takes the smaller ratio so the aspect ratio is kept. Small images are scaled up as well:
        // a 200x100 bitmap gives min(2.0, 4.0) = 2, which makes 400x200.
        float baseScale = Math.min(400f / bmpW, 400f / bmpH);
        logGraphics("scale=" + baseScale);
        Matrix mt = new Matrix();
        mt.postScale(baseScale, baseScale);
        // Skips createBitmap when the scale is 1 within float rounding, since a copy would gain
        // nothing.
        if (baseScale < 0.999999d || baseScale > 1.000001d) {
            try {
                Bitmap bmpResized = Bitmap.createBitmap(bmp, 0, 0, bmpW, bmpH, mt, true);
                bmp.recycle();
                bmp = bmpResized;
            } catch (OutOfMemoryError e) {
                bmp.recycle();
                System.gc();
                bmp = null;
            }
        } else {
            logGraphics(" skip resize");
        }
        return bmp;
    }

    public static void sendResumeBroadcast(Context context) {
        // Explicit intent, so only the Receive component gets this action.
        Intent bIntent = new Intent(context, Receive.class);
        bIntent.setAction("com.selrovio.evverex.ACT_RESUME");
        context.sendBroadcast(bIntent);
    }

    public static SplitRecord saveEncodedCache(Context context, int cityId, int pageType, int encX, int encY, int time, int unit) {
        // Each field is XORed with 71 and written in base 36, joined by colons. For example, encX
        // = 100 gives 100 ^ 71 = 35, which is written as "z". The result is stored in the name
        // slot of the city cache with both flags false.
        String encoded = Integer.toString(encX ^ 71, 36) + ":" + Integer.toString(encY ^ 71, 36) + ":" + Integer.toString(time ^ 71, 36) + ":" + Integer.toString(unit ^ 71, 36);
        return saveCacheEntry(context, cityId, pageType, encoded, false, false);
    }

    public static SplitRecord saveCacheEntry(Context context, int cityId, int pageType, String cityName, boolean isIntl, boolean isJp) {
        File cacheFile = cityCacheFile(context, cityId, pageType);
        // The format is name:intl:jp, with each flag written as 1 or 0, and it is the text that
        // loadCachedCity later parses.
        String content = cityName + ":" + (isIntl ? "1" : "0") + ":" + (isJp ? "1" : "0");
        try {
            FileUtil.writeText(cacheFile, content, false);
            logFileCache("saved to cache:" + cacheFile.getAbsolutePath());
        } catch (NoSpaceException e) {
        }
        return SplitRecord.parse(content);
    }

    /**
     * Sets the in-memory end time first, then stores it under "p2". commit() writes synchronously,
     * so getPauseEndTime sees the value as soon as this returns.
     */
    public static void savePauseEndTime(Context context, long endTimeMillis) {
        GpsController.pauseUntil = endTimeMillis;
        SharedPreferences prefs = context.getSharedPreferences("gim", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("p2", endTimeMillis);
        editor.commit();
    }

    public static void saveBitmapCache(Context context, long cityId, Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bmpData = null;
        try {
            baos.flush();
            bmpData = baos.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                baos.close();
            } catch (IOException e2) {
            }
        }
        BufferedOutputStream out = null;
        try {
            File cacheFile = thumbCacheFile(context, cityId);
            out = new BufferedOutputStream(new FileOutputStream(cacheFile));
            out.write(bmpData, 0, bmpData.length);
            out.flush();
            logFileCache("Bitmap saved to cache:" + cityId + ":" + cacheFile.getAbsolutePath());
        } catch (IOException e3) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e5) {
                }
            }
        }
    }

    /**
     * Builds one entry per configured minute value, plus a final "customize" entry. For example,
     * "5,10,20,30" gives five items, and the last index is the customize choice. The click and
     * dismiss listeners both receive autoStartTask.
     */
    public static void showPauseTimerMenu(Activity activity, Task copyToSdTask, PriorityRunnable autoStartTask) {
        String rawList = getPauseTimerList(activity);
        String[] numbers = TextUtils.split(rawList, ",");
        String minSuffix = activity.getString(R.string.ka_span_min);
        int itemCount = numbers.length;
        String[] items = new String[itemCount + 1];
        for (int i = 0; i < numbers.length; i++) {
            items[i] = numbers[i] + minSuffix;
        }
        items[items.length - 1] = activity.getString(R.string.gim_customize);
        pauseDialogOpen = false;
        new AlertDialog.Builder(activity).setTitle(R.string.ma_pausetimer_t).setItems(items, new PauseTimerClickListener(items, minSuffix, activity, copyToSdTask, rawList, autoStartTask)).show().setOnDismissListener(new DismissListener2(autoStartTask, 0));
        Toast.makeText(activity, R.string.gim_t_timerhuawei, 0).show();
    }

    /**
     * Falls back to "5,10,20,30" when the "p1" preference is empty or holds no positive integer.
     * Other entries are parsed and re-printed, so "07" becomes "7". Zero, negative and non-numeric
     * parts are dropped, duplicates stay, and the survivors are ordered with SortComparator(3).
     */
    public static String getPauseTimerList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gim", 0);
        String rawList = prefs.getString("p1", "");
        if (TextUtils.isEmpty(rawList)) {
            return "5,10,20,30";
        }
        ArrayList<String> validList = new ArrayList<>();
        String[] parts = TextUtils.split(rawList, ",");
        for (String s : parts) {
            try {
                int num = Integer.parseInt(s);
                if (num > 0) {
                    validList.add(String.valueOf(num));
                }
            } catch (NumberFormatException e) {
            }
        }
        if (validList.isEmpty()) {
            return "5,10,20,30";
        }
        if (validList.size() > 1) {
            Collections.sort(validList, new SortComparator(3));
        }
        return TextUtils.join(",", validList);
    }

    /**
     * Each non-empty argument must contain a comma, otherwise index 1 of the split throws. A null
     * val gives an empty first part and "-". An empty val gives defaultDash. Example: val "10,30"
     * with defaultVal "20,60" returns {"1030", "2060"}, and with defaultVal "10,60" it returns
     * {"1030", "60"}.
     */
    public static String[] splitIntervalPairs(String defaultDash, String val, String defaultVal) {
        String prefix = "";
        String secondDash;
        String first;
        if (val == null) {
            secondDash = "-";
            first = "";
        } else if (!"".equals(val)) {
            String[] spl = TextUtils.split(val, ",");
            first = spl[0];
            secondDash = spl[1];
        } else {
            secondDash = defaultDash;
            first = "";
        }
        // Starts as defaultDash, and stays that way when defaultVal is the empty string.
        String second = defaultDash;
        if (defaultVal == null) {
            second = "-";
        } else if (!"".equals(defaultVal)) {
            String[] spl2 = TextUtils.split(defaultVal, ",");
            String val2 = spl2[0];
            second = spl2[1];
            // the second prefix is shown only when it differs from the first one
            if (!val2.equals(first)) {
                prefix = val2;
            }
        }
        return new String[] { first + secondDash, prefix + second };
    }

    public static void pauseForMinutes(Context context, int minutes) {
        // The product is computed in int before it is widened, so it is exact only up to 35791
        // minutes. For example, 30 minutes adds 1,800,000 ms.
        long endTime = System.currentTimeMillis() + (minutes * 60000);
        // Must run before showPausingNotification, which reads GpsController.pauseUntil to decide
        // whether to notify.
        savePauseEndTime(context, endTime);
        initInterval(context);
        showPausingNotification(context);
    }

    public static void logKukanWorker(String msg) {
        if (KukanAct.debugEnabled) {
            Log.d("**evverex KukanWorker", msg);
        }
    }

    /**
     * Does nothing in measure mode 3. Otherwise it toggles the "p10" timeout: any value below
     * 1,200,000 ms becomes 1,200,000, and any other value drops to 45,000. Starting from the
     * default 30,000, successive calls give 1,200,000, then 45,000, then 1,200,000 again.
     */
    public static void adjustAtEphemerisExpired(Context context) {
        if (RecordStorage.getMeasureMode0(context) == 3) {
            return;
        }
        int timeout = RecordStorage.getRunPrefs(context).getInt("p10", 30000);
        int newTimeout;
        if (timeout < 1200000) {
            int[] m = getIntervalSettings(context);
            // In mode 2 with the smallest interval (2), the capacity threshold is also raised to
            // 10 while the long timeout is set.
            if (m[0] == 2 && m[2] == intervalValues[0]) {
                RecordStorage.setCapacityThreshold(context, 10);
                logGpsInterval("adjustAtEphemerisExpired: interval increased to:10");
            }
            newTimeout = 1200000;
        } else {
            newTimeout = 45000;
        }
        RecordStorage.setRunInt10(context, newTimeout);
        logGpsInterval("adjustAtEphemerisExpired: gpsTimeoutMsec to:" + newTimeout);
    }

    /**
     * Synchronized, so the lazy sdCardUsable check and the directory creation are not raced.
     * External storage is used only when the caller allows it and the check passes. If the
     * external directory cannot be created, it falls back to the internal cache dir. Every
     * *CacheFile helper calls this, so each of them can throw the RuntimeException thrown when
     * "fc" cannot be created.
     */
    public static final synchronized String getCachePath(Context context, boolean cacheOnSd) {
        File f;
        if (sdCardUsable == null) {
            sdCardUsable = RecordStorage.isYahooCacheOnSd(context) && SdCardManageAct.isUsingExternalSd(context);
        }
        if (sdCardUsable.booleanValue() && cacheOnSd) {
            f = new File(SdCardManageAct.getEvverexDirPath(context), "cache");
            if (!f.exists()) {
                boolean ok = f.mkdirs();
                if (!ok) {
                    logFileCache("checkAndGetCachePath: mkdir failed");
                    f = context.getCacheDir();
                }
            }
        } else {
            f = context.getCacheDir();
        }
        String retPath = f.getAbsolutePath() + File.separator + "fc";
        if (!new File(retPath).exists()) {
            logFileCache("checkAndGetCachePath: Not exist:" + retPath);
            if (!new File(retPath).mkdirs()) {
                logFileCache("checkAndGetCachePath: mkdir failed:" + retPath);
                throw new RuntimeException();
            }
        }
        return retPath;
    }

    /**
     * Always under the internal cache dir, whatever the storage setting, so deleteAllCaches
     * removes it and copyDefaultData will then create it again.
     */
    public static String getDefaultDatPath(Context context) {
        File cacheDir = context.getCacheDir();
        return cacheDir.getAbsolutePath() + File.separator + "0.dat";
    }

    /**
     * Clears the internal cache dir and the external "cache" folder. The primary-storage folder is
     * cleared only when SdCardManageAct.needsSafSetup returns false.
     */
    public static void deleteAllCaches(Context context) {
        File cacheDirL = context.getCacheDir();
        logFileCache("start delete files recursive:" + cacheDirL.getAbsolutePath());
        FileUtil.deleteRecursive(cacheDirL);
        logFileCache("finish1");
        File cacheDirS = new File(SdCardManageAct.getEvverexDirPath(context), "cache");
        logFileCache("start delete files recursive:" + cacheDirS.getAbsolutePath());
        FileUtil.deleteRecursive(cacheDirS);
        if (!SdCardManageAct.needsSafSetup(context)) {
            File cacheDirS2 = new File(SdCardManageAct.getPrimaryEvverexDir(), "cache");
            logFileCache("start delete files recursive:" + cacheDirS2.getAbsolutePath());
            FileUtil.deleteRecursive(cacheDirS2);
        }
        logFileCache("finish2");
    }

    /**
     * Deleting a file that does not exist only logs false. The same holds for the other delete
     * helpers below.
     */
    public static void deleteCityCache(Context context, int cityId, int pageType) {
        File cacheFile = cityCacheFile(context, cityId, pageType);
        boolean result = cacheFile.delete();
        logFileCache("CityName cache delete:" + cacheFile.getAbsolutePath() + ":" + result);
    }

    public static void deleteKdCache(Context context, int cityId, int pageType) {
        File cacheFile = kdCacheFile(context, cityId, pageType);
        boolean result = cacheFile.delete();
        logFileCache("cache delete:" + cacheFile.getAbsolutePath() + ":" + result);
    }

    public static void deleteKcCache(Context context, int pageType) {
        File cacheFile = kcCacheFile(context, pageType);
        boolean result = cacheFile.delete();
        logFileCache("delete cache:" + cacheFile.getAbsolutePath() + ":" + result);
    }

    public static void deleteMsrCache(Context context, int cityId, int pageType) {
        File cacheFile = msrCacheFile(context, cityId, pageType);
        boolean result = cacheFile.delete();
        logFileCache("cache delete:" + cacheFile.getAbsolutePath() + ":" + result);
    }

    public static void deleteSpeedCache(Context context, int cityId, int pageType) {
        File cacheFile = sdCacheFile(context, cityId, pageType);
        boolean result = cacheFile.delete();
        logFileCache("Speed cache delete:" + cacheFile.getAbsolutePath() + ":" + result);
    }

    public static void deleteBitmapCache(Context context, long cityId) {
        File cacheFile = thumbCacheFile(context, cityId);
        boolean result = cacheFile.delete();
        logFileCache("Bitmap cache delete:" + cityId + ":" + result);
    }

    /**
     * Run after a track is saved. The thumbnail drawn while the track was still growing is keyed
     * by its start time and is dropped so the list draws it again from the finished track.
     */
    public static void onTrackFinished(Context context, long startKey) {
        deleteBitmapCache(context, startKey);
    }

    /**
     * Looks for "thumb" files directly in the internal fc directory, not in its "ic" subfolder.
     * The count includes failed deletes, and the method stops after the 51st match, so a large
     * backlog is cleared over several calls.
     */
    public static void deleteOldThumbs(Context context) {
        logFileCache("del v411 cache");
        String path = getCachePath(context, false);
        File[] files = new File(path).listFiles();
        // listFiles returns null when the directory is missing or cannot be listed.
        if (files == null) {
            return;
        }
        int count = 0;
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith("thumb")) {
                boolean result = f.delete();
                logFileCache("del:" + f.getAbsolutePath() + ":" + result);
                count++;
                if (count > 50) {
                    return;
                }
            }
        }
    }

    /**
     * Decides from the storage preference alone, not from the cached sdCardUsable, and removes the
     * location that preference does not select.
     */
    public static void deleteUnusedCaches(Context context) {
        if (RecordStorage.isYahooCacheOnSd(context)) {
            logFileCache("del unused cache:S");
            File dirL = new File(context.getCacheDir(), "ic");
            logFileCache("start delete files recursive:" + dirL.getAbsolutePath());
            FileUtil.deleteRecursive(dirL);
            logFileCache("finish1");
        } else {
            logFileCache("del unused cache:I");
            File cacheDirS = new File(SdCardManageAct.getEvverexDirPath(context), "cache");
            logFileCache("start delete files recursive:" + cacheDirS.getAbsolutePath());
            FileUtil.deleteRecursive(cacheDirS);
            if (!SdCardManageAct.needsSafSetup(context)) {
                File cacheDirS2 = new File(SdCardManageAct.getPrimaryEvverexDir(), "cache");
                logFileCache("start delete files recursive:" + cacheDirS2.getAbsolutePath());
                FileUtil.deleteRecursive(cacheDirS2);
            }
            logFileCache("finish2");
        }
    }

    /**
     * For example, pageType 2 and cityId 15 give cn2-15.dat. It may be placed on external storage.
     */
    public static File cityCacheFile(Context context, int cityId, int pageType) {
        return new File(getCachePath(context, true), "cn" + pageType + "-" + cityId + ".dat");
    }

    /**
     * Passes false to getCachePath, so kd files always stay in internal storage.
     */
    public static File kdCacheFile(Context context, int cityId, int pageType) {
        String path = getCachePath(context, false);
        return new File(path + File.separator + "kd" + pageType + "-" + cityId + ".dat");
    }

    public static File kcCacheFile(Context context, int cityId) {
        String path = getCachePath(context, false);
        return new File(path + File.separator + "kc" + cityId + ".dat");
    }

    public static File msrCacheFile(Context context, int cityId, int pageType) {
        return new File(getCachePath(context, true) + File.separator + "msr" + pageType + "-" + cityId + ".dat");
    }

    /**
     * Returns 0 when no pause was ever saved. Unlike savePauseEndTime, it does not update
     * GpsController.pauseUntil.
     */
    public static long getPauseEndTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gim", 0);
        return prefs.getLong("p2", 0L);
    }

    /**
     * Uses the last entry of the ordered timer list, which is 30 for the default list. It also
     * falls back to 30 if that entry cannot be parsed. The result is memoized in
     * cachedPauseMinutes.
     */
    public static int getLastPauseMinutes(Context context) {
        if (cachedPauseMinutes != null) {
            return cachedPauseMinutes.intValue();
        }
        int val = 30;
        try {
            String tlist = getPauseTimerList(context);
            String[] nums = TextUtils.split(tlist, ",");
            val = Integer.parseInt(nums[nums.length - 1]);
        } catch (Exception e) {
        }
        cachedPauseMinutes = Integer.valueOf(val);
        return val;
    }

    /**
     * Replaces the stored 1-based indices in slots 1 and 2 with real values, for example m[2] = 3
     * becomes 60. Indices outside 1..4 for accuracy or 1..6 for interval throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] getIntervalSettings(Context context) {
        int[] m = RecordStorage.getMeasureModes(context);
        m[1] = accuracyValues[m[1] - 1];
        m[2] = intervalValues[m[2] - 1];
        return m;
    }

    public static File sdCacheFile(Context context, int cityId, int pageType) {
        return new File(getCachePath(context, true) + File.separator + "sd" + pageType + "-" + cityId + ".dat");
    }

    /**
     * Thumbnails live in an "ic" subfolder of the fc directory. That subfolder is created on
     * demand, and a RuntimeException is thrown if it cannot be created.
     */
    public static File thumbCacheFile(Context context, long cityId) {
        File dirL = new File(getCachePath(context, true) + File.separator + "ic");
        if (!dirL.exists()) {
            boolean ok = dirL.mkdirs();
            if (!ok) {
                logFileCache("mkdir failed:" + dirL.getAbsolutePath());
                throw new RuntimeException();
            }
        }
        return new File(dirL, "thumb" + cityId + ".dat");
    }

    /**
     * Always resets the timeout to 1,200,000. In mode 2 the threshold is the chosen interval with
     * 2 as its floor, for example index 2 gives 30. Every other mode gets 5.
     */
    public static void initInterval(Context context) {
        int[] m = getIntervalSettings(context);
        logGpsInterval("initInterval: m[]=" + Arrays.toString(m));
        RecordStorage.setRunInt10(context, 1200000);
        logGpsInterval("initInterval: gpsTimeout=1200000");
        int intervalSec = m[2];
        int intervalMsec = m[0] == 1 ? 5 : m[0] == 2 ? intervalValues[0] > intervalSec ? intervalValues[0] : intervalSec : 5;
        RecordStorage.setCapacityThreshold(context, intervalMsec);
        logGpsInterval("initInterval: intervalMsec=" + intervalMsec);
    }

    public static void openArrivalAlarm(Activity ra) {
        // The run prefs keep the longitude in p4 and the latitude in p5 (GpsController.saveRunState).
        int lat = RecordStorage.getRunPrefs(ra).getInt("p5", 0);
        // The stored values are micro-degrees, so 35681236 becomes 35.681236 after the division
        // below.
        int lon = RecordStorage.getRunInt4(ra);
        Intent i = new Intent("android.intent.action.VIEW");
        i.putExtra("P3", lat / 1000000.0f);
        i.putExtra("P4", lon / 1000000.0f);
        i.putExtra("P5", 0);
        i.putExtra("P6", false);
        // Targets an activity in another package by explicit class name. If no such activity is
        // installed, startActivity throws ActivityNotFoundException, and this method does not
        // catch it.
        i.setClassName("com.selrovio.chizroid", "com.selrovio.chizroid.ArrivalAlarmList2Act");
        ra.startActivity(i);
    }

    /**
     * Uses a strict comparison, unlike the >= in isPageCacheFresh, so a cache with the same
     * timestamp as the record file does not count as newer here.
     */
    public static boolean isCityCacheNewer(Context context, int cityId, int pageType) {
        File kufl = RecordStorage.getKukanFile(context, pageType);
        File fl = cityCacheFile(context, cityId, pageType);
        return fl.canRead() && fl.lastModified() > kufl.lastModified();
    }

    public static void logFileCache(String msg) {
        if (Receive.debugEnabled || MainAct.debug) {
            Log.d("**evverex FileCache", msg);
        }
    }

    public static void logGpsInterval(String msg) {
        if (Receive.debugEnabled || MainAct.debug) {
            Log.d("**evverex GpsIntervalMan", msg);
        }
    }

    public static void logGraphics(String msg) {
        if (CalendarAct.debugEnabled || KukanAct.debugEnabled) {
            Log.d("**evverex CommonGraphics", msg);
        }
    }

    /**
     * Gated on Receive.debugEnabled alone, while the other loggers also check MainAct.debug,
     * KukanAct.debugEnabled or CalendarAct.debugEnabled.
     */
    public static void logGeoid(String msg) {
        if (Receive.debugEnabled) {
            Log.d("**evverex GeoidUtil", msg);
        }
    }
}
