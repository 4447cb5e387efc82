/*
 * Configuration screen for a newly placed widget. It reads the widget id and presets a cancelled
 * result. It then asks for a display type in a single-choice dialog, whose item, OK, cancel and
 * dismiss events go to WidgetTypeClickListener, DialogClickListener2 and DismissListener.
 */
package com.selrovio.evverex_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.selrovio.evverex.R;

import app.evverex.ui.DialogClickListener2;
import app.evverex.ui.DismissListener;
import common.WidgetTypeClickListener;

public class WidgetSettingAct extends Activity {
  /**
   * Maps list positions to type codes: position 3 means code 2. NotifyContentsPrefListener looks
   * up labels by the same positions.
   */
  public static final int[] typeOrder = {0, 1, 6, 2, 11, 9, 10, 3, 4, 5, 7, 8};
  public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  public int selectedType;
  private AlertDialog typeDialog;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //キャンセルされた時の為に初期値設定
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID
          ,AppWidgetManager.INVALID_APPWIDGET_ID);

      Intent intentResult = new Intent();
      intentResult.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
      // Presetting RESULT_CANCELED means that leaving without confirming tells the launcher not to
      // add the widget.
      setResult(RESULT_CANCELED, intentResult);
    }

    // 有効なウィジェットIDがなければこれ以上処理する意味なし
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // Without a valid id, the activity ends before any dialog is built.
      finish();
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // onResume runs again after the screen returns to the front. This guard keeps a second dialog
    // from stacking on one that is still showing.
    if (typeDialog != null && typeDialog.isShowing()) {
      return;
    }

    String[] items = getResources().getStringArray(R.array.widgettype);
    // Each newly built dialog starts with the first type selected.
    selectedType = 0;

    typeDialog = new AlertDialog.Builder(this).setTitle(R.string.wsa_type_dt)
        .setSingleChoiceItems(items, selectedType, new WidgetTypeClickListener(this, 1))
        .setPositiveButton(R.string.dialog_ok, new WidgetTypeClickListener(this, 0))
        .setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(9))
        .show();
    // The dismiss listener is attached after show() and receives code 4 along with this activity.
    typeDialog.setOnDismissListener(new DismissListener(4, this));
  }

  @Override
  protected void onDestroy() {
    if (typeDialog != null) {
      // Clearing the listener first keeps the teardown dismiss from reaching DismissListener.
      typeDialog.setOnDismissListener(null);
      typeDialog.dismiss();
      typeDialog = null;
    }
    super.onDestroy();
  }
}
