/*
 * Activity started by widgets and shortcuts with an int "CMD" extra. onCreate stores that command,
 * or, when the component class name contains "WidgetInvokeAct.A", stores the class for shortcut
 * creation instead. onResume either returns a shortcut intent and finishes, or passes the command
 * to dispatchCommand with a UiTask as completion. dispatchCommand checks the "p1" flag in the
 * "run" preferences to start, restart, start in the background, stop or confirm stopping tracking.
 * onComplete runs unless control passes to a dialog, a permission request or tracking itself.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.c;

import com.selrovio.evverex.R;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.DialogClickListener2;
import app.evverex.ui.DialogClickListener4;
import app.evverex.ui.DismissListener2;
import app.evverex.ui.GpsCache;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.TrackExporter;
import app.evverex.ui.PriorityRunnable;
import app.evverex.ui.UiTask;

import androidx.core.app.RemoteInput;

import java.io.FileNotFoundException;

//実際のウィジェットから呼ばれる処理
public class WidgetInvokeAct extends Activity {

	public static boolean IS_IN_DEBUG = false;

	public static Intent createCommandIntent(Context context, int cmd){
		Intent intent = new Intent(context, WidgetInvokeAct.class);
		// NEW_TASK lets non-activity contexts such as widgets start it, and MULTIPLE_TASK allows a
		// separate task for each launch.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("CMD", cmd);
		return intent;
	}

	public static void logDebug(String mes){
		if(IS_IN_DEBUG) Log.d("**evverex WidgetInvokeAct", mes);
	}

    /**
     * Cleared to 0 in onResume before dispatch, so a later resume dispatches 0, which matches no
     * case and only runs onComplete.
     */
    public int command;

    /**
     * Set only for shortcut creation; onResume then builds the result instead of dispatching.
     */
    public String pendingComponentClass;

    // Runs the given command. onComplete is run unless the command hands control elsewhere.
    public static void dispatchCommand(Context context, int cmd, Runnable onComplete) {

    	IS_IN_DEBUG = ExternalUtil.isDebuggable(context);
	    // Null for a non-activity context, in which case cases 2, 8, 9 and 10 skip all UI work.
	    Activity act = context instanceof Activity ? (Activity) context : null;
	    Boolean trueBtnTapped = null;

		switch(cmd){
			case 1 :
					BackupUtils.startBackgroundThread(context);
					SharedPreferences shp = context.getSharedPreferences("run", Context.MODE_PRIVATE);
					// Starts only when not already running. If the notification check with request
					// code 107 returns true, the start is left to onRequestPermissionsResult.
					if (!shp.getBoolean("p1", false)) {
						if(act instanceof WidgetInvokeAct && TrackExporter.ensureNotificationsEnabled(act, 107)) {
							return;
						}

						MainAct.startTrack(context, act, false);
						return;
					}
					logDebug("Already started. skipped");
					break;

			case 3 :
					shp = context.getSharedPreferences("run", Context.MODE_PRIVATE);
					// Restarts only a running track: it stops it, then starts again with the
					// resume argument true.
					if (shp.getBoolean("p1", false)) {
						logDebug("Resume logging...");
						MainAct.stopTrack(context, null, true);

						logDebug(" stopped. start");
						Receive.debugEnabled = MainAct.debug = IS_IN_DEBUG;
						MainAct.startTrack(context, act, true);
						return;
					}
					logDebug("Not started. Do nothing");
					break;

			case 4 :
			case 7 :
					shp = context.getSharedPreferences("run", Context.MODE_PRIVATE);
					// Commands 4 and 7 both start background tracking when nothing is running.
					if (!shp.getBoolean("p1", false)) {
						MainAct.log("startTrackBg");
						MainAct.startTrackBg(context, act, false);
						return;
					}
					logDebug("Already started. skipped");
					break;

			case 2 :
					if (act != null) {
						BackupUtils.startBackgroundThread(context);

						ExternalUtil.exportToChizroid(act);
						SharedPreferences isp = context.getSharedPreferences("runchz", Context.MODE_PRIVATE);
						// While "R1" in "runchz" is true, onComplete is skipped; onActivityResult
						// with request code 2 sets it back to false.
						if(isp.getBoolean("R1", false)) return;
					}
					break;

			case 6 :
					// onComplete is not run after stopping.
					MainAct.stopTrack(context, act, false);
					return;

			case 9 :
					if (act != null) {
						BackupUtils.startBackgroundThread(context);
						// With no pause end time set (0 or less), it shows the pause menu and
						// wraps onComplete for it. Otherwise it sends a resume broadcast and falls
						// through to onComplete.
						if(GpsCache.getPauseEndTime(context)<=0){
							GpsCache.showPauseTimerMenu(act, new c(20), new PriorityRunnable(onComplete, 0));
							return;
						}
						GpsCache.sendResumeBroadcast(context);
					}
					break;

			case 8 :
			case 10 :
					if (act == null) break;

					// For 10, a remote-input reply under "S1" that equals the OK label stops
					// tracking, and any other text runs onComplete. With no reply, it falls
					// through to the dialog.
					if (cmd == 10) {
						Intent intent = act.getIntent();
						Bundle bundle = RemoteInput.getResultsFromIntent(intent);

						if (null!=bundle) {
							CharSequence cs = bundle.getCharSequence("S1");

							if(null!=cs) trueBtnTapped = cs.toString().equals(
									context.getString(R.string.dialog_ok));
						}

						logDebug("remoteT=" + trueBtnTapped);

						if (null != trueBtnTapped) {
							if (trueBtnTapped) {
								MainAct.stopTrack(context, act, false);
							} else {
								onComplete.run();
							}
							return;
						}
					}

					if(cmd != 10) {
                        BackupUtils.startBackgroundThread(context);
                    }
					// Asks for confirmation; DismissListener2 runs onComplete when the dialog
					// closes.
					new AlertDialog.Builder(act)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.dialog_confirm)
						.setMessage(R.string.wia_finish_dm)
						.setPositiveButton(R.string.dialog_ok, new DialogClickListener4(context, act, 8))
						.setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(8))
						.show()
						.setOnDismissListener(new DismissListener2(onComplete, 2));
						return;
		}

		// Reached by break and by commands without a case, e.g. 0 or 5.
		onComplete.run();
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IS_IN_DEBUG = ExternalUtil.isDebuggable(this);

        logDebug("onCreate");

        	if (getIntent().getComponent() != null && getIntent().getComponent().getClassName().contains("WidgetInvokeAct.A")) {
        		//Shortcut作成の場合 ↓classNameがKeyワードに入っているので変更注意
        		pendingComponentClass = getIntent().getComponent().getClassName();
        		return;
            } else {

            	Bundle extras = getIntent().getExtras();
				if(extras != null){
					command = extras.getInt("CMD");
				}

			    logDebug("cmd=" + command);
           }
    }

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 is handled; it clears "R1" so case 2 completes normally next time.
		if(requestCode == 2){
			logDebug("onActivityResult:ACT_CHIZROID");
			KukanAct.debugLog("chizroid finished");
	        SharedPreferences shp = getSharedPreferences("runchz", Context.MODE_PRIVATE);
	        SharedPreferences.Editor ed = shp.edit();
	        ed.putBoolean("R1", false);
	        ed.commit();
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Starts tracking only when every requested permission was granted.
		if (requestCode == 107 && TrackExporter.allPermissionsGranted(grantResults)) {
			MainAct.startTrack(this, this, false);
		}
	}

	@Override
	public final void onResume() {
    	    super.onResume();
    	    	if(pendingComponentClass != null){
    	    		// Shortcut creation: return the shortcut intent as the result and finish

            		Intent shortcutIntent;
            		int icon;
            		String dispname;

            		// ".A1" yields a start shortcut and ".A6" a stop shortcut. Any other suffix
            		// returns without setting a result or finishing.
            		if(pendingComponentClass.endsWith(".A1")){
               		        shortcutIntent = createCommandIntent(this, 1);
               		        shortcutIntent.setAction(Intent.ACTION_VIEW);
                        	icon = R.drawable.wid_start;
            			dispname = getString(R.string.mx_start);
            		} else if(pendingComponentClass.endsWith(".A6")){
            			shortcutIntent = createCommandIntent(this, 6);
                                shortcutIntent.setAction(Intent.ACTION_VIEW);
            			icon = R.drawable.wid_stop;
            			dispname = getString(R.string.su_stop);
            		} else {
            			return;
            		}
            		Intent wrapperIntent = BackupUtils.createShortcutIntent(icon, this, shortcutIntent, dispname);
            		setResult(Activity.RESULT_OK, wrapperIntent);

            	    finish();
            	    return;
    	    	}

    	    	try {
	    	    	final int cmdValue = command;
	        	    command = 0;
	        	    dispatchCommand(this, cmdValue, new UiTask(15, this));
    	    	} catch(RuntimeException e){
    	    		// A RuntimeException caused by FileNotFoundException shows a toast and
    	    		// finishes; any other exception is rethrown.
    	    		if(e.getCause() instanceof FileNotFoundException){
    	    			//SdCard 故障時対応
    	    			Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
    	    			finish();
    	    		} else {
    	    			throw e;
    	    		}
    	    	}
	}

}
