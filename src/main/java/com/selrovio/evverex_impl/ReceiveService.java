/*
 * Runs a sticky Android service that drives GPS tracking through the shared GpsController
 * singleton and publishes run state to a status notification and, when enabled, to widgets. Start
 * commands that are not skipped go through processIntent, which stops the service, recovers a
 * tracker while the run flag is set, honors pause and keep windows, or starts GPS. The static
 * updateNotification builds a status line from raw values, picks a title by the stored display
 * mode, and sends a TrackOptions snapshot to WidgetService. Most displayed values are read from
 * RecordStorage and the "run" preferences rather than passed in, so they must be stored before an
 * update.
 */
package com.selrovio.evverex_impl;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.evverex.R;

import app.evverex.ui.RecordStorage;
import app.evverex.ui.BackupUtils;
import app.evverex.ui.SerialPair;
import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GpxUtil;
import app.evverex.ui.GpsCache;
import app.evverex.ui.GpsController;
import app.evverex.ui.PrefStore;
import app.evverex.ui.TrackOptions;
import app.evverex.ui.WidgetSpeedText;
import place.PlaceNameLookup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReceiveService extends Service {

  /**
   * Static 24-hour pattern shared by the notification time text and the widget memo; a fix at
   * 14:05 renders as "14:05".
   */
  public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

  /**
   * Set in onCreate to the application context, so processIntent and updateFromLastFix can use it
   * only after onCreate has run.
   */
  public Context context;
  public Handler handler;
  /**
   * Refreshed from GpsController.instance on every processIntent call; it stays null until the
   * first call.
   */
  public GpsController tracker;

  /**
   * Set when the service calls stopSelf and cleared in onCreate; while true, onStartCommand
   * ignores further intents.
   */
  public boolean stopped;

  /**
   * Tri-state cache: null means not yet computed, after which the first of showToast, debugLog or
   * onCreate fills it from ExternalUtil.isDebuggable.
   */
  public static Boolean debugMode;

  /**
   * Reused by updateFromLastFix and set in place on each call instead of allocating a new Date.
   */
  public final Date reusableDate = new Date();

  /**
   * Shows a long toast only in debug mode and only when BackupUtils.checkSafHelper passes;
   * otherwise it does nothing.
   */
  public static void showToast(Context context, String msg){
    if (debugMode == null) debugMode = ExternalUtil.isDebuggable(context);
    if (debugMode != null && debugMode) {
      if (!BackupUtils.checkSafHelper(context)) return;
      Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
  }

  public static boolean isServiceRunning(Context context) {
    String serviceName = ReceiveService.class.getName();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

    // Matches by the fully qualified class name of this service, so any running instance of it in
    // the list returns true.
    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
    for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
      if (serviceName.equals(serviceInfo.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses kilometers from 1000 m upward: 1500 is formatted as the float 1.5 with the km string,
   * while 999 is formatted as the int with the m string.
   */
  public static String formatDistance(Context context, int distanceMeters) {
    return distanceMeters>=1000 ?
            context.getString(R.string.rc_data_widg1_km, distanceMeters/1000.f) :
            context.getString(R.string.rc_data_widg1_m, distanceMeters);
  }

  /**
   * Pressure of zero or below counts as no reading and yields the alternate string instead of a
   * number.
   */
  public static String formatPressure(Context context, float pressure) {
    return pressure > 0 ?
            context.getString(R.string.ka_widget_press1, GpxUtil.formatOneDecimal(pressure)) :
            context.getString(R.string.ka_widget_press2);
  }

  /**
   * Latitude and longitude arrive as degrees times one million; the title, widget coordinates and
   * pressure are read from storage instead of from these arguments.
   */
  public static void updateNotification(
          final Context context, /* in */
          final int runDistanceMeter, /* in */
          final Date recvLocatedTime, /* in */
          final int latitudeE6, /* in */
          final int longitudeE6, /* in */
          final int altitudeMeter, /* in */
          int speedMeterPerHour, /* in */
          final boolean isRunning /* in */) {
    String stator;

    // Treats all-zero altitude, latitude and longitude as no fix, but only once more than 20
    // seconds have passed since the stored run time; within that window the zeros are shown as
    // values.
    if (altitudeMeter == 0 && latitudeE6 == 0 && longitudeE6 == 0 && System.currentTimeMillis() > RecordStorage.getRunLong19(context) + 20000L) {
      stator = context.getString(R.string.rs_gps_unavailable);
      // When GPS is reported unavailable, any set resume flag is cleared so neither stays true.
      SerialPair rs = RecordStorage.getResumeState(context);
      if ((Boolean) rs.first || (Boolean) rs.second) {
        RecordStorage.setRunFlags(context, false, false);
      }
    } else {
      String altitudeText;
      altitudeText = String.valueOf(altitudeMeter);
      // A negative speed means unknown and is shown as "-"; updateFromLastFix always passes -1.
      String speedText = speedMeterPerHour < 0 ? "-" : String.valueOf(speedMeterPerHour);

      stator = context.getString(R.string.rc_data_nm, String.valueOf(latitudeE6),
              String.valueOf(longitudeE6), altitudeText, speedText);
    }

    // 通知パネルへの表示

    final boolean popNotify;
    // Caches the PSNOTIFY preference (default true) in RecordStorage.notifyEnabledCache; once
    // cached, this method does not read the preference again.
    if (RecordStorage.notifyEnabledCache != null) popNotify = RecordStorage.notifyEnabledCache;
    else {
      popNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PSNOTIFY", true);
      RecordStorage.notifyEnabledCache = popNotify;
    }

    final DateFormat timeFormat = ReceiveService.timeFormat;

    if (popNotify) {
      String title;
      String text;
      long when = System.currentTimeMillis();

      // Without a fix time the title is the no-data string and there is no second line.
      if (recvLocatedTime == null) {
        title = context.getString(R.string.ma_nodata_nt);
        text = null;
      } else {
        // The stored page count selects the title: 0 distance, 1 speed, 2 pressure, 3 and 4
        // coordinate formats, 5 and 7 location codes, 6 altitude, 8 place name, 9 to 11 combined
        // lines; any other value throws.
        int notifyTextCon = RecordStorage.getPageCount(context);
        if (notifyTextCon == 0) {
          title = formatDistance(context, runDistanceMeter);
        } else if (notifyTextCon == 1) {
          title = WidgetSpeedText.speedText(context, RecordStorage.getLastKukan(context, 0), false);
        } else if (notifyTextCon == 2) {
          title = formatPressure(context, RecordStorage.getRunFloat7(context));
        } else if (notifyTextCon == 3) {
          // Coordinates are stored as E6 ints in "run", e.g. p5 of 139691706 becomes about
          // 139.6917 after dividing by 1E6.
          title = ExternalUtil.formatLatLonDms(context, (float) RecordStorage.getRunInt4(context) / 1E6f, (float) context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p5", 0) / 1E6f);

        } else if (notifyTextCon == 4) {
          title = ExternalUtil.formatLatLon(context, (float) RecordStorage.getRunInt4(context) / 1E6f, (float) context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p5", 0) / 1E6f);
        } else if (notifyTextCon == 5) {
          // These two modes pass p5 first and p4 second to the location-code formatter.
          title = RecordStorage.formatLocationCode((float) RecordStorage.getRunPrefs(context).getInt("p5", 0) / 1E6f, (float) context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p4", 0) / 1E6f);
        } else if (notifyTextCon == 7) {
          title = RecordStorage.formatExtendedLocationCode((float) RecordStorage.getRunPrefs(context).getInt("p5", 0) / 1E6f, (float) context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p4", 0) / 1E6f);
        } else if (notifyTextCon == 8) {
          // Falls back to the distance title when no place name is found.
          title = PlaceNameLookup.lookupPlaceName(context, RecordStorage.getRunInt4(context), context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p5", 0));
          if (title == null) {
            title = formatDistance(context, runDistanceMeter);
          }
        } else if (notifyTextCon == 6) {
          title = context.getString(R.string.ka_widget_alt1, String.valueOf(RecordStorage.getRunPrefs(context).getInt("p11", 0)));
        } else if (notifyTextCon == 11 || notifyTextCon == 9 || notifyTextCon == 10) {
          // The no-data speed string is replaced with "-" so the combined line keeps its fixed
          // shape.
          String speed1 = WidgetSpeedText.speedText(context, RecordStorage.getLastKukan(context, 0), true);
          if (context.getString(R.string.ma_nodata_nt).equals(speed1)) {
            speed1 = "-";
          }
          String dist1 = ExternalUtil.formatDistance(runDistanceMeter);
          String alt1 = String.valueOf(context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p11",0));
          if (notifyTextCon == 11) {
            title = context.getString(R.string.wu_combine_ds, dist1, speed1);
          } else {
            if (notifyTextCon == 9) {
              title = context.getString(R.string.wu_combine_dsa, dist1, speed1, alt1);
            } else {
              // Pressure stays "-" when the stored value is exactly zero, matching
              // formatPressure's no-reading case.
              String pressure1 = "-";
              float runFloat = RecordStorage.getRunFloat7(context);
              if (runFloat != 0) {
                pressure1 = GpxUtil.formatOneDecimal(runFloat);
              }
              title = context.getString(R.string.wu_combine_dsap, dist1, speed1, alt1, pressure1);
            }
            // Inserting a tab before the first marker lets the later split move everything from it
            // onward into the second line.
            title = title.replace("▲", "\t▲");
          }
        } else {
          // Mode values outside 0 to 11 fail loudly instead of showing an empty title.
          throw new IllegalStateException("notify mode=" + notifyTextCon);
        }
        text = context.getString(R.string.rs_notify_time, timeFormat.format(recvLocatedTime));
        // For a title "1.2km 30km/h\t▲ 120m" the notification title becomes the part before the
        // tab and the text becomes "▲ 120m (time text)"; only the first two split parts are used.
        if (title.contains("\t")) {
          String[] bodysp = TextUtils.split(title, "\t");
          title = bodysp[0];
          text = bodysp[1] + " (" + text + ")";
        }
      }

      // Below Lollipop, both notification ids are cancelled before the new one is posted.
      if (!PrefStore.isLollipopOrLater) {
        ((NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE)).cancel(R.layout.main);
        ((NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE)).cancel(10);
      }
      // Passes null instead of a service, unlike onCreate, which passes this service.
      BackupUtils.showNotification(context, title, stator, text, when, R.layout.main, 0, RecordStorage.isPopEnabled(context), null, 0);
      // From Lollipop on, the shown values are also saved, and onCreate reads its initial
      // notification from the "FGSU" preferences.
      if (PrefStore.isLollipopOrLater) {
        PrefStore.savePrefs(context, title, text, stator, when);
      }
    }

    // Widgets are updated only when PK_WID_UPDATE is enabled, which defaults to false.
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK_WID_UPDATE", false)) {
      TrackOptions ti;
      if (recvLocatedTime == null) {
        ti = new TrackOptions();
        ti.nameText = ti.formatText = ti.prefixText = ti.suffixText = context.getString(R.string.ma_nodata_nt);
        ti.colorIndex = 0;
        ti.minDistance = ti.maxDistance = 0;
      } else {
        ti = new TrackOptions();

        float latitude = (float) RecordStorage.getRunInt4(context) / 1E6f;
        float longitude = (float) context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p5", 0) / 1E6f;
        float pressure = RecordStorage.getRunFloat7(context);
        int altitude = context.getSharedPreferences("run",Context.MODE_PRIVATE).getInt("p11", 0);
        ti.nameText = formatDistance(context, runDistanceMeter);
        ti.prefixText = formatPressure(context, pressure);
        ti.suffixText = context.getString(R.string.ka_widget_alt1, String.valueOf(altitude));
        // Raw numbers are packed into generic fields next to the formatted texts: distance in
        // colorIndex, longitude and latitude in minDistance and maxDistance.
        ti.colorIndex = runDistanceMeter;
        ti.minDistance = longitude;
        ti.maxDistance = latitude;
        ti.memoText = context.getString(R.string.rc_data_widg2, timeFormat.format(recvLocatedTime));
        ti.widthValue = altitude;
        // Pressure is scaled by 100 and truncated, so 1013.25 becomes 101325.
        ti.heightValue = (int) (100 * pressure);
      }

      // These two fields are set in both branches, so a no-data snapshot still carries the running
      // state and GPS status line.
      ti.enabled = isRunning;
      ti.urlText = stator;

      WidgetService.sendDataUpdate(context, ti);
    }

  }

  public final void processIntent(Intent intent) {
    final Context context = this.context;

    // A null singleton means no tracker exists; the run flag then decides between stopping and
    // recovering.
    tracker = GpsController.instance;
    if (tracker == null) {
      if (!RecordStorage.isRunFlag1Set(context)) {
        debugLog("STOP only service");
        if (PrefStore.isLollipopOrLater) stopForeground(true);
        stopped = true;
        debugLog("stopSelf");
        stopSelf();
        return;
      } else {
        // Recovery registers the next task, creates the tracker and takes its wake lock before
        // continuing.
        debugLog("recover restart");
        Receive.registerNextTask(this.context, null);

        tracker = GpsController.getInstance(this.context);
        tracker.acquireWakeLock();
      }
    }
    // A finish action stops the service only when the run flag is clear; with the flag set,
    // processing continues as normal.
    if (intent != null && "ACT_GPS_FIN".equals(intent.getAction())) {
      if (!RecordStorage.isRunFlag1Set(this.context)) {
        debugLog("ACTION:" + intent.getAction());

        if (PrefStore.isLollipopOrLater) stopForeground(true);
        stopped = true;
        debugLog("stopSelf");
        stopSelf();
        return;
      }

    }

    // Links the tracker back to this service before GPS is started.
    tracker.service = this;

    // Measure mode 3 forces continuous tracking; this step never switches it back off.
    if (!tracker.continuous && RecordStorage.getMeasureMode0(context) == 3) {
      tracker.continuous = true;
      debugLog("SWITCH to renzoku");
    }

    // A negative keepUntil, or a positive one already in the past, ends the keep period; zero
    // leaves it untouched.
    if (GpsController.keepUntil < 0 || GpsController.keepUntil > 0 && System.currentTimeMillis() > GpsController.keepUntil) {
      GpsController.stopGpsKeep();
    }
    // While a pause deadline lies in the future, a pausing notice is shown and the wake lock
    // released instead of starting GPS.
    final long p = GpsController.pauseUntil;
    if (p > 0 && System.currentTimeMillis() < p) {
      GpsCache.showPausingNotification(context);
      debugLog("fin. pausing");
      tracker.releaseWakeLock();
      return;
    }

    // GPS starts only while the run flag is set, with barometer recording taken from PK_REC_BARO
    // (default false).
    if (RecordStorage.isRunFlag1Set(context)) {
      boolean shouldRecordPressure = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK_REC_BARO", false);
      tracker.startGps(shouldRecordPressure);
    }
    debugLog("exit alive");
  }

  public final void debugLog(String log) {
    if (debugMode == null) debugMode = ExternalUtil.isDebuggable(getApplicationContext());
    if (debugMode != null && debugMode) {
      Log.i("**evverex ReceiveService", log);
    }
  }

  /**
   * Reads the last run time and distance from storage; a run time of zero means no fix, giving a
   * null date and zero distance.
   */
  public final void updateFromLastFix(int satelliteCount, int fixQuality, int nmeaDistance) {
    final Context context = this.context;

    long lastRunTime = RecordStorage.getLastRunTime(context);
    Date runDate;
    int runDistance;
    if (lastRunTime == 0) {
      runDistance = 0;
      runDate = null;
    } else {
      runDate = reusableDate;
      runDate.setTime(lastRunTime);
      runDistance = RecordStorage.getRunPrefs(context).getInt("p6", 0);
    }
    // Speed is passed as -1, so the status line shows it as "-", and the run counts as running
    // only when the stored distance is above zero.
    updateNotification(
            context, // final Context context, /* in */
            runDistance, // final int runDistanceMeter, /* in */
            runDate, // final Date recvLocatedTime, /* in */
            nmeaDistance, // final int latitudeE6, /* in */
            satelliteCount, // final int longitudeE6, /* in */
            fixQuality, // final int altitudeMeter, /* in */
            -1, // int speedMeterPerHour, /* in */
            runDistance > 0); // final boolean isRunning /* in */
  }

  @Override
  public final void onCreate() {
    super.onCreate();

    // The application context and handler must exist before processIntent runs, so they are
    // created first.
    context = getApplicationContext();
    handler = new Handler();

    debugMode = ExternalUtil.isDebuggable(context);

    debugLog("onCreate");

    final Context context = this.context;
    // From Lollipop on, the last saved title, second line, status and time are shown at once,
    // defaulting to the no-data title and the current time.
    if (PrefStore.isLollipopOrLater) {
      SharedPreferences sp = context.getSharedPreferences("FGSU",Context.MODE_PRIVATE);
      String title = sp.getString("P1", context.getString(R.string.ma_nodata_nt));
      String secline = sp.getString("P2", "");
      String status = sp.getString("P3", "");
      long when = sp.getLong("P4", System.currentTimeMillis());

      // An empty saved second line is passed as null, so no blank text is shown.
      BackupUtils.showNotification(context, title,
              status, TextUtils.isEmpty(secline) ? null : secline, when, R.layout.main, 0, RecordStorage.isPopEnabled(context), this, 0);
    }
    // Clears the stop marker so a new instance handles start commands again.
    stopped = false;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    debugLog("onStartCommand");

    // Once stopped, later start commands are ignored until a new instance runs onCreate.
    if (!stopped) {
      debugLog("startProcess");
      // skip when a GPS start was recorded within the last 5 minutes
      if (intent == null || !"ACT_GPS".equals(intent.getAction())
              || RecordStorage.getRunPrefs(context).getLong("p8", 0) <= System.currentTimeMillis() - 1000*60*5) processIntent(intent);
      else debugLog("Effective gpsStartTime. skipped");
    }

    // Sticky restarts can redeliver a null intent, which processIntent handles by the tracker and
    // run-flag checks alone.
    return START_STICKY;
  }

  /**
   * Binding is not supported; callers must use start commands.
   */
  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onDestroy() {
    debugLog("onDestroy");
    super.onDestroy();
  }

}
