/*
 * Runs the app with cfg lang "en" and checks where English shows. MainActivity's page confirm
 * dialog and HomeActivity's tiles and next-prayer line come out in English, while the verse stays
 * Arabic. The hub run by CoreService serves the i18n script and the en dictionary, but not ur.
 * english() writes its prefs before any activity or service is built. shown() polls the main
 * looper until a home view becomes visible.
 */
package com.ralvolix.rattib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** English as the interface language (cfg lang "en", the settings page's language button). */
@RunWith(RobolectricTestRunner.class)
public class LangTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Accepts the terms, marks setup as done and sets the interface language. commit() writes
     * synchronously, so the values are on disk before the next line builds an activity.
     */
    private void english() {
        Terms.accept(app);
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).commit();
        // The whole cfg is replaced by this one key, so any other cfg value is gone.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("cfg", "{\"lang\":\"en\"}").commit();
    }

    @Test public void settingsAndHomeScreenSpeakEnglishButVersesStayArabic() throws Exception {
        cloud.Hosts.start();
        english();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A Bridge built on the activity, with null as its second argument, reports "en" here,
        // which confirms the cfg write took.
        assertEquals("en", new Bridge(main, null).lang());
        // The page's «are you sure?» reaches MainActivity's own dialog.
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The page's Arabic prompt is passed with a null JsResult, and the dialog is expected to
        // show the English text. Nothing answers the dialog in this test.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "نمسح صور الضيوف كلها؟", null);
        // getLatestAlertDialog returns the last dialog shown, so no other dialog may open between
        // the confirm and this line.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear all the guest photos?", shadowOf(d).getMessage().toString());
        assertEquals("Yes, go on", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        assertEquals("Settings", text(home, "settings").getText().toString());
        assertEquals("Prayer times", ((TextView) ((ViewGroup) home.getWindow().getDecorView()
                .findViewWithTag("prayers")).getChildAt(0)).getText().toString());
        TextView verse = shown(home, "verse"), next = shown(home, "next");
        // The name is capitalised and the time is two-digit hours and minutes, e.g. "Next prayer:
        // Fajr 04:51".
        assertTrue(next.getText().toString().matches("Next prayer: [A-Z][a-z]+ \\d\\d:\\d\\d"));
        // Under the clock at the column's start (its right, the page being right to left), as in Arabic.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup col = (ViewGroup) next.getParent();
        // The right end of the first text line, in column coordinates, must sit on the column's
        // inner right edge, within 2 px. For example, a width of 400 with right paddings of 20 and
        // 0 gives 380. A left of 100 plus a line right of 280 also gives 380.
        assertEquals(col.getWidth() - col.getPaddingRight() - next.getPaddingRight(),
                next.getLeft() + next.getPaddingLeft() + next.getLayout().getLineRight(0), 2f);
        // (?s) lets . cross the newline. The verse is at least 20 non-Latin characters inside the
        // ornamental brackets. A second line then starts with the Arabic surah label.
        assertTrue(verse.getText().toString().matches("(?s)﴿[^A-Za-z]{20,}﴾\nسورة .+"));
    }

    @Test public void thePhoneGetsTheTranslatorAndTheReadyDictionariesOnly() throws Exception {
        english();
        // The service is only created. destroy() in the finally block runs even when an assertion
        // fails.
        ServiceController<CoreService> svc = Robolectric.buildService(CoreService.class).create();
        try {
            HubTest.waitPort(true);
            // http() returns the status code as text at index 0 and the body at index 1.
            assertTrue(HubTest.http("GET", "/", null, null, null)[1].contains("<script src=\"/i18n/i18n.js\">"));
            String[] js = HubTest.http("GET", "/i18n/i18n.js", null, null, null);
            assertEquals("200", js[0]);
            assertTrue(js[1].contains("function phoneLang()"));
            String[] en = HubTest.http("GET", "/i18n/en.js", null, null, null);
            assertEquals("200", en[0]);
            assertTrue(en[1].startsWith("window.I18N = {") && en[1].contains("\"رمز الريموت\": \"Remote code\""));
            // A language with no dictionary file gets a 404.
            assertEquals("404", HubTest.http("GET", "/i18n/ur.js", null, null, null)[0]);
        } finally { svc.destroy(); }
    }

    /**
     * Returns null when no view carries the tag. It throws ClassCastException when the tagged view
     * is not a TextView.
     */
    private static TextView text(HomeActivity a, String tag) {
        return (TextView) a.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Idles until the view under tag (a tile's first line, or the view itself) is shown. */
    private static TextView shown(HomeActivity a, String tag) throws Exception {
        android.view.View v = a.getWindow().getDecorView().findViewWithTag(tag);
        // For a group, the child at index 1 is taken.
        if (v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(1);
        // The loop runs at most 3000 rounds of idle plus a 10 ms sleep, about 30 s. It returns the
        // view even if the view is still hidden, leaving the caller's assertions to fail.
        for (int i = 0; i < 3000 && !v.isShown(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        return (TextView) v;
    }
}
