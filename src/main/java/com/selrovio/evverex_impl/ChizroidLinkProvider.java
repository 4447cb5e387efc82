/*
 * Serves read-only file descriptors to a linked app, choosing the file by the last path segment of
 * a content URI. The query, insert, update, delete and getType methods do nothing and return null
 * or 0, so openFile is the only working entry point. openFile continues only when
 * TrackExporter.isRecentSignedQuery accepts the URI. It then picks one of several sources by name:
 * files in the private "clink" directory, a tail slice of upload.diff, flag files written into the
 * cache on demand, alarm files, ".bin" files, or a freshly built zip of backup files. The static
 * helpers build the provider URI and decide, with a ten-second cache, whether callers should use
 * it.
 */
package com.selrovio.evverex_impl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import app.evverex.ui.TrackExporter;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** 連携アプリにファイル名指定でデータを提供する ContentProvider */
public class ChizroidLinkProvider extends ContentProvider {
	/**
	 * Reset from the package's debuggable flag on every openFile call; it controls debugLog output
	 * and stack-trace printing.
	 */
	public static boolean debugLog = false;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Reassigned from getContext() at the start of every openFile call.
	 */
	public Context context;

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		TrackExporter.checkSafeFileName(uri);
		this.context = getContext();
		debugLog =  ExternalUtil.isDebuggable(context);

		// fname stays null unless isRecentSignedQuery accepts the URI, and openFile then returns
		// null.
		String fname = null;
		if (TrackExporter.isRecentSignedQuery(uri)) {
			fname = uri.getLastPathSegment();
			debugLog("path=" + fname);
		}

		if (fname == null) {
			return null;
		}

		// For a name such as "upload.diff-2", the part between the first and second dash selects a
		// start offset in 36-byte units.
		if (fname.startsWith("upload.diff") && fname.contains("-")) {
			String[] sp = TextUtils.split(fname, "-");
			File dir = context.getDir("clink", Context.MODE_PRIVATE);
			File bsrc = new File(dir, "upload.diff");
			int start = Integer.parseInt(sp[1]);

			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(bsrc, "r");
				// The buffer covers the rest of the file from start*36; for example, start 2 seeks
				// to byte 72 and reads length minus 72 bytes.
				byte[] buf = new byte[(int) bsrc.length() - start * 36];
				raf.seek(start * 36);
				raf.readFully(buf, 0, buf.length);
				debugLog("partial:" + buf.length);

				// The tail is written over rec/recc.dat (append is false), and that copy is
				// opened, so the reader sees only the bytes from the offset on.
				File f = new File(context.getDir("rec", Context.MODE_PRIVATE).getAbsolutePath(), "recc.dat");
				FileUtil.writeBytes(f, buf, false);
				return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException ex) {
				if (debugLog) {
					ex.printStackTrace();
				}
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException ex2) {
				}
			}
			// Reached only after the read or write failed with an IOException.
			return null;
		}

		// Whole files from the clink directory; a missing file gives null instead of letting open
		// throw FileNotFoundException.
		if ("upload.sdiff".equals(fname)  || "upload.diff".equals(fname) || "upload.tsv".equals(fname)) {
			File dir = context.getDir("clink", Context.MODE_PRIVATE);
			File bsrc = new File(dir, fname);
			if (!bsrc.exists()) {
				return null;
			}
			return ParcelFileDescriptor.open(bsrc, ParcelFileDescriptor.MODE_READ_ONLY);

		} else if ("isarm".equals(fname)) {
			// The flag file is rewritten on each call and holds "1" when arm files exist,
			// otherwise it is empty; NoSpaceException yields null.
			File isarmfile = new File(context.getCacheDir(), "isarm");
			try {
				String str = AlarmReceiver.hasArmFiles(context)? "1" : "";
				FileUtil.writeText(isarmfile, str, false);
				return ParcelFileDescriptor.open(isarmfile, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (NoSpaceException ex) {
				return null;
			}

		} else if (ExternalUtil.indexOfString(fname, AlarmReceiver.armAlarmFileNames) >= 0) {
			String armdir = AlarmReceiver.getArmDir(context);
			File bsrc = new File(armdir, fname);
			if (!bsrc.exists()) {
				return null;
			}
			return ParcelFileDescriptor.open(bsrc, ParcelFileDescriptor.MODE_READ_ONLY);

		} else if (fname.endsWith(".bin")) {
			File cacheTmpDir = new File(context.getCacheDir(), "kmitmp");
			File zipfile = new File(cacheTmpDir, fname);
			if (!zipfile.exists()) {
				return null;
			}
			return ParcelFileDescriptor.open(zipfile, ParcelFileDescriptor.MODE_READ_ONLY);

		} else if ("existautobkzip".equals(fname)) {
			// Same pattern as isarm, but the flag comes from BackupUtils.hasMultipleBackupFiles.
			File fexistsf = new File(context.getCacheDir(), "existautobk");
			try {
				String str = BackupUtils.hasMultipleBackupFiles(context)? "1" : "";
				debugLog("res=" + str);
				FileUtil.writeText(fexistsf, str, false);
				return ParcelFileDescriptor.open(fexistsf, ParcelFileDescriptor.MODE_READ_ONLY);

			} catch (NoSpaceException ex) {
				return null;
			}

		} else if ("autobkzip".equals(fname)) {
			// Backups are copied into a temporary autoBkExport folder and zipped into
			// cache/autobk.zip; the finally block removes the folder whether or not zipping
			// succeeds.
			File zipfile = new File(context.getCacheDir(), "autobk.zip");

			File[] fs = BackupUtils.getBackupFile(context).listFiles();
			// listFiles returns null when the path is not a readable directory; that case and an
			// empty directory both yield null.
			if (fs == null || fs.length == 0) {
				return null;
			}

			String evverex_base = SdCardManageAct.resolveEvverexDir(context, false, context.getCacheDir().getAbsolutePath());
			File copydir = new File(evverex_base, "autoBkExport");
			// Clearing the folder first keeps leftover files out of the zip.
			FileUtil.deleteRecursive(copydir);
			copydir.mkdirs();

			List<File> wfiles = new ArrayList<>();
			try {
				for (int i = 0; i < fs.length; i++) {
					String fname2 = fs[i].getName();
					File nwf = new File(copydir, fname2);
					FileUtil.copyFile(fs[i], nwf);
					// Each copy keeps its original's modification time before it is handed to
					// zipFiles.
					nwf.setLastModified(fs[i].lastModified());
					wfiles.add(nwf);
				}
				File[] fhs = wfiles.toArray(new File[wfiles.size()]);

		        ExternalUtil.zipFiles(zipfile, copydir.getAbsolutePath(), fhs, false, false, null);

			} catch (IOException e) {
				return null;

			} finally {
				FileUtil.deleteRecursive(copydir);
			}

			return ParcelFileDescriptor.open(zipfile, ParcelFileDescriptor.MODE_READ_ONLY);

		} else {
			return null;
		}
	}

	//
	// common
	//
	public static Boolean useProviderCache;
	public static long useProviderExpiry;
	public static String getContentUri(Context ctx) {
		return "content://" + ctx.getPackageName() + ".clink2";
	}

	/**
	 * The result is cached in static fields for 10,000 ms and recomputed once it expires or if it
	 * was never set. Debuggable builds always get true, and API levels below 29 get false. On 29
	 * and above, the installed chizroid version code decides.
	 */
	public static boolean shouldUseProvider(Context ctx) {
		long now = System.currentTimeMillis();
		if (now > useProviderExpiry || useProviderCache == null) {
			boolean b;
			if (ExternalUtil.isDebuggable(ctx)) {
				b = true;
			} else if (Build.VERSION.SDK_INT >= 29) {
				int chVer = ExternalUtil.getVersionCodeOf(ctx, "com.selrovio.chizroid");
				// && binds tighter than ||, so the result is true for codes from 116190 up or from
				// 16190 to 99999. For example, 116190 and 50000 give true, while 100500 and 10000
				// fall through to the installed check.
				if (chVer >= 116190 || chVer < 100000 && chVer >= 16190) {
					b = true;
				} else {
					// If no earlier condition matched, the provider is used only when the chizroid
					// package is not installed.
					b = !ExternalUtil.isPackageInstalled(ctx, "com.selrovio.chizroid");
				}
			} else {
				b = false;
			}
			Log.i("**evverex", "useProvider=" + b);
			useProviderCache = b;
			useProviderExpiry = now + 10000;
		}
		return useProviderCache;
	}

	private static void debugLog(final String msg) {
		if (debugLog) {
			Log.d("**evverex ChizroidLinkP", msg);
		}
	}
}
