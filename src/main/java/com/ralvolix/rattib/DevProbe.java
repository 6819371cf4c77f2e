/*
 * Builds a JSON report on how this TV reaches developer options and sends it once. run scans the
 * activities of the listed settings packages for developer, about or device-info pages and
 * accessibility pages, reads the global developer-settings flag and the build fields, and picks
 * one verdict line from them. sendIfDue sends that report through Cloud.report only when terms are
 * accepted, setup is done and Diag allows it. It then stores version 2 under probeV in the "app"
 * preferences, and the busy flag keeps two sends from running at the same time.
 */
package com.ralvolix.rattib;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/** فحص الشاشة: هل يوصل المستخدم لخيارات المطوّر، وأي صفحات إعدادات فيها. */
final class DevProbe {

    /**
     * Set under the DevProbe class lock in sendIfDue and cleared in its finally block; volatile so
     * that clear is seen by a caller on another thread.
     */
    static volatile boolean busy;

    private DevProbe() {}

    /** Settings apps that TVs ship; their activities are what the user can be sent to. */
    private static final String[] SETTINGS = {"com.android.tv.settings", "com.android.settings",
            "com.google.android.tv.settings"};
    /**
     * Only checked for presence; the result goes into the report as atvRemote.
     */
    private static final String ATV_REMOTE = "com.google.android.tv.remote.service";

    /** Never null: on any failure the fields found so far. */
    static JSONObject run(Context c) {
        JSONObject o = new JSONObject();
        // Each row is the short component name followed by a space and the activity's label.
        JSONArray pages = new JSONArray(), a11y = new JSONArray();
        // dev turns true once any matching leaf contains develop; about turns true once any
        // matching leaf does not, so about or deviceinfo.
        boolean dev = false, about = false;
        PackageManager pm = c.getPackageManager();
        try {
            for (String pkg : SETTINGS) {
                PackageInfo pi;
                // A settings package missing on this TV is skipped instead of ending the scan.
                try { pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES); } catch (Exception e) { continue; }
                // activities can be null when a package declares none, so an empty array is looped
                // over instead.
                for (ActivityInfo ai : pi.activities == null ? new ActivityInfo[0] : pi.activities) {
                    // The leaf is what Bridge's openPage matches too: the text after the last '.'.
                    String leaf = ai.name.substring(ai.name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                    String row = new ComponentName(ai.packageName, ai.name).flattenToShortString()
                            + " " + ai.loadLabel(pm);
                    // For example, a leaf of developmentsettingsactivity matches and sets dev, and
                    // aboutactivity sets about; one leaf can land in both pages and a11y.
                    if (leaf.matches(".*(develop|about|deviceinfo).*")) {
                        pages.put(row);
                        dev |= leaf.contains("develop");
                        about |= !leaf.contains("develop");
                    }
                    if (leaf.contains("accessibility")) a11y.put(row);
                }
            }
            // A missing setting reads as 0, which counts as off.
            boolean on = Settings.Global.getInt(c.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            // The verdict is chosen in this order: the enabled flag, then a developer page, then
            // an about page, else none; the flag wins even when no page was found.
            o.put("pages", pages).put("a11yPage", a11y)
             .put("verdict", on ? "خيارات المطوّر مفعّلة"
                     : dev ? "خيارات المطوّر موجودة، تنفتح بعد الضغط على رقم البناء سبع مرات"
                     : about ? "ما لقينا صفحة المطوّر، بس صفحة «حول» موجودة"
                     : "ما لقينا طريق لخيارات المطوّر")
             .put("brand", Build.MANUFACTURER).put("model", Build.MODEL).put("hardware", Build.HARDWARE)
             .put("android", Build.VERSION.RELEASE).put("atvRemote", installed(pm, ATV_REMOTE));
        } catch (Exception ignored) {}
        // The puts are chained inside the try, so a failure partway leaves o holding only the keys
        // put before it.
        return o;
    }

    /**
     * Any lookup failure, including the package not being installed, gives false.
     */
    private static boolean installed(PackageManager pm, String pkg) {
        try { pm.getPackageInfo(pkg, 0); return true; } catch (Exception e) { return false; }
    }

    private static SharedPreferences app(Context c) { return c.getSharedPreferences("app", Context.MODE_PRIVATE); }

    /**
     * Writes 2, the value sendIfDue treats as done; apply writes in the background.
     */
    static void markSent(Context c) { app(c).edit().putInt("probeV", 2).apply(); }

    /** The one-time probe report, from the background service; the same rules as Bridge.info. */
    static void sendIfDue(Context c) {
        try {
            SharedPreferences a = app(c);
            // Installs that only have the probeSent boolean count as version 1, and a missing key
            // with no probeSent counts as 0; both are still due.
            if (!Terms.accepted(c) || !a.getBoolean("setup_done", false) || !Diag.allowed(c)
                    || a.getInt("probeV", a.getBoolean("probeSent", false) ? 1 : 0) >= 2) return;
            // The check and the set happen under one lock, so only one caller goes on and the
            // others return at once.
            synchronized (DevProbe.class) { if (busy) return; busy = true; }
            try {
                JSONObject pr = run(c);
                String desc = pr.optString("verdict") + " · " + pr.optString("brand") + " " + pr.optString("model")
                        + " · أندرويد " + pr.optString("android");
                // markSent runs only when Cloud.report returns null; any other result leaves the
                // probe due for the next call.
                if (Cloud.report(c, "tv", "تقرير الشاشة", "", desc, pr.toString()) == null) markSent(c);
            } finally { busy = false; }
        } catch (Exception ignored) {}
    }
}
