/*
 * Runs a small HTTP server on port 8090 on its own thread and hands each accepted connection to a
 * separate thread, with at most 16 at once. The request head is read first, and its path picks the
 * route. API and guest paths pass the raw streams on to other handlers. A WebSocket upgrade
 * carries remote-control commands once the origin, PIN, member and activation checks pass. Other
 * paths get bundled assets or a redirect. The PIN and token are created on first use and kept in
 * the "remote" preferences, while pinCheck keeps static failure counters shared by all connections
 * under one lock.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * سيرفر الريموت على المنفذ 8090:
 *  - صفحة "/"  → صفحة الريموت وملفاتها.
 *  - "/ws" → قناة الضغطات (WebSocket)، بكلمة السر.
 *  - "/api/" و"/g" تنحوّل لمعالجاتها، و"/pc" يتحوّل للمنفذ 8094.
 * أي شي ثاني → 404.
 */
final class RemoteServer {

    static final int PORT = 8090;

    private final Context ctx;
    private final Mouse mouse;
    /**
     * Volatile because stop() closes it from another thread; the close makes a blocked accept() in
     * loop() throw.
     */
    private volatile ServerSocket server;
    private volatile boolean running;
    /** The server last started, so Hub can ask it about keys(). */
    static volatile RemoteServer live;

    RemoteServer(Context ctx, Mouse mouse) { this.ctx = ctx; this.mouse = mouse; }

    /** كلمة سر الريموت القصيرة — تتقرأ بصوت. تتثبت مرة وحدة. */
    static String pin(Context c) {
        SharedPreferences p = c.getSharedPreferences("remote", Context.MODE_PRIVATE);
        String pin = p.getString("pin", null);
        if (pin == null) {
            // Four zero-padded digits, so a draw of 42 is stored as "0042". The value stays until
            // pinCheck removes it after repeated lockouts, and the next call then makes a new one.
            pin = String.format(Locale.ENGLISH, "%04d", new SecureRandom().nextInt(10000));
            p.edit().putString("pin", pin).apply();
        }
        return pin;
    }

    /** رمز الريموت الطويل — يتولّد مرة وحدة ويتخزّن. */
    static String token(Context c) {
        SharedPreferences p = c.getSharedPreferences("remote", Context.MODE_PRIVATE);
        String t = p.getString("token", null);
        if (t == null) {
            SecureRandom r = new SecureRandom();
            // The alphabet leaves out i, l, o, 0 and 1, and 20 draws give the exact length that
            // isToken checks for.
            String ab = "abcdefghjkmnpqrstuvwxyz23456789";
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 20; i++) b.append(ab.charAt(r.nextInt(ab.length())));
            t = b.toString();
            p.edit().putString("token", t).apply();
        }
        return t;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    static boolean isToken(Context c, String k) {
        // The length test runs first, and MessageDigest.isEqual then compares the bytes without
        // stopping at the first difference.
        return k != null && k.length() == 20 && MessageDigest.isEqual(token(c).getBytes(UTF8), k.getBytes(UTF8));
    }

    static boolean pinOk(Context c, String ip, String k) { return pinCheck(c, ip, k) == 0; }

    /**
     * One entry per client IP: index 0 counts failures, 1 holds the block-until time and 3 the key
     * of the last wrong entry.
     */
    private static final Map<String, long[]> FAILS = new HashMap<>();
    private static final long[] ALL = new long[3];    // start, count, until
    /**
     * Day start and the number of hourly lockouts in that day.
     */
    private static final long[] LOCKS = new long[2];
    /**
     * Hour start and the number of failures in that hour.
     */
    private static final long[] HOUR = new long[2];
    /**
     * Only these commands may auto-repeat while a button is held.
     */
    private static final Set<String> HOLDABLE = new HashSet<>(Arrays.asList(
            "vol+", "vol-", "up", "down", "left", "right"));

    /** يرجع: 0 = مسموح، 1 = رمز غلط (رح يدق)، 2 = مقفول أو مبلوك. */
    static int pinCheck(Context c, String ip, String given) {
        // The pages send the PIN URL-encoded, so Arabic digits arrive as %D9%A1… until decoded.
        given = Lock.digits(Guests.dec(given));
        // Example: five different wrong PINs from one IP block that IP for a minute. Thirty
        // failures from anywhere within a minute block everyone for a minute. Thirty within an
        // hour block everyone for an hour, and the third such hourly block in a day replaces the
        // PIN.
        final int MAX_IP = 5, MAX_ALL = 30, MAX_HOUR = 30, MAX_DAY = 3;
        final long WINDOW = 60_000, HOUR_MS = 3_600_000, DAY = 86_400_000;
        long now = SystemClock.elapsedRealtime();
        synchronized (FAILS) {
            // The token is checked before the block test, so it still works during a lockout.
            if (isToken(c, given)) { FAILS.remove(ip); return 0; }
            long[] a = FAILS.get(ip);
            // Returns 2 while this IP is blocked or a global block is active.
            if ((a != null && now < a[1]) || now < ALL[2]) return 2;
            if (given != null && pin(c).equals(given)) {
                FAILS.remove(ip);
                return 0;
            } else {
                if (a == null) {
                    // Keeps the map bounded by dropping every entry once it passes 256 IPs.
                    if (FAILS.size() > 256) FAILS.clear();
                    FAILS.put(ip, a = new long[4]);
                }
                // Null maps to 0 and any other value to its hash plus one, so repeating the
                // previous wrong entry returns 1 without being counted again.
                long g = given == null ? 0 : given.hashCode() + 1L;
                if (g == a[3]) return 1;
                a[3] = g;
                // The fifth counted failure resets this IP's counter and blocks it until a[1].
                if (++a[0] >= MAX_IP) {
                    a[0] = 0;
                    a[1] = now + WINDOW;
                }
                // Global failures are counted in fixed one-minute windows that restart once a
                // window has passed.
                if (now - ALL[0] > WINDOW) {
                    ALL[0] = now;
                    ALL[1] = 0;
                }
                if (++ALL[1] >= MAX_ALL) {
                    ALL[1] = 0;
                    ALL[2] = now + WINDOW;
                }
                if (now - HOUR[0] > HOUR_MS) {
                    HOUR[0] = now;
                    HOUR[1] = 0;
                }
                // The hourly limit sets the global block an hour ahead, overriding any one-minute
                // block.
                if (++HOUR[1] >= MAX_HOUR) {
                    HOUR[1] = 0;
                    ALL[2] = now + HOUR_MS;
                    if (now - LOCKS[0] > DAY) {
                        LOCKS[0] = now;
                        LOCKS[1] = 0;
                    }
                    // On the third hourly lockout within a day, the stored PIN is deleted so pin()
                    // generates a new one, and the owner is notified.
                    if (++LOCKS[1] >= MAX_DAY) {
                        LOCKS[1] = 0;
                        c.getSharedPreferences("remote", Context.MODE_PRIVATE)
                                .edit().remove("pin").apply();
                        Overlay.notice(c, "تغيّر رمز الريموت",
                                "أحد في الشبكة جرّب رموز غلط كثير. الرمز الجديد في «شارك شاشتك»");
                    }
                    return 1;
                }
                return 1;
            }
        }
    }

    void start() {
        running = true;
        live = this;
        // Publishing live before the thread runs lets keys() be asked even while the socket is
        // still binding.
        new Thread(new Runnable() { public void run() { loop(); } }, "remote-server").start();
    }

    void stop() {
        running = false;
        // Closing the socket wakes accept() with an exception, and loop() then sees running is
        // false.
        try { if (server != null) server.close(); } catch (Exception ignored) {}
    }

    private void loop() {
        while (running) {
            try {
                // A fresh socket is made on each outer pass, so a failed bind or accept error is
                // retried after a 3-second pause.
                server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(PORT));
                // A stop() that came before the socket was made finds nothing to close: close it here.
                if (!running) server.close();
                while (running) {
                    final Socket client = server.accept();
                    // With all 16 slots taken, the extra connection is closed at once instead of
                    // queued.
                    if (!slots.tryAcquire()) {
                        try { client.close(); } catch (Exception ignored) {}
                        continue;
                    }
                    try {
                        new Thread(new Runnable() {
                            public void run() {
                                try { handle(client); } finally { slots.release(); }
                            }
                        }, "remote-conn").start();
                    } catch (Throwable t) {
                        // If the thread cannot be created, the slot must be given back or capacity
                        // would shrink for good.
                        slots.release();
                        try { client.close(); } catch (Exception ignored) {}
                    }
                }
            } catch (Throwable t) {
                try { if (server != null) server.close(); } catch (Exception ignored) {}
                if (running) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {}
                }
            }
        }
    }

    private final Semaphore slots = new Semaphore(16);

    /**
     * Any exception silently ends the connection, and the finally block always closes the socket.
     */
    private void handle(Socket s) {
        try {
            s.setTcpNoDelay(true);
            // Five seconds covers reading the head; each route raises the timeout to suit its
            // traffic.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            // The deadline is checked per byte, while the socket timeout covers a client that
            // sends nothing.
            String head = readHead(in, SystemClock.elapsedRealtime() + 5000);
            if (head == null) { s.close(); return; }

            // The path keeps its query, e.g. "GET /ws?k=1234&m=x HTTP/1.1" gives method GET and
            // path "/ws?k=1234&m=x".
            String[] first = head.split("\r\n", 2)[0].split(" ");
            String method = first[0];
            String path = first.length > 1 ? first[1] : "/";
            String ip = s.getInetAddress().getHostAddress();

            String key = header(head, "sec-websocket-key");
            if (path.startsWith("/api/")) {
                s.setSoTimeout(30000);
                // The API handler gets the head and the still-open streams so it can read a
                // request body itself.
                Hub.handle(ctx, ip, method, path, head, in, out);
            } else if (path.startsWith("/ws") && key != null) {
                // Checks run in order: origin, PIN, remote permission, activation. Each failure
                // sends a short body and closes. A missing Origin header passes, and a failed PIN
                // here counts toward pinCheck's limits for this IP.
                String origin = header(head, "origin");
                if (origin != null && !Hub.lanOrigin(origin)) {
                    send(out, "403 Forbidden", "text/plain", "origin".getBytes(UTF8));
                    s.close();
                    return;
                } else if (!pinOk(ctx, ip, query(path, "k"))) {
                    send(out, "403 Forbidden", "text/plain", "bad pin".getBytes(UTF8));
                    s.close();
                    return;
                } else if (!Members.can(ctx, query(path, "m"), "remote")) {
                    send(out, "401 Unauthorized", "text/plain", "perm".getBytes(UTF8));
                    s.close();
                    return;
                } else if (Cloud.locked(ctx)) {
                    send(out, "402 Payment Required", "text/plain", "activate".getBytes(UTF8));
                    s.close();
                    return;
                } else {
                    // A 90-second timeout means a silent client is dropped once a read waits that
                    // long.
                    s.setSoTimeout(90000);
                    // The Accept value is the Base64 SHA-1 of the client key joined to the fixed
                    // string the WebSocket handshake requires.
                    String accept = Base64.encodeToString(
                            MessageDigest.getInstance("SHA-1").digest(
                                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF8)),
                            Base64.NO_WRAP);
                    out.write(("HTTP/1.1 101 Switching Protocols\r\n"
                            + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF8));
                    out.flush();
                    // The raw k and m values are passed so frames can recheck them later.
                    frames(in, out, query(path, "k"), query(path, "m"));
                }
            } else if (path.equals("/g") || path.startsWith("/g?") || path.startsWith("/g/up?")) {
                s.setSoTimeout(30000);
                Guests.handle(ctx, ip, method, path, head, in, out);
            } else if (path.equals("/pc") || path.startsWith("/pc?")) {
                String host = header(head, "host");
                if (host != null) host = host.replaceFirst(":\\d+$", "");
                else host = "";
                // Only a dotted IPv4 form is kept; a host name falls back to ShareServer.ip.
                if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) host = ShareServer.ip(ctx);
                // Redirects to HTTPS on port 8094 of the same address.
                out.write(("HTTP/1.1 302 Found\r\nLocation: https://" + host + ":8094/"
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(UTF8));
                out.flush();
            } else if (path.equals("/") || path.startsWith("/?")) {
                send(out, "200 OK", "text/html; charset=utf-8", remotePage());
            } else if (path.equals("/icon.png")) {
                send(out, "200 OK", "image/png", asset("touch-icon.png"));
            } else if (path.matches("/i18n/(en|ur|hi|fil|id|bn|ml|fa|tr|i18n)\\.js")
                    && (path.equals("/i18n/i18n.js") || I18n.ready(ctx).contains(path.substring(6, path.length() - 3)))) {
                // substring(6, length - 3) takes "en" from "/i18n/en.js". Besides i18n.js, only
                // languages that I18n.ready lists are served.
                send(out, "200 OK", "text/javascript; charset=utf-8", asset(path.substring(1)));
            } else if (path.matches("/bg/rattib/[a-z]+-phone\\.jpg")) {
                send(out, "200 OK", "image/jpeg", asset(path.substring(1)));
            } else if (path.split("\\?")[0].matches("/fonts/[A-Za-z0-9_-]+\\.(ttf|otf|woff2?)")) {
                // The query is removed before the asset lookup, and every font type is sent as
                // font/ttf.
                send(out, "200 OK", "font/ttf", asset(path.substring(1).split("\\?")[0]));
            } else {
                send(out, "404 Not Found", "text/plain", "not found".getBytes(UTF8));
            }
        } catch (Throwable ignored) {
        } finally {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * True only when the server was built with a Mouse.
     */
    boolean keys() { return mouse != null; }

    /** الكلمة لسه صحيحة والعضو لسه عنده صلاحية ريموت؟ تنفحص كل ثلاث ثواني تقريباً. */
    private boolean stillAllowed(String pinGiven, String member) {
        // Same decoding as pinCheck, but nothing is counted, so a changed PIN ends open sessions
        // at their next check.
        pinGiven = Lock.digits(Guests.dec(pinGiven));
        boolean pinOk = isToken(ctx, pinGiven) || (pinGiven != null && pin(ctx).equals(pinGiven));
        return pinOk && Members.can(ctx, member, "remote") && !Cloud.locked(ctx);
    }

    /** قراءة إطارات WebSocket وتنفيذها. ينتهي لما تسكر القناة أو تنسحب الصلاحية. */
    private void frames(InputStream in, OutputStream out, String pinGiven,
                        String member) throws Exception {
        long lastCheck = SystemClock.elapsedRealtime();
        // Admin status is read once here and refreshed with each permission recheck.
        boolean owner = Members.isAdmin(ctx, member);
        final Hold hold = new Hold();
        try {
            while (running) {
                // The first byte holds the opcode and the second the mask bit and 7-bit length.
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                int opcode = b0 & 0x0F;
                long len = b1 & 0x7F;
                // A length of 126 means a 16-bit length follows, and 127 means a 64-bit length.
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
                }
                // A payload over 64 KiB ends the session, as does a control frame over 125 bytes.
                if (len > 65536) break;
                if ((opcode & 8) != 0 && len > 125) break;
                boolean masked = (b1 & 0x80) != 0;
                // Client frames must be masked, and an unmasked one ends the session.
                if (!masked) break;

                byte[] mask = new byte[4];
                readFully(in, mask);
                byte[] data = new byte[(int) len];
                readFully(in, data);
                // Byte i is XORed with mask[i % 4], so byte 5 uses mask[1].
                if (masked)
                    for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];

                // A close frame ends the loop without sending a reply.
                if (opcode == 8) break;
                // A ping is answered with a pong that echoes the payload. One length byte is
                // enough because control frames are at most 125 bytes.
                if (opcode == 9) {
                    out.write(0x8A);
                    out.write(data.length);
                    out.write(data);
                    out.flush();
                    continue;
                }
                long nowT = SystemClock.elapsedRealtime();
                // Permission is rechecked only when a frame arrives and at least 3 seconds have
                // passed since the last check.
                if (nowT - lastCheck > 3000) {
                    if (!stillAllowed(pinGiven, member)) break;
                    owner = Members.isAdmin(ctx, member);
                    lastCheck = nowT;
                }
                // Only text frames carry commands, and any other opcode is skipped after the
                // check.
                if (opcode != 1) continue;
                // الإطار الواحد ممكن يحمل أكثر من أمر، كل أمر بسطر.
                for (String cmd : new String(data, UTF8).split("\n")) {
                    if (cmd.isEmpty()) continue;
                    if ("ping".equals(cmd)) continue;
                    // A beat keeps a held button repeating, and rel releases it.
                    if ("beat".equals(cmd)) { hold.beat(); continue; }
                    if ("rel".equals(cmd)) { hold.stop(); continue; }
                    if (cmd.startsWith("hold ")) {
                        String c = cmd.substring(5).trim();
                        // While the lock is on, only volume commands may repeat.
                        if (HOLDABLE.contains(c) && mouse != null
                                && (!Lock.isOn(ctx) || c.startsWith("vol")))
                            hold.start(c, owner, mouse, ctx);
                        continue;
                    }
                    // While the lock is on, only vol+, vol- and mute get through.
                    if (Lock.isOn(ctx)
                            && !(cmd.equals("vol+") || cmd.equals("vol-") || cmd.equals("mute")))
                        continue;
                    if (mouse != null) {
                        mouse.command(cmd, owner);
                    }
                }
            }
        } finally {
            // Stops any repeat thread however the session ends, including on an exception.
            hold.stop();
        }
    }

    /** يكرر الأمر وهو الزر ممسوك، لحد ما يوقف النبض أو ينفلت الزر. */
    private static final class Hold {
        /**
         * Volatile because the connection thread writes these fields and the repeat thread reads
         * them.
         */
        private volatile String cmd;
        private volatile long beat;
        private Thread t;

        synchronized void start(final String c, final boolean admin, final Mouse mouse, final Context context) {
            // Stopping first keeps at most one repeat thread per session.
            stop();
            cmd = c;
            beat = SystemClock.elapsedRealtime();
            t = new Thread(new Runnable() {
                public void run() {
                    long t0 = SystemClock.elapsedRealtime();
                    mouse.command(c, admin);
                    try {
                        Thread.sleep(300);
                        // Example: a held "up" with steady beats fires at once, then after 300 ms,
                        // then every 120 ms until 1.3 s, then every 60 ms, for at most 60 sends.
                        // vol+ stops after 15 sends, spaced 160 ms apart.
                        int max = "vol+".equals(c) ? 15 : 60;
                        for (int n = 1; c.equals(cmd)
                                && SystemClock.elapsedRealtime() - beat < 400
                                && n < max
                                && (c.startsWith("vol") || !Lock.isOn(context)); n++) {
                            mouse.command(c, admin);
                            Thread.sleep(c.startsWith("vol") ? 160
                                    : SystemClock.elapsedRealtime() - t0 < 1300 ? 120 : 60);
                        }
                    } catch (InterruptedException ignored) {}
                }
            }, "remote-hold");
            t.start();
        }

        /**
         * The repeat loop quits if no beat arrives for 400 ms.
         */
        void beat() { beat = SystemClock.elapsedRealtime(); }

        synchronized void stop() {
            // Clearing cmd ends the loop even when the interrupt lands outside sleep.
            cmd = null;
            if (t != null) t.interrupt();
            t = null;
        }
    }

    /**
     * The head ends at four CR or LF bytes in a row, i.e. the blank line. Returns null on end of
     * stream, a passed deadline, or more than 16 KiB.
     */
    private static String readHead(InputStream in, long deadline) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last = 0;
        while (true) {
            int c = in.read();
            if (c < 0) return null;
            if (SystemClock.elapsedRealtime() > deadline) return null;
            b.write(c);
            if (c == '\r' || c == '\n') last++; else last = 0;
            if (last == 4) return b.toString("UTF-8");
            if (b.size() > 16384) return null;
        }
    }

    /**
     * Returns the first line whose name matches ignoring case, with the value trimmed, or null if
     * no line matches.
     */
    static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name))
                return line.substring(i + 1).trim();
        }
        return null;
    }

    /** يسحب قيمة معينة من رابط الطلب لو في. */
    static String query(String path, String name) {
        // The value is returned raw, without URL decoding. A name with no "=" gives "" and the
        // first match wins.
        int q = path.indexOf('?');
        if (q < 0) return null;
        for (String pair : path.substring(q + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? kv[1] : "";
        }
        return null;
    }

    /** صفحة الريموت مع بصمة البيت من الكلاود. */
    private byte[] remotePage() throws Exception {
        String h = new String(asset("remote.html"), UTF8);
        // If the marker is missing from the page, it is served unchanged.
        h = h.replace("var HFP = \"\";   /*rattib:hfp*/",
                "var HFP = \"" + Cloud.homeFp(ctx) + "\";");
        return h.getBytes(UTF8);
    }

    private byte[] asset(String name) throws Exception {
        // The whole asset is read into memory; a missing one throws, and handle then just closes
        // the connection.
        InputStream in = ctx.getAssets().open(name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }

    /**
     * Every reply closes the connection and asks clients not to cache it.
     */
    private static void send(OutputStream out, String status, String ctype, byte[] body) throws Exception {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + ctype
                + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        out.write(body);
        out.flush();
    }

    /**
     * read may return fewer bytes than asked, so it loops, and a stream ending mid-read throws
     * EOFException.
     */
    static void readFully(InputStream in, byte[] b) throws Exception {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
    }
}
