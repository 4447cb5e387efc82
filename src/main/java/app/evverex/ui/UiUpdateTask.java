package app.evverex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.KukanAct;

import java.util.ArrayList;

/**
 * Runnable with two jobs, chosen by constructor. Mode 0 labels a detail holder's waypoint checkbox
 * with the waypoint count, or with a not-supported text when the list is null. It disables and
 * unchecks that checkbox when the list is null or empty, and shows or hides the holder's container
 * by flag. Any exception in this mode is swallowed. Mode 1 stores the inverse of the flag as
 * preference p20 and passes the same inverse to KukanAct.setupTrackFunctions for the given view.
 */
public final class UiUpdateTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final boolean enabled;
    public final int mode;

    // Constructor for mode 1 (Context + View + boolean)
    public UiUpdateTask(Context context, View view, boolean flag) {
        this.mode = 1;
        this.enabled = flag;
        this.payload = context;
        this.target = view;
    }

    // Constructor for mode 0 (DetailHolder + ArrayList + boolean)
    public UiUpdateTask(DetailHolder holder, ArrayList items, boolean flag) {
        this.mode = 0;
        this.target = holder;
        this.payload = items;
        this.enabled = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // mode0: update detail holder UI
                try {
                    DetailHolder holder = (DetailHolder) this.target;
                    // The label takes the form "<include-waypoints text>(N)", for example "(3)"
                    // after the text when the list holds three items.
                    CheckBox cb = holder.checkBox;
                    StringBuilder sb = new StringBuilder();
                    sb.append(holder.context.getString(R.string.tex_includewpt)).append("(");

                    ArrayList list = (ArrayList) this.payload;
                    // null 時の代替メッセージ
                    String sizeOrNull;
                    if (list != null) {
                        sizeOrNull = String.valueOf(list.size());
                    } else {
                        sizeOrNull = holder.context.getString(R.string.eu_notsupported);
                    }
                    sb.append(sizeOrNull);
                    sb.append(")");
                    cb.setText(sb.toString());

                    // Only disabling is done here; the checkbox is never re-enabled, so a holder
                    // once disabled stays disabled.
                    boolean disableState = (list == null) || (list.size() == 0);
                    if (disableState) {
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                    }
                    View containerToToggle = holder.container;
                    // visible when flag is true, otherwise GONE
                    int visibility;
                    if (this.enabled == true) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    containerToToggle.setVisibility(visibility);

                } catch (Exception ignored) {
                    // exceptions are ignored
                }
                break;
            default:
                // mode1: update SharedPreferences and setupTrackFunctions
                boolean flag = this.enabled;
                // The stored value is inverted: a true flag writes p20 = 0 and a false flag writes
                // 1, and setupTrackFunctions receives that same inverted boolean.
                boolean not = !flag;
                Context ctx = (Context) this.payload;
                SharedPreferences prefs = RecordStorage.getRunPrefs(ctx);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("p20", not ? 1 : 0);
                // apply() writes the preference asynchronously, and the view setup below does not
                // wait for it.
                editor.apply();
                View botRow = (View) this.target;
                KukanAct.setupTrackFunctions(ctx, botRow, not);
                break;
        }
    }
}
