/*
 * Keeps a kids mode whose settings live as a JSON string in the "kids" preferences, and decides
 * whether the chosen packages should be locked right now. The lock can come from an always mode, a
 * bedtime window, a daily usage limit, or be lifted by a temporary opening. wanted computes the
 * lock reason, blocks applies it to one package, and apply turns it into pm suspend and unsuspend
 * commands run through Priv's shell. apply records what was suspended, which packages refused, and
 * the last message in preferences. schedule arms a five-minute alarm whose Receiver re-runs apply
 * in the background, so time and usage changes take effect without user action.
 */
package com.ralvolix.rattib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** «وضع الأطفال»: يقفل البرامج المختارة بإيقاف أندرويد (pm suspend) دائماً، أو وقت النوم، أو بعد حد الاستخدام اليومي. يحتاج صلاحية الشِل (Priv). */
final class Kids {

    /**
     * Action set on the alarm intent that schedule sends to Receiver.
     */
    static final String ACTION = "com.ralvolix.rattib.KIDS";

    private Kids() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("kids", Context.MODE_PRIVATE);
    }

    /** برامج لا يُسمح بتضمينها (إعدادات، دخل/نقل، الرئيسية، تحديث…). */
    private static final Pattern PROTECTED = Pattern.compile("(?i)(settings|tvinput|livetv|tvcenter|launcher|home|vending|packageinstaller|permissioncontroller|systemui|inputmethod|keyboard|latinime|setupwraith|com\\.ralvolix\\.)");
    /**
     * Earliest elapsedRealtime at which tryPin accepts another attempt. It is held only in memory,
     * while the failure count is stored in preferences.
     */
    private static long pinWait;

    /**
     * Returns "ok", "bad" or "wait", and an empty stored PIN never matches. From the fifth
     * consecutive failure, each wrong try blocks for min(60, fails - 4) minutes: the fifth blocks
     * 1 minute, the sixth 2, and from the 64th on it stays at 60. A correct PIN resets the count
     * to zero.
     */
    static synchronized String tryPin(Context c, String in) {
        long now = SystemClock.elapsedRealtime();
        if (now < pinWait) return "wait";
        String pin = cfg(c).optString("pin", "");
        if (!pin.isEmpty() && pin.equals(in)) {
            prefs(c).edit().putInt("pinFails", 0).apply();
            return "ok";
        }
        int f = prefs(c).getInt("pinFails", 0) + 1;
        prefs(c).edit().putInt("pinFails", f).apply();
        if (f >= 5) { pinWait = now + Math.min(60, f - 4) * 60_000L; }
        return "bad";
    }

    /**
     * Missing or unparsable config yields an empty object, so every opt* read falls back to its
     * default and the mode counts as off.
     */
    static JSONObject cfg(Context c) {
        try { return new JSONObject(prefs(c).getString("cfg", "{}")); } catch (Exception e) { return new JSONObject(); }
    }
    static void save(Context c, JSONObject o) { prefs(c).edit().putString("cfg", o.toString()).apply(); }

    /**
     * A null name counts as protected. Matching is a case-insensitive substring search, so any
     * name containing one of the words is excluded.
     */
    static boolean protectedPkg(String p) { return p == null || PROTECTED.matcher(p).find(); }

    /**
     * Protected packages are dropped here, so no caller that reads the chosen apps through this
     * method ever locks or counts them.
     */
    static Set<String> apps(JSONObject o) {
        Set<String> s = new HashSet<>();
        JSONArray a = o.optJSONArray("apps");
        if (a != null) for (int i = 0; i < a.length(); i++) if (!protectedPkg(a.optString(i))) s.add(a.optString(i));
        return s;
    }

    /** سبب القفل الحالي، أو null إن كان الوقت مسموحاً الآن. */
    static String wanted(Context c) {
        // Checks run in order: off or no usable apps, an active temporary opening, always mode,
        // bedtime, then the usage limit; the first hit wins.
        JSONObject o = cfg(c);
        if (!o.optBoolean("on") || apps(o).isEmpty()) return null;
        if (System.currentTimeMillis() < prefs(c).getLong("openUntil", 0L)) return null; // كسر مؤقت
        if ("always".equals(o.optString("mode", "schedule"))) return "مقفول من «رتّب شاشتك». اطلب من أهلك يفتحونه";
        Calendar cal = Calendar.getInstance();
        // Minutes since local midnight, e.g. 21:30 is 1290.
        int nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // وقت النوم من-إلى، وقد يلتفّ عبر منتصف الليل.
        int blFrom = o.optInt("bedFrom", -1), blTo = o.optInt("bedTo", -1);
        if (blFrom >= 0 && blTo >= 0) {
            // When from > to the window wraps: with from 1260 (21:00) and to 420 (07:00), 23:30
            // (1410) and 06:00 (360) are inside but 07:00 is not. Equal bounds give an empty
            // window.
            boolean inBed = blFrom > blTo ? (nowMin >= blFrom || nowMin < blTo)
                    : (nowMin >= blFrom && nowMin < blTo);
            if (inBed) return "وقت النوم. تصبحون على خير";
        }
        int limit = o.optInt("limit", 0);
        // A limit of 0 or less disables this check; usage is compared in whole minutes.
        if (limit > 0 && usedToday(c, apps(o)) >= limit) return "وقت اللعب خلص اليوم. يرجع بكرة إن شاء الله";
        return null;
    }

    /** دقائق استخدام البرامج المختارة لهذا اليوم — من سجلّ استخدام أندرويد الرسمي. */
    static int usedToday(Context c, Set<String> pkgs) {
        // Pairs each resumed event with the next paused event of the same package and sums the
        // spans, clipping starts to midnight: resumed at 23:50 and paused at 00:20 counts 20
        // minutes. Any failure returns 0, and the limit then never locks.
        try {
            UsageStatsManager usm = (UsageStatsManager)
                    c.getSystemService(Context.USAGE_STATS_SERVICE);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long start = cal.getTimeInMillis();
            long end = System.currentTimeMillis();
            // نسحب 12 ساعة قبل بداية اليوم لالتقاط جلسة بدأت قبل منتصف الليل.
            UsageEvents ev = usm.queryEvents(start - 12 * 3600_000L, end);
            UsageEvents.Event e = new UsageEvents.Event();
            Map<String, Long> open = new HashMap<>();
            long total = 0;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                String p = e.getPackageName();
                // Only the chosen packages are tracked.
                if (!pkgs.contains(p)) continue;
                if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    // A later resume for the same package replaces the earlier start without
                    // counting it.
                    open.put(p, e.getTimeStamp());
                } else if (e.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED && open.containsKey(p)) {
                    // لا يُحسب ما وقع قبل بداية اليوم.
                    total += Math.max(0, e.getTimeStamp() - Math.max(open.remove(p), start));
                }
            }
            // Activities with no pause yet are counted up to now.
            for (long st : open.values()) total += System.currentTimeMillis() - Math.max(st, start); // بقيت مفتوحة الآن
            // Truncates to whole minutes, so 59 seconds counts as 0.
            return (int) (total / 60_000L);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the lock reason for one package, or null when it is not chosen or the time is
     * allowed. It also returns null when the shell has already suspended the package, since pm
     * then blocks it.
     */
    static String blocks(Context c, String pkg) {
        // البرنامج الموقوف بالشِل لا يحتاج حجباً إضافياً.
        if (Updater.silent(c) && prefs(c).getStringSet("suspended", new HashSet<>()).contains(pkg)) return null;
        if (!apps(cfg(c)).contains(pkg)) return null;
        return wanted(c);
    }

    /** يُطبّق القفل/الإطلاق (pm suspend). strict: يعيد المحاولة على كل البرامج ويرمي خطأ إن لم يكتمل. */
    static String apply(Context c, boolean strict) throws Exception {
        // Without shell access nothing is suspended; only the current state is reported.
        if (!Updater.silent(c)) return wanted(c) != null ? "locked" : "open";
        if (cfg(c).optBoolean("on")) {
            // Keeps automatic time on while the mode is enabled; any failure is ignored.
            try { Settings.Global.putInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 1); } catch (Exception ignore) {}
        }
        String why = wanted(c);
        // When the time is allowed the wanted set is empty, so the shell step unsuspends
        // everything recorded.
        Set<String> want = why == null ? new HashSet<>() : apps(cfg(c));
        // In strict mode earlier refusals are forgotten, so every chosen package is tried again.
        Set<String> cant = strict ? new HashSet<>() : new HashSet<>(prefs(c).getStringSet("cant", new HashSet<>()));
        // لا تُحاول إيقاف برنامج غير مُثبّت أو لم يَقْبل الإيقاف قبل.
        for (Iterator<String> it = want.iterator(); it.hasNext(); ) {
            String p = it.next();
            if (!installed(c, p) || cant.contains(p)) it.remove();
        }
        // أول مرة: نبدأ بما هو موقوف فعلاً في الجهاز.
        if (!prefs(c).contains("suspended")) {
            // Uses commit rather than apply so the seeded set is written before the read below.
            prefs(c).edit().putStringSet("suspended", suspendedNow(c)).commit();
        }
        Set<String> suspended = new HashSet<>(prefs(c).getStringSet("suspended", new HashSet<>()));
        String msg = why == null ? "" : why;
        // لا شيء تغيّر: لا حاجة للشِل.
        if (!strict && want.equals(suspended) && msg.equals(prefs(c).getString("msg", ""))) return why != null ? "locked" : "open";
        Set<String> result = new HashSet<>(suspended);
        // Timeouts passed to Priv.tryWithShell: 20 s for both in strict mode, otherwise 5 s and 15
        // s.
        long wait = strict ? 20_000 : 5_000;
        long sync = strict ? 20_000 : 15_000;
        if (!Priv.tryWithShell(c, wait, sync, cl -> {
            for (String p : suspended) {
                // A package leaves the recorded set once pm confirms it is unsuspended, or once it
                // is no longer installed. Otherwise it stays recorded for a later retry.
                if (!want.contains(p) && (!installed(c, p) || state(cl.shell("pm unsuspend " + AdbClient.arg(p)), false)))
                    result.remove(p);
            }
            if (want.isEmpty()) return;
            // رسالة نافذة الإيقاف (أندرويد 9+).
            String dlg = Build.VERSION.SDK_INT >= 28
                    ? "--dialogMessage '" + why.replace("'", "") + "' " : "";
            for (String p : want) {
                // Only packages that pm confirms as suspended join the result.
                if (state(cl.shell("pm suspend " + dlg + AdbClient.arg(p)), true)) result.add(p);
            }
        })) {
            // When the shell could not run, nothing is saved and the previously recorded set
            // decides the answer.
            if (strict) throw new IllegalStateException("فيه شغل ثاني الحين، جرّب بعد دقيقة");
            return !suspended.isEmpty() ? "locked" : "open";
        }
        // ما لم يُوقَف يُحفظ في cant فلا تُعاد محاولته إلا في strict.
        Set<String> cantNext = new HashSet<>(want);
        // cantNext = (want − result) ∪ cant. For example, want {a,b}, result {a} and cant {} make
        // cant {b}, which later non-strict runs skip.
        cantNext.removeAll(result);
        cantNext.addAll(cant);
        prefs(c).edit().putStringSet("suspended", result).putString("msg", msg)
                .putStringSet("cant", cantNext).apply();
        // The outcome is saved before throwing, so preferences reflect what pm actually did.
        if (!result.equals(want) && strict) {
            throw new IllegalStateException("ما قدرنا نقفل كل البرامج في هالشاشة");
        }
        return !result.isEmpty() ? "locked" : "open";
    }

    /** هل أكّد pm أن حالة الإيقاف صارت المطلوبة؟ */
    private static boolean state(String out, boolean suspended) {
        // Case-insensitive check that pm printed the expected state line, e.g. "new suspended
        // state: true"; null output counts as not confirmed.
        String o = out == null ? "" : out.toLowerCase(Locale.ROOT);
        return o.contains("new suspended state: " + suspended);
    }

    static boolean installed(Context c, String pkg) {
        // A lookup failure, such as an unknown name, means not installed.
        try { c.getPackageManager().getApplicationInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    /** ما هو مُوقَفٌ فعلاً الآن (بصلاحيتنا). */
    private static Set<String> suspendedNow(Context c) {
        Set<String> out = new HashSet<>();
        for (ApplicationInfo a : c.getPackageManager().getInstalledApplications(0)) {
            // Our own package is left out of the seed.
            if ((a.flags & ApplicationInfo.FLAG_SUSPENDED) != 0 && !a.packageName.equals(c.getPackageName()))
                out.add(a.packageName);
        }
        return out;
    }

    /** يفتح البرامج مؤقتاً لعدد من الدقائق. */
    static void openFor(Context c, int minutes) {
        // The multiplication is done in long. The opening ends on wall-clock time, and wanted
        // ignores the lock until then.
        prefs(c).edit().putLong("openUntil", System.currentTimeMillis() + minutes * 60_000L).apply();
    }

    /** جدولة احتياطية: يُعيد تطبيق القفل كل 5 دقائق. */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
        // cancel removes the previous alarm and at most one stays armed.
        PendingIntent pi = PendingIntent.getBroadcast(c, 77, new Intent(c, Receiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        // ننبّه ما دام القفل مفعّلاً أو شيء ما زال موقوفاً.
        if (cfg(c).optBoolean("on") || !prefs(c).getStringSet("suspended", new HashSet<>()).isEmpty())
            am.setAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + 5 * 60_000L, pi);
    }

    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // goAsync keeps the broadcast alive until finish is called on the worker thread, since
            // apply may wait on the shell.
            final PendingResult pr = goAsync();
            final Context app = c.getApplicationContext();
            new Thread(() -> {
                schedule(app); // أولاً، حتى لو فشل تطبيق القفل.
                // Runs non-strict, so earlier refusals are not retried; errors are dropped.
                try { Kids.apply(app, false); } catch (Exception ignore) {}
                pr.finish();
            }).start();
        }
    }
}
