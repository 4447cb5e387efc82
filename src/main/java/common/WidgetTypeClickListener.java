package common;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.selrovio.evverex_impl.WidgetService;
import com.selrovio.evverex_impl.WidgetSettingAct;

/**
 * The widget type dialog: kind 1 notes the picked row, kind 0 (OK) stores its type code under the
 * widget id in "WS", redraws the widgets and finishes with RESULT_OK.
 */
public final class WidgetTypeClickListener implements DialogInterface.OnClickListener {
    public final WidgetSettingAct activity;
    public final int kind;

    public WidgetTypeClickListener(WidgetSettingAct activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WidgetSettingAct a = activity;
        if (kind == 1) {
            a.selectedType = which;
            return;
        }
        a.getSharedPreferences("WS", Context.MODE_PRIVATE).edit()
                .putInt(String.valueOf(a.widgetId), WidgetSettingAct.typeOrder[a.selectedType]).apply();
        WidgetService.startWidgetService(a);
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, a.widgetId);
        a.setResult(Activity.RESULT_OK, result);
        a.finish();
    }
}
