package com.ralvolix.rattib;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** ألبوم البيت: صور a<وقت>.jpg بحجم الشاشة، ونسخ مغبّشة صغيرة لأي خلفية. */
final class Album {

    private Album() {}

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "album");
        d.mkdirs();
        return d;
    }

    /** The album's photos, newest first (the name carries the time it was added). */
    static File[] list(Context c) {
        File[] fs = dir(c).listFiles((d, n) -> n.matches("a\\d+\\.jpg"));
        if (fs == null) return new File[0];
        Arrays.sort(fs, (x, y) -> Long.compare(stamp(y), stamp(x)));
        return fs;
    }

    static int count(Context c) { return list(c).length; }

    private static long stamp(File f) {
        String n = f.getName();
        try { return Long.parseLong(n.substring(1, n.length() - 4)); } catch (Exception e) { return 0; }
    }

    /** A small blurred copy of a wallpaper on disk, made on first ask and kept in the cache. */
    static File blurOf(Context c, File img) {
        File d = new File(c.getCacheDir(), "blur");
        d.mkdirs();
        // Path and time in the name: a replaced photo gets a new copy.
        File out = new File(d, Integer.toHexString(img.getPath().hashCode()) + "_" + img.lastModified() + ".jpg");
        if (out.isFile()) return out;
        Bitmap b = ThrowActivity.decode(img, 320, 180);
        Bitmap bl = ArtView.blur(b);
        if (b != null) b.recycle();
        // An unreadable photo still gets a plain dark copy, so callers always find the file.
        if (bl == null) { bl = Bitmap.createBitmap(240, 135, Bitmap.Config.RGB_565); bl.eraseColor(0xFF04101C); }
        write(bl, out);
        bl.recycle();
        return out;
    }

    /** Decode, turn upright, fit into 1920×1080 and save as JPEG; false on any failure. */
    static boolean toScreen(File in, File out) {
        try {
            Bitmap b = ThrowActivity.decode(in, 1920, 1080);
            if (b == null) return false;
            float s = Math.min(1f, Math.min(1920f / b.getWidth(), 1080f / b.getHeight()));
            if (s < 1f) {
                Bitmap r = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)),
                        Math.max(1, Math.round(b.getHeight() * s)), true);
                if (r != b) b.recycle();
                b = r;
            }
            boolean ok = write(b, out);
            b.recycle();
            return ok;
        } catch (Throwable t) { return false; }
    }

    private static boolean write(Bitmap b, File out) {
        try (FileOutputStream o = new FileOutputStream(out)) {
            return b.compress(Bitmap.CompressFormat.JPEG, 88, o);
        } catch (Exception e) { out.delete(); return false; }
    }
}
