/*
 * Before each test, builds a plain Activity for a context, starts an Adbd, points the app at its
 * port through a system property, and turns ADB_ENABLED on. After each test, the Adbd is closed.
 * The helpers toggle that setting, grant WRITE_SECURE_SETTINGS, run app commands through Acts, and
 * add packages and HOME activities to Robolectric's package manager.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

import adbd.Adbd;

import static org.robolectric.Shadows.shadowOf;

/** A TV with its own adbd (the stand-in) on a port the app is pointed at. */
abstract class ShellBase {
    Adbd tv;
    Activity a;
    Context c;
    PackageManager pm;

    @Before public void tvUp() throws Exception {
        a = Robolectric.buildActivity(Activity.class).setup().get();
        c = a.getApplicationContext();
        pm = c.getPackageManager();
        tv = adbd();
        // ADB starts switched on, so tests only turn it off where they need to.
        adb(1);
    }

    @After public void tvDown() { tv.close(); }

    Adbd adbd() throws Exception {
        // d.port() reports the port actually bound.
        Adbd d = new Adbd(true, 0);
        // Overridden before any connect, so the app dials this Adbd; tests that call adbd() again
        // repoint it.
        ShadowSystemProperties.override("debug.rattib.adbport", String.valueOf(d.port()));
        return d;
    }

    void adb(int on) { Settings.Global.putInt(c.getContentResolver(), Settings.Global.ADB_ENABLED, on); }

    void grant() { shadowOf((Application) c).grantPermissions("android.permission.WRITE_SECURE_SETTINGS"); }

    JSONObject act(String cmd, String arg) throws Exception { return Acts.act(a, cmd, arg); }

    static PackageInfo info(String pkg, long code, Signature sig) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.setLongVersionCode(code);
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.enabled = true;
        // Without a signature, signatures stays unset.
        if (sig != null) p.signatures = new Signature[] {sig};
        return p;
    }

    void install(String... pkgs) { for (String p : pkgs) shadowOf(pm).installPackage(info(p, 1, null)); }

    /** Another launcher, with a HOME activity. */
    void launcher(String pkg, String cls) {
        install(pkg);
        ComponentName cn = new ComponentName(pkg, cls);
        shadowOf(pm).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        // CATEGORY_DEFAULT is needed for homePkg(), whose lookup uses MATCH_DEFAULT_ONLY.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(cn, f);
    }

    String homePkg() {
        return pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }
}
