/*
 * Builds a settings screen in code and shows it inside the R.id.setting_main container. onCreate
 * places one SettingsFragment there and hands it the launch Intent's extras as its arguments. The
 * fragment then builds three preference categories: general options, font sizes and hardware
 * volume-key commands. Each preference is set up through the util.StringUtil helpers with a key
 * string and string resources, and is given its entries and a default value. Closing the activity
 * always returns RESULT_OK to the caller. A static helper resolves a wallpaper file inside the
 * folder returned by SdCardManageAct.dataDir().
 */
package com.selrovio.evverex_impl;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.RecordStorage;

import com.selrovio.evverex.R;

public class KukanSettingAct extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        ExternalUtil.isDebuggable(this);

        // The window title is composed as "<screen title> | <app name>".
        setTitle(this.getString(R.string.ksa_apptitle) + " | " + this.getString(R.string.app_name));

        setContentView(R.layout.setting);

        // Only on a fresh start: after recreation the FragmentManager restores the fragment it
        // already had, and adding another here would put a second copy in the container.
        if (bundle == null) {
            FragmentManager manager = this.getSupportFragmentManager();
            Fragment f = new SettingsFragment();
            // getExtras() is null when the Intent carries no extras, and the fragment then simply
            // gets null arguments.
            Bundle b = getIntent().getExtras();
            f.setArguments(b);

            FragmentTransaction transaction = manager.beginTransaction();
            // replace rather than add, so any fragment already in setting_main is removed first.
            transaction.replace(R.id.setting_main, f);
            transaction.commit();
        }
    }

    @Override
    public final void finish() {
        // Whatever path leads to finish(), the caller receives RESULT_OK with an empty Intent, so
        // it cannot tell a confirm from a back press.
        setResult(RESULT_OK, new Intent());
        super.finish();
    }


    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Assigned in onCreatePreferences and null before that call.
         */
        public KukanSettingAct orgActivity;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The cast requires the preference manager's context to be a KukanSettingAct; any
            // other context throws ClassCastException.
            KukanSettingAct activity = (KukanSettingAct) getPreferenceManager().getContext();
            orgActivity = activity;
            ExternalUtil.isDebuggable(activity);

            int dV = KukanSettingAct.DEFAULT_VALUE;

            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(orgActivity);

            PreferenceCategory pcGeneral = new PreferenceCategory(orgActivity, null);
            // The version name is appended directly to the label string, with no separator added
            // here.
            pcGeneral.setTitle(getString(R.string.sa_cat_version) + ExternalUtil.getAppVersionName(orgActivity));
            root.addPreference(pcGeneral);


            ListPreference lpAltimagesource = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpAltimagesource, "PKKTHUM2", R.string.sa_kukan_showthumb_t, R.string.sa_kukan_showthumb_s, R.string.sa_kukan_showthumb_t);
            lpAltimagesource.setEntries(getResources().getStringArray(R.array.altimage_key));
            lpAltimagesource.setEntryValues(getResources().getStringArray(R.array.altimage_value));
            // The default is the string "2", so an entry is only preselected if
            // R.array.altimage_value contains exactly that string.
            lpAltimagesource.setDefaultValue(String.valueOf(2));
            lpAltimagesource.setOnPreferenceChangeListener(new KukanRefreshPrefListener(this));
            pcGeneral.addPreference(lpAltimagesource);

            final ListPreference lpShowspeed = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpShowspeed, "PKKSPE2", R.string.sa_kukan_showspeed_t, R.string.sa_kukan_showspeed_s, R.string.sa_kukan_showspeed_t);
            lpShowspeed.setEntries(getResources().getStringArray(R.array.showspeed_key));
            lpShowspeed.setEntryValues(getResources().getStringArray(R.array.showspeed_value));
            lpShowspeed.setDefaultValue("1");
            lpShowspeed.setOnPreferenceChangeListener(new ClearCacheFilesListener(this));
            pcGeneral.addPreference(lpShowspeed);
            // Added but disabled: it stays visible while its stored value cannot be changed from
            // this screen.
            lpShowspeed.setEnabled(false);

            SwitchPreferenceCompat spc = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spc, "PK_SCNM", R.string.ksa_show_cityname_t, R.string.ksa_show_cityname_s);
            // spcDefault (false) and spc2Default (true) are reused below, so spcCal defaults off
            // like spc and spc3 defaults on like spc2.
            Boolean spcDefault = Boolean.FALSE;
            spc.setDefaultValue(spcDefault);
            pcGeneral.addPreference(spc);
            spc.setEnabled(false);

            SwitchPreferenceCompat spc2 = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spc2, "PK_SPCS", R.string.ksa_show_pointcounts_t, R.string.ksa_show_pointcounts_s);
            Boolean spc2Default = Boolean.TRUE;
            spc2.setDefaultValue(spc2Default);
            pcGeneral.addPreference(spc2);
            SwitchPreferenceCompat spcCal = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spcCal, "PK_SCB2", R.string.ksa_show_calbtn_t, R.string.ksa_show_calbtn_s);
            spcCal.setDefaultValue(spcDefault);
            pcGeneral.addPreference(spcCal);

            SwitchPreferenceCompat spc3 = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spc3, "PK_GSB", R.string.ksa_show_groupselectbtn_t, R.string.ksa_show_groupselectbtn_s);
            spc3.setDefaultValue(spc2Default);
            pcGeneral.addPreference(spc3);

            /* ------------------------------------------- */

            PreferenceCategory pcFont = new PreferenceCategory(orgActivity, null);
            pcFont.setTitle(R.string.ksa_cat_fontsize);
            root.addPreference(pcFont);

            // The raw numbers double as stored values: they are copied into fs_val before slot 0
            // of fs_ent is relabelled. Slot 0 therefore still stores "-1" but shows the
            // system-size label, while picking "13" shows and stores "13".
            String[] fs_ent = new String[]{"-1", "10", "13", "15", "17", "20", "22", "25"};
            String[] fs_val = new String[fs_ent.length];
            System.arraycopy(fs_ent, 0, fs_val, 0, fs_val.length);
            fs_ent[0] = getString(R.string.ksa_fontsize_system);

            ListPreference lpFontTitle = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpFontTitle, "PK_FSIZE_TITLE2", R.string.ksa_fontsize_title_t, R.string.ksa_fontsize_title_s, R.string.ksa_fontsize_title_t);
            lpFontTitle.setEntries(fs_ent);
            lpFontTitle.setEntryValues(fs_val);
            // "-1" matches slot 0, so the system-size choice is the default; the other two font
            // lists use the same default.
            lpFontTitle.setDefaultValue("-1");
            lpFontTitle.setOnPreferenceChangeListener(new IntervalPrefListener());
            pcFont.addPreference(lpFontTitle);

            ListPreference lpFontDesc = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpFontDesc, "PK_FSIZE_DESC2", R.string.ksa_fontsize_desc_t, R.string.ksa_fontsize_desc_s, R.string.ksa_fontsize_desc_t);
            lpFontDesc.setEntries(fs_ent);
            lpFontDesc.setEntryValues(fs_val);
            lpFontDesc.setDefaultValue("-1");
            lpFontDesc.setOnPreferenceChangeListener(new IntegerOptionChangeListener());
            pcFont.addPreference(lpFontDesc);

            ListPreference lpFontDate = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpFontDate, "PK_FSIZE_POSITION2", R.string.ksa_fontsize_date_t, R.string.ksa_fontsize_date_s, R.string.ksa_fontsize_date_t);
            lpFontDate.setEntries(fs_ent);
            lpFontDate.setEntryValues(fs_val);
            lpFontDate.setDefaultValue("-1");
            lpFontDate.setOnPreferenceChangeListener(new IntegerOptionPChangeListener());
            pcFont.addPreference(lpFontDate);

            /* ------------------------------------------- */

            PreferenceCategory pcHardKey = new PreferenceCategory(orgActivity, null);
            pcHardKey.setTitle(R.string.sa_cat_hardkey);
            root.addPreference(pcHardKey);

            // Labels and CMD_VAL are paired by index: the second label stores "4" and the last
            // stores "16". Both arrays must keep the same length and order.
            String[] CMD = {
                    getString(R.string.menu_no_assign),
                    getString(R.string.menu_show_prev_tab),
                    getString(R.string.menu_show_next_tab),
                    getString(R.string.menu_show_latest_chizroid),
                    getString(R.string.mx_menu),
            };

            String[] CMD_VAL = {
                    String.valueOf(0),
                    String.valueOf(4),
                    String.valueOf(3),
                    String.valueOf(2),
                    String.valueOf(16),
            };

            ListPreference lpV1 = new ListPreference(orgActivity, null);
            // The key is element 1 of RecordStorage.volUpCommandKeys, so that array needs at least
            // two entries.
            util.StringUtil.setupList(lpV1, RecordStorage.volUpCommandKeys[1], R.string.sa_vol_up_cmd_t, R.string.sa_vol_up_cmd_s, R.string.sa_vol_up_cmd_t);
            lpV1.setEntries(CMD);
            lpV1.setEntryValues(CMD_VAL);
            // "4" selects the second command label by default; the volume-down list below defaults
            // to "3", the third label.
            lpV1.setDefaultValue(String.valueOf(4));
            pcHardKey.addPreference(lpV1);

            // The variable is reused for a separate preference; the first list is already attached
            // to pcHardKey.
            lpV1 = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpV1, RecordStorage.volDownCommandKeys[1], R.string.sa_vol_down_cmd_t, R.string.sa_vol_down_cmd_s, R.string.sa_vol_down_cmd_t);
            lpV1.setEntries(CMD);
            lpV1.setEntryValues(CMD_VAL);
            lpV1.setDefaultValue(String.valueOf(3));
            pcHardKey.addPreference(lpV1);

            /* ------------------------------------------- */

            setPreferenceScreen(root);
        }
    }

    /** The track list's wallpaper image: the file "wallpaper" in the evverex data folder. */
    public static java.io.File getWallpaperFile() {
        // A new File is built on each call; nothing here checks that it exists or creates it.
        return new java.io.File(SdCardManageAct.dataDir(), "wallpaper");
    }
}
