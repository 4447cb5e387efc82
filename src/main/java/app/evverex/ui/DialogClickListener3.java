/*
 * Handles a click in one of several dialogs, with kind picking the action and three Object slots
 * whose meaning depends on it. Kind 0 opens a chart for a picked calendar entry. Kind 1 adds a
 * track's time span as a calendar event. Kind 2 launches a chosen app with a prepared intent, and
 * kind 3 saves a sort choice and then runs a callback. Any other kind saves two export checkboxes.
 * Each slot is cast back to the type its kind expects, so a listener built with mismatched objects
 * fails with a ClassCastException on click.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.KukanAct;

import java.util.List;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    /**
     * Kind 0: primary holds the TrackEntry list, secondary the label strings at the same
     * positions, tertiary the CalendarAct.
     */
    public DialogClickListener3(CalendarAct act, List chartLvList, List chartKukanList) {
        kind = 0;
        tertiary = act;
        primary = chartLvList;
        secondary = chartKukanList;
    }

    /**
     * Kind 1: primary is the EditText whose text becomes the event title at click time, secondary
     * the track whose start and end set the event span, tertiary the Activity.
     */
    public DialogClickListener3(EditText editText, TrackEntry track, Activity ctx, String title) {
        kind = 1;
        primary = editText;
        secondary = track;
        tertiary = ctx;
    }

    /**
     * General form for kinds 2 and above; the meaning of each slot is given at its case below.
     */
    public DialogClickListener3(Object primary, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        final DialogInterface dialog = arg0;
        final int which = arg1;
        switch (kind) {
            case 0: {
                dialog.dismiss();
                List sublist = (List) primary;
                // A which equal to the entry count points past the last entry and only dismisses
                // the dialog. For example, with 3 entries, which 3 does nothing more.
                if (which == sublist.size()) {
                    break;  // 何もしない
                }
                TrackEntry kukan = (TrackEntry) sublist.get(which);
                String tt = (String) ((List) secondary).get(which);
                CalendarAct a = (CalendarAct) tertiary;
                CalendarAct.debugLog("which=" + which + ",kukan=" + tt);
                // Keeps the month being shown, in epoch milliseconds, before the chart opens in
                // mode 2.
                a.pendingDate = a.displayedMonth.getTime().getTime();

                KukanAct.openChart(a, 2, kukan, tt, null);
                break;
            } case 1: {
                Activity a = (Activity) tertiary;
                String sTitle = ((EditText) primary).getText().toString();
                TrackEntry track = (TrackEntry) secondary;

                long startTimeMillis = track.startTime.getTime();
                long endTimeMillis = track.endTime.getTime();

                // Tries the standard calendar insert intent first, with begin, end and title
                // extras. If starting it throws, for example when no app handles it, the event is
                // written through ExternalUtil.insertCalendarRecord. A toast shows only if that
                // also fails.
                try { // 通常のintentでの呼び出しを試す
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTimeMillis)
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeMillis)
                            .putExtra(CalendarContract.Events.TITLE, sTitle);
                    a.startActivity(intent);
                } catch (Exception e) { // 失敗時は別の方法で登録を試す
                    boolean bOk = ExternalUtil.insertCalendarRecord(a, track, sTitle);

                    if (!bOk) {
                        Toast.makeText(a, R.string.eu_t_gcalendar_err, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            } case 2: {
                dialog.dismiss();
                // primary is the ResolveInfo list the user picked from. The chosen entry's package
                // and class make the intent explicit, so only that app receives it.
                ActivityInfo ai = ((ResolveInfo) ((List) primary).get(which)).activityInfo;
                String pkgName = ai.packageName;
                String className = ai.name;
                Intent intent = (Intent) secondary;

                intent.setClassName(pkgName, className);
                // If the target activity can't be found, the error is dropped and nothing else
                // happens.
                try {
                    ((Activity) tertiary).startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                break;
            } case 3: {
                int[] defs = (int[]) secondary;
                // The sort type is taken from defs at the index held in ExternalUtil.retryCount,
                // so that static must already hold the picked position when this button is
                // pressed.
                int iKsortTypInp = defs[ExternalUtil.retryCount];
                Activity Aa = (Activity) primary;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Aa);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt("PK_KSORT", iKsortTypInp);
                ed.apply();

                // The callback runs after apply, which updates the in-memory preferences at once,
                // so it already sees the new PK_KSORT value.
                Runnable onReady = (Runnable) tertiary;
                onReady.run();
                break;
            } default: {
                // Other kinds: primary is the Activity, and secondary and tertiary are the two
                // checkboxes saved as PAEXPORT and PAGCAL.
                final CheckBox cb1 = (CheckBox) secondary;
                final Activity a = (Activity) primary;

                boolean part_export = cb1.isChecked();
                SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(a);
                SharedPreferences.Editor edit = pref1.edit();
                edit.putBoolean("PAEXPORT", part_export);
                edit.apply();

                final CheckBox cb2 = (CheckBox) tertiary;
                boolean gcal_export = cb2.isChecked();
                SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(a);
                SharedPreferences.Editor edit2 = pref2.edit();
                edit2.putBoolean("PAGCAL", gcal_export);
                edit2.apply();

                dialog.dismiss();
                break;
            }

        }
    }
}
