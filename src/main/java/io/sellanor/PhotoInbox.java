package io.sellanor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Takes photos from adb: the shell writes the bytes to content://io.sellanor.photos/&lt;name&gt;,
 * optionally with ?size=, and each complete file is kept in {@link Photos#privateInbox}.
 */
public class PhotoInbox extends ContentProvider {
    /**
     * Checked before anything else, so no other app can create or overwrite files in the inbox.
     */
    private static final int SHELL_UID = 2000;   // adb's uid, android.os.Process.SHELL_UID

    @Override public boolean onCreate() { return true; }

    /**
     * Files are only received; queries, inserts, updates and deletes do nothing.
     */
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        return null;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) {
        return 0;
    }

    /** the byte count the sender announces as ?size=, -1 when unknown */
    private static long size(Uri uri) {
        // A missing ?size= reaches parseLong as null, which throws NumberFormatException, so it
        // reads as unknown; a negative size also counts as unknown.
        try { return Long.parseLong(uri.getQueryParameter("size")); }
        catch (NumberFormatException none) { return -1; }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int caller = Binder.getCallingUid();
        if (caller != SHELL_UID && caller != 0)   // 0: root
            throw new SecurityException("only adb sends photos");

        String name = uri.getLastPathSegment();
        // A slash or a leading dot could leave the inbox or clash with the temp and claim names,
        // which start with a dot; opening for reading is refused.
        if (name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")
                || !mode.contains("w"))
            throw new FileNotFoundException("photos only: content://io.sellanor.photos/<name>");

        File box = Photos.privateInbox(getContext());
        if (!box.isDirectory() && !box.mkdirs())
            throw new FileNotFoundException("can't create " + box);

        // The close callback runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        long expect = size(uri);
        File temp = new File(box, "." + name);   // dot files are skipped by the import until renamed
        File kept = new File(box, name);
        try {
            // Truncating means a name sent again starts empty instead of keeping bytes from an
            // earlier try.
            return ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE, handler, error -> {
                // with a known size only that many bytes count as whole; without one, a clean close does
                boolean whole = expect >= 0 ? temp.length() == expect : error == null;
                if (!whole)
                    AppLog.w("photos: dropped " + name + ", " + temp.length()
                            + (expect >= 0 ? " of " + expect : "") + " bytes"
                            + (error != null ? " (" + error.getMessage() + ")" : ""));
                // A failed rename also deletes the temp file, so no dot file is left behind.
                if (!whole || !temp.renameTo(kept)) //noinspection ResultOfMethodCallIgnored
                    temp.delete();
            });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
