package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** شاشة المجلس: بطاقة العبارة فوق صور الخلفية وصور الضيوف. */
public class MajlisActivity extends Activity {

    static volatile MajlisActivity current;

    // Preset ink ids and their colours; an unknown id takes the first (gold).
    private static final Object[][] INKS = {
        {"gold", 0xFFE2C077, "night"}, {"copper", 0xFFD9925A, "garnet"}, {"rose", 0xFFF4B6C2, "garnet"},
        {"silver", 0xFFD9DEE5, "black"}, {"pearl", 0xFFF3EDE0, "black"}, {"green", 0xFF7BD389, "emerald"},
        {"white", 0xFFFFFFFF, "black"}};
    // Preset font ids and the fonts/ files they use; an unknown id gets Amiri.
    private static final String[][] FONTS = {
        {"ruqaa", "ArefRuqaa-Bold"}, {"amiri", "Amiri-Bold"}, {"kufi", "ReemKufi"},
        {"naskh", "AmiriQuran-Regular"}, {"quran", "AmiriQuran-Regular"}};
    private static final long EVERY = 25_000;            // one photo this long
    // Decoding runs off the main thread, one photo at a time.
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private final Handler h = new Handler(Looper.getMainLooper());
    private final ImageView[] photo = new ImageView[2];
    private int front;
    private FrameLayout card;
    private View pattern, badge;
    private Dust dust;
    private TextView phrase, caption, qrLabel;
    private LinearLayout qrBox;
    private ImageView qr;
    private float sc;
    private boolean weak, shimmer;
    private int ink;
    private String cfgRaw = "", syncedKind, qrUrl = "";
    private List<Walls.Wall> pool = new ArrayList<>();
    private int cursor;
    private Walls.Wall shown;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        current = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Sizes below are for a 1920-wide screen.
        sc = getResources().getDisplayMetrics().widthPixels / 1920f;
        weak = Majlis.lowRam(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF05080B);
        for (int i = 0; i < 2; i++) {
            photo[i] = new ImageView(this);
            photo[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo[i].setAlpha(0f);
            root.addView(photo[i], new FrameLayout.LayoutParams(-1, -1));
        }
        // A dark rim keeps the phrase readable on any photo.
        GradientDrawable scrim = new GradientDrawable();
        scrim.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        scrim.setGradientRadius(px(1150));
        scrim.setColors(new int[]{0x4D000000, 0xB3000000});
        View sv = new View(this);
        sv.setBackground(scrim);
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        pattern = new View(this);
        root.addView(pattern, new FrameLayout.LayoutParams(-1, -1));
        dust = new Dust(this);
        root.addView(dust, new FrameLayout.LayoutParams(-1, -1));

        card = new FrameLayout(this);
        phrase = new TextView(this);
        phrase.setGravity(Gravity.CENTER);
        phrase.setMaxLines(3);
        phrase.setShadowLayer(px(10), 0, px(3), 0xB3000000);
        card.addView(phrase, new FrameLayout.LayoutParams(-1, -1));
        root.addView(card, new FrameLayout.LayoutParams(px(1500), px(440), Gravity.CENTER));
        // Raised 90, badge too: the QR box below left (x 48..312, top near 1080 - 48 - 333) runs
        // under the card's left end (x 210), so the card's foot goes from 760 up to 670.
        card.setTranslationY(-px(90));
        badge = new View(this);
        badge.setTranslationY(-px(285 + 90));
        root.addView(badge, new FrameLayout.LayoutParams(px(120), px(120), Gravity.CENTER));

        caption = text(30, 0xE6FFFFFF);
        caption.setShadowLayer(px(6), 0, px(2), 0xCC000000);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        cp.rightMargin = cp.bottomMargin = px(56);
        root.addView(caption, cp);

        // The guest QR: bottom left, the code over one line of how-to.
        qrBox = new LinearLayout(this);
        qrBox.setOrientation(LinearLayout.VERTICAL);
        qrBox.setGravity(Gravity.CENTER_HORIZONTAL);
        qrBox.setPadding(px(22), px(22), px(22), px(16));
        GradientDrawable qb = new GradientDrawable();
        qb.setCornerRadius(px(24));
        qb.setColor(0xD9101418);
        qrBox.setBackground(qb);
        qr = new ImageView(this);
        qrBox.addView(qr, new LinearLayout.LayoutParams(px(220), px(220)));
        qrLabel = text(24, 0xF2FFFFFF);
        qrLabel.setText("أرسلوا صوركم للشاشة\nامسحوا الكود بالجوال");
        qrLabel.setGravity(Gravity.CENTER);
        qrLabel.setPadding(0, px(12), 0, 0);
        qrBox.addView(qrLabel);
        FrameLayout.LayoutParams qp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
        qp.leftMargin = qp.bottomMargin = px(48);
        root.addView(qrBox, qp);

        setContentView(root);
        apply();
        h.postDelayed(watch, 2000);
        h.post(anim);
    }

    @Override protected void onResume() {
        super.onResume();
        if (Cloud.gate(this)) return;
        StayAwake.hold(this);
    }
    @Override protected void onPause() { StayAwake.release(this); super.onPause(); }

    // Another app in front ends the majlis, so uploads stop with it (Majlis.running).
    @Override protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) finish();
    }

    @Override protected void onDestroy() {
        if (current == this) current = null;
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void guestsChanged() {
        refreshQr();
        // A cleared guest photo leaves the screen at once.
        reload(shown != null && guest(shown));
    }

    void guestArrived(Walls.Wall w) {
        show(w);
        reload(false);
    }

    void exit() { if (!isFinishing()) { Home.back(this); finish(); } }

    // === the card ===
    private void apply() {
        cfgRaw = getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}");
        JSONObject cfg = Majlis.cfg(this);
        Majlis.Preset p = Majlis.preset(cfg);
        Object[] in = INKS[0];
        for (Object[] x : INKS) if (x[0].equals(Majlis.opt(cfg, "ink", p.ink))) in = x;
        ink = (Integer) in[1];
        String font = "Amiri-Regular";
        for (String[] f : FONTS) if (f[0].equals(Majlis.opt(cfg, "font", p.font))) font = f[1];
        phrase.setTypeface(Fonts.file(this, font));
        phrase.setTextColor(ink);
        setPhrase(Majlis.phrase(cfg));

        // The frame is painted in the ink over its look's panel, a little see-through.
        Ornament.Look l = Ornament.look((String) in[2]);
        Ornament.use(new Ornament.Look("majlis", p.name, l.top, l.bottom, ink, l.ink, Ornament.withAlpha(l.panel, 0xCC),
                Ornament.withAlpha(l.ribTop, 0xCC), Ornament.withAlpha(l.ribBot, 0xCC), l.medal, l.onGold, l.sheet, l.vignette), true, false);
        String frame = Majlis.opt(cfg, "frame", p.frame);
        card.setBackground(frame(frame));
        card.setPadding(px("glass".equals(frame) || "none".equals(frame) ? 110 : 300), px(40),
                px("glass".equals(frame) || "none".equals(frame) ? 110 : 300), px(40));
        boolean star = "medallion".equals(frame) || "arch".equals(frame);
        badge.setBackground(star ? Ornament.badge(sc * 1.5f) : null);
        badge.setVisibility(star ? View.VISIBLE : View.GONE);

        pattern.setBackground("none".equals(Majlis.opt(cfg, "pattern", p.pattern)) ? null
                : Ornament.pattern(sc * 1.5f, 1, Ornament.withAlpha(ink, 30)));
        dust.color = ink;
        dust.setVisibility(!weak && Majlis.flag(cfg, "dust", p.dust) ? View.VISIBLE : View.GONE);
        shimmer = Majlis.flag(cfg, "shimmer", p.shimmer);
        if (!shimmer) { phrase.getPaint().setShader(null); phrase.invalidate(); }
        refreshQr();

        String kind = Majlis.opt(cfg, "bg", p.bg);
        reload(pool.isEmpty());
        // Fetch the kind's photos once per kind; each city that arrives joins the slideshow.
        if (!kind.equals(syncedKind)) {
            syncedKind = kind;
            Context app = getApplicationContext();
            new Thread(() -> { if (Majlis.sync(app, cfg, kind, () -> h.post(() -> reload(false)))) h.post(() -> reload(false)); },
                    "majlis-sync").start();
        }
    }

    private Drawable frame(String id) {
        float dp = sc * 1.5f;
        switch (id) {
            case "none": return null;
            case "glass": {
                GradientDrawable g = new GradientDrawable();
                g.setCornerRadius(px(40));
                g.setColor(0x66000000);
                g.setStroke(Math.max(1, px(3)), Ornament.withAlpha(ink, 0xB3));
                return g;
            }
            case "cartouche": case "arch": return Ornament.cartouche(dp);
            // Lattice windows and Sadu weaving show their weave inside the banded frame.
            case "rawasheen": case "sadu": {
                LayerDrawable d = new LayerDrawable(new Drawable[]{Ornament.ribbon(dp),
                        Ornament.pattern(dp * 0.6f, "sadu".equals(id) ? 3 : 2, Ornament.withAlpha(ink, 40))});
                d.setLayerInset(1, px(330), px(34), px(330), px(34));
                return d;
            }
            default: return Ornament.ribbon(dp);   // medallion, manuscript
        }
    }

    private void setPhrase(String s) {
        phrase.setText(s);
        // Shorter phrases are set larger.
        int n = s.length();
        phrase.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(n <= 14 ? 118 : n <= 24 ? 96 : n <= 40 ? 76 : 60));
    }

    // The next (or previous) phrase, kept in the config so the phone page shows the same one.
    private void step(int d) {
        try {
            Majlis.save(this, new JSONObject().put("pi", Majlis.cfg(this).optInt("pi", 0) + d));
        } catch (Exception ignored) {}
        cfgRaw = getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}");
        setPhrase(Majlis.phrase(Majlis.cfg(this)));
        phrase.setAlpha(0f);
        phrase.animate().alpha(1f).setDuration(500).start();
    }

    // Redrawn only when the link changes: a new token, another address, guests on or off.
    private void refreshQr() {
        String url = Guests.on(this) && Guests.qr(this) ? Guests.url(this) : null;
        if (url == null ? qrUrl == null : url.equals(qrUrl)) return;
        qrUrl = url;
        qrBox.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url != null) qr.setImageBitmap(Guests.qrBitmap(url, px(220)));
    }

    // === the slideshow ===
    private void reload(boolean advance) {
        Context app = getApplicationContext();
        JSONObject cfg = Majlis.cfg(this);
        String kind = Majlis.opt(cfg, "bg", Majlis.preset(cfg).bg);
        BG.execute(() -> {
            List<Walls.Wall> l = Majlis.pool(app, cfg, kind);
            // No photo of any kind yet: the built-in abstracts.
            if (l.isEmpty()) l = Walls.list(app, "mesh");
            List<Walls.Wall> got = l;
            h.post(() -> {
                if (isDestroyed()) return;
                pool = got;
                // Photos that arrive while a built-in abstract shows take its place at once.
                if (shown != null && shown.mesh != null && got.get(0).mesh == null) { cursor = 0; next.run(); }
                else if (advance) next.run();
            });
        });
    }

    private final Runnable next = () -> {
        if (!pool.isEmpty()) show(pool.get(cursor++ % pool.size()));
    };

    private void show(Walls.Wall w) {
        h.removeCallbacks(next);
        Context app = getApplicationContext();
        int wd = weak ? 960 : 1920, ht = weak ? 540 : 1080;
        BG.execute(() -> {
            Bitmap b = Walls.full(app, w, wd, ht);
            h.post(() -> {
                if (isDestroyed()) return;
                if (b != null) {
                    front ^= 1;
                    photo[front].setImageBitmap(b);
                    photo[front].animate().alpha(1f).setDuration(1500).start();
                    photo[front ^ 1].animate().alpha(0f).setDuration(1500).start();
                    shown = w;
                    caption.setText(captionOf(w));
                }
                h.postDelayed(next, EVERY);
            });
        });
    }

    // Guests.walls ids; the abstracts have ids like "gold", so the colon counts.
    private static boolean guest(Walls.Wall w) { return w.id.startsWith("g:") || w.id.startsWith("gp:"); }

    // A guest photo carries its sender and message; a place its name and credit.
    private static String captionOf(Walls.Wall w) {
        if (w.mesh != null) return "";
        String a = w.name == null ? "" : w.name, m = w.credit == null ? "" : w.credit;
        if (guest(w)) a = a.isEmpty() ? "من ضيوفنا" : "من " + a;
        return m.isEmpty() ? a : a.isEmpty() ? m : a + " · " + m;
    }

    // Picks up changes made from the phone or the settings page while showing, and a new guest link.
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (!cfgRaw.equals(getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"))) apply();
            else refreshQr();
            h.postDelayed(this, 2000);
        }
    };

    // Dust and the shimmer over the phrase, about twenty frames a second.
    private final Runnable anim = new Runnable() {
        @Override public void run() {
            if (dust.getVisibility() == View.VISIBLE) dust.step();
            if (shimmer && phrase.getWidth() > 0) {
                // One sweep of 2.5 s every 7 s.
                float f = (SystemClock.uptimeMillis() % 7000) / 2500f, w = phrase.getWidth();
                float x = -0.3f * w + f * 1.6f * w;
                phrase.getPaint().setShader(f > 1 ? null : new LinearGradient(x - w * 0.12f, 0, x + w * 0.12f, 0,
                        new int[]{ink, 0xFFFFFAEB, ink}, null, Shader.TileMode.CLAMP));
                phrase.invalidate();
            }
            h.postDelayed(this, 50);
        }
    };

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        SleepService.userInput();
        int k = e.getKeyCode();
        if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE) return super.dispatchKeyEvent(e);
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            if (e.getAction() == KeyEvent.ACTION_UP) exit();
            return true;
        }
        // Any other key: the next phrase; left and up go back one.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
            step(k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
        return true;
    }

    private int px(float d) { return Math.round(d * sc); }

    private TextView text(float d, int color) {
        TextView t = new DotText(this, d * sc);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * sc);
        t.setTypeface(Fonts.ui(this, 500));
        t.setTextColor(color);
        return t;
    }

    /** Gold dust drifting up, each mote twinkling on its own phase. */
    static final class Dust extends View {
        private static final int N = 60;
        private final float[] x = new float[N], y = new float[N], r = new float[N], v = new float[N], ph = new float[N];
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = 0xFFE2C077;

        Dust(Context c) {
            super(c);
            Random rnd = new Random();
            for (int i = 0; i < N; i++) {
                x[i] = rnd.nextFloat(); y[i] = rnd.nextFloat();
                r[i] = 2f + rnd.nextFloat() * 4f; v[i] = 0.0004f + rnd.nextFloat() * 0.0012f;
                ph[i] = rnd.nextFloat() * 6.28f;
            }
        }

        void step() {
            for (int i = 0; i < N; i++) {
                y[i] -= v[i];
                // Positions are fractions of the view, so a mote off the top comes back below.
                if (y[i] < -0.02f) { y[i] = 1.02f; }
                x[i] += 0.0006f * (float) Math.sin(ph[i] + y[i] * 9);
            }
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            float s = getWidth() / 1920f, t = SystemClock.uptimeMillis() / 700f;
            for (int i = 0; i < N; i++) {
                p.setColor(Ornament.withAlpha(color, (int) (90 + 140 * (0.5f + 0.5f * Math.sin(ph[i] + t)))));
                c.drawCircle(x[i] * getWidth(), y[i] * getHeight(), r[i] * s, p);
            }
        }
    }
}
