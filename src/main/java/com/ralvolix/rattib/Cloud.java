package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;

import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/** سيرفر البرنامج: الرخصة والتقارير ورابط البيت، وما يُحفظ منها في الجهاز. */
final class Cloud {

    static final String BASE = "https://service.example";
    private static volatile long svcAt;

    private Cloud() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("cloud", 0); }

    /** The server's address without a trailing slash; the feed may move it (Updater). */
    static String base(Context c) { return prefs(c).getString("base", BASE); }

    /** Only https on our own two hosts may become the base. */
    static boolean trusted(String url) {
        try {
            URI u = new URI(url);
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            return "https".equals(u.getScheme()) && u.getUserInfo() == null
                    && (h.equals("service.example") || h.equals("fallback.example"));
        } catch (Exception e) { return false; }
    }

    /** The server may turn the cleaning off for everyone (a bad list must not spread). */
    static void policy(Context c, JSONObject feed) {
        try { prefs(c).edit().putBoolean("cleanOn", feed == null || feed.optBoolean("cleanOn", true)).apply(); }
        catch (Exception ignored) {}
    }

    static String rawDevice(Context c) {
        String id = null;
        try { id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception ignored) {}
        if (id != null && !id.isEmpty()) return id;
        // No ANDROID_ID: a random id of our own, kept so the device stays the same one.
        synchronized (Cloud.class) {
            id = prefs(c).getString("rid", "");
            if (id.isEmpty()) {
                byte[] b = new byte[8]; new SecureRandom().nextBytes(b);
                id = hex(b);
                prefs(c).edit().putString("rid", id).commit();
            }
            return id;
        }
    }

    /** The id the server sees: a hash, never the raw ANDROID_ID. */
    static String device(Context c) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(rawDevice(c).getBytes("UTF-8"))); }
        catch (Exception e) { return rawDevice(c); }
    }

    static boolean debugBuild(Context c) {
        try { c.getAssets().open("debug.flag").close(); return true; } catch (Exception e) { return false; }
    }

    // --- the licence: only the server's last answer unlocks ---

    static JSONObject state(Context c) {
        try { return new JSONObject(prefs(c).getString("lic", "{\"state\":\"locked\"}")); }
        catch (Exception e) { return new JSONObject(java.util.Collections.singletonMap("state", "locked")); }
    }

    static boolean locked(Context c) { return !"active".equals(state(c).optString("state")); }

    static boolean cleanLocked(Context c) { return locked(c); }

    /** Locked: open the settings page at «activate» instead of the caller's screen. */
    static boolean gate(Activity a) {
        if (!locked(a)) return false;
        a.startActivity(new Intent(a, MainActivity.class).putExtra("section", "activate")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        a.finish();
        return true;
    }

    static String homeUrl(Context c) { return prefs(c).getString("homeUrl", ""); }

    static String homeFp(Context c) { return prefs(c).getString("homeFp", ""); }

    /** Stamps the background service start, sent with the next check. */
    static void svcStarted() { svcAt = System.currentTimeMillis(); }

    // --- network ---

    static void check(Context c, boolean force) { throw new UnsupportedOperationException("todo:cloud"); }

    static JSONObject activate(Context c, String code) { throw new UnsupportedOperationException("todo:cloud"); }

    static JSONObject pair(Context c) { throw new UnsupportedOperationException("todo:cloud"); }

    static boolean recheck(Context c) { throw new UnsupportedOperationException("todo:cloud"); }

    /** null, or an error code. */
    static String home(Context c, boolean on, boolean renew) { throw new UnsupportedOperationException("todo:cloud"); }

    static void homeRefresh(Context c) { throw new UnsupportedOperationException("todo:cloud"); }

    /** null when the server took it, else a short code. */
    static String report(Context c, String app, String name, String contact, String text, String attach) {
        throw new UnsupportedOperationException("todo:cloud");
    }

    static String report(Context c, String app, String name, String contact, String text, boolean withDiag) {
        throw new UnsupportedOperationException("todo:cloud");
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }
}
