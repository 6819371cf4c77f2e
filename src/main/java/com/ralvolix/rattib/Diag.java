package com.ralvolix.rattib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stability reports: what crashed, and the shape of the device. Entries are
 * kept bounded (8 newest, each capped) and are only sent with the reports
 * consent.
 */
final class Diag {
    private Diag() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("diag", Context.MODE_PRIVATE);
    }

    private static volatile boolean installed;

    /** Once per process: hook the crash handler. Chains to the previous
     *  handler so normal crash behavior still happens. */
    static void install(Context c) {
        // Only the first call installs. The application context is captured so the handler keeps
        // no Activity alive.
        if (installed) return;
        installed = true;
        Context app = c.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Each step is guarded separately, so a failure in logging or Rescue still lets the
        // previous handler run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try { note(app, "انهيار", e, true); } catch (Throwable ignored) {}
            try { Rescue.crashed(app); } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    static void note(Context c, String where, Throwable e) { note(c, where, e, false); }

    /** A non-crash problem. */
    static void note(Context c, String where, String msg) {
        // A null msg is logged as empty text after the colon.
        add(c, where + ": " + (msg != null ? msg : ""), false);
    }

    private static void note(Context c, String where, Throwable e, boolean crash) {
        StringBuilder s = new StringBuilder(where).append(": ").append(e.getClass().getSimpleName());
        if (e.getMessage() != null) s.append(" ").append(e.getMessage());
        // Keep it code-only: the first few frames of OUR package
        // are what tells us the module; framework frames only add noise.
        StackTraceElement[] st = e.getStackTrace();
        // Keeps at most 4 frames from classes under com.ralvolix and strips this package's
        // prefix, e.g. "انهيار: IllegalStateException boom ← Cloud.check:120".
        int kept = 0;
        for (int i = 0; i < st.length && kept < 4; i++) {
            if (st[i].getClassName().startsWith("com.ralvolix")) {
                s.append(" \u2190 ").append(st[i].getClassName().replace("com.ralvolix.rattib.", ""))
                 .append(".").append(st[i].getMethodName()).append(":").append(st[i].getLineNumber());
                kept++;
            }
        }
        add(c, s.toString(), crash);
    }

    /**
     * Synchronized because it reads, trims and rewrites the whole log, and concurrent callers
     * would otherwise lose each other's entries. Any error, including an unparsable stored log,
     * silently discards the new entry.
     */
    private static synchronized void add(Context c, String line, boolean immediate) {
        try {
            JSONArray prev = new JSONArray(p(c).getString("log", "[]"));
            JSONArray out = new JSONArray();
            // Keeps the 7 newest stored entries plus the new one, so the log never exceeds 8. With
            // 10 stored, indices 3..9 survive.
            for (int i = Math.max(0, prev.length() - 7); i < prev.length(); i++) out.put(prev.get(i));
            // t is wall-clock ms, v the versionName, and m is cut to 400 chars.
            out.put(new JSONObject().put("t", System.currentTimeMillis())
                    .put("v", version(c)).put("m", line.length() > 400 ? line.substring(0, 400) : line));
            // A crash usually kills the PROCESS right after this handler returns —
            // the async write would die mid-flight. Commit crashes synchronously.
            SharedPreferences.Editor ed = p(c).edit().putString("log", out.toString());
            if (immediate) ed.commit(); else ed.apply();
        } catch (Exception ignored) {}
    }

    /** Reports need accepted terms and the "reports" setting (on by default). */
    static boolean allowed(Context c) {
        if (!Terms.any(c)) return false;
        try {
            // Once terms are accepted, a missing or malformed cfg counts as consent.
            return new JSONObject(c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"))
                    .optBoolean("reports", true);
        } catch (Exception e) { return true; }
    }

    /** Auto-send new problems at most once per 24h. Throttle before composing
     *  so we don't rebuild the whole report on every check. */
    static void autoSend(Context c) {
        if (!allowed(c)) return;
        try {
            SharedPreferences p = p(c);
            long now = System.currentTimeMillis();
            long lastT = p.getLong("sentT", 0), last = p.getLong("sentAt", 0);
            if (now - last < 86400000L) return;                    // once a day max
            JSONArray log = new JSONArray(p.getString("log", "[]"));
            // fresh counts entries newer than sentT, and high is the newest such t. first is the
            // oldest fresh message, because entries are stored oldest first.
            int fresh = 0; long high = 0; String first = "";
            for (int i = 0; i < log.length(); i++) {
                JSONObject e = log.getJSONObject(i);
                if (e.optLong("t") > lastT) {
                    fresh++; high = Math.max(high, e.optLong("t"));
                    if (first.isEmpty()) first = e.optString("m");
                }
            }
            if (fresh == 0) return;
            // 86400000 ms is 24h. sentAt is written before sending, so a failed send still waits a
            // day.
            p.edit().putLong("sentAt", now).apply();
            String text = fresh + " عطل جديد · " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                    + " · أندرويد " + android.os.Build.VERSION.RELEASE + " · " + version(c)
                    + " · " + first;
            // sentT advances to high only when report returns null. Otherwise the same entries are
            // counted again next time. The text is capped at 600 chars.
            if (Cloud.report(c, "tv", "أعطال تلقائية", "", text.length() > 600 ? text.substring(0, 600) : text,
                    Diag.report(c)) == null)
                p.edit().putLong("sentT", high).apply();           // sent → mark consumed
        } catch (Exception ignored) {}
    }

    private static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /** The human-readable diagnostics report.
     *  No phone/email anywhere — this is a stability report, not a contact card. */
    static String report(Context c) {
        StringBuilder s = new StringBuilder();
        s.append("رتّب شاشتك ").append(version(c)).append(" (").append(Updater.code(c)).append(")\n");
        s.append("الشاشة: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(" · أندرويد ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            long storeFree = new StatFs(c.getFilesDir().getPath()).getAvailableBytes();
            // Shifting right by 20 turns bytes into MiB, e.g. 2147483648 → 2048. Each section has
            // its own try, so a failing probe drops only its line.
            s.append("الذاكرة: ").append(mi.totalMem >> 20).append(" ميقا، الفاضي ").append(mi.availMem >> 20)
                    .append(mi.lowMemory ? " (قليلة!)" : "")
                    .append(" · التخزين الفاضي ").append(storeFree >> 20).append(" ميقا\n");
        } catch (Exception ignored) {}
        // Uptime is whole hours since boot, rounded down.
        s.append("الخدمة: ").append(SleepService.isRunning() ? "شغّالة" : "طافية!")
                .append(" · التصحيح: ").append(Priv.adbOn(c) ? "شغّال" : "طافي")
                .append(" · AirPlay: ")
                .append(Mirror.builtIn(c) ? "من الشركة" : Mirror.ours(c) ? "حقنا" : "ما فيه")
                .append(" · شغّالة من ").append(SystemClock.elapsedRealtime() / 3600000L).append(" ساعة\n");
        try {
            s.append("الأذان: ").append(Cities.current(c).name)
                    .append(" · المنطقة الزمنية ").append(TimeZone.getDefault().getID())
                    .append(" · لغة الشاشة ").append(Locale.getDefault().toLanguageTag()).append("\n");
            // The warning appears only when ADB is off and secure settings can't be written.
            if (Settings.Global.getInt(c.getContentResolver(), "adb_enabled", 0) == 0
                    && !Priv.canWriteSecure(c))
                s.append("تنبيه: البرنامج ما يقدر يشغّل التصحيح بنفسه (الصلاحية ناقصة)\n");
        } catch (Exception ignored) {}
        try {
            JSONArray log = new JSONArray(p(c).getString("log", "[]"));
            if (log.length() == 0) s.append("ما فيه مشاكل مسجّلة");
            else {
                s.append("آخر المشاكل:");
                // Locale.ROOT keeps ASCII digits whatever the device language.
                SimpleDateFormat f = new SimpleDateFormat("d/M HH:mm", Locale.ROOT);
                // Printed newest first, the reverse of storage order.
                for (int i = log.length() - 1; i >= 0; i--) {
                    JSONObject e = log.getJSONObject(i);
                    s.append("\n• ").append(f.format(new Date(e.optLong("t"))))
                            .append(" [").append(e.optString("v")).append("] ")
                            .append(e.optString("m"));
                }
            }
        } catch (Exception ignored) {}
        return s.toString();
    }
}
