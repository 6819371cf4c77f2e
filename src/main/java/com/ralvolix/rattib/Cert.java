package com.ralvolix.rattib;

import android.content.Context;

import javax.net.ssl.SSLContext;

/** شهادة موقّعة ذاتياً لعنوان الشاشة في الشبكة، تُصنع مرة وتُحفظ. */
final class Cert {

    private Cert() {}

    static SSLContext context(Context c) throws Exception { throw new UnsupportedOperationException("todo:share"); }
}
