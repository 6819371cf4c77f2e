/*
 * Turns the recognizer's candidate transcripts into device actions and one spoken or shown reply.
 * run normalizes each candidate with norm and hands it to one, which tests fixed keyword groups in
 * a set order: help, adhan, sleep timer, volume, closing, info, Quran, modes, settings, then apps.
 * Each group can be switched off in the "voice" object that cfg reads from the "ui" preferences.
 * Replies go through the Say callback; the prayer and match lookups reply later, and prayer posts
 * its reply to the main thread through H.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * أوامر صوتية عربية (فصحى ولهجة سعودية): تطابق النص المسموع وتنفّذ الأمر المناسب.
 */
final class Commands {

    private Commands() {}
    /**
     * Main-thread handler, used to delay the screen-off call and to deliver prayer replies from
     * the worker thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    /** أمثلة أوامر تُقترح على المستخدم. */
    static final String[] EXAMPLES = {
        "شغّل القرآن", "افتح يوتيوب", "طفّ الشاشة بعد ساعة",
        "وضع المجلس", "متى الأذان؟", "ارفع الصوت",
        "سورة الكهف", "دوّر في يوتيوب على أناشيد",
        "مباراة الهلال", "الطقس"};

    /**
     * Reply callback: the text to show or speak, and whether the command succeeded.
     */
    interface Say { void say(String text, boolean ok); }

    /**
     * Returns the "voice" object from the JSON saved under "cfg" in the "ui" preferences. A
     * missing key, a missing "voice" object or unparsable JSON all yield an empty object, so every
     * option falls back to its default.
     */
    static JSONObject cfg(Context c) {
        try {
            JSONObject r = new JSONObject(c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"));
            JSONObject o = r.optJSONObject("voice");
            return o == null ? new JSONObject() : o;
        } catch (Exception e) { return new JSONObject(); }
    }
    static boolean on(Context c) { return cfg(c).optBoolean("on", true); }
    /** هل زر المساعد يفتح الأوامر الصوتية. */
    static boolean assistKey(Context c) {
        // Only the value "none" disables the key; a missing "key" counts as "assist".
        return on(c) && !"none".equals(cfg(c).optString("key", "assist"));
    }
    private static boolean group(Context c, String g) {
        JSONObject gs = cfg(c).optJSONObject("g");
        // A group is enabled unless "g" exists and holds false for it, so a fresh config enables
        // every group.
        return gs == null || gs.optBoolean(g, true);
    }

    // يحذف التشكيل ويوحّد أشكال الحروف والأرقام، ويبقي الحروف والأرقام والفراغات فقط.
    static String norm(String s) {
        if (s == null) return "";
        // Removes the Arabic harakat range, superscript alef and tatweel, so a vowelled and a
        // plain spelling compare equal.
        s = s.replaceAll("[ً-ْٰـ]", "");
        s = s.replaceAll("[أإآٱ]", "ا").replace('ة','ه').replace('ى','ي')
             .replace('ؤ','و').replace('ئ','ي');
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // Maps both Arabic-Indic and Extended Arabic-Indic digits to ASCII, so "٢٠" and "۲۰"
            // both become "20" and the \d patterns in duration match them.
            if (ch >= '٠' && ch <= '٩') sb.append((char)('0' + ch - '٠'));
            else if (ch >= '۰' && ch <= '۹') sb.append((char)('0' + ch - '۰'));
            else sb.append(ch);
        }
        s = sb.toString().toLowerCase(java.util.Locale.ROOT);
        // Punctuation becomes spaces and runs of spaces collapse. For example "طفّ الشاشة بعد ٢٠
        // دقيقة!" becomes "طف الشاشه بعد 20 دقيقه".
        s = s.replaceAll("[^\\p{L}\\p{N} ]", " ").replaceAll("\\s+", " ").trim();
        return s;
    }
    /**
     * True if any phrase in ws occurs in the already-normalized t. Each phrase is normalized here,
     * so callers may pass spelled forms. A phrase matches as a whole word, as a whole word with
     * "ال" in front, or, when it is longer than three letters, anywhere inside t. For example
     * "قران" matches "شغل القران" through " ال" + word. Short words such as "طف" only match whole
     * words.
     */
    private static boolean has(String t, String... ws) {
        String p = " " + t + " ";
        for (String w : ws) {
            String x = norm(w);
            if (x.isEmpty()) continue;
            if (p.contains(" " + x + " ") || p.contains(" ال" + x + " ")
                    || (x.length() > 3 && t.contains(x))) return true;
            // After dropping a leading "ال", a remainder of four or more letters may match inside
            // a longer word.
            if (x.startsWith("ال")) x = x.substring(2);
            if (x.length() >= 4 && t.contains(x)) return true;
        }
        return false;
    }

    // كلمات الإيقاف والإغلاق
    private static final String[] OFF = {"طف","طفي","اطف","اطفي","طفها","طفيها","اطفها",
            "سكر","سكرها","سكره","سكري","اقفل","اقفلها","قفل","وقف","وقفه","نوم"};

    /**
     * Arabic counting forms: 1 and 2 get their own singular and dual words, 3 to 10 take the
     * plural, and above 10 the singular follows the numeral.
     */
    private static String mins(long n) {
        return n == 1 ? "دقيقة" : n == 2 ? "دقيقتين"
             : Feed.ar(String.valueOf(n)) + (n <= 10 ? " دقايق" : " دقيقة");
    }
    private static String hours(long n) {
        return n == 1 ? "ساعة" : n == 2 ? "ساعتين"
             : Feed.ar(String.valueOf(n)) + (n <= 10 ? " ساعات" : " ساعة");
    }

    /**
     * Only the first candidate is passed as first, so the screen-off and volume branches act only
     * on the top result.
     */
    static void run(Context ctx, List<String> raws, Say say) {
        // نجرّب كل نص مقترح من التعرّف بالترتيب حتى يُعالَج أحدها.
        for (int i = 0; i < raws.size(); i++) {
            String n = norm(raws.get(i));
            if (!n.isEmpty() && one(ctx, n, i == 0, say)) return;
        }
        String heard = raws.isEmpty() ? "" : raws.get(0);
        // When nothing matched, the hint rotates by the current second. For example a seconds
        // value ending in 7 picks EXAMPLES[7].
        long slot = System.currentTimeMillis() / 1000;
        say.say("ما فهمت «" + heard + "». جرّب: «"
                + EXAMPLES[(int)(slot % EXAMPLES.length)] + "»", false);
    }

    /** يُرجع true لو الأمر مُعالَج (حتى ولو بخطأ) — وإلا نعطي مقترحات. */
    private static boolean one(Context ctx, String t, boolean first, Say say) {
        // While Cloud.locked holds, every command is answered with the activation notice and
        // reported as handled.
        if (Cloud.locked(ctx)) {
            say.say("«رتّب شاشتك» يحتاج رقم التفعيل", true); return true;
        }

        /* ── مساعدة: ماذا يمكن قوله؟ ── */
        if (has(t, "وش اقول", "ايش اقول", "الاوامر", "مساعده", "ساعدني")) {
            say.say("قل مثلاً: «" + EXAMPLES[0] + "»، «" + EXAMPLES[1]
                    + "»، «" + EXAMPLES[2] + "»، «" + EXAMPLES[3] + "»", true);
            return true;
        }

        // Computed once because several later branches, including the final early exit, depend on
        // it.
        boolean isOff = has(t, OFF);
        boolean locked = Cloud.locked(ctx);

        /* ── الأذان ── */
        if (has(t, "اذان") && has(t, "وقف", "اسكت", "طف", "سكر", "بس", "اقفل")) { Adhan.stop(); say.say("✓ وقفت الأذان", true); return true; }
        // Time words are excluded so that a question about when the adhan is falls through to the
        // prayer-time branch.
        if (has(t, "اذان") && has(t, "شغل", "سمعني", "جرب") && !has(t, "متى", "وقت", "كم باقي")) { Adhan.play(ctx.getApplicationContext(), () -> {}); say.say("✓ نشغّل الأذان", true); return true; }
        if (group(ctx, "power")) {
            // Cancelling needs both a cancel word and a timer word. sleepIn(0) is used as the
            // cancel call.
            boolean wantsCancel = has(t, "الغ", "الغي", "الغاء", "لا تطف", "لا تطفي", "وقف المؤقت") && has(t, "مؤقت", "تطف", "تطفي", "المؤقت");
            if (wantsCancel) { SleepService.sleepIn(0); say.say("✓ لغيت المؤقت", true); return true; }
            boolean tvOff = has(t, "الشاشه","التلفزيون","التلفاز","الجهاز","طفها","طفيها","اطفها","سكرها","اقفلها") && !has(t, "التوقف","صوت","اذان");
            if (isOff && (tvOff || has(t, "بعد", "خلال"))) {
                // Returning false lets run try the next candidate, which is also not first, so a
                // lower-ranked transcript can never turn the screen off.
                if (!first) return false;
                // Only the running service can turn the screen off, now or on the timer.
                if (!SleepService.isRunning()) { say.say("فعّل خدمة «رتّب» عشان نطفي الشاشة", false); return true; }
                long m = duration(t);
                // "after" or "within" with no duration that can be parsed is answered with an
                // example instead of turning the screen off at once.
                if (has(t, "بعد", "خلال") && m <= 0) { say.say("ما فهمت بعد كم. قل مثلاً: «طفّ الشاشة بعد ساعة» أو «بعد ٢٠ دقيقة»", false); return true; }
                // Whole hours are phrased in hours, others in minutes. For example m=120 gives
                // "ساعتين", while m=90 gives mins(90).
                if (m > 0) { SleepService.sleepIn(m * 60000L); say.say("✓ الشاشة تطفى بعد " + (m % 60 == 0 ? hours(m/60) : mins(m)), true); return true; }
                // The reply is sent first, and SleepService.sleepNow runs on the main thread 1.2 s
                // later.
                if (tvOff) { say.say("✓ نطفي الشاشة", true); H.postDelayed(SleepService::sleepNow, 1200); return true; }
            }
        }

        if (group(ctx, "volume") && first) {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (has(t, "اسكت", "اكتم", "كتم", "سكت") && !has(t, "اذان")) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
                say.say("✓ كتمت الصوت", true); return true;
            }
            if (has(t, "صوت")) {
                // Lowering words are tested before raising ones, so a phrase that holds both
                // lowers the volume. With neither, dir stays 0 and the command falls through.
                int dir = has(t, "وط", "وطي", "نزل", "خفض", "اخفض", "قلل", "صغر", "واطي") ? -1
                        : has(t, "ارفع", "عل", "زود", "كبر", "رجع") ? 1 : 0;
                if (dir != 0) {
                    // عند الرفع نلغي الكتم أولاً، ثم نحرّك الصوت ثلاث درجات.
                    if (dir > 0) am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_UNMUTE, 0);
                    // Three steps, and only the last one shows the system volume panel.
                    for (int i = 0; i < 3; i++)
                        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                                i == 2 ? AudioManager.FLAG_SHOW_UI : 0);
                    say.say(dir > 0 ? "✓ رفعت الصوت" : "✓ نزّلت الصوت", true); return true;
                }
            }
        }

        if (isOff) {
            // Majlis and art mode are stopped only if running; otherwise the broader check below
            // sends the user to the home screen.
            if (has(t, "مجلس", "الضيوف") && Majlis.running()) { Majlis.stop(); say.say("✓ قفلت المجلس", true); return true; }
            if (has(t, "لوحات", "اللوحه", "لوحه") && Art.running()) { Art.stop(); say.say("✓ قفلت اللوحات", true); return true; }
            if (has(t, "قران","مصحف","مجلس","لوحات","لوحه","يوتيوب","البرنامج","التطبيق")
                    || app(ctx, strip(t)) != null) { Home.show(ctx); say.say("✓ قفلناه ورجعنا للواجهة", true); return true; }
        }

        if (group(ctx, "info")) {
            // A question word and a prayer word are both required. "اذان" appears in both lists,
            // so "متى الاذان" qualifies.
            if (has(t, "متى", "كم باقي", "وقت", "الصلاه", "الاذان", "اذان")
                    && has(t, "اذان", "الاذان", "صلاه", "الصلاه", "الفجر", "الظهر",
                            "العصر", "المغرب", "العشا", "العشاء")) { prayer(ctx, t, say); return true; }
            if (has(t, "طقس", "الطقس", "الجو", "حراره", "الحراره")) {
                // A reply that has "t" is formatted from t, code, hi and lo; without "t" the
                // failure text is sent with ok=false.
                Feed.weather(ctx, j -> say.say(j.has("t")
                        ? "الحين " + Feed.ar(String.valueOf(j.optInt("t"))) + "° "
                        + Feed.sky(j.optInt("code")) + "، العظمى "
                        + Feed.ar(String.valueOf(j.optInt("hi"))) + "° والصغرى "
                        + Feed.ar(String.valueOf(j.optInt("lo"))) + "°"
                        : "ما وصلنا للطقس الحين", j.has("t")));
                return true;
            }
            if (has(t, "مباراه", "المباراه", "ماتش", "الماتش", "مباراة")) { match(ctx, t, say); return true; }
        }

        // An unhandled off-command stops here, so off words never reach the branches below that
        // open or start things.
        if (isOff) return false;
        if (group(ctx, "quran") && !locked) {
            int s = surah(t);
            // A surah plays when "سوره" is said, or when the text left after strip is the surah
            // name with or without "ال". So "شغل الكهف" plays it, but a sentence that only
            // contains a surah name does not.
            if (s > 0 && !has(t, "مباراه", "اذان", "اغاني", "اغنيه")
                    && (has(t, "سوره") || norm(Quran.NAMES[s-1]).equals(strip(t))
                        || ("ال" + strip(t)).equals(norm(Quran.NAMES[s-1])))) {
                // Opens the reader at ayah 1 of surah s with playback on.
                start(ctx, new Intent(ctx, QuranActivity.class).putExtra("surah", s)
                        .putExtra("ayah", 1).putExtra("play", true));
                say.say("✓ " + Quran.name(s), true); return true;
            }
            if (has(t, "قران", "القران", "مصحف", "المصحف")) {
                start(ctx, new Intent(ctx, QuranActivity.class));
                say.say("✓ المصحف", true); return true;
            }
        }
        if (group(ctx, "modes") && !locked) {
            if (has(t, "مجلس", "المجلس", "الضيوف", "ضيوف")) { Majlis.start(ctx); say.say("✓ وضع المجلس", true); return true; }
            if (has(t, "لوحات", "اللوحات", "لوحه", "اللوحه")) { Art.start(ctx); say.say("✓ وضع اللوحات", true); return true; }
            if (has(t, "شاشه التوقف", "الساعه الكبيره")) { start(ctx, new Intent(ctx, ScreensaverActivity.class)); say.say("✓ شاشة التوقف", true); return true; }
        }
        if (has(t, "الرئيسيه", "الواجهه", "الهوم")) { Home.show(ctx); say.say("✓ الواجهة", true); return true; }
        // Checked before the generic settings phrase so that device-settings requests are not sent
        // to this app's MainActivity.
        if (has(t, "اعدادات التلفزيون", "اعدادات الجهاز", "اعدادات الشاشه")) { start(ctx, new Intent(Settings.ACTION_SETTINGS)); say.say("✓ إعدادات الشاشة", true); return true; }
        if (has(t, "الاعدادات", "اعدادات", "رتب شاشتك")) { start(ctx, new Intent(ctx, MainActivity.class)); say.say("✓ الإعدادات", true); return true; }

        if (group(ctx, "apps")) {
            // The two patterns take "verb … youtube … query" and "youtube verb … query". "على" is
            // matched as "علي" because norm turns ى into ي. For example "دور في يوتيوب علي اناشيد"
            // gives the query "اناشيد".
            Matcher ym = Pattern.compile("(?:دور|ابحث|بحث|دورلي|دور لي)(?: في| علي| ب)? ?(?:اليوتيوب|يوتيوب)(?: علي| عن)? (.+)").matcher(t);
            if (!ym.find()) ym = Pattern.compile("(?:اليوتيوب|يوتيوب) (?:دور|ابحث|بحث)(?: علي| عن)? (.+)").matcher(t);
            // find(0) resets the matcher and searches again from the start, so group(1) comes from
            // whichever pattern matched.
            if (ym.find(0) && !ym.group(1).trim().isEmpty()) {
                String q = ym.group(1).trim();
                Intent yi = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(q)));
                // The TV package is targeted only when installed; otherwise any handler for the
                // URL may open it.
                if (installed(ctx, "com.google.android.youtube.tv")) yi.setPackage("com.google.android.youtube.tv");
                if (!start(ctx, yi)) { say.say("ما فيه برنامج يوتيوب في الشاشة", false); return true; }
                say.say("✓ ندوّر في يوتيوب على «" + q + "»", true); return true;
            }
            String cand = strip(t);
            // A known app alias with no installed package is reported by name instead of falling
            // through to fuzzy matching.
            String missing = missing(ctx, cand);
            if (missing != null) { say.say("«" + missing + "» مو مركّب في هالشاشة", false); return true; }
            ResolveInfo ri = app(ctx, cand);
            // A fuzzy label match launches only if strip removed a leading verb or the whole
            // phrase has at most two words, so longer sentences do not open apps by chance.
            if (ri != null && (cand.length() < t.length() || t.split(" ").length <= 2)) {
                android.content.Intent li = launch(ctx, ri.activityInfo.packageName);
                if (li != null) { start(ctx, li); say.say("✓ " + ri.loadLabel(ctx.getPackageManager()), true); return true; }
            }
            // Last fallback: a play or want phrase with at least two words after the verb becomes
            // a search, on the top candidate only.
            if (first && cand.length() < t.length() && cand.split(" ").length >= 2
                    && installed(ctx, "com.google.android.youtube.tv")
                    && has(t, "شغل", "ابي", "ابغي", "حط"))
            {
                start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(cand)))
                        .setPackage("com.google.android.youtube.tv"));
                say.say("✓ ندوّر في يوتيوب على «" + cand + "»", true); return true;
            }
        }
        return false;
    }

    private static String strip(String t) {
        // Drops an optional polite prefix, one leading verb and an optional "لي", "ل" or "علي",
        // which must be followed by a space. For example "افتح لي يوتيوب" becomes "يوتيوب".
        return t.replaceFirst("^(لو سمحت |الله يخليك )?(شغل|شغلي|شغلنا|افتح|افتحي|افتحلي|ودني|وديني|ابي|ابغي|ودي|حط|روح|روح علي|خذني|سكر|سكري|اقفل|طف|طفي|وقف)( لي| ل| علي)? ", "").trim();
    }

    /* ── مدة بالدقائق: «بعد ٥ دقايق»، «بعد نصف ساعة»، «بعد ساعة ونص» ── */
    static long duration(String t) {
        // Returns minutes, or 0 when no "after", "within" or "remaining" word is present, so a
        // bare off-command is not treated as a timer.
        if (!has(t, "بعد", "خلال", "باقي")) return 0;
        // Fixed phrases are tested before the numeric patterns, so "ساعه ونص" gives 90 rather than
        // the 60 from the plain "ساعه" fallback.
        if (has(t, "ساعه ونص", "ساعه و نص")) return 90;
        if (has(t, "ساعه الا ربع")) return 45;
        if (has(t, "ساعتين")) return 120;
        if (has(t, "نص ساعه", "نصف ساعه", "نص الساعه")) return 30;
        if (has(t, "ربع ساعه")) return 15;
        if (has(t, "ثلث ساعه")) return 20;
        if (has(t, "دقيقتين")) return 2;

        // One to three digits followed by a unit, with hours converted and the result capped at
        // 600 minutes. For example "بعد 2 ساعات" gives 120, and "بعد 999 دقيقه" gives 600.
        Matcher dm = Pattern.compile("(\\d{1,3}) ?(دقيقه|دقايق|دقيقتين|ساعات|ساعه)").matcher(t);
        if (dm.find()) {
            long n = Long.parseLong(dm.group(1));
            String u = dm.group(2);
            return Math.min(600, u.startsWith("ساع") ? n * 60 : n);
        }

        // Scanning NUMS backwards tries the compound "خمس وعشرين" before its parts. Each word must
        // start the text or follow a space and be followed directly by a unit, so "عشر دقايق"
        // gives 10.
        for (int i = NUMS.length - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("(?:^| )" + NUMS[i][0] + " (دقيقه|دقايق|ساعات|ساعه)").matcher(t);
            if (m.find()) {
                long n = Long.parseLong(NUMS[i][1]);
                return Math.min(600, m.group(1).startsWith("ساع") ? n * 60 : n);
            }
        }
        // A bare unit means one of it, so "بعد ساعه" gives 60.
        if (has(t, "دقيقه")) return 1;
        if (has(t, "ساعه")) return 60;
        return 0;
    }
    /**
     * Spoken number words, in normalized spelling, with their values as strings. "ربع" maps to 15
     * because it is read before minutes or hours like any other count.
     */
    private static final String[][] NUMS = {
        {"واحد","1"},{"وحده","1"},{"اثنين","2"},{"ثنتين","2"},{"ثلاث","3"},{"ثلاثه","3"},
        {"اربع","4"},{"اربعه","4"},{"خمس","5"},{"خمسه","5"},{"ست","6"},{"سته","6"},
        {"سبع","7"},{"سبعه","7"},{"ثمان","8"},{"ثمانيه","8"},{"ثمن","8"},{"تسع","9"},{"تسعه","9"},
        {"عشر","10"},{"عشره","10"},{"ربع","15"},{"عشرين","20"},{"خمس وعشرين","25"},{"ثلاثين","30"},{"اربعين","40"},{"خمسين","50"}
    };

    /* ── رقم السورة المذكورة في النص (الأطول تطابقاً) ── */
    private static int surah(String t) {
        // Returns the 1-based surah number, or 0 when no name matches; bl is the length of the
        // best match so far.
        int best = 0, bl = 0;
        for (int i = 0; i < Quran.NAMES.length; i++) {
            String n = norm(Quran.NAMES[i]);
            String s = n.startsWith("ال") ? n.substring(2) : n;
            // Names shorter than two letters after dropping "ال" match only after "سوره", and such
            // a match ranks as length 1, so "سوره قريش" still finds قريش. Otherwise the longest
            // matching name wins.
            if (s.length() < 2) { if (has(t, "سوره " + n)) { best = i + 1; bl = 1; } }
            else if ((has(t, n) || has(t, "سوره " + s)) && n.length() > bl) { best = i + 1; bl = n.length(); }
        }
        return best;
    }

    /**
     * Pairs of a spoken app name and a fragment looked for in package names. More specific names
     * come before the shorter ones they contain, and only the first alias found in the text is
     * used.
     */
    private static final String[][] ALIAS = {
        {"يوتيوب كيدز", "youtube.tv.kids"}, {"يوتيوب", "youtube"}, {"نتفليكس", "netflix"}, {"نتفلكس", "netflix"},
        {"نيتفلكس", "netflix"}, {"شاهد", "shahid"}, {"ستارز بلاي", "starz"}, {"ستارزبلاي", "starz"},
        {"ديزني", "disney"}, {"برايم", "amazon"}, {"امازون", "amazon"}, {"او اس ان", "osn"}, {"بي ان", "bein"}, {"بين سبورت", "bein"}, {"اس اس سي", "ssc"}, {"سبوتيفاي", "spotify"},
        {"انغامي", "anghami"}, {"تيك توك", "tiktok"}, {"كروم", "chrome"}, {"المتصفح", "browser"}, {"المتجر", "vending"}, {"بلاي ستور", "vending"}, {"واتش ات", "watchit"},
        {"تويتش", "twitch"}, {"ايربلاي", "airplay"}, {"اير بلاي", "airplay"}
    };
    private static String missing(Context ctx, String t) {
        // Returns null as soon as any installed package contains the fragment, so only an alias
        // with no package behind it is reported.
        for (String[] a : ALIAS) if (has(t, a[0])) {
            for (ResolveInfo r : apps(ctx))
                if (r.activityInfo.packageName.toLowerCase(java.util.Locale.ROOT).contains(a[1])) return null;
            return a[0];
        }
        return null;
    }

    static ResolveInfo app(Context ctx, String cand) {
        if (cand.isEmpty()) return null;
        List<ResolveInfo> all = apps(ctx);
        // An alias hit returns the first app whose package name or normalized label contains the
        // fragment, skipping the scoring below.
        for (String[] a : ALIAS) if (has(cand, a[0])) // اختصار مؤكد لا يحتاج تطابقاً حرفياً
            for (ResolveInfo r : all)
                if (r.activityInfo.packageName.toLowerCase(java.util.Locale.ROOT).contains(a[1])
                        || norm(r.loadLabel(ctx.getPackageManager()) + "").contains(a[1])) return r;
        // Scoring: an exact label gives 100, a label of three or more letters inside the candidate
        // gives its length plus 50, and a candidate of three or more letters inside a label gives
        // its length plus 30. Ties keep the earlier app. This app's own entry and labels shorter
        // than two letters are skipped.
        ResolveInfo best = null; int bs = 0;
        for (ResolveInfo r : all) {
            if (r.activityInfo.packageName.equals(ctx.getPackageName())) continue;
            String n = norm(r.loadLabel(ctx.getPackageManager()) + "");
            if (n.length() < 2) continue;
            int s = 0;
            if (cand.equals(n)) s = 100;
            else if (cand.contains(n) && n.length() >= 3) s = n.length() + 50;
            else if (n.contains(cand) && cand.length() >= 3) s = cand.length() + 30;
            if (s > bs) { bs = s; best = r; }
        }
        return best;
    }

    private static List<ResolveInfo> apps(Context ctx) {
        android.content.pm.PackageManager pm = ctx.getPackageManager();
        java.util.ArrayList<ResolveInfo> all = new java.util.ArrayList<>();
        // TV launcher entries come first; phone launcher entries are added only for packages not
        // already present, so each package keeps its TV activity when it has one.
        java.util.List<ResolveInfo> tv = pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
        all.addAll(tv);
        java.util.ArrayList<String> seen = new java.util.ArrayList<>();
        for (ResolveInfo r : all) seen.add(r.activityInfo.packageName);
        for (ResolveInfo r : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            if (!seen.contains(r.activityInfo.packageName)) all.add(r);
        return all;
    }

    private static android.content.Intent launch(Context ctx, String pkg) {
        android.content.pm.PackageManager pm = ctx.getPackageManager();
        // Prefers the TV launch intent and falls back to the ordinary one; null means the package
        // has no launchable activity.
        android.content.Intent i = pm.getLeanbackLaunchIntentForPackage(pkg);
        return i != null ? i : pm.getLaunchIntentForPackage(pkg);
    }
    private static boolean installed(Context ctx, String pkg) {
        // Any lookup failure, such as the package not being found, counts as not installed.
        try { ctx.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }
    private static boolean start(Context ctx, Intent i) {
        // NEW_TASK lets ctx be any Context, not only an Activity. A failed start returns false.
        try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; } catch (Exception e) { return false; }
    }

    /* ── وقت صلاة معيّنة اليوم أو الصلاة القادمة ── */
    private static final String[][] PRAYERS = {
        {"Fajr","الفجر"},{"Dhuhr","الظهر"},{"Asr","العصر"},{"Maghrib","المغرب"},{"Isha","العشاء"}
    };
    /**
     * Runs on the worker thread "voice-prayer" because Adhan.today and Adhan.nextNamed are called
     * there. Every reply is posted back through H.
     */
    private static void prayer(Context ctx, String t, Say say) {
        new Thread(() -> {
            String msg; boolean ok = true;
            try {
                // A named prayer gives today's time, unless the user asked for the next one.
                for (String[] p : PRAYERS) if (has(t, p[1], p[1].replace("ء", "")) && !has(t, "الجاي","الجايه","القادم")) {
                    String hhmm = Adhan.today(ctx).optString(p[0], "");
                    // A value not in H:MM form abandons the named lookup and falls through to the
                    // next-prayer answer.
                    if (!hhmm.matches("\\d{1,2}:\\d{2}")) break;
                    int h = Integer.parseInt(hhmm.split(":")[0]),
                        m = Integer.parseInt(hhmm.split(":")[1]);
                    // 24-hour to 12-hour time. For example "13:05" gives h=13 and 13 % 12 = 1, so
                    // "1:05" with the evening suffix; 0 and 12 both show as 12.
                    String td = p[1] + " اليوم الساعة " + Feed.ar((h % 12 == 0 ? 12 : h % 12)
                            + ":" + String.format(java.util.Locale.ROOT, "%02d", m))
                            + (h < 12 ? " ص" : " م");
                    H.post(() -> say.say(td, true));
                    return;
                }
                Object[] nx = Adhan.nextNamed(ctx);
                // A null result goes to the catch, which sends the failure reply with ok=false.
                if (nx == null) throw new IllegalStateException();
                String name = (String) nx[0];
                for (String[] p : PRAYERS) if (p[0].equals(name)) name = p[1];
                long ms = (Long) nx[1];
                // Whole minutes left, rounded down and never negative. For example 135 becomes
                // hours(2) + " و" + mins(15).
                long min = Math.max(0, (ms - System.currentTimeMillis()) / 60000);
                Calendar c = Calendar.getInstance(
                        java.util.TimeZone.getTimeZone(Cities.current(ctx).tz));
                c.setTimeInMillis(ms);
                int h = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
                String at = Feed.ar(h + ":" + String.format(java.util.Locale.ROOT,
                        "%02d", c.get(Calendar.MINUTE)));
                msg = name + " الساعة " + at + "، باقي "
                        + (min >= 60 ? hours(min / 60) + (min % 60 > 0 ? " و" + mins(min % 60) : "")
                                     : mins(min));
            } catch (Exception e) { ok = false; msg = "ما قدرنا نجيب المواقيت الحين"; }
            // Copied into final locals so the posted lambda can capture them.
            String txt = msg; boolean good = ok;
            H.post(() -> say.say(txt, good));
        }, "voice-prayer").start();
    }

    /* ── موعد المباراة الجاية للفريق ── */
    private static void match(Context ctx, String t, Say say) {
        String team = "";
        // The first TEAMS entry whose spoken name is in the text gives the team key a[0].
        for (String[] a : Feed.TEAMS) if (has(t, norm(a[1]))) { team = a[0]; break; }
        // Without a named team, the first saved team in cfg.saver.teams is used. Any failure
        // reading it leaves team empty, and the user is sent to settings.
        if (team.isEmpty()) try {
            JSONObject c = new JSONObject(ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"));
            org.json.JSONArray a = c.optJSONObject("saver").optJSONArray("teams");
            if (a != null) team = a.optString(0, "");
        } catch (Exception ignored) {}
        if (team.isEmpty()) { say.say("اختر فريقك من الإعدادات ← «فرقك»", false); return; }
        String name = Feed.teamName(team);
        Feed.match(ctx, team, j -> {
            // The "err" flag tells a failed lookup apart from a team that has no upcoming match.
            if (!j.has("t")) { say.say(j.optBoolean("err")
                ? "ما قدرنا نجيب المباريات الحين. جرّب بعد شوي"
                : "ما لقينا مباراة جاية لـ" + name, false); return; }
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(j.optLong("t"));
            String day = new String[]{"الأحد","الاثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت"}
                    // DAY_OF_WEEK counts from Sunday = 1, so subtracting 1 indexes the array that
                    // starts with Sunday.
                    [c.get(Calendar.DAY_OF_WEEK) - 1];
            int h = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
            String at = Feed.ar(h + ":" + String.format(java.util.Locale.ROOT,
                    "%02d", c.get(Calendar.MINUTE))) + (c.get(Calendar.AM_PM) == Calendar.AM ? " ص" : " م");
            say.say(name + " × " + j.optString("opp") + "، " + day + " " + at, true);
        });
    }
}
