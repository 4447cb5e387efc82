package com.selrovio.evverex_impl;

import android.content.Context;
import android.preference.PreferenceManager;

/** The arrival alarm screens' settings: picked file paths, and the current position (run p5/p4, degrees x 1E6). */
final class Prefs {

    static String getString(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
    }

    static void putString(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
    }

    static int getLatitude(Context ctx) {
        return ctx.getSharedPreferences("run", Context.MODE_PRIVATE).getInt("p5", 0);
    }

    static int getLongitude(Context ctx) {
        return ctx.getSharedPreferences("run", Context.MODE_PRIVATE).getInt("p4", 0);
    }
}
