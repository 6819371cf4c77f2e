package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live panel data: weather (via the cloud proxy), alquran.cloud verses and
 *  tafsir, and football fixtures (ESPN), each cached in prefs so a tile can
 *  paint from the last known value. Everything here is best-effort and silent
 *  on failure. Network results are delivered on the main thread. */
final class Feed {
    private Feed() {}

    /**
     * A single worker thread runs every fetch one at a time in submission order. A slow request
     * (up to 8 s to connect and 10 s per stalled read) holds up every request queued behind it.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Random RND = new Random();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("feed", Context.MODE_PRIVATE);
    }
    /** Last cached value for a key, or an empty object. */
    static JSONObject cached(Context c, String k) {
        // A missing or unparsable value gives an empty object. It then fails every freshness check
        // because its timestamp reads as 0.
        try { return new JSONObject(prefs(c).getString(k, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    private static void save(Context c, String k, JSONObject v) {
        // apply() writes to disk asynchronously. The in-memory prefs reflect the new value at
        // once.
        prefs(c).edit().putString(k, v.toString()).apply();
    }
    /**
     * Only network results are posted to the main thread. Cache hits call the callback directly on
     * the caller's thread, so a caller can be called twice: once with the stale value, then again
     * with the fresh one.
     */
    private static void back(Got g, JSONObject v) { MAIN.post(() -> g.got(v)); }
    interface Got { void got(JSONObject data); }

    /* ─── Weather ─── */

    static void weather(Context ctx, Got cb) {
        Context app = ctx.getApplicationContext();
        Cities.City city = Cities.current(app);
        JSONObject c = cached(app, "wx");
        // One "wx" entry serves all cities. Switching city always refetches, and 3,600,000 ms is
        // one hour.
        if (city.id.equals(c.optString("c"))
                && System.currentTimeMillis() - c.optLong("at") < 3_600_000L) { // fresh: 1h
            cb.got(c);
            return;
        }
        // The stale value is shown only when it belongs to this city and holds a temperature.
        if (c.has("t") && city.id.equals(c.optString("c"))) cb.got(c); // show stale now, refresh below
        if (offline(app, "wx")) return;
        BG.execute(() -> {
            try {
                // Math.round rounds halves up. For example, 23.5 gives 24 and -0.5 gives 0.
                JSONObject r = new JSONObject(get(wx(app, city, 1)));
                JSONObject out = new JSONObject()
                        .put("c", city.id).put("at", System.currentTimeMillis())
                        .put("t", Math.round(r.getJSONObject("current").getDouble("temperature_2m")))
                        .put("code", r.getJSONObject("current").getInt("weather_code"))
                        .put("hi", Math.round(r.getJSONObject("daily").getJSONArray("temperature_2m_max").getDouble(0)))
                        .put("lo", Math.round(r.getJSONObject("daily").getJSONArray("temperature_2m_min").getDouble(0)));
                save(app, "wx", out);
                back(cb, out);
            } catch (Exception e) { failed("wx"); }
        });
    }

    /** WMO weather code → Arabic label. */
    static String sky(int code) {
        // Each test relies on the earlier ones having excluded lower codes. For example, 45
        // reaches the <= 48 branch only because 0–3 were taken above. Negative codes land on the
        // second label, 85 and 86 (snow showers) read as snow, and anything above 86 lands on the
        // last.
        if (code == 0) return "صافي";
        if (code <= 2) return "غائم جزئياً";
        if (code == 3) return "غائم";
        if (code <= 48) return "ضباب";
        if (code <= 67) return "مطر";
        if (code <= 77) return "ثلج";
        if (code <= 82) return "زخات مطر";
        if (code <= 86) return "ثلج";
        return "عواصف رعدية";
    }

    /* ─── Quran ─── */

    /** A random ayah that stays the same within a slot of {@code windowMin}
     *  minutes of the day. Only ayahs of 20 to {@code maxLen} characters are
     *  taken; cached per maxLen.
     */
    static void verse(Context ctx, int windowMin, int maxLen, Got cb) {
        Context app = ctx.getApplicationContext();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Minute of the day divided by the window. For example, 14:45 with a 30-minute window
        // gives 885 / 30 = slot 29. A window of zero or less is treated as 1 minute.
        int slot = (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE))
                / Math.max(1, windowMin);
        // The day of year and the window size are part of the key, so a new day or a different
        // window picks a new ayah even in the same slot number.
        String key = now.get(java.util.Calendar.DAY_OF_YEAR) + ":" + windowMin + ":" + slot;
        String cacheKey = "vs" + maxLen; // each length limit has its own cache entry
        JSONObject c = cached(app, cacheKey);
        if (key.equals(c.optString("k"))) { cb.got(c); return; }
        if (c.has("t")) cb.got(c);
        if (offline(app, "vs")) return;
        BG.execute(() -> {
            // A few tries to find an ayah that fits the length limit.
            for (int i = 0; i < 6; i++) try {
                // Global ayah numbers run 1 to 6236, the count of ayahs in the mushaf.
                // nextInt(6236) + 1 covers exactly that range.
                JSONObject d = new JSONObject(get(
                        "https://api.alquran.cloud/v1/ayah/" + (RND.nextInt(6236) + 1) + "/quran-uthmani"))
                        .getJSONObject("data");
                String t = d.getString("text").replace("\uFEFF", "");
                // The first ayah of each surah carries the basmala in its text;
                // strip it, except in Al-Fatihah where it is the ayah itself.
                if (d.optInt("numberInSurah") == 1
                        && d.getJSONObject("surah").optInt("number") != 1)
                    t = t.replaceFirst("^\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650\\s*", "");
                // The length counts UTF-16 units, diacritics included, so the limit is on marks as
                // well as letters. If no try fits, nothing is saved and any cached verse stays.
                if (t.length() < 20 || t.length() > maxLen) continue;
                JSONObject out = new JSONObject()
                        .put("k", key).put("t", t)
                        .put("n", d.optInt("number"))
                        .put("s", d.getJSONObject("surah").getString("name")
                                .replaceFirst("^\u0633\u064f\u0648\u0631\u064e\u0629\u064f\\s*", "سورة ") + ": " + ar(String.valueOf(d.getInt("numberInSurah"))));
                save(app, cacheKey, out);
                back(cb, out);
                return;
            } catch (Exception e) { failed("vs"); return; }
        });
    }

    /* ─── Football ─── */

    // Known teams: ESPN team id, Arabic name, domestic league slug.
    static final String[][] TEAMS = {
            {"2276", "الاتحاد", "ksa.1"},
            {"929", "الهلال", "ksa.1"},
            {"817", "النصر", "ksa.1"},
            {"8346", "الأهلي", "ksa.1"},
            {"793", "الشباب", "ksa.1"},
            {"8363", "الاتفاق", "ksa.1"},
            {"18459", "التعاون", "ksa.1"},
            {"22022", "القادسية", "ksa.1"},
            {"13033", "الفتح", "ksa.1"},
            {"21827", "الفيحاء", "ksa.1"},
            {"21829", "الخليج", "ksa.1"},
            {"22028", "الخلود", "ksa.1"},
            {"21965", "الرياض", "ksa.1"},
            {"131746", "الدرعية", "ksa.1"},
            {"130899", "نيوم", "ksa.1"},
            {"21964", "الحزم", "ksa.1"},
            {"21833", "أبها", "ksa.1"},
            {"21446", "الفيصلي", "ksa.1"},
            {"86", "ريال مدريد", "esp.1"},
            {"83", "برشلونة", "esp.1"},
            {"1068", "أتلتيكو مدريد", "esp.1"},
            {"382", "مانشستر سيتي", "eng.1"},
            {"364", "ليفربول", "eng.1"},
            {"360", "مانشستر يونايتد", "eng.1"},
            {"359", "أرسنال", "eng.1"},
            {"363", "تشيلسي", "eng.1"},
            {"367", "توتنهام", "eng.1"},
            {"160", "باريس سان جيرمان", "fra.1"},
            {"132", "بايرن ميونخ", "ger.1"},
            {"124", "بوروسيا دورتموند", "ger.1"},
            {"111", "يوفنتوس", "ita.1"},
            {"110", "إنتر ميلان", "ita.1"},
            {"103", "ميلان", "ita.1"},
    };
    /** The competitions queried for a team: Saudi clubs get the domestic
     *  league, the AFC Champions League and the King's Cup; other listed
     *  clubs their own league plus the UEFA Champions League. Unknown teams
     *  fall back to the Saudi league. */
    static String[] teamLeagues(String id) {
        // The match is exact string equality on the ESPN id. Saudi clubs get three competitions
        // and other listed clubs get two.
        for (String[] t : TEAMS) if (t[0].equals(id))
            return "ksa.1".equals(t[2])
                    ? new String[]{"ksa.1", "afc.champions", "ksa.kings.cup"}
                    : new String[]{t[2], "uefa.champions"};
        return new String[]{"ksa.1"};
    }

    static String teamName(String id) { // Arabic name, or empty when the team isn't listed
        for (String[] t : TEAMS) if (t[0].equals(id)) return t[1];
        return "";
    }

    /* ─── Prayer times ─── */

    static final boolean MET = true;
    static final String[] PRAYERS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    static final String[] PRAYER_AR = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};

    // Failure memory: a failed key is not fetched again for 5 minutes.
    private static final Map<String, Long> FAIL = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * && binds tighter than ||, so this reads "not online, or a cooldown is set and not yet over".
     * Expired entries stay in the map but compare false.
     */
    private static boolean offline(Context c, String key) {
        Long t = FAIL.get(key);
        return !SaverFeed.online(c) || t != null && System.currentTimeMillis() < t;
    }
    private static void failed(String key) {
        // 5 × 60,000 = 300,000 ms after now. Every key passed here is blocked in offline() until
        // then.
        FAIL.put(key, System.currentTimeMillis() + 5 * 60_000L);
    }

    static void prayers(Context ctx, Got cb) {
        Context app = ctx.getApplicationContext();
        BG.execute(() -> {
            try {
                // Prayer times are never cached and always go through the worker thread. Errors
                // deliver nothing.
                JSONObject d = new JSONObject().put("times", Adhan.today(app));
                Object[] next = Adhan.nextNamed(app);
                if (next != null) d.put("next", next[0]).put("at", next[1]);
                back(cb, d);
            } catch (Exception e) { /* silent */ }
        });
    }

    /* ─── Week forecast ─── */

    /** 7-day forecast for a city, cached per city for an hour. */
    static void week(Context ctx, Cities.City city, Got cb) {
        Context app = ctx.getApplicationContext();
        String key = "wk:" + city.id;
        JSONObject c = cached(app, key);
        if (c.has("current")) cb.got(c);
        // A missing "at" reads as 0, so an empty cache is always stale. The saved object is the
        // proxy's whole reply plus "at".
        if (System.currentTimeMillis() - c.optLong("at") < 3_600_000L || offline(app, key)) return;
        BG.execute(() -> {
            try {
                JSONObject d = new JSONObject(get(wx(app, city, 7)));
                d.put("at", System.currentTimeMillis());
                save(app, key, d);
                back(cb, d);
            } catch (Exception e) { failed(key); }
        });
    }

    /* ─── Tafsir ─── */

    /** The Muyassar tafsir for one ayah, by its global number. Only the
     *  last requested ayah is cached. */
    static void tafsir(Context ctx, int num, Got cb) {
        Context app = ctx.getApplicationContext();
        JSONObject c = cached(app, "tf");
        // An empty cache never matches even for num 0, because "t" is also required.
        if (c.optInt("n") == num && c.has("t")) { cb.got(c); return; }
        if (offline(app, "tf")) return;
        BG.execute(() -> {
            try {
                JSONObject d = new JSONObject(get(
                        "https://api.alquran.cloud/v1/ayah/" + num + "/ar.muyassar")).getJSONObject("data");
                JSONObject out = new JSONObject().put("n", num).put("t", d.getString("text").trim());
                save(app, "tf", out);
                back(cb, out);
            } catch (Exception e) { failed("tf"); }
        });
    }

    /* ─── Followed team ─── */

    /** The next fixture (or one kicked off within the last two hours) for a
     *  team, across its leagues. Cached for three hours; delivers
     *  {team, at, t, home, opp}, or {err: true} when no league answered. */
    static void match(Context ctx, String team, Got cb) {
        Context app = ctx.getApplicationContext();
        String key = "mt_" + team;
        JSONObject c = cached(app, key);
        // 10,800,000 ms is three hours. Unlike the other feeds, this path does not consult
        // offline().
        if (team.equals(c.optString("team"))
                && System.currentTimeMillis() - c.optLong("at") < 10_800_000L) { // fresh: 3h
            cb.got(c);
            return;
        }
        if (team.equals(c.optString("team"))) cb.got(c);
        BG.execute(() -> {
            try {
                JSONObject out = new JSONObject().put("team", team).put("at", System.currentTimeMillis());
                // SimpleDateFormat is not thread-safe, so each run builds its own UTC parser.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ROOT);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                long best = Long.MAX_VALUE;
                int pulled = 0;
                for (String slug : teamLeagues(team)) {
                    JSONArray evs;
                    try {
                        evs = new JSONObject(get("https://site.api.espn.com/apis/site/v2/sports/soccer/"
                                + slug + "/teams/" + team + "/schedule?fixture=true"))
                                .optJSONArray("events");
                        pulled++;
                    } catch (Exception e) { continue; }
                    for (int i = 0; evs != null && i < evs.length(); i++) {
                        JSONObject e = evs.getJSONObject(i);
                        // ESPN dates may carry seconds and fractions; drop them before parsing
                        long at = fmt.parse(e.getString("date")
                                .replaceFirst("(T\\d\\d:\\d\\d):\\d\\d(\\.\\d+)?Z$", "$1Z")).getTime();
                        // This skips events that kicked off more than 2 h ago (7,200,000 ms) and
                        // any event not earlier than the best so far, so across leagues the
                        // earliest kick-off wins.
                        if (at < System.currentTimeMillis() - 7_200_000L || at >= best) continue;
                        JSONArray competitors = e.getJSONArray("competitions").getJSONObject(0)
                                .getJSONArray("competitors");
                        for (int j = 0; j < competitors.length(); j++) {
                            JSONObject cm = competitors.getJSONObject(j);
                            JSONObject t = cm.getJSONObject("team");
                            if (t.getString("id").equals(team)) {
                                out.put("home", "home".equals(cm.optString("homeAway")));
                            } else {
                                String name = teamName(t.getString("id"));
                                if (name.isEmpty()) name = t.optString("displayName");
                                out.put("opp", name);
                            }
                        }
                        out.put("t", at);
                        best = at;
                        // Only the first event in a league's list that passes the window is taken.
                        // A later league can replace it only with an earlier kick-off.
                        break;
                    }
                }
                // pulled counts leagues that answered, even with no events. The error result is
                // not saved, so the cached fixture stays. A reply with no qualifying event saves
                // an object without "t".
                if (pulled == 0) { back(cb, out.put("err", true)); return; }
                save(app, key, out);
                back(cb, out);
            } catch (Exception e) { /* silent */ }
        });
    }

    /* ─── Schedule: every followed team, one list ─── */

    /** Upcoming fixtures (including those kicked off within the last two
     *  hours) of all followed teams across their leagues, chronological, at
     *  most 12. Cached for an hour; delivers {teams, at, list}. */
    static void fixtures(Context ctx, List<String> teams, Got cb) {
        Context app = ctx.getApplicationContext();
        JSONObject c = cached(app, "fx");
        // The team list is compared by its toString, so the same teams in a different order count
        // as a new list and trigger a fetch.
        boolean sameTeams = teams.toString().equals(c.optString("teams"));
        if (sameTeams && c.has("list")) cb.got(c);
        // Parsed as (same teams and fresh) or offline. A changed team list ignores the hour but
        // still respects the failure cooldown.
        if (sameTeams && System.currentTimeMillis() - c.optLong("at") < 3_600_000L || offline(app, "fx")) return;
        BG.execute(() -> {
            try {
                List<JSONObject> all = new ArrayList<>();
                java.util.Set<String> dedup = new java.util.HashSet<>();
                // Two hours before now, so matches still in play stay in the list.
                long graceFrom = System.currentTimeMillis() - 2 * 3_600_000L;
                int pulled = 0;
                for (String id : teams) for (String slug : teamLeagues(id)) {
                    JSONArray evs;
                    try {
                        evs = new JSONObject(get("https://site.api.espn.com/apis/site/v2/sports/soccer/"
                                + slug + "/teams/" + id + "/schedule?fixture=true"))
                                .optJSONArray("events");
                        pulled++;
                    } catch (Exception e) { continue; } // one unreachable league leaves the rest standing
                    for (int i = 0; evs != null && i < evs.length(); i++) {
                        JSONObject e = evs.getJSONObject(i);
                        if (!dedup.add(e.optString("id"))) continue; // a shared fixture shows once
                        long at = SaverFeed.time(e.getString("date"));
                        if (at < graceFrom) continue;
                        JSONObject comp = e.getJSONArray("competitions").getJSONObject(0);
                        JSONObject fx = new JSONObject()
                                .put("t", at).put("team", id).put("slug", slug)
                                .put("comp", SaverFeed.COMP.containsKey(slug) ? SaverFeed.COMP.get(slug) : "");
                        JSONArray competitors = comp.getJSONArray("competitors");
                        for (int j = 0; j < competitors.length(); j++) {
                            JSONObject cm = competitors.getJSONObject(j);
                            JSONObject t = cm.getJSONObject("team");
                            String name = teamName(t.optString("id"));
                            if (name.isEmpty()) name = t.optString("shortDisplayName", t.optString("displayName"));
                            fx.put("home".equals(cm.optString("homeAway")) ? "h" : "a", name);
                        }
                        JSONObject venue = comp.optJSONObject("venue");
                        if (venue != null) fx.put("venue", venue.optString("fullName"));
                        // Broadcasters, from both shapes ESPN serves.
                        java.util.LinkedHashSet<String> tv = new java.util.LinkedHashSet<>();
                        JSONArray broadcasts = comp.optJSONArray("broadcasts");
                        for (int b = 0; broadcasts != null && b < broadcasts.length(); b++) {
                            JSONArray names = broadcasts.getJSONObject(b).optJSONArray("names");
                            for (int n = 0; names != null && n < names.length(); n++) tv.add(names.optString(n));
                        }
                        JSONArray geoBroadcasts = comp.optJSONArray("geoBroadcasts");
                        for (int b = 0; geoBroadcasts != null && b < geoBroadcasts.length(); b++) {
                            JSONObject media = geoBroadcasts.getJSONObject(b).optJSONObject("media");
                            if (media != null && !media.optString("shortName").isEmpty())
                                tv.add(media.optString("shortName"));
                        }
                        // Every ksa.* fixture gets this fixed label after the ESPN names. The
                        // LinkedHashSet keeps first-seen order and drops a repeated name.
                        if (slug.startsWith("ksa.")) tv.add("ثمانية");
                        fx.put("tv", new JSONArray(tv));
                        all.add(fx);
                    }
                }
                // No league answered: keep the cached list and cool the key down.
                if (pulled == 0) { failed("fx"); return; }
                // Collections.sort is stable, so fixtures with the same kick-off keep collection
                // order: team order first, then league order.
                Collections.sort(all, (a, b) -> Long.compare(a.optLong("t"), b.optLong("t")));
                JSONArray out = new JSONArray();
                // At most 12 entries are kept after sorting, so these are the 12 earliest.
                for (int i = 0; i < all.size() && i < 12; i++) out.put(all.get(i));
                JSONObject d = new JSONObject().put("teams", teams.toString())
                        .put("at", System.currentTimeMillis()).put("list", out);
                save(app, "fx", d);
                back(cb, d);
            } catch (Exception e) { failed("fx"); }
        });
    }

    /* ─── Plumbing ─── */

    /** Weather URL on the app's cloud proxy for a city and number of days. */
    static String wx(Context ctx, Cities.City city, int days) throws Exception {
        // Zone names contain '/' and may contain '+', so they are encoded before going into the
        // query.
        String tz = java.net.URLEncoder.encode(city.tz, "UTF-8");
        return Cloud.base(ctx) + "/wx?lat=" + city.lat + "&lon=" + city.lon
                + "&days=" + days + "&tz=" + tz;
    }

    /** GET a URL as UTF-8 text, refusing bodies over 4 MB. */
    static String get(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "Rattib/1 (Android TV)");
        c.setRequestProperty("X-Rattib", "1");
        // getInputStream throws for HTTP error statuses, so a 404 or 500 reaches the caller's
        // catch as a failure.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                // 4 × 1024 × 1024 = 4,194,304 bytes. A body of exactly that size passes, and one
                // byte more throws.
                if (out.size() + n > 4 * 1024 * 1024) throw new IOException("big");
                out.write(buf, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /* ─── Digits ─── */

    // Global digit style: Latin when the feed bundle asks for "latn",
    // Arabic-Indic otherwise.
    static volatile boolean latn;

    /** Set the digit style from the feed bundle. */
    static void digitsFrom(JSONObject feed) {
        // A null bundle, or any value other than "latn", selects Arabic-Indic digits.
        latn = feed != null && "latn".equals(feed.optString("digits"));
    }

    /** Force a string's Arabic-Indic digits to Latin numerals. */
    static String toLatn(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        // '٠'–'٩' map in order onto '0'–'9', so "١٢" becomes "12". Other characters are copied
        // unchanged.
        for (char ch : s.toCharArray()) b.append(ch >= '٠' && ch <= '٩' ? (char) ('0' + (ch - '٠')) : ch);
        return b.toString();
    }

    /** Convert Latin digits to Arabic-Indic, or everything to Latin when the
     *  Latin style is on. */
    static String ar(String s) {
        // In Latin mode, Arabic-Indic digits are converted and Latin ones are left as they are.
        // Unlike toLatn, this needs a non-null string.
        if (latn) return toLatn(s);
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) b.append(ch >= '0' && ch <= '9' ? (char) ('٠' + (ch - '0')) : ch);
        return b.toString();
    }
}
