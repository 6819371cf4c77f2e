/*
 * Runs a foreground service that hosts three servers and repeats a set of background checks every
 * hour, unless SleepService is already running. ensure starts the service, and onCreate makes it
 * foreground before it checks for SleepService. onCreate then records the static instance, starts
 * RemoteServer, ShareServer and WebShare, and posts the tick. The tick reposts itself on the main
 * looper every hour, and upkeep hands the checks to a new thread. onDestroy cancels pending ticks,
 * stops whichever servers exist and clears the instance only if it is this one.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class CoreService extends Service {

    private RemoteServer server;
    private ShareServer share;
    private WebShare web;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 60 × 60 × 1000 = 3,600,000 ms between ticks.
     */
    private static final long HOUR = 60L * 60 * 1000;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The hourly checks run off the main thread; the next tick is scheduled here.
            upkeep(getApplicationContext());
            handler.postDelayed(this, HOUR);
        }
    };

    /** The hourly checks on a new thread; SleepService runs the same, CoreService standing in for it. */
    static void upkeep(Context c) {
            // Each call makes a new thread named core-update, which runs the calls below one after
            // another in the listed order.
            new Thread(() -> {
                Updater.announceUpdated(c);
                Updater.announce(c);
                Updater.checkNet(c);
                Updater.checkHouse(c);
                Cloud.check(c, false);
                Voices.refresh(c, false);
                Voices.ensureChosen(c);
                Diag.autoSend(c);
                Priv.dnsGuard(c);
                DevProbe.sendIfDue(c);
                Priv.ensureService(c);
                Cloud.homeRefresh(c);
                Debloat.fixNeverAuto(c);
            }, "core-update").start();
    }

    /**
     * Volatile so static callers on other threads see it being set in onCreate or cleared in
     * onDestroy.
     */
    private static volatile CoreService inst;

    static void ensure(Context c) {
        // Does nothing while SleepService runs or an instance already exists.
        if (SleepService.isRunning() || inst != null) return;
        try {
            Intent i = new Intent(c, CoreService.class);
            // On API 26+, a non-Activity context must use startForegroundService. The service then
            // has to call startForeground, which onCreate does first.
            if (Build.VERSION.SDK_INT >= 26 && !(c instanceof Activity)) {
                c.startForegroundService(i);
            } else {
                c.startService(i);
            }
        } catch (Exception e) { Log.w("rattib", "core: " + e); }
    }

    static void stopNow() {
        CoreService c = inst;
        if (c == null) return;
        c.stopSelf();
    }

    static boolean isRunning() { return inst != null; }

    @Override public void onCreate() {
        super.onCreate();
        Cloud.svcStarted();
        // Goes foreground even when about to stop, because a service started with
        // startForegroundService must call startForeground.
        foreground();
        // If the sleep watchdog is already alive, don't start a second one.
        if (SleepService.isRunning()) { stopSelf(); return; }
        inst = this;
        server = new RemoteServer(this, null);
        server.start();
        share = new ShareServer(this);
        share.start();
        web = new WebShare(this);
        web.start();
        // post runs the first tick at once, and later ticks come hourly.
        handler.post(tick);
    }

    /** Promote this service to foreground with an ongoing
     *  "صفحة الجوال والتحديث شغّالة" notification. */
    private void foreground() {
        try {
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mgr.createNotificationChannel(new NotificationChannel(
                        "core", "رتّب شاشتك", NotificationManager.IMPORTANCE_MIN));
                b = new Notification.Builder(this, "core");
            } else {
                b = new Notification.Builder(this);
            }
            startForeground(41, b.setContentTitle("رتّب شاشتك")
                    .setContentText("صفحة الجوال والتحديث شغّالة")
                    .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                    .setOngoing(true).build());
        } catch (Exception e) { Log.w("rattib", "core fg: " + e); }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override public int onStartCommand(Intent i, int f, int s) { return START_STICKY; }

    @Override public void onDestroy() {
        // Drops the pending tick so no upkeep is scheduled after destruction.
        handler.removeCallbacksAndMessages(null);
        if (server != null) server.stop();
        if (share != null) share.stop();
        if (web != null) web.stop();
        // A copy that stopped itself in onCreate never set inst, so it must not clear the live
        // one.
        if (inst == this) inst = null;
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent i) { return null; }
}
