/*
 * Drives the settings screens under Robolectric. Each test builds SettingAct, or a screen it leads
 * to, on a given page and finds rows by their visible title. It then acts on them as a user would
 * and checks shared preferences, started intents, toasts and dialogs. The open, frag and titled
 * helpers are the lookup path for every test here and for WidgetJobsTest. The enter helper follows
 * a dialog's commit order, so a listener can refuse a value. Tests that hand work to another
 * thread poll with idleUntil, which also drains the main looper between checks.
 */
package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import app.evverex.ui.RecordStorage;
import com.selrovio.evverex.R;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings jobs H1-H6 of JOBS.md: SettingAct pages, alarm block, storage, autosave, caches. */
@RunWith(RobolectricTestRunner.class)
public class SettingActJobsTest {
    /**
     * Application context, so screens built in one test and the preferences read back share the
     * same files.
     */
    Context ctx;
    /**
     * Default shared preferences, where the setting rows store their values; the tests read
     * results back through this.
     */
    SharedPreferences sp;

    @Before
    public void setUp() {
        // The static holds a cached SD path; clearing it before each test keeps a folder chosen in
        // one test from being seen in the next.
        SdCardManageAct.cachedSdEvverexPath = null;
        ctx = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * A negative page leaves out the p0 extra, so SettingAct opens its top screen; setup() runs
     * create, start and resume, so the fragment is attached before the caller looks it up.
     */
    static SettingAct open(int page) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SettingAct.class);
        if (page >= 0) it.putExtra("p0", page);
        return Robolectric.buildActivity(SettingAct.class, it).setup().get();
    }

    /**
     * The preference fragment is found by its container id; both titled helpers depend on it being
     * attached.
     */
    static SettingAct.SettingFragment frag(SettingAct act) {
        return (SettingAct.SettingFragment) act.getSupportFragmentManager().findFragmentById(R.id.setting_main);
    }

    /** The row (not a category) titled with the string res, searched through the whole screen. */
    static Preference titled(PreferenceGroup g, String title) {
        // Depth-first search: a group's own title is never matched but its children are searched,
        // so the first matching leaf in screen order wins; null means no row on this screen has
        // that title.
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            // The title is compared through String.valueOf, so a null title becomes "null" and
            // cannot match a real resource string.
            if (!(p instanceof PreferenceGroup) && title.contentEquals(String.valueOf(p.getTitle()))) return p;
            if (p instanceof PreferenceGroup) {
                Preference q = titled((PreferenceGroup) p, title);
                if (q != null) return q;
            }
        }
        return null;
    }

    /**
     * The string resource is resolved through the activity, so the lookup uses the same resources
     * the screen was built from.
     */
    static Preference titled(SettingAct act, int res) {
        return titled(frag(act).getPreferenceScreen(), act.getString(res));
    }

    /** Sets a list or text preference as its dialog does: the change listener first, then the value. */
    static boolean enter(Preference p, String v) {
        // A false return means the screen's listener refused the value; the value is then not
        // written, as a dialog would behave, and the caller gets false.
        if (!p.callChangeListener(v)) return false;
        // Only list and text preferences are handled; any other type fails the cast to
        // EditTextPreference.
        if (p instanceof ListPreference) ((ListPreference) p).setValue(v);
        else ((EditTextPreference) p).setText(v);
        return true;
    }

    static int startedPage(Activity act) {
        // Takes the next activity the screen started and asserts it is SettingAct; -1 means the
        // intent carried no page extra.
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(SettingAct.class.getName(), it.getComponent().getClassName());
        return it.getIntExtra("p0", -1);
    }

    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 s), draining the main looper each round so
        // results posted back from worker threads are delivered; the last assert fails the test if
        // the condition never held.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    // H1: the main screen's settings item opens page 0; every page opens; its rows lead on;
    // preferences store through their listeners and apply.
    @Test
    public void h1_everyPageOpensAndStores() {
        // Menu item 1 of the main screen must start SettingAct.
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        shadowOf(main).clickMenuItem(1);
        Intent fromMain = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingAct.class.getName(), fromMain.getComponent().getClassName());

        Class<?>[] targets = {KukanSettingAct.class, CalendarSettingAct.class, ChartSettingAct.class};
        // Pages 0 to 17 are opened one by one; page 5 is skipped, and pages 6, 11 and 12 are
        // expected to forward to their own screens and finish at once.
        for (int page = 0; page <= 17; page++) {
            if (page == 5) continue;
            SettingAct act = open(page);
            // fw maps a forwarding page to its index in targets: 6 to 0, 11 to 1, 12 to 2, and
            // every other page to -1.
            int fw = page == 6 ? 0 : page == 11 ? 1 : page == 12 ? 2 : -1;
            if (fw >= 0) {
                assertTrue("page " + page, act.isFinishing());
                assertEquals(targets[fw].getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
                continue;
            }
            // Every other page must show at least two top-level preferences and at least three
            // rows in the list adapter, which also holds rows inside categories.
            assertNotNull("page " + page, frag(act).getPreferenceScreen());
            assertTrue("page " + page, frag(act).getPreferenceScreen().getPreferenceCount() >= 2);
            assertTrue("page " + page, frag(act).getListView().getAdapter().getItemCount() >= 3);
        }

        // Main screen rows: the sa_cat_etc row opens page 3, the save row page 8.
        SettingAct top = open(-1);
        // Clicking a top-screen row starts SettingAct again with the page number in p0, which
        // startedPage reads back.
        titled(top, R.string.sa_cat_etc).performClick();
        assertEquals(3, startedPage(top));
        titled(top, R.string.sa_cat_save).performClick();
        assertEquals(8, startedPage(top));

        // A list: notification contents stores its code, shows its label and drops the cache.
        ListPreference notif = (ListPreference) titled(top, R.string.sa_notificontents_t);
        // Labels are indexed by position, not by code: the summary for code 2 uses labels[3], so
        // codes and array positions do not line up one to one.
        String[] labels = top.getResources().getStringArray(R.array.widgettype);
        assertTrue(enter(notif, "2"));
        assertEquals("2", sp.getString("PNCONT", null));
        assertEquals(top.getString(R.string.sa_notificontents_s, labels[3]), String.valueOf(notif.getSummary()));
        assertEquals(2, RecordStorage.getPageCount(top));
        // No toast yet; only the later choice of code 8 raises one.
        assertNull(ShadowToast.getLatestToast());
        // Code 8 (place name) needs the map app: without it a toast warns, and the choice stands.
        assertTrue(enter(notif, "8"));
        // The toast text is formatted with a version string; the value is still accepted, since
        // enter returned true.
        assertEquals(top.getString(R.string.sa_t_chizroidX, "v13.8"), ShadowToast.getTextOfLatestToast());

        // Page 3: a switch and a number store; the altitude-error number drops its cached read.
        SettingAct gps = open(3);
        // The geoid switch starts on, so one click turns it off and stores false.
        SwitchPreferenceCompat geoid = (SwitchPreferenceCompat) titled(gps, R.string.sa_geoidadj_t);
        assertTrue(geoid.isChecked());
        geoid.performClick();
        assertFalse(sp.getBoolean("PGEOID", true));
        // A non-null value is planted in the static so the test can see the altitude-error change
        // clear it.
        RecordStorage.cachedValueV = 77;
        assertTrue(enter(titled(gps, R.string.sa_gps_erroralt_t), "45"));
        assertEquals("45", sp.getString("GKAAE", null));
        assertNull(RecordStorage.cachedValueV);

        // A change refused while recording: the geoid switch keeps its value and a toast says why.
        RecordStorage.getRunPrefs(gps).edit().putBoolean("p1", true).commit();
        // With p1 set in the run preferences the app counts as recording, so the click is refused
        // and both the stored false and the unchecked switch stay as they were.
        geoid.performClick();
        assertFalse(sp.getBoolean("PGEOID", true));
        assertFalse(geoid.isChecked());
        assertEquals(gps.getString(R.string.sa_t_cantlogging), ShadowToast.getTextOfLatestToast());
    }

    // H2: first-fix alarm block of page 1: vibration list, test button, ringtone picker, TTS check.
    @Test
    public void h2_alarmBlock() throws Exception {
        // Page 1 holds the first-fix alarm rows used below.
        final SettingAct act = open(1);
        ListPreference vib = (ListPreference) titled(act, R.string.sa_arm_vibmode_t);
        assertTrue(enter(vib, "2"));
        assertEquals("2", sp.getString("ALMVM5", null));

        final Preference test = titled(act, R.string.sa_arm_test_t1);
        // The armt file marks a running alarm test: it exists after the first click and is gone
        // after the second, so the row toggles the test on and off while its title swaps between
        // the two strings.
        final File armt = new File(AlarmReceiver.getArmDir(act), "armt");
        test.performClick();
        assertTrue(armt.exists());
        assertEquals(act.getString(R.string.sa_arm_test_t2), String.valueOf(test.getTitle()));
        final android.os.Vibrator vb = (android.os.Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration may start after the click returns, so the test waits until the vibrator
        // shadow records 100 ms before clicking again.
        idleUntil(() -> shadowOf(vb).getMilliseconds() == 100);
        test.performClick();
        assertFalse(armt.exists());
        assertEquals(act.getString(R.string.sa_arm_test_t1), String.valueOf(test.getTitle()));

        // The sound switch opens the ringtone picker; the pick is stored for channel 5.
        SwitchPreferenceCompat sound = (SwitchPreferenceCompat) titled(act, R.string.sa_arm_usesound_t);
        // The click does not turn the switch on by itself; it stays off until the picker returns a
        // tone.
        sound.performClick();
        assertFalse(sound.isChecked());
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Feeding the picker's result back stores the tone URI for alarm channel 5, enables that
        // alarm and checks the switch.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), RecordStorage.getAlarmSpeech(act, 5));
        assertTrue(sound.isChecked());
        assertTrue(RecordStorage.isAlarmEnabled(act, 5));

        // The speech switch turns on only once the TTS engine reports success.
        SwitchPreferenceCompat speech = (SwitchPreferenceCompat) titled(act, R.string.sa_arm_usespeech_t);
        // Clicking creates a TextToSpeech instance; the switch stays off until its init listener
        // reports SUCCESS, which the test fires by hand.
        speech.performClick();
        assertFalse(speech.isChecked());
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertTrue(speech.isChecked());
        assertTrue(sp.getBoolean("ALMUSC5", false));
        act.finish();
    }

    // H3: storage management: the SD flag picks the data folder; the primary switch takes it back.
    @Test
    public void h3_sdCardManage() {
        // With the SD cache flag set, the storage page's management row starts SdCardManageAct for
        // a result.
        sp.edit().putBoolean("PK_YAHOOCACHE_USE_SD", true).commit();
        SettingAct save = open(8);
        titled(save, R.string.sa_sdcardman_t).performClick();
        Intent it = shadowOf(save).getNextStartedActivityForResult().intent;
        assertEquals(SdCardManageAct.class.getName(), it.getComponent().getClassName());

        // An SD path plus the SDMAN_UES flag make getEvverexDirPath build the data folder under
        // the app's own directory on that volume: /storage/1A2B-3C4D becomes
        // /storage/1A2B-3C4D/Android/data/com.selrovio.evverex/files/evverex.
        sp.edit().putString("SDMAN_ESP", "/storage/1A2B-3C4D").putBoolean(SdCardManageAct.SDMAN_UES, true).commit();
        SdCardManageAct.cachedSdEvverexPath = null;
        assertEquals("/storage/1A2B-3C4D/Android/data/com.selrovio.evverex/files/evverex", SdCardManageAct.getEvverexDirPath(ctx));
        // The management screen is built with the same intent SettingAct sent.
        SdCardManageAct man = Robolectric.buildActivity(SdCardManageAct.class, it).setup().get();
        SdCardManageAct.SettingsFragment f = (SdCardManageAct.SettingsFragment) man.getSupportFragmentManager().findFragmentById(R.id.setting_main);
        SwitchPreferenceCompat primary = (SwitchPreferenceCompat) titled(f.getPreferenceScreen(), man.getString(R.string.scma_set1_t));
        SwitchPreferenceCompat sd = (SwitchPreferenceCompat) titled(f.getPreferenceScreen(), man.getString(R.string.scma_set2_t));
        // SD in use: the primary switch is off, and the SD switch is on and enabled, with a
        // summary ending in the SD path.
        assertFalse(primary.isChecked());
        assertTrue(sd.isChecked() && sd.isEnabled());
        assertTrue(String.valueOf(sd.getSummary()).endsWith("/storage/1A2B-3C4D"));
        // Turning primary on turns SD off, shows the after-change toast and sends the folder back
        // to getPrimaryEvverexDir.
        primary.performClick();
        assertTrue(primary.isChecked());
        assertFalse(sd.isChecked());
        assertEquals(man.getString(R.string.scma_t_afterset), ShadowToast.getTextOfLatestToast());
        assertEquals(SdCardManageAct.getPrimaryEvverexDir(), SdCardManageAct.getEvverexDirPath(ctx));
    }

    // H4: the SD copy screen shows both folders with SD in use, else says it is not needed.
    @Test
    public void h4_sdCopyKitkat() {
        // With no SD preference the screen opens a dialog whose message ends with the not-needed
        // text.
        SdCopyKitkatAct none = Robolectric.buildActivity(SdCopyKitkatAct.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().endsWith(none.getString(R.string.scka_notneed)));

        sp.edit().putString("SDMAN_ESP", "/storage/1A2B-3C4D").putBoolean(SdCardManageAct.SDMAN_UES, true).commit();
        // With SD in use, the text lists the old folder under the SD root and the new app-data
        // folder; OK opens the first copy confirmation and Cancel closes the screen.
        SdCopyKitkatAct act = Robolectric.buildActivity(SdCopyKitkatAct.class).setup().get();
        String shown = ((TextView) act.findViewById(R.id.txtSdCopyKitkatT)).getText().toString();
        assertTrue(shown.contains("/storage/1A2B-3C4D/com.selrovio/evverex"));
        assertTrue(shown.contains("/storage/1A2B-3C4D/Android/data/com.selrovio.evverex/files/evverex"));
        act.findViewById(R.id.btnSdCopyKitkatOk).performClick();
        assertEquals(act.getString(R.string.scka_copy1_dt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        act.findViewById(R.id.btnSdCopyKitkatCancel).performClick();
        assertTrue(act.isFinishing());
    }

    // H5: autosave dialog: no folder yet disables export; a picked folder enables it and OK stores.
    @Test
    public void h5_autosaveDialog() {
        SettingAct act = open(1);
        // With no export folder picked yet, the export box is disabled and the explanation
        // includes the folder error text.
        titled(act, R.string.sa_autosave_t).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox exp = d.findViewById(R.id.autosave_exp);
        assertFalse(exp.isEnabled());
        assertTrue(((TextView) d.findViewById(R.id.autosave_mes_exp2)).getText().toString().contains(act.getString(R.string.scma_set_err)));

        // The pick button asks for a document tree; returning one and draining the looper rebuilds
        // the dialog, so the dialog and its box are fetched again before use.
        d.findViewById(R.id.btnFolderPick).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        exp = d.findViewById(R.id.autosave_exp);
        assertTrue(exp.isEnabled());
        exp.setChecked(true);
        // OK stores the export flag as true and PAGCAL as false.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sp.getBoolean("PAEXPORT", false));
        assertFalse(sp.getBoolean("PAGCAL", true));
    }

    // H6: garbage delete lists stray files and deletes them; clear caches; route reset; refusals.
    @Test
    public void h6_garbageCachesReset() throws Exception {
        SettingAct act = open(3);
        // A stray file and a 0.dat file are put in the data folder; only the stray one may appear
        // in the list and be deleted.
        File dir = new File(SdCardManageAct.getEvverexDirPath(act));
        dir.mkdirs();
        File junk = new File(dir, "junk.tmp");
        File kept = new File(dir, "0.dat");
        junk.createNewFile();
        kept.createNewFile();
        // The scan does not finish within the click, so the test waits for its dialog.
        titled(act, R.string.sa_garbagedel_t).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("junk.tmp"));
        assertFalse(shadowOf(d).getMessage().toString().contains("0.dat"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !junk.exists());
        assertTrue(kept.exists());

        // Clear caches disables its row when done, and the wait ends on that.
        Preference clear = titled(act, R.string.sa_clearcache_t);
        clear.performClick();
        idleUntil(() -> !clear.isEnabled());

        // Route reset (page 14): OK deletes the route state files and disables the row.
        SettingAct route = open(14);
        File armr1 = new File(AlarmReceiver.getArmDir(route), "armr1");
        armr1.getParentFile().mkdirs();
        armr1.createNewFile();
        // The row is enabled by hand before clicking; OK in its dialog deletes armr1 and turns the
        // row off.
        Preference reset = titled(route, R.string.sa_arm_resetroute_t);
        reset.setEnabled(true);
        reset.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(armr1.exists());
        assertFalse(reset.isEnabled());

        // While recording, clearing caches is refused.
        RecordStorage.getRunPrefs(act).edit().putBoolean("p1", true).commit();
        // A fresh page-3 screen is opened after p1 is set, so the refusal comes from the recording
        // state and not from the earlier clear having disabled the row.
        SettingAct busy = open(3);
        Preference clear2 = titled(busy, R.string.sa_clearcache_t);
        clear2.performClick();
        assertTrue(clear2.isEnabled());
        assertEquals(busy.getString(R.string.sa_t_cantlogging), ShadowToast.getTextOfLatestToast());
    }

    // Rules behind the pages: the signal switch waits for the phone-state grant (request 103);
    // the Huawei entry shows the power instructions even after "never"; main menu 13 (MVNO) opens
    // the A-GPS update dialog, whose "no network" preset stores update code 1 and clears both flags.
    @Test
    public void rules_permissionHuaweiMvno() {
        SettingAct act = open(1);
        // The skip-sleep row starts disabled; clicking the signal switch asks for the phone-state
        // permission with request code 103, leaves the switch off and enables the skip row.
        SwitchPreferenceCompat signal = (SwitchPreferenceCompat) titled(act, R.string.sa_rec_signal_t);
        Preference skip = titled(act, R.string.sa_recsignal_skipsleep_t);
        assertFalse(skip.isEnabled());
        signal.performClick();
        assertFalse(signal.isChecked());
        assertEquals(103, shadowOf(act).getLastRequestedPermission().requestCode);
        assertTrue(skip.isEnabled());
        // Granting the permission and delivering the result for request 103 turns the switch on
        // and stores PSIGNAL.
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        act.onRequestPermissionsResult(103, new String[]{android.Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertTrue(signal.isChecked());
        assertTrue(sp.getBoolean("PSIGNAL", false));

        // A manufacturer override, a battery-optimization exemption and the system flag set to
        // true come before opening page 3; the entry's dialog must still open and name the app in
        // its battery text.
        org.robolectric.shadows.ShadowBuild.setManufacturer("HUAWEI");
        android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        app.evverex.ui.BackupUtils.saveSysFlag(ctx, true);
        SettingAct gps = open(3);
        titled(gps, R.string.su_hw80_dt).performClick();
        AlertDialog hw = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gps.getString(R.string.su_hw80_dt), shadowOf(hw).getTitle().toString());
        assertTrue(((TextView) hw.findViewById(R.id.txtH80batt)).getText().toString().contains(gps.getString(R.string.app_name)));

        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        shadowOf(main).clickMenuItem(13);
        AlertDialog agps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sa_agpsupdate_t), shadowOf(agps).getTitle().toString());
        agps.findViewById(R.id.btnAgpsNotAvailable).performClick();
        agps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", sp.getString("PK_AGPSUP", null));
        // getResumeState returns a pair, and both halves are checked as Booleans.
        assertFalse((Boolean) RecordStorage.getResumeState(main).first);
        assertFalse((Boolean) RecordStorage.getResumeState(main).second);

        // Battery alarm percentages (page 17): text among the numbers is refused with an error.
        SettingAct batt = open(17);
        // The percentages row checks the comma list before storing: text brings the error dialog
        // and 120 is refused as well, so reading with the default "30,20" shows nothing was
        // written; "40,10" is accepted and becomes the summary.
        EditTextPreference pct = (EditTextPreference) titled(batt, R.string.sa_arm_battpercents_t);
        assertFalse(enter(pct, "30,x"));
        assertEquals(batt.getString(R.string.sa_arm_batterror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(enter(pct, "30,120"));
        assertEquals("30,20", sp.getString("BATTAL_2", "30,20"));
        assertTrue(enter(pct, "40,10"));
        assertEquals("40,10", sp.getString("BATTAL_2", null));
        assertEquals("40,10", String.valueOf(pct.getSummary()));
    }
}
