/*
 * Runs restore work off the UI thread along one of two paths chosen by mode. Mode 0 reads the
 * autobkzip bytes from a provider, writes them to a cache file, wipes and recreates the backup
 * directory, and unzips into it, posting DeferredAction steps 0, 1 and 2 to the UI thread around
 * the unzip. Any other mode indexes local tracks by start time and walks entry lists requested for
 * offsets 0, 100, 200 and so on. It applies title, description and group changes to the stored
 * metadata and group files, posting progress as ScrollRunnable and the outcome as KmiResult.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.selrovio.evverex_impl.KukanAct;
import com.selrovio.evverex_impl.MainAct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sync.KmiCheckTask;
import sync.KmiResult;
import sync.YtListEntry;
import tasks.ScrollRunnable;

public final class RestoreThread extends Thread {
    public final int mode;
    public final Activity activity;
    public final ProgressDialog progressDialog;
    
    /**
     * The dialog is kept as a plain ProgressDialog; in the non-zero mode it is polled through
     * BackupUtils.isDialogDismissed to detect cancellation.
     */
    public RestoreThread(Activity activity, DetachAwareProgressDialog progressDialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

@Override
public void run() {
    if (this.mode == 0) {
        Activity ctx2 = this.activity;
              File tmpZip = new File(ctx2.getCacheDir() , "RestoreFromContent");
              try {
                  // A null result skips every restore step, but the finally block still posts step
                  // 2.
                  byte[] data = BackupUtils._readProviderBytes(ctx2, "autobkzip");
                  if (data != null) {
                          FileUtil.writeBytes(tmpZip, data, false);
                          File bkDir = BackupUtils.getBackupFile(ctx2);
                          // The backup directory is emptied before unzipping, so files absent from
                          // the archive do not survive the restore.
                          FileUtil.deleteRecursive(bkDir);
                          bkDir.mkdirs();
                          // Step 0 is posted before the unzip, and step 1 only after the unzip
                          // finishes without an exception.
                          ctx2.runOnUiThread(new DeferredAction(this , 0));
                          ExternalUtil.unzipFile(tmpZip, bkDir, null);
                          ctx2.runOnUiThread(new DeferredAction(this,1));
                  }
              } catch (IOException e) {
              } finally {
                  // Runs even after an IOException, which is otherwise swallowed, so the temporary
                  // zip is removed and step 2 is posted on every exit from mode 0.
                  tmpZip.delete();
                  ctx2.runOnUiThread(new DeferredAction(this,2));
              }
    } else {
        ProgressDialog progressDialog = this.progressDialog;
                                           
        Activity ctx3=this.activity;
                                           
        int totalUpdated2 = 0;
        boolean resultFlag2 = false; // 例外で終了した時は false のまま
                                           
                                           try {
            // yidMap2 maps a start time to a stored metadata string array, and it is the map
            // written back when a title or description changes.
            LinkedHashMap yidMap2 = RecordStorage.loadMetaMap(ctx3);
                                               
                                               LinkedHashMap kukan2 = KukanAct.loadGroupMap(ctx3);
                                               HashMap cacheTimeMap2 = new HashMap(); // KEY= 開始(st) epochtime   VALUE=<gno,groupName>
                                               
                                               // When tracks in different groups share a start
                                               // time, the group iterated last owns that key in
                                               // cacheTimeMap2.
                                               Iterator iter2 = kukan2.entrySet().iterator();
                                               while (iter2.hasNext()) {
                                                   Map.Entry e2 = (Map.Entry)iter2.next();
                                                   int tmpgno2 = ((Integer)e2.getKey()).intValue();
                                                   String tmpgn2 = ((String[])e2.getValue())[0];
                                                   List tmpList2 = RecordStorage.readKukanList(ctx3, Integer.valueOf(tmpgno2));
                                                   KmiCheckTask.log("gno=" + tmpgno2 + ",tmpList.size=" + tmpList2.size());
                                                   Iterator iterator2 = tmpList2.iterator();
                                                   while (iterator2.hasNext()) {
                                                       TrackEntry ke2 = (TrackEntry)iterator2.next();
                                                       cacheTimeMap2.put(Long.valueOf(ke2.startTime.getTime()) , new SerialPair(Integer.valueOf(tmpgno2) , tmpgn2));//Gno , GroupName
                                                   }
                                               }
                                               
                                               // retryCount2 is the offset passed for each page; it
                                               // grows by 100 only after a page has been fully
                                               // processed.
                                               int retryCount2=0;
                                               // 一覧が空で終わった時だけ false
                                               boolean loopResult2 = true;

                                               // The loop ends when the progress dialog is
                                               // dismissed, the activity finishes, or a page comes
                                               // back null or empty.
                                               while (!BackupUtils.isDialogDismissed(progressDialog)) {
                                                   if (ctx3.isFinishing()) break;
                                                   
                                                   KmiCheckTask.log("getYtListSync: start=" + retryCount2 + ",maxRowsAtOnce=" + 100);
                                                   ArrayList ml2 = com.google.android.gms.internal.auth.m_2.A(ctx3, retryCount2);
                                                   if (ml2 == null) {
                                                       KmiCheckTask.log("tmpList == null");
                                                       break;
                                                   }
                                                   KmiCheckTask.log("tmpList:" + ml2.size());
                                                   if (ml2.isEmpty()) {
                                                       loopResult2 = false;
                                                       break;
                                                   }
                                                   
                                                   Iterator iter3 = ml2.iterator();
                                                   
                                                   boolean flg = true;
                                                   while (iter3.hasNext()) {
                                                       // Cancellation is also checked for each entry, and
                                                       // flg carries it out of the outer loop so the offset
                                                       // is not advanced.
                                                       if (BackupUtils.isDialogDismissed(progressDialog) || ctx3.isFinishing()) { flg = false; break; }
                                                       YtListEntry me2 = (YtListEntry)iter3.next();
                                                           
                                                       Long cataKey2 = Long.valueOf(me2.startTime);
                                                       // Entries are matched to local data by start time,
                                                       // and an entry that lacks either stored metadata or
                                                       // a cached group is skipped.
                                                       String[] siri2 = (String[])yidMap2.get(cataKey2);
                                                       if (siri2 != null) {
                                                           androidx.fragment.app.g_2 cataEntry = androidx.fragment.app.g_2.B(siri2);
                                                           SerialPair gpBack = (SerialPair)cacheTimeMap2.get(cataKey2);
                                                           if (gpBack != null) {
                                                               int oldGno = ((Integer)gpBack.first).intValue();
                                                               String oldGroupName = (String)gpBack.second;
                                                               // An entry counts as changed when its title differs
                                                               // from cataEntry.e, its description from
                                                               // cataEntry.f, or its group name from the cached
                                                               // one.
                                                               if ((!me2.title.equals((String)cataEntry.e)) || (!me2.description.equals((String)cataEntry.f)) || (!me2.groupName.equals(oldGroupName))) {
                                                                   if (MainAct.debug) KmiCheckTask.log("MODIFY from:" + oldGroupName + ":" + Arrays.toString(cataEntry.A()) + " to:" + me2.groupName + ":" + Arrays.toString((String[])me2.meta.clone()));
                                                                   
                                                                   // The metadata is replaced with a copy of the
                                                                   // entry's meta array, and the whole map is written
                                                                   // to storage for each changed entry.
                                                                   if ((!me2.title.equals((String)cataEntry.e)) || (!me2.description.equals((String)cataEntry.f))) {
                                                                       yidMap2.put(cataKey2,(String[])me2.meta.clone());
                                                                       RecordStorage.writeMetaMap(ctx3, yidMap2);
                                                                   }
                                                                   if (!me2.groupName.equals(oldGroupName)) {
                                                                       String toGroupName2 = me2.groupName;
                                                                       Integer toGnoInt2 = null;
                                                                       // The target group is the first one in kukan2's
                                                                       // iteration order with that name; if there is none,
                                                                       // the number comes from KukanAct.addGroup.
                                                                       Iterator iter4 = kukan2.entrySet().iterator();
                                                                       while (iter4.hasNext()) {
                                                                           Map.Entry e3 = (Map.Entry)iter4.next();
                                                                           String gn3 = ((String[])e3.getValue())[0];
                                                                           if (toGroupName2.equals(gn3)) {
                                                                               toGnoInt2 = (Integer)e3.getKey();
                                                                               break;
                                                                           }
                                                                       }
                                                                       if (toGnoInt2 == null) toGnoInt2 = KukanAct.addGroup(ctx3, kukan2, null, toGroupName2);
                                                                       int komabaInt = toGnoInt2.intValue();
                                                                       List oldList2 = RecordStorage.readKukanList(ctx3, Integer.valueOf(oldGno));
                                                                       Iterator iter5 = oldList2.iterator();
                                                                       while (iter5.hasNext()) {
                                                                           TrackEntry ke3 = (TrackEntry)iter5.next();
                                                                           // Only the first track in the old group with the
                                                                           // entry's start time is handled. Its record range is
                                                                           // copied to the target group's file, the old group
                                                                           // is rewritten through copyRecordsWithoutRange, and
                                                                           // the old group's cache is deleted.
                                                                           if (ke3.startTime.getTime() == cataKey2.longValue()) {
                                                                               int minePos3 = ke3.trackId;
                                                                               File oldKcFr2 = RecordStorage.getKukanFile(ctx3, Integer.valueOf(oldGno));
                                                                               File toKcFr2 = RecordStorage.getKukanFile(ctx3, Integer.valueOf(komabaInt));
                                                                               RecordStorage.copyRecords(minePos3, oldKcFr2, toKcFr2);
                                                                               RecordStorage.copyRecordsWithoutRange(ctx3, minePos3, Integer.valueOf(oldGno));
                                                                               GpsCache.deleteKcCache(ctx3, Integer.valueOf(oldGno));
                                                                               break;
                                                                           }
                                                                       }
                                                                   }
                                                                   // totalUpdated2 counts changed entries, and each
                                                                   // increment posts a ScrollRunnable carrying the new
                                                                   // count to the UI thread.
                                                                   totalUpdated2++;
                                                                   ctx3.runOnUiThread(new ScrollRunnable(totalUpdated2,5,this));
                                                               }
                                                           }
                                                       }
                                                   }
                                                   if (!flg) break;
                                                   retryCount2 += 100;
                                               }
                                               // Reached only when the loop ends without an
                                               // IOException, so an exception leaves the flag false
                                               // even if entries were already updated.
                                               resultFlag2 = loopResult2;
                                           } catch (IOException e2) {
                                           } finally {
                                               // The result, with the update count and flag, is
                                               // posted only while the activity is still alive.
                                               if (!ctx3.isFinishing()) {ctx3.runOnUiThread(new KmiResult(this,totalUpdated2   ,resultFlag2));
                                               }
                                           }
    }
}
}
