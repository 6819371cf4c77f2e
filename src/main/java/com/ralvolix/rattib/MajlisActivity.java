package com.ralvolix.rattib;

import android.app.Activity;

/** شاشة المجلس: بطاقة العبارة فوق صور الخلفية وصور الضيوف. */
public class MajlisActivity extends Activity {

    static volatile MajlisActivity current;

    void guestsChanged() { throw new UnsupportedOperationException("todo:modes"); }

    void guestArrived(Walls.Wall w) { throw new UnsupportedOperationException("todo:modes"); }

    void exit() { throw new UnsupportedOperationException("todo:modes"); }
}
