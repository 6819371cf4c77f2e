package com.ralvolix.rattib;

import android.os.incremental.IncrementalManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * The host's part of reading an APK's signature (robolectric.properties applies it everywhere).
 * Android's APK signature verifier maps the file into a java.nio.DirectByteBuffer, a class that is
 * public on Android but package-private on a desktop JVM, so the mapping fails with an
 * IllegalAccessError. Answering "incremental" makes the same verifier read the file with pread
 * instead; every signature and digest check still runs (PackageManager.getPackageArchiveInfo).
 */
@Implements(IncrementalManager.class)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
}
