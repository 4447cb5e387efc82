/*
 * Declares an empty activity with only Activity's default behaviour.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;

public class BluetoothAct extends Activity {
}
