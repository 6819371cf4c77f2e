/*
 * Robolectric tests for prayer times, the adhan alarm and staying awake. The first test checks
 * that switching city through Bridge changes the Dhuhr time, the qibla bearing and the next
 * prayer. The alarm test fixes the wall clock, has Adhan schedule an alarm, and fires it by hand
 * twice: once slightly late, when the adhan plays, and once five minutes late, when it stays
 * silent. Both times it must arm a later alarm. The last test drives SleepService's screen-off
 * receiver and looks for Adhan's wake lock. The @After step stops any playback so it can't carry
 * into the next test.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Instant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {

    @After public void stop() { Adhan.stop(); }

    /**
     * Turns "HH:mm" into minutes after midnight, so "12:05" gives 725; it expects a two-digit hour
     * with the colon at index 2.
     */
    private static int minutes(String hm) { return Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3)); }

    @Test public void chosenCityGivesItsOwnTimesAndQibla() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge b = new Bridge(a, null);
        b.setCity("riyadh");
        JSONObject riyadh = new JSONObject(b.prayerTimes());
        double qRiyadh = new JSONObject(b.adhan()).getDouble("qibla");
        b.setCity("jeddah");
        JSONObject jeddah = new JSONObject(b.prayerTimes());
        // Jeddah lies 7.5° west of Riyadh: noon comes about half an hour later.
        int lag = minutes(jeddah.getString("Dhuhr")) - minutes(riyadh.getString("Dhuhr"));
        assertTrue("lag " + lag, lag >= 25 && lag <= 35);
        // Qibla bearings in degrees, within 2° of the expected value for each city.
        assertEquals(244, qRiyadh, 2);
        assertEquals(101, new JSONObject(b.adhan()).getDouble("qibla"), 2);
        JSONObject next = new JSONObject(b.nextPrayer());
        assertTrue(next.getLong("t") > System.currentTimeMillis());
        // The next prayer's key must be one of the names in the chosen city's times.
        assertTrue(jeddah.has(next.getString("key")));
    }

    /**
     * Finds the scheduled alarm whose saved intent carries ACTION_ADHAN, or null when none is
     * armed.
     */
    private static ShadowAlarmManager.ScheduledAlarm armed(Context c) {
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (Adhan.ACTION_ADHAN.equals(shadowOf(s.operation).getSavedIntent().getAction())) return s;
        return null;
    }

    private static long due(ShadowAlarmManager.ScheduledAlarm s) {
        return shadowOf(s.operation).getSavedIntent().getLongExtra(Adhan.EXTRA_DUE, 0);
    }

    /** Fires the armed alarm as the system would and waits until the receiver has re-armed. */
    private static long fire(Context c, PendingIntent p, long due) throws Exception {
        p.send();
        // Up to 200 polls 25 ms apart, about 5 s. It returns only once an alarm due later than the
        // fired one appears, so the alarm that just fired is never taken for the re-arm.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager.ScheduledAlarm s = armed(c);
            if (s != null && due(s) > due) return due(s);
            Thread.sleep(25);
        }
        throw new AssertionError("not re-armed");
    }

    /** The app's own clock reads are instrumented here, so the test sets the time of day. */
    @Config(instrumentedPackages = "com.ralvolix.rattib")
    @Test public void alarmPlaysOnTimeAndReArms() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Every media file reports a 60 s length, so the adhan player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-06-15T00:00:00Z").toEpochMilli());
        Adhan.scheduleBlocking(c, System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm s = armed(c);
        long due = due(s);
        assertFalse(Adhan.prayerAt(c, due).isEmpty());
        // Fired 30 s after it was due: the test still expects the adhan to play.
        SystemClock.setCurrentTimeMillis(due + 30_000);
        long next = fire(c, s.operation, due);
        assertTrue(Adhan.playing());
        // The re-armed alarm must lie past the late window of the prayer that just fired.
        assertTrue(next > due + Adhan.LATE_MS);
        Adhan.stop();

        // Five minutes late: no adhan, but the next one is still armed.
        s = armed(c);
        SystemClock.setCurrentTimeMillis(next + 5 * 60_000L);
        assertTrue(fire(c, s.operation, next) > next);
        assertFalse(Adhan.playing());
    }

    /** The accessibility service hears the screen go off and holds the TV awake until the next prayer. */
    @Test public void screenOffHoldsAwakeForTheNextPrayer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ServiceController<SleepService> sc = Robolectric.buildService(SleepService.class).create();
        // Called directly, which registers the receiver for screen on and off.
        sc.get().onServiceConnected();
        try {
            // Marks the screen as off so the PowerManager state matches the broadcast.
            shadowOf(c.getSystemService(PowerManager.class)).setIsInteractive(false);
            c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
            assertTrue(w != null && w.isHeld());
            assertEquals("rattib:adhan-wait", shadowOf(w).getTag());
        } finally { sc.destroy(); }
    }
}
