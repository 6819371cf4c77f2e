package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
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

import org.json.JSONObject;

// Art mode: the screen shows a painting in a frame, with a small button bar for changing
// the picture source and the frame. The bar hides itself after a few seconds of not being
// used. The FIRST open shows a how-to card (in Arabic) for adding your family photos.
public class ArtActivity extends Activity {
    // The currently open instance of this screen, if any, so others can call nextPiece().
    static volatile ArtActivity current;

    private static final String[][] FRAMES = {
        {"auto", "برواز تلقائي"}, {"royal", "ملكي ذهبي"}, {"carved", "إسلامي منحوت"},
        {"damascene", "دمشقي صدف"}, {"lacquer", "أسود عثماني"}, {"museum", "متحفي ذهبي"},
        {"classic", "جوز كلاسيكي"}, {"silverleaf", "فضي عتيق"}, {"vintage", "فنتج فرنسي"},
        {"najdi", "نجدي"}, {"deco", "آرت ديكو"}, {"black", "أسود رفيع"},
        {"white", "أبيض رفيع"}, {"float", "على الجدار"}, {"none", "بدون برواز"}};
    private static String[] ids(String[][] t) { String[] r = new String[t.length]; for (int i = 0; i < t.length; i++) r[i] = t[i][0]; return r; }
    // Display name for an id; falls back to the first entry's name.
    private static String name(String[][] t, String id) { for (String[] x : t) if (x[0].equals(id)) return x[1]; return t[0][1]; }
    private static String[] collIds() { return ids(Art.COLLECTIONS); }

    private final Handler h = new Handler(Looper.getMainLooper());
    private ArtView art;
    private LinearLayout bar, intro;
    private TextView toast, collBtn, frameBtn;
    private long shownAt, lastBack;
    private float sc;
    private boolean toSettings;              // we're taking the user to Settings — don't kill art when it stops

    // Fades out the how-to card.
    private final Runnable hideIntro = () -> {
        if (intro == null || intro.getVisibility() != View.VISIBLE) return;
        intro.animate().alpha(0f).setDuration(300)
            .withEndAction(() -> intro.setVisibility(View.GONE)).start();
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        current = this;
        // True full screen: hide BOTH bars (status at top + navigation at bottom) so
        // nothing of the launcher leaks in, and keep them hidden even after touching.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Design sizes assume a 1920-wide screen, e.g. 1280 px wide gives sc ≈ 0.667 and px(40) =
        // 27.
        sc = getResources().getDisplayMetrics().widthPixels / 1920f;

        FrameLayout root = new FrameLayout(this);
        art = new ArtView(this);
        art.offListener = this::exit;   // "off" on the art view → leave art mode
        root.addView(art, new FrameLayout.LayoutParams(-1, -1));

        // Short messages at the top, shown for a moment.
        toast = text(30, 0xFFFFFFFF);
        toast.setPadding(px(40), px(16), px(40), px(16));
        toast.setBackground(pill(0xD9101620));
        toast.setAlpha(0f);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tp.topMargin = px(56);
        root.addView(toast, tp);

        // The button bar. Any key press reveals it; it hides itself after a few seconds.
        bar = new LinearLayout(this);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setPadding(px(14), px(12), px(14), px(12));
        GradientDrawable bg = new GradientDrawable();
        // A radius larger than any bar height makes both ends fully round.
        bg.setCornerRadius(999);
        // Keeps only wall2's RGB and sets alpha to 0xE6 (about 90% opaque). The card below uses
        // 0xF0.
        bg.setColor((0xE6 << 24) | (Brand.current(this).wall2 & 0xFFFFFF));
        bar.setBackground(bg);
        bar.addView(btn("اللوحة الجاية", v -> { clearPin(); art.next(); }));
        collBtn = btn("", v -> cycle("coll", collIds(), "mix"));
        bar.addView(collBtn);
        frameBtn = btn("", v -> cycle("frame", ids(FRAMES), "auto"));
        bar.addView(frameBtn);
        // Re-show the how-to (QR) — same card we show on the very first open.
        bar.addView(btn("أضف صورك", v -> { hideBar(); showIntro(true); }));
        bar.addView(btn("الإعدادات", v -> {
            toSettings = true;
            startActivity(new Intent(this, MainActivity.class).putExtra("section", "art")
                .putExtra("toArt", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }));
        bar.addView(btn("خروج", v -> exit()));
        bar.setVisibility(View.GONE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bp.bottomMargin = px(40);
        root.addView(bar, bp);

        // The how-to card (added last so it sits on top). Its QR image is generated
        // when it's shown.
        intro = buildIntro();
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        root.addView(intro, ip);

        setContentView(root);

        // Only on the very first open: show the how-to shortly after the screen appears.
        boolean first = !getSharedPreferences("app", MODE_PRIVATE).getBoolean("art_intro", false);
        // The delayed call is dropped in onDestroy, and showIntro also checks isFinishing.
        if (first) h.postDelayed(() -> showIntro(false), 1500);
    }

    // The how-to card: a QR on one side, and in Arabic how to add your photos on the
    // other. The QR is hidden when there's nothing to scan.
    private LinearLayout buildIntro() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);   // so the QR lands on the LEFT
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(px(56), px(48), px(56), px(48));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor((0xF0 << 24) | (Brand.current(this).wall2 & 0xFFFFFF));
        bg.setCornerRadius(px(36));
        bg.setStroke(Math.max(1, px(2)), 0x33FFFFFF);
        l.setBackground(bg);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(46, 0xFFFFFFFF); t.setTypeface(Fonts.ui(this, 700)); t.setText("وضع اللوحات");
        col.addView(t);
        TextView s = text(28, 0xE6FFFFFF);
        s.setText("الشاشة تصير لوحة في برواز على الجدار: لوحات من متاحف العالم، وخط عربي مزخرف، وصور عائلتك كأنها مرسومة.");
        s.setLineSpacing(px(6), 1f);
        s.setPadding(0, px(18), 0, px(26));
        col.addView(s);

        TextView hd = text(32, 0xF0E9F6F3); hd.setTypeface(Fonts.ui(this, 600)); hd.setText("أضف صورك");
        col.addView(hd);
        TextView st = text(26, 0xD9FFFFFF);
        st.setText("١. امسح الكود بكاميرا جوالك (نفس الواي فاي)\n" +
                   "٢. «ارمِ» ← صور، وفعّل «أضف الصور لألبوم البيت»\n" +
                   "٣. هنا اختر مجموعة «العائلة» من الشريط (زر OK)");
        st.setLineSpacing(px(8), 1f);
        st.setPadding(0, px(12), 0, 0);
        col.addView(st);

        TextView hint = text(22, 0x99FFFFFF);
        hint.setText("أي زر يقفل هالبطاقة · وترجع لها من «أضف صورك» في الشريط");
        hint.setPadding(0, px(24), 0, 0);
        col.addView(hint);
        l.addView(col, new LinearLayout.LayoutParams(px(900), -2));

        // The QR code, filled in by showIntro().
        ImageView qr = new ImageView(this);
        qr.setId(View.generateViewId());
        // showIntro finds the QR view by this tag.
        qr.setTag("qr");
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(px(300), px(300));
        qp.setMarginStart(px(48));
        l.addView(qr, qp);

        l.setVisibility(View.GONE);
        return l;
    }

    private void showIntro(boolean asked) {
        if (intro == null || isFinishing()) return;
        // Marks the card as seen on any showing, so the first-open card appears once only, whether
        // it opened by itself or from the button.
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("art_intro", true).apply();
        // Show the QR only while SleepService runs and the local address is known.
        ImageView qr = intro.findViewWithTag("qr");
        String ip = ShareServer.ip(this);
        boolean showQr = SleepService.isRunning() && ip != null && !ip.isEmpty();
        if (qr != null) {
            qr.setVisibility(showQr ? View.VISIBLE : View.GONE);
            // The QR is rebuilt on every showing so it carries the current address and token.
            if (showQr) qr.setImageBitmap(Guests.qrBitmap("http://" + ip + ":8090/?k=" + RemoteServer.token(this), px(300)));
        }
        intro.setVisibility(View.VISIBLE);
        intro.setAlpha(0f);
        intro.animate().alpha(1f).setDuration(400).start();
        // Drops any pending hide so an earlier timer cannot close a card that was just reopened.
        h.removeCallbacks(hideIntro);
        // asked is true when the card is asked for from the bar or by picking an empty family
        // album, and false on the first open.
        h.postDelayed(hideIntro, asked ? 60_000 : 25_000);   // a minute when asked for, 25 s on the first open
    }

    @Override protected void onResume() {
        super.onResume();
        // Arrived here across the gate → the gate took over; don't draw on top of it.
        if (Cloud.gate(this)) return;
        toSettings = false;
        // Reset on every resume, so each return to the screen ignores keys for its first 900 ms.
        shownAt = SystemClock.uptimeMillis();
        // Paired with the release in onPause, so the hold lasts only while the screen is in front.
        StayAwake.hold(this);   // the box must NOT sleep while art is up (drops on leaving)
        art.refresh();          // pick up any change made in Settings
        labels();
    }
    @Override protected void onPause() { StayAwake.release(this); super.onPause(); }

    // If another app comes to the front — and we're not just going to Settings — close.
    @Override protected void onStop() {
        super.onStop();
        // A recreate for a configuration change must not close art mode, only a real move to the
        // background.
        if (!toSettings && !isChangingConfigurations()) finish();
    }
    /**
     * Clears the static only if it still points here, because a newer instance may already have
     * replaced it in its own onCreate.
     */
    @Override protected void onDestroy() { if (current == this) current = null; h.removeCallbacksAndMessages(null); super.onDestroy(); }

    // Show the next painting now.
    void nextPiece() { clearPin(); art.next(); }

    // Go back home and close.
    void exit() { if (!isFinishing()) { Home.back(this); finish(); } }

    private void clearPin() {
        try {
            // Writing an empty pin releases the pinned painting so the next one is free to change.
            Art.save(this, new JSONObject().put("pin", ""));
        } catch (Exception e) {}
    }

    // One step through one of the options, then show what was picked. Picking an option
    // also clears the pinned painting.
    private void cycle(String key, String[] opts, String def) {
        JSONObject cfg = Art.cfg(this);
        String v = cfg.optString(key, def);
        int i = 0;
        // If an id appears twice, the last match wins.
        for (int k = 0; k < opts.length; k++) if (opts[k].equals(v)) i = k;
        // Steps to the next option and wraps around, e.g. with 15 frames "none" at index 14 goes
        // to index 0 "auto". If the stored value matches nothing, i stays 0 and the pick becomes
        // opts[1], not def.
        v = opts[(i + 1) % opts.length];
        try {
            Art.save(this, new JSONObject().put(key, v).put("pin", ""));
        } catch (Exception e) {}
        art.refresh();
        labels();
        say(("coll".equals(key) ? "المجموعة: " + name(Art.COLLECTIONS, v)
                                : "البرواز: " + name(FRAMES, v)));
        // The family album is empty until someone uploads to it.
        // Show the uploading card again rather than a frame with no photos.
        if ("coll".equals(key) && "family".equals(v) && Album.count(this) == 0) {
            hideBar();
            showIntro(true);
        }
    }
    private void labels() {
        JSONObject c = Art.cfg(this);
        collBtn.setText(name(Art.COLLECTIONS, c.optString("coll", "mix")));
        frameBtn.setText(name(FRAMES, c.optString("frame", "auto")));
    }

    private TextView btn(String t, View.OnClickListener onClick) {
        TextView b = text(30, 0xFFFFFFFF);
        b.setText(t);
        b.setPadding(px(30), px(16), px(30), px(16));
        b.setFocusable(true);
        StateListDrawable back = new StateListDrawable();
        back.addState(new int[]{android.R.attr.state_focused}, pill(0xF0E9F6F3)); // light pill when focused
        back.addState(new int[]{}, pill(0x00000000));
        b.setBackground(back);
        b.setTextColor(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
            new int[]{0xFF062230, 0xFFFFFFFF}));
        b.setOnFocusChangeListener((v, f) -> v.animate().scaleX(f ? 1.035f : 1f).scaleY(f ? 1.035f : 1f).setDuration(160).start());
        // Every click also restarts the hide timer, after the button's own action has run.
        b.setOnClickListener(v -> { onClick.onClick(v); bumpBar(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = lp.rightMargin = px(4);
        b.setLayoutParams(lp);
        return b;
    }

    private void showBar() {
        bar.setVisibility(View.VISIBLE);
        bar.setAlpha(0f);
        bar.animate().alpha(1f).setDuration(250).start();
        // Focuses the first button added, "next painting", which sits at the right because the bar
        // is RTL.
        bar.getChildAt(0).requestFocus();
        bumpBar();
    }
    private void bumpBar() {
        h.removeCallbacks(hideBar);
        h.postDelayed(hideBar, 6000);
    }
    private final Runnable hideBar = this::hideBar;
    private void hideBar() {
        // Cancels the pending timer so an explicit hide and the timed hide do not both run.
        h.removeCallbacks(hideBar);
        if (bar.getVisibility() != View.VISIBLE) return;
        bar.animate().alpha(0f).setDuration(300)
                .withEndAction(() -> bar.setVisibility(View.GONE)).start();
    }

    private void say(String s) {
        toast.setText(s);
        toast.animate().cancel();
        // The animator returned by animate() keeps its last settings, so the start delay must go
        // back to 0 here or a new message would wait out the 2400 ms left from the previous
        // fade-out. Cancelling first stops an earlier fade-out from hiding this message.
        toast.animate().alpha(1f).setStartDelay(0).setDuration(200)
                .withEndAction(() -> toast.animate().alpha(0f).setStartDelay(2400).setDuration(400).start())
                .start();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Reported for every key, including those swallowed below.
        com.ralvolix.rattib.SleepService.userInput();
        int k = e.getKeyCode();
        // Volume keys still control the volume — the slideshow must not trap them.
        if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE) return super.dispatchKeyEvent(e);
        // Ignore keys for a moment right after the screen appears.
        if (SystemClock.uptimeMillis() - shownAt < 900) return true;
        // The how-to card is up — ANY key closes it, nothing else.
        if (intro != null && intro.getVisibility() == View.VISIBLE && intro.getAlpha() > 0.5f) {
            // Closing on the key's release means both halves of the press are consumed and nothing
            // reaches the bar. The alpha check above lets keys through during the first half of
            // the fade-in and the second half of the fade-out.
            if (e.getAction() == KeyEvent.ACTION_UP) { h.removeCallbacks(hideIntro); hideIntro.run(); }
            return true;
        }
        // Back: the first press warns, a second one within 3 seconds leaves.
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                long now = SystemClock.uptimeMillis();
                // A second Back press within 3 s leaves. Otherwise the press restarts the window
                // and shows a warning.
                if (now - lastBack < 3000) { exit(); return true; }
                lastBack = now;
                hideBar();
                say("اضغط «رجوع» مرة ثانية وتطلع من اللوحات");
            }
            return true;
        }
        if (bar.getVisibility() != View.VISIBLE) {
            // While the bar is hidden, a key press only reveals it.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                // Only the first down event of a press opens the bar, so holding a key does not
                // restart the fade-in and focus. The revealing press is consumed here; its release
                // arrives with the bar already visible and goes on to the focused button.
                showBar();
            }
            return true;
        }
        // Any key while the bar is open restarts its 6 s timer.
        bumpBar();
        // Passed on so the D-pad moves focus between buttons and OK clicks the focused one.
        return super.dispatchKeyEvent(e);
    }

    // Sizes are given for a 1920-wide screen and scaled to the real width.
    private int px(float dp) { return Math.round(dp * sc); }
    private TextView text(float dp, int color) {
        TextView t = new DotText(this, dp * sc);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * sc);
        t.setTypeface(Fonts.ui(this, 500));
        t.setTextColor(color);
        return t;
    }
    private GradientDrawable pill(int c) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(999);
        g.setColor(c);
        return g;
    }
}
