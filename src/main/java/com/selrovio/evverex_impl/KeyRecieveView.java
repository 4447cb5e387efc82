/*
 * Turns hardware key presses into app commands. The constructor records which activity hosts the
 * view as screenType 0 to 3, onAttachedToWindow takes focus so key events arrive here, and
 * onKeyDown maps the key through getKeyCommand to a command number from preferences, then runs it
 * with dispatchKeyCommand. Returning false leaves the key to normal system handling.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.ActionRunnable;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.ExternalUtil;

import java.io.FileNotFoundException;

public class KeyRecieveView extends View {

	public static void log(String s) {
		if (MainAct.debug) Log.d("**evverex KeyRecieveView", s);
	}
	
	public int screenType;
	public final Activity activity;
	
	/**
	 * Maps the host to screenType: KukanAct 1, MainAct 0, ChartAct 2, CalendarAct 3; any other
	 * host returns early without setting the field.
	 */
	public KeyRecieveView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		log("KeyRecieveView created");
		activity=(Activity) ctx;
		int jikuSa;
		if (ctx instanceof KukanAct) {
			log("instanceof KukanAct");
			jikuSa=1;
		} else if (ctx instanceof MainAct) {
			log("instanceof MainAct");
			jikuSa=0;
		} else if (ctx instanceof ChartAct) {
			log("instanceof ChartAct");
			jikuSa=2;
		} else if (ctx instanceof CalendarAct) {
			log("instanceof CalendarAct");
			jikuSa=3;
		} else {
			return ;
		}
		screenType=jikuSa;
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		log("onAttachedToWindow");
		// Focus in touch mode is needed too, otherwise the view would not get key events on a
		// touch screen.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		log("onKeyDown");
		final int jikuSa=screenType;
		final Activity act=activity;
		
		// Back on the main screen finishes the activity directly instead of using the command
		// table.
		if (keyCode==KeyEvent.KEYCODE_BACK && jikuSa==0) {
			final MainAct mAct= (MainAct)act;
			mAct.finish();
			
			return true;
		}
		
		event.getMetaState();
		
		final int cmd=getKeyCommand(keyCode, jikuSa, act);
		log("cmd="+cmd);
		
		try {
			return dispatchKeyCommand(cmd, jikuSa, act);
		} catch (RuntimeException ee) {
			final Throwable orgE = ee.getCause();
			if (orgE instanceof FileNotFoundException) {
				Toast.makeText(act, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
				return false;
			} else throw ee;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static int getKeyCommand(int keyCode, int jikuSa, Activity act) {
		String defStr;
		
		// Volume keys read a per-screen preference indexed by screenType, so it must be 0 to 3;
		// e.g. volume up on screen 1 with nothing saved yields "4", parsed to command 4.
		if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
			final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(act);
			int defVal;
			switch (jikuSa) {
			case 0 :
			case 2 : defVal=16; break;
			case 1 : defVal=4; break;
			case 3 : defVal=6; break;
			default : defVal=0;
			}
			defStr=sp.getString(RecordStorage.volUpCommandKeys[jikuSa], String.valueOf(defVal));
		} else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
			final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(act);
			int defVal;
			switch (jikuSa) {
			case 0 :
			case 2 : defVal=16; break;
			case 1 : defVal=3; break;
			case 3 : defVal=5; break;
			default : defVal=0;
			}
			defStr=sp.getString(RecordStorage.volDownCommandKeys[jikuSa], String.valueOf(defVal));
		} else if (keyCode==KeyEvent.KEYCODE_SEARCH) {
			// Search and camera or focus keys default to command 2 but keep separate preferences.
			defStr=PreferenceManager.getDefaultSharedPreferences(act).getString("PK_SEARCH_BTN_COMMAND",
					String.valueOf(2) );
		} else if (keyCode==KeyEvent.KEYCODE_CAMERA || keyCode==KeyEvent.KEYCODE_FOCUS) {
			defStr=PreferenceManager.getDefaultSharedPreferences(act).getString("PK_CAMERA_BTN_COMMAND",
					String.valueOf(2) );
		} else {
			return 0;
		}
		// A stored value that is not a number gives 0, which dispatchKeyCommand treats as
		// unhandled.
		try {
			return Integer.parseInt(defStr);
		} catch (NumberFormatException ee) {
			return 0;
		}
	}
	
	//--------------------------------------------------------------------------------------

	public static boolean dispatchKeyCommand(final int cmd, int jikuSa, final Activity act) {
		boolean ret=true;
		
		// Command 0 means none, so the key goes back to the system.
		if (cmd==0) {
			return false;
		} else if (cmd==2) {			
			ExternalUtil.exportToChizroid(act);
		} else if (cmd==3) {
			// Commands 3 to 6, 14 and 15 act only on their own screen, queuing an ActionRunnable
			// on the UI thread; elsewhere they return false. 15 maps to action 7 and 14 to action
			// 8.
			if (jikuSa==1) {
				act.runOnUiThread(new ActionRunnable(act, 3) );
			} else ret=false;
		} else if (cmd==4) {
			if (jikuSa==1) {
				act.runOnUiThread(new ActionRunnable(act, 4) );
			} else ret=false;
		} else if (cmd==5) {
			if (jikuSa==3) {
				act.runOnUiThread(new ActionRunnable(act, 5) );
			} else ret=false;
		} else if (cmd==6) {
			if (jikuSa==3) {
				act.runOnUiThread(new ActionRunnable(act, 6) );
			} else ret=false;
		} else if (cmd==15) {
			if (jikuSa==3) {
				act.runOnUiThread(new ActionRunnable(act, 7) );
			} else ret=false;
		} else if (cmd==14) {
			if (jikuSa==3) {
				act.runOnUiThread(new ActionRunnable(act, 8) );
			} else ret=false;
		} else if (cmd==16) {
			// Command 16, the volume default on screens 0 and 2, runs action 9 on screen 3 and
			// action 10 elsewhere; a failure to post it returns false.
			try {
				if (jikuSa==3) {
					act.runOnUiThread(new ActionRunnable(act, 9) );
				} else {
					act.runOnUiThread(new ActionRunnable(act, 10) );
				}			
			} catch (Exception ignore) {
				ret=false;
			}
		} else {
			ret=false;
		}
		
		return ret;
	}
	
}
