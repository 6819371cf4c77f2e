package com.ralvolix.rattib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** الخطوط: خط النظام للواجهة، وخطوطنا من assets/fonts للعناوين والخط العربي. */
final class Fonts {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private Fonts() {}

    /** The system sans at that weight (bold below API 28 from 600 up). */
    static Typeface ui(Context c, int weight) {
        if (Build.VERSION.SDK_INT >= 28) return Typeface.create(Typeface.SANS_SERIF, weight, false);
        return Typeface.create(Typeface.SANS_SERIF, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** The display face for titles. */
    static Typeface display(Context c, int weight) {
        return file(c, weight >= 600 ? "Amiri-Bold" : "Amiri-Regular");
    }

    /** fonts/<name>.ttf, read once per process; the default face when it is missing. */
    static synchronized Typeface file(Context c, String name) {
        Typeface t = CACHE.get(name);
        if (t != null) return t;
        try { t = Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf"); }
        catch (Exception e) { t = Typeface.DEFAULT; }
        CACHE.put(name, t);
        return t;
    }
}
