/*
 * Accepts guest photo uploads over the LAN and keeps the list the host sees. handle checks the
 * Origin header, the feature switch, Majlis.running() and the token. It then streams the image to
 * a temp file, converts it and writes a thumbnail one image at a time under WORK, and appends an
 * entry to guests.json. That index is the shared state: list reads it and prunes entries older
 * than a day, and setOk, walls, pending and state all build on it. Entries that are shown are
 * pushed to the current MajlisActivity on its UI thread.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guest photo wall. Phones on the LAN open /g with a random token (shown as a QR code) and upload
 * images; each one is converted for the screen and gets a thumbnail. Files live under filesDir/guests,
 * private to this app, and are deleted after twenty-four hours.
 *
 * Uploads are limited per address and overall, capped at 200 photos and 15 MB each, decoded one at a
 * time, and may wait for the host's approval before they are shown.
 */
final class Guests {

    private Guests() {}

    /**
     * Feature switches read from the shared Majlis config on each call: guests defaults to off,
     * the QR code to on.
     */
    static boolean on(Context c) { return Majlis.cfg(c).optBoolean("guests", false); }
    static boolean qr(Context c) { return Majlis.cfg(c).optBoolean("guestQr", true); }
    // Off by default: photos show immediately. When on, every photo waits for review.
    static boolean approve(Context c) { return Majlis.cfg(c).optBoolean("guestApprove", false); }

    /**
     * 15,728,640 bytes; the int product fits before it widens to long.
     */
    private static final long BODY_MAX = 15 * 1024 * 1024;
    /**
     * Checked against count() before each upload, so pending entries also take up capacity.
     */
    static final int MAX = 200;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("guests", Context.MODE_PRIVATE); }

    // 16 characters from a 31-symbol alphabet without look-alikes (0/o, 1/i/l) — about 79 bits.
    static String rotate(Context c) {
        SecureRandom r = new SecureRandom();
        StringBuilder s = new StringBuilder();
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 16; i++) s.append(alphabet.charAt(r.nextInt(alphabet.length())));
        // Storing a new token makes earlier QR links fail, because tokenOk reads the stored value
        // on every request.
        prefs(c).edit().putString("token", s.toString()).commit(); // caller can reliably provision at once
        return s.toString();
    }

    /**
     * Creates and stores a token on first use.
     */
    static String token(Context c) { String t = prefs(c).getString("token", null); return t == null ? rotate(c) : t; }
    // Constant-time comparison, so the check does not leak how much of a guess was right.
    private static boolean tokenOk(Context c, String supplied) {
        // tokenOk never creates a token, so uploads are refused until token() or rotate() has
        // stored one.
        String expected = prefs(c).getString("token", null);
        // A request without a t parameter gives null and is refused before any bytes are compared.
        return supplied != null && expected != null && supplied.length() == expected.length()
            && MessageDigest.isEqual(expected.getBytes(UTF8), supplied.getBytes(UTF8));
    }
    static String url(Context c) { // link for the guest QR; null without a LAN address
        String ip = ShareServer.ip(c);
        // The token needs no URL encoding because its alphabet has only lowercase letters and
        // digits.
        return ip == null || ip.isEmpty() ? null : "http://" + ip + ":8090/g?t=" + token(c);
    }

    /**
     * Creates the folder on demand so callers can write into it straight away.
     */
    static File dir(Context c) { File d = new File(c.getFilesDir(), "guests"); if (!d.isDirectory()) d.mkdirs(); return d; }
    private static File index(Context c) { return new File(dir(c), "guests.json"); }

    /**
     * Each call prunes: entries whose "t" is more than 24 hours old lose both their photo and the
     * "t"-prefixed thumbnail. For example, an entry stamped 25 hours ago falls before cut and is
     * dropped. If reading or parsing fails, the result is an empty array and the file is left as
     * it is.
     */
    static synchronized JSONArray list(Context c) {
        try {
            File idx = index(c);
            if (!idx.exists()) return new JSONArray();
            String s = new String(read(idx), UTF8);
            JSONArray in = new JSONArray(s), out = new JSONArray();
            long cut = System.currentTimeMillis() - 24 * 3600 * 1000L;
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.optJSONObject(i);
                // Non-object items are skipped, so they also disappear from the file when it is
                // rewritten.
                if (o == null) continue;
                if (o.optLong("t") < cut) {
                    new File(dir(c), o.optString("f")).delete();
                    new File(dir(c), "t" + o.optString("f")).delete();
                } else out.put(o);
            }
            // Rewrites only when something was dropped; write uses the same class lock, which this
            // thread already holds.
            if (out.length() != in.length()) write(c, out);
            return out;
        } catch (Exception e) { return new JSONArray(); }
    }

    private static synchronized void write(Context c, JSONArray a) {
        try (FileOutputStream o = new FileOutputStream(index(c))) { o.write(a.toString().getBytes(UTF8)); } catch (Exception ignored) {}
    }

    static int count(Context c) { return list(c).length(); }
    /**
     * Counts entries whose "ok" is missing or false, which are the ones waiting for approval.
     */
    static int pending(Context c) {
        JSONArray a = list(c); int n = 0;
        for (int i = 0; i < a.length(); i++) if (!a.optJSONObject(i).optBoolean("ok")) n++;
        return n;
    }

    /** Approved guest photos as Walls entries — ids prefixed "gp:" for prerendered uploads, else "g:". */
    static List<Walls.Wall> walls(Context c) {
        List<Walls.Wall> l = new ArrayList<>();
        if (!on(c)) return l;
        JSONArray a = list(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            File f = new File(dir(c), o.optString("f"));
            // File.length() is 0 for a missing file, so entries whose photo is gone are skipped as
            // well as unapproved ones.
            if (!o.optBoolean("ok") || f.length() <= 0) continue;
            l.add(wall(c, o));
        }
        return l;
    }

    /**
     * Name and message come from the cleaned upload query; prerendered uploads are stored with an
     * empty message.
     */
    private static Walls.Wall wall(Context c, JSONObject o) {
        return new Walls.Wall(
            (o.optBoolean("p") ? "gp:" : "g:") + o.optString("f"),
            o.optString("n"), new File(dir(c), o.optString("f")).getPath(), o.optString("m"), null);
    }

    /**
     * Approving sets "ok" and pushes the photo to the screen. Rejecting deletes the photo and its
     * thumbnail and leaves the entry out. An unknown file name rewrites the index unchanged, apart
     * from any pruning list did.
     */
    static synchronized void setOk(Context c, String file, boolean ok) {
        JSONArray all = list(c), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i); if (!o.optString("f").equals(file)) { out.put(o); continue; }
            if (ok) { try { o.put("ok", true); } catch (Exception ignored) {} out.put(o); show(c, o); }
            else { new File(dir(c), file).delete(); new File(dir(c), "t"+file).delete(); }
        }
        write(c, out);
    }
    static synchronized void clear(Context c) {
        // Deletes every file in the folder, guests.json included, so list() then returns an empty
        // array.
        File[] fs = dir(c).listFiles(); if (fs != null) for (File f : fs) f.delete();
        // Tells the screen on its UI thread that the set of photos changed.
        MajlisActivity a = MajlisActivity.current; if (a != null) a.runOnUiThread(a::guestsChanged);
    }

    private static void show(Context c, JSONObject o) {
        // With no current activity nothing is shown, but the entry stays in the index.
        MajlisActivity a = MajlisActivity.current; if (a == null) return;
        Walls.Wall w = wall(c, o); a.runOnUiThread(() -> a.guestArrived(w));
    }

    // ── server routes ──────────────────────────────────────────────────────────────────────────
    static void handle(Context c, String peer, String method, String raw, String head, InputStream in, OutputStream out) throws Exception {
        // p is the path with the query removed.
        String[] rp = raw.split("\\?"); String p = rp[0];
        String t = RemoteServer.query(raw, "t");
        // Requests carrying a non-LAN origin are refused.
        String origin = RemoteServer.header(head, "origin");
        // Requests without an Origin header pass this check.
        if (origin != null && !Hub.lanOrigin(origin)) { send(out, "403 Forbidden", "text/plain", "origin".getBytes(UTF8)); return; }
        // A wrong token, a switched-off feature or a stopped session all lead to the same refusal.
        boolean ok = on(c) && Majlis.running() && tokenOk(c, t);
        if ("GET".equals(method) && "/g".equals(p)) {
            // GET serves the upload page only while ok holds; otherwise it serves the closed page.
            send(out, "200 OK", "text/html; charset=utf-8", ok ? asset(c, "guest.html") : closed());
            return;
        }
        if ("POST".equals(method) && "/g/up".equals(p)) {
            long len = contentLength(head);
            // Each rejection first reads off the body so the client has finished sending before it
            // gets the JSON error. The checks run in order: token, content type, size, rate,
            // capacity.
            if (!ok) { drain(in, len); json(out, "403 Forbidden", err("الكود انتهى. اطلب من صاحب البيت الكود الجديد")); return; }
            String ct = RemoteServer.header(head, "content-type");
            if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("image/")) { drain(in, len); json(out, "415 Unsupported", err("صور بس")); return; }
            // A missing or unparseable length gives -1 and drains nothing; an oversized one drains
            // at most BODY_MAX.
            if (len <= 0 || len > BODY_MAX) { drain(in, Math.min(Math.max(len, 0), BODY_MAX)); json(out, "413 Too Large", err("الصورة كبيرة")); return; }
            // The rate check runs after the size check, so rejected sizes use no quota. The
            // capacity check runs after it, so a full wall still uses quota.
            if (!allow(peer)) { drain(in, len); json(out, "429 Too Many", err("أرسلت صور كثير. انتظر شوي")); return; }
            if (count(c) >= MAX) { drain(in, len); json(out, "507 Full", err("وصلنا ٢٠٠ صورة للمناسبة")); return; }
            // Name and message are URL-decoded, then cleaned to at most 60 characters.
            String n = clean(dec(RemoteServer.query(raw, "n"))), m = clean(dec(RemoteServer.query(raw, "m")));
            boolean prerendered = "1".equals(RemoteServer.query(raw, "x"));
            // Named after the handler thread's id so concurrent uploads use separate temp files;
            // finally always deletes it.
            File temp = new File(dir(c), "up" + Thread.currentThread().getId() + ".part");
            try {
                // save fails if the stream ends before len bytes have arrived.
                if (!save(in, len, temp)) { json(out, "400 Bad Request", err("ما وصلت الصورة كاملة")); return; }
                boolean good; String name; synchronized (WORK) {
                    // Next free timestamp name, so concurrent uploads never overwrite each other.
                    long id = System.currentTimeMillis();
                    while (new File(dir(c), "g" + id + ".jpg").exists()) id++;
                    // If g1000.jpg already exists, id rises to 1001 and the photo is written as
                    // g1001.jpg.
                    name = "g" + id + ".jpg";
                    // The thumbnail is made only if the screen conversion succeeded, and it reads
                    // the converted file.
                    good = Album.toScreen(temp, new File(dir(c), name)) && thumb(new File(dir(c), name), new File(dir(c), "t" + name));
                }
                if (!good) { new File(dir(c), name).delete(); json(out, "415 Unsupported", err("ما قدرنا نفتح الصورة. جرّب صورة ثانية")); return; }
                // The approval setting is read once, at upload time, and stored per entry, so
                // changing it later leaves existing entries as they are.
                boolean auto = !approve(c);
                JSONObject e = new JSONObject().put("f", name).put("n", n).put("m", prerendered ? "" : m)
                    .put("p", prerendered).put("ok", auto).put("t", System.currentTimeMillis());
                // Re-reads and writes under the class lock so this append does not interleave with
                // setOk or a pruning rewrite.
                synchronized (Guests.class) { JSONArray a = list(c); a.put(e); write(c, a); }
                if (auto) show(c, e);
                // "wait" tells the page that the photo is waiting for approval.
                json(out, "200 OK", new JSONObject().put("ok", true).put("wait", !auto));
            } finally { temp.delete(); }
            return;
        }
        send(out, "404 Not Found", "text/plain", "not found".getBytes(UTF8));
    }

    /**
     * Each value is {window start, count}; ALL holds the same pair for all addresses, and both are
     * guarded by the PER_IP lock.
     */
    private static final Map<String, long[]> PER_IP = new HashMap<>();
    private static final long[] ALL = new long[2];
    // Serialises decode and thumbnail work: one image at a time.
    private static final Object WORK = new Object();
    // At most 6 uploads per address and 60 overall in each ten-minute window.
    private static boolean allow(String ip) {
        // elapsedRealtime is monotonic, so changing the wall clock does not reset the windows.
        long now = SystemClock.elapsedRealtime();
        synchronized (PER_IP) {
            // The windows are fixed, not sliding: a window opened at 0 ms resets at the first call
            // after 600,000 ms.
            if (now - ALL[0] > 600_000) { ALL[0] = now; ALL[1] = 0; }
            if (ALL[1] >= 60) return false;
            long[] v = PER_IP.get(ip);
            if (v == null || now - v[0] > 600_000) {
                // The address is a simple rate limit, not an identity. Keep the map bounded; clearing it
                // drops the per-address counters and fails open.
                if (PER_IP.size() > 256) PER_IP.clear();
                PER_IP.put(ip, v = new long[]{ now, 0 });
            }
            if (v[1] >= 6) return false;
            // Counters rise only when an upload is allowed.
            v[1]++; ALL[1]++; return true;
        }
    }
    private static String clean(String s) {
        if (s == null) return "";
        // "a\n<b>" becomes "a  b " after replacement, "a b " after collapsing and "a b" after
        // trimming.
        s = s.replaceAll("[\\p{Cc}\\p{Cf}<>]", " ").replaceAll("\\s+", " ").trim();
        return s.length() > 60 ? s.substring(0, 60) : s;
    }

    private static boolean thumb(File in, File out) {
        try {
            // Decode at 1/4 scale; the thumbnail is small anyway.
            BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inSampleSize = 4;
            Bitmap b = BitmapFactory.decodeFile(in.getPath(), opt); if (b == null) return false;
            // createScaledBitmap can return the same bitmap, so the source is recycled only if it
            // differs. The output is always 384 by 216.
            Bitmap s = Bitmap.createScaledBitmap(b, 384, 216, true); if (s != b) b.recycle();
            // The thumbnail is saved as JPEG at quality 72.
            try (FileOutputStream o = new FileOutputStream(out)) { s.compress(Bitmap.CompressFormat.JPEG, 72, o); } s.recycle(); return true;
        } catch (Throwable e) { return false; } // OOM is not an Exception
    }

    /**
     * Summary for the host: totals cover every entry, while pending lists at most 24 waiting
     * photos, each with its thumbnail inlined as a data URL.
     */
    static JSONObject state(Context c) throws Exception {
        JSONArray a = list(c), pending = new JSONArray(); int shown = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i); if (o.optBoolean("ok")) { shown++; continue; }
            // continue rather than break, so approved entries after the cap are still counted in
            // shown.
            if (pending.length() >= 24) continue;
            File f = new File(dir(c), "t" + o.optString("f"));
            pending.put(new JSONObject().put("f", o.optString("f")).put("n", o.optString("n"))
                .put("m", o.optString("m")).put("p", o.optBoolean("p"))
                .put("img", f.length() > 0 ? "data:image/jpeg;base64," + Base64.encodeToString(read(f), Base64.NO_WRAP) : ""));
        }
        return new JSONObject().put("on", on(c)).put("qr", qr(c)).put("approve", approve(c)).put("count", a.length())
            .put("shown", shown).put("max", MAX).put("pending", pending).put("waiting", a.length() - shown);
    }

    /** QR matrix -> bitmap with a two-module quiet zone, scaled to fit size; null if encoding fails. */
    static Bitmap qrBitmap(String text, int size) {
        boolean[][] m = Qr.encode(text); if (m == null) return null;
        // Module size in pixels, with 2 quiet modules on each side. For a 21-module code at size
        // 300, q = 300/25 = 12 and the bitmap is 300 pixels; at size 310 it is still 300. The
        // value is at least 1, so very small sizes still draw.
        int q = Math.max(1, size / (m.length + 4));
        // RGB_565 has no alpha; the whole bitmap is filled white first, and dark modules are
        // painted over it.
        Bitmap b = Bitmap.createBitmap(q * (m.length + 4), q * (m.length + 4), Bitmap.Config.RGB_565);
        b.eraseColor(0xFFFFFFFF);
        Canvas g = new Canvas(b);
        Paint p = new Paint(); p.setColor(0xFF1A140C);
        for (int y = 0; y < m.length; y++) for (int x = 0; x < m.length; x++)
            if (m[y][x]) {
                // The offset of 2 leaves the quiet zone on the top and left; the +4 in the size
                // leaves it on the other two sides.
                g.drawRect((x+2)*q, (y+2)*q, (x+3)*q, (y+3)*q, p);
            }
        return b;
    }

    /**
     * Arabic page sent instead of guest.html while uploads are closed.
     */
    private static byte[] closed() { return ("<!doctype html><html lang=ar dir=rtl><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>"
        + "<body style='font:20px system-ui;background:#14110d;color:#f3e7cf;display:grid;place-items:center;min-height:90vh;text-align:center;padding:24px'>"
        + "<div><div style='font-size:44px'>\ud83d\uddbc\ufe0f</div><p>استقبال الصور مقفل الحين.<br>اطلب من صاحب البيت يفتحه، وامسح الكود من الشاشة مرة ثانية.</p></div>").getBytes(UTF8); }

    /**
     * Copies exactly len bytes and returns false if the stream ends early or an error occurs. The
     * partial file is left for the caller to delete.
     */
    static boolean save(InputStream in, long len, File out) {
        byte[] b = new byte[32_768];
        try (FileOutputStream o = new FileOutputStream(out)) {
            while (len > 0) { int n = in.read(b, 0, (int) Math.min(b.length, len)); if (n < 0) return false; o.write(b, 0, n); len -= n; } return true;
        } catch (Exception e) { return false; }
    }
    /**
     * Stops at len bytes, at the end of the stream, on an error or at the time limit, whichever
     * comes first.
     */
    static void drain(InputStream in, long len) {
        byte[] b = new byte[16 * 1024]; long end = SystemClock.elapsedRealtime() + 10_000; // give up after ten seconds
        try { len = Math.min(len, 16 * 1024 * 1024); // discard at most 16 MB
            while (len > 0 && SystemClock.elapsedRealtime() < end) { int n = in.read(b, 0, (int) Math.min(b.length, len)); if (n < 0) return; len -= n; }
        } catch (Exception ignored) {}
    }
    /**
     * Returns -1 when the header is missing or not a number.
     */
    static long contentLength(String head) { try { return Long.parseLong(RemoteServer.header(head, "content-length")); } catch (Exception e) { return -1; } }
    /**
     * Returns "" for a missing or malformed value.
     */
    static String dec(String s) { try { return s == null ? "" : URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return ""; } }
    static JSONObject err(String s) { try { return new JSONObject().put("ok", false).put("error", s); } catch (Exception e) { return new JSONObject(); } }

    private static byte[] read(File f) throws Exception { try (InputStream in = new FileInputStream(f)) { return readAll(in); } }
    /**
     * The loop also stops when read returns 0.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n); return o.toByteArray();
    }
    private static byte[] asset(Context c, String name) throws Exception { try (InputStream in = c.getAssets().open(name)) { return readAll(in); } }
    static void json(OutputStream o, String status, JSONObject j) throws Exception { send(o, status, "application/json; charset=utf-8", j.toString().getBytes(UTF8)); }
    /**
     * Each response carries its Content-Length and Connection: close, so one response ends the
     * connection.
     */
    private static void send(OutputStream o, String status, String ct, byte[] b) throws Exception {
        o.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + ct + "\r\nContent-Length: " + b.length + "\r\n"
            + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        o.write(b); o.flush();
    }
}
