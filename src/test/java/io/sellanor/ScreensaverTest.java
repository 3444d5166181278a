/*
 * Checks that the dream service puts the dream view on screen while dreaming and that the view
 * follows the playing media session only for as long as the dream lasts. A controller registered
 * with the media session manager gives the view something to follow. The Dreams recorder is set
 * into the service through a delegating proxy, and it catches the Intent the dream sends to open
 * its window. The test then brings that window up itself as a DreamActivity. The steps must run in
 * order: attach, idle, build the activity from the recorded Intent, idle again, and only then
 * inspect the window.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {
    /** The system's dream manager, as far as a dream asks it: the window it starts for the dream. */
    public static final class Dreams {
        /**
         * Intents in the order the dream asked for them; the test only reads the first one.
         */
        final List<Intent> started = new ArrayList<>();
        /**
         * The delegating proxy forwards the dream manager's startDreamActivity call to this method
         * by its signature.
         */
        public void startDreamActivity(Intent intent) { started.add(intent); }
    }

    @Test
    public void theScreensaverShowsTheDreamViewWhileDreamingAndStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This session is never made active; registering its controller is enough for the dream
        // view to find a player.
        MediaController playing = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(playing);
        Dreams dreams = new Dreams();
        Screensaver service = Robolectric.buildService(Screensaver.class).create().get();
        // Robolectric has no dream manager; the service gets one that records the window it asks for.
        ReflectionHelpers.setField(service, "mDreamManager",
                ReflectionHelpers.createDelegatingProxy(IDreamManager.class, dreams));
        IDreamService dream = IDreamService.Stub.asInterface(
                service.onBind(new Intent(DreamService.SERVICE_INTERFACE)));

        // The system attaches the dream, which asks for its window; the window comes up.
        dream.attach(new Binder(), false, false, ReflectionHelpers.createNullProxy(IRemoteCallback.class));
        // Running the main looper lets the attach work finish, so the Intent is recorded before
        // get(0) reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric starts nothing from the recorded Intent, so the test builds the activity
        // from it; the activity then hands its window to the service.
        Robolectric.buildActivity(DreamActivity.class, dreams.started.get(0)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the content frame is the view the service set as its content.
        View face = ((ViewGroup) service.getWindow().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(face instanceof DreamView);
        // Dreaming started the face: it follows what is playing.
        assertEquals(1, shadowOf(playing).getCallbacks().size());

        // After detach, the looper must run before the check, and by then the view must have
        // removed its media callback.
        dream.detach();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(playing).getCallbacks().isEmpty());
    }
}
