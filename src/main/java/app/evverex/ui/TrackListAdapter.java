/*
 * List adapter that shows one row per track with a non-null start time. Each row takes its title
 * and description from a label object built from the string array that labelsByTime holds under
 * the track's start time in milliseconds. Each row also shows the time range and a distance and
 * duration line, both cached per position after they are first built. The row at currentIndex is
 * drawn green and disabled. Observers are not kept and the track list is fixed after construction,
 * so the caches stay valid for the adapter's life.
 */
package app.evverex.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import util.StringUtil;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TrackListAdapter implements ListAdapter {
    
    public final Activity activity;
    public final Map labelsByTime;
    public final ArrayList tracks = new ArrayList();
    /**
     * Caches keyed by row position; valid because tracks never changes after the constructor.
     */
    public final HashMap durationTexts = new HashMap();
    public final HashMap dateTexts = new HashMap();
    /**
     * Fixed-width pattern: the date is always the first 10 characters and the time starts at index
     * 11, which getView relies on.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public final int currentIndex;

    public TrackListAdapter(Activity activity, Map labelsByTime, List entries, int currentIndex) {
        this.activity = activity;
        this.labelsByTime = labelsByTime;
        this.currentIndex = currentIndex;

        // Entries with a null startTime are dropped, so positions here can differ from indexes in
        // entries; currentIndex is compared with positions in this filtered list.
        for(int i = 0; i < entries.size(); ++i) {
            if(((TrackEntry)entries.get(i)).startTime != null) {
                this.tracks.add((TrackEntry)entries.get(i));
            }
        }

    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because isEnabled turns off the row at currentIndex.
        return false;
    }

    @Override
    public int getCount() {
        return this.tracks == null?0:this.tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return this.tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = this.activity;
        View view;
        if(convertView != null) {
            view = convertView;
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.edittracklist_row, parent, false);
        }

        TrackEntry track = (TrackEntry)this.tracks.get(position);
        Long startKey = Long.valueOf(track.startTime.getTime());
        androidx.fragment.app.g_2 label = androidx.fragment.app.g_2.B((String[])this.labelsByTime.get(startKey));
        TextView titleView = (TextView)view.findViewById(R.id.ltext1);
        titleView.setText((String)label.e);
        int color;
        if(position == this.currentIndex) {
            // ARGB 0xFF00FF00, opaque green, for the current row; -1 is opaque white for the rest.
            color = -16711936;
        } else {
            color = -1;
        }

        titleView.setTextColor(color);
        String dateText = (String)this.dateTexts.get(Integer.valueOf(position));
        if(dateText == null) {
            DateFormat format = this.dateFormat;
            String start = format.format(track.startTime);
            String end = format.format(track.endTime);
            // Same day: show the end time without its date part
            if(start.substring(0, 10).equals(end.substring(0, 10))) {
                // For 08:00:00 to 09:30:00 on the same day this gives the full start stamp, a
                // fullwidth tilde and just 09:30:00.
                dateText = StringUtil.builderOf(start, "\uff5e").append(end.substring(11)).toString();
            } else {
                dateText = start + "\uff5e" + end;
            }

            this.dateTexts.put(Integer.valueOf(position), dateText);
        }

        TextView dateView = (TextView)view.findViewById(R.id.ltext3);
        dateView.setText(dateText);
        String description = (String)label.f;
        TextView descriptionView = (TextView)view.findViewById(R.id.ltext1d);
        if(TextUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }

        String durationText = (String)this.durationTexts.get(Integer.valueOf(position));
        if(durationText == null) {
            // Whole seconds, truncated: 5,400,500 ms between start and end gives 5400.
            int seconds = (int)((track.endTime.getTime() - track.startTime.getTime()) / 1000);

            try {
                durationText = ExternalUtil.formatDistance(KukanAct.countTrackPoints(activity, track)) + " ("
                        + KukanAct.formatDuration(activity, seconds, false) + ")";
                this.durationTexts.put(Integer.valueOf(position), durationText);
            } catch (RuntimeException e) {
                // Only a missing file is tolerated: durationText stays null, nothing is cached,
                // the row shows no duration and the next getView tries again. Other runtime errors
                // propagate.
                if(!(e.getCause() instanceof FileNotFoundException)) {
                    throw e;
                }
            }
        }

        TextView durationView = (TextView)view.findViewById(R.id.ltext2);
        durationView.setText(durationText);

        // Font sizes are read and applied on every bind; the duration text uses the description
        // size.
        ExternalUtil.setTextSizeIfPositive(titleView, RecordStorage.getFontSizeTitle(activity));
        ExternalUtil.setTextSizeIfPositive(dateView, RecordStorage.getFontSizePosition(activity));
        ExternalUtil.setTextSizeIfPositive(descriptionView, RecordStorage.getFontSizeDesc(activity));
        ExternalUtil.setTextSizeIfPositive(durationView, RecordStorage.getFontSizeDesc(activity));
        return view;

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != this.currentIndex;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
