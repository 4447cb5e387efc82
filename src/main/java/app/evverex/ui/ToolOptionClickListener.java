/*
 * Handles clicks in a tools panel, branching on a mode fixed at construction. Mode 0 opens a
 * progress dialog. Mode 1 stops the alarm and disables its button. The radio-group mode runs
 * whichever tool is checked.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.AlarmReceiver;
import com.selrovio.evverex_impl.MainAct;

import app.ui.ViewAdapter;

public final class ToolOptionClickListener implements View.OnClickListener {
  public final int mode;
  public final Activity activity;
  public final View view;

  /**
   * With this form, mode 1 casts the view back to Button, and mode 0 does not use the view.
   */
  public ToolOptionClickListener(Activity activity, Button button, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.view = button;
  }
  
  /**
   * The radio-group form fixes the mode at 2, which reaches the default branch.
   */
  public ToolOptionClickListener(RadioGroup radioGroup, Activity activity) {
    this.mode = 2;
    this.view = radioGroup;
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View clickedView) {
    switch (this.mode) {
      default:
        // Runs the tool selected in the radio group
        RadioGroup radioGroup = (RadioGroup)this.view;
        Activity host = this.activity;
        // With nothing checked this returns -1, no id matches, and the click does nothing.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.astool_1) {
          host.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        } else if (checkedId == R.id.astool_2) {
          host.startActivity(new Intent("android.settings.AIRPLANE_MODE_SETTINGS"));
        } else if (checkedId == R.id.astool_3) {
          // A Handler built here binds to the click's thread, the main thread, so anything posted
          // through it runs on the UI thread.
          GpsController.downloadAssistData(host, new Handler(), true);
        } else if (checkedId == R.id.astool_4) {
          GpsController.resetAssist(host.getApplicationContext());
        }
        return;
      case 1:
        // The activity must be a MainAct, or the cast throws. The button is disabled only after
        // stopAlarm returns.
        AlarmReceiver.stopAlarm(((MainAct)this.activity).mainActivity);
        ((Button)this.view).setEnabled(false);
        return;
      // Mode 0 breaks out to the code after the switch.
      case 0:
        break;
    } 
    // The adapter holds this listener under tag 15 and is handed to the progress dialog together
    // with the color from ExternalUtil.
    ViewAdapter adapter = new ViewAdapter(15, this);
    (new ProgressPanelDialog(this.activity, adapter, ExternalUtil.color)).show();
  }
}
