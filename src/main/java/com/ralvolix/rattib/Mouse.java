package com.ralvolix.rattib;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

/** أزرار الجوال على الشاشة: الأسهم والرجوع والصوت، ومؤشر يتحرك وينقر. */
final class Mouse {

    /** How long after the phone's last command Bridge still counts a change as the phone's. */
    private static final long PHONE_MS = 5000;
    /** The pointer window lives on the main thread; commands come from socket threads. */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final int DOT = 36;

    private final SleepService svc;
    /** Elapsed time of this channel's last command, 0 before the first. */
    private volatile long drove;
    private View dot;
    private WindowManager.LayoutParams at;
    private final Runnable hide = this::hide;

    Mouse(SleepService svc) { this.svc = svc; }

    /**
     * One word from the phone's key channel. Owner or not, it counts as the phone driving the TV,
     * so security changes stay with the TV's own remote.
     */
    void command(String cmd, boolean admin) {
        drove = SystemClock.elapsedRealtime();
        SleepService.userInput();
        String[] w = cmd.trim().split(" +");
        switch (w[0]) {
            case "up":    dpad(AccessibilityService.GLOBAL_ACTION_DPAD_UP, View.FOCUS_UP); break;
            case "down":  dpad(AccessibilityService.GLOBAL_ACTION_DPAD_DOWN, View.FOCUS_DOWN); break;
            case "left":  dpad(AccessibilityService.GLOBAL_ACTION_DPAD_LEFT, View.FOCUS_LEFT); break;
            case "right": dpad(AccessibilityService.GLOBAL_ACTION_DPAD_RIGHT, View.FOCUS_RIGHT); break;
            case "ok":    dpad(AccessibilityService.GLOBAL_ACTION_DPAD_CENTER, 0); break;
            case "back":  svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK); break;
            case "home":  svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME); break;
            case "vol+":  volume(AudioManager.ADJUST_RAISE); break;
            case "vol-":  volume(AudioManager.ADJUST_LOWER); break;
            case "mute":  volume(AudioManager.ADJUST_TOGGLE_MUTE); break;
            case "move":
                if (w.length < 3) break;
                try {
                    int dx = Integer.parseInt(w[1]), dy = Integer.parseInt(w[2]);
                    H.post(() -> move(dx, dy));
                } catch (NumberFormatException ignored) {}
                break;
            case "click": H.post(this::click); break;
            default: break;   // unknown words do nothing
        }
    }

    /** True while the phone remote drove the TV within the last few seconds. */
    static boolean fromPhone() {
        // Only the running service's channel can drive the TV; one that went with it can't.
        SleepService s = SleepService.get();
        Mouse m = s == null ? null : s.mouse;
        long t = m == null ? 0 : m.drove;
        return t != 0 && SystemClock.elapsedRealtime() - t < PHONE_MS;
    }

    /** The D-pad as a global action on 33+; before that, move the focus or click the focused node. */
    private void dpad(int action, int dir) {
        if (Build.VERSION.SDK_INT >= 33) { svc.performGlobalAction(action); return; }
        AccessibilityNodeInfo root = svc.getRootInActiveWindow();
        AccessibilityNodeInfo f = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (f == null) return;
        if (dir == 0) { f.performAction(AccessibilityNodeInfo.ACTION_CLICK); return; }
        AccessibilityNodeInfo next = f.focusSearch(dir);
        if (next != null) next.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
    }

    private void volume(int how) {
        ((AudioManager) svc.getSystemService(Context.AUDIO_SERVICE))
                .adjustStreamVolume(AudioManager.STREAM_MUSIC, how, AudioManager.FLAG_SHOW_UI);
    }

    /** Moves the pointer by dx, dy screen pixels, showing it at the centre first. */
    private void move(int dx, int dy) {
        if (!show()) return;
        int w = svc.getResources().getDisplayMetrics().widthPixels;
        int h = svc.getResources().getDisplayMetrics().heightPixels;
        at.x = Math.max(0, Math.min(w - DOT, at.x + dx));
        at.y = Math.max(0, Math.min(h - DOT, at.y + dy));
        try { wm().updateViewLayout(dot, at); } catch (Exception ignored) {}
    }

    /** Taps under the pointer's centre. */
    private void click() {
        if (!show() || Build.VERSION.SDK_INT < 24) return;
        Path p = new Path();
        p.moveTo(at.x + DOT / 2f, at.y + DOT / 2f);
        svc.dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, 50)).build(), null, null);
    }

    /** Puts the pointer up if it isn't, and keeps it up for eight more seconds. */
    private boolean show() {
        H.removeCallbacks(hide);
        H.postDelayed(hide, 8000);
        if (dot != null) return true;
        View v = new View(svc);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(0xCCFFFFFF);
        g.setStroke(3, Themes.accent(svc));
        v.setBackground(g);
        // An overlay that takes no touch, so the tap under it reaches the app.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(DOT, DOT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = (svc.getResources().getDisplayMetrics().widthPixels - DOT) / 2;
        lp.y = (svc.getResources().getDisplayMetrics().heightPixels - DOT) / 2;
        try { wm().addView(v, lp); } catch (Exception e) { return false; }
        dot = v;
        at = lp;
        return true;
    }

    private void hide() {
        H.removeCallbacks(hide);
        if (dot == null) return;
        try { wm().removeView(dot); } catch (Exception ignored) {}
        dot = null;
    }

    private WindowManager wm() { return (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE); }
}
