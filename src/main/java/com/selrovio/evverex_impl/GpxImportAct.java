/*
 * Takes a file handed over by another app through the intent data or EXTRA_STREAM and turns it
 * into a local path. Paths with either listed extension go to GDriveImporter; any other file gets
 * a toast. onResume always finishes, so the activity closes after onCreate either way.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.FileUtil;

import java.io.File;

/**
 * 他のアプリから渡されたファイルを受け取り、GDriveImporterへ渡す
 */
public class GpxImportAct extends Activity {

	public static boolean debugEnabled=false;

	public static void log(String s) {
		if (debugEnabled) Log.d("**evverex GpxImportAct", s);
	}
	
	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		debugEnabled=ExternalUtil.isDebuggable(this);

		log("onCreate");
		BackupUtils.applyLocale(this);

		final Intent i=getIntent();
		final Bundle extras=i.getExtras();
		Uri uri=i.getData();
		if (uri==null && extras!=null) {
			uri=(Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		}
		String fname=null;

		if (uri!=null) {
			// A content URI has no usable path, so it is copied into the gdtempdir cache folder
			// first; a failed copy closes the activity.
			if ("content".equals(uri.getScheme())) {
				final File tmpDir=new File(getCacheDir(), "gdtempdir");
				if (!tmpDir.exists()) tmpDir.mkdirs();
				final File fl=FileUtil.saveUriToFile(this, tmpDir, uri);
				if (fl==null) {finish();return;}
				fname=fl.getAbsolutePath();
			} else {
				fname=uri.getPath();
				if (fname==null) {finish(); return ;}
			}
			log("FL:"+fname);
		}
		
		if (fname!=null) {
			log("fname="+fname);
			if (fname.endsWith(".yamatabilog") || fname.endsWith(".yamatabilog2")) {
				log("zip ext. redirect");
				final Intent intent=new Intent();
				intent.setClass(this, GDriveImporter.class);
				// GDriveImporter receives the path in extra p1.
				intent.putExtra("p1", fname);
				startActivity(intent);
				finish();
				return ;
			}
			
			
			Toast.makeText(this, R.string.eu_t_gold, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		log("onResume");
		
		finish();
		
	}
}
