/*
 * Dispatches main-screen button and menu clicks, one behavior per mode: Drive sign-in or restore,
 * confirmation dialogs, export, opening screens, starting a track, the measurement-mode dialog and
 * an overflow menu. Most branches only build a dialog or start an activity, and the work itself
 * runs in the listeners and tasks they create. The measurement-mode branch fills the dialog's
 * tabs, radio groups, text field and spinner from stored values and hands those widgets to
 * SettingsSaveListener, which reads them when OK is pressed. The default branch builds a menu
 * whose positions map to action codes handled by DialogClickListener4.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.DRadioGroup;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SettingAct;

import sync.KmiCheckTask;

public final class MainMenuClickListener implements View.OnClickListener {
    public MainMenuClickListener(MainAct mainAct, int i) {
        mode = i;
        act = mainAct;
    }

    public final MainAct act;
    public final int mode;

    public final void onClick(View view) {
        MainAct act = this.act;
        switch (mode) {
        case 0: {
            boolean z = GoogleDriveBackupService.debugLogging;
            GoogleDriveSync gDrive = new GoogleDriveSync(act);
            // With no signed-in account, the sync-in-progress flag is cleared and sign-in starts.
            // Otherwise a DriveRestoreThread in mode 1 runs and is given the progress dialog shown
            // here.
            if (!gDrive.isSignedIn()) {
                GoogleDriveBackupService.syncInProgress = false;
                GoogleDriveSync.startSignIn(act);
            } else {
                final DetachAwareProgressDialog progress = BackupUtils.createProgressDialog(act, act.getString(R.string.gdbs_progress));
                progress.show();
                new DriveRestoreThread(gDrive, act, progress, 1).start();
            }
            return;
        }

		case 1: {
    		boolean z = GoogleDriveBackupService.debugLogging;
		// Confirmation dialog: OK is handled by GoogleDriveBackupClickListener in mode 0 and
		// cancel by ClickHandler(0).
		new AlertDialog.Builder(act)
        		.setIcon(17301543)
        		.setTitle((int) R.string.bx_gd_restoreall_t)
        		.setMessage((int) R.string.gdbs_restoreall_dm)
                .setPositiveButton((int) R.string.dialog_ok, new GoogleDriveBackupClickListener(act, 0))
                .setNegativeButton((int) R.string.dialog_cancel, new ClickHandler(0)).show();

    		return;

		}

		case 2: {
    		new WorkoutExportTask(act, false).execute(new Void[0]);
    		return;
		}

		case 3: {
			// Confirmation dialog whose OK button calls back into this listener through a g_2
			// handler created with code 3.
			new AlertDialog.Builder(act)
        		.setIcon(17301568)
        		.setTitle((int) R.string.bx_gd_restore_t)
    	    	.setMessage((int) R.string.fu_gd_restore_dm)
                .setPositiveButton((int) R.string.dialog_ok, new androidx.preference.g_2(3, this))
                .setNegativeButton((int) R.string.dialog_cancel, new ClickHandler(28)).show();

    		return;

		}

		case 4: {
            BackupUtils.startBackgroundThread(act.mainActivity);
            ExternalUtil.exportToChizroid(act);
            return;

		}

		case 5: {
    		act.startActivity(new Intent(act, SettingAct.class).putExtra("p0", 9));
    		return;
		}

		case 6: {
    		// Tracking starts only when ensureNotificationsEnabled returns false; 107 is passed to
    		// it along with the activity.
    		if (!TrackExporter.ensureNotificationsEnabled(act, 107)) {
                MainAct.startTrack(act, act, false);
          }
          return;
      }

		case 7: {
			Toast.makeText(act, (int) R.string.ma_t_stopforlongpress, Toast.LENGTH_SHORT).show();
    		return;
		}

		case 8: {
            act.startActivity(new Intent(act, KukanAct.class));
            break;

			}

			case 9: {
           {

              int[] indexs = SettingAct.indices;
              MainAct activity = this.act;


                View dialogView = activity.getLayoutInflater().inflate(R.layout.measuremode, null);
                // tabs holds the stored values: [0] selects the tab, [1] and [2] are 1-based
                // positions in the two radio groups, and [3] fills the text field. [1] must be 1
                // to 4 and [2] 1 to 6, or the array lookups below throw.
                int[] tabs = RecordStorage.getMeasureModes(activity);
                TabHost tabHost = (TabHost) dialogView.findViewById(R.id.tabhost);
                tabHost.setup();
                TabHost.TabSpec spec1 = tabHost.newTabSpec("tab1").setContent(R.id.measmode_tab1);
                TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2").setContent(R.id.measmode_tab2);
                tabHost.newTabSpec("tab3").setContent(R.id.measmode_tab3);
                spec1.setIndicator(new TabIndicatorView(activity, new StringBuilder().append(activity.getString(R.string.st_mm_01)).toString()));
                tabHost.addTab(spec1);
                spec2.setIndicator(new TabIndicatorView(activity, new StringBuilder().append(activity.getString(R.string.st_mm_02)).toString()));
                tabHost.addTab(spec2);
                // Mode 3 has no tab of its own, so it opens on the first tab and hides the keep
                // setting further down; a stored 3 shows tab index 0.
                final boolean isMode3 = tabs[0] == 3;
                if (isMode3) {
                    tabs[0] = 1;
                }
                tabHost.setCurrentTab(tabs[0] - 1);

                final long availDisk = FileUtil.getAvailableSpace(activity);
                final boolean isYahooCacheOnSd = RecordStorage.isYahooCacheOnSd(activity);
                final RadioGroup grp1 = (RadioGroup) dialogView.findViewById(R.id.measmode_grp1);
                final DRadioGroup grp2 = (DRadioGroup) dialogView.findViewById(R.id.measmode_grp2);
                final EditText edt3 = (EditText) dialogView.findViewById(R.id.measmode_edt3);
                final boolean isOreo = Build.VERSION.SDK_INT >= 26;
                int mode = RecordStorage.getStorageMode(activity);
                final View keepView = dialogView.findViewById(R.id.measmode_keep);
                final Spinner keepSpinner = (Spinner) dialogView.findViewById(R.id.measmode_spikeep);
                final String[] gpsRegularityModes = activity.getResources().getStringArray(R.array.gpsRenzokuDesc);
                // Storage modes matched to spinner positions: mode 2 selects position 0 and mode 0
                // selects position 1.
                int[] keepValues = {2, 0};
                final ArrayAdapter keepAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, gpsRegularityModes);
                keepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                keepSpinner.setAdapter(keepAdapter);
                // Tab changes go to TabChangeListener, which gets both radio groups and the keep
                // view so it can update them.
                tabHost.setOnTabChangedListener(new TabChangeListener(tabHost, activity, dialogView, isYahooCacheOnSd, availDisk, grp1, keepView, grp2));

                // tabs[1] is 1-based, so a stored 2 checks measmode_12.
                grp1.check(new int[]{R.id.measmode_11, R.id.measmode_12, R.id.measmode_13, R.id.measmode_14}[tabs[1] - 1]);
                grp1.setOnCheckedChangeListener(new TabRadioListener(activity, dialogView, isYahooCacheOnSd, availDisk, tabHost));

                // DRadioGroup keeps its own selectedId, so the checked button is switched by hand:
                // clear the old one, set the new one, then record the new id.
                int lineId = new int[]{R.id.measmode_21, R.id.measmode_22, R.id.measmode_23, R.id.measmode_24, R.id.measmode_25, R.id.measmode_26}[tabs[2] - 1];
                if (lineId == -1 || lineId != grp2.selectedId) {
                    // Uncheck the current button before checking the new one
                    int checkedId = grp2.selectedId;
                    if (checkedId != -1) {
                        grp2.setCheckedStateForView(checkedId, false);
                    }
                    if (lineId != -1) {
                        grp2.setCheckedStateForView(lineId, true);
                    }
                    grp2.setCheckedId(lineId);
                }

                grp2.tabState = new TabCheckParams(activity, dialogView, isYahooCacheOnSd, availDisk, tabHost);
                edt3.setText(new StringBuilder().append(tabs[3]).toString());
                // The free-size text is computed from the group of the active tab, using grp1's
                // checked button for tab 1 (including mode 3) and grp2's selectedId for tab 2.
                if (tabs[0] == 1) {
                    SettingAct.showFreeSize(activity, dialogView, isYahooCacheOnSd, availDisk, tabHost.getCurrentTab(), grp1.getCheckedRadioButtonId());
                } else if (tabs[0] == 2) {
                    SettingAct.showFreeSize(activity, dialogView, isYahooCacheOnSd, availDisk, tabHost.getCurrentTab(), grp2.selectedId);
                }
                // An unknown storage mode falls back to the first spinner position.
                int keepIndex = ExternalUtil.indexOfInt(keepValues, mode);
                if (keepIndex < 0) {
                    keepIndex = 0;
                }
                keepSpinner.setSelection(keepIndex);
                // On API 26 and later the spinner is still shown but disabled.
                keepSpinner.setEnabled(!isOreo);
                keepView.setVisibility(isMode3 ? View.GONE : View.VISIBLE);
                ExternalUtil.setUnderlineLink((TextView) dialogView.findViewById(R.id.mesmode_keepdesc), act.getString(R.string.dialog_desc), new AdvancedToggleListener(dialogView, 1));
                // SettingsSaveListener gets the widgets and keepValues so the OK button can read
                // the final selections; cancel goes to DialogClickListener2(3).
                new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_menu_mylocation).setTitle(R.string.sa_interval_minsec_t).setView(dialogView)
                .setPositiveButton(R.string.dialog_ok, new SettingsSaveListener(tabHost, grp1, grp2, edt3, act, keepSpinner, keepValues))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(3)).show();
           }
           return;

		}


		case 10: {
    		act.startActivity(new Intent(act, CalendarAct.class));
    		return;

		}

		case 11: {
    		Handler handler = act.handler;
    		new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.sa_credit_t).setMessage(R.string.sa_credit_m).setPositiveButton(R.string.dialog_close, null).show();
    		return;
		}

		default: {

		  // The extra store entry is added only when ExternalUtil.isVersionAtLeast(606, ...) is
		  // false for the companion package.
		  boolean flagOldChizroid = !ExternalUtil.isVersionAtLeast(606, act, "com.selrovio.chizroid");
		  boolean flagKmc = KmiCheckTask.isEnabled(act);
		  // Five fixed entries plus one for each flag. With both flags set there are 7 items: the
		  // store entry at index 5 and the KMC entry at 6. With only flagKmc, the KMC entry takes
		  // index 5.
		  int itemCount = (flagOldChizroid ? 1 : 0) + 5 + (flagKmc ? 1 : 0);
		  final String[] menuLabels = new String[itemCount];
		  final int[] menuActions = new int[itemCount];
		  // menuActions runs parallel to menuLabels, and DialogClickListener4 receives the action
		  // code at the tapped position.
		  menuActions[0] = 13;
		  menuLabels[0] = act.getString(R.string.ausx_mvno);
		  menuActions[1] = 7;
		  menuLabels[1] = act.getString(R.string.ma_menu_assisttool);
		  menuActions[2] = 1;
		  menuLabels[2] = act.getString(R.string.ma_menu_pref);
		  menuActions[3] = 9;
		  menuLabels[3] = act.getString(R.string.fu_gdexport1_dt);
		  menuActions[4] = 8;
		  menuLabels[4] = act.getString(R.string.ma_menu_locpolicy);
		  int nextIndex;
		  if (flagOldChizroid) {
			  menuActions[5] = 10;
			  menuLabels[5] = act.getString(R.string.ma_googleplay_chizroid);
			  nextIndex = 6;
		  } else {
			  nextIndex = 5;
		  }
		  if (flagKmc) {
			  menuActions[nextIndex] = 12;
			  menuLabels[nextIndex] = act.getString(R.string.ma_kmc_downloadattrib);
		  }
		  new AlertDialog.Builder(act).setTitle(R.string.mx_menu).setItems(menuLabels, new DialogClickListener4(7, this, menuActions)).show();
          break;

		}

    }
    }
}
