/*
 * Lists the files in the Download folder, newest first, and opens the one the user picks: apk
 * files go to the package installer, and other files go to whatever app handles their MIME type.
 * load fills items once during onCreate. On API 29 and up it reads from MediaStore; on older
 * versions it reads the Download folder plus the app's external files folder. The list adapter and
 * the click handler read that same list by position. On API 24 to 28 a plain-file apk is copied to
 * the cache and handed to Sideload on a background thread.
 */
package com.ralvolix.rattib;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** ملفات مجلد التنزيلات: يُفتح الـ apk بالمركّب وغيره ببرنامجه. */
public class FilesActivity extends Activity {

    /**
     * Matched against each file's MIME type, and sent with apk files so the installer takes them.
     */
    private static final String APK = "application/vnd.android.package-archive";

    static void open(Activity a) {
        a.startActivity(new Intent(a, FilesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** One file: a MediaStore entry (Android 10+) or a plain file (older). */
    private static final class Item {
        /**
         * Exactly one of uri and file is set: uri for MediaStore rows and file for plain files.
         * open relies on this to choose its path.
         */
        final String name, mime; final long size; final Uri uri; final File file;
        Item(String name, String mime, long size, Uri uri, File file) {
            this.name = name; this.mime = mime; this.size = size; this.uri = uri; this.file = file;
        }
        @Override public String toString() {
            // The list shows this text. At 1 MB (1 << 20 bytes) and above it shows one decimal, so
            // 3,670,016 bytes gives 3.5 MB. Below that it shows whole KB by shifting right 10
            // bits, never less than 1, so a 300-byte file shows 1 KB.
            return name + "   ·   " + (size >= 1 << 20 ? String.format(Locale.ROOT, "%.1f MB", size / 1048576f)
                    : Math.max(1, size >> 10) + " KB");
        }
    }

    /**
     * Filled once by load in onCreate; its positions match the list rows that the click handler
     * looks up.
     */
    private final List<Item> items = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Sizes are written for a 1920-pixel-wide screen and scaled by width, so at 1280 wide sc
        // is about 0.667 and the 52 px title becomes about 35 px.
        float sc = getResources().getDisplayMetrics().widthPixels / 1920f;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFF0B1217);
        root.setPadding(Math.round(96 * sc), Math.round(64 * sc), Math.round(96 * sc), Math.round(48 * sc));
        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 52 * sc);
        title.setTypeface(Fonts.ui(this, 700));
        title.setTextColor(0xFFFFFFFF);
        title.setPadding(0, 0, 0, Math.round(28 * sc));
        root.addView(title);

        // load runs before the title text is set, because the title shows the empty-folder wording
        // when items is empty.
        load();
        title.setText(items.isEmpty() ? "التنزيلات: المجلد فاضي" : "التنزيلات");
        ListView list = new ListView(this);
        list.setDivider(new ColorDrawable(0x22FFFFFF));
        // Reuses the platform's simple row and restyles its TextView; the row text comes from
        // Item.toString.
        list.setAdapter(new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_1, items) {
            @Override public View getView(int pos, View v, android.view.ViewGroup parent) {
                TextView t = (TextView) super.getView(pos, v, parent);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * sc);
                t.setTextColor(0xFFFFFFFF);
                t.setTextDirection(View.TEXT_DIRECTION_RTL);
                t.setPadding(Math.round(24 * sc), Math.round(20 * sc), Math.round(24 * sc), Math.round(20 * sc));
                return t;
            }
        });
        list.setOnItemClickListener((p, v, pos, id) -> open(items.get(pos)));
        // A height of 0 with weight 1 lets the list take the space left under the title and scroll
        // within it.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        // Focus goes to the list so the remote's keys move through the rows at once.
        list.requestFocus();
    }

    // Newest first, as the update copy is what a person comes here for.
    private void load() {
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: Download is read through MediaStore.
            try (Cursor c = getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE},
                    null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                // A null cursor is treated as no rows. Columns are read by their position in the
                // projection: 0 id, 1 name, 2 MIME type, 3 size.
                while (c != null && c.moveToNext())
                    items.add(new Item(c.getString(1), c.getString(2), c.getLong(3),
                            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)), null));
            } catch (Exception e) { Diag.note(this, "التنزيلات", e); }
            // Returns here so the folder scan below is not also run; a failed query leaves items
            // empty and is logged through Diag.note.
            return;
        }
        // Older Androids: the Download folder, and the app's folder where the update copy goes.
        List<File> fs = new ArrayList<>();
        // Either folder can be null when external storage is not available, and listFiles can
        // return null; both cases are skipped.
        for (File d : new File[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                getExternalFilesDir(null)}) {
            File[] l = d == null ? null : d.listFiles();
            // Directories are left out, so only plain files are listed.
            if (l != null) for (File f : l) if (f.isFile()) fs.add(f);
        }
        // Sorts by modification time, descending, across both folders together.
        java.util.Collections.sort(fs, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));   // List.sort needs Android 7
        for (File f : fs) {
            // The extension is lowercased before the lookup, so APK and apk map alike; an unknown
            // extension gives a null MIME type.
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
            items.add(new Item(f.getName(), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT)),
                    f.length(), null, f));
        }
    }

    private void open(Item it) {
        // A file counts as an apk either by its MIME type or by a .apk name, so a MediaStore row
        // with a missing type still goes to the installer.
        boolean apk = APK.equals(it.mime) || it.name.toLowerCase(Locale.ROOT).endsWith(".apk");
        // From Android 7 a file:// link may not leave the app: an older-style apk goes to the
        // installer through a session instead.
        if (it.uri == null && apk && Build.VERSION.SDK_INT >= 24) {
            // Read on the UI thread before the copy. Its package name, or null when the archive
            // cannot be parsed, is passed to Sideload.
            PackageInfo pi = getPackageManager().getPackageArchiveInfo(it.file.getPath(), 0);
            new Thread(() -> {
                // Sideload deletes what it installs: it gets a copy, and the download stays.
                File copy = Throw.fresh(getCacheDir(), "files_", ".apk");
                try (InputStream in = new FileInputStream(it.file)) {
                    // The copy is written using the source's length and then installed from the
                    // cache. Any failure in the copy or the install is shown as a notice with the
                    // exception message.
                    Guests.save(in, it.file.length(), copy);
                    Sideload.install(this, copy, it.name, pi == null ? null : pi.packageName);
                }
                catch (Exception e) { Overlay.notice(this, "ما تركّب", String.valueOf(e.getMessage())); }
            }, "files-install").start();
            return;
        }
        Uri u = it.uri != null ? it.uri : Uri.fromFile(it.file);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u, apk ? APK : it.mime == null ? "*/*" : it.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {   // no viewer, or a file:// link refused (Android 7+)
            Overlay.notice(this, "ما فيه برنامج يفتح هالملف", it.name);
        }
    }
}
