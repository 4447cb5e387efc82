/*
 * Holds an SDK-level flag and writes four values into the private FGSU preferences under keys P1
 * to P4. The values are saved with a synchronous commit, so they are stored by the time savePrefs
 * returns.
 */
package app.evverex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public abstract class PrefStore {
    public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= 21;

    public static void savePrefs(Context context, String p1, String p2, String p3, long p4) {
        SharedPreferences p = context.getSharedPreferences("FGSU", 0);
        SharedPreferences.Editor ed = p.edit();
        ed.putString("P1", p1);
        ed.putString("P2", p2);
        ed.putString("P3", p3);
        ed.putLong("P4", p4);
        ed.commit();
    }
}
