/*
 * Works out where the app's data folder lives and hosts the settings screen that switches between
 * primary storage and a saved SD root. The choice is held in two default-preference entries: the
 * SDMAN_UES flag and the SDMAN_ESP path. getEvverexDirPath combines them and memoizes the result
 * in the static cachedSdEvverexPath. setUsingExternalSd and trySetSdPath write those entries. They
 * then clear the memo and GpsCache.sdCardUsable, delete all GPS caches and reset the resume tab to
 * 0, in that order. SettingsFragment shows the stored state as two switches and, below Android Q,
 * a path editor, and leaves each change to its listener.
 */
package com.selrovio.evverex_impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.c;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.FileUtil;
import app.evverex.ui.GpsCache;
import util.StringUtil;

import java.io.File;

/**
 * Settings screen for choosing between primary storage and a saved external SD path. The static
 * helpers also resolve where evverex data lives.
 */
public class SdCardManageAct extends AppCompatActivity {

    /**
     * Preference key for the saved SD root path. The empty string it defaults to means nothing was
     * saved.
     */
    private final static String SDMAN_ESP = "SDMAN_ESP";
    /**
     * Preference key for the storage flag. A missing entry reads as false, which means primary
     * storage.
     */
    public final static String SDMAN_UES = "SDMAN_UES";  //UES:UsingExternalSd

    /**
     * Filled on the first call from KitKat on and never reset in this file.
     */
    public static String appDataRelPath;
    public static String cachedSdEvverexPath;

    /**
     * Relative folder appended to an SD root. From KitKat on it is the app-specific
     * "Android/data/<package>/files/evverex"; before that it is the fixed "com.selrovio/evverex",
     * which is returned without caching.
     */
    public final static String getAppDataRelPath(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(null == appDataRelPath) appDataRelPath = "Android/data/" + ExternalUtil.getPackageName(context) + "/files/evverex";
            return appDataRelPath;
        } else {
            return "com.selrovio/evverex";
        }
    }

    /** falls back to the storage mode's default path if never saved */
    public final static String getSavedSdPath(Context context){
        String spath = PreferenceManager.getDefaultSharedPreferences(context).getString(SDMAN_ESP, "");
        // An unsaved path falls back to the object getStorageMode picks by SDK level, so the
        // result is not necessarily empty.
        if(spath.equals("")){
            return getStorageMode().g(context);
        };

        return spath;
    }

    public final static boolean isUsingExternalSd(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SDMAN_UES, false);
    }

    /** Records stay on the primary storage (no external SD path in use). */
    public static boolean isUsingInternal(Context context){
        return !isUsingExternalSd(context);
    }

    public final static String getEvverexDirPath(Context context){
    	// The path is memoized. Anything that changes the storage flag or SD path must set
    	// cachedSdEvverexPath back to null, as setUsingExternalSd and trySetSdPath do.
    	if(null!=SdCardManageAct.cachedSdEvverexPath) return SdCardManageAct.cachedSdEvverexPath;

        // External layout is saved SD path + separator + app data relative path, e.g. "/storage/X"
        // + "/" + "Android/data/<pkg>/files/evverex" on KitKat and later. Primary layout is the
        // primary storage root joined with "com.selrovio/evverex".
        SdCardManageAct.cachedSdEvverexPath = isUsingExternalSd(context) ? StringUtil.asBuilder(getSavedSdPath(context)).append(File.separator).append(getAppDataRelPath(context)).toString()
                                                                       : StringUtil.joinPath(StringUtil.asBuilder(getPrimaryStoragePath()), File.separator, "com.selrovio/evverex");
        return SdCardManageAct.cachedSdEvverexPath;
    }

    /** The evverex data folder (the arrival alarm CSV files live there). */
    public static String getDataDir(Context context) {
        return getEvverexDirPath(context);
    }

    /** The evverex data folder on the storage chosen here (records kept on SD go there). */
    public static String getSdCardDir(Context context) {
        return getEvverexDirPath(context);
    }

    /** For callers without a Context: the folder last resolved by getEvverexDirPath, else the primary-storage one. */
    public static String dataDir() {
        // Reads no preferences. Before the first getEvverexDirPath call, or after a reset clears
        // the memo, it returns the primary folder, and getPrimaryEvverexDir may create that folder
        // even when external SD is selected.
        return cachedSdEvverexPath != null ? cachedSdEvverexPath : getPrimaryEvverexDir();
    }

    public static void logDebug(String mes){
    	// Logs only while MainAct.debug is set.
    	if(MainAct.debug) Log.d("**evverex SdCardManageAct", mes);
    }

    public static void setUsingExternalSd (Context context, boolean isUsing){
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean(SDMAN_UES, isUsing);
        // commit writes synchronously, so the next getEvverexDirPath, which rereads the flag,
        // already sees the new value.
        ed.commit();

        cachedSdEvverexPath = null;
        GpsCache.sdCardUsable = null;  //リセットする

        // Same cleanup that trySetSdPath runs after saving a new path.
        GpsCache.deleteAllCaches(context);
        RecordStorage.setResumeTabIndex(context, 0);
    }

	/** true:ok */
    public static boolean trySetSdPath(Context context, String spathParam){
        // Checked before trimming, so " /storage/X" fails on the leading space. "/" fails on
        // length and "sdcard" fails for not starting with a separator.
        if(spathParam == null || spathParam.length()<2 || !spathParam.startsWith(File.separator)) return false;
        String spath = spathParam.trim();
        // Strips one trailing separator, e.g. "/storage/ABCD/" becomes "/storage/ABCD".
        if(spath.endsWith(File.separator)) spath = spath.substring(0, spath.length()-1);
        logDebug("sdpath fixed:" + spath);

        // The comparison runs after the slash is stripped, so the primary root written with a
        // trailing slash is also refused.
        if(spath.equals(getPrimaryStoragePath())) {
            logDebug("Error: sdpath == primarySdPath");
            return false;
        }

        String evverexDirPath = StringUtil.joinAsBuilder(spath, File.separator).append(getAppDataRelPath(context)).toString();
        File evverexDir = new File(evverexDirPath);
        // A missing folder is created; if mkdirs fails, the method returns before anything is
        // saved.
        if(!evverexDir.exists()){
            logDebug("Not exist:" + evverexDirPath);
            if(!evverexDir.mkdirs()){
                logDebug("mkdir failed:" + evverexDirPath);
                return false;
            }
        } else {
            logDebug("Already exist:" + evverexDirPath);
        }

        // Writability is checked even for a folder that already existed, and a failure leaves the
        // preferences untouched.
        if(!FileUtil.checkWritable(evverexDir)){
        	logDebug("Not Writable:" + evverexDirPath);
        	return false;
        }

        //Done!
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stores the normalized path, not the raw parameter.
        ed.putString(SDMAN_ESP, spath);
        ed.commit();

        // Only the path changes here; the SDMAN_UES flag keeps its value, so saving a path does
        // not by itself switch to external SD.
        cachedSdEvverexPath = null;
        GpsCache.sdCardUsable = null;  //リセットする
        GpsCache.deleteAllCaches(context);
        RecordStorage.setResumeTabIndex(context, 0);

        return true;
    }

    public static boolean needsSafSetup(Context context) {
        // False below Android Q. From Q on it is true unless the Yahoo cache is on SD while
        // primary storage is in use.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
               (!RecordStorage.isYahooCacheOnSd(context) || isUsingExternalSd(context));
    }

    /**
     * Builds a new instance on every call, choosing by SDK level: Lollipop and later, KitKat, or
     * older.
     */
    public static c getStorageMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new c(15);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new c(14);
        } else {
            return new c(13);
        }
    }

    /**
     * Three cases in order. With the Yahoo cache on SD and external SD in use, it returns the
     * saved root plus the relative path, computed afresh without the memo. For geo data below Q it
     * returns the primary root plus "com.selrovio/evverex". Otherwise it returns filesDirPath
     * unchanged.
     */
    public static String resolveEvverexDir(Context context, boolean isGeo, String filesDirPath) {
        if (RecordStorage.isYahooCacheOnSd(context) && isUsingExternalSd(context)) {
            return StringUtil.asBuilder(getSavedSdPath(context)).append(File.separator).append(getAppDataRelPath(context)).toString();
        }
        if (isGeo && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return StringUtil.joinPath(new StringBuilder(getPrimaryStoragePath()), File.separator, "com.selrovio/evverex");
        }
        return filesDirPath;
    }

    public static String getPrimaryStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getPrimaryEvverexDir() {
        File dir = new File(getPrimaryStoragePath(), "com.selrovio/evverex");
        // The folder is created when missing, and its absolute path is returned either way.
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

    	public SdCardManageAct activity;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    		androidx.preference.PreferenceManager pnm = super.getPreferenceManager();
    		// Precondition: the fragment must be hosted by SdCardManageAct, or this cast throws
    		// ClassCastException.
    		activity = (SdCardManageAct)pnm.getContext();
    		PreferenceScreen prefScr = pnm.createPreferenceScreen((Context)activity);

    		//Version
            Preference pv = new PreferenceCategory(activity, null);
            pv.setTitle(getString(R.string.sa_cat_version) + ExternalUtil.getAppVersionName(activity));
            prefScr.addPreference(pv);

            PreferenceCategory pcat = new PreferenceCategory(activity, null);
            pcat.setTitle(R.string.scma_cat_set);
            prefScr.addPreference(pcat);

            //Set enable Internal sd
            final SwitchPreferenceCompat tgsIntSd = new SwitchPreferenceCompat(activity, null);
            // Default values only; the real checked states are set from the stored flag further
            // down.
            tgsIntSd.setDefaultValue(Boolean.TRUE);
            tgsIntSd.setTitle(R.string.scma_set1_t);
            tgsIntSd.setSummary(getString(R.string.scma_set1_s) + getPrimaryStoragePath());
    		pcat.addPreference(tgsIntSd);

            //Set enable External sd
            final SwitchPreferenceCompat tgsExtSd = new SwitchPreferenceCompat(activity, null);
            tgsExtSd.setDefaultValue(Boolean.FALSE);
            tgsExtSd.setTitle(R.string.scma_set2_t);
            tgsExtSd.setSummary(getString(R.string.scma_set2_s) + getSavedSdPath(activity));
            pcat.addPreference(tgsExtSd);

            // From Q on, the external switch is disabled when no SD path resolves, because no path
            // editor is offered there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && TextUtils.isEmpty(getSavedSdPath(activity))) {
                tgsExtSd.setEnabled(false);
            }

            tgsIntSd.setOnPreferenceChangeListener(new SdCardToggleChangeListener(this, tgsExtSd));

            tgsExtSd.setOnPreferenceChangeListener(new SdCardSetConfirmListener(this, tgsIntSd, tgsExtSd));

            // Both switches mirror the one stored flag, so exactly one of them shows as on.
            boolean bToExt = isUsingExternalSd(activity);
            tgsIntSd.setChecked(!bToExt);
            tgsExtSd.setChecked(bToExt);

            // The path editor is offered only below Android Q.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
    		EditTextPreference etpResumeWait = new EditTextPreference(activity, null);
    		// Shows the saved path, or the storage mode default when nothing was saved. Opening the
    		// screen stores nothing and clears no caches.
    		etpResumeWait.setDefaultValue(getSavedSdPath(activity));
    		etpResumeWait.setTitle(R.string.scma_sdpath_t);
    		etpResumeWait.setSummary(R.string.scma_sdpath_s);
    		etpResumeWait.setDialogTitle(R.string.scma_sdpath_dt);
    		etpResumeWait.setDialogMessage(R.string.scma_sdpath_dm);
    		// Validation and saving are left to this listener, which also gets the external
    		// switch.
    		etpResumeWait.setOnPreferenceChangeListener(new SdCardPathChangeListener(this, tgsExtSd));
    		pcat.addPreference(etpResumeWait);
            }

    		setPreferenceScreen(prefScr);

    	}
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        // The fragment is added only on a fresh start; after recreation the FragmentManager
        // restores it, which avoids a duplicate. The Intent extras become the fragment's
        // arguments.
        if( savedInstanceState == null ){
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle extras = getIntent().getExtras();
            androidx.fragment.app.Fragment fragment = new SettingsFragment();
            fragment.setArguments(extras);

            transaction.replace(R.id.setting_main, fragment);
            transaction.commit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy");
    }

    @Override
    public final void onStop(){
        super.onStop();
        logDebug("onStop");
    }

}
