package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.Assert.*;

/** Weather, verse and football computed by the stand-in, and the caches when it is out of reach. */
@RunWith(RobolectricTestRunner.class)
public class FeedNetTest {

    private Activity act;

    @Before public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        Net.up(act);
        Cities.set(act, Cities.ALL[0]);
    }

    /** Calls a feed with a callback and waits for an answer that passes the check. */
    static JSONObject got(java.util.function.Consumer<AtomicReference<JSONObject>> call, Predicate<JSONObject> ok) throws Exception {
        AtomicReference<JSONObject> r = new AtomicReference<>();
        call.accept(r);
        Acts.until("feed", 60_000, () -> r.get() != null && ok.test(r.get()));
        return r.get();
    }

    @Test public void weatherVerseFootball() throws Exception {
        JSONObject wx = got(r -> Feed.weather(act, r::set), d -> d.has("t"));
        assertTrue(wx.getInt("hi") > wx.getInt("lo"));
        JSONObject wk = got(r -> Feed.week(act, Cities.ALL[0], r::set), d -> d.has("daily"));
        assertEquals(7, wk.getJSONObject("daily").getJSONArray("temperature_2m_max").length());

        JSONObject vs = got(r -> Feed.verse(act, 30, 5000, r::set), d -> d.has("t"));
        assertTrue(vs.getString("s").startsWith("سورة "));
        assertTrue(vs.getInt("n") >= 1 && vs.getInt("n") <= 6236);

        JSONObject m = got(r -> Feed.match(act, "929", r::set), d -> d.has("team"));
        assertFalse(m.optBoolean("err"));
        assertTrue(m.getLong("t") > System.currentTimeMillis() - 7_200_000L);
        assertFalse(m.getString("opp").isEmpty());
        JSONObject fx = got(r -> Feed.fixtures(act, Arrays.asList("929", "86"), r::set), d -> d.has("list"));
        assertTrue(fx.getJSONArray("list").length() > 2);
        assertEquals("ثمانية", last(fx.getJSONArray("list").getJSONObject(0).getJSONArray("tv"), fx));

        // Out of reach: the cached weather for this city is shown; an unknown edition gives no tafsir.
        Cloud.prefs(act).edit().putString("base", "https://service.example:9").commit();   // nothing listens there
        act.getSharedPreferences("feed", Context.MODE_PRIVATE).edit().putString("wx", new JSONObject(wx.toString()).put("at", 1).toString()).commit();
        AtomicReference<JSONObject> r = new AtomicReference<>();
        Feed.weather(act, r::set);
        assertEquals(wx.getInt("t"), r.get().getInt("t"));   // the stale copy, at once
        AtomicReference<JSONObject> tf = new AtomicReference<>();
        Feed.tafsir(act, 2, tf::set);
        Thread.sleep(3000);
        Acts.until("idle", 60_000, () -> true);
        assertEquals(1, Feed.cached(act, "wx").getLong("at"));   // not replaced
        assertNull(tf.get());
    }

    private static String last(org.json.JSONArray tv, JSONObject fx) throws Exception {
        // Saudi fixtures carry the fixed label after the broadcaster names; others do not.
        for (int i = 0; i < fx.getJSONArray("list").length(); i++) {
            JSONObject f = fx.getJSONArray("list").getJSONObject(i);
            if (f.getString("slug").startsWith("ksa.")) return f.getJSONArray("tv").getString(f.getJSONArray("tv").length() - 1);
        }
        return "";
    }
}
