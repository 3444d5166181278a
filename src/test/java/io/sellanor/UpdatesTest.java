/*
 * Runs the whole update flow against the Web server. A check finds the served release,
 * Downloads.finish completes the download, and the file is verified. The install intent must then
 * point at UpdateProvider. Packages is installed as a shadow and signInstalled runs before each
 * test. Web is started before each test and stopped after it, and the Updates singleton is
 * cleared. await drives the main looper while background work moves the state along.
 */
package io.sellanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.sellanor.stubs.Web;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Packages.class)
public class UpdatesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() throws Exception {
        Web.start();
        Packages.signInstalled(app);
    }

    @After
    public void forgetUpdates() {
        // The singleton would outlive this test's application.
        ReflectionHelpers.setStaticField(Updates.class, "instance", null);
        // Later tests run without the network.
        Web.stop();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round. The
     * assertion then shows the state actually reached.
     */
    private static void await(Updates updates, Updates.State state) throws InterruptedException {
        for (int i = 0; i < 500 && updates.state != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(state, updates.state);
        // The listeners hear of it through a post that follows the change.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long download() {
        return app.getSharedPreferences("updates-v1", Context.MODE_PRIVATE).getLong("download", -1);
    }

    @Test
    public void theServedReleaseIsDownloadedVerifiedAndOfferedForInstall() throws Exception {
        // Makes canRequestPackageInstalls report true for this app in the shadow package manager.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Updates updates = Updates.get(app);
        // The check runs 8 s after resume; the dialog offers the release, and its button downloads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        await(updates, Updates.State.AVAILABLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's focused view is taken as its action button. The same view is clicked again
        // below, once the state is READY.
        dialog.getCurrentFocus().performClick();
        await(updates, Updates.State.DOWNLOADING);
        // download() reads the id the updater stored in updates-v1, or -1 if there is none.
        Downloads.finish(app, download());
        await(updates, Updates.State.READY);

        // Install: verified again, then the installer gets the provider's URI with a read grant.
        dialog.getCurrentFocus().performClick();
        Intent install = null;
        // Waits up to 250 rounds of 20 ms for the next started activity. If none comes, install
        // stays null and getAction below throws.
        for (int i = 0; i < 250 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(home).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(UpdateProvider.uri(), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // The provider must serve exactly the bytes of target/stubs/release.apk.
            assertArrayEquals(Files.readAllBytes(Paths.get("target/stubs/release.apk")), in.readAllBytes());
        }
    }

    @Test
    public void aDownloadChangedOnTheWayIsRefused() throws Exception {
        Updates updates = Updates.get(app);
        updates.check(true);
        await(updates, Updates.State.AVAILABLE);
        updates.download();
        await(updates, Updates.State.DOWNLOADING);
        Downloads.finish(app, download());
        // One byte changed before the app hears of the completion: the size matches, the hash does not.
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getExternalFilesDir("updates"), "release.apk"), "rw")) {
            int last = (int) file.length() - 1;
            file.seek(last);
            int b = file.read();
            file.seek(last);
            file.write(b ^ 1);
        }
        await(updates, Updates.State.ERROR);
        assertEquals("integrity", updates.error);
        assertFalse(Updates.readyFile(app).exists());
    }
}
