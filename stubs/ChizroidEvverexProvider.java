package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the map app com.selrovio.chizroid's provider content://com.selrovio.chizroid.evverex/,
 * which hands this app the alarm files it keeps (arm1, armr1..3, ...). The stand-in serves the files a
 * test puts into dir() by name; a missing one gives FileNotFoundException, as the map app does with
 * no alarm set. Register it from a test:
 * Robolectric.setupContentProvider(ChizroidEvverexProvider.class, ChizroidEvverexProvider.AUTHORITY).
 */
public class ChizroidEvverexProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selrovio.chizroid.evverex";

    public File dir() {
        return new File(getContext().getCacheDir(), "chizroid-stub");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(dir(), uri.getLastPathSegment());
        if (!f.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
