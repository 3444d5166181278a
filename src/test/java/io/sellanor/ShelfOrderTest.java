/*
 * Checks that moving a tile on the home shelf saves the new order, including saved apps that are
 * not installed and so have no tile. It sends the raw key sequence of a long press: OK held to
 * lift the tile, Right to move it, and OK to drop it. It then polls Prefs while it runs the main
 * looper, because the save finishes only after work on another thread.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShelfOrderTest {
    @Test
    public void aTileMovedOnTheHomeShelfIsSavedAndUninstalledAppsKeepTheirSlots() throws Exception {
        // Installs the apps that get tiles. The Premier package is left out of it.
        TvApps.install();
        // Premier is saved on the shelf but not installed, so the home shows three tiles.
        Prefs.setShelf(Arrays.asList("ru.kinopoisk.tv", "gpm.tnt_premier", "com.netflix.ninja",
                "com.google.android.youtube.tv"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // OK held on the first tile (the system's long press) lifts it, Right moves it one place,
        // OK drops it.
        long t = SystemClock.uptimeMillis();
        // A first down, then a repeat carrying FLAG_LONG_PRESS with the same down time, is what
        // the system sends for a held key, and that is what lifts the tile.
        home.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        home.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1,
                0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        home.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // With Kinopoisk lifted, Right swaps it with the next tile shown, so the shown order
        // becomes Netflix, Kinopoisk, YouTube.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The order is saved from a worker thread, then on the main thread.
        List<String> expected = Arrays.asList("com.netflix.ninja", "gpm.tnt_premier", "ru.kinopoisk.tv",
                "com.google.android.youtube.tv");
        // Waits for up to 10 s of real time. Each pass runs the main looper, so the last step of
        // the save can happen.
        for (long end = System.currentTimeMillis() + 10_000; !expected.equals(Prefs.shelf())
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, Prefs.shelf());
    }
}
