package app.evverex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.SdCardManageAct;

import java.io.File;
import java.util.List;

/**
 * Dialog button handler; the action selects the work done on click.
 * 0 = store the next PK_NGDPT time 12 hours ahead, 1 = set PAGARBAGE to false,
 * other = delete the listed files, then store the next PK_NGDPT time 1 hour ahead.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int action;
    public final androidx.fragment.app.c owner;

    public DialogActionListener(androidx.fragment.app.c owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (action) {
        case 0: {
            // 1 minute instead of 12 hours in debug mode
            long ngNext0 = (!MainAct.debug) ? 12*3600*1000L : 60*1000L;
            Activity act = (Activity) owner.f;
            // 12*3600*1000L is 43,200,000 ms, so the stored value is the current time plus 12
            // hours.
            long nextTime = System.currentTimeMillis() + ngNext0;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
            editor.putLong("PK_NGDPT", nextTime);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            return;
        }
        case 1: {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((Activity) owner.f).edit();
            editor.putBoolean("PAGARBAGE", false);
            editor.apply();
            return;
        }
        default: {
            Activity act = (Activity) owner.f;
            // An empty list deletes nothing, but the next PK_NGDPT time is still stored below.
            List<String> toDelete = (List<String>) owner.e;
            FileUtil.logDebug("deleteGarbageFiles start:" + toDelete.size());
            String sDir = SdCardManageAct.getEvverexDirPath(act);
            for (int i = 0; i < toDelete.size(); i++) {
                // The delete result is ignored, so a missing or undeletable file does not stop the
                // loop.
                new File(sDir, toDelete.get(i)).delete();
            }
            // 1 minute instead of 1 hour in debug mode
            long ngNext = (!MainAct.debug) ? 60*60*1000L : 60*1000L;
            // For example, 60*60*1000L adds 3,600,000 ms to the current time.
            long nextTime = System.currentTimeMillis() + ngNext;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((Activity) owner.f).edit();
            editor.putLong("PK_NGDPT", nextTime);
            editor.apply();
            return;
        }
        }
    }
}
