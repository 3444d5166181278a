/*
 * Tests each update component on its own, with no server: UpdateRelease's manifest rules, the
 * download-complete receiver that wakes Updates, and UpdateProvider's read-only serving of the
 * ready APK. Each test builds its state directly: a JSON manifest, the release and download id in
 * the updates-v1 preferences, and the APK bytes in Updates.readyFile. The @After hook clears the
 * Updates singleton.
 */
package io.sellanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateComponentsTest {
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Builds a manifest that passes every rule, then overrides one field. "schema" goes on the
     * root and any other name goes into the android object, so manifest("size", 0) keeps
     * everything valid except size.
     */
    private static JSONObject manifest(String field, Object value) throws Exception {
        JSONObject android = new JSONObject().put("versionCode", 2).put("size", 4096).put("minSdk", 28)
                .put("versionName", "1.1-beta+2").put("url", "https://updates.example/apk/1.1.apk?v=2").put("sha256", SHA);
        JSONObject root = new JSONObject().put("schema", 1).put("android", android);
        ("schema".equals(field) ? root : android).put(field, value);
        return root;
    }

    @After
    public void forgetUpdates() {
        // The singleton would outlive this test's application.
        ReflectionHelpers.setStaticField(Updates.class, "instance", null);
    }

    @Test
    public void aReleaseIsTakenOnlyWithinItsRules() throws Exception {
        UpdateRelease ok = new UpdateRelease(manifest("minSdk", 30));
        assertEquals(2, ok.code);
        assertEquals("1.1-beta+2", ok.name);
        // Each row breaks one rule only, and the failure message names the row that was still
        // taken. For example, 2147483648 does not fit an int, and the sha256 rows are uppercase or
        // 62 characters long. The URL rows differ from the valid one by scheme, host, port, user
        // info or fragment.
        Object[][] bad = {{"schema", 2}, {"versionCode", 0}, {"versionCode", 1L + Integer.MAX_VALUE},
                {"size", 0}, {"size", UpdateRelease.MAX_SIZE + 1}, {"minSdk", 27},
                {"versionName", "1.1 beta"}, {"versionName", "1".repeat(49)},
                {"sha256", SHA.toUpperCase()}, {"sha256", SHA.substring(2)},
                {"url", "http://updates.example/a.apk"}, {"url", "https://updates.example.net/a.apk"},
                {"url", "https://updates.example:8443/a.apk"}, {"url", "https://me@updates.example/a.apk"},
                {"url", "https://updates.example/a.apk#x"}};
        for (Object[] b : bad) {
            try {
                new UpdateRelease(manifest((String) b[0], b[1]));
                fail("taken: " + b[0] + "=" + b[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void onlyTheStoredDownloadsCompletionReachesTheUpdater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared here too, so the null assertion below proves that the foreign broadcast created
        // nothing.
        ReflectionHelpers.setStaticField(Updates.class, "instance", null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://updates.example/apk/1.1.apk"));
        long id = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // The shadow reports this request as failed; that is the outcome the updater is expected
        // to take.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        SharedPreferences prefs = app.getSharedPreferences("updates-v1", 0);
        // The stored id is what the receiver matches against, which makes id + 1 below a foreign
        // download.
        prefs.edit().putString("release", manifest("schema", 1).toString()).putLong("download", id).commit();

        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName());
        // Another download's completion leaves the updater alone.
        app.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getStaticField(Updates.class, "instance"));

        // putExtra replaces the extra on the same Intent, so this broadcast carries id itself.
        app.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Ours wakes it, and it takes the download's outcome (failed) and forgets the id.
        Updates updates = ReflectionHelpers.getStaticField(Updates.class, "instance");
        assertNotNull(updates);
        // Polls every 10 ms for at most 5 s. If ERROR never comes, the assertion after the loop
        // reports the state that was reached.
        for (long end = System.currentTimeMillis() + 5000; updates.state != Updates.State.ERROR && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(Updates.State.ERROR, updates.state);
        assertEquals("download", updates.error);
        // -1 is the default here, so getting it back means the id was removed.
        assertEquals(-1, prefs.getLong("download", -1));
    }

    @Test
    public void theInstallerReadsOnlyTheReadyApk() throws Exception {
        // Registers the provider under the authority that the content URIs below use.
        Robolectric.setupContentProvider(UpdateProvider.class, "io.sellanor.updates");
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Nothing is ready yet.
        assertNull(resolver.query(UpdateProvider.uri(), null, null, null, null));
        // The first four bytes are a zip header, since an APK is a zip; the provider's answers are
        // compared against this array's content and length.
        byte[] apk = {'P', 'K', 3, 4, 9, 9};
        Files.write(Updates.readyFile(app).toPath(), apk);
        try (InputStream in = resolver.openInputStream(UpdateProvider.uri())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateProvider.uri()));
        try (Cursor c = resolver.query(UpdateProvider.uri(), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("EgoTV.apk", c.getString(c.getColumnIndex("_display_name")));
            assertEquals(apk.length, c.getLong(c.getColumnIndex("_size")));
        }
        // Both write modes must throw FileNotFoundException, because the installer is only ever
        // granted read access.
        for (String mode : new String[] {"w", "rw"}) {
            try {
                resolver.openFileDescriptor(UpdateProvider.uri(), mode);
                fail("opened for " + mode);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            // A path that climbs out through .. is refused, so only the one fixed URI is served.
            resolver.openInputStream(Uri.parse("content://io.sellanor.updates/../files/update.apk"));
            fail("another path was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
