package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as the system would. It opens the settings
 * screen (MainActivity) and the home screen (HomeActivity), starts CoreService, and writes a PNG
 * of each screen to target/. With -Dstart.seconds=N it keeps the app running N seconds, so its
 * servers answer on 127.0.0.1 ports 8090, 8093 and 8094. Not a test: surefire runs it only when
 * asked by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    @Test public void start() throws Exception {
        Net.up(org.robolectric.RuntimeEnvironment.getApplication());   // the stand-in for the outside hosts
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shot(main, "main");
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        shot(home, "home");
        Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 0) * 1000;
        System.out.println("rattib: running; servers on 127.0.0.1:8090, 8093, 8094");
        // The main looper runs on this thread: keep it turning while the servers answer.
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); } while (System.currentTimeMillis() < end);
    }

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
