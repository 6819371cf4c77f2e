/*
 * Checks that a single crash keeps homeWanted set, while three calls to Rescue.crashed in a row
 * clear it. The flag lives in the "app" prefs, which the test reads back after the first and third
 * calls.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RescueTest {

    @Test public void crashLoopGivesHomeBackButOneCrashDoesNot() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences app = c.getSharedPreferences("app", Context.MODE_PRIVATE);
        app.edit().putBoolean("homeWanted", true).commit();
        Rescue.crashed(c);
        assertTrue(app.getBoolean("homeWanted", false));
        Rescue.crashed(c);
        Rescue.crashed(c);
        assertFalse(app.getBoolean("homeWanted", true));
    }
}
