/*
 * Drives Adb.connect against a local Adbd. It covers a key prompt that is accepted once, after
 * which the saved key connects silently and shell commands round-trip. It also covers the failure
 * texts for a closed port, a refused key and an unanswered prompt.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import io.sellanor.stubs.Adbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdbTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the IOException text of a connect that is meant to fail. fail throws an
     * AssertionError, which is not an IOException, so a connect that succeeds still fails the
     * test.
     */
    private String failure(int timeoutMs) {
        try (Adb adb = Adb.connect(context, timeoutMs, null)) {
            fail("connected");
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void theKeyIsAskedForOnceAndTheShellAnswers() throws Exception {
        AtomicInteger prompts = new AtomicInteger();
        try (Adbd adbd = new Adbd()) {
            adbd.auth(Adbd.Auth.ASK, 200);
            try (Adb adb = Adb.connect(context, 5000, prompts::incrementAndGet)) {
                adb.shell("settings put secure screensaver_components 'a/.B,c/.D'");
                assertEquals("a/.B,c/.D\n", adb.shell("settings get secure screensaver_components"));
            }
            // The accepted key is kept in the app's files and signs the next time.
            try (Adb adb = Adb.connect(context, 5000, prompts::incrementAndGet)) {
                assertEquals("null\n", adb.shell("settings get secure nothing"));
            }
            // Both connects share the counter, so a count of 1 proves the second connect never
            // prompted.
            assertEquals(1, prompts.get());
        }
    }

    @Test
    public void refusalsAndSilenceGiveTheirTexts() throws Exception {
        // No Adbd is running yet, so nothing listens on the port.
        assertEquals("debugging is off on the TV (port 5555 closed)", failure(2000));
        try (Adbd adbd = new Adbd()) {
            adbd.auth(Adbd.Auth.REFUSE, 0);
            assertEquals("the TV rejected the app's key", failure(2000));
            adbd.auth(Adbd.Auth.ASK, 3000);
            // The 300 ms connect timeout ends well before the 3000 passed with ASK.
            assertEquals("debugging permission wasn't accepted on the TV", failure(300));
        }
    }
}
