package com.ralvolix.rattib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * ترجمة نصوص الواجهة العربية إلى لغة المستخدم من قواميس assets/i18n.
 */
final class I18n {
    private I18n() {}
    private static final Pattern AR = Pattern.compile("[\\u0600-\\u06FF]");
    // حماية آيات القرآن من الترجمة
    private static final Pattern QURAN = Pattern.compile(
            "[\\u06D6-\\u06ED\\u08F0-\\u08FF\\uFD3E\\uFD3F]");
    static final String[] LANGS = {"en", "ur", "hi", "fil", "id", "bn", "ml", "fa", "tr"};
    /**
     * An empty code stands for Arabic, which needs no dictionary. load() returns at once while the
     * requested code equals this value.
     */
    private static String loaded = "";
    private static Map<String, String> dict = Collections.emptyMap();
    private static List<String> keys = Collections.emptyList();
    /**
     * Stays null until the first ready() call, then holds that result for the life of the process.
     */
    private static List<String> ready; // اللغات المكتملة فعلاً

    /** اللغة الفعلية: لغة الإعداد إن كانت ترجمتها مكتملة، وإلا عربي. */
    static String lang(Context ctx) {
        try {
            JSONObject cfg = new JSONObject(ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}"));
            String l = cfg.optString("lang", "");
            // A language counts only if it is in ready.json and in LANGS. Anything else, including
            // unreadable preferences, falls back to "" (Arabic).
            if (ready(ctx).contains(l)) return l;
        } catch (Exception ignored) {}
        // لا تعتمد على لغة الجهاز إطلاقاً — العربي هو الافتراضي دوماً.
        return "";
    }

    /** اللغات التي اكتملت ترجمتها فعلاً (من assets/i18n/ready.json)، مقيّدة بـ LANGS. */
    static synchronized List<String> ready(Context ctx) {
        if (ready != null) return ready;
        List<String> out = new ArrayList<>();
        try (java.io.InputStream in = ctx.getAssets().open("i18n/ready.json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            org.json.JSONArray arr = new org.json.JSONArray(bo.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++)
                for (String l : LANGS) if (l.equals(arr.optString(i))) out.add(l);
        } catch (Exception ignored) {}
        // The result is cached even when the file is missing or malformed, so the read is not
        // retried until the process restarts.
        return ready = out;
    }

    /** هل تكتب اللغة الفعلية من اليمين لليسار (العربية/الأوردو/الفارسية)؟ */
    static boolean rtl(Context ctx) {
        String l = lang(ctx);
        return l.isEmpty() || "ur".equals(l) || "fa".equals(l);
    }

    private static synchronized void load(Context ctx, String l) {
        if (l.equals(loaded)) return;
        Map<String, String> d = new HashMap<>();
        if (!l.isEmpty()) {
            try (java.io.InputStream in = ctx.getAssets().open("i18n/" + l + ".js")) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                String txt = bo.toString("UTF-8");
                // The asset is a script file, so only the text from its first '{' to its last '}'
                // is parsed as JSON. Without braces, substring throws and the dictionary stays
                // empty.
                int a = txt.indexOf('{'), b = txt.lastIndexOf('}');
                JSONObject jo = new JSONObject(txt.substring(a, b + 1));
                Iterator<String> it = jo.keys();
                while (it.hasNext()) { String k = it.next(); d.put(k, jo.optString(k)); }
            } catch (Exception ignored) {}
        }
        List<String> ks = new ArrayList<>();
        // Keys shorter than four characters are left out of phrase replacement, but they can still
        // match a whole text.
        for (String k : d.keySet()) if (k.length() >= 4) ks.add(k);
        // Longest first, so a long phrase is replaced before a shorter phrase inside it can split
        // it.
        Collections.sort(ks, (x, y) -> y.length() - x.length()); // الأطول أولاً
        dict = d; keys = ks; loaded = l;
    }

    /** يترجم النص العربي؛ يطابق أولاً نصّ العنصر الكامل بعد التنظيف، ثم
     *  العبارات المعروفة داخله. إن لم تتوفر ترجمة أو لغة فالنص كما هو. */
    static String t(Context ctx, String s) {
        if (s == null || s.isEmpty()) return s;
        String l = lang(ctx);
        // Only text with at least one character in U+0600..U+06FF is translated.
        if (l.isEmpty() || !AR.matcher(s).find()) return s;
        if (QURAN.matcher(s).find()) return s; // آيات القرآن أصل لا ترجمة
        load(ctx, l);
        String out = s;
        String whole = dict.get(s.trim());
        if (whole != null) {
            // Only the trimmed text is replaced, so surrounding whitespace is kept: "  X " becomes
            // "  Y ".
            out = s.replace(s.trim(), whole);
        } else {
            for (String k : keys) {
                // Stops as soon as no Arabic character is left.
                if (!AR.matcher(out).find()) break;
                if (out.contains(k)) out = out.replace(k, dict.get(k));
            }
        }
        // الأرقام العربية-الهندية ٠-٩ → الغربية 0-9 في كل لغة ما عدا الفارسية
        if (!"fa".equals(l)) {
            StringBuilder nb = new StringBuilder(out.length());
            // For example, U+0663 - 0x0660 + '0' gives '3'.
            for (char c : out.toCharArray()) nb.append(c >= 0x0660 && c <= 0x0669 ? (char) (c - 0x0660 + '0') : c);
            out = nb.toString();
        }
        return out;
    }

    /** يمرّ على شجرة الواجهة ويترجم عناصر النص والتلميح العربية. */
    static void views(Context ctx, View v) {
        // For Arabic the whole tree is left untouched.
        if (lang(ctx).isEmpty() || v == null) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence txt = tv.getText();
            // Spanned text is skipped so that setText does not drop its styling. Hints are
            // translated without this check.
            if (txt != null && !(txt instanceof android.text.Spanned) && AR.matcher(txt).find())
                tv.setText(t(ctx, txt.toString()));
            CharSequence hint = tv.getHint();
            if (hint != null && AR.matcher(hint).find()) tv.setHint(t(ctx, hint.toString()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) views(ctx, g.getChildAt(i));
        }
    }
}
