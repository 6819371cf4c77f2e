/*
 * Picks time-of-day content from the current city's prayer times: a Friday Kahf card, rotating
 * morning or evening remembrance lines, a warm-colour flag between Isha and Fajr, and background
 * reminders. refresh stores today's times from Adhan.today in T, so at, card and warm see -1 for
 * every time until it succeeds. tick runs at most once a minute on a new thread, calls refresh,
 * then posts Friday, bedtime and match notices through Overlay, each gated by once. Settings come
 * from the "cfg" JSON in the "ui" preferences, read one section at a time by cfg.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class TimeAware {

    private TimeAware() {}

    private static final String[] MORNING = {
        "أصبحنا وأصبح الملك لله، والحمد لله، لا إله إلا الله وحده لا شريك له",
        "اللهم بك أصبحنا، وبك أمسينا، وبك نحيا، وبك نموت، وإليك النشور",
        "رضيت بالله رباً، وبالإسلام ديناً، وبمحمد ﷺ نبياً",
        "بسم الله الذي لا يضر مع اسمه شيء في الأرض ولا في السماء وهو السميع العليم",
        "حسبي الله لا إله إلا هو، عليه توكلت وهو رب العرش العظيم",
        "اللهم إني أسألك العفو والعافية في الدنيا والآخرة",
        "سبحان الله وبحمده، عدد خلقه ورضا نفسه وزنة عرشه ومداد كلماته"
    };
    private static final String[] EVENING = {
        "أمسينا وأمسى الملك لله، والحمد لله، لا إله إلا الله وحده لا شريك له",
        "اللهم بك أمسينا، وبك أصبحنا، وبك نحيا، وبك نموت، وإليك المصير",
        "أعوذ بكلمات الله التامات من شر ما خلق",
        "بسم الله الذي لا يضر مع اسمه شيء في الأرض ولا في السماء وهو السميع العليم",
        "حسبي الله لا إله إلا هو، عليه توكلت وهو رب العرش العظيم",
        "اللهم إني أسألك العفو والعافية في الدنيا والآخرة"
    };

    // مواقيت اليوم المحسوبة ومفتاح يومها ومدينتها.
    private static volatile JSONObject T;
    private static volatile String TDAY = "";

    /**
     * Wraps both lists as JSON arrays under "morning" and "evening"; any JSON error yields an
     * empty object instead of an exception.
     */
    static JSONObject adhkar() {
        try {
            return new JSONObject().put("morning", new JSONArray(Arrays.asList(MORNING)))
                    .put("evening", new JSONArray(Arrays.asList(EVENING)));
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Parses the whole stored "cfg" string on every call and returns one section; a missing key, a
     * non-object value or unparsable JSON all give an empty object, so callers' opt defaults
     * apply.
     */
    static JSONObject cfg(Context c, String key) {
        try {
            JSONObject root = new JSONObject(
                    c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"));
            JSONObject v = root.optJSONObject(key);
            return v == null ? new JSONObject() : v;
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Uses the selected city's zone so minute-of-day comparisons line up with prayer times
     * computed for that city.
     */
    private static Calendar now(Context c) {
        return Calendar.getInstance(
                TimeZone.getTimeZone(Cities.current(c).tz));
    }

    /**
     * Minute of day in 0–1439; 13:05 gives 785.
     */
    private static int minutes(Calendar cal) {
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    // دقيقة اليوم لوقت الصلاة المسمّى، أو -1 إن لم يتوفر.
    private static int at(String name) {
        JSONObject t = T;
        if (t == null) return -1;
        String s = t.optString(name, "");
        // Only H:MM or HH:MM is accepted: "04:37" gives 277, while a value carrying seconds or a
        // suffix returns -1.
        if (!s.matches("\\d{1,2}:\\d{2}")) return -1;
        String[] p = s.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static void refresh(Context c) {
        Calendar cal = now(c);
        // The key joins year, day of year and city id, so crossing midnight in the city's zone or
        // switching city forces a recompute.
        String day = cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.DAY_OF_YEAR)
                + "-" + Cities.current(c).id;
        // يُعاد الحساب مرة لكل يوم ومدينة.
        if (day.equals(TDAY) && T != null) return;
        // If Adhan.today throws, T and TDAY keep their old values and the next call tries again.
        try {
            T = Adhan.today(c);
            TDAY = day;
        } catch (Exception ignored) {}
    }

    // [العنوان، النص] أو null.
    static String[] card(Context c) {
        JSONObject cfg = cfg(c, "time");
        Calendar cal = now(c);
        int m = minutes(cal);
        int fajr = at("Fajr"),
            asr = at("Asr"), magh = at("Maghrib");
        // Minutes since the epoch act as a rotating index: the shown line changes each minute, and
        // the Friday card appears only on minutes divisible by 3.
        int epochMin = (int) (System.currentTimeMillis() / 60000);

        // الجمعة: من الفجر حتى المغرب، كل ثالث دقيقة.
        if (cfg.optBoolean("kahf", true) && cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                && fajr >= 0 && m >= fajr && (magh < 0 || m < magh) && epochMin % 3 == 0) {
            return new String[]{"يوم الجمعة",
                "لا تنسون سورة الكهف، والصلاة على النبي ﷺ. «من قرأ سورة الكهف يوم الجمعة أضاء له من النور ما بين الجمعتين»"};
        }
        // The Friday card is checked first and ignores this flag; turning adhkar off suppresses
        // only the morning and evening lines.
        if (!cfg.optBoolean("adhkar", true)) return null;
        int sunrise = at("Sunrise");
        // Morning ends 150 minutes after sunrise, or at 600 (10:00) when sunrise is unknown;
        // sunrise 360 gives an end of 510.
        int endMorning = sunrise >= 0 ? sunrise + 150 : 600;
        if (fajr >= 0 && m >= fajr && m < endMorning) {
            return new String[]{"أذكار الصباح", MORNING[epochMin % MORNING.length]};
        }
        // The evening window runs from Asr up to Maghrib and needs both times known.
        if (asr >= 0 && magh >= 0 && m >= asr && m < magh) {
            return new String[]{"أذكار المساء", EVENING[epochMin % EVENING.length]};
        }
        return null;
    }

    // ألوان دافئة بعد العشاء وحتى الفجر إن فُعّلت.
    static boolean warm(Context c) {
        if (!cfg(c, "time").optBoolean("warm", false)) return false;
        int m = minutes(now(c));
        int isha = at("Isha");
        int fajr = at("Fajr");
        // The window wraps midnight: with Isha 1200 and Fajr 290, minute 1300 or 100 returns true
        // and minute 600 returns false.
        return isha >= 0 && fajr >= 0 && (m >= isha || m < fajr);
    }

    // يعمل مرة في الدقيقة على الأكثر، في خيط مستقل.
    private static long LAST;
    static void tick(Context c) {
        long ms = System.currentTimeMillis();
        // Calls within 60 seconds of the last accepted one do no work; LAST is set before the
        // thread starts.
        if (ms - LAST < 60_000) return;
        LAST = ms;
        new Thread(() -> {
            refresh(c);
            Calendar cal = now(c);
            int m = minutes(cal);
            String day = cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.DAY_OF_YEAR);
            SharedPreferences sp = c.getSharedPreferences("timeaware", Context.MODE_PRIVATE);
            JSONObject cfg = cfg(c, "time");
            // تذكير الجمعة: مرة واحدة بين العاشرة والعاشرة وعشرين دقيقة.
            if (cfg.optBoolean("kahf", true)
                    && cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                    && m >= 600 && m < 620
                    && once(sp, "kahf:" + day)) {
                Overlay.notice(c, "يوم الجمعة",
                        "لا تنسون سورة الكهف والصلاة على النبي ﷺ");
            }
            // قبل ربع ساعة من وقت النوم المفعّل يُنبَّه مرة واحدة في اليوم.
            JSONObject kc = Kids.cfg(c);
            int nightT = kc.optInt("bedFrom", -1);
            JSONArray al = kc.optJSONArray("apps");
            if (cfg.optBoolean("bedtime", true) && kc.optBoolean("on") && nightT >= 0
                    && !"always".equals(kc.optString("mode")) && al != null && al.length() > 0) {
                // Uses the device's default zone, not the city zone, so bedFrom is compared
                // against device-local minutes.
                Calendar nc = Calendar.getInstance();
                int nm = minutes(nc);
                // Fifteen minutes before bedtime, wrapped into the day: bedFrom 30 gives 15,
                // bedFrom 5 gives 1430.
                int warnAt = (nightT - 15 + 1440) % 1440;
                boolean due = false;
                if (nm >= warnAt) {
                    // Due only in minutes warnAt to warnAt+4; once() keyed by day keeps it to one
                    // notice.
                    due = nm < warnAt + 5;                      // نافذة خمس دقائق
                }
                if (due && once(sp, "bed:" + day)) {
                    Overlay.notice(c, "باقي ربع ساعة على وقت النوم",
                            "البرامج المقفولة تنقفل الساعة " + hm(nightT));
                }
            }
            // Match alerts run on the same worker thread after the daily reminders.
            match(c, sp);
        }, "timeaware").start();
    }

    // تنبيه قبل مباريات الفرق المتابَعة (حتى ٣ فرق) وعند بدايتها، مرة لكل موعد.
    private static void match(Context c, SharedPreferences sp) {
        JSONObject cfg = cfg(c, "alerts");
        if (!cfg.optBoolean("match", true)) return;
        JSONObject saver = cfg(c, "saver");
        JSONArray teams = saver.optJSONArray("teams");
        if (teams == null || teams.length() == 0) return;
        // Lead time is clamped to 5–120 minutes, defaulting to 15.
        int lead = Math.max(5, Math.min(120, cfg.optInt("lead", 15)));
        // Only the first three followed team ids are checked.
        for (int i = 0; i < Math.min(teams.length(), 3); i++) {
            String id = teams.optString(i);
            Feed.match(c, id, nx -> {
                long t = nx.optLong("t");
                long leftMs = t - System.currentTimeMillis();
                // A missing or zero time means no scheduled match, so nothing is shown.
                if (t <= 0) return;
                String vs = Feed.teamName(id) + " × " + nx.optString("opp");
                // Fires in a six-minute band ending at the lead time: with lead 15 that is from
                // just over 9 up to 15 minutes left, and 12 minutes left shows "12".
                if (leftMs > 0 && leftMs <= lead * 60_000L && leftMs > (lead - 6) * 60_000L
                        && once(sp, "m:" + id + ":" + t + ":lead")) {
                    Overlay.notice(c, "مباراة " + Feed.teamName(id) + " بعد "
                            + Feed.ar(String.valueOf(Math.max(1L, leftMs / 60_000))) + " دقيقة", vs);
                }
                // The start notice covers the first five minutes after kickoff.
                if (cfg.optBoolean("start", true) && leftMs <= 0 && leftMs > -5 * 60_000L
                        && once(sp, "m:" + id + ":" + t + ":start")) {
                    Overlay.notice(c, "بدأت المباراة", vs);
                }
            });
        }
    }

    /**
     * Returns true only the first time a key is seen, recording it so later calls return false.
     */
    private static boolean once(SharedPreferences sp, String key) {
        if (sp.getBoolean(key, false)) return false;
        sp.edit().putBoolean(key, true).apply();
        // عند تجاوز ٣٠٠ مفتاح يُمسح الكل ويُبقى المفتاح الحالي.
        if (sp.getAll().size() > 300) {
            // Past 300 keys the whole store is cleared and only the current key is put back, so
            // older keys still inside their windows can fire again.
            sp.edit().clear().putBoolean(key, true).apply();
        }
        return true;
    }

    // دقيقة اليوم بصيغة ١٢ ساعة مع ص/م.
    private static String hm(int minutes) {
        // 1410 gives h 11 and "11:30 م"; 30 gives h 0, shown as 12, so "12:30 ص"; digits pass
        // through Feed.ar.
        int h = minutes / 60 % 12;
        int hour = h != 0 ? h : 12;
        return Feed.ar(hour + ":" + String.format(Locale.ROOT, "%02d", minutes % 60))
                + (minutes < 720 ? " ص" : " م");
    }
}
