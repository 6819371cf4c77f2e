package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.util.Locale;

/** قفل الشاشة برمز من ٤ أرقام: يُحفظ الرمز مجزّأً، ويفك القفل تلقائياً بعد انتهاء مدته. */
final class Lock {

    static final long MAX_MS = 12 * 3_600_000L; // أقصى مدة: نصف يوم ثم ينفك تلقائياً
    private static long waitUntil;       // انتظار بعد كثرة المحاولات الخاطئة
    private static int fails;            // عدد المحاولات الخاطئة المتتالية

    private Lock() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lock", Context.MODE_PRIVATE);
    }

    static boolean isOn(Context c) {
        SharedPreferences p = prefs(c);
        // With no stored "until" the lock has no expiry.
        return p.getBoolean("on", false) && System.currentTimeMillis() < p.getLong("until", Long.MAX_VALUE);
    }

    static long until(Context c) { return prefs(c).getLong("until", 0); }

    /** تحقق من الرمز بلا حد المحاولات؛ الرمز المحفوظ صريحاً (٤ أرقام) يُقارن كما هو. */
    static boolean matches(Context c, String pin) {
        if (pin == null) return false;
        String s = prefs(c).getString("code", null);
        if (s == null) return false;
        String n = digits(pin);
        // A stored plain four-digit code is compared as is. Anything else is compared as a hash.
        return (s.matches("[0-9]{4}") ? n : hash(n)).equals(s);
    }

    /** بصمة SHA-256 للرمز بصيغة ست عشرية. */
    private static String hash(String digits) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(("rattib-lock:" + digits).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return digits; }
    }

    /** أقفل: يُخزّن بصمة الرمز ويُظهر التراكب. */
    static String lock(Context c, String code, long maxMs) {
        String n = digits(code);
        if (!n.matches("[0-9]{4}")) return "رمز القفل ٤ أرقام";
        if (isOn(c)) return "الشاشة مقفلة أصلاً";
        // Example clamps: 0 or less gives 12 h, 1 min gives 5 min, 24 h gives 12 h.
        long ms = maxMs > 0 ? Math.max(5 * 60_000L, Math.min(maxMs, MAX_MS)) : MAX_MS;
        prefs(c).edit().putBoolean("on", true).putString("code", hash(n))
                .putLong("until", System.currentTimeMillis() + ms).apply();
        Overlay.showLock();
        return null;
    }

    /** يفك القفل؛ بلا deferred يُتحقق من الرمز مع حد المحاولات. */
    static String unlock(Context c, String in, boolean deferred) {
        String code = digits(in);
        // An expired lock still runs open(), which clears "on" and hides the overlay whatever the
        // input.
        if (!isOn(c)) { open(c); return null; }
        if (!deferred) synchronized (Lock.class) {
            long now = SystemClock.elapsedRealtime();
            if (now < waitUntil) return "غلط كثير: انتظر دقيقة";
            if (!matches(c, code)) {
                // Every fifth wrong code starts a 60-second wait. The counter lives in memory
                // only.
                if (++fails >= 5) { fails = 0; waitUntil = now + 60_000L; }
                return "رمز القفل غلط";
            }
            fails = 0;
        }
        open(c);
        return null;
    }

    /** يفك القفل إن طابق الرمز. */
    static boolean unlockHere(Context c, String in) {
        // No attempt limit here, unlike unlock().
        if (!matches(c, in)) return false;
        open(c);
        return true;
    }

    static void open(Context c) {
        prefs(c).edit().putBoolean("on", false).apply();
        Overlay.hideLock();
    }

    /** يحوّل الأرقام العربية الهندية والفارسية إلى لاتينية بعد قص المسافات الطرفية. */
    static String digits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : s.trim().toCharArray()) {
            // Example: '٣' becomes '3'. Other characters pass through unchanged.
            if (ch >= '٠' && ch <= '٩') ch = (char) ('0' + (ch - '٠'));
            else if (ch >= '۰' && ch <= '۹') ch = (char) ('0' + (ch - '۰'));
            sb.append(ch);
        }
        return sb.toString();
    }
}
