package com.ralvolix.rattib;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Drives Bridge.act as the settings page does, and returns the reply that App.done receives. */
final class Acts {

    private Acts() {}

    static JSONObject act(Activity a, String cmd, String arg) throws Exception {
        WebView w = new WebView(a);
        ShadowWebView sw = shadowOf(w);
        new Bridge(a, w).act(cmd, arg, "1");
        long end = System.nanoTime() + 90_000_000_000L;
        while (sw.getLastEvaluatedJavascript() == null) {
            if (System.nanoTime() > end) throw new AssertionError("no reply to " + cmd);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String js = sw.getLastEvaluatedJavascript();   // App.done("1",{...})
        return new JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(')')));
    }
}
