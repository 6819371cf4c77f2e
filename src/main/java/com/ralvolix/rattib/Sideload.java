/*
 * Installs an APK in one of two ways, and deletes the file afterwards whether or not the install
 * worked. When Updater.silent reports true, the install runs through Priv.withShell and the
 * shell's output is checked for "Success". Otherwise the APK is copied into a PackageInstaller
 * session that is committed with a broadcast to Done, and the system installer then asks the
 * person to confirm. Done reads the status that comes back and shows a notice for it. Failures on
 * either path are thrown as IllegalStateException with a message meant for the person to read.
 */
package com.ralvolix.rattib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** تركيب برامج الحزمة: بصمت عبر التصحيح إن أمكن، وإلا بنافذة التركيب المعتادة. */
final class Sideload {

    private Sideload() {}

    static void install(Context c, File apk, String label, String pkg) throws Exception {
        try {
            if (Updater.silent(c)) shellInstall(c, apk, label);
            else ask(c, apk, label, pkg);
        } finally {
            // The shell and the session each hold their own copy by now.
            apk.delete();
        }
    }

    private static void shellInstall(Context c, File apk, String label) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the shell's output back out of withShell.
        String[] out = {""};
        try {
            Priv.withShell(c, s -> {}, 120_000L, cl -> out[0] = cl.install(apk));
        } catch (IllegalStateException e) {
            // withShell's codes are for the settings page; here the person reads the message.
            if (String.valueOf(e.getMessage()).matches("adb-off|pairing|auth|timeout"))
                throw new IllegalStateException("التصحيح ما اشتغل، فما قدرنا نركّب " + label + ". جرّب بعد شوي");
            // Any other message is rethrown as it came.
            throw e;
        }
        // Any output without "Success" counts as a refusal, and the trimmed output is shown to the
        // person.
        if (!out[0].contains("Success"))
            throw new IllegalStateException("أندرويد رفض تركيب " + label + ": " + out[0].trim());
        Overlay.notice(c, label + " تركّب ✓", "تلقاه في الصفحة الرئيسية");
    }

    /** The system installer asks the person; Done hears the answer. */
    private static void ask(Context c, File apk, String label, String pkg) throws Exception {
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(pkg);
        // The session id is also used as the PendingIntent request code, so each session gets its
        // own intent and FLAG_UPDATE_CURRENT cannot overwrite another session's label.
        int id = pi.createSession(sp);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (OutputStream os = s.openWrite("base.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buf = new byte[64 << 10]; int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                // Makes sure the written bytes are stored before commit hands the session to the
                // system.
                s.fsync(os);
            }
            // Mutable on 12+, so the installer can add its status extras.
            int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent done = PendingIntent.getBroadcast(c, id,
                    new Intent(c, Done.class).putExtra("label", label), fl);
            s.commit(done.getIntentSender());
        } catch (Exception e) {
            // Abandons the session on any failure so it doesn't linger, then replaces the cause
            // with a message for the person.
            try { pi.abandonSession(id); } catch (Exception ignored) {}
            throw new IllegalStateException("ما قدرنا نجهّز تركيب " + label + "، جرّب مرة ثانية");
        }
        // Shown right after commit, before the person answers; the outcome arrives later in Done.
        Overlay.notice(c, "أندرويد بيسألك عن " + label, "اختر «تثبيت» (Install)");
    }

    /** The installer's answer to a committed session. */
    public static final class Done extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            String label = String.valueOf(i.getStringExtra("label"));
            // A missing status reads as -999, which falls through to the failure branch and gets
            // logged.
            int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent ui = i.getParcelableExtra(Intent.EXTRA_INTENT);
                // The receiver's context is not an activity, so the installer's confirmation
                // screen needs NEW_TASK to start.
                if (ui != null) try { c.startActivity(ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                                catch (Exception ignored) {}
            } else if (st == PackageInstaller.STATUS_SUCCESS) {
                Overlay.notice(c, label + " تركّب ✓", "تلقاه في الصفحة الرئيسية");
            } else if (st != PackageInstaller.STATUS_FAILURE_ABORTED) {
                // The person pressing Cancel is no fault worth a note.
                Diag.note(c, label, "أندرويد رفض التركيب (" + st + "): "
                        + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                Overlay.notice(c, label + " ما تركّب", "جرّب مرة ثانية بعد شوي");
            }
        }
    }
}
