package com.ralvolix.rattib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/** الأعمال اللي تحتاج صلاحية: عبر إذن WRITE_SECURE_SETTINGS، أو عبر التصحيح (ADB) في الشاشة نفسها. */
final class Priv {

    interface Job { void run(AdbClient cl) throws Exception; }

    private Priv() {}

    static boolean adbOn(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    static boolean canWriteSecure(Context c) {
        return c.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    /** True when adbd answers on its port. */
    static boolean portOpen() { throw new UnsupportedOperationException("todo:shell"); }

    /** One shell session at a time; the body's exception reaches the caller unchanged. */
    static void withShell(Context c, AdbClient.Log status, long limitMs, Job body) throws Exception {
        throw new UnsupportedOperationException("todo:shell");
    }

    /** False only when the shell was busy and the body did not run. */
    static boolean tryWithShell(Context c, long waitMs, long syncMs, Job body) throws Exception {
        throw new UnsupportedOperationException("todo:shell");
    }

    static void grantAll(Context c, AdbClient cl) throws Exception { throw new UnsupportedOperationException("todo:shell"); }

    static boolean dotReachable(boolean family) { throw new UnsupportedOperationException("todo:shell"); }

    static boolean dnsCheckAfterSet(Context c, String host) { throw new UnsupportedOperationException("todo:shell"); }

    static void dnsGuard(Context c) { throw new UnsupportedOperationException("todo:shell"); }

    static void userChoseAdb(Context c) { throw new UnsupportedOperationException("todo:shell"); }

    static void undoOurs(Context c) { throw new UnsupportedOperationException("todo:shell"); }

    /**
     * Switches our accessibility service on when we may write secure settings, unless the member
     * chose to go without it. Cheap: one settings read, a write only when it is missing.
     */
    static void ensureService(Context c) {
        if (!canWriteSecure(c) || c.getSharedPreferences("app", 0).getBoolean("noAccess", false)) return;
        try {
            String me = c.getPackageName() + "/.SleepService";
            String on = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            on = on == null ? "" : on;
            for (String s : on.split(":"))
                if (s.equals(me) || s.equals(c.getPackageName() + "/" + SleepService.class.getName())) return;
            Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    on.isEmpty() ? me : on + ":" + me);
            Settings.Secure.putInt(c.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } catch (SecurityException e) { Diag.note(c, "الخدمة", e); }
    }
}
