/*
 * An Activity that starts a GDriveImportTask for the file path given in the "p1" extra. The merge
 * flag comes from the "RMERGE" preference, which defaults to true, and is forced off when
 * RecordStorage.loadMetaMap returns nothing. The activity finishes without importing when the
 * "run" preferences have "p1" set (showing a toast) or when the extra is empty.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GDriveImportTask;

import java.io.File;

public class GDriveImporter extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debugEnabled = ExternalUtil.isDebuggable(this);
		// KEEP mirrors the debuggable flag; it is not read in this class.
		KEEP = debugEnabled;
		debugLog("onCreate");

		SharedPreferences sp = getSharedPreferences("run", Context.MODE_PRIVATE);
		// A true "p1" flag in the "run" preferences blocks the import: the user sees the
		// edit-error toast and the activity closes.
		if (sp.getBoolean("p1", false)) {
	    	Toast.makeText(this, R.string.ka_t_editerr, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Intent intent = getIntent();
		String fname = intent.getStringExtra("p1");
		// A missing or empty path closes the activity silently.
		if (TextUtils.isEmpty(fname)) {
			finish();
			return;
		}
		debugLog("fname=" + fname);

		SharedPreferences pset = PreferenceManager.getDefaultSharedPreferences(this);
		boolean doMerge = pset.getBoolean("RMERGE", true);

		// 存在しないならマージを強制無効
		if (RecordStorage.loadMetaMap(this).isEmpty()) {
			doMerge = false;
		}

		new GDriveImportTask(this, new File(fname), doMerge).execute();
	}

	public static boolean debugEnabled;
	public static boolean KEEP;
	public static void debugLog(String msg) {
		if (debugEnabled)
			Log.d("**evverex GDriveImporter", msg);
	}
}
