/*
 * Runs each protocol end to end over real loopback sockets and checks three things: what the
 * ShareActivity shows, which PCM reaches AudioTrack, and which reply lines come back. up() fixes
 * the device name, reads the pin, hooks an audio listener that feeds heard, then creates the
 * service. down() reverses that. Plain text lines go to 8093, HTTP to 8090, and TLS with WebSocket
 * framing to 8094, where tls() accepts only the certificate kept in app files. The talk test makes
 * the default ProxySelector send 10.93.* connections to a local SOCKS5 listener run by otherTv, so
 * each relayed byte can be recorded in a queue.
 */
package com.ralvolix.rattib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sharing, cast, talk and discovery over sockets on 127.0.0.1, against the servers CoreService starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ShareTest {

    private Application app;
    private ServiceController<CoreService> core;
    private String pin;
    /**
     * Every PCM buffer any AudioTrack writes lands here. The writes come from the service's own
     * threads, so tests read the queue with a timed poll, and a missing buffer shows up as null.
     */
    private final BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
    /**
     * Held in a field so the very instance given to addAudioDataListener in up() is the one handed
     * to removeAudioDataListener in down().
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener ear = (t, d, f) -> heard.add(d);

    @Before public void up() {
        app = RuntimeEnvironment.getApplication();
        // Set before the service starts, so the HELLO reply, the cast page and the talk page all
        // carry this name.
        Settings.Global.putString(app.getContentResolver(), "device_name", "الصالة");
        // Taken from RemoteServer, so every handshake below uses the pin the servers check
        // against.
        pin = RemoteServer.pin(app);
        ShadowAudioTrack.addAudioDataListener(ear);
        // Created last, once the name, pin and audio listener are in place.
        core = Robolectric.buildService(CoreService.class).create();
    }

    @After public void down() {
        // Destroying the service lets its servers stop, which frees the fixed ports for the next
        // test's service.
        core.destroy();
        ShadowAudioTrack.removeAudioDataListener(ear);
    }

    /**
     * Handshake "RATTIB-SHARE 2 pin width height name" gets "OK a". After that, each packet is one
     * type byte, a 4-byte length and a payload: 'A' is the audio format, 'a' is compressed audio
     * and 'J' is a JPEG frame.
     */
    @Test public void phoneShareShowsFramesPlaysSoundAndEnds() throws Exception {
        // A pass-through AAC decoder: what goes in comes out as PCM.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // A null source address means the OS picks the local address, here 127.0.0.1.
        Socket s = dial(8093, null);
        send(s, "RATTIB-SHARE 2 " + pin + " 320 180 سارة");
        assertEquals("OK a", line(s.getInputStream()));
        ShareActivity a = viewer();
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        DataOutputStream dd = new DataOutputStream(d);
        // Format payload: a length byte (15, the byte length of "audio/mp4a-latm"), the mime type,
        // the sample rate as an int, then the channel count.
        dd.writeByte(15); dd.write("audio/mp4a-latm".getBytes(UTF_8)); dd.writeInt(44100); dd.writeByte(2);
        dd.write(new byte[]{0x12, 0x10});
        packet(o, 'A', d.toByteArray());
        // The pass-through decoder copies input to output, so these four bytes should reach
        // AudioTrack unchanged, as checked further down.
        packet(o, 'a', new byte[]{1, 2, 3, 4});
        packet(o, 'J', jpeg(Color.RED));
        // The frame is decoded off the main thread, so this polls for up to 15 s until the
        // ImageView has a drawable.
        Acts.until("shown", 15_000, () -> find(a, ImageView.class).getDrawable() != null);
        assertEquals("شاشة سارة", find(a, TextView.class).getText().toString());
        Bitmap shot = BitmapFactory.decodeFile(Start.shot(a, "share").getPath());
        // The qualifiers give 960x540 dp at xhdpi (2x), which makes a 1920x1080 shot, so (960,
        // 540) is its centre pixel.
        int px = shot.getPixel(960, 540);
        // JPEG is lossy, so the red is checked against loose thresholds, not for an exact value.
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60);
        byte[] pcm = heard.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, pcm);
        s.shutdownOutput();   // end of stream closes the viewer and the socket
        Acts.until("finished", 15_000, a::isFinishing);
        // closed() counts only end of stream or a reset. A read timeout counts as still open.
        assertTrue(closed(s.getInputStream()));
    }

    /**
     * Port 8090 sends a redirect to the TLS port for /pc. The cast page comes from 8094, and the
     * cast itself is a WebSocket on /ws carrying the pin.
     */
    @Test public void laptopCastOverTlsShowsFramesAndBackEnds() throws Exception {
        Socket p = dial(8090, null);
        p.getOutputStream().write("GET /pc HTTP/1.1\r\nHost: 127.0.0.1:8090\r\n\r\n".getBytes(UTF_8));
        // head() returns only the head here because the reply is not 101, and it reads on to the
        // body until the server closes.
        assertTrue(head(p.getInputStream()).contains("Location: https://127.0.0.1:8094/"));
        String page = get("/");
        // The device name must be filled in and the placeholder gone.
        assertTrue(page.contains("«الصالة»") && !page.contains("{{TV}}"));
        SSLSocket w = ws("/ws?k=" + pin, "101");
        // Opcode 1 is a text frame; "HELLO width height name" is the WebSocket form of the share
        // handshake.
        wsSend(w, 1, "HELLO 320 180 ليلى".getBytes(UTF_8));
        assertEquals("OK", wsRead(w));
        ShareActivity a = viewer();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        packet(new DataOutputStream(b), 'J', jpeg(Color.BLUE));
        // Opcode 2 is a binary frame; it wraps one packet in the same type, length, payload layout
        // the phone share uses.
        wsSend(w, 2, b.toByteArray());
        Acts.until("shown", 15_000, () -> find(a, ImageView.class).getDrawable() != null);
        assertEquals("شاشة ليلى", find(a, TextView.class).getText().toString());
        // Pressing back finishes the viewer straight away, and the server then closes the
        // WebSocket.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(closed(w.getInputStream()));
    }

    @Test public void talkPlaysRelaysAndMisses() throws Exception {
        // The talk page embeds the device name as a quoted JavaScript string.
        assertTrue(get("/talk").contains("var TV = \"الصالة\";"));
        // Two TVs in the list: 10.93.0.1 answers (a stand-in TV behind a SOCKS setting), 10.93.0.2 does not.
        BlockingQueue<String> tv = new LinkedBlockingQueue<>();
        // Port 0 lets the OS pick a free loopback port; the backlog is 5.
        ServerSocket socks = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> otherTv(socks, tv)).start();
        ProxySelector old = ProxySelector.getDefault();
        // java.net.Socket asks the default ProxySelector on connect, so the server's outgoing
        // connects to 10.93.* go through the SOCKS listener and all others go direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI u) {
                return u.getHost().startsWith("10.93.")
                        ? Collections.singletonList(new Proxy(Proxy.Type.SOCKS, socks.getLocalSocketAddress()))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }
            // Failures are left to surface at the caller; nothing is retried here.
            @Override public void connectFailed(URI u, SocketAddress sa, IOException e) {}
        });
        // The finally block puts the old selector back and closes the listener, so later tests
        // connect directly. Closing the listener also ends otherTv's loop.
        try {
            SSLSocket w = ws("/talkws?k=" + pin, "101");
            // Two targets, each with its own pin in k. otherTv accepts the first and refuses the
            // second by the last byte of the address, so a miss is expected for the second
            // target's name.
            wsSend(w, 1, ("TALK {\"from\":\"أحمد\",\"targets\":[{\"ip\":\"10.93.0.1\",\"k\":\"4321\",\"name\":\"المجلس\"},"
                    + "{\"ip\":\"10.93.0.2\",\"k\":\"1111\",\"name\":\"السطح\"}]}").getBytes(UTF_8));
            assertEquals("OK", wsRead(w));
            // START makes the server open the relay connections. A refused target is reported back
            // as "MISS name".
            wsSend(w, 1, "START".getBytes(UTF_8));
            assertEquals("MISS السطح", wsRead(w));
            // Through the tunnel, the relay opens with a talk handshake that uses the target's own
            // pin and the sender's name.
            assertEquals("RATTIB-TALK 1 4321 أحمد", tv.poll(10, TimeUnit.SECONDS));
            byte[] pcm = new byte[640];
            Arrays.fill(pcm, (byte) 7);
            // One 640-byte binary frame is relayed as a single length-prefixed chunk and is also
            // played locally, which is checked through heard.
            wsSend(w, 2, pcm);
            assertEquals("pcm 640", tv.poll(10, TimeUnit.SECONDS));
            assertArrayEquals(pcm, heard.poll(10, TimeUnit.SECONDS));
            Acts.until("shown", 15_000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("صوت أحمد"));
            // END makes the relay send a zero length, which otherTv records as "end".
            wsSend(w, 1, "END".getBytes(UTF_8));
            assertEquals("end", tv.poll(10, TimeUnit.SECONDS));
        } finally {
            ProxySelector.setDefault(old);
            socks.close();
        }
        // The phone app's own talk on 8093: 16-bit PCM in length-prefixed chunks, 0 ends.
        Socket ph = dial(8093, null);
        send(ph, "RATTIB-TALK 1 " + pin + " سارة");
        assertEquals("OK", line(ph.getInputStream()));
        DataOutputStream o = new DataOutputStream(ph.getOutputStream());
        // Each chunk is a 4-byte length followed by that many bytes.
        o.writeInt(4); o.write(new byte[]{9, 9, 9, 9}); o.flush();
        assertArrayEquals(new byte[]{9, 9, 9, 9}, heard.poll(10, TimeUnit.SECONDS));
        Acts.until("shown", 15_000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("صوت سارة"));
        // A zero length ends the talk, and the server then closes the socket.
        o.writeInt(0); o.flush();
        assertTrue(closed(ph.getInputStream()));
    }

    @Test public void discoveryAnswersIdNameAndPin() throws Exception {
        Socket h = dial(8093, null);
        send(h, "RATTIB-HELLO");
        // The reply is "RATTIB 2", eight lowercase hex digits, then the device name.
        assertTrue(line(h.getInputStream()).matches("RATTIB 2 [0-9a-f]{8} الصالة"));
        Socket c = dial(8093, null);
        // CHECK only verifies the pin and opens nothing.
        send(c, "RATTIB-CHECK 2 " + pin);
        assertEquals("OK", line(c.getInputStream()));
    }

    @Test public void refusalsBusyAndExpiry() throws Exception {
        // Wrong pins from a second address: the fifth miss locks that address, the right pin included.
        for (int i = 1; i <= 4; i++) assertEquals("NO pin", ask("127.0.0.2", "RATTIB-SHARE 2 1000" + i + " 320 180 x"));
        assertEquals("NO pin", ask("127.0.0.2", "RATTIB-CHECK 2 10009"));
        assertEquals("NO locked", ask("127.0.0.2", "RATTIB-SHARE 2 " + pin + " 320 180 x"));
        assertEquals("NO locked", ask("127.0.0.2", "RATTIB-CHECK 2 " + pin));
        assertTrue(head(ws("/ws?k=10008", "403").getInputStream()).endsWith("pin"));

        // A width of 5000 is refused as too large; 320x180 passes in the other handshakes.
        assertEquals("NO size", ask(null, "RATTIB-SHARE 2 " + pin + " 5000 180 x"));
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen not interactive, a share is refused as "off".
        shadowOf(pm).setIsInteractive(false);
        assertEquals("NO off", ask(null, "RATTIB-SHARE 2 " + pin + " 320 180 x"));
        shadowOf(pm).setIsInteractive(true);
        // commit() writes synchronously, so the server sees the lock flag before the next
        // handshake. It is cleared again so the shares below can go through.
        app.getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putBoolean("on", true).commit();
        assertEquals("NO lock", ask(null, "RATTIB-SHARE 2 " + pin + " 320 180 x"));
        app.getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putBoolean("on", false).commit();

        // A share parked and never taken: others are busy until it expires and its socket closes.
        Socket first = dial(8093, null);
        // This share gets its OK, but no viewer is ever built for it, so it stays parked.
        send(first, "RATTIB-SHARE 2 " + pin + " 320 180 x");
        assertEquals("OK a", line(first.getInputStream()));
        // The clock starts after the OK, so the elapsed time checked at the end is a lower bound
        // on how long the parked share lives.
        long t0 = System.currentTimeMillis();
        assertEquals("NO busy", ask(null, "RATTIB-SHARE 2 " + pin + " 320 180 y"));
        SSLSocket w = ws("/ws?k=" + pin, "101");
        wsSend(w, 1, "HELLO 320 180 z".getBytes(UTF_8));
        // The cast path shares the slot with the phone share, so it is busy too.
        assertEquals("NO busy", wsRead(w));
        // One voice at a time: while the phone talks, another phone and the talk page hear busy.
        Socket ph = dial(8093, null);
        send(ph, "RATTIB-TALK 1 " + pin + " سارة");
        assertEquals("OK", line(ph.getInputStream()));
        assertEquals("NO busy", ask(null, "RATTIB-TALK 1 " + pin + " أحمد"));
        SSLSocket t = ws("/talkws?k=" + pin, "101");
        wsSend(t, 1, "TALK {\"from\":\"أحمد\"}".getBytes(UTF_8));
        // The talk page's TALK is accepted; only START meets the busy voice.
        assertEquals("OK", wsRead(t));
        wsSend(t, 1, "START".getBytes(UTF_8));
        assertEquals("BUSY", wsRead(t));
        // A zero length ends the phone's talk.
        new DataOutputStream(ph.getOutputStream()).writeInt(0);
        // closed() blocks until the parked share times out. dial set a 20 s read timeout, so the
        // expiry must come within that, and the next line requires it to be more than 8 s after
        // the OK.
        assertTrue(closed(first.getInputStream()));
        assertTrue(System.currentTimeMillis() - t0 > 8000);
        // After the expiry the share slot is free again.
        assertFalse(ShareActivity.busy());
    }

    // ---- the stand-in for another TV on the LAN, reached through a SOCKS5 setting ----

    private static void otherTv(ServerSocket socks, BlockingQueue<String> tv) {
        // Handles one connection at a time until the test closes socks; accept then throws and the
        // loop ends.
        try {
            while (true) {
                try (Socket c = socks.accept()) {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    OutputStream o = c.getOutputStream();
                    // SOCKS5 greeting: version, method count, methods. The method list is skipped,
                    // and the reply 5 0 selects no authentication.
                    in.readFully(new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0]);
                    o.write(new byte[]{5, 0});
                    byte[] rq = new byte[10];   // 5 1 0 1 a b c d port
                    // The connect request is read as exactly ten bytes, the IPv4 form.
                    in.readFully(rq);
                    boolean answers = rq[7] == 1;
                    o.write(new byte[]{5, (byte) (answers ? 0 : 4), 0, 1, 0, 0, 0, 0, 0, 0});
                    if (!answers) continue;
                    // The first line the relay sends through the tunnel is its handshake.
                    tv.add(line(in));
                    // The reply has to be "OK" plus a newline, or the relay would not go on to
                    // send audio.
                    o.write("OK\n".getBytes(UTF_8));
                    // Reads length-prefixed chunks and logs each as "pcm n" until a length of zero
                    // or less arrives.
                    for (int n; (n = in.readInt()) > 0; ) { in.readFully(new byte[n]); tv.add("pcm " + n); }
                    tv.add("end");
                }
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    // ---- helpers ----

    /** Connects once the server thread has bound its port; from `from` when given. */
    private static Socket dial(int port, String from) throws Exception {
        // The servers bind on their own threads after the service is created, so a refused connect
        // is retried every 50 ms.
        for (int i = 0; ; i++) {
            Socket s = new Socket();
            try {
                // Binding to port 0 on the given address fixes only the source address of the
                // connection.
                if (from != null) s.bind(new InetSocketAddress(from, 0));
                s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
                // A 20 s read timeout keeps a silent server from hanging the test.
                s.setSoTimeout(20000);
                return s;
            } catch (ConnectException e) {
                s.close();
                // Gives up after 202 attempts, about 10 s of sleeps, by rethrowing the last
                // refusal.
                if (i > 200) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * One command on a fresh connection; returns the first reply line and then closes.
     */
    private static String ask(String from, String cmd) throws Exception {
        try (Socket s = dial(8093, from)) {
            send(s, cmd);
            return line(s.getInputStream());
        }
    }

    private static void send(Socket s, String line) throws IOException {
        s.getOutputStream().write((line + "\n").getBytes(UTF_8));
        s.getOutputStream().flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Collects bytes up to a newline or end of stream and decodes them as UTF-8 only at the
        // end, so multi-byte Arabic characters are never split. End of stream returns whatever
        // came, possibly an empty string.
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) b.write(c);
        return b.toString("UTF-8");
    }

    /** The HTTP head, or for a refusal the head and its short body. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Decodes the whole buffer after each byte to spot the blank line that ends the head. I/O
        // errors are swallowed so a reset still returns what arrived.
        try { for (int c; (c = in.read()) >= 0; ) { b.write(c); if (b.toString("UTF-8").endsWith("\r\n\r\n")) break; } }
        catch (IOException ignored) {}
        String h = b.toString("UTF-8");
        // After a 101 it stops at the head, leaving the WebSocket frames that follow unread for
        // wsRead.
        if (h.startsWith("HTTP/1.1 101")) return h;
        // For any other status it reads the body too, until the server closes or the read fails.
        try { for (int c; (c = in.read()) >= 0; ) b.write(c); } catch (IOException ignored) {}
        return b.toString("UTF-8");
    }

    /** The peer closed: end of stream or a reset, not a timeout. */
    private static boolean closed(InputStream in) throws IOException {
        // A data byte or a read timeout counts as open, end of stream as closed, and any other I/O
        // error, such as a reset, also as closed.
        try { return in.read() < 0; }
        catch (SocketTimeoutException t) { return false; }
        catch (IOException e) { return true; }
    }

    private static void packet(DataOutputStream o, char type, byte[] p) throws IOException {
        // Wire format: one type byte, a big-endian int length, then the payload, flushed at once.
        o.writeByte(type);
        o.writeInt(p.length);
        o.write(p);
        o.flush();
    }

    private static byte[] jpeg(int color) {
        // 320x180 matches the size announced in every handshake here.
        Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /** TLS to 8094, trusting exactly the certificate Cert keeps in app storage. */
    private SSLSocket tls() throws Exception {
        X509TrustManager tm = new X509TrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] ch, String t) throws CertificateException {
                // Loads the PKCS12 store the app keeps, with the password the code gives, and
                // compares the leaf certificate with the store's first alias; any other
                // certificate throws.
                try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), Cert.FILE))) {
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    ks.load(in, "rattib".toCharArray());
                    if (!ch[0].equals(ks.getCertificate(ks.aliases().nextElement())))
                        throw new CertificateException("not the kept certificate");
                } catch (CertificateException e) { throw e; } catch (Exception e) { throw new CertificateException(e); }
            }
            @Override public void checkClientTrusted(X509Certificate[] ch, String t) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, new TrustManager[]{tm}, null);
        // Layered over a socket from dial, so the connect retries apply. autoClose true closes
        // that socket along with the TLS one.
        SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket(dial(8094, null), "127.0.0.1", 8094, true);
        // The handshake is forced here so a certificate mismatch fails inside tls() and not at the
        // first write.
        s.startHandshake();
        return s;
    }

    private String get(String path) throws Exception {
        try (SSLSocket s = tls()) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8094\r\n\r\n").getBytes(UTF_8));
            // head() reads to the end of a non-101 reply, so the returned text includes the page
            // body.
            return head(s.getInputStream());
        }
    }

    private SSLSocket ws(String path, String status) throws Exception {
        SSLSocket s = tls();
        // The handshake uses a fixed Sec-WebSocket-Key. Any status other than "101" is left to the
        // caller to read.
        s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8094\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(UTF_8));
        if (status.equals("101")) assertTrue(head(s.getInputStream()).startsWith("HTTP/1.1 101"));
        return s;
    }

    /** One masked client frame (payload under 64 KB). */
    private static void wsSend(Socket s, int op, byte[] p) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 0x80 sets FIN, so every message is a single unfragmented frame.
        b.write(0x80 | op);
        // Lengths under 126 fit the 7-bit field. Otherwise 126 signals a 16-bit length, for
        // example 640 gives 0xFE, 0x02, 0x80, which is why payloads must stay under 64 KB.
        if (p.length < 126) b.write(0x80 | p.length);
        else { b.write(0x80 | 126); b.write(p.length >> 8); b.write(p.length & 0xff); }
        // Client frames must be masked. Payload byte i is XORed with m[i & 3], the mask byte at i
        // mod 4.
        byte[] m = {3, 1, 4, 1};
        b.write(m);
        for (int i = 0; i < p.length; i++) b.write(p[i] ^ m[i & 3]);
        s.getOutputStream().write(b.toByteArray());
        s.getOutputStream().flush();
    }

    /** One short server text frame. */
    private static String wsRead(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Keeps only the opcode nibble and ignores FIN.
        int op = in.readUnsignedByte() & 0xf;
        // Reads only the 7-bit length and no mask, so it is correct only for unmasked server
        // frames under 126 bytes.
        byte[] p = new byte[in.readUnsignedByte() & 0x7f];
        in.readFully(p);
        // A non-text frame comes back as "op n", for example "op 8" for a close.
        return op == 1 ? new String(p, UTF_8) : "op " + op;
    }

    /** The viewer the server asked for, opened as the system would. */
    private ShareActivity viewer() throws Exception {
        Intent i = null;
        // Polls up to 500 times at 20 ms, about 10 s, for the activity start the server asked for.
        for (int k = 0; k < 500 && (i = shadowOf(app).getNextStartedActivity()) == null; k++) Thread.sleep(20);
        assertNotNull(i);
        assertEquals(ShareActivity.class.getName(), i.getComponent().getClassName());
        // Builds the activity from that same intent, so it gets the extras the server put in it.
        return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
    }

    private static <T extends View> T find(ShareActivity a, Class<T> k) {
        return find(a.getWindow().getDecorView(), k);
    }

    /**
     * Depth-first in child order; returns the first view of the class, or null if none is found.
     */
    private static <T extends View> T find(View v, Class<T> k) {
        if (k.isInstance(v)) return k.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), k);
                if (t != null) return t;
            }
        return null;
    }
}
