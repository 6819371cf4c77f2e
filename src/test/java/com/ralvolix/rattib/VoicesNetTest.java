/*
 * Drives the app's action layer through Acts.act against the local hosts that Net.up serves. It
 * lists the voices and plays a test adhan, which downloads makki's full clip, then checks that the
 * saved file's SHA-256 matches the digest in the list. It then corrupts madani's takbir clip on
 * the host, expecting the voice-net error and no saved file, and finally reads the credits text.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;

import cloud.Hosts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The adhan voices the server lists, their download and digest check, and their credits. */
@RunWith(RobolectricTestRunner.class)
public class VoicesNetTest {

    @Test public void voices() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Net.up(act);
        Terms.accept(act);
        // Every media source reports 60,000 ms with no preparation delay, so the shadow player can
        // prepare the downloaded clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        JSONArray vs = Acts.act(act, "voices", "").getJSONArray("voices");
        assertEquals("makki", vs.getJSONObject(0).getString("id"));
        assertFalse(vs.getJSONObject(0).getBoolean("ready"));

        assertTrue(Acts.act(act, "testAdhan", "makki|full").getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Voices.ready(act, "makki"));
        assertEquals(Voices.find(act, "makki").getJSONObject("files").getJSONObject("full").getString("sha256"),
                Updater.sha256(Voices.file(act, "makki", "full")));
        assertTrue(Adhan.playing());
        Adhan.stop();

        // The server's clip changed after the list was read: its digest no longer matches.
        Path clip = Hosts.WWW.resolve("f").resolve("madani-takbir.mp3");
        byte[] good = Files.readAllBytes(clip);
        Files.write(clip, new byte[]{1, 2, 3});
        // The finally writes the good bytes back, so the host's clip is restored even when an
        // assertion fails.
        try {
            assertEquals("voice-net", Acts.act(act, "testAdhan", "madani|full").getString("error"));
            assertFalse(Voices.file(act, "madani", "takbir").exists());
        } finally { Files.write(clip, good); }

        String credits = Acts.act(act, "attribution", "").getString("text");
        assertTrue(credits.contains("أذان مكي — مؤذن الحرم — CC BY 4.0"));
    }
}
