/*
 * Plays one received voice message at a time. play claims BUSY, refusing while Talk is busy or
 * another message is playing, then extracts the audio from a video file on a worker thread via
 * audioOnly. start then runs on the main thread with MediaPlayer, ducking other audio and showing
 * an Overlay talk card. Its finish runnable is reached by completion, error, setup failure or a
 * three-minute timeout and does its work once: it releases the player, restores audio, deletes the
 * played and original files and clears BUSY.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class Voice {

    private Voice() {}

    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * Main-looper handler, so player callbacks, delays and overlay calls all run on the UI thread.
     */
    private static final Handler h = new Handler(Looper.getMainLooper());

    static boolean busy() { return BUSY.get(); }

    // تشغيل رسالة واحدة في كل مرة؛ التحضير في خيط مستقل والتشغيل على الخيط الرئيسي.
    static boolean play(Context c, File f, String from) {
        // compareAndSet checks and claims in one step, so two concurrent callers cannot both
        // start; false tells the caller the message was not accepted.
        if (Talk.busy() || !BUSY.compareAndSet(false, true)) return false;
        // The application context is kept because playback outlives the caller.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            File out = audioOnly(f);
            h.post(() -> start(app, out, f, from));
        }, "voice").start();
        return true;
    }

    private static void start(Context app, File src, File orig, String from) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        MediaPlayer p = new MediaPlayer();
        Object focus = Talk.duck(am, aa);   // خفض الأصوات الأخرى مؤقتاً
        // A one-element array lets the lambdas share a flag; every access happens on the main
        // thread.
        boolean[] done = {false};
        Runnable finish = () -> {
            if (done[0]) return;
            done[0] = true;
            try { p.release(); } catch (Exception ig) {}
            Talk.unduck(am, focus);
            // The overlay card is closed 300 ms after cleanup.
            h.postDelayed(Overlay::talkEnd, 300);
            src.delete();                           // الصوت لا يبقى بعد تشغيله
            // The original is deleted separately when audioOnly produced an extracted copy.
            if (orig != src) orig.delete();
            BUSY.set(false);
        };
        Overlay.talk(app, from != null && !from.isEmpty() ? "رسالة من " + from : "رسالة صوتية",
                "رسالة صوتية من الجوال");
        try {
            p.setAudioAttributes(aa);
            p.setDataSource(src.getPath());
            // Playback starts 700 ms after preparation and is skipped if finish already ran.
            p.setOnPreparedListener(mp -> h.postDelayed(() -> {
                if (!done[0]) mp.start();
            }, 700));
            p.setOnCompletionListener(mp -> h.postDelayed(finish, 500));
            p.setOnErrorListener((mp, a, b) -> { finish.run(); return true; });
            p.prepareAsync();
            // This timeout still fires after normal completion; the done guard turns it into a
            // no-op.
            h.postDelayed(finish, 180000);   // مهلة قصوى ثلاث دقائق
        } catch (Exception e) {
            finish.run();
        }
    }

    // إن كان الملف فيديو بمسار صوت AAC يُستخرج الصوت إلى m4a دون إعادة ترميز؛
    // وإلا أو عند الفشل يُعاد الأصل.
    private static File audioOnly(File f) {
        MediaExtractor ex = new MediaExtractor();
        File out = new File(f.getPath() + ".m4a");
        MediaMuxer mx = null;
        try {
            ex.setDataSource(f.getPath());
            int track = -1;
            boolean video = false;
            // Scans every track: any video track marks the file as video, and the first AAC track
            // is the one kept.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String m = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (m == null) continue;
                if (m.startsWith("video/")) video = true;
                else if (track < 0 && MediaFormat.MIMETYPE_AUDIO_AAC.equals(m)) track = i;
            }
            if (!video || track < 0) return f;   // ليس فيديو أو لا صوت AAC
            ex.selectTrack(track);
            mx = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int dst = mx.addTrack(ex.getTrackFormat(track));
            mx.start();
            ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            while (true) {
                int sz = ex.readSampleData(buf, 0);
                if (sz < 0) break;
                // The extractor's sync flag is carried over as a key-frame flag so the muxer keeps
                // sample boundaries.
                bi.set(0, sz, ex.getSampleTime(),
                        (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                mx.writeSampleData(dst, buf, bi);
                ex.advance();
            }
            mx.stop();
            return out;
        } catch (Exception e) {
            // Removes any partial .m4a before falling back to the source file.
            out.delete();
            return f;   // فشل الاستخراج: يُعاد الأصل
        } finally {
            ex.release();
            if (mx != null) try { mx.release(); } catch (Exception ig) {}
        }
    }
}
