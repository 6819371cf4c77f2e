/*
 * Shows a dimmed overlay card with an animated orb and three text lines, takes one spoken or
 * passed-in command, hands the recognized candidates to Commands.run, and shows its answer before
 * closing on a timer. onCreate builds the layout, then either acts on the "heard" intent extra or
 * goes begin, then the permission check, then listen. The RecognitionListener in listen drives the
 * orb mode and the labels and ends in act or an error message. Every delayed action (hint
 * rotation, busy retry, answer timeout, close) runs on one main-thread handler, so clearing it
 * cancels all of them. The finished flag, set in finish, makes late recognizer and worker
 * callbacks do nothing.
 */
package com.ralvolix.rattib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Voice command overlay: dims the page, shows a voice orb, recognizes speech
 * in ar-SA, shows what was heard, runs it through Commands and shows the answer.
 */
public class VoiceActivity extends Activity {
    /**
     * State and orb tints: TEAL while listening, VIOLET while thinking, OK on success, WARN on
     * errors and misunderstandings.
     */
    private static final int VIOLET = 0xFF7C5CFF, TEAL = 0xFF35D0BA;
    private static final int OK = 0xFF46D17A, WARN = 0xFFF2B347;

    /**
     * closeIn, begin, onNewIntent and onDestroy clear every message on this handler, which also
     * stops the hint rotation until rotateHint is called again.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer sr;
    private Orb orb;
    private TextView state, text, hint;
    private float scale;
    /**
     * finished is set only in finish; retried allows one busy-recognizer retry per attempt and is
     * reset by onNewIntent and the OK key.
     */
    private boolean finished, retried;
    /**
     * Counts hint rotations; it is used modulo Commands.EXAMPLES.length both for the rotating hint
     * and for the example in error messages.
     */
    private int hintAt;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.45f);

        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        // The layout is sized in units of a 1920x1080 screen, scaled by the smaller ratio: on
        // 1280x720 both ratios are 0.667, so px(48) gives 32 pixels.
        scale = Math.min(dm.widthPixels / 1920f, dm.heightPixels / 1080f);

        android.widget.FrameLayout root = new android.widget.FrameLayout(this);

        // Command card anchored near the bottom of the screen.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setPadding(px(48), px(36), px(48), px(36));
        Brand.P pal = Brand.current(this);
        // Card uses the active palette's wall colors, slightly translucent.
        GradientDrawable box = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{(0xF2 << 24) | (pal.wall1 & 0xFFFFFF), (0xF2 << 24) | (pal.wall2 & 0xFFFFFF)});
        box.setCornerRadius(px(56));
        // Math.max keeps the border at least one pixel when scale drops below 0.5 and px(2) would
        // round to 0 or 1.
        box.setStroke(Math.max(1, px(2)), 0x2EFFFFFF);
        card.setBackground(box);
        card.setElevation(px(24));

        orb = new Orb(this);
        card.addView(orb, new LinearLayout.LayoutParams(px(200), px(200)));

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(px(40), 0, px(12), 0);
        state = label(26, Brand.accent(this));
        text = label(46, Color.WHITE);
        text.setMaxLines(2);
        hint = label(24, 0x99FFFFFF);
        copy.addView(state);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the heard text spans the column's full
        // width.
        copy.addView(text, new LinearLayout.LayoutParams(-1, -2));
        copy.addView(hint);
        ((LinearLayout.LayoutParams) text.getLayoutParams()).topMargin = px(6);
        // Zero width with weight 1 lets the text column take whatever width the 200-unit orb and
        // padding leave.
        card.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));

        android.widget.FrameLayout.LayoutParams cardLp = new android.widget.FrameLayout.LayoutParams(
                px(1240), -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cardLp.bottomMargin = px(70);
        root.addView(card, cardLp);

        setContentView(root);

        // The card starts transparent and 60 units low, then fades and slides into place over 260
        // ms.
        card.setAlpha(0f);
        card.setTranslationY(px(60));
        card.animate().alpha(1f).translationY(0).setDuration(260).start();

        rotateHint();
        // Text handed in through the intent replaces listening entirely.
        if (!heard(getIntent())) begin();
    }

    /**
     * Runs words passed in the "heard" extra instead of listening.
     * Returns true when there was input.
     */
    private boolean heard(Intent in) {
        String t = in == null ? null : in.getStringExtra("heard");
        if (t == null || t.trim().isEmpty()) return false;
        // Removing the extra means a later heard call on this same Intent object returns false.
        in.removeExtra("heard");   // consume
        text.setText(t);
        // act expects a list of candidates, so the passed-in text becomes the only one.
        java.util.List<String> one = new java.util.ArrayList<>();
        one.add(t);
        act(one);
        return true;
    }

    @Override
    protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        // Once finish has run, new intents are ignored.
        if (finished) return;
        retried = false;
        // An earlier attempt's pending close and its recognizer must not end or answer this one;
        // the hint loop starts again.
        handler.removeCallbacksAndMessages(null);
        rotateHint();
        if (sr != null) { sr.destroy(); sr = null; }
        if (!heard(in)) begin();
    }

    private void begin() {
        // Clearing the handler here cancels any scheduled close, so pressing OK after an error
        // keeps the overlay open for the new attempt.
        handler.removeCallbacksAndMessages(null);
        rotateHint();

        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            show("شاشتك ما فيها خدمة الكلام",
                    "قل الأمر من جوالك: صفحة «البيت» ← «قل للشاشة»", WARN);
            // Without a recognition service there is nothing to retry; the message stays for 7 s.
            closeIn(7000);
            return;
        }
        boolean ok = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (!ok) {
            // The answer arrives in onRequestPermissionsResult, which looks only at the first
            // result entry.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 7);
            show("نحتاج إذن المايك", "اختر «سماح» عشان نسمع أوامرك", TEAL);
            return;
        }
        listen();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // An empty results array, as after an interrupted request, falls to the denial branch.
        if (results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            listen();
        } else {
            show("ما نقدر نسمع بدون المايك",
                    "تقدر تسمح له من إعدادات الشاشة ← التطبيقات ← رتّب شاشتك", WARN);
            closeIn(6000);
        }
    }

    private void listen() {
        // Only one recognizer lives at a time; the delayed busy retry comes back here and replaces
        // the old one.
        if (sr != null) { sr.destroy(); sr = null; }
        sr = SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle b) {
                show("أسمعك…", "", TEAL);
                orb.mode(Orb.LISTEN, TEAL);
            }
            @Override public void onBeginningOfSpeech() { }
            // Each RMS update sets the orb's raw level; the orb decays it on its own between
            // updates.
            @Override public void onRmsChanged(float db) { orb.level(db); }
            @Override public void onBufferReceived(byte[] buf) { }
            @Override public void onEndOfSpeech() {
                state.setText("لحظة…");
                orb.mode(Orb.THINK, VIOLET);
            }
            @Override public void onEvent(int e, Bundle b) { }
            @Override public void onPartialResults(Bundle partial) {
                if (finished) return;
                java.util.ArrayList<String> r = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Partial results replace the shown text only when the top candidate is non-blank,
                // so a blank partial keeps the previous words.
                if (r != null && !r.isEmpty() && !r.get(0).trim().isEmpty()) text.setText(r.get(0));
            }
            @Override public void onResults(Bundle res) {
                if (finished) return;
                java.util.ArrayList<String> r = res.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // An empty result list is handled exactly like a no-match error, including its
                // message and 5 s close.
                if (r == null || r.isEmpty()) { onError(SpeechRecognizer.ERROR_NO_MATCH); return; }
                text.setText(r.get(0));
                // All candidates, up to the five requested, go to act, not just the one shown.
                act(r);
            }
            @Override public void onError(int code) {
                if (finished) return;
                // Recognizer busy: retry once before showing an error.
                if (code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && !retried) {
                    retried = true;
                    // The retry runs after 600 ms; retried stays true, so a second busy error
                    // falls through to the message below.
                    handler.postDelayed(() -> listen(), 600);
                    return;
                }
                String msg;
                switch (code) {
                    case SpeechRecognizer.ERROR_NO_MATCH: case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        msg = "ما سمعت شي"; break;
                    case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        msg = "الكلام يحتاج نت"; break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        msg = "ما عندنا إذن المايك"; break;
                    default:
                        msg = "ما زبط السماع";
                }
                // The example comes from the current hintAt, which kept rising while the hint
                // rotation ran.
                show(msg, "اضغط زر المايك وتكلّم، مثلاً: «" + Commands.EXAMPLES[hintAt % Commands.EXAMPLES.length] + "»", WARN);
                orb.mode(Orb.IDLE, WARN);
                closeIn(5000);
            }
        });
        // Requests free-form Saudi Arabic recognition with partial results and up to five
        // candidates.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-SA")
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-SA")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                .putExtra("calling_package", getPackageName());
        show("تكلّم…", "", TEAL);
        text.setText("قل اللي تبيه…");
        orb.mode(Orb.LISTEN, TEAL);
        // If starting throws, the orb stays in listen mode while the error shows for 4 s.
        try { sr.startListening(i); }
        catch (Exception e) {
            show("ما زبط السماع", "جرّب مرة ثانية", WARN);
            closeIn(4000);
        }
    }

    private void act(java.util.List<String> heard) {
        orb.mode(Orb.THINK, VIOLET);
        // A one-element array lets the posted answer lambda set a flag the timeout reads; both run
        // on the main thread through handler.
        boolean[] got = new boolean[1];
        // Application context for the worker thread.
        Context appCtx = getApplicationContext();
        // The worker gets its own copy, so later changes to the caller's list cannot reach it.
        java.util.List<String> heardCopy = new java.util.ArrayList<>(heard);
        new Thread(() -> Commands.run(appCtx, heardCopy, (answer, ok) -> handler.post(() -> {
            if (finished) return;   // activity gone
            got[0] = true;
            // An answer beginning with the two-character prefix "✓ " counts as sent: the prefix is
            // stripped and a short done label is shown.
            boolean sent = answer.startsWith("✓ ");
            show(sent ? "تم" : ok ? "" : "ما فهمت",
                    sent ? answer.substring(2) : answer,
                    ok ? OK : WARN);
            orb.mode(ok ? Orb.DONE : Orb.IDLE, ok ? OK : WARN);
            // Close delays are 1600 ms when sent, 6500 ms for other successful answers and 5000 ms
            // for failures; this closeIn also removes the 8 s timeout below.
            closeIn(sent ? 1600 : ok ? 6500 : 5000);
        })), "voice-cmd").start();
        // If no answer arrives within 8 s, a notice shows and the overlay closes in 3 s; an answer
        // arriving before that close still shows and restarts the timer.
        handler.postDelayed(() -> {
            if (!got[0] && !finished) {
                show("", "ما وصلنا للمعلومة الحين", WARN);
                closeIn(3000);
            }
        }, 8000);
    }

    private void show(String state, String text, int color) {
        this.state.setText(state);
        this.state.setTextColor(color);
        // An empty state hides the label, and an empty text leaves the previous text on screen.
        this.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
        if (!text.isEmpty()) this.text.setText(text);
    }

    private void rotateHint() {
        hint.setText("قل مثلاً: «" + Commands.EXAMPLES[hintAt % Commands.EXAMPLES.length] + "»");
        hintAt++;
        // The hint reschedules itself every 3.5 s until the handler is cleared.
        handler.postDelayed(this::rotateHint, 3500);
    }

    private void closeIn(long ms) {
        // Clearing first makes each call replace any earlier close, timeout, retry or hint,
        // leaving a single pending finish.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::finish, ms);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        // OK/Enter starts listening again.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            retried = false;
            begin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Set before cancelling, so any callback the cancel triggers already sees finished and
        // returns.
        finished = true;
        if (sr != null) {
            try { sr.cancel(); } catch (Exception ignored) { }
        }
        super.finish();
        // Only a fade-out exit animation is played, with no enter animation for the next screen.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covered by another app: close the session.
        if (!isFinishing() && !isChangingConfigurations()) finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Cloud.gate(this)) return;
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending finish, retry or hint could run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (sr != null) {
            try { sr.destroy(); } catch (Exception ignored) { }
            sr = null;
        }
        // The orb's animator repeats forever and must be cancelled to stop its per-frame redraws.
        orb.stop();
        super.onDestroy();
    }

    private TextView label(float sp, int color) {
        TextView t = new DotText(this, sp * scale);
        // Pixel units bypass further density and font scaling, so text follows the same 1920x1080
        // scale as the layout.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setTextColor(color);
        t.setTypeface(Fonts.ui(this, 500));
        // Arabic prompts: start-aligned with RTL text direction.
        t.setGravity(Gravity.START);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    /**
     * Values are units of the 1920x1080 design, not Android dp.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    /** Custom-drawn voice orb: ring of bars (following the mic level while
     *  listening, spinning faster while thinking) around a gradient core
     *  carrying a drawn mic/check glyph. */
    static final class Orb extends View {
        /**
         * step treats IDLE and DONE alike; onDraw differs only in DONE's glow, core colors and
         * check glyph.
         */
        static final int IDLE = 0, LISTEN = 1, THINK = 2, DONE = 3;

        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mic = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Each bar length is a fraction of a quarter of the view width.
         */
        private final float[] bars = new float[32];
        /**
         * The animator's value is ignored; it only supplies a step call on every frame.
         */
        private final ValueAnimator tick = ValueAnimator.ofFloat(0f, 1f);

        private int mode = LISTEN, color = TEAL;
        /**
         * level is the raw mic target, shown its smoothed value, and spin the ring rotation in
         * degrees.
         */
        private float level, shown, spin;

        Orb(Context c) {
            super(c);
            bar.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            mic.setStyle(Paint.Style.STROKE);
            mic.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            mic.setColor(0xFFFFFFFF);
            tick.setDuration(1000);
            tick.setRepeatCount(ValueAnimator.INFINITE);
            tick.setInterpolator(new LinearInterpolator());
            tick.addUpdateListener(a -> step());
            tick.start();
        }

        void mode(int mode, int color) { this.mode = mode; this.color = color; }

        /** RMS mic level, -2..10 → 0..1 */
        void level(float db) { level = Math.max(0f, Math.min(1f, (db + 2f) / 12f)); }

        void stop() { tick.cancel(); }

        private void step() {
            // Each frame shown moves 25% toward level while level decays 8%: from level 1 and
            // shown 0, shown becomes 0.25 and level 0.92.
            shown += (level - shown) * 0.25f;
            level *= 0.92f;
            // The ring turns 6 degrees per frame while thinking and 0.6 otherwise; spin only feeds
            // angles, so its growth wraps visually.
            spin += mode == THINK ? 6f : 0.6f;
            long t = System.currentTimeMillis();
            for (int i = 0; i < bars.length; i++) {
                // wobble runs 0 to 1 with a period of about 1.13 s, each bar offset by 0.9 rad so
                // the ring ripples.
                float wobble = (float) (0.5 + 0.5 * Math.sin(t / 180.0 + i * 0.9));
                float target;
                // While listening, with shown 0.5 and wobble 1, the target is 0.12 + 0.5 × 1.0 =
                // 0.62.
                if (mode == LISTEN) target = 0.12f + shown * (0.45f + wobble * 0.55f);
                else if (mode == THINK) target = 0.1f + wobble * 0.1f;
                else target = 0.06f;
                // Bars ease 30% of the way toward their target each frame instead of jumping.
                bars[i] += (target - bars[i]) * 0.3f;
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), cx = w / 2f, cy = getHeight() / 2f;
            float base = w * 0.24f;

            // Glow alpha is 0x66 when done, otherwise 0x40 plus up to 0x50 by shown: shown 0.5
            // gives 0x68.
            glow.setShader(new RadialGradient(cx, cy, cx,
                    new int[]{(mode == DONE ? 0x66 : 0x40 + (int) (shown * 0x50)) << 24 | (color & 0xFFFFFF), 0},
                    null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, cx, glow);

            bar.setStrokeWidth(w * 0.022f);
            for (int i = 0; i < bars.length; i++) {
                double a = Math.toRadians(spin + i * (360.0 / bars.length));
                // Bars start just outside the core (base is 0.24 of the width) and extend by up to
                // a quarter of the width.
                float r0 = base * 1.22f, r1 = r0 + w * 0.25f * bars[i];
                // Bar alpha runs from 120 to 255: bars[i] = 0.3 gives 120 + 135 × 0.6 = 201.
                bar.setColor(((int) (120 + 135 * Math.min(1f, bars[i] * 2f))) << 24 | (color & 0xFFFFFF));
                canvas.drawLine(cx + r0 * (float) Math.cos(a), cy + r0 * (float) Math.sin(a),
                        cx + r1 * (float) Math.cos(a), cy + r1 * (float) Math.sin(a), bar);
            }

            // The core swells by up to 12% with the smoothed mic level.
            float cr = base * (1f + shown * 0.12f);
            // Done shows a green gradient; other modes run from the mode color to VIOLET.
            core.setShader(new LinearGradient(cx - cr, cy - cr, cx + cr, cy + cr,
                    mode == DONE ? OK : color, mode == DONE ? 0xFF2AA866 : VIOLET, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, cr, core);

            mic.setStrokeWidth(w * 0.03f);
            if (mode == DONE) {
                android.graphics.Path check = new android.graphics.Path();
                check.moveTo(cx - cr * 0.42f, cy + cr * 0.02f);
                check.lineTo(cx - cr * 0.1f, cy + cr * 0.34f);
                check.lineTo(cx + cr * 0.46f, cy - cr * 0.3f);
                canvas.drawPath(check, mic);
            } else {
                // The mic glyph is a rounded capsule, a lower half-circle holder and a short stem,
                // all scaled to the core radius.
                canvas.drawRoundRect(cx - cr * 0.15f, cy - cr * 0.52f, cx + cr * 0.15f, cy + cr * 0.1f,
                        cr * 0.15f, cr * 0.15f, mic);
                android.graphics.Path arc = new android.graphics.Path();
                arc.addArc(cx - cr * 0.36f, cy - cr * 0.3f, cx + cr * 0.36f, cy + cr * 0.3f, 0, 180);
                canvas.drawPath(arc, mic);
                canvas.drawLine(cx, cy + cr * 0.3f, cx, cy + cr * 0.48f, mic);
            }
        }
    }
}
