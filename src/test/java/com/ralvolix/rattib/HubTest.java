/*
 * Drives the app's local HTTP and WebSocket server end to end under Robolectric. Each test starts
 * CoreService and waits for its port. It then sends raw HTTP/1.1 requests from a worker thread
 * while the test thread keeps turning the main looper, so work the server posts there can run
 * before the answer comes back. The api helper adds the PIN and member id to the query, picks GET
 * or POST by whether a body is given, and asserts the status. join registers a phone and returns
 * the "id.secret" string that later calls pass as the member. Results are checked through the
 * app's own classes and through Robolectric's record of started intents, toasts and windows.
 */
package com.ralvolix.rattib;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Context;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone's API (Hub) over HTTP on 127.0.0.1:8090, against the app's own CoreService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubTest {

    /**
     * Sent by api as the Origin and used in every Host header. It is a private-range address the
     * server accepts, unlike the origins refused in refusedOriginPinAndRights.
     */
    static final String LAN = "http://192.168.1.7:8090";
    /**
     * The test application context, given to the app's static helpers (Lock, Notes, Throw and
     * others) to read back what the server stored.
     */
    Application c;
    /**
     * Kept so that down() can destroy the service, and so that the accessibility-service test can
     * stop it early to free the port.
     */
    ServiceController<CoreService> svc;
    /**
     * Read once per test and put in the k= parameter of every api call.
     */
    String pin;

    /**
     * The PIN is read after the service is created. waitPort(true) then polls, because the port
     * may not be open yet when create() returns.
     */
    @Before public void up() throws Exception {
        c = RuntimeEnvironment.getApplication();
        svc = Robolectric.buildService(CoreService.class).create();
        pin = RemoteServer.pin(c);
        waitPort(true);
    }

    /**
     * The running check skips the destroy when a test has already stopped the service itself, as
     * withTheServiceLockScreenCallBannerAndKeys does.
     */
    @After public void down() { if (CoreService.isRunning()) svc.destroy(); }

    /**
     * Tries a plain connect every 25 ms. With open true it returns on the first connect that
     * succeeds; with open false it returns on the first that fails. After about 400 rounds,
     * roughly ten seconds, it throws an AssertionError naming the state it waited for.
     */
    static void waitPort(boolean open) throws Exception {
        for (int i = 0; ; i++) {
            try { new Socket("127.0.0.1", RemoteServer.PORT).close(); if (open) return; }
            catch (Exception e) { if (!open) return; }
            if (i > 400) throw new AssertionError("port " + open);
            Thread.sleep(25);
        }
    }

    /** The phone's address; the lockout is tried from another one, so it shuts out no later test. */
    static InetAddress from;

    /** One request; the main looper turns while the server works. Returns {status, body}. */
    static String[] http(String method, String path, String origin, String type, byte[] body) throws Exception {
        // Origin and Content-Type lines are left out when their value is null, so requests such as
        // the page fetches carry no Origin at all. Each header line ends in CRLF, as the raw
        // request below needs.
        return http(method, path, (origin == null ? "" : "Origin: " + origin + "\r\n")
                + (type == null ? "" : "Content-Type: " + type + "\r\n"), body);
    }

    /**
     * The headers arrive already formatted, which lets the WebSocket checks add Upgrade lines and
     * a foreign Origin of their own.
     */
    static String[] http(String method, String path, String headers, byte[] body) throws Exception {
        // The socket work runs on its own thread because the server posts work to the main looper.
        // That looper only advances when this thread idles it, so a blocking call here would never
        // see its answer.
        FutureTask<String> f = new FutureTask<>(() -> {
            // When from is null the socket takes any local address and an ephemeral port (0). When
            // it is set, the request seems to come from that address, which is how the lockout is
            // kept off the default one.
            try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), RemoteServer.PORT, from, 0)) {
                OutputStream o = s.getOutputStream();
                // One request line, a fixed Host, the extra headers, Content-Length only when
                // there is a body, then the blank line that ends the head.
                o.write((method + " " + path + " HTTP/1.1\r\nHost: 192.168.1.7:8090\r\n" + headers
                        + (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes("UTF-8"));
                if (body != null) o.write(body);
                o.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads until end of stream, so this relies on the server closing the connection
                // after its one answer.
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                return b.toString("UTF-8");
            }
        });
        new Thread(f).start();
        // Polls every 5 ms, each time running whatever the server has queued on the main looper,
        // until the socket task finishes.
        while (!f.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        shadowOf(Looper.getMainLooper()).idle();   // what the server posted just before answering
        String r = f.get();
        // In "HTTP/1.1 200 OK" the prefix "HTTP/1.1 " is nine characters, so substring(9, 12) is
        // the three-digit status. The body is everything after the first blank line.
        return new String[] { r.substring(9, 12), r.substring(r.indexOf("\r\n\r\n") + 4) };
    }

    /** A Hub call with the PIN and member m; a JSONObject body goes as JSON, bytes as a file. */
    JSONObject api(String route, String m, Object body, int status) throws Exception {
        // A route that already has a query, such as "update?install=1", gets its parameters after
        // "&". A null member sends an empty m=, which the tests below use for the guest. For
        // example, api("me", a, ...) asks for "/api/me?k=<pin>&m=phoneAAAA1.<secret>".
        String path = "/api/" + route + (route.contains("?") ? "&" : "?") + "k=" + pin + "&m=" + (m == null ? "" : m);
        // Anything that is not a byte array, including a String such as the "{not json" case, is
        // sent as application/json using its toString().
        String[] r = http(body == null ? "GET" : "POST", path, LAN,
                body instanceof byte[] ? "application/octet-stream" : "application/json",
                body == null ? null : body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8"));
        // The body is the failure message, so a wrong status shows the server's error text.
        assertEquals(r[1], String.valueOf(status), r[0]);
        // Every call made through api expects a JSON object body, including error answers.
        return new JSONObject(r[1]);
    }

    /**
     * Joins as nobody (null member) and returns the member string the server expects: id, a dot,
     * then the secret it hands back.
     */
    String join(String id, String name) throws Exception {
        JSONObject r = api("join", null, new JSONObject().put("id", id).put("name", name).put("phone", "0555"), 200);
        return id + "." + r.getString("secret");
    }

    /**
     * A single-colour image of the given size, compressed at quality 90, used as a small valid
     * photo upload.
     */
    static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /**
     * The first phone to join is admin with six rights; the second gets the four default rights.
     * The test then narrows the guest rights, widens the second phone's, and checks that the
     * member list keeps guest rights apart from its two phones.
     */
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
        // With no member the call is answered as a guest, so it shows the guest rights just set.
        assertEquals("[\"notes\"]", api("me", null, null, 200).getJSONArray("perms").toString());
        assertEquals("[\"lock\",\"remote\"]", api("me", b, null, 200).getJSONArray("perms").toString());
        JSONObject list = api("members", a, null, 200);
        assertEquals(2, list.getJSONArray("list").length());
        assertEquals("[\"notes\"]", list.getJSONArray("guest").toString());
        // The settings page sees the phones too.
        android.app.Activity act = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        assertTrue(Acts.act(act, "memberAdmin", "phoneBBBB2").getBoolean("ok"));
        assertTrue(api("me", b, null, 200).getBoolean("admin"));
        assertTrue(Acts.act(act, "memberDel", "phoneBBBB2").getBoolean("ok"));
        // After memberDel the phone is unknown again, so the same member string no longer
        // identifies it.
        assertFalse(api("me", b, null, 200).getBoolean("known"));
        // Re-joining with the id but without its secret is refused.
        assertEquals("taken", api("join", null, new JSONObject().put("id", "phoneAAAA1").put("name", "x"), 400).getString("error"));
    }

    /**
     * A two-digit code is refused. A code given in Arabic-Indic digits is accepted and later
     * opened with ASCII "4321", so both digit forms count as the same code. While locked, sharing
     * answers 423.
     */
    @Test public void lockFromPhoneRefusesSharesUntilUnlocked() throws Exception {
        String a = join("phoneAAAA1", "الأب");
        assertEquals("رمز القفل ٤ أرقام", api("lock", a, new JSONObject().put("code", "12"), 400).getString("error"));
        api("lock", a, new JSONObject().put("code", "٤٣٢١").put("min", 30), 200);
        assertTrue(Lock.isOn(c));
        assertTrue(api("me", a, null, 200).getBoolean("lock"));
        assertEquals("locked", api("throw/link", a, new JSONObject().put("url", "https://x.example/v.mp4"), 423).getString("error"));
        assertEquals("رمز القفل غلط", api("unlock", a, new JSONObject().put("code", "1111"), 400).getString("error"));
        assertTrue(Lock.isOn(c));
        api("unlock", a, new JSONObject().put("code", "4321"), 200);
        assertFalse(Lock.isOn(c));
    }

    /**
     * The second note has an "at" 20 seconds ahead and is listed first. The reminder is rung by
     * firing the next scheduled alarm's PendingIntent by hand and running the looper.
     */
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
        // The stored note is marked as rung once the alarm fires.
        assertTrue(Notes.list(c).getJSONObject(0).getBoolean("rang"));
        // Index 1 is the plain note without a time; its id is what the delete below removes.
        long id = n.getJSONObject(1).getLong("id");
        assertEquals(1, api("notes", a, new JSONObject().put("op", "del").put("id", id), 200).getJSONArray("notes").length());
        assertEquals(0, api("notes", a, new JSONObject().put("op", "clear"), 200).getJSONArray("notes").length());
        assertEquals(0, api("notes", a, null, 200).getJSONArray("notes").length());
        // A guest's note is signed with the name the remote page sends.
        String[] g = http("POST", "/api/notes?k=" + pin + "&m=&n=" + URLEncoder.encode("أبو علي", "UTF-8"), LAN, "application/json",
                new JSONObject().put("op", "add").put("text", "القهوة").toString().getBytes("UTF-8"));
        assertEquals("أبو علي", new JSONObject(g[1]).getJSONArray("notes").getJSONObject(0).getString("by"));
    }

    /**
     * The shadow media player reports a 400 ms clip for any source, so playback can end while the
     * looper is advanced.
     */
    @Test public void voiceMessagePlaysWithItsBanner() throws Exception {
        String a = join("phoneAAAA1", "أبو سعد");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 0));
        api("voice", a, new byte[20_000], 200);
        assertTrue(Voice.busy());
        // One message at a time: a second one while the first plays is refused and not kept.
        assertEquals("الشاشة مشغولة برسالة ثانية", api("voice", a, new byte[10], 400).getString("error"));
        // Up to 200 rounds, each sleeping 10 ms of real time and advancing the main looper by 100
        // ms, until the player is no longer busy.
        for (int i = 0; i < 200 && Voice.busy(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        assertFalse(Voice.busy());
        assertTrue(ShadowToast.showedToast("رسالة من أبو سعد\nرسالة صوتية من الجوال"));
        // After playback the voice cache folder is empty, so neither the played file nor the
        // refused second one remains.
        assertEquals(0, new File(c.getCacheDir(), "voice").list().length);
    }

    @Test public void throwPhotosVideoAndLinks() throws Exception {
        String a = join("phoneAAAA1", "سعد");
        // Bytes that are no picture are refused, however small.
        assertEquals("ما قدرنا نفتح الصورة", api("throw/photo", a, "not a photo".getBytes("UTF-8"), 400).getString("error"));
        assertEquals(0, Throw.photos(c).length);
        api("throw/photo", a, jpeg(640, 360, 0xFF2060A0), 200);
        // The count covers all photos kept so far: 2 after the second upload.
        assertEquals(2, api("throw/photo", a, jpeg(800, 450, 0xFFA02020), 200).getInt("count"));
        Intent last = shadowOf(c).getNextStartedActivity();   // the latest start comes first
        assertEquals(ThrowActivity.class.getName(), last.getComponent().getClassName());
        assertEquals("photo", last.getStringExtra("kind"));
        // Index 1 in Throw.photos is the latest upload, the one the newest started activity shows.
        assertEquals(Throw.photos(c)[1].getPath(), last.getStringExtra("path"));
        assertEquals("سعد", last.getStringExtra("from"));
        // A big camera photo is fitted to the screen here.
        Bitmap big = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        java.util.Random r = new java.util.Random(1);
        for (int y = 0; y < 2000; y += 2) for (int x = 0; x < 3000; x += 2) big.setPixel(x, y, r.nextInt());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.JPEG, 100, o);
        assertTrue(o.size() > 2 << 20);
        api("throw/photo", a, o.toByteArray(), 200);
        File shown = new File(shadowOf(c).getNextStartedActivity().getStringExtra("path"));
        // The 3000-pixel-wide upload is shown from a stored copy 1620 pixels wide, which confirms
        // it was resized.
        assertEquals(1620, android.graphics.BitmapFactory.decodeFile(shown.getPath()).getWidth());
        // The latest photos step with the arrows on the TV.
        ThrowActivity t = Robolectric.buildActivity(ThrowActivity.class, last).setup().get();
        t.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, field(t, "photoAt"));
        t.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        t.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(2, field(t, "photoAt"));

        // 300,000 zero bytes posted as a video file.
        byte[] clip = new byte[300_000];
        api("throw/video", a, clip, 200);
        // A video upload starts two activities, the progress card and then the video. Because the
        // latest comes out first, v is popped before p.
        Intent v = shadowOf(c).getNextStartedActivity(), p = shadowOf(c).getNextStartedActivity();
        assertEquals("progress", p.getStringExtra("kind"));
        assertEquals(300_000, p.getLongExtra("total", 0));
        assertEquals("video", v.getStringExtra("kind"));
        assertEquals(300_000, new File(v.getStringExtra("path")).length());

        // The URL is picked out of text that has a word before it and is classed as "video".
        assertEquals("video", api("throw/link", a, new JSONObject().put("url", "شوف https://x.example/a.mp4"), 200).getString("how"));
        Intent link = shadowOf(c).getNextStartedActivity();
        assertEquals("https://x.example/a.mp4", link.getStringExtra("path"));
        // On the TV the clip ends, then a photo and, while it still decodes, the link come in:
        // the link plays alone, the window stays, and the received clip is deleted.
        org.robolectric.android.controller.ActivityController<ThrowActivity> tc = Robolectric.buildActivity(ThrowActivity.class, v).setup();
        // Ends the first clip by calling the VideoView's completion listener directly.
        shadowOf((android.widget.VideoView) field(tc.get(), "video")).getOnCompletionListener().onCompletion(null);
        java.util.concurrent.ExecutorService decoder = (java.util.concurrent.ExecutorService) field(tc.get(), "decoder");
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Parks a task on the decoder until hold is released, so the photo from newIntent(last) is
        // still being decoded when the link intent arrives.
        decoder.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        tc.newIntent(last).newIntent(link);
        hold.countDown();
        // Waits for an empty task to pass through the decoder after the hold is released, then
        // lets three seconds of looper time run any posted results.
        decoder.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(tc.get().isFinishing());
        // No image was set, so the late photo decode did not cover the link that plays.
        assertNull(((android.widget.ImageView) field(tc.get(), "img")).getDrawable());
        assertFalse(new File(v.getStringExtra("path")).exists());
        // Plain-http video links are refused. With no app resolving the short video link, it is
        // refused too.
        assertEquals("روابط الفيديو لازم تكون https", api("throw/link", a, new JSONObject().put("url", "http://x.example/a.mp4"), 400).getString("error"));
        assertEquals("ما فيه برنامج يوتيوب في الشاشة", api("throw/link", a, new JSONObject().put("url", "https://youtu.be/abcdefghijk"), 400).getString("error"));
        // Registers a resolve entry so the package manager finds an activity for this ACTION_VIEW
        // intent in that package. The same short link is then accepted with how set to the app
        // route.
        Intent yt = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.youtube.com/watch?v=abcdefghijk")).setPackage("com.google.android.youtube.tv");
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.google.android.youtube.tv";
        ri.activityInfo.name = "Main";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(yt, ri);
        assertEquals("youtube", api("throw/link", a, new JSONObject().put("url", "https://youtu.be/abcdefghijk"), 200).getString("how"));

        // A video that breaks off on its way: the TV's progress card says so and closes.
        try (Socket s = new Socket("127.0.0.1", RemoteServer.PORT)) {
            s.getOutputStream().write(("POST /api/throw/video?k=" + pin + "&m=" + a + " HTTP/1.1\r\nHost: 192.168.1.7:8090\r\nOrigin: " + LAN
                    + "\r\nContent-Length: 300000\r\n\r\n").getBytes("UTF-8"));
            s.getOutputStream().write(new byte[1000]);
            Intent[] pr = new Intent[1];
            // Each check pops the newest started intent and stops on one whose kind is progress,
            // giving up after 10,000.
            Acts.until("progress", 10_000, () -> (pr[0] = shadowOf(c).getNextStartedActivity()) != null && "progress".equals(pr[0].getStringExtra("kind")));
            ThrowActivity tp = Robolectric.buildActivity(ThrowActivity.class, pr[0]).setup().get();
            s.shutdownOutput();
            assertTrue(new String(s.getInputStream().readAllBytes(), "UTF-8").contains("ما وصل الفيديو كامل"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // After the error answer and three seconds of looper time, the progress card has
            // finished itself.
            assertTrue(tp.isFinishing());
        }
    }

    /**
     * Reads a private field declared on the object's own class. getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void albumPhotoFromPhoneAndTheLook() throws Exception {
        String a = join("phoneAAAA1", "سعد");
        // Asked as a guest. The current palette is the first theme listed, and the phone wallpaper
        // path is built from it.
        JSONObject look = api("look", null, null, 200);
        String other = look.getString("palette");
        assertEquals(other, look.getJSONArray("themes").getString(0));
        assertEquals("/bg/rattib/" + look.getString("palette") + "-phone.jpg", look.getString("phoneWall"));
        assertEquals(0, look.getInt("album"));
        assertEquals(1, api("album", a, jpeg(2400, 1200, 0xFF40A040), 200).getInt("album"));
        File f = Album.list(c)[0];
        // A 2400-pixel-wide album upload is stored 1920 wide.
        assertEquals(1920, android.graphics.BitmapFactory.decodeFile(f.getPath()).getWidth());
        // The album photo becomes the TV's palette. While the licence is locked the default look
        // outranks it on screen, so this checks what setLook saved, behind that check.
        api("setLook", a, new JSONObject().put("palette", "photo"), 200);
        JSONObject cfg = Brand.cfg(c);
        assertEquals("photo", cfg.getString("palette"));
        assertEquals(f.getPath(), cfg.getJSONObject("photo").getString("full"));
        assertTrue(new File(cfg.getJSONObject("photo").getString("blur")).isFile());
        assertEquals("ثيم مو معروف", api("setLook", a, new JSONObject().put("palette", "nope"), 400).getString("error"));
        assertEquals("photo", Brand.cfg(c).getString("palette"));
        api("setLook", a, new JSONObject().put("palette", other), 200);
        assertEquals(other, Brand.cfg(c).getString("palette"));
    }

    /** Guest uploads wait for the Majlis mode, which is behind the licence: the phone sets it up only. */
    @Test public void majlisSettingsAndNewCode() throws Exception {
        String a = join("phoneAAAA1", "المضيف");
        api("majlis", a, new JSONObject().put("guests", true).put("guestApprove", true).put("phrase", "حياكم الله"), 200);
        assertEquals("حياكم الله", Majlis.cfg(c).getString("phrase"));
        assertTrue(Guests.on(c) && Guests.approve(c));
        // The current guest token is kept to show that majlis/code replaces it.
        String t = Guests.token(c);
        assertEquals(0, api("majlis", a, null, 200).getJSONObject("guests").getInt("waiting"));
        // A new code shuts the old link out.
        api("majlis/code", a, new JSONObject(), 200);
        assertNotEquals(t, Guests.token(c));
    }

    @Test public void updateFromPhoneIsCheckedAndAdminOnly() throws Exception {
        String a = join("phoneAAAA1", "المسؤول"), b = join("phoneBBBB2", "ولد");
        byte[] notApk = "not an apk".getBytes("UTF-8");
        // A member without admin gets 401 "perm" before the file is looked at. The admin gets the
        // content error, with or without install=1.
        assertEquals("perm", api("update", b, notApk, 401).getString("error"));
        assertEquals("الملف مو تحديث لـ«رتّب شاشتك»", api("update", a, notApk, 400).getString("error"));
        assertEquals("الملف مو تحديث لـ«رتّب شاشتك»", api("update?install=1", a, notApk, 400).getString("error"));
        // Neither the pending update nor a phone.apk copy exists after a refused file.
        assertFalse(Updater.pending(c).exists());
        assertFalse(new File(c.getFilesDir(), "phone.apk").exists());
        // The newer build signed with our key (the one the update stand-in serves) is staged.
        Net.up(c);
        byte[] build = java.nio.file.Files.readAllBytes(cloud.Hosts.DIR.resolve("builds").resolve("rattib-2.apk"));
        api("update", a, build, 200);
        // The staged version code, 2, matches the build file sent.
        assertEquals(2, Updater.pendingCode(c));
    }

    @Test public void sayReachesVoiceActivityAsHeard() throws Exception {
        String a = join("phoneAAAA1", "سعد");
        api("say", a, new JSONObject().put("text", "وش اقول"), 200);
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("وش اقول", i.getStringExtra("heard"));
        // VoiceActivity's licence gate answers it: the settings page at «activate».
        assertTrue(Robolectric.buildActivity(VoiceActivity.class, i).setup().get().isFinishing());
        // After the licence gate closes VoiceActivity, the next started intent opens the settings
        // at the activate section.
        assertEquals("activate", shadowOf(c).getNextStartedActivity().getStringExtra("section"));
    }

    @Test public void remotePageAndKeyChannel() throws Exception {
        // The homeFp preference is committed before the page is fetched; the page carries it as
        // the HFP variable and not as the other marker.
        c.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putString("homeFp", "fp42").commit();
        String[] page = http("GET", "/?k=" + pin, null, null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("var HFP = \"fp42\";") && !page[1].contains("rattib:hfp"));
        assertTrue(page[1].contains("/ws?k=") && page[1].contains("/pc"));
        // The talk page is another origin: the member goes along on its link and on to /talkws, which checks their right.
        assertTrue(page[1].contains(":8094/talk?m='+encodeURIComponent(M)"));
        assertTrue(new String(c.getAssets().open("talk.html").readAllBytes(), "UTF-8").contains("/talkws?k=\" + encodeURIComponent(pin) + \"&m=\" + encodeURIComponent(M)"));
        // A PNG file starts with byte 0x89 and then "PNG". Those three ASCII characters survive
        // the UTF-8 decode at offset 1.
        assertTrue(http("GET", "/icon.png", null, null, null)[1].startsWith("PNG", 1));
        // Upgrade headers for the /ws handshake, reused by every case below.
        String a = join("phoneAAAA1", "سعد"), ws = "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";
        // Checks run in this order: a foreign origin gives "origin", a wrong PIN "bad pin", and no
        // member "perm". With all three right, the licence check answers 402 "activate".
        assertEquals("origin", http("GET", "/ws?k=" + pin + "&m=" + a, ws + "Origin: http://evil.example\r\n", null)[1]);
        assertEquals("bad pin", http("GET", "/ws?k=x&m=" + a, ws, null)[1]);
        assertEquals("perm", http("GET", "/ws?k=" + pin, ws, null)[1]);
        String[] r = http("GET", "/ws?k=" + pin + "&m=" + a, ws + "Origin: " + LAN + "\r\n", null);
        assertEquals("402", r[0]);
        assertEquals("activate", r[1]);
    }

    @Test public void refusedOriginPinAndRights() throws Exception {
        String a = join("phoneAAAA1", "الأب"), b = join("phoneBBBB2", "ولد");
        for (String o : new String[] { "http://evil.example", "http://172.32.0.1" })
            assertEquals(o, "403", http("GET", "/api/me?k=" + pin, o, null, null)[0]);
        assertEquals("200", http("GET", "/api/me?k=" + pin, "https://10.1.2.3:8090", null, null)[0]);
        // The PIN typed in Arabic digits, sent URL-encoded as the pages send it.
        StringBuilder ar = new StringBuilder();
        // Maps each ASCII digit to its Arabic-Indic form by offset from '٠', so '7' becomes '٧'.
        for (char d : pin.toCharArray()) ar.append((char) (d - '0' + '٠'));
        assertEquals("200", http("GET", "/api/me?k=" + URLEncoder.encode(ar.toString(), "UTF-8"), LAN, null, null)[0]);
        // Five different wrong PINs shut this address out, even with the right PIN; the token still opens.
        from = InetAddress.getByName("127.0.0.2");
        // i walks four-digit candidates and skips the real PIN, while n counts wrong tries until
        // five. For example, with a PIN of 0002 it sends 0000, 0001, 0003, 0004 and 0005.
        for (int i = 0, n = 0; n < 5; i++) {
            String w = String.format("%04d", i);
            if (w.equals(pin)) continue;
            assertEquals("bad pin", new JSONObject(http("GET", "/api/me?k=" + w, LAN, null, null)[1]).getString("error"));
            n++;
        }
        // From the shut-out address even the right PIN gets 429, while RemoteServer.token still
        // opens.
        assertEquals("429", http("GET", "/api/me?k=" + pin, LAN, null, null)[0]);
        assertEquals("200", http("GET", "/api/me?k=" + RemoteServer.token(c), LAN, null, null)[0]);
        // Later requests go back to the default address, which was never shut out.
        from = null;
        api("me", a, null, 200);
        // Rights: a guest may not lock, a member may not manage members or update, a right taken away is gone.
        assertEquals("perm", api("lock", null, new JSONObject().put("code", "1234"), 401).getString("error"));
        assertFalse(Lock.isOn(c));
        api("members", b, null, 401);
        // With its default rights, member b's ftp link fails the URL check (400). Once its rights
        // are cut to notes, the same call gets 401, so the rights check comes first.
        api("throw/link", b, new JSONObject().put("url", "ftp://x"), 400);
        api("members", a, new JSONObject().put("id", "phoneBBBB2").put("perms", new JSONArray().put("notes")), 200);
        api("throw/link", b, new JSONObject().put("url", "ftp://x"), 401);
        // Taking admin from the only admin is refused.
        assertEquals("لازم يبقى مسؤول واحد على الأقل", api("members", a, new JSONObject().put("id", "phoneAAAA1").put("admin", false), 400).getString("error"));
        api("nope", a, null, 404);
        // A malformed JSON body gets 400.
        api("notes", a, "{not json", 400);
    }

    @Test public void withTheServiceLockScreenCallBannerAndKeys() throws Exception {
        // The accessibility service takes the servers over, with its key channel and windows.
        svc.destroy();
        waitPort(false);
        ServiceController<SleepService> sc = Robolectric.buildService(SleepService.class).create();
        sc.get().onServiceConnected();
        try {
            waitPort(true);
            String a = join("phoneAAAA1", "أبو فهد");
            // Served through the accessibility service, me reports that keys are available.
            assertTrue(api("me", a, null, 200).getBoolean("keys"));
            // Behind the licence check on /ws: its frame loop answers a ping and goes back; while
            // the screen is locked the keys stop there.
            assertArrayEquals(new byte[] { (byte) 0x8A, 2, 'h', 'i' }, frames(a, "back"));
            // The "back" text frame was turned into the global back action.
            assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(sc.get()).getGlobalActionsPerformed());
            api("lock", a, new JSONObject().put("code", "2468").put("min", 60), 200);
            assertTrue(Overlay.locked());
            // While locked, both keys are dropped, so the recorded actions stay at one.
            frames(a, "back\nhome");
            assertEquals(1, shadowOf(sc.get()).getGlobalActionsPerformed().size());
            api("unlock", a, new JSONObject().put("code", "2468"), 200);
            assertFalse(Overlay.locked());
            // The shadow window manager lists the views added to windows, which is where the call
            // banner is looked for.
            ShadowWindowManagerImpl wm = Shadow.extract(sc.get().getSystemService(android.content.Context.WINDOW_SERVICE));
            api("call", a, new JSONObject(), 200);
            // texts joins each TextView's text followed by "|", so the newest window starts with
            // the caller's name and then the banner line.
            assertTrue(texts(wm.getViews().get(wm.getViews().size() - 1)).startsWith("أبو فهد|نداء من الجوال"));
            api("callEnd", a, new JSONObject(), 200);
            // After callEnd, no remaining window shows the call text.
            for (android.view.View v : wm.getViews()) assertFalse(texts(v).contains("نداء"));
        } finally { sc.destroy(); }
    }

    /** Runs the live server's frame loop on a ping, one text frame and a close; returns what it wrote. */
    byte[] frames(String m, String text) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        // 0x89 is a final ping frame and 0x82 a masked length of 2. With mask 1, 2, 3, 4 the bytes
        // 'h'^1 and 'i'^2 unmask to "hi". 0x81 is a final text frame whose masked one-byte length
        // only fits texts under 126 bytes, with a zero mask so the text goes in raw.
        in.write(new byte[] { (byte) 0x89, (byte) 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2, (byte) 0x81, (byte) (0x80 | text.getBytes("UTF-8").length), 0, 0, 0, 0 });
        in.write(text.getBytes("UTF-8"));
        // 0x88 with 0x80 is a masked close frame with no payload, which ends the loop.
        in.write(new byte[] { (byte) 0x88, (byte) 0x80, 0, 0, 0, 0 });
        // The private frames method is called by reflection on the running RemoteServer.live
        // instance, with the PIN and member that /ws would have passed.
        java.lang.reflect.Method f = RemoteServer.class.getDeclaredMethod("frames", InputStream.class, OutputStream.class, String.class, String.class);
        f.setAccessible(true);
        f.invoke(RemoteServer.live, new java.io.ByteArrayInputStream(in.toByteArray()), out, pin, m);
        // Runs what frames posted to the main looper, such as key actions, before the written
        // bytes are returned.
        shadowOf(Looper.getMainLooper()).idle();
        return out.toByteArray();
    }

    /**
     * Walks the view tree depth first and joins every TextView's text, each followed by "|". Views
     * that are neither text nor groups add nothing.
     */
    static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
