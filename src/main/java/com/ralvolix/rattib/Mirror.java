/*
 * Decides whether the TV already has a maker's mirroring receiver, and installs or removes this
 * app's own receiver package. builtIn scans system apps for known receiver names. install checks
 * space and RAM, claims the busy flag, reads the download entry from the stored "apps" JSON,
 * fetches the package into the cache, verifies it, sideloads it, and always deletes the file and
 * clears the flag. remove runs pm uninstall through a Priv shell session. Both install and remove
 * return null on success, else text to show the member.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import org.json.JSONObject;

/** مستقبل البث من الأجهزة (AirPlay): نعرف هل للشركة واحد، ونركّب حقنا أو نشيله. */
final class Mirror {

    private Mirror() {}

    static final String PKG = "com.ralvolix.mirror";
    private static final String LABEL = "مستقبل البث";
    /**
     * Download cap handed to Updater.get: 40 << 20 = 41,943,040 bytes.
     */
    private static final long MAX = 40L << 20;
    /** Receivers makers put on their TVs (AirPlay, and the Lebo/HappyCast family). */
    private static final java.util.regex.Pattern MAKER =
            java.util.regex.Pattern.compile("(?i)(airplay|hpplay|happycast|airpin|airreceiver)");

    /**
     * Volatile so busy() on other threads sees it; it is set under the class lock in install and
     * cleared in its finally.
     */
    private static volatile boolean busy;

    static boolean builtIn(Context c) {
        try {
            // Only system-flagged packages count, and our own PKG is excluded even if it were a
            // system app; any exception while listing falls through to false.
            for (ApplicationInfo a : c.getPackageManager().getInstalledApplications(0))
                if ((a.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !a.packageName.equals(PKG)
                        && MAKER.matcher(a.packageName).find()) return true;
        } catch (Exception ignored) {}
        return false;
    }

    static boolean ours(Context c) { return Extras.installed(c, PKG) >= 0; }

    static boolean busy() { return busy; }

    /** 300 MB free for the app and its buffers, and not a low-RAM box (it decodes video). */
    static boolean roomy(Context c) {
        try {
            // 300L << 20 = 314,572,800 bytes free on the data partition; any failure of Bridge or
            // StatFs counts as not roomy.
            return !Bridge.lowRam(c)
                    && new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() >= 300L << 20;
        } catch (Exception e) { return false; }
    }

    /** null when installed, else the error text. */
    static String install(Context c) {
        if (ours(c)) return null;
        if (!roomy(c)) return "المساحة أو الذاكرة في الشاشة ما تكفي لـ" + LABEL;
        // Check and set happen under one lock, so a second caller during an install gets the
        // in-progress text instead of starting a parallel download.
        synchronized (Mirror.class) {
            if (busy) return LABEL + " يتركّب الحين";
            busy = true;
        }
        File f = new File(c.getCacheDir(), "mirror.apk");
        try {
            // The "mirror" entry of the stored apps object supplies the url and is also passed
            // whole to Extras.check.
            JSONObject e = new JSONObject(Cloud.prefs(c).getString("apps", "{}")).optJSONObject("mirror");
            if (e == null || e.optString("url").isEmpty()) {
                // With no entry yet, a background feed refresh starts and the member is told to
                // retry; the finally block still deletes f and clears busy.
                new Thread(() -> Updater.checkNet(c), "mirror-feed").start();
                return LABEL + " مو جاهز للحين، تأكد من النت وجرّب بعد شوي";
            }
            try { Updater.get(e.getString("url"), MAX, f); }
            catch (Exception x) { Diag.note(c, LABEL, x); return LABEL + " ما نزل، تأكد من النت"; }
            // Extras.check returns null when the file passes, otherwise the reason text that is
            // returned as is.
            String why = Extras.check(c, f, PKG, e);
            if (why != null) return why;
            Sideload.install(c, f, LABEL, PKG);
            return null;
        } catch (Exception x) {
            Diag.note(c, LABEL, x);
            String m = x.getMessage();
            // A message with any Arabic letter (U+0600 to U+06FF) is shown to the member
            // unchanged; others, such as a plain English exception text, become the generic retry
            // message.
            return m != null && m.matches(".*[\\u0600-\\u06FF].*") ? m : LABEL + " ما تركّب، جرّب مرة ثانية";
        } finally {
            f.delete();
            busy = false;
        }
    }

    /** null when removed, else the error text. */
    static String remove(Context c) {
        if (!ours(c)) return null;
        String[] out = {""};
        try {
            // The lambda cannot assign a local, so the shell output goes through a one-slot array;
            // getting the shell may take up to 600,000 ms, ten minutes.
            Priv.withShell(c, s -> {}, 600_000L, cl -> out[0] = cl.shell("pm uninstall " + AdbClient.arg(PKG)));
        } catch (Exception e) { return e.getMessage() == null ? e.toString() : e.getMessage(); }
        // Success is read from pm's output containing "Success"; anything else is returned trimmed
        // as the error text.
        return out[0].contains("Success") ? null : out[0].trim();
    }
}
