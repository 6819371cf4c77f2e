/*
 * Stores short notes, each optionally a reminder time "at", as one JSON array in the private
 * "notes" preferences. change() applies add, delete and clear requests, commits them, then
 * reschedules and posts onChange on the main thread. schedule() keeps one alarm set for the
 * earliest reminder not yet marked "rang". When that alarm fires, Receiver calls ring(), which
 * shows due reminders, marks them and schedules the next one. list() orders the notes for display.
 */
package com.ralvolix.rattib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notes {
    /**
     * Checked only on add.
     */
    private static final int MAX = 30;
    /**
     * Action of the alarm intent that schedule() builds for Receiver.
     */
    static final String ACTION = "com.ralvolix.rattib.NOTE";

    // يُنادى على الخيط الرئيسي عند أي تغيير
    static volatile Runnable onChange;
    /**
     * Bound to the main looper, so changed() can be called from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Notes() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("notes", Context.MODE_PRIVATE);
    }

    private static JSONArray raw(Context c) {
        try { return new JSONArray(prefs(c).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    // التذكيرات القادمة أول بالأقرب، والباقي الأحدث أول
    static synchronized JSONArray list(Context c) {
        // With now=1000, future reminders at 5000 and 2000 come first as 2000 then 5000. Past and
        // timeless notes follow by id, descending, and since the id is the creation time this puts
        // the newest first.
        JSONArray a = raw(c);
        List<JSONObject> v = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) v.add(a.optJSONObject(i));
        long now = System.currentTimeMillis();
        Collections.sort(v, (x, y) -> {
            boolean fx = x.optLong("at") > now, fy = y.optLong("at") > now;
            if (fx != fy) return fx ? -1 : 1;            // القادم فوق
            if (fx) return Long.compare(x.optLong("at"), y.optLong("at"));
            return Long.compare(y.optLong("id"), x.optLong("id")); // الأحدث فوق
        });
        JSONArray out = new JSONArray();
        for (JSONObject o : v) out.put(o);
        return out;
    }

    // العمليات: add / del / clear
    // التخزين بـ commit متزامن (مو apply)
    static synchronized String change(Context c, JSONObject req) {
        JSONArray a = raw(c), keep = new JSONArray();
        String op = req.optString("op");
        try {
            if ("add".equals(op)) {
                String text = req.optString("text").trim();
                if (text.isEmpty()) return "اكتب الملاحظة";
                if (text.length() > 120) text = text.substring(0, 120);
                if (a.length() >= MAX) return "الملاحظات كثيرة: امسح القديمة";
                // تذكير فات: يُرفض (أكثر من دقيقة في الماضي)
                long at = req.optLong("at", 0);
                if (at > 0 && at < System.currentTimeMillis() - 60000)
                    return "وقت التذكير فات";
                // The creation time serves as the id; list() orders by it and "del" matches on it.
                long id = System.currentTimeMillis();
                for (int i = 0; i < a.length(); i++) keep.put(a.get(i));
                keep.put(new JSONObject().put("id", id).put("text", text).put("at", at)
                        .put("by", req.optString("by").trim()));
            } else if ("del".equals(op)) {
                long id = req.optLong("id");
                for (int i = 0; i < a.length(); i++)
                    if (a.optJSONObject(i).optLong("id") != id) keep.put(a.get(i));
            } else if ("clear".equals(op)) {
                // تفريغ كامل
            } else return "طلب مو مفهوم";
        } catch (Exception e) { return "ما زبط"; }
        // schedule() below reads the stored list again, so the write comes first.
        prefs(c).edit().putString("list", keep.toString()).commit();
        schedule(c);
        changed();
        return null;
    }

    private static void changed() {
        Runnable r = onChange;
        if (r != null) MAIN.post(r);
    }

    // منبّه دقيق لأقرب تذكير ما دق
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent are used every time, so cancel() and the new alarm
        // refer to the same PendingIntent and at most one stays pending.
        PendingIntent pi = PendingIntent.getBroadcast(c, 78,
                new Intent(c, Receiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        JSONArray a = raw(c);
        long next = Long.MAX_VALUE;
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            // Notes with no time or already marked "rang" never set the alarm.
            if (e.optLong("at") > 0 && !e.optBoolean("rang"))
                next = Math.min(next, e.optLong("at"));
        }
        if (next == Long.MAX_VALUE) return;
        // RTC rather than RTC_WAKEUP, so the alarm does not wake the device.
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC, next, pi); }
        catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC, next, pi); // ما مُنح التنبيه الدقيق
        }
    }

    // يدق لأي ملاحظة استحقت أو فاتت
    static synchronized void ring(Context c) {
        // الشاشة مطفية: ما يدق الحين
        if (!((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive()) return;
        JSONArray a = raw(c);
        long now = System.currentTimeMillis();
        boolean any = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            long at = e.optLong("at");
            // A reminder counts as due up to 30 seconds early; e.g. at=100000 rings when
            // now=75000, because 75000+30000 is past it.
            if (at <= 0 || e.optBoolean("rang") || at > now + 30000) continue;
            any = true;
            try { e.put("rang", true); } catch (Exception ignored) {}
            // إذا تأخر التنبيه ذكّر متأخر، يقول كان الساعة كم…
            String by = e.optString("by").isEmpty() ? "" : " من " + e.optString("by");
            // When the reminder is more than 10 minutes late, the line adds its original time from
            // clock().
            String late = now - at > 600000 ? " · كان الساعة " + clock(at) : "";
            Overlay.reminder(c, e.optString("text"), "تذكير" + by + late);
        }
        // Marking "rang" keeps schedule() from choosing the same note again. The list is written
        // and listeners told only when something rang.
        if (any) { prefs(c).edit().putString("list", a.toString()).apply(); changed(); }
        schedule(c); // جدولة الجاي
    }

    static String clock(long t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE);
        // 12-hour clock with an Arabic morning/evening suffix; e.g. 13:05 gives "1:05" then " م",
        // and 00:07 gives "12:07" then " ص".
        return Feed.ar((h % 12 == 0 ? 12 : h % 12) + ":" + (m < 10 ? "0" : "") + m) + (h < 12 ? " ص" : " م");
    }

    // المنبّه: يدق ويعيد الجدولة
    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // Runs ring() under the same class lock as change(), so a ring never interleaves with
            // an edit.
            ring(c.getApplicationContext());
        }
    }
}
