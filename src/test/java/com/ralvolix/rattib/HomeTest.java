/*
 * Robolectric tests start HomeActivity through a HOME intent and find its tiles by view tag.
 * Before the activity is built, the tests write the terms choice, setup_done, the ui cfg, cached
 * feed entries and kids preferences. The @Before method saves and then clears the active network
 * info, so each test starts offline. The two tests that need live feeds start cloud.Hosts and put
 * the saved network info back. The helpers idle the main looper, so that work posted from feed
 * threads reaches the views before the assertions read them.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Preferences written through this application are the ones the activities built afterwards
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** No network: Feed answers from its cache, as on a TV offline. */
    @Before public void offline() {
        // The network info is kept before being cleared, so that online tests can restore it
        // exactly.
        net = cm().getActiveNetworkInfo();
        shadowOf(cm()).setActiveNetworkInfo(null);
    }

    private NetworkInfo net;

    private ConnectivityManager cm() { return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE); }

    /**
     * setup() runs the activity through its full lifecycle to resumed and visible. The first test
     * uses create() alone, because the finish it checks happens during creation.
     */
    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
    }

    /**
     * Both parts are needed. Without accepted terms the activity goes to the home settings, and
     * without setup_done it goes to MainActivity, as the first test shows.
     */
    private void ready() {
        Terms.accept(app);
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).commit();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles until the tile's line is shown (Feed answers from its worker thread). */
    private static TextView body(Activity a, String tag, int line) throws Exception {
        // Picks the child at index line inside the tagged tile, 1 by default. The loop waits for
        // up to 3000 rounds of idle plus 10 ms, about 30 seconds. It returns the view even if it
        // is still hidden, so a late feed fails on the text assertion, not here.
        View v = ((ViewGroup) a.getWindow().getDecorView().findViewWithTag(tag)).getChildAt(line);
        for (int i = 0; i < 3000 && !v.isShown(); i++) { idle(); Thread.sleep(10); }
        return (TextView) v;
    }

    private static TextView body(Activity a, String tag) throws Exception { return body(a, tag, 1); }

    private static View tile(Activity a, String tag) { return a.getWindow().getDecorView().findViewWithTag(tag); }

    private void cfg(String json) {
        // Writes the whole cfg string, so each call replaces any earlier settings rather than
        // merging with them.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("cfg", json).commit();
    }

    private void feed(String k, JSONObject v) {
        app.getSharedPreferences("feed", Context.MODE_PRIVATE).edit().putString(k, v.toString()).commit();
    }

    @Test public void firstRunSendsDeclinedToOldHomeAndUnfinishedToSettings() {
        Terms.decline(app);
        // Declined terms: the activity finishes at once and opens the system home settings,
        // leaving the choice of home to the user.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Terms.accept(app);   // accepted, setup not done
        a = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ready();
        a = home();
        assertFalse(a.isFinishing());
        assertNotNull(tile(a, "prayers"));
        // Back stays home.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
    }

    @Test public void tilesShowEachFeedAnswerFromTheStandIn() throws Exception {
        cloud.Hosts.start();
        shadowOf(cm()).setActiveNetworkInfo(net);
        ready();
        cfg("{\"saver\":{\"teams\":[\"929\"]}}");
        Notes.change(app, new JSONObject().put("op", "add").put("text", "موعد الطبيب"));

        HomeActivity a = home();
        // The prayer times are shown in Arabic-Indic digits, two spaces after each name, from the
        // first prayer line to the last.
        assertTrue(body(a, "prayers").getText().toString().matches("(?s)الفجر  [٠-٩]{2}:[٠-٩]{2}.*العشاء  [٠-٩]{2}:[٠-٩]{2}"));
        assertTrue(((TextView) tile(a, "next")).getText().toString().matches("الصلاة القادمة: \\S+ [٠-٩]{2}:[٠-٩]{2}"));
        assertTrue(body(a, "wx").getText().toString().matches("[٠-٩]+° \\S.*\nالعظمى [٠-٩]+°، الصغرى [٠-٩]+°"));
        // The second weather line holds exactly three forecast rows, each giving a name, then high
        // and low.
        assertTrue(body(a, "wx", 2).getText().toString()
                .matches("(\\S+  [٠-٩]+° / [٠-٩]+°\n?){3}"));
        assertTrue(body(a, "verse").getText().toString().matches("(?s)﴿.{20,}﴾\nسورة .+: [٠-٩]+"));
        assertTrue(body(a, "match").getText().toString().matches("(?s)(.+ × .+\n\\S+ [٠-٩]{2}:[٠-٩]{2}\n?){3}"));
        assertTrue(body(a, "match").getText().toString().contains("الهلال × "));
        assertEquals("• موعد الطبيب", body(a, "notes").getText().toString());
        // The occasion tile's first line must match the name of the first entry from
        // Occasions.next(app, 1).
        assertEquals(Occasions.next(app, 1).get(0).name, body(a, "occasion").getText().toString().split("\n")[0]);
    }

    @Test public void missingOrForeignDataStaysOutOfTheWay() throws Exception {
        ready();
        // Weather cached for another city, a followed team with nothing fetched yet.
        feed("wx", new JSONObject().put("c", "elsewhere").put("at", System.currentTimeMillis()).put("t", 40).put("code", 0));
        cfg("{\"saver\":{\"teams\":[\"929\"]}}");
        HomeActivity a = home();
        // Called only to wait until the home is drawn before the visibility checks.
        body(a, "prayers");
        for (String t : new String[]{"wx", "verse", "match", "notes"})
            assertEquals(t, View.GONE, tile(a, t).getVisibility());
        // A note added shows live, and the tile leaves again when it is deleted.
        Notes.change(app, new JSONObject().put("op", "add").put("text", "x"));
        // Notes.change takes effect without rebuilding the activity. Idling lets the posted update
        // reach the tile.
        idle();
        assertEquals(View.VISIBLE, tile(a, "notes").getVisibility());
        Notes.change(app, new JSONObject().put("op", "clear"));
        idle();
        assertEquals(View.GONE, tile(a, "notes").getVisibility());
    }

    @Test public void appsCarryTheKidsMarkAndEveryEntryOpensItsScreen() {
        ready();
        // Each package gets an activity named package + ".Main" with a MAIN/LEANBACK_LAUNCHER
        // filter, so the apps row lists it.
        for (String p : new String[]{"com.example.tv", "com.example.game", Extras.MUSHAF}) {
            ComponentName cn = new ComponentName(p, p + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
        }
        // com.example.tv is suspended and com.example.game is in the always-on kids list. Both
        // show the locked suffix, but only the kids lock blocks the click: the suspended app still
        // starts.
        Kids.prefs(app).edit().putStringSet("suspended", java.util.Collections.singleton("com.example.tv"))
                .putString("cfg", "{\"on\":true,\"mode\":\"always\",\"apps\":[\"com.example.game\"]}").commit();
        HomeActivity a = home();
        TextView tv = (TextView) tile(a, "com.example.tv"), game = (TextView) tile(a, "com.example.game");
        assertTrue(tv.getText().toString().endsWith(" · مقفول"));
        assertTrue(game.getText().toString().endsWith(" · مقفول"));
        tv.performClick();
        assertEquals("com.example.tv", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The kids lock keeps the game shut and says why.
        game.performClick();
        idle();
        // The blocked click starts nothing. Idling first lets the toast be posted so that its text
        // can be read.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("مقفول"));

        String[][] opens = {{"quran", QuranActivity.class.getName()}, {"majlis", MajlisActivity.class.getName()},
                {"art", ArtActivity.class.getName()}, {"saver", ScreensaverActivity.class.getName()},
                {"voice", VoiceActivity.class.getName()}, {"settings", MainActivity.class.getName()},
                {"mushaf", Extras.MUSHAF + ".Main"}};
        for (String[] o : opens) {
            tile(a, o[0]).performClick();
            assertEquals(o[0], o[1], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // The service is off: a prompt opens the accessibility settings, unless the user said no.
        tile(a, "access").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Once noAccess is stored, a freshly built home must not create the access tile at all.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("noAccess", true).commit();
        assertNull(tile(home(), "access"));
    }

    /** The TV's inputs (its stand-in) lead the apps row in Inputs' order; a port opens its passthrough channel in the channels app, the tuner the app itself. */
    @Test public void inputsLeadTheAppsRowAndOpenThroughTheChannelsApp() throws Exception {
        tv.InputService.publish();
        ready();
        HomeActivity a = home();
        // The same string is used as the tile's tag and as the input id given to
        // buildChannelUriForPassthroughInput.
        String hdmi1 = tv.InputService.PKG + "/.HdmiService/HW1";
        ViewGroup row = (ViewGroup) tile(a, hdmi1).getParent();
        String[] labels = {"HDMI 1", "HDMI 2", "TV"};
        // The first three children of the row must be the inputs, in this order, ahead of any app.
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], ((TextView) row.getChildAt(i)).getText().toString());
        tile(a, hdmi1).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(TvContract.buildChannelUriForPassthroughInput(hdmi1), open.getData());
        assertEquals(tv.InputService.CHANNELS, open.getPackage());
        // The tuner opens the TV's channels app.
        tile(a, tv.InputService.PKG + "/.TunerService").performClick();
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(tv.InputService.CHANNELS, open.getComponent().getPackageName());
        assertTrue(open.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    @Test public void lookFollowsTheSettingsLive() throws Exception {
        ready();
        HomeActivity a = home();
        // With no cfg written yet, the glass defaults to GLASS mode and the prayer times use
        // Arabic-Indic digits.
        assertEquals(Themes.GLASS, a.glass.mode);
        assertTrue(body(a, "prayers").getText().toString().matches("(?s).*[٠-٩].*"));
        // Traced by the asserts below: theme day gives LIGHT, glass strong gives a dim of 0.55,
        // digits latn gives ASCII digits, and wall mesh with every 1 sets a mesh wallpaper that
        // turns each minute.
        cfg("{\"theme\":\"day\",\"seasonal\":false,\"glass\":\"strong\",\"digits\":\"latn\",\"wall\":{\"kind\":\"mesh\",\"every\":1}}");
        // Brand.changed() signals the new cfg. Idling lets the open activity apply it without
        // being rebuilt.
        Brand.changed();
        idle();
        assertEquals(Themes.LIGHT, a.glass.mode);
        assertEquals(0.55f, a.glass.dim, 0.001f);
        assertNotNull(a.wall.mesh);
        String p = body(a, "prayers").getText().toString();
        assertTrue(p, p.matches("(?s)الفجر  \\d\\d:\\d\\d.*") && !p.matches("(?s).*[٠-٩].*"));
        // The wallpaper turns after cfg.wall.every minutes (checked every ten seconds).
        String first = a.wall.id;
        // An interval of one minute is 60 s. With checks every 10 s the change is due by 70 s, so
        // 71 s is enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        assertNotEquals(first, a.wall.id);
    }

    /** Three matches and the accessibility prompt: every row still ends on the 1920×1080 screen. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void everyRowStaysOnTheScreenAt1920x1080() throws Exception {
        cloud.Hosts.start();
        shadowOf(cm()).setActiveNetworkInfo(net);
        ready();
        cfg("{\"saver\":{\"teams\":[\"929\"]}}");
        ComponentName cn = new ComponentName("com.example.tv", "com.example.tv.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
        HomeActivity a = home();
        // Three fixtures at two lines each give 6 lines. This also shows the feed answered before
        // the layout is measured.
        assertEquals(6, body(a, "match").getText().toString().split("\n").length);
        Start.shot(a, "home-rows");   // laid out and drawn at 1920×1080
        // The page is three levels above the access tile. The apps row must be its last child and
        // must contain the app tile two levels up. Its bottom must not pass the page height minus
        // the bottom padding.
        ViewGroup page = (ViewGroup) tile(a, "access").getParent().getParent().getParent();
        View apps = page.getChildAt(page.getChildCount() - 1);
        assertEquals(apps, tile(a, "com.example.tv").getParent().getParent());
        assertTrue(apps.getBottom() + " past the page", apps.getBottom() <= page.getHeight() - page.getPaddingBottom());
    }
}
