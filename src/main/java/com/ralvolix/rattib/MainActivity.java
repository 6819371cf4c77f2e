/*
 * Hosts the settings screen: a WebView loads the bundled HTML interface and calls into native code
 * through a bridge object, while lifecycle callbacks tell the page to refresh, pause or resume its
 * pairing and pick up look changes. If the WebView cannot be created, a plain text message
 * replaces it (with a terms dialog if the terms are not yet accepted), and `web` stays null, which
 * is why later callbacks check for null. Once setup is done, the screen finishes itself after
 * three minutes in the background, or at once under memory pressure.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * 180,000 ms is three minutes in the background before `close` runs.
     */
    private static final long CLOSE_AFTER_MS = 180_000;

    private WebView web;
    private final Handler h = new Handler(Looper.getMainLooper());
    private boolean stopped;
    private final Runnable close = this::finish;
    /**
     * The `window.App && App.look` guard makes this a no-op if the page script has not loaded yet.
     */
    private final Runnable lookChanged = () -> {
        if (web != null) web.evaluateJavascript("window.App && App.look && App.look()", null);
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        CoreService.ensure(this);
        Diag.install(this);
        Priv.ensureService(this);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        boolean dbg = false;
        // Web contents debugging is turned on only when a `debug.flag` asset exists; a failed open
        // leaves `dbg` false.
        try { getAssets().open("debug.flag").close(); dbg = true; } catch (Exception ignored) {}
        try {
            WebView.setWebContentsDebuggingEnabled(dbg);
            // Building a WebView throws when the system WebView package is disabled or missing, so
            // this is caught as `Throwable` and the fallback screen is shown.
            web = new WebView(this);
        } catch (Throwable t) {
            Diag.note(this, "WebView", t);
            TextView msg = new TextView(this);
            msg.setText(I18n.t(this, "صفحة الإعدادات تحتاج «Android System WebView» وهو طافي أو ناقص في هالشاشة.\n\n"
                    + "افتح المتجر وحدّثه أو شغّله، وارجع افتح «رتّب شاشتك».\nالواجهة والأذان يشتغلون عادي."));
            msg.setTextSize(26);
            msg.setTextColor(0xFFFFFFFF);
            msg.setGravity(Gravity.CENTER);
            msg.setPadding(120, 80, 120, 80);
            msg.setBackgroundColor(0xFF062230);
            setContentView(msg);
            if (!Terms.accepted(this)) {
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(I18n.t(this, "قبل ما نبدأ"))
                    .setMessage(I18n.t(this, "عشان تستخدم «رتّب شاشتك» لازم توافق على شروط الاستخدام وسياسة الخصوصية.")
                            + "\n\n" + I18n.t(this, "ما نطّلع على اللي تشاهده، ولا صورك، ولا صوتك، ولا نبيع بياناتك.")
                            + "\n" + I18n.t(this, "البرنامج يطفي برامج في شاشتك بطلبك، وترجّعها بضغطة."))
                    .setPositiveButton(I18n.t(this, "موافق، ابدأ"), (d, w) -> {
                        Terms.accept(this);
                        Context ac = getApplicationContext();
                        // Uses the application context so the background thread does not hold on
                        // to this activity.
                        new Thread(() -> Cloud.check(ac, true), "terms").start();
                    })
                    .setNegativeButton(I18n.t(this, "ما أوافق"), (d, w) -> {
                        Terms.decline(this);
                        Terms.toOldHome(this);
                        finish();
                    })
                    .setCancelable(false)
                    .show();
            }
            // Returning here leaves `web` null, so key, resume, pause and destroy handling fall
            // back to their null branches.
            return;
        }
        web.setBackgroundColor(0xFF000000);
        web.setWebViewClient(new FontClient(this));
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Every dialog path confirms or cancels `result`, including back-cancel, so the
                // page's blocking `alert` call always gets an answer.
                new android.app.AlertDialog.Builder(MainActivity.this).setMessage(I18n.t(MainActivity.this, message))
                        .setPositiveButton(I18n.t(MainActivity.this, "تمام"), (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.confirm()).show();
                return true;
            }
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                android.app.AlertDialog d = new android.app.AlertDialog.Builder(MainActivity.this).setMessage(I18n.t(MainActivity.this, message))
                        .setPositiveButton(I18n.t(MainActivity.this, "نعم، كمّل"), (dd, w) -> result.confirm())
                        .setNegativeButton(I18n.t(MainActivity.this, "لا"), (dd, w) -> result.cancel())
                        .setOnCancelListener(dd -> result.cancel()).show();
                // Focus starts on the cancel button, so a stray OK press on a remote does not
                // confirm.
                Button b = d.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                if (b != null) b.requestFocus();
                return true;
            }
            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                EditText in = new EditText(MainActivity.this);
                // Input is limited to digits shown masked, and the typed text goes back to the
                // page through `confirm`.
                in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                if (defaultValue != null) in.setText(defaultValue);
                new android.app.AlertDialog.Builder(MainActivity.this).setMessage(I18n.t(MainActivity.this, message)).setView(in)
                        .setPositiveButton(I18n.t(MainActivity.this, "تمام"), (d, w) -> result.confirm(in.getText().toString()))
                        .setNegativeButton(I18n.t(MainActivity.this, "إلغاء"), (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
        });
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(true);
        // The page reaches native code through the global name `Rattib`.
        web.addJavascriptInterface(new Bridge(this, web), "Rattib");
        String sec = getIntent().getStringExtra("section");
        // A `section` extra becomes a hash fragment, e.g. "wifi" loads `index.html#sec=wifi`;
        // without it the page opens plainly.
        web.loadUrl("file:///android_asset/ui/index.html" + (sec != null ? "#sec=" + sec : ""));
        setContentView(web);
        web.requestFocus();
    }

    /** The way out: back home, or back to whatever opened the screen. */
    void leave() {
        // Where to go depends on extras set by the caller; `onStop` removes them, so after the
        // screen has been stopped once, leaving goes home.
        if (getIntent().getBooleanExtra("toMajlis", false)) Majlis.start(this);
        else if (getIntent().getBooleanExtra("toArt", false)) Art.start(this);
        else Home.back(this);
        finish();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event counts as user activity, whatever the key.
        SleepService.userInput();
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both the down and up events of Back are consumed, and work is done only on the up
            // event, so one press acts once.
            if (web == null) { if (event.getAction() == KeyEvent.ACTION_UP) finish(); return true; }
            if (event.getAction() == KeyEvent.ACTION_UP)
                web.evaluateJavascript("App.back()", v -> { if (!"true".equals(v)) leave(); });
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.evaluateJavascript("window.App && App.refresh && App.refresh(); window.App && App.resumePair && App.resumePair()", null);
        Context ac = getApplicationContext();
        new Thread(() -> {
            // Preferences and update checks run off the main thread, and the "what's new" dialog
            // is posted back to the main looper. `Updater.onOpen` runs on every resume.
            if (ac.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("setup_done", false) && Updater.firstOpenAfterUpdate(ac)) {
                JSONObject n = Updater.notes(ac, Updater.code(ac));
                h.post(() -> Updater.showUpdated(this, n));
            }
            Updater.onOpen(ac);
        }, "open-update").start();
        // Paired with `Brand.unlisten` in `onPause`, so look changes reach the page only while it
        // is in the foreground.
        Brand.listen(lookChanged);
    }

    @Override protected void onStart() {
        super.onStart();
        stopped = false;
        // Coming back to the foreground cancels a pending timed close.
        h.removeCallbacks(close);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Closes early only if the screen is stopped, the level is at least
        // `TRIM_MEMORY_BACKGROUND`, and setup is done. The queued delayed close is removed first,
        // so `finish` does not run a second time later.
        if (stopped && level >= TRIM_MEMORY_BACKGROUND
                && getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("setup_done", false)) {
            h.removeCallbacks(close);
            close.run();
        }
    }

    @Override protected void onStop() {
        // Once setup is done, close the screen after it has been in the background a while.
        if (getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("setup_done", false) && !isChangingConfigurations())
            h.postDelayed(close, CLOSE_AFTER_MS);
        stopped = true;
        getIntent().removeExtra("toMajlis");
        getIntent().removeExtra("toArt");
        super.onStop();
    }

    @Override protected void onPause() {
        SleepService.cancelLearn();
        if (web != null) web.evaluateJavascript("window.App && App.pausePair && App.pausePair()", null);
        Brand.unlisten(lookChanged);
        super.onPause();
    }

    @Override protected void onDestroy() {
        h.removeCallbacks(close);
        // Destroying the WebView and clearing the field makes any late callback see null instead
        // of touching a dead view.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
