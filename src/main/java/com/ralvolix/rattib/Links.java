/*
 * Turns the first http or https URL in a text into a launch. YouTube links are rewritten to a
 * canonical watch URL and offered to the listed players in order, direct media files over https
 * open in ThrowActivity, and anything else goes to whichever activity handles it. open returns
 * "youtube", "video", "app", or "no:" followed by a reason. start does the actual launching and
 * skips this app's own activities.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** يفتح رابط السحب (يوتيوب/ملف/صفحة) حيثما وقع: يُطلق يوتيوب مباشرة، ويُشغّل الملفات
 *  المباشرة عبر مشغّلنا، وما له تطبيق في الشاشة يُحوَّل له، وإلا يُبلَّغ بالسبب. */
final class Links {

    /**
     * Tried in array order; the first one that launches wins.
     */
    private static final String[] TUBE = { // بترتيب الأفضلية
        "org.smarttube.stable", "org.smarttube.beta", "com.teamsmart.videomanager.tv",
        "com.liskovsoft.smarttubetv.beta", "com.liskovsoft.smarttubetv",
        "com.google.android.youtube.tv", "com.google.android.youtube.googletv",
        "com.google.android.youtube",
    };
    /**
     * Captures the 11-character video id after v=, youtu.be/, /shorts/, /live/ or /embed/.
     */
    private static final Pattern YT_ID = Pattern.compile("(?:v=|youtu\\.be/|/shorts/|/live/|/embed/)([A-Za-z0-9_-]{11})");
    /**
     * A URL ends at the first whitespace, so trailing punctuation stays in the link.
     */
    private static final Pattern URL = Pattern.compile("https?://[^\\s]+");

    private Links() {}

    /** يفتح أول رابط في النص، ويُرجع مسار الفتح: "youtube"/"video"/"app" أو "no:السبب". */
    static String open(Context c, String text) {
        Matcher um = URL.matcher(text == null ? "" : text);
        if (!um.find()) return "no:مو رابط";
        String link = um.group();
        Uri uri = Uri.parse(link);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // يوتيوب: نجرّب برامج يوتيوب المعروفة بالترتيب.
        if (host.endsWith("youtube.com") || host.equals("youtu.be")) {
            Matcher ym = YT_ID.matcher(link);
            if (ym.find()) {
                // Reads t, or start when t is absent. For example, youtu.be/ABCDEFGHIJK?t=1m30s
                // gives 90, and the watch URL ends in &t=90s.
                int t = seconds(uri.getQueryParameter(uri.getQueryParameter("t") == null ? "start" : "t"));
                String watch = "https://www.youtube.com/watch?v=" + ym.group(1) + (t > 0 ? "&t=" + t + "s" : "");
                for (String pkg : TUBE)
                    if (start(c, new Intent(Intent.ACTION_VIEW, Uri.parse(watch)).setPackage(pkg))) return "youtube";
                // If no listed player takes it, any handler is tried and reported as "app".
                if (start(c, new Intent(Intent.ACTION_VIEW, Uri.parse(watch)))) return "app";
                return "no:ما فيه برنامج يوتيوب في الشاشة";
            }
        }
        // ملف فيديو/صوت مباشر: يشتغل في مشغّلنا.
        String p = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // YouTube links without an id fall through to here. The extension must end the path, which
        // is checked in lowercase and excludes the query string.
        if (p.matches(".*\\.(mp4|m4v|webm|mkv|mov|m3u8|mp3|m4a)$")) {
            if (!"https".equalsIgnoreCase(uri.getScheme()))
                return "no:روابط الفيديو لازم تكون https";
            // SINGLE_TOP reuses a ThrowActivity already on top instead of stacking another.
            c.startActivity(new Intent(c, ThrowActivity.class).putExtra("kind", "url")
                    .putExtra("path", link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return "video";
        }
        if (start(c, new Intent(Intent.ACTION_VIEW, uri))) return "app";
        return "no:ما فيه برنامج في الشاشة يفتح هالرابط";
    }

    private static int seconds(String t) {
        if (t == null || t.isEmpty()) return 0;
        // A plain number with an optional s is seconds, so "90" and "90s" both give 90. Other text
        // sums its h, m and s parts: "1h2m3s" gives 3723, and text with none of them gives 0.
        if (t.matches("\\d+s?")) return Integer.parseInt(t.replace("s", ""));
        int total = 0; Matcher m = Pattern.compile("(\\d+)([hms])").matcher(t);
        while (m.find()) { int v = Integer.parseInt(m.group(1)); total += "h".equals(m.group(2)) ? v * 3600 : "m".equals(m.group(2)) ? v * 60 : v; }
        return total;
    }

    private static boolean start(Context c, Intent it) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents.
        for (ResolveInfo ri : c.getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY)) {
            String pkg = ri.activityInfo.packageName;
            // Stub packages and this app are skipped.
            if (pkg.contains("frameworkpackagestubs") || pkg.equals(c.getPackageName())) continue;
            // An unpinned intent is pinned to the first acceptable package so the launch targets
            // it.
            if (it.getPackage() == null) it.setPackage(pkg);
            // The first launch attempt decides: an exception returns false without trying further
            // matches.
            try { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
            catch (Exception ignore) { return false; }
        }
        return false;
    }
}
