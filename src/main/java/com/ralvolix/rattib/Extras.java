/*
 * Launches or downloads and installs the companion packages chosen by a short key ("player",
 * "mushaf", "smarttube", anything else for the browser). remember saves the feed's "apps" object
 * in Cloud.prefs, and open and smartTube read one entry back through entry to choose between
 * launching and fetching. fetch runs on its own thread. It calls Updater.get with a size cap and
 * an optional host set, then check, which verifies the digest, package name and signer, then
 * Sideload.install. The volatile busy flag is set by callers before fetch and cleared in fetch's
 * finally, allowing one download at a time.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Install and launch for the other apps in the suite, using the app entries
 * stored from the feed.
 */
final class Extras {

    /**
     * pkg maps each key to one of these four package names; launch, installed and check take them
     * directly.
     */
    static final String MUSHAF = "com.ralvolix.mushaf";
    static final String BROWSER = "com.ralvolix.browser";
    static final String PLAYER = "com.ralvolix.player";
    static final String SMARTTUBE = "org.smarttube.stable";

    /** Download size cap for the suite's own apps. */
    private static final long MAX = 30L << 20;
    /**
     * check compares this fixed value with Updater.signer of a downloaded MUSHAF archive, instead
     * of comparing with this app's own signer.
     */
    private static final String MUSHAF_SIGNER =
            "b44e5847ecdeb51aa6c9c711b576d06daeeff10a726f9dbb75d653f95aad7ca7";

    /**
     * pickAbi discards any chosen build whose url does not begin with this prefix.
     */
    private static final String SMARTTUBE_SRC =
            "https://github.com/yuliskov/SmartTube/releases/download/";
    /**
     * 40L << 20 is 41,943,040 bytes (40 MiB), against MAX's 30L << 20 = 31,457,280 bytes for the
     * other packages.
     */
    private static final long MAX_SMARTTUBE = 40L << 20;
    /**
     * Compared in check with Updater.signer of a downloaded SMARTTUBE archive.
     */
    private static final String SMARTTUBE_SIGNER =
            "109735aa24fe85e2e1623ebb3b1ecc4bf4263f4c6374e4411d646bfa2eda482a";
    /** Hosts the SmartTube download may go through. */
    private static final Set<String> GITHUB = new HashSet<>(Arrays.asList(
            "github.com", "release-assets.githubusercontent.com",
            "objects.githubusercontent.com"));

    private Extras() {
    }

    /** @param which "player" | "mushaf" | "smarttube" | anything else for the browser */
    static String pkg(String which) {
        // String.equals on the literal copes with a null which, so null and unknown keys both fall
        // through to BROWSER.
        return "player".equals(which) ? PLAYER
                : "mushaf".equals(which) ? MUSHAF
                : "smarttube".equals(which) ? SMARTTUBE
                : BROWSER;
    }

    /**
     * Uses the same key order and fallback as pkg, so a key's label always matches its package.
     */
    static String label(String which) {
        return "player".equals(which) ? "مشغل رتّب"
                : "mushaf".equals(which) ? "مصحف رتّب"
                : "smarttube".equals(which) ? "SmartTube" : "متصفح رتّب";
    }

    /**
     * The build for this device's ABI, else the universal one; only accepted
     * when it comes from SmartTube's GitHub releases.
     */
    private static JSONObject pickAbi(JSONObject src) {
        // A null entry or one without an "abis" object yields null, which smartTube treats as not
        // ready.
        JSONObject abis = src == null ? null : src.optJSONObject("abis");
        if (abis == null) {
            return null;
        }
        JSONObject pick = null;
        // SUPPORTED_ABIS lists the device's ABIs in preference order, so the first match wins. For
        // example, a device listing arm64-v8a then armeabi-v7a gets the arm64-v8a build when both
        // are present.
        for (String a : Build.SUPPORTED_ABIS) {
            if ((pick = abis.optJSONObject(a)) != null) {
                break;
            }
        }
        if (pick == null) {
            pick = abis.optJSONObject("universal");
        }
        // A missing url reads as "", which fails startsWith, so an entry without a url is rejected
        // too.
        if (pick == null || !pick.optString("url").startsWith(SMARTTUBE_SRC)) {
            return null;
        }
        return pick;
    }

    /** Stores the feed's app entries for later use. */
    static void remember(Context ctx, JSONObject source) {
        // When the feed has no "apps" object, the previously stored copy is kept rather than
        // cleared.
        JSONObject apps = source.optJSONObject("apps");
        if (apps != null) {
            Cloud.prefs(ctx).edit().putString("apps", apps.toString()).apply();
        }
    }

    private static JSONObject entry(Context ctx, String which) {
        try {
            // The "{}" default gives null from optJSONObject; a stored string that fails to parse
            // is caught and also gives null.
            return new JSONObject(Cloud.prefs(ctx).getString("apps", "{}"))
                    .optJSONObject(which);
        } catch (Exception e) {
            return null;
        }
    }

    /** Installed versionCode, or -1 if not installed. */
    static long installed(Context ctx, String packageName) {
        try {
            // Flags 0 are enough because only existence and version are read; an absent package
            // throws and maps to -1.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
            // From API 28 the long version code is read; older releases only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Opens the app if installed and current; otherwise downloads it (still
     * opening an installed older copy), or asks the feed again when no entry
     * is known yet.
     */
    static void open(Activity host, String which) {
        if ("smarttube".equals(which)) {
            smartTube(host);
            return;
        }
        String pkg = pkg(which);
        Context ctx = host.getApplicationContext();

        long have = installed(ctx, pkg);
        JSONObject entry = entry(ctx, which);
        // Needs an installed copy and a strictly higher feed code. With have 12 and code 13 this
        // is true; a missing code reads as 0 and never exceeds an installed version.
        boolean updatable = entry != null
                && entry.optLong("code") > have && have >= 0;

        // An installed copy with no newer feed code is simply launched.
        if (have >= 0 && !updatable) {
            launch(host, pkg);
            return;
        }
        if (have >= 0) {
            launch(host, pkg); // keep the local copy open while we refresh
        }

        // busy is shared with smartTube, so a download of either kind blocks the other.
        if (busy) {
            Overlay.notice(ctx, label(which) + " ينزل",
                    "لحظات ويطلع سؤال التركيب");
            return;
        }
        // With no usable entry, Updater.checkNet runs on a new thread so the caller is not held
        // up; the user retries afterwards.
        if (entry == null || entry.optString("url").isEmpty()) {
            Overlay.notice(ctx, label(which) + " مو جاهز للحين",
                    "تأكد من النت، ونجيبه أول ما يوصل");
            new Thread(() -> Updater.checkNet(ctx), "extras-feed").start();
            return;
        }
        // Cleared only in fetch's finally block.
        busy = true;
        // Only fresh installs get this notice, since the update path has already opened the older
        // copy.
        if (have < 0) {
            Overlay.notice(ctx, "ننزّل " + label(which),
                    "لحظات ويطلع سؤال التركيب");
        }
        // A null host set is passed here, unlike the GITHUB set used for SMARTTUBE.
        fetch(ctx, which, entry, MAX, null);
    }

    private static void smartTube(Activity host) {
        Context ctx = host.getApplicationContext();
        // Any installed version is launched; this path never offers an update.
        if (installed(ctx, SMARTTUBE) >= 0) {
            launch(host, SMARTTUBE);
            return;
        }
        if (busy) {
            Overlay.notice(ctx, "SmartTube ينزل", "لحظات ويطلع سؤال التركيب");
            return;
        }
        JSONObject src = pickAbi(entry(ctx, "smarttube"));
        if (src == null) {
            Overlay.notice(ctx, "SmartTube مو جاهز للحين",
                    "تأكد من النت، ونجيبه أول ما يوصل");
            new Thread(() -> Updater.checkNet(ctx), "extras-feed").start();
            return;
        }
        new AlertDialog.Builder(host)
                .setTitle("SmartTube: على مسؤوليتك")
                .setMessage("SmartTube برنامج مجاني مفتوح المصدر لمشاهدة يوتيوب، "
                        + "مو من رتّب ولا من يوتيوب.\n\n"
                        + "• ننزّله من صفحته الرسمية في GitHub، ونتأكد إنه موقّع "
                        + "من مطوّره قبل التركيب.\n"
                        + "• استخدامه على مسؤوليتك، ورتّب ما يضمنه ولا يدعمه.\n"
                        + "• بعد التركيب هو يحدّث نفسه بنفسه.\n"
                        + "• التنزيل من GitHub يعني GitHub يشوف عنوان النت حق بيتك.\n"
                        + "• «رجّع كل شي» ما يشيله. تشيله من إعدادات الشاشة"
                        + " ← البرامج.")
                .setPositiveButton("موافق، نزّله", (d, i) -> {
                    // Checked again because another download may have started while the dialog was
                    // showing.
                    if (busy) {
                        return;
                    }
                    busy = true;
                    Overlay.notice(ctx, "ننزّل SmartTube",
                            "لحظات ويطلع سؤال التركيب");
                    fetch(ctx, "smarttube", src, MAX_SMARTTUBE, GITHUB);
                })
                .setNegativeButton("لا", null)
                .show();
    }

    /** Downloads, checks and installs on a background thread; reports its own failures. */
    private static void fetch(Context ctx, String which, JSONObject source,
                              long cap, Set<String> allowed) {
        String pkg = pkg(which);
        new Thread(() -> {
            // Each key has one fixed cache path, e.g. "player.apk", so repeated downloads reuse
            // the same file.
            File out = new File(ctx.getCacheDir(), which + ".apk");
            try {
                try {
                    Updater.get(source.getString("url"), cap, out, allowed);
                } catch (Exception e) {
                    out.delete();
                    Diag.note(ctx, label(which) + ": التنزيل", e);
                    Overlay.notice(ctx, label(which) + " ما نزل",
                            "تأكد من النت وجرّب مرة ثانية");
                    return;
                }
                // A non-null result is a user-facing reason, shown as is and also logged.
                String why = check(ctx, out, pkg, source);
                if (why != null) {
                    out.delete();
                    Diag.note(ctx, label(which), why);
                    Overlay.notice(ctx, label(which) + " ما تركّب", why);
                    return;
                }
                // Exceptions from install reach the outer catch, which deletes the file and
                // reports it.
                Sideload.install(ctx, out, label(which), pkg);
            } catch (Exception e) {
                out.delete();
                Diag.note(ctx, label(which) + ": التركيب", e);
                // matches needs the whole string, so the surrounding .* lets one character from
                // U+0600–U+06FF qualify the message; "IO error" falls back to the generic text.
                String m = e.getMessage();
                // Only show the exception text when it is already Arabic.
                Overlay.notice(ctx, label(which) + " ما تركّب",
                        m != null && m.matches(".*[\\u0600-\\u06FF].*")
                                ? m : "جرّب مرة ثانية بعد شوي");
            } finally {
                // Runs on every exit, including the early returns inside the inner failure
                // branches.
                busy = false;
            }
        }, "extras").start();
    }

    /**
     * Checks the recorded digest, then the package name and signing
     * certificate. Returns why not, or null.
     */
    static String check(Context ctx, File f, String pkg,
                                JSONObject source) {
        try {
            // A missing digest reads as "", which fails the 64-hex pattern, so an entry without
            // sha256 is always rejected.
            String want = source.optString("sha256", "");
            if (!want.matches("[0-9a-fA-F]{64}")
                    || !want.equalsIgnoreCase(Updater.sha256(f))) {
                return "الملف وصل ناقص";
            }
            PackageManager pm = ctx.getPackageManager();
            // GET_SIGNING_CERTIFICATES is added on API 28+ so signingInfo is filled for oneSigner
            // and Updater.signer.
            int flags = PackageManager.GET_SIGNATURES
                    | (Build.VERSION.SDK_INT >= 28
                    ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
            PackageInfo got = pm.getPackageArchiveInfo(f.getPath(), flags);
            // This app's own package info, read with the same flags, for the default signer
            // comparison.
            PackageInfo us = pm.getPackageInfo(ctx.getPackageName(), flags);
            // A null result means the archive could not be parsed.
            if (got == null || !pkg.equals(got.packageName)) {
                return "الملف مو البرنامج الصح";
            }
            // SmartTube must carry a single signer with no rotation history.
            if (SMARTTUBE.equals(pkg) && !oneSigner(got)) {
                return "توقيع الملف مو من مطوّره";
            }
            // Mushaf and SmartTube have fixed signers; the rest must match ours.
            String trust = Updater.signer(got);
            // A null trust fails every branch, since the constants' equals returns false for null
            // and the last branch tests it explicitly.
            boolean ok = MUSHAF.equals(pkg)
                    ? MUSHAF_SIGNER.equals(trust)
                    : SMARTTUBE.equals(pkg)
                    ? SMARTTUBE_SIGNER.equals(trust)
                    : trust != null && trust.equals(Updater.signer(us));
            return ok ? null : "توقيع الملف مو منّا";
        } catch (Exception e) {
            // Any failure, such as an unreadable file, turns into a rejection instead of
            // propagating to fetch.
            return "ما قدرنا نتأكد من الملف";
        }
    }

    /** True when the package has exactly one signer and one certificate in its history. */
    private static boolean oneSigner(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) {
                return false;
            }
            // A history of exactly one certificate means the key was never rotated.
            Signature[] s = info.signingInfo.getSigningCertificateHistory();
            return s != null && s.length == 1;
        }
        // Before API 28 only the signatures array exists, so rotation history cannot be checked.
        return info.signatures != null && info.signatures.length == 1;
    }

    static void launch(Activity host, String packageName) {
        PackageManager pm = host.getPackageManager();
        // The TV launcher activity is preferred, with the ordinary launcher intent as fallback.
        Intent i = pm.getLeanbackLaunchIntentForPackage(packageName);
        if (i == null) {
            i = pm.getLaunchIntentForPackage(packageName);
        }
        if (i == null) {
            // A package with no launchable activity is silently ignored.
            return;
        }
        String lang = I18n.lang(host);
        // NEW_TASK is added to the launched intent, and an empty app language is sent as "ar".
        host.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("rattib.lang", lang.isEmpty() ? "ar" : lang));
    }

    /**
     * Volatile because it is written on the UI thread and cleared on fetch's worker threads.
     */
    private static volatile boolean busy;
}
