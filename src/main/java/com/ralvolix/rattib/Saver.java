/*
 * Builds the screensaver: a full-screen wallpaper under a dark shade, with a bottom column of
 * clock, weather, next prayer, a card and up to three match rows. Attaching reads the brand
 * config, loads the wallpaper, and starts the weather and match fetches, whose callbacks fill
 * their lines. It also starts a ten-second tick that refreshes the clock, prayer and card until
 * detach. Text lines stay hidden until they have content. Every size is given for a 1920x1080
 * design and scaled through px.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** شاشة التوقف: الخلفية والساعة والطقس والصلاة القادمة والمباريات. */
final class Saver extends FrameLayout {

    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Design-to-screen factor: on 1280x720 it is min(0.667, 0.667) = 0.667, so the 96 px side
     * padding becomes 64.
     */
    private final float sc;
    private final ImageView wall;
    private final ClockView clock;
    private final TextView weather, prayer, card;
    private final LinearLayout matches;
    // The clock, the next prayer and the card change with time: one tick every ten seconds.
    private final Runnable tick = new Runnable() {
        @Override public void run() { minute(); h.postDelayed(this, 10_000); }
    };

    Saver(Context c) {
        super(c);
        android.util.DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Designed for 1920x1080, scaled by the tighter axis (as the other screens).
        sc = Math.min(dm.widthPixels / 1920f, dm.heightPixels / 1080f);
        setBackgroundColor(Brand.INK);
        wall = new ImageView(c);
        wall.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first so it draws beneath the shade and the text column; -1 is MATCH_PARENT.
        addView(wall, new LayoutParams(-1, -1));
        View shade = new View(c);
        shade.setBackgroundColor(0x59000000);   // keeps white text readable on a bright wall
        addView(shade, new LayoutParams(-1, -1));

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.START);   // the right side, in RTL
        col.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        col.setPadding(px(96), px(72), px(96), px(72));
        clock = new ClockView(c);
        clock.setRight(true);
        col.addView(clock, new LinearLayout.LayoutParams(-2, -2));
        weather = text(c, 40, 0xF0FFFFFF);
        prayer = text(c, 40, Brand.accent(c));
        card = text(c, 30, 0xD9FFFFFF);
        // Caps the card at 1100 design pixels so long text wraps instead of running across the
        // screen.
        card.setMaxWidth(px(1100));
        col.addView(weather);
        col.addView(prayer);
        col.addView(card);
        matches = new LinearLayout(c);
        matches.setOrientation(LinearLayout.VERTICAL);
        matches.setPadding(0, px(24), 0, 0);
        col.addView(matches);
        addView(col, new LayoutParams(-1, -2, Gravity.BOTTOM));
        // Hidden until show() gives them text, so empty lines take no space in the column.
        weather.setVisibility(GONE); prayer.setVisibility(GONE); card.setVisibility(GONE);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context c = getContext();
        JSONObject cfg = Brand.cfg(c);
        // Runs before latinDigits reads Feed.latn, so the clock takes the digit choice from this
        // config.
        Feed.digitsFrom(cfg);
        clock.setup("digital", Fonts.display(c, 700), Fonts.ui(c, 500), 0xF5FFFFFF, 0xB8FFFFFF,
                Brand.accent(c, cfg), px(240), false, false);
        clock.latinDigits(Feed.latn);
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        Walls.Wall w = Walls.pick(c, cfg.optJSONObject("wall"), null);
        wall.setImageBitmap(Walls.full(c, w, dm.widthPixels, dm.heightPixels));
        TimeAware.refresh(c);
        // Both results arrive through callbacks that fill their own lines; a result with no usable
        // data leaves its line as it was.
        SaverFeed.weather(c, this::weather);
        SaverFeed.matches(c, teams(cfg), true, true, this::matches);
        // The tick reposts itself every 10,000 ms, so one post here starts the loop.
        h.post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        // Without this removal the self-reposting tick would keep running after the saver leaves
        // the screen.
        h.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void minute() {
        Context c = getContext();
        // The clock and prayer times follow the chosen city's zone, not the device's.
        TimeZone tz = TimeZone.getTimeZone(Cities.current(c).tz);
        clock.setTime(Calendar.getInstance(tz));
        try {
            Object[] n = Adhan.nextNamed(c);
            // nextNamed gives the prayer key and its epoch millis; a null or a failure leaves the
            // previous prayer text.
            if (n != null) show(prayer, "الصلاة القادمة: " + prayerName((String) n[0])
                    + " " + hm((Long) n[1], tz));
        } catch (Exception e) { /* no times for this city: the line stays out of the way */ }
        String[] cd = TimeAware.card(c);
        if (cd != null) show(card, cd[0] + ": " + cd[1]);
        else card.setVisibility(GONE);
    }

    private void weather(JSONObject d) {
        JSONObject cur = d.optJSONObject("current");
        if (cur == null || !cur.has("temperature_2m")) return;
        // The temperature is rounded before formatting: 23.6 becomes 24, shown as 24° in the
        // chosen digits, then the sky text and the city name.
        show(weather, Feed.ar(Math.round(cur.optDouble("temperature_2m")) + "°") + " "
                + SaverFeed.sky(cur.optInt("weather_code")) + "، " + Cities.current(getContext()).name);
    }

    private void matches(JSONObject d) {
        // Today's important matches first, then the next match of each followed team.
        List<JSONObject> all = new ArrayList<>();
        JSONArray today = d.optJSONArray("today");
        for (int i = 0; today != null && i < today.length(); i++) all.add(today.optJSONObject(i));
        JSONObject next = d.optJSONObject("next");
        // A team's next match is skipped when its id already appears among today's matches or
        // earlier entries.
        for (Iterator<String> it = next == null ? null : next.keys(); it != null && it.hasNext(); ) {
            JSONObject e = next.optJSONObject(it.next());
            boolean dup = false;
            for (JSONObject o : all) dup |= o.optString("id").equals(e.optString("id"));
            if (!dup) all.add(e);
        }
        // Each callback rebuilds the rows, so a repeated result replaces them instead of
        // appending.
        matches.removeAllViews();
        TimeZone tz = TimeZone.getTimeZone(Cities.current(getContext()).tz);
        // Only the first three entries are tried, and one lacking home or away still uses a slot;
        // if the first lacks home, at most two rows show.
        for (int i = 0; i < all.size() && i < 3; i++) {
            JSONObject e = all.get(i), ho = e.optJSONObject("home"), aw = e.optJSONObject("away");
            if (ho == null || aw == null) continue;
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            // A played or running match shows its score, one to come its kick-off time.
            String mid = "pre".equals(e.optString("state")) ? hm(e.optLong("t"), tz)
                    : Feed.ar(ho.optString("s") + " - " + aw.optString("s"));
            row.addView(crest(ho.optString("logo")));
            TextView t = text(getContext(), 32, 0xF0FFFFFF);
            t.setText(ho.optString("n") + "  " + mid + "  " + aw.optString("n"));
            t.setPadding(px(14), 0, px(14), 0);
            row.addView(t);
            row.addView(crest(aw.optString("logo")));
            matches.addView(row);
        }
    }

    private ImageView crest(String url) {
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(new LinearLayout.LayoutParams(px(48), px(48)));
        // The crest is fetched at 48 design pixels and set on the view when the bitmap arrives.
        SaverFeed.logo(getContext(), url, px(48), iv::setImageBitmap);
        return iv;
    }

    private static List<String> teams(JSONObject cfg) {
        List<String> out = new ArrayList<>();
        JSONObject sv = cfg.optJSONObject("saver");
        JSONArray a = sv == null ? null : sv.optJSONArray("teams");
        // A config without saver.teams gives an empty list.
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** Arabic name of an Adhan key such as "Asr". */
    static String prayerName(String key) {
        // PRAYERS and PRAYER_AR are parallel arrays; an unknown key is returned unchanged.
        for (int i = 0; i < Feed.PRAYERS.length; i++) if (Feed.PRAYERS[i].equals(key)) return Feed.PRAYER_AR[i];
        return key;
    }

    /** "HH:mm" of an instant in the city's zone, in the chosen digits. */
    static String hm(long at, TimeZone tz) {
        // Locale.ROOT keeps ASCII digits, for example 18:05, before Feed.ar converts them; a new
        // formatter per call avoids sharing one across threads.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT);
        f.setTimeZone(tz);
        return Feed.ar(f.format(new Date(at)));
    }

    private void show(TextView v, String s) {
        v.setText(s);
        v.setVisibility(VISIBLE);
        I18n.views(getContext(), v);
    }

    private TextView text(Context c, float size, int color) {
        TextView t = new DotText(c, size * sc);
        // The size is already scaled, so it is set in raw pixels; the shadow keeps text readable
        // over bright walls.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sc);
        t.setTypeface(Fonts.ui(c, 500));
        t.setTextColor(color);
        t.setShadowLayer(12f, 0, 2f, 0x99000000);
        return t;
    }

    /**
     * Rounds the scaled value: 48 × 0.667 gives 32.
     */
    private int px(float d) { return Math.round(d * sc); }
}
