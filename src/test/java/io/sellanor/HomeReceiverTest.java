/*
 * Checks two HomeReceiver paths under Robolectric. A sleep-timer alarm ends with the sleep key
 * event sent to a local Adbd, and a boot broadcast leaves a pending job carrying the
 * ModeJob.VERIFY action.
 */
package io.sellanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.sellanor.stubs.Adbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSleepAlarmPutsTheTvToSleep() throws Exception {
        try (Adbd adbd = new Adbd()) {
            SleepTimer.set(context, 30);
            // Fires the scheduled alarm's PendingIntent directly instead of waiting for its time.
            shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm()
                    .operation.send();
            // Idling the main looper delivers the broadcast the alarm sent.
            shadowOf(Looper.getMainLooper()).idle();
            // The command reaches Adbd off the main thread, so the loop polls for up to 100 × 100
            // ms, about 10 s, before asserting.
            for (int i = 0; i < 100 && adbd.awake(); i++) Thread.sleep(100);
            assertFalse(adbd.awake());
            assertTrue(adbd.commands.contains("input keyevent KEYCODE_SLEEP"));
        }
    }

    @Test
    public void aBootSchedulesTheModeCheck() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, HomeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> actions = new HashSet<>();
        // Jobs are told apart by the action string in their extras.
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs())
            actions.add(job.getExtras().getString("action"));
        assertTrue(actions.contains(ModeJob.VERIFY));
    }
}
