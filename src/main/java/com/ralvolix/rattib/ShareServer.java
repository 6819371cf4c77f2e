package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/** The LAN listener. Answers the handshake, version and APK requests and talk,
 *  and on `RATTIB-SHARE` gates the request, hands the socket to ShareActivity
 *  and starts it. One share at a time — a second share says "busy". */
final class ShareServer {

    static final int PORT = 8093;

    private final Context ctx;
    private final Semaphore slots = new Semaphore(6);   // concurrent LAN connections (share+talk)
    private volatile boolean running;
    private volatile ServerSocket server;

    private static final AtomicBoolean APK_SEND = new AtomicBoolean();  // one APK transfer at a time

    ShareServer(Context c) { ctx = c.getApplicationContext(); }

    void start() {
        running = true;
        new Thread(this::loop, "share-server").start();
    }

    void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) {}
    }

    private void loop() {
        while (running) {
            try {
                server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(PORT));
                // A stop() that came before the socket was made finds nothing to close: close it here.
                if (!running) server.close();
                while (running) {
                    final Socket s = server.accept();
                    // With all six slots taken, the new connection is closed at once instead of
                    // queued.
                    if (!slots.tryAcquire()) { try { s.close(); } catch (Exception ignored) {} continue; }
                    try {
                        // The permit is returned when handle() ends, even if it throws. A share
                        // returns right after handoff, so an open share does not hold a slot.
                        new Thread(() -> { try { handle(s); } finally { slots.release(); } },
                                "share-conn").start();
                    } catch (Throwable t) {   // e.g. OutOfMemoryError — must still close
                        slots.release();
                        try { s.close(); } catch (Exception ignored) {}
                    }
                }
            } catch (Throwable ignored) {
                // Any failure (port busy, or accept() throwing after stop() closed the socket)
                // lands here. While running, the server is rebuilt every 3 s. Once stopped, the
                // loop exits.
                try { if (server != null) server.close(); } catch (Exception ignored2) {}
                if (running) try { Thread.sleep(3000); } catch (InterruptedException e) {}
            }
        }
    }

    private void handle(Socket s) {
        boolean handedOff = false;
        try {
            s.setTcpNoDelay(true);
            // This 3 s per-read timeout and the 4 s line deadline bound how long a silent peer
            // holds a slot.
            s.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // One bounded, byte-capped line.
            String line = readLine(in, SystemClock.elapsedRealtime() + 4000);
            // A limit of 6 keeps everything after the fifth space in f[5], so that field may
            // contain spaces. A null line becomes "", which matches no command, and the socket is
            // closed.
            String[] f = (line == null ? "" : line.trim()).split(" ", 6);

            if ("RATTIB-HELLO".equals(f[0])) {
                out.write(("RATTIB 2 " + id(ctx) + " " + name(ctx) + "\n").getBytes(UTF8));
            } else if ("RATTIB-TALK".equals(f[0])) {
                talk(s, in, out, line);
            } else if ("RATTIB-VER".equals(f[0])) {
                Updater.answerVer(ctx, out);
            } else if ("RATTIB-PULL".equals(f[0])) {
                out.write("OK\n".getBytes(UTF8));
                Updater.pulled(ctx);
            } else if ("RATTIB-APK".equals(f[0])) {
                // One APK transfer at a time, and a watchdog that cuts a
                // stalled peer instead of holding the slot.
                if (!APK_SEND.compareAndSet(false, true)) return;
                // This caps the whole transfer at 120 s, however steadily data flows. The
                // interrupt on completion breaks the sleep before close() runs.
                Thread wd = new Thread(() -> {
                    try { Thread.sleep(120_000); s.close(); } catch (Exception ignored) {}
                }, "apk-dog");
                wd.setDaemon(true); wd.start();
                try { s.setSoTimeout(30_000); Updater.sendApk(ctx, out); }
                finally { APK_SEND.set(false); wd.interrupt(); }
            } else if ("RATTIB-CHECK".equals(f[0]) || (f.length >= 5 && "RATTIB-SHARE".equals(f[0]))) {
                // Both CHECK and SHARE pass the pin gate first.
                int rc = RemoteServer.pinCheck(ctx, s.getInetAddress().getHostAddress(), f.length > 2 ? f[2] : "");
                // Any nonzero code refuses. Only 2 is reported as "locked"; every other code is
                // reported as "pin".
                if (rc != 0) {
                    out.write((rc == 2 ? "NO locked\n" : "NO pin\n").getBytes(UTF8));
                    return;
                }
                if ("RATTIB-CHECK".equals(f[0])) { out.write("OK\n".getBytes(UTF8)); return; }
                int w, h;
                try { w = Integer.parseInt(f[3]); h = Integer.parseInt(f[4]); }
                catch (NumberFormatException e) { return; }
                String refuse = accept(ctx, w, h);
                if (refuse != null) { out.write(("NO " + refuse + "\n").getBytes(UTF8)); return; }

                ShareActivity.Session se =
                        new ShareActivity.Session(s, in, w, h, f.length > 5 ? f[5] : "");
                // offer() can still fail after accept() said not busy, because another share may
                // arrive between the two calls.
                if (!ShareActivity.offer(se)) { out.write("NO busy\n".getBytes(UTF8)); return; }
                out.write("OK a\n".getBytes(UTF8));
                // Flushed before the viewer starts, so the peer sees OK first.
                out.flush();
                s.setSoTimeout(20_000);
                open(ctx);
                // Set last, so a throw in any earlier step still closes the socket below.
                handedOff = true;
                return;   // socket now owned by Session
            }
        } catch (Throwable ignored) {
            // Throwable, not Exception: any error on this thread must still close the socket.
        } finally {
            if (!handedOff) try { s.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Phone-to-TV voice. After a one-word ack the phone streams length-prefixed
     * mono 16-bit PCM chunks at {@link Talk#RATE}, played through {@link Talk}.
     */
    private void talk(Socket s, DataInputStream in, OutputStream out, String hello) throws Exception {
        // A limit of 4 keeps a v2 "<member id> <name>" together in tf[3].
        String[] tf = hello.trim().split(" ", 4);
        int rc = RemoteServer.pinCheck(ctx, s.getInetAddress().getHostAddress(), tf.length > 2 ? tf[2] : "");
        if (rc != 0) {
            out.write((rc == 2 ? "NO locked\n" : "NO pin\n").getBytes(UTF8)); return;
        }
        // v2 hellos carry "<member id> <name>" in the last field; v1 only the name.
        String rest = tf.length > 3 ? tf[3] : "";
        String memberId;
        String name = "";
        if (tf.length > 1 && "2".equals(tf[1])) {
            String[] parts = rest.split(" ", 2);
            memberId = parts[0];
            if (parts.length > 1) name = parts[1];
        } else {
            name = rest;
            // A v1 hello carries no member id, so Members.can() and nameOf() get null.
            memberId = null;
        }
        if (!Members.can(ctx, memberId, "talk")) {
            out.write("NO perm\n".getBytes(UTF8)); return;
        }
        Talk t = Talk.start(ctx, Members.nameOf(ctx, memberId, name));
        if (t == null) { out.write("NO busy\n".getBytes(UTF8)); return; }
        try {
            out.write("OK\n".getBytes(UTF8));
            out.flush();
            s.setSoTimeout(3000);   // between chunks; the 120s cap below bounds the call itself
            byte[] buf = new byte[16384];
            long deadline = SystemClock.elapsedRealtime() + 120_000;
            while (SystemClock.elapsedRealtime() < deadline) {
                int n = in.readInt();
                // A zero, negative or over-16 KiB length ends the call. End of stream or a 3 s gap
                // also ends it, because readInt() throws.
                if (n <= 0 || n > buf.length) break;
                in.readFully(buf, 0, n);
                t.write(buf, 0, n);
            }
        } finally {
            // Called on every exit so the single talk slot is freed.
            t.end();
        }
    }

    /** Why this device would refuse, or null if it would accept. */
    static String accept(Context ctx, int w, int h) {
        // Checked in this order, so a screen that is off reports "off" even when it is also locked
        // or busy.
        if (!((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isInteractive()) return "off";
        if (Lock.isOn(ctx)) return "lock";
        if (!ShareActivity.sizeOk(w, h)) return "size";
        if (ShareActivity.busy()) return "busy";
        return null;
    }

    /** Put the share viewer up. */
    static void open(Context ctx) {
        SleepService.touched();
        ctx.startActivity(new Intent(ctx, ShareActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    static String id(Context ctx) {
        try {
            // Short, domain-separated hash of the raw device id.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(
                    ("rattib-lan:" + Cloud.rawDevice(ctx)).getBytes("UTF-8"));
            // The first 4 digest bytes give 8 lowercase hex digits. Any failure returns the fixed
            // fallback.
            return String.format(Locale.US, "%02x%02x%02x%02x",
                    h[0] & 0xff, h[1] & 0xff, h[2] & 0xff, h[3] & 0xff);
        } catch (Exception e) { return "00000000"; }
    }

    static String ip(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
            // This returns the first IPv4 address of the active network. No network, no IPv4
            // address, or an error gives "".
            if (lp != null) for (LinkAddress la : lp.getLinkAddresses())
                if (la.getAddress() instanceof Inet4Address) return la.getAddress().getHostAddress();
        } catch (Exception ignored) {}
        return "";
    }

    /** The device's user-set name, or the model when none is set. */
    static String name(Context ctx) {
        String n = Settings.Global.getString(ctx.getContentResolver(), "device_name");
        return n == null || n.trim().isEmpty() ? Build.MODEL : n.trim();
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One deadline-bounded, byte-capped line (\n or EOF). */
    private static String readLine(DataInputStream in, long deadline) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c, n = 0;
        // Bytes accumulate and decode as UTF-8 at the end.
        while ((c = in.read()) >= 0 && c != '\n' && n < 300) {
            if (SystemClock.elapsedRealtime() > deadline) return null;
            sb.append((char) c);
            n++;
        }
        // Each byte was stored as one char in 0–255, and ISO-8859-1 turns it back into the same
        // byte before UTF-8 decoding. Example: "é" arrives as C3 A9, becomes U+00C3 U+00A9, then
        // bytes C3 A9 again, then "é".
        return new String(sb.toString().getBytes("ISO-8859-1"), UTF8);
    }
}
