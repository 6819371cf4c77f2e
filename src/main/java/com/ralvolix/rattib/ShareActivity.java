package com.ralvolix.rattib;

import android.app.Activity;

import java.io.DataInputStream;
import java.net.Socket;

/** عرض شاشة الجوال أو اللابتوب على التلفزيون. */
public class ShareActivity extends Activity {

    static final class Session {
        Session(Socket s, DataInputStream in, int w, int h, String name) {
            throw new UnsupportedOperationException("todo:share");
        }
    }

    static boolean offer(Session s) { throw new UnsupportedOperationException("todo:share"); }

    static boolean busy() { throw new UnsupportedOperationException("todo:share"); }

    static boolean sizeOk(int w, int h) { throw new UnsupportedOperationException("todo:share"); }
}
