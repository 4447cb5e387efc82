/*
 * Builds the chart settings screen in code. The activity hosts a PreferenceFragmentCompat and
 * passes along its intent extras. The fragment creates two categories: chart options, made of a
 * 1–10 smoothing list and two switches, and hard-key options, made of two volume-key lists that
 * offer the same two choices. Each value is stored under the key set on its preference, and other
 * code reads it by that key.
 */
package com.selrovio.evverex_impl;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import util.StringUtil;

public class ChartSettingAct extends AppCompatActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle( getString(R.string.csa_apptitle) + " | " + getString(R.string.app_name) );		
		setContentView(R.layout.setting);
		
		// Runs only on first creation. After a configuration change the FragmentManager restores
		// the existing fragment, and adding one here would stack a second copy.
		if ( savedInstanceState == null )
		{
			  androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
			  androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
			  // May be null when the intent has no extras. The fragment gets it unchanged as its
			  // arguments.
			  Bundle args = getIntent().getExtras();
			  androidx.fragment.app.Fragment f = new SettingsFragment();
			  f.setArguments(args);
			  ft.replace(R.id.setting_main, f);
			  ft.commit();
		}
	}
	
	
	public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
	{
		public ChartSettingAct act = null;
		
		  @Override
		  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		  {
			   	androidx.preference.PreferenceManager PMan = getPreferenceManager();
		        // Casts the preference manager's context, so the fragment only works when hosted
		        // by a ChartSettingAct. It also stores that activity in act, which is the context
		        // for every preference below.
		        PreferenceScreen pscrMain = PMan.createPreferenceScreen( act = (ChartSettingAct)PMan.getContext() );
		        
		        // CAT. ======================
		        PreferenceCategory itmc_acc = new PreferenceCategory(act, null);
		        itmc_acc.setTitle (R.string.csa_cat_chart);
		        pscrMain.addPreference (itmc_acc);
		        
		        // The same array serves as both labels and stored values, so the saved value is
		        // the digit string itself, and the default "4" must be one of them.
		        final String[] SPEED_SMOOTH_LEVEL = {"1","2","3","4","5","6","7","8","9","10"};
		        ListPreference itm_speed_smooth = new ListPreference(act, null);
		        StringUtil.setupListPreference(itm_speed_smooth, "PKC_SPESM", R.string.csa_speed_smooth_t, R.string.csa_speed_smooth_s, R.string.csa_speed_smooth_t);
		        itm_speed_smooth.setEntries(SPEED_SMOOTH_LEVEL);
		        itm_speed_smooth.setEntryValues(SPEED_SMOOTH_LEVEL);
		        itm_speed_smooth.setDefaultValue("4");
		        itmc_acc.addPreference (itm_speed_smooth);
		        
		        SwitchPreferenceCompat itm_showzp = new SwitchPreferenceCompat(act, null);
		        StringUtil.setupSwitchPreference(itm_showzp, "PKC_SZP", R.string.csa_show_zeropress_t, R.string.csa_show_zeropress_s);
		        itm_showzp.setDefaultValue(Boolean.TRUE);
		        itmc_acc.addPreference (itm_showzp);
		        
		        SwitchPreferenceCompat itm_zoombtn = new SwitchPreferenceCompat(act, null);
		        // Set up by hand with only a key and a title, unlike the other items, which go
		        // through StringUtil with a summary resource.
		        itm_zoombtn.setKey ( "PKC_SZB" );
		        itm_zoombtn.setTitle (R.string.csa_zoombtn_t);
		        itm_zoombtn.setDefaultValue(Boolean.TRUE);
		        itmc_acc.addPreference (itm_zoombtn);
		        
		        // Hard key ============
		        PreferenceCategory itmc_hkey = new PreferenceCategory(act, null);
		        itmc_hkey.setTitle (R.string.sa_cat_hardkey);
		        pscrMain.addPreference (itmc_hkey);

		        // 0: 割り当てなし, 16: メニュー表示
		        String[] keyentry = {  getString(R.string.menu_no_assign), getString(R.string.mx_menu) };
		        // Paired by position with keyentry. The values are strings because ListPreference
		        // stores its selection as a string, and both volume lists share these two arrays.
		        String[] keyentryval = { String.valueOf( 0 ), String.valueOf( 16 ) };
		        ListPreference itm_vol_up = new ListPreference(act, null);
		        // The key is element 2 of RecordStorage.volUpCommandKeys, so the value is saved
		        // under whatever key that element holds.
		        StringUtil.setupListPreference(itm_vol_up, RecordStorage.volUpCommandKeys[2], R.string.sa_vol_up_cmd_t, R.string.sa_vol_up_cmd_s, R.string.sa_vol_up_cmd_t);
		        itm_vol_up.setEntries(keyentry);
		        itm_vol_up.setEntryValues(keyentryval);
		        itm_vol_up.setDefaultValue(String.valueOf( 16 ));
		        itmc_hkey.addPreference (itm_vol_up);

		        ListPreference itm_v_down = new ListPreference(act, null);
		        StringUtil.setupListPreference(itm_v_down, RecordStorage.volDownCommandKeys[2], R.string.sa_vol_down_cmd_t, R.string.sa_vol_down_cmd_s, R.string.sa_vol_down_cmd_t);
		        itm_v_down.setEntries(keyentry);
		        itm_v_down.setEntryValues(keyentryval);
		        itm_v_down.setDefaultValue(String.valueOf( 16 ));
		        itmc_hkey.addPreference (itm_v_down);

		        
		        // The screen is attached last, so it appears with both categories already filled.
		        setPreferenceScreen(pscrMain);
		  }
		  
	}
	
}
