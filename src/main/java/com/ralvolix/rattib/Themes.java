package com.ralvolix.rattib;

import android.content.Context;
import android.icu.util.IslamicCalendar;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * The named themes: each one a display mode, the colors the engine paints,
 * fonts and an optional pattern. Seasonal themes can take over automatically.
 */
final class Themes {

    static final int GLASS = 0;
    static final int SOLID = 1;
    static final int LIGHT = 2;
    static final int NONE = 3;

    /** A theme: mode plus the colors, fonts and pattern it is drawn with. */
    static final class T {
        final String id, name;
        final int mode;
        final int t1, t2, t3, panel, edge;
        final int lens, lensInk;
        final int accent;   // 0 = use the brand accent
        final boolean serif;
        String fontUi = "thmanyah", fontDisplay = "thmanyah";
        int pattern;        // pattern id (0 none)

        T(String id, String name, int mode, int t1, int t2, int t3,
              int panel, int edge, int lens, int lensInk, int accent, boolean serif) {
            this.id = id; this.name = name; this.mode = mode;
            this.t1 = t1; this.t2 = t2; this.t3 = t3;
            this.panel = panel; this.edge = edge; this.lens = lens; this.lensInk = lensInk;
            this.accent = accent; this.serif = serif;
        }
        T fonts(String ui, String display) { fontUi = ui; fontDisplay = display; return this; }
        T pattern(int p) { pattern = p; return this; }
    }

    /** In light mode, darkens a color to 45% per channel (opaque); other modes keep it. */
    static int onPanel(T th, int color) {
        if (th.mode != LIGHT) return color;
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        // Alpha is forced opaque. Example: 0xFF8040 gives r 255→114, g 128→57, b 64→28, so
        // 0xFF72391C.
        return 0xFF000000 | (r * 45 / 100) << 16 | (g * 45 / 100) << 8 | (b * 45 / 100);
    }

    /** The configured theme's own accent, or the brand accent when it has none. */
    static int accent(Context ctx) {
        JSONObject bc = Brand.cfg(ctx);
        // An unknown or missing id falls back to the first theme.
        T th = Themes.get(bc.optString("theme", "glass"));
        return th.accent != 0 ? th.accent : Brand.accent(ctx, bc);
    }

    /**
     * Colors are packed ARGB ints, so opaque ones appear negative. ALL[0] is the fallback for
     * unknown ids, and ids must be unique because get() returns the first match.
     */
    static final T[] ALL = {
        // id, name, mode, t1, t2, t3, panel, edge, lens, lensInk, accent, serif
        new T("glass", "زجاج", GLASS, -167772161, -1191182337, -2046820353, 0,
                1124073471, -253102349, -16375248, 0, false),
        new T("night", "ليلي", SOLID, -167772161, -1275068417, -2130706433, -435351015,
                620756991, -253102349, -16375248, 0, false),
        new T("day", "نهاري", LIGHT, -234155488, -1291120096, -1945431520, -1493172225,
                -2130706433, -234155488, -1, 0, false),
        new T("clear", "بسيط", NONE, -1, -637534209, -1493172225, 0,
                0, -253102349, -16375248, 0, false),
        new T("luxe", "فخم", SOLID, -167773972, -940382516, -1879906612, -351532268,
                -1932218518, -253102349, -16375248, -2838678, true),
        new T("islamic", "إسلامي", SOLID, -168432424, -941040448, -1880564544, -351790556,
                -1932349330, -253102349, -16375248, -2969490, true)
            .fonts("plex", "amiri").pattern(1),
        new T("sadu", "سدو", SOLID, -167775258, -940516928, -1880041024, -349500148,
                -2132559478, -253102349, -16375248, -2076099, true)
            .fonts("tajawal", "kufi").pattern(2),
        new T("hijazi", "حجازي", SOLID, -168497441, -941434948, -1880959044, -351458521,
                -2132158809, -253102349, -16375248, -9448511, true)
            .fonts("almarai", "messiri").pattern(3),
        new T("cinema", "سينما", SOLID, -167772161, -1275068417, -2130706433, -234552059,
                536870911, -253102349, -16375248, -1750963, false)
            .fonts("plex", "thmanyah"),
        new T("ramadan", "رمضان", SOLID, -167774491, -940646976, -1880171072, -350810322,
                -1930836886, -253102349, -16375248, -1457046, true)
            .fonts("plex", "amiri").pattern(1),
        new T("eid", "العيد", SOLID, -167773974, -940383294, -1879907390, -351394765,
                -1930243462, -253102349, -16375248, -863622, true)
            .fonts("tajawal", "ruqaa").pattern(1),
        new T("national", "اليوم الوطني", SOLID, -167772161, -941165332, -1880689428, -351916001,
                -2130706433, -253102349, -16375248, -8461656, true)
            .fonts("almarai", "kufi").pattern(3),
        new T("founding", "يوم التأسيس", SOLID, -167775004, -940844612, -1880368708, -349299440,
                -2133214836, -253102349, -16375248, -2508404, true)
            .fonts("tajawal", "messiri").pattern(2),
    };

    static T get(String id) {
        for (T t : ALL) if (t.id.equals(id)) return t;
        // No match, including a null id, gives ALL[0].
        return ALL[0];
    }

    /**
     * What to render. With "seasonal" on (the default) the current season's
     * theme wins over the stored pick; otherwise, or outside every season,
     * the stored theme is used.
     */
    static T effective(Context ctx, JSONObject bc) {
        T stored = get(bc.optString("theme", "glass"));
        // Seasonal is on when the key is absent.
        if (!bc.optBoolean("seasonal", true)) return stored;
        String s = season();
        // A season id missing from ALL would give ALL[0], not the stored theme.
        return s != null ? get(s) : stored;
    }

    /** The current season's theme id: Ramadan and Eid by the Umm al-Qura
     *  calendar, national and founding days by Gregorian date. Null outside
     *  every window. */
    static String season() {
        try {
            IslamicCalendar hc = new IslamicCalendar();
            hc.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
            // ICU months are zero-based; +1 makes 9 Ramadan, 10 Shawwal and 12 Dhu al-Hijjah.
            int m = hc.get(IslamicCalendar.MONTH) + 1, d = hc.get(IslamicCalendar.DAY_OF_MONTH);
            // The Islamic windows are checked first, so they win if they overlap a Gregorian
            // window.
            if (m == 9) return "ramadan";
            // Eid covers days 1–3 of month 10 and days 10–13 of month 12, inclusive.
            if ((m == 10 && d <= 3) || (m == 12 && d >= 10 && d <= 13)) return "eid";
        } catch (Throwable ignored) {}   // ICU failure: Gregorian windows remain
        Calendar c = Calendar.getInstance();
        int mo = c.get(Calendar.MONTH) + 1, da = c.get(Calendar.DAY_OF_MONTH);
        // Inclusive windows: 21–24 September and 20–23 February.
        if (mo == 9 && da >= 21 && da <= 24) return "national";
        if (mo == 2 && da >= 20 && da <= 23) return "founding";
        return null;
    }

    private Themes() {}
}
