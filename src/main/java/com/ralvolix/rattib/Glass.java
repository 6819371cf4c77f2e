package com.ralvolix.rattib;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A rounded glass panel drawable: sampled backdrop, tint, sheen, rim and a top highlight line.
 */
final class Glass extends Drawable {

    /** Shared look settings for all glass panels. */
    static final class Theme {
        Bitmap frost;               // backdrop image, stretched to screen size when sampled
        int screenW = 1920, screenH = 1080;
        float fill = 0.10f;         // sheen alpha
        float dim = 0.40f;          // tint darken alpha
        boolean lite;               // flat translucency instead of sampled backdrop
        int mode;                   // 0 frost, 1 solid, 2 ghost, 3 none
        int panel;                  // solid/ghost glass fill
        int edge = 0x47ffffff;
        int lens = 0xF0E9F6F3;
        int accent = 0xFF6FE7D0;
        boolean light;              // draws a tinted wash instead of the sheen

        void apply(Themes.T t) {
            mode = t.mode;
            panel = t.panel;
            edge = t.edge;
            lens = t.lens;
        }

        /**
         * Call after apply(): the rim choice depends on the mode set there.
         */
        void palette(Brand.P p) {
            light = p.light;
            // Only the frost mode takes its rim colour from the palette.
            if (mode == 0) edge = p.rim;
        }
    }

    private final Theme t;
    private final View host;
    private final float radius;
    private final Paint img = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint top = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Matrix mx = new Matrix();
    private final int[] loc = new int[2];

    /**
     * Weak keys let unreferenced drawables drop out without unregistering.
     */
    private static final Set<Glass> LIVE =
            Collections.newSetFromMap(new WeakHashMap<Glass, Boolean>());

    // The rendered panel is kept and replayed while its key stays the same.
    private Bitmap cache;
    private long cacheKey;

    // The frost bitmap the current image shader was built from.
    private Bitmap shaderOf;

    private boolean solid;

    /** Drops the cached panel bitmaps of all live glass drawables. */
    static void trim() {
        // The invalidate makes the next draw re-render the panel.
        for (Glass g : LIVE) if (g.cache != null) { g.cache = null; g.invalidateSelf(); }
    }

    Glass(Theme t, View host, float radius) {
        this.t = t;
        this.host = host;
        this.radius = radius;
        LIVE.add(this);
        edge.setStyle(Paint.Style.STROKE);
        top.setStyle(Paint.Style.STROKE);
    }

    void setSolid(boolean s) { if (solid != s) { solid = s; invalidateSelf(); } }

    @Override
    protected void onBoundsChange(Rect b) {
        // Strokes scale with screen width against 1920; at 1280 wide, 1.5 becomes 1.0 px.
        float s = t.screenW / 1920f;
        edge.setStrokeWidth(1.5f * s);
        top.setStrokeWidth(1.5f * s);
        // Diagonal sheen: fill+0.07 at the start, fill at 42%, fill*0.55 at the end.
        int a0 = alpha(t.fill + 0.07f), a1 = alpha(t.fill), a2 = alpha(t.fill * 0.55f);
        // The gradient runs from the top-right corner to the bottom-left. With fill 0.10, the
        // alphas are 43, 26 and 14.
        sheen.setShader(new LinearGradient(b.right, b.top, b.left, b.bottom,
                new int[]{(a0 << 24) | 0xffffff, (a1 << 24) | 0xffffff, (a2 << 24) | 0xffffff},
                new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
    }

    /**
     * Clamped to 0..255 so a value shifted into the top byte cannot spill into the sign or the
     * colour bits.
     */
    private static int alpha(float f) { return Math.max(0, Math.min(255, Math.round(f * 255f))); }

    @Override
    public void draw(Canvas c) {
        Rect rc = getBounds();
        r.set(rc);
        // The radius is capped at half the shorter side; 40x20 with radius 30 draws at 10.
        float rad = Math.min(radius, Math.min(r.width(), r.height()) / 2f);
        // The solid flag wins over every theme mode, including mode 3.
        if (solid) {
            tint.setColor(t.lens);
            c.drawRoundRect(r, rad, rad, tint);
            return;
        }
        if (t.mode == 3) return;

        if (t.mode == 1) {
            // solid: opaque panel with its rim, no image, no sheen
            tint.setColor(t.panel);
            c.drawRoundRect(r, rad, rad, tint);
            edge.setColor(t.edge);
            // Inset by half the stroke so the rim stays inside the bounds.
            r.inset(edge.getStrokeWidth() / 2f, edge.getStrokeWidth() / 2f);
            c.drawRoundRect(r, rad, rad, edge);
            return;
        }
        if (t.lite) {
            // Flat stand-in: a translucent dark body with the same rim.
            tint.setColor(0xE00E1820);
            c.drawRoundRect(r, rad, rad, tint);
            edge.setColor(t.edge);
            r.inset(edge.getStrokeWidth() / 2f, edge.getStrokeWidth() / 2f);
            c.drawRoundRect(r, rad, rad, edge);
            return;
        }

        // The host's window position, the size and the theme settings make up the cache key.
        host.getLocationInWindow(loc);
        // Every setting that changes paint() must be folded in here, or the old bitmap is replayed
        // unchanged. The frost identity hash makes a swapped bitmap count as a change.
        long key = ((((long) loc[0] * 31 + loc[1]) * 31 * 31 + rc.width() * 8191L + rc.height()) * 31)
                + System.identityHashCode(t.frost) + Float.floatToIntBits(t.fill) * 7L
                + Float.floatToIntBits(t.dim) * 13L + t.edge * 17L + t.mode * 19L
                + (t.light ? 23 : 0) + t.panel * 29L;
        if (cache != null && cacheKey == key
                && cache.getWidth() == rc.width() && cache.getHeight() == rc.height()) {
            c.drawBitmap(cache, rc.left, rc.top, null);
            return;
        }
        // A re-render rebuilds the sheen from the theme's fill as it is now.
        onBoundsChange(rc);
        // A bitmap cannot be created with a zero or negative size.
        if (rc.width() <= 0 || rc.height() <= 0) return;
        // Reuse the bitmap while the size stays the same; on allocation failure draw directly.
        if (cache == null || cache.getWidth() != rc.width() || cache.getHeight() != rc.height()) {
            cache = null;
            try {
                cache = Bitmap.createBitmap(rc.width(), rc.height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oom) { cache = null; paint(c, r, rad); return; }
        } else {
            // The reused bitmap is cleared so old pixels don't show through the translucent
            // layers.
            cache.eraseColor(0);
        }
        Canvas cc = new Canvas(cache);
        // Shifting by the bounds' origin lets paint() use bounds coordinates while drawing at the
        // bitmap origin.
        cc.translate(-rc.left, -rc.top);
        paint(cc, r, rad);
        cacheKey = key;
        c.drawBitmap(cache, rc.left, rc.top, null);
    }

    private void paint(Canvas c, RectF r, float rad) {
        // 1. the backdrop, sampled at this view's window position
        if (t.frost != null) {
            // The shader is rebuilt only when the frost bitmap instance changes.
            if (shaderOf != t.frost) {
                img.setShader(new BitmapShader(t.frost, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                shaderOf = t.frost;
            }
            // Stretch the frost to screen size.
            mx.setScale((float) t.screenW / t.frost.getWidth(), (float) t.screenH / t.frost.getHeight());
            // This relies on loc being filled in draw() before paint() runs, so the panel shows
            // the part of the backdrop behind it.
            mx.postTranslate(-loc[0], -loc[1]);
            img.getShader().setLocalMatrix(mx);
            c.drawRoundRect(r, rad, rad, img);
        }

        // 2. ghost: panel fill over the backdrop
        // 3. otherwise dim darken: #04060C at dim alpha
        if (t.mode == 2) {
            tint.setColor(t.panel);
            c.drawRoundRect(r, rad, rad, tint);
        } else {
            tint.setColor((alpha(t.dim) << 24) | 0x04060c);
            c.drawRoundRect(r, rad, rad, tint);
            // light mode overlays a tinted wash after the dark pass.
            if (t.light) {
                tint.setColor(0x5712181E);
                c.drawRoundRect(r, rad, rad, tint);
            } else {
                // 4. diagonal sheen
                c.drawRoundRect(r, rad, rad, sheen);
            }
        }

        // 5. rim and the one top highlight line
        edge.setColor(t.edge);
        r.inset(edge.getStrokeWidth() / 2f, edge.getStrokeWidth() / 2f);
        c.drawRoundRect(r, rad, rad, edge);
        top.setColor(0x8CFFFFFF);
        // The line sits one stroke below the inset top and stops short of the corner arcs by rad
        // on each side.
        float ty = r.top + top.getStrokeWidth();
        c.drawLine(r.left + rad, ty, r.right - rad, ty, top);
    }

    /**
     * Alpha and colour filters are ignored.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
