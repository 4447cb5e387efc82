/*
 * Receives broadcasts that drive periodic location work, and each delivery goes through
 * handleIntent. There, the action "ACT_GPS_FIN" is forwarded to ReceiveService, resume and pause
 * actions update GpsCache, and any other action re-arms the next wake-up via registerNextTask and
 * scheduleNext. Unless a branch returns early, ReceiveService is then started with "ACT_GPS".
 * Wake-ups are either posted on a Handler (marked with the extra "pwh") or set as AlarmManager
 * broadcasts back to this class, forming a self-rescheduling loop. The "p1" flag in the "run"
 * preferences gates everything except the finish action, and RecordStorage timestamps plus the
 * stored "p8" start time suppress bursts of triggers.
 */
package com.selrovio.evverex_impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;


import com.selrovio.evverex.R;

import app.evverex.ui.BackupUtils;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GpsCache;
import app.evverex.ui.GpsController;
import app.evverex.ui.PrefStore;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.ReceiveTask;

import androidx.core.app.RemoteInput;

import java.text.SimpleDateFormat;

public class Receive extends BroadcastReceiver {

    /**
     * Refreshed at the start of each handleIntent, so a scheduleNext call made before any delivery
     * logs with the previous value.
     */
    public static boolean debugEnabled = false;

    public static void logDebug(String msg) {
        if (debugEnabled) {
            Log.i("**evverex Receive", msg);
        }
    }

    /**
     * With first set, delayMilliSec and pwh are ignored and a run happens immediately. Otherwise
     * pwh chooses between an in-process Handler timer and an AlarmManager alarm.
     */
    public static void scheduleNext(final Context c, long delayMilliSec, boolean pwh, boolean first) {
        Intent i = new Intent(c, Receive.class);
        i.setAction("ACT_GPS");

        if (first) {
            // 最初は、GPSを即発動
            logDebug("firstTask");
            // Zeroing the one-second guard lets the direct call below pass the now <
            // cachedTimeMillis check.
            RecordStorage.cachedTimeMillis = 0L;
            logDebug("Direct procRecv A");
            // "ACT_GPS" matches none of the special actions, so this call falls into
            // registerNextTask, which arms the regular loop.
            handleIntent(c, i);

            // さらにもう少し後にも動かしてみる
            if (Build.VERSION.SDK_INT >= 23) {
                Intent i2 = new Intent(c, Receive.class);
                i2.setAction("ACT_GPS");
                i2.putExtra("pwh", true);
                // The no-argument Handler binds to the calling thread's Looper, and that thread
                // must have one. The extra run carries pwh, so the chain it re-arms stays
                // Handler-driven.
                new Handler().post(new ReceiveTask(c, i2, 0));
            }

        } else {
            logDebug("postWithHandler=" + pwh);
            if (pwh) {
                i.putExtra("pwh", true);
                // A Handler timer exists only inside this process and does not survive the process
                // being killed.
                new Handler().postDelayed(new ReceiveTask(c, i, 1), delayMilliSec);
            } else {
                // Intents that differ only in extras are treated as the same, so repeated calls
                // reuse one PendingIntent. set then replaces the pending alarm instead of adding a
                // second one.
                PendingIntent sender = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                // Elapsed-realtime time keeps counting during sleep, and the WAKEUP type wakes the
                // device when the alarm fires.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, android.os.SystemClock.elapsedRealtime() + delayMilliSec, sender);
            }
        }
        logDebug("registerd after(msec)=" + delayMilliSec);
    }

    public static void handleIntent(Context context, Intent intent) {
        debugEnabled = ExternalUtil.isDebuggable(context);
        logDebug("onReceive");
        if (debugEnabled) {
            boolean pwh = intent != null && intent.getBooleanExtra("pwh", false);
            logDebug("[from]:" + (pwh ? "handle" : "AM"));
        }

        // The finish action is handled before the "p1" check, so it still reaches the service
        // after the loop has been stopped.
        if (intent != null && "ACT_GPS_FIN".equals(intent.getAction())) {
            logDebug("ACTION_GPS_FIN");
            Intent serviceIntent = new Intent(context, ReceiveService.class);
            serviceIntent.setAction("ACT_GPS_FIN");
            boolean lollipopOrLater = PrefStore.isLollipopOrLater;
            // From API 26 a background start needs startForegroundService, and the started service
            // must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            return;
        }

        SharedPreferences prefRun = context.getSharedPreferences("run", Context.MODE_PRIVATE);

        // A missing flag counts as stopped, so stray alarms after a stop end here without
        // re-arming.
        if (!prefRun.getBoolean("p1", false)) {
            // すでに停止済みなのに呼ばれた。スキップ
            logDebug("Already stopped");
            return;
        }

        GpsController gps = GpsController.instance;
        if (gps != null) {
            if (gps.service != null) {
                Handler mServiceHandler = gps.service.handler;
                long aid_checktime = System.currentTimeMillis();
                // Pushes lastTimestamp one minute ahead at most once per minute. For example, at
                // now=1,000,000 it becomes 1,060,000, and later calls before that time leave it as
                // it is.
                if (aid_checktime >= AlarmReceiver.lastTimestamp) {
                    if (mServiceHandler != null) {
                        AlarmReceiver.lastTimestamp = aid_checktime + 60000;
                    }
                }
            }
        }

        if (intent != null && "com.selrovio.evverex.ACT_RESUME".equals(intent.getAction())) {

            logDebug("ACT_RESUME");

            long pauseEndTime = GpsCache.getPauseEndTime(context);
            // Only a stored end time above zero counts as paused; writing -1 clears it.
            if (pauseEndTime > 0) {
                GpsCache.initInterval(context);
                GpsCache.savePauseEndTime(context, -1);

                Toast.makeText(context, R.string.ma_t_restart, Toast.LENGTH_SHORT).show();
                SimpleDateFormat dateFormat = WidgetService.timeFormat;
                Intent widgetIntent = new Intent(context, WidgetService.class);
                widgetIntent.setAction("UPDATE_STATUS");
                WidgetService.startServiceCompat(context, widgetIntent);

                BackupUtils.showNotification(context, context.getString(R.string.ma_t_restart), "", null, System.currentTimeMillis(), R.layout.main,
                        0, RecordStorage.isPopEnabled(context), null, 0);
            }

        } else if (intent != null && "com.selrovio.evverex.ACT_PAUSE".equals(intent.getAction())) {
            // Starts from the last pause length and is overridden by text typed into a
            // notification reply under "S1". "15" gives 15, while non-numeric text keeps the
            // previous value.
            int pause = GpsCache.getLastPauseMinutes(context);
            Bundle bundle = RemoteInput.getResultsFromIntent(intent);
            if (bundle != null) {
                CharSequence sPause = bundle.getCharSequence("S1");
                if (sPause != null) {
                    try {
                        pause = Integer.parseInt(sPause.toString());
                    } catch (NumberFormatException e) {
                    }
                }
            }
            logDebug("ACT_PAUSE:" + pause);
            GpsCache.pauseForMinutes(context, pause);
            // A pause returns without re-arming or starting the service.
            return;

        } else {
            // Re-arming comes before the skip checks below, so a skipped run still keeps the loop
            // alive.
            registerNextTask(context, intent);
            if (GpsController.pauseUntil > 0) {
                // Once pauseUntil has passed, this run only sends the resume broadcast and ends.
                if (System.currentTimeMillis() >= GpsController.pauseUntil) {
                    // PAUSEの終了。タイマのリセット。
                    logDebug("pause TIMEOUT");
                    GpsCache.sendResumeBroadcast(context);
                    return;
                }
            }
        }

        // Alarm起動の連打対策
        final long now = System.currentTimeMillis();

        long lastGpsStartTime = RecordStorage.getRunPrefs(context).getLong("p8", 0);
        String s = null;
        // When the service or controller is missing, the five-minute check is bypassed so the work
        // can be restarted.
        if (!ReceiveService.isServiceRunning(context)) {
            s = "ReceiveService stopped. Recover";
            logDebug(s);
            RecordStorage.setRunLong8(context, 0);
        } else if (GpsController.instance == null) {
            s = "Gps instance is null. Recover";
            logDebug(s);
            RecordStorage.setRunLong8(context, 0);
        } else {
            // 5 * 60 * 1000 = 300,000 ms. With now=1,000,000 and a stored start of 800,000,
            // 800,000 > 700,000, so this run is skipped.
            if (lastGpsStartTime > now - 5 * 60 * 1000) {
                // GPS開始して5分以内。effective gpsStartTimeなので処理をスキップ
                logDebug("Effective gpsStartTime. skipped");
                return;
            }
        }
        if (now < RecordStorage.cachedTimeMillis) {
            logDebug("InvokeGpsAction shortInterval. skipped");
            return;
        }
        // Opens a one-second window in which further triggers are dropped.
        RecordStorage.cachedTimeMillis = now + 1000;

        // The wake lock is taken before the service is started, so the device can stay awake until
        // the service takes over.
        GpsController.getInstance(context).acquireWakeLock();
        Intent serviceIntent = new Intent(context, ReceiveService.class);
        serviceIntent.setAction("ACT_GPS");
        boolean lollipopOrLater = PrefStore.isLollipopOrLater;
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void registerNextTask(Context context, Intent intent) {
        logDebug("registerNextTask");

        // The pwh flag is passed on, so a Handler-driven chain stays on the Handler and an alarm
        // chain stays on AlarmManager.
        boolean pwh = intent != null && intent.getBooleanExtra("pwh", false);

        long nextRegistAfter;
        if (GpsController.pauseUntil > 0) {
            // 10秒後の予約。
            nextRegistAfter = 10 * 1000;
        } else {
            // capacityThresholdSecの秒数ごとにTask起動予約
            int capacityThresholdSec = RecordStorage.getCapacityThreshold(context);
            // Seconds to milliseconds; for example, a threshold of 60 gives 60,000.
            nextRegistAfter = capacityThresholdSec * 1000; // 単位合わせ
        }

        scheduleNext(context, nextRegistAfter, pwh, false);
    }

    @Override
    public final void onReceive(Context context, final Intent intent) {
        // All handling lives in the static handleIntent, so scheduleNext can also run it directly
        // without a broadcast.
        handleIntent(context, intent);
    }
}
