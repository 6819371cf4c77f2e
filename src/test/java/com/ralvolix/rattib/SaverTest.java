package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static JSONObject side(String id, String n, String s) throws Exception {
        return new JSONObject().put("id", id).put("n", n).put("s", s).put("logo", "");
    }

    @Test public void previewAndSaverKeyOpenItAndAnyKeyClosesIt() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        Acts.act(a, "preview", "");
        assertEquals(ScreensaverActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Keys.run(Robolectric.buildService(SleepService.class).get(), new JSONObject().put("a", "saver"));
        assertEquals(ScreensaverActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // While the licence is locked the screensaver closes itself as it comes up.
        assertTrue(Robolectric.buildActivity(ScreensaverActivity.class).setup().get().isFinishing());
        ScreensaverActivity s = Robolectric.buildActivity(ScreensaverActivity.class).create().get();
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(s.isFinishing());
    }

    @Test public void saverShowsClockWeatherNextPrayerAndMatches() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Cities.City city = Cities.current(app);
        long now = System.currentTimeMillis();
        app.getSharedPreferences("feed", 0).edit()
                .putString("wxfull", new JSONObject().put("c", city.id).put("at", now)
                        .put("current", new JSONObject().put("temperature_2m", 29.6).put("weather_code", 3)).toString())
                .putString("mx", new JSONObject().put("k", SaverFeed.dayKey(now, city.tz)).put("atToday", now)
                        .put("today", new JSONArray().put(new JSONObject().put("id", "1").put("t", now).put("state", "in")
                                .put("home", side("929", "الهلال", "2")).put("away", side("817", "النصر", "1"))))
                        .put("next", new JSONObject().put("2276", new JSONObject().put("id", "2").put("state", "pre")
                                .put("t", now + 86_400_000L).put("home", side("2276", "الاتحاد", "")).put("away", side("86", "ريال مدريد", ""))))
                        .toString()).commit();
        Activity a = Robolectric.setupActivity(Activity.class);
        Saver sv = new Saver(a);
        a.setContentView(sv);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder();
        texts(sv, b);
        String all = b.toString();
        assertTrue(all, all.contains("٣٠° غائم · " + city.name));
        assertTrue(all, all.matches("(?s).*الصلاة القادمة: (الفجر|الظهر|العصر|المغرب|العشاء) [٠-٩]{2}:[٠-٩]{2}\n.*"));
        assertTrue(all, all.contains("الهلال  ٢ - ١  النصر"));
        assertTrue(all, all.matches("(?s).*الاتحاد  [٠-٩]{2}:[٠-٩]{2}  ريال مدريد.*"));
        ClockView clock = null;
        for (int i = 0; i < ((ViewGroup) sv.getChildAt(2)).getChildCount(); i++)
            if (((ViewGroup) sv.getChildAt(2)).getChildAt(i) instanceof ClockView) clock = (ClockView) ((ViewGroup) sv.getChildAt(2)).getChildAt(i);
        assertTrue(clock != null && clock.getMeasuredWidth() > 0);
        assertNotNull(((android.widget.ImageView) sv.getChildAt(0)).getDrawable());
    }
}
