/*
 * Runs the main screen of a GPS track recorder and holds the static routines that start and stop a
 * recording, which widgets and other activities also call. doStartTrack resets run state in shared
 * preferences, writes an initial record point, may refresh assisted-GPS data, schedules the
 * receiver and keep-alive, and posts a no-data notification and widget state. stopTrack reverses
 * those steps, then either queues a silent smoothing task for the last track or saves its metadata
 * and runs export and backup follow-ups. onCreate does version migrations, layout choice,
 * permission prompts and button wiring; onStart registers the Drive broadcast receiver and may
 * prompt; onResume clears temporary files, refreshes the buttons and starts the receive-file
 * observer; onPause and onStop undo the observer and receiver. State is shared mainly through the
 * "run", "GDRVABK" and "GDRV" preference files, the default preferences, and static fields of
 * helper classes.
 */
package com.selrovio.evverex_impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.selrovio.evverex.R;

import app.evverex.ui.GpsKeepState;
import app.evverex.ui.ActionListener;
import app.evverex.ui.ActionRunnable;
import app.evverex.ui.AdvancedToggleListener;
import app.evverex.ui.AssistCheckListener;
import app.evverex.ui.TaskContext;
import app.evverex.ui.BackupConfirmListener;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.ClickHandler;
import app.evverex.ui.EditTools;
import app.evverex.ui.UiTask;
import app.evverex.ui.DetachAwareProgressDialog;
import app.evverex.ui.DialogClickListener2;
import app.evverex.ui.BackgroundTask;
import app.evverex.ui.PauseButtonListener;
import app.evverex.ui.EndLongClickListener;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.PrefStore;
import app.evverex.ui.FileReceiveObserver;
import app.evverex.ui.FileUtil;
import app.evverex.ui.GoogleDriveBackupClickListener;
import app.evverex.ui.GoogleDriveSync;
import app.evverex.ui.GpsCache;
import app.evverex.ui.GpsController;
import app.evverex.ui.DialogClickListener4;
import app.evverex.ui.MainMenuClickListener;
import app.evverex.ui.MenuActionListener;
import app.evverex.ui.NoSpaceException;
import app.evverex.ui.NotificationChannels;
import app.evverex.ui.TrackPointThread;
import app.evverex.ui.PrefToggleListener;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.WorkoutExportTask;
import app.evverex.ui.SerialPair;
import app.evverex.ui.SettingsDismissListener;
import app.evverex.ui.LoginCallback;
import app.evverex.ui.SignalMonitor;
import app.evverex.ui.SmoothingOptionsDialog;
import app.evverex.ui.ThinTrackTask;
import app.evverex.ui.ToolOptionClickListener;
import app.evverex.ui.TrackEntry;
import app.evverex.ui.TrackExporter;
import core.WidgetData;
import gsi.GsiCacheFlag;
import sync.KmiCheckTask;
import sync.KmiDownloadThread;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import app.ui.ViewAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class MainAct extends Activity{

    /**
     * Set in onCreate from whether the app is debuggable. It is static so the static start and
     * stop routines can read it: it gates all log output, and in stopTrack it turns a missing last
     * track entry into an exception instead of a silent return.
     */
    public static boolean debug;
    /**
     * Self reference assigned in onCreate and used wherever a Context is needed inside this
     * activity.
     */
    public MainAct mainActivity;
    public Handler handler;
    /**
     * Non-null only while recording and while the receive file exists, as decided in onResume;
     * onPause sets its stopped flag and drops the reference.
     */
    public FileReceiveObserver syncTask;
    /**
     * Read once in onCreate; refreshButtons and the options menu touch the companion button views
     * only when this is true.
     */
    public boolean chizroidInstalled;
    /**
     * Computed once in onCreate; while true, refreshButtons keeps the Start button disabled and
     * shows the low-storage message.
     */
    public boolean lowStorage;
    public TextView batteryEstText;
    /**
     * Created in onResume only when the download conditions hold; onPause sets its cancelled flag.
     */
    public KmiCheckTask kmiCheck;
    /**
     * Read from the launching intent's "p1" extra; when true, refreshButtons disables Start and
     * hides the End button and the status message.
     */
    public boolean finishFlag;
    /**
     * True only between the end of onCreate and the end of the following onStart, so onStart can
     * tell a fresh creation from a return to the foreground.
     */
    public boolean createdFlag;
    /**
     * Set in onCreate when checkAutoRestore returns false, then consumed and cleared by the next
     * onStart.
     */
    public boolean sdCopyPending;
    /**
     * Registered in onStart and unregistered in onStop, so it exists only while the activity is
     * visible.
     */
    public GoogleDriveReceiver driveReceiver;
    /**
     * Progress dialog shown while the backup service runs; updateDriveBackup,
     * onRequestPermissionsResult and showDriveMessage create, dismiss or update it.
     */
    public DetachAwareProgressDialog driveDialog;

    /**
     * 20 × 1024 = 20480, compared in onCreate against FileUtil.getAvailableSpace's result in the
     * same unit.
     */
    private static final long SYSTEM_MIN_SIZE_KB = 20L*1024;

    /**
     * The tag is fixed; nothing is written unless debug was set by onCreate, so calls made before
     * any MainAct was created log nothing.
     */
    public static void log(String s){  if(debug){Log.d("**evverex MainAct",s);}  }

    /**
     * Starts a recording. keepData true resumes without writing a new first point and without
     * zeroing the run totals. Any failure to write the first point leaves startOk false, so none
     * of the scheduling steps run and a can't-start toast is shown. The passed activity is always
     * finished at the end, whatever the outcome.
     */
    public static void doStartTrack(Context context, Activity activity, boolean keepData){
        boolean debugKey = ExternalUtil.isDebuggable(context);
        String sigPrefix = debugKey ? "308201" : "308203";
        String sigSuffix = debugKey ? "1aee" : "7a4b";
        PackageManager pm = context.getPackageManager();
        // Apart from AlarmReceiver.cancelAlarms, which receives context, every later step uses
        // ctx, which is set to context only when the signature check below matches.
        Context ctx = null;
        // 署名が一致する場合のみコンテキストを使う
        try{
            // Reads the string form of the first signing certificate and tests it against the
            // prefix and suffix pair picked above by debuggability; NameNotFoundException leaves
            // ctx null.
            String sig = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
            if(sig.startsWith(sigPrefix) && sig.endsWith(sigSuffix)){
                ctx = context;
            }else{
                ctx = null;
            }
        }catch(PackageManager.NameNotFoundException e){}

        // When a backup is running, raises GoogleDriveSync.cancelled, the static flag shared with
        // the backup code, and tells the user with a short toast.
        if(GoogleDriveBackupService.isRunning(ctx)){
            GoogleDriveSync.cancelled = true;
            Toast.makeText(ctx, R.string.gdbs_canceled, Toast.LENGTH_SHORT).show();
        }
        // File.delete returns false without throwing when the file is missing; the result is
        // written to the track-file access log either way.
        File file = new File(ctx.getDir("bt", Context.MODE_PRIVATE), "battery_hist");
        boolean deleted = file.delete();
        RecordStorage.logTrackFileAcc("delete:"+file.getAbsolutePath()+":"+deleted);
        // Clears both the cached mobile APN and its stored copy under "D1" in "Signal"; stopTrack
        // reads the cache first and falls back to "D1" with an empty default.
        SignalMonitor.mobileApn = null;
        SharedPreferences.Editor signalEd = ctx.getSharedPreferences("Signal", Context.MODE_PRIVATE).edit();
        signalEd.remove("D1");
        signalEd.commit();
        AlarmReceiver.cancelAlarms(context);
        // Channels are recreated here only on API 26 through 30; onCreate creates them on other
        // paths.
        int myVer = Build.VERSION.SDK_INT;
        if(myVer < 31 && myVer >= 26){
            NotificationChannels.createChannels(new NotificationChannels(), ctx, false);
        }
        GpsCache.savePauseEndTime(ctx, 0L);
        log("registerFirstTask");
        // Sensor type 6 is Sensor.TYPE_PRESSURE, so the flag is true when at least one pressure
        // sensor exists; it is stored as PK_REC_BARO and picks the first point's type below.
        boolean hasBarometer = ! ((SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE)).getSensorList(6).isEmpty();
        log("recordBarometer="+hasBarometer);
        SharedPreferences.Editor baroEd = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        baroEd.putBoolean("PK_REC_BARO", hasBarometer);
        baroEd.apply();
        // Captured once so the first record point and the "p19" start time carry the same
        // timestamp.
        long nowMil = System.currentTimeMillis();

        boolean startOk = true;
        if( ! keepData){
            // The first point's type is 2.0 with a pressure sensor and 1.0 without; the other
            // arguments are passed as fixed values.
            float firstType = hasBarometer ? 2.0F : 1.0F;
            Toast errToast = null;
            try{
                RecordStorage.appendPoint(ctx, firstType, 0.0F, -30000.0F, nowMil, 0, 0, 0, 0.0F, 0, false, 0);
            }catch(FileNotFoundException e){
                log(e.toString());
                errToast = Toast.makeText(ctx,
                        RecordStorage.isYahooCacheOnSd(ctx) ? R.string.rd_sdcard_err : R.string.rd_file_err, Toast.LENGTH_LONG);
            }catch(NoSpaceException e){
                errToast = Toast.makeText(ctx, NoSpaceException.getNoSpaceMessage(ctx), Toast.LENGTH_LONG);
            }
            if(errToast != null){
                errToast.show();
                startOk = false;
            }else{
                // Writing "0" creates the receive file; onResume starts the observer only when
                // this file exists, and refreshButtons tests it for the companion button. A
                // NoSpaceException here is rethrown unchecked, unlike the first-point write above.
                String receivePath = FileReceiveObserver.getReceiveFilePath(ctx);
                try{
                    FileUtil.writeText(new File(receivePath), "0", false);
                }catch(NoSpaceException e){
                    throw new RuntimeException(e);
                }
                // PK_AGPSUP is a day count, default "5". Because && binds tighter than ||, 0
                // refreshes on every start, a positive N refreshes once now passes PK_AGPSLAST
                // plus N days, and a negative value never refreshes. Example: N = 5 and last
                // refresh at T, so a start after T + 432,000,000 ms refreshes.
                int agpsDays = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).getString("PK_AGPSUP", "5"));
                if(agpsDays == 0 || agpsDays >= 0 && System.currentTimeMillis() > agpsDays * 86400000L
                        + PreferenceManager.getDefaultSharedPreferences(ctx).getLong("PK_AGPSLAST", 0L)){
                    // The first flag of the resume state triggers the time update and the second
                    // triggers the data download; each stamps PK_AGPSLAST, so the interval counts
                    // from the latest refresh.
                    SerialPair agpsState = RecordStorage.getResumeState(ctx);
                    if((Boolean)agpsState.first){
                        GpsController.updateAgpsTime(ctx);
                        long lastMil = System.currentTimeMillis();
                        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                        ed.putLong("PK_AGPSLAST", lastMil);
                        ed.commit();
                    }
                    // The download is skipped in airplane mode; with Wi-Fi enabled it proceeds
                    // without testing the actual connection.
                    if((Boolean)agpsState.second && ! BackupUtils.isAirplaneModeOn(ctx)){
                        boolean canDownload = true;
                        // With Wi-Fi off, the download runs only when mobile data reports enabled,
                        // read by reflection from the ConnectivityManager's internal mService; any
                        // exception leaves mobileDataEnabled false and skips the download.
                        if( ! ((WifiManager)ctx.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()){
                            ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                            boolean mobileDataEnabled = false;
                            // リフレクションでモバイルデータ通信の有効状態を取得する
                            try{
                                Field serviceField = Class.forName(cm.getClass().getName()).getDeclaredField("mService");
                                serviceField.setAccessible(true);
                                Object service = serviceField.get(cm);
                                Method getter = Class.forName(service.getClass().getName())
                                        .getDeclaredMethod("getMobileDataEnabled", (Class[])null);
                                getter.setAccessible(true);
                                Object enabled = getter.invoke(service, (Object[])null);
                                mobileDataEnabled = Boolean.TRUE.equals(enabled);
                            }catch(Exception e){}
                            canDownload = mobileDataEnabled;
                        }
                        if(canDownload){
                            GpsController.downloadAssistData(ctx, null, false);
                            long lastMil = System.currentTimeMillis();
                            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                            ed.putLong("PK_AGPSLAST", lastMil);
                            ed.commit();
                        }
                    }
                }
            }
        }

        if(startOk){
            // Recording is flagged active with "p1" true and "p21" false; stopTrack sets them
            // back, and onResume's KMI check needs "p1" false and "p21" true.
            SharedPreferences.Editor runEd = RecordStorage.getRunPrefs(ctx).edit();
            runEd.putBoolean("p1", true);
            runEd.commit();
            ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putLong("p19", nowMil).apply();
            // Schedules the receiver with a zero delay so sampling begins at once.
            Receive.scheduleNext(ctx, 0L, false, true);
            SharedPreferences.Editor runEd2 = RecordStorage.getRunPrefs(ctx).edit();
            runEd2.putBoolean("p21", false);
            runEd2.commit();
            // Only a fresh recording zeroes the run totals; a resumed one keeps distance and
            // counters.
            if( ! keepData){
                RecordStorage.saveRunState(ctx, 0L, 0, 0, 0, 0, 0.0F, 0, 0);
            }
            // The GPS start time and the sampling interval are reset before the keep-alive
            // timestamp is taken.
            RecordStorage.setRunLong8(ctx, 0L);
            log("GpsStartTime Reset");
            GpsCache.initInterval(ctx);
            // Stamps the keep-alive start and clears the static hourly marker so the keep logic
            // starts from this moment.
            SharedPreferences.Editor keepEd = ctx.getSharedPreferences("GpsKeepService", Context.MODE_PRIVATE).edit();
            keepEd.putLong("p1", System.currentTimeMillis());
            keepEd.commit();
            GpsKeepState.lastHourlyKeep = null;
            // The keep-alive runs unless the storage mode is two. GKIKMF holds minutes, default
            // 20; a non-numeric value falls back to 20, and the call receives seconds, so 20
            // becomes 1200.
            if( ! RecordStorage.isStorageModeTwo(ctx)){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                int keepMinutes = 20;
                try{
                    keepMinutes = Integer.parseInt(sp.getString("GKIKMF", String.valueOf(20)));
                }catch(NumberFormatException e){}
                GpsController.startGpsKeep(ctx, keepMinutes * 60);
            }

            // The widget-update flag is stored with apply, which updates the in-memory preferences
            // at once, so the read a few lines below already sees it.
            boolean hasWidgets = WidgetService.hasWidgets(ctx);
            SharedPreferences.Editor widEd = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            widEd.putBoolean("PK_WID_UPDATE", hasWidgets);
            widEd.apply();
            // Placeholder data text with four "-" values, shared by the notification, saved
            // preferences and widgets.
            String dataText = ctx.getString(R.string.rc_data_nm, "-", "-", "-", "-");
            long notifyMil = System.currentTimeMillis();
            boolean notifyEnabled;
            // Once notifyEnabledCache holds a value it is used without rereading PSNOTIFY, whose
            // default is true.
            Boolean cached = RecordStorage.notifyEnabledCache;
            if(cached != null){
                notifyEnabled = cached;
            }else{
                notifyEnabled = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("PSNOTIFY", true);
                RecordStorage.notifyEnabledCache = notifyEnabled;
            }
            String title;
            if(notifyEnabled){
                title = ctx.getString(R.string.ma_nodata_nt);
            }else{
                title = ctx.getString(R.string.ma_not_show_notify);
            }
            // R.layout.main serves as the notification id, the same id stopTrack cancels.
            BackupUtils.showNotification(ctx, title, dataText, null, notifyMil, R.layout.main, 0, RecordStorage.isPopEnabled(ctx), null, 0);
            if(PrefStore.isLollipopOrLater){
                PrefStore.savePrefs(ctx, title, "", dataText, notifyMil);
            }
            // Widgets are reset to a no-data, inactive state only when PK_WID_UPDATE was stored
            // true above.
            if(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("PK_WID_UPDATE", false)){
                WidgetData wd = new WidgetData();
                String noData = ctx.getString(R.string.ma_nodata_nt);
                wd.mainText = noData;
                wd.mode = 0;
                wd.subText = noData;
                wd.distText = noData;
                wd.timeText = noData;
                wd.speed = 0.0F;
                wd.altitude = 0.0F;
                wd.dataText = dataText;
                wd.active = false;
                WidgetService.update(ctx, wd);
            }
            // PSST, default true, controls the start toast and the volume feedback.
            if(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("PSST", true)){
                String startMes = ctx.getString(R.string.ma_start_t);
                Toast.makeText(ctx, ""+startMes, Toast.LENGTH_LONG).show();
                // Only the first six entries of NOTIFY_TYPES are checked, and the loop stops at
                // the first enabled alarm or alarm channel.
                int[] types = SettingAct.NOTIFY_TYPES;
                boolean soundOn = false;
                for(int n = 0; n < 6; n++){
                    int type = types[n];
                    if(RecordStorage.isAlarmEnabled(ctx, type) || RecordStorage.isAlarmChannelEnabled(ctx, type)){
                        soundOn = true;
                        break;
                    }
                }
                // adjustStreamVolume(3, 0, 5) targets STREAM_MUSIC with ADJUST_SAME and
                // FLAG_SHOW_UI | FLAG_PLAY_SOUND, so the volume UI appears without changing the
                // level; any exception is ignored.
                if(soundOn){
                    Context appCtx = ctx.getApplicationContext();
                    try{
                        ((AudioManager)appCtx.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(3, 0, 5);
                    }catch(Exception e){}
                }
            }
        }else{
            Toast.makeText(ctx, R.string.ma_cant_start_t, Toast.LENGTH_SHORT).show();
        }
        // An activity other than MainAct also restarts the widget service before it is finished;
        // MainAct itself is finished too.
        if(activity != null){
            if( ! (activity instanceof MainAct)){
                WidgetService.startWidgetService(ctx);
            }
            activity.finish();
        }
    }

    /**
     * With the GPS provider enabled, starts at once. Otherwise a confirm dialog appears only when
     * context is an Activity; from any other context nothing happens. closeAct is null for
     * MainAct, so the dialog's buttons get no activity to close.
     */
    public static void startTrack(Context context, Activity activity, boolean keepData){
        log("startTrack");
        if(((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)){
            doStartTrack(context, activity, keepData);
        }else if(context instanceof Activity){
            Activity act = (Activity)context;
            Activity closeAct;
            if(act instanceof MainAct){
                closeAct = null;
            }else{
                closeAct = act;
            }
            new AlertDialog.Builder(act)
            .setIcon(android.R.drawable.ic_menu_mylocation)
            .setTitle(R.string.ma_gps_confirm_dt)
            .setMessage(R.string.ma_gps_confirm_dm)
            .setPositiveButton(R.string.dialog_yes, new DialogClickListener4(closeAct, act, 6))
            .setNegativeButton(R.string.dialog_no, new MenuActionListener(closeAct, 3))
            .show();
        }
    }

    /**
     * Start from a widget, shortcut or another app (commands 4 and 7): no one is there to answer
     * the GPS confirm dialog, so recording starts directly.
     */
    public static void startTrackBg(Context context, Activity activity, boolean keepData){
        doStartTrack(context, activity, keepData);
    }

    /**
     * Stops a recording. keepData true only stops sampling and notifications; otherwise the
     * receive file is deleted and, when a distance was recorded, the last track is either smoothed
     * silently or saved with its follow-up actions. The passed activity is finished unless auto
     * cleaning was queued.
     */
    public static void stopTrack(Context context, Activity activity, boolean keepData){
        log("stopTrack");
        // Alarms are cancelled and "p1" committed false before ACT_GPS_FIN is broadcast to
        // Receive, so the receiver sees recording already stopped.
        AlarmReceiver.cancelAlarms(context);
        log("unregisterTask");
        SharedPreferences.Editor runEd = RecordStorage.getRunPrefs(context).edit();
        runEd.putBoolean("p1", false);
        runEd.commit();
        // Both the recording notification, id R.layout.main, and the one with id 10 are cancelled
        // right after the broadcast.
        Intent finIntent = new Intent(context, Receive.class);
        finIntent.setAction("ACT_GPS_FIN");
        context.sendBroadcast(finIntent);
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.layout.main);
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        if(activity != null && ! (activity instanceof MainAct)){
            WidgetService.startWidgetService(context);
        }
        // GPS updates and the keep-alive started in doStartTrack are stopped here.
        GpsController.stopGpsAll(context, true);
        GpsController.stopGpsKeep();

        // Becomes true only when auto cleaning is queued; then the activity is not finished at the
        // end of this method.
        boolean keepOpen = false;
        if( ! keepData){
            // Deleting the receive file keeps the next onResume from starting the observer.
            String receivePath = FileReceiveObserver.getReceiveFilePath(context);
            if(new File(receivePath).exists()){
                new File(receivePath).delete();
            }
            ExternalUtil.logDebug("notifyStopYtWatch:false");
            // "p6" holds the total distance; 0 means nothing was recorded, so all post-processing
            // is skipped with a log line.
            int lastDistance = context.getSharedPreferences("run", Context.MODE_PRIVATE).getInt("p6", 0);
            log("last totalDistance="+lastDistance);
            if(lastDistance > 0){
                // getLastKukan can return null; only a found entry passes its start time in
                // milliseconds to onTrackFinished.
                TrackEntry lastEntry = RecordStorage.getLastKukan(context, 0);
                if(lastEntry != null){
                    GpsCache.onTrackFinished(context, lastEntry.startTime.getTime());
                }
                // With PUREAL on and the companion package at version 207 or later, the last
                // track's points are handed to a new thread; an empty list starts nothing.
                if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PUREAL", false)
                        && ExternalUtil.getVersionCodeOf(context, "com.selrovio.ytflash") >= 207){
                    ExternalUtil.logDebug("tweetLastPosition");
                    TrackEntry entry = RecordStorage.getLastKukan(context, 0);
                    if(entry != null){
                        ArrayList points = RecordStorage.readRecords(context, entry.trackId, entry.sourceId);
                        if(points.size() > 0){
                            ExternalUtil.logDebug(" ->invoke:"+points.size());
                            new TrackPointThread(context, points).start();
                        }
                    }
                }

                boolean cleaning;
                // PACLEAN defaults to true. Its distance is read through getRunPrefs, while the
                // check above read the "run" file directly.
                if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PACLEAN", true)){
                    int totalDistance = RecordStorage.getRunPrefs(context).getInt("p6", 0);
                    log("autoCleaning: totalDistance="+totalDistance);
                    int smoothFact;
                    // smoothFact is 0 below a distance of 100. Otherwise, with hours elapsed since
                    // getLastRunTime, a run longer than 0.5 h averaging under 100 per hour also
                    // gets 0; every other case gets distance / 100 clamped to 50..200. Examples:
                    // 12000 over 2 h averages 6000, giving 120; 3000 over 1 h gives 30, raised to
                    // 50; 30000 over 0.2 h gives 300, cut to 200; 150 over 2 h averages 75, giving
                    // 0.
                    if(totalDistance >= 100){
                        float totalTimeHour = (System.currentTimeMillis() - RecordStorage.getLastRunTime(context)) / 1000.0F / 3600.0F;
                        log("totalTimeHour="+totalTimeHour);
                        if( ! (totalTimeHour > 0.5F) || ! (totalDistance / totalTimeHour < 100.0F)){
                            smoothFact = totalDistance / 100;
                            if(smoothFact > 200){
                                smoothFact = 200;
                            }else if(smoothFact < 50){
                                smoothFact = 50;
                            }
                        }else{
                            smoothFact = 0;
                        }
                    }else{
                        smoothFact = 0;
                    }
                    // new Handler() binds to the calling thread's Looper, so this path must run on
                    // a thread that has one, such as the main thread.
                    Handler handler = new Handler();
                    cleaning = false;
                    if(smoothFact > 0){
                        log("Auto cleaning start. smoothFact="+smoothFact);
                        TrackEntry entry = RecordStorage.getLastKukan(context, 0);
                        if(entry != null){
                            int trackIndex = entry.trackId;
                            Long key = entry.startTime.getTime();
                            LinkedHashMap map = RecordStorage.loadMetaMap(context);
                            // Metadata is keyed by the track's start time in milliseconds. A
                            // stored entry is parsed by g_2.B, whose e and f fields are taken as
                            // name and memo; without one, the formatted start date becomes the
                            // name and the memo is null.
                            String[] meta = (String[])map.get(key);
                            String saveName;
                            String saveMemo;
                            if(meta != null){
                                androidx.fragment.app.g_2 parsed = androidx.fragment.app.g_2.B(meta);
                                saveName = (String)parsed.e;
                                saveMemo = (String)parsed.f;
                            }else{
                                saveName = KukanAct.DATE_FORMAT.format(entry.startTime);
                                saveMemo = null;
                            }
                            // Uses the cached APN, refilling the cache from "D1" in "Signal" when
                            // it is null.
                            String apn = SignalMonitor.mobileApn;
                            if(apn == null){
                                apn = context.getSharedPreferences("Signal", Context.MODE_PRIVATE).getString("D1", "");
                                SignalMonitor.mobileApn = apn;
                            }
                            // The in-memory map entry is renamed with the auto-clean prefix. This
                            // path does not call writeMetaMap; the map is handed to the task.
                            map.put(key, new String[]{context.getString(R.string.ma_autoclean_prefix)+" "+saveName, saveMemo, null, apn});
                            SmoothingOptionsDialog task = new SmoothingOptionsDialog(context, handler, trackIndex, map,
                                    new TaskContext(saveName, saveMemo, apn, map, key, context, trackIndex, handler, activity));
                            // The task is configured with smoothing on, the other method off,
                            // speed limit 0 and group 0; startName receives the APN and endName
                            // the memo as they stand.
                            task.listener = new ThinTrackTask(task);
                            task.smoothFactor = smoothFact;
                            task.saveName = saveName;
                            task.endName = saveMemo;
                            task.speedLimit = 0;
                            task.startName = apn;
                            task.groupId = 0;
                            EditTools.debugLog("doSilent: smoothFact="+smoothFact+",saveName="+saveName+",saveMobileApn="+apn);
                            task.smoothingEnabled = true;
                            task.methodEnabled = false;
                            // Posting through the handler makes the task run after stopTrack has
                            // returned; cleaning then suppresses the direct save below and keeps
                            // the activity open.
                            handler.post(new androidx.activity.e_2(23, task));
                            cleaning = true;
                        }else{
                            log("Skip auto cleaning (No data)");
                        }
                    }else{
                        log("Skip auto cleaning (smoothFact condition)");
                    }
                    keepOpen = cleaning;
                }else{
                    cleaning = false;
                }

                // Without cleaning, the track is saved directly. A missing entry throws in debug
                // builds and otherwise returns early, which skips the toast, the "p21" update and
                // the activity finish.
                if( ! cleaning){
                    TrackEntry entry = RecordStorage.getLastKukan(context, 0);
                    if(entry == null){
                        if(debug){
                            throw new IllegalStateException("tmpList.isEmpty");
                        }
                        return;
                    }
                    Long key = entry.startTime.getTime();
                    LinkedHashMap map = RecordStorage.loadMetaMap(context);
                    String[] meta = (String[])map.get(key);
                    String saveName;
                    String saveMemo;
                    if(meta != null){
                        androidx.fragment.app.g_2 parsed = androidx.fragment.app.g_2.B(meta);
                        saveName = (String)parsed.e;
                        saveMemo = (String)parsed.f;
                    }else{
                        saveName = KukanAct.DATE_FORMAT.format(entry.startTime);
                        saveMemo = null;
                    }
                    String apn = SignalMonitor.mobileApn;
                    if(apn == null){
                        apn = context.getSharedPreferences("Signal", Context.MODE_PRIVATE).getString("D1", "");
                        SignalMonitor.mobileApn = apn;
                    }
                    // The stored entry has four slots: name, memo, null, APN. A RuntimeException
                    // from writeMetaMap is only logged, and the follow-up actions still run.
                    map.put(key, new String[]{saveName, saveMemo, null, apn});
                    try{
                        RecordStorage.writeMetaMap(context, map);
                        log("saved:"+saveName+":"+apn);
                    }catch(RuntimeException e){
                        log(e.toString());
                    }
                    // Follow-ups run in this order: KMI notice, auto export (PAEXPORT, default
                    // false), calendar registration (PAGCAL, default false), weather, auto backup,
                    // then Drive backup queuing of the entry.
                    KmiCheckTask.onTrackSaved(context, entry, saveName, apn);
                    Handler handler = new Handler();
                    if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PAEXPORT", false)){
                        ExternalUtil.autoExport(context, handler, saveName, apn);
                    }
                    if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PAGCAL", false)){
                        ExternalUtil.autoRegisterGCalendar(context, handler);
                    }
                    ExternalUtil.startAutoWeather(context, handler);
                    BackupUtils.restoreAutoBackup(context);
                    GoogleDriveBackupService.queueTrackBackup(context, entry);
                }
                // The toast tells whether the recording ended with auto cleaning queued or ended
                // normally.
                Toast.makeText(context, cleaning ? R.string.ma_end_but_autoclean_t : R.string.ma_end_t, Toast.LENGTH_SHORT).show();
            }else{
                log("Data not registered. Skip postProcess");
            }
        }
        // "p21" true marks stop processing done; it is also reached with keepData or a zero
        // distance.
        SharedPreferences.Editor runEd2 = RecordStorage.getRunPrefs(context).edit();
        runEd2.putBoolean("p21", true);
        runEd2.commit();
        if( ! keepOpen && activity != null){
            log("closeAct.finish1");
            activity.finish();
        }
    }

    /**
     * Runs once per creation: sets debug and the handler, resolves storage paths, migrates stored
     * state by saved version, picks the layout, wires the buttons, runs the permission flow and
     * creates notification channels. createdFlag is set last so onStart sees a fresh creation.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        debug = ExternalUtil.isDebuggable(this);
        mainActivity = this;
        handler = new Handler();
        log("onCreate");

        BackupUtils.applyLocale(this);
        // Clears the cached SD path so later calls resolve it again.
        SdCardManageAct.cachedSdEvverexPath = null;

        final int myVer = Build.VERSION.SDK_INT;
        if(myVer >= Build.VERSION_CODES.KITKAT && SdCardManageAct.isUsingExternalSd(this)){
        	androidx.preference.c base;
        	if(myVer >= Build.VERSION_CODES.KITKAT){
        		base = new androidx.preference.c(11);
        	}else{
        		base = new androidx.preference.c(12);
        	}
        	base.e(this);
        }
        if(myVer >= 29){
        	// On API 29 and above, the path of the current storage mode is applied again at every
        	// creation.
        	SdCardManageAct.trySetSdPath(this, SdCardManageAct.getStorageMode().getPath(this));
        }

        // On API 23+, when external SD is selected but its saved path no longer exists, a warning
        // offers close or the storage settings, handled by MenuActionListener action 4.
        if(myVer >= 23 && SdCardManageAct.isUsingExternalSd(this)){
            String scardPath = SdCardManageAct.getSavedSdPath(this);
            if( ! new File(scardPath).exists()){
                new AlertDialog.Builder(this)
                .setTitle(R.string.sa_disable_sdcard_dm)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.scma_extsdchanged)
                .setPositiveButton(R.string.dialog_close, new ClickHandler(28))
                .setNeutralButton(R.string.scma_cat_set, new MenuActionListener(this, 4))
                .show();
            }
        }

        log("isGold=false");

        setTitle(""+getString(R.string.app_name));

        chizroidInstalled = ExternalUtil.isPackageInstalled(this, "com.selrovio.chizroid");

        // Read once; this value drives the migrations, channel creation, the leftover-service stop
        // and the auto-restore check below.
        boolean started = RecordStorage.isRunFlag1Set(mainActivity);

        int lastVer;
        {
            SharedPreferences savePrefs = getSharedPreferences("run", MODE_PRIVATE);
            // "p17" holds the version saved at the last migration, default 0.
            lastVer = savePrefs.getInt("p17",0);
        }
        // Both migration blocks save the current version to "p17". lastVer was read beforehand, so
        // an old value runs both: 500 runs both blocks, 5000 runs only the first, 10090 or more
        // runs neither.
        if(lastVer<10090){
            if( ! started && myVer >= 26){
                NotificationChannels.createChannels(new NotificationChannels(), this, true);
            }

            if( ! GoogleDriveBackupService.isRunning(this) && myVer >= 26){
                NotificationChannels.createInfoChannel(new NotificationChannels(), this, true);
            }

            int appVer = ExternalUtil.getAppVersionCode(this);
            SharedPreferences.Editor ed = RecordStorage.getRunPrefs(this).edit();
            ed.putInt("p17", appVer);
            ed.commit();
        }

        if(lastVer<706){
            SerialPair gpsStart = RecordStorage.getResumeState(mainActivity);
            // For versions before 706, a stored resume state whose first flag is set is rewritten
            // through setRunFlags with false and its second flag.
            if((Boolean)gpsStart.first){
                RecordStorage.setRunFlags(this, false, (Boolean)gpsStart.second);
            }

            int appVer = ExternalUtil.getAppVersionCode(this);
            SharedPreferences.Editor ed = RecordStorage.getRunPrefs(this).edit();
            ed.putInt("p17", appVer);
            ed.commit();
        }

        int mainResId;
        // PKMOHAND selects main2 with fraMain as root, otherwise main with scrMain; the root id is
        // kept for the hardware layer set on API 33+.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PKMOHAND", false)){
            setContentView(R.layout.main2);
            mainResId = R.id.fraMain;
        }else {
            setContentView(R.layout.main);
            mainResId = R.id.scrMain;
        }

        if(myVer >= 33){
            findViewById(mainResId).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        long avail = FileUtil.getAvailableSpace(mainActivity);
        SettingAct.log("avail:"+avail);
        // Below 20480 available, Start stays disabled for the life of this activity, because
        // lowStorage is computed only here.
        lowStorage = avail < SYSTEM_MIN_SIZE_KB;

        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            // -1 means no tab index was ever saved; on that first run a thumbnail size of 1 is
            // replaced by storing "2" in PKKTHUM2.
            int tabIndex = sp.getInt("PK_RESUME_TABINDEX", -1);
            if(tabIndex == -1 && RecordStorage.getThumbnailSize(mainActivity) == 1){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                editor.putString("PKKTHUM2", String.valueOf(2));
                editor.apply();
            }
        }

        batteryEstText = (TextView)findViewById(R.id.battery_est);

        Button btn;
        btn = (Button)findViewById(R.id.btnStart);
        // Each button's MainMenuClickListener carries its own action id, 6 through 12; End also
        // gets a long-click listener.
        btn.setOnClickListener(new MainMenuClickListener(this, 6));
        btn = (Button)findViewById(R.id.btnEnd);
        btn.setOnLongClickListener(new EndLongClickListener(this));
        btn.setOnClickListener(new MainMenuClickListener(this, 7));
        findViewById(R.id.btnPause).setOnClickListener(new PauseButtonListener(this));
        btn = (Button)findViewById(R.id.btnRecList);
        btn.setOnClickListener(new MainMenuClickListener(this, 8));
        ImageButton ibtn = (ImageButton)findViewById(R.id.btnModeSet);
        ibtn.setOnClickListener(new MainMenuClickListener(this, 9));
        btn = (Button)findViewById(R.id.btnMainCalendar);
        btn.setOnClickListener(new MainMenuClickListener(this, 10));
        btn = (Button)findViewById(R.id.btnLicenseDesc);
        btn.setOnClickListener(new MainMenuClickListener(this, 11));

        btn = (Button)findViewById(R.id.btnMenu);
        // findViewById returns null when the current layout lacks btnMenu, so it is wired only
        // when found.
        if(btn != null){
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new MainMenuClickListener(this, 12));
        }

        {
            Intent intent = getIntent();
            // finishFlag changes only when the intent has extras; otherwise it keeps its default
            // false.
            if(intent != null && intent.getExtras() != null){
                finishFlag = intent.getBooleanExtra("p1", false);
            }
        }

        // When not recording but the receiving service still runs, ACT_GPS_FIN is broadcast so the
        // service side also stops.
        if( ! started && ReceiveService.isServiceRunning(this)){
            Context ctx = mainActivity;
            Intent intent = new Intent(ctx, Receive.class);
            intent.setAction("ACT_GPS_FIN");
            ctx.sendBroadcast(intent);
        }

        {   // ASUS端末の「セルフスタート制御」対応のオススメよびかけ
            String mdl = Build.MODEL;
            // The prompt appears only for device models whose name contains the tested marker and
            // only until "p1" in "sysU" is set; Yes goes to MenuActionListener action 7, No to
            // DialogClickListener2 action 7.
            if( ! TextUtils.isEmpty(mdl) &&  mdl.contains("ASUS_")
                     && ! getSharedPreferences("sysU", Context.MODE_PRIVATE).getBoolean("p1", false)
            		){

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.asus_autostartman, null);
                ((ImageView)layout.findViewById(R.id.imgASMan)).setImageResource(R.drawable.autostartman);
                ((TextView)layout.findViewById(R.id.txtASMan1)).setText( getString(R.string.su_asusautostart1, getString(R.string.app_name)) );

                new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_confirm)
                .setView(layout)
                .setPositiveButton(R.string.dialog_yes, new MenuActionListener(this, 7))
                .setNegativeButton(R.string.dialog_no, new DialogClickListener2(7))
                .show();
            }
        }

        RecordStorage.showHuaweiBatteryWarning(this);

        // Below API 29, storage permission is requested first (ActionRunnable action 12).
        // Otherwise, or once it is granted, a missing fine-location permission leads to the
        // location rationale (action 11).
        if(myVer < 29 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0){
            TrackExporter.logPermissionDebug("start req process storage");
            TrackExporter.showPermissionRationale(this, new ActionRunnable(this, 12));
        }else{
            TrackExporter.logPermissionDebug("storage granted");
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0){
                TrackExporter.logPermissionDebug("gps granted");
            }else{
                TrackExporter.logPermissionDebug("start req process gps");
                TrackExporter.showPermissionRationale(this, new ActionRunnable(this, 11));
            }
        }

        // Auto restore is checked only when not recording and both permissions are held; a false
        // result marks the SD copy prompt as pending for onStart.
        if( ! started && (myVer >= 29 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)
              && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0
        ){
            sdCopyPending = ! BackupUtils.checkAutoRestore(this, new ActionListener(this, 2));
        }else{
            sdCopyPending = false;
        }

        // Channels are created again with the false flag, here outside the version migration.
        if( ! GoogleDriveBackupService.isRunning(this) && myVer >= 26){
            NotificationChannels.createInfoChannel(new NotificationChannels(), this, false);
        }

        if( ! started && myVer >= 26){
            NotificationChannels.createChannels(new NotificationChannels(), this, false);
        }

        createdFlag = true;
    }

    /**
     * On a return to the foreground, or with an SD copy pending, the Drive backup state is
     * checked. The SD copy prompt appears only on API 29+, off internal storage, with at least one
     * stored track. Both flags are cleared so later calls count as returns.
     */
    @Override
    public final void onStart(){
        log("onStart:fromOnCreate:"+createdFlag);
        super.onStart();

        // Google Driveのバックアップ中・終了のイベントを受け取る
        {
            // A new receiver is made at each start; on API 34 and above it is registered as not
            // exported, so only broadcasts from this app reach it.
            driveReceiver = new GoogleDriveReceiver();
            IntentFilter filter = new IntentFilter("com.selrovio.evverex.GDR_FINISH");
            filter.addAction("com.selrovio.evverex.GDR_UPDATE");
            if(Build.VERSION.SDK_INT >= 34){
                registerReceiver(driveReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }else{
                registerReceiver(driveReceiver, filter);
            }
        }

        if( ! createdFlag || sdCopyPending){
            // createdFlag is passed as fromOnCreate, so it is true only when the pending SD copy
            // forces the call right after creation.
            updateDriveBackup(createdFlag);
        }

        if(sdCopyPending && Build.VERSION.SDK_INT >= 29 && ! SdCardManageAct.isUsingInternal(this)
            && ! RecordStorage.loadMetaMap(this).isEmpty()){
            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_confirm)
                .setMessage(R.string.scma_copysdtointernal_dm)
                .setPositiveButton(R.string.dialog_ok, new MenuActionListener(this, 5))
                .setNegativeButton(R.string.dialog_cancel, new ClickHandler(29))
                .show();
        }

        createdFlag = false;
        sdCopyPending = false;
    }

    /**
     * Deletes leftover files and temporary directories, refreshes the buttons without
     * reinitialising the interval, starts the receive-file observer while recording, and may start
     * a KMI download.
     */
    @Override
    public final void onResume(){
        super.onResume();

        log("onResume");

        String evverexDir = SdCardManageAct.getEvverexDirPath(this);
        // Each name in FileUtil.excludedExtensions is tried as a file in the app's data directory
        // and deleted when present.
        for(String f : (HashSet<String>)FileUtil.excludedExtensions){
            File fi = new File(evverexDir, f);
            if(fi.exists()){
                fi.delete();
            }
        }

        WorkoutExportTask.deleteOldWorkouts(this);

        // The "temp" folder and the "gdtempdir" and "expapp" cache folders are removed at every
        // resume.
        FileUtil.deleteRecursive(new File(evverexDir, "temp"));
        File saveDir = new File(this.getCacheDir(), "gdtempdir");
        FileUtil.deleteRecursive(saveDir);
        File saveDir2 = new File(this.getCacheDir(), "expapp");
        if (saveDir2.exists()) {
            FileUtil.deleteRecursive(saveDir2);
        }

        // PAGARBAGE defaults to false.
        if(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("PAGARBAGE", false)){
            FileUtil.scheduleGarbageCheck(this, false);
        }

        refreshButtons(false);

        // The observer needs both the run flag and the receive file; stopTrack deletes that file,
        // so no observer starts after a stop.
        if( ! RecordStorage.isRunFlag1Set(this) || ! new File(FileReceiveObserver.getReceiveFilePath(this)).exists()){
            syncTask = null;
        }else{
            syncTask = new FileReceiveObserver(this, new Handler(), new ActionListener(this, 1));
            syncTask.start();
        }

        // The cached KMI result is cleared at every resume.
        KmiCheckTask.cachedResult = null;

        // Requires alliance status, no recording ("p1" false) and a finished stop ("p21" true,
        // default true).
        if(KmiCheckTask.isAlliance(this)
                && ! getSharedPreferences("run", Context.MODE_PRIVATE).getBoolean("p1", false)
                && getSharedPreferences("run", Context.MODE_PRIVATE).getBoolean("p21", true)
        		){
            kmiCheck = new KmiCheckTask();
            ViewAdapter kaJ = new ViewAdapter(21, this);
            long nowMil = System.currentTimeMillis();
            // At most one attempt per minute after KmiCheckTask.lastCheckTime, and only with
            // KMICO, default true.
            if(nowMil >= KmiCheckTask.lastCheckTime + 1*60*1000  // 1分に1回だけ
        			&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KMICO", true)
            		){
                // The first eligible pass only sets "p1" in "kmicu"; downloads start on later
                // passes. On API 29+ the companion package must be at least version 3040,
                // otherwise a toast asks for it.
                if(getSharedPreferences("kmicu", MODE_PRIVATE).getBoolean("p1", false) == false){
                	SharedPreferences.Editor ed = getSharedPreferences("kmicu", MODE_PRIVATE).edit();
                	ed.putBoolean("p1", true);
                	ed.apply();
                }else{
                    if( ! (Build.VERSION.SDK_INT >= 29 && ! ExternalUtil.isVersionAtLeast(3040, this, "com.selrovio.kmicloud"))){
                        (new KmiDownloadThread(kmiCheck, this, nowMil, kaJ)).start();
                    }else{
                        Toast.makeText(this, R.string.ku_t_kmicrequire, Toast.LENGTH_LONG).show();
                    }
                }
        	}
        }

    }

    /**
     * Cancels the pending KMI check, restarts the widget service and stops the observer before the
     * platform pause.
     */
    @Override
    public final void onPause(){
        log("onPause");
        if(kmiCheck != null){
            kmiCheck.cancelled = true;
        }
        WidgetService.startWidgetService(this);
        if(syncTask != null){
            syncTask.stopped = true;
            syncTask = null;
        }
        super.onPause();
    }

    @Override
    public final void onStop(){
        log("onStop");
        if(driveReceiver != null){
            // Unregistering in onStop pairs with registering in onStart; clearing the field keeps
            // a second onStop from unregistering twice.
            unregisterReceiver(driveReceiver);
            driveReceiver = null;
        }

        {
            Context ctx = mainActivity;
            // Runs only when GsiCacheFlag.deleting is already true on entry. The "cache3D"
            // directory is deleted recursively and the flag ends false, so the next onStop skips
            // this unless the flag is set again.
            if(GsiCacheFlag.deleting){
                File saveDir = ctx.getDir("cache3D", Context.MODE_PRIVATE);
                if( ! saveDir.exists()){
                    saveDir.mkdirs();
                }
                GsiCacheFlag.deleting = true;
                FileUtil.deleteRecursive(saveDir);
                GsiCacheFlag.deleting = false;
                if(debug){
                    Log.d("**evverex GsiAltBulk","delR:"+saveDir.getAbsolutePath());
                }
            }

        }

        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * While the backup service runs, ensures a progress dialog is shown and returns. After it
     * ends, the first call only dismisses the dialog and returns. Later calls may show the daily
     * enable prompt and then ask the service to back up if needed.
     */
    public final void updateDriveBackup(boolean fromOnCreate){
        final Pattern _datPattern = GoogleDriveSync.datPattern;

        if(GoogleDriveBackupService.isRunning(this)){

            if(driveDialog == null){
                driveDialog = GoogleDriveBackupService.showProgressDialog(this);
            }
            return;
        }else{
            if(driveDialog != null){
                if(driveDialog != null && driveDialog.isShowing()){
                    driveDialog.dismiss();
                }
                driveDialog = null;
                return;
            }
        }

        // 有効にするかの確認
        if( ! GoogleDriveSync.getPrefs(this).getBoolean("p5", false)
                && ! getSharedPreferences("run", Context.MODE_PRIVATE).getBoolean("p1", false) // 記録中は実行しない
                && ! getSharedPreferences("GDRVABK", Context.MODE_PRIVATE).getBoolean("p3", false)
                && getSharedPreferences("GDRVABK", Context.MODE_PRIVATE).getBoolean("p4", false) == true){

            long nowMil = System.currentTimeMillis();
            SharedPreferences savePrefs = getSharedPreferences("GDRV", MODE_PRIVATE);
            long lastRes = savePrefs.getLong("p4", 0L);
            // The first pass stores now minus (24 h − 2 min), so the prompt comes two minutes
            // later. Example: now = N stores N − 86,280,000; the prompt is due once now reaches N
            // + 120,000. After that it repeats at most once per 86,400,000 ms.
            if(lastRes == 0L){
                savePrefs.edit().putLong("p4", nowMil-(24*60*60*1000L-2*60*1000L)).apply(); // 2分後に確認ダイアログを出す
            }else if(nowMil >= lastRes + 24*60*60*1000L){  // 1日に1回だけ
                savePrefs.edit().putLong("p4", nowMil).apply();

                new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.stat_sys_upload)
                    .setTitle(R.string.gdbs_initialupload_dt)
                    .setMessage(R.string.gdu_enableconfirm_dm)
                    .setNegativeButton(R.string.dialog_cancel, new ClickHandler(8))
                    .setPositiveButton(R.string.dialog_ok, new GoogleDriveBackupClickListener(this, 2))
                    .show();
            }
        }

        // 必要そうなら実行
        GoogleDriveBackupService.startBackupIfNeeded(this, fromOnCreate, false);

    }

    /**
     * Rebuilds the main screen's text and button states from the run flag, the measure mode,
     * installed companions and stored preferences; dynamicChange true also reinitialises the
     * sampling interval while recording.
     */
    public final void refreshButtons(boolean dynamicChange){
        boolean r;
        {
            String modeStr = "";
            // Measure modes are 1-based and must fall within the arrays: slot 0 picks 1..3, then
            // slot 1 (1..4), slot 2 (1..6) or slot 3 (seconds). Example: {2, x, 3, y} gives
            // st_mm_02 followed by st_mm_23 in parentheses.
            int[] measureValues = RecordStorage.getMeasureModes(this);
            String[] items1 = new String[]{
                    getString(R.string.st_mm_01),
                    getString(R.string.st_mm_02),
                    getString(R.string.st_mm_03),
            };
            String[] items2 = new String[]{
                    getString(R.string.st_mm_11),
                    getString(R.string.st_mm_12),
                    getString(R.string.st_mm_13),
                    getString(R.string.st_mm_14),
            };
            String[] items3 = new String[]{
                    getString(R.string.st_mm_21),
                    getString(R.string.st_mm_22),
                    getString(R.string.st_mm_23),
                    getString(R.string.st_mm_24),
                    getString(R.string.st_mm_25),
                    getString(R.string.st_mm_26),
            };
            modeStr += items1[measureValues[0]-1]+"(";
            if(measureValues[0]==1){
                modeStr += items2[measureValues[1]-1];
            }else if(measureValues[0]==2){
                modeStr += items3[measureValues[2]-1];
            }else if(measureValues[0]==3){
                modeStr += measureValues[3] + getString(R.string.ka_span_sec);
            }
            modeStr += ")";

            r = RecordStorage.isRunFlag1Set(mainActivity);
            TextView text = (TextView)findViewById(R.id.mes_mode);
            text.setText(getString(R.string.ma_mes_desc,modeStr));
            // ARGB red while recording, cyan otherwise; Start needs no recording and enough
            // storage, while End and Pause need a recording.
            text.setTextColor(r ? 0xFFFF0000 : 0xFF00FFFF);
            Button btn = (Button)findViewById(R.id.btnStart);
            btn.setEnabled( ! r && ! lowStorage);
            btn = (Button)findViewById(R.id.btnEnd);
            btn.setEnabled(r);
            TextView mes1 = (TextView)findViewById(R.id.mes1);

            if(r){
                mes1.setText(R.string.mx_mes1b);
            }else{
                mes1.setText(lowStorage ? R.string.mx_mes1c : R.string.mx_mes1);
            }

            Button btnstop = (Button)findViewById(R.id.btnPause);
            btnstop.setEnabled(r);
            // Shows the restart label while GpsController.pauseUntil is above 0 during a
            // recording.
            btnstop.setText(r && GpsController.pauseUntil > 0L ? R.string.ma_restart : R.string.ma_pause);

            if(dynamicChange && r){
                log("do dynamic mode change");
                GpsCache.initInterval(mainActivity);
            }
        }

        if(chizroidInstalled){
            ImageButton ibtn = (ImageButton)findViewById(R.id.mx_chiz);
            TextView text = (TextView)findViewById(R.id.mes_chizbtn);

            // The companion button shows only while recording; when the receive file exists and
            // the companion is older than version 8120 it is greyed out and disabled.
            if(r){
                ibtn.setVisibility(View.VISIBLE);
                boolean gpsfilestop = (new File(FileReceiveObserver.getReceiveFilePath(this))).exists();
                if(gpsfilestop==true && ! ExternalUtil.isVersionAtLeast(8120, mainActivity, "com.selrovio.chizroid")){

                    ibtn.setImageResource(R.drawable.icon_chizroid_gray);
                    ibtn.setEnabled(false);
                    text.setVisibility(View.GONE);
                } else {

                    ibtn.setImageResource(R.drawable.icon_chizroid);
                    ibtn.setEnabled(true);
                    ibtn.setOnClickListener(new MainMenuClickListener(this, 4));
                    text.setText(R.string.mx_mes_chizbtn);
                    text.setVisibility(View.VISIBLE);
                }

            }else{
                ibtn.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
            }

            if(Build.VERSION.SDK_INT >= 29){
                int ver = ExternalUtil.getVersionCodeOf(this, "com.selrovio.chizroid");
                // The toast appears for versions below 116190 that are either 100000 or above, or
                // below 16190. Example: 50000 shows none, 105000 and 12000 show it, 116190 shows
                // none.
                if(ver < 116190 && (ver >= 100000 || ver < 16190)){
                    Toast.makeText(this, R.string.et_t_chizroidrequire, Toast.LENGTH_LONG).show();
                }
            }
        }

        // 「その後、XX時間程度継続できます」表示
        if(r){
            // cachedFlagF is set to false when still null, so the estimate appears only once it
            // has been set true elsewhere. Zero minutes shows the m1 text; otherwise m2 plus the
            // formatted minutes becomes an underlined link.
            boolean batteryEst = (RecordStorage.cachedFlagF != null) ? RecordStorage.cachedFlagF :(RecordStorage.cachedFlagF = false);
            if (batteryEst) {
            	int minutes = RecordStorage.estimateMinutesToCapacity(this, 10);
            	if (minutes == 0) {
            		batteryEstText.setText(getString(R.string.ma_batteryest_m1));
            		batteryEstText.setVisibility(View.VISIBLE);
            	} else {
            		String sp = getString(R.string.ma_batteryest_m2)+KukanAct.formatMinutes(this, minutes);
            		batteryEstText.setVisibility(View.VISIBLE);
                	ExternalUtil.setUnderlineLink(batteryEstText, sp, new ActionRunnable(this, 0));
            	}
            }else{
            	// Otherwise the text view stays visible only if it already has text, such as a
            	// message written by showDriveMessage.
            	batteryEstText.setVisibility(batteryEstText.getText().length()>0 ? View.VISIBLE : View.GONE);
            }
        }else{
        	batteryEstText.setVisibility(batteryEstText.getText().length()>0 ? View.VISIBLE : View.GONE);
        }

        // アラーム停止ボタン処理
        {
            Button btn = (Button)findViewById(R.id.btnAlarmStop);
            // The alarm stop button appears only while AlarmReceiver reports alarm files.
            if(AlarmReceiver.hasArmFiles(this)){
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new ToolOptionClickListener(this, btn, 1));
            }else{
                btn.setVisibility(View.GONE);
            }
        }

        ///////////// YtFlash関連のボタン処理 ///////////////////
        {
            boolean flashOk = ExternalUtil.isFlashVersionOk(this);
            findViewById(R.id.llYtFlash).setVisibility(flashOk ? View.VISIBLE : View.GONE);

            ImageButton ibtnF = (ImageButton)findViewById(R.id.mx_flash);
            ibtnF.setOnClickListener(new MainMenuClickListener(this, 5));

            ToggleButton tbtn = (ToggleButton)findViewById(R.id.mxYtbtnSns);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            boolean chega = pref.getBoolean("PATWET", false);
            tbtn.setChecked(chega);
            tbtn.setOnCheckedChangeListener(new PrefToggleListener(this, 0));

            tbtn = (ToggleButton)findViewById(R.id.mxYtbtnReal);

            Boolean registered = ExternalUtil.queryYesNoFlag(mainActivity);

            // A null query result leaves the toggle's enabled state alone; false also clears
            // PUREAL, so the checked state read below shows it off.
            if(registered != null){
                if( ! registered){
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                    ed.putBoolean("PUREAL", false);
                    ed.apply();
                }
                tbtn.setEnabled(registered);
            }
            SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            boolean chega2 = pref2.getBoolean("PUREAL", false);
            tbtn.setChecked(chega2);
            tbtn.setOnCheckedChangeListener(new PrefToggleListener(this, 1));
        }

        // Applied last so it overrides the button states set above.
        if(finishFlag){
            findViewById(R.id.btnStart).setEnabled(false);
            findViewById(R.id.btnEnd).setVisibility(View.GONE);
            findViewById(R.id.mes1).setVisibility(View.GONE);
        }
    }


    /**
     * Request 107 starts a fresh recording when all permissions were granted, and 108 starts the
     * backup service with "ip0" = 4 and shows progress. Request 101 asks for location (102) after
     * storage is granted; 102 runs auto restore when granted and not recording. A denied 101 or
     * 102 finishes the activity; other codes are ignored.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        if(requestCode == 107) {
            if(TrackExporter.allPermissionsGranted(grantResults)) {
                startTrack(this, this, false);
            }
            return;
        }
        if(requestCode == 108){
        	if(TrackExporter.allPermissionsGranted(grantResults)) {
                Intent intent = new Intent(this, GoogleDriveBackupService.class);
                intent.putExtra("ip0", 4);
                startService(intent);
                driveDialog = GoogleDriveBackupService.showProgressDialog(this);
            }
            return;
        }

        LoginCallback signInHandler = new LoginCallback(this);
        TrackExporter.logPermissionDebug("onRequestNecessaryPermissionsResult:"+requestCode);
        if(requestCode == 101){
            if(grantResults.length > 0 && grantResults[0] == 0){
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0){
                    TrackExporter.logPermissionDebug("gps granted");
                    return;
                }
                TrackExporter.logPermissionDebug("start req process gps");
                // Both branches issue the same request with code 102, so the rationale check only
                // affects which line runs.
                if(Build.VERSION.SDK_INT >= 23 ? ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) : false){
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS}, 102);
                    return;
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS}, 102);
                return;
            }
        }else{
            if(requestCode != 102){
                return;
            }
            if(grantResults.length > 0 && grantResults[0] == 0){
                if( ! RecordStorage.getRunPrefs(this).getBoolean("p1", false)){
                    BackupUtils.checkAutoRestore(this, new UiTask(12, signInHandler));
                }
                return;
            }
        }
        finish();
    }

    /**
     * Request 1 returns from settings and refreshes the buttons, and request 2 clears "R1" in
     * "runchz". Request 3 with RESULT_OK and data hands the sign-in task to LoginCallback on
     * success and to the c(7) listener on failure.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            refreshButtons(false);

        } else if (requestCode == 2) {
            KukanAct.debugLog("chizroid finished");
            SharedPreferences pref = getSharedPreferences("runchz", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean("R1", false);
            ed.commit();

        } else {
            GoogleDriveSync.logDebug("onActivityResultProcess:"+requestCode+":"+resultCode);
            if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
                LoginCallback signInHandler = new LoginCallback(this);
                androidx.preference.c failureListener = new androidx.preference.c(7);
                GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(signInHandler).addOnFailureListener(failureListener);
            }
        }
    }

	/**
	 * Shared by the options menu and the btnMenu list with the same ids. Id 11 and unknown ids do
	 * nothing. Id 1 opens settings with request code 1 so onActivityResult refreshes the buttons
	 * on return.
	 */
	public final void onMenuAction(int itemId){

		if(itemId == 1){
	        startActivityForResult(new Intent(this, SettingAct.class), 1);
		}else if(itemId == 7){

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.assisttool, null);

            Button btnAssist = (Button)layout.findViewById(R.id.btnAssistExec);
            RadioGroup rgroup = (RadioGroup)layout.findViewById(R.id.astool);

            // The tool's execute button depends on the selected radio item, through
            // AssistCheckListener and ToolOptionClickListener.
            rgroup.setOnCheckedChangeListener(new AssistCheckListener(btnAssist, layout, this, 1));

            btnAssist.setOnClickListener(new ToolOptionClickListener(rgroup, this));

            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_more)
            .setTitle(R.string.ma_assist_dt)
            .setView(layout)
            .setPositiveButton(R.string.dialog_close, new ClickHandler(24))
            .show();

		}else if(itemId == 8){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/#privacy")));
		}else if(itemId == 9){
            boolean started = RecordStorage.getRunPrefs(this).getBoolean("p1", false);
            View layout = getLayoutInflater().inflate(R.layout.backup, null);
            TextView autoInfo = (TextView)layout.findViewById(R.id.txtBackupAutoInfo);
            File backupDir = BackupUtils.getBackupFile(this);
            Long lastTime = BackupUtils.getBackupModifiedTime(this);
            // A null backup time shows "-"; otherwise the pattern is formatted with the default
            // locale.
            String timeStr = lastTime == null ? "-" : new SimpleDateFormat("yyyy/M/d HH:mm").format(new Date(lastTime.longValue()));
            autoInfo.setText(getString(R.string.abc_infostring, backupDir.getAbsolutePath(), timeStr));
            boolean hasBackup = BackupUtils.hasMultipleBackupFiles(this);
            if(getSharedPreferences("autobackupC", MODE_PRIVATE).getBoolean("p3", false)){
                TextView warnText = (TextView)layout.findViewById(R.id.txtBackupAutoInfoWarning);
                warnText.setText(getString(R.string.bx_autoback_warn, getString(R.string.app_name)));
                warnText.setVisibility(View.VISIBLE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.fu_gdexport1_dt);
            builder.setIcon(android.R.drawable.ic_menu_upload);
            builder.setView(layout);
            builder.setNegativeButton(R.string.dialog_close, new ClickHandler(26));
            // The dialog is shown before its buttons are configured; the layout views stay live,
            // so the later setup still applies.
            AlertDialog dialog = builder.show();
            View btnCloud = layout.findViewById(R.id.btnBackupCloud);
            // Cloud, restore and Drive-enable actions are disabled while recording; local restores
            // also need hasMultipleBackupFiles.
            boolean notStarted = ! started;
            btnCloud.setEnabled(notStarted);
            btnCloud.setOnClickListener(new MainMenuClickListener(this, 2));
            View btnR1 = layout.findViewById(R.id.btnBackupAutoR1);
            btnR1.setOnClickListener(new BackupConfirmListener(this, dialog, 0));
            btnR1.setEnabled(hasBackup && ! started);
            View btnR2 = layout.findViewById(R.id.btnBackupAutoR2);
            btnR2.setOnClickListener(new BackupConfirmListener(this, dialog, 1));
            btnR2.setEnabled(hasBackup && ! started);
            TextView gdStatus = (TextView)layout.findViewById(R.id.txtBackupGDStatus);
            View gdOnLayout = layout.findViewById(R.id.llBackupGDriveOn);
            View gdOffLayout = layout.findViewById(R.id.llBackupGDriveOff);
            CompoundButton chkSuspend = (CheckBox)layout.findViewById(R.id.chkBackupGDSuspend);
            CompoundButton chkGpx = (CheckBox)layout.findViewById(R.id.chkBackupGDOptionGpx);
            CompoundButton chkDisableConfirm = (CheckBox)layout.findViewById(R.id.chkBackupGDDisableConfirm);
            GoogleDriveSync sync = new GoogleDriveSync(this);
            boolean autoOn = getSharedPreferences("GDRVABK", MODE_PRIVATE).getBoolean("p3", false);
            boolean suspended = getSharedPreferences("GDRVABK", MODE_PRIVATE).getBoolean("p6", false);
            boolean signedIn = sync.isSignedIn();
            // When auto backup is on but no account is signed in, post-track backup is switched
            // off and the dialog shows the off layout.
            if(autoOn && ! signedIn){
                GoogleDriveBackupService.setPostTrackEnabled(this, false);
                autoOn = false;
            }
            gdOnLayout.setVisibility(autoOn ? View.VISIBLE : View.GONE);
            gdOffLayout.setVisibility(autoOn ? View.GONE : View.VISIBLE);
            gdStatus.setText(autoOn ? getString(R.string.fu_gdriveauto_on, sync.getAccountName()) : getString(R.string.fu_gdriveauto_off));
            ((TextView)layout.findViewById(R.id.txtBackupGDfolder))
                    .setText(getString(R.string.gdbs_gdrive)+" "+getString(R.string.fu_garbagedel_m2)+GoogleDriveSync.getDeviceLabel(this));
            if(suspended){
                layout.findViewById(R.id.txtBackupGDSuspend).setVisibility(View.VISIBLE);
            }
            layout.findViewById(R.id.btnBackupGDOff).setOnClickListener(new BackupConfirmListener(this, dialog, 2));
            View btnGdOn = layout.findViewById(R.id.btnBackupGDOn);
            btnGdOn.setEnabled(notStarted);
            btnGdOn.setOnClickListener(new BackupConfirmListener(dialog, this));
            if(autoOn){
                // The last backed-up track's name is looked up by the start-time key stored as
                // "p5" in GDRVABK; a missing entry hides the line.
                String[] meta = (String[])RecordStorage.loadMetaMap(this).get(getSharedPreferences("GDRVABK", MODE_PRIVATE).getLong("p5", 0L));
                if(meta != null){
                    String lastName = (String)androidx.fragment.app.g_2.B(meta).e;
                    TextView lastTrackText = (TextView)layout.findViewById(R.id.txtBackupGDLastTrack);
                    lastTrackText.setText(getString(R.string.fu_gd_lasttrack, lastName));
                    lastTrackText.setVisibility(View.VISIBLE);
                }
                ExternalUtil.setUnderlineLink((TextView)layout.findViewById(R.id.txtBackupGDAdvance), getString(R.string.fu_advanced),
                        new AdvancedToggleListener(layout, 0));
                ExternalUtil.setUnderlineLink((TextView)layout.findViewById(R.id.txtBackupGDriveApp), getString(R.string.fu_driveapp_launch),
                        new ActionListener(this, 0));
                View btnRestore = layout.findViewById(R.id.btnBackupGDRestore);
                btnRestore.setEnabled( ! started && ! GoogleDriveBackupService.isRunning(this));
                btnRestore.setOnClickListener(new MainMenuClickListener(this, 3));
                View btnDelete = layout.findViewById(R.id.btnBackupGDDeleteDialog);
                btnDelete.setEnabled( ! GoogleDriveBackupService.isRunning(this));
                btnDelete.setOnClickListener(new MainMenuClickListener(this, 0));
                View btnRestoreAll = layout.findViewById(R.id.btnBackupGDRestoreAll);
                btnRestoreAll.setEnabled( ! started && ! GoogleDriveBackupService.isRunning(this));
                btnRestoreAll.setOnClickListener(new MainMenuClickListener(this, 1));
                TextView gdTime = (TextView)layout.findViewById(R.id.txtBackupGDTime);
                gdTime.setText(getString(R.string.fu_gdriveauto_time, ""));
                // Drive restore and delete are disabled while the backup service runs;
                // BackgroundTask fills gdTime from the Drive sync object.
                new BackgroundTask(sync, this, gdTime, 0).start();
            }
            // The checkboxes start from GDRVABK "p6" and "p7" and GDRV "p5", and all three are
            // handed to the dismiss listener.
            chkSuspend.setChecked(suspended);
            chkGpx.setChecked(getSharedPreferences("GDRVABK", MODE_PRIVATE).getBoolean("p7", false));
            chkDisableConfirm.setChecked(getSharedPreferences("GDRV", MODE_PRIVATE).getBoolean("p5", false));
            dialog.setOnDismissListener(new SettingsDismissListener(this, chkSuspend, chkGpx, chkDisableConfirm, 0));

		}else if(itemId == 10){
			ExternalUtil.showGooglePlayDialog(this, "com.selrovio.chizroid");

		}else if(itemId != 11){
			if(itemId == 12) {

                new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.kmi_dt)
                .setMessage(R.string.ku_downloadattrib_dm)
                .setPositiveButton(R.string.dialog_ok, new MenuActionListener(this, 8))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener2(12))
                .show();

			}else if(itemId == 13){
				SettingAct.showMvnoSettings(this);
			}
		}
	}

	/**
	 * Ids match onMenuAction. The companion store entry appears only below version 606 and the KMI
	 * entry only with alliance status; the menu is always shown.
	 */
	@Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

    	menu.add(0, 13, 0, R.string.ausx_mvno).setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(0, 7, 0, R.string.ma_menu_assisttool).setIcon(android.R.drawable.ic_menu_more);
        menu.add(0, 1, 0, R.string.ma_menu_pref).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 9, 0, R.string.fu_gdexport1_dt).setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, 8, 0, R.string.ma_menu_locpolicy).setIcon(android.R.drawable.ic_menu_help);
        if(ExternalUtil.getVersionCodeOf(this, "com.selrovio.chizroid") < 606){
            menu.add(0, 10, 0, R.string.ma_googleplay_chizroid).setIcon(android.R.drawable.ic_menu_more);
        }
        if(KmiCheckTask.isAlliance(this)){
        	 menu.add(0, 12, 0, R.string.ma_kmc_downloadattrib).setIcon(android.R.drawable.ic_menu_directions);
        }
    	return true;
    }

    /** A row of the btnMenu list (MainMenuClickListener), carrying the same ids as the options menu. */
    public final void onItemSelected(int itemId){
        onMenuAction(itemId);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	// Every selection goes through onMenuAction and is reported as handled.
    	onMenuAction(item.getItemId());
    	return true;
    }

    /**
     * Shows a Drive progress message in the open dialog, otherwise in the battery estimate line,
     * which is null until onCreate assigns it. Since that view then has text, refreshButtons keeps
     * it visible when no estimate is shown.
     */
    public final void showDriveMessage(String gdMes){
        log("gdMes:"+gdMes);
        if(driveDialog != null && driveDialog.isShowing()){
        	BackupUtils.showProgressOnUi(this, driveDialog, gdMes);
        }else{
            if(batteryEstText != null){
                batteryEstText.setText(gdMes);
                batteryEstText.setVisibility(View.VISIBLE);
            }
        }
    }

}
