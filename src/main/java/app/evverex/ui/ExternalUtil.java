/*
 * Static helpers that link the app to companion apps, content providers, a city-name web service,
 * the system share sheet, the calendar and zip archives. Most actions read a track's points
 * through RecordStorage and turn them into comma or tab separated text, which is then inserted
 * into a provider, written to a file or put into intent extras. City names come from per-name
 * cache files under the cache directory, and only the missing ones are fetched in one POST. The
 * zip and unzip code shares copyBuffer, locked as a monitor, and the zipProgress counter.
 * sendToChizroid must write upload.tsv before launchChizroidIntent clears the old diff files,
 * resets the "runchz" flags and starts the other app.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.ChartView;
import com.selrovio.evverex_impl.ChizroidLinkProvider;
import com.selrovio.evverex_impl.GDriveImporter;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SdCardManageAct;

import saf.SafFile;
import util.StringUtil;
import app.availability.TaggedHelper;
import app.ui.ViewAdapter;
import crypto.Decipher2;
import crypto.Encipher2;
import location.SortComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public abstract class ExternalUtil {

	public static long nextRealtimeTime;
	public static int retryCount;

	/**
	 * Tests FLAG_DEBUGGABLE in this app's own ApplicationInfo. Returns false if the app's own
	 * package lookup fails.
	 */
	public static boolean isDebuggable(Context context) {

		PackageManager pm=context.getPackageManager();
		ApplicationInfo ai;

		try {
			ai=pm.getApplicationInfo(context.getPackageName(),0);
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}

		return (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * Returns true when the package is not installed at all, so callers pair it with
	 * isPackageInstalled or isVersionAtLeast. Otherwise it compares the end of the first
	 * signature's character string against two fixed suffixes. Returns false if the package
	 * disappears between the two lookups.
	 */
	public static boolean hasValidSignature(Context context, String pkgName) {

		if(!isPackageInstalled(context,pkgName)) {
			//not installed
			return true;
		}

		final PackageManager pm=context.getPackageManager();

		try {
			String sign=pm.getPackageInfo(pkgName,
				PackageManager.GET_SIGNATURES).signatures[0].toCharsString();

			return (sign.endsWith("1aee") ||
				 sign.endsWith("7a4b"));
		} catch(PackageManager.NameNotFoundException e) {}
		return false;
	}

	/**
	 * getVersionCodeOf reports 0 for a missing package. Any positive num therefore yields false
	 * when the package is absent.
	 */
	public static boolean isVersionAtLeast(int num, Context context, String pkgName) {
		return (getVersionCodeOf(context, pkgName) >= num);
	}

	/**
	 * A missing package passes hasValidSignature, so the version check (at least 202) is what
	 * requires the companion to be installed.
	 */
	public static boolean isFlashVersionOk(Context context) {
		return isVersionAtLeast(202, context, "com.selrovio.ytflash") &&
			hasValidSignature(context, "com.selrovio.ytflash");
	}

	public static boolean isFlashInstalled(Context context) {
		return isPackageInstalled(context, "com.selrovio.ytflash") &&
			hasValidSignature(context, "com.selrovio.ytflash");
	}

	/**
	 * Name of the app that posts for the SNS (PATWET) setting: the ytflash companion's label when
	 * it is installed with a valid signature, otherwise null.
	 */
	public static String getSnsState(Context context) {
		if(!isFlashInstalled(context)) {
			return null;
		}
		PackageManager pm=context.getPackageManager();
		try {
			// The companion can still vanish between isFlashInstalled and this lookup. In that
			// case the catch returns null, just as if it had never been installed.
			return pm.getApplicationLabel(pm.getApplicationInfo("com.selrovio.ytflash", 0)).toString();
		} catch(PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Writes only while MainAct.debug is set, so release builds stay quiet.
	 */
	public static void logDebug(String s) {
		if(MainAct.debug) {
			Log.d("**evverex ExternalUtil",s);
		}
	}

	public static void logCityDebug(String s) {
		if(KukanAct.KEEP) {
			Log.d("**evverex CityNameApi",s);
		}
	}

	/**
	 * Linear scan that returns the first index whose element equals str, or -1. A null str never
	 * matches, but a null element in strArray throws NullPointerException.
	 */
	public static int indexOfString(String str, String[] strArray) {

		int result=-1;

		for(int i = 0; i < strArray.length; ++i) {
			if(strArray[i].equals(str)) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Parallel tables. The radio button at index i selects the extension at index i, so the first
	 * format is "gpx" and the other three all write "kml".
	 */
	public static final int[] exportFormatIds=new int[]{
		R.id.expformat1,R.id.expformat2,R.id.expformat3,R.id.expformat4};
	public static final String exportFormatExts[]=new String[]{
		"gpx","kml","kml","kml"};

	/**
	 * Returns the first position of targ, or -1. For example, indexOfInt(exportFormatIds,
	 * R.id.expformat3) gives 2, which pairs with exportFormatExts[2], "kml".
	 */
	public static int indexOfInt(int[] intArray, int targ) {

		int result=-1;

		for(int i = 0; i < intArray.length; ++i) {
			if(intArray[i] == targ) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * One 4096-byte buffer shared by the archive code. unzipFile, extractZip and zipFiles
	 * synchronize on it. addFilesToZip reads into it without locking and relies on its caller
	 * holding the lock.
	 */
	public static final byte[] copyBuffer=new byte[4096]; //zipFiles/unzipFiles

	/**
	 * Reset to 0 by unzipFile and zipFiles, then counted up once per item and passed to the
	 * progress helper when one is given.
	 */
	public static int zipProgress;

	/**
	 * Builds a 16-byte AES key. The bytes start as 1 to 16 and are then overwritten by the bytes
	 * of "GDriveUtil" followed by the package name, cut at 16. The 10-character prefix fixes the
	 * first 10 bytes, so only 6 bytes depend on the package name. The same context always yields
	 * the same key.
	 */
	public static SecretKeySpec getSecretKey(Context ctx) {

		SecretKeySpec ret;

		{
			byte[] keyBy=new byte[16];
			{
				for(int i=0; i<16; i++) {
					keyBy[i]=(byte)(i+1);
				}
			}
			String k="GDriveUtil" + getPackageName(ctx);
			byte[] keyBy2=k.getBytes();
			System.arraycopy(keyBy2, 0, keyBy, 0,
				(16>keyBy2.length?keyBy2.length:16) ); //safety
			ret = new SecretKeySpec(keyBy, "AES");
		}

		return ret;
	}

	/**
	 * The yes button passes the target package to ViewLinkListener, and the no button is handled
	 * by ClickHandler(20). The dialog has no other state.
	 */
	public static void showGooglePlayDialog(final Activity act, final String specifiedAppName) {

		AlertDialog.Builder b=new AlertDialog.Builder(act);
		b.setTitle(R.string.eu_opengoogleplay_t);
		b.setMessage(R.string.eu_opengoogleplay);
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setPositiveButton(R.string.dialog_yes, new ViewLinkListener(specifiedAppName, act, 0));
		b.setNegativeButton(R.string.dialog_no, new ClickHandler(20));
		b.show();
	}

	public static String lastPathSegment(Uri u) {

		String sUri = u.toString();
		logDebug(" :" + sUri + ":");

		if("".equals(sUri)) {
			return "";
		}

		String[] aUri = sUri.split("/");
		if(aUri.length == 0) {
			return "";
		}

		return aUri[aUri.length - 1];
	}

	/**
	 * Each request gets a random token as its query, so every URI is distinct. Returns null when
	 * the provider gives no stream or reading fails; a missing provider surfaces as
	 * FileNotFoundException, which is an IOException. Otherwise returns the whole body as bytes.
	 */
	public static byte[] fetchCityData(Context ctx, String cityKey) {
		byte[] retBy; //can be null

		logDebug(cityKey);

		try {
			Uri u = Uri.parse("content://com.selrovio.chizroid.evverex/" + cityKey + "?" + TrackExporter.generateRandomToken());
			InputStream is=ctx.getContentResolver().openInputStream(u);
			if(is == null) {
				return null;
			}

			retBy = FileUtil.readStreamBytes(is);

			logDebug("len=" + retBy.length);

		} catch(IOException e) {
			return null;
		}
		return retBy;
	}

	public static ArrayList fetchTsvTracks(Context ctx, ArrayList sortedTrackList) throws IllegalArgumentException {

		// Accepts version codes of at least 116200, or from 16200 to 99999. So 50000 passes, while
		// 100000 and 116199 fail and return null.
		int pkgNum=getVersionCodeOf(ctx, "com.selrovio.chizroid");

		if(!(
			(pkgNum >= 116200) ||
			((pkgNum < 100000) && (pkgNum >= 16200))
			)) {
			return null;
		}

		// sortedTrackList must be non-empty and sorted by time, because get(0) and the last
		// element bound the query window.
		TrackPoint tpS=(TrackPoint)sortedTrackList.get(0);
		TrackPoint tpE=(TrackPoint)StringUtil.getFromEnd(1, sortedTrackList);
		// The window is in whole seconds, widened by one on each side. First and last times of
		// 1000000 ms and 5000000 ms give the key "qbkt-999-5001".
		byte[] cityByA=fetchCityData(ctx , "qbkt-" +
			(tpS.time/1000L-1) + "-" + (tpE.time/1000L+1));
		if(cityByA == null) {
			return null;
		}

		String cityS=new String(cityByA);
		String[] cityLine=TextUtils.split(cityS, "\n");
		ArrayList retAL=new ArrayList(cityLine.length);

		// Each non-blank line is one tab-separated record. Column 0 is the title, 1 is latitude, 2
		// is longitude, 3 is the timestamp, 5 is the note, 6 is the index and 9 is the type.
		// Columns 4 and 8 are skipped, and column 7 is only checked for a valid number.
		for(String sLine:cityLine) {

			if(TextUtils.isEmpty(sLine)) {
				//ignore blank line
				continue;
			}

			//for each TSV line

			LogRecord lrec=new LogRecord();
			int i=0;
			int idx=0;
			// i is the start of the current field and j the next tab. For "A\t35.1\t139.2", the
			// fields are "A", "35.1" and "139.2", and then j is -1 and the loop breaks. A trailing
			// tab leaves i equal to the length, so an empty last field is never visited.
			while(i < sLine.length()) {
				int j=sLine.indexOf("\t", i);
				String val;
				if(j >= 0) {
					val=sLine.substring(i,j);
				} else {
					val=sLine.substring(i);
				}
				val=val.trim();

				if(idx==0) {
					lrec.title=val;
				} else
				if(idx==1) {
					try {
						lrec.latitude=Double.parseDouble(val);
					} catch(NumberFormatException e) {
						// NumberFormatException from the other parseLong and parseInt calls is
						// itself an IllegalArgumentException. So any malformed number in a line
						// reaches the caller as IllegalArgumentException, but only these two carry
						// the line text.
						throw new IllegalArgumentException("Invalid tsv parseNumX:" + sLine);
					}
				} else
				if(idx==2) {
					try {
						lrec.longitude=Double.parseDouble(val);
					} catch(NumberFormatException e) {
						throw new IllegalArgumentException("Invalid tsv parseNumY:" + sLine);
					}
				} else
				if(idx==3) {
					// A timestamp without the leading "L" is ignored and leaves the field unset.
					if(val.startsWith("L")) {
						lrec.timestamp=Long.parseLong(val.substring(1));
					}

				} else
				if(idx==5) {
					// Notes arrive with newlines written as a backslash followed by n, and this
					// turns them back into real newlines.
					lrec.note=val.replace("\\n", "\n"); //restore
				} else
				if(idx==6) {
					if(!TextUtils.isEmpty(val)) {
						lrec.index=Integer.parseInt(val);
					}
				} else
				if(idx==7) {
					if(!TextUtils.isEmpty(val)) {
						Integer.parseInt(val); //result unused
					}
				} else
				if(idx==9) {
					// Set to -1 first so that an empty ninth column gives -1. Lines with fewer
					// than ten columns never reach this branch and keep the LogRecord default.
					lrec.type=-1; //for error
					if(!TextUtils.isEmpty(val)) {
						lrec.type=(short)Integer.parseInt(val);
					}
				}

				if(j < 0) {
					//end of line
					break;
				}
				i=j+1;
				++idx;
			}
			// Lines with an empty title are parsed but dropped.
			if(!TextUtils.isEmpty(lrec.title)) {
				retAL.add(lrec);
			}

		}

		return retAL;
	}

	//query & cache
	public static String[] loadCityNames(final Context ctx, ArrayList nameA, ArrayList codeA, boolean doNotHttpRequest) {

		String[] retAry=new String[nameA.size()];

		//check cache
		ArrayList<Integer> idxsAL=new ArrayList<Integer>(); //No cache index list
		StringBuilder requestCodeSB=new StringBuilder();
		StringBuilder requestNameSB=new StringBuilder();
		boolean firstFlag=true;

		for(int i=0; i<nameA.size(); i++) {

			File fcache=getCityCacheFile(ctx,(String)nameA.get(i),
				(String)codeA.get(i));

			if(fcache.exists()) {
				//Cache exists
				retAry[i]=FileUtil.readFileText(fcache);
			} else {
				idxsAL.add(i);
				if(firstFlag) {
					firstFlag=false;
				} else {
					requestCodeSB.append(",");
					requestNameSB.append(",");
				}
				requestNameSB.append((String)nameA.get(i));
				requestCodeSB.append((String)codeA.get(i));
			}
		}

		if((!idxsAL.isEmpty()) && (!doNotHttpRequest)){
			//http access if not all cached

			HashMap paramHM=new HashMap();
			paramHM.put("a", requestNameSB.toString());
			paramHM.put("b", requestCodeSB.toString());
			if(KukanAct.KEEP) {
				logCityDebug("POST:http://citynames.example/s/ex/cityGet2");
			}

			String retBody=BackupUtils.postRequest(getCityServerUrl(ctx) + "cityGet2",
				"evverex_g " + getAppVersionName(ctx), paramHM);
			if(retBody == null) {
				logCityDebug(" ->NG");
				//do nothing, if network error.
			} else {
				logCityDebug(" ->OK");
				//split and mapping
				String[] cityAL=TextUtils.split(retBody, ":");

				// The reply must list one value per requested pair, in request order. A shorter
				// reply leaves the later slots null.
				for(int i=0; i<cityAL.length; i++) {
					int j=(Integer)idxsAL.get(i); //retValue is order of idxsAL
					retAry[j]=cityAL[i];
					//write cache
					File fcache=getCityCacheFile(ctx,(String)nameA.get(j),
						(String)codeA.get(j));
					try {
						// Running out of space only loses the cache entry, so the same pair is
						// requested again on the next call.
						FileUtil.writeText(fcache, cityAL[i], false);
					} catch(NoSpaceException e) {
						//Do nothing. cache only.
					}
				}
			}
		}

		return retAry;
	}

	/** The preference that holds the city-names server's base URL. */
	public static final String PREF_CITY_URL = "PK_CITY_URL";

	/**
	 * The stored base URL must end with "/", because endpoint names such as "cityGet2" are
	 * appended directly.
	 */
	public static String getCityServerUrl(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_CITY_URL, "http://citynames.example/s/ex/");
	}

	/**
	 * Creates cache/city on demand. Name "A" with code "01" maps to "A-01.dat". The name and code
	 * are used unescaped in the file name.
	 */
	public static File getCityCacheFile(Context ctx, String name, String code) {
		File cdir=new File(ctx.getCacheDir(), "city");
		if(!cdir.exists()) {
			cdir.mkdirs();
		}
		return new File(cdir, name + "-" + code + ".dat");
	}

	/**
	 * Returns one of three results: "ERR" when the POST yields no body (network failure), "NP"
	 * when the server answers "NG", and otherwise the body as received.
	 */
	public static String fetchViaCity(Context ctx, String latS, String lonS, String pkgName, String clsName) {

		String retS="";

		HashMap paramHM=new HashMap();
		paramHM.put("a", latS);
		paramHM.put("b", lonS);
		paramHM.put("c", pkgName);
		paramHM.put("d", clsName);

		if(KukanAct.KEEP) {
			logCityDebug("POST:http://citynames.example/s/ex/viaCityGet");
		}

		String retBody=BackupUtils.postRequest(getCityServerUrl(ctx) + "viaCityGet",
			"evverex_g " + getAppVersionName(ctx), paramHM);
		if(retBody == null) {
			logCityDebug(" ->ERR");
			retS="ERR";
		} else {
			if("NG".equals(retBody)) {
				logCityDebug(" ->No via");
				retS="NP";
			} else {
				logCityDebug(" ->OK");
				retS=retBody;
			}
		}

		return retS;
	}

	/**
	 * Tri-state result. "1" gives true and "0" gives false. Empty text, any other text or any
	 * exception from the provider read gives null.
	 */
	public static Boolean queryYesNoFlag(Context ctx) {
		logDebug("qYFR");

		Boolean retFlag=null;
		String s="";

		try {
			s=readProviderString(ctx, "qr1");
			if(! TextUtils.isEmpty(s)) {
				if("1".equals(s)) {
					retFlag=true;
				} else
				if("0".equals(s)) {
					retFlag=false;
				}
			}
		} catch(Exception e) {
			logDebug(e.getMessage());
		}
		return retFlag;
	}

	/**
	 * An empty reply is turned into null, so callers test only for null.
	 */
	public static String queryStateString(Context ctx) {
		logDebug("qYFS");

		String retS=null;

		try {
			retS=readProviderString(ctx, "qs1");
			if(TextUtils.isEmpty(retS)) {
				retS=null;
			}
		} catch(Exception e) {
			logDebug(e.getMessage());
		}
		return retS;
	}

	/**
	 * Returns "" when the provider file is not found. Other exceptions propagate, and both query
	 * methods above catch them. The cache buster keeps repeated reads from hitting a cached
	 * result.
	 */
	public static String readProviderString(Context ctx, String code) {

		String rtnS="";
		try {

			Uri u = Uri.parse("content://com.selrovio.evverex_f.rp/" + code + TrackExporter.buildCacheBuster());
			InputStream is=ctx.getContentResolver().openInputStream(u);

			rtnS=FileUtil.readStreamText(is);

		} catch(FileNotFoundException e) {
			//NOP
		}

		return rtnS;
	}

	/**
	 * Works only when the calendar companion package is installed. It passes the title with start
	 * and end times in epoch milliseconds. Any exception, including a null start or end time,
	 * makes it return false, which lets the caller fall back to the system calendar.
	 */
	public static boolean insertCalendarRecord(Context ctx, TrackEntry kuk, String title) {

		if(!isPackageInstalled(ctx, "com.selrovio.ytgcal")) {
			return false;
		}

		long start = kuk.startTime.getTime();
		long end = kuk.endTime.getTime();

		try {

			Uri u = Uri.parse("content://com.selrovio.ytgcal.rp/r" + TrackExporter.buildCacheBuster());
			ContentValues cv = new ContentValues();
			cv.put("t", title);
			cv.put("s", start);
			cv.put("e", end);

			ctx.getContentResolver().insert(u, cv);
			return true;

		} catch(Exception e) {
			logDebug(e.getMessage());
			return false;
		}

	}

	public static void shareImage(Activity act, File exportF) {

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");

		// On Nougat and later the file is attached through RecordStorage and no MediaStore row is
		// touched.
		if(RecordStorage.isNougatOrLater()) {
			RecordStorage.putFileExtra(act, intent, exportF);

		} else {
			// keep a copy aside, drop the old MediaStore row, restore the file and register it again
			{
				// Older versions need the image to be registered in MediaStore, so any old row for
				// this path is replaced. The copy under a "__" prefix keeps the bytes in case
				// deleting the row also removes the file. The bytes are copied back only when rows
				// were actually deleted. A copy failure aborts the share with RuntimeException.
				File rnf = new File(exportF.getParentFile(), "__" + exportF.getName());

				try {
					FileUtil.copyFile(exportF, rnf);
					logDebug("cp:" + exportF.getAbsolutePath() + "->" + rnf.getAbsolutePath());
				} catch(IOException e) {
					throw new RuntimeException(e);
				}

				ContentResolver cr = act.getContentResolver();
				int delRows = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + " LIKE ?"
					, new String[]{Uri.fromFile(exportF).getPath()});
				logDebug("del:" + Uri.fromFile(exportF).getPath() + ":delRows=" + delRows);
				if(delRows > 0) {
					try {
						FileUtil.copyFile(rnf, exportF);
						logDebug("cp:" + rnf.getAbsolutePath() + "->" + exportF.getAbsolutePath());
					} catch(IOException e) {
						throw new RuntimeException(e);
					}
				}
				boolean bd = rnf.delete();
				logDebug("del:" + rnf.getAbsolutePath() + ":" + bd);

				//Set Image Uri
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, exportF.getName());
				values.put(MediaStore.Images.Media.DISPLAY_NAME, exportF.getName());
				values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				values.put("_data", exportF.getAbsolutePath());
				// The shared stream is the content URI of the new row, not a file URI.
				Uri imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			}
		}


		startShareIntent(act, intent);
	}

	/**
	 * Sizes are in dp. Zero or a negative value leaves the view's current size unchanged.
	 */
	public static void setTextSizeIfPositive(TextView tv, int size) {
		if(size > 0) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		}
	}

	/**
	 * Reset to blue by every showExportDialog and used as the colour-pick button's text colour.
	 */
	public static int color;

	/**
	 * Builds the export dialog. The initial format is index 0 (gpx) with the colour button hidden.
	 * The save name replaces ":" and "/" in the track name with "-", so "Run 10:30" becomes "Run
	 * 10-30.gpx". DetailHolder is started with the id range and the two checkboxes.
	 */
	public static void showExportDialog(final Activity act, final int fromId, final int endId, final String name, final Date date) {

		color = Color.BLUE;

		View v = act.getLayoutInflater().inflate(R.layout.trackexport,
			null);

		final RadioGroup rgExpFormat = (RadioGroup)v.findViewById(R.id.expformat_g);
		final Button btnColorPick = (Button)v.findViewById(R.id.btnColorPick);
		final EditText etSaveName = (EditText)v.findViewById(R.id.exp_savename);
		final CheckBox cbPeriod = (CheckBox)v.findViewById(R.id.expUseSignal);
		final CheckBox cbWpt = (CheckBox)v.findViewById(R.id.expIncludeWpt);
		final View llMultiSeg = v.findViewById(R.id.llExpMultisegGpx);
		final CheckBox cbMultiSeg = (CheckBox)v.findViewById(R.id.expMultisegGpx);

		rgExpFormat.setOnCheckedChangeListener(new ExportFormatListener(btnColorPick,
			v, cbPeriod, false, llMultiSeg, cbMultiSeg, etSaveName));
		btnColorPick.setTextColor(color);
		btnColorPick.setOnClickListener(new ToolOptionClickListener(act, btnColorPick, 0));
		cbWpt.setOnCheckedChangeListener(new CheckedActionListener(act, cbWpt, 0));

		//set defaults

		rgExpFormat.check(exportFormatIds[0]);
		btnColorPick.setVisibility(View.GONE);
		etSaveName.setText(name.replace(":", "-")
				.replace("/", "-") +
			 "." + exportFormatExts[0]);
		new DetailHolder(act,
			fromId, endId, cbWpt, cbPeriod).start();

		final View btnFolderPick=v.findViewById(R.id.btnFolderPick);
		BackupUtils.setupButton(act, btnFolderPick, "[SAF@EXPORT]", new SettingsActionHandler(act, 0));

		// Both action buttons use ExportDialogListener. The position of act among the constructor
		// arguments differs between them, and that choice of overload decides what each button
		// does.
		new AlertDialog.Builder(act)
			.setIcon(android.R.drawable.ic_menu_save)
			.setTitle(R.string.eu_exp_dt)
			.setView(v)
			.setPositiveButton(R.string.eu_exp_btn1,
				new ExportDialogListener(act,
					rgExpFormat, etSaveName, cbPeriod, cbWpt,
					fromId, endId, name, date))
			.setNeutralButton(R.string.eu_exp_btn2,
				new ExportDialogListener(
					rgExpFormat, etSaveName, cbPeriod, cbWpt,
					act, fromId, endId, name, date))
			.setNegativeButton(R.string.dialog_cancel, new ClickHandler(21))
			.show();

	}

	/** The track's start as "yyyy-MM-dd HH:mm:ss" text, which sorts in time order (sort modes 1, 2, 13). */
	public static String getDateText(TrackEntry entry) {
		return KukanAct.DATE_FORMAT.format(entry.startTime);
	}

	/**
	 * The sort mode comes from PK_KSORT, with 2 (SortComparator(5)) as the default. Modes 0 to 13
	 * each pick a comparator, except 4. Mode 4 or any value outside 0 to 13 leaves cmpr null and
	 * reverses the current order instead.
	 */
	public static void sortKukanList(Context ctx, Map kukanSentakuMap, ArrayList trackML) {

		final SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(ctx);
		int sortKey=pref.getInt("PK_KSORT", 2);
		Comparator cmpr=null;

		if(sortKey == 0) {
			cmpr=new ItemComparator(kukanSentakuMap, false, 1);
		} else
		if(sortKey == 1) {
			cmpr=new SortComparator(6);
		} else
		if(sortKey == 2) {
			cmpr=new SortComparator(5);
		} else
		if(sortKey == 3) {
			cmpr=new DurationComparator(false);
		} else
		if(sortKey == 4) {
			//reversed list below
			cmpr=null;
		} else
		if(sortKey == 5) {
			cmpr=new ItemComparator(ctx, false, 0);
		} else
		if(sortKey == 6) {
			cmpr=new ItemComparator(ctx, true, 0);
		} else
		if(sortKey == 7) {
			cmpr=new ItemComparator(kukanSentakuMap, true, 1);
		} else
		if(sortKey == 8) {
			cmpr=new TitleComparator(kukanSentakuMap, false);
		} else
		if(sortKey == 9) {
			cmpr=new TitleComparator(kukanSentakuMap, true);
		} else
		if(sortKey == 10) {
			cmpr=new DurationComparator(true);
		} else
		if(sortKey == 11) {
			cmpr=new SortKeyComparator(ctx, false);
		} else
		if(sortKey == 12) {
			cmpr=new SortKeyComparator(ctx, true);
		} else
		if(sortKey == 13) {
			cmpr=new SortComparator(7);
		}

		if(cmpr != null) {
			Collections.sort(trackML, cmpr);
		} else {
			//reverse current order
			ArrayList trackML2=new ArrayList(trackML);
			trackML.clear();
			for(int i=0; i<trackML2.size(); i++) {
				trackML.add((TrackEntry) trackML2.get(trackML2.size()-i-1));
			}
		}
	}

	public static void startShareIntent(Activity act, Intent intent) {
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(act);
		// When PDDS is on, the app lists the matching activities in its own dialog. On API 23 and
		// later, MATCH_ALL also lists non-default activities. The resolved list and the intent go
		// to DialogClickListener3, so the item positions match riL. An empty list shows a dialog
		// with no items.
		if(pref.getBoolean("PDDS", false)) {
			PackageManager pm=act.getPackageManager();
			int flags=(Build.VERSION.SDK_INT >= 23) ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY;
			List<ResolveInfo> riL = pm.queryIntentActivities(intent, flags);
			String[] ss=new String[riL.size()];
			for(int i=0; i<riL.size(); i++) {
				ResolveInfo ri=riL.get(i);
				ss[i]=ri.loadLabel(pm).toString();
				logDebug("pack:" + ri.activityInfo.packageName +
					",act=" + ri.activityInfo.name + ",label=" +
					ri.loadLabel(act.getPackageManager()).toString());
			}
			AlertDialog.Builder b=new AlertDialog.Builder(act);
			b.setTitle(R.string.eu_exp_btn2);
			b.setItems(ss, new DialogClickListener3(riL, intent, act, 2));
			b.show();
		} else {
			try {
				// The system chooser path. If no activity can handle the intent, the exception is
				// swallowed and nothing is shown.
				act.startActivity(Intent.createChooser(intent, null));
			} catch(ActivityNotFoundException e) {}
		}
	}

	/**
	 * If the package is missing, only a toast is shown. Otherwise the point range is read and sent
	 * with doAct2Result true, no auto-upload override and without forcing the last record.
	 */
	public static void launchChizroid(Activity act, int fromId, int endId, String name, Date date, String mobileApn) {
		boolean na = false;
		if(!isPackageInstalled(act, "com.selrovio.chizroid")) {
			na = true;
		}
		if(na) {
			Toast.makeText(act, R.string.ka_t_chizroid_na, Toast.LENGTH_LONG).show();
		} else {

			List<TrackPoint> recPoiL = RecordStorage.readRecords(act, fromId, endId);
			sendToChizroid(act, recPoiL, name, date, true,
				mobileApn, null, false);
		}
	}

	public static void syncTrackRecords(Context ctx, Handler handler, String trackName, int from, int to) {

		List<TrackPoint> trkPL =
			RecordStorage.readRecords(ctx, from, to);

		// Fewer than two points sends nothing. The first point keeps its stored distance and
		// speed.
		if(trkPL.size() >= 2) {

			// speed (m/h) from the step before, distance (m) summed from the first point
			for(int i=1; i<trkPL.size(); i++) {
				TrackPoint p0=trkPL.get(i-1), p1=trkPL.get(i);
				// Distance is rounded to the nearest metre by adding 0.5. Two points 100 m apart
				// and 36 s apart give speed 100*3600/36 = 10000 m/h. A zero or negative time step
				// copies the previous speed instead of dividing by zero.
				int d=(int)(GpxUtil.distanceMeters(p0.latitudeE6/1E6, p0.longitudeE6/1E6, p1.latitudeE6/1E6, p1.longitudeE6/1E6)+0.5);
				p1.distance=p0.distance+d;
				long sec=(p1.time-p0.time)/1000L;
				p1.speed=(sec > 0) ? (int)(d*3600L/sec) : p0.speed;
			}

			StringBuilder sb=new StringBuilder();
			boolean f=true;
			for(TrackPoint tp: trkPL) {
				if(!f) {
					sb.append("\n"); //Linefeed code.
				}
				// One line per point: latitude E6, longitude E6, altitude, speed type, speed, time
				// and distance. Lines are joined by newlines with no trailing newline.
				sb.append(tp.latitudeE6)
				.append(",").append(tp.longitudeE6)
				.append(",").append(tp.altitude)
				.append(",").append(tp.speedType)
				.append(",").append(tp.speed)
				.append(",").append(tp.time)
				.append(",").append(tp.distance)
				;
				f=false;
			}

			String sv=sb.toString();
			try {
				Uri u = Uri.parse("content://com.selrovio.evverex_f.rp/" + trackName + TrackExporter.buildCacheBuster());
				ContentValues cv = new ContentValues();
				cv.put("d", sv);

				ctx.getContentResolver().insert(u, cv);

			} catch(Exception e) {
				logDebug("FL:" + e.toString());
				// A failed insert is reported through the handler, so the feedback runs on the
				// handler's thread rather than the caller's.
				handler.post(new VibrateToastTask(ctx, 0));
			}
		}
	}

	public static void launchChizroidIntent(Activity act, String bkFileName,
		String bkGpxName, boolean doAct2Result,
		String mobileApn, Boolean autoUpBkLast, boolean useBkLast) {

		// Requires the package to be installed, because hasValidSignature alone passes when it is
		// missing.
		if(isPackageInstalled(act, "com.selrovio.chizroid") && hasValidSignature(act, "com.selrovio.chizroid")) {
			//OK
		} else {
			Toast.makeText(act, R.string.ka_t_chizroid_na, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setClassName("com.selrovio.chizroid", "com.selrovio.chizroid.MainAct");
		intent.setData(Uri.parse("geo:0,0"));

		intent.putExtra("bkfile", bkFileName);
		intent.putExtra("ytver", getAppVersionCode(act));
		if(ChizroidLinkProvider.shouldUseProvider(act)) {
			intent.putExtra("use_cp", true);
		}
		intent.putExtra("yt_g", false);

		// Precedence for bklast: an explicit autoUpBkLast wins, then useBkLast set to true, then
		// the PK_CHIZROID_ALWAYS_BKLAST preference. For example, null, false and a true preference
		// give true.
		if(autoUpBkLast != null) {
			intent.putExtra("bklast", autoUpBkLast);
		} else if(useBkLast) {
			intent.putExtra("bklast", true);
		} else {
			final SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(act);
			if(pref.getBoolean("PK_CHIZROID_ALWAYS_BKLAST", false)) {
				useBkLast = true;
			}
			intent.putExtra("bklast", useBkLast);
		}

		intent.putExtra("autoup", false);
		intent.putExtra("bkgpxname", bkGpxName);
		if(!TextUtils.isEmpty(mobileApn)) {
			intent.putExtra("mobileApn", mobileApn);
		}

		String upDir;
		// Provider mode uses the private "clink" directory, and file mode uses the primary app
		// directory. It must match where the upload files are placed.
		if(ChizroidLinkProvider.shouldUseProvider(act)) {
			upDir = act.getDir("clink", Context.MODE_PRIVATE).getAbsolutePath();
		} else {
			upDir = SdCardManageAct.getPrimaryEvverexDir();
		}
		if(!new File(upDir).exists()) {
			new File(upDir).mkdirs();
		}
		// Removes any upload.diff and upload.sdiff left in the upload directory before the launch.
		// The results of the deletes are only logged.
		TrackExporter.logRecorderDebug("deleteDiffFile(diff):" +
			(new File(upDir + File.separator + "upload.diff")).delete());
		TrackExporter.logRecorderDebug("deleteDiffFile(sdiff):" +
			(new File(upDir + File.separator + "upload.sdiff")).delete());

		final SharedPreferences.Editor editor1=
			act.getSharedPreferences("runchz", Context.MODE_PRIVATE).edit();
		// R2 is cleared before every launch. commit writes synchronously, so the value is stored
		// before the other app starts.
		editor1.putInt("R2", 0);
		editor1.commit();

		// Request code 2 identifies the result. R1 is set only in this branch, marking that a
		// result is awaited.
		if(doAct2Result) {
			act.startActivityForResult(intent, 2);

			final SharedPreferences.Editor editor2=
				act.getSharedPreferences("runchz", Context.MODE_PRIVATE).edit();
			editor2.putBoolean("R1", true);
			editor2.commit();

		} else {
			act.startActivity(intent);
		}

	}

	/**
	 * Does nothing unless the companion is installed. When hraL is null the point goes to column
	 * "cp", otherwise to "cpf". Exceptions from the provider or from parsing are logged and
	 * swallowed, so callers are never interrupted.
	 */
	public static void pushTrackPoint(Context ctx, float lon, float lat, float alt, float speed,
			long pTimeLong, int foundSats, ArrayList hraL, int _segId, int hr) {

		logDebug("##TP:" + pTimeLong);

		if(!isFlashInstalled(ctx)) {
			return;
		}

		double lonI= lon;
		double latI= lat;
		String columnCode=(hraL==null?"cp":"cpf");
		// Unlike syncTrackRecords, longitude comes first. The E6 values are truncated toward zero,
		// so a longitude of 139.7671234 is sent as 139767123, within float precision.
		String trackPointString= (int)(lonI * 1E06) + "," + (int)(latI * 1E06) +
			"," + ((int)(alt)) +
			"," + ((int)(speed))
			+ "," + foundSats
			+ "," + pTimeLong
			+ "," + _segId
			+ "," + hr;
		ContentResolver cr=null;

		long rec_id_l=-1L;

		try {

			Uri u = Uri.parse("content://com.selrovio.evverex_f.rp/" +
				columnCode + TrackExporter.buildCacheBuster());

			//add point
			ContentValues cv = new ContentValues();
			cv.put("d", trackPointString);
			cr=ctx.getContentResolver();
			Uri newUri=cr.insert(u, cv);

			// The provider reports its next wanted index as a last path segment ending in "H".
			// ".../42H" gives 42. Without the "H" the index stays -1 and no extra points are sent.
			if(newUri != null) {
				String lastCode=lastPathSegment(newUri);

				if(lastCode.endsWith("H")) {
					lastCode=lastCode.substring(0, lastCode.length()-1); //cutoff "H"
					rec_id_l=Integer.parseInt(lastCode);
				}
			}

			// Extra points are sent only when the provider returned an index and satellites were
			// found.
			if((rec_id_l >= 0L) && (foundSats > 0)) {
				//add hr points
				{
					StringBuilder hraSB=new StringBuilder();

					List hrList=Collections.emptyList();
					// With no list passed in, the points come from the most recent track in
					// storage.
					if(hraL == null) {
						TrackEntry lastKuk=RecordStorage.getLastKukan(ctx, 0);
						if(lastKuk != null) {
							hrList=RecordStorage.readRecords(ctx, lastKuk.trackId, lastKuk.sourceId);
						}
					} else {
						hrList=hraL;
					}
					if(!hrList.isEmpty()) {

						// Points before the returned index are skipped. Each remaining point
						// becomes "index,latE6,lonE6\n", so an index of 42 sends points 42 onward.
						for(int i=0; i<hrList.size(); i++) {
							if(i < rec_id_l) {
								continue;
							}

							TrackPoint hTp=(TrackPoint)hrList.get(i);

							hraSB.append(i)
							.append(",").append(hTp.latitudeE6)
							.append(",").append(hTp.longitudeE6)
							.append("\n")
							;

						}
					}

					logDebug("HR:" + hraSB.length());

					if(hraSB.length() > 0) {
						u = Uri.parse("content://com.selrovio.evverex_f.rp/hr" + TrackExporter.buildCacheBuster());

						cv = new ContentValues();
						cv.put("d", hraSB.toString());
						cr.insert(u, cv);
					}
				}
			}

		} catch(Exception e) {
			logDebug(e.getMessage());
		}

	}

	public static void sendToChizroid(Activity act, List<TrackPoint> recordsL, String name, Date date, boolean doAct2Result,
									   String mobileApn, Boolean autoUpBkLast, boolean forceLastRec) {

		// upload.tsv must be written first. If that fails, nothing is launched.
		if(!TrackExporter.exportUploadTsv(act, recordsL)) {
			return;
		}

		// Even when the caller does not force it, the "run" preference p1 forces the last record
		// for tracks that start at or after getRunLong19.
		if(!forceLastRec) {
			if((date != null) && (date.getTime() >= RecordStorage.getRunLong19(act))) {
				final SharedPreferences pref = act.getSharedPreferences("run", Context.MODE_PRIVATE);
				forceLastRec = pref.getBoolean("p1", false);
			}
		}

		String bkFileName;

		// In provider mode the other app receives a content URI and no file check is made. In file
		// mode the path must be readable, or the method returns without launching.
		if(ChizroidLinkProvider.shouldUseProvider(act)) {
			//ContentProvider interface

			bkFileName = ChizroidLinkProvider.getContentUri(act) + "/upload.tsv";

		} else {

			//File interface

			String chizUpDirS;
			if(ChizroidLinkProvider.shouldUseProvider(act)) {
				chizUpDirS = act.getDir("clink", Context.MODE_PRIVATE).getAbsolutePath();
			} else {
				chizUpDirS = SdCardManageAct.getEvverexDirPath(act);
			}
			bkFileName = new File(chizUpDirS, "upload.tsv").getAbsolutePath();
			logDebug("copied recfile to SD");
			logDebug("chizroid send file=" + bkFileName);
			File file = new File(bkFileName);
			if(!file.canRead()) {
				logDebug("file for chizroid can't read:" + bkFileName);
				return;
			}

			bkFileName = file.getAbsolutePath();
		}
		launchChizroidIntent(act, bkFileName, name, doAct2Result, mobileApn, autoUpBkLast, forceLastRec);


	}

	/**
	 * Falls back to kuk.size read as epoch milliseconds when startTime is null or not after the
	 * epoch.
	 */
	public static Date getTrackStartDate(TrackEntry kuk) {

		Date retD=null;

		if((kuk.startTime != null) &&
				(kuk.startTime.getTime() > 0L)) {

			retD = kuk.startTime;

		} else {
			retD = new Date(kuk.size);
		}

		return retD;
	}

	public static void openGpxPsearch(Activity act, int fromId, int endId, String name, String mobileApn) {

		String packName = "com.selrovio.gpxpsearch_g";
		String className;
		// Prefers the "_g" package and falls back to the plain one. Both missing, or a failed
		// signature check on the chosen one, gives the same toast.
		if(!isPackageInstalled(act, "com.selrovio.gpxpsearch_g")) {
			packName = "com.selrovio.gpxpsearch";
			if(!isPackageInstalled(act, "com.selrovio.gpxpsearch")) {
				packName = null;
			}
		}
		if(packName == null) {
			Toast.makeText(act, R.string.ka_no_gpxpsearch,
				Toast.LENGTH_LONG).show();
			return;
		}
		if(!hasValidSignature(act, packName)) {
			Toast.makeText(act, R.string.ka_no_gpxpsearch,
				Toast.LENGTH_LONG).show();
			return;
		}

		List<TrackPoint> recordsL = RecordStorage.readRecords(act, fromId, endId);
		// On Nougat and later the GPX is written to the private cache and attached through
		// RecordStorage. Older versions write it to the export directory. A null path means
		// writing failed and nothing is launched.
		String gpxPath = TrackExporter.writeGpxFile(act,
			name, null,
			new File((RecordStorage.isNougatOrLater() ? act.getCacheDir().getAbsolutePath() : getExportDir(act)), "gpxps.gpx"),
			recordsL, false,
			true, mobileApn, Collections.emptyList());
		if(gpxPath == null) {
			return;
		}

		className = packName + ".MainAct";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName(packName, className);
		intent.setType("application/gpx+xml");

		RecordStorage.putFileExtra(act, intent, new File(gpxPath));

		act.startActivity(intent);
	}

	/**
	 * Acts only on the most recent track. The save runs on AutoSaveThread, so this returns at
	 * once.
	 */
	public static void autoExport(Context ctx, Handler handler, String shareId, String savedFileName) {
		String dTxt = "";

		TrackEntry kuk = RecordStorage.getLastKukan(ctx, 0);
		if(kuk != null) {

			int fromId = kuk.trackId;
			Date date = kuk.startTime;

			AutoSaveThread ast = new AutoSaveThread(ctx,
				fromId, date, savedFileName, shareId, handler);
			ast.start();
			dTxt = "autoExport thread started";

		} else {
			dTxt = "autoExport skipped";
		}
		logDebug(dTxt);
	}

	public static void exportToChizroid(Activity act) {
		boolean isForceLast = RecordStorage.isRunFlag1Set(act);

		String rcvFilePath = FileReceiveObserver.getReceiveFilePath(act);
		File receiveF = new File(rcvFilePath);
		// If a received file is waiting and the other app's version is at least 8120, it is
		// launched with the ".not_exist" placeholder name and an empty track name, and no export
		// is done.
		if(receiveF.exists()) {
			if(getVersionCodeOf(act, "com.selrovio.chizroid") >= 8120) {

				logDebug("NF-exec");
				launchChizroidIntent(act, ".not_exist", "", true, null, null, isForceLast);
				return;
			}
		}

		Date date = null;
		String name = "";
		TrackEntry kuk = RecordStorage.getLastKukan(act, 0);
		if(kuk == null) {
			Toast.makeText(act, R.string.ka_nodata,
				Toast.LENGTH_SHORT).show();
			return;
		}
		int fromId = kuk.trackId;
		date = kuk.startTime;
		if(fromId >= 0) {

			// The metadata map is keyed by start time in milliseconds, so date must be non-null
			// here. The stored array is converted by g_2.B; its fields e and h supply the name and
			// mobileApn. With no entry, both are "".
			Map m = RecordStorage.loadMetaMap(act);
			String[] mS = (String[])m.get(date.getTime());
			String mobileApn;
			if(mS != null) {
				androidx.fragment.app.g_2 pair = androidx.fragment.app.g_2.B(mS);
				name = (String)pair.e;
				mobileApn = (String)pair.h;
			} else {
				name = "";
				mobileApn = "";
			}
			// An end id of 0 is passed where the other launchers pass an explicit range.
			List<TrackPoint> recPoiL = RecordStorage.readRecords(act, fromId, 0);

			sendToChizroid(act, recPoiL, name, date, true, mobileApn, null, isForceLast);

		} else {
			Toast.makeText(act, R.string.ka_nodata, Toast.LENGTH_SHORT).show();
		}
	}

	public static void autoRegisterGCalendar(Context ctx, Handler handler) {
		TrackEntry kuk = RecordStorage.getLastKukan(ctx, 0);
		String dTxt = "";
		if(kuk != null) {
			// The event title is the track's distance, for example "1000m" or a km value.
			String name = formatDistance(KukanAct.countTrackPoints(ctx, kuk));

			// The companion provider is tried first. Only when it is missing or its insert fails
			// is the system calendar written directly.
			if(insertCalendarRecord(ctx, kuk, name)) {
				dTxt = "autoRegistGCalendar async called";
			} else {

				long startMS = (kuk.startTime.getTime());
				long endMS = (kuk.endTime.getTime());

				ContentValues calEventVal = new ContentValues();
				// Writes to calendar id 1 in the device's default time zone. normalize(true)
				// returns the epoch milliseconds used for dtstart and dtend.
				calEventVal.put("calendar_id", 1); //int
				calEventVal.put("title", name);
				calEventVal.put("eventTimezone",
					TimeZone.getDefault().getID());

				Time st = new Time();
				st.switchTimezone(TimeZone.getDefault().getID());
				st.set(startMS);
				calEventVal.put("dtstart", st.normalize(true));

				Time et = new Time();
				et.switchTimezone(TimeZone.getDefault().getID());
				et.set(endMS);
				calEventVal.put("dtend", et.normalize(true));

				ContentResolver cr = ctx.getContentResolver();
				boolean retB;
				try {
					cr.insert(CalendarContract.Events.CONTENT_URI, calEventVal);
					retB = true;
				} catch(Exception e) {
					logDebug("cr.insert failed. " + e.getMessage());
					retB = false;
				}
				dTxt = "autoRegistGCalendar finished. result=" + retB;

				final Toast t;
				if(retB) {
					t = Toast.makeText(ctx,
						ctx.getString(R.string.eu_t_gcalendar2),
						Toast.LENGTH_SHORT);
				} else {
					t = Toast.makeText(ctx, ctx.getString(R.string.eu_t_gcalendar_err),
						Toast.LENGTH_LONG);
				}
				// The toast is built on the calling thread but shown through the handler.
				handler.post(new Runnable() {
					public void run() {
						t.show();
					}
				});
			}
		} else {
			dTxt = "autoRegistGCalendar skipped";
		}
		logDebug(dTxt);
	}

	public static void openMyTracks(Activity act, int fromId, int endId, String name) {
		// Returns at once on Nougat and later, so this hand-off only runs on older versions.
		if(RecordStorage.isNougatOrLater()) {
			return;
		}
		if(!isPackageInstalled(act, "com.google.android.maps.mytracks")) {
			Toast.makeText(act, R.string.ka_no_mytracks,
				Toast.LENGTH_SHORT).show();
		} else {

			String gpxUri = TrackExporter.saveGpxToDataDir(act, name, "mytracks.gpx",
				RecordStorage.readRecords(act, fromId, endId), false, null, Collections.emptyList());
			if(gpxUri == null) {
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("application/gpx+xml");

			final File exportF = new File(gpxUri);

			if(RecordStorage.isNougatOrLater()) {
				RecordStorage.attachFile(act, intent, exportF, false);
			} else {
				intent.setData(Uri.fromFile(exportF));
			}

			// The clone is taken before setClassName, so intent2 stays implicit. The fallback
			// limits it to the same package with setPackage.
			Intent intent2 = (Intent)intent.clone(); //implicitIntent

			String targetCls = null;
			// The target class depends on the version code: 66 and up and 31 to 47 use
			// io.file.ImportActivity, 48 to 65 use ImportActivity, and below 31 use MyTracks. A
			// missing package gives 0, but that case was handled above.
			if(getVersionCodeOf(act, "com.google.android.maps.mytracks") >= 66) {
				logDebug("MyTracks V66+");
				targetCls = "com.google.android.apps.mytracks.io.file.ImportActivity";
			} else if(getVersionCodeOf(act, "com.google.android.maps.mytracks") >= 48) {
				logDebug("MyTracks V48+");
				targetCls = "com.google.android.apps.mytracks.ImportActivity";
			} else if(getVersionCodeOf(act, "com.google.android.maps.mytracks") < 31) {
				logDebug("MyTracks V30-");
				targetCls = "com.google.android.apps.mytracks.MyTracks";
			} else {
				logDebug("MyTracks V31+");
				targetCls = "com.google.android.apps.mytracks.io.file.ImportActivity";
			}

			intent.setClassName("com.google.android.maps.mytracks",
				targetCls);
			try {
				act.startActivity(intent);
			} catch(ActivityNotFoundException e) {
				try {
					logDebug("implicitIntent");
					intent2.setPackage("com.google.android.maps.mytracks");
					act.startActivity(intent2);
				} catch(ActivityNotFoundException e2) {
					Toast tst = Toast.makeText(act,
						R.string.eu_t_mytrackserr,
						Toast.LENGTH_LONG);
					tst.show();
				}
			}
		}
	}

	/**
	 * Two uppercase hex digits per byte. {-1, 10} becomes "FF0A": -1 plus 256 is 255, which is
	 * "FF", and 10 gets a leading "0" before "A".
	 */
	public static String toHexString( byte[] b ) {
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < b.length; ++i) {
			//signed -> unsigned
			int v = b[i];
			if(v < 0) {
				v += 256;
			}
			if(v < 0x10) {
				sb.append("0");
			}
			sb.append( Integer.toString(v, 16).toUpperCase() );
		}

		return sb.toString();
	}

	public static void openRcon(Activity act, int fromId, int endId, String name, String dispDate) {

		// A missing package has version 0 and fails the version check, so the store dialog is
		// shown instead.
		if(!isVersionAtLeast(202, act, "com.selrovio.evverex_rcon") ||
		   !hasValidSignature(act, "com.selrovio.evverex_rcon")) {
			showGooglePlayDialog(act, "com.selrovio.evverex_rcon");

		} else {

			List<TrackPoint> recordsL=RecordStorage.readRecords(act, fromId, endId);
			// Tracks with more than 8000 points are refused with a toast, and nothing is sent.
			if(recordsL.size() > 8000) {
				Toast.makeText(act, R.string.eu_t_rlabo_limit, Toast.LENGTH_LONG).show();
			} else {

				StringBuilder p1=new StringBuilder();
				StringBuilder p2=new StringBuilder();
				StringBuilder p3=new StringBuilder();
				// Builds three parallel comma lists. d1 holds longitude,latitude pairs in degrees,
				// so two points give "lon0,lat0,lon1,lat1". d2 holds times in whole seconds and d3
				// holds altitude times 10.
				for(int i=0; i<recordsL.size(); i++) {
					TrackPoint tp=(TrackPoint)recordsL.get(i);
					if(i!=0) {
						p1.append(",");
						p2.append(",");
						p3.append(",");
					}
					p1.append(String.valueOf(tp.longitudeE6/1e6f)).append(",")
						.append(String.valueOf(tp.latitudeE6/1e6f));
					p2.append(String.valueOf(tp.time/1000L));
					p3.append(String.valueOf(tp.altitude*10));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setClassName("com.selrovio.evverex_rcon",
					"com.selrovio.evverex_rcon.MainAct");

				intent.putExtra("d1", p1.toString());
				intent.putExtra("d2", p2.toString());
				intent.putExtra("d3", p3.toString());
				intent.putExtra("dn", name);
				intent.putExtra("dd", dispDate);
				intent.putExtra("f", "2");

				act.startActivity(intent);
			}
		}

	}

	public static void setUnderlineLink(TextView tv, String showMsg, Runnable r) {

		ViewAdapter va=new ViewAdapter(22, r);

		// The span covers the whole text. getSpanFlags on a span not yet attached returns 0, so
		// the span is set with flags 0.
		Spannable spn=Spannable.Factory.getInstance().newSpannable(showMsg);
		UnderlineSpan us=new UnderlineSpan();
		spn.setSpan(us, 0, showMsg.length(),
			spn.getSpanFlags(us));
		tv.setText(spn, TextView.BufferType.SPANNABLE);
		tv.setOnClickListener(new androidx.appcompat.app.a_2(5, va));
	}

	public static void launchFlash(Activity act) {

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.selrovio.ytflash", "com.selrovio.ytflash" +
			".MainAct");
		// With a supported version, the "oi" extra is added and a result is awaited under request
		// code 2. Otherwise the plain launch opens the companion so it can be upgraded.
		if(isFlashVersionOk(act)) {
			intent.putExtra("oi", "1");
			act.startActivityForResult(intent, 2);
		} else {
			//start for upgrade
			act.startActivity(intent);
		}
	}

	/**
	 * Only values above 1000 switch to km with one decimal. Exactly 1000 gives "1000m".
	 */
	public static String formatDistance(int outdoorMeter) {
		return (outdoorMeter > 1000) ? GpxUtil.formatOneDecimal(outdoorMeter / 1000.0f) + "km" : outdoorMeter + "m";
	}

	public static void startAutoWeather(Context ctx, Handler handler) {
		final SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(ctx);
		// Requires the PATWET preference, the installed companion and a recorded track.
		// DeleteTrackThread then runs with that track's id.
		if(pref.getBoolean("PATWET", false)) {
			if(isFlashInstalled(ctx)) {
				TrackEntry kuk=RecordStorage.getLastKukan(ctx, 0);
				if(kuk != null) {
					int fromId = kuk.trackId;
					DeleteTrackThread ast=new DeleteTrackThread(ctx, handler, fromId);
					ast.start();
				}
			}
		}
	}

	/**
	 * Extracts every file entry of f under tgDirF while holding the copyBuffer lock. It returns
	 * true only if all entries are written and match their CRC.
	 */
	public static boolean unzipFile(File f, File tgDirF, TaggedHelper helperOrNull) {

		synchronized(copyBuffer) {
			zipProgress = 0;
			ZipFile zip = null;
			InputStream unzipIs = null;
			OutputStream fos = null;
			// I/O errors while extracting an entry are rethrown; errors opening the archive or an entry return false
			boolean extracting = false;

			try {
				zip = new ZipFile(f);
				for(Enumeration<ZipEntry> e = zip.getEntries(); e.hasMoreElements(); ) {
					extracting = false;
					ZipEntry entry = e.nextElement();
					String fileName = entry.getName();

					// Directory entries are skipped. Their directories are created from each
					// file's parent instead.
					if(entry.isDirectory()) {
						continue;
					}

					File filePath = new File(tgDirF, fileName);
					// An entry whose canonical path is outside tgDirF, such as "../x", stops the
					// whole extraction with false. Files already extracted are left in place.
					if(!isInsideDir(tgDirF, filePath)) {
						if(GDriveImporter.KEEP || MainAct.debug) {
							Log.d("**evverex ZipUtil", "invalid entry:" + fileName);
						}
						return false;
					}

					unzipIs = zip.getInputStream(entry);
					extracting = true;

					int len = 0;
					// Nested names such as "a/b/c.txt" need their parent folders created before
					// the file can be opened.
					File parentF = filePath.getParentFile();
					if(!parentF.exists()) {
						parentF.mkdirs();
					}
					fos = new BufferedOutputStream(new FileOutputStream(filePath.
						getAbsolutePath(), false
					));
					CRC32 crc32 = new CRC32();
					while(true) {
						len = unzipIs.read(copyBuffer);
						if(len < 0) {
							break;
						}
						fos.write(copyBuffer, 0, len);
						crc32.update(copyBuffer, 0, len);
					}
					fos.flush();
					fos.close();
					filePath.setLastModified(entry.getTime());
					unzipIs.close();
					extracting = false;

					//Check CRC
					long cval = entry.getCrc();
					// A CRC of -1 means the archive does not record one, so no check is made. On a
					// mismatch the bad file is already on disk when false is returned.
					if((cval != -1L) && (cval != crc32.getValue())) {
						String msg = "CRC failed:" + entry.getName();
						if(GDriveImporter.KEEP || MainAct.debug) {
							Log.d("**evverex ZipUtil", msg);
						}
						return false;
					}

					// The count goes up once per extracted file, so directory entries do not
					// count.
					if(helperOrNull != null) {
						helperOrNull.setProgress(++zipProgress);
					}
				}
				if(GDriveImporter.KEEP || MainAct.debug) {
					Log.d("**evverex ZipUtil", "decode finished");
				}
				return true;

			} catch(IOException ex) {
				String msg = ex.toString();
				if(GDriveImporter.KEEP || MainAct.debug) {
					Log.d("**evverex ZipUtil", msg);
				}
				if(extracting) {
					throw new RuntimeException(ex);
				}
				return false;
			} finally {
				// The finally block closes whatever is still open after an early return or an
				// exception. The normal path has already closed each stream.
				FileUtil.closeOutputStream(fos);
				FileUtil.closeInputStream(unzipIs);
				try {
					if(zip != null) {
						zip.close();
					}
				} catch(IOException e) {}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is added to the prefix so
	 * that base "/d/x" does not admit "/d/xy/f". A null dir means the current directory.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	public static void showTweetDialog(final int fromId, final int endId,
										final Activity act) {

		// Without the companion only a toast is shown. The OK and neutral buttons select
		// ShareClickListener modes 0 and 1.
		if(!isFlashInstalled(act)) {
			Toast.makeText(act, R.string.ka_no_ytflash, Toast.LENGTH_LONG).show();
			return;
		}

		AlertDialog.Builder ad=new AlertDialog.Builder(act);
		ad.setIcon(R.drawable.ic_globe);
		ad.setTitle(R.string.tf_uploadext3);
		ad.setMessage(R.string.eu_tweetconf_dm);
		ad.setPositiveButton(R.string.dialog_ok, new ShareClickListener(act, fromId, endId, 0));
		ad.setNeutralButton(R.string.eu_tweetconf_btn, new ShareClickListener(act, fromId, endId, 1));
		ad.setNegativeButton(R.string.dialog_cancel, new ClickHandler(19));
		ad.create();
		ad.show();
	}

	/**
	 * Decrypts srcFile through Decipher2 into tmpFZipF and then unzips that file into exportDir.
	 * Read or write errors become RuntimeException, and a rejected archive throws
	 * IllegalArgumentException. tmpFZipF is not deleted here.
	 */
	public static void extractZip(File srcFile, File tmpFZipF, File exportDir) {

		InputStream is = null;
		OutputStream os = null;

		try {
			is = new Decipher2(new BufferedInputStream(new FileInputStream(srcFile)));
			os = new BufferedOutputStream(new FileOutputStream(
				tmpFZipF.getAbsolutePath(), false
			));

			int len = 0;
			synchronized(copyBuffer) {
				while(true) {

					len = is.read(copyBuffer);
					if(len < 0) {
						break;
					}

					os.write(copyBuffer, 0, len);
				}
			}

		} catch(IOException e) {
			throw new RuntimeException(e);

		} finally {
			FileUtil.closeInputStream(is);
			FileUtil.closeOutputStream(os);
		}

		if(!unzipFile(tmpFZipF, exportDir, null)) {
			throw new IllegalArgumentException("BAD FILE");
		}
	}

	//adds files recursively; entry names are relative to baseAbsPath
	public static void addFilesToZip(ZipOutputStream zipOutS, String baseAbsPath, File[] targFsRecursive, TaggedHelper helperOrNull) {

		if(targFsRecursive == null) {
			return;
		}

		for(File fl: targFsRecursive) {
			if(fl.isDirectory()) {
				addFilesToZip(zipOutS, baseAbsPath, fl.listFiles(), helperOrNull);
			} else {
				InputStream fis = null;
				try {
					String entryName = fl.getAbsolutePath().substring(baseAbsPath.length() + 1
					); //ALSO "/"
					ZipEntry zipEntry = new ZipEntry(entryName.replace('\\', '/'));
					zipOutS.putNextEntry(zipEntry);
					fis = new BufferedInputStream(
						new FileInputStream(new File(fl.getAbsolutePath())
					));
					// Uses copyBuffer without locking, so callers must hold the copyBuffer lock as
					// zipFiles does.
					while(true) {
						int len = fis.read(copyBuffer);
						if(len < 0) {
							break;
						}
						zipOutS.write(copyBuffer, 0, len);
					}
					zipEntry.setTime(fl.lastModified());

				} catch(IOException ex) {
					throw new RuntimeException(ex);
				} finally {
					FileUtil.closeInputStream(fis);
				}

			}

			// Also runs for directories after their contents are added, so the count includes
			// folders as well as files.
			if(helperOrNull != null) {
				helperOrNull.setProgress(++zipProgress);
			}
		}
	}

	/**
	 * Exports the chart either as a PNG drawn from the view or as CSV written by ChartView, then
	 * saves or shares the result. fname is replaced by the full target path, and sfn keeps the
	 * bare name for the SAF document.
	 */
	public static void exportChart(ChartAct act, ChartView cv, boolean pngOrCsv, boolean isMsOutputKanji, String fname, boolean forShare) {
		String extDir = "";

		final String sfn = fname;

		final Uri safUri = BackupUtils.getSavedUri(act, "[SAF@EXPORT]");

		if(pngOrCsv) {
			int width = ChartAct.screenWidth;
			int height = cv.lastHeight;

			Canvas c = new Canvas();
			// The bitmap is the screen width by the chart's last drawn height.
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			c.setBitmap(bmp);
			cv.draw(c);

			// The file goes to the private cache on API 29 and later, when sharing on Nougat and
			// later, or when a SAF export folder is set. Otherwise it goes straight to the export
			// directory.
			if((android.os.Build.VERSION.SDK_INT >= 29) ||
				(forShare && RecordStorage.isNougatOrLater()) ||
				(!forShare && safUri != null)
				) {
				//save to app cache
				if(!forShare && safUri == null) {
					Toast.makeText(act, R.string.scma_set_err, Toast.LENGTH_LONG).show();
					return;
				}

				File cacheDir = act.getCacheDir();
				extDir = new File(cacheDir, sfn).getAbsolutePath();

			} else {
				extDir = getExportDir(act) + File.separator + sfn;
			}

			fname = extDir;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

			BufferedOutputStream bos = null;
			byte byPng[] = null;

			//Binary conversion
			try {
				baos.flush();
				byPng = baos.toByteArray();
				baos.close();
			} catch(IOException e) {
			}

			// exportUri stays null unless the PNG bytes were fully written, and the branches below
			// use that as the success test.
			Uri exportUri = null;

			try {
				//Try to write
				 bos = new BufferedOutputStream(new FileOutputStream(fname));

				try {
					bos.write(byPng, 0, byPng.length);
					bos.flush();
					File outFile = new File(fname);
					logDebug("Saved to cache dir:" + outFile.getAbsolutePath());
					exportUri = Uri.fromFile(outFile);
				} catch(IOException e) {
					//not saved
				}


			} catch(FileNotFoundException fe) {
				//not saved
			} finally {
				if(bos != null) {
					//Close any way
					try {
						bos.close();
					} catch(IOException e) {
					}
				}
			}

			if(!forShare) {
				if(exportUri == null) {
					Toast.makeText(act, NoSpaceException.getNoSpaceMessage(act), Toast.LENGTH_LONG).show();
					return;
				}
				String disp = fname;

				// With a SAF folder the cache file is copied into the chosen folder and then
				// deleted. The dialog shows the SAF display path instead of the file path. A copy
				// failure returns silently.
				if(safUri != null) {
					SafFile safF = new SafFile(act, "[SAF@EXPORT]", sfn, "image/png");
					OutputStream safOs = safF.openOutputStream();
					try {
						FileUtil.copyFileToStream(new File(fname), safOs);
					} catch(IOException e) {
						return;
					}
					disp = safF.getDisplayPath(act);
					new File(fname).delete();
				}

				AlertDialog.Builder b = new AlertDialog.Builder(act);
				b.setTitle(act.getString(R.string.ka_export_dt, "PNG"));
				b.setMessage(disp);
				b.setPositiveButton(R.string.dialog_ok, new ClickHandler(18));
				b.show();

			} else if(exportUri != null) {
				shareImage(act, new File(fname));
			}

		} else {
			Boolean forShareF = forShare;

			//save to app cache by necessity
			if(android.os.Build.VERSION.SDK_INT >= 29
				|| (forShareF && RecordStorage.isNougatOrLater())
				|| (!forShareF && safUri != null)) {
				if(!forShareF && safUri == null) {
					Toast.makeText(act, R.string.scma_set_err, Toast.LENGTH_LONG).show();
					return;
				}

				File cacheDir = act.getCacheDir();
				extDir = new File(cacheDir, sfn).getAbsolutePath();

			} else {
				extDir = getExportDir(act) + File.separator + sfn;
			}

			fname = extDir;
			final boolean sjis = isMsOutputKanji;

			File outF = new File(fname);
			try {
				// sjis selects the character encoding passed to exportCsv. Any IOException from
				// writing, sharing or the SAF copy shows the no-space message.
				cv.exportCsv(outF, sjis);
				String startTxt = "Saved :" + outF.getAbsolutePath();
				logDebug(startTxt);

				if(forShareF) {

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/csv");
					RecordStorage.putFileExtra(act, intent, outF);

					startShareIntent(act, intent);

				} else {
					String disp = fname;

					if(safUri != null) {
						SafFile safF = new SafFile(act, "[SAF@EXPORT]", sfn, "text/csv");
						FileUtil.copyFileToStream(outF, safF.openOutputStream());
						disp = safF.getDisplayPath(act);
						outF.delete();
					}

					AlertDialog.Builder b = new AlertDialog.Builder(act);
					b.setTitle(act.getString(R.string.ka_export_dt, "CSV"));
					b.setMessage(disp);
					b.setPositiveButton(R.string.dialog_ok, new ClickHandler(17));
					b.show();
				}
			} catch(IOException ex) {
				Toast.makeText(act, NoSpaceException.getNoSpaceMessage(act), Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	/**
	 * Zips several files; optionally encrypted and stored without compression.
	 */
	public static void zipFiles(File zipF, String baseAbsPath, File[] targFsRecursive, boolean inputMsEncoding, boolean enableEncrypt,
						 TaggedHelper helperOrNull) {

		// The whole archive is built under the copyBuffer lock, which covers addFilesToZip's use
		// of the shared buffer.
		synchronized(copyBuffer) {

			OutputStream bos = null;

			zipProgress = 0;

			try {
				if(!enableEncrypt) {
					ZipOutputStream zos = null;
					try {

						bos = new BufferedOutputStream(new FileOutputStream(zipF));

						zos = new ZipOutputStream(bos);

						// MS932 encodes the entry names so that archives made here list non-ASCII
						// names correctly in tools that expect that code page.
						if(inputMsEncoding) {
							zos.setEncoding("MS932");
						}

						addFilesToZip(zos, baseAbsPath, targFsRecursive, helperOrNull);

					} finally {

						FileUtil.closeOutputStream(zos);
						FileUtil.closeOutputStream(bos);
					}
				} else {
					// Encrypted archives are stored without compression and written through
					// Encipher2. zos is closed first so the zip's closing records pass through the
					// cipher before its own stream is closed.
					try {
						bos = new Encipher2(new BufferedOutputStream(
							new FileOutputStream(zipF)));
						ZipOutputStream zos = null;
						try {
							zos = new ZipOutputStream(bos);

							zos.setLevel(Deflater.NO_COMPRESSION);

							if(inputMsEncoding) {
								zos.setEncoding("MS932");
							}

							addFilesToZip(zos, baseAbsPath, targFsRecursive, helperOrNull);
						} finally {

							FileUtil.closeOutputStream(zos);
						}

					} finally {

						FileUtil.closeOutputStream(bos);
					}

			}
			} catch(IOException e) {
				// Any I/O failure, including one already wrapped in addFilesToZip, reaches callers
				// as RuntimeException.
				throw new RuntimeException(e);
			}

		}
	}

	/**
	 * A position of exactly (0,0) is shown as "no data". Latitude -33.5 and longitude 151.25 give
	 * "S33.500000\nE151.250000". String.format uses the default locale, so the decimal separator
	 * can differ.
	 */
	public static String formatLatLon(Context ctx, double lon, double lat) {
		if(lon == 0.0 && lat == 0.0) {
			return ctx.getString(R.string.ma_nodata_nt);
		}

		String latS;
		if(lat < 0.0) {
			latS = "S" + String.format("%.6f", -lat);
		} else {
			latS = "N" + String.format("%.6f", lat);
		}

		String lonS;
		if(lon < 0.0) {
			lonS = "W" + String.format("%.6f", -lon);
		} else {
			lonS = "E" + String.format("%.6f", lon);
		}

		return latS + "\n" + lonS;
	}

	public static String formatLatLonDms(Context ctx, double lon, double lat) {
		if(lon == 0.0 && lat == 0.0) {
			return ctx.getString(R.string.ma_nodata_nt);
		}

		// The "-" from toDmsString is replaced by S or W, and positive values get N or E.
		String latS = toDmsString(lat);
		latS = latS.startsWith("-") ? "S" + latS.substring(1) : "N" + latS;
		String lonS = toDmsString(lon);
		lonS = lonS.startsWith("-") ? "W" + lonS.substring(1) : "E" + lonS;

		return latS + "\n" + lonS;
	}

	//degrees, minutes, seconds and tenths of a second
	public static String toDmsString(double deg) {
		String sign = deg < 0.0 ? "-" : "";
		int[] dms = new int[4];
		double abs = Math.abs(deg);
		dms[0] = (int)abs;
		double seconds = (abs - dms[0]) * 3600.0;
		dms[1] = (int)(seconds / 60.0);
		int tenths = (int)((seconds - dms[1] * 60) * 10.0);
		dms[2] = tenths / 10;
		dms[3] = tenths - dms[2] * 10;

		return sign + dms[0] + "\u00b0"
			+ String.format("%02d'%02d.%01d", dms[1], dms[2], dms[3]);
	}

	/**
	 * Fills metrics from the default display of the activity's window manager.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity act) {
		DisplayMetrics dm=new DisplayMetrics();
		Display disp=act.getWindowManager().getDefaultDisplay();
		disp.getMetrics(dm);
		return dm;
	}

	/**
	 * directory for shared files: app cache on API 29+, else the export directory
	 */
	public static String getShareDir(Context ctx) {
		return Build.VERSION.SDK_INT >= 29 ? ctx.getCacheDir().getAbsolutePath() : getExportDir(ctx);
	}

	/**
	 * Uses the SD card directory when RecordStorage's flag for it is set, otherwise the primary
	 * directory. It creates the directory if needed and returns its absolute path.
	 */
	public static String getExportDir(Context ctx) {
		File dirF = (RecordStorage.isYahooCacheOnSd(ctx)) ? new File(SdCardManageAct.getEvverexDirPath(ctx)) : new File(SdCardManageAct.getPrimaryEvverexDir());

		if(!dirF.exists()) {
			dirF.mkdirs();
		}
		return dirF.getAbsolutePath();
	}

	/**
	 * Looks up this app's own package. Returns "" if the lookup fails.
	 */
	public static String getPackageName(Context context) {
		PackageManager pm=context.getPackageManager();
		String ret="";
		try {
			ret=pm.getPackageInfo(context.getPackageName(),0).packageName;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return ret;
	}

	/**
	 * Returns 0 if the app's own package lookup fails.
	 */
	public static int getAppVersionCode(Context ctx) {
		PackageManager pm=ctx.getPackageManager();
		int ret=0;
		try {
			ret=pm.getPackageInfo(ctx.getPackageName(),0).versionCode;
		} catch(PackageManager.NameNotFoundException e) {}
		return ret;
	}

	public static String getAppVersionName(Context context) {
		PackageManager pm=context.getPackageManager();
		String verS="";
		try {
			verS=pm.getPackageInfo(context.getPackageName(),0).versionName;
		} catch(PackageManager.NameNotFoundException e) {}

		return verS;
	}

	/**
	 * Any package the PackageManager can resolve counts as installed.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkgName) {
		final PackageManager pm=ctx.getPackageManager();
		try {
			pm.getApplicationInfo(pkgName,0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {}
		return false;
	}

	/**
	 * Returns 0 for a missing package, which every version threshold in this class treats as too
	 * old.
	 */
	public static int getVersionCodeOf(Context ctx, String pkgName) {
		final PackageManager pm=ctx.getPackageManager();
		try {
			int ver=pm.getPackageInfo(pkgName,0).versionCode;
			String dTxt="packname=" + pkgName + ":exist ver=" + ver;
			if(MainAct.debug) {
				Log.d("**evverex DeployUtil",dTxt);
			}
			return ver;
		} catch(PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The transformation name, built on the first newCipher call and then reused.
	 */
	public static String cipherAlgorithm;

	/**
	 * synchronized so the name is built only once. Each call returns a new Cipher that is not yet
	 * initialised, or null if getInstance throws.
	 */
	public static synchronized Cipher newCipher() {
		if(cipherAlgorithm == null) {
			byte[] keyBy = new byte[]{71, 75, 89};
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < keyBy.length; ++i) {
				byte[] ebi = new byte[]{(byte)(keyBy[i] + 1 ^ 9)};
				sb.append(new String(ebi));
			}
			cipherAlgorithm = sb.toString();
		}

		Cipher ret = null;
		try {
			ret = Cipher.getInstance(cipherAlgorithm);
		} catch(Exception e) {
			ret = null;
		}
		return ret;
	}

}
