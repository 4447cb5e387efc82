package androidx.preference;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.google.android.gms.tasks.OnFailureListener;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.GoogleDriveSync;
import app.evverex.ui.ShortcutInstaller;
import app.evverex.ui.Task;

import java.io.File;

/**
 * App roles kept under this name, one per id:
 * 2 LocationDefaults' shared instance; 7 MainAct sign-in failure; 8 numeric input for the
 * settings' EditTextPreferences; 9/10 SAF folder picker below / from API 21; 11/12 storage set-up
 * from / below KitKat; 13/14/15 default external SD root below KitKat / KitKat / from API 21;
 * 16 shortcut installer below Android O (ShortcutCreator's twin); 17 marker that the battery
 * optimisation query exists (API 23+); 18/19 screen-on check from / below API 20; 20 the pause
 * menu refresher WidgetInvokeAct passes (the widget has no screen to refresh).
 */
public final class c implements OnFailureListener, EditTextPreference.OnBindEditTextListener, ShortcutInstaller, Task {
    public final int id;

    public c(int id) {
        this.id = id;
    }

    /** 7: the sign-in task failed; only logged, the user can sign in again. */
    @Override
    public void onFailure(Exception e) {
        GoogleDriveSync.logDebug("signIn failed:" + e);
        GoogleDriveSync.logError(e);
    }

    /** 8: the numeric settings take digits only. */
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /** 9/10: the folder-pick Intent; from API 26 it opens at the saved folder. */
    public Intent i(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (this.id == 10 && uri != null && Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        return intent;
    }

    /** 9/10: keeps read and write access to the picked tree; below API 21 there is none to keep. */
    public void p(ContentResolver resolver, Uri uri) {
        if (this.id == 10) {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /** 11/12: makes the app's own external folders exist (on KitKat and later on every volume, SD included). */
    public void e(Activity activity) {
        if (this.id == 11) {
            activity.getExternalFilesDirs(null);
        } else {
            activity.getExternalFilesDir(null);
        }
    }

    /** 13/14/15: root of the removable SD card, or "" when none is found. */
    public String g(Context context) {
        switch (this.id) {
            case 15:
                for (File f : context.getExternalFilesDirs(null)) {
                    if (f != null && Environment.isExternalStorageRemovable(f)) {
                        return volumeRoot(f);
                    }
                }
                return "";
            case 14:
                File[] dirs = context.getExternalFilesDirs(null);
                // Entry 0 is the primary storage; a second entry is the SD card.
                return dirs.length > 1 && dirs[1] != null ? volumeRoot(dirs[1]) : "";
            default:
                String sec = System.getenv("SECONDARY_STORAGE");
                return TextUtils.isEmpty(sec) ? "" : TextUtils.split(sec, ":")[0];
        }
    }

    public String getPath(Context context) {
        return g(context);
    }

    /** ".../Android/data/<pkg>/files" less the app part, e.g. "/storage/1234-5678". */
    private static String volumeRoot(File appDir) {
        String path = appDir.getAbsolutePath();
        int at = path.indexOf(File.separator + "Android" + File.separator + "data");
        return at > 0 ? path.substring(0, at) : path;
    }

    /** 16: before Android O a launcher shortcut is asked for by broadcast. */
    @Override
    public void launch(Context context, Intent intent, String str, int iconResId, String uniqueId) {
        context.sendBroadcast(BackupUtils.createShortcutIntent(iconResId, context, intent, str));
    }

    /** 18/19: whether the screen is on; isInteractive exists from API 20. */
    @SuppressWarnings("deprecation")
    public boolean l(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return this.id == 18 ? pm.isInteractive() : pm.isScreenOn();
    }

    /** 20: after a pause is set from the widget, WidgetService has already been told to update. */
    @Override
    public void perform() {
    }
}
