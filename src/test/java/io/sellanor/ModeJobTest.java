/*
 * Drives the home-mode switch from request to result. A test asks HomeMode for a mode, which
 * leaves a pending job in the JobScheduler. runApplyJob finds that job by its "action" extra and
 * runs it on a ModeJob service the way the system would. The test then reads back the stored mode
 * and what the Adbd object reports for the home activity, the screensaver setting and the launcher
 * package's enabled state. Each request must be followed by runApplyJob before any assertion,
 * since nothing changes until the job has run.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import io.sellanor.stubs.Adbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModeJobTest {
    /**
     * Package whose enabled state the mode switch toggles: disabled in free mode and enabled again
     * in original mode.
     */
    private static final String LAUNCHER = "com.google.android.apps.tv.launcherx";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the pending "apply" job the way the system would, and waits for it to finish. */
    private void runApplyJob() throws InterruptedException {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // Only jobs whose extras carry the apply action are run; any other pending job is
            // skipped.
            if (!ModeJob.APPLY.equals(job.getExtras().getString("action"))) continue;
            ModeJob service = Robolectric.buildService(ModeJob.class).create().get();
            // The JobParameters are built by hand from the pending job's id and extras, so
            // onStartJob sees the same bundle the scheduler holds; the remaining arguments are
            // null or false.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null,
                    null, 0, false, false, false, null, null, null));
            // Polls every 100 ms for up to 300 rounds, about 30 seconds, because the job finishes
            // on another thread and reports through jobFinished.
            for (int i = 0; i < 300 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(100);
            assertTrue(shadowOf(service).getIsJobFinished());
        }
    }

    @Test
    public void freeModeSetsOurHomeAndOriginalPutsTheTvsBack() throws Exception {
        // Try-with-resources closes the Adbd when the block ends, even when an assertion fails.
        try (Adbd adbd = new Adbd()) {
            HomeMode.request(context, HomeMode.FREE);
            runApplyJob();
            assertEquals("free", HomeMode.state(context).optString("mode"));
            assertEquals("io.sellanor/.HomeActivity", adbd.home());
            assertEquals(HomeMode.DREAM, adbd.setting("secure", "screensaver_components"));
            assertFalse(adbd.enabled(LAUNCHER));

            // Switching back in the same Adbd session checks that original mode undoes each change
            // free mode made, not only that it records a state.
            HomeMode.request(context, HomeMode.ORIGINAL);
            runApplyJob();
            assertEquals("original", HomeMode.state(context).optString("mode"));
            assertEquals(HomeMode.GOOGLE_HOME, adbd.home());
            assertEquals("com.google.android.backdrop/.Backdrop",
                    adbd.setting("secure", "screensaver_components"));
            assertTrue(adbd.enabled(LAUNCHER));
        }
    }
}
