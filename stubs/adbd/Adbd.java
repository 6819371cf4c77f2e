// Stand-in for the TV's own adbd (ADB daemon): see the class comment below.
package adbd;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageParser;

/**
 * Stands in for the TV's own adbd (Android's debug daemon on TCP, 127.0.0.1:5555 on a real TV).
 * It speaks the classic ADB wire protocol (CNXN/AUTH/OPEN/OKAY/WRTE/CLSE), with or without key
 * checks, asks "the person" once for a new key, and runs the pm/cmd/appops commands the app
 * sends with the texts Android prints. It keeps its own state, and inside Robolectric's JVM
 * applies each change to Robolectric's package manager, permissions and app-ops, so the app
 * sees the result as it would on the TV. pm install also registers the archive's activities with
 * their intent filters, so an installed app opens from its launch intent.
 */
public final class Adbd implements Closeable {

    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /** false: no key check (an old or engineering build). */
    private final boolean auth;
    /** What the person answers on "Allow debugging?"; null: nobody answers. */
    public volatile Boolean userAccepts = true;
    /** How many times the TV showed that question. */
    public volatile int asked;
    /** The largest payload this adbd takes in one WRTE (it says so in its CNXN). */
    public volatile int maxData = 4096;
    /** A firmware that resets the default home when asked to change it, and refuses the change. */
    public volatile boolean homeLocked;
    /** Every shell command received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Protocol faults seen from the client (e.g. a WRTE larger than maxData). */
    public final List<String> faults = new CopyOnWriteArrayList<>();

    public final Set<String> disabled = new TreeSet<>(), suspended = new TreeSet<>(), installed = new TreeSet<>();
    public volatile String home = "";
    private final Set<String> keys = new TreeSet<>();
    private final ServerSocket server;

    /** auth false: no key check; true: keys checked, a new key asks the person once. port 0: any free one. */
    public Adbd(boolean auth, int port) throws Exception {
        this.auth = auth;
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "adbd-conn").start();
                } catch (Exception e) { return; }
            }
        }, "adbd");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    @Override public void close() { try { server.close(); } catch (Exception ignored) {} }

    /** Where pm keeps a received apk; named by content, so a test can tell Robolectric what it holds. */
    public static String staged(byte[] apk) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) h.append(String.format("%02x", b));
        return new File(System.getProperty("java.io.tmpdir"), "adbd-" + h + ".apk").getPath();
    }

    // ---- wire protocol ----

    private static void send(OutputStream o, int cmd, int a0, int a1, byte[] d) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(24 + d.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte x : d) sum += x & 0xff;
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(d.length).putInt(sum).putInt(~cmd).put(d);
        synchronized (o) { o.write(b.array()); o.flush(); }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            byte[] token = new byte[20];
            boolean online = false, offered = false;
            int nextId = 100, hostMax = 4096;
            // The one exec stream being fed (install): its ids, size, and what came so far.
            int exLocal = 0, exMine = 0;
            long exSize = 0;
            ByteArrayOutputStream exGot = null;
            for (;;) {
                byte[] h = new byte[24];
                in.readFully(h);
                ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = b.getInt(), a0 = b.getInt(), a1 = b.getInt(), len = b.getInt(), sum = b.getInt(), magic = b.getInt();
                byte[] d = new byte[len];
                in.readFully(d);
                int real = 0;
                for (byte x : d) real += x & 0xff;
                if (magic != ~cmd || real != sum) { faults.add("bad header"); return; }
                if (cmd == CNXN) {
                    hostMax = a1;
                    if (!auth) { online = true; cnxn(out); }
                    else { new SecureRandom().nextBytes(token); send(out, AUTH, 1, 0, token); }
                } else if (cmd == AUTH && a0 == 2) {
                    if (verifies(token, d)) { online = true; cnxn(out); }
                    else { new SecureRandom().nextBytes(token); send(out, AUTH, 1, 0, token); }
                } else if (cmd == AUTH && a0 == 3 && !offered) {
                    offered = true;
                    asked++;
                    Boolean yes = userAccepts;
                    if (yes == null) continue;          // the question stays on screen
                    if (!yes) return;                   // "Deny": the connection is dropped
                    synchronized (keys) { keys.add(new String(d, StandardCharsets.UTF_8).split("[ \0]")[0]); }
                    online = true;
                    cnxn(out);
                } else if (!online) {
                    faults.add("before auth: " + Integer.toHexString(cmd));
                    return;
                } else if (cmd == OPEN) {
                    String dest = new String(d, StandardCharsets.UTF_8).replace("\0", "");
                    int mine = nextId++;
                    // Only shell: and the exact exec:cmd package install -S form are served, and
                    // any other destination gets CLSE; the real adbd also serves other services,
                    // such as sync: and other exec: commands.
                    if (dest.startsWith("shell:")) {
                        send(out, OKAY, mine, a0, new byte[0]);
                        reply(out, mine, a0, hostMax, shell(dest.substring(6)));
                    } else if (dest.matches("exec:cmd package install -S \\d+")) {
                        send(out, OKAY, mine, a0, new byte[0]);
                        exLocal = a0; exMine = mine; exGot = new ByteArrayOutputStream();
                        exSize = Long.parseLong(dest.substring(dest.lastIndexOf(' ') + 1));
                        if (exSize == 0) { reply(out, mine, a0, hostMax, install(new byte[0], 0)); exGot = null; }
                    } else send(out, CLSE, 0, a0, new byte[0]);
                } else if (cmd == WRTE && exGot != null && a0 == exLocal && a1 == exMine) {
                    if (len > maxData) { faults.add("WRTE of " + len + " > maxdata " + maxData); return; }
                    exGot.write(d);
                    send(out, OKAY, exMine, exLocal, new byte[0]);
                    if (exGot.size() >= exSize) {
                        reply(out, exMine, exLocal, hostMax, install(exGot.toByteArray(), exSize));
                        exGot = null;
                    }
                }
                // OKAY and CLSE from the host need no answer here.
            }
        } catch (Exception ignored) {
            // the host went away
        }
    }

    private void cnxn(OutputStream out) throws Exception {
        send(out, CNXN, 0x01000001, maxData,
                "device::ro.product.name=tv;ro.product.model=TV;features=shell_v2,cmd\0".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(OutputStream out, int mine, int theirs, int hostMax, String text) throws Exception {
        byte[] all = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < all.length; i += hostMax) {
            byte[] part = new byte[Math.min(hostMax, all.length - i)];
            System.arraycopy(all, i, part, 0, part.length);
            send(out, WRTE, mine, theirs, part);
        }
        send(out, CLSE, mine, theirs, new byte[0]);
    }

    /** adbd checks the token as a SHA-1 digest signed with PKCS#1 v1.5 by one of the keys it trusts. */
    private boolean verifies(byte[] token, byte[] sig) {
        List<String> ks;
        synchronized (keys) { ks = new ArrayList<>(keys); }
        for (String k : ks) {
            try {
                Signature v = Signature.getInstance("NONEwithRSA");
                v.initVerify(decode(k));
                v.update(SHA1_INFO);
                v.update(token);
                if (v.verify(sig)) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /** Android's key blob: {words, n0inv, n[], rr[], e}, 32-bit little-endian words. */
    private static PublicKey decode(String b64) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(b64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < words; i++) n = n.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
        b.position(b.position() + 4 * words);
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(b.getInt())));
    }

    // ---- the shell ----

    /** sh's word splitting: quotes, backslashes, $VAR (empty here), and ';' between commands. */
    static List<List<String>> parse(String line) {
        List<List<String>> cmds = new ArrayList<>();
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        char q = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (q == '\'') { if (ch == '\'') q = 0; else w.append(ch); continue; }
            if (ch == '\\' && i + 1 < line.length()) { if (w == null) w = new StringBuilder(); w.append(line.charAt(++i)); continue; }
            // $NAME always expands to nothing here, where a real sh substitutes the variable's
            // value; |, &, > and < are likewise kept as plain characters instead of acting as the
            // shell's operators.
            if (ch == '$' && i + 1 < line.length() && (Character.isLetter(line.charAt(i + 1)) || line.charAt(i + 1) == '_')) {
                if (w == null) w = new StringBuilder();
                while (i + 1 < line.length() && (Character.isLetterOrDigit(line.charAt(i + 1)) || line.charAt(i + 1) == '_')) i++;
                continue;
            }
            if (q == '"') { if (ch == '"') q = 0; else w.append(ch); continue; }
            if (ch == '\'' || ch == '"') { if (w == null) w = new StringBuilder(); q = ch; continue; }
            if (ch == ' ' || ch == '\t' || ch == ';') {
                if (w != null) { words.add(w.toString()); w = null; }
                if (ch == ';' && !words.isEmpty()) { cmds.add(words); words = new ArrayList<>(); }
                continue;
            }
            if (w == null) w = new StringBuilder();
            w.append(ch);
        }
        if (w != null) words.add(w.toString());
        if (!words.isEmpty()) cmds.add(words);
        return cmds;
    }

    private String shell(String line) {
        commands.add(line);
        StringBuilder out = new StringBuilder();
        for (List<String> a : parse(line)) out.append(run(a));
        return out.toString();
    }

    private synchronized String run(List<String> a) {
        String all = String.join(" ", a);
        String last = a.get(a.size() - 1);
        if (all.matches("pm (disable-user|enable) --user 0 \\S+")) {
            boolean off = a.get(1).equals("disable-user");
            if (!isInstalled(last)) return unknown(a.get(1), last);
            if (off) disabled.add(last); else disabled.remove(last);
            PackageManager pm = pm();
            if (pm != null) pm.setApplicationEnabledSetting(last, off
                    ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            return "Package " + last + " new state: " + (off ? "disabled-user" : "enabled") + "\n";
        }
        if (all.equals("pm list packages -d")) {
            StringBuilder s = new StringBuilder();
            for (String p : new TreeSet<>(disabled)) s.append("package:").append(p).append('\n');
            return s.toString();
        }
        if (a.get(0).equals("pm") && (a.size() == 3 && a.get(1).matches("suspend|unsuspend")
                || a.size() == 5 && a.get(1).equals("suspend") && a.get(2).equals("--dialogMessage"))) {
            boolean on = a.get(1).equals("suspend");
            if (!isInstalled(last)) return unknown(a.get(1), last);
            if (on) suspended.add(last); else suspended.remove(last);
            PackageManager pm = pm();
            if (pm != null) {
                ApplicationInfo ai = Shadows.shadowOf(pm).getInternalMutablePackageInfo(last).applicationInfo;
                ai.flags = on ? ai.flags | ApplicationInfo.FLAG_SUSPENDED : ai.flags & ~ApplicationInfo.FLAG_SUSPENDED;
            }
            return "Package " + last + " new suspended state: " + on + "\n";
        }
        if (a.size() == 4 && all.startsWith("cmd package set-home-activity ")) {
            ComponentName cn = ComponentName.unflattenFromString(last);
            if (cn == null || !isHome(cn)) return "Error: Failed to set default home.\n";
            PackageManager pm = pm();
            List<ComponentName> set = new ArrayList<>();
            // Any change of home first drops the old default; a locked firmware stops there.
            if (pm != null) for (ResolveInfo ri : homes(pm)) {
                set.add(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                pm.clearPackagePreferredActivities(ri.activityInfo.packageName);
            }
            if (homeLocked) { home = ""; return "Error: Failed to set default home.\n"; }
            home = cn.flattenToShortString();
            if (pm != null) {
                IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
                f.addCategory(Intent.CATEGORY_HOME);
                f.addCategory(Intent.CATEGORY_DEFAULT);
                pm.addPreferredActivity(f, IntentFilter.MATCH_CATEGORY_EMPTY, set.toArray(new ComponentName[0]), cn);
            }
            return "Success\n";
        }
        if (a.size() == 4 && all.startsWith("pm grant ")) {
            if (!isInstalled(a.get(2))) return unknown("grant", a.get(2));
            Context app = app();
            // Robolectric's permissions change only for the app's own package; for any other
            // installed package this stub grants nothing yet prints the same empty output as a
            // success.
            if (app != null && a.get(2).equals(app.getPackageName()))
                Shadows.shadowOf((Application) app).grantPermissions(a.get(3));
            return "";
        }
        if (a.size() == 5 && all.startsWith("appops set ")) {
            Context app = app();
            if (app != null && a.get(2).equals(app.getPackageName())) {
                int mode = "allow".equals(a.get(4)) ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED;
                if (a.get(3).equals("REQUEST_INSTALL_PACKAGES"))
                    Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(mode == AppOpsManager.MODE_ALLOWED);
                else ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                        AppOpsManager.strDebugOpToOp(a.get(3)),
                        app.getApplicationInfo().uid, a.get(2), mode);
            }
            return "";
        }
        if (a.size() == 3 && all.startsWith("pm uninstall ")) {
            if (!isInstalled(last)) return "Failure [DELETE_FAILED_INTERNAL_ERROR]\n";
            installed.remove(last); disabled.remove(last); suspended.remove(last);
            PackageManager pm = pm();
            if (pm != null) Shadows.shadowOf(pm).deletePackage(last);
            return "Success\n";
        }
        // Any command outside the forms above gets this not-found text, even commands a real TV
        // shell has, such as ls or getprop.
        return "/system/bin/sh: " + a.get(0) + ": inaccessible or not found\n";
    }

    /** pm install: parse the apk (Robolectric's archive info stands for the parse), then install or refuse. */
    private synchronized String install(byte[] apk, long size) throws Exception {
        if (apk.length != size) return "Failure [INSTALL_FAILED_INVALID_APK: size mismatch]\n";
        String path = staged(apk);
        try (FileOutputStream f = new FileOutputStream(path)) { f.write(apk); }
        PackageManager pm = pm();
        PackageInfo pi = pm == null ? null : pm.getPackageArchiveInfo(path, 0);
        if (pi == null) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed parse during installPackageLI]\n";
        // Only a lower version code refuses an update; the real package manager also refuses an
        // update signed with a different certificate, which this stub never checks.
        try {
            PackageInfo old = pm.getPackageInfo(pi.packageName, 0);
            if (old.getLongVersionCode() > pi.getLongVersionCode())
                return "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]\n";
        } catch (PackageManager.NameNotFoundException fresh) { /* new install */ }
        installed.add(pi.packageName);
        Shadows.shadowOf(pm).installPackage(pi);
        // As the TV's package manager does, the archive's activities are registered with their intent filters.
        for (PackageParser.Activity act : ShadowPackageParser.callParsePackage(Paths.get(path)).activities) {
            ComponentName cn = new ComponentName(pi.packageName, act.info.name);
            Shadows.shadowOf(pm).addActivityIfNotPresent(cn);
            for (IntentFilter f : act.intents) Shadows.shadowOf(pm).addIntentFilterForActivity(cn, f);
        }
        return "Success\n";
    }

    private static String unknown(String verb, String pkg) {
        return "Exception occurred while executing '" + verb + "':\njava.lang.IllegalArgumentException: Unknown package: " + pkg + "\n";
    }

    private boolean isInstalled(String pkg) {
        if (installed.contains(pkg)) return true;
        PackageManager pm = pm();
        try { return pm != null && pm.getPackageInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS) != null; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    private boolean isHome(ComponentName cn) {
        PackageManager pm = pm();
        if (pm == null) return installed.contains(cn.getPackageName());
        for (ResolveInfo ri : homes(pm))
            if (ri.activityInfo.packageName.equals(cn.getPackageName()) && ri.activityInfo.name.equals(cn.getClassName())) return true;
        return false;
    }

    private static List<ResolveInfo> homes(PackageManager pm) {
        return pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    private static Context app() {
        try { return RuntimeEnvironment.getApplication(); } catch (Throwable outside) { return null; }
    }

    private static PackageManager pm() {
        Context c = app();
        return c == null ? null : c.getPackageManager();
    }
}
