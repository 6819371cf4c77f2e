package com.ralvolix.rattib;

import android.content.Context;

/** مستقبل البث من الأجهزة (AirPlay): نعرف هل للشركة واحد، ونركّب حقنا أو نشيله. */
final class Mirror {

    private Mirror() {}

    static boolean builtIn(Context c) { throw new UnsupportedOperationException("todo:shell"); }

    static boolean ours(Context c) { throw new UnsupportedOperationException("todo:shell"); }

    static boolean busy() { throw new UnsupportedOperationException("todo:shell"); }

    static boolean roomy(Context c) { throw new UnsupportedOperationException("todo:shell"); }

    /** null when installed, else the error text. */
    static String install(Context c) { throw new UnsupportedOperationException("todo:shell"); }

    /** null when removed, else the error text. */
    static String remove(Context c) { throw new UnsupportedOperationException("todo:shell"); }
}
