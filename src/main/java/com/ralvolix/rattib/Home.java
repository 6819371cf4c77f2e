package com.ralvolix.rattib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/** الرجوع للواجهة: واجهتنا إن كانت هي الرئيسية، وإلا واجهة الشاشة الأصلية. */
final class Home {

    private Home() {}

    static void show(Context c) {
        c.startActivity(new Intent(c, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void back(Activity a) {
        if (ours(a)) { show(a); return; }
        try {
            a.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}   // no launcher at all: stay where we are
    }

    /** Same rule as Bridge.info's isHome. */
    static boolean ours(Context c) {
        ResolveInfo h = c.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        return (h != null && h.activityInfo.packageName.equals(c.getPackageName()))
                || (SleepService.homeWanted(c) && SleepService.isRunning());
    }
}
