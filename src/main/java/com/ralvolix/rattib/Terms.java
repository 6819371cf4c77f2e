package com.ralvolix.rattib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The welcome flow's rulings: the agreement (version-stamped, so a real change
 * re-asks) and the HOME decision. A decline is remembered, so it survives the
 * app being killed mid-setup.
 */
final class Terms {

    /** Bump whenever the agreement's substance changes, and members re-affirm. */
    static final int V = 2;

    private Terms() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    static boolean accepted(Context ctx) {
        // A stored version below V counts as not accepted, so the agreement is asked again.
        return prefs(ctx).getInt("termsV", 0) >= V;
    }

    /** Any affirmation on record, however old (0 = never asked). A decline
     *  recorded through {@link #decline} is not an affirmation. */
    static boolean any(Context ctx) {
        // Any version of 1 or more counts unless the decline flag is set. accept() clears that
        // flag.
        return prefs(ctx).getInt("termsV", 0) >= 1
                && !prefs(ctx).getBoolean("termsDeclined", false);
    }

    static int version(Context ctx) { return prefs(ctx).getInt("termsV", 0); }
    static long at(Context ctx) { return prefs(ctx).getLong("termsAt", 0); }

    static void accept(Context ctx) {
        prefs(ctx).edit().putInt("termsV", V)
                .putLong("termsAt", System.currentTimeMillis())
                .remove("termsDeclined").commit();
    }

    /** On record until re-accepted — survives being killed mid-setup. */
    static boolean declined(Context ctx) {
        // Accepting the current V overrides a leftover decline flag.
        return !accepted(ctx) && prefs(ctx).getBoolean("termsDeclined", false);
    }

    static void decline(Context ctx) {
        // Declining also clears homeWanted.
        prefs(ctx).edit().putBoolean("termsDeclined", true)
                .putBoolean("homeWanted", false).commit();
    }

    /**
     * Leave HOME for the member's previous launcher, by stored component, then
     * Android's own Home Settings as the fallback. If even that is absent, open
     * normal Settings rather than re-assert HOME.
     */
    static void toOldHome(Context ctx) {
        // Stored as "package/class". slash > 0 requires a non-empty package; a missing or
        // malformed value goes straight to Home Settings.
        String cn = prefs(ctx).getString("oldHome", "");
        int slash = cn.indexOf('/');
        if (slash > 0) {
            try {
                SleepService.allowHome(cn.substring(0, slash));
                ctx.startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setComponent(new ComponentName(cn.substring(0, slash), cn.substring(slash + 1)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Reached only when the launch did not throw.
                return;
            } catch (Exception ignored) {}   // stored component gone: fall through
        }
        try {
            ctx.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                // Reached only when Home Settings cannot be opened.
                ctx.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}   // nothing opens: the member stays where they are
        }
    }
}
