/*
 * Holds the app's colour looks and builds Drawables that paint eight-point-star ornaments. use
 * stores a Look and the rich and pattern switches in static fields, and derives the shared gold
 * and ink shades from it. A static block applies the first look, so these fields are set before
 * any drawable is made. cartouche, ribbon and badge copy their gold paints and the rich flag when
 * built, while page reads look on each bounds change, so use must run before creation for a
 * drawable to show the new look. Each drawable builds its paths or tile shaders in onBoundsChange
 * and only paints them in draw.
 */
package com.ralvolix.rattib;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Eight-point geometric ornament drawables and the colour looks they are painted in.
 * Colours are ARGB read from [look] and the derived statics set by [use].
 */
final class Ornament {

    /** A colour look. Colours are ARGB ints. */
    static final class Look {
        final String id, name;
        final int top, bottom;      // page gradient (linear, top→bottom)
        final int gold;             // accent for lines and stars
        /**
         * ink feeds IVORY and IVORY2 and onGold feeds NIGHT; panel fills the cartouche and medal
         * the ribbon medallions.
         */
        final int ink, panel, ribTop, ribBot, medal, onGold, sheet; // ribTop/ribBot = ribbon gradient stops
        final int vignette;         // colour at the page rim
        /**
         * Arguments are positional, so every LOOKS entry must list its colours in exactly this
         * order.
         */
        Look(String id, String name, int top, int bottom, int gold, int ink, int panel,
             int ribTop, int ribBot, int medal, int onGold, int sheet, int vignette) {
            this.id = id; this.name = name; this.top = top; this.bottom = bottom;
            this.gold = gold; this.ink = ink; this.panel = panel;
            this.ribTop = ribTop; this.ribBot = ribBot;
            this.medal = medal; this.onGold = onGold; this.sheet = sheet; this.vignette = vignette;
        }
    }

    /**
     * The first entry is both the startup look and the fallback of look(String).
     */
    static final Look[] LOOKS = {
        new Look("night",   "ليل الحرم",
                0xFF0D2431, 0xFF040B11, 0xFFD2B06E,
                0xFFF5ECD8, 0xF0081A24, 0xF20D2A31, 0xF206161C, 0xFF0A1E24, 0xFF06121A, 0xEB040B11, 0x8C000000),
        new Look("emerald", "الزمرّد",
                0xFF0C3A2D, 0xFF03130E, 0xFFD8B96C,
                0xFFF4EEDC, 0xF0062018, 0xF20E3829, 0xF205160F, 0xFF082A1F, 0xFF04140E, 0xEB03100B, 0x8C000000),
        new Look("paper",   "ورق المصحف",
                0xFFF7EFDD, 0xFFE6D7B8, 0xFF8E6118,
                0xFF2A1D10, 0xF5FBF5E7, 0xF5FCF6E8, 0xF5F0E2C3, 0xFFF6ECD6, 0xFFFBF5E7, 0xF2F3E9D3, 0x38593D1A),
        new Look("garnet",  "العنّابي",
                0xFF3B1019, 0xFF140509, 0xFFD9B56C,
                0xFFF6ECDD, 0xF0260911, 0xF23A101A, 0xF219060B, 0xFF2A0A12, 0xFF1A060B, 0xEB12050A, 0x8C000000),
        new Look("black",   "الأسود والذهب",
                0xFF111111, 0xFF000000, 0xFFE2C077,
                0xFFF3EBD9, 0xF0080808, 0xF2161616, 0xF2050505, 0xFF0E0E0E, 0xFF0A0A0A, 0xEE000000, 0x99000000),
        new Look("madina",  "فيروز المدينة",
                0xFF0F3D47, 0xFF04161A, 0xFFDCC07A,
                0xFFF1F0E6, 0xF0072229, 0xF20F3A43, 0xF205181C, 0xFF082A31, 0xFF04161A, 0xEB031114, 0x8C000000),
    };

    /**
     * Current look, set only through use; page reads it when resized, cartouche and ribbon also
     * when built.
     */
    static Look look;
    /**
     * Derived by use: GOLD and IVORY are the look's gold and ink, GOLD_SOFT and IVORY2 the same at
     * alpha 140 and 184, and NIGHT is its onGold.
     */
    static int GOLD, GOLD_SOFT, IVORY, IVORY2, NIGHT;
    /**
     * rich gates the extra ornaments of cartouche and ribbon, and patternOn gates the tile layer
     * in page.
     */
    static boolean rich, patternOn;

    static Look look(String id) {
        // Linear match on id; an unknown or null id (equals(null) is false) returns the first
        // look.
        for (Look l : LOOKS) if (l.id.equals(id)) return l;
        return LOOKS[0];
    }
    static void use(Look l, boolean richGold, boolean pattern) {
        // Writes all the statics together, so the derived shades always come from one look.
        // Drawables already built keep the paints they copied.
        look = l; rich = richGold; patternOn = pattern;
        GOLD = l.gold;
        // withAlpha keeps the low 24 bits and sets the top byte, e.g. 0xFFD2B06E at 140 becomes
        // 0x8CD2B06E.
        GOLD_SOFT = withAlpha(l.gold, 140);
        IVORY = l.ink;
        IVORY2 = withAlpha(l.ink, 184);
        NIGHT = l.onGold;
    }
    static { use(LOOKS[0], true, true); }

    /** The colour with its alpha byte replaced by a. */
    static int withAlpha(int color, int a) { return (color & 0x00FFFFFF) | (a << 24); }

    /** 8-point star centred on (cx, cy) with the given outer radius. */
    static Path star(float cx, float cy, float radius) {
        Path p = new Path();
        // Inner corners sit at 0.7654 of the outer radius, e.g. 7.654 for radius 10.
        float inner = radius * 0.7654f;
        for (int i = 0; i < 16; i++) {
            // Starts straight up, since screen y grows downward, and steps π/8. Even i are the
            // eight points 45° apart; odd i are the notches between them.
            double a = -Math.PI / 2 + i * (Math.PI / 8);
            float r = (i % 2 == 0) ? radius : inner;
            float x = cx + (float) (Math.cos(a) * r);
            float y = cy + (float) (Math.sin(a) * r);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    private static Paint stroke(int color, float w) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        // Strokes never drop below one pixel, however small dp makes w.
        p.setStrokeWidth(Math.max(1f, w));
        p.setColor(color);
        return p;
    }
    private static Paint fill(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    // ===========================================================
    // Page — gradient, optional faint tiling, vignette
    // ===========================================================
    static Drawable page(final float dp) {
        return new Base() {
            final Paint bg = new Paint();
            final Paint pat = new Paint();
            final Paint vig = new Paint();
            @Override protected void onBoundsChange(Rect b) {
                // All shaders are rebuilt from look here, so a page picks up a new look only when
                // its bounds next change.
                bg.setShader(new LinearGradient(0, b.top, 0, b.bottom, look.top, look.bottom, Shader.TileMode.CLAMP));
                float rr = Math.max(b.width(), b.height());
                // Centred horizontally but at 0.9 of the centre y, with a radius of three quarters
                // of the longer side. It stays clear to 55% of that radius, then ramps to
                // look.vignette.
                vig.setShader(new RadialGradient(b.exactCenterX(), b.exactCenterY() * 0.9f, rr * 0.75f,
                        new int[]{0x00000000, 0x00000000, look.vignette},
                        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                // A null shader makes draw skip the tile layer.
                if (!patternOn) { pat.setShader(null); return; }
                // Tile edge is 170 dp with a 48 px floor: dp 2 gives 340, and dp 0.25 gives 48
                // instead of 43.
                int tile = Math.max(48, Math.round(dp * 170));
                Bitmap bm = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bm);
                Paint p = stroke(withAlpha(GOLD, 28), dp * 1.3f);
                float h = tile / 2f, rad = tile * 0.26f;
                c.drawPath(star(h, h, rad), p);            // center
                c.drawPath(star(h, h, tile * 0.13f), p);
                // Corner stars are cut to quarters by the bitmap edge, and REPEAT tiling rejoins
                // four quarters into a full star where tiles meet.
                float[][] cs = {{0,0},{tile,0},{0,tile},{tile,tile}};
                for (float[] cn : cs) c.drawPath(star(cn[0], cn[1], tile * 0.18f), p); // quarter stars
                for (int i = 0; i < 8; i++) {                                          // little connectors
                    double a = -Math.PI/2 + i*(Math.PI/4);
                    // These angles match the centre star's even vertices, so each line starts at
                    // one of its points and runs out to 0.40 of the tile.
                    float x1 = h + (float)(Math.cos(a) * rad), y1 = h + (float)(Math.sin(a) * rad);
                    float x2 = h + (float)(Math.cos(a) * (tile * 0.40f)), y2 = h + (float)(Math.sin(a) * (tile * 0.40f));
                    c.drawLine(x1, y1, x2, y2, p);
                }
                pat.setShader(new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
            @Override public void draw(Canvas c) {
                c.drawRect(getBounds(), bg);
                // Layer order: gradient, then faint tiles, then the vignette darkening the rim
                // over both.
                if (pat.getShader() != null) c.drawRect(getBounds(), pat);
                c.drawRect(getBounds(), vig);
            }
        };
    }

    // ===========================================================
    // Repeating surfaces
    // kind: 2 diamond lattice, 3 cross threads, anything else stars
    // ===========================================================
    static Drawable pattern(final float dp, final int kind, final int color) {
        return new Base() {
            final Paint pat = new Paint();
            @Override protected void onBoundsChange(Rect b) {
                // Tile edge is 120 dp for cross threads, 140 for the lattice and 170 for stars,
                // each with a 48 px floor. Nothing here reads b, so every bounds change redraws
                // the same tile.
                int tile = Math.max(48, Math.round(dp * (kind == 3 ? 120 : kind == 2 ? 140 : 170)));
                Bitmap bm = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bm);
                // One stroke paint in the caller's colour serves every outline; only the lattice's
                // inner diamond is filled.
                Paint p = stroke(color, dp * 1.4f);
                float h = tile / 2f, rad = tile * 0.26f;

                if (kind == 2) {
                    // diamond lattice: outlined diamond, filled inner diamond, diamonds at the corners
                    Path dmd = new Path();
                    // The outer diamond spans 0.18–0.82 of the tile, the filled inner one
                    // 0.36–0.64.
                    dmd.moveTo(h, tile * 0.18f); dmd.lineTo(tile * 0.82f, h); dmd.lineTo(h, tile * 0.82f); dmd.lineTo(tile * 0.18f, h); dmd.close();
                    c.drawPath(dmd, p);
                    Path inner = new Path();
                    inner.moveTo(h, tile * 0.36f); inner.lineTo(tile * 0.64f, h); inner.lineTo(h, tile * 0.64f); inner.lineTo(tile * 0.36f, h); inner.close();
                    c.drawPath(inner, fill(color));
                    float[][] cs = {{0,0},{tile,0},{0,tile},{tile,tile}};
                    // Each corner diamond reaches 0.12 of the tile past its corner, so a tile
                    // holds only a quarter and REPEAT joins four into a whole diamond.
                    for (float[] cn : cs) {
                        Path s = new Path();
                        s.moveTo(cn[0], cn[1] - tile*0.12f); s.lineTo(cn[0] + tile*0.12f, cn[1]);
                        s.lineTo(cn[0], cn[1] + tile*0.12f); s.lineTo(cn[0] - tile*0.12f, cn[1]); s.close();
                        c.drawPath(s, p);
                    }
                } else if (kind == 3) {
                    // Cross threads
                    c.drawLine(0, 0, tile, tile, p); c.drawLine(tile, 0, 0, tile, p);
                    // Corner-to-corner diagonals join across tiles into a lattice, with a square
                    // 0.18 of the tile wide at each crossing.
                    c.drawRect(h - tile*0.09f, h - tile*0.09f, h + tile*0.09f, h + tile*0.09f, p);
                    // The 0.12-long ticks meet the neighbouring tile's ticks, forming 0.24-long
                    // links between squares.
                    c.drawLine(h, 0, h, tile*0.12f, p); c.drawLine(h, tile, h, tile*0.88f, p);
                } else {
                    // stars + quarter stars
                    c.drawPath(star(h, h, rad), p);
                    float[][] cs = {{0,0},{tile,0},{0,tile},{tile,tile}};
                    for (float[] cn : cs) c.drawPath(star(cn[0], cn[1], tile*0.18f), p);
                    for (int i = 0; i < 8; i++) {
                        double a = -Math.PI/2 + i*(Math.PI/4);
                        float x1 = h + (float)(Math.cos(a)*rad), y1 = h + (float)(Math.sin(a)*rad);
                        float x2 = h + (float)(Math.cos(a)*(tile*0.40f)), y2 = h + (float)(Math.sin(a)*(tile*0.40f));
                        c.drawLine(x1, y1, x2, y2, p);
                    }
                }
                pat.setShader(new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
            @Override public void draw(Canvas c) { c.drawRect(getBounds(), pat); }
        };
    }

    // ===========================================================
    // Cartouche — pointed-end frame
    // ===========================================================
    static Drawable cartouche(final float dp) {
        return new Base() {
            // Colours and rich are captured at creation, so a later use call does not restyle this
            // drawable.
            final Paint bg = fill(look.panel);
            final Paint outer = stroke(GOLD, dp * 2.4f);
            final Paint inner = stroke(GOLD_SOFT, dp * 1.3f);
            final Paint star = fill(GOLD);
            final boolean full = rich;
            // pointed ends at mid-height
            final Path shape = new Path(), shape2 = new Path();
            Path leftStar, rightStar;
            @Override protected void onBoundsChange(Rect b) {
                // shape is the outline at the bounds; shape2 is the same outline inset by 9 dp for
                // the inner line.
                cartouchePath(b, 0, shape);
                cartouchePath(b, dp * 9, shape2);
                float cy = b.exactCenterY(), r = b.height() * 0.5f;
                // Stars sit 0.31 of the height in from each tip, each with a radius of 0.15 of the
                // height.
                leftStar = star(b.left + r * 0.62f, cy, b.height() * 0.15f);
                rightStar = star(b.right - r * 0.62f, cy, b.height() * 0.15f);
            }
            private void cartouchePath(Rect b, float s, Path p) {
                RectF r = new RectF(b); r.inset(s, s);
                // Each tip lies half the height in from the corners, so the slanted edges run at
                // 45°. A 200×60 rect gets tips at x 0 and 200 and a flat top from 30 to 170.
                float cy = r.centerY(), h = r.height(), pt = h * 0.5f;
                p.reset();
                p.moveTo(r.left + pt, r.top);
                p.lineTo(r.right - pt, r.top);
                p.lineTo(r.right, cy);
                p.lineTo(r.right - pt, r.bottom);
                p.lineTo(r.left + pt, r.bottom);
                p.lineTo(r.left, cy);
                p.close();
            }
            @Override public void draw(Canvas c) {
                // Fill first so the outline stays on top.
                c.drawPath(shape, bg);
                c.drawPath(shape, outer);
                if (!full) return; // plain frame unless rich
                c.drawPath(shape2, inner);
                c.drawPath(leftStar, star);
                c.drawPath(rightStar, star);
            }
        };
    }

    // ===========================================================
    // Ribbon — banded frame with two medallions
    // ===========================================================
    static Drawable ribbon(final float dp) {
        return new Base() {
            final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Paint outer = stroke(GOLD, dp * 2.2f);
            final Paint inner = stroke(GOLD_SOFT, dp * 1.2f);
            final Paint small = fill(GOLD_SOFT);
            final Paint medal = fill(look.medal);
            final Paint medalLine = stroke(GOLD, dp * 2f);
            final Paint star1 = stroke(GOLD, dp * 1.6f);
            final Paint star2 = fill(GOLD_SOFT);
            final Paint core = fill(GOLD);
            final boolean full = rich;
            final RectF r1 = new RectF(), r2 = new RectF();
            final Path bandShapes = new Path();
            float rad, cy, m1x, m2x, mr;
            @Override protected void onBoundsChange(Rect b) {
                // The gradient follows the current look on each resize, unlike the paints captured
                // above.
                bg.setShader(new LinearGradient(0, b.top, 0, b.bottom, look.ribTop, look.ribBot, Shader.TileMode.CLAMP));
                rad = dp * 30;
                // Outer frame inset 4 dp, inner frame 13 dp; their corners are 30 dp and 21 dp.
                r1.set(b); r1.inset(dp * 4, dp * 4); r2.set(b); r2.inset(dp * 13, dp * 13);
                // Medallion radius is 30% of the height, capped at 74 dp.
                mr = Math.min(b.height() * 0.30f, dp * 74);
                cy = b.exactCenterY();
                // medallions inset from the ends; the band runs between them
                m1x = b.left + dp * 26 + mr;
                m2x = b.right - dp * 26 - mr;

                // stars along the top and bottom of the inner frame, a diamond between each pair
                bandShapes.reset();
                // Stars every 56 dp on both inner edges, from 30 dp past one medallion to 30 dp
                // before the other. At dp 1, width 400 and height 100: mr is 30 and medallions sit
                // at 56 and 344. Stars fall at 116, 172, 228 and 284; diamonds at 144, 200 and
                // 256, while 312 is dropped. When edgeS exceeds edgeE, nothing is added.
                float gap = dp * 56, edgeS = m1x + mr + dp * 30, edgeE = m2x - mr - dp * 30;
                for (float sx = edgeS; sx <= edgeE; sx += gap) {
                    for (float sy : new float[]{r2.top, r2.bottom}) {
                        bandShapes.addPath(star(sx, sy, dp * 6.5f));
                        float h2 = dp * 3.2f; // diamond half a gap on, skipped past the end
                        float dx = sx + gap / 2f;
                        if (dx < edgeE) {
                            bandShapes.moveTo(dx, sy - h2); bandShapes.lineTo(dx + h2, sy);
                            bandShapes.lineTo(dx, sy + h2); bandShapes.lineTo(dx - h2, sy); bandShapes.close();
                        }
                    }
                }
            }
            @Override public void draw(Canvas c) {
                c.drawRoundRect(r1, rad, rad, bg);
                c.drawRoundRect(r1, rad, rad, outer);
                c.drawRoundRect(r2, rad * 0.7f, rad * 0.7f, inner);
                if (!full) return; // frames only unless rich
                c.drawPath(bandShapes, small);
                // Each medallion, back to front: disc, gold rim, a ring 7 dp in, an outlined star
                // at 0.70 of the radius, a filled star at 0.40, and a dot at 0.11.
                for (float cx : new float[]{m1x, m2x}) {
                    c.drawCircle(cx, cy, mr, medal);
                    c.drawCircle(cx, cy, mr, medalLine);
                    c.drawCircle(cx, cy, mr - dp * 7, inner);
                    c.drawPath(star(cx, cy, mr * 0.70f), star1);
                    c.drawPath(star(cx, cy, mr * 0.40f), star2);
                    c.drawCircle(cx, cy, mr * 0.11f, core);
                }
            }
        };
    }

    // ===========================================================
    // Badge — a single filled and outlined star
    // ===========================================================
    static Drawable badge(final float dp) {
        return new Base() {
            final Paint line = stroke(GOLD, dp * 1.8f);
            final Paint soft = fill(withAlpha(GOLD, 34));
            Path star;
            @Override protected void onBoundsChange(Rect b) {
                // The star spans 96% of the smaller side; draw needs this path, so setBounds must
                // come first.
                star = star(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) * 0.48f);
            }
            // A faint fill at alpha 34 lies under the full-strength outline.
            @Override public void draw(Canvas c) { c.drawPath(star, soft); c.drawPath(star, line); }
        };
    }

    private abstract static class Base extends Drawable {
        /**
         * Alpha and colour filters are ignored, and every ornament reports TRANSLUCENT.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
