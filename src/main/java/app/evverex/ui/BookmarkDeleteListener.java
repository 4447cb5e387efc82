/*
 * Handles the confirm click of a dialog that deletes one group of tracks. The group leaves
 * groupMap, and each of its tracks loses its nameMap entry and its per-track caches. The group
 * file and its kc cache are then deleted and the metadata map is saved. When KmiCheckTask is
 * enabled, a deleted GroupEntry is built for each track and handed on afterwards. The activity's
 * page position then steps back by one and the pager is refreshed.
 */
package app.evverex.ui;

import android.content.DialogInterface;

import sync.GroupEntry;
import sync.KmiCheckTask;

import com.selrovio.evverex_impl.KukanAct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class BookmarkDeleteListener implements DialogInterface.OnClickListener {
    public final KukanAct activity;
    public final int index;
    public final String[] names;
    public final int extraIndex;
    /**
     * Compared with activity.lastSelectingKukanIndex to decide whether the selection is cleared;
     * it is separate from activity.currentIndex, which is the value that moves.
     */
    public final int currentIndex;

    public BookmarkDeleteListener(KukanAct activity, int index, String[] names, int extraIndex, int currentIndex) {
        this.activity = activity;
        this.index = index;
        this.names = names;
        this.extraIndex = extraIndex;
        this.currentIndex = currentIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.groupMap.remove(Integer.valueOf(this.index));
        TrackExporter.saveGroups(this.activity, this.activity.groupMap);
        String groupName = this.names[0];
        // Read while the group's storage still exists; the file for this index is deleted only
        // after the loop.
        List<TrackEntry> trackEntries = RecordStorage.readKukanList(this.activity, this.index);
        List<GroupEntry> dirtyList = null;
        if (KmiCheckTask.isEnabled(this.activity)) {
            dirtyList = new ArrayList<>();
        }
        for (TrackEntry trackEntry : trackEntries) {
            long startKey = trackEntry.startTime.getTime();
            if (dirtyList != null) {
                // Built from the nameMap entry before the next step removes it; the entry is keyed
                // by the track's start time in milliseconds.
                GroupEntry entry = KmiCheckTask.toEntry((String[]) this.activity.nameMap.get(startKey));
                entry.key = String.valueOf(startKey);
                entry.groupName = groupName;
                entry.deleted = true;
                dirtyList.add(entry);
            }
            this.activity.nameMap.remove(startKey);
            GpsCache.deleteBitmapCache(this.activity, startKey);
            GpsCache.deleteKdCache(this.activity, trackEntry.trackId, this.index);
            GpsCache.deleteSpeedCache(this.activity, trackEntry.trackId, this.index);
            GpsCache.deleteMsrCache(this.activity, trackEntry.trackId, this.index);
            GpsCache.deleteCityCache(this.activity, trackEntry.trackId, this.index);
        }

        // Deleted only after every track's caches are cleared; a failed delete is logged, not
        // thrown.
        File trackFile = RecordStorage.getKukanFile(this.activity, this.index);
        boolean deleted = trackFile.delete();
        RecordStorage.logTrackFileAcc("deleteBookmarkFile. success=" + deleted + ". file=" + trackFile.getAbsolutePath());
        GpsCache.deleteKcCache(this.activity, this.index);
        RecordStorage.writeMetaMap(this.activity, this.activity.nameMap);
        // When the check is enabled but the group has no tracks, the list stays empty and nothing
        // is passed on.
        if (dirtyList != null && !dirtyList.isEmpty()) {
            com.google.android.gms.internal.auth.m_2.h0(this.activity, dirtyList);
            TrackExporter.appendToUiList(this.activity, dirtyList);
        }
        if (this.extraIndex > 0 && BackupUtils.getBackupModifiedTime(this.activity) != null) {
            KukanAct.addUndoCount(this.activity, this.extraIndex);
        }
        if (this.activity.lastSelectingKukanIndex == this.currentIndex) {
            this.activity.selectingIndex = null;
        }
        KukanAct kukanAct = this.activity;
        // Steps back one page with a floor of 0: page 2 becomes page 1, and page 0 becomes -1 and
        // is reset to 0.
        kukanAct.currentIndex--;
        if (this.activity.currentIndex < 0) {
            this.activity.currentIndex = 0;
        }
        this.activity.currentGroupId = (Integer) this.activity.groupIdMap.get(this.activity.currentIndex);
        this.activity.reloadGroups();
        this.activity.pageAdapter.notifyDataSetChanged();
        this.activity.listViewMap.remove(Integer.valueOf(this.index));
        this.activity.adapterMap.remove(Integer.valueOf(this.index));
        this.activity.viewPager.setCurrentItem(this.activity.currentIndex);
    }
}
