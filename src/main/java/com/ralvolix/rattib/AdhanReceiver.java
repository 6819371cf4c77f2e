package com.ralvolix.rattib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/** منبّه الأذان: يؤذّن في وقته ويجهّز المنبّه التالي، والمتأخر لا يؤذّن لكنه يجهّز التالي. */
public class AdhanReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent i) {
        Context app = ctx.getApplicationContext();
        String action = i.getAction();
        PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                long now = System.currentTimeMillis();
                if (!Adhan.ACTION_ADHAN.equals(action)) { Adhan.scheduleBlocking(app, now); return; }
                long due = i.getLongExtra(Adhan.EXTRA_DUE, 0);
                String prayer = Adhan.prayerAt(app, due);
                if (Math.abs(now - due) <= Adhan.LATE_MS && !prayer.isEmpty()
                        && Adhan.enabled(app) && Adhan.prayerOn(app, prayer)) {
                    PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock screen = null;
                    if (!pm.isInteractive() && Adhan.wakeWhenOff(app)) {
                        // A screen lock with ACQUIRE_CAUSES_WAKEUP is the one way a receiver turns the TV on.
                        screen = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "rattib:adhan-wake");
                        screen.setReferenceCounted(false);
                        screen.acquire(10 * 60_000L);
                        Adhan.woke(app, pm.isInteractive());
                    }
                    PowerManager.WakeLock held = screen;
                    Adhan.play(app, "Fajr".equals(prayer), () -> { if (held != null && held.isHeld()) held.release(); });
                }
                Adhan.releaseWait();
                // Past this due time, so the same prayer is never armed twice.
                Adhan.scheduleBlocking(app, due + Adhan.LATE_MS);
            } finally { pr.finish(); }
        }, "adhan").start();
    }
}
