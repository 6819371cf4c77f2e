package com.ralvolix.rattib;

import android.app.Activity;

/** الواجهة الرئيسية للشاشة. */
public class HomeActivity extends Activity {
}
