package com.ralvolix.rattib;

import android.content.Context;

import java.io.File;

/** تركيب برامج الحزمة: بصمت عبر التصحيح إن أمكن، وإلا بنافذة التركيب المعتادة. */
final class Sideload {

    private Sideload() {}

    static void install(Context c, File apk, String label, String pkg) throws Exception {
        throw new UnsupportedOperationException("todo:shell");
    }
}
