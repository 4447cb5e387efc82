package saf;

import android.database.Cursor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.selrovio.evverex_impl.MainAct;

/** The child-document query that the SAF folder lookups share (BackupUtils, l_2 kind 12). */
public final class SafQueryHelper {
    /** Read by column index: 0 document id, 1 display name, 2 last modified. */
    public static final String[] DOCUMENT_PROJECTION = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED};

    public static void log(String msg) {
        if (MainAct.debug) Log.d("**evverex SAF", msg);
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor == null) return;
        try {
            cursor.close();
        } catch (Exception e) {
        }
    }
}
