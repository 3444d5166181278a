/*
 * Tests two things. RemoteKeys maps a remote's key codes to preference keys according to brand
 * flags. RemoteKeyService handles a press matching an assigned app by consuming its down, repeat
 * and up and launching the app once in a new task. The three booleans are the brand flags the
 * service hands over; the tests pass them directly because the test device matches no brand.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {
    @Test
    public void eachBrandHasItsOwnAppKeys() {
        // TCL: its own codes, and its YouTube code 4065 stored under KEY_YOUTUBE.
        assertEquals(Prefs.KEY_YOUTUBE, RemoteKeys.preferenceKey(4065, true, false, false));
        // A code that already equals a preference key maps to itself under the first flag.
        assertEquals(Prefs.KEY_PRIME, RemoteKeys.preferenceKey(Prefs.KEY_PRIME, true, false, false));
        // 0x0109 means nothing under the first flag alone, so the result is -1.
        assertEquals(-1, RemoteKeys.preferenceKey(0x0109, true, false, false));
        // Vestel and Haier share 0x0109 under different keys; Haier is asked first.
        assertEquals(Prefs.KEY_VESTEL_NETFLIX, RemoteKeys.preferenceKey(0x0109, false, true, false));
        // The same code changes from KEY_VESTEL_NETFLIX to KEY_NETFLIX once the third flag is also
        // set.
        assertEquals(Prefs.KEY_NETFLIX, RemoteKeys.preferenceKey(0x0109, false, true, true));
        // The third flag alone does not accept KEY_NETFLIX's own value as a code.
        assertEquals(-1, RemoteKeys.preferenceKey(Prefs.KEY_NETFLIX, false, false, true));
        // No brand: nothing is an app key.
        assertEquals(-1, RemoteKeys.preferenceKey(Prefs.KEY_NETFLIX, false, false, false));
    }

    @Test
    public void anAppKeyLaunchesTheAssignedAppAndSwallowsItsPress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The activity gets a MAIN and leanback-launcher filter, so a launch intent for
        // org.example.films resolves to it.
        ComponentName films = new ComponentName("org.example.films", "org.example.films.Main");
        packages.addActivityIfNotPresent(films);
        IntentFilter tv = new IntentFilter(Intent.ACTION_MAIN);
        tv.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(films, tv);
        Prefs.setKeyApp(Prefs.KEY_NETFLIX, "org.example.films");

        RemoteKeyService service = Robolectric.buildService(RemoteKeyService.class).create().get();
        // onServiceConnected is called by hand because nothing binds the service here.
        service.onServiceConnected();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, Prefs.KEY_NETFLIX);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, Prefs.KEY_NETFLIX);
        // This test device is none of the brands: the service passes even the app key on.
        assertFalse(service.onKeyEvent(down));
        // On a TCL (the brand flags the service hands over), the press is swallowed, repeat and up with it.
        assertTrue(RemoteKeys.onKey(service, down, true, false, false));
        // changeTimeRepeat turns the down into a repeat with count 1; it is consumed but, as
        // checked below, launches nothing.
        assertTrue(RemoteKeys.onKey(service, KeyEvent.changeTimeRepeat(down, 1, 1), true, false, false));
        assertTrue(RemoteKeys.onKey(service, up, true, false, false));
        // A key that is no app key reaches the app.
        assertFalse(RemoteKeys.onKey(service, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), true, false, false));
        Intent started = null;
        // The launch happens off the calling thread, so the test polls for up to five seconds, 10
        // ms between looks.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; Thread.sleep(10))
            started = shadowOf(app).getNextStartedActivity();
        assertEquals(films, started.getComponent());
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The repeat launched nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A press cut off by an interruption leaves its up to the app.
        assertTrue(RemoteKeys.onKey(service, down, true, false, false));
        // After onInterrupt, the matching up no longer belongs to a consumed press and is passed
        // on.
        service.onInterrupt();
        assertFalse(RemoteKeys.onKey(service, up, true, false, false));
    }
}
