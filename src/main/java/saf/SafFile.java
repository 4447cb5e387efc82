package saf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.android.gms.internal.auth.l_2;

import java.io.File;
import java.io.OutputStream;

import app.evverex.ui.BackupUtils;

/**
 * A file in the folder that the user picked through SAF and that is saved under safKey
 * ("[SAF@EXPORT]", "[SAF@AUTOSAVE]"). A file of the same name is overwritten, otherwise a new
 * document is created.
 */
public final class SafFile {
    public final Context context;
    public final String safKey;
    public final String fileName;
    public final Uri uri;

    public SafFile(Context context, String safKey, String fileName, String mimeType) {
        this.context = context;
        this.safKey = safKey;
        this.fileName = fileName;
        l_2 folder = BackupUtils.findSafDocument(context, safKey, fileName);
        l_2 old = folder.I(new File(fileName).getName());
        try {
            this.uri = old != null ? (Uri) old.f
                    : DocumentsContract.createDocument(context.getContentResolver(), (Uri) folder.f, mimeType, new File(fileName).getName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public OutputStream openOutputStream() {
        try {
            return context.getContentResolver().openOutputStream(uri, "wt");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The saved folder's name followed by the file name, as shown to the user. */
    public String getDisplayPath(Activity act) {
        return BackupUtils.getFileNameFromUri(BackupUtils.getSavedUri(act, safKey)) + File.separator + fileName;
    }

    public String resolvePath(Activity act) {
        return getDisplayPath(act);
    }
}
