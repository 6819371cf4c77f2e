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

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("cloud", Context.MODE_PRIVATE); }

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

    private static final long CHECK_EVERY = 12 * 3600_000L;
    /** A home link is renewed with the server once a day so it stays alive. */
    private static final long HOME_EVERY = 24 * 3600_000L;

    /** Tells the server this device is alive and keeps its licence answer. Never throws. */
    static void check(Context c, boolean force) {
        try {
            if (!Terms.any(c)) return;
            long now = System.currentTimeMillis();
            if (!force && Math.abs(now - prefs(c).getLong("checkAt", 0)) < CHECK_EVERY) return;
            // Stamped before asking, so a server that is down is not asked again for 12 hours.
            prefs(c).edit().putLong("checkAt", now).apply();
            keep(c, post(c, "/v1/check", who(c).put("termsV", Terms.version(c)).put("termsAt", Terms.at(c))
                    .put("svc", svcAt)));
        } catch (Exception e) { android.util.Log.w("rattib", "check: " + e); }
    }

    static JSONObject activate(Context c, String code) {
        try {
            JSONObject r = post(c, "/v1/activate", who(c).put("code", code == null ? "" : code.trim()));
            if (r.optBoolean("ok")) keep(c, r);
            return new JSONObject().put("ok", r.optBoolean("ok")).put("error", r.optString("error", r.optBoolean("ok") ? "" : "server"))
                    .put("name", r.optString("name", ""));
        } catch (Exception e) { return fail(e); }
    }

    static JSONObject pair(Context c) {
        try { return post(c, "/v1/pair", who(c)); } catch (Exception e) { return fail(e); }
    }

    /** Asks the server again, now; true only when it answers active. */
    static boolean recheck(Context c) {
        try { keep(c, post(c, "/v1/recheck", who(c))); } catch (Exception e) { return false; }
        return !locked(c);
    }

    /** null, or an error code. */
    static String home(Context c, boolean on, boolean renew) {
        try {
            JSONObject r = post(c, "/v1/home", who(c).put("on", on).put("renew", renew));
            if (!r.optBoolean("ok")) return r.optString("error", "server");
            if (!on) { prefs(c).edit().remove("homeUrl").remove("homeFp").remove("homeAt").apply(); return null; }
            String url = r.optString("url", ""), fp = r.optString("fp", "");
            // Only a link on our own server and a hex fingerprint are kept: the remote page prints both.
            if (!trusted(url) || !fp.matches("[0-9a-f]{8,128}")) return "bad";
            prefs(c).edit().putString("homeUrl", url).putString("homeFp", fp)
                    .putLong("homeAt", System.currentTimeMillis()).apply();
            return null;
        } catch (Exception e) { return why(e); }
    }

    static void homeRefresh(Context c) {
        try {
            if (homeUrl(c).isEmpty()) return;
            if (Math.abs(System.currentTimeMillis() - prefs(c).getLong("homeAt", 0)) < HOME_EVERY) return;
            home(c, true, false);
        } catch (Exception ignored) {}
    }

    /** null when the server took it, else a short code. */
    static String report(Context c, String app, String name, String contact, String text, String attach) {
        try {
            JSONObject r = post(c, "/v1/report", who(c).put("app", app).put("name", name).put("contact", contact)
                    .put("text", text).put("attach", attach == null ? "" : attach));
            return r.optBoolean("ok") ? null : r.optString("error", "server");
        } catch (Exception e) { return why(e); }
    }

    static String report(Context c, String app, String name, String contact, String text, boolean withDiag) {
        return report(c, app, name, contact, text, withDiag ? Diag.report(c) : "");
    }

    /** Who asks: the hashed device id and the installed version. */
    private static JSONObject who(Context c) throws Exception {
        return new JSONObject().put("device", device(c)).put("version", Updater.code(c)).put("name", Updater.name(c));
    }

    /** Keeps the server's licence answer; nothing else may write it. */
    private static void keep(Context c, JSONObject r) throws Exception {
        JSONObject lic = new JSONObject().put("state", r.optString("state", "locked")).put("name", r.optString("name", ""));
        prefs(c).edit().putString("lic", lic.toString()).apply();
    }

    private static JSONObject fail(Exception e) {
        try { return new JSONObject().put("ok", false).put("error", why(e)); }
        catch (Exception never) { return new JSONObject(); }
    }

    /** "net" when the server could not be reached, "server" when it answered badly. */
    private static String why(Exception e) {
        return e instanceof java.io.IOException && !String.valueOf(e.getMessage()).startsWith("HTTP") ? "net" : "server";
    }

    /** POSTs JSON to the server and reads its JSON answer, at most 256 KiB. */
    private static JSONObject post(Context c, String path, JSONObject body) throws Exception {
        java.net.HttpURLConnection cn = (java.net.HttpURLConnection) new java.net.URL(base(c) + path).openConnection();
        try {
            cn.setConnectTimeout(15000); cn.setReadTimeout(30000);
            cn.setRequestMethod("POST"); cn.setDoOutput(true);
            cn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            cn.setRequestProperty("User-Agent", "rattib-tv");
            cn.setRequestProperty("X-Rattib", "1");
            try (java.io.OutputStream o = cn.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            int code = cn.getResponseCode();
            if (code != 200) throw new java.io.IOException("HTTP " + code);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = cn.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    if (out.size() + n > 256 * 1024) throw new java.io.IOException("HTTP too big");
                    out.write(b, 0, n);
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally { cn.disconnect(); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }
}
