package com.ralvolix.rattib;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

/** خدمة الوصول: أزرار الريموت، مؤقت النوم، النوافذ فوق الشاشة، وحارس الواجهة. */
public class SleepService extends AccessibilityService {

    private static volatile SleepService inst;
    /** Elapsed time of the last sign that someone is using the TV. */
    private static volatile long lastInput;
    /** Elapsed time the sleep timer runs out, 0 when off. */
    private static volatile long sleepAt;

    static boolean isRunning() { return inst != null; }

    static SleepService get() { return inst; }

    static void userInput() { lastInput = SystemClock.elapsedRealtime(); }

    static void touched() { userInput(); }

    static void sleepIn(long ms) { throw new UnsupportedOperationException("todo:service"); }

    static void sleepNow() { throw new UnsupportedOperationException("todo:service"); }

    /** Minutes left on the sleep timer, 0 when off. */
    static long sleepLeftMin() {
        long at = sleepAt;
        return at == 0 ? 0 : Math.max(0, (at - SystemClock.elapsedRealtime() + 59_999) / 60_000);
    }

    static boolean homeWanted(Context c) { return c.getSharedPreferences("app", 0).getBoolean("homeWanted", false); }

    static void allowHome(String pkg) { throw new UnsupportedOperationException("todo:service"); }

    static void reloadKeys() { throw new UnsupportedOperationException("todo:service"); }

    /** Blocks for the next key-down's code: -2 service off, -3 cancelled, other negative timeout. */
    static int learn(long timeoutMs) { throw new UnsupportedOperationException("todo:service"); }

    static void cancelLearn() { throw new UnsupportedOperationException("todo:service"); }

    void keysChanged() { throw new UnsupportedOperationException("todo:service"); }

    void stopPlayback() { throw new UnsupportedOperationException("todo:service"); }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) { throw new UnsupportedOperationException("todo:service"); }

    @Override public void onInterrupt() {}
}
