/*
 * Builds the settings and background images for a greeting screen that MajlisActivity shows.
 * Built-in presets supply the default ink, frame, font, background kind, pattern, effects and
 * phrases. A JSON object stored under "majlis" inside the "cfg" string of the "ui" preferences
 * overrides them field by field. sync fetches a gallery index and its photos into a private
 * "majlis" folder. walls and pool turn a background kind into an ordered list of Walls.Wall built
 * from bundled lists, downloaded photos and guest photos. start, stop and running control the
 * activity through its static current field.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Majlis {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private Majlis() {}

    // === وصفة المواسم === الإطار والزخرفة والعبارة لكلّ مناسبة.
    static final Preset[] PRESETS = {
            new Preset("welcome", "استقبال", "gold", "cartouche", "ruqaa", "design", "none", false, true,
                    "حياكم الله", "يا هلا ومرحبا", "أهلاً وسهلاً", "نوّرتوا المجلس", "البيت بيتكم"),
            new Preset("coffee", "قهوة", "copper", "rawasheen", "ruqaa", "design", "none", false, true,
                    "تفضلوا القهوة", "حياكم على فنجال", "قهوتكم جاهزة", "يا هلا بالضيف"),
            new Preset("ramadan", "رمضان", "gold", "arch", "amiri", "design", "stars", true, true,
                    "رمضان كريم", "مبارك عليكم الشهر", "تقبّل الله صيامكم وقيامكم"),
            new Preset("eid", "العيد", "gold", "medallion", "ruqaa", "design", "stars", true, true,
                    "عيدكم مبارك", "كل عام وأنتم بخير", "عساكم من عوّاده", "تقبّل الله منا ومنكم"),
            new Preset("jumuah", "جمعة", "gold", "medallion", "amiri", "haram", "stars", false, true,
                    "جمعة مباركة", "اللهم صلِّ وسلّم على نبينا محمد", "اللهم اجعلها جمعة خير"),
            new Preset("wedding", "زواج", "rose", "arch", "ruqaa", "design", "none", true, true,
                    "ألف ألف مبروك", "بارك الله لهما وبارك عليهما وجمع بينهما في خير", "حيّاكم في فرحتنا"),
            new Preset("grad", "تخرّج", "gold", "glass", "kufi", "design", "none", true, true,
                    "مبروك التخرّج", "فخورين فيك", "إلى العُلا"),
            new Preset("success", "نجاح", "gold", "cartouche", "kufi", "design", "none", true, true,
                    "مبروك النجاح", "مبروك الترقية", "فخورين فيك", "تستاهل كل خير"),
            new Preset("baby", "مولود", "silver", "glass", "amiri", "design", "none", true, true,
                    "حيّاكم في فرحتنا", "جعله الله من الصالحين", "الحمد لله على السلامة"),
            new Preset("hajj", "حج", "gold", "manuscript", "amiri", "haram", "stars", false, true,
                    "حجّاً مبروراً وسعياً مشكوراً", "الحمد لله على السلامة", "تقبّل الله منكم"),
            new Preset("salama", "سلامة", "pearl", "glass", "amiri", "design", "none", false, true,
                    "الحمد لله على السلامة", "طهور إن شاء الله", "حمدًا لله على سلامتكم"),
            new Preset("national", "اليوم الوطني", "green", "sadu", "kufi", "design", "none", false, true,
                    "دام عزّك يا وطن", "همّة حتى القمّة", "عزّنا بطبعنا"),
            new Preset("condolence", "عزاء", "white", "none", "amiri", "calm", "none", false, false,
                    "إنّا لله وإنّا إليه راجعون", "عظّم الله أجركم", "اللهم اغفر له وارحمه"),
            new Preset("free", "عبارتك", "gold", "glass", "ruqaa", "city", "none", false, true,
                    "حياكم الله"),
    };

    /**
     * One season recipe: defaults for the config keys ink, frame, font, bg, pattern, dust and
     * shimmer, plus the phrases offered for that occasion; presets() exports exactly these fields.
     */
    static final class Preset {
        final String id, name, ink, frame, font, bg, pattern;
        final boolean dust, shimmer;
        final String[] phrases;

        /**
         * The varargs array becomes the phrases field as given, and its order decides which phrase
         * each value of the pi counter selects in phrase().
         */
        Preset(String id, String name, String ink, String frame, String font, String bg, String pattern,
               boolean dust, boolean shimmer, String... phrases) {
            this.id = id; this.name = name; this.ink = ink; this.frame = frame; this.font = font;
            this.bg = bg; this.pattern = pattern; this.dust = dust; this.shimmer = shimmer; this.phrases = phrases;
        }
    }

    // الوصفة بالمُعرّف — مجهول يقع على القالب الأوّل.
    static Preset preset(JSONObject cfg) {
        // A missing key and an unknown id both resolve to "welcome", because that preset is also
        // PRESETS[0].
        String id = cfg.optString("preset", "welcome");
        for (Preset p : PRESETS) if (p.id.equals(id)) return p;
        return PRESETS[0];
    }

    // الحقل من القالب إذا لم يضبطه المصمّم صراحة.
    static String opt(JSONObject cfg, String key, String fallback) {
        // A key set to an empty string counts as unset, so the preset value wins; a designer
        // cannot force an empty value through this method.
        String v = cfg.optString(key, "");
        return v.isEmpty() ? fallback : v;
    }

    // المفتاح الغائب أو الفارغ (null) يعيد القيمة البديلة.
    static boolean flag(JSONObject cfg, String key, boolean fallback) {
        // Only a present, non-null key is read, so an explicit false in the config overrides a
        // true default from the preset.
        return !cfg.has(key) || cfg.isNull(key) ? fallback : cfg.optBoolean(key, fallback);
    }

    // === العبارات ===
    static List<String> phrases(JSONObject cfg) {
        List<String> out = new ArrayList<>();
        // The custom phrase is trimmed, so the duplicate check below compares trimmed text with
        // the preset phrases.
        String custom = cfg.optString("phrase", "").trim();
        // المخصّصة أولاً دائماً، ثم عبارات الوصفة دون تكرارها.
        if (!custom.isEmpty()) out.add(custom);
        // Only exact matches with the custom phrase are dropped: a custom phrase equal to one of
        // three preset phrases yields three entries, not four.
        for (String c : preset(cfg).phrases) if (!c.equals(custom)) out.add(c);
        return out;
    }

    // العبارة بحسب العدّاد pi دوراناً على القائمة.
    static String phrase(JSONObject cfg) {
        List<String> p = phrases(cfg);
        // The list is never empty, because every preset has at least one phrase; floorMod keeps
        // negative counters in range, so with three phrases pi = -1 gives index 2 and pi = 4 gives
        // index 1.
        return p.get(Math.floorMod(cfg.optInt("pi", 0), p.size()));
    }

    // === الضبط ===
    static JSONObject cfg(Context c) {
        // Unreadable or missing settings yield an empty object, so every lookup falls back to the
        // preset defaults instead of failing.
        try {
            JSONObject all = new JSONObject(
                    c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"));
            JSONObject m = all.optJSONObject("majlis");
            return m == null ? new JSONObject() : m;
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Synchronized on the class, so this read-modify-write of the whole "cfg" string cannot
     * interleave with another save, and it also waits for a running sync, which holds the same
     * lock.
     */
    static synchronized void save(Context c, JSONObject m) throws Exception {
        SharedPreferences p = c.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // Unlike cfg(), a malformed stored string throws here instead of being replaced, so the
        // other sections of the object are never overwritten with an empty one.
        JSONObject all = new JSONObject(p.getString("cfg", "{}"));
        JSONObject cur = all.optJSONObject("majlis");
        if (cur == null) cur = new JSONObject();
        // تبديل الوصفة يمحو حقولها السابقة قبل دمج الجديد.
        if (m.has("preset") && !m.optString("preset").equals(cur.optString("preset")))
            for (String k : new String[] { "phrase", "pi", "ink", "frame", "font", "bg", "pattern", "dust", "shimmer" })
                cur.remove(k);
        // Shallow merge: each key in m replaces the whole stored value, including nested objects,
        // and keys absent from m keep their stored values.
        for (java.util.Iterator<String> it = m.keys(); it.hasNext(); ) {
            String k = it.next();
            cur.put(k, m.get(k));
        }
        all.put("majlis", cur);
        // commit writes synchronously, so a cfg() call made right after save returns already sees
        // the new values.
        p.edit().putString("cfg", all.toString()).commit();
    }

    // === التشغيل ===
    static void start(Context c) {
        // NEW_TASK lets the activity start from a context that is not an activity, such as a
        // service or the application.
        c.startActivity(new Intent(c, MajlisActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void stop() {
        // With no running activity this does nothing; otherwise exit runs on that activity's UI
        // thread, whatever thread calls stop.
        MajlisActivity a = MajlisActivity.current;
        if (a != null) a.runOnUiThread(a::exit);
    }

    static boolean running() { return MajlisActivity.current != null; }

    /**
     * Serialises every preset in PRESETS order, including its phrase list, so a settings screen
     * can show the same defaults that preset() applies.
     */
    static JSONArray presets() throws Exception {
        JSONArray a = new JSONArray();
        for (Preset p : PRESETS) {
            JSONArray ph = new JSONArray();
            for (String s : p.phrases) ph.put(s);
            a.put(new JSONObject()
                    .put("id", p.id).put("name", p.name)
                    .put("ink", p.ink).put("frame", p.frame).put("font", p.font)
                    .put("bg", p.bg).put("pattern", p.pattern)
                    .put("dust", p.dust).put("shimmer", p.shimmer)
                    .put("phrases", ph));
        }
        return a;
    }

    // === الصور ===
    static File dir(Context c) {
        // Created on demand on every call; callers then build file paths inside this folder.
        File d = new File(c.getFilesDir(), "majlis");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static JSONObject gallery(Context c) {
        File f = new File(dir(c), "majlis.json");
        // A missing, unreadable or malformed index yields an empty object, and every lookup below
        // treats that as having no photos.
        try { return f.exists() ? new JSONObject(new String(read(f), "UTF-8")) : new JSONObject(); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * An entry matches on its own id or on any alias in its "for" array; the first matching entry
     * in list order wins, so an id on a later entry loses to an alias on an earlier one.
     */
    private static JSONObject entry(JSONObject gallery, String city) {
        JSONArray cities = gallery.optJSONArray("cities");
        for (int i = 0; cities != null && i < cities.length(); i++) {
            JSONObject e = cities.optJSONObject(i);
            if (e == null) continue;
            if (city.equals(e.optString("id"))) return e;
            JSONArray map = e.optJSONArray("for");
            for (int j = 0; map != null && j < map.length(); j++)
                if (city.equals(map.optString(j))) return e;
        }
        return null;
    }

    // الصور المنزّلة لمدينة بعينها، أو لكلّ مدن المجموعة (أو كلّها إن غابت المجموعة).
    private static List<Walls.Wall> remote(Context c, String city, String group) {
        // A given city ignores group; with both null, every city entry is taken.
        List<Walls.Wall> out = new ArrayList<>();
        JSONObject gallery = gallery(c);
        JSONArray cities = gallery.optJSONArray("cities");
        List<JSONObject> picked = new ArrayList<>();
        if (city != null) {
            JSONObject e = entry(gallery, city);
            if (e != null) picked.add(e);
        } else {
            for (int i = 0; cities != null && i < cities.length(); i++) {
                JSONObject e = cities.optJSONObject(i);
                if (e != null && (group == null || group.equals(e.optString("group")))) picked.add(e);
            }
        }
        for (JSONObject e : picked) {
            JSONArray photos = e.optJSONArray("photos");
            for (int i = 0; photos != null && i < photos.length(); i++) {
                JSONObject ph = photos.optJSONObject(i);
                // A missing file has length 0, so only photos that are fully downloaded become
                // walls; the "mj:" prefix plus the file name is the id that the city case of
                // walls() uses to drop duplicates.
                File f = new File(dir(c), ph.optString("f"));
                if (f.length() > 0) out.add(new Walls.Wall("mj:" + ph.optString("f"), ph.optString("t"),
                        f.getPath(), ph.optString("c"), null));
            }
        }
        return out;
    }

    // صور المناسبة المنزّلة فعلاً.
    private static List<Walls.Wall> occasion(Context c, String preset) {
        List<Walls.Wall> out = new ArrayList<>();
        // Occasion photos are looked up by preset id in the index's "occasions" array, apart from
        // the city entries.
        JSONObject o = occasionEntry(gallery(c), preset);
        JSONArray photos = o == null ? null : o.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject ph = photos.optJSONObject(i);
            File f = new File(dir(c), ph.optString("f"));
            if (f.length() > 0) out.add(new Walls.Wall("mj:" + ph.optString("f"), ph.optString("t"),
                    f.getPath(), ph.optString("c"), null));
        }
        return out;
    }

    private static JSONObject occasionEntry(JSONObject gallery, String preset) {
        JSONArray occasions = gallery.optJSONArray("occasions");
        for (int i = 0; occasions != null && i < occasions.length(); i++) {
            JSONObject e = occasions.optJSONObject(i);
            if (e != null && preset.equals(e.optString("id"))) return e;
        }
        return null;
    }

    /**
     * Same as the full sync, but with no per-group callback.
     */
    static boolean sync(Context c, JSONObject cfg, String kind) {
        return sync(c, cfg, kind, null);
    }

    // يحدّث الفهرس مرّة في اليوم ثم ينزّل الصور الناقصة للنوع المطلوب؛
    // يعيد true إن تغيّر شيء، ويستدعي onAdded بعد كلّ مجموعة أُضيفت صورها.
    static synchronized boolean sync(Context c, JSONObject cfg, String kind, Runnable onAdded) {
        File g = new File(dir(c), "majlis.json");
        boolean changed = false;
        // 864e5 ms is 24 hours; if the refresh fails, the error is logged and the existing index
        // is still used, while a successful refresh counts as a change even when the contents are
        // the same.
        if (!g.exists() || System.currentTimeMillis() - g.lastModified() > 864e5) try {
            get(c, "majlis.json", g);
            changed = true;
        } catch (Exception e) { android.util.Log.w("rattib", "majlis list: " + e); }
        JSONObject gallery = gallery(c);
        List<JSONObject> want = new ArrayList<>();
        JSONArray cities = gallery.optJSONArray("cities");
        for (int i = 0; cities != null && i < cities.length(); i++) {
            JSONObject e = cities.optJSONObject(i);
            if (e == null) continue;
            String grp = e.optString("group"), id = e.optString("id");
            {
                // Maps a background kind to city entries: "saudi", "gulf" and "arab" pick by
                // group, "all" and "city" take every entry, "haram" takes makkah and madinah, "sa"
                // takes only alula, and "album" or "design" take none here.
                if (("saudi".equals(kind) && "sa".equals(grp))
                        || ("gulf".equals(kind) && "gulf".equals(grp))
                        || ("arab".equals(kind) && "arab".equals(grp))
                        || "all".equals(kind)
                        || "city".equals(kind)
                        || ("haram".equals(kind) && ("makkah".equals(id) || "madinah".equals(id)))
                        || ("sa".equals(kind) && "alula".equals(id)))
                    want.add(e);
            }
        }
        // The user's own city goes first; for "album" and "design" it is inserted, because the
        // filter above added nothing for those kinds.
        if ("city".equals(kind) || "album".equals(kind) || "design".equals(kind)
                || "all".equals(kind)) {
            String city = cityId(c, cfg);
            JSONObject mine = entry(gallery, city);
            if (mine != null) { want.remove(mine); want.add(0, mine); }
        }
        // صور المناسبة أولاً.
        if ("design".equals(kind)) {
            // Inserted after the city move, so for "design" the order becomes occasion, own city,
            // and then the rest.
            JSONObject o = occasionEntry(gallery, cfg.optString("preset", "welcome"));
            if (o != null) want.add(0, o);
        }
        for (JSONObject e : want) {
            JSONArray photos = e.optJSONArray("photos");
            boolean added = false;
            for (int i = 0; photos != null && i < photos.length(); i++) {
                String f = photos.optJSONObject(i).optString("f");
                // Only lowercase letters, digits, dots and dashes are allowed, so a name from the
                // index cannot contain a slash and leave the folder.
                if (!f.matches("[a-z0-9.-]+")) continue;
                File out = new File(dir(c), f);
                // A file already on disk is not fetched again, so repeated syncs resume where an
                // earlier one stopped.
                if (out.length() > 0) continue;
                // The first failed photo ends the whole sync and returns what changed so far;
                // later photos wait for the next call.
                try { get(c, f, out); changed = added = true; }
                catch (Exception ex) { android.util.Log.w("rattib", "majlis photo "
                        + f + ": " + ex); return changed; }
            }
            // Runs once per group that gained at least one file, so a caller can reload images
            // while downloads continue.
            if (added && onAdded != null) onAdded.run();
        }
        return changed;
    }

    // التنزيل إلى ملف .part ثم إعادة تسميته؛ أقصى حجم 8 ميغا.
    private static void get(Context c, String key, File out) throws Exception {
        // Every file, including the index, comes from the same "/f/" path on the Cloud base URL,
        // with a 15 s connect timeout and a 30 s read timeout.
        HttpURLConnection cx = (HttpURLConnection) new URL(Cloud.base(c) + "/f/" + key).openConnection();
        cx.setRequestProperty("X-Rattib", "1");
        cx.setConnectTimeout(15000);
        cx.setReadTimeout(30000);
        try {
            File part = new File(out.getPath() + ".part");
            try (InputStream in = cx.getInputStream();
                 OutputStream os = new java.io.FileOutputStream(part)) {
                // Any status other than 200 throws before a byte is written, so an error body is
                // never saved as a photo.
                if (cx.getResponseCode() != 200) throw new IOException("HTTP " + cx.getResponseCode());
                byte[] b = new byte[32 * 1024];
                long n = 0;
                // The limit is 8 × 1024 × 1024 = 8,388,608 bytes; a larger download throws before
                // the rename, so out stays absent and is tried again on the next sync.
                for (int r; (r = in.read(b)) > 0; ) { os.write(b, 0, r); if ((n += r) > 8 * 1024 * 1024) throw new IOException("كبير"); }
            }
            // The rename makes out appear only once the file is complete, so the length checks in
            // sync and remote never see half-written files.
            if (!part.renameTo(out)) { part.delete(); throw new IOException("rename"); }
        } finally { cx.disconnect(); }
    }

    private static byte[] read(File f) throws Exception {
        // The buffer is sized from the file length; the loop covers short reads, and if the file
        // shrinks meanwhile the unread tail stays zero.
        byte[] b = new byte[(int) f.length()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            int off = 0;
            while (off < b.length) { int n = in.read(b, off, b.length - off); if (n < 0) break; off += n; }
        }
        return b;
    }

    static String cityId(Context c, JSONObject cfg) {
        String id = cfg.optString("city", "");
        // An empty or missing "city" falls back to the device's current city from Cities.
        return id.isEmpty() ? Cities.current(c).id : id;
    }

    // الخلفية البديلة لكلّ وصفة حين لا صور لمناسبتها.
    private static final String[][] DESIGN_FALLBACK = {
        { "welcome", "city" },
        { "coffee", "city" },
        { "ramadan", "haram" },
        { "eid", "city" },
        { "wedding", "nature" },
        { "grad", "city" },
        { "success", "city" },
        { "baby", "nature" },
        { "salama", "nature" },
        { "national", "sa" }
    };

    /**
     * Presets not in the table, such as jumuah, hajj, condolence and free, fall back to "city".
     */
    private static String fallback(String preset) {
        for (String[] m : DESIGN_FALLBACK) if (m[0].equals(preset)) return m[1];
        return "city";
    }

    /**
     * Some kinds fall back to others when empty: design to its preset's fallback, album to city,
     * arab to gulf, and gulf to saudi; every chain ends at a kind that does not recurse.
     */
    static List<Walls.Wall> walls(Context c, JSONObject cfg, String kind) {
        List<Walls.Wall> out = new ArrayList<>();
        switch (kind) {
            case "design": {
                String preset = cfg.optString("preset", "welcome");
                out.addAll(occasion(c, preset));
                if (out.isEmpty()) return walls(c, cfg, fallback(preset));
                break;
            }
            case "album":
                out.addAll(Walls.list(c, "album"));
                if (out.isEmpty()) return walls(c, cfg, "city");
                break;
            case "nature":
                out.addAll(Walls.list(c, "nature"));
                break;
            case "mesh":
                out.addAll(Walls.list(c, "mesh"));
                break;
            case "calm":
                // Keeps only the mesh walls with the ids night, sea and graphite.
                for (Walls.Wall w : Walls.list(c, "mesh"))
                    if ("night".equals(w.id) || "sea".equals(w.id) || "graphite".equals(w.id))
                        out.add(w);
                break;
            case "haram": // مكة أو المدينة
                // By the CITY table, sa01 and sa02 are the bundled Makkah and Madinah images, to
                // which the downloaded photos of those two cities are added.
                for (Walls.Wall w : Walls.list(c, "sa"))
                    if (w.file.endsWith("sa01.jpg") || w.file.endsWith("sa02.jpg")) out.add(w);
                out.addAll(remote(c, "makkah", null));
                out.addAll(remote(c, "madinah", null));
                break;
            case "saudi":
                out.addAll(Walls.list(c, "sa"));
                out.addAll(remote(c, null, "sa"));
                break;
            case "gulf":
                out.addAll(remote(c, null, "gulf"));
                if (out.isEmpty()) return walls(c, cfg, "saudi");
                break;
            case "arab":
                out.addAll(remote(c, null, "arab"));
                if (out.isEmpty()) return walls(c, cfg, "gulf");
                break;
            case "all":
                out.addAll(Walls.list(c, "sa"));
                out.addAll(remote(c, null, null)); break;
            case "city": {
                String city = cityId(c, cfg);
                List<Walls.Wall> mine = new ArrayList<>(), others = new ArrayList<>();
                for (Walls.Wall w : Walls.list(c, "sa"))
                    (city.equals(cityOf(w)) ? mine : others).add(w);
                List<Walls.Wall> cityRemote = remote(c, city, null);
                mine.addAll(cityRemote);
                Collections.shuffle(mine);
                // Downloaded photos of the chosen city are already in mine, so they are matched by
                // id and kept out of others.
                for (Walls.Wall w : remote(c, null, null)) {
                    // لا نكرّر صور المدينة المختارة.
                    boolean chose = false;
                    for (Walls.Wall r : cityRemote) if (r.id.equals(w.id)) chose = true;
                    if (!chose) others.add(w);
                }
                Collections.shuffle(others);
                List<Walls.Wall> blend = new ArrayList<>();
                // Interleaves one own-city image with up to two others until both lists run out:
                // with 2 in mine and 5 in others, the order is m0 o0 o1 m1 o2 o3 o4.
                for (int i = 0, j = 0; i < mine.size() || j < others.size(); ) {
                    // صورة من المدينة تليها صورتان من غيرها.
                    if (i < mine.size()) blend.add(mine.get(i++));
                    for (int k = 0; k < 2 && j < others.size(); k++) blend.add(others.get(j++));
                }
                // Returned directly, so this case skips the nature fallback and the final shuffle,
                // and an empty result stays empty.
                return blend;
            }
            default:
                out.addAll(Walls.list(c, "sa"));
                out.addAll(remote(c, "alula", null));
                break;
        }
        // Whatever the kind, an empty result becomes the bundled nature set, and the list is then
        // shuffled.
        if (out.isEmpty()) out.addAll(Walls.list(c, "nature"));
        Collections.shuffle(out);
        return out;
    }

    // صور الضيوف تتناوب مع الخلفيات إن وُجد النوعان.
    static List<Walls.Wall> pool(Context c, JSONObject cfg, String kind) {
        // Returns the two lists joined when either is empty; otherwise the output holds 2 ×
        // max(size) entries, repeating the shorter list: with 3 backgrounds and 1 guest photo the
        // order is b0 g0 b1 g0 b2 g0.
        List<Walls.Wall> bg = walls(c, cfg, kind);
        List<Walls.Wall> own = Guests.walls(c);
        if (own.isEmpty() || bg.isEmpty()) {
            List<Walls.Wall> all = new ArrayList<>(bg);
            all.addAll(own);
            return all;
        }
        Collections.shuffle(own);
        List<Walls.Wall> out = new ArrayList<>();
        for (int i = 0; i < Math.max(bg.size(), own.size()); i++) {
            out.add(bg.get(i % bg.size()));
            out.add(own.get(i % own.size()));
        }
        return out;
    }

    // جهاز ضعيف الذاكرة: isLowRamDevice أو أقلّ من 1400 ميغا.
    static boolean lowRam(Context c) {
        android.app.ActivityManager am = (android.app.ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 1400 × 1048576 = 1,468,006,400 bytes of total memory.
        return am.isLowRamDevice() || mi.totalMem < 1400 * 1048576L;
    }

    /**
     * Matches the bundled file by name suffix; a null file or an unknown name returns "", which
     * never equals a chosen city id that is not empty.
     */
    private static String cityOf(Walls.Wall w) {
        for (String[] m : CITY)
            if (w.file != null && w.file.endsWith(m[0] + ".jpg")) return m[1];
        return "";
    }

    // مدينة كلّ صورة مدمجة بحسب اسم ملفّها.
    private static final String[][] CITY = {
        { "sa01", "makkah" }, { "sa02", "madinah" }, { "sa03", "alula" },
        { "sa04", "riyadh" }, { "sa05", "jeddah" }, { "sa06", "abha" },
        { "sa07", "riyadh" }, { "sa08", "riyadh" }
    };
}
