/*
 * Keeps the app's home-screen widgets up to date. sendDataUpdate and update pack TrackOptions
 * fields into the extras of an UPDATE_DATA intent. processIntent saves those extras in the WS
 * preferences and calls updateWidgets, which reads them back and rebuilds a RemoteViews for every
 * widget of the four provider classes. While recording (run/p1), the lines show this saved live
 * data. Otherwise the last recorded section is read from RecordStorage and summarized. The service
 * stops itself when processIntent finds no widgets placed.
 */
package com.selrovio.evverex_impl;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.selrovio.evverex.R;

import util.StringUtil;
import core.WidgetData;

import app.evverex.ui.ExternalUtil;
import app.evverex.ui.GpsCache;
import app.evverex.ui.ProgressHolder;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.SpeedDescKeeper;
import app.evverex.ui.TrackEntry;
import app.evverex.ui.TrackOptions;
import app.evverex.ui.TrackPoint;
import app.evverex.ui.WidgetSpeedText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WidgetService extends Service {

  /**
   * SimpleDateFormat keeps internal state, so this shared instance should not be used by two
   * threads at once. It formats the section end time on stopped widgets.
   */
  public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

  @Override
  public final IBinder onBind(Intent intent) {
    // A null binder means the service can only be started, not bound.
    return null;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    debugLog(getApplicationContext(), "onConfigurationChanged");

    // Rebuilding the views reloads texts from string resources for the new configuration.
    updateWidgets(getApplicationContext());
  }

  @Override
  public final void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    Context c = getApplicationContext();
    debugLog(c, "onStart");

    // The service stops only when processIntent reports that no widget is placed. Otherwise it
    // stays running.
    if (processIntent(c, intent)) {
      stopSelf();
      debugLog(c, "stopS");
    }
  }

  public static void startServiceCompat(Context c, Intent i) {
    // On API 26 and later, a plain startService from the background can be refused, so the intent
    // is handed to ProgressHolder with 5 and false instead.
    if (Build.VERSION.SDK_INT >= 26) {
      new ProgressHolder(c, i, 5, false).start();
    } else {
      c.startService(i);
    }
  }

  public static boolean processIntent(Context c, Intent i) {
    // A null intent skips the redraw. It only reports whether the service may stop.
    if (i == null) return !hasWidgets(c);

    String intAct = i.getAction();
    debugLog(c, "doProces:" + intAct);

    // UPDATE_STATUS, and any action other than UPDATE_DATA, falls through to a redraw from the
    // data already saved.
    if ("UPDATE_STATUS".equals(intAct)) {
      // Do Nothing Now(stopS)
    } else if ("UPDATE_DATA".equals(intAct)) {
      Bundle e = i.getExtras();

      // Missing strings become empty, so the saved state never holds null. Missing numbers read as
      // 0, and the track flag reads as false.
      String aDistance = e.getString("L1a"); if (aDistance == null) aDistance = "";
      int aDistanceInt = e.getInt("L1g");
      String aPressure = e.getString("L1c"); if (aPressure == null) aPressure = "";
      String aAltitude = e.getString("L1h"); if (aAltitude == null) aAltitude = "";
      float aLat = e.getFloat("L1e");
      float aLon = e.getFloat("L1f");
      String bTookTime = e.getString("L2"); if (bTookTime == null) bTookTime = "";
      String cSateStat = e.getString("L3"); if (cSateStat == null) cSateStat = "";
      boolean trackAvailable = e.getBoolean("TA", false);
      int aAltitudeInt = e.getInt("L1hI");
      int aPressureE2Int = e.getInt("L1cI");

      // The WS file is the handoff to updateWidgets, which reads the same keys. A renamed key here
      // must be renamed there too. The same file also holds each widget's mode, keyed by widget
      // id.
      SharedPreferences sp1 = c.getSharedPreferences("WS", MODE_PRIVATE);
      SharedPreferences.Editor ed = sp1.edit();
      ed.putString("aDistance", aDistance);
      ed.putInt("aDistanceInt", aDistanceInt);
      ed.putString("aPressure", aPressure);
      ed.putString("aAltitude", aAltitude);
      ed.putFloat("aLat", aLat);
      ed.putFloat("aLon", aLon);
      ed.putString("bTookTime", bTookTime);
      ed.putString("cSateStat", cSateStat);
      ed.putBoolean("trackAvailable", trackAvailable);
      ed.putInt("aAltitudeInt", aAltitudeInt);
      ed.putInt("aPressureE2Int", aPressureE2Int);
      // apply updates the in-memory map at once, so updateWidgets just below already sees these
      // values.
      ed.apply();
    }

    updateWidgets(c);

    // true means no widget is placed and the caller may stop the service.
    return !hasWidgets(c);
  }

  /**
   * Filled on the first debugLog call from ExternalUtil.isDebuggable. null means not checked yet.
   */
  public static Boolean debugEnabled;

  public static void debugLog(Context c, String msg) {
    if (debugEnabled == null) {
      boolean isD = ExternalUtil.isDebuggable(c);
      debugEnabled = isD;
    }

    if (debugEnabled)
      Log.d("**evverex WidgetService", msg);
  }

  /**
   * ウィジェットの表示を更新する
   */
  public static void startWidgetService(Context c) {
    Intent it = new Intent(c, WidgetService.class);
    // The intent has no action, so processIntent only redraws from the saved data.
    startServiceCompat(c, it);
  }

  /**
   * 表示データをサービスに渡してウィジェットを更新する
   */

  public static void sendDataUpdate(Context c, TrackOptions result) {

    // Extra keys here must match those read in processIntent. For example, colorIndex travels as
    // L1g and is saved as aDistanceInt.
    Intent it = new Intent(c, WidgetService.class);

    it.setAction("UPDATE_DATA");
    it.putExtra("L1a", result.nameText);
    it.putExtra("L1g", result.colorIndex);
    it.putExtra("L1c", result.prefixText);
    it.putExtra("L1h", result.suffixText);
    it.putExtra("L1e", result.minDistance);
    it.putExtra("L1f", result.maxDistance);
    it.putExtra("L2", result.memoText);
    it.putExtra("L3", result.urlText);
    it.putExtra("TA", result.enabled);
    it.putExtra("L1hI", result.widthValue);
    it.putExtra("L1cI", result.heightValue);

    startServiceCompat(c, it);
  }

  /** The same update for the texts MainAct shows at a start, before any fix. */
  public static void update(Context c, WidgetData wd) {
    // Fields not assigned here, such as memoText, go out with whatever the TrackOptions
    // constructor leaves in them.
    TrackOptions ti = new TrackOptions();
    ti.nameText = wd.mainText;
    ti.formatText = wd.subText;
    ti.prefixText = wd.distText;
    ti.suffixText = wd.timeText;
    ti.colorIndex = wd.mode;
    ti.minDistance = wd.speed;
    ti.maxDistance = wd.altitude;
    ti.urlText = wd.dataText;
    ti.enabled = wd.active;
    sendDataUpdate(c, ti);
  }

  /**
   * true when at least one of the four provider classes has a placed widget. A null id array
   * counts as none.
   */
  public static boolean hasWidgets(Context c) {
    AppWidgetManager wm = AppWidgetManager.getInstance(c);
    int[] widg1 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider.class));
    int[] widg2 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider2.class));
    int[] widg3 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider3.class));
    int[] widg4 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider4.class));

    return (widg1 != null && widg1.length > 0) || (widg2 != null && widg2.length > 0)
        || (widg3 != null && widg3.length > 0) || (widg4 != null && widg4.length > 0);
  }

  public static void sendCommand(Context c, int command, boolean desiredActivity) {

    if (desiredActivity || Build.VERSION.SDK_INT < 29) {
      // 29からは、バックグランドからアクティビティ起動はアプリがforegroundでないとできない
      Intent itt = new Intent(c, WidgetInvokeAct.class);
      // NEW_TASK is required to start an activity from a non-activity context. MULTIPLE_TASK lets
      // each command open in its own task.
      itt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      itt.putExtra("CMD", command);
      c.startActivity(itt);
    } else {
      // On API 29 and later, when no activity is wanted, the command goes straight to
      // RecordProviderService as extra P1.
      Intent it = new Intent(c, RecordProviderService.class);
      it.putExtra("P1", command);
      c.startService(it);
    }
  }

  public static void updateWidgets(Context c) {
    AppWidgetManager wm = AppWidgetManager.getInstance(c);

    int[] widg1 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider.class));
    // Maps each widget id to the layout of its provider. If an id appeared under two providers,
    // the later provider's layout would win.
    HashMap<Integer, Integer> hmData = new HashMap<>();
    if (widg1 != null && widg1.length > 0) {
      for (int e : widg1) {
        hmData.put(e, R.layout.widget);
      }
    }
    int[] widg2 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider2.class));
    if (widg2 != null && widg2.length > 0) {
      for (int e : widg2) {
        hmData.put(e, R.layout.widget2);
      }
    }
    int[] widg3 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider3.class));
    if (widg3 != null && widg3.length > 0) {
      for (int e : widg3) {
        hmData.put(e, R.layout.widget3);
      }
    }
    int[] widg4 = wm.getAppWidgetIds(new ComponentName(c, WidgetProvider4.class));
    if (widg4 != null && widg4.length > 0) {
      for (int e : widg4) {
        hmData.put(e, R.layout.widget4);
      }
    }

    //
    // 登録なければ何もしない事で対応
    if (hmData.isEmpty()) {
      debugLog(c, "No widget exists");
      return;
    }

    SharedPreferences sp1 = c.getSharedPreferences("WS", MODE_PRIVATE);
    TrackOptions tOptions = new TrackOptions();
    tOptions.nameText   = sp1.getString("aDistance", "");
    tOptions.colorIndex = sp1.getInt("aDistanceInt", 0);
    tOptions.prefixText = sp1.getString("aPressure", "");
    tOptions.suffixText = sp1.getString("aAltitude", "");
    tOptions.minDistance= sp1.getFloat("aLat", 0f);
    tOptions.maxDistance= sp1.getFloat("aLon", 0f);
    tOptions.memoText   = sp1.getString("bTookTime", "");
    tOptions.urlText    = sp1.getString("cSateStat", "");
    tOptions.enabled    = sp1.getBoolean("trackAvailable", false);
    tOptions.widthValue = sp1.getInt("aAltitudeInt", 0);
    tOptions.heightValue= sp1.getInt("aPressureE2Int", 0);

    // An empty name text means no UPDATE_DATA has been saved yet. The four top texts, labelText
    // included, then show the no-data string.
    if ("".equals(tOptions.nameText)) {
      tOptions.nameText   = tOptions.labelText = tOptions.prefixText = tOptions.suffixText =c.getString(R.string.ma_nodata_nt);
    }

    // run/p1 is treated as "recording now" and defaults to false when absent.
    boolean nowTracking = c.getSharedPreferences("run", MODE_PRIVATE).getBoolean("p1", false);
    debugLog(c, "nowTracking=" + nowTracking);
    TrackOptions tOptions2 = null;
    TrackEntry mKme = null;
    if (!nowTracking) {
      // The last section from getLastKukan(c, 0) supplies the stopped-state numbers. null means
      // there is no section, which selects the no-data layout below.
      mKme = RecordStorage.getLastKukan(c, 0);
      if (mKme != null) {
        ArrayList<TrackPoint> mPl = null;
        try {
          mPl = RecordStorage.readRecords(c, mKme.trackId, mKme.sourceId);
        } catch (Exception e) {
          WidgetSpeedText.debugLog(c, e.toString());
          // Even after a read failure, an empty tOptions2 is left for labelFor to format.
          tOptions2 = new TrackOptions();
        }
        if (mPl != null) {
          tOptions2 = new TrackOptions();
          if (!mPl.isEmpty()) {
            int[] mSpd = new int[mPl.size()];
            int mDist[] = new int[mPl.size()];
            int mMem1[] = new int[mPl.size()];
            int mPsr[] = new int[mPl.size()];
            int mElv[] = new int[mPl.size()];
            // fillTrackStats fills five parallel arrays with one slot per point. Only the last
            // slot is shown; with 3 points, index 2 gives the final distance, pressure and
            // elevation.
            SpeedDescKeeper.fillTrackStats(mPl, mSpd, mDist, mMem1, mPsr, mElv);
            tOptions2.nameText = ReceiveService.formatDistance(c, mDist[mDist.length-1]);
            tOptions2.colorIndex = mDist[mDist.length-1];
            // Pressure is kept as an integer times 100, so 101325 becomes 1013.25 before
            // formatting.
            tOptions2.prefixText = ReceiveService.formatPressure(c, mPsr[mPsr.length-1] / 100f);
            tOptions2.heightValue = mPsr[mPsr.length-1];
            tOptions2.suffixText = c.getString(R.string.ka_widget_alt1, String.valueOf(mElv[mElv.length-1]));
            tOptions2.widthValue = mElv[mElv.length-1];

            float mlat, mlon;
            if (mPl.isEmpty()) {
              mlat = 0f;
              mlon = 0f;
            } else {
              TrackPoint mP6 = (TrackPoint) StringUtil.getFromEnd(1, mPl);
              // Coordinates are stored as degrees times 1e6, so 35681236 becomes 35.681236.
              mlat = mP6.latitudeE6 / 1e6f;
              mlon = mP6.longitudeE6 / 1e6f;
            }
            tOptions2.minDistance = mlat;
            tOptions2.maxDistance = mlon;
            tOptions2.urlText = c.getString(R.string.ma_nodata_nt);
          }
        }
      }
    }

    WidgetSpeedText wst = new WidgetSpeedText(c, mKme, nowTracking);

    int v1 = ExternalUtil.getVersionCodeOf(c, "com.selrovio.chizroid");
    // While recording, the launch icon is enabled if the companion package's version code is at
    // least 8120 or the saved track flag is true.
    boolean chizroidLaunchable = v1 >= 8120;
    // A positive pause end time is read as "paused" and switches the pause button to the restart
    // icon.
    long pauseEnd = GpsCache.getPauseEndTime(c);

    for (Map.Entry<Integer, Integer> it : hmData.entrySet()) {
      int appWidgetId = it.getKey();
      int layoutId = it.getValue();
      // A widget with no stored mode uses mode 0.
      int mod1 = c.getSharedPreferences("WS", Context.MODE_PRIVATE).getInt(String.valueOf(appWidgetId), 0);
      debugLog(c, "widgetId:" + appWidgetId + ",mode=" + mod1);
      boolean chizroidLaunchable2 = false;

      RemoteViews mv1 = new RemoteViews(c.getPackageName()
          , layoutId);
      // Three cases: recording shows the live lines; stopped with no section shows placeholders;
      // stopped with a section shows its summary and end time.
      if (nowTracking) {
        mv1.setTextViewText(R.id.widg_line1, wst.labelFor(mod1, tOptions));
        mv1.setTextViewText(R.id.widg_line2, tOptions.memoText);
        mv1.setTextViewText(R.id.widg_line3, tOptions.urlText);

        chizroidLaunchable2 = chizroidLaunchable || tOptions.enabled;
      } else if (mKme == null) {
        try {
          mv1.setTextViewText(R.id.widg_line1, c.getString(R.string.ma_nodata_nt));
          mv1.setTextViewText(R.id.widg_line2, "");
          mv1.setTextViewText(R.id.widg_line3, c.getString(R.string.rc_data_nm
              , "-", "-", "-", "-"));
        } catch (Exception e) {
          debugLog(c, e.toString());
        }
      } else {
        try {
          String l1 = wst.labelFor(mod1, tOptions2);
          String l2 = c.getString(R.string.rc_data_widg2
              , timeFormat.format(mKme.endTime));
          String l3 = c.getString(R.string.rc_data_nm
              , "-", "-", "-", "-");
          mv1.setTextViewText(R.id.widg_line1, l1);
          mv1.setTextViewText(R.id.widg_line2, l2);
          mv1.setTextViewText(R.id.widg_line3, l3);

          // A stopped widget with a readable section always enables the launch icon.
          chizroidLaunchable2 = true;
        } catch (Exception e) {
          debugLog(c, e.toString());
        }
      }

      // idStart is both the command and the request code: 8 while recording and 1 otherwise.
      // Distinct request codes (8, 1, 9, 2) keep these PendingIntents apart, because intents that
      // differ only in extras would otherwise share one.
      int idStart = nowTracking ? 8 : 1;
      if (nowTracking) {
        mv1.setImageViewResource(R.id.widg_start, R.drawable.wid_stop);
      } else {
        mv1.setImageViewResource(R.id.widg_start, R.drawable.wid_start);
      }
      // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
      mv1.setOnClickPendingIntent(
          R.id.widg_start, PendingIntent.getActivity(c
              , idStart, WidgetInvokeAct.createCommandIntent(c, idStart), PendingIntent.FLAG_IMMUTABLE));

      int idPause = 9;
      if (nowTracking) {
        if (pauseEnd > 0) {
          mv1.setImageViewResource(R.id.widg_pause, R.drawable.wid_restart);

        } else {
          mv1.setImageViewResource(R.id.widg_pause, R.drawable.wid_pause);
        }

        mv1.setOnClickPendingIntent(
            R.id.widg_pause, PendingIntent.getActivity(c
                , idPause, WidgetInvokeAct.createCommandIntent(c, idPause), PendingIntent.FLAG_IMMUTABLE));
      } else {
        // When not recording, pause is greyed out and tapping it just opens MainAct.
        mv1.setImageViewResource(R.id.widg_pause, R.drawable.wid_pause_d);
        mv1.setOnClickPendingIntent(
            R.id.widg_pause
            , PendingIntent.getActivity(c, 0
                , new Intent(c,
                    MainAct.class), PendingIntent.FLAG_IMMUTABLE));
      }

      int idChizroid = 2;
      if (chizroidLaunchable2) {
        mv1.setOnClickPendingIntent(
            R.id.widg_chizroid, PendingIntent.getActivity(c
                , idChizroid, WidgetInvokeAct.createCommandIntent(c, idChizroid), PendingIntent.FLAG_IMMUTABLE));
        mv1.setImageViewResource(R.id.widg_chizroid, R.drawable.icon_chizroid);
      } else {
        mv1.setOnClickPendingIntent(
            R.id.widg_chizroid
            , PendingIntent.getActivity(c, 0
                , new Intent(c,
                    MainAct.class), PendingIntent.FLAG_IMMUTABLE));
        mv1.setImageViewResource(R.id.widg_chizroid, R.drawable.icon_chizroid_gray);
      }
      // The MainAct intents all use request code 0 and are equal, so they resolve to the same
      // PendingIntent.
      mv1.setOnClickPendingIntent(
          R.id.widg_statdisp
          , PendingIntent.getActivity(c, 0
              , new Intent(c,
                  MainAct.class), PendingIntent.FLAG_IMMUTABLE));

      // Each pass replaces the widget's whole view with mv1.
      wm.updateAppWidget(appWidgetId, mv1);
    }
  }

}
