/*
 * Builds and removes two kinds of overlay windows through the running SleepService: a single
 * transient banner and a single full-screen PIN lock, each tracked in static fields. Showing,
 * hiding and resetting are posted to a main-thread handler, so those views and fields change on
 * the main looper. After each change svc.keysChanged is called, and the service can then ask
 * wantsKeys and pass events to key. The lock takes priority over the banner there. On the lock,
 * typed digits build up to four and go to Lock.unlockHere, and five wrong tries in a row start a
 * one-minute wait.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * System overlay windows: the notification banner (calls, talks, notices, reminders) and the
 * full-screen PIN lock with its key pad.
 */
final class Overlay {

    /**
     * Main-looper handler that runs every show, hide and reset step, and also the banner's timed
     * hide.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * The banner window currently attached, or null. There is only one at a time, because show
     * removes the old one before adding the next.
     */
    private static View banner;
    /**
     * Kind of the last banner shown ("call", "mic" or "bell"), so callEnd and talkEnd only take
     * down their own banner.
     */
    private static String bannerKind = "";
    /**
     * Pending timed hide for the current banner. It is cancelled whenever the banner goes early,
     * so a stale timer cannot remove a later banner.
     */
    private static Runnable hideBanner;
    /** Keys are swallowed until this tick after a banner is dismissed. */
    private static long bannerSwallowUntil;

    /**
     * Static-only holder; never instantiated.
     */
    private Overlay() {
    }

    /** A call has come in: show it until any key dismisses it or it times out. */
    static void call(Context c, String who, String from) {
        // Without a caller number the line falls back to a fixed text.
        String line = from != null && !from.isEmpty() ? "نداء من " + from : "نداء من الجوال";
        show(c, "call", who, line + "  ·  أي زر يشيله", callStay(c));
    }

    /**
     * How long the call banner stays, from the "calls.stay" setting in seconds (default 15,
     * at most 600). Zero or less means ten minutes.
     */
    private static long callStay(Context c) {
        try {
            // Reads the "ui" preferences' "cfg" JSON. A missing key gives "{}", and so the
            // 15-second default.
            JSONObject calls = new JSONObject(
                    c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}")
            ).optJSONObject("calls");
            int s = calls == null ? 15 : calls.optInt("stay", 15);
            // Worked values: stay 30 gives 30000 ms, stay 900 is capped to 600000 ms, and stay -1
            // gives 600000 ms.
            return s <= 0 ? 10 * 60_000L : Math.min(s, 600) * 1000L;
        } catch (Exception e) {
            // Malformed JSON ends up here, giving the same 15 seconds as the default.
            return 15_000L;
        }
    }

    /** The call has ended: take the call banner down with it. */
    static void callEnd() {
        // Posted so it runs after any show still queued on the handler.
        H.post(() -> {
            if ("call".equals(bannerKind)) removeBanner(SleepService.get());
        });
    }

    /** A talk from the phone is going on; its banner stays until talkEnd or ten minutes. */
    static void talk(Context c, String who) {
        talk(c, who, "يوصل من الجوال الحين");
    }

    /**
     * Same as talk(c, who), with a caller-chosen second line.
     */
    static void talk(Context c, String who, String sub) {
        show(c, "mic", who, sub, 10 * 60_000L);
    }

    /** The talk has ended: take its banner down. */
    static void talkEnd() {
        H.post(() -> {
            if ("mic".equals(bannerKind)) removeBanner(SleepService.get());
        });
    }

    /** A short translated notice, dismissed by any key or after ten seconds. */
    static void notice(Context c, String title, String body) {
        // Title and body are passed as keys to I18n.t, not as finished text.
        show(c, "bell", I18n.t(c, title), I18n.t(c, body), 10_000);
    }

    /** A translated reminder: like a notice, but it stays forty seconds. */
    static void reminder(Context c, String title, String body) {
        show(c, "bell", I18n.t(c, title), I18n.t(c, body), 40_000);
    }

    /**
     * Shared builder for every banner kind. kind picks both the drawable "ic_" + kind and the
     * bannerKind value, and ms is how long the banner stays before its timed hide.
     */
    private static void show(Context c, String kind, String title, String sub, long ms) {
        H.post(() -> {
            SleepService svc = SleepService.get();
            // No banner while the screen is off.
            if (!((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive()) return;
            if (svc == null) {
                // Without the service there is no overlay window: fall back to a toast.
                try {
                    Toast.makeText(c.getApplicationContext(),
                            title + (sub != null && !sub.isEmpty() ? "\n" + sub : ""),
                            Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
                return;
            }
            // Clears any previous banner and its timer first, so a new banner replaces the old
            // one.
            removeBanner(svc);
            // Scale relative to a 1920x1080 design that keeps the aspect ratio. On a 1280x720
            // screen s is about 0.667, so px(s, 48) gives 32.
            float s = Math.min(svc.getResources().getDisplayMetrics().widthPixels / 1920f,
                    svc.getResources().getDisplayMetrics().heightPixels / 1080f);
            int accent = Themes.accent(c);

            LinearLayout card = new LinearLayout(svc);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(px(s, 40), px(s, 30), px(s, 48), px(s, 30));
            GradientDrawable bg = new GradientDrawable();
            Brand.P pal = Brand.current(c);
            // Keeps each palette colour's RGB and forces a mostly opaque alpha of 0xF2.
            bg.setColors(new int[]{0xF2000000 | (pal.wall1 & 0xFFFFFF),
                    0xF2000000 | (pal.wall2 & 0xFFFFFF)});
            bg.setOrientation(GradientDrawable.Orientation.TL_BR);
            bg.setCornerRadius(px(s, 48));
            bg.setStroke(px(s, 2), 0x47FFFFFF);
            card.setBackground(bg);

            // The kind's icon on an accent-coloured disc.
            FrameLayout ic = new FrameLayout(svc);
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(accent);
            ic.setBackground(disc);
            ImageView icon = new ImageView(svc);
            // The icon resource is looked up by name at run time, so a new kind needs a matching
            // ic_ drawable.
            icon.setImageResource(svc.getResources().getIdentifier("ic_" + kind, "drawable", svc.getPackageName()));
            icon.setColorFilter(0xFF062230);
            ic.addView(icon, new FrameLayout.LayoutParams(px(s, 48), px(s, 48), Gravity.CENTER));
            card.addView(ic, new LinearLayout.LayoutParams(px(s, 92), px(s, 92)));

            LinearLayout col = new LinearLayout(svc);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.RIGHT);
            TextView tt = text(svc, s, 54, true, 0xFFFFFFFF);
            tt.setText(title);
            // Keep a long title on one line.
            tt.setSingleLine(true);
            tt.setEllipsize(TextUtils.TruncateAt.END);
            tt.setMaxWidth(px(s, 1300));
            col.addView(tt, new LinearLayout.LayoutParams(-2, -2));
            TextView ss = text(svc, s, 26, false, 0xB8FFFFFF);
            ss.setText(sub);
            ss.setSingleLine(true);
            col.addView(ss, top(s, 6));
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
            cl.setMarginStart(px(s, 30));
            card.addView(col, cl);

            // Wrap-content window, centred at the top and pushed down 56 design pixels.
            WindowManager.LayoutParams lp = params(-2, -2);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.y = px(s, 56);
            try {
                ((WindowManager) svc.getSystemService(Context.WINDOW_SERVICE)).addView(card, lp);
            } catch (Exception e) {
                // If the window manager refuses the view, no state is recorded and no chime or
                // timer starts.
                return;
            }
            // The state is set only after addView succeeds, so banner is never a view that is not
            // attached.
            banner = card;
            bannerKind = kind;
            // The banner slides down 160 design pixels while fading in, over 380 ms.
            card.setAlpha(0f);
            card.setTranslationY(-px(s, 160));
            card.animate().alpha(1f).translationY(0).setDuration(380).start();
            chime(c);

            // Called after banner is set, so wantsKeys already reports true when the service asks.
            svc.keysChanged();
            hideBanner = () -> removeBanner(SleepService.get());
            H.postDelayed(hideBanner, ms);
        });
    }

    /**
     * Cancels the timed hide, then detaches the banner if there is one. The timer is cleared even
     * when no banner is shown.
     */
    private static void removeBanner(SleepService svc) {
        if (hideBanner != null) {
            H.removeCallbacks(hideBanner);
            hideBanner = null;
        }
        if (banner == null) return;
        View b = banner;
        // Cleared before removeView, so wantsKeys and key see no banner even if the removal
        // throws.
        banner = null;
        try {
            ((WindowManager) b.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(b);
        } catch (Exception ignored) {
        }
        if (svc != null) svc.keysChanged();
        // Refresh key handling once more after the window is gone.
        H.postDelayed(() -> {
            SleepService live = SleepService.get();
            if (live != null) live.keysChanged();
        }, 700);
    }

    /** Plays the chime asset once. */
    private static void chime(Context c) {
        try {
            // Each chime gets its own player, which releases itself when playback completes or
            // fails.
            MediaPlayer p = new MediaPlayer();
            AssetFileDescriptor fd = c.getAssets().openFd("chime.wav");
            p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // setDataSource has already taken the descriptor's range, so the asset descriptor is
            // closed right away.
            fd.close();
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            p.setOnCompletionListener(MediaPlayer::release);
            p.setOnErrorListener((mp, w, x) -> {
                mp.release();
                return true;
            });
            // Synchronous prepare on a small local asset. Any failure here is ignored and the
            // banner still shows.
            p.prepare();
            p.start();
        } catch (Exception ignored) {
        }
    }

    // ---- lock screen -------------------------------------------------------

    private static FrameLayout lockView;
    /**
     * lockDots shows the four PIN slots, and lockMsg shows the prompt, the error text and the wait
     * text.
     */
    private static TextView lockDots, lockMsg;
    /**
     * Keypad cells in row-major order: 0 to 8 are digits 1 to 9, 9 is backspace, 10 is 0 and 11 is
     * confirm.
     */
    private static final TextView[] pad = new TextView[12];
    /**
     * Index of the highlighted cell. 4 is the centre key "5".
     */
    private static int padAt = 4;
    /**
     * Digits entered so far, at most four.
     */
    private static String typed = "";
    /**
     * Wrong tries in a row. It goes back to 0 on success and when a lockout starts.
     */
    private static int wrong;
    /**
     * elapsedRealtime deadline before which check refuses to try a PIN.
     */
    private static long waitUntil;

    static boolean locked() {
        return lockView != null;
    }

    /** Shows the full-screen lock with its PIN pad: 1-9, backspace, 0, confirm. */
    static void showLock() {
        H.post(() -> {
            SleepService svc = SleepService.get();
            // Does nothing if the lock is already up, or if there is no service to add the window
            // through.
            if (svc == null || lockView != null) return;
            float s = Math.min(svc.getResources().getDisplayMetrics().widthPixels / 1920f,
                    svc.getResources().getDisplayMetrics().heightPixels / 1080f);
            int accent = Themes.accent(svc);

            FrameLayout root = new FrameLayout(svc);
            Brand.P pal = Brand.current(svc);
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{pal.wall1, pal.wall2}));

            LinearLayout col = new LinearLayout(svc);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);

            ImageView lk = new ImageView(svc);
            lk.setImageResource(svc.getResources().getIdentifier("ic_lock", "drawable", svc.getPackageName()));
            lk.setColorFilter(accent);
            col.addView(lk, new LinearLayout.LayoutParams(px(s, 96), px(s, 96)));
            TextView title = text(svc, s, 64, true, 0xFFFFFFFF);
            title.setText("الشاشة مقفلة");
            col.addView(title, top(s, 24));
            lockMsg = text(svc, s, 28, false, 0xB8FFFFFF);
            lockMsg.setText("افتحها من جوال الوالدين، أو اكتب رمز القفل");
            // If the lock lifts by itself, say when.
            long pauseUntil = Lock.until(svc);
            TextView when = text(svc, s, 24, false, 0x80FFFFFF);
            if (pauseUntil > 0) {
                when.setText("تنفتح لحالها " + Notes.clock(pauseUntil));
            }
            col.addView(lockMsg, top(s, 10));
            col.addView(when, top(s, 8));

            lockDots = text(svc, s, 60, true, accent);
            lockDots.setLetterSpacing(0.4f);
            col.addView(lockDots, top(s, 30));

            // Keypad laid out left to right in three columns.
            GridLayout grid = new GridLayout(svc);
            grid.setColumnCount(3);
            // Forced left to right, so index order matches the arrow-key arithmetic in lockKey.
            grid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            String[] k = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"};
            for (int i = 0; i < 12; i++) {
                TextView b = text(svc, s, 44, false, 0xFFFFFFFF);
                // Digit labels go through Feed.ar; the backspace and confirm glyphs are shown as
                // they are.
                b.setText(k[i].matches("\\d") ? Feed.ar(k[i]) : k[i]);
                b.setGravity(Gravity.CENTER);
                GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
                gp.width = px(s, 132);
                gp.height = px(s, 104);
                gp.setMargins(px(s, 9), px(s, 9), px(s, 9), px(s, 9));
                grid.addView(b, gp);
                pad[i] = b;
            }
            col.addView(grid, top(s, 26));
            root.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

            // Match-parent window, fullscreen, taking neither focus nor touch like the banner.
            WindowManager.LayoutParams lp = params(-1, -1);
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            try {
                ((WindowManager) svc.getSystemService(Context.WINDOW_SERVICE)).addView(root, lp);
            } catch (Exception e) {
                return;
            }
            lockView = root;
            typed = "";
            // Each new lock starts with empty input and the highlight on the centre key.
            padAt = 4;
            // The pad cells must all be filled before painting, because paintPad touches all
            // twelve.
            paintPad(s, accent);
            svc.keysChanged();
            // Stop whatever is playing behind the lock.
            svc.stopPlayback();
        });
    }

    static void hideLock() {
        H.post(() -> {
            // Clears the fields before removeView, so locked() and wantsKeys report false even if
            // the removal fails.
            if (lockView == null) return;
            View v = lockView;
            lockView = null;
            lockDots = lockMsg = null;
            Arrays.fill(pad, null);
            try {
                ((WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(v);
            } catch (Exception ignored) {
            }
            SleepService svc = SleepService.get();
            if (svc != null) svc.keysChanged();
        });
    }

    /**
     * Repaints every cell and puts the highlight on padAt. The dots show typed's length: with 2
     * digits they read ●●○○.
     */
    private static void paintPad(float s, int accent) {
        for (int i = 0; i < 12; i++) {
            GradientDrawable b = new GradientDrawable();
            b.setCornerRadius(px(s, 30));
            if (i == padAt) {
                b.setColor(0xF0E9F6F3);
                pad[i].setTextColor(0xFF062230);
            } else {
                b.setColor(0x1FFFFFFF);
                pad[i].setTextColor(0xFFFFFFFF);
            }
            pad[i].setBackground(b);
        }
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < 4; i++) dots.append(i < typed.length() ? "●" : "○");
        lockDots.setText(dots);
    }

    /**
     * Whether the overlay wants key events: while locked, while a banner shows, and briefly
     * after a banner is dismissed.
     */
    static boolean wantsKeys() {
        // The swallow has to follow the banner too: a key sent the instant a banner dies must not
        // fall through and reach the window it was covering.
        return lockView != null || banner != null || SystemClock.uptimeMillis() < bannerSwallowUntil;
    }

    /**
     * Returns true when the event is consumed. Volume and power are checked first, so they get
     * through even while the lock is up.
     */
    static boolean key(KeyEvent ev) {
        int kc = ev.getKeyCode();
        if (kc == KeyEvent.KEYCODE_VOLUME_UP || kc == KeyEvent.KEYCODE_VOLUME_DOWN
                || kc == KeyEvent.KEYCODE_VOLUME_MUTE || kc == KeyEvent.KEYCODE_POWER) {
            return false; // these still pass to the system (volume, power)
        }
        if (lockView != null) {
            // Only key-down acts on the lock, but the matching key-up is consumed too.
            if (ev.getAction() == KeyEvent.ACTION_DOWN) lockKey(kc);
            return true; // everything else goes to the lock pad
        }
        // Any key dismisses a banner; the rest of that key press is swallowed.
        if (banner != null) {
            removeBanner(SleepService.get());
            // The key-down that dismisses the banner opens a 600 ms window, so its key-up does not
            // reach the window underneath.
            bannerSwallowUntil = SystemClock.uptimeMillis() + 600;
            return true;
        }
        // Only a key-up inside that window is swallowed. Consuming it closes the window, so a
        // later key passes through.
        if (SystemClock.uptimeMillis() < bannerSwallowUntil && ev.getAction() == KeyEvent.ACTION_UP) {
            bannerSwallowUntil = 0;
            return true;
        }
        return false;
    }

    /**
     * Handles one key-down on the lock: digit keys type directly, back and delete erase, arrows
     * move the highlight and enter activates the highlighted cell.
     */
    private static void lockKey(int kc) {
        SleepService svc = SleepService.get();
        if (svc == null || lockView == null) return;
        float s = Math.min(svc.getResources().getDisplayMetrics().widthPixels / 1920f,
                svc.getResources().getDisplayMetrics().heightPixels / 1080f);
        int accent = Themes.accent(svc);
        if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) {
            // Keycodes 0 to 9 are contiguous, so for example KEYCODE_7 minus KEYCODE_0 gives "7".
            digit(svc, String.valueOf(kc - KeyEvent.KEYCODE_0));
            paintPad(s, accent);
            return;
        } else if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_DEL) {
            if (!typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
        } else if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER
                || kc == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (padAt == 9) {
                if (!typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
            } else if (padAt == 11) check(svc);
            else digit(svc, padAt == 10 ? "0" : String.valueOf(padAt + 1));
        } else if (kc == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Column is padAt % 3, so left and right stop at the edges instead of wrapping into
            // the next row.
            if (padAt % 3 > 0) padAt--;
        } else if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (padAt % 3 < 2) padAt++;
        } else if (kc == KeyEvent.KEYCODE_DPAD_UP) {
            if (padAt >= 3) padAt -= 3;
        } else if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The bottom row (9 to 11) stays put: from 4, down goes to 7 ("8"), then to 10 ("0"),
            // then stays at 10.
            if (padAt < 9) padAt += 3;
        }
        // Checked again because the key may have led to an unlock attempt.
        if (lockView != null) paintPad(s, accent);
    }

    private static void digit(SleepService svc, String d) {
        // A fifth digit is ignored, and the fourth one triggers the check by itself.
        if (typed.length() < 4) typed += d;
        if (typed.length() == 4) check(svc);
    }

    private static void check(SleepService svc) {
        // During a lockout the attempt is cleared and is not counted as another wrong try.
        if (SystemClock.elapsedRealtime() < waitUntil) {
            lockMsg.setText("انتظر دقيقة وجرّب مرة ثانية");
            typed = "";
            return;
        }
        if (Lock.unlockHere(svc, typed)) {
            // On success only the failure count is reset here; lifting the lock is left to
            // Lock.unlockHere.
            wrong = 0;
            return;
        }
        typed = "";
        wrong++;
        // The fifth wrong try in a row starts a 60-second wait and restarts the count. Tries
        // during the wait never reach this count.
        if (wrong >= 5) {
            wrong = 0;
            waitUntil = SystemClock.elapsedRealtime() + 60_000;
            lockMsg.setText("غلط ٥ مرات: انتظر دقيقة");
        } else {
            lockMsg.setText("الرمز غلط. جرّب مرة ثانية");
        }
        // A short sideways shake: out 18 px over 60 ms, then back over 60 ms, unless the lock was
        // hidden in between.
        lockView.animate().translationX(18).setDuration(60)
                .withEndAction(() -> {
                    if (lockView != null) lockView.animate().translationX(0).setDuration(60).start();
                }).start();
    }

    /**
     * Drops the references to both overlays, the pending hide and the swallow window, without
     * detaching any views.
     */
    static void reset() {
        H.post(() -> {
            banner = null;
            lockView = null;
            lockDots = lockMsg = null;
            Arrays.fill(pad, null);
            if (hideBanner != null) {
                H.removeCallbacks(hideBanner);
                hideBanner = null;
            }
            bannerSwallowUntil = 0;
        });
    }

    /**
     * Shared window settings. The windows take neither focus nor touch, so input reaches the
     * overlay only through key.
     */
    private static WindowManager.LayoutParams params(int w, int h) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.setTitle("rattib-overlay");
        return lp;
    }

    private static LinearLayout.LayoutParams top(float s, float dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = px(s, dp);
        return lp;
    }

    private static TextView text(Context c, float s, float sp, boolean bold, int color) {
        // DotText also receives the scaled size, which is the same pixel size set on the next
        // line.
        TextView t = new DotText(c, sp * s);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sp * s);
        t.setTypeface(bold ? Fonts.display(c, 700) : Fonts.ui(c, 400));
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * Rounds to the nearest pixel: with s = 0.667, a value of 9 gives 6.
     */
    private static int px(float s, float dp) {
        return Math.round(dp * s);
    }
}
