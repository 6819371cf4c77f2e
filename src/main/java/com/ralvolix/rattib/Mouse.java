package com.ralvolix.rattib;

/** أزرار الجوال على الشاشة: الأسهم والرجوع والصوت، ومؤشر يتحرك وينقر. */
final class Mouse {

    private final SleepService svc;

    Mouse(SleepService svc) { this.svc = svc; }

    void command(String cmd, boolean admin) { throw new UnsupportedOperationException("todo:service"); }

    /** True while the phone remote drove the TV within the last few seconds. */
    static boolean fromPhone() { throw new UnsupportedOperationException("todo:service"); }
}
