package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The receiving end of {@link Throw}: shows a cast photo, plays a cast video, or shows the
 * progress of a video still on its way.
 */
public class ThrowActivity extends Activity {
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Points at the newest instance, so the server thread can reach it without keeping a closed
     * window alive.
     */
    private static WeakReference<ThrowActivity> live = new WeakReference<>(null);

    private FrameLayout root;
    private ImageView img;
    private TextView caption;
    private LinearLayout card;
    private TextView cardTitle, cardSub;
    private ClipDrawable bar;
    private VideoView video;
    private String videoFile;               // deleted when the cast ends — it must not linger
    private float scale;

    /** The photo we are showing and every one that might follow it. */
    private File[] photos = new File[0];
    private int photoAt = -1;

    private String kind = "";            // "photo" | "video" | "progress" — trapping keys depends on it
    // The bitmap on screen, recycled when it is replaced.
    private Bitmap shown;

    /** Update the progress bar. Runs on the server thread; hops to the UI thread itself. */
    static void progress(long got, long total) {
        ThrowActivity a = live.get();
        if (a == null) return;
        a.h.post(() -> a.showProgress(got, total));
    }

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        live = new WeakReference<>(this);
        // Sizes are designed for 1920×1080, and the smaller ratio keeps both dimensions inside the
        // screen. On 1280×720, scale is about 0.667, so dp(48) becomes 32 px.
        scale = Math.min(getResources().getDisplayMetrics().widthPixels / 1920f,
                         getResources().getDisplayMetrics().heightPixels / 1080f);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);   // shown whole, never cropped
        root.addView(img, new FrameLayout.LayoutParams(-1, -1));

        caption = text(26, false);
        caption.setPadding(dp(30), dp(12), dp(30), dp(12));
        caption.setBackground(pill(0xB3101620));
        // The caption stays hidden until flashCaption shows it.
        caption.setAlpha(0f);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cl.bottomMargin = dp(48);
        root.addView(caption, cl);

        setContentView(root);
        take(getIntent());
    }

    /** A fresh throw raised the window again: show it in place of what is up now. */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        take(i);
    }

    private void take(Intent i) {
        String k = i.getStringExtra("kind"), path = i.getStringExtra("path"), from = i.getStringExtra("from");
        // A close still pending from the last cast's end must not close this one.
        h.removeCallbacksAndMessages(null);
        // An intent with no kind has nothing to show, so the window closes.
        if (k == null) { finish(); return; }

        if ("progress".equals(k)) {
            // A video that is already playing is not interrupted by another one on its way.
            if ("video".equals(kind) && video != null && video.isPlaying()) return;
            stopVideo();
            kind = k;
            // kind must already be "progress", or showProgress returns without drawing.
            showProgress(0, i.getLongExtra("total", 0));
            setTitle(from, "يوصل فيديو");
            return;
        }

        if ("photo".equals(k)) {
            stopVideo();        // a cast replaces whatever was playing
            hideCard();
            kind = k;
            photos = Throw.photos(this);
            // Start at the photo that was sent; if it isn't found, at the newest.
            photoAt = photos.length - 1;
            for (int j = 0; j < photos.length; j++)
                if (photos[j].getPath().equals(path)) photoAt = j;
            showPhoto();
            if (from != null && !from.isEmpty()) flashCaption("من " + from);
            return;
        }

        if ("video".equals(k) || "url".equals(k)) {
            hideCard();
            // Clear any photo so it doesn't show behind the video while it buffers.
            img.setImageDrawable(null);
            // A photo still decoding must not land over the video.
            decodeGen++;
            // recycleShown detaches the ImageView before recycling.
            recycleShown();
            kind = "video";
            // A received file is deleted when another video replaces it or in onDestroy; the url
            // kind leaves videoFile null.
            if (videoFile != null) new File(videoFile).delete();
            videoFile = "url".equals(k) ? null : path;    // ours to delete; a URL isn't
            playVideo("url".equals(k) ? Uri.parse(path) : Uri.fromFile(new File(path)));
            if (from != null && !from.isEmpty()) flashCaption("من " + from);
        }
    }

    // ---- Photo -------------------------------------------------------------------------------

    /** Bumped on every request, so a decode that has been overtaken is dropped. */
    private int decodeGen;
    /** One thread, in order, or three rapid photos decode in parallel and race each other. */
    private final java.util.concurrent.ExecutorService decoder =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    private void showPhoto() {
        if (photoAt < 0 || photoAt >= photos.length) return;
        final File f = photos[photoAt];
        // Each request captures its own number; only the request matching the latest number may
        // reach the screen.
        final int gen = ++decodeGen;
        final int w = getResources().getDisplayMetrics().widthPixels;
        final int ht = getResources().getDisplayMetrics().heightPixels;
        decoder.execute(() -> {
            // decodeGen only changes on the main thread; here it is just read to skip work that is
            // already stale.
            if (gen != decodeGen) return;                   // moved on before we even started
            Bitmap b = decode(f, w, ht);
            h.post(() -> {
                // A bitmap that arrives too late is recycled here, because nothing else holds it.
                if (isDestroyed() || gen != decodeGen) { if (b != null) b.recycle(); return; }
                if (b == null) { flashCaption("ما قدرنا نفتح الصورة"); return; }
                Bitmap prev = shown;
                shown = b;
                img.setAlpha(0f);
                img.setImageBitmap(b);
                img.animate().alpha(1f).setDuration(260).start();
                // Recycle the previous bitmap once the new one is on screen.
                if (prev != null) prev.recycle();
                if (photos.length > 1)
                    flashCaption(ar(photoAt + 1) + " من " + ar(photos.length)
                        + "، والأسهم تتنقل بينها");
            });
        });
    }

    /** Decode near screen size, not at camera size. */
    static Bitmap decode(File f, int w, int h) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            int s = 1;
            // Keep halving while the next halving still covers the screen in either dimension.
            while (o.outWidth / (s * 2) >= w || o.outHeight / (s * 2) >= h) s *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = s;
            // 16-bit RGB_565 on older devices: half the memory, and a photo has no transparency to lose.
            if (android.os.Build.VERSION.SDK_INT < 26)
                o.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
            return rotate(BitmapFactory.decodeFile(f.getPath(), o), f);
        } catch (Throwable e) { return null; }
    }

    /** The camera's orientation is metadata, not rotation — turn the pixels so "up" is up. */
    private static Bitmap rotate(Bitmap b, File f) {
        if (b == null) return null;
        try {
            int o = new ExifInterface(f.getPath()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // EXIF 6, 3 and 8 need 90°, 180° and 270° clockwise turns. Every other value, mirrored
            // ones included, is shown as stored.
            int deg = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (deg == 0) return b;
            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // createBitmap can hand back the same bitmap, which must not be recycled while it is
            // still returned.
            if (r != b) b.recycle();
            return r;
        } catch (Throwable e) { return b; }
    }

    // ---- Video -------------------------------------------------------------------------------

    private void recycleShown() {
        if (shown == null) return;
        // ImageView must let go first, or it draws a bitmap that no longer exists.
        img.setImageDrawable(null);
        shown.recycle();
        shown = null;
    }

    /** Plays a video full screen, keeping the screen on while it does. */
    private void playVideo(Uri u) {
        stopVideo();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        video = new VideoView(this);
        // BELOW the caption pill, so a "play/pause" flash still reads over the picture.
        root.addView(video, 0, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        video.setOnPreparedListener(MediaPlayer::start);
        video.setOnCompletionListener(mp -> {
            // Say it ended, then close.
            flashCaption("انتهى");
            // The delay leaves the caption on screen before the window closes.
            h.postDelayed(ThrowActivity.this::finish, 1500);
        });
        video.setOnErrorListener((mp, w, x) -> {
            // Say something instead of leaving a frozen black screen, then close.
            flashCaption("ما قدرنا نشغّل هالفيديو في هالشاشة");
            h.postDelayed(ThrowActivity.this::finish, 2500);
            // Returning true marks the error handled, so VideoView shows no dialog of its own over
            // the caption.
            return true;
        });
        video.setVideoURI(u);
    }

    private void stopVideo() {
        if (video == null) return;
        try { video.stopPlayback(); } catch (Exception e) {}
        root.removeView(video);
        video = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- Progress ----------------------------------------------------------------------------

    private void showProgress(long got, long total) {
        // Ticks that arrive after a photo or video has taken over are ignored.
        if (!"progress".equals(kind)) return;
        if (card == null) buildCard();
        card.setVisibility(View.VISIBLE);
        if (got < 0) {
            cardSub.setText("انقطع الإرسال من الجوال");                  // a negative count means the send broke off
            h.postDelayed(ThrowActivity.this::finish, 2500);
            return;
        }
        // With got = 25 MB and total = 100 MB, pct is 25 and the level is 2500. The value is
        // capped at 100, and an unknown total of 0 shows 0.
        int pct = total > 0 ? (int) Math.min(100, got * 100 / total) : 0;
        bar.setLevel(pct * 100);                       // ClipDrawable reads hundredths
        cardSub.setText(ar(pct) + "٪، وصل " + mb(got) + " من " + mb(total));
    }

    private void setTitle(String from, String verb) {
        if (card == null) buildCard();
        cardTitle.setText(verb + (from != null && !from.isEmpty() ? " من " + from : "") + "…");
    }

    /** The progress card: a title, a bar and a line of detail, centred on screen. */
    private void buildCard() {
        card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(70), dp(54), dp(70), dp(54));
        GradientDrawable bg = new GradientDrawable();
        // This keeps wall2's colour but forces the alpha to 0xE6, whatever alpha wall2 has.
        bg.setColor((Brand.current(this).wall2 & 0x00FFFFFF) | 0xE6000000);
        bg.setCornerRadius(dp(48));
        // A stroke of at least 1 px stays visible when scale shrinks dp(1.5) toward zero.
        bg.setStroke(Math.max(1, dp(1.5f)), 0x38FFFFFF);
        card.setBackground(bg);
        cardTitle = text(44, true);
        card.addView(cardTitle);

        View b = new View(this);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(Brand.accent(this));
        fill.setCornerRadius(dp(12));
        GradientDrawable track = new GradientDrawable();
        track.setColor(0x26FFFFFF);
        track.setCornerRadius(dp(12));
        // Anchored to the right, so the bar fills from right to left.
        bar = new ClipDrawable(fill, Gravity.RIGHT, ClipDrawable.HORIZONTAL);
        LayerDrawable pb = new LayerDrawable(new Drawable[]{track, bar});
        b.setBackground(pb);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(820), dp(24));
        bl.topMargin = dp(40);
        card.addView(b, bl);

        cardSub = text(28, false);
        cardSub.setAlpha(0.75f);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-2, -2);
        sl.topMargin = dp(22);
        card.addView(cardSub, sl);
        root.addView(card, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    }

    private void hideCard() { if (card != null) card.setVisibility(View.GONE); }

    // ---- The remote --------------------------------------------------------------------------

    /** Arrows move between photos; for a video, OK pauses and the arrows seek. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        SleepService.userInput();                    // any key counts as the TV being in use
        // Only key-down is acted on; key-up and other actions pass through untouched.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int k = e.getKeyCode();

        if ("photo".equals(kind) && photos.length > 1 && (k == KeyEvent.KEYCODE_DPAD_LEFT
                || k == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // LEFT moves to the newer photo, RIGHT to the older one; a held key doesn't repeat.
            if (e.getRepeatCount() > 0) return true;
            // Because the list is oldest first, +1 moves to a newer photo.
            int next = photoAt + (k == KeyEvent.KEYCODE_DPAD_LEFT ? 1 : -1);
            if (next < 0 || next >= photos.length) return true;   // already at the end
            photoAt = next;
            showPhoto();
            return true;
        }

        // Arrows reach the video controls only when no photo handling took them, as with a single
        // photo.
        if (video != null) {
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (video.isPlaying()) { video.pause(); flashCaption("موقّف · OK يكمّل"); }
                else video.start();
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(10_000); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_LEFT  || k == KeyEvent.KEYCODE_MEDIA_REWIND)       { seek(-10_000); return true; }
        }
        return super.dispatchKeyEvent(e);
    }

    private void seek(int d) {
        // The target is kept between 0 and one second before the end. With a duration of 60000 ms
        // and the position at 55000, +10000 lands on 59000.
        int p = Math.max(0, Math.min(video.getDuration() - 1000, video.getCurrentPosition() + d));
        video.seekTo(p);
        flashCaption(clock(p) + " / " + clock(video.getDuration()));
    }

    private void flashCaption(String s) {
        caption.setText(s);
        // Cancelling the pending fade gives every new text its full time on screen.
        caption.animate().cancel();
        caption.setAlpha(1f);
        // The text stays fully visible for 2.5 s and then fades out over 0.5 s.
        caption.animate().alpha(0f).setStartDelay(2500).setDuration(500).start();
    }

    // ---- Plumbing ----------------------------------------------------------------------------

    private TextView text(float sp, boolean bold) {
        TextView t = new TextView(this);
        // The size is in pixels: the design size times scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(bold ? Fonts.display(this, 700) : Fonts.ui(this, 400));
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private GradientDrawable pill(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // A radius far above half the height rounds the ends into a pill.
        g.setCornerRadius(dp(99));
        return g;
    }

    private int dp(float v) { return Math.round(v * scale); }
    /** A number's digits, passed through Feed.ar. */
    private static String ar(long n) { return Feed.ar(String.valueOf(n)); }

    /**
     * Sizes under 1 MiB show a fixed text; larger sizes show whole MiB, truncated. For example,
     * 5,500,000 bytes shows 5.
     */
    private static String mb(long b) { return b < (1 << 20) ? "أقل من ١ ميقا" : ar(b >> 20) + " ميقا"; }
    private static String clock(int ms) {
        // For example, 125000 ms gives 2:05, with the seconds padded to two digits.
        int s = ms / 1000; return Feed.ar(s / 60 + ":" + (s % 60 < 10 ? "0" : "") + (s % 60));
    }

    /**
     * The window closes itself: a cast is a moment, not a mode, so once the window is no longer
     * visible it finishes.
     */
    @Override protected void onStop() {
        super.onStop();
        if (!isFinishing()) finish();
    }

    @Override protected void onResume() { super.onResume(); }
    @Override protected void onDestroy() {
        // Nothing may fire after the screen it would write to is gone.
        h.removeCallbacksAndMessages(null);
        // shutdownNow also drops decodes that are still queued.
        decoder.shutdownNow();
        stopVideo();
        recycleShown();
        if (videoFile != null) new File(videoFile).delete();   // the file that played is not kept
        // Only the latest instance tidies up the stored photos.
        if (live.get() == this) { live.clear(); Throw.clearPhotos(this); }
        super.onDestroy();
    }
    // Re-assert immersive — the photo takes the WHOLE screen, not a screen with a strip over it.
    @Override public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        if (f) getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
