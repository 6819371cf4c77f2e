package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import cloud.Hosts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's server through the stand-in: updates, licence, home link, reports, /f/ downloads. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private Activity act;

    @Before public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        Net.up(act);
        Terms.accept(act);
    }

    /** Changes the server's feed as its operator would; returns the old text to put back. */
    static String feed(String key, Object value) throws Exception {
        Path f = Hosts.WWW.resolve("update.json");
        String old = Files.readString(f);
        Files.writeString(f, new JSONObject(old).put(key, value).toString());
        return old;
    }

    private int count() throws Exception {
        try (var s = Files.list(Hosts.REPORTS)) { return (int) s.count(); }
    }

    private String newest() throws Exception {
        try (var s = Files.list(Hosts.REPORTS)) {
            return Files.readString(s.max(java.util.Comparator.comparing(p -> p.toFile().lastModified() * 1000
                    + Integer.parseInt(p.getFileName().toString().replaceAll(".*-(\\d+)\\.txt", "$1")))).get());
        }
    }


    /** A newer build signed with our key is ready; installing asks; notes reach info; then latest. */
    @Test public void updates() throws Exception {
        assertEquals("ready", Acts.act(act, "checkUpdate", "").getString("up"));
        assertEquals(2, Updater.pendingCode(act));
        JSONObject upd = Updater.notes(act, Updater.pendingCode(act));   // what Bridge.info shows as upd
        assertEquals(2, upd.getInt("code"));
        assertEquals("تحسينات", upd.getString("title"));
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);   // the owner allowed it
        assertEquals("asking", Acts.act(act, "installUpdate", "").getString("up"));
        Net.version(act, 2);   // the install went through
        assertEquals("تحسينات", Updater.notes(act, Updater.code(act)).getString("title"));   // info news
        assertEquals("latest", Acts.act(act, "checkUpdate", "").getString("up"));
        assertFalse(Updater.pending(act).exists());
    }

    /** The service's hourly tick stages the build and announces the running version once. */
    @Test public void hourlyTick() throws Exception {
        Updater.pending(act).delete();
        org.robolectric.android.controller.ServiceController<CoreService> core =
                Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        try { Acts.until("staged by the tick", 60_000, () -> Updater.pendingCode(act) == 2); } finally { core.destroy(); }
    }

    /** The feed's kill switch drops a staged build and stops updates; a closed rollout keeps this TV out. */
    @Test public void haltAndRollout() throws Exception {
        assertEquals("ready", Acts.act(act, "checkUpdate", "").getString("up"));
        String old = feed("halt", true);
        try {
            Updater.pending(act).delete();
            assertEquals("latest", Acts.act(act, "checkUpdate", "").getString("up"));
            assertTrue(Updater.halted(act));
            feed("halt", false);
            feed("rollout", 0);
            assertEquals("latest", Acts.act(act, "checkUpdate", "").getString("up"));
            assertFalse(Updater.inRollout(act));
            assertFalse(Updater.pending(act).exists());
        } finally { Files.writeString(Hosts.WWW.resolve("update.json"), old); }
        // A server that answers the wrong build: the digest check fails and nothing is staged.
        old = feed("tv", new JSONObject(Files.readString(Hosts.WWW.resolve("update.json"))).getJSONObject("tv").put("code", 3));
        try { assertEquals("bad", Acts.act(act, "checkUpdate", "").getString("up")); }
        finally { Files.writeString(Hosts.WWW.resolve("update.json"), old); }
    }

    /** The licence server refuses everything and the lock holds. */
    @Test public void licence() throws Exception {
        assertEquals("act-wrong", Acts.act(act, "activate", "1234-5678").getString("error"));
        assertEquals("pair-closed", Acts.act(act, "pair", "").getString("error"));
        assertFalse(Acts.act(act, "pairWait", "").getBoolean("active"));
        Cloud.check(act, true);
        assertEquals("locked", Cloud.state(act).getString("state"));
        for (Class<? extends Activity> k : new Class[]{ArtActivity.class, VoiceActivity.class}) {
            org.robolectric.android.controller.ActivityController<? extends Activity> ac = Robolectric.buildActivity(k).setup();
            Activity a = ac.get();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("activate", next.getStringExtra("section"));
            assertTrue(a.isFinishing());
            ac.destroy();
        }
    }

    /** The home link on, renewed and off, as info shows it. */
    @Test public void homeLink() throws Exception {
        String url = Acts.act(act, "homeLink", "on").getString("url");
        assertTrue(url, url.matches("https://service\\.example/h/[\\w-]+"));
        assertTrue(Cloud.homeFp(act).matches("[0-9a-f]{32}"));
        assertNotEquals(url, Acts.act(act, "homeLink", "renew").getString("url"));
        assertTrue(Acts.act(act, "homeLink", "off").getBoolean("ok"));
        assertEquals("", Cloud.homeUrl(act));
        assertEquals("", Cloud.homeFp(act));
    }

    /** A report lands at the server as a file a person can read; the daily crash report goes once. */
    @Test public void reports() throws Exception {
        String q = new JSONObject().put("name", "أبو خالد").put("contact", "0500").put("text", "الصوت يقطع").toString();
        assertTrue(Acts.act(act, "report", q).getBoolean("ok"));
        String r = newest();
        assertTrue(r.contains("أبو خالد") && r.contains("0500") && r.contains("الصوت يقطع") && r.contains("الخدمة"));
        Diag.note(act, "الأذان", new IllegalStateException("boom"));
        Diag.autoSend(act);
        assertTrue(newest().contains("boom"));
        Diag.note(act, "الأذان", new IllegalStateException("again"));
        Diag.autoSend(act);
        assertFalse(newest().contains("again"));
        Cloud.prefs(act).edit().putString("base", "https://service.example:9").commit();   // nothing listens there
        assertEquals("rep-net", Acts.act(act, "report", q).getString("error"));
    }

    /** The probe lists the developer and about pages; only a listed page opens; it is sent once. */
    @Test public void devProbe() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.android.settings";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        String[] names = {"Settings$DevelopmentSettingsActivity", "Settings$DeviceInfoSettingsActivity",
                "Settings$AccessibilitySettingsActivity", "Settings$WifiSettingsActivity"};
        pi.activities = new ActivityInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            ActivityInfo a = pi.activities[i] = new ActivityInfo();
            a.packageName = pi.packageName; a.name = pi.packageName + "." + names[i];
            a.applicationInfo = pi.applicationInfo; a.nonLocalizedLabel = names[i];
        }
        shadowOf(act.getPackageManager()).installPackage(pi);
        JSONObject pr = Acts.act(act, "devProbe", "").getJSONObject("probe");
        assertEquals(2, pr.getJSONArray("pages").length());
        assertEquals(1, pr.getJSONArray("a11yPage").length());
        assertTrue(pr.getString("verdict").contains("المطوّر"));
        assertTrue(Acts.act(act, "openPage", "com.android.settings/.Settings$DevelopmentSettingsActivity").getBoolean("ok"));
        assertTrue(shadowOf(act).getNextStartedActivity().getComponent().getClassName().endsWith(names[0]));
        assertEquals("no-page", Acts.act(act, "openPage", "com.android.settings/.Settings$WifiSettingsActivity").getString("error"));
        int n = count();
        assertTrue(Acts.act(act, "devProbeSend", "").getBoolean("ok"));
        assertTrue(newest().contains("Settings$DevelopmentSettingsActivity"));
        // The service's one-time probe: sent when setup is done, then marked and not sent again.
        act.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).commit();
        DevProbe.sendIfDue(act);
        assertEquals(2, act.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("probeV", 0));
        DevProbe.sendIfDue(act);
        assertEquals(n + 2, count());
    }

    /** The factory list is replaced by the newer one (art and majlis fetch theirs behind the licence). */
    @Test public void downloads() throws Exception {
        new Bridge(act, new WebView(act)).info();   // looks up the factory list, which refreshes it
        File fc = new File(act.getFilesDir(), "factory.json");
        Acts.until("factory list", 60_000, fc::exists);
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(fc.toPath()), StandardCharsets.UTF_8)).getInt("version"));
    }
}
