/*
 * Runs a slideshow of artworks full-screen inside a frame drawn in code, and is the whole view
 * stack for it. On attach it reads the saved "cfg" JSON and builds a pool of pieces for the chosen
 * collection. Each piece is rendered to a bitmap on one shared background thread, then faded in on
 * the main thread through swap and apply. layoutFor places the moulding, art window, photo-frame
 * image and caption from the config and the bitmap's aspect ratio, scaling all geometry against a
 * 1920-pixel-wide reference. A one-minute tick switches the night overlays, and a generation
 * counter and photoId drop stale background results.
 */
package com.ralvolix.rattib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Apart from maghrib and fajr, which a background task writes and so are volatile, every field is
 * changed on the main thread, either directly or from runnables posted through handler.
 */
final class ArtView extends FrameLayout {
    /**
     * A single thread shared by every ArtView instance. Renders, collection syncs, photo-frame
     * loads and prayer-time lookups therefore run one at a time in submission order, so a slow
     * render delays anything queued behind it.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();
    /**
     * img holds the art and back holds a darkened, blurred copy behind it inside the same window.
     * photo is the full-view bitmap frame drawn over the art.
     */
    private final ImageView img, back, photo;
    private final Moulding moulding;
    private final Overlay overlay;
    private final TextView caption;
    private final View warm, dim;
    private final FrameLayout window;
    /**
     * View width divided by 1920. Every pixel measure in layout and drawing is multiplied by it,
     * so a 1280-wide view gives 0.667 and a 3840-wide view gives 2.
     */
    private float scale = 1f;
    private JSONObject config = new JSONObject();
    /**
     * The raw JSON last applied, which lets refresh return early when the saved config has not
     * changed.
     */
    private String cfgRaw = "";
    private String coll = "", photoId;
    private Bitmap photoBmp, curBmp;

    private List<Art.Piece> pool;
    /**
     * Index into pool taken modulo its size. It is reset to 0 only when the collection changes.
     */
    private int cursor;
    private Art.Piece cur;
    /**
     * Only the first swap fades straight in. Every later swap fades out first.
     */
    private boolean attached, first = true;
    /**
     * Run by tick when the clock reaches the configured offAt hour.
     */
    Runnable offListener;
    /**
     * Minutes after midnight. They default to 18:00 and 05:00 until the background lookup in
     * onAttachedToWindow replaces them.
     */
    private volatile int maghrib = 18 * 60, fajr = 5 * 60;
    private ObjectAnimator fade;
    /**
     * Uptime at which the current zoom began, and how long it runs, both read by kenBurns.
     */
    private long kbStart, kbDur;
    /**
     * Bumped by each swap. A fade-out that finishes checks it, so only the newest swap gets to
     * apply its piece.
     */
    private int gen;

    /**
     * Adds the children in z-order: moulding at the bottom, then the window holding back and img,
     * then the photo frame above the art so its opening shows through. Overlay, caption, warm and
     * dim sit on top. In the layout params, -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
     */
    ArtView(Context c) {
        super(c);
        setBackground(wall());
        moulding = new Moulding(c);
        addView(moulding, new LayoutParams(-1, -1, Gravity.TOP | Gravity.LEFT));
        window = new FrameLayout(c);
        window.setClipChildren(true);
        back = new ImageView(c);
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Half-opaque black applied with SRC_ATOP darkens only the blurred backglow's own pixels.
        back.setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
        window.addView(back, new LayoutParams(-1, -1));
        img = new ImageView(c);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        window.addView(img, new LayoutParams(-1, -1));
        // The window stays invisible and 0×0 until layoutFor sizes it and the first swap fades it
        // in.
        window.setAlpha(0f);
        addView(window, new LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));
        photo = new ImageView(c);
        // FIT_XY stretches the frame bitmap over the whole view, which layoutFor sizes to cw×ch so
        // the frame's fractional opening lines up with the art.
        photo.setScaleType(ImageView.ScaleType.FIT_XY);
        photo.setVisibility(GONE);
        addView(photo, new LayoutParams(-1, -1, Gravity.TOP | Gravity.LEFT));
        overlay = new Overlay(c);
        addView(overlay, new LayoutParams(-1, -1));
        caption = new TextView(c);
        caption.setIncludeFontPadding(true);
        addView(caption, new LayoutParams(-2, -2));
        warm = new View(c);
        warm.setBackgroundColor(0x12FFA552);
        warm.setVisibility(GONE);
        addView(warm, new LayoutParams(-1, -1));
        dim = new View(c);
        dim.setBackgroundColor(0x80000000);
        dim.setVisibility(GONE);
        addView(dim, new LayoutParams(-1, -1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // refresh runs before the first tick so that tick reads the loaded config.
        refresh();
        handler.post(tick);
        // Maghrib/Fajr times for the warm night overlay
        Context app = getContext().getApplicationContext();
        // Looked up off the main thread. Any failure leaves the previous or default times in
        // place.
        BG.execute(() -> {
            try {
                JSONObject t = Adhan.today(app);
                maghrib = mins(t.optString("Maghrib", "18:00"));
                fajr = mins(t.optString("Fajr", "05:00"));
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing attached makes results that arrive later drop themselves.
        // removeCallbacksAndMessages(null) stops tick, nextR, kenBurns and any queued swaps.
        attached = false;
        handler.removeCallbacksAndMessages(null);
        img.setImageDrawable(null);
        back.setImageDrawable(null);
        photo.setImageDrawable(null);
        curBmp = photoBmp = null;
        // Clearing photoId forces the next layout to load the frame bitmap again.
        photoId = null;
        // Forgets the piece and the config, so refresh() on the next attach shows a piece again.
        cur = null;
        cfgRaw = "";
        super.onDetachedFromWindow();
    }

    /**
     * Splits on a space or a colon, so "05:12" gives 312. A parse error or a string with fewer
     * than two parts returns 0.
     */
    private static int mins(String hhmm) {
        try {
            String[] p = hhmm.trim().split("[ :]");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the raw config and returns early when it matches the last one and a pool exists.
     * Otherwise it re-parses the config, rebuilds the pool on a collection change and starts a
     * background sync. It then shows the pinned piece, re-lays out the current piece, or advances
     * to the next one.
     */
    void refresh() {
        String raw = getContext().getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}");
        if (raw.equals(cfgRaw) && pool != null) return;
        cfgRaw = raw;
        // The previous pin is taken before config is replaced, so the branch below can tell that a
        // pin was just removed.
        String was = config.optString("pin", "");
        config = Art.cfg(getContext());
        String want = config.optString("coll", "mix");
        boolean sameColl = want.equals(coll);
        coll = want;
        // Keeping the pool for the same collection preserves the cursor, so editing colours does
        // not restart the slideshow.
        if (!sameColl || pool == null) {
            pool = Art.pieces(getContext(), want);
            cursor = 0;
        }
        // sync the collection in the background; reload the pool when it changed
        Context app = getContext().getApplicationContext();
        BG.execute(() -> {
            if (Art.sync(app, want)) {
                handler.post(() -> {
                    // Applied only if the view is still attached and the collection has not been
                    // switched since the sync started. The cursor is kept and simply wraps over
                    // the new size.
                    if (attached && want.equals(coll)) pool = Art.pieces(getContext(), want);
                });
            }
        });
        String pin = config.optString("pin", "");
        Art.Piece pinned = pin.isEmpty() ? null : find(pin);
        if (pinned != null) show(pinned);
        // track live config changes (colors/size/frame) without changing the piece
        else if (sameColl && cur != null) {
            layoutFor(curBmp);
            // A pin held auto-advance off, so dropping it starts the interval again.
            int mins = config.optInt("every", 60);
            // The long multiplier keeps the delay in long arithmetic, so every 60 gives 3,600,000
            // ms.
            if (pin.isEmpty() && !was.isEmpty() && mins > 0) handler.postDelayed(nextR, mins * 60_000L);
        }
        else next();
    }

    /**
     * Ids of the form "c:<n>" go to Art.calli with index n. Other ids are searched in mix, family
     * and nature in that order, and the first match wins. A bad index or no match returns null,
     * and refresh then falls back to advancing.
     */
    private Art.Piece find(String id) {
        // pinned calligraphy piece by index
        if (id.startsWith("c:")) {
            try { return Art.calli(Integer.parseInt(id.substring(2))); }
            catch (Exception e) { return null; }
        }
        for (String c : new String[]{"mix", "family", "nature"})
            for (Art.Piece p : Art.pieces(getContext(), c))
                if (p.id.equals(id)) return p;
        return null;
    }

    void next() {
        // A null or empty pool returns without scheduling anything, so the slideshow halts until a
        // refresh or sync brings pieces.
        if (pool == null || pool.isEmpty()) return;
        // With 5 pieces and cursor 7 this shows index 2 and leaves cursor at 8.
        show(pool.get(cursor++ % pool.size()));
    }

    /**
     * Cancels any pending advance, then renders on the background thread. On the main thread it
     * swaps the result in and schedules the next advance, unless a pin is set or every is 0 or
     * less. When rendering throws or returns null, next() runs after 2 seconds instead.
     */
    private void show(final Art.Piece p) {
        handler.removeCallbacks(nextR);
        final Context c = getContext().getApplicationContext();
        // Renders at least 1280×720. A 1024-wide view still renders 1280 wide, and an unmeasured
        // view renders 1920×1080.
        final int w = Math.max(1280, getWidth() > 0 ? getWidth() : 1920);
        final int h = Math.max(720, getHeight() > 0 ? getHeight() : 1080);
        BG.execute(() -> {
            Bitmap b = null;
            try {
                b = Art.render(c, p, w, h);
            } catch (Throwable ignored) {
            }
            final Bitmap out = b;
            handler.post(() -> {
                if (!attached) return;
                if (out == null) {
                    handler.postDelayed(nextR, 2000);
                    return;
                }
                swap(p, out);
                // The config is read when the render finishes, so changes made during a long
                // render take effect.
                int mins = config.optInt("every", 60);
                if (config.optString("pin", "").isEmpty() && mins > 0)
                    handler.postDelayed(nextR, mins * 60_000L);
            });
        });
    }

    private void swap(final Art.Piece p, final Bitmap b) {
        // gen is bumped before the cancel because cancelling ends the old animator and runs its
        // onAnimationEnd. That callback then sees a newer gen and skips its own apply.
        final int myGen = ++gen;
        if (fade != null) fade.cancel();
        if (first) {
            first = false;
            apply(p, b);
            // Starts from the current alpha rather than 0, so an interrupted fade continues
            // smoothly.
            fade = ObjectAnimator.ofFloat(window, "alpha", window.getAlpha(), 1f).setDuration(1200);
            fade.start();
            return;
        }
        fade = ObjectAnimator.ofFloat(window, "alpha", window.getAlpha(), 0f).setDuration(700);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (!attached || myGen != gen) return; // superseded mid-fade
                apply(p, b);
                fade = ObjectAnimator.ofFloat(window, "alpha", 0f, 1f).setDuration(1400);
                fade.start();
            }
        });
        // The caption fades out alongside the window, and apply fades it back in.
        caption.animate().alpha(0f).setDuration(500).start();
        fade.start();
    }

    private void apply(Art.Piece p, Bitmap b) {
        // cur and curBmp are what refresh and layoutFor reuse when the config changes without a
        // new piece.
        cur = p;
        curBmp = b;
        img.setImageBitmap(b);
        back.setImageBitmap(blur(b));
        layoutFor(b);
        String t = p.title == null ? "" : p.title, a = p.artist == null ? "" : p.artist;
        // "Title  ·  Artist" when both are set, and whichever one is non-empty otherwise. When
        // both are empty the text is empty and the next line hides it.
        caption.setText(t.isEmpty() ? a : (a.isEmpty() ? t : t + "  ·  " + a));
        caption.setVisibility("none".equals(captionStyle()) || caption.length() == 0 ? GONE : VISIBLE);
        caption.animate().alpha(1f).setDuration(900).start();

        // Ken Burns: slow 1.5% zoom over 5 to 30 minutes
        kbStart = SystemClock.uptimeMillis();
        // every is clamped to 5–30 minutes: the default 60 gives 30 minutes, and 2 gives 5
        // minutes.
        kbDur = Math.max(5, Math.min(30, config.optInt("every", 60))) * 60_000L;
        handler.removeCallbacks(kenBurns);
        img.setScaleX(1f);
        img.setScaleY(1f);
        img.setTranslationX(0);
        img.setTranslationY(0);
        // The zoom is applied to the whole ArtView, so it is reset here together with any
        // transform on img.
        setScaleX(1f);
        setScaleY(1f);
        // With motion off, the view stays at scale 1.
        if (config.optBoolean("motion", true)) handler.post(kenBurns);
    }

    /**
     * Every 500 ms it sets the whole view's scale to 1 + 0.015 × elapsed fraction, so halfway
     * through kbDur the scale is 1.0075. Once the fraction reaches 1 it stops reposting and holds
     * 1.015.
     */
    private final Runnable kenBurns = new Runnable() {
        @Override
        public void run() {
            float frac = Math.min(1f, (float) (SystemClock.uptimeMillis() - kbStart) / kbDur);
            float s = 1f + 0.015f * frac;
            setScaleX(s);
            setScaleY(s);
            if (frac < 1f) handler.postDelayed(this, 500);
        }
    };

    /** A small heavily-blurred copy of the art for the ambient backglow. */
    static Bitmap blur(Bitmap src) {
        if (src == null) return null;
        try {
            // Shrinks the image to 40 px wide while keeping its aspect ratio, then enlarges it
            // sixfold with filtering, which smears it. A 1920×1080 image becomes 40×23 (22.5
            // rounded) and then 240×138. Any failure returns null and leaves the backglow empty.
            int w = 40, h = Math.max(1, Math.round(w * src.getHeight() / (float) src.getWidth()));
            Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
            Bitmap up = Bitmap.createScaledBitmap(small, w * 6, h * 6, true);
            small.recycle();
            return up;
        } catch (Throwable t) {
            return null;
        }
    }
    /**
     * A single Runnable instance, so removeCallbacks(nextR) cancels whichever advance is pending.
     */
    private final Runnable nextR = this::next;

    /**
     * Reposts itself every 60 seconds from attach until detach.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The city's zone, the one Adhan.today's times are in.
            Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone(Cities.current(getContext()).tz));
            int nn = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            // With the default times, 23:30 (1410) and 04:59 (299) count as night, while 12:00
            // (720) does not.
            boolean night = nn >= maghrib || nn < fajr; // maghrib→fajr
            warm.setVisibility(config.optBoolean("warm", true) && night ? VISIBLE : GONE);
            // The dim uses a fixed 300 minutes, so it covers 00:00–04:59 whatever fajr is.
            dim.setVisibility(config.optBoolean("nightDim", true) && nn < 300 ? VISIBLE : GONE);
            int off = config.optInt("offAt", -1); // hour of day (0-23) at which offListener fires
            // With offAt 23 it fires at 23:00: nn is 1380, 1380/60 is 23 and 1380%60 is 0.
            if (off >= 0 && nn / 60 == off && nn % 60 == 0 && offListener != null) offListener.run();
            handler.postDelayed(this, 60_000);
        }
    };

    /** Sizes the moulding, mat, art window and caption to the view. */
    private void layoutFor(Bitmap b) {
        int cw = getWidth(), ch = getHeight();
        if (cw == 0 || ch == 0) {
            // Re-posts itself until both sides are non-zero.
            post(() -> layoutFor(b));
            return;
        }
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        scale = cw / 1920f;
        String style = config.optString("frame", "auto");
        // bare applies only to calligraphy pieces (calli ≥ 0) under the auto style, and only when
        // a bitmap is present.
        boolean bare = cur != null && cur.calli >= 0 && "auto".equals(style) && b != null; // calligraphy: no frame at all, just the art
        if ("auto".equals(style)) style = bare ? "none" : autoFrame(cur);
        // Moulding names map to photo frame names, for example gold to museum. Art.photoFrame then
        // returns the opening as fractions of the view, or null when there is no bitmap frame.
        String ps = photoAlias(style);
        boolean floatLayout = "float".equals(ps);
        float[] pf = Art.photoFrame(ps);
        boolean noMat = "none".equals(config.optString("mat", "ivory"));
        // The moulding is told "none" when a bitmap frame is used. The mat colour is black
        // whenever noMat is true.
        moulding.style(pf == null ? ps : "none", noMat ? "black" : config.optString("mat", "ivory"));
        // Zero when the moulding was told "none", so inner then fills the whole view.
        float m = moulding.thickness(scale);
        RectF inner = new RectF(m, m, cw - m, ch - m);
        float ratio = b == null ? 16f / 9f : b.getWidth() / (float) b.getHeight();
        if (pf != null) {
            // pf holds left, top, right and bottom as fractions of the view. For example
            // {0.1,0.1,0.9,0.9} on 1920×1080 gives 192,108,1728,972, and m becomes the 108-px
            // bottom border that the plate caption uses.
            inner = new RectF(pf[0] * cw, pf[1] * ch, pf[2] * cw, pf[3] * ch);
            m = ch - inner.bottom;
            LayoutParams plp = (LayoutParams) photo.getLayoutParams();
            plp.width = cw;
            plp.height = ch;
            plp.leftMargin = 0;
            photo.setLayoutParams(plp);
            // The scale passed is capped at 1: a 1280×720 view passes 0.667 and a 3840×2160 view
            // passes 1.
            showPhoto(ps, 0, Math.min(1f, Math.max(scale, ch / 1080f)), false);
        } else photo.setVisibility(GONE);

        FrameLayout.LayoutParams mp = (LayoutParams) moulding.getLayoutParams();
        mp.width = cw;
        mp.height = ch;
        mp.leftMargin = mp.topMargin = 0;
        RectF show;
        if (b == null) show = new RectF(inner);
        else if (bare) {
            // no frame: fit the art to the view, centred
            float w2 = cw, h2 = w2 / ratio;
            if (h2 > ch) {
                h2 = ch;
                w2 = h2 * ratio;
            }
            show = new RectF((cw - w2) / 2, (ch - h2) / 2, (cw + w2) / 2, (ch + h2) / 2);
            inner = new RectF(show);
        } else if (floatLayout) {
            // fit within 90% x 84% of the view, centred slightly above the middle
            float w2 = cw * 0.9f, h2 = ch * 0.84f;
            // On 1920×1080 the box is 1728×907.2. At ratio 1.5 the full width would need 1152
            // height, so w2 shrinks to 1360.8 and h2 stays 907.2, centred at 47% of the height.
            if (w2 / ratio > h2) w2 = h2 * ratio;
            else h2 = w2 / ratio;
            show = new RectF((cw - w2) / 2, ch * 0.47f - h2 / 2, (cw + w2) / 2, ch * 0.47f + h2 / 2);
        } else {
            // thin margins without a mat or in a museum photo frame, wider ones otherwise
            boolean fillAllowed = noMat || pf != null && "museum".equals(ps);
            float padX = inner.width() * (fillAllowed ? 0.008f : pf != null ? 0.018f : 0.03f);
            float padY = inner.height() * (fillAllowed ? 0.012f : pf != null ? 0.028f : 0.04f);
            float dw = inner.width() - padX * 2;
            // a slightly deeper margin below
            float dh = inner.height() - padY * 2 - (fillAllowed ? 0f : 0.25f * padY);
            float w2 = dw, h2 = dw / ratio;
            if (h2 > dh) {
                h2 = dh;
                w2 = h2 * ratio;
            }
            // crop-to-fill when that trims less than 20%, otherwise fit
            img.setScaleType(w2 * h2 >= dw * dh * 0.8f ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            float cx = (inner.centerX() - dw / 2), cy = (inner.top + padY);
            show = new RectF(cx, cy, cx + dw, cy + dh);
        }
        moulding.setLayoutParams(mp);

        FrameLayout.LayoutParams lp = (LayoutParams) window.getLayoutParams();
        lp.width = Math.round(show.width());
        lp.height = Math.round(show.height());
        lp.leftMargin = Math.round(show.left);
        lp.topMargin = Math.round(show.top);
        window.setLayoutParams(lp);
        // With a photo frame, the moulding's mat area extends 8 scaled px beyond the frame's
        // opening on every side. The mat, bevel and overlay edge shadows are turned off for bare
        // and float layouts.
        moulding.setOpening(pf != null ? new RectF(inner.left - scale * 8, inner.top - scale * 8, inner.right + scale * 8, inner.bottom + scale * 8) : inner, show, !bare && !floatLayout);
        overlay.set(inner, show, !bare && !floatLayout, scale, config.optBoolean("texture", true));
        // This compares the configured mat itself. noMat turns the moulding's mat black but not
        // the caption colour.
        boolean onBlack = "black".equals(config.optString("mat", "ivory"));
        caption.setTypeface(Fonts.file(getContext(), "Amiri-Regular"));
        FrameLayout.LayoutParams cp = (LayoutParams) caption.getLayoutParams();
        if ("plate".equals(captionStyle())) {
            // brass name-plate centred below the art
            caption.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 24 * scale);
            caption.setTextColor(0xFF3A2920);
            caption.setShadowLayer(scale, 0, scale, 0x80FFF4D0);
            caption.setBackground(new Plate(scale));
            caption.setPadding(Math.round(34 * scale), Math.round(8 * scale), Math.round(34 * scale), Math.round(9 * scale));
            cp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            cp.rightMargin = cp.topMargin = 0;
            // Bare pieces get 26·scale. A border of at least 40·scale centres the plate roughly
            // within it, so m 72 at scale 1 gives 18 px. Otherwise the margin is the space below
            // the art minus 52·scale, but never less than 14·scale.
            cp.bottomMargin = Math.round(bare ? 26 * scale : m >= 40 * scale ? m / 2 - 18 * scale : Math.max(14 * scale, ch - show.bottom - 52 * scale));
        } else {
            caption.setBackground(null);
            caption.setPadding(0, 0, 0, 0);
            caption.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 24 * scale);
            caption.setTextColor(bare || floatLayout ? 0xE6FFFFFF : onBlack ? 0xB3BDB8AE : 0xCC6B655A);
            caption.setShadowLayer(bare || floatLayout ? 8 * scale : 0, 0, 2 * scale, 0xB3000000);
            cp.gravity = Gravity.TOP | Gravity.RIGHT;
            cp.bottomMargin = 0;
            cp.rightMargin = Math.round(cw - show.right);
            // The caption is right-aligned to the art's right edge. In framed layouts it sits 22
            // scaled px below the art. In bare and float layouts it sits 52 px above the art's
            // bottom, over the image, which is why those layouts use white text with a shadow.
            cp.topMargin = Math.round(!bare && !floatLayout ? show.bottom + 22 * scale : show.bottom - 52 * scale);
        }
        caption.setLayoutParams(cp);
    }

    /** Dark wall with a soft radial glow near the top. */
    private static Drawable wall() {
        // Flat dark fill overlaid with a radial gradient centred at 30% of the height, with a
        // radius of 62% of the width. The gradient is rebuilt on every draw to follow the bounds,
        // and alpha and colour-filter requests are ignored.
        return new Drawable() {
            private final Paint p = new Paint();

            @Override
            public void draw(Canvas c) {
                Rect b = getBounds();
                c.drawColor(0xFF17140F);
                p.setShader(new RadialGradient(b.centerX(), b.height() * .3f, b.width() * .62f, new int[]{0xFF4A4136, 0xFF2C2620, 0xFF17140F}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
                c.drawRect(b, p);
            }

            @Override
            public void setAlpha(int a) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        };
    }

    /**
     * The parameters form a key. A repeat layout with the same key only makes the view visible
     * again, without reloading.
     */
    private void showPhoto(String style, int px, float scale, boolean landscape) {
        photo.setVisibility(VISIBLE);
        String id = style + "/" + px + "/" + scale + "/" + landscape;
        if (id.equals(photoId)) return;
        photoId = id;
        Context app = getContext().getApplicationContext();
        BG.execute(() -> {
            // A queued request that a newer key has replaced skips loading.
            if (!id.equals(photoId)) return;
            final Bitmap b = Art.photoFrameBitmap(app, style, px, scale, landscape);
            handler.post(() -> {
                // Results are dropped if the view was detached or the key has changed since the
                // request was made.
                if (attached && id.equals(photoId)) {
                    photoBmp = b;
                    photo.setImageBitmap(b);
                }
            });
        });
    }

    /**
     * Caption style from the config `caption`: "plate" = brass name-plate,
     * "none" = hidden, anything else = plain text beside the art.
     * A boolean maps true to plate, false to none.
     */
    private String captionStyle() {
        Object v = config.opt("caption");
        if (v instanceof Boolean) return (boolean) v ? "plate" : "none";
        // When no caption value is set, the plate style is the default.
        return config.optString("caption", "plate");
    }

    /** Maps moulding style names to photo frame names. */
    private static String photoAlias(String s) {
        switch (s) {
            case "oak":
            case "walnut":
            case "mahogany":
                return "classic";
            case "silver":
                return "silverleaf";
            case "gold":
                return "museum";
            case "baroque":
                return "royal";
            case "arabesque":
                return "carved";
            // Unknown names, including names that are already photo frame names, "none" and
            // "float", pass through unchanged.
            default:
                return s;
        }
    }

    /**
     * Stable per-piece frame: the id hash picks a style from a palette that
     * depends on the piece's collection, so the same artwork always lands in
     * the same style.
     */
    private static String autoFrame(Art.Piece p) {
        // A null piece gets walnut, which photoAlias turns into classic.
        if (p == null) return "walnut";
        int h = Math.abs(p.id.hashCode());
        // A calligraphy index takes precedence over the id prefixes, and the prefixes take
        // precedence over coll. For example, a nature id whose hash is 10 picks index 2, "royal".
        String key = p.calli >= 0 ? "calligraphy"
                : p.id.startsWith("f:") ? "family"
                : p.id.startsWith("n:") ? "nature"
                : p.coll != null ? p.coll : "";
        switch (key) {
            case "family":
                return new String[]{"vintage", "classic", "white"}[h % 3];
            case "nature":
                return new String[]{"classic", "museum", "royal", "silverleaf"}[h % 4];
            case "flowers":
                return new String[]{"vintage", "silverleaf", "museum"}[h % 3];
            case "calligraphy":
                return new String[]{"carved", "damascene", "lacquer", "museum"}[h % 4];
            case "desert":
                return new String[]{"royal", "najdi", "damascene"}[h % 3];
            default:
                return new String[]{"royal", "museum", "classic", "deco"}[h % 4];
        }
    }

    // ~~~ The moulding: mat, bevelled bands and decor ~~~ //
    static final class Moulding extends View {
        /**
         * style is a moulding name, or "none" or "float" as passed by layoutFor. matStyle selects
         * the card colour.
         */
        private String style = "walnut", matStyle = "ivory";
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * inner is the area painted as mat card, and open is the art window whose bevel is cut
         * into it.
         */
        private RectF inner, open;
        private boolean mat;
        /**
         * Cached noise tile, dropped by style() when the mat changes and rebuilt lazily in onDraw.
         */
        private Bitmap matTex;

        Moulding(Context c) {
            super(c);
        }

        void style(String s, String mat) {
            style = s;
            // The fibre noise is drawn in the mat's speckle colour, so a new mat needs new noise.
            if (!mat.equals(matStyle)) matTex = null;
            matStyle = mat;
            invalidate();
        }

        /**
         * Band width in pixels at the given scale. Any name not listed, including walnut, gets
         * 72·scale.
         */
        float thickness(float scale) {
            switch (style) {
                case "gold":
                    return 86 * scale;
                case "baroque":
                    return 112 * scale;
                case "silver":
                    return 80 * scale;
                case "arabesque":
                    return 88 * scale;
                case "mahogany":
                    return 74 * scale;
                case "oak":
                    return 70 * scale;
                case "black":
                    return 40 * scale;
                case "white":
                    return 56 * scale;
                case "none":
                case "float":
                    return 0;
                default:
                    return 72 * scale; // walnut
            }
        }

        void setOpening(RectF in, RectF op, boolean withMat) {
            inner = in;
            open = op;
            mat = withMat;
            invalidate();
        }

        private int matColor() {
            switch (matStyle) {
                case "white":
                    return 0xFFFAF9F5;
                case "sand":
                    return 0xFFE6D8BE;
                case "black":
                    return 0xFF151515;
                default:
                    // Any unrecognised mat name gets ivory.
                    return 0xFFF1EBDD; // ivory
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            if (inner == null) return;
            // The scale is recomputed from this view's own width, which layoutFor sets to the full
            // view width.
            float w = getWidth(), h = getHeight(), s = w / 1920f;
            if (mat) { // the slip of card between moulding and glass
                p.setShader(null);
                p.setColor(matColor());
                c.drawRect(inner, p);
                // fibre noise across the card
                if (matTex == null)
                    matTex = ArtView.noise(160, "black".equals(matStyle) ? 0x0AFFFFFF : 0x0A000000, 11);
                p.setShader(new BitmapShader(matTex, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                c.drawRect(inner, p);
                p.setShader(null);
                // the bevel cut around the opening
                float b = 5 * s;
                p.setColor("black".equals(matStyle) ? 0xFF3A3A3A : 0xFFFFFFFF);
                // A lighter rectangle 5·s wider than the opening. The art window sits above this
                // view and covers the centre, so only the rim shows.
                c.drawRect(open.left - b, open.top - b, open.right + b, open.bottom + b, p);
                p.setColor("black".equals(matStyle) ? 0xFF262626 : 0xFFE4DDCE);
                // Two trapezoids along the top and left of the rim are darkened, so the cut reads
                // as lit from the lower right.
                Path mb = new Path(); // shaded top and left lip
                mb.moveTo(open.left - b, open.top - b);
                mb.lineTo(open.right + b, open.top - b);
                mb.lineTo(open.right, open.top);
                mb.lineTo(open.left, open.top);
                mb.lineTo(open.left, open.bottom);
                mb.lineTo(open.left - b, open.bottom + b);
                mb.close();
                c.drawPath(mb, p);
            }
            float t = thickness(s);
            if ("none".equals(style)) return; // mat only
            if ("float".equals(style)) {
                floating(c, s);
                return;
            }
            // four bevelled bands, each with its own gradient and shade.
            int[] g;
            switch (style) {
                case "gold":
                case "baroque":
                    g = new int[]{0xFF4E370F, 0xFFC9A44E, 0xFF8C6522, 0xFFF4DB8C, 0xFFB08832, 0xFF5E4313};
                    break;
                case "silver":
                    g = new int[]{0xFF3E4248, 0xFFC9CED6, 0xFF7E858F, 0xFFF1F3F6, 0xFF9AA0A8, 0xFF484C53};
                    break;
                case "black":
                    g = new int[]{0xFF030303, 0xFF2E2E2E, 0xFF101010, 0xFF1C1C1C};
                    break;
                case "white":
                    g = new int[]{0xFFBEB9AE, 0xFFF7F5F0, 0xFFE6E2DA, 0xFFFBFAF7, 0xFFCFCAC0};
                    break;
                case "oak":
                    g = new int[]{0xFF6E5233, 0xFFC9A57A, 0xFFA2804F, 0xFFDDBF92, 0xFF7E5E3A};
                    break;
                case "mahogany":
                    g = new int[]{0xFF2A0E0A, 0xFF7A2E22, 0xFF52201A, 0xFF8E3B2C, 0xFF35130F};
                    break;
                case "arabesque":
                    g = new int[]{0xFF1C1008, 0xFF4E3018, 0xFF2E1B0C, 0xFF5A3A1E, 0xFF22140A};
                    break;
                default:
                    g = new int[]{0xFF24150A, 0xFF6B4426, 0xFF452A15, 0xFF7C5432, 0xFF33200F}; // walnut
            }
            // Each row is one trapezoid band, running from the outer edge to the inner edge with
            // mitred corners, in the order top, bottom, left, right. The row also gives its
            // gradient axis across the thickness and a shade. The top and left bands are lightened
            // by 16% and 8%; the bottom and right are darkened by 26% and 18%.
            float[][] seg = { // {sx,sy, s2x,s2y, i2x,i2y, i1x,i1y, gx0,gy0,gx1,gy1, shade(+lit/-shade)}
                    {0, 0, w, 0, w - t, t, t, t, 0, 0, 0, t, .16f},
                    {0, h, t, h - t, w - t, h - t, w, h, 0, h, 0, h - t, -.26f},
                    {0, 0, t, t, t, h - t, 0, h, 0, 0, t, 0, .08f},
                    {w, 0, w, h, w - t, h - t, w - t, t, w, 0, w - t, 0, -.18f}
            };
            for (int i = 0; i < 4; i++) {
                float[] q = seg[i];
                boolean horiz = i < 2;
                Path band = new Path();
                band.moveTo(q[0], q[1]);
                band.lineTo(q[2], q[3]);
                band.lineTo(q[4], q[5]);
                band.lineTo(q[6], q[7]);
                band.close();
                // The positions array is null, so the colours spread evenly from the outer edge
                // inward.
                p.setShader(new LinearGradient(q[8], q[9], q[10], q[11], g, null, Shader.TileMode.CLAMP));
                c.drawPath(band, p);
                p.setShader(null);
                if ("walnut".equals(style) || "oak".equals(style) || "mahogany".equals(style) || "arabesque".equals(style))
                    grain(c, band, q, t, s, horiz);
                // gold and silver get a row of beads in their own colours
                if ("gold".equals(style) || "baroque".equals(style)) beads(c, q, t, s, horiz, 0xFF6E4F18, 0xFFFFEAB0);
                if ("silver".equals(style)) beads(c, q, t, s, horiz, 0xFF5A5F66, 0xFFFFFFFF);
                if ("arabesque".equals(style)) inlay(c, band, q, t, s, horiz);
                // light or shade tint over the band
                p.setColor(q[12] > 0 ? Ornament.withAlpha(0xFFFFFFFF, (int) (255 * q[12])) :
                        Ornament.withAlpha(0xFF000000, (int) (255 * -q[12])));
                c.drawPath(band, p);
            }
            // Four rosettes, one per corner, each centred t/2 in from both edges where two bands
            // meet.
            if ("baroque".equals(style)) { // rosettes where the bands meet
                float rr = t / 2f;
                float[][] rosettes = {{rr, rr}, {getWidth() - rr, rr}, {rr, getHeight() - rr}, {getWidth() - rr, getHeight() - rr}};
                for (float[] cc : rosettes) rosette(c, cc[0], cc[1], t, s);
            }
            // dark hairline along the inner edge
            p.setColor(0x99000000);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1, 2 * s));
            // Traced at the inner edge of the bands, t in from each side.
            c.drawRect(t, t, w - t, h - t, p);
            p.setStyle(Paint.Style.FILL);
        }

        // wavy wood-grain lines running along the band
        private void grain(Canvas c, Path band, float[] q, float t, float s, boolean horiz) {
            c.save();
            c.clipPath(band);
            Random r = new Random((long) (q[0] * 31 + q[1] * 17 + q[4]));
            Paint cr = new Paint(Paint.ANTI_ALIAS_FLAG);
            cr.setStyle(Paint.Style.STROKE);
            float len = horiz ? getWidth() : getHeight();
            for (int i = 0; i < 26; i++) {
                cr.setColor(r.nextBoolean() ? 0x1A000000 : 0x10FFE0B0);
                cr.setStrokeWidth((0.8f + r.nextFloat() * 1.6f) * s);
                float off = r.nextFloat() * t, amp = (2 + r.nextFloat() * 5) * s;
                Path p = new Path();
                boolean first = true;
                for (float v = 0; v <= len; v += 40 * s) {
                    float across = off + amp * (float) Math.sin(v / (90 * s) + i);
                    // bottom and right bands measure from the far edge
                    across = (horiz ? (q[1] == 0 ? across : getHeight() - across)
                            : (q[0] == 0 ? across : getWidth() - across));
                    float x = horiz ? v : across, y = horiz ? across : v;
                    if (first) {
                        p.moveTo(x, y);
                        first = false;
                    } else p.lineTo(x, y);
                }
                c.drawPath(p, cr);
            }
            c.restore();
        }

        // arabesque: a patterned inlay strip through the middle of the band
        private void inlay(Canvas c, Path band, float[] q, float t, float s, boolean horiz) {
            c.save();
            c.clipPath(band);
            float w = getWidth(), h = getHeight();
            // The inlay covers the middle 40% of the band's thickness, from 30% to 70% in from the
            // outer edge.
            float lo = t * 0.30f, hi = t * 0.70f;
            RectF strip;
            if (horiz)
                strip = q[1] == 0 ? new RectF(0, lo, w, hi) : new RectF(0, h - hi, w, h - lo);
            else
                strip = q[0] == 0 ? new RectF(lo, 0, hi, h) : new RectF(w - hi, 0, w - lo, h);
            inlayBand(c, strip, s);
            c.restore();
        }

        // gilded rosette with a star outline, centred on the corner
        private void rosette(Canvas c, float cx, float cy, float t, float s) {
            // The radius is 42% of the band width. The gradient's centre is shifted up and left to
            // give a highlight.
            float r = t * 0.42f;
            Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
            g.setShader(new RadialGradient(cx - 0.3f * r, cy - 0.3f * r, r * 1.3f,
                    new int[]{0xFFFFF0B8, 0xFFD8B25A, 0xFF7E5A1C}, null, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, g);
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
            lp.setStyle(Paint.Style.STROKE);
            lp.setStrokeWidth(Math.max(1, 2.4f * s));
            lp.setColor(0xCC5E4313);
            c.drawPath(Ornament.star(cx, cy, r * 0.78f), lp);
            c.drawCircle(cx, cy, r * 0.95f, lp);
            lp.setStyle(Paint.Style.FILL);
            lp.setColor(0xFF5E4313);
            c.drawCircle(cx, cy, r * 0.16f, lp);
        }

        // float: pale backdrop with a soft radial shade
        private void floating(Canvas c, float s) {
            // Fills the whole view, so the mat drawn earlier is covered in the float layout.
            c.drawColor(0xFFD3CDC2);
            Paint gal = new Paint();
            gal.setShader(new RadialGradient(getWidth() * .5f, getHeight() * .4f, getWidth() * .75f, new int[]{0, 0x33000000}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, getWidth(), getHeight(), gal);
            // soft drop shadow under the piece
            if (open == null) return;
            Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Eight overlapping rounded rects, each of alpha 10, from the largest (e = 25.6·s) to
            // the smallest. They are offset further down and right than up and left, so darkness
            // builds toward the piece and falls below it.
            for (int i = 8; i >= 1; i--) {
                float e = i * 3.2f * s;
                sh.setColor(Ornament.withAlpha(0xFF000000, 10));
                c.drawRoundRect(new RectF(open.left - e * .4f, open.top - e * .2f, open.right + e, open.bottom + e * 1.3f), e, e, sh);
            }
        }

        // a row of highlighted beads along a band
        private void beads(Canvas c, float[] q, float t, float s, boolean horiz, int base, int hi) {
            float w = getWidth(), h = getHeight();
            float off = t * 0.42f, r = 5.5f * s, step = 19 * s;
            Paint b = new Paint(Paint.ANTI_ALIAS_FLAG), hp = new Paint(Paint.ANTI_ALIAS_FLAG);
            b.setColor(base);
            hp.setColor(hi);
            // Beads run every 19·s, from half a step past the corner to the band's far inner
            // corner, and sit 42% of the way into the band.
            float from = t + step / 2, to = (horiz ? w : h) - t;
            for (float v = from; v < to; v += step) {
                float x = horiz ? v : (q[0] == 0 ? off : w - off);
                float y = horiz ? (q[1] == 0 ? off : h - off) : v;
                c.drawCircle(x, y, r, b);
                c.drawCircle(x - 0.3f * r, y - 0.3f * r, 0.45f * r, hp);
            }
        }
    }

    /** Edge shadows on the frame and mat, and a canvas texture over the art. */
    static final class Overlay extends View {
        /**
         * Drawn above the art and photo frame, so its shadows fall over both.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private RectF inner, open;
        private boolean mat, texture;
        private float scale = 1;
        private Bitmap canvasTex;

        Overlay(Context c) {
            super(c);
        }

        void set(RectF in, RectF op, boolean withMat, float s, boolean tex) {
            inner = in;
            open = op;
            mat = withMat;
            scale = s;
            texture = tex;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            if (inner == null) return;
            // Shadows fall 30 scaled px inside the frame opening, and 12 inside the art window
            // when a mat is shown.
            shadow(c, inner, 30 * scale, 0x59000000); // the piece sits proud of the wall
            if (mat) shadow(c, open, 12 * scale, 0x40000000); // and of its mat
            if (texture) { // canvas fibre + faint woven lattice (quiet)
                // The 96-px weave tile is built once and kept for the life of the view.
                if (canvasTex == null) canvasTex = weave(96);
                p.setShader(new BitmapShader(canvasTex, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                c.drawRect(open, p);
                p.setShader(null);
            }
        }

        private void shadow(Canvas c, RectF r, float e, int color) {
            // color & 0x00FFFFFF keeps the RGB with zero alpha, so each edge fades to transparent.
            // The top edge is e deep, the left edge 0.8e, and the right edge 0.4e at a third of
            // the alpha, so 0x59 (89) becomes 29.
            p.setShader(new LinearGradient(0, r.top, 0, r.top + e, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawRect(r.left, r.top, r.right, r.top + e, p);
            p.setShader(new LinearGradient(r.left, 0, r.left + e * .8f, 0, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawRect(r.left, r.top, r.left + e * .8f, r.bottom, p);
            p.setShader(new LinearGradient(r.right, 0, r.right - e * .4f, 0, Ornament.withAlpha(color, (color >>> 24) / 3), color & 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawRect(r.right - e * .4f, r.top, r.right, r.bottom, p);
            p.setShader(null);
        }

        /**
         * Lines every 2 px alternate light and dark, rows against columns in opposite phase. Then
         * s²/10 speckle points are added, 921 of them for 96 px. The fixed seed 7 makes the tile
         * identical each time.
         */
        private static Bitmap weave(int s) {
            Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint();
            Random r = new Random(7);
            for (int y = 0; y < s; y += 2) {
                p.setColor(y % 4 == 0 ? 0x0FFFFFFF : 0x0C000000);
                c.drawRect(0, y, s, y + 1, p);
                p.setColor(y % 4 == 0 ? 0x0A000000 : 0x0AFFFFFF);
                c.drawRect(y, 0, y + 1, s, p);
            }
            for (int i = 0; i < s * s / 10; i++) { // sparse canvas-fibre speckle
                p.setColor(r.nextBoolean() ? 0x08FFFFFF : 0x0A000000);
                c.drawPoint(r.nextInt(s), r.nextInt(s), p);
            }
            return b;
        }
    }

    /** Seeded noise bitmap used as the mat texture. */
    static Bitmap noise(int s, int color, long seed) {
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(color);
        Random r = new Random(seed);
        // For 160 px this draws 4266 points (25600/6 truncated). Points can land on the same
        // pixel.
        for (int i = 0; i < s * s / 6; i++) c.drawPoint(r.nextInt(s), r.nextInt(s), p);
        return b;
    }

    /** Patterned inlay strip with a dark backing and an outline. */
    private static void inlayBand(Canvas c, RectF a, float s) {
        // The pattern drawable is bounded to the strip and drawn over a translucent dark backing,
        // then outlined on all four sides.
        Drawable inlay = Ornament.pattern(0.55f * s, 1, 0xC8EFE8D8);
        inlay.setBounds(Math.round(a.left), Math.round(a.top), Math.round(a.right), Math.round(a.bottom));
        Paint backing = new Paint();
        backing.setColor(0x66000000); // translucent dark backing
        c.drawRect(a, backing);
        inlay.draw(c);
        Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
        lp.setColor(0xD9EFE8D8); // light edge lines
        lp.setStrokeWidth(Math.max(1, 1.6f * s));
        c.drawLine(a.left, a.top, a.right, a.top, lp);
        c.drawLine(a.left, a.bottom, a.right, a.bottom, lp);
        c.drawLine(a.left, a.top, a.left, a.bottom, lp);
        c.drawLine(a.right, a.top, a.right, a.bottom, lp);
    }

    /** The brass name-plate with beaded rivets. */
    static final class Plate extends Drawable {
        private final float scale;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Plate(float s) {
            scale = s;
        }

        @Override
        public void draw(Canvas c) {
            // A vertical brass gradient fills the rounded rect, followed by a dark outline. Two
            // rivets sit 12·scale in from each end, inside the 34·scale side padding that
            // layoutFor gives the caption.
            RectF r = new RectF(getBounds());
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom, new int[]{0xFFF6E2A4, 0xFFD2AC57, 0xFFA8823A, 0xFFE4C77C}, null, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, 4 * scale, 4 * scale, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1, 1.4f * scale));
            p.setColor(0xFF6E5220);
            c.drawRoundRect(r, 4 * scale, 4 * scale, p);
            p.setStyle(Paint.Style.FILL);
            for (float x : new float[]{r.left + 12 * scale, r.right - 12 * scale}) { // rivets
                p.setColor(0xFF7A5C24);
                c.drawCircle(x, r.centerY(), 3.6f * scale, p);
                p.setColor(0xFFF9EBC0);
                c.drawCircle(x - scale, r.centerY() - scale, 1.3f * scale, p);
            }
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the rounded corners leave the corners of the bounds undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
