package com.selrovio.evverex_impl;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.a_2;
import androidx.fragment.app.l0_2;
import androidx.fragment.app.u_2;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.r_2;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.RecordStorage;

import com.selrovio.evverex.R;

/**
 * Settings screen whose preferences are built in code by SettingsFragment and shown inside
 * R.id.setting_main.
 */
public class KukanSettingAct extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        ExternalUtil.isDebuggable(this);

        setTitle(this.getString(R.string.ksa_apptitle) + " | " + this.getString(R.string.app_name));

        setContentView(R.layout.setting);

        // The fragment is added only on first creation; after recreation the saved state already
        // restores it, and adding it again would stack a second copy.
        if (bundle == null) {
            l0_2 manager = this.r();
            u_2 f = new SettingsFragment();
            Bundle b = getIntent().getExtras();
            drawable.S(b);

            a_2 transaction = new a_2(manager);
            transaction.g(R.id.setting_main, f);
            transaction.d(false);
        }
    }

    @Override
    public final void finish() {
        // The caller always gets RESULT_OK, however the screen is closed.
        setResult(RESULT_OK, new Intent());
        super.finish();
    }


    /**
     * Builds the whole preference tree in code: a general category, a font size category and a
     * hardware key category.
     */
    public static class SettingsFragment extends r_2 {
        public KukanSettingAct orgActivity;

        @Override
        public final void V() {
            KukanSettingAct activity = (KukanSettingAct) Y.a;
            orgActivity = activity;
            ExternalUtil.isDebuggable(activity);

            int dV = KukanSettingAct.DEFAULT_VALUE;

            PreferenceScreen root = Y.a(orgActivity);

            PreferenceCategory pcGeneral = new PreferenceCategory(orgActivity, null);
            pcGeneral.B(q(R.string.sa_cat_version) + ExternalUtil.getAppVersionName(orgActivity));
            root.E(pcGeneral);


            ListPreference lpAltimagesource = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpAltimagesource, "PKKTHUM2", R.string.sa_kukan_showthumb_t, R.string.sa_kukan_showthumb_s, R.string.sa_kukan_showthumb_t);
            lpAltimagesource.W = p().getStringArray(R.array.altimage_key);
            lpAltimagesource.X = p().getStringArray(R.array.altimage_value);
            lpAltimagesource.w = String.valueOf(2);
            lpAltimagesource.h = new AltImageChangeListener(this);
            pcGeneral.E(lpAltimagesource);

            final ListPreference lpShowspeed = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpShowspeed, "PKKSPE2", R.string.sa_kukan_showspeed_t, R.string.sa_kukan_showspeed_s, R.string.sa_kukan_showspeed_t);
            lpShowspeed.W = p().getStringArray(R.array.showspeed_key);
            lpShowspeed.X = p().getStringArray(R.array.showspeed_value);
            lpShowspeed.w = "1";
            lpShowspeed.h = new ShowSpeedChangeListener(this);
            pcGeneral.E(lpShowspeed);
            lpShowspeed.v(false);

            SwitchPreferenceCompat spc = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spc, "PK_SCNM", R.string.ksa_show_cityname_t, R.string.ksa_show_cityname_s);
            spc.w = Boolean.FALSE;
            pcGeneral.E(spc);
            spc.v(false);

            SwitchPreferenceCompat spc2 = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spc2, "PK_SPCS", R.string.ksa_show_pointcounts_t, R.string.ksa_show_pointcounts_s);
            spc2.w = Boolean.TRUE;
            pcGeneral.E(spc2);
            SwitchPreferenceCompat spcCal = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spcCal, "PK_SCB2", R.string.ksa_show_calbtn_t, R.string.ksa_show_calbtn_s);
            // The calendar button switch takes its default from the city name switch (FALSE), so
            // the two defaults change together.
            spcCal.w = (Boolean) spc.w;
            pcGeneral.E(spcCal);

            SwitchPreferenceCompat spc3 = new SwitchPreferenceCompat(orgActivity, null);
            util.StringUtil.setupSwitch(spc3, "PK_GSB", R.string.ksa_show_groupselectbtn_t, R.string.ksa_show_groupselectbtn_s);
            // The group select button switch takes its default from the point count switch (TRUE).
            spc3.w = (Boolean) spc2.w;
            pcGeneral.E(spc3);

            /* ------------------------------------------- */

            PreferenceCategory pcFont = new PreferenceCategory(orgActivity, null);
            pcFont.A(R.string.ksa_cat_fontsize);
            root.E(pcFont);

            // The first entry "-1" stands for the system font size; the others are sizes, e.g.
            // "15".
            String[] fs_ent = new String[]{"-1", "10", "13", "15", "17", "20", "22", "25"};
            String[] fs_val = new String[fs_ent.length];
            // The values are copied before the first label is replaced. Stored values therefore
            // stay numeric ("-1"), and only the shown label becomes the localized system size
            // text.
            System.arraycopy(fs_ent, 0, fs_val, 0, fs_val.length);
            fs_ent[0] = q(R.string.ksa_fontsize_system);

            ListPreference lpFontTitle = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpFontTitle, "PK_FSIZE_TITLE2", R.string.ksa_fontsize_title_t, R.string.ksa_fontsize_title_s, R.string.ksa_fontsize_title_t);
            // All three font lists share these two arrays, so a change to either array affects
            // every list.
            lpFontTitle.W = fs_ent;
            lpFontTitle.X = fs_val;
            lpFontTitle.w = "-1";
            lpFontTitle.h = new TitleFontSizeChangeListener();
            pcFont.E(lpFontTitle);

            ListPreference lpFontDesc = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpFontDesc, "PK_FSIZE_DESC2", R.string.ksa_fontsize_desc_t, R.string.ksa_fontsize_desc_s, R.string.ksa_fontsize_desc_t);
            lpFontDesc.W = fs_ent;
            lpFontDesc.X = fs_val;
            lpFontDesc.w = "-1";
            lpFontDesc.h = new DescFontSizeChangeListener();
            pcFont.E(lpFontDesc);

            ListPreference lpFontDate = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpFontDate, "PK_FSIZE_POSITION2", R.string.ksa_fontsize_date_t, R.string.ksa_fontsize_date_s, R.string.ksa_fontsize_date_t);
            lpFontDate.W = fs_ent;
            lpFontDate.X = fs_val;
            lpFontDate.w = "-1";
            lpFontDate.h = new DateFontSizeChangeListener();
            pcFont.E(lpFontDate);

            /* ------------------------------------------- */

            PreferenceCategory pcHardKey = new PreferenceCategory(orgActivity, null);
            pcHardKey.A(R.string.sa_cat_hardkey);
            root.E(pcHardKey);

            // Labels and CMD_VAL are matched by index, so both arrays must keep the same order and
            // length.
            String[] CMD = {
                    q(R.string.menu_no_assign),
                    q(R.string.menu_show_prev_tab),
                    q(R.string.menu_show_next_tab),
                    q(R.string.menu_show_latest_chizroid),
                    q(R.string.mx_menu),
            };

            // For example, value "4" pairs with menu_show_prev_tab and "3" pairs with
            // menu_show_next_tab.
            String[] CMD_VAL = {
                    String.valueOf(0),
                    String.valueOf(4),
                    String.valueOf(3),
                    String.valueOf(2),
                    String.valueOf(16),
            };

            ListPreference lpV1 = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpV1, RecordStorage.volUpCommandKeys[1], R.string.sa_vol_up_cmd_t, R.string.sa_vol_up_cmd_s, R.string.sa_vol_up_cmd_t);
            lpV1.W = CMD;
            lpV1.X = CMD_VAL;
            // Volume up defaults to command 4, the previous tab.
            lpV1.w = String.valueOf(4);
            pcHardKey.E(lpV1);

            // The variable is reused for a new object; the volume up list has already been added
            // above.
            lpV1 = new ListPreference(orgActivity, null);
            util.StringUtil.setupList(lpV1, RecordStorage.volDownCommandKeys[1], R.string.sa_vol_down_cmd_t, R.string.sa_vol_down_cmd_s, R.string.sa_vol_down_cmd_t);
            lpV1.W = CMD;
            lpV1.X = CMD_VAL;
            // Volume down defaults to command 3, the next tab.
            lpV1.w = String.valueOf(3);
            pcHardKey.E(lpV1);

            /* ------------------------------------------- */

            W(root);
        }
    }
}
