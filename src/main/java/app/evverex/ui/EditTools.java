/*
 * Static helpers for the track editing dialogs: wiring a group picker button, normalizing
 * full-width digits, finding a free map key, debug logging, and saving a new track's points and
 * its name entry.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Button;

import com.selrovio.evverex_impl.KukanAct;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class EditTools {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Builds parallel arrays of group ids and display names in the map's iteration order, then
     * selects gid's position in them.
     */
    public static void setupGroupButton(final Activity act, Button b, int gid) {
        LinkedHashMap groupMap = KukanAct.loadGroupMap(act);
        int[] ar2 = new int[groupMap.size()];
        String[] ar3 = new String[groupMap.size()];
        int i = 0;
        Set<Map.Entry> set = groupMap.entrySet();
        Iterator<Map.Entry> iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String[]> me = iter.next();
            Integer k = me.getKey();
            ar3[i] = ((String[]) me.getValue())[0];
            ar2[i] = k;
            i++;
        }
        int idx = ExternalUtil.indexOfInt(ar2, gid);
        b.setText(ar3[idx]);
        // The tag holds the group id, so readers of the button get the id and not the shown text.
        b.setTag(gid);
        final GroupListSelect gs = new GroupListSelect(act, true, ar3, ar2, idx);

        b.setOnClickListener(new ActionClickListener(gs, act, b, 0));
    }

    /**
     * Replaces only full-width digits, e.g. "１２3a" becomes "123a", so Integer.parseInt can read
     * input typed in full-width form.
     */
    public static String toAsciiDigits(String s) {
        s = s.replaceAll("０", "0");
        s = s.replaceAll("１", "1");
        s = s.replaceAll("２", "2");
        s = s.replaceAll("３", "3");
        s = s.replaceAll("４", "4");
        s = s.replaceAll("５", "5");
        s = s.replaceAll("６", "6");
        s = s.replaceAll("７", "7");
        s = s.replaceAll("８", "8");
        s = s.replaceAll("９", "9");
        return s;
    }

    /**
     * Returns the first key above newKey that the map lacks, always at least newKey+1; with keys
     * 101 and 102 present, 100 gives 103. Keys are tested as boxed Long.
     */
    public static long nextFreeKey(long newKey, Map map) {
        while (true) {
            newKey = newKey + 1;
            if (!map.containsKey(newKey)) {
                break;
            }
            debugLog("newKey duplicated:" + newKey + ", try +1");
        }
        debugLog("newKey not used:" + newKey);
        return newKey;
    }

    public static void debugLog(String msg) {
        if (KukanAct.debugEnabled) {
            Log.d("**evverex EditTool", msg);
        }
    }

    public static boolean registerTrack(Context context, int cElabo, List points, Map map, String name, String eleOff, String offsetDesc)
            throws NoSpaceException {

        // The first point's time becomes the map key, so points must be non-empty; an existing
        // entry with that key is replaced.
        long newmapKey = ((TrackPoint) points.get(0)).time;
        boolean recHasRatio = ((TrackPoint) points.get(0)).ratio > 0;

        debugLog("ytbin register start. key=" + newmapKey + ",points=" + points.size());

        try {
            // Records are written before the name map; if writing them throws
            // FileNotFoundException, the map is left untouched and false is returned.
            RecordStorage.writeKukanRecords(context, cElabo, newmapKey, recHasRatio, points);

            debugLog("ytbin register finished.");

            map.put(newmapKey, new String[]{name, offsetDesc, null, eleOff});
            RecordStorage.writeMetaMap(context, map);
            debugLog("New trackname saved:" + name);


            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


}
