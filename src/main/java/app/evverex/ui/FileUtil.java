/*
 * Static file and stream helpers for the app's storage: reading whole files or streams into bytes
 * or default-charset text, writing and copying, recursive delete and count, free-space and
 * writability probes, and saving content URIs into a directory. Read and copy helpers close the
 * streams handed to them, so callers give up ownership of those streams. Garbage cleanup shares
 * one preference value: scheduleGarbageCheck starts a StartupTask thread only when the PK_NGDPT
 * timestamp has passed or the check is manual, and showGarbageDeleteDialog moves that timestamp
 * forward after it finds files. Debug output goes through logDebug.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.evverex_impl.GpxImportAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SdCardManageAct;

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
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public abstract class FileUtil {
	/**
	 * Extensions, including the leading dot and matched against the text from the last '.', whose
	 * files the garbage scan never offers for deletion.
	 */
	public static final HashSet excludedExtensions=new HashSet(Arrays.asList(".dat",".dam",".tsv",".diff",".sdiff"));
	/**
	 * Exact file names the garbage scan skips whatever their extension.
	 */
	public static final HashSet excludedNames=new HashSet(Arrays.asList("google_earth.kml","0.bak","ytwatch.csv","rlabo.html","mytracks.gpx","gpxps.gpx","track.gpx", "track.zip", "trackname"));

	/**
	 * Starts as a separate copy of excludedNames, so later changes to either set do not reach the
	 * other.
	 */
	public static final HashSet allExcludedNames=new HashSet(excludedNames);
	
	/**
	 * Probes a directory by writing "OK" to a timestamped file and deleting it. The result is the
	 * delete outcome, so a write that succeeds but cannot be removed still reports false, and any
	 * failure while writing, NoSpaceException included, yields false.
	 */
	public static final boolean checkWritable(File fDir) {
		String name = "check"+System.currentTimeMillis()+".txt";
		File f=new File(fDir + File.separator + name);
		try {
			writeText(f,"OK", false);
			boolean r=f.delete();
			if (!r) logDebug("Detele failed:" + f.getAbsolutePath());
			return r;
		} catch (Exception e) {
			logDebug("Write failed:" + f.getAbsolutePath());
			return false;
		}
	}


	/**
	 * Reads the whole file into memory in 1 KB chunks; FileNotFoundException and other
	 * IOExceptions reach the caller after both streams are closed.
	 */
	public static final byte[] readFileBytes(File f) throws IOException {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try 
		{
			is = new BufferedInputStream(new FileInputStream(f.getAbsolutePath()));
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int readLen;
			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// does not return 0.
			while ((readLen = is.read(buf)) > 0)
			{
				baos.write(buf, 0, readLen);
			}
			baos.flush();
			return baos.toByteArray();
		} finally {
			if (is != null) try { is.close(); } catch (Exception e) {}
			if (baos != null) try { baos.close(); } catch (Exception e){}
		}
	}
	
	
	/**
	 * Same chunked read as readFileBytes but for a caller's stream, which is closed here on
	 * success and on failure, so it cannot be reused afterwards.
	 */
	public static final byte[] readStreamBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = null;
		try 
		{
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int readLen;
			while ((readLen = is.read(buf)) > 0)
			{
				baos.write(buf, 0, readLen);
			}
			baos.flush();
			return baos.toByteArray();
		} finally {
			if (is != null) try { is.close(); } catch (Exception e) {}
			if (baos != null) try { baos.close(); } catch (Exception e){}
		}
	}
	

	/**
	 * Decodes with the platform default charset; a missing file yields an empty string and other
	 * I/O failures surface as RuntimeException.
	 */
	public static final String readFileText(File f) {
		try {
			byte[] fb = FileUtil.readFileBytes(f);
			return new String(fb);
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Same contract as readFileText for a stream, which readStreamBytes consumes and closes.
	 */
	public static final String readStreamText(InputStream is) {
		try {
			byte[] fb = FileUtil.readStreamBytes(is);
			return new String(fb);
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}	
	
    /**
     * Nothing is logged unless MainAct.debug or GpxImportAct.debugEnabled is set.
     */
    public static final void logDebug(String str){
    	if (MainAct.debug || GpxImportAct.debugEnabled) Log.d("**evverex FileUtil", str);
    }	
	
    /**
     * The close helpers accept null and swallow close failures so they can sit in finally blocks
     * without replacing an earlier exception.
     */
    public static final void closeBufferedStream(BufferedOutputStream bs){
    	if (bs != null) try { bs.close(); } catch (Exception e) { }    	
    }	
    
    public static final void closeFileStream(FileOutputStream os){
    	if (os != null) try { os.close(); } catch (Exception e)  { }    	
    }   

    public static final void closeInputStream(InputStream is){
    	if (is != null) try { is.close(); } catch (Exception e) { }    	
    }
    
    public static final void closeOutputStream(OutputStream os){
    	if (os != null) try { os.close(); } catch (Exception e) { }    	
    }    

    /**
     * Copies with one FileChannel.transferTo call over the source size, creating or truncating
     * dst. An IOException is rethrown as the same object through sneakyThrow rather than wrapped,
     * and both channels are closed in finally.
     */
    public static void copyFile(File src, File dst) throws IOException {
    	FileChannel inChannel = null;
    	FileChannel outChannel = null;
    	try {
    		inChannel = new FileInputStream(src).getChannel();
    		outChannel = new FileOutputStream(dst).getChannel();
    		inChannel.transferTo(0, inChannel.size(), outChannel);
    	} catch (IOException e) {
    		throw FileUtil.<RuntimeException>sneakyThrow(e);
    	} finally {
    		if (inChannel != null) try { inChannel.close(); } catch (IOException e) {}
    		if (outChannel != null) try { outChannel.close(); } catch (IOException e) {}
    	}
    }

    /**
     * Streams the file to os in 4 KB chunks and flushes; os is closed on return or failure, so the
     * caller must not write to it afterwards.
     */
    public static void copyFileToStream(File f, OutputStream os) throws IOException {
    	byte[] buf = new byte[4096];
    	FileInputStream fis = new FileInputStream(f.getAbsolutePath());
    	try {
    		InputStream is = new BufferedInputStream(fis);
    		int readLen;
    		while ((readLen = is.read(buf)) > 0) {
    			os.write(buf, 0, readLen);
    		}
    		os.flush();
    	} finally {
    		try { fis.close(); } catch (Exception e) {}
    		closeOutputStream(os);
    	}
    }
    
    public static final void appendText(File f, String text) throws NoSpaceException{
    	FileUtil.writeText(f, text, true);
    }
    /**
     * Opens f in append or overwrite mode according to append; the buffered and file streams are
     * both closed even if writing fails.
     */
    public static final void writeBytes(File f,final byte[] bytes,   boolean append) throws IOException{
		FileOutputStream os = new FileOutputStream(f.getAbsolutePath(), append);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(os);
			bos.write(bytes, 0, bytes.length);
			bos.flush();
		} finally {
			closeBufferedStream(bos);
			closeFileStream(os);
		}
    }
    
	/**
	 * Missing-path and encoding errors become RuntimeException. Any other IOException is first
	 * passed to NoSpaceException.throwIfNoSpace, so a full-storage failure can surface as the
	 * checked NoSpaceException, and only otherwise is wrapped.
	 */
	public static final void writeText(File f,final String text,   boolean append) throws NoSpaceException{
		try {
			final byte[] dat = text.getBytes();
			writeBytes(f, dat, append);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			NoSpaceException.throwIfNoSpace(e);
			throw new RuntimeException(e);
		}
	}
	
	

	/**
	 * Reports free bytes for RecordStorage's data directory, creating it first because StatFs
	 * needs an existing path; if it cannot be created the result is 0.
	 */
	public static final long getAvailableSpace(Context c){
		String strDir = RecordStorage.getDataDir(c);
		
		File fd = new File(strDir);
		boolean md = false;
		if (!fd.exists()) {
			md = fd.mkdirs();
			logDebug("mkdir:" + md + ":" + fd.getAbsolutePath());
			if (!md) {
				return 0;
			}
		}
		StatFs fs = new StatFs(strDir);
		long blocks = fs.getAvailableBlocks();
		int blocksize = fs.getBlockSize();
		// blocks is a long, so the product is computed in long: 1,000,000 free blocks of 4096
		// bytes give 4,096,000,000 without int overflow.
		long space = blocksize * blocks;
		
		return space;
	}
	
	/**
	 * Depth-first: children go before their directory because File.delete only removes empty
	 * directories. Null or missing paths are ignored, and delete failures are not reported.
	 */
	public static final void deleteRecursive(File fObj) {
		if (fObj == null) return;
		if (!fObj.exists()) return;

		boolean n = fObj.isFile();
		if (n) {
			if (!fObj.exists()) {
				return;
			}
		} else {
			// listFiles returns null on an I/O error; the directory then gets only the final
			// delete attempt.
			File[] files = fObj.listFiles();
			if (files != null) {
				int len = files.length;
				for(int i = 0; i < len; i++) {
					deleteRecursive(files[i]);
				}
			}
			if (!fObj.exists()) {
				return;
			}
		}
		fObj.delete();
	}
	
	/**
	 * Leaves dir existing but empty; mkdirs also recreates any missing parents.
	 */
	public static final void clearDirectory(File dir){
		deleteRecursive(dir);
		dir.mkdirs();
	}

	
    /**
     * Adds the number of regular files under dir, at any depth, to cnt and returns the total;
     * directories themselves are not counted. A directory with two files and a subdirectory
     * holding three gives countFiles(dir, 0) == 5. A missing path or a plain file returns cnt
     * unchanged.
     */
    public static final int countFiles(File dir, int cnt) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; files.length > i; i++) {
                    if (files[i].isDirectory())
                        cnt = countFiles(new File(dir.toString(), files[i].getName()), cnt);
                    else {
                        cnt++;
                    }
                }
            }
        }
        return cnt;
    }

    
    /**
     * Scans only the top level of the app directory and collects at most n (30) names of files
     * that have an extension, skipping directories, extensionless files and anything in the
     * exclusion sets. Dialog work goes through runOnUiThread, so this can run on a worker thread.
     */
    public static void showGarbageDeleteDialog(final Activity a,final boolean notifyNoData) {
        final String path = SdCardManageAct.getEvverexDirPath(a);
        int n = 30;
        final ArrayList files = new ArrayList(n);
        final File dirFromFile = new File(path);
        File[] listFiles = dirFromFile.listFiles();
        
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length && files.size() < n; i++) {
                String name;
                if (listFiles[i].isDirectory()) continue;

                name = listFiles[i].getName();
                int extPos = name.lastIndexOf(".");
                if (extPos < 0) continue;
                if (excludedExtensions.contains(name.substring(extPos)) || excludedNames.contains(name)) {
                    continue;
                } else {
                    files.add(name);
                }
            }
        }
        // With MainAct.debug set the scan pauses five seconds before reporting.
        if (MainAct.debug) {
        	try { Thread.sleep(5000); } catch (InterruptedException e){}
        }
        logDebug("garbageDeleteDialogWork:" + files.size());
        
        // With nothing found, the user is told only when notifyNoData is true, and PK_NGDPT is not
        // moved, so the next automatic check is not held back.
        if (files.isEmpty()) {
            if (notifyNoData) {
            	a.runOnUiThread(new ActionRunnable(a,1));
            }
        } else {
            // Names are joined one per line, each followed by a newline.
            final StringBuilder sb=new StringBuilder();
    		for(Iterator i = files.iterator(); i.hasNext(); ){
    			sb.append((String)i.next()).append("\n");
    		}
    		final String deleteFileNames=sb.toString();
        	
        	// Stops before writing the timestamp when the activity is closing.
        	if(a==null || a.isFinishing() ){logDebug("break: garbageDeleteDialogWork");return;}
        	
        	// Moves PK_NGDPT one hour ahead, or one minute in debug (now + 3,600,000 ms versus now
        	// + 60,000 ms), so automatic calls to scheduleGarbageCheck return early until then.
        	long mills=MainAct.debug ? 1000*60 : 1000*60*60;
        	long millsTime=System.currentTimeMillis()+mills;
        	SharedPreferences sh=PreferenceManager.getDefaultSharedPreferences(a);
        	SharedPreferences.Editor edit=sh.edit();
        	edit.putLong("PK_NGDPT", millsTime);
        	edit.apply();

        	a.runOnUiThread(new androidx.fragment.app.c(a, deleteFileNames, files));
        }
    }
    

    /**
     * Automatic checks return early while the stored PK_NGDPT time is still in the future; it
     * reads as 0 when never set, so the first check proceeds. Manual checks ignore it. The work
     * runs on a new StartupTask thread.
     */
    public static final void scheduleGarbageCheck(final Activity a,final boolean isManual){
    	if (!isManual){
    		SharedPreferences sh=PreferenceManager.getDefaultSharedPreferences(a);
    		long nextPossibleTime=sh.getLong("PK_NGDPT", 0);
        	if (nextPossibleTime > System.currentTimeMillis()) {
        		return;
        	}
    	}
    	
        Thread t=new StartupTask(a,isManual);
        t.start(); 
    }

	
	/**
	 * Picks a file name from a cursor already on a row by trying DISPLAY_NAME, then the last path
	 * segment of the _data column, then TITLE. The first non-empty value wins, and defVal is
	 * returned when none is present.
	 */
	public static String getDisplayName(Cursor cursor,String defVal){
		int columnIndex=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		if(columnIndex >= 0){
			final String v=cursor.getString(columnIndex);
			logDebug("name:"+v);
			if(!TextUtils.isEmpty(v))return v;
		}

		columnIndex=cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		if(columnIndex >= 0){
			final String val=cursor.getString(columnIndex);
			logDebug("_data:" + val);
			if (!TextUtils.isEmpty(val)) {
            	File file = new File(val);
            	final String name = file.getName();
                if(!TextUtils.isEmpty(name))return name;
			}
		}

    	columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
        if (columnIndex >= 0) {
        	String val = cursor.getString(columnIndex);
        	logDebug("title:" + val);
        	if (!TextUtils.isEmpty(val)) return val;
        }
        
        return defVal;
	}
    

    /**
     * Copies the content behind a URI that has an authority into dirToSave under the name the
     * provider reports, returning the new File. It returns null on any failure or when the URI has
     * no authority. A file of the same name in dirToSave is overwritten.
     */
    public static File saveUriToFile(Context c,File dirToSave,Uri uri){
		logDebug("conent.getAuthority=" + uri.getAuthority());
		logDebug("getPath=" + uri.getPath());
		String auth=uri.getAuthority();
		if (auth != null){
			InputStream is = null;
			BufferedOutputStream bos = null;
			Cursor cursor = null;
			try {
				ContentResolver cr = c.getContentResolver();
				String typ=cr.getType(uri);
				logDebug("type="+typ);
				
				cursor=cr.query(uri, null, null, null, null);
		        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		        // The cursor must be on its first row before getDisplayName reads its columns.
		        cursor.moveToFirst();

				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm");
				String dateStr = formatter.format(new Date());
				
				// Fallback name used when the provider gives none: "New track " plus the current
				// local time in yyyyMMdd_HHmm form.
				String baseName = "New track "+dateStr;
			    final String unfixedName=FileUtil.getDisplayName(cursor, baseName);
			    // Colons and slashes become dashes so the name stays a single path component:
			    // "a/b:c.gpx" becomes "a-b-c.gpx".
			    final String fixedName = unfixedName.replace(":", "-").replace("/", "-");

				logDebug("name="+fixedName);

				File file = new File(dirToSave, fixedName);
				is = cr.openInputStream(uri);
				bos = new BufferedOutputStream(new FileOutputStream(file));
				final byte[] buffer = new byte[4096];
				int readed = 0;
				while((readed = is.read(buffer)) > 0) {
					bos.write(buffer, 0, readed);
				}
				bos.flush();
				logDebug("saved." + file.getAbsolutePath() + ":" + file.length());
				return file;
			} catch (Exception e) {
				logDebug(e.toString());
				return null;
			} finally {
				if (is != null) try { is.close(); } catch (IOException e) {}				
				closeBufferedStream(bos);
				if (cursor != null) cursor.close();
			}
		} else {
			return null;
		}
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    	throw (T) t;
    }

}
