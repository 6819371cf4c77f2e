package com.ralvolix.rattib;

import android.app.Activity;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings page's own round trips through Bridge, called as the page's script calls them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Test public void pageSettingsComeBackAsSaved() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge b = new Bridge(a, null);
        // The page sends every adhan value as text: booleans, digits and a negative tune.
        b.setAdhan("enabled", "false");
        b.setAdhan("volume", "70");
        b.setAdhan("t_Fajr", "-5");
        b.setAdhan("mode", "full");
        JSONObject ad = new JSONObject(b.adhan());
        assertFalse(ad.getBoolean("enabled"));
        assertEquals(70, ad.getInt("volume"));
        assertEquals(-5, ad.getInt("t_Fajr"));
        assertEquals("full", ad.getString("mode"));
        // The page re-reads cfg and saves it whole: what it wrote is what the next read gives.
        JSONObject c = new JSONObject(b.cfg()).put("art", new JSONObject().put("coll", "nature"));
        b.setCfg(c.toString());
        JSONObject back = new JSONObject(b.cfg());
        assertEquals("nature", back.getJSONObject("art").getString("coll"));
        assertEquals(4, back.getInt("v"));
        // Kids: the lock the page saves guards itself with its PIN.
        b.setKids(new JSONObject(b.kids()).put("on", true).put("pin", "4321").toString());
        assertEquals("4321", new JSONObject(b.kids()).getString("pin"));
        assertEquals("bad", b.kidsTry("1111"));
        assertEquals("ok", b.kidsTry("4321"));
        // The apps list shows each app's icon as a picture the page can load.
        assertTrue(b.appIcon(a.getPackageName()).startsWith("data:image/png;base64,"));
    }

    /** What the page shows from info: the manifest's version, and Saudi walls that resolve to pictures. */
    @Test public void infoVersionAndSaudiWalls() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject info = new JSONObject(new Bridge(a, null).info());
        assertEquals("1.1", info.getString("version"));
        assertEquals(1, Updater.code(a));
        // The page names each Saudi button 's' + (index + 1) and saves it as a fixed wall.
        JSONArray sa = info.getJSONArray("sa");
        assertTrue(sa.length() > 0);
        for (int i = 0; i < sa.length(); i++) {
            Walls.Wall w = Walls.pick(a, new JSONObject().put("kind", "sa").put("id", "s" + (i + 1)), null);
            assertEquals("s" + (i + 1), w.id);
            assertEquals(sa.getJSONObject(i).getString("name"), w.name);
            Bitmap full = Walls.full(a, w, 1280, 720), frost = Walls.frost(a, w);
            // The picture itself, and its blurred copy rather than the mesh drawn when that is missing.
            assertEquals(640, full.getWidth());
            assertEquals(240, frost.getWidth());
            assertTrue(Acts.act(a, "wallAccent", w.file).getString("accent").matches("#[0-9A-Fa-f]{6}"));
        }
    }
}
