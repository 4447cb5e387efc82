package com.selrovio.evverex_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import app.evverex.ui.GpsCache;
import app.evverex.ui.RecordStorage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content providers, JOBS J1-J2, opened as another app would through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest {
    Application ctx;

    @Before
    public void setUp() throws Exception {
        app.evverex.ui.RecordingTest.clearStatics(app.evverex.ui.GpsController.class, RecordStorage.class, GpsCache.class);
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(RecordProvider.class, "com.selrovio.evverex.rp");
        Robolectric.setupContentProvider(ChizroidLinkProvider.class, "com.selrovio.evverex.clink2");
    }

    String read(String uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** J1: status, snapshot1/2 and location, idle and while a track records (158 m over 59 s). */
    @Test
    public void j1PublicPathsIdleAndRecording() throws Exception {
        assertEquals("0", read("content://com.selrovio.evverex.rp/status"));
        assertEquals("0,0,0,0.0,0,0.0,0,0,-1,-1,-1\n", read("content://com.selrovio.evverex.rp/snapshot1"));
        assertEquals("", read("content://com.selrovio.evverex.rp/location"));

        long t0 = System.currentTimeMillis() - 600000;
        RecordStorage.appendPoint(ctx, 1.0F, 0.0F, -30000.0F, t0, 0, 0, 0, 0.0F, 0, false, 0);
        RecordStorage.appendPoint(ctx, 35.68F, 139.76F, 40F, t0 + 1000, 5, 6, 8, 0F, 90, false, 0);
        RecordStorage.appendPoint(ctx, 35.6801F, 139.7601F, 41F, t0 + 30000, 5, 6, 8, 0F, 90, false, 0);
        RecordStorage.appendPoint(ctx, 35.6811F, 139.7611F, 42F, t0 + 60000, 5, 6, 8, 0F, 90, false, 0);
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).putInt("p6", 158)
                .putInt("p4", 139761100).putInt("p5", 35681100).putInt("p11", 42).commit();
        assertEquals("2", read("content://com.selrovio.evverex.rp/status"));
        String[] snap = read("content://com.selrovio.evverex.rp/snapshot1").trim().split(",");
        assertEquals("1", snap[0]);
        assertEquals("158", snap[1]);
        assertEquals("59", snap[2]);
        assertEquals("0.0", snap[3]);
        assertEquals("42", snap[4]);
        String[] snap2 = read("content://com.selrovio.evverex.rp/snapshot2").trim().split(",");
        // snapshot2 adds the mean of the last three speeds, in km/h
        assertEquals(6.34f, Float.parseFloat(snap2[3]), 0.01f);
        // the position "139761100,35681100", RC4-enciphered for the map app, in hex
        String loc = read("content://com.selrovio.evverex.rp/location");
        assertTrue(loc, loc.matches("[0-9A-F]{36}"));
    }

    /**
     * J1/J2: a caller that is neither signed by the maker nor carries a fresh signed query gets an
     * empty answer from RecordProvider's control paths (nothing starts or stops) and nothing from
     * ChizroidLinkProvider.
     */
    @Test
    public void refusedCaller() throws Exception {
        ctx.getSharedPreferences("run", Context.MODE_PRIVATE).edit().putBoolean("p1", true).commit();
        assertEquals("", read("content://com.selrovio.evverex.rp/c2"));
        assertEquals("", read("content://com.selrovio.evverex.rp/c3_30"));
        assertTrue(RecordStorage.isRunFlag1Set(ctx));
        assertEquals(0, GpsCache.getPauseEndTime(ctx));
        assertNull(shadowOf(ctx).getNextStartedService());
        assertNull(ctx.getContentResolver().openInputStream(Uri.parse("content://com.selrovio.evverex.clink2/upload.tsv")));
    }
}
