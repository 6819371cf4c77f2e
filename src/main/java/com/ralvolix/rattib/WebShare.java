/*
 * Runs a small HTTPS server on port 8094 that wraps each accepted TCP connection in TLS, reads one
 * HTTP request head and routes it by path. Plain requests get one of two HTML pages with the TV's
 * name filled in, a font asset or a 404, and the connection is then closed. A WebSocket on /ws is
 * checked against the share-key pin and, after a HELLO/OK exchange, handed to a ShareActivity
 * session that takes over the socket. A WebSocket on /talkws runs a push-to-talk loop that plays
 * audio frames through Talk and forwards them to other members over Relay legs, with WsIn decoding
 * client frames for both.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

// HTTPS share server: serves cast.html and talk.html, accepts the cast
// panel's WebSocket on /ws and the push-to-talk WebSocket on /talkws.
final class WebShare {
    /**
     * Fixed listening port, bound on every interface; Relay legs connect to members on 8093
     * instead.
     */
    static final int PORT = 8094;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final java.util.regex.Pattern LAN =
            java.util.regex.Pattern.compile(
                    "(10|192\\.168|172\\.(1[6-9]|2\\d|3[01]))(\\.\\d{1,3}){2,3}");

    private final Context ctx;
    /**
     * Caps concurrent connection handlers at eight; while all eight are busy a new connection is
     * closed as soon as it is accepted.
     */
    private final Semaphore slots = new Semaphore(8);
    /**
     * Written by stop() on the caller's thread and read by the accept thread, hence volatile;
     * server is volatile for the same reason, so stop() sees the socket the loop created.
     */
    private volatile boolean running;
    private volatile ServerSocket server;

    // TLS context, rebuilt whenever the TV's LAN address changes.
    private SSLContext tls;
    /**
     * Address the cached context was built for; tls and tlsIp are read and written only inside the
     * synchronized tls().
     */
    private String tlsIp = "";

    WebShare(Context c) {
        // Keeps the application context rather than the caller's, so the server holds no reference
        // to the component that created it.
        this.ctx = c.getApplicationContext();
    }

    void start() {
        running = true;
        new Thread(this::loop, "web-share").start();
    }

    /**
     * Closing the server socket makes a blocked accept() throw; the loop catches it, and because
     * running is already false it neither logs nor waits, and the outer loop exits.
     */
    void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the port and gives each accepted connection its own thread. Any failure, such as the
     * port being in use, closes the server socket, waits five seconds and binds again, as long as
     * running is still true.
     */
    private void loop() {
        while (running) {
            try {
                server = new ServerSocket();
                // Lets a rebind after a failure reuse the port even while earlier connections are
                // still in TIME_WAIT.
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(PORT));
                // A stop() that came before the socket was made finds nothing to close: close it here.
                if (!running) server.close();
                while (running) {
                    Socket s = server.accept();
                    // With no free permit the socket is dropped rather than queued, so a burst of
                    // connections never starts more than eight handlers.
                    if (!slots.tryAcquire()) {
                        try {
                            s.close();
                        } catch (Exception ignored) {
                        }
                        continue;
                    }
                    try {
                        new Thread(() -> {
                            try {
                                handle(s);
                            } finally {
                                // Released in finally so a handler that throws still frees its
                                // slot.
                                slots.release();
                            }
                        }, "web-share-conn").start();
                    } catch (Throwable t) {
                        // The thread never started, so the finally inside the lambda will not run;
                        // the permit is returned here instead.
                        slots.release();
                        try {
                            s.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Throwable t) {
                if (running) Log.w("rattib", "web share server: " + t);
                try {
                    if (server != null) server.close();
                } catch (Exception ignored) {
                }
                if (running) {
                    try {
                        // Waiting before the rebind keeps a lasting bind failure from spinning.
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Synchronized because handler threads call it concurrently. The first call builds the
     * context, and a later call rebuilds it only when ShareServer.ip reports an address other than
     * tlsIp; otherwise every handler shares the cached one.
     */
    private synchronized SSLContext tls() throws Exception {
        String ip = ShareServer.ip(ctx);
        if (tls == null || !ip.equals(tlsIp)) {
            tls = Cert.context(ctx);
            tlsIp = ip;
        }
        return tls;
    }

    /**
     * Serves one connection end to end: TLS handshake, request head, origin and host check, then
     * routing by path. Unless the /ws branch hands the socket to a session, finally closes the
     * connection however the method ends.
     */
    private void handle(Socket raw) {
        boolean handedOff = false;
        // Starts as the raw socket so finally can close something even if TLS setup fails before
        // the layered socket exists.
        Socket s = raw;
        try {
            // The read timeout bounds the TLS handshake; the request head
            // read below also has its own deadline on SystemClock.
            raw.setTcpNoDelay(true);
            raw.setSoTimeout(6000);
            // Layers server-side TLS over the socket already accepted; the last argument makes
            // closing the TLS socket close raw as well.
            SSLSocket ss = (SSLSocket) tls().getSocketFactory()
                    .createSocket(
                            raw,
                            raw.getInetAddress().getHostAddress(),
                            raw.getPort(),
                            true);
            s = ss;
            ss.setUseClientMode(false);
            ss.startHandshake();
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            long deadline = SystemClock.elapsedRealtime() + 6000;
            String head = readHead(in, deadline);
            if (head == null) return;
            // Takes the target from the request line: for GET /ws?k=abc HTTP/1.1, path is
            // /ws?k=abc; a line with no space falls back to /.
            String[] rl = head.split("\r\n", 2)[0].split(" ");
            String path = rl.length > 1 ? rl[1] : "/";
            String wsKey = RemoteServer.header(head, "sec-websocket-key");
            String origin = RemoteServer.header(head, "origin");
            String host = RemoteServer.header(head, "host");
            // CSWSH guard: only a LAN origin and an IP host are accepted.
            if ((origin != null && !origin.matches(
                    "https?://(10\\.\\d+|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d+\\.\\d+(\\.\\d+)?(:\\d+)?"))
                    || (host != null && !host.matches(
                    "\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?"))) {
                send(out, "403 Forbidden", "text/plain", "origin".getBytes(UTF8));
                return;
            }
            // Any path beginning with /ws that carries a Sec-WebSocket-Key is the cast socket;
            // /talkws does not begin with /ws, so it reaches the next branch.
            if (path.startsWith("/ws") && wsKey != null) {
                // The cast panel's socket, behind the share-key pin.
                int pc = RemoteServer.pinCheck(ctx,
                        s.getInetAddress().getHostAddress(),
                        RemoteServer.query(path, "k"));
                // pinCheck checks the k query parameter for this client address and returns 0 to
                // allow; 2 is reported as locked and any other value as pin.
                if (pc != 0) {
                    send(out, "403 Forbidden", "text/plain",
                            (pc == 2 ? "locked" : "pin").getBytes(UTF8));
                    return;
                }
                // Completes the RFC 6455 handshake: the accept value is the Base64 SHA-1 of the
                // client key joined with the fixed WebSocket GUID.
                out.write((
                        "HTTP/1.1 101 Switching Protocols\r\n" +
                                "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
                                "Sec-WebSocket-Accept: " + Base64.encodeToString(
                                MessageDigest.getInstance("SHA-1").digest(
                                        (wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                                .getBytes(UTF8)),
                                Base64.NO_WRAP) + "\r\n\r\n").getBytes(UTF8));
                out.flush();
                // The read timeout sits just above the 15-second HELLO deadline, because text()
                // checks the deadline only between frames and a silent client must still end with
                // a timeout.
                s.setSoTimeout(16000);
                WsIn ws = new WsIn(in);
                String hello = ws.text(SystemClock.elapsedRealtime() + 15000);
                // Expects HELLO, width, height and an optional name; the split limit of four keeps
                // spaces inside the name, and anything malformed closes the connection.
                String[] ha = hello == null ? new String[0] : hello.trim().split(" ", 4);
                if (ha.length < 3 || !"HELLO".equals(ha[0])) return;
                int w;
                int h;
                try {
                    w = Integer.parseInt(ha[1]);
                    h = Integer.parseInt(ha[2]);
                } catch (NumberFormatException e) {
                    return;
                }
                // A non-null result is a refusal reason, sent back after NO.
                String no = ShareServer.accept(ctx, w, h);
                if (no != null) {
                    text(out, "NO " + no);
                    return;
                }
                // The session reads the remaining binary and continuation payloads through WsIn as
                // a plain stream; without a name a fixed default label is used.
                ShareActivity.Session ses = new ShareActivity.Session(s,
                        new DataInputStream(ws), w, h,
                        ha.length > 3 ? ha[3] : "اللابتوب");
                if (!ShareActivity.offer(ses)) {
                    text(out, "NO busy");
                    return;
                }
                text(out, "OK");
                // Widens the read timeout for the session, which now reads from this socket.
                s.setSoTimeout(20000);
                ShareServer.open(ctx);
                // The session owns the socket from here on.
                handedOff = true;
                return;
            }
            // Push-to-talk socket: share-key pin, then the member's talk
            // permission.
            if (path.startsWith("/talkws") && wsKey != null) {
                // Unlike /ws, every non-zero pinCheck result is reported as pin here.
                int pc = RemoteServer.pinCheck(ctx,
                        s.getInetAddress().getHostAddress(),
                        RemoteServer.query(path, "k"));
                if (pc != 0) {
                    send(out, "403 Forbidden", "text/plain", "pin".getBytes(UTF8));
                    return;
                }
                // The m query parameter is the member whose talk permission is checked and whose
                // id talkSession uses to name the speaker.
                String mid = RemoteServer.query(path, "m");
                if (!Members.can(ctx, mid, "talk")) {
                    send(out, "401 Unauthorized", "text/plain", "perm".getBytes(UTF8));
                    return;
                }
                out.write((
                        "HTTP/1.1 101 Switching Protocols\r\n" +
                                "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
                                "Sec-WebSocket-Accept: " + Base64.encodeToString(
                                MessageDigest.getInstance("SHA-1").digest(
                                        (wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                                .getBytes(UTF8)),
                                Base64.NO_WRAP) + "\r\n\r\n").getBytes(UTF8));
                out.flush();
                // Thirty seconds without a frame between talks ends the session; talkSession
                // shortens this while a talk runs.
                s.setSoTimeout(30000);
                WsIn ws = new WsIn(in);
                ws.bind(s);  // lets talkSession adjust the read timeout
                talkSession(
                        ws,
                        out, mid);
                return;
            }
            if (path.equals("/")
                    || path.startsWith("/?")) {
                // The TV name is HTML-escaped before it replaces {{TV}}; & is replaced first so
                // the entities added for < and > are not escaped a second time.
                String esc = ShareServer.name(ctx)
                        .replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;");
                send(out, "200 OK", "text/html; charset=utf-8",
                        new String(asset("cast.html"), UTF8)
                                .replace("{{TV}}", esc)
                                .getBytes(UTF8));
            } else if (path.equals("/talk")
                    || path.startsWith("/talk?")) {
                String js = JSONObject.quote(ShareServer.name(ctx))
                        .replace("<", "\\u003c");
                send(out, "200 OK", "text/html; charset=utf-8",
                        new String(asset("talk.html"), UTF8)
                                .replace("{{TVJS}}", js)
                                .getBytes(UTF8));
            } else if (path.startsWith("/fonts/")
                    && path.endsWith(".ttf")) {
                // Serves a font from the app's assets: /fonts/x.ttf loads the asset fonts/x.ttf,
                // with any query part cut off.
                send(out, "200 OK", "font/ttf",
                        asset(path.substring(1).split("\\?")[0]));
            } else {
                send(out, "404 Not Found", "text/plain",
                        "not found".getBytes(UTF8));
            }
        } catch (Throwable t) {
            // Any failure, including a failed handshake or a missing asset, is only logged;
            // finally still closes the connection.
            Log.w("rattib", "web share: " + t);
        } finally {
            // Both closes are attempted because s is still raw when TLS setup failed; closing a
            // socket that is already closed has no effect.
            if (!handedOff) {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
                try {
                    raw.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Push-to-talk: a TALK frame names the speaker and the relay targets;
    // binary frames after START go to the local speaker and to each
    // target's relay until END, a timeout or the close frame.
    private void talkSession(WebShare.WsIn in,
                             OutputStream out, String mid)
            throws Exception {
        // Waits up to 15 seconds for the TALK frame, whose JSON may carry from, here and targets;
        // any other first text frame ends the session.
        String frame = in.text(SystemClock.elapsedRealtime() + 15000);
        if (frame == null || !frame.startsWith("TALK ")) return;
        JSONObject t = new JSONObject(frame.substring(5));
        String name = Members.nameOf(ctx, mid, t.optString("from"));
        // here defaults to true, so local playback happens unless the client turns it off.
        boolean local = t.optBoolean("here", true);
        List<JSONObject> targets = new ArrayList<>();
        JSONArray ta = t.optJSONArray("targets");
        // At most eight targets are kept; entries that are not objects, whose ip is not a private
        // address or whose k is not 1 to 64 letters and digits are skipped without counting toward
        // the eight.
        for (int i = 0; ta != null && i < ta.length()
                && targets.size() < 8; i++) {
            JSONObject r = ta.optJSONObject(i);
            if (r == null) continue;
            if (!LAN.matcher(r.optString("ip")).matches()) continue;
            if (!r.optString("k").matches("[A-Za-z0-9]{1,64}")) continue;
            targets.add(r);
        }
        // Writes to out are synchronized because relay threads may write MISS lines to the same
        // stream at any moment.
        synchronized (out) {
            text(out, "OK");
        }
        Talk talk = null;
        // A copy-on-write list lets the binary-frame loop remove a failed relay while iterating
        // over it without a ConcurrentModificationException.
        List<Relay> relays = new CopyOnWriteArrayList<>();
        long since = 0;
        try {
            while (true) {
                int op;
                try {
                    // A read timeout is the session's idle limit: 30 seconds between talks and 3
                    // seconds while a talk runs.
                    op = in.nextFrame();
                } catch (SocketTimeoutException silent) {
                    // A read timeout ends the session.
                    break;
                }
                if (op < 0) break;
                // Sampled before this frame is handled: whether playback or any relay is active.
                boolean any = talk != null || !relays.isEmpty();
                if (op == 1) {
                    String c = in.textData();
                    // Each START rebuilds the relay set, closing legs left from an earlier talk,
                    // and opens local playback only if none is open yet.
                    if ("START".equals(c)) {
                        since = SystemClock.elapsedRealtime();
                        // "here" false skips local playback; relays
                        // still run.
                        if (local && talk == null) {
                            talk = Talk.start(ctx, name);
                            // A null Talk is reported as BUSY, but the relays still start and the
                            // session goes on.
                            if (talk == null) {
                                synchronized (out) {
                                    text(out, "BUSY");
                                }
                            }
                        }
                        for (Relay r : relays) r.close();
                        relays.clear();
                        for (JSONObject r : targets) {
                            final String nm = r.optString("name");
                            // Each leg reports MISS with its target's name, passed through
                            // Members.clean with a limit of 40, when it never gets an OK; this
                            // runs on the relay's own thread, so the write is synchronized and its
                            // errors are ignored.
                            relays.add(new Relay(
                                    r.optString("ip"),
                                    r.optString("k"), name,
                                    () -> {
                                        synchronized (out) {
                                            try {
                                                text(out,
                                                        "MISS "
                                                                + Members.clean(
                                                                nm, 40));
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }));
                        }
                        // While a talk runs, three seconds without any frame ends the whole
                        // session.
                        in.timeout(3000);
                    } else if ("END".equals(c)) {
                        // END stops playback and relays and restores the 30-second idle limit; the
                        // session stays open for another START.
                        if (talk != null) {
                            talk.end();
                            talk = null;
                        }
                        for (Relay r : relays) r.close();
                        relays.clear();
                        in.timeout(30000);
                    }
                } else if (op == 2) {
                    int n = in.size();
                    // A binary frame over 64 KB ends the session.
                    if (n > 65536) break;
                    // A talk is capped at two minutes after START.
                    if (any && SystemClock.elapsedRealtime() - since
                            > 120000) {
                        // Example: with START at time 0, a frame at 120001 ms stops playback and
                        // relays and is itself dropped; later frames find nothing active, so any
                        // is false and they are ignored until the next START.
                        if (talk != null) {
                            talk.end();
                            talk = null;
                        }
                        for (Relay r : relays) r.close();
                        relays.clear();
                        in.timeout(30000);
                        continue;
                    }
                    if (n < 2) continue;
                    // data() is the reader's buffer, reused by the next frame; Relay.send copies
                    // it before queuing.
                    byte[] buf = in.data();
                    if (talk != null) talk.write(buf, 0, n);
                    for (Relay r : relays) {
                        // A leg that is dead or whose queue is full is removed; in the full case
                        // send has already closed it.
                        if (!r.send(buf, n)) relays.remove(r);
                    }
                }
            }
        } finally {
            // Runs however the loop ends, including on an exception, so playback stops and every
            // relay thread is told to finish.
            if (talk != null) talk.end();
            for (Relay r : relays) r.close();
            synchronized (out) {
                try {
                    // WebSocket close frame.
                    out.write(new byte[]{(byte) 0x88, 0});
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        }
    }


    // One LAN leg toward a member on port 8093. Frames are forwarded as
    // length-prefixed blocks; a leg that never gets an OK reply reports
    // a MISS line.
    private static final class Relay {
        /**
         * Set by the drain thread when it exits; volatile so send() on the talk loop thread sees
         * it.
         */
        volatile boolean dead;
        /**
         * Holds up to 24 frames waiting to be written; an empty array is the end marker.
         */
        final java.util.concurrent.ArrayBlockingQueue<byte[]> q =
                new java.util.concurrent.ArrayBlockingQueue<>(24);
        final Socket sock = new Socket();

        /**
         * Starts the leg's thread at once: connect within 1.5 seconds, send one handshake line
         * with the key and speaker name, and go on only if the reply line starts with OK. It then
         * drains the queue until the end marker or an error, closing the socket in finally.
         */
        Relay(String ip, String key, String from, Runnable onMiss) {
            new Thread(() -> {
                boolean ok = false;
                try {
                    sock.connect(new InetSocketAddress(ip, 8093), 1500);
                    // The two-second read timeout also bounds the wait for the reply; a timeout
                    // throws and counts as a miss.
                    sock.setSoTimeout(2000);
                    sock.setTcpNoDelay(true);
                    DataOutputStream o = new DataOutputStream(
                            new java.io.BufferedOutputStream(
                                    sock.getOutputStream(), 16384));
                    o.write(("RATTIB-TALK 1 " + key + " " + from + "\n")
                            .getBytes(UTF8));
                    o.flush();
                    java.io.InputStream in = sock.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    // Reads the reply one byte at a time until a newline, end of stream or 40
                    // characters.
                    for (int c; (c = in.read()) >= 0 && c != '\n'
                            && sb.length() < 40; ) sb.append((char) c);
                    ok = sb.toString().startsWith("OK");
                    while (ok) {
                        // Polls in five-second steps so an idle leg keeps waiting; the loop ends
                        // only on the end marker or an error.
                        byte[] f = q.poll(5, java.util.concurrent
                                .TimeUnit.SECONDS);
                        if (f == null) continue;  // idle
                        // Each frame goes out as a four-byte big-endian length and then the bytes,
                        // and a zero length marks the end of the talk. Example: a 960-byte frame
                        // is written as 00 00 03 C0 and then the 960 bytes.
                        o.writeInt(f.length);
                        if (f.length == 0) {
                            o.flush();
                            break;
                        }
                        o.write(f);
                        // Flush once the backlog is drained.
                        if (q.isEmpty()) o.flush();
                    }
                } catch (Exception e) {
                    // fall through to close and report
                } finally {
                    // Marks the leg dead before closing so send() stops queuing; onMiss runs only
                    // if OK never arrived, not for a leg that failed later.
                    dead = true;
                    try {
                        sock.close();
                    } catch (Exception ignored) {
                    }
                    if (!ok) onMiss.run();
                }
            }, "talk-relay").start();
        }

        // A full queue means the leg has stalled; it is dropped.
        boolean send(byte[] b, int n) {
            if (dead) return false;
            // Copies the first n bytes because the caller's buffer is overwritten by the next
            // WebSocket frame.
            byte[] f = new byte[n];
            System.arraycopy(b, 0, f, 0, n);
            // offer never blocks, so a slow member cannot stall the talk loop.
            if (!q.offer(f)) {
                close();
                return false;
            }
            return true;
        }

        void close() {
            // An empty frame ends the drain thread; if the queue is full
            // the socket is closed instead.
            if (!q.offer(new byte[0])) {
                try {
                    sock.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // One unmasked text frame with a single length byte: payloads must
    // stay under 126 bytes.
    private static void text(OutputStream out, String t) throws IOException {
        byte[] b = t.getBytes(UTF8);
        // 0x81 is FIN plus the text opcode; the length byte's top bit stays clear, marking the
        // frame unmasked as server frames must be.
        out.write(0x81);
        out.write(b.length);
        out.write(b);
        out.flush();
    }

    private static String readHead(InputStream in, long deadline)
            throws IOException {
        // Byte at a time so nothing past the head is consumed; bounded
        // by the deadline and 16 KB.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last = 0;
        for (; ; ) {
            int c = in.read();
            if (c < 0) return null;
            // The deadline is checked only after a byte arrives; a read that blocks is bounded by
            // the socket's six-second timeout instead.
            if (SystemClock.elapsedRealtime() > deadline
                    || b.size() > 16384) return null;
            b.write(c);
            // last counts consecutive CR or LF bytes; it reaches four at the \r\n\r\n that ends
            // the head, and any other byte resets it.
            if (c == '\r' || c == '\n') last++;
            else last = 0;
            if (last == 4) return b.toString("UTF-8");
        }
    }

    /**
     * Reads a whole asset into memory; a missing asset throws IOException, which handle logs.
     */
    private byte[] asset(String name) throws IOException {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    private static void send(OutputStream out, String status, String type,
                             byte[] body) throws IOException {
        // Every reply carries an exact Content-Length and Connection: close, and handle closes the
        // socket right after.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type +
                "\r\nContent-Length: " + body.length +
                "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                .getBytes(UTF8));
        out.write(body);
        out.flush();
    }

    // WebSocket frame reader over the raw stream. As an InputStream it
    // yields the payload of continuation and binary frames.
    static final class WsIn extends InputStream {
        private final InputStream in;
        /**
         * cur holds the current frame's payload and pos and lim mark how far the stream view has
         * consumed it; done becomes true once the stream ends and stays true.
         */
        private byte[] cur = new byte[0];
        private int pos, lim;
        private boolean done;

        WsIn(InputStream in) {
            this.in = in;
        }

        /**
         * Returns the next text frame's payload, skipping other frames, or null at end of stream,
         * on a close frame or once the deadline has passed.
         */
        String text(long deadline) throws IOException {
            while (SystemClock.elapsedRealtime() < deadline) {
                int op = frame();
                if (op < 0) return null;
                if (op == 1) {
                    String s = new String(cur, 0, lim, UTF8);
                    // Marks the payload consumed so the stream view does not hand it out again.
                    pos = lim;
                    return s;
                }
            }
            return null;
        }

        @Override
        public int read() throws IOException {
            if (!fill()) return -1;
            return cur[pos++] & 0xff;
        }

        @Override
        public int read(byte[] a, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (!fill()) return -1;
            // Returns at most what is left of the current frame, so a read can be shorter than len
            // even when more frames follow; DataInputStream.readFully loops over such short reads.
            int n = Math.min(len, lim - pos);
            System.arraycopy(cur, pos, a, off, n);
            pos += n;
            return n;
        }

        @Override
        public int available() {
            // Counts only what is left in the current frame, without reading ahead.
            return lim - pos;
        }

        @Override
        public void close() throws IOException {
            // Closing a socket's input stream also closes the socket.
            in.close();
        }

        // Socket whose read timeout timeout() adjusts.
        private java.net.Socket timeoutSock;

        void bind(java.net.Socket s) {
            // Set only on the talk socket; on the cast socket timeout() does nothing.
            timeoutSock = s;
        }

        void timeout(int ms) {
            try {
                // An error here is ignored, and the previous timeout stays in force.
                if (timeoutSock != null) timeoutSock.setSoTimeout(ms);
            } catch (Exception ignored) {
            }
        }

        // Raw frame access for the talk loop; data() is reused by the
        // next frame.
        int nextFrame() throws IOException {
            return frame();
        }

        byte[] data() {
            return cur;
        }

        int size() {
            return lim;
        }

        String textData() {
            return new String(cur, 0, lim, UTF8);
        }

        // Reads one frame and returns its opcode, or -1 on end of
        // stream, a close frame or a length over 8 MB.
        private int frame() throws IOException {
            // The FIN and reserved bits are not checked, so each fragment comes back as its own
            // frame.
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return -1;
            int op = b0 & 0xf;
            long len = b1 & 0x7f;
            // Length 126 means a 16-bit length follows and 127 a 64-bit one, both big-endian; a
            // 64-bit value with its top bit set turns negative and is rejected with the oversize
            // ones.
            if (len == 126) len = (readByte() << 8) | readByte();
            else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++)
                    len = (len << 8) | readByte();
            }
            if (len < 0 || len > (8 << 20)) return -1;
            boolean masked = (b1 & 0x80) != 0;
            byte[] m = new byte[4];
            if (masked) full(m, 4);
            // The buffer is reused; it grows by doubling up to 8 MB.
            if (cur.length < len) {
                // Example: a 100-byte buffer and a 150-byte frame give 200 bytes; a 5 MB buffer
                // and a 6 MB frame would double past 8 MB, so exactly 6 MB is allocated. Old
                // contents are not copied, as the whole frame is read in next.
                cur = new byte[(int) Math.max(len, cur.length * 2L > (8 << 20)
                        ? len : cur.length * 2L)];
            }
            full(cur, (int) len);
            if (masked) {
                // Client frames are masked: each payload byte is XORed with mask byte i mod 4.
                for (int i = 0; i < len; i++) cur[i] ^= m[i & 3];
            }
            pos = 0;
            lim = (int) len;
            // A close frame's payload is read but reported as -1, like end of stream; ping and
            // other opcodes are returned for the caller to ignore.
            return op == 8 ? -1 : op;
        }

        /**
         * Moves on to the next frame once the current one is used up, keeping continuation and
         * binary payloads; any other frame gets lim 0 so the loop reads on. End of stream or a
         * close frame sets done, and later calls return false without reading.
         */
        private boolean fill() throws IOException {
            while (pos >= lim) {
                if (done) return false;
                int op = frame();
                if (op < 0) {
                    done = true;
                    return false;
                }
                if (op != 0 && op != 2) lim = 0;
            }
            return true;
        }

        private int readByte() throws IOException {
            int b = in.read();
            // Throws EOFException when the stream ends inside a header, while frame() returns -1
            // only when it ends before a frame starts.
            if (b < 0) throw new java.io.EOFException();
            return b;
        }

        private void full(byte[] b, int n) throws IOException {
            // Loops until all n bytes are in, since one read may return fewer.
            for (int r = 0; r < n;) {
                int c = in.read(b, r, n - r);
                if (c < 0) throw new java.io.EOFException();
                r += c;
            }
        }
    }
}
