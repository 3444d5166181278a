package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.sellanor.stubs.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static void await(Updates updates, Updates.State state) throws InterruptedException {
        for (int i = 0; i < 500 && updates.state != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(state, updates.state);
    }

    @Test
    public void theServedReleaseIsFetchedAndTheUnsignedArchiveRefusedAfterItsHash() throws Exception {
        Web.start();
        Context context = RuntimeEnvironment.getApplication();
        Updates updates = Updates.get(context);
        updates.check(true);
        await(updates, Updates.State.AVAILABLE);
        assertEquals(2, updates.release.code);

        updates.download();
        await(updates, Updates.State.DOWNLOADING);
        Downloads.finish(context, context.getSharedPreferences("updates-v1", Context.MODE_PRIVATE).getLong("download", -1));
        await(updates, Updates.State.ERROR);
        assertEquals("integrity", updates.error);
        // Size and SHA-256 matched the feed; the zip is no package of this app.
        assertTrue(ShadowLog.getLogsForTag("SellaNor").stream().anyMatch(l -> l.msg.contains("APK metadata")));
    }
}
