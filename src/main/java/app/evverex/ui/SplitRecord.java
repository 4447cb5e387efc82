/*
 * Holds the fields of one colon-separated record, which only parse fills in.
 */
package app.evverex.ui;

import android.text.TextUtils;

// Record parsed from a colon-separated string.
public final class SplitRecord {

    public String kind;
    public String title;
    public String url;
    public String path;
    public boolean enabledFirst;
    public boolean enabledSecond;

    // Parse a record encoded as "kind:title:url:path" or "kind:title:url:path:flag1:flag2".
    public static SplitRecord parse(String value) {
        String[] parts = TextUtils.split(value, ":");
        // A value with fewer than four parts gives null rather than a partial record.
        if (parts.length < 4) {
            return null;
        }

        SplitRecord record = new SplitRecord();
        record.kind = parts[0];
        record.title = parts[1];
        record.url = parts[2];
        record.path = parts[3];
        // Flags are read only when a sixth part exists, so with five parts both flags stay false.
        // Only the exact string "1" counts as true.
        if (parts.length > 5) {
            record.enabledFirst = "1".equals(parts[4]);
            record.enabledSecond = "1".equals(parts[5]);
        }
        return record;
    }
}
