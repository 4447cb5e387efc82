/*
 * Relays a launch to MainAct as a main-action intent in a new task, then finishes at once so that
 * it leaves nothing of its own on screen.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 通知から起動され、MainActを起動して終了する
public class NotificationDisplay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MainAct.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
