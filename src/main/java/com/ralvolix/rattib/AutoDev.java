package com.ralvolix.rattib;

import android.accessibilityservice.AccessibilityService;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/** يشغّل خيارات المطوّر والتصحيح بنفسه: مباشرة بالصلاحية، أو بقيادة الإعدادات عبر خدمة الوصول. */
final class AutoDev {

    interface Done { void done(String r); }

    private AutoDev() {}

    // The labels Settings shows, in Arabic and English, on TV and phone builds.
    private static final String[] BUILD = {"رقم الإصدار", "رقم البناء", "إصدار نظام التشغيل", "Build number",
            "Android TV OS build", "Build"};
    private static final String[] USB = {"تصحيح أخطاء USB", "تصحيح USB", "تصحيح الأخطاء", "USB debugging", "ADB debugging"};
    private static final String[] OK = {"موافق", "حسنًا", "السماح", "OK", "Allow"};

    static void run(SleepService svc, Done cb) {
        if (svc == null) { cb.done("service"); return; }
        if (Priv.canWriteSecure(svc)) {
            // With the permission, two settings do what seven taps and a switch would.
            try {
                ContentResolver cr = svc.getContentResolver();
                Settings.Global.putInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
                Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
                cb.done(Priv.adbOn(svc) ? "on" : "refused");
            } catch (SecurityException e) { cb.done("no-permission"); }
            return;
        }
        new Thread(() -> {
            String r;
            try { r = drive(svc); } catch (Exception e) { Diag.note(svc, "خيارات المطوّر", e); r = "error"; }
            cb.done(r);
        }, "autodev").start();
    }

    /** About → Build number ×7 → Developer options → USB debugging, as a person would. */
    private static String drive(SleepService svc) throws Exception {
        if (!open(svc, Settings.ACTION_DEVICE_INFO_SETTINGS)) return "no-about";
        AccessibilityNodeInfo build = find(svc, BUILD);
        if (build == null) return "no-about";
        for (int i = 0; i < 7; i++) { click(build); Thread.sleep(350); }
        svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        if (!open(svc, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) return "no-dev";
        AccessibilityNodeInfo usb = find(svc, USB);
        if (usb == null) return "no-dev";
        if (!Priv.adbOn(svc)) {
            click(usb);
            Thread.sleep(1200);
            // The "Allow USB debugging?" confirmation.
            AccessibilityNodeInfo ok = find(svc, OK);
            if (ok != null) click(ok);
            Thread.sleep(800);
        }
        svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        return Priv.adbOn(svc) ? "on" : "refused";
    }

    private static boolean open(SleepService svc, String action) throws InterruptedException {
        try {
            svc.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { return false; }
        Thread.sleep(1500);
        return true;
    }

    /** The first node showing one of the labels, scrolling the list down to look further. */
    private static AccessibilityNodeInfo find(SleepService svc, String[] labels) throws InterruptedException {
        for (int page = 0; page < 12; page++) {
            AccessibilityNodeInfo root = svc.getRootInActiveWindow();
            if (root == null) return null;
            for (String l : labels) {
                List<AccessibilityNodeInfo> hits = root.findAccessibilityNodeInfosByText(l);
                if (hits != null && !hits.isEmpty()) return hits.get(0);
            }
            AccessibilityNodeInfo list = scrollable(root);
            if (list == null || !list.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) return null;
            Thread.sleep(400);
        }
        return null;
    }

    private static AccessibilityNodeInfo scrollable(AccessibilityNodeInfo n) {
        if (n == null) return null;
        if (n.isScrollable()) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo s = scrollable(n.getChild(i));
            if (s != null) return s;
        }
        return null;
    }

    /** Labels are rarely clickable themselves: the row holding them is. */
    private static void click(AccessibilityNodeInfo n) {
        for (AccessibilityNodeInfo p = n; p != null; p = p.getParent())
            if (p.isClickable()) { p.performAction(AccessibilityNodeInfo.ACTION_CLICK); return; }
    }
}
