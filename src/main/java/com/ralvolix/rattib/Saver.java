package com.ralvolix.rattib;

import android.content.Context;
import android.widget.FrameLayout;

/** شاشة التوقف: الخلفية والساعة والطقس والصلاة القادمة والمباريات. */
final class Saver extends FrameLayout {

    Saver(Context c) {
        super(c);
        throw new UnsupportedOperationException("todo:home");
    }
}
