/*
 * Keeps a remappable table from remote key codes to actions and carries those actions out from an
 * accessibility service. The table is one JSON object keyed by the decimal key code, stored as a
 * single string, and each value is an action object of the form {a, p, l}. put and remove each
 * read the whole table, change one entry and write it all back, so two overlapping edits keep only
 * the later one. active adds voice bindings for the assistant keys on top of the saved table
 * without storing them. list turns the saved table into rows for the UI, locked reports keys
 * treated as fixed, and run dispatches one action on its "a" field.
 */
package com.ralvolix.rattib;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * أزرار قابلة للترميز: خريطة (رمز زر ريموت → أمر) محفوظة في التفضيلات،
 * تُنفَّذ أوامرها من خدمة الوصول. بعض الأزرار مقفلة لا تُعاد برمجتها.
 */
final class Keys {
    private Keys() {}

    static SharedPreferences prefs(Context c) {
        // The whole map is kept as one JSON string under "map".
        return c.getSharedPreferences("keys", Context.MODE_PRIVATE);
    }

    static JSONObject map(Context c) {
        // A stored string that fails to parse gives an empty table instead of an exception, so the
        // next put or remove saves over the bad value.
        try { return new JSONObject(prefs(c).getString("map", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** رموز أزرار المساعد: 219=ASSIST، 231=VOICE_ASSIST، 84=SEARCH. */
    static final int[] ASSIST = {KeyEvent.KEYCODE_ASSIST, KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH};
    /** الخريطة الفعلية: المحفوظة، وأزرار المساعد غير المرمّزة تفتح الصوت إن فُعّل ذلك. */
    static JSONObject active(Context c) {
        JSONObject m = map(c);
        // Only codes missing from the saved table get the voice binding, so an explicit user
        // mapping for an assistant key always wins. The additions exist only in the returned
        // object and are never saved.
        if (Commands.assistKey(c)) for (int k : ASSIST) if (!m.has(String.valueOf(k)))
            try { m.put(String.valueOf(k), new JSONObject().put("a", "voice")); } catch (Exception ignored) {}
        return m;
    }

    static void save(Context c, JSONObject m) {
        // apply() updates the SharedPreferences in-memory copy at once and writes to disk later,
        // so a map() call right after this already sees the change.
        prefs(c).edit().putString("map", m.toString()).apply();
    }

    static void put(Context c, int code, JSONObject action) throws Exception {
        JSONObject m = map(c);
        // If put throws, save is never reached and the stored table stays as it was; callers must
        // handle the exception.
        m.put(String.valueOf(code), action);
        save(c, m);
    }

    static void remove(Context c, int code) {
        JSONObject m = map(c);
        // Removing a code that is absent leaves the table unchanged, but it is still written back.
        m.remove(String.valueOf(code));
        save(c, m);
    }

    /** القائمة للواجهة: [{code,name,a,p,l}] */
    static JSONArray list(Context c) {
        JSONArray out = new JSONArray();
        JSONObject m = map(c);
        // One try wraps the whole loop, so a value that is not an object or a key that is not an
        // integer ends it. Only the rows built before that entry are returned.
        try {
            Iterator<String> it = m.keys();
            // Rows follow the JSONObject's key order; nothing here sorts them by code.
            while (it.hasNext()) {
                String k = it.next();
                JSONObject a = m.getJSONObject(k);
                int code = Integer.parseInt(k);
                out.put(new JSONObject().put("code", code).put("name", name(code))
                        .put("a", a.optString("a")).put("p", a.optString("p"))
                        .put("l", a.optString("l")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** أزرار مقفلة لا تُعاد برمجتها: الرئيسة/العودة/التنقل/التأكيد/الطاقة. */
    static boolean locked(int code) {
        // Returns true only for the thirteen cases listed; every other code, including media and
        // number keys, counts as remappable.
        switch (code) {
            case KeyEvent.KEYCODE_HOME:        // 3
            case KeyEvent.KEYCODE_BACK:        // 4
            case KeyEvent.KEYCODE_DPAD_UP:     // 19..22 تنقل
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER: // 23
            case KeyEvent.KEYCODE_POWER:       // 26
            case KeyEvent.KEYCODE_ENTER:       // 66
            case KeyEvent.KEYCODE_ESCAPE:      // 111
            case KeyEvent.KEYCODE_NUMPAD_ENTER: // 160
            case KeyEvent.KEYCODE_SLEEP:       // 223
            case KeyEvent.KEYCODE_WAKEUP:      // 224
                return true;
            default: return false;
        }
    }

    /** الاسم العربي للزر — خريطة يدوية لأشهر الأزرار، ثم ترقيم عربي. */
    static String name(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_VOLUME_MUTE:  return "كتم الصوت";
            case KeyEvent.KEYCODE_VOLUME_UP:    return "رفع الصوت";
            case KeyEvent.KEYCODE_VOLUME_DOWN:  return "خفض الصوت";
            case KeyEvent.KEYCODE_MENU:         return "القائمة";
            case KeyEvent.KEYCODE_SETTINGS:     return "الإعدادات";
            case KeyEvent.KEYCODE_TV:           return "التلفزيون";
            case KeyEvent.KEYCODE_GUIDE:        return "الدليل";
            case KeyEvent.KEYCODE_DVR:          return "التسجيل";
            case KeyEvent.KEYCODE_BOOKMARK:     return "المفضلة";
            case KeyEvent.KEYCODE_CAPTIONS:     return "الترجمة";
            case KeyEvent.KEYCODE_PROG_RED:     return "الزر الأحمر";
            case KeyEvent.KEYCODE_PROG_GREEN:   return "الزر الأخضر";
            case KeyEvent.KEYCODE_PROG_YELLOW:  return "الزر الأصفر";
            case KeyEvent.KEYCODE_PROG_BLUE:    return "الزر الأزرق";
            case KeyEvent.KEYCODE_CHANNEL_UP:   return "القناة +";
            case KeyEvent.KEYCODE_CHANNEL_DOWN: return "القناة −";
            case KeyEvent.KEYCODE_INFO:         return "المعلومات";
            case KeyEvent.KEYCODE_SEARCH:       return "البحث";
            case KeyEvent.KEYCODE_TV_INPUT:     return "المصدر";
            case KeyEvent.KEYCODE_ALL_APPS:     return "كل البرامج"; // رمز نظامي 284
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "تشغيل وإيقاف";
            case KeyEvent.KEYCODE_MEDIA_PLAY:   return "تشغيل";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:  return "إيقاف مؤقت";
            case KeyEvent.KEYCODE_MEDIA_STOP:   return "إيقاف";
            case KeyEvent.KEYCODE_MEDIA_NEXT:   return "التالي";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "السابق";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "ترجيع";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "تقديم";
            case KeyEvent.KEYCODE_LAST_CHANNEL: return "القناة السابقة";
            case KeyEvent.KEYCODE_ASSIST:
            case KeyEvent.KEYCODE_VOICE_ASSIST: return "المساعد";
            default: break;
        }
        // KEYCODE_0 is 7, so code 12 gives index 5 and returns the sixth digit of the Arabic-Indic
        // digit string, which is five.
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9)
            return "الرقم " + "٠١٢٣٤٥٦٧٨٩".charAt(code - KeyEvent.KEYCODE_0);
        // keyCodeToString gives the symbolic name for codes it knows, for example KEYCODE_PAGE_UP
        // becomes "PAGE UP" after the Arabic word for button. For other codes it gives the number
        // as a decimal string, which the next branch handles.
        String n = KeyEvent.keyCodeToString(code);
        if (n.startsWith("KEYCODE_")) return "زر " + n.substring(8).replace('_', ' ');
        StringBuilder d = new StringBuilder();
        // Each decimal digit is turned into its Arabic-Indic form by indexing with ch - '0', so
        // code 1001 is shown with four Arabic-Indic digits.
        for (char ch : String.valueOf(code).toCharArray()) d.append("٠١٢٣٤٥٦٧٨٩".charAt(ch - '0'));
        return "زر خاص (" + d + ")";
    }

    /** ينفّذ إجراء زر: app | input | saver | sleep | mute | speed | rattib |
     *  stopadhan | voice | home | back | recents. */
    static void run(AccessibilityService svc, JSONObject a) {
        // The whole switch sits in one try, so a launch that fails or a missing system service is
        // dropped silently and nothing is reported.
        try {
            switch (a.optString("a")) {
                case "app": {
                    PackageManager pm = svc.getPackageManager();
                    String pkg = a.optString("p");
                    // The leanback launcher intent is tried first and the phone launcher second; a
                    // package with neither, or one not installed, does nothing.
                    Intent it = pm.getLeanbackLaunchIntentForPackage(pkg);
                    if (it == null) it = pm.getLaunchIntentForPackage(pkg);
                    if (it != null) svc.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break; }
                case "rattib":
                    svc.startActivity(new Intent(svc, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "speed": // يفتح قسم speedrun في مهمة جديدة
                    // NEW_TASK together with CLEAR_TASK removes any existing MainActivity task, so
                    // the activity always starts fresh with the speedrun section extra.
                    svc.startActivity(new Intent(svc, MainActivity.class)
                            .putExtra("section", "speedrun")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    break;
                case "mute": // تبديل الكتم مع إظهار واجهة الصوت
                    ((AudioManager) svc.getSystemService(Context.AUDIO_SERVICE))
                            .adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
                    break;
                case "sleep": // نوم فوري
                    SleepService.sleepNow();
                    break;
                case "saver": // شاشة التوقف
                    svc.startActivity(new Intent(svc, ScreensaverActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "input": // قناة دخل: تنفيذ فوري عبر Inputs.open
                    // The boolean from Inputs.open is ignored, so an input id that cannot be
                    // opened fails silently.
                    Inputs.open(svc, a.optString("p"));
                    break;
                case "stopadhan": // إيقاف الأذان
                    Adhan.stop();
                    break;
                case "voice":
                    // SINGLE_TOP reuses a VoiceActivity already at the top of its task instead of
                    // stacking a second one.
                    svc.startActivity(new Intent(svc, VoiceActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                // These three actions go through the accessibility service's global actions rather
                // than key events.
                case "home":    svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME); break;
                case "back":    svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK); break;
                case "recents": svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS); break;
                // أي إجراء غير معروف: لا شيء
            }
        } catch (Exception ignored) {}
    }
}
