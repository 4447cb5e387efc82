/*
 * Forwards to the implementation package's MainAct on each resume and then finishes, so this
 * activity does not stay behind it.
 */
package com.selrovio.evverex;

import android.app.Activity;
import android.content.Intent;

public class MainAct extends Activity {
	@Override
	public final void onResume() {
		super.onResume();

		Intent i = new Intent();
		i.setClass(this, com.selrovio.evverex_impl.MainAct.class);
		startActivity(i);
		finish();
	}

}
