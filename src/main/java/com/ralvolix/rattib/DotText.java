package com.ralvolix.rattib;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView that always adds extra bottom padding (30% of the given size)
 * so marks below the text aren't clipped. Padding set by the caller is kept
 * and the extra is added on top of its bottom value.
 */
final class DotText extends TextView {
    private final int extra;

    DotText(Context c, float textSizeSp) {
        super(c);
        // The size is added as pixels, e.g. 20 gives 6.
        extra = Math.round(textSizeSp * 0.3f);
        setIncludeFontPadding(false);
        // Calls super directly, because the overrides would add extra on top of the value passed.
        super.setPadding(0, 0, 0, extra);
    }

    @Override public void setPadding(int l, int t, int r, int b) {
        super.setPadding(l, t, r, b + extra);
    }
    @Override public void setPaddingRelative(int s, int t, int e, int b) {
        super.setPaddingRelative(s, t, e, b + extra);
    }
}
