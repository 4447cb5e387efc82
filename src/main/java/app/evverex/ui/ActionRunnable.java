/*
 * Runs one UI action on the given activity, chosen by the kind fixed at construction. The actions
 * are a battery-estimate dialog, a toast, a no-data alert, paging through KukanAct's groups,
 * stepping CalendarAct by month or year, opening calendar settings, opening the options menu, and
 * requesting location or storage permission. Kinds 3 to 9 cast the activity, so the caller must
 * pass a KukanAct or CalendarAct to match. The code builds dialogs and moves views, so run has to
 * execute on the UI thread.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.CalendarSettingAct;
import com.selrovio.evverex_impl.KukanAct;

import java.util.Set;

public final class ActionRunnable implements Runnable {

	public final int kind;
	public final Activity activity;

	public ActionRunnable(Activity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void run() {

		Activity activity = this.activity;

		switch (kind) {

			case 0:
				// バッテリー残量ごとの推定時間を表示
				{

					// Thresholds are listed from highest to lowest, so the message lines come out
					// in that order.
					final int cntEst = 4;
					int[] showingPercent = new int[]{30, 20, 10, 0};
					String strMsg = "";
					for (int i = 0;i < cntEst; i++) {
						int minute = RecordStorage.estimateMinutesToCapacity(activity, showingPercent[i]);
						// A threshold whose estimate is zero or negative is left out, so the
						// message is empty when no threshold yields a positive value. For example,
						// if only 30% gives 90 minutes, the message is one line: " 30% " followed
						// by the formatted 90 minutes.
						if (minute > 0) {
							strMsg += " " + showingPercent[i] + "% " + KukanAct.formatMinutes(activity, minute) + "\n";
						}
					}

					AlertDialog.Builder bld = new AlertDialog.Builder(activity);
					bld.setIcon(android.R.drawable.ic_dialog_info);
					bld.setTitle(R.string.bm_batteryest_dt);
					bld.setMessage(strMsg);
					bld.setPositiveButton(R.string.dialog_ok, new DialogClickListener2(2));

					bld.show();
				}
				break;

			case 1:
				// garbage not found
				Toast.makeText(activity, R.string.fu_t_garbagenotfound, Toast.LENGTH_SHORT).show();
				break;

			case 2:
				// データなし
				if (!activity.isFinishing()) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
					dialog.setMessage(R.string.gdu_nodata);
					dialog.setPositiveButton(R.string.dialog_ok, new ClickHandler(7));
					dialog.show();
				}
				break;

			case 3:
				// 次ページへ
				{
					KukanAct ka = (KukanAct) activity;
					// Pages are looked up by group index; when no group exists after the current
					// one, paging wraps to page 0. With keys 0 to 4 and currentIndex 4, key 5 is
					// missing, so page 0 is shown.
					if (ka.groupIdMap.get(ka.currentIndex + 1) == null) {
						ka.viewPager.setCurrentItem(0);
					} else {
						ka.viewPager.setCurrentItem(ka.currentIndex + 1);
					}
				}
				break;

			case 4:
				// 前ページへ
				{
					KukanAct ka = (KukanAct) activity;
					if (ka.groupIdMap.get(ka.currentIndex - 1) == null) {
						// When there is no previous group, the largest key is treated as the last
						// page. With keys 0 to 4 and currentIndex 0, the pager goes to 4. An empty
						// map leaves last at 0.
						int last = 0;
						for (Integer k : (Set<Integer>) ka.groupIdMap.keySet()) {
							if (k > last) last = k;
						}
						ka.viewPager.setCurrentItem(last);
					} else {
						ka.viewPager.setCurrentItem(ka.currentIndex - 1);
					}
				}
				break;

			case 5:
				// next month
				{
					CalendarAct ca = (CalendarAct) activity;
					ca.setDisplayedMonth(ca.currentPage + 1);
					// The pager reads currentPage after setDisplayedMonth has run, so it shows
					// whatever page that call leaves current.
					ca.calendarPager.setCurrentItem(ca.currentPage);
				}
				break;

			case 6:
				// prev month
				{
					CalendarAct ca = (CalendarAct) activity;
					ca.setDisplayedMonth(ca.currentPage - 1);
					ca.calendarPager.setCurrentItem(ca.currentPage);
				}
				break;
			case 7:
				// prev year
				{
					CalendarAct ca = (CalendarAct) activity;
					// A year is 12 pages because each page is one month.
					ca.setDisplayedMonth(ca.currentPage - 12);
					ca.calendarPager.setCurrentItem(ca.currentPage);
				}
				break;
			case 8:
				// next year
				{
					CalendarAct ca = (CalendarAct) activity;
					ca.setDisplayedMonth(ca.currentPage + 12);
					ca.calendarPager.setCurrentItem(ca.currentPage);
				}
				break;

			case 9:
				// Calendar settings
				{
					CalendarAct ca = (CalendarAct) activity;
					// Request code 1 identifies this result when CalendarAct receives it back.
					ca.startActivityForResult(new Intent(ca, CalendarSettingAct.class), 1);
				}
				break;

			case 10:
				// オプションメニューを開く
				activity.openOptionsMenu();
				break;

			case 11:
				// 位置情報の権限を要求
				{
					boolean showRationale = false;
					// The rationale check is made only on API 23 and later, where runtime
					// permissions exist; on older versions showRationale stays false.
					if (Build.VERSION.SDK_INT >= 23) {
						showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
					}
					// Both branches request fine location plus the extra-commands permission under
					// code 102, which the activity's permission callback receives.
					if (showRationale) {
						ActivityCompat.requestPermissions(activity, new String[] {
								android.Manifest.permission.ACCESS_FINE_LOCATION,
								"android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
							}, 102);
					} else {
						ActivityCompat.requestPermissions(activity, new String[] {
								android.Manifest.permission.ACCESS_FINE_LOCATION,
								"android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
							}, 102);
					}
				}
				break;

			// Any kind other than 0 to 11, negative values included, requests storage write
			// permission under code 101.
			default:
				// ストレージ書込みの権限を要求
				{
					boolean showRationale = false;
					if (Build.VERSION.SDK_INT >= 23) {
						showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					if (showRationale) {
						ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
					} else {
						ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
					}
				}

		}
	}
}
