package com.ralvolix.rattib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Finds, stages and installs updates of this app: from the feed, from a phone's share menu, or
 * from another TV on the same network. Installs go through the shell when there is one, and
 * through the system installer's prompt otherwise.
 */
final class Updater {

    private Updater() {}

    /** One install at a time. Claimed atomically so two callers cannot both start one. */
    private static volatile boolean busy;

    private static boolean claim() {
        synchronized (Updater.class) {
            if (busy) return false;
            busy = true;
            return true;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * 80 MiB, 83,886,080 bytes, the cap for downloads and peer transfers.
     */
    private static final long MAX = 80L * 1024 * 1024;

    static long code(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // The long version code exists only from API 28.
            return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    static File pending(Context c) { return new File(c.getFilesDir(), "update.apk"); }

    /** Whether an update can be installed without a prompt. */
    static boolean silent(Context c) {
        // A system property can switch silent installs off.
        if ("1".equals(sysprop("debug.rattib.noadb"))) return false;
        return Priv.canWriteSecure(c);
    }

    /** Reads a system property through reflection; "" when it cannot be read. */
    static String sysprop(String key) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Object v = sp.getMethod("get", String.class).invoke(null, key);
            // A null result reads as "", the same as a property that is not set.
            return v == null ? "" : v.toString();
        } catch (Throwable t) { return ""; }
    }

    // ---- what an update brought, and whether it was approved ----

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    /** Keeps the release notes and the kind of an update, per version code. */
    private static void keepNotes(Context c, long code, JSONObject n) {
        try {
            Object v = n.opt("notes");
            // Notes given as plain text are wrapped as a title.
            JSONObject notes = v instanceof JSONObject ? (JSONObject) v
                    : new JSONObject().put("title", v == null ? "" : String.valueOf(v));
            notes.put("code", code).put("name", n.optString("name", ""));
            prefs(c).edit().putString("notes_" + code, notes.toString())
                    .putString("kind_" + code, n.optString("kind", "feature")).apply();
        } catch (Exception ignored) {}
    }

    static JSONObject notes(Context c, long code) {
        try { return new JSONObject(prefs(c).getString("notes_" + code, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Whether this version was approved, or the owner let updates in automatically through the
     * "update.auto" setting.
     */
    static boolean approved(Context c, long code) {
        // Without this guard, code 0 would match the default of "approved" and count as approved.
        if (code > 0) {
            if (prefs(c).getLong("approved", 0) == code) return true;
        }
        try {
            org.json.JSONObject s = new org.json.JSONObject(
                    c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"));
            org.json.JSONObject u = s.optJSONObject("update");
            return u != null && u.optBoolean("auto");
        } catch (Exception e) { return false; }
    }

    static void approve(Context c, long code) { prefs(c).edit().putLong("approved", code).apply(); }

    /** Says, once a day at most, that an update is waiting for approval. */
    private static void remindDaily(Context c) {
        long now = System.currentTimeMillis();
        // 24 * 3600_000 ms is one day; the stamp is written before the notice, so a failing notice
        // is not retried sooner.
        if (now - prefs(c).getLong("remindAt", 0) < 24 * 3600_000L) return;
        prefs(c).edit().putLong("remindAt", now).apply();
        org.json.JSONObject n = notes(c, pendingCode(c));
        Overlay.notice(c,
            "تحديث " + n.optString("name", "") + " ينتظر موافقتك",
            "الإعدادات ← النظام ← «حدّث الحين»");
    }

    /**
     * True once per version code, on the first open after an update that has notes. A fresh
     * install before setup is not counted as an update.
     */
    static boolean firstOpenAfterUpdate(Context c) {
        long now = code(c);
        SharedPreferences p = prefs(c);
        long before = p.getLong("uiShownFor", 0);
        if (before == now) return false;
        p.edit().putLong("uiShownFor", now).apply();
        // A fresh install before setup still records uiShownFor, so its notes are never shown
        // later.
        boolean upgraded = before > 0
                || c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("setup_done", false);
        return upgraded && notes(c, now).length() > 0;
    }

    /** One dialog with the version and a bullet list of what changed, at most 12 items. */
    static void showUpdated(android.app.Activity a, org.json.JSONObject n) {
        if (a.isDestroyed() || a.isFinishing() || n == null || n.length() == 0) return;
        StringBuilder b = new StringBuilder();
        String[][] sections = {{"new", "الجديد"}, {"modes", "أوضاع جديدة"}, {"fixes", "إصلاحات"}};
        int shown = 0;
        for (String[] s : sections) {
            org.json.JSONArray items = n.optJSONArray(s[0]);
            if (items == null || items.length() == 0 || shown >= 12) continue;
            b.append(s[1]).append(":\n");
            // shown counts across all sections, so 12 is the total, not a per-section limit.
            for (int i = 0; i < items.length() && shown < 12; i++, shown++)
                b.append("• ").append(items.optString(i)).append("\n");
            b.append("\n");
        }
        new android.app.AlertDialog.Builder(a)
            .setTitle("تم التحديث لـ " + name(a) + " ✓")
            .setMessage(b.length() == 0 ? "تحسينات وإصلاحات." : b.toString().trim())
            .setPositiveButton("تمام", null)
            .show();
    }

    /** Once per version, a notice that the update landed, when it has notes. */
    static void announceUpdated(Context c) {
        long now = code(c);
        SharedPreferences p = prefs(c);
        // A different key from uiShownFor, so this notice and the dialog are tracked separately.
        if (p.getLong("shownFor", 0) == now) return;
        p.edit().putLong("shownFor", now).apply();
        JSONObject n = notes(c, now);
        if (n.length() == 0) return;
        Overlay.notice(c, "تحدّثت الشاشة لـ " + name(c) + " ✓",
                "شوف الجديد: الإعدادات ← النظام");
    }

    static String name(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /** null means the file is good. Otherwise, what is wrong with it in words one can act on. */
    static String verify(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            int fl = PackageManager.GET_SIGNATURES;
            if (Build.VERSION.SDK_INT >= 28) fl |= PackageManager.GET_SIGNING_CERTIFICATES;
            PackageInfo p = pm.getPackageArchiveInfo(apk.getPath(), fl);
            PackageInfo mine = pm.getPackageInfo(c.getPackageName(), fl);
            if (p == null || !c.getPackageName().equals(p.packageName))
                return "الملف مو تحديث لـ«رتّب شاشتك»";
            // A debug build carries a marker asset; only a debug build may install one.
            try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(apk)) {
                // Only a build that Cloud.debugBuild() accepts may install an archive carrying the
                // marker.
                if (z.getEntry("assets/debug.flag") != null && !Cloud.debugBuild(c))
                    return "نسخة تجربة، ما ركّبناها";
            }
            String theirs = signer(p);
            String ours = signer(mine);
            // An archive without a signer never matches.
            if (theirs == null || !theirs.equals(ours))
                return "توقيع الملف مو منّا، ما ركّبناه";
            long newer = Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
            // The same version or an older one is refused.
            if (newer <= code(c)) return "الشاشة فيها هالنسخة أو أجدد";
            return null;   // good
        } catch (Exception e) { return "ما قدرنا نتأكد من الملف"; }
    }

    /** SHA-256 of the first signing certificate, in hex; null when there is none. */
    static String signer(PackageInfo p) throws Exception {
        Signature[] sigs = null;
        if (Build.VERSION.SDK_INT >= 28 && p.signingInfo != null) {
            sigs = p.signingInfo.getApkContentsSigners();
        }
        // Falls back to the older signature field when there is no signing info.
        if (sigs == null || sigs.length == 0) sigs = p.signatures;
        if (sigs == null || sigs.length == 0) return null;
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        // Only the first signer is compared.
        byte[] h = d.digest(sigs[0].toByteArray());
        StringBuilder s = new StringBuilder();
        for (byte x : h) s.append(String.format(java.util.Locale.ROOT, "%02x", x));
        return s.toString();
    }

    /** From the share menu. Install it here and now — see install(). */
    static String installFromPhone(Context c, File apk) {
        String why = verify(c, apk);
        if (why != null) { apk.delete(); return why; }   // a rejected file is not kept
        // The rejected or unclaimed file is deleted so it does not linger in the share folder.
        if (!claim()) { apk.delete(); return "فيه تحديث يتركّب الحين"; }
        Overlay.notice(c, "الشاشة تتحدّث", "دقيقة وترجع");
        new Thread(() -> {
            // The install starts 1.5 s after the notice is posted.
            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            install(c, apk, true);
        }, "update").start();
        return null;
    }

    /** Remembers which version failed to install, and when. */
    private static void failed(Context c, long code) {
        prefs(c).edit().putLong("failCode", code).putLong("failAt", System.currentTimeMillis()).apply();
    }

    /** Whether this version failed within the last day. */
    private static boolean recentlyFailed(Context c, long code) {
        SharedPreferences p = prefs(c);
        return p.getLong("failCode", 0) == code
                && System.currentTimeMillis() - p.getLong("failAt", 0) < 24 * 3600_000L;
    }

    /** Version code of the staged, not-yet-installed update.apk; 0 when there is none. */
    // Cached by the file's modification time, so the archive is not parsed on every call.
    private static long pendMod;
    private static long pendCode;

    static long pendingCode(Context c) {
        synchronized (Updater.class) {
            File f = pending(c);
            if (!f.exists()) return 0;
            if (f.lastModified() != pendMod) {
                pendMod = f.lastModified();
                pendCode = archiveCode(c, f);
            }
            return pendCode;
        }
    }

    /** From the share menu — just the staging, nothing is installed. */
    static String queueFromPhone(Context c, File apk) {
        String why = verify(c, apk);
        // busy is only read here, not claimed; staging does not install anything.
        if (why != null || busy) {
            apk.delete();
            return why != null ? why : "فيه تحديث يتركّب الحين";
        }
        // A newer share always replaces what was staged before.
        pending(c).delete();
        if (!apk.renameTo(pending(c))) { apk.delete(); return "ما قدرنا نحفظ التحديث"; }
        return null;
    }

    /** The update feed under the current server base. */
    static String feed(Context c) { return Cloud.base(c) + "/update.json"; }

    /**
     * Runs every time the app is opened: resumes an install waiting on the "install unknown apps"
     * permission, otherwise checks the feed at most every ten minutes.
     */
    static void onOpen(Context c) {
        android.content.SharedPreferences sp = c.getSharedPreferences("app", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        // If that settings trip was asked for by installing, come back already installing.
        long asked = prefs(c).getLong("askPermAt", 0);
        // Resumes only within 10 minutes of the settings trip, and only once the permission is
        // actually granted.
        if (asked > 0 && now - asked < 10 * 60 * 1000
                && Build.VERSION.SDK_INT >= 26
                && c.getPackageManager().canRequestPackageInstalls()) {
            prefs(c).edit().remove("askPermAt").apply();
            ask(c, true);
            return;
        }
        // abs, so a clock set back does not block checks; e.g. openCheckAt 30 minutes in the
        // future still allows a check.
        if (Math.abs(now - sp.getLong("openCheckAt", 0)) < 10 * 60 * 1000) return;
        sp.edit().putLong("openCheckAt", now).apply();
        checkNet(c);
    }

    /** Checks the feed, unless an install is running; failures are only logged. */
    static void checkNet(Context c) { if (!busy) try { fetch(c); } catch (Exception e) {
        Log.w("rattib", "update check: " + e); }
    }

    /** Looks at the feed without installing: "busy", "ready", "latest", "bad" or "net". */
    static String checkOnly(Context c) {
        if (busy) return "busy";
        File pending = pending(c);
        // A staged file that no longer verifies, e.g. one no newer than the installed app, is
        // dropped before answering.
        if (pending.exists() && verify(c, pending) != null) pending.delete();
        if (pending.exists()) return "ready";
        try { return fetch(c) ? "ready" : "latest"; }
        catch (Exception e) { return "bad".equals(e.getMessage()) ? "bad" : "net"; }
    }

    /**
     * The button: fetches when nothing is staged, approves what is there, and installs it —
     * silently when possible, otherwise through the system prompt.
     */
    static String checkNow(Context c) {
        if (busy) return "busy";
        File pending = pending(c);
        if (pending.exists() && verify(c, pending) != null) pending.delete();
        if (!pending.exists()) try { if (!fetch(c)) return "latest"; }
        catch (Exception e) { return "bad".equals(e.getMessage()) ? "bad" : "net"; }
        // A press counts as approval of whatever is staged.
        approve(c, pendingCode(c));
        if (!silent(c)) return ask(c, true);
        File mine = new File(c.getCacheDir(), "update.apk");
        if (!claim()) return "busy";
        // The file moves to the cache while installing, so a fresh download can be staged
        // meanwhile; the claim is dropped if the move fails.
        if (!pending.renameTo(mine)) { busy = false; return "busy"; }
        Overlay.notice(c, "الشاشة تتحدّث", "دقيقة وترجع");
        new Thread(() -> { try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            install(c, mine, true); }, "update").start();
        return "installing";
    }

    private static boolean answers(String base) {
        // A base is only believed when it serves a feed with a "tv" entry.
        try { return new org.json.JSONObject(new String(
                get(base + "/update.json", 64 << 10, null), UTF8)).has("tv"); }
        catch (Exception e) { android.util.Log.w("rattib", "base " + base + ": " + e); return false; }
    }

    static boolean installing() { return busy; }

    // Allows one fetch of the feed at a time; a second caller returns at once.
    private static final java.util.concurrent.locks.ReentrantLock fetchLock =
            new java.util.concurrent.locks.ReentrantLock();

    private static boolean fetch(Context c) throws Exception {
        // A second caller gets false while a fetch runs, which checkNow() reports as "latest".
        if (!fetchLock.tryLock()) return false;
        try { return fetchLocked(c); } finally { fetchLock.unlock(); }
    }

    private static boolean fetchLocked(Context c) throws Exception {
        if (!Terms.any(c)) return false;
        File dl = new File(c.getCacheDir(), "update.net");
        try {
            byte[] meta;
            try { meta = get(feed(c), 64 << 10, null); }
            catch (Exception e) {
                // A remembered base that does not answer: use the built-in feed and forget the base.
                if (!Cloud.prefs(c).contains("base")) throw e;
                // Reached only when a base was remembered; without one, the first error goes to
                // the caller.
                meta = get("https://fallback.example/v1/update.json", 64 << 10, null);
                Cloud.prefs(c).edit().remove("base").apply();
            }
            JSONObject n = new JSONObject(new String(meta, UTF8));
            String near = n.optString("base", "");
            // The base changes only when it is trusted, differs from the current one, and serves a
            // feed itself.
            if (Cloud.trusted(near) && !near.equals(Cloud.base(c)) && answers(near)) {
                Cloud.prefs(c).edit().putString("base", near).apply();
            }
            Cloud.policy(c, n);
            Extras.remember(c, n);
            JSONObject tv = n.optJSONObject("tv");
            // With no "tv" entry, live is 0 and the check below returns false.
            long live = tv == null ? 0 : tv.optLong("code");
            // Kept for the LAN pull: the kill switch, the rollout, and the published version and hash.
            Cloud.prefs(c).edit().putBoolean("halt", n.optBoolean("halt"))
                .putInt("rollout", n.optInt("rollout", 100))
                .putLong("srvCode", live)
                .putString("srvSha", tv == null ? "" : tv.optString("sha256", "")).apply();
            // The kill switch also throws away an update that was already staged.
            if (halted(c)) { pending(c).delete(); return false; }
            if (!inRollout(c)) return false;
            if (live <= code(c)) return false;
            keepNotes(c, live, tv);
            // A staged file of the same or a newer version counts as ready, with no download.
            if (pendingCode(c) >= live) return true;
            // A version that failed to install is not downloaded again for 24 hours after that
            // failure.
            if (recentlyFailed(c, live)) return false;
            pending(c).delete();
            get(tv.getString("url"), MAX, dl);
            // The download must match the published hash, then pass verify().
            String sha = tv.optString("sha256", "");
            // shaCheck is 0 only for a well-formed 64-digit hex hash equal to the file's; an empty
            // or malformed hash counts as a broken download.
            long shaCheck = sha.matches("[0-9a-fA-F]{64}") && sha.equalsIgnoreCase(sha256(dl))
                    ? 0 : -1;
            String why = shaCheck >= 0 ? verify(c, dl) : "الملف وصل ناقص";
            // The version in the file must be the one the feed announced.
            if (why == null && archiveCode(c, dl) != live)
                why = "رقم النسخة في السيرفر غير اللي في الملف";
            if (why != null) {
                Diag.note(c, "التحديث", "من السيرفر (" + live + "): " + why);
                dl.delete();
                failed(c, live);
                // The message "bad" is what checkOnly() and checkNow() turn into "bad"; any other
                // exception becomes "net".
                throw new IOException("bad");
            }
            // A failed move into staging leaves nothing behind and reports no update.
            if (!dl.renameTo(pending(c))) { dl.delete(); return false; }
            Log.i("rattib", "update ready from server (" + tv.optLong("code") + ")");
            Overlay.notice(c, "تحديث جديد " + tv.optString("name", "") + " جاهز",
                    "شوف الجديد ووافق عليه: الإعدادات ← النظام");
            return true;
        } catch (Exception e) {
            dl.delete();
            throw e;
        }
    }

    /** Downloads into memory, or into a file when one is given, up to max bytes. */
    static byte[] get(String url, long max, File to) throws Exception {
        return get(url, max, to, null);
    }

    /**
     * As above; when a host set is given, only https to those hosts is allowed, redirects
     * included, and the X-Rattib header is not sent.
     */
    static byte[] get(String url, long max, File to, java.util.Set<String> allowed) throws Exception {
        Throwable[] died = new Throwable[1];
        HttpURLConnection cn = null;
        int hops = 0;
        byte[] out = null;
        outer: for (;;) {
            try {
                URL u = new URL(url);
                // Runs again for every hop, since each redirect re-enters the loop with the new
                // url.
                if (allowed != null && !("https".equals(u.getProtocol()) && allowed.contains(u.getHost())))
                    throw new IOException("host " + u.getHost());
                cn = (HttpURLConnection) u.openConnection();
                // Redirects are followed by hand, so each hop passes the host check.
                cn.setInstanceFollowRedirects(false);

                cn.setConnectTimeout(15000); cn.setReadTimeout(30000);
                cn.setRequestProperty("User-Agent", "rattib-tv");
                if (allowed == null) cn.setRequestProperty("X-Rattib", "1");
                int code = cn.getResponseCode();
                // hops counts redirects, so at most 6 are followed; a seventh 3xx, or one
                // without Location, ends as "HTTP 3xx".
                if (code / 100 == 3 && hops++ < 6) {
                    String location = cn.getHeaderField("Location");
                    // cn is nulled before continue, so the finally block that runs on continue
                    // does not disconnect it a second time. A relative Location is resolved
                    // against the current URL.
                    if (location != null) { url = new URL(new URL(url), location).toString(); cn.disconnect(); cn = null; continue; }
                }
                if (code != 200) throw new IOException("HTTP " + code);
                // An unknown length is -1 and passes this check; the byte count in the loop still
                // enforces max.
                long len = cn.getContentLength();
                if (len > max) throw new IOException("too big");
                ByteArrayOutputStream ram = to == null ? new ByteArrayOutputStream() : null;
                byte[] buf = new byte[64 << 10]; long got = 0; int r;
                try (InputStream in = cn.getInputStream();
                     OutputStream os = ram != null ? ram : new FileOutputStream(to)) {
                    while ((r = in.read(buf)) > 0) {
                        got += r;
                        // With a target file, a partial file is left behind; callers delete it.
                        if (got > max) throw new IOException("too big");
                        os.write(buf, 0, r);
                    }
                }
                if (ram != null) out = ram.toByteArray();
                break outer;
            } catch (Throwable t) { died[0] = t;
                break outer; }
            finally { if (cn != null) cn.disconnect(); }
        }
        if (died[0] != null) {
            sneaky(died[0]);
        }
        return out;
    }

    /**
     * The cast is erased at runtime, so any Throwable, checked or not, is rethrown as it is,
     * without wrapping.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneaky(Throwable t) throws T { throw (T) t; }

    static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[64 << 10]; int n;
        try (InputStream in = new FileInputStream(f)) {
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte b : d.digest()) s.append(String.format(java.util.Locale.ROOT, "%02x", b));
        return s.toString();
    }

    /**
     * Hands the staged update to the system installer, which asks the user. Without forcing, the
     * same file is asked about at most once a day. Where the "install unknown apps" setting does
     * not exist, the apk is copied out for a file manager instead.
     */
    static String ask(Context c, boolean forced) {
        File f = pending(c);
        // Busy or nothing staged both answer "latest".
        if (busy || !f.exists()) return "latest";
        SharedPreferences p = prefs(c);
        // Unless forced, the same staged file, identified by its modification time, is offered at
        // most once per 24 hours.
        if (!forced && p.getLong("askedMod", 0) == f.lastModified()
                && System.currentTimeMillis() - p.getLong("askedAt", 0) < 24 * 3600_000L)
            return "waiting";
        String why = verify(c, f);
        if (why != null) {
            f.delete();
            return "latest";
        }
        p.edit().putLong("askedMod", f.lastModified()).putLong("askedAt", System.currentTimeMillis()).apply();

        // No way to grant installs from this app: leave the apk where a file manager can install it.
        if (Build.VERSION.SDK_INT >= 26
                && !c.getPackageManager().canRequestPackageInstalls()
                && new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + c.getPackageName()))
                .resolveActivity(c.getPackageManager()) == null) {
            String at = exportForFiles(c, f);
            Overlay.notice(c, "التحديث جاهز",
                at == null ? "افتح «رتّب شاشتك» ← النظام ← «حدّث الحين»"
                           : "افتح «مدير الملفات» ← " + at + " ← rattib-update.apk ← تثبيت");
            return at != null ? "file" : "error";
        }

        PackageInstaller pi = null;
        int id = -1;
        try {
            pi = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sp =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(c.getPackageName());
            // Without the permission, askPermAt lets onOpen() restart the install within 10
            // minutes of coming back.
            if (Build.VERSION.SDK_INT >= 26 && !c.getPackageManager().canRequestPackageInstalls()) {
                // onOpen() resumes the install once the permission is granted.
                p.edit().putLong("askPermAt", System.currentTimeMillis()).apply();
                Overlay.notice(c, "أول مرة: أندرويد بيفتح الإعدادات",
                    "شغّل «السماح من هذا المصدر» (Allow from this source)، وارجع بزر الرجوع، والتحديث يكمّل لحاله");
            } else {
                Overlay.notice(c, "أندرويد بيسألك عن التحديث",
                              "تأكد إن التحديد على «تحديث» (Update) مو «إلغاء» (Cancel)، واضغط OK");
            }
            // Read by openAfterUpdate().
            p.edit().putLong("askedUpdateAt", System.currentTimeMillis()).apply();

            id = pi.createSession(sp);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                // The written stream has to be closed before the session is committed.
                try (OutputStream os = s.openWrite("base.apk", 0, f.length());
                     InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[64 << 10]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    // fsync has to run while the stream is still open.
                    s.fsync(os);
                }
                // On Android 12 and up the PendingIntent must be mutable so the installer can add
                // its status extras.
                int fl = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // Request code 9 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // session.
                PendingIntent pend = PendingIntent.getBroadcast(c, 9,
                        new Intent(c, AskDone.class), fl);
                s.commit(pend.getIntentSender());
            }
            return "asking";
        } catch (Exception e) {
            // Only a session that was actually created is abandoned.
            if (pi != null && id >= 0) try { pi.abandonSession(id); } catch (Exception ignored) {}
            Diag.note(c, "التحديث", e);
            return "error";
        }
    }

    /**
     * Copies the apk where a file manager can find it: Downloads on Android 10 and up, the app's
     * external files folder before that.
     *
     * @return the folder to tell the user, or null when the copy failed
     */
    static String exportForFiles(Context c, File src) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = c.getContentResolver();
                // Any earlier copy of that name is removed first, so the new one can take the
                // exact name the user is told.
                cr.delete(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        android.provider.MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[]{"rattib-update.apk"});
                ContentValues cv = new ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "rattib-update.apk");
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE,
                        "application/vnd.android.package-archive");
                android.net.Uri u = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return null;
                try (OutputStream os = cr.openOutputStream(u);
                     InputStream in = new FileInputStream(src)) {
                    byte[] b = new byte[64 << 10]; int n;
                    while ((n = in.read(b)) > 0) os.write(b, 0, n);
                }
                return "Download";
            } else {
                File dir = c.getExternalFilesDir(null);
                if (dir == null) return null;
                File dst = new File(dir, "rattib-update.apk");
                try (OutputStream os = new FileOutputStream(dst);
                     InputStream in = new FileInputStream(src)) {
                    byte[] b = new byte[64 << 10]; int n;
                    while ((n = in.read(b)) > 0) os.write(b, 0, n);
                }
                return "Android ← data ← " + c.getPackageName() + " ← files";
            }
        } catch (Exception e) { Diag.note(c, "نسخة التحديث", e); return null; }
    }

    /** Version code of a downloaded archive, read without installing anything. */
    private static long archiveCode(Context c, File f) {
        PackageInfo p = c.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
        if (p == null) return 0;
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    /** Opens the home screen again when an install was asked for within the last 15 minutes. */
    static void openAfterUpdate(Context c) {
        long asked = prefs(c).getLong("askedUpdateAt", 0);
        // Only within 15 minutes of the prompt; the stamp is cleared so this fires once.
        if (asked <= 0 || System.currentTimeMillis() - asked > 15 * 60 * 1000) return;
        prefs(c).edit().remove("askedUpdateAt").apply();
        try {
            c.startActivity(new Intent(c, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
    }

    /** The PackageInstaller's answer to a committed session. */
    public static final class AskDone extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // -999 when the status is missing, which falls through to the failure report.
            int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The installer's confirmation screen.
                android.content.Intent ui = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (ui != null) try { c.startActivity(ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                                catch (Exception ignored) {}
            } else if (st == PackageInstaller.STATUS_SUCCESS) {
                // The prompt installs straight from update.apk, so success removes the staged
                // copy.
                pending(c).delete();
            } else if (st != PackageInstaller.STATUS_FAILURE_ABORTED) {
                // STATUS_FAILURE_ABORTED is the user dismissing it, which is not worth a report.
                Diag.note(c, "التحديث", "أندرويد رفض التركيب (" + st + "): "
                        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    }

    // ---- tv-to-tv, over the local network ----

    /** Once per version, asks every other address on the /24 to pull from this TV. */
    static void announce(Context c) {
        long code = code(c);
        if (prefs(c).getLong("told", 0) == code) return;
        String ip = ShareServer.ip(c);
        if (ip.isEmpty()) return;
        // Marked before asking, so a version is announced once even if no neighbour answers.
        prefs(c).edit().putLong("told", code).apply();
        String sub = ip.substring(0, ip.lastIndexOf('.') + 1);
        java.util.concurrent.ExecutorService ex =
                java.util.concurrent.Executors.newFixedThreadPool(32);
        for (int i = 1; i < 255; i++) {
            String a = sub + i;
            if (!a.equals(ip)) ex.execute(() -> ask(a, "RATTIB-PULL"));
        }
        ex.shutdown();
        // Waits at most 20 s; tasks still queued keep running after this returns.
        try { ex.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
    }

    /** A pull request from a neighbour; acted on at most once a minute. */
    private static long pulledAt;
    static synchronized void pulled(Context c) {
        long now = android.os.SystemClock.elapsedRealtime();
        // elapsedRealtime ignores wall-clock changes; with pulledAt 0, a pull in the first minute
        // after boot is ignored.
        if (now - pulledAt < 60_000) return;
        pulledAt = now;
        // The application context keeps the thread from holding on to an Activity.
        new Thread(() -> checkHouse(c.getApplicationContext()), "pull").start();
    }

    static void answerVer(Context c, OutputStream w) throws Exception {
        w.write(("VER " + code(c) + "\n").getBytes(UTF8));
    }

    static void sendApk(Context c, OutputStream out) throws Exception {
        File src = new File(c.getPackageCodePath());
        // The header carries the exact byte count that checkHouse() reads after "APK ".
        out.write(("APK " + src.length() + "\n").getBytes(UTF8));
        byte[] buf = new byte[64 << 10]; int n;
        try (InputStream in = new FileInputStream(src)) {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        out.flush();
    }

    /**
     * Looks for a TV on the /24 that has the version the server published, downloads its apk and
     * stages it once it passes verify() and matches the published hash.
     */
    static void checkHouse(Context c) {
        if (busy || pending(c).exists()) return;
        if (halted(c) || !inRollout(c)) return;
        String ip = ShareServer.ip(c);
        if (ip.isEmpty()) return;
        long code = code(c);
        String sub = ip.substring(0, ip.lastIndexOf('.') + 1);

        List<String[]> found = java.util.Collections.synchronizedList(new ArrayList<>());
        java.util.concurrent.ExecutorService ex =
                java.util.concurrent.Executors.newFixedThreadPool(32);
        for (int i = 1; i < 255; i++) {
            String a = sub + i;
            if (a.equals(ip)) continue;
            ex.execute(() -> {
                String v = ask(a, "RATTIB-VER");
                if (!v.startsWith("VER ")) return;
                try {
                    long their = Long.parseLong(v.substring(4).trim());
                    // Only peers strictly newer than this install are collected.
                    if (their > code) found.add(new String[]{a, String.valueOf(their)});
                } catch (NumberFormatException ignored) {}
            });
        }
        ex.shutdown();
        try { ex.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}

        // The peer that sent a bad file is skipped for a day.
        String skip = System.currentTimeMillis() - Cloud.prefs(c).getLong("badPeerAt", 0)
                < 24 * 3600_000L ? Cloud.prefs(c).getString("badPeer", "") : "";
        // -1 when the feed was never read, so no peer can match.
        long live = Cloud.prefs(c).getLong("srvCode", -1);
        // Only a peer with exactly the published version is taken.
        String[] best = null;
        for (String[] p : found) {
            // Every candidate has the same code, so the first listed wins, and that order follows
            // which peer answered first.
            if (Long.parseLong(p[1]) == live && !(p[0] + ":" + p[1]).equals(skip)
                    && (best == null || Long.parseLong(p[1]) > Long.parseLong(best[1]))) best = p;
        }
        if (best == null) return;
        long theirs = Long.parseLong(best[1]);

        if (pendingCode(c) >= theirs) return;
        if (recentlyFailed(c, theirs)) return;

        File tmp = new File(c.getCacheDir(), "update.part");
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(best[0], 8093), 1500);
            s.setSoTimeout(15000);
            s.getOutputStream().write("RATTIB-APK\n".getBytes(UTF8));
            // "APK <size>\n", then exactly that many bytes.
            DataInputStream in = new DataInputStream(s.getInputStream());
            String head = line(in);
            // A header whose number does not parse throws, and the outer catch drops the download
            // without marking the peer.
            long size = head.startsWith("APK ") ? Long.parseLong(head.substring(4).trim()) : -1;
            if (size <= 0 || size > MAX) {
                Cloud.prefs(c).edit().putString("badPeer", best[0] + ":" + theirs)
                        .putLong("badPeerAt", System.currentTimeMillis()).apply();
                return;
            }
            byte[] buf = new byte[64 << 10]; long got = 0;
            try (OutputStream os = new FileOutputStream(tmp)) {
                while (got < size) {
                    // The cast is safe: the count never exceeds the 64 KiB buffer.
                    int n = in.read(buf, 0, (int) Math.min(buf.length, size - got));
                    if (n < 0) break;
                    os.write(buf, 0, n);
                    got += n;
                }
            }
            // A short stream deletes the file but does not mark the peer as bad.
            if (got != size) { tmp.delete(); return; }

            // It has to be ours, the version the server published, and match the published hash.
            String sha = Cloud.prefs(c).getString("srvSha", "");
            String why = verify(c, tmp);
            // Read again because a feed check during the download may have changed the published
            // version.
            if (why == null && theirs != Cloud.prefs(c).getLong("srvCode", -1)) why = "a";
            // An empty or malformed published hash rejects the file.
            if (why == null && !(sha.matches("[0-9a-fA-F]{64}") && sha.equalsIgnoreCase(sha256(tmp))))
                why = "b";
            if (why != null) {
                Cloud.prefs(c).edit().putString("badPeer", best[0] + ":" + theirs)
                        .putLong("badPeerAt", System.currentTimeMillis()).apply();
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(pending(c))) tmp.delete();
            Log.i("rattib", "update ready (" + best[1] + ")");
        } catch (Exception e) {
            tmp.delete();
        }
    }

    // ---- the kill switch, and the staged rollout ----

    /** Set by the feed; stops updates, including those pulled from other TVs. */
    static boolean halted(Context c) {
        return Cloud.prefs(c).getBoolean("halt", false);
    }

    /** Whether this device falls within the feed's rollout percentage. */
    static boolean inRollout(Context c) {
        int gate = Cloud.prefs(c).getInt("rollout", 100);
        if (gate >= 100) return true;
        // hashCode may be negative and % keeps the sign, so abs gives 0..99. With rollout 30,
        // devices in buckets 0..29 update; 0 or less lets none in.
        return Math.abs(Cloud.device(c).hashCode() % 100) < gate;
    }

    /**
     * Installs a staged update when idle and a silent install is possible. Fixes go in on their
     * own; a feature waits for approval. Never while the adhan is playing.
     */
    static void tick(Context c, boolean idle) {
        if (halted(c)) return;
        File f = pending(c);
        if (!f.exists() || busy || !idle || !silent(c)) return;
        long gotCode = pendingCode(c);
        // Any kind other than "fix", or none, is treated as a feature that needs approval.
        boolean fix = "fix".equals(prefs(c).getString("kind_" + gotCode, "feature"));
        if (!fix && !approved(c, gotCode)) {
            remindDaily(c);
            return;
        }
        // Checked after approval, so a pending reminder is still shown while the adhan plays.
        if (Adhan.playing()) return;
        if (verify(c, f) != null) { f.delete(); return; }
        if (!claim()) return;
        File mine = new File(c.getCacheDir(), "update.apk");
        // Same move out of staging as in checkNow(); a failed rename releases the claim.
        if (!f.renameTo(mine)) { busy = false; return; }
        new Thread(() -> install(c, mine, false), "update").start();
    }

    /**
     * Installs through the shell. When the shell is busy, the file goes back to staging for a
     * later try; otherwise it is deleted. Releases the busy claim either way.
     */
    private static void install(Context c, File apk, boolean tell) {
        // Read before the install, because the finally block moves or deletes the apk and failed()
        // still needs its version.
        long code = archiveCode(c, apk);
        boolean shell = true;
        String failedWith;
        try {
            String[] rep = {""};
            // tryWithShell returning false means the shell was busy and the lambda never ran, so
            // rep[0] stays "" and nothing is reported as failed.
            shell = Priv.tryWithShell(c, 60_000, 30_000, cc -> rep[0] = cc.install(apk));
            Log.i("rattib", "update: " + (shell ? rep[0].trim() : "shell busy"));
            failedWith = shell && !rep[0].contains("Success") ? rep[0].trim() : null;
        } catch (Exception e) {
            Log.w("rattib", "update: " + e);
            // If tryWithShell throws, shell keeps its initial true, so the finally block deletes
            // the apk instead of restaging it.
            failedWith = "التصحيح طافي في الشاشة";
        } finally {
            if (!shell) {
                // The file is restaged only when nothing newer was staged meanwhile; if the rename
                // fails, the copy is dropped.
                if (!pending(c).exists() && !apk.renameTo(pending(c))) apk.delete();
            } else {
                apk.delete();
            }
            // Released on every path, including exceptions, so a failed install never leaves the
            // updater stuck busy.
            busy = false;
        }
        if (!shell && tell) Overlay.notice(c, "التحديث ينتظر", "الشاشة مشغولة بشغل ثاني. جرّب «حدّث الحين» بعد دقيقة");
        if (failedWith != null) {
            failed(c, code);
            Diag.note(c, "التحديث", failedWith);
            if (tell) Overlay.notice(c, "التحديث ما زبط", failedWith);
        }
    }

    // ---- LAN ----------------------------------------------------

    /** Sends one line to a neighbour and reads one line back; "" on any failure. */
    private static String ask(String host, String what) {
        try (Socket s = new Socket()) {
            // 250 ms to connect and 1.5 s to answer keep a sweep of 254 hosts on 32 threads short.
            s.connect(new InetSocketAddress(host, 8093), 250);
            s.setSoTimeout(1500);
            s.getOutputStream().write((what + "\n").getBytes(UTF8));
            return line(new DataInputStream(s.getInputStream()));
        } catch (Exception e) { return ""; }
    }

    /** Reads one line, at most 80 characters, a byte at a time, so nothing of the data that
     * follows it gets swallowed. */
    private static String line(DataInputStream in) throws Exception {
        // Each byte becomes one char; past 80 characters the rest of the line stays unread.
        StringBuilder v = new StringBuilder(); int c;
        while ((c = in.read()) >= 0 && c != '\n' && v.length() < 80) v.append((char) c);
        return v.toString();
    }
}
