/*
 * Drives the recording engine in Robolectric with shadowed LocationManager, NotificationManager
 * and TextToSpeech. setUp resets the app's public statics through clearStatics, enables the GPS
 * provider, registers a stub content provider and sets two default preferences to false. startRun
 * writes a first point, sets run flag p1, resets the interval and schedules Receive. It then
 * builds ReceiveService from the ACT_GPS intent that scheduling starts; b1 and b5 build on it. The
 * remaining tests cover boot restart, an alarm that rings on a worker thread until stopped, and
 * speech output.
 */
package app.evverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.AlarmReceiver;
import com.selrovio.evverex_impl.AlarmService;
import com.selrovio.evverex_impl.BootReceiver;
import com.selrovio.evverex_impl.Receive;
import com.selrovio.evverex_impl.SpeechService;
import com.selrovio.evverex_impl.WidgetInvokeAct;
import java.io.File;
import com.selrovio.evverex_impl.ReceiveService;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import stubs.ChizroidEvverexProvider;

/** The recording engine (JOBS B1, B2-B5) from Receive on, behind MainAct's signature check. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    Application app;
    LocationManager lm;

    /** The app keeps its state in statics; each test starts from a fresh install. */
    public static void clearStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Class<?> t = f.getType();
                // Only public static fields that hold a non-null value are touched; private fields
                // are skipped. A primitive field comes back boxed, so it always passes the null
                // check.
                if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || f.get(null) == null) continue;
                // A long field goes to 0 and a boolean to false, while other primitives such as
                // int keep their values. A reference field becomes null only if its type is a
                // boxed Boolean, Integer or Long, a HashMap, a LocationManager or the class
                // itself, or if its type name starts with com.selrovio. or ends with Controller.
                if (t == long.class) f.setLong(null, 0L);
                else if (t == boolean.class) f.setBoolean(null, false);
                else if (t == Boolean.class || t == Integer.class || t == java.util.HashMap.class || t == Long.class || t == LocationManager.class || t == c
                        || t.getName().startsWith("com.selrovio.") || t.getName().endsWith("Controller"))
                    f.set(null, null);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each class is cleared on its own, before the application and its services are touched.
        clearStatics(GpsController.class, RecordStorage.class, GpsCache.class, AlarmReceiver.class);
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled, the fixes simulated later are delivered to listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registers the stub provider under its AUTHORITY, so content queries made by the app
        // reach it.
        Robolectric.setupContentProvider(ChizroidEvverexProvider.class, ChizroidEvverexProvider.AUTHORITY);
        // LocationManager fixes (no Play Services here); every fix is taken as it comes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UFLOC", false).putBoolean("GFON", false).commit();
    }

    static Location fix(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        // Each fix carries 5 m accuracy and the current wall and elapsed-realtime clocks, so it
        // reads as just taken.
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Does what MainAct.doStartTrack does behind its signature check (first point, run flag p1,
     * interval reset, Receive.scheduleNext first run); Receive's ACT_GPS then starts ReceiveService.
     */
    ServiceController<ReceiveService> startRun() throws Exception {
        RecordStorage.appendPoint(app, 1.0F, 0.0F, -30000.0F, System.currentTimeMillis(), 0, 0, 0, 0.0F, 0, false, 0);
        app.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).commit();
        GpsCache.initInterval(app);
        // A zero delay makes scheduleNext start the service at once, so the next started service
        // can be checked right away.
        Receive.scheduleNext(app, 0L, false, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ReceiveService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACT_GPS", started.getAction());
        // startCommand delivers the ACT_GPS intent with flags 0 and startId 1.
        return Robolectric.buildService(ReceiveService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void b1PeriodicGpsRunWritesPointsRunPrefsAndNotification() throws Exception {
        // A value of 100 sets the 100 m altitude alarm step checked at the end of the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ALMASM", "100").commit();
        startRun();
        // a 143 m step, then a 3 m step that climbs past 100 m above the sea
        double[][] path = {{35.6800, 139.7600, 80}, {35.6810, 139.7610, 82}, {35.68102, 139.76102, 150}};
        for (double[] p : path) {
            shadowOf(lm).simulateLocation(fix(p[0], p[1], p[2]));
            // Advancing the main looper by 5 s runs the work each fix schedules.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // the app throttles fixes by wall-clock time (5 s in the default mode), which Robolectric leaves real
            Thread.sleep(5100);
        }
        SharedPreferences run = RecordStorage.getRunPrefs(app);
        // p5 and p4 hold the last latitude and longitude times 10^6: 35.68102 gives 35681020 and
        // 139.76102 gives 139761020, within 5.
        assertEquals(35681020, run.getInt("p5", 0), 5);
        assertEquals(139761020, run.getInt("p4", 0), 5);
        // p6 is the distance, about 143 m + 3 m = 146 m, within 4.
        assertEquals(146, run.getInt("p6", 0), 4);
        // geoid (EGM96 about 36.7 m at Tokyo): 150 m above the ellipsoid is 113 m above the sea
        assertEquals(113, run.getInt("p11", 0));

        // The last entry of list 0 is the track the run wrote; its records are the points counted
        // below.
        TrackEntry last = RecordStorage.getLastKukan(app, 0);
        assertNotNull(last);
        ArrayList<?> points = RecordStorage.readRecords(app, last.trackId, last.sourceId);
        assertEquals(3, points.size());

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.layout.main);
        assertNotNull(n);
        // The ongoing notification, posted under id R.layout.main, shows the run distance p6 as
        // its title.
        assertEquals(ReceiveService.formatDistance(app, run.getInt("p6", 0)),
                shadowOf(n).getContentTitle().toString());

        // interval rule (mode 1, 15 m): a step over 15 m shortens the 5 s interval (floor 5), one under 7.5 m adds 3 s
        assertEquals(8, run.getInt("p9", 0));
        // timeout rule: capped at 45 s, then 8 s shorter for each moving fix
        assertEquals(29000, run.getInt("p10", 0));
        // altitude alarm every 100 m: 45 m -> 113 m crosses 100 and rings once
        Intent ring = null;
        // Drains every started service and keeps the last AlarmService intent, passing over others
        // such as ReceiveService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(AlarmService.class.getName())) ring = i;
        assertNotNull(ring);
        assertEquals(app.getString(R.string.ar_notify_alt, "100"), ring.getStringExtra("p2"));
        // alarmR p4 records 100 as the altitude level crossed.
        assertEquals(100, app.getSharedPreferences("alarmR", Context.MODE_PRIVATE).getInt("p4", 0));
    }

    /** B5: the ongoing notification's Pause action pauses (last list entry, 30 min); the pausing one's Restart resumes. */
    @Test
    public void b5NotificationPauseAndRestartActions() throws Exception {
        startRun();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.layout.main);
        // The first action in the running state is Pause, with its 30 minutes filled into the
        // string.
        assertEquals(app.getString(R.string.su_notify_pause, 30), n.actions[0].title.toString());
        assertEquals("com.selrovio.evverex_impl.MainAct", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent pause = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.selrovio.evverex.ACT_PAUSE", pause.getAction());
        // The action's intent is handed straight to a new Receive, as a broadcast would be.
        new Receive().onReceive(app, pause);
        // 30 * 60000 is 1800000 ms; the end time must lie within 5 s of now plus that.
        assertEquals(System.currentTimeMillis() + 30 * 60000, GpsCache.getPauseEndTime(app), 5000);

        // Pausing reposts the notification under the same id, so it is fetched again, and its
        // first action is now Restart.
        n = shadowOf(nm).getNotification(R.layout.main);
        assertEquals(app.getString(R.string.ma_restart), n.actions[0].title.toString());
        new Receive().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        // An end time of -1 marks no pause.
        assertEquals(-1, GpsCache.getPauseEndTime(app));
        assertEquals(app.getString(R.string.ma_t_restart), shadowOf(shadowOf(nm).getNotification(R.layout.main)).getContentTitle().toString());
    }

    /** B2: after boot, a run left on is handed to WidgetInvokeAct command 3 (restart). */
    @Test
    public void b2BootRestartsALeftRun() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With p1 unset, boot starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        app.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetInvokeAct.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("CMD", 0));
    }

    /** B3: an alarm rings in AlarmService (notification, loop) until the user stops it (ACT_AS). */
    @Test
    public void b3AlarmRingsUntilStopped() throws Exception {
        AlarmReceiver.showAlarm(app, "Arrived at Tokyo", null, 2, true);
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        AlarmService svc = Robolectric.buildService(AlarmService.class, ring).create().get();
        // onHandleIntent keeps running while the alarm loops, so it runs on its own thread while
        // this thread polls.
        Thread t = new Thread(() -> svc.onHandleIntent(ring));
        t.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // Polls up to 100 times at 50 ms, about 5 s, for notification id 1.
        for (int i = 0; i < 100 && n == null; i++) {
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(1);
        }
        assertNotNull(n);
        assertEquals("Arrived at Tokyo", shadowOf(n).getContentTitle().toString());
        // A live thread shows the alarm is still looping.
        assertTrue(t.isAlive());
        new AlarmReceiver().onReceive(app, new Intent("com.selrovio.chizroid.ACT_AS"));
        // After the ACT_AS broadcast the ring loop must end within the 5 s join.
        t.join(5000);
        assertFalse(t.isAlive());
        assertNull(shadowOf(nm).getNotification(1));
        File dir = new File(AlarmReceiver.getArmDir(app));
        // Stopping also removes the arm2 and arm2b files from the alarm directory.
        assertFalse(new File(dir, "arm2").exists());
        assertFalse(new File(dir, "arm2b").exists());
    }

    /** B4: SpeechService speaks its p1 text. */
    @Test
    public void b4SpeechServiceSpeaks() throws Exception {
        Intent say = new Intent(app, SpeechService.class).putExtra("p1", "Ten kilometres").putExtra("p3", true);
        SpeechService svc = Robolectric.buildService(SpeechService.class, say).create().get();
        svc.onHandleIntent(say);
        // Idling the main looper lets the service's TextToSpeech instance be created.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // the engine reports it is ready
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // Polls up to 5 s, because speaking happens after onInit and not in this call.
        for (int i = 0; i < 100 && tts.getSpokenTextList().isEmpty(); i++) Thread.sleep(50);
        assertEquals("[Ten kilometres]", tts.getSpokenTextList().toString());
        assertEquals(java.util.Locale.ENGLISH, tts.getCurrentLanguage());
    }
}
