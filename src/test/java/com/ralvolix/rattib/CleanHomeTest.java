/*
 * Robolectric tests that send actions through the inherited act helper and compare the JSON
 * answers, and the package manager's enabled states, with what each step expects. They cover
 * cleaning refused before activation, restoring only the packages written by Debloat.remember, the
 * hourly repair of a package disabled and recorded earlier, and the home role cycle of set, reset,
 * hide, show, open and full undo. The private helpers share the test's context and package
 * manager. In homeRoleAndUndo the step order matters, because later steps act on the home that
 * earlier steps set.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cleaning, the home role, and undoing it all. */
@RunWith(RobolectricTestRunner.class)
public class CleanHomeTest extends ShellBase {

    /**
     * All three are installed in the tests below, but GALLERY is never recorded, so it stands for
     * an installed package that the record does not hold.
     */
    private static final String ADS = "com.tvmaker.adserver", STORE = "com.tvmaker.storemode", GALLERY = "com.tvmaker.gallery";

    /**
     * Builds fresh capabilities each call and attaches them to the active network, so any earlier
     * capabilities are replaced. VALIDATED is added only when asked.
     */
    private void network(boolean validated) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * True only for DISABLED_USER, the state that pm disable-user produces. A package in the
     * default or enabled state counts as not off.
     */
    private boolean off(String p) {
        return pm.getApplicationEnabledSetting(p) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    /**
     * Even with the grant in place and a validated network, clean answers need-activate. The two
     * checks after it show the refusal happens before any command is recorded and before either
     * package is disabled.
     */
    @Test public void cleaningAsksForActivationAndTouchesNothing() throws Exception {
        install(ADS, STORE, GALLERY);
        grant();
        network(true);
        assertEquals("need-activate", act("clean", new JSONArray().put(ADS).put(STORE).toString()).getString("error"));
        assertTrue(tv.commands.toString(), tv.commands.isEmpty());
        assertFalse(off(ADS) || off(STORE));
    }

    /** Undoing a cleaning done while active: only what our record holds comes back. */
    @Test public void restoreOneAndAllBringBackOursOnly() throws Exception {
        install(ADS, STORE, GALLERY);
        grant();
        // Disables both packages by shell instead of through a cleaning, so the record has to be
        // written by hand on the next two lines. The restore actions then work only from that
        // record.
        Priv.withShell(c, s -> {}, 5_000, cl -> cl.shell("pm disable-user --user 0 " + ADS + "; pm disable-user --user 0 " + STORE));
        Debloat.remember(c, ADS, true);
        Debloat.remember(c, STORE, true);
        assertTrue(act("restoreOne", ADS).getBoolean("ok"));
        assertFalse(off(ADS));
        // GALLERY is installed but was never remembered, so it is refused as not-ours.
        assertEquals("not-ours", act("restoreOne", GALLERY).getString("error"));
        // ADS has already been restored, so only STORE is left in the record. That makes the count
        // 1 and leaves the record empty afterwards.
        assertEquals(1, act("restoreAll", "").getInt("count"));
        assertFalse(off(STORE));
        assertTrue(Debloat.disabled(c).isEmpty());
    }

    /** The hourly repair brings back a streaming app an older version switched off. */
    @Test public void hourlyRepairEnablesAStreamingApp() throws Exception {
        install("com.netflix.ninja");
        grant();
        // Leaves the package disabled and recorded just as a cleaning would. fixNeverAuto must
        // then enable it, and fixLeft must report nothing left to repair.
        Priv.withShell(c, s -> {}, 5_000, cl -> cl.shell("pm disable-user --user 0 com.netflix.ninja"));
        Debloat.remember(c, "com.netflix.ninja", true);
        Debloat.fixNeverAuto(c);
        assertFalse(off("com.netflix.ninja"));
        assertTrue(Debloat.fixLeft(c).isEmpty());
    }

    @Test public void homeRoleAndUndo() throws Exception {
        grant();
        shadowOf(pm).setShouldShowActivityChooser(true);
        launcher("com.maker.launcher", "com.maker.launcher.Main$Tv");
        launcher("com.maker.tvsettings", "com.maker.tvsettings.Home");   // never hidden: a settings app
        // The answer may carry quotes around the component, so they are stripped before the short
        // form with the leading dot is compared.
        assertEquals("com.maker.launcher/.Main$Tv",
                act("setHome", "com.maker.launcher/.Main$Tv").getString("home").replace("'", ""));
        assertEquals("com.maker.launcher", homePkg());
        // A component that is not a registered launcher is rejected with not-home.
        assertEquals("not-home", act("setHome", "com.nope/.Home").getString("error"));

        // An empty argument gives the home role back to this app. oldHome then reports the
        // previous launcher in full package/class form, not the dotted short form.
        assertTrue(act("setHome", "").getBoolean("ok"));
        assertEquals(c.getPackageName(), homePkg());
        assertEquals("com.maker.launcher/com.maker.launcher.Main$Tv", act("oldHome", "").getString("home"));

        // hideOld disables the previous launcher but leaves the second registered launcher, the
        // settings one, enabled.
        assertTrue(act("hideOld", "").getBoolean("ok"));
        assertTrue(off("com.maker.launcher"));
        assertFalse(off("com.maker.tvsettings"));
        assertTrue(act("showOld", "").getBoolean("ok"));
        assertFalse(off("com.maker.launcher"));

        // A firmware that resets the default home: HOME does not come to us, so nothing stays hidden.
        tv.homeLocked = true;
        // With homeLocked set, HOME does not come to this app, so hideOld fails with the expected
        // Arabic wording and the launcher stays enabled. The flag is then cleared and setHome is
        // run again, so the steps below start with this app as home.
        JSONObject r = act("hideOld", "");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error"), r.getString("error").contains("رجّعنا"));
        assertFalse(off("com.maker.launcher"));
        tv.homeLocked = false;
        act("setHome", "");

        assertTrue(act("toOldHome", "").getBoolean("ok"));
        // toOldHome starts the previous launcher's activity, which is read back from the shadow's
        // queue of started activities.
        assertEquals("com.maker.launcher.Main$Tv", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Undo: the kids PIN guards it; the old home comes back with its $ intact.
        Kids.save(c, new JSONObject().put("on", true).put("pin", "1234"));
        // With kids mode on and PIN 1234, a wrong PIN returns kids-pin. The right PIN brings back
        // the old home with its $ separator. The default of true in getBoolean makes the
        // homeWanted check pass only if false was actually stored.
        assertEquals("kids-pin", act("restoreEverything", "0000").getString("error"));
        assertTrue(act("restoreEverything", "1234").getBoolean("ok"));
        assertEquals("com.maker.launcher/.Main$Tv", tv.home);
        assertEquals("com.maker.launcher", homePkg());
        assertFalse(c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("homeWanted", true));

        Kids.save(c, new JSONObject().put("on", true).put("pin", "1234"));
        // removeSafe is guarded by the same PIN. On success it may start either the uninstall
        // request or the app details page, and the test accepts both.
        assertEquals("kids-pin", act("removeSafe", "9").getString("error"));
        assertTrue(act("removeSafe", "1234").getBoolean("ok"));
        Intent un = shadowOf(a).getNextStartedActivity();
        assertTrue(un.getAction(), Intent.ACTION_DELETE.equals(un.getAction())
                || android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(un.getAction()));
    }
}
