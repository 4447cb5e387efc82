package app.evverex.ui;

import android.app.Activity;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Fills the track export dialog from a background thread: the waypoints that the map app holds
 * for the track (checkBox, null when unsupported) and whether any point carries a phone signal
 * (container).
 */
public final class DetailHolder extends Thread {
    public final Activity context;
    public final int fromId;
    public final int endId;
    public final CheckBox checkBox;
    public final CheckBox container;

    public DetailHolder(Activity context, int fromId, int endId, CheckBox checkBox, CheckBox container) {
        this.context = context;
        this.fromId = fromId;
        this.endId = endId;
        this.checkBox = checkBox;
        this.container = container;
    }

    @Override
    public void run() {
        ArrayList points = RecordStorage.readRecords(context, fromId, endId);
        ArrayList waypoints = null;
        boolean signal = false;
        if (!points.isEmpty()) {
            try {
                waypoints = ExternalUtil.fetchTsvTracks(context, points);
            } catch (IllegalArgumentException e) {
                waypoints = null;
            }
        }
        for (int i = 0; i < points.size() && !signal; i++) {
            signal = ((TrackPoint) points.get(i)).extra2 > 0;
        }
        context.runOnUiThread(new UiUpdateTask(this, waypoints, signal));
    }
}
