/*
 * Checks that majlis mode, with guests turned on, is held behind the licence. The "majlis" act
 * launches MajlisActivity, which finishes at once and sends the user to MainActivity's "activate"
 * section. The test then runs RemoteServer on its fixed port. The guest page at /g still answers
 * 200 with a fixed Arabic notice, and an image upload to /g/up is refused with 403.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The majlis mode behind the licence gate, and its guest pages while it is not running. */
@RunWith(RobolectricTestRunner.class)
public class MajlisTest {

    private final Application c = RuntimeEnvironment.getApplication();

    @Test public void actAsksForActivationAndGuestsFindUploadsClosed() throws Exception {
        Majlis.save(c, new JSONObject().put("guests", true));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The act itself reports ok even though the activity it starts then turns the user away.
        assertTrue(Acts.act(host, "majlis", "").getBoolean("ok"));
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(MajlisActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<MajlisActivity> mc = Robolectric.buildActivity(MajlisActivity.class, i).setup();
        // The activity finishes during setup, before any user input.
        assertTrue(mc.get().isFinishing());
        Intent s = shadowOf(mc.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), s.getComponent().getClassName());
        assertEquals("activate", s.getStringExtra("section"));
        // Takes the finished activity through the rest of its lifecycle.
        mc.pause().stop().destroy();

        RemoteServer rs = new RemoteServer(c, null);
        rs.start();
        try {
            String base = "http://127.0.0.1:" + RemoteServer.PORT + "/g";
            HttpURLConnection g = null;
            // Retries while the server is not yet listening. Calling getResponseCode inside the
            // try forces the connect, so a ConnectException lands here. After about 100 tries at
            // 50 ms apart, roughly 5 s, the exception is rethrown.
            for (int k = 0; g == null; k++)
                try { g = (HttpURLConnection) new URL(base + "?t=" + Guests.token(c)).openConnection(); g.getResponseCode(); }
                catch (java.net.ConnectException e) { g = null; if (k > 100) throw e; Thread.sleep(50); }
            assertEquals(200, g.getResponseCode());
            assertTrue(new String(g.getInputStream().readAllBytes(), "UTF-8").contains("استقبال الصور مقفل"));

            // The request carries the guest token and a name in the query, and three bytes sent as
            // a JPEG.
            HttpURLConnection up = (HttpURLConnection) new URL(base + "/up?t=" + Guests.token(c) + "&n=Noura").openConnection();
            up.setDoOutput(true);
            up.setRequestProperty("Content-Type", "image/jpeg");
            try (OutputStream o = up.getOutputStream()) { o.write(new byte[]{1, 2, 3}); }
            // Reading the code sends the request once the body stream is closed.
            assertEquals(403, up.getResponseCode());
        } finally { rs.stop(); }
    }
}
