package com.ralvolix.rattib;

import android.app.Activity;

/** ملفات مجلد التنزيلات: يُفتح الـ apk بالمركّب وغيره ببرنامجه. */
public class FilesActivity extends Activity {

    static void open(Activity a) { throw new UnsupportedOperationException("todo:modes"); }
}
