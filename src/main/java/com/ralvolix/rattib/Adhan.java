/*
 * Computes the five daily prayer times on the device from the current city's coordinates and
 * method, caches them a month at a time, and uses them to arm alarms and play the adhan recording.
 * Settings live in the private "adhan" preferences and are read through small accessors that fall
 * back to defaults. month builds a JSON array of days; next, nextNamed, prayerAt and today parse
 * its "dd-MM-yyyy" date plus "HH:mm" time in the city's zone. Playback keeps one MediaPlayer and
 * one cleanup callback in static fields guarded by the class lock; stop, ended for the current
 * player, and a failed play clear both and run the cleanup, which restores volume, focus, wake
 * lock and paused media.
 */
package com.ralvolix.rattib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.icu.util.IslamicCalendar;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerAdjustments;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The call to prayer. Prayer times are computed on the device from the
 * city's coordinates; the audio is the chosen recording.
 */
final class Adhan {

    /** Two minutes: the tolerance around a prayer time. */
    static final long LATE_MS = 120_000;
    /** Extra carrying the scheduled time of an alarm. */
    static final String EXTRA_DUE = "due";

    /**
     * Actions of the broadcasts sent to AdhanReceiver; pending uses each action's hashCode as the
     * request code, so each action has one PendingIntent slot and re-arming replaces it.
     */
    static final String ACTION_ADHAN = "com.ralvolix.rattib.ADHAN";
    static final String ACTION_RETRY = "com.ralvolix.rattib.RETRY";
    /** Hourly re-arm of the next alarm. */
    static final String ACTION_WATCHDOG = "com.ralvolix.rattib.WATCHDOG";
    /**
     * Order of the five keys in each day's timings, in the p_ and t_ preference names, and in
     * every search loop; on equal times the earlier key wins because only a strictly earlier time
     * replaces the best one.
     */
    private static final String[] KEYS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    /**
     * The player now sounding, or null; set by play before prepare so stop, ended and the failure
     * path can recognise it.
     */
    private static MediaPlayer current;
    /**
     * Cleanup built by play for the current playback; it is taken and nulled under the lock before
     * running, so it runs at most once per play.
     */
    private static Runnable finish;

    private Adhan() {}

    /** On by default. */
    static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", true); }
    /** Stay awake for the adhan while the screen is off. On by default. */
    static boolean wakeWhenOff(Context c) { return prefs(c).getBoolean("wake", true); }

    /**
     * Holds a partial wake lock until the next prayer when the screen is off
     * and that prayer is at most 14 hours away.
     */
    static void waitAwake(Context c) {
        // Needs API 28 or later, and returns early when the adhan or the wake option is off.
        if (!enabled(c) || !wakeWhenOff(c) || Build.VERSION.SDK_INT < 28) return;
        long now = System.currentTimeMillis(), t;
        // Any failure computing the next time just skips the waiting lock.
        try { t = next(c, now); } catch (Exception e) { return; }
        // -1 means no enabled prayer this month or next; prayers more than 14 hours (50,400,000
        // ms) away get no lock, so at 22:00 with Fajr at 04:30 the lock covers 6.5 hours.
        if (t < 0 || t - now > 14 * 3_600_000L) return;
        hold(c, t - now);
    }

    /**
     * The single waiting lock; replaced by each hold and dropped by releaseWait.
     */
    private static PowerManager.WakeLock waitLock;

    private static synchronized void hold(Context c, long ms) {
        // Takes nothing while the screen is interactive.
        if (((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive()) return;
        // Frees any earlier waiting lock first so only one is held.
        releaseWait();
        long end = System.currentTimeMillis() + ms;
        long wallStart = System.currentTimeMillis();
        waitLock = ((PowerManager) c.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rattib:adhan-wait");
        waitLock.setReferenceCounted(false);
        // The timeout is the wait plus five minutes, so a 390-minute wait holds at most 395 and
        // the lock ends by itself even if releaseWait is never called; not being reference
        // counted, one release frees it.
        waitLock.acquire(300_000L + (end - wallStart));
        Log.i("rattib", "adhan wait awake " + (end - wallStart) / 60000 + " min");
    }

    static synchronized void releaseWait() {
        // Does nothing beyond clearing the field when no lock is held.
        if (waitLock != null && waitLock.isHeld()) waitLock.release();
        waitLock = null;
    }

    /**
     * Stored under "inapp"; on unless set to false.
     */
    static boolean inAppSaver(Context c) { return prefs(c).getBoolean("inapp", true); }

    /**
     * Each setter writes with apply, so a following read sees the new value from memory while the
     * disk write may still be pending.
     */
    static void set(Context c, String k, boolean v) { prefs(c).edit().putBoolean(k, v).apply(); }
    static void set(Context c, String k, String v)  { prefs(c).edit().putString(k, v).apply(); }
    static void set(Context c, String k, int v)     { prefs(c).edit().putInt(k, v).apply(); }

    /** The muezzin's voice; "beautiful" when the chosen one is retired or not
     *  available on the device. */
    static String voice(Context c) {
        // Read through str, so a value stored under another type still comes back as text.
        String s = str(c, "voice", "beautiful");
        // These two stored values are mapped to the default before any file lookup.
        if ("fakhri".equals(s) || "mecca".equals(s)) return "beautiful";
        // Kept only if the voice is bundled or has a takbir or full file; otherwise the default is
        // returned.
        return Voices.bundled(c, s) || Voices.path(c, s, "takbir") != null
                || Voices.path(c, s, "full") != null ? s : "beautiful";
    }
    /** takbir · full — which recording is played. */
    static String mode(Context c) { return str(c, "mode", "takbir"); }
    /** The Fajr has its own muezzin. Empty means the chosen voice is used. */
    static String fajrVoice(Context c) { return str(c, "fajrVoice", ""); }

    /**
     * Percent, default 90; play clamps it to 0.1..1.0 as the player gain.
     */
    static int volume(Context c) { return prefs(c).getInt("volume", 90); }
    /** Pause other media while the adhan plays. On by default. */
    static boolean pauseVideo(Context c) { return prefs(c).getBoolean("pause", true); }

    /** Which of the five times actually rings. */
    static boolean prayerOn(Context c, String k) { return prefs(c).getBoolean("p_" + k, true); }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("adhan", Context.MODE_PRIVATE); }

    /** Records whether the last attempt to wake the device succeeded. */
    static void woke(Context c, boolean ok) { prefs(c).edit().putString("woke", ok ? "ok" : "fail").apply(); }
    /**
     * Empty string until woke has been called.
     */
    static String lastWake(Context c) { return prefs(c).getString("woke", ""); }

    /** A per-prayer correction in minutes, -30..+30. */
    static int tune(Context c, String k) {
        // Reads the raw map value so both an Integer and numeric text work: a stored "45" parses
        // to 45 and is clamped to 30, while unparsable text yields 0.
        Object v = prefs(c).getAll().get("t_" + k);
        try {
            int m = v instanceof Integer ? (Integer) v : v == null ? 0 : Integer.parseInt(String.valueOf(v));
            return Math.max(-30, Math.min(30, m));
        } catch (Exception e) { return 0; }
    }

    /**
     * Returns the default only when the key is absent; any stored value, whatever its type, is
     * turned into text.
     */
    private static String str(Context c, String k, String def) {
        Object v = prefs(c).getAll().get(k);
        return v == null ? def : String.valueOf(v);
    }

    /**
     * In-memory month cache keyed by city id, year, month and the five corrections.
     */
    private static final Map<String, JSONArray> MONTHS = new HashMap<>();

    /** One month of prayer times, cached per city, month and corrections. */
    private static synchronized JSONArray month(Context c, int y, int m) throws Exception {
        Cities.City city = Cities.current(c);
        int fA = tune(c, "Fajr"), dA = tune(c, "Dhuhr"), aA = tune(c, "Asr"),
            mA = tune(c, "Maghrib"), iA = tune(c, "Isha");
        // For example id 3, month 3 and Fajr -2 give "3_<year>_3_-2.0.0.0.0", so changing any
        // correction or city computes a fresh month.
        String key = city.id + "_" + y + "_" + m + "_" + fA + "." + dA + "." + aA + "." + mA + "." + iA;
        JSONArray a = MONTHS.get(key);
        if (a != null) return a;
        // Runs on the first miss after the process starts and on the first miss after each cache
        // clear below, removing every stored key with the m_ prefix.
        if (MONTHS.isEmpty()) {
            // Drop stored month entries once, while the in-memory cache is empty.
            SharedPreferences.Editor e = prefs(c).edit();
            for (String old : prefs(c).getAll().keySet()) if (old.startsWith("m_")) e.remove(old);
            e.apply();
        }

        // The city's zone drives both the month length and formatting, so times are wall-clock
        // times in that city rather than on the device.
        TimeZone zone = TimeZone.getTimeZone(city.tz);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        hm.setTimeZone(zone);

        Coordinates coords = new Coordinates(city.lat, city.lon);
        Calendar cal = Calendar.getInstance(zone);
        // Noon on the first keeps the date away from midnight; getActualMaximum then gives 28 to
        // 31.
        cal.clear(); cal.set(y, m - 1, 1, 12, 0);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        JSONArray out = new JSONArray();
        for (int d = 1; d <= days; d++) {
            // Checked per day because the Ramadan flag changes the Isha interval for one method in
            // params.
            boolean ramadan = isRamadan(y, m, d, zone);
            CalculationParameters p = params(city.method, ramadan);
            // User corrections in minutes go into adjustments, separate from the methodAdjustments
            // that params sets.
            p.adjustments.fajr = fA; p.adjustments.dhuhr = dA; p.adjustments.asr = aA;
            p.adjustments.maghrib = mA; p.adjustments.isha = iA;
            // DateComponents takes the 1-based month, matching m.
            PrayerTimes t = new PrayerTimes(coords, new DateComponents(y, m, d), p);

            JSONObject timings = new JSONObject()
                    .put("Fajr", hm.format(t.fajr)).put("Dhuhr", hm.format(t.dhuhr))
                    .put("Asr", hm.format(t.asr)).put("Maghrib", hm.format(t.maghrib))
                    .put("Isha", hm.format(t.isha));
            // Each day is stored as {date:{gregorian:{date:"dd-MM-yyyy"}}, timings:{five
            // keys:"HH:mm"}}, the shape the readers below parse; day 5 of month 3 becomes "05-03-"
            // plus the four-digit year.
            out.put(new JSONObject()
                    .put("date", new JSONObject().put("gregorian",
                            new JSONObject().put("date", String.format(Locale.ENGLISH, "%02d-%02d-%04d", d, m, y))))
                    .put("timings", timings));
        }
        // Clearing happens before the insert, so the cache holds at most seven months.
        if (MONTHS.size() > 6) MONTHS.clear();
        MONTHS.put(key, out);
        return out;
    }

    /** Calculation parameters for a city's method id, Shafi'i Asr, with a
     *  fixed Asr offset. */
    private static CalculationParameters params(int method, boolean ramadan) {
        CalculationParameters p;
        switch (method) {
            // Custom rule: Fajr at 19.5 degrees, Isha a fixed 90 minutes after Maghrib.
            case 8:  p = new CalculationParameters(19.5, 90); break;
            case 9:  p = CalculationMethod.KUWAIT.getParameters(); break;
            case 10: p = CalculationMethod.QATAR.getParameters(); break;
            // Same rule at 18.5 degrees, with Isha 120 minutes after Maghrib on Ramadan days.
            case 4:  p = new CalculationParameters(18.5, ramadan ? 120 : 90); break;
            // Any other id, including unknown ones, uses this method.
            default: p = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
        }
        p.madhab = Madhab.SHAFI;
        // The fourth slot is Asr: one extra minute, two for id 9.
        p.methodAdjustments = new PrayerAdjustments(0, 0, 0, method == 9 ? 2 : 1, 0, 0);
        return p;
    }

    private static boolean isRamadan(int y, int m, int d, TimeZone zone) {
        try {
            // Uses the Umm al-Qura tables at noon of the day in the city's zone; any Throwable,
            // including a missing class on old devices, counts the day as not Ramadan.
            IslamicCalendar ic = new IslamicCalendar(android.icu.util.TimeZone.getTimeZone(zone.getID()));
            ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
            Calendar g = Calendar.getInstance(zone); g.clear(); g.set(y, m - 1, d, 12, 0);
            ic.setTimeInMillis(g.getTimeInMillis());
            // Months are zero-based: 8 is Ramadan.
            return ic.get(IslamicCalendar.MONTH) == 8;
        } catch (Throwable t) { return false; }
    }

    /** Epoch of the next enabled prayer's adhan, or -1. */
    static long next(Context c, long now) throws Exception {
        SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
        TimeZone zone = TimeZone.getTimeZone(Cities.current(c).tz);
        parser.setTimeZone(zone);
        Calendar month = Calendar.getInstance(zone); month.setTimeInMillis(now);
        long best = -1;
        for (int i = 0; i < 2 && best < 0; i++) {
            // Day 1 is set before adding the month so the probe always names a month start.
            Calendar probe = (Calendar) month.clone(); probe.set(Calendar.DAY_OF_MONTH, 1);
            probe.add(Calendar.MONTH, i);
            JSONArray days = month(c, probe.get(Calendar.YEAR), probe.get(Calendar.MONTH) + 1);
            for (int di = 0; di < days.length(); di++) {
                JSONObject day = days.getJSONObject(di);
                String date = day.getJSONObject("date").getJSONObject("gregorian").getString("date");
                JSONObject timings = day.getJSONObject("timings");
                for (String k : KEYS) {
                    if (!prayerOn(c, k)) continue;
                    // split keeps only the first word, so a time followed by a space and a suffix
                    // still parses.
                    String hm = timings.getString(k).split(" ")[0];
                    long when = parser.parse(date + " " + hm).getTime();
                    // Strictly later: a prayer falling exactly at now is skipped.
                    if (when > now && (best < 0 || when < best)) best = when;
                }
            }
        }
        return best;
    }

    /** The next prayer of any of the five, as {name, epoch}, or null. */
    static Object[] nextNamed(Context c) throws Exception {
        // Same two-month scan as next, but ignores the per-prayer switches and always uses the
        // current time; name and best change together, so name stays null only when no time lies
        // ahead.
        SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
        TimeZone zone = TimeZone.getTimeZone(Cities.current(c).tz);
        parser.setTimeZone(zone);
        Calendar month = Calendar.getInstance(zone);
        long now = System.currentTimeMillis(), best = -1;
        String name = null;
        for (int i = 0; i < 2 && name == null; i++) {
            Calendar probe = (Calendar) month.clone(); probe.set(Calendar.DAY_OF_MONTH, 1);
            probe.add(Calendar.MONTH, i);
            JSONArray days = month(c, probe.get(Calendar.YEAR), probe.get(Calendar.MONTH) + 1);
            for (int di = 0; di < days.length(); di++) {
                JSONObject day = days.getJSONObject(di);
                String date = day.getJSONObject("date").getJSONObject("gregorian").getString("date");
                JSONObject timings = day.getJSONObject("timings");
                for (String k : KEYS) {
                    long when = parser.parse(date + " " + timings.getString(k).split(" ")[0]).getTime();
                    if (when > now && (best < 0 || when < best)) { best = when; name = k; }
                }
            }
        }
        // best is boxed as a Long in the pair.
        return name == null ? null : new Object[]{ name, best };
    }

    static JSONObject today(Context c) throws Exception {
        // Today's five times as "HH:mm" in the city's zone, found at index day-of-month minus one
        // in the month array.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(Cities.current(c).tz));
        JSONArray days = month(c, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        JSONObject t = days.getJSONObject(now.get(Calendar.DAY_OF_MONTH) - 1).getJSONObject("timings");
        JSONObject out = new JSONObject();
        for (String k : KEYS) out.put(k, t.getString(k).split(" ")[0]);
        if (t.has("Sunrise")) out.put("Sunrise", t.getString("Sunrise").split(" ")[0]);
        return out;
    }

    // --- scheduler --------------------------------------------------------

    /**
     * Arms the next adhan alarm and the hourly watchdog, or cancels every
     * alarm when the adhan or all prayers are off. Runs on the calling thread.
     */
    static void scheduleBlocking(Context ctx, long after) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        boolean any = false;
        // True if at least one of the five is switched on.
        for (String k : KEYS) any |= prayerOn(ctx, k);
        if (!enabled(ctx) || !any) {
            // pending rebuilds matching intents, so cancel finds each armed alarm by class, action
            // and request code.
            am.cancel(pending(ctx, ACTION_ADHAN));
            am.cancel(pending(ctx, ACTION_WATCHDOG));
            am.cancel(pending(ctx, ACTION_RETRY));
            return;
        }
        try {
            long next = next(ctx, after);
            // Treated as a failure so the retry path below is armed.
            if (next < 0) throw new IllegalStateException("no time");
            // The due time rides in the intent; FLAG_UPDATE_CURRENT replaces the extra in the
            // existing slot.
            PendingIntent fire = pending(ctx, ACTION_ADHAN, next);
            try {
                // An alarm-clock alarm is exact and fires during idle; if it throws
                // SecurityException, an inexact idle-allowed alarm takes its place and a note is
                // passed to Diag.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(next, fire), fire);
            } catch (SecurityException se) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, fire);
                Diag.note(ctx, "الأذان", "exact alarm denied: using inexact");
            }
            long hour = 3_600_000L;
            // Inexact, so the system may batch it; each call replaces the previous repeating alarm
            // in the same slot, first firing one hour from now.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + hour, hour,
                    pending(ctx, ACTION_WATCHDOG));
        } catch (Exception e) {
            Log.w("rattib", "schedule failed", e);
            // On any failure, a retry fires ten minutes later on the elapsed-time clock, so
            // changing the wall clock does not move it.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 10 * 60_000L, pending(ctx, ACTION_RETRY));
        }
    }

    /** Runs {@link #scheduleBlocking} off the caller's thread. */
    static void scheduleAsync(Context ctx) {
        // A new thread per call; the application context is passed so no activity is kept alive by
        // the thread.
        new Thread(new Runnable() {
            @Override public void run() {
                scheduleBlocking(ctx.getApplicationContext(), System.currentTimeMillis());
            }
        }).start();
    }

    /** The prayer whose time lies within two minutes of {@code ms}, or "". */
    static String prayerAt(Context c, long ms) {
        // Searches only the month containing ms and returns the first key within LATE_MS: 90 s
        // after a 12:10 Dhuhr gives "Dhuhr", 150 s after gives ""; any error also yields "".
        try {
            SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
            TimeZone zone = TimeZone.getTimeZone(Cities.current(c).tz);
            parser.setTimeZone(zone);
            Calendar cal = Calendar.getInstance(zone); cal.setTimeInMillis(ms);
            JSONArray days = month(c, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
            for (int di = 0; di < days.length(); di++) {
                JSONObject day = days.getJSONObject(di);
                String date = day.getJSONObject("date").getJSONObject("gregorian").getString("date");
                JSONObject timings = day.getJSONObject("timings");
                for (String k : KEYS) {
                    long t = parser.parse(date + " " + timings.getString(k).split(" ")[0]).getTime();
                    if (Math.abs(t - ms) < LATE_MS) return k;
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Without a due time the intent still matches the armed one, since extras are not part of
     * intent matching, so it serves for cancel.
     */
    private static PendingIntent pending(Context ctx, String action) { return pending(ctx, action, 0); }
    private static PendingIntent pending(Context ctx, String action, long due) {
        Intent i = new Intent(ctx, AdhanReceiver.class).setAction(action);
        // Carries the time the alarm was scheduled for.
        if (due > 0) i.putExtra(EXTRA_DUE, due);
        // FLAG_IMMUTABLE is required from API 31 onward.
        return PendingIntent.getBroadcast(ctx, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // --- playback ---------------------------------------------------------

    static synchronized boolean playing() { return current != null; }

    static synchronized void stop() {
        // Clears the field before stopping, so a listener call for the old player finds it no
        // longer current and does nothing more.
        MediaPlayer mp = current; current = null;
        if (mp != null) { try { mp.stop(); } catch (Exception ignored) {} try { mp.release(); } catch (Exception ignored) {} }
        Runnable f = finish; finish = null; if (f != null) f.run();
    }

    private static synchronized void ended(MediaPlayer done) {
        // Called from the completion and error listeners; the finished player is always released,
        // but state is cleared and cleanup run only if it is still current, so an old player
        // cannot end a newer playback.
        try { done.release(); } catch (Exception ignored) {}
        if (current != done) return;
        current = null;
        Runnable f = finish; finish = null; if (f != null) f.run();
    }

    /**
     * Play the adhan: the user's file for the chosen voice and mode, else a
     * bundled recording.
     *
     * @param onFinish run when the sound ends or playback fails.
     * @return the clip length in ms, or -1 if nothing could be played.
     */
    static int play(Context ctx, Runnable onFinish) { return play(ctx, voice(ctx), mode(ctx), false, onFinish); }
    /**
     * Uses the saved voice and mode; fajr selects the Fajr recordings for the full call.
     */
    static int play(Context ctx, boolean fajr, Runnable onFinish) { return play(ctx, voice(ctx), mode(ctx), fajr, onFinish); }
    /** Plays the given voice and mode. */
    static int play(Context ctx, String voice, String mode, Runnable onFinish) { return play(ctx, voice, mode, false, onFinish); }

    /** For the full call at Fajr, the Fajr muezzin's recording is preferred,
     *  then the chosen voice's Fajr recording. */
    static synchronized int play(Context ctx, String voice, String mode, boolean fajr, Runnable onFinish) {
        // Ends any playback first, running its cleanup, before a new cleanup is installed.
        stop();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Remembers whether music was playing so only that is resumed later.
        boolean media = pauseVideo(ctx) && am.isMusicActive();
        // Pause other media while the adhan plays.
        if (pauseVideo(ctx)) {
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        }

        // Volume 90 gives 0.9; values under 10 become 0.1 and over 100 become 1.
        final float vol = Math.max(0.1f, Math.min(1f, volume(ctx) / 100f));

        // Take audio focus, and raise a muted or very low media volume to at
        // least half for the duration of the call.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // Transient exclusive focus; the returned handle is kept to abandon the same request
        // later.
        Object focus = requestFocus(am, attrs);
        final int oldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        boolean oldMuted = am.isStreamMute(AudioManager.STREAM_MUSIC);
        // With a maximum of 15 the threshold is round(4.5)=5, so volume 3 is raised to
        // round(7.5)=8 and set back to 3 by the cleanup.
        final boolean raised = oldMuted || oldVolume < Math.round(maxVolume * 0.3f);
        if (raised) {
            try {
                if (oldMuted) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                int temp = Math.max(oldVolume, Math.round(maxVolume * 0.5f));
                am.setStreamVolume(AudioManager.STREAM_MUSIC, temp, 0);
            } catch (Exception ignored) {}
        }
        // A lock separate from the waiting one, acquired only once the clip length is known.
        PowerManager.WakeLock lock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rattib:adhan-play");
        lock.setReferenceCounted(false);
        // Captures the old volume, mute state, focus handle and lock, so it must be built before
        // playback starts.
        finish = () -> {

            if (raised) try {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
                if (oldMuted) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } catch (Exception ignored) {}
            abandonFocus(am, focus);
            if (lock.isHeld()) lock.release();
            // Resume only media that was playing before.
            if (media) new Handler(Looper.getMainLooper()).postDelayed(() -> {
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
            }, 400);
            onFinish.run();
        };

        try {
            // Fajr recordings apply only to the full call; a takbir at Fajr uses the ordinary mode
            // file.
            boolean fajrCall = fajr && "full".equals(mode);
            String fv = fajrCall ? fajrVoice(ctx) : "";
            String userFile = fv.isEmpty() ? null : Voices.path(ctx, fv, "fajr");
            // Otherwise the chosen voice's Fajr file for a Fajr call, or its file for the mode.
            if (userFile == null) userFile = Voices.path(ctx, voice, fajrCall ? "fajr" : mode);
            MediaPlayer mp = new MediaPlayer();
            // Set before prepare so the failure path below can find and release it.
            current = mp;
            mp.setAudioAttributes(attrs);
            mp.setVolume(vol, vol);
            if (userFile != null) {
                mp.setDataSource(userFile);
            } else {
                // Bundled fallbacks: this voice and mode, the default voice in
                // this mode, then takbir.
                AssetFileDescriptor afd;
                // Each missing asset throws and moves to the next candidate; if the last is
                // missing too, the exception reaches the outer catch and play returns -1.
                try { afd = ctx.getAssets().openFd("adhan/" + voice + "_" + mode + ".mp3"); }
                catch (Exception e) {
                    try { afd = ctx.getAssets().openFd("adhan/beautiful_" + mode + ".mp3"); }
                    catch (Exception e2) {
                        try { afd = ctx.getAssets().openFd("adhan/beautiful_takbir.mp3"); }
                        catch (Exception e3) { afd = ctx.getAssets().openFd("takbir.mp3"); }
                    }
                }
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            }
            mp.setOnCompletionListener(Adhan::ended);
            // Returning true marks the error handled, so the completion listener is not also
            // called.
            mp.setOnErrorListener((m, w, x) -> { ended(m); return true; });
            // prepare is synchronous and blocks while the class lock is held.
            mp.prepare();
            int dur = mp.getDuration();
            // Held for the clip plus ten seconds, at least 15 seconds.
            lock.acquire(Math.max(15_000, dur + 10_000));
            mp.start();
            return dur;
        } catch (Exception e) {
            // Same cleanup as stop without mp.stop, since the player never started; the cleanup
            // also calls onFinish.
            MediaPlayer mp = current; current = null;
            if (mp != null) try { mp.release(); } catch (Exception ignored) {}
            Runnable f = finish; finish = null; if (f != null) f.run();
            return -1;
        }
    }

    /**
     * Returns the focus handle: an AudioFocusRequest on API 26 and later, the listener below that,
     * or null if the request threw.
     */
    private static Object requestFocus(AudioManager am, AudioAttributes attrs) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(attrs).setOnAudioFocusChangeListener(x -> {}).build();
                am.requestAudioFocus(req); return req;
            }
            AudioManager.OnAudioFocusChangeListener l = x -> {};
            am.requestAudioFocus(l, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            return l;
        } catch (Throwable t) { return null; }
    }

    private static void abandonFocus(AudioManager am, Object focus) {
        try {
            // Matches the handle type from requestFocus; null or unknown handles are ignored.
            if (Build.VERSION.SDK_INT >= 26 && focus instanceof AudioFocusRequest) {
                am.abandonAudioFocusRequest((AudioFocusRequest) focus);
            } else if (focus instanceof AudioManager.OnAudioFocusChangeListener) {
                am.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) focus);
            }
        } catch (Throwable ignored) {}
    }

}
