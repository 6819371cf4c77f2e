/*
 * Tests the Quran and Files screens. QuranActivity never stays open: it finishes and hands off to
 * the Mushaf app, passing only a surah in 1 to 114. When the Mushaf is missing, it starts nothing
 * and fetches the build from the feed, which is refused on its signature. FilesActivity lists what
 * the media.Downloads provider holds, newest first, and the updater's apk appears once. A tap
 * opens the apk with the package installer and any other file with its own type. On SDK 28 the
 * Download folder itself is listed.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuranFilesTest {

    private final Application c = RuntimeEnvironment.getApplication();

    /**
     * Registers the Mushaf package with a Main activity under a leanback launcher filter, so the
     * package has a TV launch entry.
     */
    private void installMushaf() {
        ShadowPackageManager pm = shadowOf(c.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = Extras.MUSHAF;
        pm.installPackage(pi);
        ComponentName cn = new ComponentName(Extras.MUSHAF, Extras.MUSHAF + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
    }

    /**
     * Builds QuranActivity from the intent, requires it to be finishing, and returns what it
     * started, or null if it started nothing.
     */
    private static Intent handOff(Intent in) {
        QuranActivity q = Robolectric.buildActivity(QuranActivity.class, in).setup().get();
        assertTrue(q.isFinishing());
        return shadowOf(q).getNextStartedActivity();
    }

    @Test public void quranReachesTheMushafWithTheSurahOrFetchesItFromTheFeed() throws Exception {
        installMushaf();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Acts.act(host, "openQuran", "").getBoolean("ok"));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(QuranActivity.class.getName(), open.getComponent().getClassName());
        Intent go = handOff(open);
        assertEquals(Extras.MUSHAF, go.getComponent().getPackageName());
        // Opened from the act without a surah, no surah is passed on.
        assertFalse(go.hasExtra("surah"));

        // Asked by voice, past its licence check: the intent Commands makes.
        go = handOff(new Intent(c, QuranActivity.class).putExtra("surah", 36).putExtra("ayah", 1).putExtra("play", true));
        assertEquals(Extras.MUSHAF, go.getComponent().getPackageName());
        assertEquals(36, go.getIntExtra("surah", 0));
        assertEquals(1, go.getIntExtra("ayah", 0));
        assertTrue(go.getBooleanExtra("play", false));

        // Not installed: the feed's build is fetched and checked; no stand-in carries the Mushaf's
        // own signer, so it is refused.
        shadowOf(c.getPackageManager()).deletePackage(Extras.MUSHAF);
        // Net.up installs the app as signed and brings up the hosts the update check uses.
        Net.up(c);
        Terms.accept(c);
        assertEquals("ready", Acts.act(host, "checkUpdate", "").getString("up"));
        // With the Mushaf gone, QuranActivity starts nothing.
        assertNull(handOff(new Intent(c, QuranActivity.class).putExtra("surah", 2)));
        // The refusal arrives later as a toast, so the test polls for up to 20 s.
        Acts.until("refused", 20_000, () -> "مصحف رتّب ما تركّب\nتوقيع الملف مو منّا".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test public void quranPassesOnlyARealSurah() {
        installMushaf();
        // 0 and 115 fall outside 1 to 114. Both the surah and the play flag are then dropped.
        for (int s : new int[]{0, 115}) {
            Intent go = handOff(new Intent(c, QuranActivity.class).putExtra("surah", s).putExtra("play", true));
            assertFalse(go.hasExtra("surah"));
            assertFalse(go.hasExtra("play"));
        }
        Intent go = handOff(new Intent(c, QuranActivity.class).putExtra("surah", 114).putExtra("ayah", 0));
        assertEquals(114, go.getIntExtra("surah", 0));
        // An ayah of 0 is passed on as 1.
        assertEquals(1, go.getIntExtra("ayah", 0));
        // The default of true is used, so this checks that play is present and false, not merely
        // missing.
        assertFalse(go.getBooleanExtra("play", true));
    }

    private ListView files(Activity host) throws Exception {
        assertTrue(Acts.act(host, "openFiles", "").getBoolean("ok"));
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), i.getComponent().getClassName());
        Activity f = Robolectric.buildActivity(FilesActivity.class, i).setup().get();
        // The list is the child at index 1 of the content's first child, so the test depends on
        // that layout order.
        return (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) f.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    @Test public void filesListsDownloadWithTheUpdateAndOpensItWithTheInstaller() throws Exception {
        // Registers media.Downloads under MediaStore's authority, so MediaStore Downloads calls
        // and the content resolver both reach it.
        Robolectric.setupContentProvider(media.Downloads.class, MediaStore.AUTHORITY);
        File apk = new File(c.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "PK-update".getBytes("UTF-8"));
        assertEquals("Download", Updater.exportForFiles(c, apk));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        ListView l = files(host);
        assertEquals(1, l.getAdapter().getCount());
        assertTrue(l.getAdapter().getItem(0).toString().startsWith("rattib-update.apk"));
        // The started intent is read from the application's shadow, not the host activity's.
        l.performItemClick(null, 0, 0);
        Intent in = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals("application/vnd.android.package-archive", in.getType());
        // The read grant lets the installer open the content link.
        assertTrue((in.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads the same bytes through the link.
        try (InputStream s = c.getContentResolver().openInputStream(in.getData())) {
            assertEquals("PK-update", new String(s.readAllBytes(), "UTF-8"));
        }
    }

    @Test public void filesShowNewestFirstOneCopyOfTheUpdateAndOpenOthersInTheirViewer() throws Exception {
        Robolectric.setupContentProvider(media.Downloads.class, MediaStore.AUTHORITY);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Before any export, the list is empty.
        assertEquals(0, files(host).getAdapter().getCount());

        File apk = new File(c.getCacheDir(), "update.apk");
        // 3 << 20 is 3,145,728 bytes, which is 3.0 MB at 1024 × 1024 bytes per MB.
        Files.write(apk.toPath(), new byte[3 << 20]);
        assertEquals("Download", Updater.exportForFiles(c, apk));
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "menu.pdf");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        Uri pdf = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        // The export after the pdf insert is the newest entry, and it stays a single entry.
        assertEquals("Download", Updater.exportForFiles(c, apk));      // a second export replaces the first

        ListView l = files(host);
        assertEquals(2, l.getAdapter().getCount());
        // The apk comes first as the newest. The pdf, which has no bytes written, shows as 1 KB.
        assertEquals("rattib-update.apk   ·   3.0 MB", l.getAdapter().getItem(0).toString());
        assertEquals("menu.pdf   ·   1 KB", l.getAdapter().getItem(1).toString());
        // Position 1 is the pdf, which opens with its own URI and MIME type.
        l.performItemClick(null, 1, 1);
        Intent in = shadowOf(c).getNextStartedActivity();
        assertEquals(pdf, in.getData());
        assertEquals("application/pdf", in.getType());
    }

    /** Android 7 to 9 list the Download folder itself: an apk there goes to the installer as a copy. */
    @Test public void filesInstallsAnApkFromTheFolderAndKeepsTheDownload() throws Exception {
        // SDK_INT is a static field, so it is reset in finally to keep 28 from reaching other
        // tests.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        try {
            File apk = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "game.apk");
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), "PK-not-parsed".getBytes("UTF-8"));   // no package name to read
            ListView l = files(Robolectric.buildActivity(Activity.class).setup().get());
            // The click on the single listed apk starts the install.
            l.performItemClick(null, 0, 0);
            Acts.until("the installer asks", 20_000, () -> org.robolectric.shadows.ShadowToast.showedToast("أندرويد بيسألك عن game.apk\nاختر «تثبيت» (Install)"));
            // The file in Download is unchanged, because the installer was given a copy.
            assertEquals("PK-not-parsed", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        } finally { org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35); }
    }
}
