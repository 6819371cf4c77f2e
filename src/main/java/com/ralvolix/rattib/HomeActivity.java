/*
 * Builds the launcher's home screen entirely in code. It has a wallpaper under a scrim, a clock
 * with a next-prayer line, tiles for weather, prayers, a verse, the next occasion, a time card,
 * matches and notes, and rows of shortcuts and apps. build reads the brand config to set the
 * scale, theme, accent, wallpaper and the shared Glass.Theme, then lays out every view with each
 * tile hidden. load fills the tiles from Feed callbacks and reveals each tile only once it has
 * text. A 10-second tick runs minute for the clock, card, tint and wallpaper rotation; onResume
 * and onPause attach and detach the tick, the brand repaint and the notes listener together.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** الواجهة الرئيسية للشاشة. */
public class HomeActivity extends Activity {

    /**
     * Main-looper handler that runs tick; onPause removes tick so it stops while the screen is not
     * shown.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * The smaller of the width and height ratios to 1920x1080, so 1280x720 gives about 0.667; px
     * and text multiply by it.
     */
    private float sc;
    // The look now on screen; package-private so tests can read what was applied.
    final Glass.Theme glass = new Glass.Theme();
    /**
     * The wallpaper now shown. It is passed back to Walls.pick as the previous one, and wallAt
     * records when it was picked, in uptime milliseconds.
     */
    Walls.Wall wall;
    private long wallAt;
    private Themes.T th;
    private int accent;
    private ImageView wallView;
    private View warm;
    private ClockView clock;
    // Each tile is its body text; the tile (its parent) stays hidden until data comes.
    private TextView next, wx, week, prayers, verse, tafsir, occasion, notes, match, card;
    /**
     * Runs on a brand change. The whole view tree is rebuilt and then refilled, because build
     * starts every tile hidden.
     */
    private final Runnable repaint = () -> { build(); load(); };
    private final Runnable tick = new Runnable() {
        // Reposts itself every 10 seconds, so a new minute shows at most about 10 s late, until
        // onPause removes it.
        @Override public void run() { minute(); h.postDelayed(this, 10_000); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A user who declined the terms is sent to the old home, and the activity finishes before
        // any view is built.
        if (Terms.declined(this)) { Terms.toOldHome(this); finish(); return; }
        // Without accepted terms or finished setup, MainActivity opens instead and build never
        // runs, which leaves clock null; load and minute check for that.
        if (!Terms.accepted(this) || !getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("setup_done", false)) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        build();
    }

    @Override protected void onResume() {
        super.onResume();
        // onResume still runs after onCreate calls finish; this guard keeps the listeners and the
        // tick from starting then.
        if (isFinishing()) return;
        Brand.listen(repaint);
        // Notes.onChange is a single static slot; it is cleared in onPause so a paused screen gets
        // no updates.
        Notes.onChange = this::notes;
        load();
        h.post(tick);
    }

    @Override protected void onPause() {
        Brand.unlisten(repaint);
        Notes.onChange = null;
        h.removeCallbacks(tick);
        super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Every key press is reported to SleepService first, including Back, which is then
        // consumed.
        SleepService.userInput();
        // Back stays home: this is the bottom of the stack.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(e);
    }

    /** Builds the whole screen in the current look; run again when the look changes. */
    void build() {
        JSONObject cfg = Brand.cfg(this);
        Feed.digitsFrom(cfg);
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        // Fit-to-screen scale, so a non-16:9 screen keeps the whole layout visible.
        sc = Math.min(dm.widthPixels / 1920f, dm.heightPixels / 1080f);
        th = Themes.effective(this, cfg);
        accent = Themes.accent(this);
        Brand.P pal = Brand.current(this, cfg);
        // Passing the current wall lets the pick depend on it; resetting wallAt restarts the
        // rotation timer.
        wall = Walls.pick(this, cfg.optJSONObject("wall"), wall);
        wallAt = SystemClock.uptimeMillis();
        // glass is filled before any tile is made, because every Glass background reads this
        // shared theme.
        glass.apply(th);
        glass.palette(pal);
        glass.accent = accent;
        glass.screenW = dm.widthPixels; glass.screenH = dm.heightPixels;
        glass.frost = Walls.frost(this, wall);
        // Glass strength: how much the panels darken what is behind them.
        String g = cfg.optString("glass", "medium");
        // Any other value, including a missing key, gives the medium 0.40.
        glass.dim = "light".equals(g) ? 0.25f : "strong".equals(g) ? 0.55f : 0.40f;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(pal.wall2);
        wallView = new ImageView(this);
        wallView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decoded at the full screen size; CENTER_CROP fills the frame without distortion.
        wallView.setImageBitmap(Walls.full(this, wall, dm.widthPixels, dm.heightPixels));
        root.addView(wallView, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        scrim.setBackgroundColor(pal.scrim);
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.setPadding(px(72), px(40), px(72), px(32));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        // Top: the clock and the next prayer at the start, the weather at the end.
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.TOP);
        LinearLayout clockCol = new LinearLayout(this);
        clockCol.setOrientation(LinearLayout.VERTICAL);
        clock = new ClockView(this);
        clock.setRight(true);
        clock.setup("digital", Fonts.display(this, 700), Fonts.ui(this, 500),
                th.t1, th.t2, accent, px(150), false, false);
        clock.latinDigits(Feed.latn);
        clockCol.addView(clock, new LinearLayout.LayoutParams(-2, -2));
        // Stays hidden until the prayers callback has a next entry; its tag lets it be found by
        // tag.
        next = text(34, accent);
        next.setTag("next");
        next.setVisibility(View.GONE);
        clockCol.addView(next, new LinearLayout.LayoutParams(-2, -2));
        top.addView(clockCol, new LinearLayout.LayoutParams(0, -2, 1f));
        // The city name in the title is read at build time, so a city change shows only after the
        // next build.
        LinearLayout wxTile = tile("wx", "الطقس في " + Cities.current(this).name);
        wx = body(wxTile, 34, th.t1);
        week = body(wxTile, 20, th.t2);
        top.addView(wxTile, new LinearLayout.LayoutParams(px(520), -2));
        page.addView(top);

        LinearLayout tiles = new LinearLayout(this);
        tiles.setPadding(0, px(28), 0, 0);
        LinearLayout pt = tile("prayers", "مواقيت الصلاة");
        prayers = body(pt, 26, th.t1);
        tiles.addView(pt, weight(1));
        LinearLayout vt = tile("verse", "آية");
        verse = body(vt, 30, th.t1);
        verse.setTypeface(Fonts.file(this, "AmiriQuran-Regular"));
        tafsir = body(vt, 22, th.t2);
        tafsir.setMaxLines(4);
        // Weight 2 against 1 for the other columns: when all five show, the verse takes 2 of 6
        // shares, a third of the row.
        tiles.addView(vt, weight(2));
        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ot = tile("occasion", "المناسبة القادمة");
        occasion = body(ot, 28, th.t1);
        side.addView(ot);
        // Its title starts empty; minute sets it from TimeAware.card.
        LinearLayout ct = tile("card", "");
        card = body(ct, 24, th.t1);
        card.setMaxLines(4);
        side.addView(ct);
        tiles.addView(side, weight(1));
        LinearLayout mt = tile("match", "مباريات فرقك");
        match = body(mt, 24, th.t1);
        tiles.addView(mt, weight(1));
        LinearLayout nt = tile("notes", "الملاحظات");
        notes = body(nt, 24, th.t1);
        tiles.addView(nt, weight(1));
        // The tiles take what the rows leave, so the rows sit at the bottom and stay on the screen.
        page.addView(tiles, new LinearLayout.LayoutParams(-1, 0, 1f));

        // The accessibility service drives the remote's keys and the home guard.
        if (!getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("noAccess", false) && !SleepService.isRunning()) {
            // Shown only when noAccess is off and the service is not running, checked at build
            // time only.
            LinearLayout r = row(page);
            r.addView(btn("access", "فعّل خدمة «رتّب» لأزرار الريموت", "", v ->
                    open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))));
        }
        LinearLayout go = row(page);
        go.addView(btn("quran", "القرآن", "", v -> open(new Intent(this, QuranActivity.class))));
        go.addView(btn("majlis", "المجلس", "", v -> Majlis.start(this)));
        go.addView(btn("art", "اللوحات", "", v -> Art.start(this)));
        go.addView(btn("saver", "شاشة التوقف", "", v -> open(new Intent(this, ScreensaverActivity.class))));
        go.addView(btn("voice", "قل للشاشة", "", v -> open(new Intent(this, VoiceActivity.class))));
        // Each extra's tag is its key, and each lambda captures its own x.
        for (String x : new String[]{"mushaf", "player", "browser", "smarttube"})
            go.addView(btn(x, Extras.label(x), "", v -> Extras.open(this, x)));
        go.addView(btn("settings", "الإعدادات", "", v -> open(new Intent(this, MainActivity.class))));

        LinearLayout apps = row(page);
        JSONArray ins = Inputs.list(this);
        for (int i = 0; i < ins.length(); i++) {
            JSONObject in = ins.optJSONObject(i);
            apps.addView(btn(in.optString("id"), in.optString("label"), "", v -> Inputs.open(this, in.optString("id"))));
        }
        try {
            // The same list the settings page shows: leanback and launcher apps with their lock.
            JSONArray a = new JSONArray(new Bridge(this, null).apps());
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String pkg = o.getString("pkg");
                // The lock mark comes from the list's locked flag or Kids.blocks at build time. A
                // press checks Kids.blocks again and shows its reason instead of launching.
                boolean locked = o.optBoolean("locked") || Kids.blocks(this, pkg) != null;
                apps.addView(btn(pkg, o.optString("label"), locked ? "مقفول" : "", v -> {
                    String why = Kids.blocks(this, pkg);
                    if (why != null) Overlay.notice(this, o.optString("label"), why);
                    else Extras.launch(this, pkg);
                }));
            }
        } catch (Exception ignored) {}

        warm = new View(this);
        // Added last so it lies over the wallpaper, scrim and page; minute turns it on and off.
        warm.setBackgroundColor(0x30FF8A1E);   // the evening tint, over everything
        warm.setVisibility(View.GONE);
        root.addView(warm, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        I18n.views(this, root);
        // Focus starts on the first shortcut, since the go row always has children.
        if (go.getChildCount() > 0) go.getChildAt(0).requestFocus();
        // Run once now so the clock, card and tint are right before the first tick.
        minute();
    }

    /** Asks every Feed tile for its data; each one shows itself when its answer comes. */
    private void load() {
        // clock is null when onCreate left before build, so nothing is fetched.
        if (clock == null) return;
        JSONObject cfg = Brand.cfg(this);
        // All times shown are in the chosen city's zone, not the device's.
        TimeZone tz = TimeZone.getTimeZone(Cities.current(this).tz);
        // Prayers first: Feed runs its fetches one by one, and these need no network.
        Feed.prayers(this, d -> {
            JSONObject t = d.optJSONObject("times");
            if (t == null) return;
            StringBuilder s = new StringBuilder();
            // One line per prayer, with its Arabic name and then its time, joined by newlines.
            for (int i = 0; i < Feed.PRAYERS.length; i++)
                s.append(i > 0 ? "\n" : "").append(Feed.PRAYER_AR[i]).append("  ")
                        .append(Feed.ar(t.optString(Feed.PRAYERS[i])));
            show(prayers, s.toString());
            if (d.has("next")) {
                next.setText("الصلاة القادمة: " + Saver.prayerName(d.optString("next")) + " " + Saver.hm(d.optLong("at"), tz));
                next.setVisibility(View.VISIBLE);
                I18n.views(this, next);
            }
        });
        Feed.weather(this, d -> {
            if (!d.has("t")) return;
            show(wx, Feed.ar(d.optLong("t") + "°") + " " + Feed.sky(d.optInt("code"))
                    + "\n" + Feed.ar("العظمى " + d.optLong("hi") + "°، الصغرى " + d.optLong("lo") + "°"));
        });
        Feed.week(this, Cities.current(this), d -> {
            JSONObject dy = d.optJSONObject("daily");
            JSONArray days = dy == null ? null : dy.optJSONArray("time");
            if (days == null) return;
            StringBuilder s = new StringBuilder();
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            SimpleDateFormat name = new SimpleDateFormat("EEEE", new Locale("ar"));
            // Entry 0 is skipped and at most entries 1 to 3 are listed. A day that fails to parse
            // is dropped without ending the loop.
            for (int i = 1; i < days.length() && i < 4; i++) try {
                s.append(s.length() > 0 ? "\n" : "").append(name.format(in.parse(days.getString(i))))
                        .append("  ").append(Feed.ar(Math.round(dy.getJSONArray("temperature_2m_max").getDouble(i))
                        + "° / " + Math.round(dy.getJSONArray("temperature_2m_min").getDouble(i)) + "°"));
            } catch (Exception ignored) {}
            if (s.length() > 0) show(week, s.toString());
        });
        // The tafsir is requested only after a verse arrives, using that verse's n.
        Feed.verse(this, 30, 220, d -> {
            if (!d.has("t")) return;
            show(verse, "﴿" + d.optString("t") + "﴾\n" + d.optString("s"));
            Feed.tafsir(this, d.optInt("n"), tf -> { if (tf.has("t")) show(tafsir, tf.optString("t")); });
        });
        List<String> teams = new ArrayList<>();
        JSONObject sv = cfg.optJSONObject("saver");
        JSONArray ta = sv == null ? null : sv.optJSONArray("teams");
        for (int i = 0; ta != null && i < ta.length(); i++) teams.add(ta.optString(i));
        // With no teams configured no fixtures are asked for, and the tile stays hidden.
        if (!teams.isEmpty()) Feed.fixtures(this, teams, d -> {
            JSONArray l = d.optJSONArray("list");
            StringBuilder s = new StringBuilder();
            SimpleDateFormat f = new SimpleDateFormat("EEEE", new Locale("ar"));
            f.setTimeZone(tz);
            // At most three matches, each shown as home × away, then the weekday and time in the
            // city's zone.
            for (int i = 0; l != null && i < l.length() && i < 3; i++) {
                JSONObject m = l.optJSONObject(i);
                s.append(i > 0 ? "\n" : "").append(m.optString("h")).append(" × ").append(m.optString("a"))
                        .append("\n").append(f.format(m.optLong("t"))).append(" ").append(Saver.hm(m.optLong("t"), tz));
            }
            if (s.length() > 0) show(match, s.toString());
        });
        // Only the nearest occasion is shown.
        List<Occasions.Occ> oc = Occasions.next(this, 1);
        if (!oc.isEmpty()) show(occasion, oc.get(0).name + "\n" + Occasions.when(oc.get(0).days));
        notes();
    }

    private void notes() {
        // Null until build has run.
        if (notes == null) return;
        JSONArray a = Notes.list(this);
        StringBuilder s = new StringBuilder();
        // At most four notes; a note with at above 0 gets its time in brackets.
        for (int i = 0; i < a.length() && i < 4; i++) {
            JSONObject n = a.optJSONObject(i);
            s.append(i > 0 ? "\n" : "").append("• ").append(n.optString("text"));
            if (n.optLong("at") > 0) s.append(" (").append(Feed.ar(Notes.clock(n.optLong("at")))).append(")");
        }
        // With no notes the tile is hidden again, so deleting the last note clears it.
        if (s.length() > 0) show(notes, s.toString());
        else ((View) notes.getParent()).setVisibility(View.GONE);
    }

    /** The clock, the time card, the evening tint and the wallpaper's turn. */
    private void minute() {
        if (clock == null) return;
        clock.setTime(Calendar.getInstance(TimeZone.getTimeZone(Cities.current(this).tz)));
        TimeAware.refresh(this);
        // c[0] is the card's title and c[1] its body; null hides the tile.
        String[] c = TimeAware.card(this);
        if (c != null) {
            ((TextView) ((View) card.getParent()).findViewWithTag("title")).setText(c[0]);
            show(card, c[1]);
        } else ((View) card.getParent()).setVisibility(View.GONE);
        warm.setVisibility(TimeAware.warm(this) ? View.VISIBLE : View.GONE);
        JSONObject w = Brand.cfg(this).optJSONObject("wall");
        // A missing wall object or a missing every key gives 5 minutes.
        int every = w == null ? 5 : w.optInt("every", 5);
        // every is in minutes; 0 keeps one wall.
        if (every > 0 && SystemClock.uptimeMillis() - wallAt >= every * 60_000L) {
            // With every at 5, the first tick at least 300,000 ms after wallAt swaps the wall.
            wall = Walls.pick(this, w, wall);
            wallAt = SystemClock.uptimeMillis();
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            wallView.setImageBitmap(Walls.full(this, wall, dm.widthPixels, dm.heightPixels));
            glass.frost = Walls.frost(this, wall);
            Glass.trim();   // the panels sample the new wall
        }
    }

    private void open(Intent i) {
        // A missing activity or any other failure is ignored, so a button press cannot crash the
        // home screen.
        try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
    }

    private void show(TextView body, String s) {
        body.setText(s);
        body.setVisibility(View.VISIBLE);
        ((View) body.getParent()).setVisibility(View.VISIBLE);
        I18n.views(this, (View) body.getParent());
    }

    private LinearLayout tile(String tag, String title) {
        LinearLayout t = new LinearLayout(this);
        t.setTag(tag);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setPadding(px(28), px(22), px(28), px(22));
        // Every tile is a glass panel reading the shared theme; it starts GONE until show reveals
        // it.
        t.setBackground(new Glass(glass, t, px(28)));
        TextView tt = text(22, accent);
        // minute finds the card's title by this tag.
        tt.setTag("title");
        tt.setText(title);
        t.addView(tt);
        t.setVisibility(View.GONE);
        return t;
    }

    private TextView body(LinearLayout tile, float size, int color) {
        TextView b = text(size, Themes.onPanel(th, color));
        b.setLineSpacing(px(4), 1f);
        b.setVisibility(View.GONE);
        tile.addView(b);
        return b;
    }

    private LinearLayout.LayoutParams weight(float w) {
        // Width 0 with a weight splits the row by weight; the margins leave 20 scaled px between
        // neighbours.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, w);
        lp.setMarginStart(px(10)); lp.setMarginEnd(px(10));
        return lp;
    }

    private LinearLayout row(LinearLayout page) {
        // Each row scrolls sideways, so a long list of apps stays reachable with the remote.
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout r = new LinearLayout(this);
        r.setPadding(0, px(16), 0, 0);
        sv.addView(r);
        page.addView(sv);
        return r;
    }

    private TextView btn(String tag, String label, String mark, View.OnClickListener go) {
        TextView b = text(26, th.t1);
        b.setTag(tag);
        // A mark, such as the lock label, follows the label after a dot.
        b.setText(mark.isEmpty() ? label : label + " · " + mark);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(30), px(18), px(30), px(18));
        b.setFocusable(true);
        b.setClickable(true);
        GradientDrawable on = new GradientDrawable();
        on.setCornerRadius(px(22)); on.setColor(th.lens);
        StateListDrawable bg = new StateListDrawable();
        // The focused state is added first, because StateListDrawable uses the first matching
        // state and the empty set matches every state.
        bg.addState(new int[]{android.R.attr.state_focused}, on);
        bg.addState(new int[]{}, new Glass(glass, b, px(22)));
        b.setBackground(bg);
        b.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{th.lensInk, th.t1}));
        // On focus the button scales to Brand.FOCUS_SCALE over 160 ms, and back to 1 when focus
        // leaves.
        b.setOnFocusChangeListener((v, f) -> v.animate().scaleX(f ? Brand.FOCUS_SCALE : 1f)
                .scaleY(f ? Brand.FOCUS_SCALE : 1f).setDuration(160).start());
        b.setOnClickListener(go);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(px(14));
        b.setLayoutParams(lp);
        return b;
    }

    private TextView text(float size, int color) {
        // DotText gets the same scaled size that the TextView is set to.
        TextView t = new DotText(this, size * sc);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sc);
        t.setTypeface(Fonts.ui(this, 500));
        t.setTextColor(color);
        return t;
    }

    /**
     * Rounds design pixels to screen pixels; for example, 72 at sc 0.667 gives 48.
     */
    private int px(float d) { return Math.round(d * sc); }
}
