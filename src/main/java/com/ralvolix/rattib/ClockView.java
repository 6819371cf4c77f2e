/*
 * Draws a large clock in one of five styles chosen by a style string, and sizes itself to fit that
 * style and the current time text. Callers configure it through setup, latinDigits and setRight,
 * then push the time with setTime. setTime copies the time into a private Calendar and requests a
 * redraw only when the visible time changes, and a re-layout only when the minute changes.
 * onMeasure and onDraw switch on the same string, and any unknown value is handled as digital.
 * Every routine shares one Paint, so each resets typeface, size and color before drawing text and
 * restores LEFT alignment afterwards.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Calendar;

/**
 * Big, readable clock with five styles, drawn in the given colors with the given
 * display/text typefaces.
 */
final class ClockView extends View {

  /**
   * Style names matched by the switches in onMeasure and onDraw.
   */
  static final String[] STYLES = {"digital", "analog", "words", "stacked", "ring"};

  // Horizontal placement of the clock block.
  private static final int RIGHT = 0;
  private static final int CENTER = 1;

  // Arabic words for the hours, indexed by hour % 12.
  private static final String[] HOURS = {"الثانية عشرة","الواحدة","الثانية","الثالثة","الرابعة","الخامسة","السادسة","السابعة","الثامنة","التاسعة","العاشرة","الحادية عشرة"};

  /**
   * Used in string switches, so it must not be null; setup substitutes "digital" for null.
   */
  private String style = "digital";
  private Typeface face = Typeface.DEFAULT;   // display
  private Typeface text = Typeface.DEFAULT;   // words / labels
  private int color = 0xF5FFFFFF;             // foreground
  private int dim = 0xB8FFFFFF;               // secondary / dim
  private int accent = 0xFF6FE7D0;            // accent
  private float size = 200f;
  private boolean h24, seconds, latin;        // latin: show digits as-is instead of via Feed.ar
  private int gravity = CENTER;               // where the block sits horizontally
  /**
   * The view's own copy of the displayed time; setTime only reads the caller's Calendar and writes
   * into this one.
   */
  private final Calendar now = Calendar.getInstance();
  /**
   * A single Paint is used for all measuring and drawing, so the shadow set in the constructor
   * applies to everything.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF arc = new RectF();

  /** Render a numeral string per the digit style. */
  private String num(String s) { return latin ? s : Feed.ar(s); }

  // last rendered keys, so we only re-layout when the string changes
  private String lastKey = "", lastMinute = "";

  ClockView(Context c) {
    super(c);
    // Soft dark shadow under everything drawn with this paint, in every style.
    paint.setShadowLayer(18f, 0f, 3f, 0x66000000);
  }

  /** Apply all configuration at once. */
  void setup(String style, Typeface face, Typeface text, int color, int dim, int accent,
             float size, boolean h24, boolean seconds) {
    this.style = style != null ? style : "digital";
    this.face = face; this.text = text;
    this.color = color; this.dim = dim; this.accent = accent;
    this.size = size; this.h24 = h24; this.seconds = seconds;
    // A new style or size can change the measured box completely, so both a layout pass and a
    // redraw are requested.
    requestLayout(); invalidate();
  }

  void latinDigits(boolean latin) {
    // Returns without doing anything when the flag is unchanged, which avoids a needless layout
    // pass.
    if (this.latin != latin) {
      this.latin = latin;
      lastMinute = "";      // force a re-measure in the (possibly different) digit width
      requestLayout(); invalidate();
    }
  }

  /**
   * Only a redraw is needed, because gravity moves the drawing within the measured box without
   * changing its size.
   */
  void setRight(boolean right) { gravity = right ? RIGHT : CENTER; invalidate(); }

  /** Set the time (and its timezone) to render. */
  void setTime(java.util.Calendar src) {
    now.setTimeZone(src.getTimeZone());
    now.setTimeInMillis(src.getTimeInMillis());
    // Re-render only when the visible time changed; re-layout only when the minute changed.
    String minuteKey = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
    // Example: at 09:05:07 with seconds on, minuteKey is "9:5" and key is "9:5:7"; at "9:5:8" the
    // view only redraws, while at "9:6:0" it also requests layout.
    String key = minuteKey + (seconds ? ":" + now.get(Calendar.SECOND) : "");
    if (key.equals(lastKey)) return;
    lastKey = key;
    // Layout follows the minute because the measured widths depend on the hour and minute text;
    // seconds are covered by fixed padding.
    if (!minuteKey.equals(lastMinute)) { lastMinute = minuteKey; requestLayout(); }
    invalidate();
  }

  @Override protected void onMeasure(int wSpec, int hSpec) {
    float w, h;
    switch (style) {
      case "analog":  w = h = size * 1.35f; break;
      case "ring":    w = h = size * 1.45f; break;
      case "stacked":
        paint.setTypeface(face); paint.setTextSize(size * 0.9f);
        // Width is the wider of the hour and minute rows plus a 0.1·size margin, since the two
        // rows are drawn one above the other.
        w = Math.max(paint.measureText(hh()), paint.measureText(mm())) + size * 0.1f;
        // Tall enough for the minutes baseline in stacked(): two rows and the 0.08·size gap.
        h = size * 0.9f * 1.72f + size * 0.08f;
        break;
      case "words":
        String[] ws = words();
        paint.setTypeface(text); paint.setTextSize(size * 0.2f);
        // The label, phrase and period lines are measured at the small text size and the hour word
        // at the display size, and the widest line sets the width.
        float wm = paint.measureText(ws[0]), ws3 = paint.measureText(ws[3]);
        paint.setTextSize(size * 0.2f); float ws2 = paint.measureText(ws[2]);
        paint.setTypeface(face); paint.setTextSize(size * 0.5f); float wh = paint.measureText(ws[1]);
        w = Math.max(Math.max(wm, wh), Math.max(ws2, ws3)) + size * 0.1f;
        h = size * 1.1f * 1.25f;
        break;
      default: // digital
        paint.setTypeface(face); paint.setTextSize(size);
        // In 12-hour mode, 0.32·size is reserved left of the digits for the marker, and 0.4·size
        // to the right for seconds; digital() uses the same sum. Example: size 200 in 12-hour mode
        // with seconds adds 64 + 80 = 144 px.
        w = paint.measureText(digits()) + (h24 ? 0 : size * 0.32f) + (seconds ? size * 0.4f : 0);
        h = size * 0.86f;
    }
    // resolveSize lets an exact parent spec override the desired size and an at-most spec cap it.
    setMeasuredDimension(resolveSize(Math.round(w), wSpec), resolveSize(Math.round(h), hSpec));
  }

  // ---- formatting ----
  private int hour12() { int hh = now.get(Calendar.HOUR_OF_DAY) % 12; return hh == 0 ? 12 : hh; }
  /**
   * Only 24-hour mode pads to two digits. Example: 07:00 gives "07" in 24-hour mode and "7" in
   * 12-hour mode, where hour12 maps 0 and 12 to 12.
   */
  private String hh() {
    int h = h24 ? now.get(Calendar.HOUR_OF_DAY) : hour12();
    return num((h24 && h < 10 ? "0" : "") + h);
  }
  private String mm() { int m = now.get(Calendar.MINUTE); return num((m < 10 ? "0" : "") + m); }
  private String digits() { return hh() + ":" + mm(); }
  /**
   * Hours 12 through 23 get the first marker and hours 0 through 11 the second.
   */
  private String ampm() { return now.get(Calendar.HOUR_OF_DAY) >= 12 ? "م" : "ص"; }

  @Override protected void onDraw(Canvas canvas) {
    switch (style) {
      case "analog": analog(canvas); break;
      case "ring":   ring(canvas); break;
      case "stacked":stacked(canvas); break;
      case "words":  wordsDraw(canvas); break;
      default:       digital(canvas);
    }
  }

  // ---- 1. Digital ----
  private void digital(Canvas cv) {
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(face); paint.setTextSize(size);
    String hm = digits();
    float hmW = paint.measureText(hm);
    float total = hmW + (h24 ? 0 : size * 0.32f) + (seconds ? size * 0.4f : 0);
    // x is the left edge of the whole block; right gravity puts the block flush against the right
    // edge.
    float x = gravity == RIGHT ? getWidth() - total : (getWidth() - total) / 2f;
    float base = getHeight() * 0.93f;
    if (!h24) {
      paint.setTypeface(text); paint.setTextSize(size * 0.2f); paint.setColor(dim);
      // The marker is drawn into the reserved 0.32·size slot so that it ends 0.08·size before the
      // digits, slightly above their baseline.
      cv.drawText(ampm(), x + (h24 ? 0 : size * 0.32f) - size * 0.08f - paint.measureText(ampm()),
          base - size * 0.06f, paint);
    }
    paint.setTypeface(face); paint.setTextSize(size); paint.setColor(color);
    cv.drawText(hm, x + (h24 ? 0 : size * 0.32f), base, paint);
    if (seconds) {
      int s = now.get(Calendar.SECOND);
      paint.setTextSize(size * 0.32f); paint.setColor(dim);
      // Seconds follow the digits after a 0.06·size gap and are raised half a size, so they sit
      // near the top of the digits.
      cv.drawText(num((s < 10 ? "0" : "") + s),
          x + (h24 ? 0 : size * 0.32f) + hmW + size * 0.06f, base - size * 0.5f, paint);
    }
  }

  // ---- 2. Analog ----
  private void analog(Canvas cv) {
    float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) / 2f * 0.94f;
    // With right gravity the center moves so that the circle's uninset radius touches the right
    // edge.
    if (gravity == RIGHT) cx = getWidth() - r / 0.94f;
    // face
    paint.setStyle(Paint.Style.FILL); paint.setColor(0x26000000); cv.drawCircle(cx, cy, r, paint);
    paint.setStyle(Paint.Style.STROKE); paint.setColor(dim & 0x66FFFFFF);
    paint.setStrokeWidth(r * 0.015f); cv.drawCircle(cx, cy, r, paint);
    // ticks
    paint.setStrokeCap(Paint.Cap.ROUND);
    for (int t = 0; t < 60; t++) {
      boolean major = t % 5 == 0;
      // Angles run clockwise from 12 o'clock. x adds sin and y subtracts cos because canvas y
      // grows downward. Example: t = 15 gives π/2, a point straight right of center.
      double ang = t * 2 * Math.PI / 60;
      float inner = r * (major ? 0.82f : 0.90f), outer = r * 0.95f;
      paint.setStrokeWidth(r * (major ? 0.03f : 0.01f));
      // The AND clears alpha bits outside the mask while keeping RGB; for example, the default dim
      // alpha 0xB8 becomes 0x80.
      paint.setColor(major ? color : (dim & 0x80FFFFFF));
      cv.drawLine(cx + (float) Math.sin(ang) * inner, cy - (float) Math.cos(ang) * inner,
                  cx + (float) Math.sin(ang) * outer, cy - (float) Math.cos(ang) * outer, paint);
    }
    // numerals 12,3,6,9
    paint.setStyle(Paint.Style.FILL); paint.setTypeface(text); paint.setTextSize(r * 0.17f); paint.setColor(dim);
    paint.setTextAlign(Paint.Align.CENTER);
    // Four labels, one for each quarter position, in the order top, right, bottom and left,
    // matching the angle i·π/2.
    String[] nums = {"\u0661\u0662","\u0663","\u0666","\u0669"};
    for (int i = 0; i < 4; i++) {
      double ang = i * Math.PI / 2;
      // The extra 0.06·r moves the baseline down so the glyphs appear centered on their point.
      cv.drawText(nums[i], cx + (float) Math.sin(ang) * r * 0.66f,
          cy - (float) Math.cos(ang) * r * 0.66f + r * 0.06f, paint);
    }
    paint.setTextAlign(Paint.Align.LEFT);
    // hands (time)
    float mn = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
    // Calendar.HOUR runs 0–11, so hr/12 is the hour hand's fraction of a turn. Example: 3:30 gives
    // hr 3.5, which is about 0.29 of a turn.
    float hr = now.get(Calendar.HOUR) + mn / 60f;
    hand(cv, cx, cy, hr / 12f, r * 0.50f, r * 0.065f, color);
    hand(cv, cx, cy, mn / 60f, r * 0.76f, r * 0.04f, color);
    if (seconds) hand(cv, cx, cy, now.get(Calendar.SECOND) / 60f, r * 0.84f, r * 0.014f, accent);
    paint.setStyle(Paint.Style.FILL); paint.setColor(accent);
    cv.drawCircle(cx, cy, r * 0.05f, paint);
  }

  /**
   * Draws one stroke from a tail that extends 14% of the length behind the center out to the tip;
   * frac 0 points up and 0.25 points right.
   */
  private void hand(Canvas cv, float cx, float cy, float frac, float len, float width, int col) {
    double ang = frac * 2 * Math.PI;
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(width); paint.setColor(col);
    cv.drawLine(cx - (float) Math.sin(ang) * len * 0.14f, cy + (float) Math.cos(ang) * len * 0.14f,
                cx + (float) Math.sin(ang) * len, cy - (float) Math.cos(ang) * len, paint);
  }

  // ---- 3. Word ----
  private String[] words() {
    // Minutes are rounded to the nearest five, and from 40 onward the phrase counts toward the
    // next hour. Example: 10:38 rounds to 40, so h becomes 11; 10:58 rounds to 60, so h becomes 11
    // and the default phrase is used.
    int h = now.get(Calendar.HOUR_OF_DAY), m5 = Math.round(now.get(Calendar.MINUTE) / 5f) * 5;
    if (m5 >= 40) h = (h + 1) % 24;
    // 0 and 60 (rounded up) both read as "on the hour"
    String rel = "\u062a\u0645\u0627\u0645\u0627\u064b";
    switch (m5) {
      case 5: rel = "وخمس دقائق"; break;
      case 10: rel = "وعشر دقائق"; break;   case 15: rel = "والربع"; break;
      case 20: rel = "والثلث"; break;       case 25: rel = "والنصف إلا خمس"; break;
      case 30: rel = "والنصف"; break;       case 35: rel = "والنصف وخمس"; break;
      case 40: rel = "إلا ثلث"; break;      case 45: rel = "إلا ربع"; break;
      case 50: rel = "إلا عشر دقائق"; break; case 55: rel = "إلا خمس دقائق"; break;
      default: break;
    }
    // The period is chosen from the possibly advanced hour, so 23:40 wraps to 0 and falls in the
    // first band.
    String period = h < 4 ? "بعد منتصف الليل" : h < 6 ? "فجراً"
        : h < 12 ? "صباحاً" : h < 15 ? "ظهراً" : h < 18 ? "عصراً" : h < 20 ? "مساءً" : "ليلاً";
    // onMeasure and wordsDraw depend on this order by index: label, hour word, relative phrase,
    // period.
    return new String[]{"الساعة", HOURS[h % 12], rel, period};
  }

  private void wordsDraw(Canvas cv) {
    String[] p = words();
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(gravity == RIGHT ? Paint.Align.RIGHT : Paint.Align.CENTER);
    float x = gravity == RIGHT ? getWidth() - size * 0.05f : getWidth() / 2f;
    // Lines advance by fixed fractions of size rather than font metrics; the last baseline lands
    // at 1.36·size, inside the measured 1.375·size.
    float y = size * 0.22f;
    paint.setTypeface(text); paint.setTextSize(size * 0.2f); paint.setColor(dim); cv.drawText(p[0], x, y, paint);
    y += size * 0.58f; paint.setTypeface(face); paint.setTextSize(size * 0.5f); paint.setColor(color); cv.drawText(p[1], x, y, paint);
    y += size * 0.30f; paint.setTypeface(text); paint.setTextSize(size * 0.2f); paint.setColor(accent); cv.drawText(p[2], x, y, paint);
    y += size * 0.26f; paint.setTextSize(size * 0.2f); paint.setColor(dim); cv.drawText(p[3], x, y, paint);
    paint.setTextAlign(Paint.Align.LEFT);
  }

  // ---- 4. Stacked ----
  private void stacked(Canvas cv) {
    paint.setStyle(Paint.Style.FILL); paint.setTypeface(face); paint.setTextSize(size * 0.9f);
    paint.setTextAlign(gravity == RIGHT ? Paint.Align.RIGHT : Paint.Align.CENTER);
    float x = gravity == RIGHT ? getWidth() - size * 0.05f : getWidth() / 2f;
    // h1 is the hour baseline, and the minutes baseline is 2·h1 + 0.08·size. Example: at size 100,
    // h1 is 77.4 and the minutes baseline is 162.8, exactly the measured height.
    float h1 = size * 0.9f * 0.86f;
    paint.setColor(color); cv.drawText(hh(), x, h1, paint);
    paint.setColor(accent); cv.drawText(mm(), x, h1 + h1 + size * 0.08f, paint);
    paint.setTextAlign(Paint.Align.LEFT);
  }

  // ---- 5. Ring ----
  private void ring(Canvas cv) {
    float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) / 2f * 0.90f;
    if (gravity == RIGHT) cx = getWidth() - r / 0.90f;
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(r * 0.07f); paint.setColor(0x26FFFFFF); cv.drawCircle(cx, cy, r, paint);
    // With seconds on, the arc follows the seconds; otherwise it follows fractional minutes.
    // Example: a quarter past without seconds gives 0.25, a 90° sweep.
    float minFrac = (seconds ? now.get(Calendar.SECOND) : now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f) / 60f;
    paint.setColor(accent);
    arc.set(cx - r, cy - r, cx + r, cy + r);
    // The arc starts at 12 o'clock and sweeps clockwise, with at least 1°, so that at a fraction
    // of zero the round cap still shows a dot.
    cv.drawArc(arc, -90f, Math.max(1f, minFrac * 360f), false, paint);
    // center time
    paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
    paint.setTypeface(face); paint.setTextSize(r * 0.55f); paint.setColor(color);
    String hm = digits();
    // The 0.17·r drop moves the text baseline so the digits appear centered in the ring.
    cv.drawText(hm, cx, cy + r * 0.17f, paint);
    if (!h24) {
      paint.setTypeface(text); paint.setTextSize(r * 0.17f); paint.setColor(dim);
      cv.drawText(ampm(), cx, cy + r * 0.5f, paint);
    }
    paint.setTextAlign(Paint.Align.LEFT);
  }
}
