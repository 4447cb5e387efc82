/*
 * A ProgressDialog that sends its window detachment to BackupUtils.dismissSafely instead of the
 * superclass handler.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.ProgressDialog;

public final class DetachAwareProgressDialog extends ProgressDialog {

  public DetachAwareProgressDialog(Activity activity) {
    super(activity);
  }

  @Override
  public void onDetachedFromWindow() {
    BackupUtils.dismissSafely(this);
  }
}
