package com.ralvolix.rattib;

import android.app.Activity;

/** يسلّم طلب السورة لبرنامج المصحف في الحزمة. */
public class QuranActivity extends Activity {
}
