package com.ralvolix.rattib;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Drives Bridge.act as the settings page does, and returns the reply that App.done receives. */
final class Acts {

    private Acts() {}

    static JSONObject act(Activity a, String cmd, String arg) throws Exception {
        WebView w = new WebView(a);
        ShadowWebView sw = shadowOf(w);
        new Bridge(a, w).act(cmd, arg, "1");
        until("a reply to " + cmd, 90_000, () -> sw.getLastEvaluatedJavascript() != null);
        String js = sw.getLastEvaluatedJavascript();   // App.done("1",{...})
        return new JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(')')));
    }

    /** Turns the main looper, where other threads post their work, until ok holds; fails after ms. */
    static void until(String what, long ms, Callable<Boolean> ok) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!ok.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
