/*
 * Covers two sides of NowPlaying. NowPlaying.Watch follows the media sessions, exposes the playing
 * one as text and title, and calls its callback on changes. HomeMode.nowPlayingAccess grants the
 * notification listener through Adbd, and the listener asks to unbind once it is connected.
 * Controllers are built through Robolectric shadows, so each session's package, playback state and
 * metadata are set directly.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;

import io.sellanor.stubs.Adbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaController;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a controller for a new session and overrides its package name, state and metadata
     * through the shadow, with position 0 and speed 1.
     */
    private MediaController session(String pkg, int state, String title, String artist) {
        MediaController c = new MediaController(context, new MediaSession(context, pkg).getSessionToken());
        ShadowMediaController s = shadowOf(c);
        s.setPackageName(pkg);
        s.setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        s.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build());
        return c;
    }

    @Test
    public void theWatchSaysWhatIsPlaying() {
        // The music package is installed with a non-localized label, which becomes the "Music"
        // part of the watch text; the radio package is never installed.
        PackageInfo music = new PackageInfo();
        music.packageName = "com.example.music";
        music.applicationInfo = new android.content.pm.ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        music.applicationInfo.nonLocalizedLabel = "Music";
        shadowOf(context.getPackageManager()).installPackage(music);
        MediaSessionManager sessions = context.getSystemService(MediaSessionManager.class);
        // A paused session is not what is playing.
        shadowOf(sessions).addController(session("com.example.radio", PlaybackState.STATE_PAUSED, "Talk", "Radio"));
        AtomicInteger changes = new AtomicInteger();
        NowPlaying.Watch watch = new NowPlaying.Watch(context, changes::incrementAndGet);
        watch.start();
        // Right after start only the paused radio session exists, so there is no text.
        assertNull(watch.text);
        MediaController song = session("com.example.music", PlaybackState.STATE_PLAYING, "Ocean", "Blue Band");
        shadowOf(sessions).addController(song);
        // Idling the main looper lets the queued session callbacks run before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ocean \u00b7 Blue Band \u00b7 Music", watch.text);
        assertEquals("Ocean", watch.title);
        shadowOf(song).executeOnPlaybackStateChanged(
                new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(watch.text);
        // Exactly two callbacks were counted across start, the song starting and the song pausing.
        assertEquals(2, changes.get());
        watch.stop();
    }

    @Test
    public void theListenerIsGrantedOverAdbAndReleasedOnceBound() throws Exception {
        try (Adbd adbd = new Adbd()) {
            HomeMode.nowPlayingAccess(context);
            // The can-listener file is the proof that the grant ran; the loop waits up to 250
            // rounds of 20 ms, about five seconds, because the test does not block on the grant.
            File proof = new File(context.getFilesDir(), "can-listener");
            for (int i = 0; i < 250 && !proof.exists(); i++) Thread.sleep(20);
            assertTrue(proof.exists());
            // The setting holds the flattened component name of the listener service.
            assertEquals("io.sellanor/io.sellanor.NowPlaying", adbd.setting("secure", "enabled_notification_listeners"));
        }
        // Built after the Adbd block has closed, so this checks only the listener's own reaction
        // to connecting: one unbind request.
        NowPlaying listener = Robolectric.buildService(NowPlaying.class).create().get();
        listener.onListenerConnected();
        assertEquals(1, shadowOf(listener).getUnbindRequestCount());
    }
}
