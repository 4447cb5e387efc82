/*
 * Handles the switch that stores data on external storage. Turning it off resets the SD caches and
 * the summary. Turning it on first needs the storage to be mounted and writable. If the first
 * section file exists only in internal storage, a migrate dialog is offered without blocking, and
 * the caches and summary are refreshed as well.
 */
package com.selrovio.evverex_impl;

import androidx.preference.Preference;

import android.app.AlertDialog;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.TrackExporter;
import app.evverex.ui.ClickHandler;
import app.evverex.ui.GpsCache;

import java.io.File;

public final class StorageEnableChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingAct.SettingFragment host;

    public StorageEnableChangeListener(SettingAct.SettingFragment settingPrefsHolder) {
        this.host = settingPrefsHolder;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        // No change is allowed while RecordStorage.isRunFlag1Set is true.
        if (RecordStorage.isRunFlag1Set(this.host.activity)) {
            Toast.makeText(this.host.activity, R.string.sa_t_cantlogging, 0).show();
            return false;
        } else if (!((Boolean) obj).booleanValue()) {
            // For the off path, the cached usable flag is set to null and the caches are deleted,
            // so later reads work them out again.
            GpsCache.sdCardUsable = null;
            GpsCache.deleteAllCaches(this.host.activity);
            this.host.updateSdCardSummary((Boolean) obj);
            return true;
        } else {
            // The state is logged only when one of the two debug flags is set.
            String sdState = Environment.getExternalStorageState();
            String msg = "ExternalStorageState=" + sdState;
            if (MainAct.debug || Receive.debugEnabled) {
                Log.d("**evverex Storage", msg);
            }
            // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as a
            // removed or read-only card, rejects the change.
            if (!"mounted".equals(sdState)) {
                Toast.makeText(this.host.activity, R.string.sa_disable_sdcard_dm, 0).show();
                return false;
            } else if (!TrackExporter.prepareSdCardForWrite(this.host.activity)) {
                Toast.makeText(this.host.activity, R.string.rd_sdcard_err, 1).show();
                return false;
            } else {
                // Both files use the same name, kukanFileName(0), one under the SD evverex
                // directory and one under the internal record directory.
                File sdFile = new File(SdCardManageAct.getEvverexDirPath(this.host.activity) + File.separator + RecordStorage.kukanFileName(0));
                File innerFile = new File(TrackExporter.getRecordDir(this.host.activity, false) + File.separator + RecordStorage.kukanFileName(0));
                // offer to move data that only exists in internal storage
                if (innerFile.exists() && innerFile.length() > 0 && (!sdFile.exists() || sdFile.length() == 0)) {
                    TrackExporter.logRecorderDebug("inner exist. SD not exist -> start migrate");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.host.activity);
                    builder.setTitle(R.string.rd_sdcard_migrate_dt);
                    builder.setMessage(R.string.rd_sdcard_migrate_dm);
                    // The OK and Cancel handlers are built with fixed integer arguments, and this
                    // listener does not wait for either one.
                    builder.setPositiveButton(R.string.dialog_ok, new androidx.preference.g_2(8, this.host.activity));
                    builder.setNegativeButton(R.string.dialog_cancel, new ClickHandler(25));
                    builder.create();
                    builder.show();
                } else {
                    TrackExporter.logRecorderDebug("not migrate.");
                }
                // show() returns at once, so this reset and the summary update run before the user
                // answers the migrate dialog.
                GpsCache.sdCardUsable = null;
                GpsCache.deleteAllCaches(this.host.activity);
                this.host.updateSdCardSummary((Boolean) obj);
                return true;
            }
        }
    }
}
