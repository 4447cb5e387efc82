/*
 * Bounded cache of bitmaps keyed by Long that holds at most 30 entries and evicts the least
 * recently read one, because every hit is moved to the end of the insertion order.
 */
package app.evverex.ui;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapLruCache extends LinkedHashMap<Long, Bitmap> {
    public BitmapLruCache() {
        super(30);
    }

    public final Bitmap get(Object obj) {
        Bitmap bitmap = (Bitmap) super.get(obj);
        if (bitmap != null) {
            // Re-insert so the entry becomes the most recently used one
            Long l = (Long) obj;
            remove(l);
            put(l, bitmap);
        }
        return bitmap;
    }

    /**
     * This runs after each put; once size reaches 31, the eldest entry's value is cleared and the
     * entry is removed.
     */
    public final boolean removeEldestEntry(Map.Entry<Long, Bitmap> entry) {
        if (size() <= 30) {
            return false;
        }
        Map.Entry<Long, Bitmap> entry2 = entry;
        entry2.setValue(null);
        return true;
    }
}
