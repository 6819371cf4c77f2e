package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/** Keeps the TV awake by setting the secure attentive_timeout to -1, which
 *  needs WRITE_SECURE_SETTINGS. The prior value is saved to prefs with
 *  commit() before anything changes and restored on release.
 *  No permission: no-op. */
final class StayAwake {

    private static final String KEY = "attentive_timeout";
    private StayAwake() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("stayawake", Context.MODE_PRIVATE);
    }

    /** Idempotent: a second hold never overwrites the saved value. */
    static synchronized void hold(Context ctx) {
        if (!Priv.canWriteSecure(ctx)) return;
        try {
            SharedPreferences p = prefs(ctx);
            // The value is saved only when absent, so a repeated hold keeps the original, not -1.
            if (!p.contains("saved")) {
                String cur = Settings.Secure.getString(ctx.getContentResolver(), KEY);
                // An unset setting is recorded as "". commit() puts it on disk before the setting
                // is overwritten.
                p.edit().putString("saved", cur == null ? "" : cur).commit();
            }
            Settings.Secure.putInt(ctx.getContentResolver(), KEY, -1);
        } catch (Exception ignored) {}
    }

    /** Restores the saved value (an empty one clears the setting) and forgets it.
     *  Nothing recorded, or no permission: no write. */
    static synchronized void release(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.contains("saved") || !Priv.canWriteSecure(ctx)) return;
        try {
            String saved = p.getString("saved", "");
            // Both "" and "null" restore by clearing the setting.
            if (saved.isEmpty() || "null".equals(saved))
                Settings.Secure.putString(ctx.getContentResolver(), KEY, null);
            else
                Settings.Secure.putString(ctx.getContentResolver(), KEY, saved);
            // The record is forgotten only after the restore write returns. If the write throws,
            // the record is kept for the next release.
            p.edit().remove("saved").commit();
        } catch (Exception ignored) {}
    }

    /** Releases a leftover hold when neither Majlis nor Art is running. */
    static void restoreIfStale(Context ctx) {
        if (!Majlis.running() && !Art.running()) release(ctx);
    }
}
