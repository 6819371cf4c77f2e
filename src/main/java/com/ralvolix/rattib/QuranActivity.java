package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** يسلّم طلب السورة لبرنامج المصحف في الحزمة. */
public class QuranActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        PackageManager pm = getPackageManager();
        Intent go = null;
        if (Extras.installed(this, Extras.MUSHAF) >= 0) {
            go = pm.getLeanbackLaunchIntentForPackage(Extras.MUSHAF);
            if (go == null) go = pm.getLaunchIntentForPackage(Extras.MUSHAF);
        }
        if (go == null) Extras.open(this, "mushaf");   // not there: fetch and install it
        else {
            int surah = in.getIntExtra("surah", 0);
            // Only a real surah is passed on; without one the Mushaf opens where it was.
            if (surah >= 1 && surah <= 114)
                go.putExtra("surah", surah).putExtra("ayah", Math.max(1, in.getIntExtra("ayah", 1)))
                        .putExtra("play", in.getBooleanExtra("play", false));
            String lang = I18n.lang(this);
            startActivity(go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("rattib.lang", lang.isEmpty() ? "ar" : lang));
        }
        finish();
    }
}
