// Stand-in for the TV's MediaStore downloads collection: see the class comment below.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the TV's MediaStore downloads collection (content://media/external/downloads),
 * which the host, Robolectric, does not have. Rows are kept in memory; each row's bytes are a
 * real file in the Download folder. Register it with
 * Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY).
 */
public class Downloads extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long next = 1;

    @Override public boolean onCreate() { return true; }

    private static File file(ContentValues r) {
        File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        d.mkdirs();
        return new File(d, r.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    /** The rows a uri and a "column=?" selection name. */
    private synchronized List<Long> match(Uri uri, String sel, String[] args) {
        List<Long> out = new ArrayList<>();
        String seg = uri.getLastPathSegment();
        for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
            if (seg != null && seg.matches("\\d+") && e.getKey() != Long.parseLong(seg)) continue;
            // Only the column before the first "=" is compared with args[0], so other clauses,
            // operators and arguments are ignored here, unlike MediaStore, which applies the whole
            // SQL selection.
            if (sel != null && !String.valueOf(args[0]).equals(e.getValue().getAsString(sel.split("=")[0].trim()))) continue;
            out.add(e.getKey());
        }
        return out;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues v) {
        if (v == null || v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == null) return null;
        ContentValues r = new ContentValues(v);
        long id = next++;
        r.put(MediaStore.MediaColumns._ID, id);
        // Seconds, as MediaStore keeps it; the id breaks ties so later rows sort as newer.
        r.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000 * 1000 + id);
        rows.put(id, r);
        try { file(r).createNewFile(); } catch (Exception e) { return null; }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized int delete(Uri uri, String sel, String[] args) {
        List<Long> ids = match(uri, sel, args);
        for (long id : ids) file(rows.remove(id)).delete();
        return ids.size();
    }

    @Override public synchronized Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        List<Long> ids = match(uri, sel, args);
        // Any sort ending in DESC orders rows newest first by DATE_MODIFIED, whatever column it
        // names, and any other sort keeps insertion order, whereas MediaStore applies the given
        // ORDER BY.
        if (sort != null && sort.trim().toUpperCase().endsWith("DESC"))
            ids.sort((a, b) -> Long.compare(rows.get(b).getAsLong(MediaStore.MediaColumns.DATE_MODIFIED),
                    rows.get(a).getAsLong(MediaStore.MediaColumns.DATE_MODIFIED)));
        MatrixCursor c = new MatrixCursor(proj);
        for (long id : ids) {
            ContentValues r = rows.get(id);
            Object[] row = new Object[proj.length];
            for (int i = 0; i < proj.length; i++)
                row[i] = MediaStore.MediaColumns.SIZE.equals(proj[i]) ? file(r).length() : r.get(proj[i]);
            c.addRow(row);
        }
        return c;
    }

    @Override public synchronized String getType(Uri uri) {
        List<Long> ids = match(uri, null, null);
        return ids.isEmpty() ? null : rows.get(ids.get(0)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Long> ids = match(uri, null, null);
        if (ids.isEmpty()) throw new FileNotFoundException(uri.toString());
        ContentValues r;
        synchronized (this) { r = rows.get(ids.get(0)); }
        return ParcelFileDescriptor.open(file(r), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Always returns 0 and changes nothing, unlike MediaStore, which updates the matching rows and
     * returns their count.
     */
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
