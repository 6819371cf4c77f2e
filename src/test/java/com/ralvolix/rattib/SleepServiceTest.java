/*
 * Drives SleepService directly: Robolectric creates it, and onServiceConnected is then called by
 * hand. Tests feed it KeyEvents and window events, call its static API and the app's Acts, then
 * read the results from the started-activity queue, the global actions the shadow records, and the
 * overlay views in the window manager shadow. Work posted to the main looper runs only when idle
 * or idleFor turns it, so await polls while turning it. whenLearning watches thread stacks to act
 * while a key learn is blocked. Section 5 and the hand-over test open raw sockets to the servers
 * the service and CoreService start.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.accessibilityservice.AccessibilityService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The accessibility service connected as the system connects it, driven by keys, events and acts. */
@RunWith(RobolectricTestRunner.class)
public class SleepServiceTest {

    private Application app;
    private Activity act;
    private ServiceController<SleepService> sc;
    private SleepService svc;

    @Before public void connect() {
        app = RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        sc = Robolectric.buildService(SleepService.class).create();
        svc = sc.get();
        // create() runs only onCreate; the connection callback is what a bound accessibility
        // service would receive.
        svc.onServiceConnected();
    }

    @After public void disconnect() throws Exception {
        // Skipped when the test has already destroyed the service, in which case get() returns
        // null.
        if (SleepService.get() != null) sc.destroy();
        // Clears any sleep timer so it cannot fire in the next test.
        SleepService.sleepIn(0);
        // Drains whatever the teardown posted to the main looper.
        idle();
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the fake clock and runs each delayed task as it falls due.
     */
    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** A whole press; whether the service took its down. */
    private boolean key(int code) {
        // Only the down's result is returned. The up is still sent so the service never sees a key
        // left held.
        boolean took = svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return took;
    }

    private void front(String pkg) {
        // Window-state changes carry the package of the window now in front.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        svc.onAccessibilityEvent(e);
    }

    private String started() {
        // Pops one started intent; null when the queue is empty or the intent names no component.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /** The service's overlay windows (the shadow lists every window of the test). */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        // Filtered to accessibility overlays, which leaves the test activity's own window out.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(svc.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) out.add(v);
        return out;
    }

    private static String text(View v) {
        // A TextView contributes its text plus a newline, a group its children in order, and any
        // other view nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private String onScreen() {
        StringBuilder b = new StringBuilder();
        for (View v : windows()) b.append(text(v));
        return b.toString();
    }

    /** Turns the main looper until the service's windows show s (work from other threads posts there). */
    private void await(String s) throws Exception {
        // Up to 500 rounds of idle plus 10 ms sleep, so work posted by other threads gets its
        // turn. The assertion then prints what was on screen.
        for (int i = 0; i < 500 && !onScreen().contains(s); i++) { idle(); Thread.sleep(10); }
        assertTrue(onScreen(), onScreen().contains(s));
    }

    /** Runs r on another thread once a Bridge thread waits in SleepService.learn. */
    private static void whenLearning(Runnable r) {
        new Thread(() -> {
            // Scans every thread's stack every 5 ms, up to 3000 times (about 15 s). Once a
            // thread's top frame is a wait method and its stack contains SleepService.learn, it
            // runs r once on this helper thread.
            for (int n = 0; n < 3000; n++) {
                for (StackTraceElement[] st : Thread.getAllStackTraces().values())
                    if (st.length > 1 && st[0].getMethodName().startsWith("wait")
                            && Arrays.toString(st).contains("SleepService.learn")) { r.run(); return; }
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    // ---- 1. remote keys ----

    @Test public void learnedKeyIsMappedAndRunsItsAction() throws Exception {
        // The down arrives while keyLearn is blocked inside learn, so that press becomes the
        // learnt key.
        whenLearning(() -> svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
        JSONObject r = Acts.act(act, "keyLearn", "");
        assertEquals(KeyEvent.KEYCODE_PROG_RED, r.getInt("code"));
        assertEquals("الزر الأحمر", r.getString("name"));
        // The up that matches the learnt down is taken as well, so it does not reach the TV.
        assertTrue("the learnt key's up stays with us", svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED)));

        // 183 and 184 are the red and green program keys; red opens the screensaver and green
        // performs home.
        assertTrue(Acts.act(act, "keySet", "{\"code\":183,\"a\":\"saver\"}").getBoolean("ok"));
        Acts.act(act, "keySet", "{\"code\":184,\"a\":\"home\"}");
        // Drains the start queue so started() below sees only what each key press starts.
        while (started() != null) { }
        assertTrue(key(183));
        assertEquals(ScreensaverActivity.class.getName(), started());
        assertTrue(key(184));
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME), shadowOf(svc).getGlobalActionsPerformed());
        // With no mapping for it, the assist key opens the voice screen.
        assertTrue("an unmapped assist key opens the voice", key(KeyEvent.KEYCODE_ASSIST));
        assertEquals(VoiceActivity.class.getName(), started());

        // keyDel drops 183 and keyReset drops the rest, so both keys pass and nothing starts.
        Acts.act(act, "keyDel", "183");
        assertFalse(key(183));
        Acts.act(act, "keyReset", "");
        assertFalse(key(184));
        assertNull(started());
    }

    @Test public void keyLearnEndsOnLeavingTheSettingsOnTimeoutAndWithoutTheService() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Handler ui = new Handler(Looper.getMainLooper());
        // Pausing the settings screen on the main looper while learning ends the learn as
        // "cancel".
        whenLearning(() -> ui.post(main::pause));
        assertEquals("cancel", Acts.act(act, "keyLearn", "").getString("error"));
        // Moving the clock 16 s ahead during learning ends it as "timeout".
        whenLearning(() -> ShadowSystemClock.advanceBy(Duration.ofSeconds(16)));
        assertEquals("timeout", Acts.act(act, "keyLearn", "").getString("error"));
        // Voice off: the assist key goes back to the TV.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("cfg", "{\"voice\":{\"on\":false}}").commit();
        // The keys are reloaded so the stored voice-off config takes effect.
        SleepService.reloadKeys();
        assertFalse(key(KeyEvent.KEYCODE_ASSIST));
        sc.destroy();
        // With the service gone, keyLearn fails at once as "service".
        assertEquals("service", Acts.act(act, "keyLearn", "").getString("error"));
    }

    // ---- 2. sleep ----

    @Test public void sleepTimerTurnsTheScreenOffWhenItRunsOut() throws Exception {
        SleepService.sleepIn(3 * 60_000L);
        // 3 × 60 000 ms reads back as 3 minutes.
        assertEquals(3, SleepService.sleepLeftMin());
        assertTrue(Acts.act(act, "sleepCancel", "").getBoolean("ok"));
        assertEquals(0, SleepService.sleepLeftMin());
        // Five minutes of fake time after the cancel must bring no global action.
        idleFor(5 * 60_000L);
        assertTrue(shadowOf(svc).getGlobalActionsPerformed().isEmpty());

        SleepService.sleepIn(2 * 60_000L);
        // After 1 of the 2 minutes nothing has happened; 2 more minutes pass the deadline and lock
        // the screen once.
        idleFor(60_000L);
        assertTrue("not before its time", shadowOf(svc).getGlobalActionsPerformed().isEmpty());
        idleFor(2 * 60_000L);
        assertEquals(Arrays.asList(GLOBAL_ACTION_LOCK_SCREEN), shadowOf(svc).getGlobalActionsPerformed());
        assertEquals(0, SleepService.sleepLeftMin());

        // 185 is the yellow program key, mapped to sleep; pressing it adds a second global action.
        Keys.put(app, 185, new JSONObject().put("a", "sleep"));
        SleepService.reloadKeys();
        key(185);
        assertEquals(2, shadowOf(svc).getGlobalActionsPerformed().size());
    }

    // ---- 3. banners and the lock ----

    @Test public void bannersShowAsServiceWindowsAndAKeyDismissesThem() throws Exception {
        Overlay.call(app, "أبو فهد", "جوال سارة");
        // The banner is added through the main looper, so await polls for it.
        await("أبو فهد");
        // While a banner shows, a key's down dismisses it and its up is swallowed too.
        assertTrue(svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue("its up is swallowed", svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(windows() + onScreen(), windows().isEmpty());
        assertFalse("the next key passes", key(KeyEvent.KEYCODE_DPAD_DOWN));
        Overlay.reminder(app, "موعد الدواء", "تذكير");
        await("موعد الدواء");
        Overlay.talk(app, "سارة");
        await("سارة");
        // The talk banner replaces the reminder, not stacks on it.
        assertFalse("one banner at a time", onScreen().contains("موعد الدواء"));
        Overlay.talkEnd();
        idle();
        // Ending the talk removes its banner once the looper runs.
        assertTrue(windows().isEmpty());
    }

    @Test public void lockTakesEveryKeyButVolumeAndOpensOnlyToTheRightPin() throws Exception {
        // A null result means the lock took.
        assertNull(Lock.lock(app, "1234", 0));
        await("الشاشة مقفلة");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Locking also sends a media pause, the first media key recorded.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, shadowOf(am).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        // Volume keys are not consumed while locked; home is.
        assertFalse("volume passes", svc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(key(KeyEvent.KEYCODE_HOME));
        // Five wrong entries of 1111 start the wait. During the wait even the right pin, typed
        // next, is refused.
        for (int i = 0; i < 5; i++) for (int d = 0; d < 4; d++) key(KeyEvent.KEYCODE_1);
        assertTrue(onScreen().contains("انتظر دقيقة"));
        int[] right = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4};
        for (int k : right) key(k);
        assertTrue("five misses make it wait", Overlay.locked());
        // 61 s of fake time passes the one-minute wait.
        idleFor(61_000L);
        // On the pad: focus starts on 5; up, left to 1, then 2, 3, and down to 4.
        int U = KeyEvent.KEYCODE_DPAD_UP, L = KeyEvent.KEYCODE_DPAD_LEFT, R = KeyEvent.KEYCODE_DPAD_RIGHT,
                D = KeyEvent.KEYCODE_DPAD_DOWN, OK = KeyEvent.KEYCODE_DPAD_CENTER;
        // OK is pressed on 1, 2, 3 and 4 in turn, entering the right pin through the on-screen
        // pad.
        for (int k : new int[]{U, L, OK, R, OK, R, OK, D, L, L, OK}) key(k);
        idle();
        assertFalse(Overlay.locked());
        assertFalse(Lock.isOn(app));
        assertTrue(windows().isEmpty());
    }

    // ---- 4. the home guard ----

    @Test public void homeGuardBringsUsBackExceptToTheOldHomeChosen() throws Exception {
        String old = "com.other.launcher";
        ComponentName cn = new ComponentName(old, old + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
        // Records the other launcher as the old home the guard knows about.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("oldHome", cn.flattenToString()).commit();
        ComponentName fallback = new ComponentName("com.android.tv.settings", "com.android.tv.settings.FallbackHome");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(fallback);
        f = new IntentFilter(f);
        f.setPriority(-1000);
        // A copy of the HOME filter at priority -1000 registers the system fallback home below the
        // others.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(fallback, f);

        // Until homeWanted is set, the guard starts nothing.
        front(old);
        assertNull("not wanted: left alone", started());
        front("com.some.app");
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("homeWanted", true).commit();
        // With homeWanted set, the old launcher coming to the front brings HomeActivity back.
        front(old);
        assertEquals(HomeActivity.class.getName(), started());
        front(app.getPackageName());
        front("com.some.app");
        // The fallback home coming to the front starts nothing.
        front(fallback.getPackageName());
        assertNull("not a launcher", started());

        // Choosing the old home starts it and exempts it from the guard for a time.
        Terms.toOldHome(act);
        assertEquals(cn.getClassName(), started());
        front(old);
        assertNull("the member chose it", started());
        front(app.getPackageName());
        // 11 minutes later the exemption has lapsed and the guard acts again.
        idleFor(11 * 60_000L);
        front(old);
        assertEquals("only for a while", HomeActivity.class.getName(), started());
    }

    // ---- 5. the phone remote's key channel ----

    /** The licence check in front of /ws: the phone's keys wait for activation. */
    @Test public void keyChannelRefusedWhileTheLicenceIsLocked() throws Exception {
        Members.guest(app);
        Members.set(app, "guest", false, new org.json.JSONArray().put("remote"));
        String head = "GET /ws?k=" + RemoteServer.pin(app) + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n";
        // A raw WebSocket upgrade; the first reply line must carry status 402.
        String r = ask(RemoteServer.PORT, head);
        assertTrue(r, r.startsWith("HTTP/1.1 402"));
    }

    /** A connection once the port listens (servers rebind every few seconds). */
    private static Socket open(int port) throws Exception {
        // Retries refused connects every 100 ms, 121 tries in all, with a 500 ms connect timeout
        // each.
        for (int i = 0; ; i++) {
            Socket s = new Socket();
            try { s.connect(new InetSocketAddress("127.0.0.1", port), 500); return s; }
            catch (java.net.ConnectException e) { s.close(); if (i > 120) throw e; Thread.sleep(100); }
        }
    }

    /** Sends a request; the first line of the reply. */
    private static String ask(int port, String req) throws Exception {
        try (Socket s = open(port)) {
            // A 3 s read timeout turns a silent server into a failure, not a hang.
            s.setSoTimeout(3000);
            OutputStream o = s.getOutputStream();
            o.write(req.getBytes("UTF-8"));
            o.flush();
            InputStream in = s.getInputStream();
            StringBuilder b = new StringBuilder();
            // Each byte is cast to a char, which is right only for ASCII reply lines.
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) b.append((char) c);
            return b.toString();
        }
    }

    // ---- 6. the hand-over and the upkeep ----

    @Test public void serversHandOverBetweenTheServiceAndCoreService() throws Exception {
        int[] ports = {ShareServer.PORT, RemoteServer.PORT, 8094};
        // Destroying SleepService stops its servers and starts CoreService, which is the next
        // started service.
        sc.destroy();
        assertTrue("the service's servers stopped", refused(ShareServer.PORT));
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), again.getComponent().getClassName());
        // Built from that intent, so CoreService gets what the service sent it.
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class, again).create();
        assertTrue(ask(ShareServer.PORT, "RATTIB-HELLO\n").startsWith("RATTIB 2"));
        // All three ports accept under CoreService.
        for (int port : ports) open(port).close();

        sc = Robolectric.buildService(SleepService.class).create();
        // Reconnecting the accessibility service makes CoreService stop itself.
        sc.get().onServiceConnected();
        assertTrue("asked to stop", shadowOf(core.get()).isStoppedBySelf());
        core.destroy();
        assertFalse(CoreService.isRunning());
        // Now the service's own servers, once they rebind the freed ports.
        assertTrue(ask(ShareServer.PORT, "RATTIB-HELLO\n").startsWith("RATTIB 2"));
        assertTrue(ask(RemoteServer.PORT, "GET /nothing HTTP/1.1\r\n\r\n").contains("404"));
        sc.destroy();
        assertTrue(refused(RemoteServer.PORT));
    }

    /** Whether the port stops listening within a few seconds. */
    private static boolean refused(int port) throws Exception {
        // Tries every 100 ms, up to 30 times: a refusal means stopped, while a completed connect
        // keeps trying. Other I/O errors propagate.
        for (int i = 0; i < 30; i++, Thread.sleep(100)) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            } catch (java.net.ConnectException e) { return true; }
        }
        return false;
    }

    @Test public void connectingArmsTheSchedulesAndTidiesUp() throws Exception {
        sc.destroy();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // A pending asked-for update: on connect the service starts HomeActivity.
        app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putLong("askedUpdateAt", System.currentTimeMillis()).commit();
        app.getSharedPreferences("stayawake", Context.MODE_PRIVATE).edit().putString("saved", "600000").commit();
        // attentive_timeout -1 with a saved 600000 is a stay-awake left behind; connecting
        // restores the saved value.
        Settings.Secure.putInt(app.getContentResolver(), "attentive_timeout", -1);
        Kids.save(app, new JSONObject().put("on", true));
        while (started() != null) { }
        sc = Robolectric.buildService(SleepService.class).create();
        sc.get().onServiceConnected();
        assertEquals("the update asked for is in: home again", HomeActivity.class.getName(), started());
        assertEquals("a stale stay-awake is undone", "600000",
                Settings.Secure.getString(app.getContentResolver(), "attentive_timeout"));
        boolean kids = false;
        // Any scheduled alarm whose intent has the kids action is enough.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            kids |= Kids.ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction());
        assertTrue(kids);
    }

    @Test public void hourlyUpkeepRunsFromTheService() throws Exception {
        // The upkeep at connect has announced (nothing new) before the new version comes, so the
        // notice comes from the hourly run and is not timed out inside the long idle.
        idle();
        // Waits up to about 5 s for the connect-time upkeep to record its notice.
        for (int i = 0; i < 500 && app.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("shownFor", 0) == 0; i++) Thread.sleep(10);
        // Version 5 with notes_5 stored makes the hourly run show an update notice.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(5);
        app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putString("notes_5", "{\"title\":\"جديد\"}").commit();
        // One hour of fake time triggers the hourly upkeep.
        idleFor(60 * 60_000L);
        await("تحدّثت الشاشة");
    }

    /** The app's own clock reads are Robolectric's here (Calendar's stay real). */
    @Config(instrumentedPackages = "com.ralvolix.rattib")
    @Test public void upkeepRunsFromTheService() throws Exception {
        long t0 = Instant.parse("2090-01-06T07:05:00Z").toEpochMilli();
        // Fixes the app's wall clock; reminder times below count from t0.
        SystemClock.setCurrentTimeMillis(t0);
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("cfg", "{\"update\":{\"auto\":true}}").commit();
        File upd = Updater.pending(app);
        // Three bytes at the pending-update path are enough for the service to find an update.
        java.nio.file.Files.write(upd.toPath(), new byte[]{1, 2, 3});
        // Bedtime starts in a quarter of an hour: TimeAware warns.
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Bedtime starts 15 minutes from the real local time, mod 1440. For example, 23:50 gives
        // 1430 + 15 = 1445, which becomes 5, or 00:05. Bedtime ends an hour later.
        int bed = (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE) + 15) % 1440;
        Kids.save(app, new JSONObject().put("on", true).put("bedFrom", bed).put("bedTo", (bed + 60) % 1440)
                .put("apps", new org.json.JSONArray().put("com.kid.game")));
        // A key press marks the TV as in use, which holds back the update.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(60_000L);
        await("باقي ربع ساعة على وقت النوم");
        assertTrue("in use: no update", upd.exists());

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen off, the TV counts as idle.
        shadowOf(pm).setIsInteractive(false);
        assertNull(Notes.change(app, new JSONObject().put("op", "add").put("text", "موعد الدواء")
                .put("at", t0 + 2 * 60_000L)));
        // Three minutes pass both the reminder's time and the idle check; the update file is taken
        // and removed.
        idleFor(3 * 60_000L);
        assertFalse("idle: the (bad) update was taken and dropped", upd.exists());
        // The reminder is not shown while the screen is off.
        assertFalse(onScreen().contains("موعد الدواء"));
        shadowOf(pm).setIsInteractive(true);
        // The screen-on broadcast is what brings the held reminder up.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await("موعد الدواء");

        // Mode always blocks the listed app at any hour.
        Kids.save(app, new JSONObject("{\"on\":true,\"mode\":\"always\",\"apps\":[\"com.kid.game\"]}"));
        while (started() != null) { }
        front("com.kid.game");
        // Opening the blocked app sends the TV home and shows the blocked banner.
        assertEquals(HomeActivity.class.getName(), started());
        await("البرنامج مقفول");
    }

    // ---- 7. voice commands ----

    @Test public void voiceCommandsAskForActivationWhileLocked() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is set first so the check further down can show it did not change.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        while (started() != null) { }
        Activity v = Robolectric.buildActivity(VoiceActivity.class,
                new Intent(app, VoiceActivity.class).putExtra("heard", "طفّ الشاشة بعد ساعة")).setup().get();
        // Joins the voice-cmd thread so the command has finished before anything is checked.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("voice-cmd")) t.join();
        assertTrue(v.isFinishing());
        Intent i = shadowOf(app).getNextStartedActivity();
        // While locked, the voice screen finishes and opens the main screen at its activate
        // section.
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("activate", i.getStringExtra("section"));
        List<String> said = new ArrayList<>();
        // Commands.run reports through the callback; one message asking for the activation number
        // is expected.
        Commands.run(app, Arrays.asList("ارفع الصوت"), (t, ok) -> said.add(t));
        assertEquals(Arrays.asList("«رتّب شاشتك» يحتاج رقم التفعيل"), said);
        idle();
        // Neither command took effect: no sleep timer, volume still 5, and nothing else started.
        assertEquals(0, SleepService.sleepLeftMin());
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(started());
    }
}
