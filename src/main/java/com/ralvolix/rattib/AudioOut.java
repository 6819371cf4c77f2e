/*
 * Turns a small binary descriptor into a running audio pipeline and then feeds it encoded packets.
 * from() parses the descriptor, and for accepted AAC or Opus settings the constructor starts a
 * MediaCodec decoder, opens a streaming AudioTrack and starts a worker thread. push() copies
 * packets into a bounded queue. The worker loop polls that queue, feeds the decoder, writes
 * decoded PCM to the track and rebuilds the track when the decoder reports a new format. release()
 * only signals the worker, which stops and releases the codec and track itself on exit.
 */
package com.ralvolix.rattib;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes encoded audio packets (AAC or Opus) with a MediaCodec on a worker thread and plays the PCM
 * through an AudioTrack.
 */
final class AudioOut {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final MediaCodec codec;
    private final Thread thread;
    private final ArrayBlockingQueue<byte[]> pending = new ArrayBlockingQueue<>(48); // push() drops oldest, so offer never blocks
    private volatile boolean running = true;

    // retrack() replaces the AudioTrack when the decoder's output format (sample rate or channel count)
    // differs from the current track configuration.
    private AudioTrack track;
    /**
     * Configuration of the current track, written only by newTrack and compared in retrack to skip
     * needless rebuilds.
     */
    private int trackRate, trackCh;

    /**
     * On failure the codec is released, and also stopped if it had started, before the exception
     * is rethrown. A failed construction therefore keeps no decoder and starts no thread.
     */
    private AudioOut(String mime, int rate, int ch, byte[] csd0) throws Exception {
        MediaFormat f = MediaFormat.createAudioFormat(mime, rate, ch);
        f.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        if (MediaFormat.MIMETYPE_AUDIO_OPUS.equals(mime)) {
            // Both values are 8-byte little-endian nanosecond counts written at index 0, so the
            // buffer position stays 0 and all 8 bytes are read.
            f.setByteBuffer("csd-1",
                    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 6_500_000L)); // pre-skip 6.5ms
            f.setByteBuffer("csd-2",
                    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 80_000_000L)); // seek pre-roll 80ms
        }
        codec = MediaCodec.createDecoderByType(mime);
        try {
            codec.configure(f, null, null, 0);
            codec.start();
        } catch (Exception e) {
            codec.release(); // don't leak the native wrapper if configure/start throws
            throw e;
        }
        try {
            track = newTrack(rate, ch);
        } catch (Exception e) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            throw e;
        }
        thread = new Thread(this::loop, "share-audio");
        thread.start();
    }

    /** Parses the proposed descriptor and builds the decode path, or null if the type/config is unacceptable. */
    static AudioOut from(byte[] buf, int len) {
        try {
            // Layout: one length byte (0..255 after masking), that many ASCII MIME bytes, a
            // big-endian 4-byte rate, one channel byte, then every remaining byte as csd-0. A
            // truncated buffer throws BufferUnderflowException, which the catch below turns into
            // null.
            ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
            byte[] mimeBytes = new byte[b.get() & 0xFF];
            b.get(mimeBytes);
            String mime = new String(mimeBytes, ASCII);
            int rate = b.getInt();
            int ch = b.get() & 0xFF;
            byte[] csd0 = new byte[b.remaining()];
            b.get(csd0);

            if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime) && !MediaFormat.MIMETYPE_AUDIO_OPUS.equals(mime)) return null;
            // Only 8 to 96 kHz mono or stereo passes; for example ch=6 returns null before any
            // codec is created.
            if (rate < 8000 || rate > 96000 || ch < 1 || ch > 2) return null;
            return new AudioOut(mime, rate, ch, csd0);
        } catch (Exception e) {
            return null; // malformed descriptor or decoder setup failure -> no audio
        }
    }

    private AudioTrack newTrack(int rate, int ch) {
        int mask = ch == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The track buffer is twice the platform minimum for this rate, mask and 16-bit PCM.
        // play() starts the track at once, so writes from the loop go straight to output.
        int minBuf = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack t = new AudioTrack(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build(),
                new AudioFormat.Builder().setSampleRate(rate).setChannelMask(mask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                minBuf * 2, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        t.play();
        trackRate = rate;
        trackCh = ch;
        return t;
    }

    /** On INFO_OUTPUT_FORMAT_CHANGED, swap in a correctly-configured AudioTrack for the stream's real format. */
    private void retrack(MediaFormat f) {
        try {
            int rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Clamped to 2 because newTrack builds only mono or stereo masks.
            int ch = Math.min(2, f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)); // track stereo-or-less only
            if (rate == trackRate && ch == trackCh) return;
            AudioTrack old = track;
            // The new track is built before the old one is stopped. If newTrack throws, the catch
            // leaves track on the old instance.
            track = newTrack(rate, ch);
            try {
                old.stop();
            } catch (Exception ignored) {
            }
            old.release();
        } catch (Exception ignored) {
        }
    }

    /** Queues a copy of an encoded packet. Never blocks: drops oldest packets instead. */
    void push(byte[] buf, int len) {
        // Only packets of 1 to 65536 bytes are queued; all others are ignored.
        if (len <= 0 || len > 65536) return;
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        while (pending.size() > 4) pending.poll(); // keep latency low: stay on the live edge
        pending.offer(data);
    }

    private void loop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[16384];
        // Synthetic timestamp that grows by 20,000 µs per filled input: the first packet gets
        // 20000, the second 40000.
        long pts = 0;
        try {
            while (running) {
                byte[] input = pending.poll(50, TimeUnit.MILLISECONDS);
                if (input != null) {
                    // Waits up to 20 ms for an input slot; if none frees up, the packet is
                    // dropped.
                    int in = codec.dequeueInputBuffer(20_000);
                    if (in >= 0) {
                        ByteBuffer ib = codec.getInputBuffer(in);
                        if (ib != null && input.length <= ib.capacity()) {
                            ib.clear();
                            ib.put(input);
                            codec.queueInputBuffer(in, 0, input.length, pts += 20_000, 0);
                        } else {
                            // An oversized packet or null buffer is skipped, but the slot is still
                            // queued empty so it goes back to the codec, and pts does not advance.
                            codec.queueInputBuffer(in, 0, 0, pts, 0);
                        }
                    }
                }
                while (running) {
                    // A zero timeout drains every ready output buffer without waiting; the inner
                    // loop ends on INFO_TRY_AGAIN_LATER.
                    int outIdx = codec.dequeueOutputBuffer(info, 0);
                    if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        retrack(codec.getOutputFormat());
                        continue;
                    }
                    // Any other negative status code carries no data and is skipped.
                    if (outIdx < 0) continue;
                    ByteBuffer ob = codec.getOutputBuffer(outIdx);
                    if (ob != null && info.size > 0) {
                        // The scratch array grows to the largest frame seen and never shrinks.
                        if (pcm.length < info.size) pcm = new byte[info.size];
                        ob.position(info.offset);
                        ob.get(pcm, 0, info.size);
                        // In stream mode this write blocks until the track accepts the data, which
                        // paces the loop to playback.
                        track.write(pcm, 0, info.size);
                    }
                    // Every dequeued output index must be handed back, including empty ones, or
                    // the decoder runs out of output buffers.
                    codec.releaseOutputBuffer(outIdx, false);
                }
            }
        } catch (Exception e) {
            // a decode error or interrupt just stops audio
        } finally {
            // Teardown runs on the worker thread, so the codec and track are released by the
            // thread that used them.
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            try {
                codec.release();
            } catch (Exception ignored) {
            }
            try {
                track.stop();
            } catch (Exception ignored) {
            }
            track.release();
        }
    }

    void release() {
        // Clearing running ends both loops. The interrupt wakes the queue poll through
        // InterruptedException. The method returns without waiting for the worker.
        running = false;
        thread.interrupt();
    }
}
