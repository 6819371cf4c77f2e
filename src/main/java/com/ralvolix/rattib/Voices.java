package com.ralvolix.rattib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bank of downloadable adhan voices.
 *
 *  The list comes from {@code <cloud>/f/adhan.json}: one entry per voice with an id, a name and
 *  its clips ({@code takbir}, {@code full}, {@code fajr}). Clips live in {@code <files>/adhan/}
 *  as {@code <voiceId>_<kind>.mp3} and are checked against the SHA-256 given in the list.
 */
final class Voices {

    /** A list older than a day triggers a quiet refresh. */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Fallback when the list is unknown or empty. */
    static final String FALLBACK = "beautiful";

    /** Size cap for one downloaded clip. */
    private static final long MAX = 12 * 1024 * 1024L;

    private Voices() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("voices", Context.MODE_PRIVATE);
    }

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "adhan");
        d.mkdirs();
        return d;
    }

    /** Local file for one clip of a voice; the id is validated so it cannot escape the folder. */
    static File file(Context c, String voiceId, String kind) {
        // Only lowercase letters, digits, '_' and '-', 1 to 40 characters. With no '/' or '.', the
        // id cannot leave the folder. A bad id throws rather than returning null.
        if (voiceId == null || !voiceId.matches("[a-z0-9_-]{1,40}"))
            throw new IllegalArgumentException("voice id");
        return new File(dir(c), voiceId + "_" + kind + ".mp3");
    }

    /** The stored voice list; null until refreshed at least once. */
    static JSONArray list(Context c) {
        // The "{}" default has no "voices" key, so an empty store gives null, and so does
        // unparsable JSON.
        try { return new JSONObject(prefs(c).getString("list", "{}")).optJSONArray("voices"); }
        catch (Exception e) { return null; }
    }

    /** Voice object by id, or null. */
    static JSONObject find(Context c, String id) {
        JSONArray a = list(c);
        for (int i = 0; a != null && i < a.length(); i++)
            if (id.equals(a.optJSONObject(i).optString("id"))) return a.optJSONObject(i);
        return null;
    }

    /** Absolute path of a downloaded clip, or null when it is not on disk.
     *  A missing fajr clip falls back to the full one. */
    static String path(Context c, String voiceId, String kind) {
        File f = file(c, voiceId, kind);
        if (f.isFile()) return f.getPath();
        // Recurses at most once, because the second call asks for "full".
        if ("fajr".equals(kind)) return path(c, voiceId, "full");
        return null;
    }

    /** True when the app's assets ship a takbir recording for this voice. */
    static boolean bundled(Context c, String voiceId) {
        try { c.getAssets().open("adhan/" + voiceId + "_takbir.mp3").close(); return true; }
        catch (Exception e) { return false; }
    }

    /** The clips the voice needs are on disk, so it is playable end to end. */
    static boolean ready(Context c, String voiceId) {
        JSONObject v = find(c, voiceId);
        JSONObject f = v == null ? null : v.optJSONObject("files");
        // A voice listed without a takbir clip only needs its fajr file.
        if (f != null && !f.has("takbir")) return file(c, voiceId, "fajr").isFile();
        return file(c, voiceId, "takbir").isFile() && file(c, voiceId, "full").isFile();
    }

    /** Make sure the voices this user has chosen are on disk — background only. */
    static void ensureChosen(Context c) {
        // Nothing is fetched unless the adhan mode is "full". Empty ids and failed downloads are
        // skipped quietly.
        if (!"full".equals(Adhan.mode(c))) return;
        for (String id : new String[]{Adhan.voice(c), Adhan.fajrVoice(c)})
            if (!id.isEmpty() && find(c, id) != null && !ready(c, id))
                try { ensure(c, id); } catch (Exception ignored) {}
    }

    /** Refresh the list (at most once a day unless forced) and download the chosen voices' clips.
     *  Background-thread only. Clips of voices removed from the list are deleted. */
    static synchronized void refresh(Context c, boolean force) {
        SharedPreferences p = prefs(c);
        // "at" defaults to 0, so the first call always fetches.
        if (!force && System.currentTimeMillis() - p.getLong("at", 0) < DAY) return;
        try {
            // The list itself is capped at 256 KiB.
            byte[] body = Updater.get(Cloud.base(c) + "/f/adhan.json", 256 * 1024L, null);
            String enc = new String(body, "UTF-8");
            JSONArray v = new JSONObject(enc).getJSONArray("voices");
            // Only entries with a file-name-safe id, a name and clips are kept.
            JSONArray clean = new JSONArray();
            for (int i = 0; i < v.length(); i++) {
                JSONObject o = v.optJSONObject(i);
                if (o == null || !o.optString("id").matches("[a-z0-9_-]{1,40}")
                        || o.optString("name").isEmpty() || o.optJSONObject("files") == null) continue;
                clean.put(o);
            }
            // Re-parsing keeps every other top-level field of the list and swaps in only the
            // filtered voices.
            enc = new JSONObject(enc).put("voices", clean).toString();
            v = clean;
            // The list and its time are stored before cleanup and downloads. A later download
            // failure therefore does not trigger a re-fetch within the day. A failure before this
            // line leaves both untouched, so the next call tries again.
            p.edit().putString("list", enc).putLong("at", System.currentTimeMillis()).apply();

            // Drop clips of removed voices, leftover partial downloads and clips whose
            // SHA-256 no longer matches the list.
            Set<String> live = new HashSet<>();
            for (int i = 0; i < v.length(); i++) live.add(v.getJSONObject(i).getString("id"));
            File[] local = dir(c).listFiles();
            for (int i = 0; local != null && i < local.length; ++i) {
                String n = local[i].getName();
                // Splitting at the last '_' lets ids contain '_': "my_voice_full.mp3" gives id
                // "my_voice" and kind "full". For "x_full.mp3.part" the kind is "full.part", which
                // the ".part" test below catches.
                String id = n.contains("_") ? n.substring(0, n.lastIndexOf('_')) : n;
                String kind = n.contains("_") ? n.substring(n.lastIndexOf('_') + 1).replace(".mp3", "") : "";
                JSONObject voice = find(c, id);
                JSONObject clips = voice == null ? null : voice.optJSONObject("files");
                JSONObject clip = clips == null ? null : clips.optJSONObject(kind);
                boolean stale = !live.contains(id) || n.endsWith(".part");
                // The hash is rechecked only when the list gives one. If hashing itself fails, the
                // file is kept.
                if (!stale && clip != null && !clip.optString("sha256").isEmpty())
                    try { stale = !clip.optString("sha256").equalsIgnoreCase(Updater.sha256(local[i])); }
                    catch (Exception ignored) {}
                if (stale) local[i].delete();
            }
            // Download only the two chosen voices.
            for (String id : new String[]{Adhan.voice(c), Adhan.fajrVoice(c)})
                if (live.contains(id) && !ready(c, id)
                        && (id.equals(Adhan.fajrVoice(c)) || !bundled(c, id)))
                    ensure(c, id);
        } catch (Exception e) {
            Log.w("rattib", "voices: " + e);   // keep the list we already have
        }
    }

    /** Download any missing clips of one voice. True when the voice is now playable.
     *  Background-thread only. Each clip is size-capped and checked against its SHA-256. */
    static synchronized boolean ensure(Context c, String voiceId) {
        JSONObject v = find(c, voiceId);
        if (v == null) return false;
        JSONObject files = v.optJSONObject("files");
        if (files == null) return false;
        for (String kind : new String[]{"takbir", "full", "fajr"}) {
            JSONObject f = files.optJSONObject(kind);
            File out = file(c, voiceId, kind);
            // Clips already on disk are not re-hashed here; refresh() does that.
            if (f == null || out.isFile()) continue;
            // Downloading to ".part" and renaming only after the hash check means a partial file
            // is never taken as a present clip.
            File part = new File(out.getPath() + ".part");
            try {
                String name = f.getString("name");
                // The name must start with a letter or digit, cannot contain '/', and is at most
                // 81 characters, so the URL stays under "/f/".
                if (!name.matches("[a-z0-9][a-z0-9._-]{0,80}")) throw new IOException("name");
                Updater.get(Cloud.base(c) + "/f/" + name, MAX, part);
                String want = f.optString("sha256", "");
                // A missing or malformed hash rejects the clip as well.
                if (!want.matches("[0-9a-fA-F]{64}")
                        || !want.equalsIgnoreCase(Updater.sha256(part))) {
                    throw new IOException("sha");
                }
                if (!part.renameTo(out)) throw new IOException("rename");
            } catch (Exception e) {
                part.delete();
                Log.w("rattib", "voice " + voiceId + "/" + kind + ": " + e);
                // A failed fajr clip is tolerated when the voice has a takbir;
                // path() then falls back to the full clip.
                if (!("fajr".equals(kind) && files.has("takbir"))) return false;
            }
        }
        return ready(c, voiceId);
    }
}
