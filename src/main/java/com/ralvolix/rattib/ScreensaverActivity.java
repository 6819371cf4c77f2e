package com.ralvolix.rattib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** شاشة التوقف: تنسكر عند أي ضغطة أو لمس. */
public class ScreensaverActivity extends Activity {
    // المرجع الحالي عشان تنسكر من مكان ثاني.
    private static ScreensaverActivity current;

    /** سكّر شاشة التوقف اللي فاتحة. */
    static void dismiss() {
        // Only the instance still registered is finished. onDestroy clears it.
        if (current != null) current.finish();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // شاشة كاملة، والشاشة تبقى صاحية.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(Art.forSaver(this) ? new ArtView(this) : new Saver(this));
        Adhan.scheduleAsync(this);
        current = this;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Keys are reported as user input first. Returning true consumes every key, while only
        // ACTION_DOWN finishes.
        SleepService.userInput();
        if (e.getAction() == KeyEvent.ACTION_DOWN) finish();
        return true;
    }
    @Override public boolean dispatchTouchEvent(MotionEvent e) { finish(); return true; }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) { finish(); return true; }
    /**
     * Finishing when hidden means this screen never comes back from the background.
     */
    @Override protected void onStop() { super.onStop(); finish(); } // لما تختفي، تنسكر

    @Override protected void onResume() {
        super.onResume();
        // إذا الجهاز مقفول لحد التفعيل، سكّر.
        if (Cloud.locked(this)) finish();
    }

    @Override protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }
}
