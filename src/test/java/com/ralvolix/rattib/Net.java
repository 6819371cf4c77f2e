package com.ralvolix.rattib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import static org.robolectric.Shadows.shadowOf;

/** Brings up the stand-in for the outside hosts (stubs/cloud) and installs the app as signed. */
final class Net {

    private Net() {}

    static void up(Context c) throws Exception {
        cloud.Hosts.start();
        // Robolectric installs the app without a signature; a real install carries the build
        // key's certificate, the one the pom signs the served build with.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(cloud.Hosts.DIR.resolve("build.p12").toFile())) {
            ks.load(in, System.getProperty("cloud.pass", "rattib-cloud").toCharArray());
        }
        PackageInfo me = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
        me.signatures = new Signature[]{new Signature(ks.getCertificate("build").getEncoded())};
    }

    /** The installed version, as after an install of that build. */
    static void version(Context c, long code) {
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).setLongVersionCode(code);
    }
}
