/*
 * Serves a WebView page as its native side: every @JavascriptInterface method either returns a
 * JSON string built from preferences, system services and other app classes, or runs a named
 * command. Reads return at once, often falling back to "{}", "[]" or "" on error; act() runs each
 * command on a new thread and always answers by calling App.done(callId, reply) in the page on the
 * UI thread, with ok true or ok false plus an error code. Two SharedPreferences files are shared
 * across calls: "ui" for the page config and "app" for setup, home and probe flags. The device's
 * factory board description is looked up once per instance, choosing between a bundled asset and a
 * downloaded copy that is refreshed at most once a day.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the hosting activity, used for every system call, and the WebView, used only to post act()
 * replies; the factory cache lives as long as this instance.
 */
final class Bridge {
    private final Activity act;
    private final WebView web;
    Bridge(Activity activity, WebView webView) { act = activity; web = webView; }
    /**
     * "ui" holds the page's saved config; "app" holds setup, home and
     * probe state.
     */
    private SharedPreferences ui() { return act.getSharedPreferences("ui", Context.MODE_PRIVATE); }
    private SharedPreferences app() { return act.getSharedPreferences("app", Context.MODE_PRIVATE); }

    /**
     * Page-facing form of the check; the static overload needs only a Context, so it can be used
     * without a Bridge.
     */
    @JavascriptInterface public boolean lowRam() { return lowRam(act); }
    /**
     * Returns true when the system flags the device as low-RAM, or when total memory is known and
     * below 1536 MiB (1,610,612,736 bytes); for example 1 GiB gives true and 2 GiB gives false. A
     * missing ActivityManager or any exception gives false.
     */
    static boolean lowRam(Context ctx) {
        try {
            android.app.ActivityManager am =
                    (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            if (am.isLowRamDevice()) return true;
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // The totalMem > 0 test keeps an unfilled MemoryInfo, which reads as zero, from
            // counting as low memory.
            return mi.totalMem > 0 && mi.totalMem < 1_536L * 1024 * 1024;
        } catch (Exception e) { return false; }
    }


    @JavascriptInterface
    public String info() {
        // The whole report sits in one try, so an exception from any helper class discards
        // everything and the page receives "{}", which still parses as JSON.
        try {
            // tc is true only after the terms are accepted and setup is marked done.
            boolean tc = Terms.accepted(act) && app().getBoolean("setup_done", false);
            // probeV defaults to 1 when the older boolean probeSent is set and 0 otherwise, so an
            // install that only has probeSent=true still reads as 1 and still qualifies. A probe
            // starts only while that value is below 2 and Diag allows it, which makes info() able
            // to spawn a background upload as a side effect.
            if (tc && app().getInt("probeV", app().getBoolean("probeSent",false)?1:0) < 2 && Diag.allowed(act)) {
                // probeOnce returns at once while a probe is already in flight, so repeated info()
                // calls do not start overlapping uploads; the title string only labels the report.
                probeOnce("\u062a\u0642\u0631\u064a\u0631 \u0627\u0644\u0634\u0627\u0634\u0629 \u0628\u0639\u062f \u0627\u0644\u062a\u062d\u062f\u064a\u062b");
            }
            JSONObject j = new JSONObject();
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            StatFs st = new StatFs(Environment.getDataDirectory().getPath());
            // ram and free are in units of 1e9 bytes, rounded to one decimal: 2,147,483,648 bytes
            // / 1e8 = 21.47, which rounds to 21 and divided by 10.0 gives 2.1. free is the space
            // available on the data partition.
            j.put("brand", Build.MANUFACTURER).put("model", Build.MODEL).put("device", Build.DEVICE)
             .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
             .put("ram", Math.round((mi.totalMem / 1e8)) / 10.0)
             .put("free", Math.round((st.getAvailableBytes() / 1e8)) / 10.0)
             .put("supported", true)
             .put("factory", factory() == null ? JSONObject.NULL : factory());
            // A null match is sent as JSON null, so the page always finds a "match" key.
            Debloat.Match mm = Debloat.match(act);
            j.put("match", mm == null ? JSONObject.NULL
                    : new JSONObject().put("id", mm.id).put("title", mm.title));
            // Continues the same object through canInstall. upd gets a plain Java null when no
            // pending update file exists, and org.json's put drops the key for a null value, so
            // upd is missing from the reply rather than null. port is always 8090, and canInstall
            // is true below API 26, where no per-app install permission exists.
            j.put("setupDone", app().getBoolean("setup_done", false)).put("adbOn", Priv.adbOn(act))
             .put("canWrite", Priv.canWriteSecure(act)).put("lic", Cloud.state(act))
             .put("oldHidden", !app().getStringSet("oldHidden", new java.util.HashSet<String>()).isEmpty())
             .put("service", SleepService.isRunning())
             .put("ip", ip()).put("pin", RemoteServer.pin(act)).put("token", RemoteServer.token(act))
             .put("port", 8090).put("version", version())
             .put("upd", Updater.pending(act).exists() ? Updater.notes(act, Updater.pendingCode(act)).put("code", Updater.pendingCode(act)) : null)
             .put("news", Updater.notes(act, Updater.code(act)))
             .put("album", Album.count(act))
             .put("name", ShareServer.name(act))
             .put("members", Members.list(act))
             .put("mirror", new JSONObject().put("builtIn", Mirror.builtIn(act))
                     .put("ours", Mirror.ours(act)).put("busy", Mirror.busy())
                     .put("roomy", Mirror.roomy(act)))
             .put("cleaned", Debloat.disabled(act).size())
             .put("homeUrl", Cloud.homeUrl(act))
             .put("lowRam", lowRam(act))
             .put("canInstall", Build.VERSION.SDK_INT < 26 || act.getPackageManager().canRequestPackageInstalls());
            {
                // Reads the system private DNS settings; act("dns") writes the same two keys.
                String mode = android.provider.Settings.Global.getString(
                        act.getContentResolver(), "private_dns_mode");
                String host = android.provider.Settings.Global.getString(
                        act.getContentResolver(), "private_dns_specifier");
                // Mode "hostname" with a specifier maps to "family" when the host starts with that
                // word, "ads" when it contains the other fixed substring, and "custom" otherwise.
                // Any other mode, including "opportunistic", which act("dns", "off") writes, or a
                // null value reports "off".
                String dns = "off";
                if ("hostname".equals(mode) && host != null) {
                    dns = host.startsWith("family") ? "family" : (host.contains("adguard") ? "ads" : "custom");
                }
                j.put("dns", dns);
            }
            Cities.City sel = Cities.current(act);
            j.put("city", new JSONObject().put("id", sel.id).put("name", sel.name)
                    .put("lat", sel.lat).put("lon", sel.lon).put("tz", sel.tz)
                    .put("chosen", Cities.chosen(act)));
            // SCREEN_OFF_TIMEOUT is stored in milliseconds and reported in whole minutes by
            // integer division: 90000 ms gives 1, and a missing setting defaults to 600000 ms,
            // which gives 10. act("timeout") writes minutes * 60000, so the two agree for whole
            // minutes.
            j.put("timeout", android.provider.Settings.System.getInt(act.getContentResolver(),
                    android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 600000) / 60000);
            j.put("canTimeout", android.provider.Settings.System.canWrite(act));
            // A missing or unparsable asset yields an empty array rather than failing the report.
            j.put("sa", readAsset("bg/sa/list.json", "[]"));
            j.put("page", Cities.pageUrl(act)).put("pageBase", Cities.pageBase(act));
            j.put("speech", SpeechRecognizer.isRecognitionAvailable(act));
            j.put("sleepLeft", SleepService.sleepLeftMin());
            // Asks for the current default HOME handler; with no default set this can be null or a
            // system resolver entry.
            ResolveInfo defH = act.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Reports home as taken when the system default is this package, or when SleepService
            // both wants home and is running, even if the system default is some other launcher.
            j.put("isHome", (defH != null && defH.activityInfo.packageName.equals(act.getPackageName()))
                    || (SleepService.homeWanted(act) && SleepService.isRunning()));
            // oldHome is the launcher component recorded by act("setHome") before switching away,
            // or "" if none was recorded.
            j.put("oldHome", app().getString("oldHome",""));
            // The page compares the accepted terms version with Terms.V to decide whether to ask
            // again.
            j.put("termsV", Terms.version(act)).put("termsNeed", Terms.V);
            j.put("adhkar", TimeAware.adhkar());
            return j.toString();
        } catch (Exception e) { return "{}"; }
    }

    /**
     * An exception stops the loop, but the entries built so far are still returned.
     */
    @JavascriptInterface public String cities() {
        org.json.JSONArray a = new org.json.JSONArray();
        try { for (Cities.City c : Cities.ALL)
            a.put(new JSONObject().put("id", c.id).put("name", c.name).put("country", Cities.country(c)));
        } catch (Exception ignored) {}
        return a.toString();
    }
    /**
     * Lists the debloat candidates for the matched device with their current on flag; a failure
     * part-way returns the partial list.
     */
    @JavascriptInterface public String cleanItems() {
        org.json.JSONArray a = new org.json.JSONArray();
        try { for (Debloat.Item it : Debloat.items(act, Debloat.match(act)))
            a.put(new JSONObject().put("pkg", it.pkg).put("label", it.label)
                    .put("on", it.on).put("note", it.note));
        } catch (Exception ignored) {}
        return a.toString();
    }
    /**
     * Lists packages that Debloat records as disabled, with human labels.
     */
    @JavascriptInterface public String disabledList() {
        org.json.JSONArray a = new org.json.JSONArray();
        android.content.pm.PackageManager pm = act.getPackageManager();
        try { for (String p : Debloat.disabled(act)) {
            // MATCH_DISABLED_COMPONENTS lets the label lookup succeed for disabled packages; any
            // lookup failure falls back to the package name.
            String label; try { label = pm.getApplicationLabel(pm.getApplicationInfo(p, PackageManager.MATCH_DISABLED_COMPONENTS)).toString(); }
            catch (Exception e) { label = p; }
            // Packages for which Debloat.fota is true get a fixed replacement label and, on the
            // next line, a fixed explanatory note instead of their own name.
            JSONObject o = new JSONObject().put("pkg", p).put("label", Debloat.fota(p) ? "\u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0627\u0644\u0634\u0631\u0643\u0629" : label);
            if (Debloat.fota(p)) o.put("note",
                "\u0637\u0641\u0651\u064a\u0646\u0627\u0647\u0627 \u0644\u0623\u0646\u0647\u0627 \u062a\u0646\u0632\u0651\u0644 \u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0645\u0646 \u0633\u064a\u0631\u0641\u0631\u0627\u062a \u0627\u0644\u0634\u0631\u0643\u0629 \u0628\u062f\u0648\u0646 \u0645\u0627 \u062a\u0633\u0623\u0644\u0643\u060c \u0648\u062a\u0642\u062f\u0631 \u062a\u0631\u062c\u0651\u0639 \u0625\u0639\u0644\u0627\u0646\u0627\u062a\u0647\u0627. \u062a\u0628\u064a \u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0627\u0644\u0634\u0631\u0643\u0629\u061f \u0634\u063a\u0651\u0644\u0647\u0627 \u0645\u0646 \u0647\u0646\u0627");
            a.put(o);
        } } catch (Exception ignored) {}
        return a.toString();
    }
    /**
     * Brand.migrate runs before the read, so any change it makes to the stored config is what the
     * page receives; with nothing stored the page gets "{}".
     */
    @JavascriptInterface public String cfg()    { Brand.migrate(act); return ui().getString("cfg","{}"); }
    @JavascriptInterface public String lang()   { return I18n.lang(act); }
    /**
     * Wraps the collection from I18n.ready into a JSON array string.
     */
    @JavascriptInterface public String langs()  { return new org.json.JSONArray(I18n.ready(act)).toString(); }
    @JavascriptInterface public String art()     {
        try { return Art.info(act).toString(); } catch (Exception e) { return "{}"; } }
    /**
     * Collects Majlis presets and state with album and guest counts; any failure returns "{}".
     */
    @JavascriptInterface public String majlis() {
        try { return new JSONObject().put("presets", Majlis.presets()).put("running", Majlis.running())
                .put("album", Album.count(act)).put("guests", Guests.count(act))
                .put("guestsWaiting", Guests.pending(act)).toString();
        } catch (Exception e) { return "{}"; } }
    /**
     * commit() writes synchronously, so the config is stored before the page continues. The same
     * text is then handed to Feed.digitsFrom; text that is not valid JSON is still stored
     * unchanged and only that second step is skipped.
     */
    @JavascriptInterface public void setCfg(String json)    { ui().edit().putString("cfg", json).commit(); try{Feed.digitsFrom(new org.json.JSONObject(json));}catch(Exception ignored){} }
    @JavascriptInterface public void reloadKeys() { SleepService.reloadKeys(); }
    /**
     * Builds one summary per voice from Voices.list: fajr is true when the voice's files object
     * has a "fajr" entry, and fajrOnly is true when a files object exists without "takbir". For
     * example files {"fajr": ...} gives fajr true and fajrOnly true, while no files object gives
     * false for both. A null list yields an empty array.
     */
    private org.json.JSONArray voicesJson() {
        org.json.JSONArray arr = new org.json.JSONArray();
        org.json.JSONArray all = Voices.list(act);
        for (int i = 0; all != null && i < all.length(); i++) {
            org.json.JSONObject o = all.optJSONObject(i);
            org.json.JSONObject files = o.optJSONObject("files");
            try {
                arr.put(new org.json.JSONObject().put("id", o.optString("id"))
                        .put("name", o.optString("name")).put("group", o.optString("group"))
                        .put("ready", Voices.ready(act, o.optString("id")))
                        .put("fajr", files != null && files.has("fajr"))
                        .put("fajrOnly", files != null && !files.has("takbir")));
            } catch (Exception ignored) {}
        }
        return arr;
    }
    @JavascriptInterface public String adhan() {
        try {
            // Adhan.prefs is called before any getter and its result is not used.
            Adhan.prefs(act);
            JSONObject o = new JSONObject()
                .put("enabled", Adhan.enabled(act)).put("wake", Adhan.wakeWhenOff(act))
                .put("inapp", Adhan.inAppSaver(act))
                .put("voice", Adhan.voice(act)).put("fajrVoice", Adhan.fajrVoice(act))
                .put("mode", Adhan.mode(act)).put("volume", Adhan.volume(act))
                .put("pause", Adhan.pauseVideo(act));
            // Produces paired keys per prayer, for example p_Fajr for the on flag and t_Fajr for
            // the tune value; the page sends these names back to setAdhan.
            for (String p : new String[]{"Fajr","Dhuhr","Asr","Maghrib","Isha"}) {
                o.put("p_" + p, Adhan.prayerOn(act, p)).put("t_" + p, Adhan.tune(act, p));
            }
            o.put("qibla", Cities.qibla(Cities.current(act)));
            o.put("voices", voicesJson());
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }
    /**
     * Chooses the stored type from the value: voice, fajrVoice and mode are always strings;
     * otherwise "true" or "false" becomes a boolean, all digits becomes an int, and anything else
     * stays a string. So "15" is stored as 15 and "007" as 7, while "-5" stays the text "-5"
     * because the pattern allows no sign. A digit string beyond the int range makes parseInt throw
     * NumberFormatException out of this method.
     */
    @JavascriptInterface public void setAdhan(String key, String v) {
        if (key.equals("voice") || key.equals("fajrVoice") || key.equals("mode"))
            Adhan.set(act, key, v);
        else if (v.equals("true") || v.equals("false"))
            Adhan.set(act, key, Boolean.parseBoolean(v));
        else if (v.matches("\\d+")) Adhan.set(act, key, Integer.parseInt(v));
        else Adhan.set(act, key, v);
        // Every change reschedules, whichever key was changed.
        Adhan.scheduleAsync(act);
        if ("voice".equals(key) || "fajrVoice".equals(key) || "mode".equals(key)) {
            // The background download thread captures the application context rather than the
            // activity.
            final Context ap = act.getApplicationContext();
            new Thread(() -> Voices.ensureChosen(ap), "voice").start();
        }
    }
    /**
     * An unknown id leaves the city unchanged but still reschedules; the loop does not stop at the
     * first match.
     */
    @JavascriptInterface public void setCity(String id) {
        for (Cities.City c : Cities.ALL) if (c.id.equals(id)) Cities.set(act, c);
        Adhan.scheduleAsync(act);
    }
    /**
     * Collects launchable packages from the TV launcher category first, then the regular launcher
     * category.
     */
    @JavascriptInterface public String apps() {
        android.content.pm.PackageManager pm = act.getPackageManager();
        java.util.Set<String> seen = new java.util.HashSet<>();
        java.util.List<String[]> out = new java.util.ArrayList<>();
        for (String cat : new String[]{ Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER }) {
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(cat), 0)) {
                String pkg = ri.activityInfo.packageName;
                // seen.add returns false for a package already listed, so each app appears once,
                // labelled from its first entry, which is its TV launcher entry when it has one;
                // this app itself is left out.
                if (pkg.equals(act.getPackageName()) || !seen.add(pkg)) continue;
                out.add(new String[]{ pkg, ri.loadLabel(pm).toString() });
            }
        }
        // Sorts by label ignoring case, so "apps" and "Apps" sort together.
        java.util.Collections.sort(out, (a,b) -> a[1].compareToIgnoreCase(b[1]));
        org.json.JSONArray arr = new org.json.JSONArray();
        // locked reflects the Kids "suspended" set; prot comes from Kids.protectedPkg for the same
        // package.
        java.util.Set<String> sus = Kids.prefs(act).getStringSet("suspended", new java.util.HashSet<>());
        try { for (String[] a : out) arr.put(new JSONObject().put("pkg", a[0]).put("label", a[1])
                .put("locked", sus.contains(a[0]))
                .put("prot", Kids.protectedPkg(a[0]))); } catch (Exception ignored) {}
        return arr.toString();
    }
    /**
     * Renders an app icon as a 192x192 PNG data URI; any failure returns "" so the page can treat
     * an empty string as no icon.
     */
    @JavascriptInterface public String appIcon(String pkg) {
        try {
            android.content.pm.PackageManager pm = act.getPackageManager();
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            android.graphics.drawable.Drawable d = null;
            try {
                android.content.res.Resources r = pm.getResourcesForApplication(ai);
                // Asks the app's own resources for the icon at density 640 to get a sharp bitmap;
                // a null drawable or an exception falls through to the standard icon on the next
                // step.
                d = r.getDrawableForDensity(ai.icon, 640, null);
            } catch (Exception ignored) {}
            if (d == null) d = pm.getApplicationIcon(pkg);
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(192, 192,
                    android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(b);
            d.setBounds(0, 0, 192, 192);
            d.draw(c);
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
            // NO_WRAP keeps the base64 on one line so the result can be used directly as an image
            // source.
            return "data:image/png;base64," + android.util.Base64.encodeToString(o.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }
    @JavascriptInterface public String keys()   { return Keys.list(act).toString(); }
    @JavascriptInterface public String inputs() { return Inputs.list(act).toString(); }
    /**
     * A null pin is passed as "" so Kids.tryPin never receives null.
     */
    @JavascriptInterface public String kidsTry(String pin) { return Kids.tryPin(act, pin == null ? "" : pin); }
    /**
     * Adds today's usage for the configured apps and openUntil (0 when unset) to the Kids config;
     * if that fails the base config is returned alone.
     */
    @JavascriptInterface public String kids() {
        org.json.JSONObject j = Kids.cfg(act);
        try { j.put("used", Kids.usedToday(act, Kids.apps(j)))
                .put("openUntil", Kids.prefs(act).getLong("openUntil", 0)); } catch (Exception ignored) {}
        return j.toString();
    }
    @JavascriptInterface public void setKids(String json) {
        try { Kids.save(act, new org.json.JSONObject(json)); } catch (Exception ignored) {}
    }
    @JavascriptInterface public String prayerTimes() { try { return Adhan.today(act).toString(); } catch (Exception e){ return "{}"; } }
    /**
     * Adhan.nextNamed returns the prayer key at index 0 and its time at index 1; a null result or
     * any exception gives "{}".
     */
    @JavascriptInterface public String nextPrayer()  { try { Object[] nn = Adhan.nextNamed(act); return nn!=null ? new JSONObject().put("key",nn[0]).put("t",nn[1]).toString() : "{}"; } catch (Exception e){ return "{}"; } }

    /**
     * Each command runs on its own new thread, so the JavaScript bridge call returns immediately.
     * Failures are signalled by throwing; the exception message becomes the "error" field, either
     * a short code such as "no-permission" or a fixed message string. Any extra fields put before
     * the failure stay in the reply. The page must pass a callId to match the answer to its
     * request.
     */
    @JavascriptInterface
    public void act(String cmd, String arg, String callId) {
        new Thread(() -> {
            JSONObject o = new JSONObject();
            try {
                // ok starts true and the catch block overwrites it with false.
                o.put("ok", true);
                switch (cmd) {
                    case "connect":
                        // ADB enabled but its port closed reports "pairing"; ADB off without
                        // secure-settings access reports "adb-off"; otherwise a shell session runs
                        // Priv.grantAll.
                        if (Priv.adbOn(act) && !Priv.portOpen())
                            throw new IllegalStateException("pairing");
                        if (!Priv.adbOn(act) && !Priv.canWriteSecure(act))
                            throw new IllegalStateException("adb-off");
                        Priv.withShell(act, s -> {}, 600_000L, cl -> Priv.grantAll(act, cl));
                        break;
                    // A locked licence stops cleaning before any package is touched.
                    case "clean": {
                        if (Cloud.cleanLocked(act)) throw new IllegalStateException("need-activate");
                        // arg is a JSON array of package names. Every candidate is first set off
                        // and turned on only if its package appears there, so arg is the complete
                        // wanted set, not a list of changes.
                        org.json.JSONArray want = new org.json.JSONArray(arg);
                        java.util.List<Debloat.Item> items = Debloat.items(act, Debloat.match(act));
                        for (Debloat.Item it : items) {
                            it.on = false;
                            for (int i = 0; i < want.length(); i++)
                                if (want.getString(i).equals(it.pkg)) it.on = true;
                        }
                        // A one-element array lets the shell lambda hand back the count, since
                        // lambdas capture only effectively final locals.
                        final int[] n = {0};
                        // The input count is taken before any change so the health check can
                        // compare against it afterwards.
                        final int inputsBefore = Debloat.inputs(act);
                        Priv.withShell(act, s -> {}, 600_000L, cl -> {
                            n[0] = Debloat.apply(act, cl, items, l -> {});
                            // Waits 1.5 s after applying so the system settles before the health
                            // check runs.
                            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                            String fault = Debloat.health(act, inputsBefore);
                            // A non-null fault records an entry tagged with the match id ("" when
                            // no device matched), restores every package and throws the fault text
                            // followed by a fixed suffix.
                            if (fault != null) {
                                Debloat.Match mm = Debloat.match(act);
                                Debloat.undone(act, (mm == null ? "" : mm.id) + ": " + fault);
                                Debloat.restore(act, cl, l -> {});
                                throw new IllegalStateException(fault + "\u060c \u0641\u0631\u062c\u0651\u0639\u0646\u0627 \u0643\u0644 \u0634\u064a \u0645\u062b\u0644 \u0645\u0627 \u0643\u0627\u0646");
                            }
                        });
                        o.put("count", n[0]);
                        break;
                    }
                    // Re-enables everything Debloat had disabled and reports how many packages it
                    // handled.
                    case "restoreAll": {
                        final int[] n = {0};
                        Priv.withShell(act, s -> {}, 600_000L, cl -> n[0] = Debloat.restore(act, cl, l -> {}));
                        o.put("count", n[0]);
                        break;
                    }
                    case "restoreOne":
                        Priv.withShell(act, s -> {}, 600_000L, cl -> Debloat.restoreOne(act, cl, arg));
                        break;
                    case "testAdhan": {
                        // arg is either "voiceId|variant" or text without "|"; without "|" the
                        // configured voice is tested. For example "v1|fajr" gives vid "v1" and
                        // fajr true.
                        String vid = arg.contains("|") ? arg.split("\\|")[0] : Adhan.voice(act);
                        boolean fajr = arg.endsWith("|fajr");
                        // A download is attempted only for a known voice that is not yet ready and
                        // is needed now: a Fajr test, a voice that is not bundled, or mode "full".
                        // A failed download reports "voice-net".
                        if (Voices.find(act, vid) != null && !Voices.ready(act, vid)
                                && (fajr || !Voices.bundled(act, vid) || "full".equals(Adhan.mode(act)))
                                && !Voices.ensure(act, vid))
                                throw new IllegalStateException("voice-net");
                        // Playback starts on the UI thread. Only an arg that splits into exactly
                        // two parts passes voice and variant; "v1|x|y" splits into three and falls
                        // back to the default overload.
                        act.runOnUiThread(() -> {
                            String[] vp = arg.split("\\|");
                            if (vp.length == 2)
                                Adhan.play(act.getApplicationContext(), vp[0], vp[1], () -> {});
                            else Adhan.play(act.getApplicationContext(), () -> {});
                        });
                        break;
                    }
                    case "voices":
                        Voices.refresh(act, true);
                        o.put("voices", voicesJson());
                        break;
                    case "voiceTry":
                        act.startActivity(new Intent(act, VoiceActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)); break;
                    // A zero duration passed to sleepIn is how the sleep timer is cancelled.
                    case "sleepCancel": SleepService.sleepIn(0L); break;
                    case "photoTheme": {
                        // A null photo reports "album-empty" and an unusable theme "photo-bad"; on
                        // success the reply carries the theme with the file name, the full path
                        // and the blurred copy's path.
                        java.io.File f = Brand.photo(act, arg);
                        if (f == null) throw new IllegalStateException("album-empty");
                        JSONObject th = Brand.fromPhoto(f.getPath());
                        if (th == null) throw new IllegalStateException("photo-bad");
                        o.put("photo", th.put("file", f.getName())).put("full", f.getPath()).put("blur", Album.blurOf(act, f).getPath());
                        break;
                    }
                    case "wallAccent": {
                        Bitmap bmp;
                        // Only two kinds of arg are accepted. Bundled names of the form
                        // bg/NAME.jpg, bg/rattib/NAME.jpg or bg/sa/NAME.jpg map to the same name
                        // under bg/blur/, so "bg/sa/x.jpg" becomes "bg/blur/sa/x.jpg". Absolute
                        // paths inside the album folder without ".." map to their blurred copy.
                        // Everything else gives null.
                        String imgPath = arg.matches("bg/(rattib/|sa/)?[\\w-]+\\.jpg")
                                ? arg.replaceFirst("^bg/", "bg/blur/")
                                : (arg.startsWith(Album.dir(act).getPath() + "/") && !arg.contains(".."))
                                    ? Album.blurOf(act, new java.io.File(arg)).getPath()
                                    : null;
                        if (imgPath == null) throw new IllegalStateException("photo-bad");
                        // A leading "/" marks an album file decoded from disk; anything else is
                        // opened from the app assets.
                        if (imgPath.startsWith("/")) bmp = BitmapFactory.decodeFile(imgPath);
                        else try (java.io.InputStream in = act.getAssets().open(imgPath)) { bmp = BitmapFactory.decodeStream(in); }
                        if (bmp == null) throw new IllegalStateException("photo-bad");
                        o.put("accent", Brand.fromBitmap(bmp).getString("accent"));
                        // The bitmap is only needed for the accent colour, so it is recycled
                        // straight after.
                        bmp.recycle();
                        break;
                    }
                    case "look":
                        Brand.changed(); break;
                    case "stopAdhan":
                        act.runOnUiThread(Adhan::stop);
                        break;
                    case "preview":
                        act.startActivity(new Intent(act, ScreensaverActivity.class));
                        break;
                    case "art":
                        if ("stop".equals(arg)) Art.stop();
                        else Art.start(act);
                        break;
                    case "guestsClear": Guests.clear(act); break;
                    case "majlis":
                        if ("stop".equals(arg)) Majlis.stop(); else Majlis.start(act);
                        break;
                    case "dns":
                        // Needs secure-settings access; any mode other than "off" needs API 28 or
                        // newer, and the chosen resolver must answer before anything is written.
                        if (!Priv.canWriteSecure(act)) throw new IllegalStateException("no-permission");
                        if (!arg.equals("off") && android.os.Build.VERSION.SDK_INT < 28)
                            throw new IllegalStateException("dns-old");
                        if (!arg.equals("off") && !Priv.dotReachable(arg.equals("family")))
                            throw new IllegalStateException("dns-fail");
                        // "off" writes mode "opportunistic", which info() reads back as "off"; the
                        // stored specifier is left as it was.
                        if (arg.equals("off")) {
                            android.provider.Settings.Global.putString(act.getContentResolver(),
                                    "private_dns_mode", "opportunistic");
                        } else {
                            // The specifier is written before the mode, so when the mode switches
                            // to hostname it already names the new host; "family" selects one
                            // fixed hostname and any other value the other.
                            android.provider.Settings.Global.putString(act.getContentResolver(),
                                    "private_dns_specifier",
                                    arg.equals("family") ? "family.adguard-dns.com" : "dns.adguard-dns.com");
                            android.provider.Settings.Global.putString(act.getContentResolver(),
                                    "private_dns_mode", "hostname");
                            // A failed post-change check reports "dns-fail".
                            if (!Priv.dnsCheckAfterSet(act.getApplicationContext(),
                                    arg.equals("family") ? "family.adguard-dns.com" : "dns.adguard-dns.com"))
                                throw new IllegalStateException("dns-fail");
                        }
                        break;
                    case "adb":
                        // Refused when the command comes from the phone remote; "on" writes 1 and
                        // any other arg writes 0 before the choice is recorded.
                        if (Mouse.fromPhone()) throw new IllegalStateException("phone-remote");
                        if (!Priv.canWriteSecure(act)) throw new IllegalStateException("no-permission");
                        android.provider.Settings.Global.putInt(act.getContentResolver(), "adb_enabled", arg.equals("on") ? 1 : 0);
                        Priv.userChoseAdb(act);
                        break;
                    case "timeout": {
                        // arg is minutes: "5" is stored as 300000 ms. A non-numeric arg makes
                        // parseInt throw, which becomes the error reply.
                        if (!android.provider.Settings.System.canWrite(act))
                            throw new IllegalStateException("no-permission");
                        android.provider.Settings.System.putInt(act.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, Integer.parseInt(arg) * 60000);
                        break;
                    }
                    case "memberDel":
                        // Member changes are refused when the command comes from the phone remote.
                        if (Mouse.fromPhone()) throw new IllegalStateException("phone-remote");
                        Members.remove(act, arg);
                        break;
                    case "memberAdmin": {
                        if (Mouse.fromPhone()) throw new IllegalStateException("phone-remote");
                        // toggleAdmin returns an error code string, or null when the change was
                        // made.
                        String bad = Members.toggleAdmin(act, arg);
                        if (bad != null) throw new IllegalStateException(bad);
                        break;
                    }
                    case "mirror": {
                        // "on" installs and any other arg removes; a non-null result from either
                        // call is the error code.
                        if ("on".equals(arg)) {
                            String bad = Mirror.install(act);
                            if (bad != null) throw new IllegalStateException(bad);
                        } else {
                            String bad = Mirror.remove(act);
                            if (bad != null) throw new IllegalStateException(bad);
                        }
                        break;
                    }
                    case "newPin":
                        if (Mouse.fromPhone()) throw new IllegalStateException("phone-remote");
                        // Deleting pin and token from the "remote" preferences before reading
                        // RemoteServer.pin means the reply holds whatever pin RemoteServer
                        // produces once the old one is gone; refused from the phone remote.
                        act.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().remove("pin").remove("token").apply();
                        o.put("pin", RemoteServer.pin(act));
                        break;
                    case "finish":
                        // Marks setup finished, then applies the same probe rule as info() with a
                        // different title.
                        app().edit().putBoolean("setup_done", true).apply();
                        if (app().getInt("probeV", app().getBoolean("probeSent",false)?1:0) < 2 && Diag.allowed(act)) probeOnce("\u062a\u0642\u0631\u064a\u0631 \u0627\u0644\u0634\u0627\u0634\u0629 \u0628\u0639\u062f \u0627\u0644\u0645\u0639\u0627\u0644\u062c");
                        // "adbOff" turns ADB off only when secure settings are writable; otherwise
                        // it is skipped without error.
                        if (arg.equals("adbOff") && Priv.canWriteSecure(act))
                            android.provider.Settings.Global.putInt(
                                    act.getContentResolver(), "adb_enabled", 0);
                        break;
                    case "reset":
                        app().edit().putBoolean("setup_done", false).apply();
                        break;
                    // Both commands apply the Kids rules at once and reschedule; kidsOpen first
                    // opens access for the number parsed from arg.
                    case "kidsApply": o.put("state", Kids.apply(act, true)); Kids.schedule(act); break;
                    case "kidsOpen": Kids.openFor(act, Integer.parseInt(arg)); o.put("state", Kids.apply(act, true)); Kids.schedule(act); break;
                    case "input": if (!Inputs.open(act, arg)) throw new IllegalStateException("no-input"); break;
                    case "launch": {
                        android.content.pm.PackageManager pm = act.getPackageManager();
                        // The TV launch intent is preferred; the regular one is the fallback, and
                        // with neither a fixed message string is reported.
                        Intent it = pm.getLeanbackLaunchIntentForPackage(arg);
                        if (it == null) it = pm.getLaunchIntentForPackage(arg);
                        if (it == null) throw new IllegalStateException("\u0645\u0627 \u064a\u0646\u0641\u062a\u062d");
                        act.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    }
                    case "openPlay": {
                        Uri uri = Uri.parse(arg.startsWith("q:")
                                ? "market://search?q=" + Uri.encode(arg.substring(2))
                                : "market://details?id=" + arg);
                        try {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) { throw new IllegalStateException("\u0645\u062a\u062c\u0631 Play \u0645\u0648 \u0645\u0648\u062c\u0648\u062f \u0641\u064a \u0647\u0627\u0644\u0634\u0627\u0634\u0629. \u0646\u0632\u0651\u0644 \u0645\u0644\u0641 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062c \u0641\u064a \u062c\u0648\u0627\u0644\u0643\u060c \u0648\u062b\u0628\u0651\u062a\u0647 \u0645\u0646 \u0635\u0641\u062d\u0629 \u00ab\u0627\u0644\u0628\u064a\u062a\u00bb \u2190 \u00ab\u062b\u0628\u0651\u062a \u0628\u0631\u0646\u0627\u0645\u062c \u0645\u0646 \u062c\u0648\u0627\u0644\u0643\u00bb"); }
                        break;
                    }
                    case "openSettings":
                        act.startActivity(new Intent(Settings.ACTION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case "keyLearn": {
                        // Waits up to 15000 ms for a key press: -2 reports "service", -3 "cancel",
                        // any other negative "timeout"; otherwise the code is returned with its
                        // name and locked flag.
                        int code = com.ralvolix.rattib.SleepService.learn(15000L);
                        if (code == -2)  throw new IllegalStateException("service");
                        if (code == -3) throw new IllegalStateException("cancel");
                        if (code < 0)                throw new IllegalStateException("timeout");
                        o.put("code", code).put("name", Keys.name(code)).put("locked", Keys.locked(code));
                        break;
                    }
                    case "keySet": {
                        // arg is a JSON object with code and optional a, p and l strings, missing
                        // ones stored as ""; locked codes are refused.
                        org.json.JSONObject kv = new org.json.JSONObject(arg);
                        int code = kv.getInt("code");
                        if (Keys.locked(code)) throw new IllegalStateException("locked");
                        Keys.put(act, code, new org.json.JSONObject()
                                .put("a", kv.optString("a")).put("p", kv.optString("p")).put("l", kv.optString("l")));
                        // reloadKeys runs after every key change so SleepService rereads the
                        // stored mapping.
                        com.ralvolix.rattib.SleepService.reloadKeys();
                        break;
                    }
                    case "keyDel":
                        Keys.remove(act, Integer.parseInt(arg));
                        com.ralvolix.rattib.SleepService.reloadKeys();
                        break;
                    case "keyReset":
                        // An empty object replaces every custom key mapping.
                        Keys.save(act, new org.json.JSONObject());
                        com.ralvolix.rattib.SleepService.reloadKeys();
                        break;
                    case "openApp":
                        // CLEAR_TASK restarts MainActivity in a fresh task, with the requested
                        // section as an extra.
                        act.startActivity(new Intent(act, MainActivity.class).putExtra("section", arg)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        break;
                    case "hideOld": {
                        // Needs silent install access and this app as home; otherwise
                        // "no-permission" or "not-home".
                        if (!Updater.silent(act)) throw new IllegalStateException("no-permission");
                        if (!Home.ours(act)) throw new IllegalStateException("not-home");
                        java.util.Set<String> toOff = new java.util.HashSet<>();
                        for (ResolveInfo ri : act.getPackageManager().queryIntentActivities(
                                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
                            // Collects other HOME packages to disable, keeping "android", any
                            // package whose name contains settings, setup or provision, and any
                            // package Inputs reports as providing inputs.
                            String p = ri.activityInfo.packageName;
                            if (p.equals(act.getPackageName()) || p.equals("android")
                                    || p.contains("settings") || p.contains("setup")
                                    || p.contains("provision") || Inputs.providesInputs(act, p)) continue;
                            toOff.add(p);
                        }
                        Priv.withShell(act, s -> {}, 600_000L, cl -> {
                            // Points HOME at this app first, then disables each old launcher; only
                            // packages whose pm output contains "disabled" are recorded with
                            // Debloat.
                            cl.shell("cmd package set-home-activity " + act.getPackageName() + "/.HomeActivity");
                            for (String p : toOff)
                                if (cl.shell("pm disable-user --user 0 " + AdbClient.arg(p)).trim().contains("disabled"))
                                    Debloat.remember(act, p, true);
                            // After 1.5 s the default HOME is checked again; returning here leaves
                            // only the lambda, and the hidden set is then saved below.
                            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                            ResolveInfo d = act.getPackageManager().resolveActivity(
                                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                                    PackageManager.MATCH_DEFAULT_ONLY);
                            if (d != null && act.getPackageName().equals(d.activityInfo.packageName)) return;
                            // the HOME button did not switch to us: bring the old launchers back
                            for (String p : toOff) {
                                cl.shell("pm enable --user 0 " + AdbClient.arg(p));
                                Debloat.remember(act, p, false);
                            }
                            toOff.clear();
                            throw new IllegalStateException("\u0632\u0631 \u00ab\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629\u00bb \u0645\u0627 \u0631\u062f \u0639\u0644\u0649 \u0648\u0627\u062c\u0647\u062a\u0646\u0627\u060c \u0641\u0631\u062c\u0651\u0639\u0646\u0627 \u0627\u0644\u0642\u062f\u064a\u0645\u0629 \u0645\u062b\u0644 \u0645\u0627 \u0643\u0627\u0646\u062a");
                        });
                        // getStringSet's returned set must not be changed, so it is copied before
                        // the new packages are merged and saved.
                        java.util.Set<String> all = new java.util.HashSet<>(
                                app().getStringSet("oldHidden", new java.util.HashSet<>()));
                        all.addAll(toOff);
                        app().edit().putStringSet("oldHidden", all).apply();
                        break;
                    }
                    case "showOld":
                        showOld();
                        break;
                    case "setHome": {
                        // An empty arg means this app's HomeActivity; any other arg is passed
                        // through AdbClient.arg.
                        String comp = arg.isEmpty() ? act.getPackageName() + "/.HomeActivity"
                                                    : AdbClient.arg(arg);
                        // Choosing a launcher other than this app first re-enables any launchers
                        // hidden by hideOld.
                        if (!comp.startsWith(act.getPackageName() + "/"))
                            showOld();
                        // A non-empty arg must name a HOME activity; isHome accepts both the full
                        // and the short component form.
                        if (!arg.isEmpty() && !isHome(arg))
                            throw new IllegalStateException("not-home");
                        ResolveInfo def = act.getPackageManager().resolveActivity(
                                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                                PackageManager.MATCH_DEFAULT_ONLY);
                        // The current default is remembered as oldHome unless it is this app or
                        // the system "android" resolver.
                        if (def != null && !def.activityInfo.packageName.equals(act.getPackageName())
                                && !def.activityInfo.packageName.equals("android"))
                            app().edit().putString("oldHome", def.activityInfo.packageName + "/" + def.activityInfo.name).apply();
                        boolean ours = comp.startsWith(act.getPackageName() + "/");
                        // homeWanted records whether the target is this app; info() reads it
                        // through SleepService.homeWanted.
                        app().edit().putBoolean("homeWanted", ours).apply();
                        // The shell switch runs only with silent install access; otherwise only
                        // the preferences change. Output without "success", compared ignoring
                        // case, becomes the error.
                        if (Updater.silent(act)) {
                            Priv.withShell(act, s -> {}, 600_000L, cl -> {
                                String out = cl.shell("cmd package set-home-activity " + comp).trim();
                                if (!out.toLowerCase(java.util.Locale.ROOT).contains("success"))
                                    throw new IllegalStateException(out);
                            });
                        }
                        o.put("home", comp);
                        break;
                    }
                    case "restoreEverything": {
                        // The Kids PIN blocks the reset only when Kids mode is on, a PIN is set
                        // and arg differs from it.
                        org.json.JSONObject kidsCfg = Kids.cfg(act);
                        if (kidsCfg.optBoolean("on") && !kidsCfg.optString("pin").isEmpty() && !kidsCfg.optString("pin").equals(arg))
                            throw new IllegalStateException("kids-pin");
                        // Undoes this app's changes, turns Kids mode off and drops the home wish;
                        // the shell part runs only with silent install access.
                        Priv.undoOurs(act.getApplicationContext());
                        kidsCfg.put("on", false); Kids.save(act, kidsCfg);
                        app().edit().putBoolean("homeWanted", false).apply();
                        if (Updater.silent(act)) {
                            try { Kids.apply(act, true); } catch (Exception ignored) {}
                            String oh = app().getString("oldHome", "");
                            Priv.withShell(act, s -> {}, 600_000L, cl -> {
                                Debloat.restore(act, cl, l -> {});
                                // oldHome is applied only when it has the shape package/class, for
                                // example "com.x/.Main$Inner"; the class part may contain "$".
                                if (!oh.isEmpty() && oh.matches("[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+"))
                                    cl.shell("cmd package set-home-activity " + AdbClient.arg(oh));
                            });
                            app().edit().remove("oldHidden").apply();
                        }
                        break;
                    }
                    case "removeSafe": {
                        // Performs the same PIN check and reset steps as restoreEverything.
                        org.json.JSONObject kidsCfg = Kids.cfg(act);
                        if (kidsCfg.optBoolean("on") && !kidsCfg.optString("pin").isEmpty() && !kidsCfg.optString("pin").equals(arg))
                            throw new IllegalStateException("kids-pin");
                        Priv.undoOurs(act.getApplicationContext());
                        kidsCfg.put("on", false); Kids.save(act, kidsCfg);
                        app().edit().putBoolean("homeWanted", false).apply();
                        if (Updater.silent(act)) {
                            try { Kids.apply(act, true); } catch (Exception ignored) {}
                            String oh = app().getString("oldHome", "");
                            Priv.withShell(act, s -> {}, 600_000L, cl -> {
                                Debloat.restore(act, cl, l -> {});
                                if (!oh.isEmpty() && oh.matches("[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+"))
                                    cl.shell("cmd package set-home-activity " + AdbClient.arg(oh));
                            });
                            app().edit().remove("oldHidden").apply();
                        }
                        // Then asks the system to uninstall this app, falling back to its app
                        // details screen when nothing handles the delete intent.
                        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_DELETE,
                                android.net.Uri.parse("package:" + act.getPackageName()))
                                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (i.resolveActivity(act.getPackageManager()) == null)
                            i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    android.net.Uri.parse("package:" + act.getPackageName()))
                                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(i);
                        break;
                    }
                    case "oldHome": o.put("home", app().getString("oldHome","")); break;
                    case "attribution": {
                        // Reads the bundled attribution text; a missing asset throws and becomes
                        // the error reply.
                        StringBuilder sb = new StringBuilder();
                        try (java.io.BufferedReader br = new java.io.BufferedReader(
                                new java.io.InputStreamReader(act.getAssets().open("ATTRIBUTION.txt"), "UTF-8"))) {
                            String line; while ((line = br.readLine()) != null) sb.append(line).append('\n'); }
                        org.json.JSONArray vs = Voices.list(act);
                        // Adds one line per voice: the name, then credit, license and source, each
                        // added with its separator only when non-empty.
                        if (vs != null && vs.length() > 0) {
                            sb.append("\n\u0623\u0635\u0648\u0627\u062a \u0627\u0644\u0623\u0630\u0627\u0646 \u0645\u0646 \u0633\u064a\u0631\u0641\u0631\u0646\u0627 (\u0642\u0635\u0651\u064a\u0646\u0627\u0647\u0627 \u0648\u0648\u062d\u0651\u062f\u0646\u0627 \u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0635\u0648\u062a):\n");
                            for (int i=0;i<vs.length();i++) { org.json.JSONObject v = vs.optJSONObject(i);
                                if (v != null) sb.append("- ").append(v.optString("name"))
                                  .append(v.optString("credit").isEmpty() ? "" : " \u2014 "+v.optString("credit"))
                                  .append(v.optString("license").isEmpty() ? "" : " \u2014 "+v.optString("license"))
                                  .append(v.optString("source").isEmpty() ? "" : " \u2014 "+v.optString("source")).append('\n'); }
                        }
                        o.put("text", sb.toString());
                        break;
                    }
                    case "openQuran": act.startActivity(new Intent(act, QuranActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); break;
                    case "toOldHome":
                        act.runOnUiThread(() -> Terms.toOldHome(act));
                        break;
                    case "declineTerms":
                        Terms.decline(act);
                        // Declining sends the user to the old home and then closes this activity.
                        act.runOnUiThread(() -> { Terms.toOldHome(act); act.finish(); });
                        break;
                    case "acceptTerms":
                        Terms.accept(act);
                        // Accepting starts a licence check on its own thread, so this reply does
                        // not wait for it.
                        new Thread(() -> Cloud.check(act.getApplicationContext(), true), "terms").start();
                        break;
                    case "checkUpdate":
                        // checkUpdate and installUpdate call different Updater methods; both put
                        // the result under "up".
                        o.put("up", Updater.checkOnly(act.getApplicationContext()));
                        break;
                    case "installUpdate":
                        o.put("up", Updater.checkNow(act.getApplicationContext()));
                        break;
                    case "activate": {
                        org.json.JSONObject r = Cloud.activate(act.getApplicationContext(), arg);
                        // A failed activation reports "act-" plus the server's error code, or
                        // "act-server" when none was given.
                        if (!r.optBoolean("ok")) throw new IllegalStateException("act-" + r.optString("error", "server"));
                        o.put("name", r.optString("name", ""));
                        break;
                    }
                    case "pair": {
                        org.json.JSONObject r = Cloud.pair(act.getApplicationContext());
                        if (!r.optBoolean("ok")) throw new IllegalStateException("pair-" + r.optString("error", "server"));
                        String url = r.optString("url", "");
                        // The pairing URL must match a fixed https pattern ending in a 16 to 64
                        // character token, otherwise "pair-bad".
                        if (!url.matches("https://service\\.example/a/[A-Za-z0-9_-]{16,64}"))
                            throw new IllegalStateException("pair-bad");
                        // tag keeps only digits, so "A-12 3" becomes "123"; life defaults to
                        // 1,800,000 ms, 30 minutes.
                        o.put("url", url).put("tag", r.optString("tag", "").replaceAll("[^0-9]", ""))
                         .put("life", r.optLong("life", 30*60*1000L));
                        break;
                    }
                    case "pairWait":
                        o.put("active", Cloud.recheck(act.getApplicationContext()));
                        break;
                    case "homeLink": {
                        if (Mouse.fromPhone()) throw new IllegalStateException("phone-remote");
                        // "off" disables the link, "renew" enables and renews it, and any other
                        // arg enables without renewing; errors get the "home-" prefix.
                        String bad = Cloud.home(act.getApplicationContext(),
                                !"off".equals(arg), "renew".equals(arg));
                        if (bad != null) throw new IllegalStateException("home-" + bad);
                        o.put("url", Cloud.homeUrl(act));
                        break;
                    }
                    case "report": {
                        // arg is a JSON object; missing name, contact or text fields are sent as
                        // "".
                        org.json.JSONObject q = new org.json.JSONObject(arg);
                        String res = Cloud.report(act.getApplicationContext(), "tv",
                                q.optString("name"), q.optString("contact"), q.optString("text"), true);
                        if (res != null) throw new IllegalStateException("rep-" + res);
                        break;
                    }
                    case "autoDev": {
                        // Waits up to 90 seconds for AutoDev's callback. On timeout the reply says
                        // "timeout" and a later callback result is not used; ADB state is read
                        // again afterwards.
                        String[] res = {null};
                        CountDownLatch lt = new CountDownLatch(1);
                        AutoDev.run(SleepService.get(), r -> { res[0] = r; lt.countDown(); });
                        lt.await(90, TimeUnit.SECONDS);
                        o.put("dev", res[0]==null? "timeout" : res[0]);
                        o.put("adbOn", Priv.adbOn(act));
                        break;
                    }
                    case "devProbe":
                        o.put("probe", DevProbe.run(act));
                        break;
                    case "openPage": {
                        // Runs DevProbe again to get its list of pages; only the text before the
                        // first space of each entry is compared with arg.
                        JSONArray pgs = DevProbe.run(act).optJSONArray("pages");
                        String pg = arg; boolean knownPage = false;
                        for (int si=0; pgs != null && si<pgs.length(); si++)
                            if (pgs.optString(si).split(" ")[0].equals(pg)) knownPage = true;
                        // The last dotted segment, lowercased, must contain develop, about or
                        // deviceinfo, so "com.x/.about.AboutActivity" gives "aboutactivity" and
                        // passes; an unlisted page reports "no-page".
                        String leaf = pg.substring(pg.lastIndexOf('.')+1).toLowerCase(java.util.Locale.ROOT);
                        if (!knownPage || !leaf.matches(".*(develop|about|deviceinfo).*"))
                            throw new IllegalStateException("no-page");
                        act.startActivity(new Intent().setComponent(ComponentName.unflattenFromString(pg))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    }
                    case "devProbeSend": {
                        String er = sendProbe("\u0641\u062d\u0635 \u062e\u064a\u0627\u0631\u0627\u062a \u0627\u0644\u0645\u0637\u0648\u0651\u0631");
                        if (er != null) throw new IllegalStateException("rep-" + er);
                        break;
                    }
                    // Tries the system action first, then each known settings component in order.
                    case "openDev": {
                        String[] devTry = {
                            "com.android.tv.settings/.system.development.DevelopmentActivity",
                            "com.android.settings/.DevelopmentSettings",
                            "com.android.settings/.Settings$DevelopmentSettingsActivity" };
                        if (!open("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", null, devTry))
                            throw new IllegalStateException("no-dev");
                        break;
                    }
                    case "openAbout": {
                        String[] aboutTry = {
                            "com.android.tv.settings/.about.AboutActivity",
                            "com.android.settings/.Settings$DeviceInfoSettingsActivity" };
                        if (!open("android.settings.DEVICE_INFO_SETTINGS", null, aboutTry)) throw new IllegalStateException("no-page");
                        break;
                    }
                    case "openFiles": FilesActivity.open(act); break;
                    case "noAccess": app().edit().putBoolean("noAccess", true).apply(); break;
                    case "openFactory":
                        if (!openFactory()) throw new IllegalStateException("no-factory");
                        break;
                    case "openAccess": {
                        String[] acTry = {"com.android.tv.settings/.accessibility.AccessibilityActivity",
                                          "com.android.settings/.Settings$AccessibilitySettingsActivity" };
                        // If the standard routes fail, openHidden scans settings packages;
                        // "ccessibility" matches class names spelled with either capital or small
                        // first letter.
                        if (!open("android.settings.ACCESSIBILITY_SETTINGS", null, acTry) && !openHidden("ccessibility", "com.android.settings.accessibility.AccessibilitySettings"))
                            throw new IllegalStateException("no-page");
                        break;
                    }
                    case "openUnknown": {
                        // The null entry is skipped by open(); the action carries this app's
                        // package URI.
                        String[] unTry = {"com.android.tv.settings/.device.apps.specialaccess.ManageExternalSourcesActivity",
                                          null};
                        if (!open("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + act.getPackageName()), unTry)) throw new IllegalStateException("no-page");
                        break;
                    }
                    case "exit":
                        act.runOnUiThread(() -> {
                            // MainActivity leaves through its own leave(); any other host activity
                            // simply finishes.
                            if (act instanceof MainActivity) ((MainActivity) act).leave();
                            else act.finish();
                        });
                        break;
                    default: throw new IllegalArgumentException(cmd);
                }
            } catch (Exception e) {
                // An exception without a message is reported by its toString, for example
                // "java.lang.NullPointerException".
                try { o.put("ok", false).put("error", e.getMessage() == null ? e.toString() : e.getMessage()); }
                catch (Exception ignored) {}
            }
            final String reply = o.toString();
            // JSONObject.quote turns callId into an escaped JavaScript string literal, and the
            // reply is already JSON, so the evaluated call is a valid expression; WebView calls
            // must happen on the UI thread.
            act.runOnUiThread(() -> web.evaluateJavascript("App.done(" + JSONObject.quote(callId) + "," + reply + ")", null));
        }).start();
    }

    /**
     * Builds the candidates in order: the action intent with data when action is non-null, then
     * each non-null fallback component. The first candidate that resolves and starts without an
     * exception wins; with none it returns false.
     */
    private boolean open(String action, Uri data, String... fallbacks) {
        PackageManager pm = act.getPackageManager();
        java.util.List<Intent> tries = new java.util.ArrayList<>();
        if (action != null) tries.add(new Intent(action, data));
        for (String c : fallbacks) if (c != null)
            tries.add(new Intent().setComponent(ComponentName.unflattenFromString(c)));
        for (Intent it : tries) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (it.resolveActivity(pm) == null) continue;
            try { act.startActivity(it); return true; } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Collects exported, enabled activities in packages whose names contain "setting" and whose
     * class names contain wordOnly but not "Service", then adds two intents asking the settings
     * app to show fragmentKey. The first candidate that resolves and starts wins; a failed scan
     * still leaves the two fallbacks.
     */
    private boolean openHidden(String wordOnly, String fragmentKey) {
        PackageManager pm = act.getPackageManager();
        java.util.List<Intent> tries = new java.util.ArrayList<>();
        try {
            for (android.content.pm.PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
                if (pi.activities == null || !pi.packageName.toLowerCase(java.util.Locale.ROOT).contains("setting")) continue;
                for (android.content.pm.ActivityInfo ai : pi.activities)
                    if (ai.exported && ai.enabled && ai.name.contains(wordOnly) && !ai.name.contains("Service"))
                        tries.add(new Intent().setClassName(ai.packageName, ai.name));
            }
        } catch (Exception ignored) {}
        tries.add(new Intent().setClassName("com.android.settings", "com.android.settings.SubSettings")
                .putExtra(":settings:show_fragment", fragmentKey));
        tries.add(new Intent().setClassName("com.android.settings", "com.android.settings.Settings")
                .putExtra(":settings:show_fragment", fragmentKey));
        for (Intent it : tries) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (it.resolveActivity(pm) == null) continue;
            try { act.startActivity(it); return true; } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Per-instance cache. factoryDone means the lookup has run, so a null result is cached too.
     */
    private JSONObject factoryCache; private boolean factoryDone;
    /**
     * Runs once per instance. It reads the bundled board list, switches to the downloaded copy
     * when its version is strictly higher, and returns the first board whose match rules fit this
     * device, with "match" removed. Any failure, including an invalid hw pattern, caches null.
     */
    private JSONObject factory() {
        if (factoryDone) return factoryCache; factoryDone = true;
        try {
            java.io.InputStream in = act.getAssets().open("factory.json");
            // available() is used as the size, and the loop reads until the buffer is full or the
            // stream ends; only the r bytes actually read are decoded.
            byte[] b = new byte[in.available()];
            int n, r = 0; while (r < b.length && (n = in.read(b, r, b.length - r)) >= 0) r += n;
            in.close();
            JSONObject bundled = new JSONObject(new String(b, 0, r, "UTF-8"));
            JSONObject best = bundled;
            try {
                JSONObject up = new JSONObject(new String(readAll(factoryFile()), "UTF-8"));
                // A missing version counts as 0 through optInt; a missing or broken downloaded
                // file is skipped and the bundled list is used.
                if (up.optInt("version") > bundled.optInt("version")) best = up;
            } catch (Exception ignored) {}
            // Refreshing happens after the choice is made, so a new download only takes effect for
            // a later lookup by another instance.
            refreshFactory();
            JSONArray boards = best.getJSONArray("boards");
            // All build fields are joined with spaces and lowercased, so hw patterns are found
            // anywhere in one lowercase string.
            String hw = (Build.BOARD + " " + Build.HARDWARE + " " + Build.PRODUCT + " "
                    + Build.DEVICE + " " + Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(java.util.Locale.ROOT);
            // debug builds may force a board through a system property
            String forced = null;
            // Only debug builds read the system property by reflection; any failure, including a
            // missing class, leaves forced null.
            if (Cloud.debugBuild(act)) {
                try {
                    forced = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                            .invoke(null, "debug.rattib.factory");
                } catch (Throwable t) {
                    forced = null;
                }
            }
            android.content.pm.PackageManager pm = act.getPackageManager();
            java.util.List<android.content.pm.ApplicationInfo> apps = null;
            for (int i = 0; i < boards.length(); i++) {
                JSONObject board = boards.getJSONObject(i);
                JSONObject m = board.optJSONObject("match");
                // A forced id wins outright; a board without match rules can only be chosen this
                // way.
                boolean hit = forced != null && forced.equals(board.optString("id"));
                if (!hit && m != null) {
                    String hwPat = m.optString("hw", "");
                    // find() accepts a match anywhere in the build string.
                    if (!hwPat.isEmpty() && java.util.regex.Pattern.compile(hwPat)
                            .matcher(hw).find()) hit = true;
                    JSONArray pk = m.optJSONArray("packages");
                    // Any one listed package being installed is a hit; a package that is not
                    // installed throws and the loop moves on.
                    for (int j = 0; !hit && pk != null && j < pk.length(); j++) try {
                        pm.getApplicationInfo(pk.getString(j), 0); hit = true;
                    } catch (Exception ignored) {}
                    String prefix = m.optString("prefix", "");
                    if (!hit && !prefix.isEmpty()) {
                        // The installed-app list is fetched at most once and reused across all
                        // boards with a prefix rule.
                        if (apps == null) apps = pm.getInstalledApplications(0);
                        for (android.content.pm.ApplicationInfo a : apps) if (a.packageName.startsWith(prefix)) { hit = true; break; }
                    }
                }
                // Removing "match" changes the board object itself, and the cached board no longer
                // holds its rules.
                if (hit) { board.remove("match"); factoryCache = board; return board; }
            }
        } catch (Exception ignored) {}
        factoryCache = null; return null;
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks.
     */
    private static byte[] readAll(java.io.File f) throws java.io.IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n); return bo.toByteArray(); }
    }

    /**
     * DevProbe.busy is set before the thread starts and cleared in finally; the probe is marked
     * sent only when sendProbe returns null.
     */
    private void probeOnce(String title) { if (DevProbe.busy) return; DevProbe.busy = true;
        new Thread(() -> { try { if (sendProbe(title) == null) DevProbe.markSent(act); }
                           finally { DevProbe.busy = false; } }, "probe").start(); }

    /**
     * Collects the probe result, adds the factory board id ("" when none) and uploads it with a
     * one-line summary. Cloud.report's result is returned, so null is treated as success; any
     * exception returns "probe".
     */
    private String sendProbe(String label) {
        try {
            JSONObject pr = DevProbe.run(act);
            JSONObject fc = factory();
            pr.put("factory", fc == null ? "" : fc.optString("id"));
            JSONArray a11y = pr.optJSONArray("a11yPage");
            // The summary joins verdict, brand, model, hardware, Android version, board id, remote
            // and accessibility findings with middle dots and fixed label strings.
            String desc = pr.optString("verdict") + " \u00b7 " + pr.optString("brand") + " " + pr.optString("model")
                + " \u00b7 " + pr.optString("hardware") + " \u00b7 \u0623\u0646\u062f\u0631\u0648\u064a\u062f " + pr.optString("android")
                + " \u00b7 \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0635\u0646\u0639: " + (fc == null ? "\u0644\u0627" : fc.optString("id"))
                + " \u00b7 \u0631\u064a\u0645\u0648\u062a \u0642\u0648\u0642\u0644: " + (pr.optBoolean("atvRemote") ? "\u0646\u0639\u0645" : "\u0644\u0627")
                + " \u00b7 \u0625\u0645\u0643\u0627\u0646\u064a\u0629 \u0627\u0644\u0648\u0635\u0648\u0644: " + ((a11y != null && a11y.length() > 0) ? "\u0645\u0648\u062c\u0648\u062f\u0629" : "\u0645\u0634\u0627\u0644\u0629");
            return Cloud.report(act, "tv", label, "", desc, pr.toString());
        } catch (Exception e) { return "probe"; }
    }

    private File factoryFile() { return new File(act.getFilesDir(), "factory.json"); }

    /**
     * Stamps factoryAt before the download starts, so even a failed attempt waits 24 hours
     * (86,400,000 ms) before the next one.
     */
    private void refreshFactory() {
        SharedPreferences p = app();
        if (System.currentTimeMillis() - p.getLong("factoryAt", 0) < 24L*3600_000) return;
        p.edit().putLong("factoryAt", System.currentTimeMillis()).apply();
        File dst = factoryFile(); String u = Cloud.base(act) + "/f/factory.json";
        new Thread(() -> {
            try {
                // The download is capped at 256 KiB; one board failing factoryOk rejects the whole
                // file.
                JSONObject fc = new JSONObject(new String(Updater.get(u, 256L * 1024, null), "UTF-8"));
                JSONArray bs = fc.getJSONArray("boards");
                for (int i = 0; i < bs.length(); i++) if (!factoryOk(bs.getJSONObject(i))) throw new IllegalStateException("bad board " + i);
                // Writes to a .part file and renames it over the target, so factory() never reads
                // a half-written file; if the rename fails the part is deleted.
                File part = new File(dst.getPath() + ".part");
                try (java.io.FileOutputStream o = new java.io.FileOutputStream(part)) {
                    o.write(fc.toString().getBytes("UTF-8")); }
                if (!part.renameTo(dst)) part.delete();
            } catch (Exception fail) { android.util.Log.w("rattib", "factory: " + fail); }
        }, "factory").start();
    }

    /**
     * Checks one downloaded board. id must be 2 to 30 of a-z, 0-9, _ or -; steps must hold 1 to 8
     * entries of at most 500 characters each, and a missing steps array throws. A board without
     * "open" passes.
     */
    static boolean factoryOk(JSONObject b) throws Exception {
        if (!b.optString("id").matches("[a-z0-9_-]{2,30}")) return false;
        JSONArray st = b.getJSONArray("steps");
        if (st.length() == 0 || st.length() > 8) return false;
        for (int i = 0; i < st.length(); i++) if (st.getString(i).length() > 500) return false;
        JSONObject op = b.optJSONObject("open");
        JSONObject m = b.optJSONObject("match");
        if (op == null) return true;
        // service is preferred, with activity as the fallback.
        String svc = op.optString("service", op.optString("activity", ""));
        if (!svc.isEmpty()) {
            // The component's package must be one of the board's own match packages and outside
            // the android, com.android and com.ralvolix namespaces.
            String pkg = svc.split("/")[0];
            boolean allowed = false; JSONArray pk = m == null ? null : m.optJSONArray("packages");
            for (int j = 0; pk != null && j < pk.length(); j++) if (pkg.equals(pk.getString(j))) allowed = true;
            return allowed && !pkg.startsWith("android") && !pkg.startsWith("com.android")
                           && !pkg.startsWith("com.ralvolix");
        }
        // Without a component, the action must look like a package-style intent action, for
        // example "com.vendor.intent.action.OPEN", and must not start with "android."; an empty
        // action fails.
        return op.optString("action").matches("[a-z][a-z0-9_.]+\\.intent\\.action\\.[A-Z0-9_]+")
            && !op.optString("action").startsWith("android.");
    }

    /**
     * Uses the board's "open" entry with service first, then action, then activity. A service gets
     * one extra whose key and value default to ""; success means startService returned a
     * component.
     */
    private boolean openFactory() {
        JSONObject fc = factory();
        JSONObject op = fc == null ? null : fc.optJSONObject("open");
        if (op == null) return false;
        try {
            if (op.has("service")) {
                Intent i = new Intent().setComponent(ComponentName.unflattenFromString(op.getString("service")))
                .putExtra(op.optString("extra"), op.optString("value"));
                return act.startService(i) != null;
            }
            if (op.has("action")) return open(op.getString("action"), null);
            if (op.has("activity")) return open(null, null, op.getString("activity"));
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Accepts either "pkg/pkg.Main" or "pkg/.Main" for an activity named pkg.Main; disabled HOME
     * activities are included.
     */
    private boolean isHome(String component) {
        for (ResolveInfo ri : act.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DISABLED_COMPONENTS)) {
            String full  = ri.activityInfo.packageName + "/" + ri.activityInfo.name;
            String short_ = ri.activityInfo.packageName + "/" + ri.activityInfo.name.replaceFirst("^"+java.util.regex.Pattern.quote(ri.activityInfo.packageName), "");
            if (component.equals(full) || component.equals(short_)) return true;
        }
        return false;
    }

    /**
     * Copies the hidden set, skips names outside [A-Za-z0-9_.]{1,200}, re-enables and forgets each
     * one, then clears the set; an empty set needs no shell session.
     */
    private void showOld() throws Exception {
        java.util.Set<String> all = new java.util.HashSet<>(
                app().getStringSet("oldHidden", new java.util.HashSet<>()));
        if (all.isEmpty()) return;
        Priv.withShell(act, s -> {}, 600_000L, cl -> {
            for (String p : all) {
                if (!p.matches("[A-Za-z0-9_.]{1,200}")) continue;
                cl.shell("pm enable --user 0 " + p);
                Debloat.remember(act, p, false);
            } });
        app().edit().remove("oldHidden").apply();
    }

    /**
     * "" when the package info cannot be read.
     */
    private String version() { try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; } catch (Exception e) { return ""; } }

    /**
     * Returns the first IPv4 address of the active network, or "" when there are no link
     * properties or no IPv4 address.
     */
    private String ip() {
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        if (lp == null) return "";
        for (LinkAddress a : lp.getLinkAddresses()) if (a.getAddress() instanceof Inet4Address) return a.getAddress().getHostAddress();
        return "";
    }

    /**
     * Lines are joined without separators, which is enough for JSON text; an unreadable asset
     * falls back to parsing fallback, and to an empty array if that fails too.
     */
    private JSONArray readAsset(String path, String fallback) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(act.getAssets().open(path), "UTF-8"))) {
            StringBuilder sb = new StringBuilder(); String l; while ((l = r.readLine()) != null) sb.append(l);
            return new JSONArray(sb.toString());
        } catch (Exception e) { try { return new JSONArray(fallback); } catch (Exception x) { return new JSONArray(); } }
    }
}
