/*
 * Opens a dialog with a name field and a numeric radius field. On OK it appends a new alarm at the
 * activity's current latitude and longitude to a fresh copy of its list, saves it through
 * AlarmReceiver, then redraws the rows and the title.
 */
package com.selrovio.evverex_impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrovio.evverex.R;

import java.util.ArrayList;

/**
 * The add button: a new arrival alarm at the list's position (the current position), with the
 * name and radius typed in the dialog (the radius starts at the "ALMR" setting).
 */
final class AddClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    final ArrivalAlarmListAct activity;
    /**
     * Both fields are replaced each time the dialog opens, so the OK handler reads the fields of
     * the latest dialog.
     */
    EditText nameText, radiusText;

    AddClickListener(ArrivalAlarmListAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ArrivalAlarmListAct a = activity;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        nameText = new EditText(a);
        nameText.setSingleLine(true);
        radiusText = new EditText(a);
        radiusText.setInputType(InputType.TYPE_CLASS_NUMBER);
        radiusText.setHint(R.string.sa_arm_rad_t);
        // Prefilled from the "ALMR" setting, or "30" when that setting is not stored.
        radiusText.setText(PreferenceManager.getDefaultSharedPreferences(a).getString("ALMR", "30"));
        box.addView(nameText);
        box.addView(radiusText);
        new AlertDialog.Builder(a).setTitle(R.string.sa_arm_list_t).setView(box)
                .setPositiveButton(R.string.dialog_ok, this)
                .setNegativeButton(R.string.dialog_cancel, null).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrivalAlarmListAct a = activity;
        // Commas become spaces before trimming, so "Home, gate" is stored as "Home  gate". A name
        // of only commas or spaces ends up empty, and nothing is added.
        String name = nameText.getText().toString().replace(",", " ").trim();
        if (TextUtils.isEmpty(name)) return;
        AlarmItem item = new AlarmItem();
        item.latitude = a.latitude;
        item.longitude = a.longitude;
        item.name = name;
        try {
            // An empty or too large radius, such as "" or "99999999999", fails to parse and falls
            // back to 30 metres.
            item.radius = Integer.parseInt(radiusText.getText().toString());
        } catch (NumberFormatException e) {
            item.radius = 30;
        }
        // A copy, since the loaded list may not be modifiable.
        ArrayList list = new ArrayList();
        if (a.alarms != null) list.addAll(a.alarms);
        list.add(item);
        a.alarms = list;
        // The adapter and updateTitle both read a.alarms, which already points at the list that
        // now holds the new alarm.
        AlarmReceiver.save(a.alarms);
        a.adapter.refresh();
        a.updateTitle();
    }
}
