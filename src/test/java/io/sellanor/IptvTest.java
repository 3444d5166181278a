/*
 * Exercises IptvActivity with every outgoing request routed to a closed local port, so content
 * comes only from files written into the app's files directory beforehand. The proxy selector logs
 * each requested address in asked, which tests read to see what the screen tried to fetch and in
 * what order. Private state is read through ReflectionHelpers, and until advances real time and
 * looper time together while background loads finish. After each test the activity is torn down,
 * the proxy restored and the player's frame thread ended.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class IptvTest {
    /**
     * Three streams of one channel: SD and HD come from the world list, and MID at 720p from the
     * India list.
     */
    private static final String SD = "http://127.0.0.1:9/alpha-sd.m3u8", HD = "http://127.0.0.1:9/alpha-hd.m3u8",
            MID = "http://127.0.0.1:9/alpha-in.m3u8";
    /**
     * Alpha comes in 480p, with a referrer option and two groups, and in 1080p. Beta shares a
     * tvg-id with the India list, Gamma has only a group, and Delta has neither.
     */
    private static final String WORLD = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"Alpha.in@SD\" group-title=\"News;Movies\",Alpha (480p)\n"
            + "#EXTVLCOPT:http-referrer=https://alpha.example/\n" + SD + "\n"
            + "#EXTINF:-1 tvg-id=\"Alpha.in@HD\" group-title=\"News\",Alpha (1080p)\n" + HD + "\n"
            + "#EXTINF:-1 tvg-id=\"Beta.in\" group-title=\"Music\",Beta\nhttp://127.0.0.1:9/beta.m3u8\n"
            + "#EXTINF:-1 group-title=\"Sports\",Gamma\nhttp://127.0.0.1:9/gamma.m3u8\n"
            + "#EXTINF:-1,Delta\nhttp://127.0.0.1:9/delta.m3u8\n";
    /**
     * Beta India carries Beta's tvg-id but no group, and DD National's group is General.
     */
    private static final String INDIA = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"Beta.in\",Beta India\nhttp://127.0.0.1:9/beta-in.m3u8\n"
            + "#EXTINF:-1 group-title=\"General\",DD National (576p)\nhttp://127.0.0.1:9/dd.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"Alpha.in\",Alpha (720p)\n" + MID + "\n";

    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /** Where the screen tried to go; every address is answered by a closed port on this machine. */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * The default selector in place before the test, put back in close.
     */
    private ProxySelector before;
    private ActivityController<IptvActivity> screen;

    @Before
    public void noWayOut() {
        before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                asked.add(uri.toString());
                // Proxying everything through port 9 on this machine makes each request fail at
                // once.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
    }

    @After
    public void close() throws Exception {
        // The activity is closed first, while the logging selector is still set.
        if (screen != null) screen.pause().stop().destroy();
        ProxySelector.setDefault(before);
        // ExoPlayer keeps a thread with its own Choreographer for the whole process. With a paused Choreographer
        // Robolectric keeps one vsync time for all display receivers and gives it to the first that sees it due:
        // that thread's receiver would take the frames later tests wait for, so the thread ends and it is closed.
        Object sampler = ReflectionHelpers.getStaticField(
                Class.forName("androidx.media3.exoplayer.video.VideoFrameReleaseHelper$VSyncSampler"), "INSTANCE");
        HandlerThread thread = ReflectionHelpers.getField(sampler, "choreographerOwnerThread");
        thread.quit();
        // Waits at most one second for the thread to end.
        thread.join(1000);
        Choreographer choreographer = ReflectionHelpers.getField(sampler, "choreographer");
        // There is no Choreographer when none was created, and then nothing needs closing.
        if (choreographer != null)
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(choreographer, "mDisplayEventReceiver"), "dispose");
    }

    private IptvActivity open() {
        screen = Robolectric.buildActivity(IptvActivity.class).setup();
        return screen.get();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 400 rounds of 10 ms real sleep plus 50 ms looper time, about 4 s and 20 s.
        // It returns without failing, leaving the caller's assertion to catch a timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void write(String name, String text, long age) throws IOException {
        File f = new File(files, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // age back-dates the file's modified time, so a playlist can be made to look fresh or
        // stale.
        f.setLastModified(System.currentTimeMillis() - age);
    }

    private IptvActivity loaded() throws Exception {
        write("iptv.m3u", WORLD, 25 * 3_600_000L);   // a day old: fetched again, kept when that fails
        write("iptv-in.m3u", INDIA, 0);
        write("iptv-sports.m3u", "#EXTM3U\n#EXTINF:-1,Gamma\nhttp://127.0.0.1:9/gamma.m3u8\n", 0);
        IptvActivity a = open();
        // Waits until the screen's loaded flag is set.
        until(() -> ReflectionHelpers.getField(a, "loaded"));
        return a;
    }

    private static TextView text(View v, String s) {
        // Searches depth-first for a TextView whose text equals s exactly, and returns null when
        // none does.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void itOpensAndSaysSoWhenNoPlaylistLoads() throws Exception {
        IptvActivity a = open();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Couldn't load the channel list.", ShadowToast.getTextOfLatestToast());
        // The world index was requested before the failure was shown.
        assertTrue(asked.contains("https://iptv-org.github.io/iptv/index.m3u"));
        assertFalse(a.isFinishing());
        // The screen stays open on its loading text instead of finishing.
        assertTrue(text(a.getWindow().getDecorView(), "Loading channels…").isShown());
    }

    @Test
    public void playlistsAreParsedGroupedAndKeptForADay() throws Exception {
        IptvActivity a = loaded();
        // Only the 25-hour-old world list is fetched; the India and sports lists, at age 0, are
        // read from disk.
        assertEquals(List.of("https://iptv-org.github.io/iptv/index.m3u"), asked);
        assertEquals(List.of("Home", "India", "Sports", "Music", "News", "Other"), ReflectionHelpers.getField(a, "chipNames"));
        Map<String, List<String[]>> india = ReflectionHelpers.getField(a, "indiaGroups");
        assertEquals("Beta India", india.get("Music").get(0)[0]);   // its group comes from the world list
        Map<String, Map<String, String>> headers = ReflectionHelpers.getStaticField(IptvActivity.class, "HEADERS");
        // The EXTVLCOPT referrer on the SD entry becomes a Referer header for that stream.
        assertEquals("https://alpha.example/", headers.get(SD).get("Referer"));
        List<String[]> favs = ReflectionHelpers.getField(a, "favs");
        // DD National (576p) comes first in favs.
        assertEquals("DD National (576p)", favs.get(0)[0]);
        // A card shows "Name (720p)" as the name over its quality.
        ReflectionHelpers.callInstanceMethod(a, "select", ReflectionHelpers.ClassParameter.from(int.class, 4));
        GridView grid = ReflectionHelpers.getField(a, "grid");
        View card = grid.getAdapter().getView(0, null, grid);
        assertEquals("Alpha\n480p", ((TextView) ReflectionHelpers.getField(card, "initials")).getText().toString());
    }

    @Test
    public void aFailedStreamGivesWayToTheBestOtherStreamOfTheChannel() throws Exception {
        IptvActivity a = loaded();
        ReflectionHelpers.callInstanceMethod(a, "select", ReflectionHelpers.ClassParameter.from(int.class, 4));
        GridView grid = ReflectionHelpers.getField(a, "grid");
        // Position 0 in News is Alpha (480p).
        grid.performItemClick(null, 0, 0);   // Alpha (480p)
        until(() -> "Couldn't play this channel.".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Long> dead = ReflectionHelpers.getField(a, "dead");
        // All three Alpha streams, from both lists, were tried and marked dead.
        assertTrue(dead.keySet().containsAll(List.of(SD, HD, MID)));
        // The 1080p stream is tried before the 720p one.
        assertTrue(asked.indexOf(HD) < asked.indexOf(MID));   // the best picture first
        // mode ends at 0 after the failure.
        assertEquals(0, (int) ReflectionHelpers.getField(a, "mode"));
        // The play is counted once in iptv-plays.txt, as count, name and URL separated by tabs.
        assertEquals("1\tAlpha (480p)\t" + SD + "\n", new String(Files.readAllBytes(new File(files, "iptv-plays.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void continueWatchingNamesTheProgrammeOnNow() throws Exception {
        // A saved play with count 2 makes Alpha (480p) a continue-watching entry.
        write("iptv-plays.txt", "2\tAlpha (480p)\t" + SD + "\n", 0);
        // XMLTV start and stop times include the zone offset.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        // One programme ended an hour ago and one runs from an hour ago to an hour ahead, so only
        // the second is on now.
        String xml = "<tv><channel id=\"a\"><display-name>Alpha HD</display-name></channel>"
                + "<programme start=\"" + f.format(new Date(now - 2 * hour)) + "\" stop=\"" + f.format(new Date(now - hour))
                + "\" channel=\"a\"><title>Earlier</title></programme>"
                + "<programme start=\"" + f.format(new Date(now - hour)) + "\" stop=\"" + f.format(new Date(now + hour))
                + "\" channel=\"a\"><title>Morning News</title></programme></tv>";
        // The guide is saved gzipped as epg-in.xml.gz.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(files, "epg-in.xml.gz")))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        IptvActivity a = open();
        until(() -> text(a.getWindow().getDecorView(), "Morning News") != null);
        View dash = ReflectionHelpers.getField(a, "dash");
        assertTrue(text(dash, "Morning News").isShown());
        assertTrue(text(dash, "Alpha (480p)").isShown());
    }

    @Test
    public void theGuideIsFetchedOnceWhileTheDashboardIsBuiltAgain() throws Exception {
        write("iptv-plays.txt", "2\tAlpha (480p)\t" + SD + "\n", 0);
        CountDownLatch answer = new CountDownLatch(1);
        ProxySelector closed = ProxySelector.getDefault();
        // Wraps the closed selector so the guide host's request waits on the latch, at most 10 s,
        // before it is routed.
        ProxySelector.setDefault(new ProxySelector() {   // the guide answers once the playlists are in
            @Override public List<Proxy> select(URI uri) {
                List<Proxy> to = closed.select(uri);
                if ("epg.pw".equals(uri.getHost())) try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
                return to;
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        IptvActivity a = loaded();   // the dashboard is built a second time
        // Half a second lets the second dashboard build start while the guide request is still
        // held.
        Thread.sleep(500);
        answer.countDown();
        until(() -> ReflectionHelpers.getField(a, "guide") != null);
        // Despite two builds, the guide address was requested only once.
        assertEquals(1, Collections.frequency(asked, "https://epg.pw/xmltv/epg_IN.xml.gz"));
    }

    @Test
    public void theWallpaperAndItsBlurAreChosenAndKept() throws Exception {
        IptvActivity a = open();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "Wallpaper", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((View) text(d.getWindow().getDecorView(), "Night 3").getParent()).performClick();
        // Idling lets the pick take effect.
        shadowOf(Looper.getMainLooper()).idle();
        // The pick is saved as night3.
        assertEquals("night3", Prefs.iptvWall());
        // The activity is read again from the controller after the pick.
        IptvActivity b = screen.get();
        assertTrue(ReflectionHelpers.getField(b, "night"));
        // The night wallpaper sets night, and the unblurred wall bitmap is 320 pixels wide.
        assertEquals(320, ((Bitmap) ReflectionHelpers.getField(b, "wall")).getWidth());

        found.clear();
        b.getWindow().getDecorView().findViewsWithText(found, "Wallpaper", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        d = ShadowDialog.getLatestDialog();
        Switch blur = (Switch) text(d.getWindow().getDecorView(), "Blur wallpaper");
        blur.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.iptvBlur());
        // With blur on, the wall bitmap is 400 pixels wide.
        assertEquals(400, ((Bitmap) ReflectionHelpers.getField(screen.get(), "wall")).getWidth());
    }
}
