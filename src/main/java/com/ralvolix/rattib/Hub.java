package com.ralvolix.rattib;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/** واجهة الجوال (/api/): الأعضاء والقفل والملاحظات والاتصال والسحب والمجلس والتحديث. */
final class Hub {

    private Hub() {}

    /** http(s) origin with a private IPv4 host. */
    static boolean lanOrigin(String origin) { throw new UnsupportedOperationException("todo:phone"); }

    static void handle(Context c, String ip, String method, String path, String head, InputStream in, OutputStream out) throws Exception {
        throw new UnsupportedOperationException("todo:phone");
    }
}
