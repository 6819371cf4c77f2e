/*
 * Tests Album.toScreen on a large JPEG stored sideways with EXIF orientation 6. It checks that the
 * screen copy is upright, 1080 rows tall, and has its colours on the expected sides. A missing
 * source must make the conversion fail. The saved copy must then appear in Album.count and
 * Album.list, in the Walls "album" list and as Brand's photo, and Album.blurOf must produce a file
 * that decodes. NATIVE graphics mode draws and decodes real pixels, which the colour checks need.
 */
package com.ralvolix.rattib;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    @Test public void largeRotatedPhotoBecomesUprightScreenCopySeenByWallsAndBrand() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // A camera photo stored sideways: top half red, bottom half blue, EXIF "rotate 90°".
        Bitmap cam = Bitmap.createBitmap(3200, 2400, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(cam); Paint p = new Paint();
        p.setColor(0xFFFF0000); g.drawRect(0, 0, 3200, 1200, p);
        p.setColor(0xFF0000FF); g.drawRect(0, 1200, 3200, 2400, p);
        File raw = new File(c.getCacheDir(), "cam.jpg");
        try (FileOutputStream o = new FileOutputStream(raw)) { cam.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        ExifInterface ex = new ExifInterface(raw.getPath());
        ex.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); ex.saveAttributes();

        File shot = new File(Album.dir(c), "a" + System.currentTimeMillis() + ".jpg");
        assertTrue(Album.toScreen(raw, shot));
        Bitmap b = BitmapFactory.decodeFile(shot.getPath());
        // Upright it is portrait 3:4, fitted to the screen's 1080 rows.
        assertEquals(1080, b.getHeight());
        // Upright the photo is 2400 × 3200; scaling it to 1080 rows gives 2400 × 1080 / 3200 = 810
        // columns, allowed to be off by 2.
        assertEquals(810, b.getWidth(), 2);
        // Turned clockwise: the stored top (red) is now on the right.
        assertEquals(0xFF, (b.getPixel(b.getWidth() - 20, 540) >> 16) & 0xFF, 40);
        assertEquals(0xFF, b.getPixel(20, 540) & 0xFF, 40);
        // A missing source returns false.
        assertFalse(Album.toScreen(new File(c.getCacheDir(), "none.jpg"), new File(Album.dir(c), "a1.jpg")));

        // A count of 1 shows that the failed call left no file behind.
        assertEquals(1, Album.count(c));
        assertEquals(shot, Album.list(c)[0]);
        assertEquals(shot.getPath(), Walls.list(c, "album").get(0).file);
        assertEquals(shot, Brand.photo(c, null));
        File blur = Album.blurOf(c, shot);
        assertTrue(blur.isFile());
        assertNotNull(BitmapFactory.decodeFile(blur.getPath()));
    }
}
