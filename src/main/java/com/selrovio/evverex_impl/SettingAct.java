/*
 * Builds the app's settings screens. The activity hosts one PreferenceFragmentCompat, and the
 * Intent extra "p0" picks which page that fragment builds in code; a few page numbers start a
 * separate settings activity and close this one. While building a page, the fragment stores some
 * of its switches and the altitude-alarm entry on the activity, so permission results and activity
 * results that arrive later can tick or relabel them. Static helpers show the autosave and A-GPS
 * update dialogs and fill the free-space line of a measurement-mode dialog. Each preference's
 * value is kept in the default SharedPreferences under the key it is given here.
 */
package com.selrovio.evverex_impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.TrackExporter;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.CheckedActionListener;
import app.evverex.ui.SignalMonitor;
import app.evverex.ui.DialogClickListener2;
import app.evverex.ui.DialogClickListener3;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GpsCache;
import app.evverex.ui.PresetClickListener;
import app.evverex.ui.SerialPair;
import app.evverex.ui.SettingsActionHandler;
import app.evverex.ui.SettingsSaveListener;
import app.evverex.ui.StoreLinkListener;
import app.evverex.ui.UiTask;
import androidx.core.content.ContextCompat;
import util.StringUtil;
import sync.KmiCheckTask;

import java.io.File;
import java.util.Locale;

/**
 * The activity has no preference layout of its own; it hosts the fragment and relays results.
 * soundPref, speechPref, signalPref and altAlarmPref are filled in by the fragment as it builds a
 * page, so each stays null until a page that creates it has been built.
 */
public class SettingAct extends AppCompatActivity {


    /**
     * Writes to logcat only while MainAct.debug is true. Otherwise the message is dropped, but
     * callers still build the string before calling.
     */
    public static void log( String msg ){
        if ( MainAct.debug ) Log.d("**evverex SettingAct", msg );
    }


    /**
     * Acts only when TrackExporter.allPermissionsGranted accepts the results, so a denial changes
     * nothing. Request 103 turns on the signal switch, which page 1 creates. Request 104 stores
     * the calendar flag and reopens the autosave dialog so its checkbox shows the new state.
     */
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if ( TrackExporter.allPermissionsGranted( grantResults )){
            if ( requestCode == 103 ){
                signalPref.setChecked (true);
            }else if ( requestCode == 104 ){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed = sp.edit();
                // The flag must be stored before the dialog is reopened. showAutosaveDialog forces
                // this key to false whenever calendar permission is missing, and it reads the key
                // to tick the calendar box.
                ed.putBoolean( "PAGCAL",true );
                ed.apply();

                showAutosaveDialog( this );
            }
        }
    }

    /**
     * The main page's entry for the altitude-alarm page. createMainScreen assigns it, and it stays
     * null on other pages, which is why updateSleepSummary checks it first.
     */
    public Preference altAlarmPref;

    /**
     * Builds and shows the autosave dialog over the given activity. The two checkboxes start from
     * stored flags, and the folder line reflects the saved document-tree URI. OK, Cancel, the
     * calendar box and the folder button are then wired to listener objects that receive the
     * dialog or checkboxes.
     */
    public static void showAutosaveDialog( final Activity act ){
        LayoutInflater fac = act.getLayoutInflater();
        View vv = fac.inflate(R.layout.autosave_option,null );
        final CheckBox ch1 = (CheckBox) vv.findViewById(R.id.autosave_exp);
        final CheckBox ch2 = (CheckBox) vv.findViewById(R.id.autosave_gcal);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
        // The export box starts from the stored export flag, which defaults to off. The folder
        // check below may still clear and disable it.
        ch1.setChecked( sp.getBoolean("PAEXPORT",false));
        {
            // Without calendar write permission the stored flag is forced off first. The checkbox
            // below therefore never shows the calendar option as on while the permission is
            // absent.
            if ( ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED ){
                //for consistent toast state
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean( "PAGCAL",false);
                ed.apply();
            }
            ch2.setChecked( sp.getBoolean("PAGCAL",false));
        }

        // Text naming the autosave destination. One of the three cases below fills it.
        String scSumm = "";
        {
            // A saved document-tree URI takes priority, and its file name is shown. Without one,
            // SDK 29 and later cannot use the plain export folder, so export is unticked, disabled
            // and saved as off, and an error text is shown instead. Older systems fall back to
            // ExternalUtil's export directory.
            Uri uri = BackupUtils.getSavedUri(act, "[SAF@AUTOSAVE]");
            if ( uri != null ){
                scSumm = BackupUtils.getFileNameFromUri(uri);
            }else if ( Build.VERSION.SDK_INT >= 29 ){
                ch1.setChecked(false);
                ch1.setEnabled(false);

                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean("PAEXPORT", false);
                ed.apply();

                scSumm = act.getString(R.string.scma_set_err);
            }else{
                scSumm = ExternalUtil.getExportDir( act );
            }
        }
        // The destination is given a trailing path separator before it is formatted into the
        // message, so a folder named Backup shows as "Backup/".
        TextView tv = (TextView) vv.findViewById(R.id.autosave_mes_exp2);
        tv.setText( act.getString(R.string.aso_mes_exp2,
                StringUtil.builder(scSumm).append(File.separator).toString()) );

        // show() returns the live dialog. It is kept so that the listeners attached afterwards can
        // act on it.
        AlertDialog.Builder bu = new AlertDialog.Builder(act);
        AlertDialog ad = bu.setIcon(android.R.drawable.ic_menu_edit)
                .setTitle(R.string.sa_autosave_t)
                .setView(vv)
                .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(act,ch1,ch2,4) )
                .setNegativeButton(R.string.dialog_cancel,new DialogClickListener2(5))
                .show();

        // This listener is attached only after the initial setChecked calls above, so restoring
        // the stored state does not fire it.
        ch2.setOnCheckedChangeListener( new CheckedActionListener(act,ad,2));

        // The folder button uses the same "[SAF@AUTOSAVE]" key that getSavedUri reads above.
        // onActivityResult saves a chosen folder under that key for request 7.
        View bt = vv.findViewById( R.id.btnFolderPick );
        BackupUtils.setupButton(act,bt,"[SAF@AUTOSAVE]",new com.google.android.gms.internal.auth.l_2(16,ad,act));
    }

    /**
     * Six alarm orders, 0 to 5. Each is the order argument addAlarmPrefs receives on exactly one
     * page: 0 on page 2, 1 on page 14, 2 on page 10, 3 on page 16, 4 on page 17 and 5 on page 1.
     */
    public static final int[] indices = new int[]{0,1,2,3,4,5};

    /** The alarm types (RecordStorage.isAlarmEnabled / isAlarmChannelEnabled) whose sound or speech a start checks. */
    public static final int[] NOTIFY_TYPES = indices;

    /**
     * Builds the A-GPS update dialog. It has five radio buttons, labelled from one resource array
     * and matched by position to codes in another, plus two checkboxes restored from
     * RecordStorage.getResumeState. OK hands every view and the code array to
     * SettingsSaveListener, and two preset buttons reset the same views through
     * PresetClickListener.
     */
    public static void showAgpsUpdateDialog( final Activity a ){
        LayoutInflater fac = a.getLayoutInflater();
        View vv = fac.inflate(R.layout.agps_updatesetting,null);

        final CheckBox cb1 = (CheckBox) vv.findViewById(R.id.chkAgpsSet1);
        final CheckBox cb2 = (CheckBox) vv.findViewById(R.id.chkAgpsSet2);
        final RadioGroup rg = (RadioGroup) vv.findViewById(R.id.radgagpsset);
        // There are exactly five radio ids. Both string arrays need at least five entries in the
        // same order, because index i both labels rbId[i] and gives its code.
        final int[] rbId = new int[]{R.id.agpsset_1,R.id.agpsset_2,R.id.agpsset_3,R.id.agpsset_4,R.id.agpsset_5};

        final String[] agpsUpdateCd = a.getResources().getStringArray(R.array.agps_update_value);
        final String[] agpsUpdateLb = a.getResources().getStringArray(R.array.agps_update_key);
        for( int i=0; i<rbId.length; ++i ){
            ((RadioButton)vv.findViewById(rbId[i])).setText(agpsUpdateLb[i]);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        // The stored code (default "5") is parsed and turned back into a string before the lookup,
        // so a stored "05" still matches "5". A non-numeric value makes Integer.valueOf throw.
        int silSel = Integer.valueOf( sp.getString("PK_AGPSUP", "5") );

        // first and second are cast to Boolean below, so the pair returned here must hold two
        // Booleans.
        SerialPair mo = RecordStorage.getResumeState(a);

        // idx is the position of the stored code in the code array and indexes rbId directly. The
        // stored code must therefore be among the first five codes for a button to be checked.
        int idx = ExternalUtil.indexOfString( String.valueOf(silSel),agpsUpdateCd );
        rg.check( rbId[idx] );
        cb1.setChecked( (Boolean) mo.first );
        cb2.setChecked( (Boolean) mo.second );

        AlertDialog.Builder bu = new AlertDialog.Builder(a);

        bu.setIcon(R.drawable.myloc1)
                .setTitle(R.string.sa_agpsupdate_t)
                .setView(vv)

                .setPositiveButton(
                        R.string.dialog_ok, new SettingsSaveListener( agpsUpdateCd, rbId, rg, a, cb1, cb2 ))

                .setNegativeButton(
                        R.string.dialog_cancel,new DialogClickListener2(4))
                .show();

        // Both presets share the same views and code array and differ only in the last argument: 0
        // for the "not available" button, 1 for the default button.
        vv.findViewById( R.id.btnAgpsNotAvailable )
                .setOnClickListener( new PresetClickListener( cb1,cb2,rg,rbId,agpsUpdateCd, 0 ));
        vv.findViewById( R.id.btnAgpsDefault )
                .setOnClickListener( new PresetClickListener( cb1,cb2,rg,rbId,agpsUpdateCd, 1 ));

    }

    /**
     * Main menu 13 (ausx_mvno): an MVNO SIM often has no A-GPS, so this opens the A-GPS update
     * dialog, whose "not available" preset suits such a SIM.
     */
    public static void showMvnoSettings( final Activity a ){
        showAgpsUpdateDialog(a);
    }

    /** The measurement-mode dialog's free-size line, as showAvailDisk writes it. */
    public static void showFreeSize(Context ctx, View vv, boolean isBattery, long recordSize, int mmode, int ii2){
        showAvailDisk(ctx, vv, isBattery, recordSize, mmode, ii2);
    }

    /**
     * Writes one line of the measurement-mode dialog: a prefix that depends on isBattery, then an
     * hours figure derived from recordSize and the option whose radio id is ii2. mmode 0 reads
     * GpsCache.accuracyValues and mmode 1 reads GpsCache.intervalValues; any other mode returns
     * before touching the view.
     */
    public static void showAvailDisk( Context ctx, View vv , boolean isBattery, long recordSize, int mmode, int ii2 ){
        String sc = ctx.getString( isBattery? R.string.sa_mmode_1b:R.string.sa_mmode_1a );

        String sc2;
        int resId;
        if ( mmode == 0 ) {
            // The leading 0 shifts each radio id one place, so the first listed id maps to 1 and
            // ii3-1 selects accuracyValues[0]. ii2 is expected to be one of the four listed ids.
            int ii3 = ExternalUtil.indexOfInt(new int[]{0,R.id.measmode_11,R.id.measmode_12,R.id.measmode_13,R.id.measmode_14}, ii2);
            // Integer arithmetic truncates at each division. recordSize 100000 with an accuracy
            // value of 10 gives 100000*10/1000 = 1000, then 1000/36 = 27. The product is computed
            // as a long.
            long h = recordSize *  GpsCache.accuracyValues[ii3-1] /1000L / 36L;
            resId = R.id.availdisk_1;
            sc2 = StringUtil.concatBuilder(sc, " ").append(ctx.getString(R.string.sa_mmode_2a, h)).toString();
        }else if( mmode == 1 ){
            int ii3 = ExternalUtil.indexOfInt( new int[]{0,R.id.measmode_21,R.id.measmode_22,R.id.measmode_23,R.id.measmode_24,R.id.measmode_25,R.id.measmode_26}, ii2 );
            // The same shift applies to six ids. Example: recordSize 36000 with an interval value
            // of 60 gives 36000*60/60 = 36000, then /36 = 1000; the text below shows h/60, which
            // is 16.
            long h = recordSize *  GpsCache.intervalValues[ii3-1] /60L / 36L;
            resId = R.id.availdisk_2;
            sc2 = StringUtil.concatBuilder(sc, " ")
                    .append(ctx.getString(R.string.sa_mmode_2b, h / 60L)).toString();
        }else{
            // An unknown mode leaves the TextView unchanged.
            return;
        }
        TextView tvv = (TextView) vv.findViewById(resId);
        tvv.setText(sc2);
    }

    /**
     * These hold the switches from the most recent addAlarmPrefs call. onActivityResult ticks
     * soundPref once a ringtone has been picked.
     */
    public SwitchPreferenceCompat soundPref;
    public SwitchPreferenceCompat speechPref;
    /**
     * Created only on page 1. The permission result for request 103 ticks it.
     */
    public SwitchPreferenceCompat signalPref;

    /**
     * Dispatches on request code. Codes 30 to 39 are ringtone pickers, and the code minus 30 names
     * the slot. Code 6 refreshes the altitude-alarm summary, code 7 stores a folder chosen through
     * the storage access framework, and code 5 is accepted with nothing to do.
     */
    @Override public final void onActivityResult( int rc, int res, Intent sel ){
        super.onActivityResult( rc, res, sel );
        log("rc="+rc);
        // Only RESULT_OK with a non-null picked URI is stored. Cancelling, or picking silent,
        // which the picker reports as a null URI, leaves the stored sound and the switch as they
        // were.
        if ( rc >= 30 && rc < 40 ){
            if ( res == Activity.RESULT_OK ){
                int idx = rc - 30;
                Uri uri = (Uri) sel.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if ( uri != null ){
                    log(":"+uri.toString() );
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor ed = sp.edit();
                    // The key is "ALMSP2" followed by the slot number, so request 32 stores under
                    // "ALMSP22".
                    ed.putString( "ALMSP2"+idx, uri.toString() );
                    ed.apply();
                    // The switch ticked here is whichever sound switch the current page built
                    // last.
                    soundPref.setChecked(true);
                }
            }
        }else if ( rc == 5 ){
            // no action for this request
        }else if ( rc == 6 ){
            updateSleepSummary();
        }else if ( rc == 7 ){
            // The folder is stored under the same key showAutosaveDialog reads. UiTask 14 is then
            // posted to the UI thread with this activity.
            BackupUtils.saveSafUri(res,this,sel,"[SAF@AUTOSAVE]");
            runOnUiThread(new UiTask(14,this));
        }
    }

    /**
     * Appends the alarm count from RecordStorage.getAlarmCount to the sa_setuden_sp prefix: 0
     * becomes "OFF" and any other n becomes n followed by "m", so 30 gives "30m". Does nothing
     * until the main page has created altAlarmPref.
     */
    public final void updateSleepSummary(){

        if (altAlarmPref != null) {
            int ii = RecordStorage.getAlarmCount(this);
            String sc = getString(R.string.sa_setuden_sp) + (ii == 0 ? "OFF" : ii + "m");
            altAlarmPref.setSummary(sc);
        }
    }

    /**
     * True when the "armt" marker file was absent as addAlarmPrefs ran. It chooses which title the
     * alarm-test entry shows.
     */
    public boolean armFileMissing;

    /**
     * Inflates the container layout and, on a fresh start only, adds a SettingFragment. The
     * fragment's arguments are this Intent's extras, so their "p0" value picks the page.
     */
    @Override public final void onCreate( Bundle state ){
        super.onCreate( state );

        setContentView( R.layout.setting );

        // After recreation the FragmentManager restores the existing fragment itself. Adding one
        // here as well would put a second copy on top of it.
        if (state == null) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            Bundle extra = getIntent().getExtras();

            SettingFragment settingFragment = new SettingFragment();
            settingFragment.setArguments(extra);
            ft.replace(R.id.setting_main, settingFragment);
            ft.commit();
        }
    }

    @Override public final void onPause(){
        super.onPause();
        // The marker is deleted on every pause, so the next addAlarmPrefs call finds it missing
        // and shows the first test title again.
        new File(AlarmReceiver.getArmDir(this), "armt").delete();
    }

    /**
     * Builds one preference page each time it is created. onCreatePreferences reads the page
     * number from the arguments, constructs every preference in code without an XML resource, and
     * installs the screen. Entries on the main page open other page numbers through listener
     * classes that receive this fragment.
     */
    public static class SettingFragment extends androidx.preference.PreferenceFragmentCompat {

        /**
         * The host activity, cast from the preference manager's context. This fragment therefore
         * works only inside SettingAct.
         */
        public SettingAct activity;
        /**
         * Created on every page so updateSdCardSummary always has a switch to update. It is added
         * to a screen only on page 8, and only when no storage-access setup is needed.
         */
        public SwitchPreferenceCompat sdCardPref;
        /**
         * Set only on page 1. It is enabled only while the signal switch is on.
         */
        public SwitchPreferenceCompat skipSleepPref;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The context has to be the hosting SettingAct, or this cast throws
            // ClassCastException.
            activity = (SettingAct) getPreferenceManager().getContext();
            ExternalUtil.isVersionAtLeast(8120,activity,"com.selrovio.chizroid");

            int pager = 0;
            Bundle extra = getArguments();
            if( extra != null ){
                // Missing arguments and a missing "p0" both give page 0, which falls through to
                // the main screen.
                pager = extra.getInt( "p0", 0 );
            }

            sdCardPref = new SwitchPreferenceCompat(activity, null);

            PreferenceScreen topScreen;

            // Page 1 covers the start toast, first-fix alarm, finishing actions, battery recording
            // and signal recording.
            if ( pager==1 ){
                topScreen = getPreferenceManager().createPreferenceScreen(activity);
                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle(getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat1);

                PreferenceCategory funcCat = new PreferenceCategory(activity, null);
                funcCat.setTitle( R.string.sa_cat_func );
                topScreen.addPreference(funcCat);

                PreferenceCategory startedCat = new PreferenceCategory(activity, null);
                startedCat.setTitle( R.string.sa_cat_started );
                topScreen.addPreference(startedCat);

                SwitchPreferenceCompat toastPref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( toastPref,
                        "PSST",
                        R.string.sa_show_startingtoast_t,
                        R.string.sa_show_startingtoast_s
                );
                // Defaults such as this one apply only while the key has no stored value.
                toastPref.setDefaultValue(Boolean.TRUE);
                startedCat.addPreference(toastPref);

                PreferenceCategory firstFixCat = new PreferenceCategory(activity, null);
                firstFixCat.setTitle( R.string.sa_cat_firstfix );
                topScreen.addPreference(firstFixCat);
                // Order 5 is the only order whose sound, speech, vibration and test entries
                // addAlarmPrefs enables. It also skips the limit, speak-count and shake settings.
                addAlarmPrefs(topScreen,firstFixCat,5);

                PreferenceCategory finishedCat = new PreferenceCategory(activity, null);
                finishedCat.setTitle( R.string.sa_cat_finished );
                topScreen.addPreference(finishedCat);

                SwitchPreferenceCompat cleanPref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( cleanPref,
                        "PACLEAN",
                        R.string.sa_autocleaning_t,
                        R.string.sa_autocleaning_s
                );
                cleanPref.setDefaultValue(Boolean.TRUE);
                finishedCat.addPreference(cleanPref);

                Preference autosavePref = new Preference(activity, null);
                autosavePref.setTitle( R.string.sa_autosave_t );
                autosavePref.setSummary( R.string.sa_autosave_s );
                // The autosave entry has no stored value of its own. Clicking it goes through
                // OpenAutosaveListener with this fragment.
                autosavePref.setOnPreferenceClickListener(new OpenAutosaveListener(this));
                finishedCat.addPreference(autosavePref);

                PreferenceCategory otherCat = new PreferenceCategory(activity, null);
                otherCat.setTitle( R.string.sa_cat_otherfunctions );
                topScreen.addPreference(otherCat);

                SwitchPreferenceCompat batteryPref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( batteryPref,
                        "PBATTERY3",
                        R.string.sa_rec_battery_t,
                        R.string.sa_rec_battery_s
                );
                batteryPref.setDefaultValue(Boolean.FALSE);
                batteryPref.setOnPreferenceChangeListener(new ResetFieldChangeListener(this));
                otherCat.addPreference(batteryPref);
                // The switch is disabled and set off right after being added, so false is written
                // under its key each time this page opens.
                batteryPref.setEnabled(false);
                batteryPref.setChecked(false);

                boolean sdk24 = Build.VERSION.SDK_INT >= 24;
                boolean isAsus = SignalMonitor.isAsus();
                // Without READ_PHONE_STATE, both the stored flag and RecordStorage's cached copy
                // are cleared before the switch is created. The switch then reads false, and code
                // that reads the cache sees the same state.
                if ( ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED ){
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    ed.putBoolean("PSIGNAL", false);
                    ed.apply();
                    RecordStorage.cachedSignalEnabled = Boolean.FALSE;
                }

                // Stored on the activity so that the permission result for request 103 can tick
                // this exact switch later.
                activity.signalPref = new SwitchPreferenceCompat(activity, null);
                SwitchPreferenceCompat signalPref = activity.signalPref;
                StringUtil.setupSwitchPreference( signalPref,
                        "PSIGNAL",
                        R.string.sa_rec_signal_t,
                        R.string.sa_rec_signal_s
                );
                signalPref.setDefaultValue(Boolean.FALSE);
                // With an OnPreferenceChangeListener, the new value is stored only if the listener
                // returns true.
                signalPref.setOnPreferenceChangeListener(new PhoneStatePermissionChangeListener(this));
                otherCat.addPreference(signalPref);

                skipSleepPref = new SwitchPreferenceCompat(activity, null);
                skipSleepPref.setKey("PSIGNALSLE2");
                skipSleepPref.setTitle(R.string.sa_recsignal_skipsleep_t);

                String summary;
                // The first matching case wins. Battery optimization not being ignored on SDK 24+
                // is checked before the two device-specific texts, and the generic text is the
                // fallback.
                if (sdk24 && !SignalMonitor.isIgnoringBatteryOptimizations(activity)) {
                    summary = getString( R.string.sa_recsignal_skipsleep_s4 );
                } else if ( isAsus ) {
                    summary = getString( R.string.sa_recsignal_skipsleep_s3, "ASUS" );
                }else if ( sdk24 && SignalMonitor.isHuawei() ) {
                    summary = getString( R.string.sa_recsignal_skipsleep_s3, "HUAWEI" );
                }else{
                    summary = getString( R.string.sa_recsignal_skipsleep_s );
                }

                skipSleepPref.setSummary(summary);
                // The default is the negation of SignalMonitor.needsSignalWorkaround. Like other
                // defaults, it applies only while nothing is stored under the key.
                skipSleepPref.setDefaultValue(! SignalMonitor.needsSignalWorkaround(activity));
                // The listener receives the chosen summary along with this fragment.
                skipSleepPref.setOnPreferenceChangeListener(new SkipSleepPreferenceListener(this,summary));
                otherCat.addPreference(skipSleepPref);
                // Read after addPreference, so isChecked reflects the stored signal value. The
                // skip-sleep switch stays greyed out while signal recording is off.
                skipSleepPref.setEnabled(activity.signalPref.isChecked());
            }else if( pager == 2 ){
                // Page 2 is the arrival alarm. Every entry on it, including those addAlarmPrefs
                // adds for order 0, is added disabled.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);
                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle(getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat1);

                final PreferenceCategory cat2 = new PreferenceCategory(activity, null);
                cat2.setTitle( R.string.sa_cat_arm );
                topScreen.addPreference(cat2);

                Preference pp = new Preference(activity, null);
                pp.setTitle( R.string.sa_arm_list_t );
                pp.setSummary( R.string.sa_arm_list_s );
                pp.setOnPreferenceClickListener(new OpenChizroidClickListener(this));
                pp.setEnabled(false);
                cat2.addPreference(pp);

                final SwitchPreferenceCompat lp2 = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( lp2,
                        "ALMPN",
                        R.string.aahx_permanent,
                        R.string.aahx_permanent_s
                );
                lp2.setDefaultValue(Boolean.TRUE);
                lp2.setOnPreferenceChangeListener(new AcceptAnyChangeListener());
                cat2.addPreference(lp2);
                lp2.setEnabled(false);

                // The radius choices serve as both labels and stored values, so the stored string
                // is the number itself, "30" by default.
                final String[] radCds = new String[]{"15","30","50","100","200","250","500","750","1000","2000"};

                final ListPreference lp3 = new ListPreference(activity, null);
                StringUtil.setupListPreference( lp3,
                        "ALMR",
                        R.string.sa_arm_rad_t,
                        R.string.sa_arm_rad_s,
                        R.string.sa_arm_rad_t
                );
                lp3.setEntries(radCds);
                lp3.setEntryValues(radCds);
                lp3.setDefaultValue("30");
                lp3.setOnPreferenceChangeListener(new AcceptAnyChangeListener2());
                lp3.setEnabled(false);
                cat2.addPreference(lp3);

                addAlarmPrefs(topScreen,cat2,0);
            }else if( pager == 3 ){
                // Page 3 holds GPS, A-GPS, file cleanup, sharing, device-specific and language
                // options.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);
                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle(getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat1);

                PreferenceCategory cat2 = new PreferenceCategory(activity, null);
                cat2.setTitle( R.string.sa_cat_gps );
                topScreen.addPreference(cat2);

                SwitchPreferenceCompat lp9b = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( lp9b,
                        "UFLOC",
                        R.string.sa_fusedlocation_t,
                        R.string.sa_fusedlocation_s
                );
                int sdk = Build.VERSION.SDK_INT;
                // Fused location defaults to on for SDK 19 and later.
                lp9b.setDefaultValue(sdk>=19);
                lp9b.setOnPreferenceChangeListener(new FusedLocationToggleChangeListener( this, lp9b ));
                lp9b.setEnabled(true);
                cat2.addPreference(lp9b);

                final SwitchPreferenceCompat lp5 = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( lp5,
                        "GFON",
                        R.string.sa_datafilter_t,
                        R.string.sa_datafilter_s
                );
                lp5.setDefaultValue(Boolean.TRUE);
                cat2.addPreference(lp5);

                // The two GPS keep-alive fields are added only when RecordStorage.getStorageMode
                // is not 2.
                if ( RecordStorage.getStorageMode(activity) != 2 ) {
                    final EditTextPreference lp10 = new EditTextPreference(activity, null);
                    lp10.setOnBindEditTextListener(new androidx.preference.c(8));
                    lp10.setKey("GKIKMF");
                    // EditTextPreference keeps its value as text, so this default is stored as the
                    // string "20".
                    lp10.setDefaultValue("20");
                    lp10.setTitle(R.string.sa_gpskeep_init_t);
                    lp10.setSummary(R.string.sa_gpskeep_init_s);
                    lp10.setDialogTitle(R.string.sa_gpskeep_init_t);
                    lp10.setDialogMessage(R.string.sa_gpskeep_init_dm);
                    cat2.addPreference(lp10);

                    final EditTextPreference lp10b = new EditTextPreference(activity, null);
                    lp10b.setOnBindEditTextListener(new androidx.preference.c(8));
                    lp10b.setKey("GKHKMF");
                    lp10b.setDefaultValue("2");
                    lp10b.setTitle(R.string.sa_gpskeep_hour_t);
                    lp10b.setSummary(R.string.sa_gpskeep_hour_s);
                    lp10b.setDialogTitle(R.string.sa_gpskeep_hour_t);
                    lp10b.setDialogMessage(R.string.sa_gpskeep_hour_dm);
                    cat2.addPreference(lp10b);
                }

                {
                    final EditTextPreference lp6 = new EditTextPreference(activity, null);
                    lp6.setOnBindEditTextListener(new androidx.preference.c(8));
                    lp6.setKey("GKAAE");
                    lp6.setDefaultValue("30");
                    lp6.setTitle(R.string.sa_gps_erroralt_t);
                    lp6.setSummary(R.string.sa_gps_erroralt_s);
                    lp6.setDialogTitle(R.string.sa_gps_erroralt_t);
                    lp6.setDialogMessage(R.string.sa_gps_erroralt_s);
                    // Changes go through ClearSettingListener. The field itself keeps "30" as its
                    // default text.
                    lp6.setOnPreferenceChangeListener(new ClearSettingListener());
                    cat2.addPreference(lp6);
                }

                {
                    SwitchPreferenceCompat lp9 = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp9,
                            "PGEOID",
                            R.string.sa_geoidadj_t,
                            R.string.sa_geoidadj_s
                    );
                    lp9.setDefaultValue(Boolean.TRUE);
                    lp9.setOnPreferenceChangeListener(new LoggingBlockListener(this));
                    cat2.addPreference(lp9);
                }

                {
                    SwitchPreferenceCompat lp9 = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp9,
                            "GEWL",
                            R.string.sa_enablewakelock_t,
                            R.string.sa_enablewakelock_s
                    );
                    lp9.setDefaultValue(Boolean.FALSE);
                    cat2.addPreference(lp9);
                }

                {
                    SwitchPreferenceCompat lp9 = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp9,
                            "ENLOC",
                            R.string.sa_networklocation_t,
                            R.string.sa_networklocation_s
                    );
                    lp9.setDefaultValue(Boolean.FALSE);
                    lp9.setOnPreferenceChangeListener(new NetworkLocationPrefListener(this, lp9));
                    cat2.addPreference(lp9);
                }

                {
                    final PreferenceCategory cat = new PreferenceCategory(activity, null);
                    cat.setTitle( R.string.sa_cat_agps);
                    topScreen.addPreference(cat);

                    final Preference pp = new Preference(activity, null);
                    pp.setTitle( R.string.sa_agpsupdate_t);
                    pp.setSummary( R.string.sa_agpsupdate_s);
                    // This entry has no stored value; ActionPrefClickListener handles the click.
                    pp.setOnPreferenceClickListener(new ActionPrefClickListener(this));
                    cat.addPreference(pp);

                    SwitchPreferenceCompat lp9 = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp9,
                            "AGAR",
                            R.string.sa_agps_autorecovery_t,
                            R.string.sa_agps_autorecovery_s
                    );
                    lp9.setDefaultValue(Boolean.TRUE);
                    cat.addPreference(lp9);
                }

                {
                    final PreferenceCategory cat = new PreferenceCategory(activity, null);
                    cat.setTitle( R.string.sa_cat_file );
                    topScreen.addPreference(cat);

                    SwitchPreferenceCompat lp9 = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp9,
                            "PAGARBAGE",
                            R.string.sa_autogarbage_t,
                            R.string.sa_autogarbage_s
                    );
                    lp9.setDefaultValue(Boolean.FALSE);
                    cat.addPreference(lp9);

                    Preference lp8 = new Preference(activity, null);
                    lp8.setTitle( R.string.sa_garbagedel_t );
                    lp8.setSummary( R.string.sa_garbagedel_s );
                    lp8.setOnPreferenceClickListener(new SetFlagClickListener(this));
                    cat.addPreference(lp8);

                    Preference lp8b = new Preference(activity, null);
                    lp8b.setTitle(R.string.sa_clearcache_t);
                    lp8b.setSummary(R.string.sa_clearcache_s);
                    // The listener also receives the entry itself.
                    lp8b.setOnPreferenceClickListener(new TrimStartClickListener(this,lp8b));
                    cat.addPreference(lp8b);
                }

                // The sharing category is added only on SDK 23 and later.
                if ( sdk >= 23 ) {
                    PreferenceCategory cat = new PreferenceCategory(activity, null);
                    cat.setTitle( R.string.eu_exp_btn2 );
                    topScreen.addPreference(cat);

                    SwitchPreferenceCompat lp11 = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp11,
                            "PDDS",
                            R.string.sa_disable_directshare_t,
                            R.string.sa_disable_directshare_s
                    );
                    lp11.setDefaultValue(Boolean.FALSE);
                    cat.addPreference(lp11);
                }

                // This category is added only when SignalMonitor's device check passes on SDK 24
                // or later.
                if ( SignalMonitor.isHuawei()  && sdk >= 24 ) {
                    PreferenceCategory cat = new PreferenceCategory(activity, null);
                    cat.setTitle( R.string.sa_cat_etc );
                    topScreen.addPreference(cat);

                    Preference pp = new Preference(activity, null);
                    pp.setTitle(R.string.su_hw80_dt );
                    pp.setOnPreferenceClickListener(new Hw80Listener(this));
                    cat.addPreference(pp);
                }

                {
                    PreferenceCategory cat = new PreferenceCategory(activity, null);
                    cat.setTitle( R.string.sa_cat_lang );
                    topScreen.addPreference(cat);

                    SwitchPreferenceCompat lp12 = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp12,
                            "FENG",
                            R.string.sa_fixenglish_t,
                            R.string.sa_fixenglish_s
                    );
                    lp12.setDefaultValue(Boolean.FALSE);
                    cat.addPreference(lp12);
                }

            }else if( pager == 4 ){
                // Page 4 is the companion-app options. All three switches are added disabled, so
                // they only display their stored values.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);

                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat1);

                PreferenceCategory cat2 = new PreferenceCategory(activity, null);
                cat2.setTitle( R.string.sa_cat_gold );
                topScreen.addPreference(cat2);

                SwitchPreferenceCompat pp = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( pp,
                        "PK_AUTOSTART_CHIZROID",
                        R.string.sa_autostart_chiz_t,
                        R.string.sa_autostart_chiz_s
                );
                pp.setDefaultValue(Boolean.FALSE);
                cat2.addPreference(pp);
                pp.setEnabled(false);

                SwitchPreferenceCompat pp3 = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( pp3,
                        "PK_SLEEP_OFF",
                        R.string.sa_gold_sleepoff_t,
                        R.string.sa_gold_sleepoff_s
                );
                pp3.setDefaultValue(Boolean.FALSE);
                pp3.setOnPreferenceChangeListener(new ChizroidCheckChangeListener(this));
                cat2.addPreference(pp3);
                pp3.setEnabled(false);

                SwitchPreferenceCompat pp2 = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( pp2,
                        "PK_CHIZROID_ALWAYS_BKLAST",
                        R.string.sa_chiz_bklast_t,
                        R.string.sa_chiz_bklast_s
                );
                pp2.setDefaultValue(Boolean.FALSE);
                cat2.addPreference(pp2);
                pp2.setEnabled(false);

            }else if( pager == 6 ){
                // Pages 6, 11 and 12 are separate activities. The fragment starts the target,
                // finishes the host and returns before any screen is set.
                Intent intent = new Intent(activity, KukanSettingAct.class);
                startActivity(intent);
                activity.finish();
                return;
            }else if( pager == 11 ){
                Intent intent = new Intent(activity, CalendarSettingAct.class);
                startActivity(intent);
                activity.finish();
                return;
            }else if( pager == 12 ){
                Intent intent = new Intent(activity, ChartSettingAct.class);
                startActivity(intent);
                activity.finish();
                return;
            }else if( pager == 7 ){
                // Page 7 covers main-screen options and mapping of hardware keys to commands.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);

                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat1);

                PreferenceCategory cat2 = new PreferenceCategory(activity, null);
                cat2.setTitle( R.string.sa_cat_mainact );
                topScreen.addPreference(cat2);

                SwitchPreferenceCompat lp16 = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( lp16,
                        "PKMOHAND",
                        R.string.sa_main_onehand_t,
                        R.string.sa_main_onehand_s
                );
                lp16.setDefaultValue(Boolean.FALSE);
                cat2.addPreference(lp16);

                final SwitchPreferenceCompat lp17 = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( lp17,
                        "PKMAOPEN",
                        R.string.sa_main_alarmopend_t,
                        R.string.sa_main_alarmopend_s
                );
                lp17.setDefaultValue(Boolean.FALSE);
                cat2.addPreference(lp17);
                lp17.setEnabled(false);

                PreferenceCategory cat3 = new PreferenceCategory(activity, null);
                cat3.setTitle( R.string.sa_cat_hardkey );
                topScreen.addPreference(cat3);

                // Labels and codes pair by position: code "0" is the no-action label, "2" the
                // second label and "16" the third. Each key list stores the code string.
                String[] menuLbs = new String[]{
                        activity.getString(R.string.menu_no_assign),
                        activity.getString(R.string.menu_show_latest_chizroid),
                        activity.getString(R.string.mx_menu)
                };
                String[] menuCds = new String[]{
                        String.valueOf(0),
                        String.valueOf(2),
                        String.valueOf(16)
                };

                ListPreference lp18 = new ListPreference(activity, null);
                // The volume-key preferences use the first element of RecordStorage's volume key
                // arrays as their keys.
                StringUtil.setupListPreference( lp18,
                        RecordStorage.volUpCommandKeys[0],
                        R.string.sa_vol_up_cmd_t,
                        R.string.sa_vol_up_cmd_s,
                        R.string.sa_vol_up_cmd_t
                );
                lp18.setEntries(menuLbs);
                lp18.setEntryValues(menuCds);
                // The volume keys default to code 16, while the search and camera keys default to
                // code 2.
                lp18.setDefaultValue(String.valueOf(16));
                cat3.addPreference(lp18);

                ListPreference lp19 = new ListPreference(activity, null);
                StringUtil.setupListPreference( lp19,
                        RecordStorage.volDownCommandKeys[0],
                        R.string.sa_vol_down_cmd_t,
                        R.string.sa_vol_down_cmd_s,
                        R.string.sa_vol_down_cmd_t
                );
                lp19.setEntries(menuLbs);
                lp19.setEntryValues(menuCds);
                lp19.setDefaultValue(String.valueOf(16));
                cat3.addPreference(lp19);

                final ListPreference lp19b = new ListPreference(activity, null);
                StringUtil.setupListPreference( lp19b,
                        "PK_SEARCH_BTN_COMMAND",
                        R.string.sa_search_btn_cmd_t,
                        R.string.sa_search_btn_cmd_s,
                        R.string.sa_search_btn_cmd_t
                );
                lp19b.setEntries(menuLbs);
                lp19b.setEntryValues(menuCds);
                lp19b.setDefaultValue(String.valueOf(2));
                cat3.addPreference(lp19b);

                final ListPreference lp19c = new ListPreference(activity, null);
                StringUtil.setupListPreference( lp19c,
                        "PK_CAMERA_BTN_COMMAND",
                        R.string.sa_camera_btn_cmd_t,
                        R.string.sa_camera_btn_cmd_s,
                        R.string.sa_camera_btn_cmd_t
                );
                lp19c.setEntries(menuLbs);
                lp19c.setEntryValues(menuCds);
                lp19c.setDefaultValue(String.valueOf(2));
                cat3.addPreference(lp19c);
            }else if( pager == 8 ){
                // Page 8 sets the storage location. needsSafSetup chooses between a switch tied to
                // a saved storage-access path and the plain card switch with its management entry.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);

                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat1);

                PreferenceCategory cat2 = new PreferenceCategory(activity, null);
                cat2.setTitle( R.string.sa_cat_save );
                topScreen.addPreference(cat2);

                boolean needSaf = SdCardManageAct.needsSafSetup(this.activity);
                String path = SdCardManageAct.getSavedSdPath(this.activity);
                boolean goodPath = !TextUtils.isEmpty(path);

                if (needSaf) {
                    SwitchPreferenceCompat lp23 = new SwitchPreferenceCompat(activity, null);
                    // The switch is enabled only when a path has been saved; without one it is
                    // also set off.
                    lp23.setEnabled(goodPath);
                    if (!goodPath) lp23.setChecked(false);
                    // Both branches use this same key, so the setting keeps its value whichever
                    // form of the switch is shown.
                    lp23.setKey("PK_YAHOOCACHE_USE_SD");
                    lp23.setTitle(R.string.sa_saveq_usesd_t);

                    {
                        String sc2 = getString(R.string.scma_set2_s);
                        String scd = SdCardManageAct.getSavedSdPath(this.activity);
                        // When a path is saved, the summary shows it joined to the app's relative
                        // data path by a separator, so path P and relative path R show as P/R.
                        if (!TextUtils.isEmpty(scd)) {
                            StringBuilder sb3 = StringUtil.builder(scd);
                            sb3.append(File.separator);
                            String appRel = SdCardManageAct.getAppDataRelPath(this.activity);
                            sb3.append(appRel);
                            scd = sb3.toString();
                        }
                        sc2 += scd;
                        lp23.setSummary(sc2);
                    }

                    lp23.setDefaultValue(Boolean.FALSE);
                    // The listener receives the path read when the page was built.
                    lp23.setOnPreferenceChangeListener(new SdCardToggleChangeListener2(this, path));
                    cat2.addPreference(lp23);
                }

                if (!needSaf) {
                    sdCardPref.setKey("PK_YAHOOCACHE_USE_SD");
                    sdCardPref.setTitle( R.string.sa_sdcard_t);

                    // The summary shows the directory when the stored flag is on and a default
                    // text otherwise.
                    updateSdCardSummary(RecordStorage.isYahooCacheOnSd(activity));
                    sdCardPref.setDefaultValue(Boolean.FALSE);
                    sdCardPref.setOnPreferenceChangeListener(new StorageEnableChangeListener(this));
                    cat2.addPreference(sdCardPref);
                }

                if (!needSaf) {
                    final Preference lp8 = new Preference(activity, null);
                    lp8.setTitle( R.string.sa_sdcardman_t );
                    lp8.setSummary( R.string.sa_sdcardman_s );
                    lp8.setOnPreferenceClickListener(new OpenSdCardManageClickListener(this));
                    cat2.addPreference(lp8);
                }

                // The copy tool entry appears only when SDK_INT is exactly 19.
                if( Build.VERSION.SDK_INT == 19){
                    final Preference lp8 = new Preference(activity, null);
                    lp8.setTitle( R.string.scka_appname );
                    lp8.setSummary( R.string.sa_sdcopykitkat_s);
                    lp8.setOnPreferenceClickListener(new OpenSdCopyClickListener(this));
                    cat2.addPreference(lp8);
                }

            }else if( pager == 9 ){
                // Page 9 holds options for an external helper app. isFlashOk decides whether each
                // entry is enabled, and the last switch also depends on queryYesNoFlag.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);

                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat1);

                boolean isFlashOk = ExternalUtil.isFlashVersionOk(activity);

                PreferenceCategory cat2 = new PreferenceCategory(activity, null);
                cat2.setTitle( R.string.sa_cat_ytf );
                topScreen.addPreference(cat2);

                SwitchPreferenceCompat lp23 = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( lp23,
                        "PATWET",
                        R.string.sa_ytf_1t,
                        R.string.sa_ytf_1s
                );
                lp23.setDefaultValue(Boolean.FALSE);
                cat2.addPreference(lp23);

                // When the version check fails, the switch is disabled and set off before its
                // listener is attached.
                if ( ! isFlashOk ) {
                    //disable both
                    lp23.setEnabled(false); lp23.setChecked(false);
                }
                lp23.setOnPreferenceChangeListener(new SnsToggleChangeListener(this));

                {
                    Preference pp = new Preference(activity, null);
                    pp.setTitle( R.string.sa_ytf_2t);
                    pp.setSummary( R.string.sa_ytf_2s);
                    pp.setOnPreferenceClickListener(new LaunchYtflashOi2Listener(this));
                    cat2.addPreference(pp);
                    pp.setEnabled(isFlashOk);
                }

                {
                    Preference pp = new Preference(activity, null);
                    pp.setTitle( R.string.sa_ytf_3t);
                    pp.setSummary( R.string.sa_ytf_3s);
                    pp.setOnPreferenceClickListener(new LaunchYtflashOi3Listener(this));
                    cat2.addPreference(pp);
                    pp.setEnabled(isFlashOk);
                }

                {
                    SwitchPreferenceCompat lp23c = new SwitchPreferenceCompat(activity, null);
                    StringUtil.setupSwitchPreference( lp23c,
                            "PUREAL",
                            R.string.sa_ytf_4t ,
                            R.string.sa_ytf_4s
                    );
                    lp23c.setDefaultValue(Boolean.FALSE);
                    cat2.addPreference(lp23c);

                    // The switch is disabled and set off when the version check fails or when
                    // queryYesNoFlag returns false. A null answer leaves it as stored.
                    if ( isFlashOk ) {
                        Boolean flagCk = ExternalUtil.queryYesNoFlag(activity);
                        if ( flagCk != null && !flagCk) {
                            lp23c.setEnabled(false); lp23c.setChecked(false);
                        }
                    }else{
                        lp23c.setEnabled(false); lp23c.setChecked(false);
                    }
                }

                {
                    Preference pp = new Preference(activity, null);
                    pp.setTitle( R.string.sa_ytf_5t);
                    pp.setSummary( R.string.sa_ytf_5s);
                    pp.setOnPreferenceClickListener(new OpenHelperClickListener(this));
                    cat2.addPreference(pp);
                    pp.setEnabled(isFlashOk);
                }

            }else if (pager == 10) {
                // Page 10 holds abnormal-condition alarms. Each is a switch plus a numeric
                // threshold stored under the switch key with "V" appended.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);

                PreferenceCategory cat0 = new PreferenceCategory(activity, null);
                cat0.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat0);

                final String FLAG_NAME = "ABAL_1";
                final String FLAG_NAME2 = "ABAL_2";
                final String FLAG_NAME3 = "ABAL_3";

                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle( R.string.sa_cat_abnormalalarm2 );
                topScreen.addPreference(cat1);

                // ABAL_3 is written false every time this page opens, before its switch is
                // created, so that switch always starts off.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(FLAG_NAME3, false).apply();

                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( pref,
                        FLAG_NAME3,
                        R.string.sa_ablongtime_t,
                        R.string.sa_ablongtime_s
                );
                pref.setDefaultValue(Boolean.FALSE);
                pref.setOnPreferenceChangeListener(new AcceptBooleanChangeListener());
                cat1.addPreference(pref);
                pref.setEnabled(false);

                EditTextPreference edtpref = new EditTextPreference(activity, null);
                edtpref.setOnBindEditTextListener(new androidx.preference.c(8));
                // The key becomes "ABAL_3V" with default "24". The other two follow the same
                // pattern: "ABAL_1V" with "1000" and "ABAL_2V" with "10".
                edtpref.setKey(FLAG_NAME3 + "V");
                edtpref.setDefaultValue("24");
                edtpref.setTitle(R.string.sa_ablongtime_dt);
                edtpref.setSummary(R.string.sa_ablongtime_dm);
                edtpref.setDialogTitle(R.string.sa_ablongtime_dt);
                edtpref.setDialogMessage(R.string.sa_ablongtime_dm);
                edtpref.setOnPreferenceChangeListener(new AcceptAnyChangeListener3());
                cat1.addPreference(edtpref); edtpref.setEnabled(false);

                pref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( pref,
                        FLAG_NAME,
                        R.string.sa_abalarm_t ,
                        R.string.sa_abalarm_s
                );
                pref.setDefaultValue(Boolean.FALSE);
                pref.setOnPreferenceChangeListener(new StoreFlagChangeListener());
                cat1.addPreference(pref); pref.setEnabled(false);

                edtpref = new EditTextPreference(activity, null);
                edtpref.setOnBindEditTextListener(new androidx.preference.c(8));
                edtpref.setKey(FLAG_NAME + "V");
                edtpref.setDefaultValue("1000");
                edtpref.setTitle(R.string.sa_abalarm_dt);
                edtpref.setSummary(R.string.sa_abalarm_ds);
                edtpref.setDialogTitle(R.string.sa_abalarm_dt);
                edtpref.setDialogMessage(R.string.sa_abalarm_dm);
                cat1.addPreference(edtpref); edtpref.setEnabled(false);

                pref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference( pref,
                        FLAG_NAME2,
                        R.string.sa_gpsnodata_t ,
                        R.string.sa_gpsnodata_s
                );
                pref.setDefaultValue(Boolean.FALSE);
                pref.setOnPreferenceChangeListener(new AcceptBooleanChangeListener2());
                cat1.addPreference(pref); pref.setEnabled(false);

                edtpref = new EditTextPreference(activity, null);
                edtpref.setOnBindEditTextListener(new androidx.preference.c(8));
                edtpref.setKey(FLAG_NAME2 + "V");
                edtpref.setDefaultValue("10");
                edtpref.setTitle(R.string.sa_gpsnodata_dt);
                edtpref.setSummary(R.string.sa_gpsnodata_ds);
                edtpref.setDialogTitle(R.string.sa_gpsnodata_dt);
                edtpref.setDialogMessage(R.string.sa_gpsnodata_dm);
                cat1.addPreference(edtpref); edtpref.setEnabled(false);

                // The shared alarm controls here use order 2, and all of them are disabled.
                addAlarmPrefs(topScreen,cat1,2);
            }else if ( pager == 13 ) {
                // Page 13 holds restore behaviour. The RMERGE switch defaults to true.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);

                PreferenceCategory cat0 = new PreferenceCategory(activity, null);
                cat0.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat0);

                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle( R.string.fu_gdexport1_dt );
                topScreen.addPreference(cat1);

                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference(pref,
                        "RMERGE",
                        R.string.sa_restoremerge_t,
                        R.string.sa_restoremerge_s
                );
                pref.setDefaultValue(Boolean.TRUE);
                cat1.addPreference(pref);
            } else if ( pager == 14 ){
                // Page 14 holds the route alarm. Every entry is added disabled, and the shared
                // alarm controls use order 1.
                topScreen = getPreferenceManager().createPreferenceScreen(this.activity);

                PreferenceCategory cat0 = new PreferenceCategory(this.activity, null);
                cat0.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( this.activity ));
                topScreen.addPreference(cat0);

                PreferenceCategory cat1 = new PreferenceCategory(this.activity, null);
                cat1.setTitle( R.string.sa_cat_alarm_route );
                topScreen.addPreference(cat1);

                Preference bt = new Preference(this.activity, null);
                bt.setTitle(R.string.sa_arm_routelist_t);
                bt.setSummary(R.string.sa_arm_routelist_s);
                // The route list entry has its click listener wired even though it is added
                // disabled.
                bt.setOnPreferenceClickListener(new ShowRouteListClickListener(this));
                bt.setEnabled(false);
                cat1.addPreference(bt);

                EditTextPreference lp10 = new EditTextPreference(this.activity, null);
                lp10.setOnBindEditTextListener(new androidx.preference.c(8));
                lp10.setKey("ALMRDM");
                lp10.setDefaultValue("50");
                lp10.setTitle(R.string.sa_arm_routemeter_t);
                lp10.setSummary(R.string.sa_arm_routemeter_s);
                lp10.setDialogTitle(R.string.sa_arm_routemeter_t);
                lp10.setOnPreferenceChangeListener(new AcceptAnyChangeListener4());
                cat1.addPreference(lp10); lp10.setEnabled(false);

                SwitchPreferenceCompat pp = new SwitchPreferenceCompat(this.activity, null);
                StringUtil.setupSwitchPreference(pp,
                        "ALMRCD",
                        R.string.sa_arm_routecheckdirection_t,
                        R.string.sa_arm_routecheckdirection_s
                );
                pp.setDefaultValue(Boolean.FALSE);
                pp.setOnPreferenceChangeListener(new StoreBooleanChangeListener());
                cat1.addPreference(pp);
                pp.setEnabled(false);

                Preference lp11 = new Preference(this.activity, null);
                lp11.setTitle(R.string.sa_arm_resetroute_t);
                lp11.setSummary(R.string.sa_arm_resetroute_s);
                lp11.setOnPreferenceClickListener(new ArmResetClickListener(this,lp11));
                lp11.setEnabled(false);
                cat1.addPreference(lp11);

                lp10 = new EditTextPreference(this.activity, null);
                lp10.setOnBindEditTextListener(new androidx.preference.c(8));
                lp10.setKey("ALMRRS");
                lp10.setDefaultValue("60");
                lp10.setTitle(R.string.sa_arm_routerestart_t);
                lp10.setSummary(R.string.sa_arm_routerestart_s);
                lp10.setDialogTitle(R.string.sa_arm_routerestart_t);
                lp10.setOnPreferenceChangeListener(new PrefAlwaysAcceptListener());
                lp10.setEnabled(false);
                cat1.addPreference(lp10);

                addAlarmPrefs(topScreen,cat1,1);
            }else if (pager == 16) {
                // Page 16 is the altitude alarm. The label "OFF" stores "0", and every other label
                // stores its own number.
                topScreen = getPreferenceManager().createPreferenceScreen(activity);

                PreferenceCategory cat0 = new PreferenceCategory(activity, null);
                cat0.setTitle( getString( R.string.sa_cat_version)+ ExternalUtil.getAppVersionName( activity ));
                topScreen.addPreference(cat0);

                PreferenceCategory cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle( R.string.sa_cat_alarm_alt );
                topScreen.addPreference(cat1);

                {
                    String[] labels = new String[]{"OFF","1","10","20","30","40","50","100","200","500"};
                    String[] values = new String[]{"0","1","10","20","30","40","50","100","200","500"};

                    ListPreference lp13 = new ListPreference(this.activity, null);
                    StringUtil.setupListPreference( lp13,
                            "ALMASM",
                            R.string.sa_arm_altmeter_t,
                            R.string.sa_arm_altmeter_s,
                            R.string.sa_arm_altmeter_t
                    );
                    lp13.setEntries(labels);
                    lp13.setEntryValues(values);
                    lp13.setDefaultValue("0");
                    lp13.setEnabled(false);
                    // The list is added disabled with ResetRoutePrefListener attached.
                    lp13.setOnPreferenceChangeListener(new ResetRoutePrefListener());
                    cat1.addPreference(lp13);
                }

                // The shared alarm controls here use order 3.
                addAlarmPrefs(topScreen,cat1,3);

            }else if ( pager == 17 ){
                // Page 17 (battery alarm) and page 15 (extension links) are built by helper
                // methods. Any other number, including 0, shows the main screen.
                topScreen = createAlarmBatteryScreen();
            }else if( pager == 15 ){ //gold capability
                topScreen = createExtensionScreen();
            }else{
                topScreen = createMainScreen();
            }

            // Pages that start another activity return earlier, so a built screen is always
            // installed here.
            setPreferenceScreen( topScreen );

        }

        /**
         * Builds the main page. Most entries open a sub-page, dialog or other screen through a
         * listener class, and a few switches are set inline. It also stores altAlarmPref on the
         * activity and fills that entry's summary immediately.
         */
        public final PreferenceScreen createMainScreen() {
            PreferenceScreen topScreen = getPreferenceManager().createPreferenceScreen(this.activity);

            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            // Debuggable builds get a suffix on the version line.
            cat1.setTitle(getString(R.string.sa_cat_version) + ExternalUtil.getAppVersionName(activity)
                    + (ExternalUtil.isDebuggable(activity) ? " DEBUG BUILD" : ""));
            topScreen.addPreference(cat1);

            Preference pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_cat_func);
            pp.setOnPreferenceClickListener(new OpenSettingPage1Listener(this));
            cat1.addPreference(pp);

            PreferenceCategory cat = new PreferenceCategory(activity, null);
            cat.setTitle(R.string.sa_cat_screen);
            topScreen.addPreference(cat);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_cat_mainact);
            pp.setOnPreferenceClickListener(new OpenSettingPage7Listener(this));
            cat.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_cat_kukanlist);
            pp.setOnPreferenceClickListener(new OpenSettingPage6Listener(this));
            cat.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.ca_apptitle);
            pp.setOnPreferenceClickListener(new OpenSettingPage11Listener(this));
            cat.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.csa_cat_chart);
            pp.setOnPreferenceClickListener(new OpenSettingPage12Listener(this));
            cat.addPreference(pp);

            PreferenceCategory cat5 = new PreferenceCategory(activity, null);
            cat5.setTitle(R.string.sa_cat_alarm);
            topScreen.addPreference(cat5);

            Preference bt = new Preference(activity, null);
            bt.setTitle(R.string.sa_cat_arm);
            bt.setOnPreferenceClickListener(new OpenSettingPage2Listener(this));
            cat5.addPreference(bt);

            bt = new Preference(activity, null);
            bt.setTitle(R.string.sa_cat_alarm_route);
            bt.setOnPreferenceClickListener(new OpenSettingPage14Listener(this));
            cat5.addPreference(bt);

            // Assigned before updateSleepSummary runs, because that method does nothing while the
            // field is null. onActivityResult calls it again for request 6.
            this.activity.altAlarmPref = new Preference(activity, null);
            bt = this.activity.altAlarmPref;
            bt.setTitle(R.string.sa_cat_alarm_alt);
            bt.setOnPreferenceClickListener(new OpenSettingPage16ForResultListener(this));
            this.activity.updateSleepSummary();
            cat5.addPreference(bt);

            bt = new Preference(activity, null);
            bt.setTitle(R.string.sa_cat_abnormalalarm2);
            bt.setOnPreferenceClickListener(new OpenSettingPage10Listener(this));
            cat5.addPreference(bt);

            bt = new Preference(activity, null);
            bt.setTitle(R.string.sa_cat_alarm_battery);
            bt.setOnPreferenceClickListener(new OpenSettingPage17Listener(this));
            cat5.addPreference(bt);

            {
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference(pref,
                        "PSFE",
                        R.string.sa_speech_forceenglish_t,
                        R.string.sa_speech_forceenglish_s
                );
                pref.setDefaultValue(Boolean.FALSE);
                // The speech switch defaults to off, and its changes go through
                // RecordingFlagListener.
                pref.setOnPreferenceChangeListener(new RecordingFlagListener());
                cat5.addPreference(pref);
            }

            PreferenceCategory cat2 = new PreferenceCategory(activity, null);
            cat2.setTitle(R.string.sa_cat_applink);
            topScreen.addPreference(cat2);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_cat_ytf);
            pp.setOnPreferenceClickListener(new OpenSettingsListener(this));
            cat2.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_cat_gold);
            pp.setOnPreferenceClickListener(new OpenSettingPrefClickListener(this));
            cat2.addPreference(pp);

            PreferenceCategory cat6 = new PreferenceCategory(activity, null);
            cat6.setTitle(R.string.sa_cat_notification);
            topScreen.addPreference(cat6);

            {
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference(pref,
                        "PSNOTIFY",
                        R.string.sa_shownotify_t,
                        R.string.sa_shownotify_s
                );
                pref.setDefaultValue(Boolean.TRUE);
                pref.setOnPreferenceChangeListener(new TrackFlagPrefListener());
                cat6.addPreference(pref);
            }

            {
                // Codes come from the first 12 entries of WidgetSettingAct.typeOrder, and labels
                // from R.array.widgettype at the same positions. typeOrder must therefore have at
                // least 12 entries.
                final int[] order = WidgetSettingAct.typeOrder;
                String[] cds = new String[12];
                for (int n = 0; n < 12; ++n) cds[n] = String.valueOf(order[n]);

                String[] lbs = getResources().getStringArray(R.array.widgettype);
                ListPreference lp = new ListPreference(activity, null);
                lp.setKey("PNCONT");
                lp.setTitle(R.string.sa_notificontents_t);
                int ii = RecordStorage.getPageCount(activity);
                // The summary label is found by the position of RecordStorage.getPageCount within
                // typeOrder. If typeOrder[3] equals that count, lbs[3] is shown.
                String cd = lbs[ExternalUtil.indexOfInt(order, ii)];
                lp.setSummary(getString(R.string.sa_notificontents_s, cd));
                lp.setDialogTitle(R.string.sa_notificontents_t);
                lp.setEntries(lbs);
                lp.setEntryValues(cds);
                // The default is code "0", which reaches the summary only once it has been stored.
                lp.setDefaultValue(String.valueOf(0));
                // The listener receives the list and the labels, so it has what it needs to
                // rewrite the summary when the value changes.
                lp.setOnPreferenceChangeListener(new NotifyContentsPrefListener(this, lp, lbs));
                cat6.addPreference(lp);
            }

            int sdkVer = Build.VERSION.SDK_INT;
            // The notification popup switch exists only on SDK 21 and later.
            if (sdkVer >= 21) {
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
                StringUtil.setupSwitchPreference(pref,
                        "PNPOP",
                        R.string.sa_notifypopup_t,
                        R.string.sa_notifypopup_s
                );
                pref.setDefaultValue(Boolean.FALSE);
                pref.setOnPreferenceChangeListener(new BooleanOptionChangeListener());
                cat6.addPreference(pref);
            }

            PreferenceCategory cat3 = new PreferenceCategory(activity, null);
            cat3.setTitle(R.string.sa_cat_etc);
            topScreen.addPreference(cat3);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_cat_save);
            pp.setOnPreferenceClickListener(new OpenSettingsPage8Click(this));
            cat3.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.fu_gdexport1_dt);
            pp.setOnPreferenceClickListener(new OpenSettingsPage13Click(this));
            cat3.addPreference(pp);

            // The shortcut entry is offered only on SDK 26 and later.
            if (sdkVer >= 26) {
                pp = new Preference(activity, null);
                pp.setTitle(R.string.sa_createshortcut_t);
                pp.setSummary(R.string.sa_createshortcut_s);
                pp.setOnPreferenceClickListener(new ShortcutDialogClickListener(this));
                cat3.addPreference(pp);
            }

            pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_cat_etc);
            pp.setOnPreferenceClickListener(new OpenSettingsPage3Click(this));
            cat3.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle(R.string.ksa_cat_extension);
            pp.setOnPreferenceClickListener(new OpenSettingsPage15Click(this));
            cat3.addPreference(pp);

            // The KMICO switch is added only when KmiCheckTask.isAvailable passes, and it defaults
            // to on.
            if (KmiCheckTask.isAvailable(activity)) {
                SwitchPreferenceCompat pc = new SwitchPreferenceCompat(activity, null);
                pc.setKey("KMICO");
                pc.setTitle(R.string.kmi_usesync_t);
                pc.setDefaultValue(Boolean.TRUE);
                cat3.addPreference(pc);
            }

            // Reads the language of the current configuration locale. The forum entry below is
            // added only when it is Japanese.
            String lang = activity.getResources().getConfiguration().locale.getLanguage();
            String ss = "lang=" + lang;
            if (MainAct.debug) Log.d("**evverex DeployUtil", ss);
            if (Locale.JAPANESE.getLanguage().equals(lang)) {
                pp = new Preference(activity, null);
                pp.setTitle(R.string.sa_openbbs_t);
                pp.setSummary(R.string.sa_openbbs_s);
                pp.setOnPreferenceClickListener(new OpenForumClickListener(this));
                cat3.addPreference(pp);
            }

            pp = new Preference(activity, null);
            pp.setTitle(R.string.sa_credit_t);
            pp.setOnPreferenceClickListener(new CreditDialogClickListener(this));
            cat3.addPreference(pp);
            return topScreen;
        }

        /**
         * Builds the battery alarm page: a text field of battery levels, then the shared alarm
         * controls with order 4.
         */
        public final PreferenceScreen createAlarmBatteryScreen() {
            PreferenceScreen topScreen = getPreferenceManager().createPreferenceScreen(this.activity);

            PreferenceCategory cat1 = new PreferenceCategory(this.activity, null);
            cat1.setTitle(getString(R.string.sa_cat_version) + ExternalUtil.getAppVersionName(this.activity));
            topScreen.addPreference(cat1);

            PreferenceCategory cat2 = new PreferenceCategory(this.activity, null);
            cat2.setTitle(R.string.sa_cat_alarm_battery);
            topScreen.addPreference(cat2);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.activity);
            {
                EditTextPreference edtpref = new EditTextPreference(this.activity, null);
                edtpref.setKey("BATTAL_2");
                // The value is free text such as the default "30,20". The summary shows the stored
                // text as of page build time, and the listener receives the field itself.
                edtpref.setDefaultValue("30,20");

                edtpref.setTitle(R.string.sa_arm_battpercents_t);
                String sc = sharedPref.getString("BATTAL_2", "30,20");
                edtpref.setSummary(sc);

                edtpref.setDialogTitle(R.string.sa_arm_battpercents_t);
                edtpref.setDialogMessage(R.string.sa_arm_battpercents_dm);
                edtpref.setOnPreferenceChangeListener(new BatteryArmPrefListener(this, edtpref));
                cat2.addPreference(edtpref);
                // Disabled right after being added.
                edtpref.setEnabled(false);
            }

            addAlarmPrefs(topScreen, cat2, 4);

            return topScreen;

        }

        /**
         * Builds the extension page with four link entries: two handled by StoreLinkListener with
         * indexes 0 and 1, and two by SettingsActionHandler with codes 2 and 3.
         */
        public final PreferenceScreen createExtensionScreen() {
            PreferenceScreen topScreen = getPreferenceManager().createPreferenceScreen(this.activity);

            PreferenceCategory cat1 = new PreferenceCategory(this.activity, null);
            cat1.setTitle(getString(R.string.sa_cat_version) + ExternalUtil.getAppVersionName(this.activity));
            topScreen.addPreference(cat1);

            PreferenceCategory cat = new PreferenceCategory(activity, null);
            cat.setTitle( R.string.ksa_cat_extension );
            topScreen.addPreference(cat);

            Preference pp = new Preference(activity, null);
            pp.setTitle( R.string.ksa_chizroidtoha_t );
            pp.setSummary( R.string.ksa_chizroidtoha_s );
            pp.setOnPreferenceClickListener(new StoreLinkListener(this.activity,0));
            cat.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle( R.string.ksa_gpxpsearch_t );
            pp.setSummary( R.string.ksa_gpxpsearch_s );
            pp.setOnPreferenceClickListener(new SettingsActionHandler( this.activity, 2));
            cat.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle( R.string.ksa_ytflash_t );
            pp.setSummary( R.string.ksa_ytflash_s );
            pp.setOnPreferenceClickListener(new StoreLinkListener(this.activity,1));
            cat.addPreference(pp);

            pp = new Preference(activity, null);
            pp.setTitle( R.string.ksa_ytconnect_t );
            pp.setSummary( R.string.ksa_ytconnect_s );
            pp.setOnPreferenceClickListener(new SettingsActionHandler(this.activity, 3));
            cat.addPreference(pp);

            return topScreen;
        }

        /**
         * Appends the shared alarm controls for one alarm type. Every key gets order appended, so
         * order 2 gives "ALMUS2", "ALMUSC2", "ALMVM2", "ALMLT2" and "ALMLSC2". Only order 5
         * enables sound, speech, vibration and test. Every other order also gets a time limit, a
         * speak count and a common shake category, all disabled.
         */
        public final void addAlarmPrefs( PreferenceScreen topScreen, PreferenceCategory cat2, int order){
            boolean firstOrder = order==5;

            // The activity's soundPref and speechPref are replaced on each call, so they point at
            // the switches added last.
            this.activity.soundPref = new SwitchPreferenceCompat(this.activity, null);
            SwitchPreferenceCompat pp = this.activity.soundPref;
            {
                pp.setKey("ALMUS"+order);
                pp.setTitle( R.string.sa_arm_usesound_t );
                pp.setSummary( R.string.sa_arm_usesound_s );
                pp.setDefaultValue(Boolean.FALSE);
                pp.setEnabled(firstOrder);
                String sc = RecordStorage.getAlarmSpeech(this.activity,order);
                // When getAlarmSpeech returns an empty string, the sound switch is set off.
                if ( "".equals(sc) ) {
                    pp.setChecked(false);
                }
            }
            cat2.addPreference(pp);
            // The listener is attached after the switch has been added and its state set.
            pp.setOnPreferenceChangeListener(new RingtonePickerChangeListener(this,order));

            this.activity.speechPref = new SwitchPreferenceCompat(this.activity, null);
            pp = this.activity.speechPref;
            {
                pp.setKey("ALMUSC"+order);
                pp.setTitle( R.string.sa_arm_usespeech_t );
                pp.setSummary( R.string.sa_arm_usespeech_s );
                pp.setDefaultValue(Boolean.FALSE);
                pp.setEnabled(firstOrder);
            }
            cat2.addPreference(pp);
            // The speech listener receives the switch itself along with this fragment.
            pp.setOnPreferenceChangeListener(new TtsToggleChangeListener(this,pp));

            {
                String[] cds = getResources().getStringArray(R.array.alarm_vibmode_key);
                String[] values = getResources().getStringArray(R.array.alarm_vibmode_value);

                ListPreference lp17 = new ListPreference(this.activity, null);
                {
                    lp17.setKey("ALMVM" + order);
                    lp17.setTitle(R.string.sa_arm_vibmode_t);
                    lp17.setDialogTitle(R.string.sa_arm_vibmode_t);
                    lp17.setEntries(cds);
                    lp17.setEntryValues(values);
                    // The vibration mode defaults to "1". Labels and values come from two resource
                    // arrays that must match by position.
                    lp17.setDefaultValue("1");
                    lp17.setEnabled(firstOrder);
                }
                cat2.addPreference(lp17);
            }

            Preference testPref = new Preference(this.activity, null);
            String armDir2 = AlarmReceiver.getArmDir(this.activity);
            File ff = new File( armDir2, "armt" );

            // The marker file's presence selects the test title, and a missing file selects the
            // first title. onPause deletes the file, so a visit after pausing always starts with
            // the first title.
            this.activity.armFileMissing = !ff.exists();
            testPref.setTitle( this.activity.armFileMissing? R.string.sa_arm_test_t1:R.string.sa_arm_test_t2 );
            testPref.setSummary( R.string.sa_arm_test_s );
            // The listener receives the marker file, the order and the entry itself.
            testPref.setOnPreferenceClickListener(new ArmTestClickListener(this, ff, order, testPref ));
            testPref.setEnabled(firstOrder);
            cat2.addPreference(testPref);

            // Every order except 5 gets a time limit (default "60") and a speak count of 1 to 10
            // (default "2"), both disabled.
            if ( order != 5 ) {
                String[] cds = getResources().getStringArray(R.array.alarm_limittime_key);
                String[] values = getResources().getStringArray(R.array.alarm_limittime_value);
                ListPreference lp3 = new ListPreference(this.activity, null);
                {
                    lp3.setKey("ALMLT" + order);
                    lp3.setTitle(R.string.sa_arm_limit_t);
                    lp3.setSummary(R.string.sa_arm_limit_s);

                    lp3.setDialogTitle(R.string.sa_arm_limit_t);
                    lp3.setEntries(cds);
                    lp3.setEntryValues(values);
                    lp3.setDefaultValue("60");
                    lp3.setEnabled(false);
                }
                cat2.addPreference(lp3);
            }

            if ( order != 5 ) {
                String[] cds = new String[]{"1","2","3","4","5","6","7","8","9","10"};
                String[] values = new String[]{"1","2","3","4","5","6","7","8","9","10"};
                ListPreference pp2 = new ListPreference(this.activity, null);
                {
                    pp2.setKey("ALMLSC" + order);
                    pp2.setTitle(R.string.sa_speakcount_t);
                    pp2.setSummary(R.string.sa_speakcount_s);

                    pp2.setDialogTitle(R.string.sa_speakcount_t);
                    pp2.setEntries(cds);
                    pp2.setEntryValues(values);
                    pp2.setDefaultValue("2");
                    pp2.setEnabled(false);
                }
                cat2.addPreference(pp2);
            }

            // The common category is added to the screen rather than to cat2, so it comes after
            // everything the page added before this call.
            if( order != 5 ) {
                {
                    PreferenceCategory cat12 = new PreferenceCategory(this.activity, null);
                    cat12.setTitle(R.string.sa_cat_alarmcommon);
                    topScreen.addPreference(cat12);
                    SwitchPreferenceCompat pp3;

                    // The popup switch exists only on SDK 21 and later, and it defaults to on.
                    if (Build.VERSION.SDK_INT >= 21) {
                        pp3 = new SwitchPreferenceCompat(this.activity, null);
                        {
                            StringUtil.setupSwitchPreference(pp3,
                                    "PANPOP",
                                    R.string.sa_alarmnotifypopup_t,
                                    R.string.sa_alarmnotifypopup_s
                            );
                            pp3.setDefaultValue(Boolean.TRUE);
                        }
                        pp3.setOnPreferenceChangeListener(new AcceptBooleanChangeListener3());
                        pp3.setEnabled(false);
                        cat12.addPreference(pp3);
                    }

                    pp3 = new SwitchPreferenceCompat(this.activity, null);
                    {
                        StringUtil.setupSwitchPreference(pp3,
                                "ALMUSS",
                                R.string.sa_arm_useshake_t ,
                                R.string.sa_arm_useshake_s
                        );
                        pp3.setDefaultValue(Boolean.FALSE);
                    }
                    pp3.setEnabled(false);
                    cat12.addPreference(pp3);

                    {
                        String[] cds = new String[]{"1","2","3","4","5"};
                        // Labels 1 to 5 store the thresholds 8, 16, 40, 70 and 100. The default
                        // "16" corresponds to label 2.
                        String[] values = new String[]{"8","16","40","70","100"};
                        ListPreference lp17 = new ListPreference(this.activity, null);
                        {
                            StringUtil.setupListPreference(lp17,
                                    "ALMSST",
                                    R.string.sa_arm_shakethre_t,
                                    R.string.sa_arm_shakethre_s,
                                    R.string.sa_arm_shakethre_t
                            );
                            lp17.setEntries(cds);
                            lp17.setEntryValues(values);
                            lp17.setDefaultValue("16");
                            lp17.setEnabled(false);
                        }
                        cat12.addPreference(lp17);
                    }

                    {
                        // Shake counts 2 to 10 serve as both label and value, with default "3".
                        String[] cds = new String[]{"2","3","4","5","6","7","8","9","10"};
                        ListPreference pp3b = new ListPreference(this.activity, null);
                        {
                            StringUtil.setupListPreference( pp3b,
                                    "ALMSSC",
                                    R.string.sa_arm_shakenum_t,
                                    R.string.sa_arm_shakenum_s,
                                    R.string.sa_arm_shakenum_t
                            );
                            pp3b.setEntries(cds);
                            pp3b.setEntryValues(cds);
                            pp3b.setDefaultValue("3");
                            pp3b.setEnabled(false);
                        }
                        cat12.addPreference(pp3b);
                    }
                }
            }
            // plays the volume feedback on the music stream without changing the level
            try{
                // Any exception from the audio service is swallowed, so the page still finishes
                // building.
                AudioManager am = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception ig){}
        }

        /**
         * Sets the card switch summary. When isUseOn is true, SdCardManageAct's directory path is
         * formatted into sa_sdcard_s; otherwise the sa_sdcard_s1 text is used.
         */
        public final void updateSdCardSummary(boolean isUseOn) {
            if (sdCardPref == null) return;

            String sc2 = isUseOn ? SdCardManageAct.getEvverexDirPath(activity) : getString(R.string.sa_sdcard_s1);
            String sc3 = getString(R.string.sa_sdcard_s, sc2);
            sdCardPref.setSummary(sc3);
        }

    }

}
