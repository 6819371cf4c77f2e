package com.ralvolix.rattib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays a phone's voice on the TV: 16 kHz mono 16-bit PCM streamed over the
 * LAN. One talk at a time, and not while Voice is busy.
 */
final class Talk {

    /** Sample rate of the incoming PCM. */
    static final int RATE = 16000;

    /** The one talk that may play at a time. */
    private static Talk current;

    private final AudioTrack track;
    private final AudioManager audioManager;
    private Object focus;          // exact AudioFocusRequest (abandon must be identical)
    private boolean ended;

    static synchronized Talk start(Context ctx, String name) {
        // Also refused while Voice is busy, and Voice.busy() is checked under this class's lock.
        if (current != null || Voice.busy()) return null;   // one conversation at a time
        // A failed constructor leaves no current talk, and the caller answers "busy".
        try { current = new Talk(ctx, name); } catch (Exception e) { current = null; }
        return current;
    }

    /** True while a talk call is playing. */
    static synchronized boolean busy() { return current != null; }

    private Talk(Context ctx, String name) {
        Context app = ctx.getApplicationContext();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int min = AudioTrack.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // The buffer is twice the minimum, but never below 3200 bytes (100 ms: 16000 samples/s × 2
        // bytes × 0.1 s).
        track = new AudioTrack(attrs,
                new AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                Math.max(min * 2, 3200), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IllegalStateException("no track");   // don't leak a native handle
        }
        // Focus is taken before play(). If play() throws, both the track and the focus are given
        // back before rethrowing.
        focus = duck(audioManager, attrs);
        try { track.play(); }
        catch (RuntimeException e) { track.release(); unduck(audioManager, focus); throw e; }
        Overlay.talk(app, name != null && !name.isEmpty() ? "صوت " + name : "صوت من الجوال");
    }

    /** Requests transient, duckable audio focus; returns the request to abandon later. */
    static Object duck(AudioManager am, AudioAttributes attrs) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest req = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attrs).build();
                am.requestAudioFocus(req);
                // On API 26+ the request object is kept for the matching abandon. Older APIs
                // return null, and unduck() falls back to the legacy abandon.
                return req;
            }
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        } catch (Exception ignored) {}
        return null;
    }

    static void unduck(AudioManager am, Object focus) {
        try {
            if (Build.VERSION.SDK_INT >= 26 && focus != null)
                am.abandonAudioFocusRequest((AudioFocusRequest) focus);
            else am.abandonAudioFocus(null);
        } catch (Exception ignored) {}
    }

    void write(byte[] b, int off, int len) {
        // A single byte cannot form a sample, and nothing is written after end().
        if (len <= 1 || ended) return;
        // For example, len 1001 writes 1000 bytes.
        track.write(b, off, len & ~1);   // PCM frames are 16-bit: never stream a half-sample
    }

    /** Stops playback, then releases the track after a short delay so the
     *  queued audio can finish instead of being cut mid-word. */
    void end() {
        // Only the first end() acts. It clears current at once, so a new talk may start while this
        // track is still draining.
        synchronized (Talk.class) {
            if (ended) return;
            ended = true;
            if (current == this) current = null;
        }
        try { track.stop(); } catch (Exception ignored) {}
        // The release, focus abandon and overlay removal run 400 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try { track.release(); } catch (Exception ignored) {}
            unduck(audioManager, focus);
            Overlay.talkEnd();
        }, 400);
    }
}
