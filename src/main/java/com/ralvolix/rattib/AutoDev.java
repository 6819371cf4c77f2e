package com.ralvolix.rattib;

/** يشغّل خيارات المطوّر والتصحيح بنفسه: مباشرة بالصلاحية، أو بقيادة الإعدادات عبر خدمة الوصول. */
final class AutoDev {

    interface Done { void done(String r); }

    private AutoDev() {}

    static void run(SleepService svc, Done cb) { throw new UnsupportedOperationException("todo:shell"); }
}
