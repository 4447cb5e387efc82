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
    Context ctx;
    SharedPreferences sp;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    static SettingAct open(int page) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SettingAct.class);
        if (page >= 0) it.putExtra("p0", page);
        return Robolectric.buildActivity(SettingAct.class, it).setup().get();
    }

    static SettingAct.SettingFragment frag(SettingAct act) {
        return (SettingAct.SettingFragment) act.getSupportFragmentManager().findFragmentById(R.id.setting_main);
    }

    /** The row (not a category) titled with the string res, searched through the whole screen. */
    static Preference titled(PreferenceGroup g, String title) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (!(p instanceof PreferenceGroup) && title.contentEquals(String.valueOf(p.getTitle()))) return p;
            if (p instanceof PreferenceGroup) {
                Preference q = titled((PreferenceGroup) p, title);
                if (q != null) return q;
            }
        }
        return null;
    }

    static Preference titled(SettingAct act, int res) {
        return titled(frag(act).getPreferenceScreen(), act.getString(res));
    }

    /** Sets a list or text preference as its dialog does: the change listener first, then the value. */
    static boolean enter(Preference p, String v) {
        if (!p.callChangeListener(v)) return false;
        if (p instanceof ListPreference) ((ListPreference) p).setValue(v);
        else ((EditTextPreference) p).setText(v);
        return true;
    }

    static int startedPage(Activity act) {
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(SettingAct.class.getName(), it.getComponent().getClassName());
        return it.getIntExtra("p0", -1);
    }

    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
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
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        shadowOf(main).clickMenuItem(1);
        Intent fromMain = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingAct.class.getName(), fromMain.getComponent().getClassName());

        Class<?>[] targets = {KukanSettingAct.class, CalendarSettingAct.class, ChartSettingAct.class};
        for (int page = 0; page <= 17; page++) {
            if (page == 5) continue;
            SettingAct act = open(page);
            int fw = page == 6 ? 0 : page == 11 ? 1 : page == 12 ? 2 : -1;
            if (fw >= 0) {
                assertTrue("page " + page, act.isFinishing());
                assertEquals(targets[fw].getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
                continue;
            }
            assertNotNull("page " + page, frag(act).getPreferenceScreen());
            assertTrue("page " + page, frag(act).getPreferenceScreen().getPreferenceCount() >= 2);
        }

        // Main screen rows: the sa_cat_etc row opens page 3, the save row page 8.
        SettingAct top = open(-1);
        titled(top, R.string.sa_cat_etc).performClick();
        assertEquals(3, startedPage(top));
        titled(top, R.string.sa_cat_save).performClick();
        assertEquals(8, startedPage(top));

        // A list: notification contents stores its code, shows its label and drops the cache.
        ListPreference notif = (ListPreference) titled(top, R.string.sa_notificontents_t);
        String[] labels = top.getResources().getStringArray(R.array.widgettype);
        String code = String.valueOf(WidgetSettingAct.typeOrder[3]);
        assertTrue(enter(notif, code));
        assertEquals(code, sp.getString("PNCONT", null));
        assertEquals(top.getString(R.string.sa_notificontents_s, labels[3]), String.valueOf(notif.getSummary()));
        assertEquals(WidgetSettingAct.typeOrder[3], RecordStorage.getPageCount(top));

        // Page 3: a switch and a number store; the altitude-error number drops its cached read.
        SettingAct gps = open(3);
        SwitchPreferenceCompat geoid = (SwitchPreferenceCompat) titled(gps, R.string.sa_geoidadj_t);
        assertTrue(geoid.isChecked());
        geoid.performClick();
        assertFalse(sp.getBoolean("PGEOID", true));
        RecordStorage.cachedValueV = 77;
        assertTrue(enter(titled(gps, R.string.sa_gps_erroralt_t), "45"));
        assertEquals("45", sp.getString("GKAAE", null));
        assertNull(RecordStorage.cachedValueV);

        // A change refused while recording: the geoid switch keeps its value and a toast says why.
        RecordStorage.getRunPrefs(gps).edit().putBoolean("p1", true).commit();
        geoid.performClick();
        assertFalse(sp.getBoolean("PGEOID", true));
        assertFalse(geoid.isChecked());
        assertEquals(gps.getString(R.string.sa_t_cantlogging), ShadowToast.getTextOfLatestToast());
    }
}
