/*
 * Builds the wallpaper choices for each mode from theme pictures, album photos, bundled landscapes
 * and generated colour meshes, then picks one and decodes it as a bitmap. list assembles the
 * candidates per mode, find resolves a stored id back to its Wall, and pick chooses from list
 * while avoiding the last one. frost and full turn a Wall into a bitmap, falling back to a blurred
 * copy or a mesh when decoding gives nothing.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class Walls {

    /** One wallpaper the provider can deliver. Exactly one of file/mesh is set. */
    static final class Wall {
        /**
         * A file starting with "/" is an absolute path on disk and is read directly; any other
         * file is an asset path.
         */
        final String id, name, file, credit;
        final int[] mesh;   // colours for built-in abstracts, base first
        Wall(String id, String name, String file, String credit, int[] mesh) {
            this.id = id; this.name = name; this.file = file; this.mesh = mesh;
            this.credit = credit;
        }
    }

    /**
     * Entry i maps to id "nNN" and asset bg/NN.jpg, numbered from 1 with two-digit padding.
     */
    private static final String[] NATURE = {
            "شلال في اسكتلندا", "غابة في ألمانيا", "بحيرة في إستونيا",
            "شلالات فيكتوريا", "شلال غولفوس", "شلالات لاوس", "شلال سيلفوس",
            "بحيرة في النمسا", "بحيرة في فرنسا", "بحيرة ميي",
            "جبال القرم", "سد حتا", "بحيرة جبلية", "مضيق في النرويج",
            "وادي في النمسا", "شاطئ في آيسلندا"};

    // Built-in abstracts: id, Arabic name, then five #rrggbb colours (base first).
    private static final Object[][] MESH = {
            {"dawn",   "فجر",    "#2a1b3d", "#ff7e5f", "#feb47b", "#6a4c93", "#c06c84"},
            {"sea",    "بحر",    "#04223b", "#00c6ff", "#0072ff", "#00d2a8", "#1b3b6f"},
            {"desert", "صحراء",  "#3b2414", "#f6c177", "#e07a5f", "#b56576", "#f2cc8f"},
            {"night",  "ليل",    "#0b0b2b", "#5b5bd6", "#9d4edd", "#1e3a8a", "#3c096c"},
            {"palm",   "نخيل",   "#0b2a22", "#2ec4b6", "#90be6d", "#1b4332", "#43aa8b"},
            {"gold",   "ذهبي",   "#241a0b", "#f5c451", "#c08a3e", "#7f5539", "#ffe8a3"},
            {"rose",   "وردي",   "#2b0f1f", "#ff8fa3", "#c9184a", "#ffb3c1", "#590d22"},
            {"graphite","رمادي", "#15181d", "#4a5568", "#718096", "#2d3748", "#a0aec0"},
    };

    private static final Random RND = new Random();

    private Walls() {}

    /** Everything available for a mode.
     *  Modes: rattib | solid | themes | album | nature | mesh | sa | daily | mix */
    static List<Wall> list(Context c, String mode) {
        List<Wall> w = new ArrayList<>();
        if ("rattib".equals(mode)) {
            Brand.P p = Brand.current(c); // its own wallpaper, keyed per theme
            w.add(new Wall("t-" + p.id, p.name,
                    Brand.wallFile(c, Brand.cfg(c)), "", null));
            return w;
        }
        if ("solid".equals(mode)) {
            // One plain colour from the current theme, no picture.
            Brand.P p = Brand.current(c);
            w.add(new Wall("solid", "لون سادة", null, "", Brand.solid(p)));
            return w;
        }
        if ("themes".equals(mode)) {
            for (Brand.P p : Brand.all(c))
                w.add(new Wall("t-" + p.id, p.name,
                        "bg/rattib/" + p.id + ".jpg", "", null));
            return w;
        }
        if ("album".equals(mode)) {
            for (File f : Album.list(c))
                w.add(new Wall(f.getName().replace(".jpg", ""),
                        "ألبوم البيت", f.getPath(), "", null));
            return w;
        }

        // Any mode not named here, "mix" included, counts as mix and gets the nature, sa and mesh
        // sets together.
        boolean mix = !"nature".equals(mode) && !"mesh".equals(mode)
                && !"sa".equals(mode) && !"daily".equals(mode);
        // Daily adds the theme pictures, nature and sa sets but never the mesh abstracts.
        if ("daily".equals(mode)) w.addAll(list(c, "themes"));
        if (mix || mode.equals("nature") || mode.equals("daily"))
            for (int i = 0; i < NATURE.length; ++i)
                w.add(new Wall("n" + (i < 9 ? "0" : "") + (i + 1), NATURE[i],
                        "bg/" + (i < 9 ? "0" : "") + (i + 1) + ".jpg", "", null));
        if (mix || mode.equals("sa") || mode.equals("daily")) w.addAll(sa(c));
        if (mix || mode.equals("mesh")) for (Object[] m : MESH) {
            int[] stops = new int[5];
            for (int i = 0; i < 5; ++i) stops[i] = Color.parseColor((String) m[i + 2]);
            w.add(new Wall((String) m[0], (String) m[1], null, "", stops));
        }
        return w;
    }

    /** Bundled landscapes listed in bg/sa/list.json, with their names and credits. */
    private static List<Wall> sa(Context c) {
        List<Wall> out = new ArrayList<>();
        try (InputStream in = c.getAssets().open("bg/sa/list.json")) {
            byte[] b = new byte[in.available()];
            // A single read may return fewer bytes than asked, so the loop keeps reading until the
            // buffer is full or the stream ends.
            for (int off = 0; off < b.length; ) {
                int n = in.read(b, off, b.length - off);
                if (n < 0) break;
                off += n;
            }
            JSONArray a = new JSONArray(new String(b, "UTF-8"));
            for (int i = 0; i < a.length(); ++i) {
                JSONObject o = a.getJSONObject(i);
                // Ids come from the position in list.json, so reordering that file changes which
                // picture a stored id refers to.
                out.add(new Wall("s" + (i + 1), o.optString("name"),
                        "bg/sa/" + o.optString("file"), o.optString("credit"),
                        null));
            }
        } catch (Exception e) {
            // Asset missing: the list quietly lacks the set.
        }
        return out;
    }

    /** Resolve a wall by id across the built-in sets (for re-displaying the last one). */
    static Wall find(Context c, String id) {
        // A "t-" id not found among the themes falls through to the mix lookup below.
        if (id.startsWith("t-"))
            for (Wall w : list(c, "themes")) if (w.id.equals(id)) return w;
        // Ids starting with "a" and longer than six characters are looked up in the album; every
        // other id, such as "n03" or "dawn", is looked up in the mix set.
        for (Wall w : list(c, id.startsWith("a") && id.length() > 6 ? "album" : "mix"))
            if (w.id.equals(id)) return w;
        return null;
    }

    /** Pick one wall for the given settings (fixed id or kind), avoiding a repeat of the last one.
     *  "daily" rotates by day of year. */
    static Wall pick(Context c, JSONObject prefs, Wall last) {
        if (prefs == null) prefs = new JSONObject();
        String fixed = prefs.optString("id", "");
        // A fixed id that no longer resolves falls back to choosing by kind.
        if (!fixed.isEmpty()) { Wall w = find(c, fixed); if (w != null) return w; }
        String mode = prefs.optString("kind", "rattib");
        List<Wall> all = list(c, mode);
        // An empty set, such as an album with no photos, falls back to the theme's own wallpaper.
        if (all.isEmpty()) all = list(c, "rattib");
        if ("daily".equals(mode)) {
            // Example: on day 40 of the year with 30 walls, the index is 40 % 30 = 10, so every
            // call that day gives the same wall.
            return all.get(Calendar.getInstance()
                    .get(Calendar.DAY_OF_YEAR) % all.size());
        }
        // A one-entry list is returned directly, because the retry loop below would never end if
        // that entry were also the last one shown.
        if (all.size() == 1) return all.get(0);
        Wall n;
        do { n = all.get(RND.nextInt(all.size())); } while (last != null && n.id.equals(last.id));
        return n;
    }

    /** Small blurred backdrop for a wall. */
    static Bitmap frost(Context c, Wall wall) {
        if (wall.mesh != null) return mesh(wall.mesh, 480, 270);
        // Album photos use their blurred copy from Album.blurOf. Asset paths swap the bg/ prefix,
        // so bg/sa/x.jpg becomes bg/blur/sa/x.jpg.
        Bitmap b = wall.file.startsWith("/")
                ? decode(c, Album.blurOf(c, new File(wall.file)).getPath(), 1)
                : decode(c, wall.file.replaceFirst("^bg/", "bg/blur/"), 1);
        // When no blurred picture decodes, the second mesh entry ("sea") is drawn instead.
        return b != null ? b : mesh(list(c, "mesh").get(1).mesh, 480, 270);
    }

    /** Decoded background at roughly screen size. */
    static Bitmap full(Context c, Wall wall, int w, int h) {
        // Mesh walls are drawn at half the requested width and height.
        if (wall.mesh != null) return mesh(wall.mesh, w / 2, h / 2);
        // For screens up to 1000 pixels wide, a sample size of 2 halves each dimension and
        // quarters the memory used.
        Bitmap b = decode(c, wall.file, w > 1000 ? 1 : 2);
        // If the full picture fails to decode, its blurred backdrop is used, and that has a mesh
        // fallback of its own.
        return b != null ? b : frost(c, wall);
    }

    private static Bitmap decode(Context c, String file, int sample) {
        try (InputStream in = file.startsWith("/")
                ? new FileInputStream(file) : c.getAssets().open(file)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            // RGB_565 stores two bytes per pixel and has no alpha channel.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeStream(in, null, o);
        } catch (Throwable t) {   // missing/corrupt/OOM: caller has its fallback
            return null;
        }
    }

    /** Four soft radial blobs over the base colour. */
    static Bitmap mesh(int[] c, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(b);
        cv.drawColor(c[0]);
        // Column ci indexes the colour array (colours 1 to 4; 0 is the base). cx and cy place the
        // centre as fractions of the size, sx and sy scale the unit radius, and fade is the
        // gradient stop where the colour becomes fully transparent.
        float[][] blobs = {            //ci , cx , cy , sx , sy , fade
                {4, 0.12f, 0.84f, 0.45f, 0.50f, 0.70f},
                {3, 0.66f, 0.86f, 0.60f, 0.55f, 0.72f},
                {2, 0.84f, 0.18f, 0.50f, 0.55f, 0.70f},
                {1, 0.18f, 0.22f, 0.55f, 0.60f, 0.70f},
        };
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        for (float[] B : blobs) {
            int col = c[(int) B[0]];
            RadialGradient g = new RadialGradient(0, 0, 1f,
                    new int[]{col, col & 0x00ffffff},
                    new float[]{0f, B[5]}, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // Example at 480×270: the first blob is centred at (57.6, 226.8) with radii 216 by
            // 135, and it is fully transparent from 0.70 of that radius outward.
            m.setScale(B[3] * w, B[4] * h);      // RadialGradient's radius is 1 before this
            m.postTranslate(B[1] * w, B[2] * h);
            g.setLocalMatrix(m);
            p.setShader(g);
            // The whole canvas is painted with each shader; CLAMP keeps the transparent end colour
            // outside the blob, so only the blob area changes.
            cv.drawRect(0, 0, w, h, p);
        }
        return b;
    }
}
