/*
 * Handles taps on KukanAct's batch-edit and group buttons, with mode picking the action. The batch
 * actions work on the activity's selectedIds. Delete and move-to-group build an id array and pass
 * it to KukanAct dialogs with a UiTask follow-up, and select-all toggles between all valid tracks
 * and none. Other modes open the calendar, a group switcher or the group menu, show a toast, or
 * trigger menu action 9. It keeps no state besides the activity and mode.
 */
package app.evverex.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.KukanAct;

import app.availability.TaggedHelper;
import sync.KmiCheckTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Click handler for KukanAct's batch edit and group buttons; mode selects the action */
public final class KukanMenuClickListener implements View.OnClickListener {
    public final KukanAct activity;
    public final int mode;

    public KukanMenuClickListener(KukanAct activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        KukanAct A = activity;
        switch (mode) {
            case 0: { // 削除だぜぇ
                if (A.selectedIds.isEmpty()) {
                    break;
                }

                // Fills the array from the end backwards, so it holds the ids in reverse of the
                // selection's iteration order: iterating 5, 8, 9 gives [9, 8, 5].
                int[] del_ary=new int[A.selectedIds.size()];
                {
                    int ix=0;
                    for(int anid: A.selectedIds){
                        del_ary[del_ary.length-1-ix]=anid;
                        KukanAct.debugLog("SLP["+(del_ary.length-1-ix)+"]="+anid);
                        ix++;
                    }
                }

                // The group id comes from the first track in the list, so the list needs a
                // non-null first entry. UiTask kind 6 goes to the confirm dialog as its follow-up.
                int grpId=((TrackEntry)A.trackList.get(0)).sourceId;
                KukanAct.showDeleteConfirm(A,
                    A.getString(R.string.ka_batchedit_delete_d3,del_ary.length), del_ary, grpId,
                    new UiTask(6, this));

                break;
            } case 1:
                if(A.selectedIds.isEmpty()){ break; }
                // Mode 1 shows the same toast as mode 2, but only when something is selected.
                Toast.makeText(A, R.string.eu_t_gold, Toast.LENGTH_SHORT).show();
                break;

            case 2:
                Toast.makeText(A, R.string.eu_t_gold, Toast.LENGTH_SHORT).show();
                break;

            case 3: { // カレンダーだぜぇ
                Intent intent = new Intent(A, CalendarAct.class);
                intent.putExtra("i1", A.currentIndex);
                A.startActivity(intent);
                break;
            } case 4: { // 表示グループ切替だぜぇ
                // Group ids here are just positions 0 to n-1, and the current index is
                // preselected. The choice comes back through TaggedHelper kind 21.
                int[] ids = new int[A.groupNameList.size()];
                String[] names = new String[A.groupNameList.size()];
                for (int i = 0; i < A.groupNameList.size(); i++) {
                    names[i] = A.groupNameAt(i);
                    ids[i] = i;
                }
                GroupListSelect select = new GroupListSelect(A, true, names, ids, A.currentIndex);
                select.show(A, new TaggedHelper(21, this), null, A.getString(R.string.ka_group), false);

                break;
            } case 5:
                A.onMenuAction(9);
                break;

            case 6: { // すべて選択/すべて選択解除 だぜぇ
                // Valid tracks are non-null entries with a start time, and the toggle compares
                // against this count, not the list size. For example, with 3 valid tracks in 5
                // rows, 3 selected clears the selection, while 2 selected adds all 3.
                int validCount = 0;
                for (int i = 0; i < A.trackList.size(); i++) {
                    if (A.trackList.get(i) == null) { continue; }
                    if (((TrackEntry)A.trackList.get(i)).startTime != null) {
                        validCount++;
                    }
                }
                if (A.selectedIds.size() == validCount) {
                    // 全て選択されているなら全て選択解除
                    A.selectedIds.clear();
                } else {
                    // それ以外の場合は全て選択
                    for (int i = 0; i < A.trackList.size(); i++) {
                        if (A.trackList.get(i) == null) { continue; }
                        if (((TrackEntry)A.trackList.get(i)).startTime != null) {
                            A.selectedIds.add(((TrackEntry)A.trackList.get(i)).trackId);
                        }
                    }
                }
                A.refreshVisibleRows();
                break;
            } case 7:
                A.onMenuAction(9);
                break;

            case 8: { // GROUPのメニューだぜ
                List<String> baseItems = Arrays.asList(
                        A.getString(R.string.ka_menu_grpadd),
                        A.getString(R.string.ka_menu_grpren),
                        A.getString(R.string.ka_menu_grpdel),
                        A.getString(R.string.ba_menu_groupsort));
                List<String> menuList = new ArrayList<>(baseItems);
                // The map-URL item appears only when KmiCheckTask reports availability and the
                // kmicloud app is at version 3090 or later. Cancel is always last, so its position
                // varies, and the final array is passed to DialogClickListener4 with kind 5.
                if (KmiCheckTask.isAvailable(A) && ExternalUtil.isVersionAtLeast(3090, A, "com.selrovio.kmicloud")) {
                    menuList.add(A.getString(R.string.ka_menu_show_kmicmapurl));
                }
                menuList.add(A.getString(R.string.dialog_cancel));
                String[] items=menuList.toArray(new String[0]);

                AlertDialog.Builder ad2=new AlertDialog.Builder(A);
                ad2.setTitle(R.string.ka_groupmenu_dt).setItems(items, new DialogClickListener4(5, A, items)).show();


                break;
            }   default: { // groupを選択だぜぇ
                if (A.selectedIds.isEmpty()) {
                    break;
                }

                // Builds the reversed id array the same way as delete, then opens the
                // move-to-group dialog with UiTask kind 11 as its follow-up.
                int[] del_ary=new int[A.selectedIds.size()];
                {
                    int ix=0;
                    for(int anid: A.selectedIds){
                        del_ary[del_ary.length-1-ix]=anid;
                        KukanAct.debugLog("SLP["+(del_ary.length-1-ix)+"]="+anid);
                        ix++;
                    }
                }
                int grpId=((TrackEntry)A.trackList.get(0)).sourceId;
                KukanAct.showMoveGroupDialog(A, A, del_ary, grpId,
                        new UiTask(11, this));

                break;
            }
        }
    }

    /**
     * Always builds a mode-2 listener for the given activity.
     */
    public KukanMenuClickListener(KukanAct activity, AlertDialog dialog, int first, int second, String text, Date date) {
        this.activity = activity;
        this.mode = 2;
    }
}
