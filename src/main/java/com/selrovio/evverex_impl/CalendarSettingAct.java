/*
 * Shows the calendar settings in R.layout.setting through a PreferenceFragmentCompat that builds
 * its screen in code. The screen has appearance switches and lists, three font-size lists, and two
 * volume-key command lists. The activity's intent extras become the fragment's arguments. Each
 * preference saves under its key in the fragment's PreferenceManager store, with the defaults set
 * here.
 */
package com.selrovio.evverex_impl;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.evverex.R;

import util.StringUtil;
import app.evverex.ui.RecordStorage;

public class CalendarSettingAct extends AppCompatActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.casa_apptitle) + " | " + getString(R.string.app_name));
		setContentView(R.layout.setting);
		// Runs only on first creation. After recreation the FragmentManager restores the fragment,
		// and replacing it again would create a second one.
		if (savedInstanceState == null) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fm.beginTransaction();
			// Null when the intent has no extras. The fragment then has no arguments.
			final Bundle extras = this.getIntent().getExtras();
			final Fragment fragment = new CalendarSettingFragment();
			fragment.setArguments(extras);
			fragmentTransaction.replace(R.id.setting_main, fragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Sizes 8 to 30. The same array serves as labels and values, so the stored value is the text
	 * shown.
	 */
	public static final String[] fontSizeValues = new String[]{
		"8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30",	};

	public static class CalendarSettingFragment extends PreferenceFragmentCompat {

		public CalendarSettingAct activity;

		@Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			PreferenceManager manager = getPreferenceManager();
			// Assumes the fragment is hosted by this activity. Any other host makes the cast
			// throw.
			activity = (CalendarSettingAct)(manager.getContext());
			// Built entirely in code. Nothing appears until setPreferenceScreen runs at the end.
			PreferenceScreen root = manager.createPreferenceScreen(activity);

			//カテゴリ「アプリ外観」
			{
				PreferenceCategory cat1 = new PreferenceCategory(activity, null);
				cat1.setTitle(R.string.casa_cat_appear);
				root.addPreference(cat1);

				{
					// Switch under "CASA_HU", default true, with title and summary from the given
					// resources.
					SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
					StringUtil.setupSwitch(pref, "CASA_HU",
						R.string.casa_hideunit_t, R.string.casa_hideunit_s);
					pref.setDefaultValue(Boolean.TRUE);
					cat1.addPreference(pref);
				}

				{
					// Typed as Preference but created as a switch, storing a Boolean under
					// "CASA_MDS" with default false.
					Preference pref = new SwitchPreferenceCompat(activity, null);
					pref.setKey("CASA_MDS");
					pref.setTitle(R.string.csa_monday_start_t);
					pref.setDefaultValue(Boolean.FALSE);
					cat1.addPreference(pref);
				}

				{
					ListPreference pref = new ListPreference(activity, null);
					StringUtil.setupList(pref, "CASA_CS",
								R.string.casa_colorstyle_t, R.string.casa_colorstyle_s,
								R.string.casa_colorstyle_t);
					pref.setEntries(new String[]{
								getString(R.string.casa_colorstyle_0),
								getString(R.string.casa_colorstyle_1),
									});
					// Entry values pair with the entries by index: the first label stores "0", the
					// second "1".
					pref.setEntryValues(new String[] {
								"0",
								"1"
									});
					pref.setDefaultValue("0");
					cat1.addPreference(pref);
				}
			}

			PreferenceCategory cat5 = new PreferenceCategory(activity, null);
			cat5.setTitle(R.string.casa_cat_fontsize);
			root.addPreference(cat5);

			{
				ListPreference pref = new ListPreference(activity, null);
				pref.setKey("CASA_FT");
				pref.setTitle(R.string.casa_fsizetitle_t);
				// Empty summary, so the chosen size does not show under the title.
				pref.setSummary("");
				pref.setDialogTitle(R.string.casa_fsizetitle_t);
				pref.setEntries(fontSizeValues);
				pref.setEntryValues(fontSizeValues);
				// Each default must appear in fontSizeValues, or the list shows no item as
				// selected.
				pref.setDefaultValue("20");
				cat5.addPreference(pref);
			}

			{
				ListPreference pref = new ListPreference(activity, null);
				pref.setKey("CASA_FD");
				pref.setTitle(R.string.casa_fsizeday_t);
				pref.setSummary("");
				pref.setDialogTitle(R.string.casa_fsizeday_t);
				pref.setEntries(fontSizeValues);
				pref.setEntryValues(fontSizeValues);
				pref.setDefaultValue("16");
				cat5.addPreference(pref);
			}

			{
				ListPreference pref = new ListPreference(activity, null);
				pref.setKey("CASA_F2");
				pref.setTitle(R.string.casa_dfontsize_t);
				pref.setSummary("");
				pref.setDialogTitle(R.string.casa_dfontsize_t);
				pref.setEntries(fontSizeValues);
				pref.setEntryValues(fontSizeValues);
				pref.setDefaultValue("13");
				cat5.addPreference(pref);
			}

			final PreferenceCategory cat_hardkey;
			{
				cat_hardkey = new PreferenceCategory(activity, null);
				cat_hardkey.setTitle(R.string.sa_cat_hardkey);
				root.addPreference(cat_hardkey);

				// labels and values are parallel arrays: the label at index i stores the value at
				// index i, so the next-month label stores "5". Both arrays must keep the same
				// length and order.
				final String[] labels = new String[] {
					getString(R.string.menu_no_assign),
					getString(R.string.menu_show_prev_month),
					getString(R.string.menu_show_next_month),
					getString(R.string.menu_show_prev_year),
					getString(R.string.menu_show_next_year),
					getString(R.string.menu_show_latest_chizroid),
					getString(R.string.mx_menu),
				};
				final String[] values = new String[] {
					String.valueOf(0),
					String.valueOf(6),
					String.valueOf(5),
					String.valueOf(15),
					String.valueOf(14),
					String.valueOf(2),
					String.valueOf(16),
				};

				{
					final ListPreference pref = new ListPreference(activity, null);
					// Uses entry 3 of the volume-up key table. The default "6" selects the
					// previous-month label.
					StringUtil.setupList(pref, RecordStorage.volUpCommandKeys[3],
							R.string.sa_vol_up_cmd_t, R.string.sa_vol_up_cmd_s,
							R.string.sa_vol_up_cmd_t);
					pref.setEntries(labels);
					pref.setEntryValues(values);
					pref.setDefaultValue(String.valueOf(6));
					cat_hardkey.addPreference(pref);
				}
				{
					final ListPreference pref = new ListPreference(activity, null);
					StringUtil.setupList(pref, RecordStorage.volDownCommandKeys[3],
							R.string.sa_vol_down_cmd_t, R.string.sa_vol_down_cmd_s,
							R.string.sa_vol_down_cmd_t);
					pref.setEntries(labels);
					pref.setEntryValues(values);
					// The default "5" selects the next-month label.
					pref.setDefaultValue(String.valueOf(5));
					cat_hardkey.addPreference(pref);
				}
			}

			// Installs the finished tree. Preferences added after this call would not be part of
			// the first screen shown.
			this.setPreferenceScreen(root);
		}
	}
}
