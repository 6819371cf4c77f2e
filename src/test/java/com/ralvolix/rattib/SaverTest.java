package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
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

    /** The crest cache is keyed by URL alone: leave no crest of this screen's size for later tests. */
    @After public void forgetCrests() { SaverFeed.trim(); }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test public void previewAndSaverKeyOpenItAndAnyKeyClosesIt() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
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

    @Test public void saverShowsClockWeatherNextPrayerAndMatchesFromTheStandIn() throws Exception {
        cloud.Hosts.start();
        app.getSharedPreferences("ui", 0).edit().putString("cfg", "{\"saver\":{\"teams\":[\"929\"]}}").commit();
        Activity a = Robolectric.setupActivity(Activity.class);
        Saver sv = new Saver(a);
        a.setContentView(sv);
        ViewGroup rows = (ViewGroup) ((ViewGroup) sv.getChildAt(2)).getChildAt(4);
        View weather = ((ViewGroup) sv.getChildAt(2)).getChildAt(1);
        for (int i = 0; i < 3000 && (rows.getChildCount() == 0 || !weather.isShown()
                || ((ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getDrawable() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        StringBuilder b = new StringBuilder();
        texts(sv, b);
        String all = b.toString();
        assertTrue(all, all.matches("(?s)[٠-٩]+° \\S+.*، " + Cities.current(app).name + "\n.*"));
        assertTrue(all, all.matches("(?s).*الصلاة القادمة: (الفجر|الظهر|العصر|المغرب|العشاء) [٠-٩]{2}:[٠-٩]{2}\n.*"));
        // A followed team's match: crests either side, the kick-off time or the score between.
        assertTrue(all, all.contains("الهلال") && all.matches("(?s).*\n[^\n]+  ([٠-٩]{2}:[٠-٩]{2}|[٠-٩]+ - [٠-٩]+)  [^\n]+\n.*"));
        ClockView clock = (ClockView) ((ViewGroup) sv.getChildAt(2)).getChildAt(0);
        assertTrue(clock.getMeasuredWidth() > 0);
        assertNotNull(((ImageView) sv.getChildAt(0)).getDrawable());
    }
}
