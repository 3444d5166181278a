package io.sellanor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Write-only receiver for API keys, sent over adb:
 *
 *   adb shell content write --uri content://io.sellanor.secrets/immich_api_key < key
 *
 * Stored as a plain file under filesDir/secrets. Only the shell and root uids
 * get through. openFile() is the only method that carries a value; query()
 * reports presence and the time it was received, never the value.
 */
public class Secrets extends ContentProvider {

    static final String IMMICH_KEY = "immich_api_key";
    static final String HOME_ASSISTANT_TOKEN = "home_assistant_token";

    private static final List<String> NAMES =
            Arrays.asList(IMMICH_KEY, HOME_ASSISTANT_TOKEN);

    // The uid adb shell commands run as.
    private static final int SHELL_UID = 2000;

    /**
     * Keys live in filesDir/secrets/<name>.
     */
    private static File file(Context c, String name) {
        return new File(new File(c.getFilesDir(), "secrets"), name);
    }

    /** The key, trimmed; empty when none was sent. */
    static String get(Context c, String name) {
        // Any read failure, a missing file included, gives "".
        try {
            return new String(Files.readAllBytes(file(c, name).toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException missing) {
            return "";
        }
    }

    private static String name(Uri uri) throws FileNotFoundException {
        // Only adb (or root) may reach the keys.
        int uid = Binder.getCallingUid();
        // Checked before the name, so other callers learn nothing about which names exist.
        if (uid != SHELL_UID && uid != 0)
            throw new SecurityException("only adb sends keys");
        String name = uri.getLastPathSegment();
        // A null last segment fails here too.
        if (!NAMES.contains(name))
            throw new FileNotFoundException("one of " + NAMES
                    + ": content://io.sellanor.secrets/<name>");
        return name;
    }

    /** Whether a transfer looks like a whole key: 1 to 4096 bytes, and after
     *  trimming 8 to 4000 printable ASCII characters without spaces. Anything
     *  else must not replace a stored key. */
    private static boolean whole(File tmp) {
        // The size cap is applied before the file is read.
        if (tmp.length() == 0 || tmp.length() > 4096) return false;
        try {
            String value = new String(Files.readAllBytes(tmp.toPath()),
                    StandardCharsets.UTF_8).trim();
            // 0x21-0x7E is printable ASCII without space; trimming first lets a trailing newline
            // from "< key" pass.
            return value.matches("[\\x21-\\x7E]{8,4000}");
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = name(uri);
        // Any mode with a w passes, such as "w", "wt" or "rw".
        if (!mode.contains("w")) throw new FileNotFoundException("write only");
        // Write to a temp file and move it over the stored key only once the
        // transfer is whole.
        File dir = file(getContext(), name).getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new FileNotFoundException("can't create " + dir);
        // The temp file sits beside the target, so renameTo stays on one filesystem.
        File tmp = new File(dir, "." + name);
        try {
            return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE,
                    new Handler(Looper.getMainLooper()), error -> {
                // Runs when the writer closes its end.
                boolean stored = whole(tmp) && tmp.renameTo(file(getContext(), name));
                // On a rejected transfer the stored key is left as it was.
                if (!stored) tmp.delete();
                AppLog.w("secrets: " + name
                        + (stored ? " received" : " not received"));
            });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        // Goes through name(), so the same uid rule applies to deleting.
        try { return file(getContext(), name(uri)).delete() ? 1 : 0; }
        catch (FileNotFoundException e) { return 0; }
    }

    @Override
    public int update(Uri uri, ContentValues v, String sel, String[] selArgs) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String order) {
        // Presence and the time it was received - never the value.
        String name;
        // An unknown name gives no cursor, but a refused caller still gets the SecurityException.
        try { name = name(uri); } catch (FileNotFoundException e) { return null; }
        File f = file(getContext(), name);
        MatrixCursor c = new MatrixCursor(new String[] { "present", "received" });
        // "received" is the stored file's modification time, and 0 when there is none.
        c.addRow(new Object[] { f.isFile() ? 1 : 0, f.isFile() ? f.lastModified() : 0L });
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public boolean onCreate() { return true; }
}
