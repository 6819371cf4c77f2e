/*
 * With no active network, the "preview" act and a "saver" key sent through Keys.run each start
 * ScreensaverActivity. While the licence is locked, a screensaver built directly finishes during
 * its own setup.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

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

    @Test public void previewAndSaverKeyOpenItAndItClosesWhileLocked() throws Exception {
        // A null active network means neither launch path has a network to work with.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity a = Robolectric.setupActivity(Activity.class);
        Acts.act(a, "preview", "");
        assertEquals(ScreensaverActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The SleepService is built but never created, and only handed to Keys.run as its context.
        Keys.run(Robolectric.buildService(SleepService.class).get(), new JSONObject().put("a", "saver"));
        // Each launch is read from the application's queue, in the order it was started.
        assertEquals(ScreensaverActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // While the licence is locked the screensaver closes itself as it comes up.
        assertTrue(Robolectric.buildActivity(ScreensaverActivity.class).setup().get().isFinishing());
    }
}
