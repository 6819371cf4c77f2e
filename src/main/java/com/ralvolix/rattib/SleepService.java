package com.ralvolix.rattib;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;

/** خدمة الوصول: أزرار الريموت، مؤقت النوم، النوافذ فوق الشاشة، وحارس الواجهة. */
public class SleepService extends AccessibilityService {

    private static volatile SleepService inst;
    /** Elapsed time of the last sign that someone is using the TV. */
    private static volatile long lastInput;
    /** Elapsed time the sleep timer runs out, 0 when off. */
    private static volatile long sleepAt;
    /** The launcher the home guard lets through, and until when (elapsed). */
    private static volatile String allowPkg = "";
    private static volatile long allowUntil;
    /** A pending keyLearn: the code it got, WAITING until then. Guarded by LEARN. */
    private static final Object LEARN = new Object();
    private static final int WAITING = Integer.MIN_VALUE;
    private static int learned;
    private static boolean learning;

    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    /** No key for this long (or the screen off) counts as idle, so an update may go in. */
    private static final long IDLE_MS = 30 * MINUTE;

    private final Handler h = new Handler(Looper.getMainLooper());
    private volatile JSONObject keys = new JSONObject();
    /** The key-up of a key whose down we took, so it doesn't reach the app alone. */
    private int eatUp = -1;
    private String front = "";
    /** The phone's key channel; Mouse.fromPhone asks the running service's one. */
    volatile Mouse mouse;
    private RemoteServer server;
    private ShareServer share;
    private WebShare web;
    private BroadcastReceiver screenOn;

    static boolean isRunning() { return inst != null; }

    static SleepService get() { return inst; }

    static void userInput() { lastInput = SystemClock.elapsedRealtime(); }

    static void touched() { userInput(); }

    /** Turns the screen off after ms; 0 cancels. The minute tick watches it. */
    static void sleepIn(long ms) { sleepAt = ms > 0 ? SystemClock.elapsedRealtime() + ms : 0; }

    static void sleepNow() {
        sleepAt = 0;
        SleepService s = inst;
        if (s != null && Build.VERSION.SDK_INT >= 28) s.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
    }

    /** Minutes left on the sleep timer, 0 when off. */
    static long sleepLeftMin() {
        long at = sleepAt;
        return at == 0 ? 0 : Math.max(0, (at - SystemClock.elapsedRealtime() + 59_999) / 60_000);
    }

    static boolean homeWanted(Context c) { return c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("homeWanted", false); }

    /** The member chose that launcher: the guard leaves it alone for ten minutes. */
    static void allowHome(String pkg) {
        allowPkg = pkg;
        allowUntil = SystemClock.elapsedRealtime() + 10 * MINUTE;
    }

    static void reloadKeys() {
        SleepService s = inst;
        if (s == null) return;
        s.keys = Keys.active(s);
        s.h.post(s::keysChanged);
    }

    /** Blocks for the next key-down's code: -2 service off, -3 cancelled, other negative timeout. */
    static int learn(long timeoutMs) {
        SleepService s = inst;
        if (s == null) return -2;
        int got;
        synchronized (LEARN) {
            learning = true;
            learned = WAITING;
            s.h.post(s::keysChanged);
            // Elapsed time, polled in slices, so a deep sleep of the TV counts too.
            long end = SystemClock.elapsedRealtime() + timeoutMs;
            try {
                while (learned == WAITING && SystemClock.elapsedRealtime() < end) LEARN.wait(100);
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            got = learned == WAITING ? -1 : learned;
            learning = false;
        }
        SleepService now = inst;
        if (now != null) now.h.post(now::keysChanged);
        return got;
    }

    static void cancelLearn() { endLearn(-3); }

    private static void endLearn(int code) {
        synchronized (LEARN) {
            if (learning && learned == WAITING) learned = code;
            LEARN.notifyAll();
        }
    }

    /** Key filtering costs every key press a round trip: on only while something wants keys. */
    void keysChanged() {
        boolean want;
        synchronized (LEARN) { want = learning; }
        want |= Overlay.wantsKeys() || keys.length() > 0;
        AccessibilityServiceInfo i = getServiceInfo();
        if (i == null) return;
        int f = want ? i.flags | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                : i.flags & ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        if (f == i.flags) return;
        i.flags = f;
        setServiceInfo(i);
    }

    /** Pauses whatever plays behind the lock, as the remote's pause key would. */
    void stopPlayback() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
    }

    private final Runnable upkeep = new Runnable() {
        @Override public void run() {
            CoreService.upkeep(getApplicationContext());
            h.postDelayed(this, HOUR);
        }
    };

    private final Runnable minute = new Runnable() {
        @Override public void run() {
            long at = sleepAt;
            if (at != 0 && SystemClock.elapsedRealtime() >= at) sleepNow();
            Context c = getApplicationContext();
            TimeAware.tick(c);
            boolean off = !((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
            Updater.tick(c, off || SystemClock.elapsedRealtime() - lastInput > IDLE_MS);
            h.postDelayed(this, MINUTE);
        }
    };

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        inst = this;
        Diag.install(this);
        // The service now keeps the LAN servers; CoreService only stood in for it.
        CoreService.stopNow();
        server = new RemoteServer(this, mouse = new Mouse(this));
        server.start();
        share = new ShareServer(this);
        share.start();
        web = new WebShare(this);
        web.start();
        keys = Keys.active(this);
        keysChanged();
        screenOn = new BroadcastReceiver() {
            // On: the reminders that came due meanwhile; off: stay awake for the next adhan.
            @Override public void onReceive(Context c, Intent i) {
                if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) Adhan.waitAwake(getApplicationContext());
                else Notes.ring(getApplicationContext());
            }
        };
        IntentFilter sf = new IntentFilter(Intent.ACTION_SCREEN_ON);
        sf.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOn, sf);
        h.post(upkeep);
        h.postDelayed(minute, MINUTE);
        Adhan.scheduleAsync(this);
        Notes.schedule(this);
        Kids.schedule(this);
        Updater.openAfterUpdate(this);
        StayAwake.restoreIfStale(this);
    }

    @Override protected boolean onKeyEvent(KeyEvent ev) {
        userInput();
        if (Overlay.key(ev)) return true;
        int kc = ev.getKeyCode();
        boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;
        if (!down && kc == eatUp) { eatUp = -1; return true; }
        synchronized (LEARN) {
            if (learning && learned == WAITING && down) {
                learned = kc;
                LEARN.notifyAll();
                eatUp = kc;
                return true;
            }
        }
        JSONObject a = keys.optJSONObject(String.valueOf(kc));
        if (a == null) return false;
        // The action runs once, on the first down; its repeats and up are taken with it.
        if (down && ev.getRepeatCount() == 0) Keys.run(this, a);
        return true;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        if (pkg.equals(front)) return;
        front = pkg;
        if (pkg.equals(getPackageName())) return;
        String why = Kids.blocks(this, pkg);
        if (why != null) {
            Home.show(this);
            Overlay.notice(this, "البرنامج مقفول", why);
        } else if (homeWanted(this) && launcher(pkg)
                && !(pkg.equals(allowPkg) && SystemClock.elapsedRealtime() < allowUntil)) {
            Home.show(this);
        }
    }

    /** Whether pkg is a launcher (answers HOME). */
    private boolean launcher(String pkg) {
        for (ResolveInfo r : getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
            // Settings' FallbackHome answers HOME too, at a negative priority: Settings isn't a launcher.
            if (r.priority >= 0 && r.activityInfo.packageName.equals(pkg)) return true;
        return false;
    }

    @Override public void onInterrupt() {}

    @Override public boolean onUnbind(Intent i) {
        gone();
        return super.onUnbind(i);
    }

    @Override public void onDestroy() {
        gone();
        super.onDestroy();
    }

    /** Unbind and destroy both land here; the second call finds nothing left to do. */
    private void gone() {
        if (inst != this) return;
        h.removeCallbacks(upkeep);
        h.removeCallbacks(minute);
        if (server != null) server.stop();
        if (share != null) share.stop();
        if (web != null) web.stop();
        try { unregisterReceiver(screenOn); } catch (Exception ignored) {}
        Overlay.reset();
        inst = null;
        endLearn(-2);
        // Someone has to keep the phone page and the updates going.
        CoreService.ensure(getApplicationContext());
    }
}
