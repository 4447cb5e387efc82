package sync;

import android.text.TextUtils;

import java.util.List;

/**
 * One change for the KMI cloud: a track (key = its start time) with its name-map values and its
 * group. A line of the "ui" list holds key, group name, deleted flag and the values, tab-separated.
 */
public final class GroupEntry {
    public String key;
    public String groupName;
    public boolean deleted;
    public String[] meta;

    public static GroupEntry parse(String line) {
        String[] f = line.split("\t", -1);
        if (f.length < 3) return null;
        GroupEntry e = new GroupEntry();
        e.key = f[0];
        e.groupName = f[1];
        e.deleted = "1".equals(f[2]);
        e.meta = new String[f.length - 3];
        for (int i = 0; i < e.meta.length; i++) {
            e.meta[i] = f[i + 3].replace("\\n", "\n");
        }
        return e;
    }

    public static String toLines(List<GroupEntry> list) {
        StringBuilder sb = new StringBuilder();
        for (GroupEntry e : list) {
            sb.append(e.key).append("\t").append(clean(e.groupName)).append("\t").append(e.deleted ? "1" : "0");
            if (e.meta != null) {
                for (String v : e.meta) sb.append("\t").append(clean(v));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    // Written like meta.tsv: newlines escaped, tabs and carriage returns dropped.
    private static String clean(String v) {
        return TextUtils.isEmpty(v) ? "" : v.replace("\n", "\\n").replace("\t", "").replace("\r", "");
    }
}
