package com.ralvolix.rattib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** الأعمال اللي تحتاج صلاحية: عبر إذن WRITE_SECURE_SETTINGS، أو عبر التصحيح (ADB) في الشاشة نفسها. */
final class Priv {

    interface Job { void run(AdbClient cl) throws Exception; }

    private Priv() {}

    static boolean adbOn(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    static boolean canWriteSecure(Context c) {
        return c.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    /** True when adbd answers on its port. */
    static boolean portOpen() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port()), 1000);
            return true;
        } catch (Exception e) { return false; }
    }

    /** adbd's TCP port: 5555, unless the debug.rattib.adbport property names another. */
    static int port() {
        try { return Integer.parseInt(Updater.sysprop("debug.rattib.adbport").trim()); }
        catch (NumberFormatException e) { return 5555; }
    }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("priv", Context.MODE_PRIVATE); }

    /** One shell session at a time, in the whole app. */
    private static final Semaphore ONE = new Semaphore(1);

    /** One shell session at a time; the body's exception reaches the caller unchanged. */
    static void withShell(Context c, AdbClient.Log status, long limitMs, Job body) throws Exception {
        ONE.acquire();
        try { session(c, status, limitMs, body); } finally { ONE.release(); }
    }

    /** False only when the shell was busy and the body did not run. */
    static boolean tryWithShell(Context c, long waitMs, long syncMs, Job body) throws Exception {
        if (!ONE.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) return false;
        try { session(c, s -> {}, syncMs, body); } finally { ONE.release(); }
        return true;
    }

    /** limitMs bounds getting the shell, including the person accepting our key on the TV. */
    private static void session(Context c, AdbClient.Log status, long limitMs, Job body) throws Exception {
        long end = System.currentTimeMillis() + limitMs;
        ContentResolver cr = c.getContentResolver();
        boolean switched = false;
        if (!adbOn(c)) {
            if (!canWriteSecure(c)) throw new IllegalStateException("adb-off");
            // Recorded first (commit), so undoOurs can switch it off even if we die mid-session.
            prefs(c).edit().putBoolean("adbOurs", true).commit();
            Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
            switched = true;
        }
        try {
            // adbd needs a moment to listen after being switched on; already on and silent means pairing.
            long portBy = Math.min(end, System.currentTimeMillis() + (switched ? 10_000 : 0));
            while (!portOpen()) {
                if (System.currentTimeMillis() >= portBy) throw new IllegalStateException("pairing");
                Thread.sleep(250);
            }
            try (AdbClient cl = new AdbClient(new File(c.getFilesDir(), "adb"), port(),
                    Math.max(1, end - System.currentTimeMillis()), status)) {
                body.run(cl);
            }
        } finally {
            if (switched && !prefs(c).getBoolean("adbChosen", false)) {
                try {
                    Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 0);
                    prefs(c).edit().remove("adbOurs").apply();
                } catch (SecurityException e) { Diag.note(c, "التصحيح", e); }
            }
        }
    }

    static void grantAll(Context c, AdbClient cl) throws Exception {
        String me = AdbClient.arg(c.getPackageName());
        cl.shell("pm grant " + me + " android.permission.WRITE_SECURE_SETTINGS");
        for (String op : new String[] {"WRITE_SETTINGS", "GET_USAGE_STATS", "REQUEST_INSTALL_PACKAGES"})
            cl.shell("appops set " + me + " " + op + " allow");
        cl.shell("pm grant " + me + " android.permission.RECORD_AUDIO");
        if (!canWriteSecure(c)) throw new IllegalStateException("الشاشة ما عطتنا الصلاحية، جرّب مرة ثانية");
    }

    static final String FAMILY = "family.adguard-dns.com", ADS = "dns.adguard-dns.com";

    /** A TLS handshake with the chosen AdGuard host on the DNS-over-TLS port. */
    static boolean dotReachable(boolean family) {
        String host = family ? FAMILY : ADS;
        try (SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
            s.connect(new InetSocketAddress(host, 853), 4000);
            s.setSoTimeout(4000);
            s.startHandshake();
            // The socket checks the chain only; the name is checked here.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.getSession());
        } catch (Exception e) { return false; }
    }

    /**
     * Waits for the network to pass validation through the private DNS host; on failure puts the
     * mode back to automatic so the TV keeps its internet.
     */
    static boolean dnsCheckAfterSet(Context c, String host) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        long end = System.currentTimeMillis() + 10_000;
        do {
            try {
                Network n = cm.getActiveNetwork();
                LinkProperties lp = n == null ? null : cm.getLinkProperties(n);
                NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
                // Strict private DNS that fails leaves the network unvalidated.
                if (lp != null && nc != null && lp.isPrivateDnsActive() && host.equals(lp.getPrivateDnsServerName())
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return true;
                Thread.sleep(500);
            } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < end);
        try {
            Settings.Global.putString(c.getContentResolver(), "private_dns_mode", "opportunistic");
        } catch (SecurityException e) { Diag.note(c, "DNS", e); }
        return false;
    }

    /** Hourly: our AdGuard host stopped answering, so back to automatic DNS before the TV loses the net. */
    static void dnsGuard(Context c) {
        if (!canWriteSecure(c)) return;
        try {
            ContentResolver cr = c.getContentResolver();
            String host = Settings.Global.getString(cr, "private_dns_specifier");
            if (!"hostname".equals(Settings.Global.getString(cr, "private_dns_mode"))
                    || !(FAMILY.equals(host) || ADS.equals(host)) || dotReachable(FAMILY.equals(host))) return;
            Settings.Global.putString(cr, "private_dns_mode", "opportunistic");
            Diag.note(c, "DNS", host + " ما رد، رجّعنا الـDNS التلقائي");
        } catch (SecurityException e) { Diag.note(c, "DNS", e); }
    }

    /** The member set ADB themselves: its state is theirs now, and we leave it as it is. */
    static void userChoseAdb(Context c) {
        prefs(c).edit().putBoolean("adbChosen", adbOn(c)).remove("adbOurs").apply();
    }

    /** Our private DNS off, ADB off again when we switched it on, and the screen let sleep. */
    static void undoOurs(Context c) {
        try {
            ContentResolver cr = c.getContentResolver();
            String host = Settings.Global.getString(cr, "private_dns_specifier");
            if ("hostname".equals(Settings.Global.getString(cr, "private_dns_mode"))
                    && (FAMILY.equals(host) || ADS.equals(host)))
                Settings.Global.putString(cr, "private_dns_mode", "opportunistic");
            if (prefs(c).getBoolean("adbOurs", false) && !prefs(c).getBoolean("adbChosen", false)) {
                Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 0);
                prefs(c).edit().remove("adbOurs").apply();
            }
        } catch (SecurityException e) { Diag.note(c, "رجّع كل شي", e); }
        StayAwake.release(c);
    }

    /**
     * Switches our accessibility service on when we may write secure settings, unless the member
     * chose to go without it. Cheap: one settings read, a write only when it is missing.
     */
    static void ensureService(Context c) {
        if (!canWriteSecure(c) || c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("noAccess", false)) return;
        try {
            String me = c.getPackageName() + "/.SleepService";
            String on = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            on = on == null ? "" : on;
            for (String s : on.split(":"))
                if (s.equals(me) || s.equals(c.getPackageName() + "/" + SleepService.class.getName())) return;
            Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    on.isEmpty() ? me : on + ":" + me);
            Settings.Secure.putInt(c.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } catch (SecurityException e) { Diag.note(c, "الخدمة", e); }
    }
}
