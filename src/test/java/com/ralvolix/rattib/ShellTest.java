/*
 * Checks connecting to the Adbd from ShellBase and the work done through that shell. It reads the
 * commands the TV received, how often it asked the user to accept the key, and the error names
 * when no shell comes up. fail() runs one withShell session and turns its exception into a
 * message.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Connecting to the TV's shell and working through it, and the ways a shell can fail to come up. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends ShellBase {

    @Test public void connectAsksForTheKeyOnceAndGrantsThenTimeoutAndFinish() throws Exception {
        // The app starts without the permission; connect obtains it by running pm grant through
        // the shell, which the commands log shows.
        assertFalse(Priv.canWriteSecure(c));
        assertTrue(act("connect", "").getBoolean("ok"));
        assertTrue(Priv.canWriteSecure(c));
        assertTrue(tv.commands.contains("pm grant com.ralvolix.rattib android.permission.WRITE_SECURE_SETTINGS"));
        assertTrue(act("connect", "").getBoolean("ok"));
        // asked counts key prompts; the second connect adds none.
        assertEquals("the TV knows our key the second time", 1, tv.asked);

        assertTrue(act("timeout", "5").getBoolean("ok"));
        // The argument is in minutes: 5 × 60 000 = 300 000 ms.
        assertEquals(300_000, Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        assertTrue(act("finish", "adbOff").getBoolean("ok"));
        assertFalse(Priv.adbOn(c));
        assertTrue(c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("setup_done", false));
    }

    @Test public void noShellSaysWhy() throws Exception {
        tv.close();
        // Nothing listening while ADB is on gives "pairing"; ADB off gives "adb-off".
        assertEquals("pairing", act("connect", "").getString("error"));
        adb(0);
        assertEquals("adb-off", act("connect", "").getString("error"));

        tv = adbd();
        adb(1);
        tv.userAccepts = false;
        assertEquals("auth", fail(5_000, null));
        tv.userAccepts = null;   // nobody answers the question on the TV
        // An unanswered prompt must end within the 1.5 s limit as "timeout".
        assertEquals("timeout", fail(1_500, null));
        tv.userAccepts = true;
        // An exception thrown by the session's body comes out with its own message.
        assertEquals("mine", fail(5_000, new IllegalStateException("mine")));

        // Allowed to switch ADB on: on for the session, off again after, unless the member chose it.
        grant();
        adb(0);
        // The body checks that ADB is on during the session; the next line checks that it is off
        // again after.
        Priv.withShell(c, s -> {}, 5_000, cl -> assertTrue(Priv.adbOn(c)));
        assertFalse(Priv.adbOn(c));
        assertTrue(act("adb", "on").getBoolean("ok"));   // the member's own choice
        assertTrue(Priv.adbOn(c));
        adb(0);
        Priv.withShell(c, s -> {}, 5_000, cl -> {});
        // Once the member chose ADB on, a session leaves it on even after ADB was switched off
        // beforehand.
        assertTrue(Priv.adbOn(c));
    }

    private String fail(long limit, RuntimeException body) {
        try {
            Priv.withShell(c, s -> {}, limit, cl -> { if (body != null) throw body; });
            // Reached only when withShell throws nothing.
            return "no error";
        } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void argIsOneShellWordWhateverItHolds() throws Exception {
        assertEquals("com.x/.Home", AdbClient.arg("com.x/.Home"));
        assertEquals("''", AdbClient.arg(""));
        for (String s : new String[] {"", "a b", "it's", "x$HOME;reboot", "\"q\"\\`id`", "com.x/.Main$Tv"}) {
            // Runs a real sh so each quoted string must come back as one word, byte for byte; the
            // host needs a POSIX shell.
            Process p = new ProcessBuilder("sh", "-c", "printf '<%s>' " + AdbClient.arg(s)).start();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) { in.transferTo(o); }
            p.waitFor();
            assertEquals("<" + s + ">", o.toString("UTF-8"));
        }
    }

    @Test public void installStaysWithinTheTvsMaxdata() throws Exception {
        grant();
        // A 1024-byte limit against a 10 000-byte file; the fault list staying empty means no
        // write went past the limit.
        tv.maxData = 1024;
        java.io.File f = new java.io.File(c.getCacheDir(), "big.apk");
        java.nio.file.Files.write(f.toPath(), new byte[10_000]);
        String[] out = {null};
        Priv.withShell(c, s -> {}, 5_000, cl -> out[0] = cl.install(f));
        assertTrue(tv.faults.toString(), tv.faults.isEmpty());
        // Robolectric was told nothing about these bytes: pm cannot parse them.
        assertTrue(out[0], out[0].startsWith("Failure [INSTALL_PARSE_FAILED_NOT_APK"));
    }
}
