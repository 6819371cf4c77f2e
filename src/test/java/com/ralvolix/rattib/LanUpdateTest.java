package com.ralvolix.rattib;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cloud.Hosts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** TV to TV over port 8093: the app answers a neighbour, and pulls a build from one. */
@RunWith(RobolectricTestRunner.class)
public class LanUpdateTest {

    private static String line(DataInputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) b.append((char) c);
        return b.toString();
    }

    @Test public void tvToTv() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Net.up(act);
        Net.version(act, 1);
        // This TV as the one with the build: it tells its version and sends its own apk.
        ShareServer share = new ShareServer(act);
        share.start();
        try {
            byte[] ver = ask("RATTIB-VER", -1);
            assertEquals("VER 1", new String(ver, StandardCharsets.UTF_8));
            byte[] apk = ask("RATTIB-APK", new File(act.getPackageCodePath()).length());
            assertArrayEquals(Files.readAllBytes(new File(act.getPackageCodePath()).toPath()), apk);
        } finally { share.stop(); }

        // This TV as the one behind, at 127.0.0.1/24; a neighbour at 127.0.0.2 has build 2.
        ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        byte[] build = Files.readAllBytes(Hosts.DIR.resolve("builds").resolve("rattib-2.apk"));
        List<String> heard = new CopyOnWriteArrayList<>();
        try (ServerSocket peer = new ServerSocket()) {
            peer.bind(new InetSocketAddress("127.0.0.2", ShareServer.PORT));
            Thread t = new Thread(() -> {
                while (!peer.isClosed()) try (Socket s = peer.accept()) {
                    String l = line(new DataInputStream(s.getInputStream()));
                    heard.add(l);
                    OutputStream o = s.getOutputStream();
                    if (l.equals("RATTIB-VER")) o.write("VER 2\n".getBytes());
                    else if (l.equals("RATTIB-PULL")) o.write("OK\n".getBytes());
                    else if (l.equals("RATTIB-APK")) { o.write(("APK " + build.length + "\n").getBytes()); o.write(build); }
                } catch (Exception ignored) {}
            });
            t.start();
            Updater.announce(act);
            assertTrue(heard.contains("RATTIB-PULL"));
            heard.clear();
            Updater.announce(act);   // once per version
            assertTrue(heard.isEmpty());

            // The feed published build 2 with a digest that is not this file's: refused, peer marked.
            Cloud.prefs(act).edit().putLong("srvCode", 2).putString("srvSha", Hosts.sha(new byte[1])).commit();
            Updater.checkHouse(act);
            assertFalse(Updater.pending(act).exists());
            assertEquals("127.0.0.2:2", Cloud.prefs(act).getString("badPeer", ""));
            // The published digest of this build: pulled, checked and staged.
            Cloud.prefs(act).edit().putString("srvSha", Hosts.sha(build)).remove("badPeer").commit();
            Updater.checkHouse(act);
            assertEquals(2, Updater.pendingCode(act));
            assertTrue(heard.contains("RATTIB-APK"));
        }
    }

    /** Sends one request to this TV's port 8093; reads the line, or the APK body it announces. */
    private static byte[] ask(String what, long size) throws Exception {
        for (int i = 0; ; i++) try (Socket s = new Socket("127.0.0.1", ShareServer.PORT)) {
            s.getOutputStream().write((what + "\n").getBytes());
            DataInputStream in = new DataInputStream(s.getInputStream());
            String head = line(in);
            if (size < 0) return head.getBytes(StandardCharsets.UTF_8);
            assertEquals("APK " + size, head);
            byte[] b = new byte[(int) size];
            in.readFully(b);
            return b;
        } catch (java.net.ConnectException e) {
            if (i > 50) throw e;
            Thread.sleep(100);   // the server thread is still binding
        }
    }
}
