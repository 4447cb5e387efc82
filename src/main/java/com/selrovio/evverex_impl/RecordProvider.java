/*
 * Serves text answers about the current recording and saved tracks to other apps as a read-only
 * file descriptor, and turns some requests into recording commands. openFile takes the request
 * name from the last URI path segment. It accepts four public names freely, and any other name
 * only for recent signed queries or for callers whose package prefix and signing certificate
 * match. It builds the answer from the "run" shared preferences, RecordStorage and TrackExporter.
 * The answer is written to a temp file that is opened read-only and then deleted, except for "dc",
 * which returns the exported TSV itself.
 */
package com.selrovio.evverex_impl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import app.availability.TaggedHelper;
import location.SortComparator;
import app.evverex.ui.DistanceComparator;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.FileUtil;
import app.evverex.ui.FloatPoint;
import app.evverex.ui.GpsCache;
import app.evverex.ui.GpsController;
import app.evverex.ui.IntTriplet;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.SampledPath;
import app.evverex.ui.SerialPair;
import app.evverex.ui.SpeedDescKeeper;
import app.evverex.ui.TrackEntry;
import app.evverex.ui.TrackExporter;
import app.evverex.ui.TrackPoint;
import util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RecordProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        // No setup is done here; every request builds its answer from scratch in openFile.
        return true;
    }

    // header line: point count, elapsed seconds, recording flag, last run time in seconds
    public static StringBuilder header(int kubun,long recmin,boolean isRec,long startFrom){
        // The output starts with a blank line, and startFrom is cut from milliseconds to whole
        // seconds, so header(12, 345, true, 90500) gives "\n12,345,1,90\n".
        return (new StringBuilder()).append("\n").append(kubun).append(",").append(recmin).append(",")   //header
                .append(isRec ? "1" : "0").append(",")    //rec
                .append(startFrom/1000).append("\n");    //startFrom
    }
    /**
     * When p1 is true and p6 > 0, it writes one line per point of the last segment. When p1 is
     * true, p6 ≤ 0 and a p4/p5 position is stored, it writes a count-0 header plus that single
     * pair. In every other case it writes header(0, 0, false, 0), which is "\n0,0,0,0\n".
     */
    public static String getCsv(Context ctx1 , boolean withAltitude) {
        StringBuilder sb1 = null;
        if(RecordStorage.getRunPrefs(ctx1).getBoolean("p1", false) == true){
            int p6 =ctx1.getSharedPreferences("run", 0).getInt("p6", 0);
            if (p6>0){
                TrackEntry theKukan =  RecordStorage.getLastKukan(ctx1 , 0);
                if(theKukan !=null) {
                    int count1 = KukanAct.countTrackPoints(ctx1, theKukan);
                    if (count1>0) {
                        ArrayList<TrackPoint> recList = RecordStorage.readRecords(ctx1, theKukan.trackId,theKukan.sourceId);
                        TrackPoint last1 = (TrackPoint) StringUtil.getFromEnd(1,recList);
                        TrackPoint end1 = recList.get(0);
                        // The elapsed value uses the element from getFromEnd(1, ...) and index 0
                        // of the list, in whole seconds; 600000 ms apart gives 600.
                        sb1 = header(count1,(int)((last1.time - end1.time)/1000), true, RecordStorage.getLastRunTime(ctx1));
                        for (TrackPoint rec : recList ){
                            // Track lines put longitude before latitude, while the single
                            // stored-position line below writes p4 then p5.
                            sb1.append(rec.longitudeE6).append(",").append(rec.latitudeE6);
                            if (withAltitude) sb1.append(",").append(rec.altitude);
                            sb1.append("\n");
                        }
                    }
                }
            } else {
                int vLat = ctx1.getSharedPreferences("run", 0).getInt("p4", 0);
                int vLon = ctx1.getSharedPreferences("run", 0).getInt("p5", 0);
                if (vLat!=0||vLon!=0) {
                    sb1 = header(0, 0, true, RecordStorage.getLastRunTime(ctx1));
                    sb1.append(vLat).append(",").append( vLon).append("\n");
                }
            }
        }
        if (sb1 ==null) {
            sb1 = header(0, 0, false, 0);
        }
        return sb1.toString();
    }

    @Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path=null;
	    Context ctx = getContext();
        // The flag is static and reset on every request, so logging from the static helpers
        // follows the latest caller's build.
        debug = ExternalUtil.isDebuggable(ctx);

        // Runs on every request before the name is looked at.
        TrackExporter.checkSafeFileName(uri);

        String hint = uri.getLastPathSegment();
        // These four names skip the caller check: "status" shares the c00 branch, the snapshots
        // build record lines, and "location" returns the encoded pair.
        if("status".equals(hint) || "snapshot1".equals(hint) || "snapshot2".equals(hint) || "location".equals(hint)) {
            path = hint;
        } else {
            // The pid is only logged.
            int pid = Binder.getCallingPid();
            if (TrackExporter.isRecentSignedQuery(uri)) {
                path = uri.getLastPathSegment();
            } else {
                log("getPackageNameFromPid:" + pid);

                String pkg = null;

                // A UID can map to several packages; only the first one with the accepted prefix
                // is checked further. If none match, path stays null and the answer is an empty
                // string.
                String[] callerPkgs = ctx.getPackageManager().getPackagesForUid(Binder.getCallingUid());
                if (callerPkgs != null) {
                    for (String callerPkg : callerPkgs) {
                        log(" " + callerPkg);
                        if (callerPkg.startsWith("com.examplesoft.")) {
                            pkg = callerPkg;
                            break;
                        }
                    }
                }

                if (pkg != null && pkg.startsWith("com.examplesoft.")) {
                    PackageManager pMgr = ctx.getPackageManager();
                    try {
                        // Only the first signature is read, as its character string, and it is
                        // compared by suffix below.
                        String str = pMgr.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
                        // only callers signed with a known certificate get the path
                        if (str.endsWith("1aee") || str.endsWith("7a4b")) {
                            path = uri.getLastPathSegment();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that can't be found leaves path null, which falls through to
                        // the empty answer.
                        path = null;
                    }
                }
            }
        }
        log("path=" + path);

        String resStr;
        // A null path matches no branch here, and any name that isn't recognised also ends in the
        // final empty-string branch.
        if("cur".equals(path)){
            resStr = getCsv(ctx,  false);
        } else if("curh".equals(path)){
            resStr = getCsv(ctx, true);
        } else if("snapshot1".equals(path)||"snapshot2".equals(path)){
            StringBuilder sb = null;
            boolean snapshot2 = "snapshot2".equals(path);//snapshot2の場合のみ平均speedを返す
            if(RecordStorage.getRunPrefs(ctx).getBoolean("p1", false) == true){
                int p6 = ctx.getSharedPreferences("run", 0).getInt("p6", 0);
                // Read from a static field; when it is null, buildRecordLine writes -1 for all
                // three counts.
                IntTriplet counterInfo = GpsController.satelliteCounts;
                if (p6>0){
                    TrackEntry theKukan =  RecordStorage.getLastKukan(ctx , 0);
                    if (theKukan!=null) {
                        int countA = KukanAct.countTrackPoints(ctx, theKukan);
                        if (countA>0) {
                            ArrayList<TrackPoint> recList = RecordStorage.readRecords(ctx, theKukan.trackId,theKukan.sourceId);
                            TrackPoint last1 = (TrackPoint) StringUtil.getFromEnd(1,recList);
                            TrackPoint end1 = recList.get(0);
                            // Elapsed seconds between the first and the last point, cut to int
                            // before being widened back to long.
                            long timeA = (int)((last1.time - end1.time)/1000);
                            float lastSpeed = 0;
                            if (snapshot2) {
                                int[] trackdistAry = new int[recList.size()];
                                int[] timelostAry = new int[recList.size()];
                                int[] speedAry = new int[recList.size()];
                                // The three arrays run parallel to recList; only speedAry is used
                                // afterwards.
                                SpeedDescKeeper.fillTrackStats(recList,
                                        trackdistAry, timelostAry, speedAry, null, null);

                                // average of the last three speed samples
                                if (speedAry.length>=3) {
                                    float speedSum=0;
                                    int speedCount=0;
                                    for (int j=speedAry.length-3; j<speedAry.length; j++) {
                                        int spd = speedAry[j];
                                        speedSum+=spd;
                                        speedCount++;
                                    }
                                    // For last speeds 3000, 4500 and 6000: sum 13500, divided by 3
                                    // gives 4500, divided by 1000 gives 4.5.
                                    if (speedCount>0) lastSpeed = speedSum/speedCount/1000;
                                }
                            }
                            int vAlt = ctx.getSharedPreferences("run", 0).getInt("p11", 0);
                            float vAccur = RecordStorage.getRunFloat7(ctx);
                            long vTotalPast = RecordStorage.getLastRunTime(ctx);
                            int vSensor = ctx.getSharedPreferences("run", 0).getInt("p12", 0);
                            // Snapshot fields in order are: flag, point count, seconds, speed,
                            // p11, the run float, last run time, p12 and the three counter values.
                            sb = buildRecordLine(true, countA, timeA, lastSpeed, vAlt, vAccur, vTotalPast, vSensor, counterInfo);
                        }
                    }
                } else {
                    int vLat = ctx.getSharedPreferences("run", 0).getInt("p4", 0);
                    int vLon = ctx.getSharedPreferences("run", 0).getInt("p5", 0);
                    if (vLat !=0||vLon!=0) {
                        int vAlt = ctx.getSharedPreferences("run", 0).getInt("p11", 0);
                        float vAccur = RecordStorage.getRunFloat7(ctx);
                        long vTotalPast = RecordStorage.getLastRunTime(ctx);
                        int vSensor = ctx.getSharedPreferences("run", 0).getInt("p12", 0);
                        // Recording with a stored position but no points, so count, seconds and
                        // speed are all 0.
                        sb = buildRecordLine(true, 0, 0, 0, vAlt, vAccur, vTotalPast, vSensor, counterInfo);
                    }
                }
            }
            if (sb==null) {
                // When not recording, or with nothing stored, the line is
                // "0,0,0,0.0,0,0.0,0,0,-1,-1,-1".
                sb = buildRecordLine(false, 0, 0, 0, 0, 0, 0, 0, null);
            }
            resStr = sb.toString();
        } else if ("location".equals(path)){
            if(RecordStorage.getRunPrefs(ctx).getBoolean("p1", false) == true){
                int p4 = ctx.getSharedPreferences("run", 0).getInt("p4", 0);
                int p5 = ctx.getSharedPreferences("run", 0).getInt("p5", 0);
                // Both values zero give "" from encodePair, the same as not recording.
                resStr = encodePair(p4, p5);
            } else {
                resStr = "";
            }
        } else if ("c0".equals(path)){
            boolean isOYLr = ctx.getSharedPreferences("run", 0).getBoolean("p1", false);
            resStr = isOYLr ? "1" : "0";
        } else if ("c00".equals(path) || "status".equals(path) || "c01".equals(path))	{
            // Codes: "0" means not recording; "1" means recording with no points and no stored
            // position; "2" means there are points or a position. c01 replaces these with
            // "3-<pause end>" while a pause end time is set.
            if (ctx.getSharedPreferences("run", 0).getBoolean("p1", false) == true){
                int vSt = ctx.getSharedPreferences("run", 0).getInt("p6", 0);
                if (vSt<=0){
                    int latTmp = ctx.getSharedPreferences("run", 0).getInt("p4", 0);
                    int lonTmp = ctx.getSharedPreferences("run", 0).getInt("p5", 0);
                    resStr = (latTmp!=0||lonTmp!=0)?"2":"1";
                } else {
                    resStr = "2";
                }
                if ("c01".equals(path)) {
                    long pausedEnd = GpsCache.getPauseEndTime(ctx);
                    if (pausedEnd>0) resStr = "3-" + pausedEnd;
                }
            } else {
                resStr = "0";
            }
        } else if ("c1".equals(path)){
            // c1, c1a and c2 send command codes 4, 7 and 6, and the reply is "1" in each case.
            WidgetService.sendCommand(ctx,4, false);
            resStr="1";
        } else if ("c1a".equals(path)){
            WidgetService.sendCommand(ctx,7, false);
            resStr="1";
        } else if ("c2".equals(path)){
            WidgetService.sendCommand(ctx,6, false);
            resStr="1";
        } else if ("c3x".equals(path)){
            // The resume broadcast is sent only while a pause end time is set; the reply is empty
            // either way.
            long pausedEnd = GpsCache.getPauseEndTime(ctx);
            if(pausedEnd>0) GpsCache.sendResumeBroadcast(ctx);
            resStr = "";
        } else if (!TextUtils.isEmpty(path) && path.startsWith("c3_")){
            long pausedEnd = GpsCache.getPauseEndTime(ctx);
            if (pausedEnd<=0){
                // "c3_15" pauses for 15, but only when no pause is active; a non-numeric suffix
                // throws NumberFormatException out of openFile.
                int recSt = Integer.parseInt(path.substring(3));
                GpsCache.pauseForMinutes(ctx,recSt);
            }
            resStr = "";
        } else if ("gl".equals(path)){
            StringBuilder sb = new StringBuilder();
            // groupIdx and groupNames are parallel lists; each group with at least one segment
            // gives one "id<TAB>name" line.
            SerialPair groupInfo1 = TrackExporter.loadGroupList(ctx);
            List<Integer> groupIdx = (List<Integer>) groupInfo1.first;
            List<String> groupNames = (List<String>) groupInfo1.second;
            for (int i=0; i<groupIdx.size(); i++){
                int idx1 = groupIdx.get(i);
                if( RecordStorage.countKukanList(ctx, idx1)==0) continue;
                sb.append(idx1).append("\t").append(groupNames.get(i)).append("\n");
            }
            resStr = sb.toString();
        } else if (!TextUtils.isEmpty(path) && (path.startsWith("dd") || path.startsWith("dc"))
                && path.length()>= 6){ //dcはファイルを直接返す
            // Three characters are skipped, the prefix and one separator, so "dd_5,12" reads
            // source 5 and track 12.
            String ids = path.substring(3);
            String filePath;
            try {
                String[] ids1 = ids.split(",");
                int srcId = Integer.parseInt( ids1[0] );
                ArrayList<TrackPoint> recList = RecordStorage.readRecords(ctx, Integer.parseInt( ids1[1] ), srcId);
                if (TrackExporter.exportUploadTsv(ctx, recList)) {
                    // The output path is rebuilt from the same shouldUseProvider choice: the
                    // private "clink" directory or the evverex directory.
                    String outDir = ChizroidLinkProvider.shouldUseProvider(ctx)
                            ? ctx.getDir("clink", 0).getAbsolutePath()
                            : SdCardManageAct.getEvverexDirPath(ctx);
                    filePath = new File(outDir, "upload.tsv").getAbsolutePath();
                } else {
                    filePath = "";
                }
            } catch (Exception e) {
                // Any parse, read or export failure makes the answer an empty path.
                filePath = "";
            }
            if (path.startsWith("dc") && !TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                // For "dc" the TSV itself is returned, with no temp answer file.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            // For "dd" with the private directory, the file is copied into the evverex directory
            // and the private copy is removed, so the returned path points there. A failed copy
            // returns "".
            if (!TextUtils.isEmpty(filePath) && ChizroidLinkProvider.shouldUseProvider(ctx)) {
                try {
                    File src = new File(filePath);
                    File out = new File(SdCardManageAct.getEvverexDirPath(ctx), src.getName());
                    FileUtil.copyFile(src, out);
                    filePath = out.getAbsolutePath();
                    src.delete();
                } catch (Exception e) {
                    filePath = "";
                }
            }
            resStr = filePath;
        } else if (!TextUtils.isEmpty(path) && path.startsWith("ll")
                && path.length()>= 6){
            // The body has the form "<start>,<count>[,<url-encoded words>[,<lat>,<lon>]]"; for
            // example "ll_0,20,,10.5,20.25" means start 0, count 20, no filter, and sort around
            // (10.5, 20.25).
            String body = path.substring(3);
            StringBuilder sb = new StringBuilder();
            try {
                String[] distancePair = body.split(",");
                int startFrom = Integer.parseInt(distancePair[0]);
                int recCount = Integer.parseInt(distancePair[1]);
                String[] filterWords = null;
                if(distancePair.length>2 && !TextUtils.isEmpty(distancePair[2])){
                    String pathRaw = null;
                    try {
                        pathRaw = URLDecoder.decode(distancePair[2],"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    // Each word is NFKC-normalised and lowercased so that width and case variants
                    // match alike; the filter is applied only in the unsorted branch.
                    filterWords = TextUtils.split(pathRaw, " ");
                    for( int i=0; i<filterWords.length; i++){
                        filterWords[i] = Normalizer.normalize(filterWords[i],Normalizer.Form.NFKC).toLowerCase();
                    }
                }
                FloatPoint sortCenter = null;
                // Both coordinates must be present; unparsable floats fall back to the unsorted
                // listing.
                if (distancePair.length>4) {
                    try {
                        sortCenter = new FloatPoint(Float.parseFloat(distancePair[3]), Float.parseFloat(distancePair[4]));
                    } catch (NumberFormatException e) {
                        sortCenter = null;
                    }
                }

                SerialPair groupInfo1 = TrackExporter.loadGroupList(ctx);
                List<Integer> groupIdx = (List<Integer>) groupInfo1.first;
                ArrayList<TrackEntry> fileList = new ArrayList<>();

                ArrayList<SampledPath> rtCacheList = new ArrayList<>();
                HashMap<Integer, List<TrackEntry>> groupKukanListMap = new HashMap<>();
                boolean useCache=false;
                File savedSortCacher=null;
                if (sortCenter!=null){
                    File tmpDir = new File(ctx.getCacheDir(), "rtcache");
                    // The cache file is named after the center, for example "10.5_20.25".
                    String key = sortCenter.x+"_" +sortCenter.y;
                    File cache = new File(tmpDir, key);
                    // a distance-sorted list is reused for three minutes
                    if (cache.exists() && cache.lastModified() >= System.currentTimeMillis() - (1000L * 60 * 3) ){
                        log("use rtCache:"+cache.getAbsolutePath());
                        String buf = FileUtil.readFileText(cache);
                        rtCacheList.addAll(SampledPath.fromText(buf));
                        useCache=true;
                    } else {
                        // A missing or stale cache wipes the whole rtcache directory, so cached
                        // orders for other centers are lost as well.
                        if (tmpDir.exists()) {
                            FileUtil.deleteRecursive(tmpDir);
                            log("del cachdDir:" + tmpDir.getAbsolutePath());
                        }
                        tmpDir.mkdirs();
                    }
                    // Kept so that the sorted order can be written back after sorting.
                    savedSortCacher = cache;
                }

                for (int i=0; i<groupIdx.size(); i++){
                    Integer idx1 = groupIdx.get(i);
                    List<TrackEntry> list = RecordStorage.readKukanList(ctx, idx1);
                    if (sortCenter!=null){
                        if (!useCache){
                            // In fresh mode, a group with no sampled-path map is skipped
                            // completely and never reaches groupKukanListMap, so its tracks can't
                            // be listed.
                            TaggedHelper lists2 = TaggedHelper.readRecList(ctx, idx1);
                            if (lists2==null) continue;
                            for (TrackEntry fi : list){
                                SampledPath sampled = (SampledPath) ((HashMap) lists2.value).get(fi.trackId);
                                if(sampled!=null){
                                    // Each path is tagged with its group in second and its track
                                    // in first, so rows can be matched back after sorting or after
                                    // reloading from the cache text.
                                    sampled.second = idx1;
                                    sampled.first = fi.trackId;
                                    rtCacheList.add(sampled);
                                }
                            }
                        }
                        groupKukanListMap.put(idx1, list);
                    } else {
                        fileList.addAll(list);
                    }
                }

                LinkedHashMap metaMap = RecordStorage.loadMetaMap(ctx);
                if (sortCenter==null){
                    // Without a center, segments from all groups are merged, sorted with
                    // SortComparator(8) and paged from startFrom.
                    Collections.sort(fileList , new SortComparator(8));
                    int added=0;
                    for (int i=startFrom; i<fileList.size(); i++){
                        TrackEntry fi = fileList.get(i);
                        // startFrom counts positions before filtering, while only rows that pass
                        // the filter count toward recCount; start 20 with count 10 scans from
                        // index 20 until 10 rows match.
                        if (!appendRow(sb, metaMap, filterWords,fi)) continue;
                        added++; if(added>=recCount) break;
                    }
                } else {
                    if (!useCache) {
                        log("start rtSort");
                        // Degrees become E6 integers, for example 10.5 becomes 10500000.
                        int distanceSortLat0=(int)(1E6d*sortCenter.x), distanceSortLon0=(int)(1E6d*sortCenter.y);
                        Collections.sort(rtCacheList, new DistanceComparator(distanceSortLat0,distanceSortLon0));
                        // Saving the sorted order lets a request for the same center within three
                        // minutes skip both reading and sorting.
                        FileUtil.writeText(savedSortCacher, SampledPath.toText(rtCacheList), false);
                        log("savedRt:" + savedSortCacher);
                    }
                    int added1 =0;
                    for (int i = startFrom; i < rtCacheList.size(); i++) {
                        SampledPath fi = rtCacheList.get(i);
                        // Entries whose group isn't in the map are passed over and don't count.
                        List<TrackEntry> list = groupKukanListMap.get(fi.second);
                        if (list!=null) {
                            for (TrackEntry fi2 : list)	{
                                if (fi2.trackId == fi.first){
                                    // In distance mode no word filter is applied, so every matched
                                    // track adds a row.
                                    appendRow(sb, metaMap, null,fi2);
                                    added1++;
                                    break;
                                }
                            }
                            // The page limit is checked only for entries whose group was found.
                            if (added1>=recCount) break;
                        }
                    }
                }
            } catch (Exception e) {
                // a failed request returns the rows collected so far
            }
            resStr = sb.toString();
        } else {
            resStr = "";
        }
        log ("res="+resStr);
        // Each answer goes into a uniquely named "smext…csv" file in the private "rec" directory.
        String dir = ctx.getDir("rec", 0).getAbsolutePath();
        File outFile;
        try {
            outFile = File.createTempFile("smext", ".csv", new File(dir));
            FileUtil.writeText(outFile, resStr, false);
        } catch (NoSpaceException e) {
            // Lack of space or an I/O error returns null instead of throwing.
            return null;
        } catch (IOException e) {
            return null;
        }
        try {
            return ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            // The file is unlinked once it is open; the descriptor already obtained still reads
            // its contents, so no answer files pile up.
            outFile.delete();
        }
    }

    /**
     * Only openFile serves data; delete, getType, insert, query and update do nothing and return 0
     * or null.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Set from the caller's context at the start of every openFile.
     */
    public static boolean debug;
    public static void log(String msg){
        if(debug) Log.d("**evverex RecordProvider",msg);
    }

    // RC4-encrypts "a,b" and returns it hex-encoded
    public static String encodePair(int a,int b){
        byte[] key = "com.examplesoft.chzroid".getBytes();
        // Both zero stand for "no position" and give an empty string before any encryption.
        if (a==0&&b==0) return "";
        String tmp = a+","+b;
        com.google.api.client.util.y_2 rc4 = new com.google.api.client.util.y_2(key);
        byte[] plainVal = tmp.getBytes();
        byte[] cipherVal = new byte[plainVal.length];
        int i = 0;
        int j =0;
        // i and j carry over from byte to byte, and two state entries are swapped for each byte;
        // the output has the same length as "a,b".
        for (int cnt = 0; cnt < plainVal.length;cnt++){
            byte[] state = (byte[]) rc4.f;
            i = (i+1) & 0xff;
            j = (j +state[i]) & 0xff;
            byte a0 = state[i];
            state[i] = state[j];
            state[j] = a0;
            cipherVal[cnt] = (byte) (plainVal[cnt] ^ state[(state[i] + state[j]) & 0xff]);
        }
        return ExternalUtil.toHexString(cipherVal);
    }
    /**
     * Writes eleven comma-separated fields ending in a newline; only vTotalPast is changed, from
     * milliseconds to seconds.
     */
    public static StringBuilder buildRecordLine(boolean b, int count, long recMini, float lastSpeed,int vAlt, float vAccur, long vTotalPast, int vSensor, IntTriplet counterInfo) {
	  	return new StringBuilder().append(b?"1":"0").append(",")
				.append(count).append(",")
				.append(recMini).append(",")
 				.append(lastSpeed).append(",")
				.append(vAlt).append(",")
				.append(vAccur).append(",")
				.append(vTotalPast/1000).append(",")
				.append(vSensor).append(",")
				.append(counterInfo!=null ? counterInfo.first : -1 ).append(",")
				.append(counterInfo!=null ? counterInfo.second : -1 ).append(",")
				.append(counterInfo!=null ? counterInfo.third : -1 ).append("\n");
	}

	/**
	 * Metadata is looked up by the start time in milliseconds; without it a default with the
	 * formatted start date is used. A filter that doesn't match returns false and writes nothing.
	 * Otherwise it writes "sourceId<TAB>trackId" plus exactly four tab-separated fields, with null
	 * as empty and newlines escaped as "\n" so each row stays on one line.
	 */
	public static boolean appendRow(StringBuilder sb, LinkedHashMap metaMap, String[] filterSecondAry, TrackEntry theKebun) {
		String[] metaAry = (String[]) metaMap.get(theKebun.startTime.getTime());
		androidx.fragment.app.g_2 deco;
		if (metaAry!=null) {
			deco = androidx.fragment.app.g_2.B(metaAry);
		} else {
			deco = new androidx.fragment.app.g_2(5, false);
			deco.e = KukanAct.DATE_FORMAT.format(theKebun.startTime);
		}
		if (filterSecondAry!=null && !deco.x(filterSecondAry)) return false;

		sb.append(theKebun.sourceId).append("\t").append(theKebun.trackId);
		String[] strs = deco.A();
		for (int i=0; i<4; i++){
			String s = strs[i];
			sb.append("\t").append(s==null?"":s.replace("\n", "\\n"));
		}
		sb.append("\n");
		return true;
	}
}
