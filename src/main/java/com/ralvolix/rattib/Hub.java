/*
 * Serves the phone's /api/ HTTP routes, one request per call. handle reads the path, the k and m
 * query values and the body length, then checks gates in a fixed order: a LAN origin, the PIN or
 * token, a known route, the member's right from perm, and a lock rule for shares. Any refusal
 * drains the body and answers with an error status. A request that passes marks the member seen,
 * reads a JSON body unless the route takes a raw file, and switches on the path. Most branches set
 * bad or add to ok and share one reply at the end; join, me and look reply and return early.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

/** واجهة الجوال (/api/): الأعضاء والقفل والملاحظات والاتصال والسحب والمجلس والتحديث. */
final class Hub {

    /**
     * Holds only static members and is never instantiated.
     */
    private Hub() {}

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** http(s) origin with a private IPv4 host. */
    static boolean lanOrigin(String origin) {
        // The same pattern as WebShare's CSWSH guard.
        return origin != null && origin.matches(
                "https?://(10\\.\\d+|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d+\\.\\d+(\\.\\d+)?(:\\d+)?");
    }

    // The right each route needs: "" only the PIN, "admin" the house admin, else a Members.PERMS name.
    private static String perm(String p) {
        // A null result makes handle answer 404 after the PIN check. A route added here but not to
        // handle's switch would get 200 with only ok:true.
        switch (p) {
            case "/api/join": case "/api/me": case "/api/look": return "";
            case "/api/members": case "/api/update": return "admin";
            case "/api/lock": case "/api/unlock": return "lock";
            case "/api/notes": return "notes";
            case "/api/call": case "/api/callEnd": return "call";
            case "/api/voice": return "talk";
            case "/api/throw/photo": case "/api/throw/video": case "/api/throw/link": case "/api/album": return "throw";
            case "/api/setLook": case "/api/majlis": case "/api/majlis/guest": case "/api/majlis/code": case "/api/say": return "remote";
            default: return null;
        }
    }

    static void handle(Context c, String ip, String method, String path, String head, InputStream in, OutputStream out) throws Exception {
        // p drops the query, so "/api/me?k=1" becomes "/api/me". k carries the PIN or token and m
        // the member id.
        String p = path.split("\\?")[0], k = RemoteServer.query(path, "k"), m = Guests.dec(RemoteServer.query(path, "m"));
        long len = Guests.contentLength(head);
        String origin = RemoteServer.header(head, "origin"), need = perm(p);
        // The same gates as /ws, in the same order: origin, PIN or token, then the member's right.
        String why = origin != null && !lanOrigin(origin) ? "origin" : null;
        // pinCheck runs only after the origin passes. Here 0 means accepted, 2 maps to "wait"
        // (429) and any other value maps to "bad pin".
        int pin = why == null ? RemoteServer.pinCheck(c, ip, k) : 0;
        if (why == null && pin != 0) why = pin == 2 ? "wait" : "bad pin";
        if (why == null && need == null) why = "not found";
        // need can't be null here because of the line above. An empty right needs only the PIN,
        // "admin" asks Members.isAdmin, and any other name asks Members.can.
        if (why == null && !(need.isEmpty() || ("admin".equals(need) ? Members.isAdmin(c, m) : Members.can(c, m, need)))) why = "perm";
        // Shares to the screen stay out while the screen is locked, as the key channel does.
        if (why == null && Lock.isOn(c) && (p.startsWith("/api/throw/") || p.equals("/api/album") || p.equals("/api/say"))) why = "locked";
        if (why != null) {
            // The unread body is consumed before the error reply is written.
            Guests.drain(in, len);
            // The only reason left for 423 is "locked".
            Guests.json(out, why.equals("origin") || why.equals("bad pin") ? "403 Forbidden" : why.equals("wait") ? "429 Too Many"
                    : why.equals("not found") ? "404 Not Found" : why.equals("perm") ? "401 Unauthorized" : "423 Locked", Guests.err(why));
            return;
        }
        Members.seen(c, m);
        // name labels notes, voice clips, photos and videos with their sender.
        String name = Members.nameOf(c, m, Guests.dec(RemoteServer.query(path, "n")));
        boolean post = "POST".equals(method);
        // Files come as the raw body; every other POST carries a JSON object.
        boolean file = p.startsWith("/api/throw/p") || p.startsWith("/api/throw/v") || p.equals("/api/voice")
                || p.equals("/api/album") || p.equals("/api/update");
        // A GET or a file route gets an empty object, so the optX calls below return their
        // defaults.
        JSONObject req = post && !file ? json(in, len) : new JSONObject();
        if (req == null) { Guests.json(out, "400 Bad Request", Guests.err("bad json")); return; }
        // A file route needs a POST with a positive length. A GET or an empty body gets 400.
        if (file && (!post || len <= 0)) { Guests.drain(in, len); Guests.json(out, "400 Bad Request", Guests.err("ما وصل الملف")); return; }
        JSONObject ok = new JSONObject().put("ok", true);
        String bad = null;
        switch (p) {
            case "/api/join": {
                JSONObject r = Members.save(c, req.optString("id"), req.optString("secret", null), req.optString("name"), req.optString("phone"));
                // The reply is Members.save's own object, with ok set to false when it holds an
                // "error" key.
                Guests.json(out, r.has("error") ? "400 Bad Request" : "200 OK", r.put("ok", !r.has("error")));
                return;
            }
            case "/api/me": {
                RemoteServer s = RemoteServer.live;
                // keys is false when no RemoteServer is live.
                Guests.json(out, "200 OK", Members.me(c, m).put("ok", true).put("keys", s != null && s.keys())
                        .put("lock", Lock.isOn(c)).put("name", name));
                return;
            }
            case "/api/members":
                if (post) bad = Members.set(c, req.optString("id"), req.optBoolean("admin"), req.optJSONArray("perms"));
                else ok.put("list", Members.list(c)).put("guest", Members.guest(c));
                break;
            // min is in minutes: 30 gives 1,800,000 ms, and a missing min gives 0.
            case "/api/lock": bad = Lock.lock(c, req.optString("code"), req.optLong("min") * 60_000L); break;
            case "/api/unlock": bad = Lock.unlock(c, req.optString("code"), false); break;
            case "/api/notes":
                // The list is added to ok either way, but a failed change replies with err(bad)
                // alone.
                if (post) bad = Notes.change(c, req.put("by", name));
                ok.put("notes", Notes.list(c));
                break;
            case "/api/call": Overlay.call(c, Members.nameOf(c, m, req.optString("name")), null); break;
            case "/api/callEnd": Overlay.callEnd(); break;
            case "/api/voice": {
                File dir = new File(c.getCacheDir(), "voice"); dir.mkdirs();
                File f = Throw.fresh(dir, "v_", ".m4a");
                // 20L << 20 is a 20 MB cap. On a failed save or play, the clip file is deleted
                // below.
                if (len > 20L << 20 || !Guests.save(in, len, f)) bad = "ما وصل التسجيل";
                else if (!Voice.play(c, f, name)) bad = "الشاشة مشغولة برسالة ثانية";
                if (bad != null) f.delete();
                break;
            }
            case "/api/throw/photo": {
                File f;
                // A photo the phone already fitted to the screen is kept as sent; a bigger one is fitted here.
                if (len <= 2L << 20) {
                    byte[] b = new byte[(int) len];
                    // Its bounds first: bytes that are no picture are not kept.
                    BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                    // The bounds-only decode sets outWidth > 0 only for a readable image header.
                    // Anything else leaves f null and gives the error below.
                    try { RemoteServer.readFully(in, b); BitmapFactory.decodeByteArray(b, 0, b.length, o); f = o.outWidth > 0 ? Throw.savePhoto(c, b) : null; } catch (Exception e) { f = null; }
                } else {
                    f = Throw.newPhoto(c);
                    // The thread id in the name keeps uploads running at the same time on
                    // different threads apart.
                    File raw = new File(c.getCacheDir(), "throw" + Thread.currentThread().getId() + ".part");
                    // Up to 30 MB is saved raw, then Album.toScreen writes the fitted copy into f.
                    // Any failure removes f.
                    if (len > 30L << 20 || !Guests.save(in, len, raw) || !Album.toScreen(raw, f)) { f.delete(); f = null; }
                    raw.delete();
                    Throw.trim(c);
                }
                if (f == null) bad = "ما قدرنا نفتح الصورة";
                else { Throw.show(c, "photo", f.getPath(), name); ok.put("count", Throw.photos(c).length); }
                break;
            }
            case "/api/throw/video": {
                // One video at a time: a new one replaces the last.
                Throw.clearVideos(c);
                File f = Throw.fresh(Throw.dir(c), "v_", ".mp4");
                // A send that broke off is a negative tick: the TV's progress card says so and closes.
                if (len > 4L << 30 || !video(c, in, len, f, name)) { f.delete(); Throw.progress(c, name, -1, len); bad = "ما وصل الفيديو كامل"; }
                else Throw.show(c, "video", f.getPath(), name);
                break;
            }
            case "/api/throw/link": {
                String how = Links.open(c, req.optString("url"));
                // Links.open reports failure as "no:" plus the reason. Anything else is the way
                // the link was opened and goes back to the phone.
                if (how.startsWith("no:")) bad = how.substring(3); else ok.put("how", how);
                break;
            }
            case "/api/album": {
                File raw = new File(c.getCacheDir(), "album" + Thread.currentThread().getId() + ".part"), f;
                try {
                    // break inside try still runs finally, so the raw part is deleted on every
                    // path through this block.
                    if (len > 30L << 20 || !Guests.save(in, len, raw)) { bad = "ما وصلت الصورة كاملة"; break; }
                    // The lock stops two uploads from picking the same name. The id starts at the
                    // current millis and goes up until "a<id>.jpg" is free.
                    synchronized (Hub.class) {
                        long id = System.currentTimeMillis();
                        while ((f = new File(Album.dir(c), "a" + id + ".jpg")).exists()) id++;
                        if (!Album.toScreen(raw, f)) { f.delete(); bad = "ما قدرنا نفتح الصورة"; }
                    }
                } finally { raw.delete(); }
                ok.put("album", Album.count(c));
                break;
            }
            case "/api/look":
                Guests.json(out, "200 OK", Brand.look(c).put("ok", true));
                return;
            case "/api/setLook": bad = Brand.setLook(c, req); if (bad == null) ok.put("look", Brand.look(c)); break;
            case "/api/majlis":
                if (post) Majlis.save(c, req);
                ok.put("cfg", Majlis.cfg(c)).put("running", Majlis.running()).put("guests", Guests.state(c)).put("url", Guests.url(c));
                break;
            case "/api/majlis/guest": Guests.setOk(c, req.optString("f"), req.optBoolean("ok")); ok.put("guests", Guests.state(c)); break;
            case "/api/majlis/code": Guests.rotate(c); ok.put("url", Guests.url(c)); break;
            case "/api/update": {
                File f = new File(c.getFilesDir(), "phone.apk");
                if (len > 300L << 20 || !Guests.save(in, len, f)) { f.delete(); bad = "ما وصل الملف كامل"; }
                else bad = "1".equals(RemoteServer.query(path, "install")) ? Updater.installFromPhone(c, f) : Updater.queueFromPhone(c, f);
                break;
            }
            case "/api/say": {
                String t = req.optString("text").trim();
                if (t.isEmpty()) { bad = "قل شي"; break; }
                // NEW_TASK lets a non-Activity context start the activity. SINGLE_TOP hands the
                // text to an instance already on top.
                c.startActivity(new Intent(c, VoiceActivity.class).putExtra("heard", t)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            }
        }
        // Every break in the switch ends here: 200 with ok when bad is null, else 400 with the
        // error.
        Guests.json(out, bad == null ? "200 OK" : "400 Bad Request", bad == null ? ok : Guests.err(bad));
    }

    /** A JSON body of at most 64 KB; an empty body is {}, a bad one null. */
    private static JSONObject json(InputStream in, long len) {
        try {
            if (len <= 0) return new JSONObject();
            // An oversized body is drained before null is returned, and the caller then answers
            // "bad json". The (int) cast below is in range because len is at most 65536.
            if (len > 65536) { Guests.drain(in, len); return null; }
            byte[] b = new byte[(int) len];
            RemoteServer.readFully(in, b);
            return new JSONObject(new String(b, UTF8));
        } catch (Exception e) { return null; }
    }

    /** Saves the video with a progress card on the screen: a tick at the start and about every half second. */
    private static boolean video(Context c, InputStream in, long len, File f, String name) {
        // The first tick, at 0 bytes, opens the progress card before any data arrives.
        Throw.progress(c, name, 0, len);
        byte[] b = new byte[65536];
        long got = 0, tick = System.currentTimeMillis();
        try (FileOutputStream o = new FileOutputStream(f)) {
            while (got < len) {
                // Reads never ask for more than the bytes still due, so the loop stops exactly at
                // the end of the body.
                int n = in.read(b, 0, (int) Math.min(b.length, len - got));
                // A stream that ends early returns false. The caller then deletes the file and
                // sends the -1 tick.
                if (n < 0) return false;
                o.write(b, 0, n);
                got += n;
                // Ticks come at most about every 500 ms, plus one when got reaches len, so the
                // last tick always shows the full size.
                if (System.currentTimeMillis() - tick > 500 || got == len) { tick = System.currentTimeMillis(); Throw.progress(c, name, got, len); }
            }
            return true;
        } catch (Exception e) { return false; }
    }
}
