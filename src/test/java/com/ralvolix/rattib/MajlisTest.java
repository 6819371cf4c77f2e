package com.ralvolix.rattib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MajlisTest {

    private final Application c = RuntimeEnvironment.getApplication();

    private static void waitFor(String what, BooleanSupplier ok) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
            // Virtual time moves on too, so the cross-fade ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static TextView text(View v, String has) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(has)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), has);
                if (t != null) return t;
            }
        return null;
    }

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        return b;
    }

    private static byte[] jpeg(int color) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        solid(color).compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /** The photo in front: the visible ImageView's centre pixel. */
    private static int front(Activity a) {
        ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
        ViewGroup f = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < 2; i++) {
            ImageView v = (ImageView) f.getChildAt(i);
            if (v.getDrawable() != null && v.getAlpha() > 0.9f)
                { Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap(); return b.getPixel(b.getWidth() / 2, b.getHeight() / 2); }
        }
        return 0;
    }

    private static View dust(Activity a) {
        ViewGroup f = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < f.getChildCount(); i++) if (f.getChildAt(i) instanceof MajlisActivity.Dust) return f.getChildAt(i);
        return null;
    }

    private static String caption(Activity a) {
        ViewGroup f = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < f.getChildCount(); i++)
            if (f.getChildAt(i) instanceof TextView) return ((TextView) f.getChildAt(i)).getText().toString();
        return null;
    }

    private static boolean near(int a, int b) {
        for (int s = 0; s < 24; s += 8) if (Math.abs(((a >> s) & 0xFF) - ((b >> s) & 0xFF)) > 40) return false;
        return true;
    }

    @Test public void actStartsTheCardOverCloudPhotosKeysStepAndBackOrStopEnds() throws Exception {
        Net.up(c);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 2L << 30;                                                    // a roomy TV
        shadowOf(c.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        Majlis.save(c, new JSONObject().put("preset", "eid").put("bg", "design"));
        // The bundled Saudi pictures fill the slideshow before any download, so the city's photo is fetched first.
        Majlis.sync(c, Majlis.cfg(c), "design");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(Acts.act(host, "majlis", "").getBoolean("ok"));
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(MajlisActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<MajlisActivity> mc = Robolectric.buildActivity(MajlisActivity.class, i).setup();
        MajlisActivity m = mc.get();
        assertTrue(new JSONObject(new Bridge(host, null).majlis()).getBoolean("running"));
        TextView p = text(m.getWindow().getDecorView(), "عيدكم مبارك");
        assertNotNull(p);
        assertEquals(View.GONE, ((View) text(m.getWindow().getDecorView(), "امسحوا الكود").getParent()).getVisibility());
        assertEquals(View.VISIBLE, dust(m).getVisibility());
        assertEquals(0xFFE2C077, p.getCurrentTextColor());                        // gold ink
        assertSame(Fonts.file(c, "ArefRuqaa-Bold"), p.getTypeface());             // ruqaa
        // eid has no photos of its own at the stand-in: its fallback, the city's (Riyadh).
        waitFor("the stand-in's photo", () -> near(front(m), 0xFFB08850) && caption(m).startsWith("الرياض"));
        Start.shot(m, "majlis");

        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("كل عام وأنتم بخير", p.getText().toString());
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(m.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        mc.pause().stop().destroy();

        ActivityController<MajlisActivity> again = Robolectric.buildActivity(MajlisActivity.class, i).setup();
        assertTrue(Acts.act(host, "majlis", "stop").getBoolean("ok"));
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
        assertFalse(new JSONObject(new Bridge(host, null).majlis()).getBoolean("running"));
    }

    private static String read(ImageView qr) throws Exception {
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    private static JSONObject post(String token, String name, int color) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:8090/g/up?t=" + token + "&n=" + name + "&m=hi").openConnection();
        byte[] body = jpeg(color);
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "image/jpeg");
        h.setFixedLengthStreamingMode(body.length);
        try (OutputStream o = h.getOutputStream()) { o.write(body); }
        return new JSONObject(new String(h.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test public void guestsSeeTheQrAndTheirPhotosReachTheWallAtOnceOrAfterApproval() throws Exception {
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        Majlis.save(c, new JSONObject().put("guests", true));
        MajlisActivity m = Robolectric.buildActivity(MajlisActivity.class).setup().get();

        ImageView qr = (ImageView) ((LinearLayout) text(m.getWindow().getDecorView(), "امسحوا الكود").getParent()).getChildAt(0);
        assertEquals("http://192.168.1.20:8090/g?t=" + Guests.token(c), read(qr));
        // A new token from the phone: the old code stops working, so the screen shows the new one.
        String t = Guests.rotate(c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("http://192.168.1.20:8090/g?t=" + t, read(qr));

        RemoteServer rs = new RemoteServer(c, null);
        rs.start();
        try {
            JSONObject r = null;
            for (int k = 0; r == null; k++)
                try { r = post(Guests.token(c), "Noura", 0xFF20A040); }
                catch (java.net.ConnectException e) { if (k > 100) throw e; Thread.sleep(50); }
            assertFalse(r.getBoolean("wait"));
            waitFor("guest photo", () -> "من Noura · hi".equals(caption(m)) && near(front(m), 0xFF20A040));

            Majlis.save(c, new JSONObject().put("guestApprove", true));
            assertTrue(post(Guests.token(c), "Sara", 0xFFC02020).getBoolean("wait"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("من Noura · hi", caption(m));
            Guests.setOk(c, Guests.state(c).getJSONArray("pending").getJSONObject(0).getString("f"), true);
            waitFor("approved photo", () -> "من Sara · hi".equals(caption(m)) && near(front(m), 0xFFC02020));

            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            assertTrue(Acts.act(host, "guestsClear", "").getBoolean("ok"));
            assertEquals(0, Guests.count(c));
            waitFor("wall without guests", () -> !caption(m).startsWith("من "));
        } finally { rs.stop(); }
    }

    @Test public void cardFollowsLiveChangesPhrasesWrapAndQrNeedsGuestsAndAnAddress() throws Exception {
        Majlis.save(c, new JSONObject().put("preset", "wedding").put("phrase", "يا مرحبا").put("guests", true));
        MajlisActivity m = Robolectric.buildActivity(MajlisActivity.class).setup().get();
        View root = m.getWindow().getDecorView();
        TextView p = text(root, "يا مرحبا");                                   // the custom phrase comes first
        assertEquals(0xFFF4B6C2, p.getCurrentTextColor());                        // rose
        assertEquals(View.GONE, dust(m).getVisibility());                         // low on memory: no dust
        // No LAN address: no QR even with guests on.
        assertEquals(View.GONE, ((View) text(root, "امسحوا الكود").getParent()).getVisibility());
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("حيّاكم في فرحتنا", p.getText().toString());                 // before the first: the last
        assertEquals(-1, Majlis.cfg(c).getInt("pi"));

        // A change from the phone: a new preset drops the old phrase and its look.
        Majlis.save(c, new JSONObject().put("preset", "condolence"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("إنّا لله وإنّا إليه راجعون", p.getText().toString());
        assertEquals(0xFFFFFFFF, p.getCurrentTextColor());
        assertSame(Fonts.file(c, "Amiri-Bold"), p.getTypeface());
        assertNull(((View) p.getParent()).getBackground());                      // frame "none"
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("إنّا لله وإنّا إليه راجعون", p.getText().toString());      // three phrases: round again
        // Volume keys still reach the system.
        assertFalse(m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
