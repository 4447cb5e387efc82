/*
 * Runs GPS searches for a track recording and handles each fix. getInstance prepares the shared
 * singleton. startGps registers the location, status, pressure and signal listeners.
 * onLocationFound turns a fix into stored run state, alarms, track points, notifications and
 * interval and timeout tuning. Listener handles, the wake lock and the alarm receiver are also
 * kept in static fields, so the static stopGpsAll can remove them without the instance, while
 * stopGps does the same from the instance. Static helpers keep GPS running for a set time and send
 * assistance-data commands, and getInstance must run before startGps because it sets the context
 * and location manager used there.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.WorkSource;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import app.ui.ViewAdapter;
import com.google.android.gms.location.LocationRequest;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.AlarmReceiver;
import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;
import com.selrovio.evverex_impl.ReceiveService;
import com.google.android.gms.location.LocationServices;
import util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one shared instance in instance; getInstance is the path that also fills its context and
 * the static services before a search.
 */
public final class GpsController {
   /**
    * Loaded from the GEWL preference (default false) by getInstance, but only when no pause is
    * running; acquireWakeLock does nothing while it is false.
    */
   public static boolean wakeLockEnabled;
   /**
    * End of a pause in epoch milliseconds: while the current time is before it, getInstance skips
    * its setup and restartAfterPause stops. In onLocationFound the value -1 starts the armt file
    * thread for a non-first point and saves a pause end time of 0.
    */
   public static long pauseUntil;
   /**
    * Set once by getInstance and shared by startGps, stopGps and stopGpsAll; startGps calls
    * isProviderEnabled on it without a null check.
    */
   public static LocationManager locationManager;
   /**
    * This field and the activeLocationListener, activeStatusRegistrar and activeWakeLock fields
    * below are static copies of what is currently registered or held, so stopGpsAll can remove
    * them without the instance; both stop methods set them to null.
    */
   public static PressureListener activeSensorListener;
   public static long lastTime;
   public static FixLocationListener activeLocationListener;
   public static GpsStatusRegistrar activeStatusRegistrar;
   public static PowerManager.WakeLock activeWakeLock;
   /**
    * startGps creates it when signal recording is enabled and sets it to null when it is not;
    * onLocationFound computes a connection state only while it is non-null.
    */
   public static SignalMonitor signalMonitor;
   /**
    * State of the keep-alive request: a non-null keepListener means it is running, and keepUntil
    * holds its end in epoch milliseconds, -1 for no limit and 0 after stopGpsKeep.
    */
   public static LocationManager keepLocationManager;
   public static GpsKeepListener keepListener;
   public static long keepUntil;
   /**
    * getInstance registers it on the application context for three actions when it is null;
    * stopGps or stopGpsAll unregister it and set it to null, so the next getInstance registers it
    * again.
    */
   public static AlarmReceiver alarmReceiver;
   public static GpsController instance;
   /**
    * Non-null only while the UFLOC preference or network location is on; startGps and both stop
    * methods then send location requests and removals through it instead of locationManager.
    */
   public static GpsFusedController fusedHelper;
   /**
    * onLocationFound reads the three values as ephemeris, used and visible satellite counts;
    * getInstance sets all three to zero on every call.
    */
   public static final IntTriplet satelliteCounts = new IntTriplet();
   /** The satellite callbacks skip their count update until this time (5 s after the last one). */
   public static long lastGpsTime;
   /**
    * One listener object shared by every startGpsKeep registration, so stopGpsKeep can remove it
    * by reference.
    */
   public static final GpsKeepListener KEEP_LISTENER = new GpsKeepListener(1);
   /**
    * The LocationManager request startGps and LocationResetTask make: every 1000 ms, no minimum
    * distance, from the GPS provider. ViewAdapter kind 19 makes it again through
    * FixLocationListener.request.
    */
   public static final UpdateRequest currentRequest = new UpdateRequest(1000L, 0.0F, "gps");

   /** Interval in milliseconds, minimum distance in meters and provider of a location request. */
   public static final class UpdateRequest {
      public final long interval;
      public final float minDistance;
      public final String mode;

      public UpdateRequest(long interval, float minDistance, String mode) {
         this.interval = interval;
         this.minDistance = minDistance;
         this.mode = mode;
      }
   }

   /**
    * getInstance replaces it on every call, and every preference and system-service lookup of the
    * instance goes through it.
    */
   public Context context;
   /**
    * Dereferenced without a check by onLocationFound, startGps and restartAfterPause, whose
    * timeout and restart tasks go to its handler.
    */
   public ReceiveService service;
   public SensorManager sensorManager;
   public Sensor pressureSensor;
   public PowerManager.WakeLock wakeLock;
   public GpsStatusRegistrar statusRegistrar;
   /**
    * Read from run preference p10 (default 30000) at each startGps; it sets the delay of the
    * timeout task and chooses altitudeSpreadLimit.
    */
   public int timeoutMs;
   public String provider;
   /**
    * The provider found enabled at startGps, gps before network, or null when neither is enabled.
    */
   public String initialProvider;
   /**
    * startGps sets this and the next three fields to 0 before each search, with lastAccuracy set
    * to -1.
    */
   public float lastLongitude;
   public float lastLatitude;
   public float lastAltitude;
   public float lastAccuracy;
   public float pressure;
   public long fixTime;
   public long lastSeenTime;
   /**
    * Time of the last location update, accepted or not (FixLocationListener). The status callback
    * (ViewAdapter kind 19) asks for updates again once 5 s pass without one.
    */
   public long lastUpdateTime;
   public String fixProvider;
   /**
    * Set by onLocationFound and cleared by startGps.
    */
   public boolean fixed;
   /**
    * Set by startGps to 2.0 when timeoutMs is above 20000 and to 1.5 otherwise.
    */
   public float altitudeSpreadLimit;
   /**
    * getInstance clears it on each call; when set, startGps posts no timeout and schedules a
    * restart, and restartAfterPause restarts the search.
    */
   public boolean continuous;
   /**
    * Inverse of the GFON preference (default true), reloaded at each startGps.
    */
   public boolean fixNoticeOff;
   public final androidx.appcompat.widget.a_2 pressureHistory = new androidx.appcompat.widget.a_2();
   /**
    * All three values are reset to 0 by startGps.
    */
   public final float[] sensorValues = new float[3];
   /**
    * Incremented by every startGps; the GpsTimeoutTask posted by that search is given the value
    * current at that time.
    */
   public long searchId = 0L;
   /**
    * startGps sets it to 0, or to settings[3] seconds times 1000 when the interval mode is 3, so a
    * setting of 10 gives 10000.
    */
   public int customIntervalMs = 1000;
   /**
    * Created once in the constructor, so the same listener objects are registered and removed
    * across all searches of this controller.
    */
   public final FixLocationListener locationListener;
   public final PressureListener pressureListener;

   public GpsController() {
      log("new GpsControler");
      this.locationListener = new FixLocationListener(this);
      this.pressureListener = new PressureListener(this);
   }

   /**
    * Sends the xtra and time injection commands to the GPS provider, then runs GPS if startGps is
    * set and GPS is enabled. A progress dialog exists only for an Activity context with a handler.
    * It is passed to TimeoutRunnable with the manager, listener and context, posted for 10 s
    * later. With a null handler the listener is created but no updates are requested.
    */
   public static void downloadAssistData(Context context, Handler handler, boolean startGps) {
      LocationManager manager = (LocationManager)context.getSystemService("location");
      DetachAwareProgressDialog dialog;
      if(handler != null && context instanceof Activity) {
         dialog = BackupUtils.createProgressDialog((Activity)context, context.getString(R.string.gc_t_assist_dl1));
         dialog.show();
      } else {
         dialog = null;
      }

      Bundle extras = new Bundle();

      try {
         // Both commands share one empty Bundle for extras.
         manager.sendExtraCommand("gps", "force_xtra_injection", extras);
         manager.sendExtraCommand("gps", "force_time_injection", extras);
         log("downloadAssist sent.");
      } catch (SecurityException e) {
         BackupUtils.dismissSafely(dialog);
         Toast.makeText(context, R.string.et_altchange_err, 0).show();
         return;
      }

      // When startGps is false or GPS is disabled, the dialog is dismissed and the gc_t_assist_dl2
      // toast is shown.
      if(startGps && manager.isProviderEnabled("gps")) {
         GpsKeepListener listener = new GpsKeepListener(0);
         if(handler != null) {
            manager.requestLocationUpdates("gps", 1000L, 0.0F, listener);
            handler.postDelayed(new TimeoutRunnable(dialog, manager, listener, context), 10000L);
         }

         log("downloadAssist GPS started");
      } else {
         BackupUtils.dismissSafely(dialog);
         Toast.makeText(context, R.string.gc_t_assist_dl2, 0).show();
      }

   }

   /**
    * Injects only the time assistance into the GPS provider; GPS itself is not started.
    */
   public static void updateAgpsTime(Context context) {
      // Sends only the time injection command; a SecurityException is logged and not rethrown.
      LocationManager manager = (LocationManager)context.getSystemService("location");

      try {
         manager.sendExtraCommand("gps", "force_time_injection", new Bundle());
         log("updateAgpsTime sent.");
      } catch (SecurityException e) {
         log("updateAgpsTime failed:" + e.getMessage());
      }
   }

   /**
    * Creates the singleton on first use. On every call it points it at the given context and
    * clears the satellite counts, both provider fields and continuous. While a pause runs it
    * returns without the rest. Otherwise it reloads the wake-lock flag, finds the pressure sensor
    * once, decides whether to keep the fused helper and registers the alarm receiver if none is
    * registered.
    */
   public static GpsController getInstance(Context context) {
      if(instance == null) {
         instance = new GpsController();
         log("new GpsControler");
      }

      GpsController controller = instance;
      controller.context = context;
      if(locationManager == null) {
         locationManager = (LocationManager)context.getSystemService("location");
      }

      IntTriplet counts = satelliteCounts;
      counts.first = 0;
      counts.second = 0;
      counts.third = 0;
      controller.provider = null;
      controller.initialProvider = null;
      controller.continuous = false;
      if(pauseUntil > 0L && System.currentTimeMillis() < pauseUntil) {
         log("Pausing skip");
      } else {
         wakeLockEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEWL", false);
         if(Receive.debugEnabled) {
            log("WakeLock Enable:" + wakeLockEnabled);
         }

         if(controller.sensorManager == null) {
            controller.sensorManager = (SensorManager)context.getSystemService("sensor");
            // Sensor type 6 is the pressure sensor; the first one listed is used, and this lookup
            // runs only while sensorManager is null.
            List<Sensor> sensors = controller.sensorManager.getSensorList(6);
            if(sensors.isEmpty()) {
               controller.pressureSensor = null;
               log("init: mPressSensor is null");
            } else {
               controller.pressureSensor = sensors.get(0);
               log("init: mPressSensor Available");
            }
         }

         // The fused-location flag is read once and then cached in RecordStorage.cachedFlagT; the
         // UFLOC default is true from API 19 on.
         Boolean cachedUseFused = RecordStorage.cachedFlagT;
         boolean useFused;
         if(cachedUseFused != null) {
            useFused = cachedUseFused;
         } else {
            useFused = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("UFLOC", Build.VERSION.SDK_INT >= 19);
            RecordStorage.cachedFlagT = useFused;
         }

         // The helper is dropped only when both fused and network location are off; an existing
         // helper is reused, so its client and request survive between calls.
         if(!useFused && !RecordStorage.isNetworkLocationEnabled(context)) {
            fusedHelper = null;
         } else if(fusedHelper == null) {
            fusedHelper = new GpsFusedController();
         }

         if(alarmReceiver == null) {
            alarmReceiver = new AlarmReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selrovio.chizroid.ACT_AS");
            filter.addAction("com.selrovio.chizroid.ARM_UPD");
            filter.addAction("com.selrovio.chizroid.RARM_UPD");
            Context appContext = context.getApplicationContext();
            AlarmReceiver receiver = alarmReceiver;
            // From API 34 a receiver registered at runtime has to state whether it is exported.
            if(Build.VERSION.SDK_INT >= 34) {
               appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
               appContext.registerReceiver(receiver, filter);
            }

            log("AlarmReceiver registered");
            // Runs only right after a new registration.
            AlarmReceiver.updateArmFiles(context, AlarmReceiver.providerFileNames);
         }
      }

      return instance;
   }

   public static void log(String message) {
      // Logs only while one of the two debug flags is set.
      if(Receive.debugEnabled || MainAct.debug) {
         Log.i("**evverex GpsControler", message);
      }

   }

   /**
    * Downloads assistance data at most once an hour, gated by PK_AGPSLAST plus 3600000 ms. It also
    * needs AGAR to be on (default true), the resume state's second value to be true and airplane
    * mode to be off. It acts on the first connected network of type 0, 1 or 6 (mobile, Wi-Fi,
    * WiMAX). If none is connected, the time is not saved, so the next call checks again.
    */
   public static void autoRecoverAssist(Context context, Handler handler) {
      long now = System.currentTimeMillis();
      boolean debug = Receive.debugEnabled || MainAct.debug;
      if(now > PreferenceManager.getDefaultSharedPreferences(context).getLong("PK_AGPSLAST", 0L) + 3600000L && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AGAR", true) && (Boolean)RecordStorage.getResumeState(context).second && !BackupUtils.isAirplaneModeOn(context)) {
         com.google.android.gms.internal.auth.l_2 logger = null;
         if(ExternalUtil.isDebuggable(context)) {
            logger = new com.google.android.gms.internal.auth.l_2(18);
         }

         NetworkInfo[] infos = ((ConnectivityManager)context.getSystemService("connectivity")).getAllNetworkInfo();
         int count = infos.length;

         for(int index = 0; index < count; ++index) {
            NetworkInfo info = infos[index];
            if(info.getType() == 0 || info.getType() == 1 || info.getType() == 6) {
               if(logger != null) {
                  logger.N("Type=" + info.getTypeName());
               }

               if(info.isConnected()) {
                  if(logger != null) {
                     logger.N("  ->Connected. OK");
                  }

                  log("Start processAssistAutoRecovery");

                  try {
                     if(debug) {
                        (new com.google.android.gms.internal.auth.l_2(18)).N("Start processAssistAutoRecovery");
                     }

                     downloadAssistData(context, handler, true);
                  } catch (Exception e) {
                     if(debug) {
                        throw e;
                     }
                  }

                  long sentTime = System.currentTimeMillis();
                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                  editor.putLong("PK_AGPSLAST", sentTime);
                  editor.commit();
                  return;
               }
            }
         }

         if(logger != null) {
            logger.N("No communication");
         }
      }

   }

   /**
    * Deletes the GPS aiding data and reports success or a permission error by toast.
    */
   public static void resetAssist(Context context) {
      LocationManager manager = (LocationManager)context.getSystemService("location");

      try {
         manager.sendExtraCommand("gps", "delete_aiding_data", null);
         Toast.makeText(context, R.string.gc_t_assist_reset, 0).show();
      } catch (SecurityException e) {
         Toast.makeText(context, R.string.et_altchange_err, 0).show();
      }

   }

   /**
    * Keeps GPS receiving every second for the given seconds, or with no limit for -1, and does
    * nothing while GPS is disabled. A call while a keep is running does not restart or extend it.
    * It only changes a timed keep into an unlimited one when seconds is -1. For example, seconds
    * 120 sets keepUntil to now plus 120000.
    */
   public static void startGpsKeep(Context context, int seconds) {
      LocationManager manager = (LocationManager)context.getSystemService("location");
      if(manager.isProviderEnabled("gps")) {
         if(keepListener != null) {
            if(Receive.debugEnabled || MainAct.debug) {
               (new com.google.android.gms.internal.auth.l_2(18)).N("SKIP duplicate startGpsKeep");
            }

            if(keepUntil > 0L && seconds == -1) {
               keepUntil = -1L;
               log("KEEP UPDATE to infinite");
            }

         } else {
            if(Receive.debugEnabled || MainAct.debug) {
               (new com.google.android.gms.internal.auth.l_2(18)).N("startGpsKeep:sec=" + seconds);
            }

            GpsKeepListener listener = KEEP_LISTENER;
            manager.requestLocationUpdates("gps", 1000L, 0.0F, listener);
            log("KEEP regist:" + seconds);
            keepLocationManager = manager;
            keepListener = listener;
            // -1 keeps the updates running without a time limit
            keepUntil = seconds != -1?System.currentTimeMillis() + seconds * 1000:-1L;
         }
      }
   }

   /**
    * Removes the shared keep listener and resets keepUntil to 0; keepLocationManager is left in
    * place, and nothing happens when no keep is running.
    */
   public static void stopGpsKeep() {
      LocationManager manager = keepLocationManager;
      if(manager != null) {
         GpsKeepListener listener = keepListener;
         if(listener != null) {
            manager.removeUpdates(listener);
            log("KEEP locationListener removed");
            keepListener = null;
            keepUntil = 0L;
            if(Receive.debugEnabled || MainAct.debug) {
               (new com.google.android.gms.internal.auth.l_2(18)).N("Stopped GpsKeep");
            }

         }
      }
   }

   /**
    * Removes everything startGps registered using only the static copies, then clears them.
    * Removal failures are swallowed, except a failing receiver unregistration, which is rethrown
    * in debug mode. The fused client is disconnected only when disconnect is true, and the stored
    * GPS start time is reset to 0 at the end.
    */
   public static void stopGpsAll(Context context, boolean disconnect) {
      log("stopGpsStaic:" + locationManager);
      if(activeWakeLock != null) {
         log("stopGpsStaic:wakelockM held=" + activeWakeLock.isHeld());

         try {
            activeWakeLock.release();
            log("wakelockM released");
         } catch (Exception e) {
            log("wakelockM release failed:" + e.getMessage());
         }

         activeWakeLock = null;
      }

      GpsController controller = instance;
      if(controller != null) {
         // Clearing the instance's reference keeps a later releaseWakeLock from releasing the same
         // lock a second time.
         controller.wakeLock = null;
      }

      FixLocationListener listener = activeLocationListener;
      if(listener != null) {
         try {
            GpsFusedController helper = fusedHelper;
            // Removal follows the path startGps used: the fused helper when it exists, else the
            // location manager.
            if(helper != null) {
               helper.stopUpdates();
            } else {
               locationManager.removeUpdates(listener);
            }

            log("LocationListener removed");
         } catch (Exception e) {
         }
      }

      GpsStatusRegistrar registrar = activeStatusRegistrar;
      if(registrar != null) {
         try {
            registrar.unregister(locationManager);
            log("GpsStatusListener removed");
         } catch (Exception e) {
         }
      }

      if(activeSensorListener != null) {
         try {
            ((SensorManager)context.getSystemService("sensor")).unregisterListener(activeSensorListener);
            log("SensorEventListener removed");
         } catch (Exception e) {
         }
      }

      SignalMonitor monitor = signalMonitor;
      if(monitor != null) {
         monitor.stopListening(context);
      }

      activeWakeLock = null;
      activeLocationListener = null;
      activeStatusRegistrar = null;
      activeSensorListener = null;
      if(disconnect) {
         GpsFusedController helper = fusedHelper;
         if(helper != null) {
            helper.disconnect();
         }
      }

      if(alarmReceiver != null) {
         try {
            context.getApplicationContext().unregisterReceiver(alarmReceiver);
            log("AlarmReceiver unregisteredS");
         } catch (Exception e) {
            if(Receive.debugEnabled || MainAct.debug) {
               throw new RuntimeException(e);
            }
         }

         alarmReceiver = null;
      }

      RecordStorage.setRunLong8(context, 0L);
      log("GpsStartTime Reset");
   }

   /**
    * Takes a wake lock of level 1 (partial) when wakeLockEnabled is set. A lock still referenced
    * is released first, so the controller refers to at most one. The new lock is published in
    * activeWakeLock for stopGpsAll.
    */
   public final void acquireWakeLock() {
      if(wakeLockEnabled) {
         if(wakeLock != null) {
            log("acquireWakeLock:wakelock held=" + wakeLock.isHeld());
            this.releaseWakeLock();
         }

         wakeLock = ((PowerManager)this.context.getSystemService("power")).newWakeLock(1, "LocationManagerService");
         log("newWakeLock:LocationManagerService");
         wakeLock.acquire();
         log("wakelock acuired. held=" + wakeLock.isHeld());
         activeWakeLock = wakeLock;
      }
   }

   /**
    * Handles a fix. It computes the signal state and corrects the altitude. It measures the
    * distance from the stored previous point and checks the speed and altitude-step alarms. It
    * then saves run state, battery history and the track point, and tunes the interval and
    * timeout. Everything after the debug output runs only while run flag 1 is set. The previous
    * point, total distance and last run time are all read before saveRunState receives the new
    * values.
    */
   public final void onLocationFound(float longitude, float latitude, float altitude, float accuracy, long time) {
      this.fixed = true;
      IntTriplet counts = satelliteCounts;
      int ephemerisCount = counts.first;
      int usedCount = counts.second;
      int visibleCount = counts.third;
      String providerName = this.fixProvider;
      if(Receive.debugEnabled || MainAct.debug) {
         log("locationFoundFixed:" + providerName + "," + longitude + "," + latitude + "," + altitude + "," + accuracy);
         log("GPS status: sateCount(E/U/V)=" + ephemerisCount + "/" + usedCount + "/" + visibleCount);
      }

      Boolean debugMode = ReceiveService.debugMode;
      if(debugMode != null && debugMode && !this.continuous) {
         Toast.makeText(this.context, "FIX. accu=" + accuracy, 0).show();
      }

      int signalState;
      // signalState is 0 when signal recording is off, airplane mode is on or no monitor exists;
      // otherwise it is connectionState plus 1, so 0 for a skipped check, 1 for no mobile data and
      // 2 for connected.
      if(signalMonitor != null && RecordStorage.isSignalEnabled(this.context) && !BackupUtils.isAirplaneModeOn(this.context)) {
         SignalMonitor monitor = signalMonitor;
         Context signalContext = this.context;
         Boolean cachedSleepSkip = RecordStorage.cachedFlagH;
         boolean sleepSkip;
         if(cachedSleepSkip != null) {
            sleepSkip = cachedSleepSkip;
         } else {
            // The sleep-skip flag is cached in RecordStorage.cachedFlagH after the first read; its
            // default is true unless SignalMonitor.needsSignalWorkaround says otherwise.
            boolean sleepSkipDefault = !SignalMonitor.needsSignalWorkaround(signalContext);
            sleepSkip = PreferenceManager.getDefaultSharedPreferences(signalContext).getBoolean("PSIGNALSLE2", sleepSkipDefault);
            RecordStorage.cachedFlagH = sleepSkip;
         }

         // -1: skipped, 0: no mobile data, 1: mobile data connected
         int connectionState;
         if(sleepSkip && !BackupUtils.isScreenOn(signalContext)) {
            SignalMonitor.log("skip SLEEPING");
            connectionState = -1;
         } else {
            NetworkInfo[] infos = ((ConnectivityManager)signalContext.getSystemService("connectivity")).getAllNetworkInfo();
            NetworkInfo mobileInfo = null;
            // If several networks have type 0 (mobile), the last one in the list is used.
            for(NetworkInfo info : infos) {
               if(info.getType() == 0) {
                  mobileInfo = info;
               }
            }

            if(mobileInfo == null) {
               SignalMonitor.log("no mobile con");
               connectionState = 0;
            } else {
               String extraInfo = mobileInfo.getExtraInfo();
               // The stored APN (Signal file, key D1) is replaced when none is known yet, or when
               // the reported extra info is non-empty and different.
               if(SignalMonitor.mobileApn == null || !TextUtils.isEmpty(extraInfo) && !extraInfo.equals(SignalMonitor.mobileApn)) {
                  SharedPreferences.Editor editor = signalContext.getSharedPreferences("Signal", 0).edit();
                  editor.putString("D1", extraInfo);
                  editor.commit();
                  SignalMonitor.mobileApn = extraInfo;
                  SignalMonitor.log("APN update:" + extraInfo);
               }

               if(Receive.debugEnabled || MainAct.debug) {
                  String state = "Av:Con:CC=" + (mobileInfo.isAvailable() ? 1 : 0) + ":" + (mobileInfo.isConnected() ? 1 : 0) + ":" + (mobileInfo.isConnectedOrConnecting() ? 1 : 0) + ":" + (monitor.dozeOff ? 1 : 0);
                  Toast.makeText(signalContext, state, 0).show();
                  SignalMonitor.log(state);
               }

               // Before API 21 availability alone decides; from API 21 the mobile network must be
               // available and connected and monitor.dozeOff must be set to count as connected.
               if(Build.VERSION.SDK_INT < 21) {
                  connectionState = mobileInfo.isAvailable() ? 1 : 0;
                  SignalMonitor.log("avail:" + connectionState);
               } else if(!mobileInfo.isAvailable()) {
                  SignalMonitor.log("con not available");
                  connectionState = 0;
               } else if(!mobileInfo.isConnected()) {
                  SignalMonitor.log("con not isConnected");
                  connectionState = 0;
               } else if(monitor.dozeOff) {
                  SignalMonitor.log("con ok");
                  connectionState = 1;
               } else {
                  SignalMonitor.log("con DATA_DISCONNECTED");
                  connectionState = 0;
               }
            }
         }

         signalState = connectionState + 1;
      } else {
         signalState = 0;
      }

      ReceiveService service = this.service;
      float pressure = this.pressure;
      Boolean debugLogMode = ReceiveService.debugMode;
      if(debugLogMode != null && debugLogMode) {
         service.debugLog("cy,cx,alt,accu,uSate,vSate,eSate=" + latitude + "," + longitude + "," + altitude + "," + accuracy + "," + usedCount + "," + visibleCount + "," + ephemerisCount);
         service.debugLog("pressure=" + pressure);
      }

      if(RecordStorage.isRunFlag1Set(service.context)) {
         // The larger of the used and visible counts, compared later with the ephemeris count to
         // detect lost ephemeris.
         int maxSatellites = usedCount > visibleCount ? usedCount : visibleCount;
         boolean geoidOff = !PreferenceManager.getDefaultSharedPreferences(service.context).getBoolean("PGEOID", true);
         int lastAltitude = RecordStorage.getRunPrefs(service.context).getInt("p11", 0);
         // A zero altitude is replaced by the last stored altitude (run preference p11) and gets
         // no geoid correction; a non-zero altitude is corrected unless PGEOID is off.
         if(altitude == 0.0F) {
            altitude = (float)lastAltitude;
         } else if(!geoidOff) {
            // geoid separation from the grid file, bilinear interpolation between four grid points
            Context geoidContext = service.context;
            // Each grid column spans 2 degrees of longitude and each row 1 degree of latitude from
            // 90 north, 181 cells per row. For longitude 139.7 and latitude 35.6, gridX is 69.85
            // (column 69) and gridY is 54.4 (row 54). That gives cell 54*181+69 = 9843 at byte
            // offset 39372. A negative longitude is shifted by 360 first, so -70 gives gridX 145.
            float gridX = (longitude < 0.0F ? longitude + 360.0F : longitude) * 0.5F;
            float gridY = (90.0F - latitude) * 1.0F;
            int column = (int)gridX;
            int row = (int)gridY;
            int index = row * 181 + column;
            float columnF = (float)column;
            RandomAccessFile file = null;
            int[] heights;
            try {
               GpsCache.copyDefaultData(geoidContext);
               String geoidPath = GpsCache.getDefaultDatPath(geoidContext);
               file = new RandomAccessFile(new File(geoidPath), "r");
               int offset = index * 4;
               file.seek(offset);
               // Each cell is a 4-byte little-endian int; a first read of Integer.MAX_VALUE is
               // taken as a failure and ends the fix with a RuntimeException.
               int topRight = GpsCache.readLittleEndianInt(file, Integer.MAX_VALUE);
               if(topRight == Integer.MAX_VALUE) {
                  throw new RuntimeException("Can't read geoid data");
               }

               // The first value becomes topLeft and the next cell topRight; at column 180, the
               // last of the row, both get the same value.
               int topLeft;
               if(columnF < 180.0F) {
                  offset += 4;
                  file.seek(offset);
                  topLeft = topRight;
                  topRight = GpsCache.readLittleEndianInt(file, topLeft);
               } else {
                  topLeft = topRight;
               }

               // The row below starts 181 cells later. When the file ends before it, the top
               // values are reused. Later reads pass the neighbouring height as their second
               // argument, in the way the first read passes Integer.MAX_VALUE.
               index += 181;
               long nextRowOffset = index * 4;
               int bottomLeft;
               int bottomRight;
               if(file.length() > nextRowOffset) {
                  file.seek(nextRowOffset);
                  bottomLeft = GpsCache.readLittleEndianInt(file, topLeft);
                  if(columnF < 180.0F) {
                     file.seek(nextRowOffset + 4L);
                     bottomRight = GpsCache.readLittleEndianInt(file, topRight);
                  } else {
                     bottomRight = bottomLeft;
                  }
               } else {
                  bottomLeft = topLeft;
                  bottomRight = topRight;
               }

               heights = new int[]{topLeft, topRight, bottomLeft, bottomRight};
            } catch (IOException e) {
               GpsCache.logGeoid(e.getMessage());
               throw new RuntimeException(e);
            } finally {
               if(file != null) {
                  try {
                     file.close();
                  } catch (IOException closeError) {
                  }
               }
            }

            GpsCache.logGeoid("hs=" + Arrays.toString(heights));
            // With gridX 69.85 and gridY 54.4, xRatio is about 0.85 and yRatio about 0.4. The top
            // and bottom pairs are interpolated along x, then those two results along y.
            float xRatio = gridX - columnF;
            float yRatio = gridY - (float)row;
            GpsCache.logGeoid("xa,ya=" + xRatio + "," + yRatio);
            int h0 = heights[0];
            float topHeight = (float)(heights[1] - h0) * xRatio + (float)h0;
            int h2 = heights[2];
            float bottomHeight = (float)(heights[3] - h2) * xRatio + (float)h2;
            GpsCache.logGeoid("hpx1,hpx2=" + topHeight + "," + bottomHeight);
            float geoidHeight = (bottomHeight - topHeight) * yRatio + topHeight;
            GpsCache.logGeoid("hpxpy=" + geoidHeight);
            // The height is divided by 1000 and rounded by adding 0.5 and truncating, so 36600
            // gives 36.6, then 37, and altitude 100 becomes 63. A negative value such as -36.6
            // truncates toward zero to -36.
            double geoidMeters = (double)(geoidHeight / 1000.0F);
            altitude -= (float)(int)(geoidMeters + 0.5D);
         }

         service.reusableDate.setTime(time);
         // The previous point is stored as integer microdegrees with the total distance in p6; all
         // three being zero marks the fix as the first one, with distance 0.
         int lastLongitude = RecordStorage.getRunInt4(service.context);
         int lastLatitude = RecordStorage.getRunPrefs(service.context).getInt("p5", 0);
         int totalDistance = RecordStorage.getRunPrefs(service.context).getInt("p6", 0);
         float lastLongitudeDeg = (float)lastLongitude / 1000000.0F;
         float lastLatitudeDeg = (float)lastLatitude / 1000000.0F;
         int distance;
         boolean firstPoint;
         if(lastLongitude == 0 && lastLatitude == 0 && totalDistance == 0) {
            distance = 0;
            firstPoint = true;
         } else {
            float[] results = new float[3];
            Location.distanceBetween((double)lastLatitudeDeg, (double)lastLongitudeDeg, (double)latitude, (double)longitude, results);
            // The distance in meters is rounded to the nearest whole meter, so 12.6 becomes 13.
            distance = (int)((double)results[0] + 0.5D);
            firstPoint = false;
         }

         Boolean distanceDebug = ReceiveService.debugMode;
         if(distanceDebug != null && distanceDebug) {
            service.debugLog("currentDistance=" + distance);
         }

         int newTotalDistance = totalDistance + distance;
         if(!firstPoint) {
            Context abnormalContext = service.context;
            Boolean cachedAbnormal = RecordStorage.cachedFlagS;
            boolean abnormalAlarm;
            if(cachedAbnormal != null) {
               abnormalAlarm = cachedAbnormal;
            } else {
               abnormalAlarm = PreferenceManager.getDefaultSharedPreferences(abnormalContext).getBoolean("ABAL_1", false);
               RecordStorage.cachedFlagS = abnormalAlarm;
            }

            if(abnormalAlarm && AlarmReceiver.isEnabled(service.context, "p15")) {
               // Speed is in km/h. For example, 500 m over 10 s gives 500*3.6/10 = 180, compared
               // with ABAL_1V (default 1000, also kept when the text does not parse). A zero or
               // negative elapsed time skips the check.
               float elapsedSec = (float)(time - RecordStorage.getLastRunTime(service.context)) / 1000.0F;
               if(elapsedSec > 0.0F) {
                  float speed = (float)distance * 3.6F / elapsedSec;
                  Boolean speedDebug = ReceiveService.debugMode;
                  if(speedDebug != null && speedDebug) {
                     service.debugLog("TI:" + elapsedSec + ",spd:" + speed);
                  }

                  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service.context);
                  int speedLimit = 1000;

                  try {
                     speedLimit = Integer.parseInt(prefs.getString("ABAL_1V", String.valueOf(1000)));
                  } catch (NumberFormatException e) {
                  }

                  if(speed > (float)speedLimit) {
                     String message = com.google.android.gms.internal.auth.l_2.K(R.string.rs_abn_abnormal, service.context, null);
                     Boolean messageDebug = ReceiveService.debugMode;
                     if(messageDebug != null && messageDebug) {
                        message = "TI:" + elapsedSec + ",spd:" + speed + ":" + message;
                     }

                     AlarmReceiver.showAlarm(service.context, message, message, 2, false);
                  }
               }
            }
         }

         AlarmReceiver.clearArmBackup(service.context, true);
         Context stateContext = service.context;
         int accuracyInt = (int)accuracy;
         int altitudeInt = (int)altitude;
         // Coordinates are saved as integer microdegrees, latitude 35.6 giving about 35600000,
         // while accuracy and altitude are truncated to int.
         RecordStorage.saveRunState(stateContext, time, accuracyInt, (int)(longitude * 1000000.0F), (int)(1000000.0F * latitude), newTotalDistance, pressure, altitudeInt, signalState);
         Boolean cachedBatteryHist = RecordStorage.cachedFlagF;
         boolean batteryHist;
         // Battery history is read only from the cached flag in this method; with no cached value
         // it stays off.
         if(cachedBatteryHist != null) {
            batteryHist = cachedBatteryHist;
         } else {
            // An unset flag is cached as false here, so battery history stays off until
            // RecordStorage.cachedFlagF is set elsewhere.
            RecordStorage.cachedFlagF = Boolean.FALSE;
            batteryHist = false;
         }

         int battery;
         if(batteryHist) {
            Intent batteryIntent = service.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if(batteryIntent == null) {
               battery = 0;
            } else {
               // The percentage is level*100/scale, so 180 of 200 gives 90; a null sticky intent
               // gives 0.
               battery = batteryIntent.getIntExtra("level", 0) * 100 / batteryIntent.getIntExtra("scale", 100);
            }

            Boolean batteryDebug = ReceiveService.debugMode;
            if(batteryDebug != null && batteryDebug) {
               service.debugLog("bat=" + battery);
            }

            Context histContext = service.context;
            long now = System.currentTimeMillis();
            appendHist: {
               // At most one entry per 20 s. A line of time, tab and battery is appended unless
               // the file's last line already has the same level, and a full disk is ignored.
               if(now >= RecordStorage.lastBatteryHistTime + 20000L) {
                  RecordStorage.logBattery("appendBatteryHistFileifNeed:t=" + now);
                  RecordStorage.lastBatteryHistTime = now;
                  File histDir = histContext.getDir("bt", 0);
                  File histFile = new File(histDir, "battery_hist");
                  String histText = FileUtil.readFileText(histFile);
                  if(!"".equals(histText)) {
                     String[] lines = histText.split("\n");
                     if(lines.length != 0) {
                        int lastBattery = Integer.parseInt(lines[lines.length - 1].split("\t")[1]);
                        RecordStorage.logBattery("lastB=" + lastBattery);
                        if(lastBattery == battery) {
                           RecordStorage.logBattery(" skipped:" + battery);
                           break appendHist;
                        }
                     }
                  }

                  try {
                     FileUtil.writeText(histFile, now + "\t" + battery + "\n", true);
                     RecordStorage.logBattery(" ->wrote:" + battery);
                  } catch (NoSpaceException e) {
                  }
               }
            }
         } else {
            battery = 0;
         }

         Context alarmContext = service.context;
         // The first point only stores its altitude in p3 as the alarm reference. Later points
         // check for a step crossing when the step count is non-zero, alarm p12 is enabled and no
         // arm2b file exists. The check runs under AlarmReceiver.lock.
         if(firstPoint) {
            SharedPreferences.Editor editor = AlarmReceiver.getAlarmPrefs(alarmContext).edit();
            editor.putInt("p3", altitudeInt);
            editor.apply();
         } else {
            int altitudeStep = RecordStorage.getAlarmCount(alarmContext);
            if(altitudeStep != 0 && AlarmReceiver.isEnabled(alarmContext, "p12")) {
               String stopFile = StringUtil.join(StringUtil.startBuilder(AlarmReceiver.getArmDir(alarmContext)), File.separator, "arm2b");
               if(!(new File(stopFile)).exists()) {
                  synchronized(AlarmReceiver.lock) {
                     SharedPreferences alarmPrefs = AlarmReceiver.getAlarmPrefs(alarmContext);
                     int lastNotifiedLevel = 99999;
                     int lastAlarmAltitude = 99999;

                     try {
                        lastAlarmAltitude = alarmPrefs.getInt("p3", 99999);
                     } catch (NumberFormatException e) {
                     }

                     AlarmReceiver.logDebug("Alt,Last=" + altitudeInt + "," + lastAlarmAltitude);
                     int level;
                     boolean crossed;
                     // an alarm is due when the altitude passes a multiple of the step
                     if(altitudeInt > lastAlarmAltitude) {
                        int lastLevel = lastAlarmAltitude / altitudeStep * altitudeStep;
                        level = altitudeInt / altitudeStep * altitudeStep;
                        crossed = level > lastLevel;
                     } else {
                        int lastLevel = (lastAlarmAltitude - 1) / altitudeStep * altitudeStep + altitudeStep;
                        level = (altitudeInt - 1) / altitudeStep * altitudeStep + altitudeStep;
                        crossed = level < lastLevel;
                     }

                     if(crossed) {
                        SharedPreferences levelPrefs = alarmContext.getSharedPreferences("alarmR", 0);

                        try {
                           lastNotifiedLevel = levelPrefs.getInt("p4", 99999);
                        } catch (NumberFormatException e) {
                        }

                        // A level is announced only when it differs from the last announced one
                        // (alarmR, key p4), while the reference altitude p3 moves on every
                        // crossing.
                        if(level != lastNotifiedLevel) {
                           SharedPreferences.Editor levelEditor = alarmContext.getSharedPreferences("alarmR", 0).edit();
                           levelEditor.putInt("p4", level);
                           levelEditor.apply();
                           String speech = com.google.android.gms.internal.auth.l_2.K(R.string.ar_notify_speech_alt, alarmContext, String.valueOf(level));
                           AlarmReceiver.showAlarm(alarmContext, alarmContext.getString(R.string.ar_notify_alt, String.valueOf(level)), speech, 3, false);
                        }

                        SharedPreferences.Editor altitudeEditor = AlarmReceiver.getAlarmPrefs(alarmContext).edit();
                        altitudeEditor.putInt("p3", altitudeInt);
                        altitudeEditor.apply();
                     }
                  }
               }
            }
         }

         Context realtimeContext = service.context;
         // Realtime export starts a thread at most once per 60000 ms of fix time, and only when
         // PUREAL is on.
         if(time >= ExternalUtil.nextRealtimeTime && PreferenceManager.getDefaultSharedPreferences(realtimeContext).getBoolean("PUREAL", false)) {
            ExternalUtil.nextRealtimeTime = time + 60000L;
            (new ExportTrackThread(realtimeContext, longitude, latitude, altitude, accuracy, pressure, time, newTotalDistance, signalState, battery)).start();
         }

         // Unless storage mode two is set, at most once an hour GPS is kept on for GKHKMF minutes
         // times 60 s. The default is 2 minutes, also used on a parse error, giving startGpsKeep
         // 120. The time is cached in GpsKeepState.lastHourlyKeep and saved under GpsKeepService,
         // key p1.
         if(!RecordStorage.isStorageModeTwo(service.context)) {
            Context keepContext = service.context;
            Long cachedKeepTime = GpsKeepState.lastHourlyKeep;
            long lastKeepTime;
            if(cachedKeepTime != null) {
               lastKeepTime = cachedKeepTime;
            } else {
               lastKeepTime = keepContext.getSharedPreferences("GpsKeepService", 0).getLong("p1", 0L);
               GpsKeepState.lastHourlyKeep = lastKeepTime;
            }

            long now = System.currentTimeMillis();
            if(now > lastKeepTime + 3600000L) {
               SharedPreferences.Editor keepEditor = keepContext.getSharedPreferences("GpsKeepService", 0).edit();
               keepEditor.putLong("p1", now);
               keepEditor.commit();
               GpsKeepState.lastHourlyKeep = now;
               Context startContext = service.context;
               SharedPreferences keepPrefs = PreferenceManager.getDefaultSharedPreferences(startContext);
               int keepMinutes = 2;

               try {
                  keepMinutes = Integer.parseInt(keepPrefs.getString("GKHKMF", String.valueOf(2)));
               } catch (NumberFormatException e) {
               }

               startGpsKeep(startContext, keepMinutes * 60);
            }
         }

         // A point is appended for the first fix or once the total distance is positive; file and
         // disk-space errors show a long toast and do not stop the rest.
         if(firstPoint || newTotalDistance > 0) {
            try {
               RecordStorage.appendPoint(service.context, latitude, longitude, altitude, time, accuracyInt, usedCount, visibleCount, pressure, battery, geoidOff, signalState);
            } catch (FileNotFoundException e) {
               service.debugLog(e.toString());
               Context errorContext = service.context;
               Toast.makeText(errorContext, RecordStorage.isYahooCacheOnSd(errorContext) ? R.string.rd_sdcard_err : R.string.rd_file_err, 1).show();
            } catch (NoSpaceException e) {
               Context errorContext = service.context;
               Toast.makeText(errorContext, NoSpaceException.getNoSpaceMessage(errorContext), 1).show();
            }
         }

         service.context.getSharedPreferences("runchz", 0).getBoolean("R1", false);
         ReceiveService.updateNotification(service.context, newTotalDistance, service.reusableDate, ephemerisCount, usedCount, visibleCount, accuracyInt, newTotalDistance > 0);
         if(!firstPoint) {
            // Once the total distance is positive, the file at the receive path is deleted when it
            // exists.
            if(newTotalDistance > 0) {
               String receivedPath = FileReceiveObserver.getReceiveFilePath(service.context);
               if((new File(receivedPath)).exists()) {
                  (new File(receivedPath)).delete();
               }
            }

            com.google.android.gms.internal.auth.l_2 debugLogger = null;
            if(Boolean.TRUE.equals(ReceiveService.debugMode)) {
               debugLogger = new com.google.android.gms.internal.auth.l_2(18);
            }

            Context thresholdContext = service.context;
            // The altitude threshold comes from GKAAE (default 30) and is cached in
            // RecordStorage.cachedValueV; a value that does not parse caches 30.
            Integer cachedThreshold = RecordStorage.cachedValueV;
            int altitudeThreshold;
            if(cachedThreshold != null) {
               altitudeThreshold = cachedThreshold;
            } else {
               SharedPreferences thresholdPrefs = PreferenceManager.getDefaultSharedPreferences(thresholdContext);

               try {
                  altitudeThreshold = Integer.parseInt(thresholdPrefs.getString("GKAAE", String.valueOf(30)));
                  RecordStorage.cachedValueV = altitudeThreshold;
               } catch (NumberFormatException e) {
                  RecordStorage.cachedValueV = 30;
                  altitudeThreshold = 30;
               }
            }

            // Here lastAltitude is the stored p11 value, not the field. A jump from 100 to 140
            // with threshold 30 keeps GPS on for 120 s, unless the threshold is 0, measure mode is
            // 3 or storage mode two is set.
            if(altitudeThreshold > 0 && RecordStorage.getMeasureMode0(service.context) != 3 && Math.abs(altitude - (float)lastAltitude) > (float)altitudeThreshold) {
               if(debugLogger != null) {
                  debugLogger.N("Alt diff Over:" + lastAltitude + "->" + altitude + ",e/u/v=" + ephemerisCount + "/" + usedCount + "/" + visibleCount + ",accu=" + accuracy);
               }

               if(!RecordStorage.isStorageModeTwo(service.context)) {
                  startGpsKeep(service.context, 120);
               }
            }

            // Lost ephemeris needs accuracy of at least 50 and three more satellites than have
            // ephemeris. For example, 11 visible with 7 ephemeris gives 11-7 = 4.
            if(accuracy >= 50.0F && maxSatellites - ephemerisCount >= 3) {
               service.debugLog("### Lost ephemeris ###");
               ReceiveService.showToast(service.context, "# Lost ephemeris # e/u/v=" + ephemerisCount + "/" + usedCount + "/" + visibleCount + ",accu=" + accuracy);
               GpsCache.adjustAtEphemerisExpired(service.context);
               if(debugLogger != null) {
                  debugLogger.N("# Lost ephemeris # e/u/v=" + ephemerisCount + "/" + usedCount + "/" + visibleCount + ",accu=" + accuracy);
               }

               autoRecoverAssist(service.context, service.handler);
            } else {
               // Otherwise the interval is tuned from this fix's distance, unless interval mode is
               // 3, which also leaves the timeout unchanged.
               Context intervalContext = service.context;
               int[] settings = GpsCache.getIntervalSettings(intervalContext);
               int mode = settings[0];
               int distanceLimit = settings[1];
               int minInterval = settings[2];
               if(mode != 3) {
                  int interval = RecordStorage.getCapacityThreshold(intervalContext);
                  GpsCache.logGpsInterval("currentInterval=" + interval);
                  adjustInterval: {
                     // In mode 2, a minimum equal to the first preset interval pins the interval
                     // to that preset and skips the distance step.
                     if(mode == 2) {
                        int fixedInterval = GpsCache.intervalValues[0];
                        if(minInterval == fixedInterval) {
                           RecordStorage.setCapacityThreshold(intervalContext, fixedInterval);
                           break adjustInterval;
                        }
                     }

                     if(mode == 2) {
                        distanceLimit = GpsCache.accuracyValues[0];
                     }

                     // With limit 100 and distance 300, the decrease is (int)(300/100*6) = 18, so
                     // interval 30 becomes 12. The floor is 5, or in mode 2 the minimum raised to
                     // at least the first preset.
                     if(distance > distanceLimit) {
                        int newInterval;
                        if(distance > distanceLimit) {
                           int decrease = (int)((float)distance / (float)distanceLimit * 6.0F);
                           GpsCache.logGpsInterval("interval dynamic dec=" + decrease);
                           newInterval = interval - decrease;
                        } else {
                           newInterval = interval;
                        }

                        if(mode == 1 || mode != 2) {
                           minInterval = 5;
                        } else {
                           int fixedInterval = GpsCache.intervalValues[0];
                           if(minInterval < fixedInterval) {
                              minInterval = fixedInterval;
                           }
                        }

                        if(newInterval < minInterval) {
                           newInterval = minInterval;
                        }

                        if(newInterval != interval) {
                           RecordStorage.setCapacityThreshold(intervalContext, newInterval);
                           GpsCache.logGpsInterval("interval decreased to:" + newInterval);
                        }
                     } else if(distance < distanceLimit / 2) {
                        int newInterval = interval + 3;
                        if(newInterval > 60) {
                           newInterval = 60;
                        }

                        if(newInterval != interval) {
                           RecordStorage.setCapacityThreshold(intervalContext, newInterval);
                           GpsCache.logGpsInterval("interval increased to:" + newInterval);
                        }
                     }
                  }

                  // The timeout is capped at 45000, lowered by 8000 and kept at least 15000 in
                  // mode 1 or 14000 otherwise. For example, 30000 becomes 22000, 60000 becomes
                  // 37000 and 20000 becomes 15000 in mode 1.
                  int gpsTimeout = RecordStorage.getRunPrefs(intervalContext).getInt("p10", 30000);
                  int newTimeout = 45000;
                  if(gpsTimeout <= 45000) {
                     newTimeout = gpsTimeout;
                  }

                  newTimeout -= 8000;
                  int minTimeout;
                  if(mode == 1) {
                     minTimeout = 15000;
                  } else {
                     minTimeout = 14000;
                  }

                  if(newTimeout < minTimeout) {
                     newTimeout = minTimeout;
                  }

                  if(newTimeout != gpsTimeout) {
                     RecordStorage.setRunInt10(intervalContext, newTimeout);
                     GpsCache.logGpsInterval("gps timeout decrease to:" + newTimeout);
                  }
               }
            }
         }

         // The first fix starts the armt file thread with code 4; a non-first fix does the same
         // only when pauseUntil is -1, and also saves a pause end time of 0.
         if(firstPoint) {
            Context notifyContext = service.context;
            File alarmFile = new File(AlarmReceiver.getArmDir(notifyContext), "armt");
            (new AlarmFileThread(alarmFile, notifyContext, 4, false)).start();
            ExternalUtil.logDebug("notifyFirstFixYtWatch:false");
         } else if(pauseUntil == -1L) {
            Context notifyContext = service.context;
            File alarmFile = new File(AlarmReceiver.getArmDir(notifyContext), "armt");
            (new AlarmFileThread(alarmFile, notifyContext, 4, false)).start();
            GpsCache.savePauseEndTime(service.context, 0L);
            ExternalUtil.logDebug("notifyFirstFixAfterPausing:false");
         }
      }

   }

   /**
    * Releases the instance's wake lock and clears both references; a failing release is logged and
    * the references are still cleared.
    */
   public final void releaseWakeLock() {
      if(wakeLock != null) {
         log("releaseWakeLock:wakelock held=" + wakeLock.isHeld());

         try {
            wakeLock.release();
            log("wakelock released");
         } catch (Exception e) {
            log("wakelock release failed:" + e.getMessage());
         }

         wakeLock = null;
         activeWakeLock = null;
      }
   }

   /**
    * Unless skipCheck is set, it returns when the track is stopped and shows the pausing
    * notification while a pause runs. In continuous mode outside interval mode 3, it stops all
    * listeners without disconnecting, takes the wake lock and resets the interval. It then clears
    * continuous and starts a new search with the PK_REC_BARO pressure setting. In mode 3 it
    * reloads customIntervalMs.
    */
   public final void restartAfterPause(boolean skipCheck) {
      if(!skipCheck) {
         log("RESTART for renzoku");
         if(!RecordStorage.isRunFlag1Set(this.context)) {
            log("SKIP. track stopped");
            return;
         }

         if(this.continuous && pauseUntil > 0L && System.currentTimeMillis() < pauseUntil) {
            if(Receive.debugEnabled || MainAct.debug) {
               Toast.makeText(this.context, "## PAUSE for renzoku", 1).show();
            }

            GpsCache.showPausingNotification(this.context);
            log("STOP. pausing");
            return;
         }

         boolean customMode = RecordStorage.getMeasureMode0(this.context) == 3;
         if(!customMode && this.continuous) {
            if(Receive.debugEnabled || MainAct.debug) {
               Toast.makeText(this.context, "## RESTART for renzoku", 1).show();
            }

            stopGpsAll(this.context, false);
            this.acquireWakeLock();
            if(!customMode && this.continuous) {
               GpsCache.initInterval(this.context);
               this.continuous = false;
            }

            this.startGps(PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("PK_REC_BARO", false));
            return;
         }

         if(customMode) {
            this.customIntervalMs = GpsCache.getIntervalSettings(this.context)[3] * 1000;
            log("custom interval:" + this.customIntervalMs);
         }
      }

      // Each path that reaches here, including every skipCheck call, posts LocationResetTask kind
      // 1 on the service handler for 30 s later.
      this.service.handler.postDelayed(new LocationResetTask(this, 1), 30000L);
      log("Restart posted");
   }

   /**
    * Starts one search. It resets the previous-fix fields and picks the provider. It registers the
    * status callback, then requests location updates through the fused helper or the location
    * manager, and publishes the static copies. Then it posts the timeout or a restart, registers
    * the pressure sensor when asked and sets up the signal listener.
    */
   public final void startGps(boolean usePressure) {
      this.searchId += 1L;
      log("startGps");
      log("searchId=" + this.searchId + ",detectMode=0,showUseNetworkDialog=true");
      this.lastLongitude = 0.0F;
      this.lastLatitude = 0.0F;
      this.lastAltitude = 0.0F;
      this.lastAccuracy = -1.0F;
      this.fixTime = 0L;
      this.fixed = false;

      for(int i = 0; i < this.sensorValues.length; ++i) {
         this.sensorValues[i] = 0.0F;
      }

      this.timeoutMs = RecordStorage.getRunPrefs(this.context).getInt("p10", 30000);
      this.fixNoticeOff = !PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("GFON", true);
      // gps is preferred over network; only gps is used for searches, so network alone ends the
      // search with a toast and with no provider the wake lock is released.
      if(locationManager.isProviderEnabled("gps")) {
         this.initialProvider = "gps";
      } else if(locationManager.isProviderEnabled("network")) {
         this.initialProvider = "network";
      } else {
         this.initialProvider = null;
      }

      log(this.initialProvider == null ? "initialLocProvider is null" : "initialLocProvider=" + this.initialProvider);
      if(this.initialProvider == null) {
         this.releaseWakeLock();
         return;
      }

      log("methodSetting=0");
      if(this.initialProvider.equals("network")) {
         log("GPS disabled and skip");
         Toast.makeText(this.context, R.string.gc_1, 1).show();
         this.releaseWakeLock();
         return;
      }

      this.provider = "gps";
      this.altitudeSpreadLimit = this.timeoutMs > 20000 ? 2.0F : 1.5F;
      RecordStorage.setRunLong8(this.context, System.currentTimeMillis());
      log("GpsStartTime Set");
      LocationManager manager = locationManager;
      GpsStatusRegistrar registrar;
      // From API 24 one registrar kind is used and below it another; either sends status callbacks
      // to ViewAdapter kind 19.
      if(Build.VERSION.SDK_INT >= 24) {
         registrar = new com.google.android.gms.internal.auth.l_2(14);
      } else {
         registrar = new androidx.fragment.app.g_2(4);
      }

      registrar.register(manager, new ViewAdapter(19, this));
      this.statusRegistrar = registrar;
      this.customIntervalMs = 0;
      int[] intervalConfig = GpsCache.getIntervalSettings(this.context);
      if(intervalConfig[0] == 3) {
         this.customIntervalMs = intervalConfig[3] * 1000;
         log("custom interval:" + this.customIntervalMs);
      }

      GpsFusedController helper = fusedHelper;
      FixLocationListener listener = this.locationListener;
      registered: {
         if(helper != null) {
            Context fusedContext = this.context;
            LocationResetTask fallback = new LocationResetTask(this, 0);
            GpsFusedController.logDebug("startLocationUpdates");
            helper.context = fusedContext.getApplicationContext();
            GpsFusedController.logDebug("EnableNetworkLocation=" + RecordStorage.isNetworkLocationEnabled(fusedContext));
            // A Throwable from creating the request or building the client leads here, and
            // LocationResetTask kind 0 then runs at once in place of fused updates.
            gmsUnavailable: {
               if(helper.locationRequest == null) {
                  try {
                     helper.locationRequest = LocationRequest.create();
                  } catch (Throwable e) {
                     break gmsUnavailable;
                  }
               }

               // 1 second interval, high accuracy priority
               LocationRequest request = helper.locationRequest;
               request.setInterval(1000L).setFastestInterval(1000L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
               helper.listener = listener;
               helper.pendingTask = fallback;
               helper.settings = LocationServices.FusedLocationApi;
               GoogleApiClient client = helper.fusedClient;
               // A connected client gets its request now, with helper.retryTask as the callback;
               // otherwise a new client is built and connect is called, with no request made at
               // this point.
               if(client != null) {
                  if(client.isConnected()) {
                     LocationServices.FusedLocationApi.requestLocationUpdates(helper.fusedClient, helper.locationRequest, helper.retryTask);
                     GpsFusedController.logDebug("requestLocationUpdates");
                     break registered;
                  }
               }

               GpsFusedController.logDebug("start connect");
               GoogleApiClient newClient;
               try {
                  GoogleApiClient.Builder builder = new GoogleApiClient.Builder(fusedContext);
                  builder.addApi(LocationServices.API);
                  builder.addConnectionCallbacks(helper.connectedCallback);
                  builder.addOnConnectionFailedListener(helper.failedCallback);
                  newClient = helper.fusedClient = builder.build();
               } catch (Throwable e) {
                  break gmsUnavailable;
               }

               newClient.connect();
               break registered;
            }

            GpsFusedController.logDebug("gms unavailable");
            fallback.run();
         } else {
            locationManager.requestLocationUpdates(this.provider, 1000L, 0.0F, listener);
         }
      }

      activeStatusRegistrar = this.statusRegistrar;
      activeLocationListener = listener;
      int timeout = this.timeoutMs;
      // The timeout task is posted only for gps and non-continuous searches, and it carries this
      // search's id.
      if("gps".equals(this.provider) && !this.continuous) {
         long id = this.searchId;
         this.service.handler.postDelayed(new GpsTimeoutTask(this, id), timeout);
         log("timeout proc (" + id + ") postDelayed. " + timeout + "msec");
      }

      // A continuous search schedules LocationResetTask kind 1 through restartAfterPause in place
      // of the timeout.
      if(this.continuous) {
         this.restartAfterPause(true);
      }

      if(usePressure) {
         Sensor sensor = this.pressureSensor;
         if(sensor != null) {
            // Registered at sensor delay 3 (normal); nothing happens when the device has no
            // pressure sensor.
            this.sensorManager.registerListener(this.pressureListener, sensor, 3);
            activeSensorListener = this.pressureListener;
         }
      }

      if(RecordStorage.isSignalEnabled(this.context)) {
         if(signalMonitor == null) {
            signalMonitor = new SignalMonitor();
         }
      } else {
         signalMonitor = null;
      }

      SignalMonitor monitor = signalMonitor;
      if(monitor != null) {
         Context monitorContext = this.context;
         // From API 21 the telephony listener is registered again, after stopping one that is
         // still listening so it is not left registered twice.
         if(Build.VERSION.SDK_INT >= 21) {
            if(monitor.listening) {
               monitor.stopListening(monitorContext);
            }

            ((TelephonyManager)monitorContext.getSystemService("phone")).listen(monitor.stateListener, 64);
            SignalMonitor.log("REGIST stateListener");
            monitor.listening = true;
         }
      }
   }

   /**
    * Undoes startGps through the instance's own listener, registrar and sensor manager, and also
    * clears the static copies. Failures of each removal are swallowed, except a failing receiver
    * unregistration, which is rethrown in debug mode. The fused client stays connected, and the
    * stored GPS start time is reset to 0.
    */
   public final void stopGps() {
      log("stopGps");
      this.releaseWakeLock();

      try {
         GpsFusedController helper = fusedHelper;
         if(helper != null) {
            helper.stopUpdates();
         } else {
            locationManager.removeUpdates(this.locationListener);
         }

         log("LocationListener removed");
      } catch (Exception e) {
      }

      try {
         LocationManager manager = locationManager;
         GpsStatusRegistrar registrar = this.statusRegistrar;
         if(registrar != null) {
            registrar.unregister(manager);
         }

         log("GpsStatusListener removed");
      } catch (Exception e) {
      }

      PressureListener sensorListener = activeSensorListener;
      if(sensorListener != null) {
         try {
            this.sensorManager.unregisterListener(sensorListener);
            log("SensorEventListener removed");
         } catch (Exception e) {
         }
      }

      SignalMonitor monitor = signalMonitor;
      if(monitor != null) {
         monitor.stopListening(this.context);
      }

      activeWakeLock = null;
      activeLocationListener = null;
      activeStatusRegistrar = null;
      activeSensorListener = null;
      if(alarmReceiver != null) {
         try {
            this.context.getApplicationContext().unregisterReceiver(alarmReceiver);
            log("AlarmReceiver unregistered");
         } catch (Exception e) {
            if(Receive.debugEnabled || MainAct.debug) {
               throw new RuntimeException(e);
            }
         }

         alarmReceiver = null;
      }

      RecordStorage.setRunLong8(this.context, 0L);
      log("GpsStartTime Reset");
   }
}
