/*
 * Supplies three kinds of data: the current city's weather, a short list of football matches, and
 * team crest bitmaps. weather and matches follow one pattern: they read JSON cached in the "feed"
 * preferences and hand any usable copy to the callback synchronously. When that copy is stale, or
 * belongs to another city or follow list, they fetch on the shared three-thread pool, merge, write
 * back, and post the new object to the main thread. matches passes scoreboard events through
 * simplify, team and important, and pick trims each day to three; BUSY lets one match fetch run at
 * a time, and failUntil pauses fetching for ten minutes after a round with no responses. logo puts
 * an in-memory LRU, a file cache of scaled PNGs and an hour-long failure memo in front of a plain
 * HTTP download.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Data for the Saver: the current city's weather and the important matches
 *  (ESPN scoreboards), both cached in preferences and refreshed on a
 *  background thread. Callers get the cached copy first, then fresh data. */
final class SaverFeed {

    /**
     * Receives cached data synchronously on the caller's thread, and fetched data later on the
     * main thread. It is never called when a fetch fails.
     */
    interface Got { void got(JSONObject data); }
    /**
     * Receives a memory-cache hit synchronously, or a loaded bitmap posted to the main thread. It
     * is not called when the URL is empty, recently failed, or fails now.
     */
    interface GotImage { void got(Bitmap logo); }

    /** Leagues whose scoreboards are checked for today's and yesterday's matches. */
    static final String[] TODAY_LEAGUES = {"ksa.1","uefa.champions","afc.champions","ksa.kings.cup",
            "eng.1","esp.1","ita.1","ger.1","fra.1"};
    static final String[] NEXT_LEAGUES = {"ksa.1","afc.champions","ksa.kings.cup"};
    /**
     * Arabic display names keyed by the same nine slugs as TODAY_LEAGUES.
     */
    static final Map<String, String> COMP = new HashMap<>();
    static {
        COMP.put("ksa.1", "\u062f\u0648\u0631\u064a \u0631\u0648\u0634\u0646");
        COMP.put("uefa.champions", "\u062f\u0648\u0631\u064a \u0623\u0628\u0637\u0627\u0644 \u0623\u0648\u0631\u0648\u0628\u0627");
        COMP.put("afc.champions", "\u062f\u0648\u0631\u064a \u0623\u0628\u0637\u0627\u0644 \u0622\u0633\u064a\u0627");
        COMP.put("ksa.kings.cup", "\u0643\u0623\u0633 \u0627\u0644\u0645\u0644\u0643");
        COMP.put("eng.1", "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a");
        COMP.put("esp.1", "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0625\u0633\u0628\u0627\u0646\u064a");
        COMP.put("ita.1", "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0625\u064a\u0637\u0627\u0644\u064a");
        COMP.put("ger.1", "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0623\u0644\u0645\u0627\u0646\u064a");
        COMP.put("fra.1", "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0641\u0631\u0646\u0633\u064a");
    }

    /** Clubs whose matches count as big (matched by English display name). */
    private static final java.util.Set<String> BIG = new java.util.HashSet<>();
    static { Collections.addAll(BIG,
            "Real Madrid","Barcelona","Atl\u00e9tico Madrid","Manchester City","Liverpool","Arsenal",
            "Chelsea","Manchester United","Tottenham Hotspur","Bayern Munich","Borussia Dortmund",
            "Paris Saint-Germain","Inter Milan","AC Milan","Juventus","Napoli",
            "Al Hilal","Al Nassr","Al Ittihad","Al Ahli"); }

    /** Arabic names for the Saudi league and well-known European clubs;
     *  other names pass through unchanged. */
    private static final Map<String, String> AR = new HashMap<>();
    static { String[] ar = {
        "Abha","\u0623\u0628\u0647\u0627","Al Ahli","\u0627\u0644\u0623\u0647\u0644\u064a",
        "Al Diriyah","\u0627\u0644\u062f\u0631\u0639\u064a\u0629","Al Ettifaq","\u0627\u0644\u0627\u062a\u0641\u0627\u0642",
        "Al Faisaly","\u0627\u0644\u0641\u064a\u0635\u0644\u064a","Al Fateh","\u0627\u0644\u0641\u062a\u062d",
        "Al Fayha","\u0627\u0644\u0641\u064a\u062d\u0627\u0621","Al Hazem","\u0627\u0644\u062d\u0632\u0645",
        "Al Hilal","\u0627\u0644\u0647\u0644\u0627\u0644","Al Ittihad","\u0627\u0644\u0627\u062a\u062d\u0627\u062f",
        "Al Khaleej","\u0627\u0644\u062e\u0644\u064a\u062c","Al Kholood","\u0627\u0644\u062e\u0644\u0648\u062f",
        "Al Nassr","\u0627\u0644\u0646\u0635\u0631","Al Qadsiah","\u0627\u0644\u0642\u0627\u062f\u0633\u064a\u0629",
        "Al Riyadh","\u0627\u0644\u0631\u064a\u0627\u0636","Al Shabab","\u0627\u0644\u0634\u0628\u0627\u0628",
        "Al Taawoun","\u0627\u0644\u062a\u0639\u0627\u0648\u0646","Neom SC","\u0646\u064a\u0648\u0645",
        "Real Madrid","\u0631\u064a\u0627\u0644 \u0645\u062f\u0631\u064a\u062f",
        "Barcelona","\u0628\u0631\u0634\u0644\u0648\u0646\u0629",
        "Paris Saint-Germain","\u0628\u0627\u0631\u064a\u0633 \u0633\u0627\u0646 \u062c\u064a\u0631\u0645\u0627\u0646",
        "Manchester City","\u0645\u0627\u0646\u0634\u0633\u062a\u0631 \u0633\u064a\u062a\u064a",
        "Liverpool","\u0644\u064a\u0641\u0631\u0628\u0648\u0644",
        "Arsenal","\u0623\u0631\u0633\u0646\u0627\u0644",
        "Bayern Munich","\u0628\u0627\u064a\u0631\u0646 \u0645\u064a\u0648\u0646\u062e",
        "Inter Milan","\u0625\u0646\u062a\u0631 \u0645\u064a\u0644\u0627\u0646",
        "AC Milan","\u0645\u064a\u0644\u0627\u0646",
        "Juventus","\u064a\u0648\u0641\u0646\u062a\u0648\u0633",
        "Atl\u00e9tico Madrid","\u0623\u062a\u0644\u062a\u064a\u0643\u0648 \u0645\u062f\u0631\u064a\u062f",
        "Borussia Dortmund","\u062f\u0648\u0631\u062a\u0645\u0648\u0646\u062f",
        "Chelsea","\u062a\u0634\u064a\u0644\u0633\u064a",
        "Manchester United","\u0645\u0627\u0646\u0634\u0633\u062a\u0631 \u064a\u0648\u0646\u0627\u064a\u062a\u062f",
        "Tottenham Hotspur","\u062a\u0648\u062a\u0646\u0647\u0627\u0645",
        "Napoli","\u0646\u0627\u0628\u0648\u0644\u064a",
        "Benfica","\u0628\u0646\u0641\u064a\u0643\u0627",
        "Sporting CP","\u0633\u0628\u0648\u0631\u062a\u0646\u063a \u0644\u0634\u0628\u0648\u0646\u0629",
        "Bayer Leverkusen","\u0644\u064a\u0641\u0631\u0643\u0648\u0632\u0646",
        "Aston Villa","\u0623\u0633\u062a\u0648\u0646 \u0641\u064a\u0644\u0627",
        "Newcastle United","\u0646\u064a\u0648\u0643\u0627\u0633\u0644",
        "Porto","\u0628\u0648\u0631\u062a\u0648",
        "Atalanta","\u0623\u062a\u0627\u0644\u0627\u0646\u062a\u0627",
        "Roma","\u0631\u0648\u0645\u0627",
        "Ajax","\u0623\u064a\u0627\u0643\u0633",
        "Galatasaray","\u063a\u0644\u0637\u0629 \u0633\u0631\u0627\u064a",
        "Celtic","\u0633\u0644\u062a\u064a\u0643",
        "Como","\u0643\u0648\u0645\u0648",
        "RB Leipzig","\u0644\u0627\u064a\u0628\u0632\u064a\u063a",
        "Villarreal","\u0641\u064a\u0627\u0631\u064a\u0627\u0644",
        "Monaco","\u0645\u0648\u0646\u0627\u0643\u0648",
        "AS Monaco","\u0645\u0648\u0646\u0627\u0643\u0648",
        "PSV Eindhoven","\u0622\u064a\u0646\u062f\u0647\u0648\u0641\u0646",
        "Club Brugge","\u0643\u0644\u0648\u0628 \u0628\u0631\u0648\u062c",
        "Feyenoord","\u0641\u064a\u0646\u0648\u0631\u062f",
        "Olympiacos","\u0623\u0648\u0644\u0645\u0628\u064a\u0627\u0643\u0648\u0633",
        "Marseille","\u0645\u0631\u0633\u064a\u0644\u064a\u0627",
        "Lille","\u0644\u064a\u0644",
        "Eintracht Frankfurt","\u0641\u0631\u0627\u0646\u0643\u0641\u0648\u0631\u062a",
        "Athletic Club","\u0623\u062a\u0644\u062a\u064a\u0643 \u0628\u0644\u0628\u0627\u0648",
        "Real Sociedad","\u0631\u064a\u0627\u0644 \u0633\u0648\u0633\u064a\u062f\u0627\u062f",
        "Sevilla","\u0625\u0634\u0628\u064a\u0644\u064a\u0629",
        "Real Betis","\u0631\u064a\u0627\u0644 \u0628\u064a\u062a\u064a\u0633",
        "Valencia","\u0641\u0627\u0644\u0646\u0633\u064a\u0627",
        "Girona","\u062c\u064a\u0631\u0648\u0646\u0627",
        "Lazio","\u0644\u0627\u062a\u0633\u064a\u0648",
        "Fiorentina","\u0641\u064a\u0648\u0631\u0646\u062a\u064a\u0646\u0627",
        "Bologna","\u0628\u0648\u0644\u0648\u0646\u064a\u0627",
        "VfB Stuttgart","\u0634\u062a\u0648\u062a\u063a\u0627\u0631\u062a",
        "Lyon","\u0644\u064a\u0648\u0646",
        "Nice","\u0646\u064a\u0633",
        "Lens","\u0644\u0627\u0646\u0633",
        "Fenerbahce","\u0641\u0646\u0631\u0628\u062e\u0634\u0629",
        "Besiktas","\u0628\u0634\u0643\u062a\u0627\u0634",
        "Slavia Prague","\u0633\u0644\u0627\u0641\u064a\u0627 \u0628\u0631\u0627\u063a",
        "Shakhtar Donetsk","\u0634\u0627\u062e\u062a\u0627\u0631",
        "Brighton & Hove Albion","\u0628\u0631\u0627\u064a\u062a\u0648\u0646",
        "West Ham United","\u0648\u0633\u062a \u0647\u0627\u0645",
        "Everton","\u0625\u064a\u0641\u0631\u062a\u0648\u0646",
        "Nottingham Forest","\u0646\u0648\u062a\u0646\u063a\u0647\u0627\u0645"}; for (int i = 0; i < ar.length; i += 2) AR.put(ar[i], ar[i + 1]); }

    /**
     * With the default entry size of one, this holds up to 60 bitmaps whatever their pixel size.
     * Keys are the URL alone, not the requested width.
     */
    private static final LruCache<String, Bitmap> LOGOS =
            new LruCache<String, Bitmap>(60);
    /**
     * URL to the time of its last failed load. It is written from pool threads, so every access
     * synchronizes on the map itself.
     */
    private static final Map<String, Long> LOGO_FAILED = new HashMap<>();
    /**
     * Set by the compareAndSet in matches and cleared in that task's finally block, so at most one
     * match refresh is in flight.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    /** Frees the in-memory logo cache; logos reload from the file cache. */
    static void trim() { LOGOS.evictAll(); }

    /**
     * Only static members; never instantiated.
     */
    private SaverFeed() {}

    /**
     * Shared store for both caches: key "wxfull" for weather and "mx" for matches.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("feed", Context.MODE_PRIVATE);
    }

    /**
     * Never returns null: a missing key reads as "{}" and unparsable text becomes an empty object.
     */
    static JSONObject cached(Context c, String key) {
        try { return new JSONObject(prefs(c).getString(key, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** The current city's weather: the cached copy is delivered at once, and it
     *  is refreshed on the background thread when older than an hour or when
     *  it belongs to another city. */
    static void weather(Context c, final Got got) {
        // The application context, not the caller's, is what the background task and preferences
        // hold on to.
        final Context app = c.getApplicationContext();
        final Cities.City city = Cities.current(app);
        final JSONObject cached = cached(app, "wxfull");
        // A cache from another city is neither shown nor treated as fresh, so switching city
        // always forces a fetch.
        boolean warm = city.id.equals(cached.optString("c"));
        if (warm && cached.has("current")) got.got(cached); // show first
        // Example: saved 40 minutes ago gives 2,400,000 ms, under 3,600,000, so no fetch. A
        // missing "at" reads as 0 and always counts as stale.
        if (warm && System.currentTimeMillis() - cached.optLong("at") < 3600000L) return;
        // Any failure is swallowed: the cache stays as it was, got is not called, and the next
        // call simply tries again without any backoff.
        BG.execute(() -> {
            try {
                JSONObject fresh = new JSONObject(Feed.get(Feed.wx(app, city, 2)));
                fresh.put("c", city.id).put("at", System.currentTimeMillis());
                prefs(app).edit().putString("wxfull", fresh.toString()).apply();
                // Posting moves the callback onto the main thread even though the fetch ran on the
                // pool.
                MAIN.post(() -> got.got(fresh));
            } catch (Exception ignored) {}
        });
    }

    /** WMO weather code -> Arabic label. */
    static String sky(int c) {
        // Codes 1 and 2 share one label, and 80–82 share the 61–67 label. Codes outside the listed
        // ranges, such as 85, return an empty string.
        if (c == 0) return "\u0635\u0627\u0641\u064a";
        if (c <= 2) return "\u063a\u0627\u0626\u0645 \u062c\u0632\u0626\u064a\u0627\u064b";
        if (c == 3) return "\u063a\u0627\u0626\u0645";
        if (c == 45 || c == 48) return "\u0636\u0628\u0627\u0628";
        if (c >= 51 && c <= 57) return "\u0631\u0630\u0627\u0630";
        if ((c >= 61 && c <= 67) || (c >= 80 && c <= 82)) return "\u0645\u0637\u0631";
        if (c >= 71 && c <= 77) return "\u062b\u0644\u062c";
        if (c >= 95) return "\u0639\u0627\u0635\u0641\u0629 \u0631\u0639\u062f\u064a\u0629";
        return "";
    }

    /** True when any network path is up (false = certainly offline). */
    static boolean online(Context c) {
        // A missing service or a thrown error (for example without network-state permission)
        // reports online, so callers still try to fetch.
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetwork() != null;
        } catch (Exception e) { return true; }
    }

    /** Today's and yesterday's important matches, and the next match of each
     *  followed team: the cache is delivered at once, then stale parts are
     *  refreshed on the background thread. */
    static void matches(Context c, final List<String> follows, boolean today, boolean next, final Got got) {
        final Context app = c.getApplicationContext();
        final JSONObject cache = cached(app, "mx");
        // Day keys use the city's time zone, so "today" follows the chosen city rather than the
        // device.
        final String tz = Cities.current(app).tz;
        final String todayKey = dayKey(System.currentTimeMillis(), tz);
        // Any non-empty cache is delivered first, even one from an earlier day or a different
        // follow list; stale parts are replaced only if the fetch below succeeds.
        if (cache.length() > 0) got.got(cache);
        // Refresh every six minutes while a match is live or near kickoff,
        // otherwise every half hour.
        long now = System.currentTimeMillis();
        // A cached match that is live or within two hours of now makes the today list refresh
        // after six minutes instead of thirty.
        long maxAge = hot(cache, now) ? 360_000L : 30 * 60_000L;
        // Refresh today's list when the city day has rolled over or the list is older than maxAge.
        // A missing "atToday" reads as 0 and is always stale.
        boolean wantToday = today && (!todayKey.equals(cache.optString("k"))
                || now - cache.optLong("atToday") > maxAge);
        // The follow list is compared as its toString(), so reordering the same teams also counts
        // as a change.
        // An emptied list still counts as a change, so the last team's next match goes.
        boolean wantNext = next && (!follows.toString().equals(cache.optString("follow"))
                || !follows.isEmpty() && now - cache.optLong("atNext") > 60L * 60_000L);
        // Nothing stale means the cached delivery above is all the caller gets.
        if (!wantToday && !wantNext) return;
        // Inside the backoff window, or with no active network, the call returns before taking
        // BUSY.
        if (now < failUntil || !online(app)) return;
        // A call that loses this race gets only the cache; the fresh result goes to the winning
        // call's callback.
        if (!BUSY.compareAndSet(false, true)) return; // only one fetch at a time
        // Copies into effectively final locals for the lambda.
        final boolean doToday = wantToday, doNext = wantNext;
        BG.execute(() -> {
            try {
                // A copy made by round-tripping text, so the object already handed to got is not
                // changed. Parts not refreshed this round carry over unchanged.
                JSONObject out = new JSONObject(cache.toString()); // start from cache
                if (doToday) {
                    List<JSONObject> todays = new ArrayList<>();
                    List<JSONObject> yesterdays = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    String yKey = dayKey(System.currentTimeMillis() - 86_400_000L, tz);
                    int fetched = 0; // completed requests, even with no matches
                    for (String lg : TODAY_LEAGUES) {
                        for (int off = -1; off <= 1; off++) {
                            String date = dayKey(System.currentTimeMillis() + off * 86_400_000L, tz);
                            JSONArray evs;
                            try {
                                JSONObject s = new JSONObject(Feed.get(
                                        ESPN + lg + "/scoreboard?dates=" + date));
                                evs = s.optJSONArray("events");
                                // Counts every parsed response, even an empty one; a failed
                                // request is skipped and not counted.
                                fetched++;
                            } catch (Exception ignored) { continue; }
                            for (int i = 0; evs != null && i < evs.length(); i++) {
                                JSONObject e = simplify(evs.getJSONObject(i), lg);
                                // seen drops an event already kept from another date request, and
                                // importance 0 drops matches that are neither followed nor big.
                                if (e == null || seen.contains(e.getString("id"))
                                        || important(e, follows) == 0) continue;
                                String k = dayKey(e.getLong("t"), tz);
                                // Events on any other day (such as tomorrow) are dropped and not
                                // marked seen.
                                if (k.equals(todayKey)) { seen.add(e.getString("id")); todays.add(e); }
                                else if (k.equals(yKey) && "post".equals(e.optString("state"))) {
                                    seen.add(e.getString("id")); yesterdays.add(e); }
                            }
                        }
                    }
                    // Not a single response across all leagues = offline: back
                    // off ten minutes instead of probing the network forever.
                    if (fetched == 0) failUntil = System.currentTimeMillis() + 600_000L;
                    // With zero responses, the cached "k", "today" and "yest" stay and atToday is
                    // not bumped, so the next allowed call retries.
                    if (fetched > 0) out.put("k", todayKey)
                        .put("today", pick(todays, follows))
                        .put("yest", pick(yesterdays, follows))
                        .put("atToday", System.currentTimeMillis());
                }
                if (doNext) {
                    // Maps a followed team id to its earliest upcoming match across all of that
                    // team's leagues.
                    JSONObject seen = new JSONObject();
                    // A three-hour grace keeps a match that kicked off up to three hours ago, but
                    // is not marked "post", as the team's next match.
                    long graceFrom = System.currentTimeMillis() - 3L * 60L * 60L * 1000L;
                    int fetched = 0;
                    for (String tid : follows) {
                        // Each followed team is queried once per league that Feed.teamLeagues
                        // returns for it.
                        for (String lg : Feed.teamLeagues(tid)) {
                            JSONArray evs;
                            try {
                                JSONObject s = new JSONObject(Feed.get(
                                        ESPN + lg + "/teams/" + tid
                                                + "/schedule?fixture=true"));
                                evs = s.optJSONArray("events");
                                fetched++;
                            } catch (Exception ignored) { continue; }
                            for (int i = 0; evs != null && i < evs.length(); i++) {
                                JSONObject e = simplify(evs.getJSONObject(i), lg);
                                if (e == null || "post".equals(e.optString("state"))
                                        || e.getLong("t") < graceFrom) continue;
                                JSONObject old = seen.optJSONObject(tid);
                                // Keeps the earliest: a match at 18:00 replaces one already held
                                // for the same team at 20:00.
                                if (old == null || e.getLong("t") < old.getLong("t")) seen.put(tid, e); }
                        }
                    }
                    // An empty follow list still writes an empty "next" and "[]", which clears
                    // earlier entries. With teams followed and no response, the old "next" and
                    // atNext stay.
                    if (fetched > 0 || follows.isEmpty()) out.put("next", seen).put("follow", follows.toString())
                            .put("atNext", System.currentTimeMillis());
                }
                // Written even when neither part changed, since out started as the old cache.
                prefs(app).edit().putString("mx", out.toString()).apply();
                MAIN.post(() -> got.got(out));
            } catch (Exception ignored) {
            } finally { BUSY.set(false); }
        });
    }

    /**
     * Looks only at today's cached list. Example: kickoff at 20:00 and now 18:30 is 5,400,000 ms,
     * under 7,200,000, so the list counts as hot.
     */
    private static boolean hot(JSONObject cache, long now) {
        JSONArray a = cache.optJSONArray("today");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e != null && ("in".equals(e.optString("state"))
                    || Math.abs(e.optLong("t") - now) < 7200_000L)) return true;
        }
        return false;
    }

    /**
     * Flattens one scoreboard event into id, slug, t, state, clock, home and away. Any competitor
     * not marked "home" becomes away, the last one winning. Returns null when a side is missing or
     * any required field or the date fails, and callers skip nulls.
     */
    private static JSONObject simplify(JSONObject ev, String slug) {
        try {
            JSONObject comp = ev.getJSONArray("competitions").getJSONObject(0);
            JSONArray cs = comp.getJSONArray("competitors");
            JSONObject home = null, away = null;
            for (int i = 0; i < cs.length(); i++) {
                JSONObject x = cs.getJSONObject(i);
                if ("home".equals(x.optString("homeAway"))) home = x; else away = x;
            }
            if (home == null || away == null) return null;
            // Status is read from the competition first, then from the event.
            JSONObject st = comp.optJSONObject("status");
            if (st == null) st = ev.optJSONObject("status");
            // A status without a "type" object throws, so the whole event is dropped. A missing
            // status or state means "pre", and a missing status gives an empty clock.
            return new JSONObject()
                    .put("id", ev.getString("id"))
                    .put("slug", slug)
                    .put("t", time(ev.getString("date")))
                    .put("state", st != null ? st.getJSONObject("type").optString("state", "pre") : "pre")
                    .put("clock", st == null ? "" : st.optString("displayClock"))
                    .put("home", team(home))
                    .put("away", team(away));
        } catch (Exception e) { return null; }
    }

    /**
     * Builds id, n (display name), logo URL, s (score text) and big. big is looked up by the
     * English full name, before any translation.
     */
    private static JSONObject team(JSONObject c) throws Exception {
        JSONObject t = c.getJSONObject("team");
        String full = t.optString("displayName");
        // Arabic name by full or short name, else the short name (or the full one when it is empty).
        String n = AR.containsKey(full) ? AR.get(full)
                : AR.containsKey(t.optString("shortDisplayName"))
                ? AR.get(t.optString("shortDisplayName"))
                : t.optString("shortDisplayName").isEmpty() ? full : t.optString("shortDisplayName");
        return new JSONObject().put("id", t.optString("id")).put("n", n)
                .put("logo", t.optString("logo")).put("s", c.optString("score"))
                .put("big", BIG.contains(full));
    }

    /** Ranks a match: 3 for a followed team, 2 for two big clubs, 1 for a
     *  Champions League match with a big club, 0 otherwise. */
    private static int important(JSONObject e, List<String> follow) {
        // simplify always sets home and away, so both are present here.
        JSONObject h = e.optJSONObject("home"), a = e.optJSONObject("away");
        // Follows hold team ids as strings, compared with the id from team().
        if (follow.contains(h.optString("id")) || follow.contains(a.optString("id"))) return 3;
        if (h.optBoolean("big") && a.optBoolean("big")) return 2;
        if ("uefa.champions".equals(e.optString("slug"))
                && (h.optBoolean("big") || a.optBoolean("big"))) return 1;
        return 0;
    }

    /** Most important first, then earliest; keeps at most three, ordered by time. */
    private static JSONArray pick(List<JSONObject> list, final List<String> follow) {
        // Sorts the caller's list in place: higher rank first, then earlier kickoff.
        Collections.sort(list, (a, b) -> {
            int diff = important(b, follow) - important(a, follow);
            return diff == 0 ? Long.compare(a.optLong("t"), b.optLong("t")) : diff;
        });
        // Example: ranks 3 at 21:00, 2 at 18:00, 2 at 20:00 and 1 at 16:00 keep the first three.
        // Those are then re-sorted by time to 18:00, 20:00, 21:00. An empty list yields an empty
        // array.
        list = new ArrayList<>(list.subList(0, Math.min(3, list.size())));
        Collections.sort(list, (a, b) -> Long.compare(a.optLong("t"), b.optLong("t")));
        // The subList view is copied first so the second sort works on a list of its own.
        JSONArray arr = new JSONArray();
        for (JSONObject e : list) arr.put(e);
        return arr;
    }

    /** ESPN dates are UTC ("...Z"); seconds and fractions are dropped so the
     *  fixed minute-precision format parses them. */
    static long time(String iso) throws Exception {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and up to three pool
        // threads may parse at once.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: "T19:30:00.000Z" becomes "T19:30Z". A value already in minute form passes
        // unchanged; one with a non-Z offset fails to parse and throws.
        return f.parse(iso.replaceFirst("(T\\d\\d:\\d\\d):\\d\\d(\\.\\d+)?Z$", "$1Z")).getTime();
    }

    /** Calendar day (yyyyMMdd) in the city's zone, whatever the device zone says. */
    static String dayKey(long millis, String tz) {
        // A new formatter per call for the same thread-safety reason. An unknown zone id falls
        // back to GMT.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone(tz));
        // Example: 23:30 UTC in a zone three hours ahead is 02:30 local, so the key is the next
        // day.
        return df.format(new Date(millis));
    }

    /** A team crest, cached in memory and as files, scaled to the given width. */
    static void logo(Context c, final String url, final int width, final GotImage got) {
        // An empty or null URL returns without calling got.
        if (url == null || url.isEmpty()) return;
        final Bitmap hit = LOGOS.get(url);
        if (hit != null) { got.got(hit); return; }
        synchronized (LOGO_FAILED) { // a failed URL waits an hour before a retry
            Long failed = LOGO_FAILED.get(url);
            if (failed != null && System.currentTimeMillis() - failed < 3600_000L) return;
        }
        // Resolved on the caller's thread from the caller's context; the pool task uses only the
        // File.
        final File dir = new File(c.getCacheDir(), "logos");
        BG.execute(() -> {
            try {
                // The file name comes from the URL's hash code, and the file stores the image
                // already scaled to the width first requested.
                File f = new File(dir, Integer.toHexString(url.hashCode()) + ".png");
                byte[] raw;
                if (f.exists()) {
                    try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                        int len = (int) f.length();
                        raw = new byte[len];
                        // Loops because a single read may return fewer bytes than asked; a
                        // premature end of file stops it.
                        for (int off = 0; off < len; ) {
                            int r = in.read(raw, off, len - off); if (r < 0) break; off += r;
                        }
                    }
                } else {
                    java.net.HttpURLConnection con = (java.net.HttpURLConnection) new URL(url).openConnection();
                    // Connect and read timeouts bound how long a pool thread can be held. An HTTP
                    // error makes getInputStream throw, which is recorded as a failure below.
                    con.setConnectTimeout(8000); con.setReadTimeout(10000);
                    try (java.io.InputStream in = con.getInputStream()) {
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[8192]; int r;
                        while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                        raw = out.toByteArray();
                    } finally { con.disconnect(); }
                }
                // Decode with a power-of-two sample size near the target width,
                // then scale to it and keep the result in the file cache.
                BitmapFactory.Options bo = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth without allocating pixels.
                bo.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bo);
                int sample = 1;
                while (bo.outWidth / (sample * 2) >= width) sample *= 2;
                bo.inJustDecodeBounds = false; bo.inSampleSize = sample;
                Bitmap small = BitmapFactory.decodeByteArray(raw, 0, raw.length, bo);
                if (small == null) throw new IllegalStateException("decode");
                // Keeps the aspect ratio: a 125×150 decode at width 100 gives height 150*100/125 =
                // 120. max(1, …) avoids dividing by zero.
                Bitmap m = Bitmap.createScaledBitmap(small, width,
                        small.getHeight() * width / Math.max(1, small.getWidth()),
                        true);
                // Only a downloaded image is written; one read from the file is not rewritten.
                if (!f.exists()) {
                    dir.mkdirs();
                    // Written beside it and renamed, so a failed or cut write leaves no part file
                    // under the cached name.
                    File part = new File(dir, f.getName() + ".part");
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(part)) {
                        m.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    part.renameTo(f);
                }
                // The memory cache is filled only after a successful decode, so later calls are
                // answered synchronously.
                LOGOS.put(url, m);
                MAIN.post(() -> got.got(m));
            } catch (Throwable ignored) {
                synchronized (LOGO_FAILED) { LOGO_FAILED.put(url, System.currentTimeMillis()); }
            }
        });
    }

    /**
     * League slug plus "/scoreboard" or "/teams/…/schedule" are appended to this base.
     */
    private static final String ESPN = "https://site.api.espn.com/apis/site/v2/sports/soccer/";
    /**
     * Written on a pool thread and read by callers of matches; volatile makes the write visible.
     * Zero means no backoff.
     */
    private static volatile long failUntil;
    /**
     * Three shared threads run weather, match and logo tasks, so a long match refresh holds one
     * thread while the other two serve the rest.
     */
    private static final ExecutorService BG = Executors.newFixedThreadPool(3);
    /**
     * Every fresh callback is posted through this handler so it runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
}
