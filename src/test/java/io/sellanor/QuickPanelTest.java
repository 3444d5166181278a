/*
 * Drives QuickPanelActivity through its remote. panel builds and sets up the activity, then draws
 * frames so its slide-in animation can progress. key sends a down and up pair. frames draws the
 * decor view onto an offscreen canvas while advancing the main looper 16 ms at a time. The tests
 * read the activity's private view and its fields by reflection to see which list is open, what a
 * selection starts and when the activity finishes. Keys are sent only after the panel has run its
 * frames.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuickPanelTest {
    /** The panel, slid in (the panel animates only as it is drawn). */
    private static ActivityController<QuickPanelActivity> panel() {
        // setup takes the activity through create, start and resume, so its window has a laid-out
        // decor view to draw.
        ActivityController<QuickPanelActivity> c = Robolectric.buildActivity(QuickPanelActivity.class).setup();
        frames(c.get(), 60);
        return c;
    }

    private static void frames(Activity a, int n) {
        View root = a.getWindow().getDecorView();
        // The bitmap matches the decor view's size; a zero width or height would make createBitmap
        // throw, so this relies on setup having laid the window out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Stops early once the activity is finishing. Sixty frames at 16 ms is just under one
        // second of animation time.
        for (int i = 0; i < n && !a.isFinishing(); i++) {
            root.draw(canvas);
            // Advancing the looper by one frame's time runs posted animation steps and delayed
            // messages that fall due within 16 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void key(Activity a, int code) {
        // Both events share one timestamp and a zero repeat count, as a single quick press.
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    }

    @Test
    public void aTileOpensTheFirstOfItsScreensThatTheTvHas() {
        // This TV has the plain display settings screen but not the TV settings app's one.
        ComponentName display = new ComponentName("com.android.settings", "com.android.settings.Display");
        // The activity is registered and then given the DISPLAY_SETTINGS filter, so an implicit
        // intent for that action resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(display);
        IntentFilter filter = new IntentFilter("android.settings.DISPLAY_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(display, filter);
        // checkActivities makes starting an intent with no matching activity throw, so the panel
        // must choose a screen that resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        QuickPanelActivity a = panel().get();
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);   // Inputs → Display
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // The started intent is implicit, with an action and no package, so it was the plain
        // settings screen that resolved.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.DISPLAY_SETTINGS", started.getAction());
        assertNull(started.getPackage());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theInputsTileListsTheTvsInputsAndOpensOne() {
        // Inputs is the first tile: one center press opens its list, and a second starts the
        // focused input.
        TvApps.install("com.google.android.tv", "Live Channels");
        QuickPanelActivity a = panel().get();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Object view = ReflectionHelpers.getField(a, "view");
        List<HomeApps.Item> inputs = ReflectionHelpers.getField(view, "inputs");
        // The first entry is labelled Live TV, although the installed app's label is Live
        // Channels.
        assertEquals("Live TV", inputs.get(0).label);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.tv", started.getComponent().getPackageName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlyTheFocusedInputIsLitByTheLens() throws Exception {
        TvApps.install("com.google.android.tv", "Live Channels");
        TvInputs.install();   // Live TV, HDMI 1 with a device, HDMI 2 empty
        QuickPanelActivity a = panel().get();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        frames(a, 60);
        Map<String, Integer> ink = new HashMap<>();
        View root = a.getWindow().getDecorView();
        // A canvas subclass records the color of each text it is asked to draw, keyed by the text;
        // a later draw of the same text overwrites the entry.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { ink.put(text, paint.getColor()); }
        });
        // The view's ink field is the resting text color. Live TV, focused first, is drawn in
        // another color; HDMI 1 uses the resting color; HDMI 2, which has no device, uses that
        // color at 70 percent alpha.
        int rest = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "view"), "ink");
        assertNotEquals(rest, (int) ink.get("Live TV"));
        assertEquals(rest, (int) ink.get("HDMI 1"));
        assertEquals(Ui.alpha(rest, 0.7f), (int) ink.get("HDMI 2"));
    }

    @Test
    public void backGoesFromTheListToTheGridThenClosesAsDoesASecondLaunch() {
        QuickPanelActivity a = panel().get();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Object view = ReflectionHelpers.getField(a, "view");
        // Pressing center on the grid's first tile opened the inputs list.
        assertTrue(ReflectionHelpers.getField(view, "inputsOpen"));
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(ReflectionHelpers.getField(view, "inputsOpen"));
        // Sixty frames after the first back, the panel is still open: that back only closed the
        // list.
        frames(a, 60);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        // The second back closes the panel; 120 frames leave time for the slide-out before it
        // finishes.
        frames(a, 120);
        assertTrue(a.isFinishing());

        ActivityController<QuickPanelActivity> again = panel();
        // A second launch while the panel is up, delivered through newIntent, closes it as well.
        again.newIntent(new Intent());
        frames(again.get(), 120);
        assertTrue(again.get().isFinishing());
    }
}
