/*
 * Serves as one dialog click handler for several screens. The type code chooses the action, and
 * target and arg carry what that action needs, cast to the expected class at click time. Depending
 * on type it picks a calendar month, steps a chart view, confirms deletion of chosen Drive files,
 * starts a restore behind a progress dialog, stores a pause setting, forwards a menu choice to
 * KukanAct, opens location settings or stops tracking. Each type must be paired with the matching
 * target and arg classes, or the casts throw.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.api.services.drive.model.File;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DialogClickListener4 implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;
    public final Object arg;

    public DialogClickListener4(int type, Object target, Object arg) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Stores the Context in arg and the Activity in target, the layout that the default case
     * reads.
     */
    public DialogClickListener4(Context ctx, Activity act, int index) {
        this.type = index;
        this.arg = ctx;
        this.target = act;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Object listener = this.target;
        Object option = this.arg;
        switch (this.type) {
            case 0:
                dialog.dismiss();
                int[] values = (int[]) option;
                // The arg array maps list position to a month value, so which indexes it directly.
                int month = values[which];
                CalendarAct calendarAct = (CalendarAct) listener;
                calendarAct.setDisplayedMonth(month);
                // currentPage is read only after setDisplayedMonth has run.
                calendarAct.calendarPager.setCurrentItem(calendarAct.currentPage);
                return;
            case 1:
                dialog.dismiss();
                int[] chartTypes = ChartAct.chartTypes;
                List list = (List) option;
                // Converts the picked entry's chart type to its position in chartTypes so it can
                // be compared with the current chart's position.
                int indexToChart = ExternalUtil.indexOfInt(chartTypes, ((Integer) ((SerialPair) list.get(which)).second).intValue());
                ChartAct actChart = (ChartAct) listener;
                int indexNowChart = ExternalUtil.indexOfInt(chartTypes, actChart.chartView.chartType);
                if (!ChartAct.chartData.hasBattery) {
                    // Type 4 is not selectable, so the following indexes shift down by one
                    if (((Integer) ((SerialPair) list.get(which)).second).intValue() == 4) {
                        indexToChart--;
                    }
                    if (actChart.chartView.chartType == 4) {
                        indexNowChart--;
                    }
                }
                // Moves one chart at a time toward the target. For example, going from position 1
                // to 3 calls showChartView(1, false) twice, and equal positions make no call.
                for (int i2 = 0; i2 < Math.abs(indexToChart - indexNowChart); i2++) {
                    actChart.showChartView((int) Math.signum(indexToChart - indexNowChart), false);
                }
                return;
            case 2:
                // The option is the set of chosen list positions. If nothing was chosen, control
                // goes straight back to the callback and no dialog is shown.
                if (((Set) option).isEmpty()) {
                    ((DeleteChoiceRunnable) listener).callback.onCleared();
                    return;
                }
                ArrayList arrayList = new ArrayList();
                Iterator it = ((Set) option).iterator();
                while (it.hasNext()) {
                    // Each chosen position indexes the runnable's files, collecting the Drive File
                    // objects to delete.
                    arrayList.add((File) ((DeleteChoiceRunnable) listener).files.get(((Integer) it.next()).intValue()));
                }

                LoadCallback loadCallback = ((DeleteChoiceRunnable) listener).callback;
                Activity activity = ((DeleteChoiceRunnable) listener).activity;
                // The message shows how many files were chosen, and the OK, Cancel and dismissal
                // handlers all receive the same callback.
                new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dialog_confirm)
                                .setMessage(activity.getString(R.string.gdu_delete_dm, Integer.valueOf(arrayList.size())))
                                .setPositiveButton(R.string.dialog_ok,
                                        new androidx.appcompat.widget.z_2(activity, arrayList,
                                                ((DeleteChoiceRunnable) listener).drive, loadCallback))
                                .setNegativeButton(R.string.dialog_cancel, new androidx.preference.g_2(5, loadCallback))
                                .setOnCancelListener(new CancelDispatcher(4, loadCallback))
                                .show();
                return;
            case 3:
                if (((Set) option).isEmpty()) {
                    ((RestoreDialogRunnable) listener).restoreListener.onCleared();
                    return;
                }
                // With something selected, it shows a progress dialog and starts the worker,
                // passing it this listener and the dialog.
                Dialog waitOverlay = BackupUtils.createProgressDialog(((RestoreDialogRunnable) listener).activity,
                        ((RestoreDialogRunnable) listener).activity.getString(R.string.gdi_prog_3));
                waitOverlay.show();
                waitOverlay.setOnCancelListener(new CancelFlagListener(1));
                new ProgressHolder(2, this, waitOverlay).start();
                return;
            case 4:
                SharedPreferences.Editor editor = ((PauseTimerClickListener) listener).activity
                        .getSharedPreferences("gim", Context.MODE_PRIVATE).edit();
                editor.putString("p1", ((EditText) option).getText().toString());
                // commit writes synchronously, so the new value is stored before the cached pause
                // minutes are reset.
                editor.commit();
                GpsCache.cachedPauseMinutes = null;
                return;
            case 5:
                dialog.dismiss();
                String[] strArr = (String[]) option;
                // The last entry only closes the dialog. Every other entry maps by position
                // through the array, so position 2 sends 7.
                if (which < strArr.length - 1) {
                    int selected = new int[] { 5, 6, 7, 8, 12 }[which];
                    ((KukanAct) listener).onMenuAction(selected);
                    return;
                }
                return;
            case 6:
                Activity fActivity = (Activity) option;
                // The arg Activity may be null. The target Activity then opens the system location
                // settings.
                if (fActivity != null) {
                    fActivity.finish();
                }
                Intent locationSettingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                ((Activity) listener).startActivity(locationSettingsIntent);
                return;
            case 7:
                dialog.dismiss();
                int[] items = (int[]) option;
                ((MainMenuClickListener) listener).act.onItemSelected(items[which]);
                return;
            // Any type outside 0 to 7 stops tracking, using the Context from arg and the Activity
            // from target.
            default:
                MainAct.stopTrack((Context) option, (Activity) listener, false);
                return;
        }
    }
}
