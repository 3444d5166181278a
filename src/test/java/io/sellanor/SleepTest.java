/*
 * Checks the sleep timer from both ends. SleepTimer.set and step keep the minutes left and the
 * alarm in step, and in free mode the countdown is shown as a floating pill by SleepOverlay. The
 * first test goes through the whole overlay path. It needs the overlay permission, which the free
 * mode asks for as an adb command, and then an overlay service start, which the test runs by hand.
 * Stopping the timer must clear the alarm, stop the service, and remove the pill once the service
 * is destroyed. The second test covers the 5-minute steps and the 240-minute top.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import io.sellanor.stubs.Adbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theTimerFloatsItsCountdownOverAppsAndTakesItAway() throws Exception {
        // The saved home state puts the app in free mode, and that mode asks adb for the overlay
        // permission.
        Files.writeString(new File(context.getFilesDir(), "home-state.json").toPath(), "{\"mode\":\"free\"}");
        // Dark theme here is what gives the night palette checked below.
        Prefs.setTheme("dark");
        // No picker writes the place yet; 7 is past the last place and wraps to top right.
        context.getSharedPreferences("settings", 0).edit().putInt("sleepPlace", 7).commit();
        Intent started = null;
        // Closing the Adbd object at the end of this block ends the adb side before the overlay is
        // inspected.
        try (Adbd adbd = new Adbd()) {
            SleepTimer.set(context, 30);
            // Without the overlay permission the free mode asks adb for it; the TV then grants it.
            String grant = "appops set io.sellanor SYSTEM_ALERT_WINDOW allow";
            // Waits for up to 250 × 20 ms = 5 s of real time for the grant command to arrive.
            for (int i = 0; i < 250 && !adbd.commands.contains(grant); i++) Thread.sleep(20);
            assertTrue(adbd.commands.contains(grant));
            ShadowSettings.setCanDrawOverlays(true);
            // Up to 100 tries of 20 ms each. Each try runs the main looper so the service start
            // can be posted and recorded.
            for (int i = 0; i < 100 && started == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(context).getNextStartedService();
            }
        }
        assertNotNull(started);
        // Robolectric records the start without running the service, so the service is built from
        // the recorded Intent and given one start command.
        ServiceController<SleepOverlay> overlay = Robolectric.buildService(SleepOverlay.class, started)
                .create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(WindowManager.class));
        // The pill is the first view the service added to the window manager.
        TextView pill = (TextView) windows.getViews().get(0);
        assertEquals("Off in 30 min", pill.getText().toString());
        assertEquals(0xEBFFFFFF, pill.getCurrentTextColor());   // night palette
        // Place 7 wraps around, so the pill is pinned top right.
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) pill.getLayoutParams()).gravity);

        SleepTimer.stop(context);
        // Stopping the timer cancels its alarm.
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(SleepOverlay.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Destroying the service removes the pill from the window manager.
        overlay.destroy();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void stepsGoByFiveMinutesAndEndAtFourHours() {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Stepping down from off starts at the top, 240 minutes.
        SleepTimer.step(context, -1);   // down from off starts at the most
        assertEquals(240, SleepTimer.minutesLeft(context));
        // Robolectric's clock stands still between the two reads, so the alarm is exactly 240 ×
        // 60000 ms away.
        assertEquals(240 * 60_000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime
                - SystemClock.elapsedRealtime());
        // Stepping up from 240 does not go past it; the timer turns off, which clears the saved
        // end time and the alarm.
        SleepTimer.step(context, 1);   // up past the most turns it off
        assertEquals(0, SleepTimer.minutesLeft(context));
        assertEquals(0, Prefs.sleepAt());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        SleepTimer.set(context, 12);
        // Steps snap to the 5-minute grid: 12 goes up to 15, not to 17.
        SleepTimer.step(context, 1);
        assertEquals(15, SleepTimer.minutesLeft(context));
        SleepTimer.set(context, 5);
        // Stepping down from 5 lands on 0, which turns the timer off.
        SleepTimer.step(context, -1);
        assertEquals(0, SleepTimer.minutesLeft(context));
    }
}
