package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private Activity act;

    @Before public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        Net.up(act);
        Terms.accept(act);
    }

    /** Job 1: the feed offers a newer build signed with our key: ready, then latest once installed. */
    @Test public void updates() throws Exception {
        assertEquals("ready", Acts.act(act, "checkUpdate", "").getString("up"));
        assertEquals(2, Updater.pendingCode(act));
        Net.version(act, 2);
        assertEquals("latest", Acts.act(act, "checkUpdate", "").getString("up"));
    }
}
