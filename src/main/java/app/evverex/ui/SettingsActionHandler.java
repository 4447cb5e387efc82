/*
 * Callback object for several settings actions tied to one activity. It starts intents for a
 * result, opens a store dialog from a preference click, and shows the gdu_logout toast when a task
 * succeeds.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.KukanAct;
import com.google.android.gms.tasks.OnSuccessListener;

public final class SettingsActionHandler implements IntentHandler, OnSuccessListener<Void>, Preference.OnPreferenceClickListener {
   public final int kind;
   public final Activity activity;

   public SettingsActionHandler(Activity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public void handleIntent(Intent intent) {
      // The request code depends on the activity type: 107 for KukanAct and 11 for ChartAct. Any
      // other activity drops the intent.
      Activity activity = this.activity;
      int requestCode;
      if(activity instanceof KukanAct) {
         requestCode = 107;
      } else {
         if(!(activity instanceof ChartAct)) {
            return;
         }

         requestCode = 11;
      }

      activity.startActivityForResult(intent, requestCode);
   }

   @Override
   public boolean onPreferenceClick(Preference preference) {
      // Kind 2 opens the store dialog for one package name, and every other kind opens it for the
      // other. Both branches return true, marking the click as handled.
      switch(this.kind) {
      case 2:
         ExternalUtil.showGooglePlayDialog(this.activity, "com.selrovio.gpxpsearch");
         return true;
      default:
         ExternalUtil.showGooglePlayDialog(this.activity, "com.selrovio.evverex_rcon");
         return true;
      }
   }

   @Override
   public void onSuccess(Void result) {
      Void vresult = (Void)result;
      GoogleDriveSync.logDebug("->ok");
      // The duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.gdu_logout, 1).show();
   }
}
