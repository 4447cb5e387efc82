/*
 * Gives one row per AlarmItem in the activity's alarms list. Each clickable view carries an int
 * pair tag {kind, position}, and the single onClick uses it to tell three taps apart: 0 on the
 * text previews the ringtone, 1 on the first button opens the system ringtone picker, and 2 on the
 * second button removes the alarm.
 */
package com.selrovio.evverex_impl;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of the arrival alarm list: name, radius and memo (a tap previews the ringtone), a button
 * that picks the alarm's ringtone (request code 20 + position) and one that removes the alarm.
 */
final class AlarmListAdapter extends BaseAdapter implements View.OnClickListener {
    final ArrivalAlarmListAct activity;
    final Context context;

    AlarmListAdapter(ArrivalAlarmListAct activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are not called before alarms is
        // loaded.
        return activity.alarms == null ? 0 : activity.alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call, and convertView is not reused.
        AlarmItem a = (AlarmItem) getItem(position);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(context);
        // Reads, for example, "Station (30m)", with the memo on a second line when it is not
        // empty.
        text.setText(a.name + " (" + a.radius + "m)" + (TextUtils.isEmpty(a.note) ? "" : "\n" + a.note));
        text.setTag(new int[]{0, position});
        text.setOnClickListener(this);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button(android.R.drawable.ic_lock_silent_mode_off, 1, position));
        row.addView(button(android.R.drawable.ic_menu_delete, 2, position));
        return row;
    }

    private ImageButton button(int icon, int kind, int position) {
        ImageButton b = new ImageButton(context);
        b.setImageResource(icon);
        b.setTag(new int[]{kind, position});
        b.setOnClickListener(this);
        return b;
    }

    @Override
    public void onClick(View v) {
        int[] tag = (int[]) v.getTag();
        AlarmItem a = (AlarmItem) getItem(tag[1]);
        if (tag[0] == 0) {
            // The player is created on the first preview and then kept on the activity, where
            // AlarmPlayer stops and releases any earlier preview before starting the next one.
            if (activity.player == null) activity.player = new AlarmPlayer(activity);
            activity.player.play(a.ringtoneUri);
        } else if (tag[0] == 1) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            // With no ringtone set, the picker opens with nothing preselected.
            if (!TextUtils.isEmpty(a.ringtoneUri)) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(a.ringtoneUri));
            }
            // The request code carries the row position: position 3 gives request code 23.
            activity.startActivityForResult(intent, 20 + tag[1]);
        } else {
            activity.removeAlarm(tag[1]);
        }
    }
}
