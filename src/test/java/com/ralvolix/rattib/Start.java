package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as the TV's system would. The TV's network has
 * this machine's own LAN address; it opens the settings screen (MainActivity), starts CoreService,
 * connects the accessibility service (SleepService, which setup turns on) and opens the home
 * screen (HomeActivity), writing a PNG of both screens to target/. With -Dstart.seconds=N it keeps
 * the app running N seconds: the main looper follows real time, each activity the app starts is
 * opened (or, when it is up and single-top, handed the intent) and each that finishes is destroyed.
 * Not a test: surefire runs it only when asked by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> up = new ArrayList<>();
    private ServiceController<CoreService> core;
    private long last = System.currentTimeMillis();

    @Test public void start() throws Exception {
        Net.up(app);   // the stand-in for the outside hosts
        tv.InputService.publish();   // the stand-in for the TV's inputs
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(lan());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        Activity main = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        shot(main, "main");
        // As after the welcome flow: terms accepted, setup done (the accessibility service on), a followed team and a note.
        Terms.accept(main);
        main.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).commit();
        main.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("cfg", "{\"saver\":{\"teams\":[\"929\"]}}").commit();
        Notes.change(main, new org.json.JSONObject().put("op", "add").put("text", "موعد الطبيب الساعة ٥"));
        core = Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
        // The system connects the service once it is on; it stops CoreService and keeps the servers.
        Robolectric.buildService(SleepService.class).create().get().onServiceConnected();
        Activity home = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, HomeActivity.class));
        for (int i = 0; i < 100; i++) turn();   // the feeds answer
        shot(home, "home");
        System.out.println("rattib: running; a phone opens http://" + ShareServer.ip(app) + ":8090/?k=" + RemoteServer.pin(app));
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 0) * 1000;
        // The main looper runs on this thread: keep it turning while the servers answer.
        do turn(); while (System.currentTimeMillis() < end);
    }

    /** This machine's first non-loopback IPv4 address, as the TV's address on its LAN. */
    private static LinkAddress lan() throws Exception {
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (n.isUp() && !n.isLoopback()) for (InterfaceAddress a : n.getInterfaceAddresses())
                if (a.getAddress() instanceof Inet4Address) return new LinkAddress(a.getAddress().getHostAddress() + "/" + a.getNetworkPrefixLength());
        throw new IllegalStateException("no LAN address");
    }

    /** The app's clock moves by the real time since the last turn; then the system's part: open what was started, drop what finished. */
    private void turn() throws Exception {
        Thread.sleep(50);
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        last = now;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null || !app.getPackageName().equals(i.getComponent().getPackageName())) {
                System.out.println("rattib: asks the system for " + i);
                continue;
            }
            int mode = app.getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode;
            ActivityController<? extends Activity> on = null;
            for (ActivityController<? extends Activity> a : up)
                if (a.get().getClass().getName().equals(i.getComponent().getClassName()) && !a.get().isFinishing()) on = a;
            if (on == null || (mode == ActivityInfo.LAUNCH_MULTIPLE && (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0)) open(i);
            else {
                System.out.println("rattib: hands " + told(i));
                on.newIntent(i);
            }
        }
        for (ActivityController<? extends Activity> a : new ArrayList<>(up))
            if (a.get().isFinishing()) {
                a.pause().stop().destroy();
                up.remove(a);
                System.out.println("rattib: closed " + a.get().getClass().getSimpleName());
            }
        if (core != null && shadowOf(core.get()).isStoppedBySelf()) { core.destroy(); core = null; }
    }

    private Activity open(Intent i) throws Exception {
        ActivityController<? extends Activity> a = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
        up.add(a);
        System.out.println("rattib: opens " + told(i));
        return a.setup().get();
    }

    private static String told(Intent i) { return i.getComponent().getShortClassName() + (i.getExtras() == null ? "" : " " + i.getExtras()); }

    /** Draws the activity's window at 1920×1080 into target/<name>.png. */
    static File shot(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1920, 1080);
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target", name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("rattib: wrote " + f.getAbsolutePath());
        return f;
    }
}
