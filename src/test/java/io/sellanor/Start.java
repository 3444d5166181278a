/*
 * Runs the app screens interactively for a driver on standard input. screens is a stack of
 * activity controllers with the front screen at its head, and dialog() decides whether keys, text
 * and drawing go to a showing dialog or to the front window. run reads one command per line and
 * passes it to key, type, settle or home, then settles for 500 ms and calls report. report calls
 * host to run pending jobs, finish downloads and print new adb commands. It then opens this app's
 * started activities as new screens, drops finishing screens, and saves the drawn frame. The setup
 * in run happens in a fixed order: web and adbd first, then the clock, the first bitmap decode,
 * frame pausing and the app installs, and only then the first screen.
 */
package io.sellanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import io.sellanor.stubs.Adbd;
import io.sellanor.stubs.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs one of the app's screens the way Android does, with Robolectric as the host and
 * the stand-ins of stubs/ as the TV's adbd and the web. The host's part also runs the jobs the app
 * schedules and the downloads it enqueues. It is not a test (Surefire skips the name); ./start
 * runs it with JUnit. Each line of standard input is a key name (DPAD_UP, DPAD_CENTER, BACK, HOME,
 * MENU …) or code (4062), "HOLD key" (held 1 s), "TEXT words" (typed into the focused field) or "WAIT ms". After each
 * line the screen goes to target/screen.png and the front activity and started Intents are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TclTv.class, shadows = Packages.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    /**
     * push and peek work at the head, so the head is the front screen and getLast is the first
     * screen launched.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private Adbd adbd;
    /**
     * How many of adbd's recorded commands have been printed so far, so each command is printed
     * once.
     */
    private int shownCommands;
    /**
     * Reused from frame to frame, and replaced only when the window size changes.
     */
    private Bitmap shot;

    @Test
    public void run() throws Exception {
        Web.start();
        adbd = new Adbd();
        adbd.auth(Adbd.Auth.ASK, 3000);
        // The screen to open comes from a system property, with the home screen as the default.
        String name = System.getProperty("sellanor.screen", "HomeActivity");
        // The framework's clocks (TextClock, System.currentTimeMillis in android.*) show the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Native graphics sets up its JNI class references on the first decode, with the JNIEnv of the
        // thread that loaded it (this one); done first on a worker (Recs' backdrops) it aborts the run.
        BitmapFactory.decodeFile("/dev/null");
        // Frames come as the clock moves, so an endless animation (the reorder wiggle) cannot hold
        // the looper in one idle. IPTV's video surface never gets its first frame that way, and it
        // has no endless animation.
        if (!name.endsWith("IptvActivity")) ShadowChoreographer.setPaused(true);
        TvApps.install();
        TvInputs.install();
        // A name without a dot is taken to be in the app's package, so "SettingsActivity" opens
        // io.sellanor.SettingsActivity.
        launch(new Intent().setClassName(app, (name.contains(".") ? name : "io.sellanor." + name)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // The line splits into at most two parts, the command and the rest, so "TEXT hello
            // world" types "hello world".
            String[] word = line.split(" ", 2);
            if (word[0].equals("WAIT")) settle(Long.parseLong(word[1]));
            else if (word[0].equals("TEXT")) type(word[1]);
            else if (word[0].equals("HOLD")) key(word[1], 1000);
            else if (word[0].equals("HOME") && screens.getLast().get().getClass().getSimpleName().endsWith("HomeActivity")) home();
            else key(word[0], 0);
            // Each line adds 500 ms on top of its own time, so "WAIT 1000" lets 1500 ms pass
            // before the report.
            settle(500);
            report();
        }
    }

    private void launch(Intent intent) throws Exception {
        // asSubclass throws a ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // A TV has no touch screen: views take focus from the start, as D-pad keys move it.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // setup runs the activity through create, start and resume and makes it visible, and push
        // makes it the front screen.
        screens.push(Robolectric.buildActivity(type, intent).setup());
        settle(1000);
        report();
    }

    /** HOME brings the home back to the front and hands it the HOME intent again. */
    private void home() {
        while (screens.size() > 1) screens.pop().pause().stop().destroy();
        screens.peek().newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    private void key(String name, long holdMs) {
        // A number is a raw code, as a remote's vendor keys have no name (4062: a TCL remote's Netflix key).
        int code = name.matches("\\d+") ? Integer.parseInt(name) : KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("unknown key " + name);
            return;
        }
        long down = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        // A hold sends a down, waits half the time, sends a repeat with count 1 and the same down
        // time, then waits the other half. "HOLD" is 1000 ms, so that is 500 ms plus 500 ms.
        if (holdMs > 0) {
            settle(holdMs / 2);
            dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1));
            settle(holdMs / 2);
        }
        dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** Through the window's input pipeline, so keys the screen leaves alone move the focus. */
    private void dispatch(KeyEvent event) {
        Dialog dialog = dialog();
        View decor = (dialog != null ? dialog.getWindow() : front().getWindow()).getDecorView();
        // The shadow's current focus is synced to the view tree's focus, so type and
        // front().getCurrentFocus find the focused field. This is only done when no dialog is
        // showing.
        if (dialog == null) shadowOf(front()).setCurrentFocus(decor.findFocus());
        // A decor with a ViewRootImpl is attached to a window, and its input pipeline can move
        // focus itself. A decor without one gets the event passed to it directly.
        if (decor.getViewRootImpl() != null) {
            // The window in front has the input focus; a window without it drops keys.
            if (!decor.hasWindowFocus()) decor.getViewRootImpl().windowFocusChanged(true);
            // Runs the focus change before the event is sent, so the event reaches a window that
            // already has focus.
            shadowOf(Looper.getMainLooper()).idle();
            decor.getViewRootImpl().dispatchInputEvent(event);
        }
        else if (dialog != null) dialog.dispatchKeyEvent(event);
        else front().dispatchKeyEvent(event);
        // Runs whatever the key posted, so the next line sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String text) {
        View focus = dialog() != null ? dialog().getCurrentFocus() : front().getCurrentFocus();
        // Text is added after any text the field already holds.
        if (focus instanceof EditText) ((EditText) focus).append(text);
        else System.out.println("no text field has the focus");
    }

    private Activity front() {
        return screens.peek().get();
    }

    private static Dialog dialog() {
        // The latest dialog may already be dismissed, so only a dialog that is showing counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Lets the main looper, its frame callbacks and the workers' posts run for that long, drawing each frame. */
    private void settle(long ms) {
        // The looper moves in 50 ms steps, rounded up, so "WAIT 120" runs 3 steps, 150 ms in all.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!screens.isEmpty()) draw();
            // The short real-time sleep lets worker threads post to the main looper. An interrupt
            // ends the wait early.
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
    }

    /** The system's part: runs every scheduled job once, and finishes every enqueued download. */
    private void host() throws Exception {
        Packages.signInstalled(app);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Each job is cancelled before it runs, so a later host() call does not run it again.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            System.out.println("job: " + job.getService().getShortClassName() + " " + job.getExtras());
            android.app.job.JobService service = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(android.app.job.JobService.class)).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null,
                    null, 0, false, false, false, null, null, null));
            // Waits for up to 600 × 100 ms = 60 s of looper time for the job to call jobFinished,
            // drawing frames while it waits.
            for (int i = 0; i < 600 && !shadowOf(service).getIsJobFinished(); i++) settle(100);
        }
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Only ids 0 to 64 are checked. A missing request counts as -1. A status of 0 or pending
        // means the download is not done yet, and Downloads.finish completes it.
        for (long id = 0; id <= 64; id++) {
            int status = downloads.getRequest(id) == null ? -1 : shadowOf(downloads.getRequest(id)).getStatus();
            if (status == 0 || status == DownloadManager.STATUS_PENDING) {
                System.out.println("download: " + shadowOf(downloads.getRequest(id)).getUri());
                Downloads.finish(app, id);
            }
        }
        while (shownCommands < adbd.commands.size()) System.out.println("adb: " + adbd.commands.get(shownCommands++));
    }

    private void report() throws Exception {
        host();
        // Drains every Intent recorded since the last report. Only ones aimed at this app's
        // package open a new screen; the rest are just printed.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
            if (started.getComponent() != null && started.getComponent().getPackageName().equals("io.sellanor")) launch(started);
        }
        // Each finishing screen is popped and closed, with 300 ms after each, so the screen below
        // can update before the next one is checked.
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            settle(300);
        }
        if (screens.isEmpty()) {
            System.out.println("front: none (the last screen closed)");
            // Ends the whole JVM once no screen is left, which ends the run.
            System.exit(0);
        }
        draw();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("front: " + front().getClass().getSimpleName() + (dialog() != null ? " (dialog open)" : "")
                + "; screen: target/screen.png");
    }

    /** The display: draws the front window, and an open dialog's, as a frame of the screen. */
    private void draw() {
        View root = front().getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, which a window would have before its
        // first layout.
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        if (shot == null || shot.getWidth() != width || shot.getHeight() != height) shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bitmap is cleared to transparent so nothing from the previous frame shows through.
        shot.eraseColor(0);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (dialog() != null) {
            // The dialog's window stands in the middle of the screen.
            View window = dialog().getWindow().getDecorView();
            // For example, a 1920 × 1080 px window (960 × 540 dp at xhdpi) with an 800 × 400
            // dialog moves the canvas by 560 and 340.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
    }
}
