/*
 * Drives the Secrets provider the way the shell sends it a key. The shell writes raw bytes through
 * openFile, and query reports only a 0 or 1 "present" flag, never the value. The value itself is
 * read back through Secrets.get. A write is taken only if it holds a whole key, and openFile
 * refuses callers whose uid is not allowed.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SecretsTest {
    private static final Uri KEY = Uri.parse("content://io.sellanor.secrets/immich_api_key");
    private final Secrets secrets = Robolectric.setupContentProvider(Secrets.class, "io.sellanor.secrets");

    private void send(String value) throws Exception {
        // The value goes in through a write-mode descriptor. Closing it and then idling the main
        // looper lets the provider finish with the bytes before the test reads anything back.
        ParcelFileDescriptor fd = secrets.openFile(KEY, "w");
        try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
        fd.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int present() {
        // The cursor carries only a "present" column, so the test can see that a key is there but
        // not what it is.
        try (Cursor c = secrets.query(KEY, null, null, null, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("present"));
        }
    }

    @Test
    public void aWholeKeyFromTheShellIsStoredAndOnlyItsPresenceReported() throws Exception {
        // 2000 is the uid Android gives the shell, which is the caller this provider accepts.
        ShadowBinder.setCallingUid(2000);
        // "short" plus a newline is not taken as a key, so present stays 0.
        send("short\n");
        assertEquals(0, present());
        send("abcDEF123456-key\n");
        assertEquals(1, present());
        assertEquals("abcDEF123456-key", Secrets.get(secrets.getContext(), Secrets.IMMICH_KEY));
        // A broken transfer leaves the stored key as it was.
        send("with spaces inside");
        assertEquals("abcDEF123456-key", Secrets.get(secrets.getContext(), Secrets.IMMICH_KEY));
    }

    @Test
    public void anotherUidIsRefused() throws Exception {
        // 10_123 lies in the uid range Android gives to apps; openFile must throw before any
        // descriptor is returned.
        ShadowBinder.setCallingUid(10_123);
        try {
            secrets.openFile(KEY, "w");
            fail("an app's uid got through");
        } catch (SecurityException expected) {
        }
    }
}
