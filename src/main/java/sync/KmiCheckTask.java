package sync;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import java.util.Collections;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.TrackEntry;

/**
 * Sync with the KMI cloud app (com.selrovio.kmicloud): name, memo and group of each track are
 * sent to it as GroupEntry rows when they change. The "KMICO" preference turns it off.
 */
public final class KmiCheckTask {
    public static final String PKG = "com.selrovio.kmicloud";

    public static long lastCheckTime;
    public static long lastRunTime;
    public static long lastSyncTime;
    public static Object cachedResult;

    public boolean cancelled;

    /** The companion app is installed and signed by the same developer. */
    public static boolean isAlliance(Context ctx) {
        return ExternalUtil.isPackageInstalled(ctx, PKG) && ExternalUtil.hasValidSignature(ctx, PKG);
    }

    public static boolean isAvailable(Context ctx) {
        return isAlliance(ctx);
    }

    public static boolean isEnabled(Context ctx) {
        return isAvailable(ctx) && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("KMICO", true);
    }

    public static GroupEntry toEntry(String[] meta) {
        GroupEntry e = new GroupEntry();
        e.meta = meta.clone();
        return e;
    }

    /** After a track of group groupName was saved or changed. */
    public static void check(Context ctx, TrackEntry entry, String groupName, String tag) {
        if (entry == null || !isEnabled(ctx)) return;
        long key = entry.startTime.getTime();
        String[] meta = (String[]) RecordStorage.loadMetaMap(ctx).get(key);
        if (meta == null) return;
        GroupEntry e = toEntry(meta);
        e.key = String.valueOf(key);
        e.groupName = groupName;
        log("check:" + e.key + ":" + groupName + ":" + tag);
        com.google.android.gms.internal.auth.m_2.h0(ctx, Collections.singletonList(e));
    }

    /** After a recording was saved; new tracks go to group 0. */
    public static void onTrackSaved(Context ctx, TrackEntry entry, String name, String apn) {
        if (!isEnabled(ctx)) return;
        check(ctx, entry, ((String[]) KukanAct.loadGroupMap(ctx).get(0))[0], apn);
    }

    /** After a track's name or memo was edited in the list (key = its start time). */
    public static void checkGroup(KukanAct act, androidx.fragment.app.g_2 meta, Long key, int position) {
        if (!isEnabled(act)) return;
        GroupEntry e = toEntry(meta.A());
        e.key = String.valueOf(key);
        e.groupName = ((String[]) act.groupMap.get(act.currentGroupId))[0];
        com.google.android.gms.internal.auth.m_2.h0(act, Collections.singletonList(e));
    }

    /** After a track's name or memo was edited from its chart (key = its start time). */
    public static void checkGroup(Context ctx, androidx.fragment.app.g_2 meta, long key, int groupId) {
        if (!isEnabled(ctx)) return;
        GroupEntry e = toEntry(meta.A());
        e.key = String.valueOf(key);
        e.groupName = ((String[]) KukanAct.loadGroupMap(ctx).get(groupId))[0];
        com.google.android.gms.internal.auth.m_2.h0(ctx, Collections.singletonList(e));
    }

    public static void log(String msg) {
        if (MainAct.debug) Log.d("**evverex KmiCheck", msg);
    }
}
