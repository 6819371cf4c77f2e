package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مصادر الإدخال: HDMI والتلفاز وقنوات A/V وأقراص USB.
 *
 * المنافذ الخارجية تُفتح بـ ACTION_VIEW على رابط قناة الدخل (Passthrough)،
 * موجَّهاً إلى تطبيق القنوات المناسب إن وُجد.
 */
final class Inputs {
    private Inputs() {}

    /**
     * Every mounted removable volume that list() reports shares this one id, so all of them open
     * the same app.
     */
    static final String USB = "usb"; // معرّف وهمي: شغّل تطبيق وسائط مخصص

    /** تطبيقات الوسائط المخصصة — بالترتيب: أول ما يوجد مثبّتاً يُشغَّل. */
    private static final String[] USB_APPS = {
            "com.tcl.ui_mediaCenter", // وسائط TCL
            "org.videolan.vlc",
            "com.mxtech.videoplayer.ad"
    };

    /** هل تقدّم هذه الحزمة أيّ دخل تلفاز مسجّل؟ */
    static boolean providesInputs(Context ctx, String pkg) {
        try {
            android.media.tv.TvInputManager tim = (android.media.tv.TvInputManager)
                    ctx.getSystemService(Context.TV_INPUT_SERVICE);
            if (tim != null) for (android.media.tv.TvInputInfo ti : tim.getTvInputList())
                if (pkg.equals(ti.getServiceInfo().packageName)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    private static Set<String> tvPkgs; // حُزم تطبيقات التلفاز/القنوات (ذاكرة مؤقتة)
    private static long tvPkgsAt;

    /** هل هذا التطبيق تطبيق تلفاز أو قنوات؟ النتيجة مخزَّنة مؤقتاً نصف ساعة. */
    static synchronized boolean isTvApp(Context ctx, String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        // 30L * 60_000 = 1,800,000 ms, which is 30 minutes. elapsedRealtime keeps counting through
        // device sleep.
        if (tvPkgs == null || SystemClock.elapsedRealtime() - tvPkgsAt > 30L * 60_000) {
            Set<String> s = new HashSet<>();
            try {
                android.media.tv.TvInputManager tim = (android.media.tv.TvInputManager)
                        ctx.getSystemService(Context.TV_INPUT_SERVICE);
                if (tim != null) for (android.media.tv.TvInputInfo ti : tim.getTvInputList())
                    s.add(ti.getServiceInfo().packageName); // كل حزمة تقدّم دخل تلفاز
                // إضافة: الحُزم التي تعرض القنوات (ACTION_VIEW على نوع القناة).
                java.util.List<android.content.pm.ResolveInfo> cr = ctx.getPackageManager()
                        .queryIntentActivities(new android.content.Intent(Intent.ACTION_VIEW)
                                .setType("vnd.android.cursor.item/channel"), 0);
                // Any app that views a channel item also counts as a TV app, even if it provides
                // no input.
                for (android.content.pm.ResolveInfo r : cr) s.add(r.activityInfo.packageName);
            } catch (Exception ignored) {}
            // If the lookup throws partway, the partial set is still cached for the full 30
            // minutes.
            tvPkgs = s;
            tvPkgsAt = SystemClock.elapsedRealtime();
        }
        return tvPkgs.contains(pkg);
    }

    /** قائمة الأدخال المتاحة: [{id,label,kind}] */
    static JSONArray list(Context ctx) {
        List<JSONObject> items = new ArrayList<>();
        try {
            TvInputManager tim = (TvInputManager)
                    ctx.getSystemService(Context.TV_INPUT_SERVICE);
            List<TvInputInfo> all = tim == null ? new ArrayList<>()
                    : tim.getTvInputList();
            // الحُزم التي تقدّم منافذ خارجية: موالفاتها تُعرض دخلاً أيضاً.
            java.util.Set<String> pkgInputs = new java.util.HashSet<>();
            // Packages that own at least one passthrough input. Their tuners are listed too.
            for (TvInputInfo ti : all)
                if (ti.isPassthroughInput()) pkgInputs.add(ti.getServiceInfo().packageName);
            // اسم الدخل الفرعي يُحفظ لأبيه، ليُسمّى به الأب إن خلا اسمه المخصص.
            Map<String, String> parentLabel = new HashMap<>();
            for (TvInputInfo ti : all) {
                if (ti.getParentId() == null) continue;
                CharSequence pl = ti.loadLabel(ctx);
                // The child's label is stored under the parent's id. If a parent has several
                // children, the last one seen wins.
                if (pl != null && pl.length() > 0) parentLabel.put(ti.getParentId(), pl.toString());
            }
            for (TvInputInfo ti : all) {
                // يُعرض الدخل الجذري غير المخفي: منفذ خارجي، أو موالف من حزمة
                // تقدّم منافذ خارجية.
                boolean extra = ti.isPassthroughInput()
                        || (ti.getType() == TvInputInfo.TYPE_TUNER && pkgInputs.contains(ti.getServiceInfo().packageName));
                // Only root inputs that are not hidden and pass the passthrough-or-tuner test
                // reach the list.
                if (ti.getParentId() != null || !extra || ti.isHidden(ctx)) continue;
                // Label precedence: the user's custom label, then a child input's label, then the
                // input's own label.
                CharSequence lb = ti.loadCustomLabel(ctx);
                if (lb == null || lb.length() == 0) {
                    String p = parentLabel.get(ti.getId());
                    if (p != null) lb = p; // اسم الدخل الفرعي
                }
                if (lb == null || lb.length() == 0) lb = ti.loadLabel(ctx);
                String kind;
                if (ti.getType() == TvInputInfo.TYPE_HDMI) kind = "hdmi";
                else if (ti.getType() == TvInputInfo.TYPE_TUNER) kind = "tv";
                else kind = "av";
                items.add(new JSONObject().put("id", ti.getId())
                        .put("label", lb == null ? "" : lb.toString()).put("kind", kind));
            }
        } catch (Exception ignored) {}
        // أقراص USB القابلة للإزالة
        try {
            android.os.storage.StorageManager sm = (android.os.storage.StorageManager)
                    ctx.getSystemService(Context.STORAGE_SERVICE);
            for (android.os.storage.StorageVolume v : sm.getStorageVolumes()) {
                if (v.isRemovable() && android.os.Environment.MEDIA_MOUNTED.equals(v.getState()))
                    items.add(new JSONObject().put("id", USB).put("label", v.getDescription(ctx))
                            .put("kind", "usb"));
            }
        } catch (Exception ignored) {}
        // ترتيب منطقي: (HDMI → تلفاز → A/V → USB)، وداخل الفئة بترتيب رقمي
        // للمعرّف (HDMI1, HDMI2, … HDMI10).
        Collections.sort(items, (a, b) -> {
            // Positions in the string give the order: hdmi 0, tv 5, av 8, usb 11.
            int ka = "hdmi tv av usb".indexOf(a.optString("kind"));
            int kb = "hdmi tv av usb".indexOf(b.optString("kind"));
            if (ka != kb) return ka - kb;
            // Ties in kind are ordered by trailing number, so an id ending in 2 comes before one
            // ending in 10. Equal numbers keep their insertion order because Collections.sort is
            // stable.
            long na = tailNum(a.optString("id")), nb = tailNum(b.optString("id"));
            if (na != nb) return Long.compare(na, nb);
            return 0;
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : items) arr.put(o);
        return arr;
    }

    /** الرقم في نهاية المعرّف (أول 9 خانات منه)؛ بلا رقم ⇒ الأخير في الترتيب. */
    private static long tailNum(String s) {
        int e = s.length(), b = e;
        while (b > 0 && Character.isDigit(s.charAt(b - 1))) b--;
        // At most nine digits are read, so parseLong cannot overflow. "HDMI12" gives 12, and
        // "...1234567890" gives 123456789.
        return b < e ? Long.parseLong(s.substring(b, Math.min(e, b + 9))) : Long.MAX_VALUE;
    }

    /** تطبيق القنوات لفتح الدخل: أول تطبيق مسجّل، ويحلّ محله ما يشارك
     *  حزمة الدخل أول مقطعين منها. */
    private static String tvApp(PackageManager pm, String parentPkg) {
        java.util.List<android.content.pm.ResolveInfo> cr = pm.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.item/channel"), 0);
        String found = null;
        for (android.content.pm.ResolveInfo r : cr) {
            String p = r.activityInfo.packageName;
            // The "android" package is never chosen as host.
            if ("android".equals(p)) continue;
            // The first candidate is kept. A later one replaces it only if it shares the input
            // package's first two segments, and the last such match wins.
            if (found != null && !samePrefix(p, parentPkg)) continue;
            found = p;
        }
        return found; // null ⇒ يُترك التوجيه للنظام
    }

    /** هل تتشارك الحزمتان أول مقطعين (مثل com.tcl)؟ */
    private static boolean samePrefix(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Both names need at least two segments: "a.b.c" and "a.b.d" match, but "a" never does.
        return pa.length > 1 && pb.length > 1 && pa[0].equals(pb[0]) && pa[1].equals(pb[1]);
    }

    /** يطلق مصدر الأدخال. يعيد true عند النجاح. */
    static boolean open(Context ctx, String id) {
        PackageManager pm = ctx.getPackageManager();
        Intent it = null;
        // Apps are tried in USB_APPS order, with the leanback launch intent preferred over the
        // normal one.
        if (USB.equals(id)) {
            // الفلاش: شغّل مباشرة تطبيق وسائط مخصص إن كان مثبّتاً
            for (String pkg : USB_APPS) {
                it = pm.getLeanbackLaunchIntentForPackage(pkg);
                if (it == null) it = pm.getLaunchIntentForPackage(pkg);
                if (it != null) break;
            }
        } else if (id.contains("/")) {
            // معرّف دخل تلفاز (حزمة/خدمة)
            it = new Intent(Intent.ACTION_VIEW,
                    TvContract.buildChannelUriForPassthroughInput(id));
            android.media.tv.TvInputManager tim = (android.media.tv.TvInputManager)
                    ctx.getSystemService(Context.TV_INPUT_SERVICE);
            // When the input is unknown, the passthrough intent is sent unrouted.
            android.media.tv.TvInputInfo ti = tim == null ? null : tim.getTvInputInfo(id);
            String host = ti == null ? null : tvApp(pm, ti.getServiceInfo().packageName);
            if (ti != null && ti.isPassthroughInput()) {
                // منفذ خارجي: نية الدخل، موجَّهة لتطبيق القنوات إن وُجد
                if (host != null) it.setPackage(host);
            } else if (ti != null) {
                // موالف: تشغيل تطبيق القنوات لا نية دخل
                it = host != null ? pm.getLeanbackLaunchIntentForPackage(host) : null;
                if (it == null && host != null) it = pm.getLaunchIntentForPackage(host);
            }
        }
        if (it == null) return false;
        // NEW_TASK is needed because ctx may be a service rather than an Activity.
        try { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (Exception e) { return false; }
    }
}
