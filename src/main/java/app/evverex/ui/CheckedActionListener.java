/*
 * Reacts to a compound button being toggled in one of three ways, picked by mode. It can uncheck
 * the box again when an installed package's version code falls in a rejected range. It can add or
 * remove a track id in the adapter's activity selection set. Or it can dismiss a dialog and
 * request calendar write access. What context and target hold depends on mode, and each branch
 * casts them to the types its constructor supplied.
 */
package app.evverex.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selrovio.evverex.R;
import androidx.core.content.ContextCompat;

public final class CheckedActionListener implements CompoundButton.OnCheckedChangeListener {

    public final Object context;
    public final Object target;
    public final int mode; // 0=ChiZroid version check, 1=group member selection, other=WRITE_CALENDAR permission check

    /**
     * Used for the version and permission modes, where the target is a CheckBox or an AlertDialog;
     * both implement KeyEvent.Callback.
     */
    public CheckedActionListener(Activity act, KeyEvent.Callback wantTarget, int wantMode) {
    	mode = wantMode;
        context = act;
    	target = wantTarget;

    }

    public CheckedActionListener(BookmarkRowAdapter adapter, TrackEntry entry) {
        mode = 1;
        target = adapter;
        context = entry;
    }

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		boolean on = isChecked;

		Activity act;

		Object currentTarget = this.target;

		switch(mode) {
		case 0:
			if(!on) return;
			act = (Activity)(context);
			int ver = ExternalUtil.getVersionCodeOf(act, "com.selrovio.chizroid");
			// Accepted codes are 16200 through 99999 and 116200 upward; for example, 105000 fails
			// both tests, so the toast shows and the box is unchecked.
			if(ver < 116200
					&& (ver >= 100000 || ver < 16200)) {
				Toast.makeText(act,
						act.getString(R.string.sa_t_chizroidX, "v16.20"),
						Toast.LENGTH_LONG).show();
				((CheckBox)currentTarget).setChecked(false);
			}
			return;
		case 1: {
			BookmarkRowAdapter rowAdapter = (BookmarkRowAdapter) currentTarget;
			Integer key = ((TrackEntry) context).trackId;

			if (on) {
				rowAdapter.activity.selectedIds.add(key);
			} else {
				rowAdapter.activity.selectedIds.remove(key);
			}
			return;
		}
		default:
			if(!on) return;
			act = (Activity)(context);
			boolean needAskPermission = ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED;
			if(needAskPermission) {
				((AlertDialog)(currentTarget)).dismiss();
				TrackExporter.requestPermissionsWithRationale(act, new String[]{Manifest.permission.WRITE_CALENDAR}, null, 104);
			}
			return;
		}
	}

}
