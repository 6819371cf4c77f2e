package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/** عرض شاشة الجوال أو اللابتوب على التلفزيون. */
public class ShareActivity extends Activity {

    /** One sender's stream, from the servers' `OK` on; it owns the socket. */
    static final class Session {
        final Socket s;
        final DataInputStream in;
        final int w, h;
        final String name;

        Session(Socket s, DataInputStream in, int w, int h, String name) {
            this.s = s;
            this.in = in;
            this.w = w;
            this.h = h;
            this.name = name == null ? "" : name.trim();
        }

        void close() {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /** Offered by a server, not yet taken by the activity. */
    private static Session parked;
    /** Taken and showing. */
    private static Session live;

    /** Largest packet the stream may carry: a JPEG frame of a big screen. */
    private static final int MAX = 8 << 20;

    static boolean offer(Session s) {
        synchronized (ShareActivity.class) {
            if (parked != null || live != null) return false;
            parked = s;
        }
        // Real time, not the main looper: a viewer that never comes must not hold the slot.
        Thread t = new Thread(() -> {
            try { Thread.sleep(10_000); } catch (InterruptedException ignored) {}
            synchronized (ShareActivity.class) {
                if (parked != s) return;
                parked = null;
            }
            s.close();
        }, "share-expiry");
        t.setDaemon(true);
        t.start();
        return true;
    }

    static synchronized boolean busy() { return parked != null || live != null; }

    /** Sizes a frame may have: a JPEG this big still decodes within a TV's memory. */
    static boolean sizeOk(int w, int h) { return w >= 16 && h >= 16 && w <= 4096 && h <= 4096; }

    private Session mine;
    private ImageView pic;
    private TextView who;
    private final AtomicReference<Bitmap> next = new AtomicReference<>();

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pic = new ImageView(this);
        pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(pic, new FrameLayout.LayoutParams(-1, -1));
        who = new TextView(this);
        who.setTextColor(0xE6FFFFFF);
        who.setTextSize(18);
        who.setTypeface(Fonts.ui(this, 500));
        who.setShadowLayer(6, 0, 2, 0xCC000000);
        who.setPadding(32, 20, 32, 20);
        root.addView(who, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
        take();
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        take();
    }

    /** Takes the parked session, if any; with nothing to show the viewer closes. */
    private void take() {
        Session s;
        synchronized (ShareActivity.class) {
            s = parked;
            if (s == null) {
                if (mine == null) finish();
                return;
            }
            parked = null;
            live = s;
        }
        mine = s;
        who.setText(s.name.isEmpty() ? "شاشة الجوال" : "شاشة " + s.name);
        who.setVisibility(View.VISIBLE);
        new Thread(() -> read(s), "share-read").start();
    }

    /** The stream: [u8 type][u32 BE length][payload] until end of stream, a read timeout or close. */
    private void read(Session s) {
        AudioOut audio = null;
        byte[] buf = new byte[65536];
        try {
            while (true) {
                int type = s.in.readUnsignedByte();
                int n = s.in.readInt();
                if (n < 0 || n > MAX) break;
                if (buf.length < n) buf = new byte[n];
                s.in.readFully(buf, 0, n);
                if (type == 'J') {
                    Bitmap b = BitmapFactory.decodeByteArray(buf, 0, n);
                    // Only the newest frame waits: a slow screen skips frames instead of lagging.
                    if (b != null && next.getAndSet(b) == null) runOnUiThread(this::show);
                } else if (type == 'A') {
                    if (audio != null) audio.release();
                    audio = AudioOut.from(buf, n);
                } else if (type == 'a' && audio != null) {
                    audio.push(buf, n);
                }
            }
        } catch (Throwable ignored) {
            // end of stream, the 20 s read timeout, Back closed the socket, or a frame too big to
            // decode: Throwable, so an error here ends the share instead of the app
        } finally {
            if (audio != null) audio.release();
            s.close();
            synchronized (ShareActivity.class) {
                if (live == s) live = null;
            }
            runOnUiThread(() -> { if (mine == s) finish(); });
        }
    }

    private void show() {
        Bitmap b = next.getAndSet(null);
        if (b != null) pic.setImageBitmap(b);
    }

    @Override public void onBackPressed() {
        stop();
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        stop();
        super.onDestroy();
    }

    /** Closing the socket ends the reader, which frees the slot. */
    private void stop() {
        if (mine != null) mine.close();
    }
}
