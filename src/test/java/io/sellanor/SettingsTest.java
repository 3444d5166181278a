/*
 * Drives the settings screen with remote key presses only and checks what each press saves to
 * Prefs. It also checks what a screen reader would announce for each row. press sends every key as
 * a down and an up to whichever dialog is showing, or else to the activity. row reads a row's text
 * through the screen's accessibility node provider. Every test starts from the state built in open
 * and ends on the clock check after it. The rows reached by counting Down presses come from that
 * screen's fixed order: in home settings, language is 0, temperature 1, theme 2, weather 3, city
 * 4, quotes 5, user name 6 and the first coin 7.
 */
package io.sellanor;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh before each test, so every test starts with focus on the first row of the top
     * list.
     */
    private SettingsActivity activity;

    @Before
    public void open() {
        // Frames come only as the clock moves: an animating screen cannot run the clock on to the
        // update check, 8 s after the screen opens, which would go out to the network.
        ShadowChoreographer.setPaused(true);
        // This must run before the activity is built, because the shelf and remote-button rows
        // list the apps it installs.
        TvApps.install();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A second on the clock, as on a TV that has been on a while (OK counts only well after
        // a screen reader's click).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void clockStayedBeforeTheUpdateCheck() {
        // Every test must finish with under 8000 ms on the clock. Each press adds 40 ms, so a test
        // that pressed far too many keys would run the clock into the update check.
        assertTrue(SystemClock.uptimeMillis() < 8000);
    }

    /** Presses each key as the remote does, down then up, into the dialog in front if one is open;
     *  a frame or so passes between the two. */
    private void press(int... keys) {
        for (int key : keys) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // Dialogs are looked up again for each half of a press, because a down can open or
                // close one.
                Dialog dialog = ShadowDialog.getLatestDialog();
                KeyEvent event = new KeyEvent(action, key);
                if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(event);
                else activity.dispatchKeyEvent(event);
                // Each half of a press lets 20 ms of looper time pass, so one key press costs 40
                // ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
    }

    private View screen() {
        // The activity's content view is the whole screen; the preview test checks that it is
        // swapped out and then put back.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What a screen reader says for a row of the screen showing, the first row being 0. */
    private String row(int at) {
        // The node provider's virtual ids are one more than the row index, so row 0 is id 1.
        return String.valueOf(screen().getAccessibilityNodeProvider()
                .createAccessibilityNodeInfo(at + 1).getText());
    }

    @Test
    public void homeSettingsChangeEachSettingAndTheLanguageTheWholeScreen() {
        // Saved first so the end of the test can check that the settings changes bumped the
        // version.
        int version = Prefs.version;
        // Down twice and OK opens home settings with focus on the language row, and Right moves
        // the language to the next choice.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT);
        assertEquals("pt", Prefs.language());
        assertEquals("pt", Ui.language);
        assertEquals("Idioma, Português", row(0));
        // Left brings English back. Right on temperature gives F, OK on theme gives light, and OK
        // on weather turns it off.
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("en", Ui.language);
        assertEquals("F", Prefs.temperature());
        assertEquals("light", Prefs.theme());
        assertFalse(Prefs.weather());
        // With the quotes widget off, a coin row changes nothing; on again, it does.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertFalse(Prefs.quotes());
        assertTrue(Prefs.coin(0));
        // Two Ups go back to quotes, and OK turns it on again. Two Downs return to the first coin,
        // and this time OK turns it off.
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertTrue(Prefs.quotes());
        assertFalse(Prefs.coin(0));
        assertEquals("Bitcoin, Off", row(7));
        // The home sees the change when it comes back (HomeActivity.onResume).
        assertNotEquals(version, Prefs.version);
    }

    @Test
    public void theNameAndTheCityAreAskedInADialog() {
        // Opens home settings; six Downs from the language row reach the user-name row (6), and OK
        // opens its dialog.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("User name", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.getCurrentFocus()).append("  Ann \t Lee ");
        // Enter in the text field confirms the dialog, and the dialog closes.
        press(KEYCODE_ENTER);
        assertFalse(dialog.isShowing());
        assertEquals("Ann Lee", Prefs.userName());
        assertEquals("User name, Ann Lee", row(6));
        // Left empty, the name is cleared and the row says so.
        press(KEYCODE_DPAD_CENTER);
        ((EditText) ShadowDialog.getLatestDialog().getCurrentFocus()).setText("");
        press(KEYCODE_ENTER);
        assertEquals("", Prefs.userName());
        assertEquals("User name, Not set", row(6));

        // An empty city search starts nothing: the city stays.
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("City", shadowOf(dialog).getTitle().toString());
        // Focus is moved to the positive button so that OK presses it while the search field is
        // still empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        press(KEYCODE_DPAD_CENTER);
        assertFalse(dialog.isShowing());
        // The row still shows whatever city Prefs held before.
        assertEquals("City, " + Prefs.city(), row(4));
    }

    @Test
    public void theShelfEditorAddsRemovesAndReordersTheHomeShelf() {
        // The fourth row of the top list opens the shelf editor, and its first row is the first
        // tile on the shelf.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("Кинопоиск, on the shelf, place 1", row(0));
        // Off the shelf goes Kinopoisk; on comes Live Channels, at the end; then it moves up one.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_LEFT);
        List<String> shelf = Arrays.asList("com.google.android.youtube.tv", "com.google.android.tv",
                "com.netflix.ninja");
        assertEquals(shelf, Prefs.shelf());
        // The home reads the same order, so a change made in the editor is what the home shelf
        // shows.
        assertEquals(shelf, HomeApps.shelfPackages(app));
    }

    @Test
    public void aRemoteButtonLaunchesThePickedAppAndTvSettingsOpen() throws Exception {
        // The fifth row of the top list opens the remote-button screen, and its first row is the
        // button that is remapped below.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_CENTER);
        assertEquals("Netflix button, Netflix", row(0));
        // The picker opens on Netflix; one down is Player.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("com.example.player", Prefs.keyApp(Prefs.KEY_NETFLIX));
        assertEquals("Netflix button, Player", row(0));

        // BACK leaves the button screen for the top list, and the row below opens the system
        // settings. Robolectric records that Intent instead of starting it.
        press(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("android.settings.SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());

        // On a TCL remote the Netflix button now opens Player.
        assertTrue(RemoteKeys.onKey(activity, new KeyEvent(KeyEvent.ACTION_DOWN, Prefs.KEY_NETFLIX), true, false, false));
        assertTrue(RemoteKeys.onKey(activity, new KeyEvent(KeyEvent.ACTION_UP, Prefs.KEY_NETFLIX), true, false, false));
        Intent started = null;
        // Polls for up to 500 × 10 ms = 5 s without running the main looper, so it only catches a
        // launch that arrives without the test's help.
        for (int i = 0; i < 500 && started == null; i++, Thread.sleep(10)) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.example.player", started.getComponent().getPackageName());
    }

    @Test
    public void choosingTheHomeScreenSchedulesTheSwitch() {
        // OK on the first row opens the home-screen choice, and focus lands on the entry in use,
        // the second of two.
        press(KEYCODE_DPAD_CENTER);
        assertEquals("Original, the TV's factory home screen. In use, 2 of 2", row(1));
        // Up and OK pick the other entry. The switch is only scheduled as a job, which the tests
        // never run.
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one job, so choosing the mode schedules the switch once.
        assertEquals(1, jobs.size());
        assertEquals(ModeJob.APPLY, jobs.get(0).getExtras().getString("action"));
        assertEquals(HomeMode.FREE, jobs.get(0).getExtras().getString("mode"));
        // Until the job reports its first step, the row says the switch is starting.
        assertEquals("Home Screen, Starting…", row(0));
    }

    @Test
    public void thePreviewShowsTheScreensaverUntilAKey() {
        View settings = screen();
        // The second row of the top list starts the preview, which puts a DreamView in place of
        // the settings screen.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertTrue(screen() instanceof DreamView);
        // Any key ends the preview, and the same settings view object comes back, not a new one.
        press(KEYCODE_DPAD_LEFT);
        assertEquals(settings, screen());
    }
}
