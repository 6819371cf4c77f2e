package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Casting onto the TV: photos and videos pushed from a phone are stored here and put on the
 * screen by {@link ThrowActivity}.
 *
 *   photo  — a received picture, shown full screen; the arrows move between the ones on hand.
 *   video  — a received file, played whole.
 *   url    — a video played straight from an address.
 */
final class Throw {
    private static final int KEEP_PHOTOS = 30;

    private Throw() {}

    /** The received files live here. */
    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "throw");
        // If mkdirs fails, listFiles returns null, and photos and clearVideos both treat that as
        // empty.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** A fresh, uniquely named path for an incoming photo. */
    static File newPhoto(Context c) { return fresh(dir(c), "p_", ".jpg"); }

    /**
     * Names start at the current millisecond and count up until createNewFile succeeds, so two
     * photos in the same millisecond still get distinct files. For example, two calls at t = 5000
     * give p_5000.jpg and then p_5001.jpg. Because the method is synchronized, callers in this
     * process take turns.
     */
    static synchronized File fresh(File dir, String pre, String suf) {
        long t = System.currentTimeMillis();
        for (;;) {
            File f = new File(dir, pre + t + suf);
            try {
                if (f.createNewFile()) return f;
                t++;
            } catch (Exception e) { return f; }
        }
    }

    /** Deletes photos older than 30 seconds. */
    static void clearPhotos(Context c) {
        long now = System.currentTimeMillis();
        for (File f : photos(c))
            if (now - f.lastModified() > 30 * 1000) f.delete();
    }

    /** Keeps only the newest 30 photos. */
    static void trim(Context c) {
        File[] f = photos(c);
        for (int i = 0; i < f.length - KEEP_PHOTOS; i++) f[i].delete();
    }

    /** Write one photo, return the File — or null if writing fails. */
    static File savePhoto(Context c, byte[] jpeg) {
        File f = fresh(dir(c), "p_", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(jpeg); }
        catch (Exception e) { f.delete(); return null; }
        // Keep only the newest 30.
        File[] all = photos(c);
        // The list is oldest first, so deleting indexes below length − 30 drops the oldest. With
        // 33 files, i runs over 0..2; with 30 or fewer, nothing is deleted.
        for (int i = 0; i < all.length - KEEP_PHOTOS; i++) all[i].delete();
        return f;
    }

    /** Every photo on hand, sorted by name (oldest first) — what the on-screen counter counts. */
    static File[] photos(Context c) {
        File[] f = dir(c).listFiles((d, n) -> n.startsWith("p_"));
        if (f == null) return new File[0];
        // Name order is age order only because each name is "p_" plus a millisecond count. Counts
        // with the same number of digits compare the same as text as they do as numbers.
        java.util.Arrays.sort(f, (a, b) -> a.getName().compareTo(b.getName()));
        return f;
    }

    /** Deletes every received video. */
    static void clearVideos(Context c) {
        File[] f = dir(c).listFiles((d, n) -> n.startsWith("v_"));
        if (f == null) return;
        for (File x : f) x.delete();
    }

    /**
     * Put something on the TV. `kind` is photo | video | url. `path` is a File path for
     * photo/video, or a URL for the url kind. `name` is the sender's name for the caption.
     */
    static void show(Context c, String kind, String path, String name) {
        // SINGLE_TOP hands the intent to an open ThrowActivity through onNewIntent instead of
        // stacking a second one. NEW_TASK is needed when c is not an Activity.
        c.startActivity(new Intent(c, ThrowActivity.class)
            .putExtra("kind", kind).putExtra("path", path)
            .putExtra("from", name == null ? "" : name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** One progress tick: the first one opens the progress card, later ones update it. */
    static void progress(Context c, String name, long got, long total) {
        // A count of zero marks the first tick and is the only one that carries the total. Later
        // ticks go straight to the live window and are dropped if there is none.
        if (got == 0)
            c.startActivity(new Intent(c, ThrowActivity.class)
                .putExtra("kind", "progress").putExtra("from", name == null ? "" : name)
                .putExtra("total", total)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        else ThrowActivity.progress(got, total);
    }
}
