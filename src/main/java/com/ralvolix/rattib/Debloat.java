package com.ralvolix.rattib;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Optional debloat over ADB: disables only listed bloatware and never touches
 * Google services, the Play Store, settings, launchers, updaters or streaming apps.
 * Changes are reversible: we remember exactly what we disabled.
 */
final class Debloat {

    /** A detected device list and a friendly title. */
    static final class Match {
        final String id;
        final String title;
        Match(String id, String title) { this.id = id; this.title = title; }
    }

    /** A package that can be disabled, with whether it's pre-selected. */
    static final class Item {
        final String pkg;
        final String note;
        final String label;   // human app name
        boolean on;
        Item(String pkg, String note, String label, boolean on) {
            this.pkg = pkg; this.note = note; this.label = label; this.on = on;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("clean", Context.MODE_PRIVATE);
    }

    private static String asset(Context ctx, String name) throws Exception {
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(ctx.getAssets().open(name), "UTF-8"))) {
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        }
    }

    /** Sentinel id: the built-in generic list (works on any Android TV). */
    static final String AUTO = "auto";
    static final boolean AUTO_ON = false;

    /** True when the selected match is the generic list (a real fallback, not a model). */
    static boolean isAuto(Match m) { return m != null && AUTO.equals(m.id); }

    /**
     * The curated list to apply. A debug build can force the generic list with
     * the system property debug.rattib.list=auto.
     */
    static Match match(Context ctx) {
        // The property override is honoured only on debug builds; SystemProperties is reached by
        // reflection, and any failure falls through to the normal match.
        if (Cloud.debugBuild(ctx)) {
            try {
                Object v = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class).invoke(null, "debug.rattib.list");
                if (AUTO.equals(v)) {
                    return new Match(AUTO, "التنظيف العام");
                }
            } catch (Throwable ignored) { }
        }
        return model(ctx);
    }

    /**
     * The curated list that best matches THIS device (by Build fields), or null.
     * Product keys score 3, device keys 2, model keys 1; an installed listed package
     * or a board/hardware key gives 2. A list whose maker prefix belongs to another
     * known maker only competes on such a hit. On a tie, a list whose id names the
     * device or model wins.
     */
    static Match model(Context ctx) {
        String dev = Build.DEVICE.toLowerCase(Locale.ROOT);
        String prod = Build.PRODUCT.toLowerCase(Locale.ROOT);
        // Spaces become underscores here, and the name check swaps them for hyphens, so a model
        // "Smart TV 5" is compared to ids as "smart-tv-5".
        String model = Build.MODEL.toLowerCase(Locale.ROOT).replace(' ', '_');
        String vendor = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        String board = Build.BOARD.toLowerCase(Locale.ROOT);
        String hw = Build.HARDWARE.toLowerCase(Locale.ROOT);
        PackageManager pm = ctx.getPackageManager();
        try {
            JSONArray idx = new JSONArray(asset(ctx, "lists/index.json"));
            Set<String> realVendors = new HashSet<>();   // prefixes with a real list id
            for (int i = 0; i < idx.length(); i++) {
                // The prefix is the id text before the first '-', so "acme-x1" counts as the
                // prefix "acme".
                realVendors.add(idx.getJSONObject(i).getString("id").split("-")[0]);
            }
            Match best = null;
            // bestScore starts at 1, so a list needs at least 2 points to win; a lone model-key
            // hit (1 point) never selects a list.
            int bestScore = 1;
            boolean bestNameMatch = false;
            for (int i = 0; i < idx.length(); i++) {
                JSONObject e = idx.getJSONObject(i);
                String id = e.getString("id");
                String vendorId = id.split("-")[0];
                // Strongest signal: one of the list's packages is on this box.
                boolean pkgHit = false;
                JSONArray pkgs = e.optJSONArray("pkgs");
                // MATCH_DISABLED_COMPONENTS lets a package we already disabled still count as
                // present, so an earlier debloat does not change the match.
                for (int j = 0; pkgs != null && j < pkgs.length() && !pkgHit; j++) {
                    try { pm.getApplicationInfo(pkgs.getString(j), PackageManager.MATCH_DISABLED_COMPONENTS); pkgHit = true; }
                    catch (Exception ignored) { }
                }
                JSONArray keys = e.getJSONArray("keys");
                boolean hwHit = false;
                for (int j = 0; j < keys.length() && !hwHit; j++) {
                    String k = keys.getString(j);
                    if (k.equals(board) || k.equals(hw)) hwHit = true;
                }
                // Another known maker's list only competes on a package or hardware hit.
                if (!pkgHit && !hwHit && realVendors.contains(vendorId) && !vendor.contains(vendorId)
                        && !vendorId.equals("google")) {
                    continue;
                }
                // Example: a board hit (2) plus a product key (3) scores 5, which beats a device
                // key alone (2).
                int s = pkgHit || hwHit ? 2 : 0;
                for (int j = 0; j < keys.length(); j++) {
                    String k = keys.getString(j);
                    if (k.equals(prod)) s += 3;
                    else if (k.equals(dev)) s += 2;
                    else if (k.equals(model)) s += 1;
                }
                // The list id names this device or model: used to break ties.
                boolean nameMatch = (dev.length() >= 3 && id.contains(dev))
                        || (model.length() >= 3 && id.contains(model.replace('_', '-')));
                // Ties only replace the current best when the score is above 1, a best already
                // exists, and the best lacked a name match; otherwise the first list in index
                // order keeps the tie.
                if (s > bestScore
                        || (s == bestScore && s > 1 && nameMatch && best != null && !bestNameMatch)) {
                    best = new Match(id, e.getString("title"));
                    bestScore = s;
                    bestNameMatch = nameMatch;
                }
            }
            return best;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Packages we must never disable (platform pieces and streaming apps). */
    private static final java.util.regex.Pattern NEVER = java.util.regex.Pattern.compile(
            "(?i)(launcher|setupwraith|tungsten|katniss|remote|tvinput|livetv|tvcenter"
            + "|systemserver|settings|packageinstaller|vending|\\.gms|gsf|webview"
            + "|inputmethod|latinime|keyboard|bluetooth|wifi|(^|\\.)ota|update|upgrade"
            + "|suspension|dashboard|autopair|voice|assistant|cast|mediacenter|gamebar"
            + "|home|mediashell|factory|fac\\.menu|hkcfac"
            + "|channelplus|(^|\\.)providers\\.|systemui"
            + "|netflix|youtube|amazonvideo|disney|(^|\\.)osn\\.|shahid|starz|anghami"
            + "|^(tv\\.tod\\.android|com\\.todtv\\.tod|com\\.intigral\\.jawwytv|com\\.stctv\\.app"
            + "|tv\\.stc\\.android|com\\.watchit\\.android|com\\.watchit\\.tv|com\\.yango\\.play"
            + "|sa\\.sba\\.aloula|ae\\.dmi\\.awaan|com\\.bein\\.connect)$"
            + "|amazon\\.avod|primevideo|spotify|apple\\.atve|(^|\\.)hbo|hbomax|hulu"
            + "|tubitv|pluto\\.android|twitch|hotstar|zee5|dazn|deezer|tiktok|peacock"
            + "|crunchyroll|mxtech|videolan)");
    /** List notes that mark a launchable app as ad/tracking bloat worth preselecting. */
    private static final java.util.regex.Pattern AD_NOTE = java.util.regex.Pattern.compile(
            "(?i)(\\bads?\\b|advert|sponsor|telemetry|tracking|analytic|\\bacr\\b|demo"
            + "|store ?mode|retail|promot)");
    /** Update-related packages are never preselected. */
    private static final java.util.regex.Pattern OTA_LIKE = java.util.regex.Pattern.compile(
            "(?i)(usbota|authota|keycombota|fota)");
    /** List notes that call a package the user's choice; such packages are never preselected. */
    private static final java.util.regex.Pattern OPTIONAL = java.util.regex.Pattern.compile(
            "(?i)(re-enable|by choice|keep|optional|if you use)");

    static boolean never(String pkg) { return NEVER.matcher(pkg).find(); }

    /** FOTA: the com.adups.fota* updater, shown with its own label and note. */
    static final String FOTA_LABEL = "تحديثات الشركة";
    static final String FOTA_NOTE = "طفّيناها لأنها تنزّل تحديثات من سيرفرات الشركة بدون ما تسألك، وتقدر ترجّع إعلاناتها. تبي تحديثات الشركة؟ شغّلها من هنا";

    static boolean fota(String pkg) { return pkg.startsWith("com.adups.fota"); }

    // Cleaning is on unless the user switched it off.
    static boolean allowed(Context ctx) { return Cloud.prefs(ctx).getBoolean("cleanOn", true); }

    /** Enabled, unprotected packages from the matched list, each with whether it is preselected. */
    static List<Item> items(Context ctx, Match m) {
        List<Item> out = new ArrayList<>();
        if (m == null || !allowed(ctx)) return out;   // curated list OR generic fallback
        PackageManager pm = ctx.getPackageManager();
        Set<String> protect = protect(ctx);
        try {
            String body = asset(ctx, "lists/" + m.id + ".txt");
            String[] lines = body.split("\n");
            // Guard: a list carrying a protected package (a bad update) is rejected outright.
            for (String line : lines) {
                if (line.isEmpty()) continue;
                String name = line.split("\t", 2)[0];
                if (never(name)) {
                    Diag.note(ctx, "قائمة التنظيف", m.id + ": فيها برنامج ممنوع (" + name + ")، ما طبّقناها");
                    return out;
                }
            }
            for (String line : lines) {
                if (line.isEmpty()) continue;
                // The split limit of 2 keeps any further tabs inside the note.
                String[] parts = line.split("\t", 2);
                String pkg = parts[0];
                String note = parts.length > 1 ? parts[1] : "";
                if (protect.contains(pkg)) continue;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS);
                    // Only packages that are still enabled are offered.
                    if (!ai.enabled) continue;
                    // Persistent apps are skipped only for the generic list; curated lists may
                    // still offer them.
                    if (AUTO.equals(m.id) && (ai.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) continue;   // generic: skip persistent apps
                    // This check must come before the preselect rule: OTA_LIKE matches "fota", so
                    // moving it later would leave the updater unselected.
                    if (fota(pkg)) {
                        out.add(new Item(pkg, FOTA_NOTE, FOTA_LABEL, true));
                        continue;
                    }
                    String label = pm.getApplicationLabel(ai).toString();
                    // Preselect unless the note makes it the user's choice, it is an
                    // updater, or it can be launched and the note doesn't flag it as ads.
                    boolean launchable = pm.getLeanbackLaunchIntentForPackage(pkg) != null
                            || pm.getLaunchIntentForPackage(pkg) != null;
                    // Example: a launchable app with note "shows ads" is preselected, a launchable
                    // app with no ad note is not, and a non-launchable package is preselected
                    // unless its note marks it optional.
                    boolean pick = !OPTIONAL.matcher(note).find()
                            && !OTA_LIKE.matcher(pkg).find()
                            && (!launchable || AD_NOTE.matcher(note).find());
                    out.add(new Item(pkg, note, label, pick));
                } catch (PackageManager.NameNotFoundException ignored) { }
            }
        } catch (Exception ignored) { }
        return out;
    }

    /** Our app, home apps, the keyboard, accessibility services, TV input services,
     * factory/trap packages and device admins — never touched. */
    static Set<String> protect(Context ctx) {
        Set<String> p = new HashSet<>();
        p.add(ctx.getPackageName());
        PackageManager pm = ctx.getPackageManager();
        try {   // every HOME app, not just the default one
            for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DISABLED_COMPONENTS))
                if (ri.activityInfo != null) p.add(ri.activityInfo.packageName);
        } catch (Exception ignored) { }
        for (String key : new String[] {Settings.Secure.DEFAULT_INPUT_METHOD, "enabled_accessibility_services"}) {
            try {
                String v = Settings.Secure.getString(ctx.getContentResolver(), key);
                // Each entry is "package/class"; the package is the text before '/', and entries
                // without '/' are ignored.
                if (v != null) for (String s : v.split(":")) if (s.contains("/")) p.add(s.substring(0, s.indexOf('/')));
            } catch (Exception ignored) { }
        }
        try {
            TvInputManager tm = (TvInputManager) ctx.getSystemService(Context.TV_INPUT_SERVICE);
            if (tm != null) for (TvInputInfo ti : tm.getTvInputList()) {
                // Skips only non-passthrough inputs of the "other" type.
                if (ti.isPassthroughInput() || ti.getType() != TvInputInfo.TYPE_OTHER)
                    p.add(ti.getServiceInfo().packageName);
            }
        } catch (Exception ignored) { }
        p.addAll(factoryPkgs(ctx));   // factory and trap packages, never disabled
        try {   // device admin apps
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            java.util.List<android.content.ComponentName> admins =
                    dpm == null ? null : dpm.getActiveAdmins();
            if (admins != null) for (android.content.ComponentName c : admins) p.add(c.getPackageName());
        } catch (Exception ignored) { }
        return p;
    }

    /** Trap and board packages from the shipped asset factory.json plus the
     * factory.json copy in the app's files dir. */
    static Set<String> factoryPkgs(Context ctx) {
        Set<String> out = new HashSet<>();
        List<String> jsons = new ArrayList<>();
        try { jsons.add(asset(ctx, "factory.json")); } catch (Exception ignored) { }
        try {
            java.io.File cached = new java.io.File(ctx.getFilesDir(), "factory.json");
            // Only a non-empty file under 512 << 10 = 524288 bytes is read, which also keeps the
            // int cast in range.
            if (cached.length() > 0 && cached.length() < 512 << 10) {
                byte[] buf = new byte[(int) cached.length()];
                try (java.io.FileInputStream in = new java.io.FileInputStream(cached)) {
                    int off = 0;   // one read() may return fewer bytes than asked
                    while (off < buf.length) {
                        int n = in.read(buf, off, buf.length - off);
                        // End of stream stops the loop even if fewer bytes arrived than the file
                        // length.
                        if (n < 0) break;
                        off += n;
                    }
                }
                jsons.add(new String(buf, "UTF-8"));
            }
        } catch (Exception ignored) { }
        for (String body : jsons) {
            // Each body is parsed on its own, so a bad cached copy does not drop the packages from
            // the shipped asset.
            try {
                JSONObject j = new JSONObject(body);
                JSONArray traps = j.optJSONArray("traps");
                for (int i = 0; traps != null && i < traps.length(); i++) out.add(traps.getString(i));
                JSONArray boards = j.optJSONArray("boards");
                for (int i = 0; boards != null && i < boards.length(); i++) {
                    JSONObject m = boards.getJSONObject(i).optJSONObject("match");
                    JSONArray pk = m == null ? null : m.optJSONArray("packages");
                    for (int k = 0; pk != null && k < pk.length(); k++) out.add(pk.getString(k));
                }
            } catch (Exception ignored) { }
        }
        return out;
    }

    /** Disabled packages that must be re-enabled: factory tools, providers,
     * system UI and streaming apps. */
    private static final java.util.regex.Pattern MUST_REENABLE = java.util.regex.Pattern.compile(
            "(?i)(factory|fac\\.menu|hkcfac|channelplus|(^|\\.)providers\\.|systemui"
            + "|netflix|youtube|amazonvideo|disney|(^|\\.)osn\\.|shahid|starz|anghami"
            + "|^(tv\\.tod\\.android|com\\.todtv\\.tod|com\\.intigral\\.jawwytv|com\\.stctv\\.app"
            + "|tv\\.stc\\.android|com\\.watchit\\.android|com\\.watchit\\.tv|com\\.yango\\.play"
            + "|sa\\.sba\\.aloula|ae\\.dmi\\.awaan|com\\.bein\\.connect)$"
            + "|amazon\\.avod|primevideo|spotify|apple\\.atve|(^|\\.)hbo|hbomax|hulu"
            + "|tubitv|pluto\\.android|twitch|hotstar|zee5|dazn|deezer|tiktok|peacock"
            + "|crunchyroll|mxtech|videolan)");

    /** Re-enables packages we disabled that must stay on. Returns -1 when nothing
     * is (or was) needed, 0 when waiting for a shell, else how many were re-enabled. */
    static int fixNever(Context ctx, AdbClient adb) {
        SharedPreferences p = prefs(ctx);
        // Once the flag is set, the repair never runs again and always reports -1.
        if (p.getBoolean("neverFixed2", false)) return -1;
        Set<String> bad = new HashSet<>();
        Set<String> traps = factoryPkgs(ctx);
        for (String pkg : disabled(ctx)) {
            // Validate before the name reaches a shell — this set comes from prefs.
            if (pkg.matches("[A-Za-z0-9_.]{1,200}") && (MUST_REENABLE.matcher(pkg).find() || traps.contains(pkg)))
                bad.add(pkg);
        }
        if (bad.isEmpty()) {
            // With nothing to repair, the flag is set and any leftover list is cleared.
            p.edit().putBoolean("neverFixed2", true).remove("fixLeft").apply();
            return -1;
        }
        if (adb == null) {   // no shell: remember what is left for later
            // The flag stays false here, so a later call with a shell retries.
            p.edit().putStringSet("fixLeft", bad).apply();
            return 0;
        }
        Set<String> left = new HashSet<>(bad);
        // Sets from getStringSet must not be modified in place, so a copy is edited and written
        // back.
        Set<String> disabled = new HashSet<>(disabled(ctx));
        int n = 0;
        for (String pkg : bad) {
            String out;
            try { out = adb.shell("pm enable --user 0 " + AdbClient.arg(pkg)).trim(); }
            catch (Exception e) { out = String.valueOf(e); }
            // Success is judged only by "enabled" in the output; failures stay in fixLeft and keep
            // the flag false.
            if (out.contains("enabled")) { left.remove(pkg); disabled.remove(pkg); n++; }
        }
        p.edit().putStringSet("disabled", disabled).putStringSet("fixLeft", left)
                .putBoolean("neverFixed2", left.isEmpty()).apply();
        if (n > 0) Diag.note(ctx, "التنظيف ١٫٧", "رجّعنا " + n + " برنامج كان ممنوع ينطفي");
        return n;
    }

    /** Runs the repair through a shell when one can be opened; otherwise only
     * records what is left. */
    static void fixNeverAuto(Context ctx) {
        if (prefs(ctx).getBoolean("neverFixed2", false)) return;
        try {
            // If the shell attempt returns false or throws, the remaining work is still recorded
            // without a shell.
            if (Priv.canWriteSecure(ctx)
                    && Priv.tryWithShell(ctx, 1000L, 60000L, adb -> fixNever(ctx, adb)))
                return;
            fixNever(ctx, null);
        } catch (Exception e) { fixNever(ctx, null); Diag.note(ctx, "التنظيف ١٫٧", e); }
    }

    /** Packages the repair still has to re-enable. */
    static Set<String> fixLeft(Context ctx) {
        // The returned set is the stored instance; callers must not modify it.
        return prefs(ctx).getStringSet("fixLeft", new HashSet<>());
    }

    /** Disables the checked packages over ADB; returns how many succeeded. */
    static int apply(Context ctx, AdbClient adb, List<Item> items, AdbClient.Log log) throws Exception {
        // A copy, because the stored set must not be modified in place.
        Set<String> disabled = new HashSet<>(prefs(ctx).getStringSet("disabled", new HashSet<>()));
        // With cleaning off, this returns before any shell command or prefs write.
        if (!allowed(ctx)) return 0;   // cleaning is switched off — no system writes
        int n = 0;
        for (Item it : items) {
            // NEVER is checked again here, so a protected name is skipped even if it reaches this
            // list by another path.
            if (!it.on || never(it.pkg)) continue;
            String out = adb.shell("pm disable-user --user 0 " + AdbClient.arg(it.pkg)).trim();
            // Only output containing "disabled" counts as success; anything else is logged and the
            // package is not recorded.
            if (out.contains("disabled")) {
                disabled.add(it.pkg); n++;
                log.log("✓ " + it.label);
            } else log.log("✗ " + it.label + ": " + out);
            // Persist after every package so a dropped session loses nothing.
            prefs(ctx).edit().putStringSet("disabled", new HashSet<>(disabled)).apply();
        }
        return n;
    }

    /** Packages we disabled and haven't re-enabled yet. */
    static Set<String> disabled(Context ctx) {
        return prefs(ctx).getStringSet("disabled", new HashSet<>());
    }

    /** Stores the last undo text (at most 80 chars) and when it happened. */
    static void undone(Context ctx, String cmd) {
        // Null is stored as "", and longer text is cut to its first 80 characters.
        if (cmd == null) cmd = "";
        else if (cmd.length() > 80) {
            cmd = cmd.substring(0, 80);
        }
        prefs(ctx).edit().putString("undo", cmd).putLong("undoAt", System.currentTimeMillis()).apply();
    }

    /** The stored undo text, or "" if there isn't one. */
    static String lastUndo(Context ctx) {
        return prefs(ctx).getString("undo", "");
    }

    /** Records a package as disabled by us, or forgets it. */
    static void remember(Context ctx, String pkg, boolean off) {
        Set<String> d = new HashSet<>(disabled(ctx));
        if (off) d.add(pkg);
        else d.remove(pkg);
        prefs(ctx).edit().putStringSet("disabled", d).apply();
    }

    /** Re-enables everything we disabled; returns how many succeeded. */
    static int restore(Context ctx, AdbClient adb, AdbClient.Log log) throws Exception {
        // A missing key means no record exists, unlike an empty set, which means nothing is left;
        // rebuild writes the key, so it runs only once unless it fails.
        if (!prefs(ctx).contains("disabled")) rebuild(ctx, adb);
        Set<String> d = new HashSet<>(disabled(ctx));
        int n = 0;
        for (String pkg : new ArrayList<>(d)) {
            // A name that fails the pattern is dropped from the record without any shell call, so
            // it is forgotten.
            if (!pkg.matches("[A-Za-z0-9_.]{1,200}")) {
                d.remove(pkg);
                continue;
            }
            String out = adb.shell("pm enable --user 0 " + pkg).trim();
            if (out.contains("enabled")) {
                d.remove(pkg); n++;
                log.log("↩ " + pkg);
            } else log.log("✗ " + pkg + ": " + out);
        }
        prefs(ctx).edit().putStringSet("disabled", d).apply();
        return n;
    }

    /** Without a record, treats user-disabled packages from the matched list
     * (and launcher/home packages) as disabled by us. */
    static void rebuild(Context ctx, AdbClient adb) {
        Set<String> listed = new HashSet<>();
        try {
            Match m = match(ctx);
            if (m != null) {
                for (String line : asset(ctx, "lists/" + m.id + ".txt").split("\n")) {
                    String pkg = line.split("\t", 2)[0].trim();
                    if (!pkg.isEmpty()) listed.add(pkg);
                }
            }
            Set<String> found = new HashSet<>();
            for (String line : adb.shell("pm list packages -d").split("\n")) {
                // Lines look like "package:name"; blank or malformed lines fail the pattern and
                // are skipped.
                String pkg = line.trim().replaceFirst("^package:", "");
                if (!pkg.matches("[A-Za-z0-9_.]{1,200}")) continue;
                int state;
                try { state = ctx.getPackageManager().getApplicationEnabledSetting(pkg); }
                catch (Exception e) { continue; }
                // Only packages disabled by a user count; packages disabled by default or by an
                // app are left out.
                if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        && (listed.contains(pkg) || pkg.matches("(?i).*(launcher|home).*")))
                    found.add(pkg);
            }
            // This replaces any record; on an exception the key stays absent, so the next restore
            // rebuilds again.
            prefs(ctx).edit().putStringSet("disabled", found).apply();
        } catch (Exception e) {
            Diag.note(ctx, "قائمة التنظيف", e);
        }
    }

    /** Re-enables just that package by name, if we disabled it; else throws. */
    static void restoreOne(Context ctx, AdbClient adb, String pkg) throws Exception {
        // Refuses before any shell call, so only packages from our record can be re-enabled this
        // way.
        if (!disabled(ctx).contains(pkg)) throw new IllegalStateException("not-ours");
        String out = adb.shell("pm enable --user 0 " + AdbClient.arg(pkg)).trim();
        // Non-matching output is thrown as the message, and the record is left unchanged.
        if (!out.contains("enabled")) throw new IllegalStateException(out);
        Set<String> d = new HashSet<>(disabled(ctx));
        d.remove(pkg);
        prefs(ctx).edit().putStringSet("disabled", d).apply();
    }

    /** Counts TV inputs, leaving out non-passthrough "other"-type ones; -1 if unavailable. */
    static int inputs(Context ctx) {
        try {
            TvInputManager tm = (TvInputManager) ctx.getSystemService(Context.TV_INPUT_SERVICE);
            if (tm == null) return -1;
            int n = 0;
            for (TvInputInfo ti : tm.getTvInputList())
                if (ti.isPassthroughInput()
                        || ti.getType() != TvInputInfo.TYPE_OTHER) n++;
            return n;
        } catch (Exception e) { return -1; }
    }

    /**
     * Catches the usual dead ends after a debloat sweep: no launcher, the Play
     * Store or the settings app switched off, a vanished TV input, or a dead
     * network. Returns a short reason, or null when the device looks fine.
     */
    static String health(Context ctx, int inputsBefore) {
        // Network, home and critical-app checks run first, and their reason takes priority over
        // the input count.
        String net = health(ctx);
        if (net != null) return net;
        int inputsNow = inputs(ctx);
        // A value of -1 or 0 before, or -1 now, skips the comparison; only a drop in the count is
        // reported.
        if (inputsBefore > 0 && inputsNow >= 0 && inputsNow < inputsBefore)
            return "مدخل من مداخل الشاشة (HDMI) اختفى";
        return null;
    }

    static String health(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
        // Connected is not enough: the network must be validated as having working internet
        // access.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            return "النت ما يشتغل";
        PackageManager pm = ctx.getPackageManager();
        // No resolvable HOME activity means the device would have no launcher to return to.
        if (pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0) == null)
            return "الشاشة الرئيسية اختفت";
        for (String crit : new String[] {"com.android.tv.settings", "com.android.vending"}) {
            try {
                // A missing app is not reported; only one that is installed but disabled is.
                if (!pm.getApplicationInfo(crit, 0).enabled) return "برنامج أساسي انطفى: " + crit;
            } catch (PackageManager.NameNotFoundException ignored) { }
        }
        return null;
    }

    private Debloat() { }
}
