/*
 * Shows the stored arrival alarms in a list and lets the user export them to CSV, import them from
 * a CSV chosen in FolderListAct, and pick a ringtone per alarm. Alarms are loaded and saved
 * through AlarmReceiver, sorted by a comparator built from the saved reference position. The
 * in-memory list is written back on every onPause. Import is split over two lifecycle steps:
 * onActivityResult with request 11 only sets resultPending, and onResume then reads the path held
 * in the "PK_AALCF" preference. Ringtone picker results come back with request codes of 20 plus
 * the alarm's position.
 */
package com.selrovio.evverex_impl;

import app.evverex.ui.FileUtil;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.NoSpaceException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

// 到着アラーム設定画面
public class ArrivalAlarmListAct extends Activity {

    ListView listView;
    AlarmListAdapter adapter;

    /**
     * Shared by the adapter, the sort, export and onPause's save; null until it is first loaded.
     */
    List alarms;
    MediaPlayer mediaPlayer;

    /**
     * Set by onActivityResult for request 11 and consumed once by the next onResume.
     */
    private boolean resultPending;
    boolean created;

    AlarmPlayer player;

    // 並べ替えの基準位置（未設定なら0）
    float latitude, longitude;

    /**
     * Run by onResume on each ordinary resume and after an import into an empty list.
     */
    Runnable refresher = new RefreshRunnable(this);

    // 1行 = 緯度*1E6,経度*1E6,名前[,半径,着信音URI,メモ]
    private static List<AlarmItem> readCsv(File f) {
        List<AlarmItem> ret = null;
        // A missing file yields an empty immutable list, so onResume's isEmpty check skips the
        // import.
        if (!f.exists()) {
            ret = Collections.emptyList();
        } else {
            ret = new ArrayList<AlarmItem>();
            String data = FileUtil.readFileText(f);
            logDebug("ld:" + f.getAbsolutePath());
            String[] lines = TextUtils.split(data, "\n");
            logDebug("ln:" + lines.length);
            for (String line0 : lines) {
                // writeCsv ends rows with "\r\n" and the split is on "\n" only, so trim removes
                // the leftover "\r" before the cells are split.
                String[] cells = TextUtils.split(line0.trim(), ",");
                try {
                    // Rows with fewer than three cells, such as blank lines, are skipped.
                    if (cells.length >= 3) {
                        AlarmItem d = new AlarmItem();
                        // Coordinates are stored as integer micro-degrees; for example "35681236"
                        // becomes about 35.681236.
                        d.latitude = Integer.parseInt(cells[0]) / 1E6f;
                        d.longitude = Integer.parseInt(cells[1]) / 1E6f;
                        d.name = cells[2];
                        if (cells.length > 3) {
                            d.radius = Integer.parseInt(cells[3]);
                        }
                        if (cells.length > 4) {
                            d.ringtoneUri = cells[4];
                        }
                        if (cells.length > 5) {
                            d.note = cells[5];
                        }
                        // A row with an empty name is dropped even if its numbers parsed.
                        if (!TextUtils.isEmpty(d.name)) {
                            ret.add(d);
                        }
                    }
                } catch (Exception e) {
                    // A bad number fails the whole app in debug builds; otherwise only that row is
                    // skipped.
                    if (debugEnabled) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return ret;
    }

    final void updateTitle() {
        // For example, three alarms give a title of the form "<alarm title>(3)".
        setTitle(getString(StringRes.alarmTitle) + "(" + alarms.size() + ")");
    }

    /**
     * Reloads from storage and re-sorts; a null comparator keeps storage order. The title is not
     * updated here.
     */
    void reloadAlarms() {
        alarms = AlarmReceiver.load();
        Comparator comparator = AlarmComparators.create(this, latitude, longitude);
        if (comparator != null) {
            Collections.sort(alarms, comparator);
        }
        adapter.refresh();
    }

    /**
     * The position indexes the sorted in-memory list, and the whole list is saved, so storage
     * takes on the sorted order.
     */
    void removeAlarm(int position) {
        alarms.remove(position);
        AlarmReceiver.save(alarms);
        adapter.refresh();
        updateTitle();
    }

    void exportCsv(String fileName, boolean send) {
        // Does nothing for an empty file name or when there are no alarms.
        if (!TextUtils.isEmpty(fileName) && alarms != null && !alarms.isEmpty()) {
            File file = new File(SdCardManageAct.getDataDir(this), fileName);
            try {
                writeCsv(alarms, file);
                logDebug("Saved :" + file.getAbsolutePath());
                if (send) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/csv");
                    app.evverex.ui.RecordStorage.putFileExtra(this, intent, file); // content: Uri (file: ones are refused from Android 7)
                    try {
                        startActivity(Intent.createChooser(intent, null));
                    } catch (ActivityNotFoundException e) {
                        // 送信先アプリなし
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(StringRes.savedTitle, "CSV"));
                    builder.setMessage(file.getAbsolutePath());
                    builder.setPositiveButton(StringRes.ok, new SavedOkListener(this));
                    builder.show();
                }
            } catch (NoSpaceException e) {
                Toast.makeText(this, NoSpaceException.getNoSpaceMessage(this), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Always writes six cells per row, in the column order that readCsv expects.
     */
    static void writeCsv(List<AlarmItem> list, File f) throws NoSpaceException {
        StringBuilder sb = new StringBuilder();
        for (AlarmItem a : list) {
            // The coordinate times 1E6 is truncated to int, so a value can come back one
            // micro-degree lower after a round trip through readCsv.
            sb.append((int) (a.latitude * 1E6)).append(",").
                    append((int) (a.longitude * 1E6)).append(",").
                    append(a.name).append(",").
                    append(a.radius).append(",").
                    append(a.ringtoneUri).append(",").
                    append(a.note).append("\r\n");
        }
        FileUtil.writeText(f, sb.toString(), false);
    }

    void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.importTitle);
        builder.setMessage(StringRes.confirmMessage);
        builder.setPositiveButton(StringRes.ok, new ConfirmOkListener(this));
        builder.setNegativeButton(StringRes.cancel, new ConfirmCancelListener(this));
        builder.show();
    }

    /**
     * Static and set in onCreate; it also controls whether readCsv throws on bad rows.
     */
    private static boolean debugEnabled;

    static void logDebug(String msg) {
        if (debugEnabled) Log.d("**evverex ArrivalAlarmLA", msg);
    }

    void showExportDialog() {
        // With no alarms, only a toast is shown and no dialog opens.
        if (alarms != null && !alarms.isEmpty()) {
            View view = getLayoutInflater().inflate(LayoutRes.exportDialog, null);
            EditText fileNameText = (EditText) view.findViewById(IdRes.fileNameText);
            // The default name is the localized export name, a space, today's date as yyyy-MM-dd,
            // and ".csv"; both Save and Send read the field after the user edits it.
            fileNameText.setText(getString(StringRes.exportFileName) + " "
                    + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".csv");
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_save).setTitle(StringRes.exportTitle)
                    .setView(view)
                    .setPositiveButton(StringRes.save, new ExportSaveListener(this, fileNameText))
                    .setNeutralButton(StringRes.send, new ExportSendListener(this, fileNameText))
                    .setNegativeButton(StringRes.cancel, new ExportCancelListener(this)).show();
        } else {
            Toast.makeText(this, StringRes.noAlarms, Toast.LENGTH_SHORT).show();
        }
    }

    void pickImportFile() {
        // Request code 11 matches the import branch in onActivityResult.
        Intent intent = FolderListAct.createIntent(this, SdCardManageAct.getDataDir(this), "CSV", "PK_AALCF", true);
        // Clears the previous path so that a cancelled pick cannot re-import an old file in
        // onResume.
        Prefs.putString(this, "PK_AALCF", "");
        // Without this reset, a finish request left over from earlier would make the new
        // FolderListAct finish as soon as it resumes.
        FolderListAct.resetFinish();
        startActivityForResult(intent, 11);
    }

    void setupList() {
        alarms = AlarmReceiver.load();
        // The header and footer counts guard against adding duplicates when setupList runs more
        // than once.
        if (listView.getHeaderViewsCount() == 0) {
            View header = getLayoutInflater().inflate(LayoutRes.alarmListHeader, null);
            listView.addHeaderView(header);
        }
        if (listView.getFooterViewsCount() == 0) {
            // 下部ボタンに隠れないよう余白を入れる
            View footer = new LinearLayout(this);
            // The footer is 50 dp converted to pixels; for example, density 2.0 gives 100 px.
            footer.setLayoutParams(new AbsListView.LayoutParams(1,
                    (int) (50.0F * ExternalUtil.getDisplayMetrics(this).density)));
            listView.addFooterView(footer);
        }
        Comparator comparator = AlarmComparators.create(this, latitude, longitude);
        if (comparator != null) {
            Collections.sort(alarms, comparator);
        }
        // A new adapter is created on each call.
        adapter = new AlarmListAdapter(this, this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("rc=" + requestCode);
        if (resultCode == RESULT_OK && requestCode >= 20) { // 20以上は着信音選択（20 + アラーム位置）
            int idx = requestCode - 20;
            // Picked ringtones come back as the RingtoneManager picked-URI extra; a null URI, such
            // as "silent", changes nothing.
            Bundle e = data.getExtras();
            Uri uri = (Uri) e.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                logDebug(":" + uri.toString());
                // The index is applied to the list freshly loaded from storage, which onPause
                // wrote from the sorted in-memory list when the picker opened.
                List<AlarmItem> list = AlarmReceiver.load();
                if (idx >= 0 && idx < list.size()) {
                    list.get(idx).ringtoneUri = uri.toString();
                    adapter.refresh();
                    AlarmReceiver.save(list);
                }
            }
        } else if (requestCode == 11) { // 11は読み込みCSVのファイル選択
            // 読み込みはonResumeで行う
            resultPending = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that logDebug and readCsv follow this build's debug setting.
        debugEnabled = ExternalUtil.isDebuggable(this);
        setContentView(LayoutRes.activityAlarmList);
        listView = (ListView) findViewById(IdRes.alarmList);
        created = true;

        int lat = Prefs.getLatitude(this), lon = Prefs.getLongitude(this);
        // Positions are stored as int micro-degrees, and (0,0) means unset, which leaves both
        // fields at 0.
        if (lat != 0 || lon != 0) {
            latitude = lat / 1E6f;
            longitude = lon / 1E6f;
        }
        findViewById(IdRes.pickButton).setOnClickListener(new PickClickListener(this));
        ((Button) findViewById(IdRes.addButton)).setOnClickListener(new AddClickListener(this));
        findViewById(IdRes.exportButton).setOnClickListener(new ExportButtonListener(this));
    }

    @Override
    protected void onPause() {
        logDebug("onPause");
        // Persists deletions and edits each time the screen is covered.
        if (alarms != null) AlarmReceiver.save(alarms);
        // Stops and frees any preview sound so that it does not keep playing off-screen.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logDebug("onResume");
        if (resultPending) {
            // Cleared first so that the import is attempted only once per pick.
            resultPending = false;
            String iname = Prefs.getString(this, "PK_AALCF");
            if (!TextUtils.isEmpty(iname)) {
                List<AlarmItem> list = readCsv(new File(iname));
                if (!list.isEmpty()) {
                    // With no current alarms, the imported list is saved directly without asking.
                    if (alarms == null || alarms.isEmpty()) {
                        AlarmReceiver.save(list);
                        refresher.run();
                    } else {
                        AlertDialog.Builder b = new AlertDialog.Builder(this);
                        b.setTitle(StringRes.importTitle);
                        b.setMessage(StringRes.importMessage);
                        b.setPositiveButton(StringRes.ok,
                                new ImportOkListener(this, this, list));
                        b.setNegativeButton(StringRes.cancel,
                                new ImportCancelListener(this));
                        AlertDialog d = b.show();

                        d.setOnDismissListener(new ImportDismissListener(this));
                    }
                }
            }
        } else {
            // An ordinary resume reloads the list, picking up changes made elsewhere.
            refresher.run();
        }
    }

    @Override
    protected void onStop() {
        logDebug("onStop");
        if (player != null) {
            // Drops the player reference when the screen is no longer visible.
            player = null;
        }
        super.onStop();
    }


}
