package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Private DNS, the kids lock, installs, developer options, and undoing ours. */
@RunWith(RobolectricTestRunner.class)
public class PrivJobsTest extends ShellBase {

    private String global(String k) { return Settings.Global.getString(c.getContentResolver(), k); }
    private void global(String k, String v) { Settings.Global.putString(c.getContentResolver(), k, v); }

    @Test public void privateDnsIsCheckedAndPutBack() throws Exception {
        grant();
        assertTrue(act("dns", "off").getBoolean("ok"));
        assertEquals("opportunistic", global("private_dns_mode"));
        // AdGuard does not answer: refused before any setting changes.
        cloud.Hosts.dot(false);
        assertEquals("dns-fail", act("dns", "family").getString("error"));
        assertEquals("opportunistic", global("private_dns_mode"));

        // It answers, but the network never validates through it: the mode goes back by itself.
        cloud.Hosts.dot(true);
        assertEquals("dns-fail", act("dns", "family").getString("error"));
        assertEquals("opportunistic", global("private_dns_mode"));
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        Network n = cm.getActiveNetwork();
        LinkProperties lp = new LinkProperties();
        lp.setUsePrivateDns(true);
        lp.setPrivateDnsServerName(Priv.FAMILY);
        shadowOf(cm).setLinkProperties(n, lp);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(n, nc);
        assertTrue(act("dns", "family").getBoolean("ok"));
        assertEquals("hostname", global("private_dns_mode"));
        assertEquals(Priv.FAMILY, global("private_dns_specifier"));
        Priv.dnsGuard(c);
        assertEquals("an answering host stays", "hostname", global("private_dns_mode"));
        cloud.Hosts.dot(false);

        // Hourly guard: our host silent → automatic; someone else's host is theirs.
        global("private_dns_mode", "hostname");
        global("private_dns_specifier", Priv.ADS);
        Priv.dnsGuard(c);
        assertEquals("opportunistic", global("private_dns_mode"));
        global("private_dns_mode", "hostname");
        global("private_dns_specifier", "dns.other.example");
        Priv.dnsGuard(c);
        assertEquals("hostname", global("private_dns_mode"));
    }

    private boolean suspended(String p) throws Exception {
        return (pm.getApplicationInfo(p, 0).flags & android.content.pm.ApplicationInfo.FLAG_SUSPENDED) != 0;
    }

    @Test public void kidsLockSuspendsAndReleases() throws Exception {
        grant();
        install("com.kids.game");
        Kids.save(c, new JSONObject().put("on", true).put("mode", "always").put("apps", new JSONArray().put("com.kids.game")));
        assertEquals("locked", act("kidsApply", "").getString("state"));
        assertTrue(suspended("com.kids.game"));
        assertEquals("open", act("kidsOpen", "30").getString("state"));
        assertFalse(suspended("com.kids.game"));
        // The open half hour is over: the alarm's receiver locks again.
        Kids.prefs(c).edit().putLong("openUntil", 0).commit();
        c.sendBroadcast(new Intent(c, Kids.Receiver.class).setAction(Kids.ACTION));
        Acts.until("done", 20_000, () -> suspended("com.kids.game"));
    }

    @Test public void installsGoThroughTheShell() throws Exception {
        grant();
        Net.up(c);
        Terms.accept(c);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // The feed (the stand-in's) gives the suite's apps and stages the newer build of this one.
        assertEquals("ready", act("checkUpdate", "").getString("up"));
        Extras.open(a, "player");
        // The install is done when the app says so, after the shell's "Success".
        Acts.until("done", 20_000, () -> ShadowToast.showedToast("مشغل رتّب تركّب ✓\nتلقاه في الصفحة الرئيسية"));
        assertEquals(1, Extras.installed(c, Extras.PLAYER));
        // Pressed again, the tile opens the installed player's TV activity, in the app's language.
        shadowOf(a).clearNextStartedActivities();
        Extras.open(a, "player");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("com.ralvolix.player/.Main", opened.getComponent().flattenToShortString());
        assertEquals("ar", opened.getStringExtra("rattib.lang"));

        assertTrue(act("mirror", "on").getBoolean("ok"));
        assertTrue(Mirror.ours(c));
        assertTrue(act("mirror", "off").getBoolean("ok"));
        assertFalse(Mirror.ours(c));

        // Without the permission, the system installer asks, and its answer comes back.
        shadowOf((android.app.Application) c).denyPermissions("android.permission.WRITE_SECURE_SETTINGS");
        Extras.open(a, "browser");
        Acts.until("asked", 20_000, () -> ShadowToast.showedToast("أندرويد بيسألك عن متصفح رتّب\nاختر «تثبيت» (Install)"));
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
        // The system installer answers through the PendingIntent the session was committed with.
        android.app.PendingIntent.getBroadcast(c, pm.getPackageInstaller().getAllSessions().get(0).getSessionId(), new Intent(c, Sideload.Done.class),
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE)
                .send(c, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Acts.until("done", 20_000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("متصفح رتّب تركّب"));
        grant();

        // The silent update: the staged build, were it a fix, goes in through the shell on the service's tick.
        c.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putString("kind_2", "fix").commit();
        Updater.tick(c, true);
        Acts.until("done", 60_000, () -> Updater.code(c) == 2 && !Updater.installing());
    }

    @Test public void autoDevNeedsTheServiceAndSwitchesAdbOn() throws Exception {
        adb(0);
        assertEquals("service", act("autoDev", "").getString("dev"));
        SleepService svc = Robolectric.buildService(SleepService.class).create().get();
        assertEquals("no-about", autoDev(svc));   // no Settings window to read here
        grant();
        assertEquals("on", autoDev(svc));
        assertTrue(Priv.adbOn(c));
        assertEquals(1, Settings.Global.getInt(c.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
    }

    private static String autoDev(SleepService svc) throws Exception {
        String[] r = {null};
        CountDownLatch done = new CountDownLatch(1);
        AutoDev.run(svc, x -> { r[0] = x; done.countDown(); });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return r[0];
    }

    /** What an art or majlis screen held while the licence was active, and a DNS choice, are put back. */
    @Test public void undoOursPutsItBack() throws Exception {
        grant();
        c.getSharedPreferences("stayawake", Context.MODE_PRIVATE).edit().putString("saved", "14400000").commit();
        Settings.Secure.putString(c.getContentResolver(), "attentive_timeout", "-1");
        global("private_dns_mode", "hostname");
        global("private_dns_specifier", Priv.FAMILY);
        Priv.undoOurs(c);
        assertEquals("14400000", Settings.Secure.getString(c.getContentResolver(), "attentive_timeout"));
        assertEquals("opportunistic", global("private_dns_mode"));
    }
}
