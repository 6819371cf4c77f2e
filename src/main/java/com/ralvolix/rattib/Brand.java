package com.ralvolix.rattib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ReplacementTransformationMethod;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How the app looks: reads the themes from brand.json and picks which one
 * is live from the saved UI config.
 */
final class Brand {
	static final int INK = 0xFF062230, PEARL = 0xF0E9F6F3;
    static final float FOCUS_SCALE=1.035f;    static final class P {
        String id, name;
        int accent, dot, wall1, wall2, glow;
        /** panel look: background, row, rim — 0xAARRGGBB */
        int glass, row, rim;
        /** overlay drawn over the wall */
        int scrim;
        /** light theme */
        boolean light;
    }

    private static List<P> all;

    private Brand() {}

    static synchronized List<P> all(Context c) {
        if (all != null) return all;
        List<P> out = new ArrayList<>();
        try (InputStream in = c.getAssets().open("brand.json")) {
            byte[] b = new byte[in.available()]; int n, o = 0;
            while (o < b.length && (n = in.read(b, o, b.length - o)) >= 0) o += n;
            JSONArray a = new JSONObject(new String(b, "UTF-8")).getJSONArray("themes");
            for (int i = 0; i < a.length(); i++) {
                JSONObject t = a.getJSONObject(i);
                P p = new P();
                p.id = t.getString("id"); p.name = t.getString("name");
                p.accent = Color.parseColor(t.getString("accent"));
                p.dot    = Color.parseColor(t.getString("dot"));
                p.wall1  = Color.parseColor(t.getString("wall1"));
                p.wall2  = Color.parseColor(t.getString("wall2"));
                p.glow   = Color.parseColor(t.getString("glow"));
                p.light  = t.optBoolean("light", false);
                p.glass = argb(t.getJSONArray("glass")); p.row = argb(t.getJSONArray("row"));
                p.rim   = argb(t.getJSONArray("rim"));   p.scrim = argb(t.getJSONArray("scrim"));
                out.add(p);
            }
        } catch (Exception e) { /* fall through to the built-in default */ }
        // A parse error keeps any themes read before it. The built-in default is added only when
        // none were read, so the list is never empty.
        if (out.isEmpty()) {
            // brand.json missing: still paint something sane, never throw
            P p = new P(); p.id = DEFAULT; p.name = "بحر";
            p.accent = 0xFF6FE7D0; p.dot = 0xFF17B89C;
            p.wall1 = 0xFF0B3F58; p.wall2 = 0xFF04101C; p.glow = 0xFF1E7891;
            p.glass = 0x1AFFFFFF; p.row = 0x14FFFFFF; p.rim = 0x47FFFFFF;
            out.add(p);
        }
        // Cached for the process lifetime. The same list and P objects are returned to every
        // caller, so they must not be modified.
        all = out;
        return all;
    }

    private static int argb(JSONArray a) throws Exception {
        // Expects [r, g, b, alpha] with r, g and b in 0..255 and alpha in 0..1. For example, [255,
        // 255, 255, 0.1] gives alpha round(25.5) = 26 = 0x1A, so 0x1AFFFFFF. The channels are not
        // masked, so values outside 0..255 spill into the neighbouring channel.
        return (Math.round((float) a.getDouble(3) * 255) << 24)
             | (a.getInt(0) << 16) | (a.getInt(1) << 8) | a.getInt(2);
    }

    static P get(Context c, String id) {
        for (P p : all(c)) if (p.id.equals(id)) return p;
        // An unknown or null id falls back to the first theme, so this never returns null.
        return all(c).get(0);
    }

    static final String DEFAULT = "bahr";

    static final String PHOTO = "photo";

    private static final String[] WALLS = {
        "rattib", "nature", "album",
        "daily", "solid", "sa", "mesh", "mix"
    };

    /** The saved UI config, or an empty one when it cannot be read. */
    static JSONObject cfg(Context c) {
        try { return new JSONObject(c.getSharedPreferences("ui", Context.MODE_PRIVATE)
            .getString("cfg", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /** The palette that is on right now, read from the store. */
    static P current(Context c) { return current(c, cfg(c)); }

    /** Same, but against the given cfg. */
    static P current(Context c, JSONObject cfg) {
        // The lock outranks any picked palette
        if (Cloud.locked(c)) return get(c, DEFAULT);
        String id = cfg.optString("palette", DEFAULT);
        if (PHOTO.equals(id)) {
            // A fresh P on each call. It borrows the panel look from the default theme, and glow
            // follows wall1.
            P base = get(c, DEFAULT), p = new P();
            JSONObject ph = cfg.optJSONObject("photo");
            p.id = PHOTO; p.name = "صورتك"; p.light = false;
            p.glass = base.glass; p.row = base.row; p.rim  = base.rim;
            p.scrim = 0x38000000;
            p.accent = col(ph, "accent", base.accent);
            p.dot    = col(ph, "dot", base.dot);
            p.wall1  = col(ph, "wall1", base.wall1);
            p.wall2  = col(ph, "wall2", base.wall2);
            p.glow   = p.wall1;
            return p;
        }
        return get(c, id);
    }

    /** Color from cfg, or the fallback — a corrupt value keeps
     *  the fallback, never throws. */
    private static int col(JSONObject o, String k, int dflt) {
        try { if (o != null && o.has(k)) return Color.parseColor(o.getString(k)); }
        catch (Exception e) { /* bad hex: keep the theme's own */ }
        return dflt;
    }

    /** The live accent: a valid own one wins, else the
     *  theme's — "" means follow the theme. */
    static int accent(Context c) { return accent(c, cfg(c)); }

    static int accent(Context c, JSONObject cfg) {
        String a = Cloud.locked(c) ? "" : cfg.optString("accent", "");
        // Needs exactly "#" plus six hex digits. Eight-digit or three-digit forms fall back to the
        // theme accent.
        return a.matches("#[0-9A-Fa-f]{6}") ? Color.parseColor(a) : current(c, cfg).accent;
    }

    /** Which wall the live theme paints: the theme's bundled image, or the
     *  user's own photo when the palette is photo. */
    static String wallFile(Context c, JSONObject cfg) {
        P p = current(c, cfg);
        if (!PHOTO.equals(p.id)) return "bg/rattib/" + p.id + ".jpg";
        JSONObject ph = cfg.optJSONObject("photo");
        String f = ph != null ? ph.optString("file", "") : "";
        // The name may contain only word characters, dots and hyphens, so no path separator can
        // take it outside the album directory.
        if (!f.isEmpty() && f.matches("[\\w.-]+") && new File(Album.dir(c), f).isFile())
            return new File(Album.dir(c), f).getPath();
        // A missing or removed photo falls back to the default theme's wall.
        return "bg/rattib/" + DEFAULT + ".jpg";      // the photo is gone: never a blank wall
    }

    /** Wall colors for renderers that paint without an image. */
    static int[] solid(P p) {
        return new int[]{ p.wall2, p.wall1, p.wall2, p.wall2, p.wall2 };
    }

    /** Upgrades the saved config to version 4. */
    static synchronized void migrate(Context c) {
        JSONObject cfg = cfg(c);
        int v = cfg.optInt("v", 0);
        // Configs at version 4 or above are left alone, so running this again is harmless.
        if (v >= 4) return;
        try {
            // Empty config and setup never finished: a fresh install
            boolean fresh = cfg.length() == 0
                && !c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("setup_done", false);
            // Only configs from before versioning that are not fresh get the serif saver font. An
            // existing saver object is kept, and only its font is set.
            if (v == 0 && !fresh) {
                JSONObject sv = cfg.optJSONObject("saver");
                cfg.put("saver", (sv != null ? sv : new JSONObject()).put("font", "serif"));
            }
            // An accent that is not #RRGGBB means follow the theme
            if (!cfg.optString("accent", "").matches("#[0-9A-Fa-f]{6}")) cfg.put("accent", "");

            JSONObject wall = cfg.optJSONObject("wall");
            // A missing wall starts at every 5 with an empty id.
            if (wall == null) wall = new JSONObject().put("every", 5).put("id", "");
            if (fresh) {
                wall.put("kind", "rattib");
            } else if (v < 3) {
                if (!wall.has("kind")) wall.put("kind", "nature");
            } else if ("rattib".equals(wall.optString("kind")) && !wall.optBoolean("picked")) {
                // A "rattib" wall nobody picked moves to nature
                wall.put("kind", "nature").put("id", "");
            }
            cfg.put("wall", wall).put("v", 4);
            // commit() writes synchronously, so the next cfg() read sees it. This method and
            // setLook share the class lock, so their read-modify-write cycles never interleave.
            c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("cfg", cfg.toString()).commit();
        } catch (Exception e) { /* a store we cannot read stays untouched */ }
    }

    // ── live repaint ────────────────────────────────────────────
    //
    // Listeners are posted to the main thread whenever the look changes.
    private static final Set<Runnable> LISTENERS = new CopyOnWriteArraySet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void listen(Runnable r) { LISTENERS.add(r); }
    static void unlisten(Runnable r) { LISTENERS.remove(r); }

    /** The store changed — repaint everything that shows any of it. */
    static void changed() {
        // Posting means listeners run later on the main thread, even when this is called there.
        // The copy-on-write set lets listeners unlisten while the loop runs, and adding the same
        // Runnable twice registers it once.
        for (Runnable r : LISTENERS) MAIN.post(r);
    }

    /** Draws the app's mark, px by px, with the dot in the given accent. */
    static Bitmap mark(int px, int accent) {
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The mark is laid out in a 100-unit box. For example, px = 48 gives s = 0.48 and a stroke
        // of 0.672 px.
        float s = px / 100f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint st = new Paint(Paint.ANTI_ALIAS_FLAG);
        st.setStyle(Paint.Style.STROKE); st.setStrokeWidth(1.4f * s);
        RectF r = new RectF();

        r.set(46 * s, 12 * s, 90 * s, 41 * s);
        p.setColor(0x29FFFFFF); c.drawRoundRect(r, 8 * s, 8 * s, p);
        st.setColor(0x8CFFFFFF); c.drawRoundRect(r, 8 * s, 8 * s, st);

        r.set(29 * s, 26 * s, 85 * s, 63 * s);
        p.setColor(0x4DFFFFFF); c.drawRoundRect(r, 10 * s, 10 * s, p);
        st.setColor(0xB3FFFFFF); c.drawRoundRect(r, 10 * s, 10 * s, st);

        r.set(10 * s, 42 * s, 80 * s, 88 * s);
        p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
            new int[]{0xFFFFFFFF, 0xFFE9F6F3, 0xFFBFE5DF},
            new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, 12 * s, 12 * s, p);
        p.setShader(null);

        p.setColor(accent);
        c.drawCircle(67 * s, 76 * s, 5.6f * s, p);
        return b;
    }

    private static final Digits AR = new Digits(false);
    private static final Digits AR_LINE = new Digits(true);

    /** Maps ASCII digits to Eastern Arabic ones; unless keepLines is set, line
     *  breaks turn into spaces as well. */
    private static final class Digits extends ReplacementTransformationMethod {
        private final char[] from, to;
        Digits(boolean keepLines) {
            // ReplacementTransformationMethod maps by index, so both strings must be the same
            // length: 10, or 12 with the two line breaks mapped to spaces.
            from = (keepLines ? "0123456789" : "0123456789\n\r").toCharArray();
            to = (keepLines ? "٠١٢٣٤٥٦٧٨٩" : "٠١٢٣٤٥٦٧٨٩  ").toCharArray();
        }
        @Override protected char[] getOriginal() { return from; }
        @Override protected char[] getReplacement() { return to; }
    }

    static void arabicDigits(TextView v, boolean multiline) {
        v.setTransformationMethod(multiline ? AR_LINE : AR);
    }

    /** The current look as one JSON object. */
    static org.json.JSONObject look(Context c) throws Exception {
        org.json.JSONObject cfg = cfg(c), w = cfg.optJSONObject("wall");
        P p = current(c, cfg);
        org.json.JSONArray themes = new org.json.JSONArray();
        for (P t : all(c)) themes.put(t.id);
        return new org.json.JSONObject()
            .put("palette", p.id).put("accent", hex(accent(c, cfg)))
            .put("own", Cloud.locked(c) || !cfg.optString("accent","").matches("#[0-9A-Fa-f]{6}")
                ? "" : cfg.optString("accent"))
            .put("dot", hex(p.dot)).put("wall1", hex(p.wall1)).put("wall2", hex(p.wall2))
            .put("light", p.light)
            .put("wall", w != null ? w.optString("kind", "rattib") : "rattib")
            .put("glass", cfg.optString("glass", "medium"))
            .put("phoneWall", PHOTO.equals(p.id) ? "" : "/bg/rattib/" + p.id + "-phone.jpg")
            .put("themes", themes)
            .put("album", Album.count(c));
    }

    private static String hex(int c) {
        // Alpha is dropped. For example, 0x80FF0000 becomes "#FF0000".
        return String.format(java.util.Locale.ENGLISH, "#%06X", c & 0xFFFFFF);
    }

    /** Changes the look from the keys in req and saves it. Null is
     *  success, else the reason shown to the user. */
    static synchronized String setLook(Context c, JSONObject req) throws Exception {
        JSONObject cfg = cfg(c);
        // Every check returns before the single commit, so one bad key discards all other changes
        // in the same request.
        if (req.has("palette")) {
            String id = req.optString("palette");
            if (PHOTO.equals(id)) {
                File f = photo(c, null);
                if (f == null) {
                    return "\u0645\u0627 \u0641\u064a\u0647 \u0635\u0648\u0631 \u0644\u0644\u062d\u064a\u0646. \u0627\u0631\u0645\u0650 \u0635\u0648\u0631\u0629 \u0645\u0646 \u062c\u0648\u0627\u0644\u0643 \u0648\u062a\u0637\u0644\u0639 \u0647\u0646\u0627.";
                }
                JSONObject ph = fromPhoto(f.getPath());
                if (ph == null) {
                    return "\u0645\u0627 \u0642\u062f\u0631\u0646\u0627 \u0646\u0642\u0631\u0627 \u0627\u0644\u0635\u0648\u0631\u0629. \u062c\u0631\u0651\u0628 \u0635\u0648\u0631\u0629 \u062b\u0627\u0646\u064a\u0629";
                }
                cfg.put("photo", ph.put("file", f.getName()).put("full", f.getPath())
                    .put("blur", Album.blurOf(c, f).getPath()));
            } else {
                boolean known = false;
                for (P p : all(c)) known |= p.id.equals(id);
                if (!known) return "\u062b\u064a\u0645 \u0645\u0648 \u0645\u0639\u0631\u0648\u0641";
            }
            cfg.put("palette", id);
            // Picking a palette clears any own accent.
            cfg.put("accent", "").put("accentWall", false);
        }
        if (req.has("accent")) {
            String a = req.optString("accent");
            if (!a.isEmpty() && !a.matches("#[0-9A-Fa-f]{6}")) {
                return "\u0644\u0648\u0646 \u0645\u0648 \u0645\u0639\u0631\u0648\u0641";
            }
            cfg.put("accent", a).put("accentWall", false);
        }
        if (req.has("wall")) {
            String kind = req.optString("wall");
            if (!Arrays.asList(WALLS).contains(kind)) {
                return "\u062e\u0644\u0641\u064a\u0629 \u0645\u0648 \u0645\u0639\u0631\u0648\u0641\u0629";
            }
            JSONObject w = cfg.optJSONObject("wall");
            // Choosing a wall resets its id and marks it picked; migrate uses "picked" to keep a
            // rattib wall.
            cfg.put("wall", (w != null ? w : new JSONObject()).put("kind", kind).put("id", "").put("picked", true));
        }
        if (req.has("glass")) {
            String g = req.optString("glass");
            if (!g.matches("light|medium|strong")) {
                return "\u0642\u0648\u0629 \u0627\u0644\u0632\u062c\u0627\u062c \u0645\u0648 \u0645\u0639\u0631\u0648\u0641\u0629";
            }
            cfg.put("glass", g);
        }
        c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("cfg", cfg.toString()).commit();
        changed();
        return null;
    }

    /** The album photo named `which`, else the newest one; null when the
     *  album is empty. */
    static File photo(Context c, String which) {
        File[] fs = Album.list(c);
        if (fs.length == 0) return null;
        if (which != null && which.matches("[\\w.-]+"))
            for (File f : fs) if (f.getName().equals(which)) return f;
        File p = fs[0];
        // Newest by lastModified. Ties keep the file listed first.
        for (File f : fs) if (f.lastModified() > p.lastModified()) p = f;
        return p;
    }

    /** Palette colors taken from the photo at `file`, or null when it
     *  cannot be read. */
    static JSONObject fromPhoto(String file) {
        try {
            // Decodes at 1/8 of each side, so a 4000×3000 photo loads as roughly 500×375.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 8;
            Bitmap b = BitmapFactory.decodeFile(file, o);
            if (b == null) return null;
            JSONObject r = fromBitmap(b);
            b.recycle();
            return r;
        } catch (Throwable t) { return null; }
    }

    /** Accent, dot and wall colors from a bitmap, worked out in Oklab: the
     *  dominant mid-tone hue gives the accent and dot, the mean colour
     *  gives the walls. */
    static JSONObject fromBitmap(Bitmap src) throws Exception {
        // Fixed at 64×36 = 2304 pixels whatever the source's aspect ratio, which keeps the cost
        // bounded.
        Bitmap b = Bitmap.createScaledBitmap(src, 64, 36, true);   // 16:9
        int[] px = new int[64*36];
        b.getPixels(px, 0, 64, 0, 0, 64, 36);
        // createScaledBitmap can hand back src itself, so only a copy is recycled here. src stays
        // with the caller.
        if (b != src) b.recycle();

        double[] L = new double[px.length], A = new double[px.length],
                 B = new double[px.length];
        double[] hue = new double[24];   // 15° a bin
        int[] hb = new int[px.length];
        double sl = 0, sa = 0, sb = 0; int n = 0;
        for (int i = 0; i < px.length; i++) {
            double[] lab = toLab(px[i]);
            L[i] = lab[0]; A[i] = lab[1]; B[i] = lab[2];
            sl += L[i]; sa += A[i]; sb += B[i]; n++;
            // atan2 gives -π..π; adding π and scaling by 24/2π gives a bin in 0..24, and % 24
            // folds the one exact-2π case into bin 0. For example, a = 0 with b > 0 lands in bin
            // 18.
            hb[i] = (int)((Math.atan2(B[i], A[i]) + Math.PI) / (2 * Math.PI) * 24) % 24;
            // Weigh by chroma, only over mid-tones
            if (L[i] > .25 && L[i] < .92) hue[hb[i]] += Math.pow(Math.hypot(A[i], B[i]), 1.5);
        }

        int dom = 0;
        // Ties keep the lower bin. When no pixel is a mid-tone, every bin is zero and bin 0 wins.
        for (int i = 1; i < 24; i++) if (hue[i] > hue[dom]) dom = i;
        double da = 0, db = 0, dc = 0; int dn = 0;
        for (int i = 0; i < px.length; i++) {
            if (L[i] <= .25 || L[i] >= .92 || hb[i] != dom) continue;
            da += A[i]; db += B[i]; dc += Math.hypot(A[i], B[i]); dn++;
        }
        // With no pixels in the dominant bin, the hue is 0 and the chroma clamps up to 0.04.
        double h = dn > 0 ? Math.atan2(db / dn, da / dn) : 0;
        // Accent chroma, kept between 0.04 and 0.11
        double acc = Math.max(0.04, Math.min(0.11, dn > 0 ? dc / dn : 0));

        return new JSONObject()
            .put("accent", hex(0.86,  acc * Math.cos(h), acc * Math.sin(h)))
            .put("dot",    hex(0.66, Math.min(acc * 1.3, .14) * Math.cos(h),
                                    Math.min(acc * 1.3, .14) * Math.sin(h)))
            .put("wall1",  hex(Math.min(sl / n, .42), (sa / n) * .6, (sb / n) * .6))
            .put("wall2",  hex(.16, (sa / n) * .4, (sb / n) * .4));
    }

    private static double srgb(int c8) {
        double v = c8 / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int gamma(double v) {
        // Clamping first sends out-of-gamut Oklab results to 0 or 255 instead of wrapping.
        v = Math.max(0.0, Math.min(1.0, v));
        v = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
        return (int) Math.round(v * 255);
    }

    /** Oklab. sRGB is not perceptually uniform, so colours are averaged
     *  here instead. */
    static double[] toLab(int argb) {
        // Alpha is ignored; only RGB feeds the conversion.
        double r = srgb(argb >> 16 & 255), g = srgb(argb >> 8 & 255), b = srgb(argb & 255);
        double l = Math.cbrt(.4122214708 * r + .5363325363 * g + .0514459929 * b);
        double m = Math.cbrt(.2119034982 * r + .6806995451 * g + .1073969566 * b);
        double s = Math.cbrt(.0883024619 * r + .2817188376 * g + .6299787005 * b);
        return new double[] {
            .2104542553 * l + .7936177850 * m - .0040720468 * s,
            1.9779984951 * l - 2.4285922050 * m + .4505937099 * s,
            .0259040371 * l + .7827717662 * m - .8086757660 * s };
    }

    /** Oklab back to #RRGGBB; gamma() clamps values outside the gamut. */
    static String hex(double l, double a, double b) {
        double l_ = l + .3963377774 * a + .2158037573 * b;
        double m_ = l - .1055613458 * a - .0638541728 * b;
        double s_ = l - .0894841775 * a - 1.2914855480 * b;
        // Cubing undoes the cube root taken in toLab.
        l_ = l_ * l_ * l_; m_ = m_ * m_ * m_; s_ = s_ * s_ * s_;
        int r = gamma(4.0767416621 * l_ - 3.3077115913 * m_ + .2309699292 * s_);
        int g = gamma(-1.2684380046 * l_ + 2.6097574011 * m_ - .3413193965 * s_);
        int b2 = gamma(-.0041960863 * l_ - .7034186147 * m_ + 1.7076147010 * s_);
        return String.format(java.util.Locale.ENGLISH, "#%02X%02X%02X", r, g, b2);
    }
}
