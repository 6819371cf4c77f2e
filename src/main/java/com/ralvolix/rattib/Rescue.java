package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;

/** حارس الانهيارات المتكررة: لو انهار البرنامج مرة ورا مرة نرجّع الواجهة للشاشة عشان ما تعلق. */
final class Rescue {

    /** Three crashes within two minutes make a loop. */
    static final int LOOP = 3;
    static final long WINDOW_MS = 120_000;

    private Rescue() {}

    /** Runs inside the crash handler: commit, since the process dies right after. */
    static void crashed(Context c) {
        SharedPreferences p = c.getSharedPreferences("rescue", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        boolean fresh = now - p.getLong("since", 0) > WINDOW_MS;
        int n = fresh ? 1 : p.getInt("n", 0) + 1;
        p.edit().putInt("n", n).putLong("since", fresh ? now : p.getLong("since", now)).commit();
        if (n >= LOOP)
            c.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("homeWanted", false).commit();
    }
}
