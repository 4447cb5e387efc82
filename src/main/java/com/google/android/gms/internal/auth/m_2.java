package com.google.android.gms.internal.auth;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.evverex.ui.FileUtil;
import app.evverex.ui.TrackExporter;
import app.evverex.ui.TrackPointThread;
import cloud.AccountEntry;
import sync.GroupEntry;
import sync.KmiCheckTask;
import sync.YtListEntry;

/**
 * The app's track sync lists with the KMI cloud app (com.selrovio.kmicloud), merged by R8 into
 * this package. The companion app's provider takes and gives tab-separated lines.
 */
public final class m_2 {
    public static final String URI = "content://com.selrovio.kmicloud.rp/";

    /** Sends changed rows (GroupEntry) to the KMI cloud app on a background thread. */
    public static void h0(Context ctx, List list) {
        new TrackPointThread(ctx, list).start();
    }

    /** Sends changed rows (GroupEntry, as the "ui" list lines) to the KMI cloud app. */
    public static void i0(Context ctx, List list) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("d", GroupEntry.toLines(list));
            ctx.getContentResolver().insert(Uri.parse(URI + "ui" + TrackExporter.buildCacheBuster()), cv);
        } catch (Exception e) {
            KmiCheckTask.log(e.toString());
        }
    }

    /** The KMI cloud's shared groups (name, key of the shared map page); empty when none is read. */
    public static ArrayList y(Context ctx) {
        ArrayList result = new ArrayList();
        String text = read(ctx, "ac");
        if (text == null) return result;
        for (String line : TextUtils.split(text, "\n")) {
            String[] f = line.split("\t", -1);
            if (f.length >= 2) result.add(new AccountEntry(f[0], f[1]));
        }
        return result;
    }

    /**
     * One page of the KMI cloud's track list (up to 100 rows from offset start) as YtListEntry;
     * deleted rows are left out. Empty after the last page, null when the list cannot be read.
     */
    public static ArrayList A(Context ctx, int start) {
        String text = read(ctx, "yl-" + start + "-100");
        if (text == null) return null;
        ArrayList result = new ArrayList();
        for (String line : TextUtils.split(text, "\n")) {
            GroupEntry e = GroupEntry.parse(line);
            if (e != null && !e.deleted) result.add(new YtListEntry(Long.parseLong(e.key), e.groupName, e.meta));
        }
        return result;
    }

    static String read(Context ctx, String path) {
        try {
            InputStream is = ctx.getContentResolver().openInputStream(Uri.parse(URI + path + TrackExporter.buildCacheBuster()));
            return is == null ? null : FileUtil.readStreamText(is);
        } catch (Exception e) {
            KmiCheckTask.log(e.toString());
            return null;
        }
    }
}
