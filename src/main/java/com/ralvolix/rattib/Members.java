/*
 * Keeps a registry of phones in the private "members" preferences as one JSON array under "list".
 * Each entry holds an id, a salted SHA-256 hash "h" of its secret, a name, a phone, "first" and
 * "seen" times, an admin flag and an optional perms array. Every read goes through all(), which
 * first runs the one-time guest migration, hashes any raw secret "s", and once makes the oldest
 * member admin. save() registers a phone and hands back its secret. Later calls present
 * "id.secret" as a bearer, which auth() checks against the stored hash before can(), isAdmin(),
 * me() and nameOf() act on it.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Members {
    /**
     * Shared by every newSecret() call, so all secrets come from one SecureRandom stream.
     */
    private static final SecureRandom RND = new SecureRandom();
    /**
     * Checked only when a new id registers in save(), so an id already in the list can always save
     * again.
     */
    private static final int MAX = 40;  // القدامى ما ينطردون - المسؤول يمسحهم

    // أذونات الجوال المعروفة
    static final String[] PERMS = {"lock", "talk", "call", "throw", "remote", "notes"};

    // أذونات الزوّار الافتراضية
    private static final String GUEST_DEFAULT = "[\"talk\",\"call\",\"throw\",\"notes\"]";

    private Members() { }

    // ترحيل لمرة وحدة: يشيل إذن «remote» من الزوّار ومن الأفراد غير المسؤولين
    private static void migrateGuest(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getBoolean("guest15", false)) return;
        try {
            JSONArray a;
            // Only a stored guest list is filtered; with none stored, GUEST_DEFAULT stays in
            // effect and it has no "remote".
            if (p.contains("guest")) {
                a = new JSONArray(p.getString("guest", "[]"));
                JSONArray out = new JSONArray();
                for (int i = 0; i < a.length(); i++)
                    if (!"remote".equals(a.optString(i))) out.put(a.optString(i));
                p.edit().putString("guest", out.toString()).apply();
            }
            a = new JSONArray(p.getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.optJSONObject(i);
                if (m == null || m.optBoolean("admin") || m.optJSONArray("perms") == null) continue;
                JSONArray o = m.optJSONArray("perms");
                JSONArray out = new JSONArray();
                for (int j = 0; j < o.length(); j++)
                    if (!"remote".equals(o.optString(j))) out.put(o.optString(j));
                m.put("perms", out);
            }
            p.edit().putString("list", a.toString()).apply();
        } catch (Exception ignored) { }
        p.edit().putBoolean("guest15", true).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("members", Context.MODE_PRIVATE);
    }

    /**
     * Callers change the returned objects in place and write the whole array back themselves, so
     * every change is a read-modify-write of the full list. A stored list that fails to parse is
     * treated as empty.
     */
    private static JSONArray all(Context c) {
        migrateGuest(c);
        JSONArray list;
        try { list = new JSONArray(prefs(c).getString("list", "[]")); }
        catch (Exception e) { list = new JSONArray(); }
        boolean changed = false;
        for (int i = 0; i < list.length(); i++) {      // هجرة: الكلمة السر الخام تتحوّل تجزئة، وتنمسح
            JSONObject m = list.optJSONObject(i);
            if (m != null && !m.optString("s").isEmpty()) {
                try { m.put("h", hash(m.optString("s"))).remove("s"); changed = true; }
                catch (Exception ignored) { }
            }
        }
        if (changed) prefs(c).edit().putString("list", list.toString()).apply();
        // لو ما تعيّن مسؤول من قبل: الأقدم يصير مسؤول، مرة وحدة
        if (!prefs(c).getBoolean("adminInit", false) && list.length() > 0) {
            JSONObject first = null;
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.optJSONObject(i);
                // Strict less-than keeps the earlier position on ties, and an entry with no
                // "first" reads as 0 and wins; e.g. firsts 500, 0 and 300 pick the second entry.
                if (m != null && (first == null || m.optLong("first") < first.optLong("first"))) first = m;
            }
            if (first != null) try { first.put("admin", true); } catch (Exception ignored) { }
            // adminInit is written even when every entry was null, so this election runs at most
            // once.
            prefs(c).edit().putString("list", list.toString()).putBoolean("adminInit", true).apply();
        }
        return list;
    }

    // القائمة للعرض - بدون التجزئة
    static synchronized JSONArray list(Context c) {
        // Entries that are not objects are skipped. perms shows the effective set, so a member
        // without its own array shows the current guest list.
        JSONArray a = all(c), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m == null) continue;
            try {
                out.put(new JSONObject().put("id", m.optString("id")).put("name", m.optString("name"))
                        .put("phone", m.optString("phone"))
                        .put("seen", m.optLong("seen"))
                        .put("admin", m.optBoolean("admin"))
                        .put("perms", perms(c, m)));
            } catch (Exception ignored) {}
        }
        return out;
    }

    // تسجيل جوال جديد أو تحديث اسمه ورقمه - يرجّع الكلمة السر وهل هو مسؤول
    static synchronized JSONObject save(Context c, String id, String existingSecret, String name, String phone) {
        JSONObject out = new JSONObject();
        try {
            // Inputs are normalised before validation: the id is trimmed, the name is cleaned and
            // cut to 24 characters, and the phone is stripped to digits and '+'; e.g. " +966 (50)
            // 123" becomes "+96650123".
            if (id == null) id = ""; else id = id.trim();
            name = clean(name, 24);
            phone = phone == null ? "" : phone.replaceAll("[^0-9+]", "");
            // Ids must be 8 to 32 ASCII letters or digits, so an id that is blank after trimming
            // fails here.
            if (!id.matches("[A-Za-z0-9]{8,32}")) return out.put("error", "جوال مو معروف");
            if (name.isEmpty()) return out.put("error", "اكتب اسمك");
            if (phone.length() > 16) phone = phone.substring(0, 16);

            JSONArray a = all(c);
            long now = System.currentTimeMillis();
            JSONObject me = null;
            boolean hasAdmin = false;
            for (int i = 0; i < a.length(); i++) {
                // getJSONObject throws on a non-object entry, which sends the whole call to the
                // generic error at the end.
                JSONObject m = a.getJSONObject(i);
                if (m.optBoolean("admin")) hasAdmin = true;
                if (id.equals(m.optString("id"))) me = m;
            }
            String secret;
            if (me != null) {
                // مسجّل من قبل: لو له تجزئة لازم الكلمة السر تطابقها
                String h = me.optString("h");
                // A known id that has a hash accepts the call only when existingSecret hashes to
                // it. Otherwise it returns "taken" and leaves the entry unchanged.
                if (!h.isEmpty() && (existingSecret == null || !same(h, hash(existingSecret)))) return out.put("error", "taken");
                secret = existingSecret;
                // An entry without a hash gets a fresh secret, and that secret is returned. With a
                // hash, the caller's own secret is echoed back.
                if (h.isEmpty()) { secret = newSecret(); me.put("h", hash(secret)); }
                me.put("name", name).put("phone", phone).put("seen", now);
            } else {
                if (a.length() >= MAX)
                    return out.put("error", "الأفراد كثيرين: امسح القدامى من الإعدادات");
                // A newcomer becomes admin only when no entry is admin and adminInit was never
                // set. After the first save the flag stays set, so this no longer happens even if
                // every admin is later removed.
                boolean makeAdmin = !hasAdmin && !prefs(c).getBoolean("adminInit", false);
                secret = newSecret();
                me = new JSONObject().put("id", id).put("h", hash(secret))
                        .put("name", name).put("phone", phone)
                        .put("first", now).put("seen", now)
                        .put("admin", makeAdmin)
                        .put("perms", guest(c));
                a.put(me);
            }
            // adminInit is set on every successful save, so the oldest-member election in all()
            // cannot run after this.
            prefs(c).edit().putString("list", a.toString()).putBoolean("adminInit", true).apply();
            // جوال جديد صار المسؤول: تنبيه على الجهاز لو ما كان صاحبه
            if (me.optBoolean("admin") && me.optLong("first") == now)
                Overlay.notice(c, "«" + name + "» صار المسؤول",
                        "لو مو أنت، امسحه من صفحة «البيت» في جوالك أو من «ريموت الجوال» في الإعدادات");
            // Only the hash is stored, so the secret returned here cannot be read back from the
            // list later.
            return out.put("secret", secret).put("admin", me.optBoolean("admin"));
        } catch (Exception e) { try { return out.put("error", "ما زبط"); } catch (Exception ignored) {} }
        return out;
    }

    // الهوية من «المعرّف.الكلمة السر»
    static synchronized JSONObject auth(Context c, String bearer) {
        // The bearer is split at the first '.', so the secret part may itself contain dots. The
        // stored object is returned, not a copy.
        if (bearer == null) return null;
        int i = bearer.indexOf('.');
        if (i < 0) return null;
        String id = bearer.substring(0, i), secret = bearer.substring(i + 1);
        JSONArray a = all(c);
        for (int j = 0; j < a.length(); j++) {
            JSONObject m = a.optJSONObject(j);
            if (m == null || !id.equals(m.optString("id"))) continue;
            // الجوال لازم يكون مسجل؛ ما فيه حسابات قديمة مفتوحة للجميع
            if (m.optString("h").isEmpty() || !same(m.optString("h"), hash(secret))) continue;
            return m;
        }
        return null;
    }

    // المسؤول يقدر كل شي؛ غيره بأذوناته، والمجهول بأذونات الزوّار
    static boolean can(Context c, String bearer, String perm) {
        // Not synchronized itself; auth() and guest() each take the class lock separately. A
        // bearer that fails auth is judged by the guest permissions, the same as no bearer.
        JSONObject m = auth(c, bearer);
        if (m != null && m.optBoolean("admin")) return true;
        JSONArray p = m != null ? perms(c, m) : guest(c);
        for (int i = 0; i < p.length(); i++) if (perm.equals(p.optString(i))) return true;
        return false;
    }

    // تجزئة SHA-256 مع بادئة ثابتة
    private static String hash(String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(("rattib-member:" + secret).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits under Locale.US, giving 64 characters.
            for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    // هو المسؤول؟
    static boolean isAdmin(Context c, String bearer) {
        JSONObject m = auth(c, bearer);
        return m != null && m.optBoolean("admin");
    }

    // حالتي: معروف؟ مسؤول؟ وأذوناتي الفعلية
    static JSONObject me(Context c, String bearer) {
        // Each permission goes through can(), which runs auth() again, so with the six PERMS
        // entries the bearer is checked seven times.
        JSONObject m = auth(c, bearer), out = new JSONObject();
        try {
            out.put("known", m != null).put("admin", m != null && m.optBoolean("admin"));
            // نفس can() لكل إذن
            JSONArray p = new JSONArray();
            for (String perm : PERMS) if (can(c, bearer, perm)) p.put(perm);
            out.put("perms", p);
        } catch (Exception ignored) {}
        return out;
    }

    // أذوناته: أذونات الزوّار لو ما له إعداد خاص
    private static JSONArray perms(Context c, JSONObject m) {
        // An empty perms array is returned as it is, meaning no permissions rather than guest
        // ones.
        JSONArray p = m.optJSONArray("perms");
        if (p != null) return p;
        return guest(c);
    }

    // أذونات الزوّار
    static synchronized JSONArray guest(Context c) {
        migrateGuest(c);
        // Without a stored "guest" key the default list applies; a value that fails to parse
        // yields no permissions at all.
        try { return new JSONArray(prefs(c).getString("guest", GUEST_DEFAULT)); }
        catch (Exception e) { return new JSONArray(); }
    }

    // تحديث أذونات الزوّار أو فرد
    static synchronized String set(Context c, String id, boolean admin, JSONArray perms) {
        // Unknown names are dropped and duplicates kept; e.g. ["talk","fly","talk"] becomes
        // ["talk","talk"]. The result is null on success, otherwise an error message.
        JSONArray clean = new JSONArray();                 // ينظف: أسماء معروفة بس
        for (int i = 0; perms != null && i < perms.length(); i++)
            for (String p : PERMS) if (p.equals(perms.optString(i))) { clean.put(p); break; }
        // The id "guest" updates the guest list instead of a member, and the admin argument is not
        // used then.
        if ("guest".equals(id)) {
            prefs(c).edit().putString("guest", clean.toString()).apply();
            return null;
        }
        JSONArray a = all(c);
        JSONObject me = null;
        int admins = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m == null) continue;
            if (m.optBoolean("admin")) admins++;
            if (id != null && id.equals(m.optString("id"))) me = m;
        }
        if (me == null) return "مو موجود";
        // Only demoting the sole remaining admin is refused here; promotions and perms changes are
        // not limited.
        if (!admin && me.optBoolean("admin") && admins <= 1)
            return "لازم يبقى مسؤول واحد على الأقل";
        try { me.put("admin", admin).put("perms", clean); }
        catch (Exception e) { return "ما زبط"; }
        prefs(c).edit().putString("list", a.toString()).apply();
        return null;
    }

    // قلب المسؤولية لفرد مع إبقاء أذوناته
    static synchronized String toggleAdmin(Context c, String id) {
        // Passes the effective perms, so a member without its own array ends up holding a copy of
        // the current guest list. The nested call into synchronized set() works because the class
        // lock is reentrant.
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null && m.optString("id").equals(id))
                return set(c, id, !m.optBoolean("admin"), perms(c, m));
        }
        return "مو موجود";
    }

    // آخر ظهور - تحديث مخفف (كل 10 دقايق بس، ما يكتب بكل طلب)
    static synchronized void seen(Context c, String bearer) {
        // The age check uses the object from auth(). The write then re-reads the list through
        // all() and updates the entry with the same id before saving.
        JSONObject me = auth(c, bearer);
        if (me == null) return;
        long now = System.currentTimeMillis();
        if (now - me.optLong("seen") < 600000) return;
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null && m.optString("id").equals(me.optString("id"))) {
                try { m.put("seen", now); } catch (Exception ignored) {}
                prefs(c).edit().putString("list", a.toString()).apply();
                return;
            }
        }
    }

    // حذف فرد
    static synchronized void remove(Context c, String id) {
        // No admin check is made here, unlike set(), so the last admin can be removed. An unknown
        // id rewrites the list without it; entries that are not objects are also dropped.
        JSONArray a = all(c), keep = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null && !m.optString("id").equals(id)) keep.put(m);
        }
        prefs(c).edit().putString("list", keep.toString()).apply();
    }

    // اسم صاحب الجوال، أو الاسم المرسل بعد تنظيفه
    static String nameOf(Context c, String bearer, String fallback) {
        JSONObject m = auth(c, bearer);
        // The fallback goes through the same cleaning and 24-character cut as names in save().
        return m != null ? m.optString("name") : clean(fallback, 24);
    }

    // تنظيف نص وقصّه
    static String clean(String s, int max) {
        if (s == null) return "";
        // Angle brackets, double quotes and control characters are removed before trimming; e.g. "
        // <x>\"y\"\n" becomes "xy".
        s = s.replaceAll("[<>\"\\p{Cntrl}]", "").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String newSecret() {
        String c = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(c.charAt(RND.nextInt(c.length())));
        return sb.toString();
    }

    /**
     * MessageDigest.isEqual is used so the comparison time does not depend on where the strings
     * first differ. A null second argument gives false.
     */
    private static boolean same(String a, String b) {
        if (b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }
}
