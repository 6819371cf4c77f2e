package com.ralvolix.rattib;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone's API (Hub) over HTTP on 127.0.0.1:8090, against the app's own CoreService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubTest {

    static final String LAN = "http://192.168.1.7:8090";
    Application c;
    ServiceController<CoreService> svc;
    String pin;

    @Before public void up() throws Exception {
        c = RuntimeEnvironment.getApplication();
        svc = Robolectric.buildService(CoreService.class).create();
        pin = RemoteServer.pin(c);
        for (int i = 0; ; i++) {
            try { new Socket("127.0.0.1", RemoteServer.PORT).close(); break; }
            catch (Exception e) { if (i > 200) throw e; Thread.sleep(25); }
        }
    }

    @After public void down() { svc.destroy(); }

    /** One request; the main looper turns while the server works. Returns {status, body}. */
    static String[] http(String method, String path, String origin, String type, byte[] body) throws Exception {
        FutureTask<String> f = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", RemoteServer.PORT)) {
                OutputStream o = s.getOutputStream();
                o.write((method + " " + path + " HTTP/1.1\r\nHost: 192.168.1.7:8090\r\n"
                        + (origin == null ? "" : "Origin: " + origin + "\r\n")
                        + (type == null ? "" : "Content-Type: " + type + "\r\n")
                        + (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes("UTF-8"));
                if (body != null) o.write(body);
                o.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                return b.toString("UTF-8");
            }
        });
        new Thread(f).start();
        while (!f.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        String r = f.get();
        return new String[] { r.substring(9, 12), r.substring(r.indexOf("\r\n\r\n") + 4) };
    }

    /** A Hub call with the PIN and member m; a JSONObject body goes as JSON, bytes as a file. */
    JSONObject api(String route, String m, Object body, int status) throws Exception {
        String path = "/api/" + route + (route.contains("?") ? "&" : "?") + "k=" + pin + "&m=" + (m == null ? "" : m);
        String[] r = http(body == null ? "GET" : "POST", path, LAN,
                body instanceof byte[] ? "application/octet-stream" : "application/json",
                body == null ? null : body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8"));
        assertEquals(r[1], String.valueOf(status), r[0]);
        return new JSONObject(r[1]);
    }

    String join(String id, String name) throws Exception {
        JSONObject r = api("join", null, new JSONObject().put("id", id).put("name", name).put("phone", "0555"), 200);
        return id + "." + r.getString("secret");
    }

    static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    @Test public void phoneJoinsFirstIsAdminAndSetsRights() throws Exception {
        String a = join("phoneAAAA1", "أبو سعد"), b = join("phoneBBBB2", "سعد");
        JSONObject me = api("me", a, null, 200);
        assertTrue(me.getBoolean("known"));
        assertTrue(me.getBoolean("admin"));
        assertEquals(6, me.getJSONArray("perms").length());
        me = api("me", b, null, 200);
        assertFalse(me.getBoolean("admin"));
        assertEquals("[\"talk\",\"call\",\"throw\",\"notes\"]", me.getJSONArray("perms").toString());
        // The admin narrows the guests and widens the second phone.
        api("members", a, new JSONObject().put("id", "guest").put("perms", new JSONArray().put("notes")), 200);
        api("members", a, new JSONObject().put("id", "phoneBBBB2").put("perms", new JSONArray().put("lock").put("remote")), 200);
        assertEquals("[\"notes\"]", api("me", null, null, 200).getJSONArray("perms").toString());
        assertEquals("[\"lock\",\"remote\"]", api("me", b, null, 200).getJSONArray("perms").toString());
        JSONObject list = api("members", a, null, 200);
        assertEquals(2, list.getJSONArray("list").length());
        assertEquals("[\"notes\"]", list.getJSONArray("guest").toString());
        // Re-joining with the id but without its secret is refused.
        assertEquals("taken", api("join", null, new JSONObject().put("id", "phoneBBBB2").put("name", "x"), 400).getString("error"));
    }

    @Test public void lockFromPhoneRefusesSharesUntilUnlocked() throws Exception {
        String a = join("phoneAAAA1", "الأب");
        assertEquals("رمز القفل ٤ أرقام", api("lock", a, new JSONObject().put("code", "12"), 400).getString("error"));
        api("lock", a, new JSONObject().put("code", "٤٣٢١").put("min", 30), 200);
        assertTrue(Lock.isOn(c));
        assertEquals(30 * 60_000L, Lock.until(c) - System.currentTimeMillis(), 5_000);
        assertTrue(api("me", a, null, 200).getBoolean("lock"));
        assertEquals("locked", api("throw/link", a, new JSONObject().put("url", "https://x.example/v.mp4"), 423).getString("error"));
        assertEquals("locked", api("say", a, new JSONObject().put("text", "افتح يوتيوب"), 423).getString("error"));
        assertNull(shadowOf(c).getNextStartedActivity());
        assertEquals("رمز القفل غلط", api("unlock", a, new JSONObject().put("code", "1111"), 400).getString("error"));
        assertTrue(Lock.isOn(c));
        api("unlock", a, new JSONObject().put("code", "4321"), 200);
        assertFalse(Lock.isOn(c));
    }

    @Test public void notesAddListDeleteClearAndReminderRings() throws Exception {
        String a = join("phoneAAAA1", "أم سعد");
        api("notes", a, new JSONObject().put("op", "add").put("text", "الحليب"), 200);
        JSONArray n = api("notes", a, new JSONObject().put("op", "add").put("text", "موعد الطبيب")
                .put("at", System.currentTimeMillis() + 20_000), 200).getJSONArray("notes");
        assertEquals(2, n.length());
        assertEquals("موعد الطبيب", n.getJSONObject(0).getString("text"));   // the coming reminder first
        assertEquals("أم سعد", n.getJSONObject(0).getString("by"));
        // The alarm goes off: the reminder rings as a banner (a toast while the service is off).
        shadowOf((android.app.AlarmManager) c.getSystemService(android.content.Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("موعد الطبيب\nتذكير من أم سعد"));
        assertTrue(Notes.list(c).getJSONObject(0).getBoolean("rang"));
        long id = n.getJSONObject(1).getLong("id");
        assertEquals(1, api("notes", a, new JSONObject().put("op", "del").put("id", id), 200).getJSONArray("notes").length());
        assertEquals(0, api("notes", a, new JSONObject().put("op", "clear"), 200).getJSONArray("notes").length());
        assertEquals(0, api("notes", a, null, 200).getJSONArray("notes").length());
    }
}
