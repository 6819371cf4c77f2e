package com.ralvolix.rattib;

import android.content.Context;

import org.json.JSONObject;

/** فحص الشاشة: هل يوصل المستخدم لخيارات المطوّر، وأي صفحات إعدادات فيها. */
final class DevProbe {

    static volatile boolean busy;

    private DevProbe() {}

    static JSONObject run(Context c) { throw new UnsupportedOperationException("todo:cloud"); }

    static void markSent(Context c) { throw new UnsupportedOperationException("todo:cloud"); }

    static void sendIfDue(Context c) { throw new UnsupportedOperationException("todo:cloud"); }
}
