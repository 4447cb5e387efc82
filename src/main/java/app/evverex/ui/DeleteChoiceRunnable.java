/*
 * Shows a multi-choice dialog over the given labels, with a set that the choice listener fills.
 * The OK handler receives this runnable and the set, which gives it the file list, the Drive
 * client and the callback. The Cancel and dismiss handlers receive only this runnable.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.api.services.drive.Drive;
import com.selrovio.evverex.R;

import app.ui.ViewAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class DeleteChoiceRunnable implements Runnable {
  public DeleteChoiceRunnable(GoogleDriveSync owner, Activity activity, String[] items, ViewAdapter callback, ArrayList files, Drive drive)
  {
    this.owner = owner;
    this.activity = activity;
    this.items = items;
    this.callback = callback;
    this.files = files;
    this.drive = drive;
  }

  public final GoogleDriveSync owner;
  public final Activity activity;
  /**
   * The labels are passed with a null checked-state array, so every box starts unchecked.
   */
  public final String[] items;
  public final LoadCallback callback;
  public final List files;
  public final Drive drive;

  @Override
  public final void run() {
    // A new set is made on each run, so every dialog starts with no selection. The choice listener
    // and the OK handler share this one instance, and that is how the checked items reach the OK
    // step.
    final HashSet target = new HashSet();
    (new AlertDialog.Builder(this.activity))
            .setTitle(R.string.gdu_delete_dt)
            .setMultiChoiceItems(this.items, null, new MultiChoiceListener(0, target))
            .setPositiveButton(R.string.dialog_ok, new DialogClickListener4(2,
                    this, target)).
                    setNegativeButton(R.string.dialog_cancel, new androidx.preference.g_2(4,
                            this))
            .setOnCancelListener(new CancelDispatcher(3,
                    this))
            .show();
  }
}
