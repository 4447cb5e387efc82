/*
 * Dispatches view clicks for group-selection and URI-sharing actions, with the integer mode
 * choosing the branch and the three Object fields cast to whatever that branch needs. The
 * four-argument constructor supplies modes 0 to 2, which all treat source as a GroupListSelect.
 * The three-argument constructor fixes mode 3, which falls into the default branch and builds an
 * Intent from a saved URI. Mode 2 saves the chosen groups into CalendarAct and shared preferences
 * before starting a reload task.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import app.availability.TaggedHelper;

import com.google.android.gms.internal.auth.l_2;
import com.selrovio.evverex_impl.CalendarAct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * These are typed as Object because their meaning depends on mode; each branch casts them, so
     * mismatched arguments throw ClassCastException on click, not at construction.
     */
    public final Object source, target;
    public final int mode;
    public final Object extra;

    public ActionClickListener(Activity dSrc, String str, IntentHandler intentHandler) {
        // Mode 3 has no case of its own, so it is handled by the default branch of onClick.
        mode = 3;
        target = dSrc;
        source = str;
        extra = intentHandler;
    }

    public ActionClickListener(GroupListSelect groupListSelect, Object xVar, KeyEvent.Callback recorder, int mode) {
        this.mode = mode;
        source = groupListSelect;
        target = xVar;
        extra = recorder;
    }

    public final void onClick(View paramView) {
        switch (mode) {
        case 0:
            // Mode 0 shows the group list and passes a TaggedHelper that wraps this listener.
            TaggedHelper taggedTask = new TaggedHelper(13, this);
            ((GroupListSelect) source).show((Activity) target, taggedTask, null, null, false);
            return;
        case 1:
            final GroupListSelect gls = (GroupListSelect) source;
            // Mode 1 reads the selection at selectedIndex from the parallel codes and items
            // arrays, reports it to the StatusCallback in target, then dismisses the AlertDialog
            // in extra.
            GroupListSelect.debugLog("Sel:" + gls.codes[gls.selectedIndex] + ":" + gls.items[gls.selectedIndex]);
            ((StatusCallback) target).onStatus(gls.selectedIndex, gls.codes[gls.selectedIndex], gls.items[gls.selectedIndex]);
            ((AlertDialog) extra).dismiss();
            return;
        case 2:
            final GroupListSelect gls2 = (GroupListSelect) source;
            // This replaces the saved set with the current selection instead of merging the two.
            gls2.savedItems.clear();
            final HashSet<String> hashSet = gls2.savedItems;
            hashSet.addAll(gls2.selectedItems);
            final ArrayList<Integer> arrayList = new ArrayList<Integer>();
            final ArrayList<String> arrayList2 = new ArrayList<String>();
            // Each selected label is mapped back to its code through the first equal entry in
            // items; labels with no match are dropped. Example: items {"A","B","C"} with codes
            // {5,2,9} and selection {"C","A"} give codes 9 and 5, in hash-set order.
            for (final String str : hashSet) {
                for (int i2 = 0; i2 < gls2.items.length; ++i2) {
                    if (str.equals(gls2.items[i2])) {
                        arrayList.add(gls2.codes[i2]);
                        arrayList2.add(gls2.items[i2]);
                        break;
                    }
                }
            }
            final l_2 taggedHolder = (l_2) this.target;

            CalendarAct act = (CalendarAct) taggedHolder.f;

            act.selectedGroups.clear();
            final TreeSet<Integer> treeSet = act.selectedGroups;
            treeSet.addAll(arrayList);
            // The TreeSet sorts and de-duplicates the codes, so the example is stored as "5,9"
            // whatever order the hash set used; the join leaves no trailing comma.
            final StringBuilder sb = new StringBuilder();
            for (final Integer n : treeSet) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(n);
            }

            final Activity activity = (Activity) taggedHolder.e;

            // commit() writes synchronously, so the stored list is in place before the label
            // update and the load task below run.
            SharedPreferences.Editor editor = activity.getSharedPreferences("CA", 0).edit();
            editor.putString("P1", sb.toString());
            editor.commit();
            act.updateCustomGroupLabel();
            // This reloads the calendar in the background with the new group filter, and the
            // dialog is dismissed afterwards.
            new CalendarLoadTask(act, activity).execute((Void[])new Void[0]);
            ((AlertDialog) extra).dismiss();
            return;
        default:
            // The default branch covers mode 3 and any unknown mode. The builder's constructor
            // argument depends on whether the device runs API 21 or later, and the Intent built
            // from the URI saved under the key in source goes to the IntentHandler.
            androidx.preference.c intentBuilder = Build.VERSION.SDK_INT >= 21 ? new androidx.preference.c(10)
                    : new androidx.preference.c(9);
            final Activity extDir = (Activity) target;
            Intent intent = intentBuilder.i(extDir, BackupUtils.getSavedUri(extDir, (String) source));
            ((IntentHandler) extra).handleIntent(intent);
            return;
        }
    }
}
