/*
 * Builds the lists of art pieces for a slideshow and turns each piece into a Bitmap. Pieces come
 * from the built-in CALLI table, from Album photos, from Walls pictures and from a downloaded
 * index whose files sync fetches into the app's art directory. pieces and mix put them in order.
 * render then picks a drawing path by piece kind: text on an illuminated page or inside a drawn
 * frame, a photo repainted by an oil or watercolour filter and cached as JPEG, or a plain sampled
 * decode. Settings live in one JSON string in shared preferences, read by cfg and merged by save,
 * and the running slideshow is reached only through ArtActivity.current.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor blocks instances. Pieces refer to CALLI rows by
 * index, and the fourth column of a row may be empty. Text lines are split by newline characters,
 * and runs of Arabic-Indic digits after U+06DD are turned into drawn marks by ayahMarks.
 */
final class Art {

    private Art() {}

    /**
     * Fraction of the frame image width used as the left seam x when seams.json gives no usable
     * value; on a 1920 px frame it yields 451.
     */
    static final float CUT_AT = 0.235f;

    /**
     * Upper limit on the cut requested from photoFrameBitmap, as a fraction of the frame image
     * width: a 1920 px frame caps the request at 614 before it is halved per side.
     */
    static final float MAX_CUT = 0.320f;

    // {text, design, font key, source}
    static final String[][] CALLI = {
        {"\u0628\u0650\u0633\u06e1\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u06e1\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650", "i01", "quran", ""},
        {"\u0628\u0650\u0633\u06e1\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u06e1\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650\n\u0642\u064f\u0644\u06e1 \u0647\u064f\u0648\u064e \u0671\u0644\u0644\u0651\u064e\u0647\u064f \u0623\u064e\u062d\u064e\u062f\u064c \u06dd\u0661 \u0671\u0644\u0644\u0651\u064e\u0647\u064f \u0671\u0644\u0635\u0651\u064e\u0645\u064e\u062f\u064f \u06dd\u0662\n\u0644\u064e\u0645\u06e1 \u064a\u064e\u0644\u0650\u062f\u06e1 \u0648\u064e\u0644\u064e\u0645\u06e1 \u064a\u064f\u0648\u0644\u064e\u062f\u06e1 \u06dd\u0663 \u0648\u064e\u0644\u064e\u0645\u06e1 \u064a\u064e\u0643\u064f\u0646 \u0644\u0651\u064e\u0647\u064f\u06e5 \u0643\u064f\u0641\u064f\u0648\u064b\u0627 \u0623\u064e\u062d\u064e\u062f\u064f\u06e2 \u06dd\u0664", "i06", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0625\u062e\u0644\u0627\u0635"},
        {"\u0671\u0644\u0644\u0651\u064e\u0647\u064f \u0644\u064e\u0627\u0653 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u0625\u0650\u0644\u0651\u064e\u0627 \u0647\u064f\u0648\u064e \u0671\u0644\u06e1\u062d\u064e\u064a\u0651\u064f \u0671\u0644\u06e1\u0642\u064e\u064a\u0651\u064f\u0648\u0645\u064f\u06da \u0644\u064e\u0627 \u062a\u064e\u0623\u06e1\u062e\u064f\u0630\u064f\u0647\u064f\u06e5 \u0633\u0650\u0646\u064e\u0629\u065e \u0648\u064e\u0644\u064e\u0627 \u0646\u064e\u0648\u06e1\u0645\u065e\u06da \u0644\u0651\u064e\u0647\u064f\u06e5 \u0645\u064e\u0627 \u0641\u0650\u064a \u0671\u0644\u0633\u0651\u064e\u0645\u064e\u0670\u0648\u064e\u0670\u062a\u0650 \u0648\u064e\u0645\u064e\u0627 \u0641\u0650\u064a \u0671\u0644\u06e1\u0623\u064e\u0631\u06e1\u0636\u0650\u06d7 \u0645\u064e\u0646 \u0630\u064e\u0627 \u0671\u0644\u0651\u064e\u0630\u0650\u064a \u064a\u064e\u0634\u06e1\u0641\u064e\u0639\u064f \u0639\u0650\u0646\u062f\u064e\u0647\u064f\u06e5\u0653 \u0625\u0650\u0644\u0651\u064e\u0627 \u0628\u0650\u0625\u0650\u0630\u06e1\u0646\u0650\u0647\u0650\u06e6\u06da \u064a\u064e\u0639\u06e1\u0644\u064e\u0645\u064f \u0645\u064e\u0627 \u0628\u064e\u064a\u06e1\u0646\u064e \u0623\u064e\u064a\u06e1\u062f\u0650\u064a\u0647\u0650\u0645\u06e1 \u0648\u064e\u0645\u064e\u0627 \u062e\u064e\u0644\u06e1\u0641\u064e\u0647\u064f\u0645\u06e1\u06d6 \u0648\u064e\u0644\u064e\u0627 \u064a\u064f\u062d\u0650\u064a\u0637\u064f\u0648\u0646\u064e \u0628\u0650\u0634\u064e\u064a\u06e1\u0621\u0656 \u0645\u0651\u0650\u0646\u06e1 \u0639\u0650\u0644\u06e1\u0645\u0650\u0647\u0650\u06e6\u0653 \u0625\u0650\u0644\u0651\u064e\u0627 \u0628\u0650\u0645\u064e\u0627 \u0634\u064e\u0627\u0653\u0621\u064e\u06da \u0648\u064e\u0633\u0650\u0639\u064e \u0643\u064f\u0631\u06e1\u0633\u0650\u064a\u0651\u064f\u0647\u064f \u0671\u0644\u0633\u0651\u064e\u0645\u064e\u0670\u0648\u064e\u0670\u062a\u0650 \u0648\u064e\u0671\u0644\u06e1\u0623\u064e\u0631\u06e1\u0636\u064e\u06d6 \u0648\u064e\u0644\u064e\u0627 \u064a\u064e\u0640\u0654\u064f\u0648\u062f\u064f\u0647\u064f\u06e5 \u062d\u0650\u0641\u06e1\u0638\u064f\u0647\u064f\u0645\u064e\u0627\u06da \u0648\u064e\u0647\u064f\u0648\u064e \u0671\u0644\u06e1\u0639\u064e\u0644\u0650\u064a\u0651\u064f \u0671\u0644\u06e1\u0639\u064e\u0638\u0650\u064a\u0645\u064f \u06dd\u0662\u0665\u0665", "i08", "quran", "\u0622\u064a\u0629 \u0627\u0644\u0643\u0631\u0633\u064a"},
        {"\u0623\u064e\u0644\u064e\u0627 \u0628\u0650\u0630\u0650\u0643\u06e1\u0631\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u062a\u064e\u0637\u06e1\u0645\u064e\u0626\u0650\u0646\u0651\u064f \u0671\u0644\u06e1\u0642\u064f\u0644\u064f\u0648\u0628\u064f", "i03", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0631\u0639\u062f"},
        {"\u0648\u064e\u0645\u064e\u0627 \u062a\u064e\u0648\u06e1\u0641\u0650\u064a\u0642\u0650\u064a\u0653 \u0625\u0650\u0644\u0651\u064e\u0627 \u0628\u0650\u0671\u0644\u0644\u0651\u064e\u0647\u0650", "i10", "quran", "\u0633\u0648\u0631\u0629 \u0647\u0648\u062f"},
        {"\u0641\u064e\u0625\u0650\u0646\u0651\u064e \u0645\u064e\u0639\u064e \u0671\u0644\u06e1\u0639\u064f\u0633\u06e1\u0631\u0650 \u064a\u064f\u0633\u06e1\u0631\u064b\u0627 \u06dd\u0665\n\u0625\u0650\u0646\u0651\u064e \u0645\u064e\u0639\u064e \u0671\u0644\u06e1\u0639\u064f\u0633\u06e1\u0631\u0650 \u064a\u064f\u0633\u06e1\u0631\u0657\u0627 \u06dd\u0666", "i05", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0634\u0631\u062d"},
        {"\u0631\u064e\u0628\u0651\u0650 \u0671\u0634\u06e1\u0631\u064e\u062d\u06e1 \u0644\u0650\u064a \u0635\u064e\u062f\u06e1\u0631\u0650\u064a \u06dd\u0662\u0665\n\u0648\u064e\u064a\u064e\u0633\u0651\u0650\u0631\u06e1 \u0644\u0650\u064a\u0653 \u0623\u064e\u0645\u06e1\u0631\u0650\u064a \u06dd\u0662\u0666", "i04", "quran", "\u0633\u0648\u0631\u0629 \u0637\u0647"},
        {"\u0644\u064e\u0626\u0650\u0646 \u0634\u064e\u0643\u064e\u0631\u06e1\u062a\u064f\u0645\u06e1 \u0644\u064e\u0623\u064e\u0632\u0650\u064a\u062f\u064e\u0646\u0651\u064e\u0643\u064f\u0645\u06e1", "i08", "quran", "\u0633\u0648\u0631\u0629 \u0625\u0628\u0631\u0627\u0647\u064a\u0645"},
        {"\u0671\u062f\u06e1\u062e\u064f\u0644\u064f\u0648\u0647\u064e\u0627 \u0628\u0650\u0633\u064e\u0644\u064e\u0670\u0645\u064d \u0621\u064e\u0627\u0645\u0650\u0646\u0650\u064a\u0646\u064e", "i07", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u062d\u062c\u0631"},
        {"\u0647\u064e\u0670\u0630\u064e\u0627 \u0645\u0650\u0646 \u0641\u064e\u0636\u06e1\u0644\u0650 \u0631\u064e\u0628\u0651\u0650\u064a", "i09", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0646\u0645\u0644"},
        {"\u0648\u064e\u0642\u064f\u0644 \u0631\u0651\u064e\u0628\u0651\u0650 \u0632\u0650\u062f\u06e1\u0646\u0650\u064a \u0639\u0650\u0644\u06e1\u0645\u0657\u0627", "i01", "quran", "\u0633\u0648\u0631\u0629 \u0637\u0647"},
        {"\u0641\u064e\u0671\u0630\u06e1\u0643\u064f\u0631\u064f\u0648\u0646\u0650\u064a\u0653 \u0623\u064e\u0630\u06e1\u0643\u064f\u0631\u06e1\u0643\u064f\u0645\u06e1", "i06", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0628\u0642\u0631\u0629"},
        {"\u0625\u0650\u0646\u0651\u064e \u0671\u0644\u0644\u0651\u064e\u0647\u064e \u0645\u064e\u0639\u064e \u0671\u0644\u0635\u0651\u064e\u0670\u0628\u0650\u0631\u0650\u064a\u0646\u064e", "i02", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0628\u0642\u0631\u0629"},
        {"\u0648\u064e\u0645\u064e\u0646 \u064a\u064e\u062a\u0651\u064e\u0642\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u064e \u064a\u064e\u062c\u06e1\u0639\u064e\u0644 \u0644\u0651\u064e\u0647\u064f\u06e5 \u0645\u064e\u062e\u06e1\u0631\u064e\u062c\u0657\u0627", "i03", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0637\u0644\u0627\u0642"},
        {"\u0648\u064e\u062a\u064e\u0648\u064e\u0643\u0651\u064e\u0644\u06e1 \u0639\u064e\u0644\u064e\u0649 \u0671\u0644\u0644\u0651\u064e\u0647\u0650\u06da \u0648\u064e\u0643\u064e\u0641\u064e\u0649\u0670 \u0628\u0650\u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0648\u064e\u0643\u0650\u064a\u0644\u0657\u0627", "i10", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0623\u062d\u0632\u0627\u0628"},
        {"\u0641\u064e\u0671\u0644\u0644\u0651\u064e\u0647\u064f \u062e\u064e\u064a\u06e1\u0631\u064c \u062d\u064e\u0670\u0641\u0650\u0638\u0657\u0627\u06d6 \u0648\u064e\u0647\u064f\u0648\u064e \u0623\u064e\u0631\u06e1\u062d\u064e\u0645\u064f \u0671\u0644\u0631\u0651\u064e\u0670\u062d\u0650\u0645\u0650\u064a\u0646\u064e", "i05", "quran", "\u0633\u0648\u0631\u0629 \u064a\u0648\u0633\u0641"},
        {"\u0648\u064e\u0642\u064f\u0644 \u0631\u0651\u064e\u0628\u0651\u0650 \u0671\u0631\u06e1\u062d\u064e\u0645\u06e1\u0647\u064f\u0645\u064e\u0627 \u0643\u064e\u0645\u064e\u0627 \u0631\u064e\u0628\u0651\u064e\u064a\u064e\u0627\u0646\u0650\u064a \u0635\u064e\u063a\u0650\u064a\u0631\u0657\u0627", "i04", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0625\u0633\u0631\u0627\u0621"},
        {"\u062d\u064e\u0633\u06e1\u0628\u064f\u0646\u064e\u0627 \u0671\u0644\u0644\u0651\u064e\u0647\u064f \u0648\u064e\u0646\u0650\u0639\u06e1\u0645\u064e \u0671\u0644\u06e1\u0648\u064e\u0643\u0650\u064a\u0644\u064f", "i08", "quran", "\u0633\u0648\u0631\u0629 \u0622\u0644 \u0639\u0645\u0631\u0627\u0646"},
        {"\u0648\u064e\u0625\u0650\u0646\u0651\u064e\u0643\u064e \u0644\u064e\u0639\u064e\u0644\u064e\u0649\u0670 \u062e\u064f\u0644\u064f\u0642\u064d \u0639\u064e\u0638\u0650\u064a\u0645\u0656", "i07", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0642\u0644\u0645"},
        {"\u0671\u0644\u0644\u0651\u064e\u0647\u064f \u0646\u064f\u0648\u0631\u064f \u0671\u0644\u0633\u0651\u064e\u0645\u064e\u0670\u0648\u064e\u0670\u062a\u0650 \u0648\u064e\u0671\u0644\u06e1\u0623\u064e\u0631\u06e1\u0636\u0650", "i09", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0646\u0648\u0631"},
        {"\u0631\u064e\u0628\u0651\u064e\u0646\u064e\u0627 \u0647\u064e\u0628\u06e1 \u0644\u064e\u0646\u064e\u0627 \u0645\u0650\u0646\u06e1 \u0623\u064e\u0632\u06e1\u0648\u064e\u0670\u062c\u0650\u0646\u064e\u0627 \u0648\u064e\u0630\u064f\u0631\u0651\u0650\u064a\u0651\u064e\u0670\u062a\u0650\u0646\u064e\u0627 \u0642\u064f\u0631\u0651\u064e\u0629\u064e \u0623\u064e\u0639\u06e1\u064a\u064f\u0646\u0656", "i01", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0641\u0631\u0642\u0627\u0646"},
        {"\u0625\u0650\u0646\u0651\u064e\u0627 \u0641\u064e\u062a\u064e\u062d\u06e1\u0646\u064e\u0627 \u0644\u064e\u0643\u064e \u0641\u064e\u062a\u06e1\u062d\u0657\u0627 \u0645\u0651\u064f\u0628\u0650\u064a\u0646\u0657\u0627", "i06", "quran", "\u0633\u0648\u0631\u0629 \u0627\u0644\u0641\u062a\u062d"},
        {"\u0645\u0627 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647 \u062a\u0628\u0627\u0631\u0643 \u0627\u0644\u0644\u0647", "i08", "ruqaa", ""},
        {"\u0633\u0628\u062d\u0627\u0646 \u0627\u0644\u0644\u0647 \u0648\u0628\u062d\u0645\u062f\u0647 \u06dd\n\u0633\u0628\u062d\u0627\u0646 \u0627\u0644\u0644\u0647 \u0627\u0644\u0639\u0638\u064a\u0645", "i03", "amiri", ""},
        {"\u0644\u0627 \u062d\u0648\u0644 \u0648\u0644\u0627 \u0642\u0648\u0629 \u0625\u0644\u0627 \u0628\u0627\u0644\u0644\u0647", "i06", "kufi", ""},
        {"\u0627\u0644\u0644\u0647\u0645 \u0635\u0644 \u0648\u0633\u0644\u0645 \u0639\u0644\u0649 \u0646\u0628\u064a\u0646\u0627 \u0645\u062d\u0645\u062f", "i02", "ruqaa", ""},
        {"\u0627\u0644\u062d\u0645\u062f \u0644\u0644\u0647", "i10", "kufi", ""},
        {"\u0623\u0633\u062a\u063a\u0641\u0631 \u0627\u0644\u0644\u0647", "i04", "kufi", ""},
        {"\u0644\u0627 \u0625\u0644\u0647 \u0625\u0644\u0627 \u0627\u0644\u0644\u0647 \u0645\u062d\u0645\u062f \u0631\u0633\u0648\u0644 \u0627\u0644\u0644\u0647", "i05", "amiri", ""},
        {"\u064a\u0627 \u062d\u064a \u064a\u0627 \u0642\u064a\u0648\u0645 \u0628\u0631\u062d\u0645\u062a\u0643 \u0623\u0633\u062a\u063a\u064a\u062b", "i09", "amiri", ""},
        {"\u0627\u0644\u0644\u0647\u0645 \u0628\u0627\u0631\u0643 \u0644\u0646\u0627 \u0641\u064a \u0628\u064a\u062a\u0646\u0627", "i07", "ruqaa", ""},
        {"\u0628\u0633\u0645 \u0627\u0644\u0644\u0647 \u0645\u0627 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647 \u0644\u0627 \u0642\u0648\u0629 \u0625\u0644\u0627 \u0628\u0627\u0644\u0644\u0647", "i01", "ruqaa", ""},
        {"\u0627\u0644\u0644\u0647 \u0623\u0643\u0628\u0631", "i08", "kufi", ""},
        {"\u0625\u0646\u0645\u0627 \u0627\u0644\u0623\u0639\u0645\u0627\u0644 \u0628\u0627\u0644\u0646\u064a\u0627\u062a", "i03", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0627\u0644\u0643\u0644\u0645\u0629 \u0627\u0644\u0637\u064a\u0628\u0629 \u0635\u062f\u0642\u0629", "i06", "ruqaa", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u062a\u0628\u0633\u0645\u0643 \u0641\u064a \u0648\u062c\u0647 \u0623\u062e\u064a\u0643 \u0644\u0643 \u0635\u062f\u0642\u0629", "i02", "ruqaa", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u062e\u064a\u0631 \u0627\u0644\u0646\u0627\u0633 \u0623\u0646\u0641\u0639\u0647\u0645 \u0644\u0644\u0646\u0627\u0633", "i10", "ruqaa", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0627\u0644\u062f\u0627\u0644 \u0639\u0644\u0649 \u0627\u0644\u062e\u064a\u0631 \u0643\u0641\u0627\u0639\u0644\u0647", "i04", "ruqaa", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0645\u0646 \u062c\u062f \u0648\u062c\u062f", "i09", "kufi", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u062f\u0639\u0650 \u0627\u0644\u0623\u064a\u0627\u0645 \u062a\u0641\u0639\u0644 \u0645\u0627 \u062a\u0634\u0627\u0621\n\u0648\u0637\u0650\u0628 \u0646\u0641\u0633\u064b\u0627 \u0625\u0630\u0627 \u062d\u0643\u0645 \u0627\u0644\u0642\u0636\u0627\u0621\n\u0648\u0644\u0627 \u062a\u062c\u0632\u0639 \u0644\u062d\u0627\u062f\u062b\u0629 \u0627\u0644\u0644\u064a\u0627\u0644\u064a\n\u0641\u0645\u0627 \u0644\u062d\u0648\u0627\u062f\u062b \u0627\u0644\u062f\u0646\u064a\u0627 \u0628\u0642\u0627\u0621", "i01", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0648\u0644\u0631\u064f\u0628\u0651 \u0646\u0627\u0632\u0644\u0629 \u064a\u0636\u064a\u0642 \u0644\u0647\u0627 \u0627\u0644\u0641\u062a\u0649\n\u0630\u0631\u0639\u064b\u0627 \u0648\u0639\u0646\u062f \u0627\u0644\u0644\u0647 \u0645\u0646\u0647\u0627 \u0627\u0644\u0645\u062e\u0631\u062c\n\u0636\u0627\u0642\u062a \u0641\u0644\u0645\u0627 \u0627\u0633\u062a\u062d\u0643\u0645\u062a \u062d\u0644\u0642\u0627\u062a\u0647\u0627\n\u0641\u064f\u0631\u0650\u062c\u062a \u0648\u0643\u0646\u062a \u0623\u0638\u0646\u0647\u0627 \u0644\u0627 \u062a\u064f\u0641\u0631\u064e\u062c", "i07", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u062a\u063a\u0631\u0651\u0628 \u0639\u0646 \u0627\u0644\u0623\u0648\u0637\u0627\u0646 \u0641\u064a \u0637\u0644\u0628 \u0627\u0644\u0639\u0644\u0627\n\u0648\u0633\u0627\u0641\u0631 \u0641\u0641\u064a \u0627\u0644\u0623\u0633\u0641\u0627\u0631 \u062e\u0645\u0633 \u0641\u0648\u0627\u0626\u062f\n\u062a\u0641\u0631\u0651\u062c \u0647\u0645\u0651 \u0648\u0627\u0643\u062a\u0633\u0627\u0628 \u0645\u0639\u064a\u0634\u0629\n\u0648\u0639\u0644\u0645 \u0648\u0622\u062f\u0627\u0628 \u0648\u0635\u062d\u0628\u0629 \u0645\u0627\u062c\u062f", "i05", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0634\u0643\u0648\u062a \u0625\u0644\u0649 \u0648\u0643\u064a\u0639 \u0633\u0648\u0621 \u062d\u0641\u0638\u064a\n\u0641\u0623\u0631\u0634\u062f\u0646\u064a \u0625\u0644\u0649 \u062a\u0631\u0643 \u0627\u0644\u0645\u0639\u0627\u0635\u064a\n\u0648\u0623\u062e\u0628\u0631\u0646\u064a \u0628\u0623\u0646 \u0627\u0644\u0639\u0644\u0645 \u0646\u0648\u0631\n\u0648\u0646\u0648\u0631 \u0627\u0644\u0644\u0647 \u0644\u0627 \u064a\u064f\u0647\u062f\u0649 \u0644\u0639\u0627\u0635\u064a", "i09", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0648\u062c\u062f\u062a \u0633\u0643\u0648\u062a\u064a \u0645\u062a\u062c\u0631\u064b\u0627 \u0641\u0644\u0632\u0645\u062a\u0647\n\u0625\u0630\u0627 \u0644\u0645 \u0623\u062c\u062f \u0631\u0628\u062d\u064b\u0627 \u0641\u0644\u0633\u062a \u0628\u062e\u0627\u0633\u0631\n\u0648\u0645\u0627 \u0627\u0644\u0635\u0645\u062a \u0625\u0644\u0627 \u0641\u064a \u0627\u0644\u0631\u062c\u0627\u0644 \u0645\u062a\u0627\u062c\u0631\n\u0648\u062a\u0627\u062c\u0631\u0647 \u064a\u0639\u0644\u0648 \u0639\u0644\u0649 \u0643\u0644 \u062a\u0627\u062c\u0631", "i02", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0625\u0630\u0627 \u0623\u0635\u0628\u062d\u062a \u0639\u0646\u062f\u064a \u0642\u0648\u062a \u064a\u0648\u0645\u064a\n\u0641\u062e\u0644\u0651 \u0627\u0644\u0647\u0645\u0651 \u0639\u0646\u064a \u064a\u0627 \u0633\u0639\u064a\u062f\n\u0648\u0644\u0627 \u062a\u062e\u0637\u0631 \u0647\u0645\u0648\u0645 \u063a\u062f \u0628\u0628\u0627\u0644\u064a\n\u0641\u0625\u0646 \u063a\u062f\u064b\u0627 \u0644\u0647 \u0631\u0632\u0642 \u062c\u062f\u064a\u062f", "i04", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0631\u0623\u064a\u062a \u0627\u0644\u0642\u0646\u0627\u0639\u0629 \u0631\u0623\u0633 \u0627\u0644\u063a\u0646\u0649\n\u0641\u0635\u0631\u062a \u0628\u0623\u0630\u064a\u0627\u0644\u0647\u0627 \u0645\u062a\u0645\u0633\u0651\u0643\n\u0641\u0644\u0627 \u0630\u0627 \u064a\u0631\u0627\u0646\u064a \u0639\u0644\u0649 \u0628\u0627\u0628\u0647\n\u0648\u0644\u0627 \u0630\u0627 \u064a\u0631\u0627\u0646\u064a \u0628\u0647 \u0645\u0646\u0647\u0645\u0643", "i03", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0635\u0646 \u0627\u0644\u0646\u0641\u0633 \u0648\u0627\u062d\u0645\u0644\u0647\u0627 \u0639\u0644\u0649 \u0645\u0627 \u064a\u0632\u064a\u0646\u0647\u0627\n\u062a\u0639\u0634 \u0633\u0627\u0644\u0645\u064b\u0627 \u0648\u0627\u0644\u0642\u0648\u0644 \u0641\u064a\u0643 \u062c\u0645\u064a\u0644\n\u0648\u0644\u0627 \u062a\u064f\u0648\u0644\u0650\u064a\u064e\u0646\u0651 \u0627\u0644\u0646\u0627\u0633 \u0625\u0644\u0627 \u062a\u062c\u0645\u0651\u0644\u0627\n\u0646\u0628\u0627 \u0628\u0643 \u062f\u0647\u0631 \u0623\u0648 \u062c\u0641\u0627\u0643 \u062e\u0644\u064a\u0644", "i10", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0635\u0628\u0631\u064b\u0627 \u062c\u0645\u064a\u0644\u064b\u0627 \u0645\u0627 \u0623\u0642\u0631\u0628 \u0627\u0644\u0641\u0631\u062c\u0627\n\u0645\u0646 \u0631\u0627\u0642\u0628 \u0627\u0644\u0644\u0647 \u0641\u064a \u0627\u0644\u0623\u0645\u0648\u0631 \u0646\u062c\u0627\n\u0645\u0646 \u0635\u062f\u0642 \u0627\u0644\u0644\u0647 \u0644\u0645 \u064a\u0646\u0644\u0647 \u0623\u0630\u0649\n\u0648\u0645\u0646 \u0631\u062c\u0627\u0647 \u064a\u0643\u0648\u0646 \u062d\u064a\u062b \u0631\u062c\u0627", "i06", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u062a\u0648\u0643\u0644\u062a \u0641\u064a \u0631\u0632\u0642\u064a \u0639\u0644\u0649 \u0627\u0644\u0644\u0647 \u062e\u0627\u0644\u0642\u064a\n\u0648\u0623\u064a\u0642\u0646\u062a \u0623\u0646 \u0627\u0644\u0644\u0647 \u0644\u0627 \u0634\u0643 \u0631\u0627\u0632\u0642\u064a\n\u0648\u0645\u0627 \u064a\u0643\u064f \u0645\u0646 \u0631\u0632\u0642\u064a \u0641\u0644\u064a\u0633 \u064a\u0641\u0648\u062a\u0646\u064a\n\u0648\u0644\u0648 \u0643\u0627\u0646 \u0641\u064a \u0642\u0627\u0639 \u0627\u0644\u0628\u062d\u0627\u0631 \u0627\u0644\u0639\u0648\u0627\u0645\u0642", "i08", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u064a\u0631\u064a\u062f \u0627\u0644\u0645\u0631\u0621 \u0623\u0646 \u064a\u064f\u0639\u0637\u0649 \u0645\u064f\u0646\u0627\u0647\n\u0648\u064a\u0623\u0628\u0649 \u0627\u0644\u0644\u0647 \u0625\u0644\u0627 \u0645\u0627 \u0623\u0631\u0627\u062f\u0627\n\u064a\u0642\u0648\u0644 \u0627\u0644\u0645\u0631\u0621 \u0641\u0627\u0626\u062f\u062a\u064a \u0648\u0645\u0627\u0644\u064a\n\u0648\u062a\u0642\u0648\u0649 \u0627\u0644\u0644\u0647 \u0623\u0641\u0636\u0644 \u0645\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0627", "i01", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0627\u0635\u0628\u0631 \u0639\u0644\u0649 \u0645\u0631\u0651 \u0627\u0644\u062c\u0641\u0627 \u0645\u0646 \u0645\u0639\u0644\u0645\n\u0641\u0625\u0646 \u0631\u0633\u0648\u0628 \u0627\u0644\u0639\u0644\u0645 \u0641\u064a \u0646\u064e\u0641\u064e\u0631\u0627\u062a\u0647\n\u0648\u0645\u0646 \u0644\u0645 \u064a\u0630\u0642 \u0645\u0631\u0651 \u0627\u0644\u062a\u0639\u0644\u0645 \u0633\u0627\u0639\u0629\n\u062a\u062c\u0631\u0651\u0639 \u0630\u0644\u0651 \u0627\u0644\u062c\u0647\u0644 \u0637\u0648\u0644 \u062d\u064a\u0627\u062a\u0647", "i07", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0641\u0644\u0648\u0644\u0627 \u0627\u0644\u0639\u0644\u0645 \u0645\u0627 \u0633\u064e\u0639\u0650\u062f\u062a \u0631\u062c\u0627\u0644\n\u0648\u0644\u0627 \u0639\u064f\u0631\u0641 \u0627\u0644\u062d\u0644\u0627\u0644 \u0648\u0644\u0627 \u0627\u0644\u062d\u0631\u0627\u0645", "i05", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u0643\u0644\u0645\u0627 \u0623\u062f\u0651\u0628\u0646\u064a \u0627\u0644\u062f\u0647\u0631\n\u0623\u0631\u0627\u0646\u064a \u0646\u0642\u0635 \u0639\u0642\u0644\u064a\n\u0648\u0625\u0630\u0627 \u0645\u0627 \u0627\u0632\u062f\u062f\u062a \u0639\u0644\u0645\u064b\u0627\n\u0632\u0627\u062f\u0646\u064a \u0639\u0644\u0645\u064b\u0627 \u0628\u062c\u0647\u0644\u064a", "i09", "amiri", "\u0627\u0644\u0625\u0645\u0627\u0645 \u0627\u0644\u0634\u0627\u0641\u0639\u064a"},
        {"\u062e\u064a\u0631\u064f\u0643\u0645 \u062e\u064a\u0631\u064f\u0643\u0645 \u0644\u0623\u0647\u0644\u0647\u060c \u0648\u0623\u0646\u0627 \u062e\u064a\u0631\u064f\u0643\u0645 \u0644\u0623\u0647\u0644\u064a", "i02", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0625\u0646\u0651 \u0627\u0644\u0644\u0647 \u0631\u0641\u064a\u0642\u064c \u064a\u062d\u0628\u0651 \u0627\u0644\u0631\u0641\u0642 \u0641\u064a \u0627\u0644\u0623\u0645\u0631 \u0643\u0644\u0647", "i04", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0625\u0646\u0651 \u0627\u0644\u0631\u0641\u0642 \u0644\u0627 \u064a\u0643\u0648\u0646 \u0641\u064a \u0634\u064a\u0621 \u0625\u0644\u0627 \u0632\u0627\u0646\u0647\u060c \u0648\u0644\u0627 \u064a\u064f\u0646\u0632\u0639 \u0645\u0646 \u0634\u064a\u0621 \u0625\u0644\u0627 \u0634\u0627\u0646\u0647", "i03", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0644\u0627 \u064a\u0624\u0645\u0646 \u0623\u062d\u062f\u0643\u0645 \u062d\u062a\u0649 \u064a\u062d\u0628\u0651 \u0644\u0623\u062e\u064a\u0647 \u0645\u0627 \u064a\u062d\u0628\u0651 \u0644\u0646\u0641\u0633\u0647", "i10", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0645\u0646 \u0643\u0627\u0646 \u064a\u0624\u0645\u0646 \u0628\u0627\u0644\u0644\u0647 \u0648\u0627\u0644\u064a\u0648\u0645 \u0627\u0644\u0622\u062e\u0631 \u0641\u0644\u064a\u0642\u0644 \u062e\u064a\u0631\u064b\u0627 \u0623\u0648 \u0644\u064a\u0635\u0645\u062a", "i06", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0644\u064a\u0633 \u0627\u0644\u0634\u062f\u064a\u062f \u0628\u0627\u0644\u0635\u064f\u0651\u0631\u064e\u0639\u0629\u060c \u0625\u0646\u0645\u0627 \u0627\u0644\u0634\u062f\u064a\u062f \u0627\u0644\u0630\u064a \u064a\u0645\u0644\u0643 \u0646\u0641\u0633\u0647 \u0639\u0646\u062f \u0627\u0644\u063a\u0636\u0628", "i08", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0645\u0646 \u0644\u0627 \u064a\u064e\u0631\u062d\u0645 \u0644\u0627 \u064a\u064f\u0631\u062d\u0645", "i01", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0625\u0646\u0651 \u0645\u0646 \u0623\u062d\u0628\u0651\u0643\u0645 \u0625\u0644\u064a\u0651 \u0623\u062d\u0633\u0646\u064e\u0643\u0645 \u0623\u062e\u0644\u0627\u0642\u064b\u0627", "i07", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u064a\u0633\u0651\u0631\u0648\u0627 \u0648\u0644\u0627 \u062a\u0639\u0633\u0651\u0631\u0648\u0627\u060c \u0648\u0628\u0634\u0651\u0631\u0648\u0627 \u0648\u0644\u0627 \u062a\u0646\u0641\u0651\u0631\u0648\u0627", "i05", "amiri", "\u062d\u062f\u064a\u062b \u0634\u0631\u064a\u0641"},
        {"\u0627\u0644\u0635\u0628\u0631 \u0645\u0641\u062a\u0627\u062d \u0627\u0644\u0641\u0631\u062c", "i09", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u062e\u064a\u0631 \u0627\u0644\u0643\u0644\u0627\u0645 \u0645\u0627 \u0642\u0644\u0651 \u0648\u062f\u0644\u0651", "i02", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0641\u064a \u0627\u0644\u062a\u0623\u0646\u064a \u0627\u0644\u0633\u0644\u0627\u0645\u0629\u060c\n\u0648\u0641\u064a \u0627\u0644\u0639\u062c\u0644\u0629 \u0627\u0644\u0646\u062f\u0627\u0645\u0629", "i04", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0627\u0644\u0648\u0642\u062a \u0643\u0627\u0644\u0633\u064a\u0641\u060c\n\u0625\u0646 \u0644\u0645 \u062a\u0642\u0637\u0639\u0647 \u0642\u0637\u0639\u0643", "i03", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0627\u0644\u0639\u0644\u0645 \u0641\u064a \u0627\u0644\u0635\u063a\u0631 \u0643\u0627\u0644\u0646\u0642\u0634 \u0639\u0644\u0649 \u0627\u0644\u062d\u062c\u0631", "i10", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0627\u0644\u0635\u062f\u064a\u0642 \u0648\u0642\u062a \u0627\u0644\u0636\u064a\u0642", "i06", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0631\u064f\u0628\u0651 \u0623\u062e\u064d \u0644\u0643 \u0644\u0645 \u062a\u0644\u062f\u0647 \u0623\u0645\u0643", "i08", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0625\u0630\u0627 \u0643\u0627\u0646 \u0627\u0644\u0643\u0644\u0627\u0645 \u0645\u0646 \u0641\u0636\u0629 \u0641\u0627\u0644\u0633\u0643\u0648\u062a \u0645\u0646 \u0630\u0647\u0628", "i01", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0644\u0633\u0627\u0646\u0643 \u062d\u0635\u0627\u0646\u0643\u060c\n\u0625\u0646 \u0635\u0646\u062a\u0647 \u0635\u0627\u0646\u0643\u060c \u0648\u0625\u0646 \u0647\u0646\u062a\u0647 \u0647\u0627\u0646\u0643", "i07", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0627\u0644\u0623\u0641\u0639\u0627\u0644 \u0623\u0628\u0644\u063a \u0645\u0646 \u0627\u0644\u0623\u0642\u0648\u0627\u0644", "i05", "ruqaa", "\u062d\u0643\u0645\u0629 \u0639\u0631\u0628\u064a\u0629"},
        {"\u0623\u062e\u0648\u0643 \u0645\u0646 \u0635\u062f\u064e\u0642\u0643 \u0627\u0644\u0646\u0635\u064a\u062d\u0629", "i09", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0639\u062b\u0631\u0629 \u0627\u0644\u0642\u062f\u0645 \u0623\u0633\u0644\u0645 \u0645\u0646 \u0639\u062b\u0631\u0629 \u0627\u0644\u0644\u0633\u0627\u0646", "i02", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0631\u064f\u0628\u0651 \u0633\u0643\u0648\u062a \u0623\u0628\u0644\u063a \u0645\u0646 \u0643\u0644\u0627\u0645", "i04", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0648\u062e\u064a\u0631\u064f \u062c\u0644\u064a\u0633\u064d \u0641\u064a \u0627\u0644\u0632\u0645\u0627\u0646 \u0643\u062a\u0627\u0628\u064f", "i03", "amiri", "\u0627\u0644\u0645\u062a\u0646\u0628\u064a"},
        {"\u0639\u0644\u0649 \u0642\u062f\u0631 \u0623\u0647\u0644 \u0627\u0644\u0639\u0632\u0645 \u062a\u0623\u062a\u064a \u0627\u0644\u0639\u0632\u0627\u0626\u0645\u064f", "i10", "amiri", "\u0627\u0644\u0645\u062a\u0646\u0628\u064a"},
        {"\u0625\u0630\u0627 \u0627\u0644\u0645\u0631\u0621 \u0644\u0645 \u064a\u062f\u0646\u0633 \u0645\u0646 \u0627\u0644\u0644\u0624\u0645 \u0639\u0631\u0636\u0647\u060c\n\u0641\u0643\u0644 \u0631\u062f\u0627\u0621 \u064a\u0631\u062a\u062f\u064a\u0647 \u062c\u0645\u064a\u0644", "i06", "amiri", "\u0627\u0644\u0633\u0645\u0648\u0623\u0644"},
        {"\u0625\u0630\u0627 \u0623\u0631\u062f\u062a \u0623\u0646 \u062a\u064f\u0637\u0627\u0639 \u0641\u0623\u0645\u0631 \u0628\u0645\u0627 \u064a\u064f\u0633\u062a\u0637\u0627\u0639", "i08", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0643\u0646 \u0644\u064a\u0651\u0646\u064b\u0627 \u0645\u0646 \u063a\u064a\u0631 \u0636\u0639\u0641\u060c\n\u0648\u0634\u062f\u064a\u062f\u064b\u0627 \u0645\u0646 \u063a\u064a\u0631 \u0639\u0646\u0641", "i01", "ruqaa", "\u062d\u0643\u0645\u0629 \u0639\u0631\u0628\u064a\u0629"},
        {"\u0631\u064f\u0628\u0651 \u0643\u0644\u0645\u0629 \u0642\u0627\u0644\u062a \u0644\u0635\u0627\u062d\u0628\u0647\u0627: \u062f\u0639\u0646\u064a", "i07", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
        {"\u0627\u0644\u0631\u0641\u064a\u0642 \u0642\u0628\u0644 \u0627\u0644\u0637\u0631\u064a\u0642", "i05", "ruqaa", "\u0645\u062b\u0644 \u0639\u0631\u0628\u064a"},
    };

    /**
     * Collection keys paired with Arabic display labels. info sends both, and the keys are what
     * pieces, remote and sync compare with the index's "collection" field. "mix" is never stored
     * on an entry; it means every collection.
     */
    static final String[][] COLLECTIONS = {
            {"mix", "\u0645\u0646\u0648\u0651\u0639\u0629"}, {"nature", "طبيعة"}, {"flowers", "زهور"},
            {"desert", "خيل وصحراء"}, {"calligraphy", "خط عربي"}, {"family", "العائلة"}
    };

    /**
     * One row per page asset art/illum/<code>.webp: the code, the text box as left, top, right and
     * bottom fractions of the page, the ink colour for light pages, and whether the page is dark.
     * Dark rows carry ink 0 because their text is filled with a gold gradient instead. illuminated
     * uses the first row when no code matches.
     */
    private static final Object[][] ILLUM = {

            {"01", 0.266f, 0.256f, 0.734f, 0.740f, 0xFF15233F, false},
            {"02", 0.177f, 0.253f, 0.821f, 0.740f, 0xFF1B2A41, false},
            {"03", 0.165f, 0.260f, 0.835f, 0.733f, 0xFF1F1A12, false},
            {"04", 0.164f, 0.280f, 0.831f, 0.722f, 0xFF2B2117, false},
            {"05", 0.149f, 0.236f, 0.850f, 0.760f, 0xFF2A1C10, false},
            {"06", 0.165f, 0.205f, 0.835f, 0.760f, 0, true},
            {"07", 0.130f, 0.216f, 0.870f, 0.780f, 0xFF3A1A0E, false},
            {"08", 0.131f, 0.213f, 0.868f, 0.787f, 0, true},
            {"09", 0.141f, 0.229f, 0.858f, 0.767f, 0xFF5A2E14, false},
            {"10", 0.144f, 0.222f, 0.854f, 0.776f, 0, true},
    };

    /**
     * Each frame has a name used by callers, the asset code under art/frames, and four fractional
     * coordinates in left, top, right, bottom order that photoFrame returns unchanged.
     */
    static final Object[][] PHOTO_FRAMES = {
            {"royal",
			"f01",
			0.1292f,
			0.2111f,
			0.8708f,
			0.7889f},
            {"carved",
			"f02",
			0.1448f,
			0.2546f,
			0.8552f,
			0.7454f},
            {"classic",
			"f03",
			0.1229f,
			0.2074f,
			0.8781f,
			0.7907f},
            {"damascene",
			"f04",
			0.1266f,
			0.2185f,
			0.8724f,
			0.7806f},
            {"silverleaf",
			"f05",
			0.1349f,
			0.2380f,
			0.8651f,
			0.7620f},
            {"lacquer",
			"f06",
			0.1073f,
			0.1815f,
			0.8927f,
			0.8167f},
            {"vintage",
			"f07",
			0.1115f,
			0.1954f,
			0.8891f,
			0.8019f},
            {"deco",
			"f08",
			0.1099f,
			0.1944f,
			0.8906f,
			0.8074f},
            {"najdi",
			"f09",
			0.1245f,
			0.2176f,
			0.8745f,
			0.7852f},
            {"museum",
			"f10",
			0.1438f,
			0.2528f,
			0.8552f,
			0.7565f},
    };

    /**
     * Returns the "art" object inside the "cfg" JSON of the "ui" preferences. A missing key, a
     * missing section or a parse error all give a fresh empty object, so callers can use opt
     * getters without null checks. The object is parsed anew on each call, so changing it saves
     * nothing; use save for that.
     */
    static JSONObject cfg(Context c) {
        try {
            String s = c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}");
            JSONObject a = new JSONObject(s).optJSONObject("art");
            return a == null ? new JSONObject() : a;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Shallow merge: each top-level key in patch replaces the same key in "art", while other art
     * keys and other root sections are kept. synchronized stops two saves from reading the same
     * old string and losing one patch. commit writes before returning. Unlike cfg, a malformed
     * stored string makes this throw.
     */
    static synchronized void save(Context c, JSONObject patch) throws Exception {
        SharedPreferences p = c.getSharedPreferences("ui", Context.MODE_PRIVATE);
        JSONObject root = new JSONObject(p.getString("cfg", "{}"));
        JSONObject a = root.optJSONObject("art");
        if (a == null) a = new JSONObject();
        // Nested objects in patch replace the stored value whole; they are not merged key by key.
        for (java.util.Iterator<String> it = patch.keys(); it.hasNext(); ) {
            String k = it.next();
            a.put(k, patch.get(k));
        }
        root.put("art", a);
        p.edit().putString("cfg", root.toString()).commit();
    }

    /**
     * True only when a "saver" section exists and its "layout" is exactly "art"; a missing section
     * or a parse error counts as false.
     */
    static boolean forSaver(Context c) {
        try {
            String s = c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("cfg", "{}");
            JSONObject sv = new JSONObject(s).optJSONObject("saver");
            return sv != null && "art".equals(sv.optString("layout"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example a
     * service or the application context.
     */
    static void start(Context c) {
        c.startActivity(new Intent(c, ArtActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void stop() {
        // current is read once into a local, so a concurrent clear cannot null it between the
        // check and the use. exit is posted to the UI thread because callers may run on other
        // threads. Nothing happens when no activity is showing.
        ArtActivity a = ArtActivity.current;
        if (a != null) a.runOnUiThread(a::exit);
    }

    static boolean running() {
        // Counts as running from the moment ArtActivity sets current until it clears it; info
        // reports this value.
        return ArtActivity.current != null;
    }

    static void next() {
        // Same pattern as stop: one read of current, then nextPiece posted to the UI thread, or
        // nothing when no activity is showing.
        ArtActivity a = ArtActivity.current;
        if (a != null) a.runOnUiThread(a::nextPiece);
    }

    /**
     * files/art in app storage, created on first use; the index, downloaded files and painted
     * caches all live here. The mkdirs result is not checked.
     */
    static java.io.File dir(Context c) {
        java.io.File d = new java.io.File(c.getFilesDir(), "art");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Parses art.json from dir. A missing, unreadable or malformed file gives an empty object, so
     * optJSONArray("art") returns null and every caller's loop runs zero times.
     */
    static JSONObject gallery(Context c) {
        java.io.File f = new java.io.File(dir(c), "art.json");
        try {
            return f.exists() ? new JSONObject(new String(read(f), "UTF-8")) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Turns index entries of one collection into pieces, with "mix" keeping all of them. Only
     * entries whose file is already downloaded are returned, so a picture appears only after sync
     * has fetched it. Remote pieces get paint null, so render shows them as decoded.
     */
    private static List<Piece> remote(Context c, String collection) {
        List<Piece> out = new ArrayList<>();
        JSONArray a = gallery(c).optJSONArray("art");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            if (!"mix".equals(collection) && !collection.equals(o.optString("collection")))
                continue;
            java.io.File f = new java.io.File(dir(c), o.optString("f"));
            // length() is 0 for a missing file as well as an empty one, so this one test skips
            // both.
            if (f.length() <= 0) continue;
            Piece p = new Piece("s:" + o.optString("f"), o.optString("t"), o.optString("a"),
                    f.getPath(), -1, null);
            p.coll = o.optString("collection");
            out.add(p);
        }
        return out;
    }

    /**
     * The id prefix tells the source: "s:" downloaded file name, "f:" album file name, "n:" wall
     * id, "c:" CALLI index. calli of 0 or more selects text rendering, and file is then null.
     * Otherwise a null paint means the file is shown as decoded, and a non-null paint names the
     * filter render applies: "water" gives watercolour and any other value gives oil.
     */
    static final class Piece {
        final String id;
        final String title, artist, file;
        final int calli;
        final String paint;

        /**
         * Collection key used by mix to sort pieces into buckets. remote, mix and calli set it;
         * the album and wall pieces built in pieces keep the empty default.
         */
        String coll = "";

        Piece(String id, String t, String a, String f, int calli, String paint) {
            this.id = id;
            this.title = t;
            this.artist = a;
            this.file = f;
            this.calli = calli;
            this.paint = paint;
        }
    }

    /**
     * Returns a shuffled list for one collection key. "mix" is handed to mix. "calligraphy" adds
     * every CALLI row and "family" adds every album photo. Every key then gets the downloaded
     * entries tagged with it. When nothing matches, the method recurses with "calligraphy". That
     * call cannot recurse again, because it always adds the CALLI rows and CALLI is not empty.
     */
    static List<Piece> pieces(Context c, String collection) {
        if ("mix".equals(collection)) return mix(c);
        List<Piece> out = new ArrayList<>();
        if ("calligraphy".equals(collection))
            for (int i = 0; i < CALLI.length; i++) out.add(calli(i));
        if ("family".equals(collection)) {
            // Album photos are painted with the filter named in settings, "oil" by default;
            // settings are re-read for each photo.
            for (java.io.File f : Album.list(c))
                out.add(new Piece("f:" + f.getName(), "", "", f.getPath(), -1,
                        cfg(c).optString("filter", "oil")));
        }
        out.addAll(remote(c, collection));
        // Any downloaded piece in any collection counts as curated; only when there is none do
        // keys other than calligraphy and family get the nature walls.
        boolean noCurated = remote(c, "mix").isEmpty();
        // "nature" always gets the walls. A key such as "desert" gets them only while no
        // downloaded piece exists at all, so such a list is not empty before the first sync.
        if ("nature".equals(collection)
                || (noCurated && !"calligraphy".equals(collection) && !"family".equals(collection)))
            for (Walls.Wall w : Walls.list(c, "nature"))
                out.add(new Piece("n:" + w.id, w.name, "بأسلوب زيتي", w.file, -1, "oil"));
        if (out.isEmpty()) return pieces(c, "calligraphy");
        java.util.Collections.shuffle(out);
        return out;
    }

    /**
     * Builds the mixed order. Downloaded pieces tagged calligraphy go to the text bucket and every
     * other downloaded piece goes to pictures. Built-in walls fill in when pictures are few. Each
     * bucket is shuffled on its own and then interleaved.
     */
    private static List<Piece> mix(Context c) {
        List<Piece> nat = new ArrayList<>();
        List<Piece> cal = new ArrayList<>();
        List<Piece> fam = new ArrayList<>();
        for (Piece p : remote(c, "mix"))
            (("calligraphy".equals(p.coll) ? cal : nat)).add(p);
        // With fewer than six downloaded pictures, all nature walls are added, not just enough to
        // reach six.
        if (nat.size() < 6)
            for (Walls.Wall w : Walls.list(c, "nature")) {
                Piece p = new Piece("n:" + w.id, w.name, "بأسلوب زيتي", w.file, -1, "oil");
                p.coll = "nature";
                nat.add(p);
            }
        // Built-in calligraphy always joins any downloaded calligraphy, so cal is never empty.
        for (int i = 0; i < CALLI.length; i++) cal.add(calli(i));
        for (java.io.File f : Album.list(c)) {
            Piece p = new Piece("f:" + f.getName(), "", "", f.getPath(), -1,
                    cfg(c).optString("filter", "oil"));
            p.coll = "family";
            fam.add(p);
        }
        Collections.shuffle(nat);
        Collections.shuffle(cal);
        Collections.shuffle(fam);
        List<Piece> out = new ArrayList<>();
        // Rounds continue while pictures or photos remain, and each round adds up to two pictures,
        // one photo and one calligraphy piece. Calligraphy never extends the loop, so leftovers
        // are dropped. Example: 10 pictures, 1 photo and 60 calligraphy pieces give 5 rounds, for
        // 10 pictures, 1 photo and 5 calligraphy pieces, 16 in all.
        int n = 0, f = 0, i = 0;
        // two pictures, then a family photo, then a calligraphy piece
        while (n < nat.size() || f < fam.size()) {
            for (int k = 0; k < 2 && n < nat.size(); k++) out.add(nat.get(n++));
            if (f < fam.size()) out.add(fam.get(f++));
            if (i < cal.size()) out.add(cal.get(i++));
        }
        // With no pictures and no photos the loop never runs, so the whole shuffled calligraphy
        // list is used. The result is therefore never empty.
        if (out.isEmpty()) out.addAll(cal);
        return out;
    }

    /**
     * One-line label for info. Newlines become spaces. Text longer than 34 characters is cut to 32
     * plus an ellipsis, while 33 or 34 characters stay whole. A non-empty source is prefixed with
     * ": ". Lengths count UTF-16 units, so diacritics count towards the limit.
     */
    static String oneLine(int i) {
        String t = CALLI[i][0].replace("\n", " ");
        if (t.length() > 34) t = t.substring(0, 32) + "…";
        return CALLI[i][3].isEmpty() ? t : CALLI[i][3] + ": " + t;
    }

    static Piece calli(int i) {
        // The title is the row's source column, which may be empty, and the artist is a fixed
        // label. There is no file and no filter; the index alone drives render.
        Piece p = new Piece("c:" + i, CALLI[i][3], "خط «رتّب شاشتك»", null, i, null);
        p.coll = "calligraphy";
        return p;
    }

    /**
     * Calligraphy pieces ignore w and h. Design codes starting with "i" render a 1920x1080
     * illuminated page, and others render a 1600x1000 drawn frame. Painted pieces reuse a cached
     * JPEG, or else are decoded, filtered and cached. Other pieces are decoded with sampling near
     * w by h. Returns null when the source cannot be decoded.
     */
    static Bitmap render(Context c, Piece p, int w, int h) {
        if (p.calli >= 0)
            return CALLI[p.calli][1].startsWith("i") ? illuminated(c, p.calli, 1920, 1080)
                    : calligraphy(c, p.calli, 1600, 1000);
        if (p.paint != null) {
            // The cache name joins the filter name with the hex hash of the source path. Each file
            // therefore has one cache per filter, and switching the filter setting paints a new
            // file rather than reusing the old one.
            java.io.File cache = new java.io.File(dir(c),
                    "p_" + p.paint + "_" + Integer.toHexString(p.file.hashCode()) + ".jpg");
            // A non-empty cache that fails to decode falls through to repainting, which overwrites
            // it.
            if (cache.length() > 0) {
                Bitmap b = decode(cache.getPath(), w, h);
                if (b != null) return b;
            }
            // Paths starting with "/" are decoded from disk near 1280x720; anything else is an
            // asset name decoded at half size. oil rescales to 800 px wide in either case.
            Bitmap src = p.file.startsWith("/") ? decode(p.file, 1280, 720)
                    : decodeAsset(c, p.file);
            if (src == null) return null;
            Bitmap out = "water".equals(p.paint) ? watercolor(src) : oil(src);
            // A failed cache write is ignored: the painted bitmap is still returned and is simply
            // painted again next time.
            try (java.io.FileOutputStream o = new java.io.FileOutputStream(cache)) {
                out.compress(Bitmap.CompressFormat.JPEG, 90, o);
            } catch (Exception ignored) {
            }
            return out;
        }
        // Downloaded pieces land here with paint null.
        return decode(p.file, w, h);
    }

    /**
     * Two passes: bounds only, then a power-of-two sample size. The loop doubles s while halving
     * once more still leaves both sides at or above the request. Example: 4000x3000 requested at
     * 1280x720 stops at s=2 (2000x1500), because 1000 < 1280. An unreadable file leaves outWidth
     * at -1, so s stays 1 and the second decode returns null. Any Throwable, OutOfMemoryError
     * included, gives null.
     */
    private static Bitmap decode(String path, int w, int h) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            int s = 1;
            while (o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h) s *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = s;
            return BitmapFactory.decodeFile(path, o);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Asset bitmaps are always sampled at half size. A missing asset or a decode error returns
     * null.
     */
    private static Bitmap decodeAsset(Context c, String name) {
        try (java.io.InputStream in = c.getAssets().open(name)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 2;
            return BitmapFactory.decodeStream(in, null, o);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Draws a CALLI row inside a drawn frame in this order: background, texture, vignette, frame,
     * corner stars, centred text, bottom ornament. Every size is designed for a 1600 px width and
     * scaled by s = w/1600. Random is seeded from the index, so grain and veins look the same on
     * every render of a piece.
     */
    static Bitmap calligraphy(Context c, int index, int w, int h) {
        String text = CALLI[index][0], design = CALLI[index][1], font = CALLI[index][2];
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        int bg, ink;
        boolean dark;
        // The design sets the background, ink and dark flag. Dark designs leave ink at 0 because
        // their text is filled with a gold gradient instead. Unknown codes get the default light
        // page.
        switch (design) {
            case "navy":
                bg = 0xFF14213D;
                ink = 0;
                dark = true;
                break;
            case "emerald":
                bg = 0xFF0F3B2E;
                ink = 0;
                dark = true;
                break;
            case "black":
                bg = 0xFF111111;
                ink = 0;
                dark = true;
                break;
            case "sand":
                bg = 0xFFD8C199;
                ink = 0xFF55351A;
                dark = false;
                break;
            case "marble":
                bg = 0xFFECEAE5;
                ink = 0xFF1E2B3A;
                dark = false;
                break;
            case "parchment":
                bg = 0xFFE8D8B4;
                ink = 0xFF4A2E17;
                dark = false;
                break;
            case "burgundy":
                bg = 0xFF4A1420;
                ink = 0xFFF3E7CF;
                dark = false;
                break;
            case "gold":
                bg = 0xFFD2AE5C;
                ink = 0xFF1A1206;
                dark = false;
                break;
            case "turquoise":
                bg = 0xFF0C5559;
                ink = 0;
                dark = true;
                break;
            default:
                bg = 0xFFF4EDDD;
                ink = 0xFF1B1B1B;
                dark = false;
                break;
        }
        // lightBg follows the actual colour, not dark. Burgundy is not marked dark, yet its
        // background is under 0.4 luminance, so it gets dark-page grain, a strong vignette and
        // bright gold.
        boolean lightBg = Color.luminance(bg) > 0.4f;
        cv.drawColor(bg);
        Random rnd = new Random(index * 7919L);
        Paint grain = new Paint(Paint.ANTI_ALIAS_FLAG);
        // About one grain stroke per 900 px², so 1777 strokes at 1600x1000. Each stroke reaches at
        // most about 5.5 px each way, and its faint light or dark colour is chosen by background
        // brightness.
        for (int i = 0; i < (w * h) / 900; i++) {
            boolean dk = rnd.nextBoolean();
            grain.setColor(lightBg ? (dk ? 0x0C000000 : 0x10FFFFFF)
                    : (dk ? 0x0AFFFFFF : 0x14000000));
            float x = rnd.nextFloat() * w, y = rnd.nextFloat() * h;
            float len = 2 + rnd.nextFloat() * 9;
            cv.drawLine(x, y, x + (rnd.nextFloat() - .5f) * len, y + (rnd.nextFloat() - .5f) * len,
                    grain);
        }
        if ("marble".equals(design)) {
            Paint v = new Paint(Paint.ANTI_ALIAS_FLAG);
            v.setStyle(Paint.Style.STROKE);
            // 22 veins: i = 0, 7, 14 and 21 are translucent gold and the rest grey with alpha 0x14
            // to 0x39. Each path starts at y=-20 and steps 60 to 150 px down with quadratic curves
            // until past h+20, so every vein crosses the full height. The -0.4 offset makes x
            // drift rightwards on average, by about 12 px per step.
            for (int i = 0; i < 22; i++) {
                v.setColor(i % 7 == 0 ? 0x44C9A44E : (0x14 + rnd.nextInt(0x26)) << 24 | 0x7A7A7A);
                v.setStrokeWidth(0.8f + rnd.nextFloat() * 2.6f);
                Path p = new Path();
                float x = rnd.nextFloat() * w, y = -20;
                p.moveTo(x, y);
                while (y < h + 20) {
                    float nx = x + (rnd.nextFloat() - 0.4f) * 120,
                            ny = y + 60 + rnd.nextFloat() * 90;
                    p.quadTo(x + (rnd.nextFloat() - .5f) * 140, (y + ny) / 2, nx, ny);
                    x = nx;
                    y = ny;
                }
                cv.drawPath(p, v);
            }
        }
        if ("gold".equals(design)) {
            // Gold: a diagonal translucent sheen over the whole page, then 60 faint brown streaks
            // reaching up to 45 px sideways and 15 px up or down.
            Paint gl = new Paint();
            gl.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{0x33FFF4C8, 0x00FFFFFF, 0x26FFF4C8, 0x1A6E4F18}, null,
                    Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, h, gl);
            Paint streak = new Paint(Paint.ANTI_ALIAS_FLAG);
            streak.setColor(0x1A5A3E10);
            for (int i = 0; i < 60; i++) {
                float x = rnd.nextFloat() * w, y = rnd.nextFloat() * h;
                cv.drawLine(x, y, x + (rnd.nextFloat() - .5f) * 90, y + (rnd.nextFloat() - .5f) * 30,
                        streak);
            }
        }
        if ("turquoise".equals(design) || "emerald".equals(design)) {
            // The pattern scale follows the width, so it matches at any output size; the colour is
            // faint at alpha 0x14.
            android.graphics.drawable.Drawable dec = Ornament.pattern(w / 1600f, 1,
                    0x14E8C97A);
            dec.setBounds(0, 0, w, h);
            dec.draw(cv);
        }
        // Radial darkening from the centre out to 72 % of the longer side. Light pages get a faint
        // brown tint and dark pages a stronger black.
        Paint vig = new Paint();
        vig.setShader(new RadialGradient(w / 2f, h / 2f,
                Math.max(w, h) * 0.72f, new int[]{0x00000000, lightBg ? 0x22603A10 : 0x66000000}, null,
                Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, vig);

        float s = w / 1600f;
        // Dark brown-gold is used only on light designs not marked dark; every other design gets
        // the bright gold.
        int gold = !dark && lightBg ? 0xFF8A6A32 : 0xFFD4AF5A;
        Paint fr = new Paint(Paint.ANTI_ALIAS_FLAG);
        fr.setStyle(Paint.Style.STROKE);
        fr.setColor(gold);
        float inset = 54 * s;
        fr.setStrokeWidth(3.2f * s);
        cv.drawRect(inset, inset, w - inset, h - inset, fr);
        fr.setStrokeWidth(1.4f * s);
        cv.drawRect(inset + 16 * s, inset + 16 * s, w - inset - 16 * s, h - inset - 16 * s, fr);
        int faintGold = Ornament.withAlpha(gold, 64);
        android.graphics.drawable.Drawable stripDec = Ornament.pattern(s * 0.8f, 1,
                faintGold);
        // One Drawable serves all four strips. setBounds just before each draw is what places it,
        // so bounds must be set before each draw.
        android.graphics.drawable.Drawable[] strips = {stripDec, stripDec, stripDec, stripDec};
        // pattern strips between the two frame lines: top, bottom, left, right
        float[][] cb = {
                {inset, inset, w - inset, inset + 16 * s},
                {inset, h - inset - 16 * s, w - inset, h - inset},
                {inset, inset, inset + 16 * s, h - inset},
                {w - inset - 16 * s, inset, w - inset, h - inset}
        };
        for (int i = 0; i < 4; i++) {
            strips[i].setBounds(Math.round(cb[i][0]), Math.round(cb[i][1]),
                    Math.round(cb[i][2]), Math.round(cb[i][3]));
            strips[i].draw(cv);
        }
        Paint mt = new Paint(Paint.ANTI_ALIAS_FLAG);
        mt.setColor(gold);
        // 8*s is half the 16*s band, so each corner star sits centred between the two frame lines.
        float cc = 8 * s;
        float[][] mp = {
                {inset + cc, inset + cc},
                {w - inset - cc, inset + cc},
                {inset + cc, h - inset - cc},
                {w - inset - cc, h - inset - cc}
        };
        for (float[] pt : mp) cv.drawPath(Ornament.star(pt[0], pt[1], 22 * s), mt);

        // Texts over 70 characters start smaller (96*s instead of 190*s) and get a wider, taller
        // box (80 % by 66 % instead of 70 % by 50 %).
        boolean longText = text.length() > 70;
        float fontPx = (longText ? 96 : 190) * s;
        Typeface tf = face(c, font);
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(tf);
        float maxW = w * (longText ? 0.8f : 0.70f), maxH = h * (longText ? 0.66f : 0.50f);
        tp.setTextSize(fontPx);
        // A single 18 % cut when the text on one line would exceed 1.6 box widths, which saves
        // several passes of the loop below.
        if (tp.measureText(text) > 1.6f * maxW) fontPx *= 0.82f;
        tp.setTextSize(fontPx);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, (int) maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(true).build();
        // Each pass shrinks the font by 10 % and rebuilds the layout, until it fits maxH or the
        // size reaches 36*s. At that floor the text may stay taller than the box. Example at 1600
        // px with short text: 190, 171, 153.9 and so on, against a 500 px height limit.
        while (layout.getHeight() > maxH && fontPx > 36 * s) {
            fontPx *= 0.90f;
            tp.setTextSize(fontPx);
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, (int) maxW)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(true).build();
        }
        // lh is the first line's height. The gradient repeats every lh, so each line gets the same
        // gold banding when lines share a height. An empty layout falls back to its total height.
        float lh = layout.getLineCount() > 0
                ? layout.getLineBottom(0) - layout.getLineTop(0) : layout.getHeight();
        if (dark) {
            tp.setShader(new LinearGradient(0, 0, 0, lh,
                    new int[]{0xFFFFF0C2, 0xFFE8C565, 0xFFB4863A, 0xFFF4D98A, 0xFFA87728},
                    new float[]{0f, 0.34f, 0.52f, 0.70f, 1f}, Shader.TileMode.REPEAT));
        } else {
            tp.setColor(ink);
        }
        // The shadow is softer on light backgrounds and stronger on dark ones.
        tp.setShadowLayer(6 * s, 0, 2 * s, lightBg ? 0x33000000 : 0x99000000);
        cv.save();
        // Centres the text box both ways, then lifts it by 10*s.
        cv.translate((w - maxW) / 2f, (h - layout.getHeight()) / 2f - 10 * s);
        layout.draw(cv);
        cv.restore();

        // by is 30*s below where the block would end if it were not lifted, so 40*s below the
        // drawn text. The star is flanked by rules from 26*s to 160*s on each side.
        float by = (layout.getHeight() + h) / 2f + 30 * s;
        Paint mo = new Paint(Paint.ANTI_ALIAS_FLAG);
        mo.setColor(gold);
        cv.drawPath(Ornament.star(w / 2f, by, 12 * s), mo);
        mo.setStrokeWidth(2 * s);
        cv.drawLine(w / 2f - 160 * s, by, w / 2f - 26 * s, by, mo);
        cv.drawLine(w / 2f + 26 * s, by, w / 2f + 160 * s, by, mo);
        return bmp;
    }

    /**
     * Maps the CALLI font keys to Fonts.file names; "amiri" and any unknown key get the default.
     */
    private static Typeface face(Context c, String key) {
        switch (key) {
            case "quran":
                return Fonts.file(c, "AmiriQuran-Regular");
            case "ruqaa":
                return Fonts.file(c, "ArefRuqaa-Bold");
            case "kufi":
                return Fonts.file(c, "ReemKufi");
            default:
                return Fonts.file(c, "Amiri-Bold");
        }
    }

    /**
     * Draws a CALLI row on a page image. The design code without its leading "i" picks both the
     * art/illum asset and its ILLUM row. Then the layout is shrunk until it fits the row's text
     * box, and the text is drawn centred in it.
     */
    static Bitmap illuminated(Context c, int idx, int w, int h) {
        String code = CALLI[idx][1].substring(1);
        CharSequence text = ayahMarks(CALLI[idx][0]);
        Object[] region = ILLUM[0];
        // The last matching row wins; with no match, the first row stays.
        for (Object[] r : ILLUM) if (r[0].equals(code)) region = r;
        int inkCol = (Integer) region[5];
        boolean darkPage = (Boolean) region[6];

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // The background is filled first, so a missing or undecodable page asset still leaves a
        // plain page.
        cv.drawColor(darkPage ? 0xFF101010 : 0xFFF2E6CF);

        try (java.io.InputStream in = c.getAssets().open("art/illum/" + code + ".webp")) {
            Bitmap page = BitmapFactory.decodeStream(in);
            if (page != null) {
                // The page is stretched to exactly w by h, whatever its own aspect ratio, and then
                // recycled because only the canvas copy is needed.
                cv.drawBitmap(page, null, new RectF(0, 0, w, h),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                page.recycle();
            }
        } catch (Exception ignored) {
        }

        float s = w / 1600f;
        // Example for code 01 at 1920x1080: left 510.7, top 276.5, right 1409.3, bottom 799.2, a
        // box about 899 by 523. The text may use 88 % of its width (791) and 84 % of its height
        // (439). s is 1.2, so the font starts at 288 px.
        RectF area = new RectF((Float) region[1] * w, (Float) region[2] * h,
                (Float) region[3] * w, (Float) region[4] * h);
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = face(c, CALLI[idx][2]);
        tp.setTypeface(tf);

        int len = CALLI[idx][0].length();
        float maxW = area.width() * 0.88f;
        float maxH = area.height() * 0.84f;
        float fontPx = 240 * s;
        // A line spacing multiplier below 1 tightens lines per font: 0.62 for quran, 0.86 for
        // amiri, 0.95 otherwise. includePad is off, so font padding does not add to the layout
        // height.
        float linePad = "quran".equals(CALLI[idx][2]) ? 0.62f
                : "amiri".equals(CALLI[idx][2]) ? 0.86f : 0.95f;
        tp.setTextSize(fontPx);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, (int) maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false).setLineSpacing(0f, linePad).build();
        // Shrinks by 7 % per pass while the layout is too tall or any measured line is wider than
        // maxW, stopping at 24*s (28.8 px at 1920 wide).
        while ((layout.getHeight() > maxH || widest(layout) > maxW) && fontPx > 24 * s) {
            fontPx *= 0.93f;
            tp.setTextSize(fontPx);
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, (int) maxW)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false).setLineSpacing(0f, linePad).build();
        }
        float lh = layout.getLineCount() > 0
                ? layout.getLineBottom(0) - layout.getLineTop(0) : layout.getHeight();
        // Dark pages get the repeating gold gradient; light pages use the row's ink colour.
        if (darkPage) {
            tp.setShader(new LinearGradient(0, 0, 0, lh,
                    new int[]{0xFFFFF0C2, 0xFFE8C565, 0xFFB4863A, 0xFFF4D98A, 0xFFA87728},
                    new float[]{0f, 0.34f, 0.52f, 0.70f, 1f}, Shader.TileMode.REPEAT));
        } else {
            tp.setColor(inkCol);
        }
        tp.setShadowLayer(3 * s, 0, 1.2f * s,
                darkPage ? 0x99000000 : 0x22000000);
        cv.save();
        // Centres the layout on the text box both horizontally and vertically.
        cv.translate(area.centerX() - maxW / 2f, area.centerY() - layout.getHeight() / 2f);
        layout.draw(cv);
        cv.restore();
        return bmp;
    }

    /**
     * Replaces each U+06DD that is followed by Arabic-Indic digits with a single U+06DD carrying
     * an AyahMark that holds those digits. The digits leave the text, and all other characters are
     * copied as they are. A U+06DD with no digits after it is not matched and stays an ordinary
     * character. Example: a U+06DD followed by three digits becomes one character whose span
     * stores the three digits.
     */
    static CharSequence ayahMarks(String text) {
        Matcher m = Pattern.compile("\u06dd([\u0660-\u0669]+)").matcher(text);
        SpannableStringBuilder s = new SpannableStringBuilder();
        int at = 0;
        while (m.find()) {
            s.append(text, at, m.start());
            // n is the index of the mark about to be appended; the exclusive span covers just that
            // character, so text appended later is not pulled into it.
            int n = s.length();
            s.append("\u06dd");
            s.setSpan(new AyahMark(m.group(1)), n, n + 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            at = m.end();
        }
        s.append(text, at, text.length());
        return s;
    }

    /**
     * Largest getLineWidth over all lines; 0 when the layout has no lines.
     */
    private static float widest(StaticLayout layout) {
        float widest = 0;
        for (int i = 0; i < layout.getLineCount(); i++)
            widest = Math.max(widest, layout.getLineWidth(i));
        return widest;
    }

    /**
     * Returns a new array with the named frame's four fractions, or null for an unknown name.
     */
    static float[] photoFrame(String name) {
        for (Object[] f : PHOTO_FRAMES)
            if (f[0].equals(name))
                return new float[]{(Float) f[2], (Float) f[3], (Float) f[4], (Float) f[5]};
        return null;
    }

    static Bitmap photoFrameBitmap(Context c, String name, int px, float scale, boolean landscape) {
        Bitmap bmp = photoFrameBitmap(c, name, px, scale);
        // The portrait frame built first is rotated by 90 degrees into a new bitmap. createBitmap
        // may return the same object, which is why it is compared before the original is recycled.
        // A null frame passes through.
        if (landscape && bmp != null) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.postRotate(90);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), m, true);
            if (r != bmp) bmp.recycle();
            return r;
        }
        return bmp;
    }

    /**
     * Narrows a frame image by taking out two vertical strips of px each, one just inside the left
     * seam and one mirrored inside the right, so the corners and the pieces outside the seams keep
     * their size. The result is drawn at scale. Returns null for an unknown name or on any decode
     * or drawing error.
     */
    static Bitmap photoFrameBitmap(Context c, String name, int px, float scale) {
        String code = null;
        for (Object[] f : PHOTO_FRAMES) if (f[0].equals(name)) code = (String) f[1];
        if (code == null) return null;
        try (java.io.InputStream in = c.getAssets()
                .open("art/frames/" + code + ".webp")) {
            Bitmap src = BitmapFactory.decodeStream(in);
            if (src == null) return null;
            int sw = src.getWidth(), sh = src.getHeight();
            // width cut from each side of the frame, in steps of 8 px
            px = Math.max(0, Math.min(px, Math.round(sw * MAX_CUT))) / 16 * 8;

            // Before this, px was clamped to 0 through MAX_CUT of the width and then halved and
            // rounded down to a multiple of 8. A request of 100 on a 1920 px frame becomes 48 per
            // side, so bw = 1824. Multiples of 8 match the seams.json index px/8.
            int bw = sw - px * 2;
            Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(bw * scale)),
                    Math.max(1, Math.round(sh * scale)), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            cv.scale(scale, scale);
            Paint pt = new Paint(Paint.FILTER_BITMAP_FLAG);
            int cx = seam(c, code, px, sw);
            // rx1 mirrors the left seam. The middle src cx+px..rx0 shifts left by px, the left
            // piece 0..cx is copied in place, and the right piece rx1..sw lands at wd..bw. Every
            // copy keeps its width. Example with cx=451 and px=48: middle 499..1421 goes to
            // 451..1373, and right 1469..1920 goes to 1373..1824.
            int rx1 = sw - cx, rx0 = rx1 - px, wd = rx0 - px;
            cv.drawBitmap(src, new Rect(cx + px, 0, rx0, sh), new Rect(cx, 0, wd, sh), pt);
            cv.drawBitmap(src, new Rect(0, 0, cx, sh), new Rect(0, 0, cx, sh), pt);
            cv.drawBitmap(src, new Rect(rx1, 0, sw, sh), new Rect(wd, 0, bw, sh), pt);
            // After a cut, 24 px of the original pixels next to each kept edge piece are laid over
            // the middle and faded to soften the join. On the left they fade out rightwards from
            // cx; on the right they fade in up to wd.
            if (px > 0) {
                int f = 24;
                blend(cv, src, new Rect(cx, 0, cx + f, sh), new Rect(cx, 0, cx + f, sh), true, pt);
                blend(cv, src, new Rect(rx1 - f, 0, rx1, sh), new Rect(wd - f, 0, wd, sh), false, pt);
            }
            // Only the source is recycled; out belongs to the caller.
            src.recycle();
            return out;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Draws from into to on an offscreen layer bounded by to. A DST_IN fill with a horizontal
     * alpha gradient then keeps those pixels only as far as the gradient is opaque. fade true runs
     * opaque to clear from left to right, and false runs the other way. restoreToCount composites
     * the faded strip over what is already drawn.
     */
    private static void blend(Canvas cv, Bitmap src, Rect from, Rect to,
                              boolean fade, Paint pt) {
        int save = cv.saveLayer(new RectF(to), null);
        cv.drawBitmap(src, from, to, pt);
        Paint fadePt = new Paint();
        fadePt.setShader(new LinearGradient(to.left, 0, to.right, 0,
                fade ? 0xFF000000 : 0x00000000,
                fade ? 0x00000000 : 0xFF000000, Shader.TileMode.CLAMP));
        fadePt.setXfermode(new android.graphics.PorterDuffXfermode(
                android.graphics.PorterDuff.Mode.DST_IN));
        cv.drawRect(new RectF(to), fadePt);
        cv.restoreToCount(save);
    }

    /**
     * seams.json parsed on first use and reused for every later frame.
     */
    private static JSONObject seams;

    /**
     * Returns the left seam x in pixels for a frame src pixels wide. Table values are on a 1920 px
     * scale, and index width/8 picks the seam for that cut size, clamped to the last entry.
     * Example: a value of 460 on a 960 px source gives 230. Any failure falls back to CUT_AT,
     * including a missing asset, a missing code or an empty array (index -1).
     */
    private static int seam(Context c, String code, int width, int src) {
        try {
            if (seams == null) try (java.io.InputStream in = c.getAssets()
                    .open("art/frames/seams.json")) {
                seams = new JSONObject(new String(readAll(in), "UTF-8"));
            }
            JSONArray a = seams.getJSONArray(code);
            int i = Math.min(a.length() - 1, width / 8);
            return Math.round(a.getInt(i) * src / 1920f);
        } catch (Exception e) {
            return Math.round(src * CUT_AT);
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks, stopping when read returns 0 or -1.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    // Kuwahara filter over summed-area tables of the colour channels and of the luminance
    static Bitmap oil(Bitmap src) {
        // The source is rescaled to 800 px wide with its aspect kept, so the output is always 800
        // wide whatever the input size.
        final int R = 4, W = 800, H = Math.max(1, Math.round(src.getHeight() * W / (float) src.getWidth()));
        Bitmap small = Bitmap.createScaledBitmap(src, W, H, true);
        int[] px = new int[W * H];
        small.getPixels(px, 0, W, 0, 0, W, H);
        // The tables have one extra zero row and column (stride W+1), so box sums need no edge
        // checks. They hold running sums of r, g, b, luminance (3r+6g+b)/10 and squared luminance,
        // stored as long.
        int s = W + 1;
        long[] sr = new long[s * (H + 1)], sg = new long[sr.length], sb = new long[sr.length],
                sv = new long[sr.length], sq = new long[sr.length];
        for (int y = 0; y < H; y++) {
            long ar = 0, ag = 0, ab = 0, av = 0, aq = 0;
            for (int x = 0; x < W; x++) {
                int p = px[y * W + x], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255,
                        v = (r * 3 + g * 6 + b) / 10;
                ar += r;
                ag += g;
                ab += b;
                av += v;
                aq += (long) v * v;
                // i is the table cell below and right of pixel (x, y). Each cell equals the cell
                // above plus the running row sum, which is the summed-area recurrence.
                int i = (y + 1) * s + x + 1, up = y * s + x + 1;
                sr[i] = sr[up] + ar;
                sg[i] = sg[up] + ag;
                sb[i] = sb[up] + ab;
                sv[i] = sv[up] + av;
                sq[i] = sq[up] + aq;
            }
        }
        int[] out = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                double best = Double.MAX_VALUE;
                int bc = px[y * W + x];
                // Four 5x5 quadrants (R=4) each include the pixel: q=0 up-left, 1 up-right, 2
                // down-left, 3 down-right. They are clipped at the image edge, so n shrinks there.
                // At (0,0), quadrant 0 is that pixel alone with variance 0.
                for (int q = 0; q < 4; q++) {
                    int qx = q % 2 == 0 ? x - R : x, qy = q < 2 ? y - R : y;
                    int x1 = Math.min(qx + R, W - 1), y1 = Math.min(qy + R, H - 1),
                            x0 = Math.max(qx, 0), y0 = Math.max(qy, 0), n = (x1 - x0 + 1) * (y1 - y0 + 1);
                    // Corners of the box in the table: a top-left, b2 top-right, td bottom-left, e
                    // bottom-right; the box sum is e - b2 - td + a.
                    int a = y0 * s + x0, b2 = y0 * s + x1 + 1, td = (y1 + 1) * s + x0, e = (y1 + 1) * s + x1 + 1;
                    long vx = sv[e] - sv[b2] - sv[td] + sv[a];
                    double mv = vx / (double) n;
                    // Luminance variance as E[v²] minus the squared mean. The lowest variance wins
                    // and its mean colour replaces the pixel; strict < keeps the earlier quadrant
                    // on ties.
                    double var = (sq[e] - sq[b2] - sq[td] + sq[a]) / (double) n - mv * mv;
                    if (var < best) {
                        best = var;
                        bc = 0xFF000000 | (int) ((sr[e] - sr[b2] - sr[td] + sr[a]) / n) << 16
                                | (int) ((sg[e] - sg[b2] - sg[td] + sg[a]) / n) << 8
                                | (int) ((sb[e] - sb[b2] - sb[td] + sb[a]) / n);
                    }
                }
                // Each output pixel gets a 12 % saturation boost.
                out[y * W + x] = saturate(bc, 1.12f);
            }
        Bitmap o = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        o.setPixels(out, 0, W, 0, 0, W, H);
        return o;
    }

    /**
     * Runs oil first and then flattens colour. Each channel is quantised to steps of 32 offset by
     * 16, washed 22 % towards white, and darkened by up to 35 % where the luminance gradient is
     * strong. Example channel 200: 6·32+16 = 208, washed to 218.3, and 141 at full edge strength
     * after ×0.65.
     */
    static Bitmap watercolor(Bitmap src) {
        Bitmap p = oil(src);
        int w = p.getWidth(), h = p.getHeight();
        int[] cur = new int[w * h], lum = new int[cur.length];
        p.getPixels(cur, 0, w, 0, 0, w, h);
        for (int i = 0; i < cur.length; i++)
            lum[i] = ((cur[i] >> 16 & 255) * 3 + (cur[i] >> 8 & 255) * 6 + (cur[i] & 255)) / 10;
        int[] out = new int[cur.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x, c = cur[i];
                // Central differences, with neighbours clamped at the borders.
                int gx = lum[y * w + Math.min(w - 1, x + 1)] - lum[y * w + Math.max(0, x - 1)];
                int gy = lum[Math.min(h - 1, y + 1) * w + x] - lum[Math.max(0, y - 1) * w + x];
                // A gradient magnitude of 90 or more counts as a full edge; weaker gradients
                // darken proportionally less.
                float e = Math.min(1f, (float) Math.sqrt(gx * gx + gy * gy) / 90f);
                int q = 32;
                int r = 16 + (c >> 16 & 255) / q * q, g = 16 + (c >> 8 & 255) / q * q,
                        b = 16 + (c & 255) / q * q;
                // The highest quantised value, 240, washes to about 243, so the 255 clamps below
                // never cut.
                float wash = 0.22f, dim = 1f - e * 0.35f;
                r = (int) ((r + (255 - r) * wash) * dim);
                g = (int) ((g + (255 - g) * wash) * dim);
                b = (int) ((b + (255 - b) * wash) * dim);
                out[i] = 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
            }
        Bitmap o = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        o.setPixels(out, 0, w, 0, 0, w, h);
        return o;
    }

    /**
     * Pushes each channel away from the pixel's luminance by factor f. Example: r, g, b = 200,
     * 100, 50 gives l = 125, and with f = 1.12 the result is 209, 97, 41. clamp keeps each channel
     * in 0..255.
     */
    private static int saturate(int c, float f) {
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        float l = (r * 3 + g * 6 + b) / 10f;
        return 0xFF000000 | clamp((int) (l + (r - l) * f)) << 16 | clamp((int) (l + (g - l) * f)) << 8
                | clamp((int) (l + (b - l) * f));
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /**
     * Refreshes the index when it is missing or older than 24 hours (86,400,000 ms), then
     * downloads the missing files of the collection. The network I/O blocks, and Android forbids
     * it on the main thread. synchronized stops two callers from writing the same .part file at
     * once. Returns true when anything new was saved, even if a later file failed.
     */
    static synchronized boolean sync(Context c, String collection) {
        boolean changed = false;
        java.io.File index = new java.io.File(dir(c), "art.json");
        // A failed index refresh is only logged; the existing index, if there is one, is used
        // below.
        if (!index.exists() || System.currentTimeMillis() - index.lastModified() > 86400000L) {
            try {
                get(c, "art.json", index);
                changed = true;
            } catch (Exception e) {
                android.util.Log.w("rattib", "art list: " + e);
            }
        }
        // Re-read after the refresh, so newly listed files are fetched in the same call.
        JSONArray a = gallery(c).optJSONArray("art");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            if (!"mix".equals(collection) && !collection.equals(o.optString("collection")))
                continue;
            String p = o.optString("f");
            // Entries whose name contains anything besides lowercase ASCII letters, digits, dots
            // and hyphens are skipped.
            if (!p.matches("[a-z0-9.-]+")) continue;
            if (new java.io.File(dir(c), p).length() > 0) continue;
            try {
                get(c, p, new java.io.File(dir(c), p));
                changed = true;
            } catch (Exception e) {
                android.util.Log.w("rattib", "art " + p + ": " + e);
                // The first failed file ends the loop, so one call makes at most one failing
                // request; the remaining files wait for the next sync.
                break;
            }
        }
        return changed;
    }

    /**
     * Fetches Cloud.base + "/f/" + path into a ".part" file and renames it to the target only
     * after the whole body has arrived. A file under its final name is therefore complete, which
     * the length checks elsewhere rely on. Timeouts are 15 s to connect and 30 s per read.
     */
    private static void get(Context c, String path, java.io.File to) throws Exception {
        java.net.HttpURLConnection b = (java.net.HttpURLConnection) new java.net.URL(
                Cloud.base(c) + "/f/" + path).openConnection();
        b.setRequestProperty("X-Rattib", "1");
        b.setConnectTimeout(15000);
        b.setReadTimeout(30000);
        java.io.File tmp = new java.io.File(to.getPath() + ".part");
        try (java.io.InputStream in = b.getInputStream();
             java.io.FileOutputStream o = new java.io.FileOutputStream(tmp)) {
            // getInputStream has already thrown for statuses of 400 and above; this check also
            // rejects other non-200 codes such as 204.
            if (b.getResponseCode() != 200) throw new java.io.IOException("HTTP " + b.getResponseCode());
            byte[] buf = new byte[32768];
            for (int n, t = 0; (n = in.read(buf)) > 0; ) {
                o.write(buf, 0, n);
                // More than 8 MiB (8,388,608 bytes) aborts the download; the throw happens before
                // any rename.
                if ((t += n) > (8 << 20)) throw new java.io.IOException("كبير");
            }
        } finally {
            b.disconnect();
        }

        // If renaming fails, the temporary file is deleted and the failure is reported to the
        // caller.
        if (!tmp.renameTo(to)) {
            tmp.delete();
            throw new java.io.IOException("rename");
        }
    }

    /**
     * Reads a whole file into an array sized by its length. The loop repeats because read may
     * return fewer bytes than asked, and it stops early at the end of the stream.
     */
    private static byte[] read(java.io.File f) throws Exception {
        byte[] buf = new byte[(int) f.length()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            for (int off = 0, n; off < buf.length && (n = in.read(buf, off, buf.length - off)) >= 0; ) off += n;
        }
        return buf;
    }

    /**
     * Status JSON: the collections as [key, label] pairs; every CALLI row as an item with its
     * one-line label; every index entry, whether or not its file is downloaded; the running flag
     * and the album count.
     */
    static JSONObject info(Context c) throws Exception {
        JSONArray catalog = new JSONArray();
        JSONArray items = new JSONArray();
        // The catalog keeps the COLLECTIONS order, with "mix" first.
        for (String[] k : COLLECTIONS) catalog.put(new JSONArray().put(k[0]).put(k[1]));
        for (int i = 0; i < CALLI.length; i++)
            items.put(new JSONObject().put("id", "c:" + i).put("t", oneLine(i))
                    .put("collection", "calligraphy"));
        JSONArray a = gallery(c).optJSONArray("art");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null)
                items.put(new JSONObject().put("id", "s:" + o.optString("f"))
                        .put("t", o.optString("t")).put("a", o.optString("a"))
                        .put("collection", o.optString("collection")));
        }
        return new JSONObject().put("collections", catalog).put("pieces", items)
                .put("running", running()).put("album", Album.count(c));
    }

    /**
     * Span that draws a ringed star with the stored digits in place of one U+06DD character.
     */
    static final class AyahMark extends ReplacementSpan {
        private final String digits;

        AyahMark(String digits) {
            this.digits = digits;
        }

        @Override
        public int getSize(Paint p, CharSequence t, int s, int e, Paint.FontMetricsInt fm) {
            // The advance width is 1.12 times the text size. fm is left unchanged, so the line
            // height stays as the font gives it.
            return Math.round(p.getTextSize() * 1.12f);
        }

        @Override
        public void draw(Canvas cv, CharSequence t, int s, int e, float x, int top, int y, int bot,
                         Paint p) {
            // Geometry scales with the text size sp: star radius 0.46 sp, centre 0.56 sp after x
            // and 0.30 sp above the baseline. With sp = 100 that is a 46 px star and a 31.3 px
            // inner circle.
            float sp = p.getTextSize(), r = sp * 0.46f, cx = x + sp * 0.56f, cy = y - sp * 0.30f;
            // Copies of the line paint keep its colour or gold shader; the shadow is removed from
            // the outline and digit copies.
            Paint st = new Paint(p);
            st.setStyle(Paint.Style.STROKE);
            st.setStrokeWidth(Math.max(1f, sp * 0.04f));
            st.clearShadowLayer();
            cv.drawPath(Ornament.star(cx, cy, r), st);
            cv.drawCircle(cx, cy, r * 0.68f, st);
            Paint num = new Paint(p);
            num.setStyle(Paint.Style.FILL);
            num.setTypeface(Typeface.DEFAULT_BOLD);
            num.setTextAlign(Paint.Align.CENTER);
            // Three or more digits use 0.34 sp instead of 0.44 sp, so longer numbers still fit the
            // ring.
            num.setTextSize(sp * (digits.length() > 2 ? 0.34f : 0.44f));
            num.clearShadowLayer();
            Paint.FontMetrics fm = num.getFontMetrics();
            // Adding half of ascent plus descent, which sum to a negative value, moves the
            // baseline down so the digits are centred vertically on cy.
            cv.drawText(digits, cx, cy - (fm.ascent + fm.descent) / 2f, num);
        }
    }
}
