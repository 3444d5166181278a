/*
 * Starts HomeActivity on a 960×540 dp television configuration and drives it only through key
 * events, the accessibility node provider and the text each HomeView layer draws onto a recording
 * canvas. Every test calls start, which builds the activity, waits for the app-list loader and
 * runs the looper for one second. The helpers press, nodes and focused then move and read the
 * focus. Time advances only through idle, in 50 ms looper steps with the Choreographer paused, so
 * fades and periodic checks happen only when a test lets enough time pass.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** The home screen as the TV starts it, driven by remote keys; the web is out of reach throughout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void tv() throws Exception {
        // With the Choreographer paused, frames come only as the looper clock moves, which idle
        // does.
        ShadowChoreographer.setPaused(true);
        // The TV apps and inputs the assertions expect by name are installed before each test.
        TvApps.install();
        TvInputs.install();
        // Recs and HomeData are one per process and read their caches once; each test starts from its own.
        ReflectionHelpers.setStaticField(Recs.class, "instance", null);
        ReflectionHelpers.setStaticField(HomeData.class, "instance", null);
    }

    private void start() {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The app lists load on the view's own thread, whatever the clock; waits for them before they are posted.
        try {
            // get blocks until the empty task has run on LOADER. Any failure or interruption there
            // fails the test.
            ReflectionHelpers.<ExecutorService>getStaticField(HomeView.class, "LOADER").submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A second of looper time lets the posted lists land and the first frames draw.
        idle(1000);
    }

    /** Lets the clock run in 50 ms steps; frames come as it moves. */
    private void idle(long ms) {
        // ms is rounded up to a whole step: idle(130) runs three steps, 150 ms in all.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void press(int... codes) {
        for (int code : codes) {
            // Each key is a full down-and-up pair followed by 100 ms, so fades and focus moves
            // settle before the next key.
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle(100);
        }
    }

    private HomeView view() {
        // The view is the first child of the content frame. In the crash test a TextView stands
        // there instead, so this cast would fail.
        return (HomeView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The texts of the TalkBack nodes, the focused one marked with a leading '>'. */
    private List<String> nodes() {
        AccessibilityNodeProvider provider = view().getAccessibilityNodeProvider();
        // NO_ID asks the provider for its root. Each child id is turned back into the virtual id
        // the provider expects, and ids it answers with null are left out.
        AccessibilityNodeInfo root = provider.createAccessibilityNodeInfo(View.NO_ID);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(
                    AccessibilityNodeInfo.getVirtualDescendantId(root.getChildId(i)));
            if (node != null) out.add((node.isFocused() ? ">" : "") + node.getText());
        }
        return out;
    }

    private String focused() {
        // Strips the marker from the focused node's text, and returns null when no node is
        // focused.
        for (String node : nodes()) if (node.startsWith(">")) return node.substring(1);
        return null;
    }

    /** What one layer of the home writes on the screen (1 top row, 5 drawer, 7 toast), with the colours when asked. */
    private List<String> texts(int layer, List<Integer> colors) {
        // A fresh 1920×1080 canvas on each call means the recorded text history holds only this
        // layer's draw. colors gets one entry per text, in the same order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        view().getChildAt(layer).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            out.add(drawn.getDrawnTextEvent(i).text);
            if (colors != null) colors.add(drawn.getDrawnTextEvent(i).paint.getColor());
        }
        return out;
    }

    private Intent started() {
        // Takes the next started intent off Robolectric's queue, so successive calls see
        // successive launches.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withoutTheNetworkTheHomeDrawsGreetingTabsQuotesAndTheDrawerCards() {
        start();
        List<String> top = texts(1, null);
        // The top row carries tabs and currency signs even with no data at all, and the drawer
        // falls back to its no-weather text.
        assertTrue(top.containsAll(Arrays.asList("For You", "Explore", "Movies", "Shows", "$", "€", "¥")));
        assertTrue(texts(5, null).containsAll(Arrays.asList("Inputs", "HDMI 1", "All Apps", "No weather data right now.",
                "Rates", "Bitcoin", "USD/RUB")));
    }

    @Test
    public void cachedPicksAndPricesFillTheCardsAndQuotesAndOkOpensACard() {
        // Prices saved with the current time read as fresh. The change from 95000 to 96400 is 1400
        // / 95000 ≈ 1.47 %, shown as +1.5 %, and 96400 shortens to 96.4k in the top row.
        app.getSharedPreferences("homedata", 0).edit().putLong("pricesAt", System.currentTimeMillis())
                .putString("prices", "[{symbol:'BTCUSDT',lastPrice:'96400',openPrice:'95000'}]").commit();
        app.getSharedPreferences("recs", 0).edit().putInt("version", 3).putString("picks", "["
                + "{id:1,kind:'movie',title:'Arrival',meta:'2016',app:'netflix',pkg:'com.netflix.ninja'},"
                + "{id:2,kind:'tv',title:'Severance',meta:'2022',app:'netflix',pkg:'com.netflix.ninja'}]").commit();
        start();
        assertTrue(texts(1, null).containsAll(Arrays.asList("Explore", "Arrival", "Severance", "96.4k")));
        assertTrue(texts(5, null).containsAll(Arrays.asList("Bitcoin", "$96,400", "+1.5%")));
        // With cards present, UP from the shelf lands on a card, and OK starts the package stored
        // with that pick.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("com.netflix.ninja", started().getComponent().getPackageName());
    }

    @Test
    public void theDpadMovesOverTheShelfTabsAndRoundButtons() {
        start();
        // Focus starts on the first shelf tile.
        assertEquals("Кинопоиск", focused());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("YouTube", focused());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Explore, tab 1 of 3", focused());
        // From Explore, three rights pass Movies and Shows to reach Live TV. The next three reach
        // HDMI Inputs, then Settings, where the last right has nowhere further to go.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Live TV", focused());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Settings", focused());
        // No cards: down from the top row goes back to the tile that was left.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("YouTube", focused());
    }

    @Test
    public void okOnAShelfAppStartsIt() {
        start();
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = started();
        assertEquals(new ComponentName("com.google.android.youtube.tv", "com.google.android.youtube.tv.Main"), intent.getComponent());
        // Launches carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theRoundButtonsOpenLiveTvTheHdmiInputsAndSettings() {
        start();
        // UP goes to the first tab, three rights reach Live TV, then OK launches it.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("com.google.android.tv", started().getComponent().getPackageName());
        // HDMI Inputs opens the drawer on the first input; OK there switches to it.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("HDMI 1", focused());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The switch is an intent whose data is the passthrough channel URI of the first HDMI
        // input.
        assertEquals(TvContract.buildChannelUriForPassthroughInput(TvInputs.HDMI1), started().getData());
        // BACK closes the drawer. Three rights along the top row are enough to reach Settings,
        // because right stops there.
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(new ComponentName(app, SettingsActivity.class), started().getComponent());
    }

    @Test
    public void holdingOkMovesATileAndTheOrderIsKept() {
        start();
        KeyEvent ok = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        home.dispatchKeyEvent(ok);
        // 600 ms of looper time with OK still down counts as a hold and lifts the focused tile.
        idle(600);
        home.dispatchKeyEvent(KeyEvent.changeAction(ok, KeyEvent.ACTION_UP));
        // The hint comes as a toast, faded in over 0.3 s.
        idle(400);
        assertEquals(Arrays.asList("← → to move · OK to drop · Back to cancel"), texts(7, null));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // One right moves the lifted first tile into second place.
        assertEquals("Moving Кинопоиск, position 2 of 3", focused());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Dropping the first tile one place to the right swaps it with the second, and the third
        // stays.
        List<String> order = Arrays.asList("com.google.android.youtube.tv", "ru.kinopoisk.tv", "com.netflix.ninja");
        // The saved order is polled for up to 5 s of real time, with 50 ms of looper time per
        // round, before the final assertion.
        for (long end = System.currentTimeMillis() + 5000; !order.equals(Prefs.shelf()) && System.currentTimeMillis() < end; )
            idle(50);
        assertEquals(order, Prefs.shelf());
        // A second lift that BACK cancels changes nothing.
        home.dispatchKeyEvent(ok);
        idle(600);
        home.dispatchKeyEvent(KeyEvent.changeAction(ok, KeyEvent.ACTION_UP));
        // LEFT moves the lifted tile and BACK cancels the lift, so the saved order is unchanged.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK);
        assertEquals(order, Prefs.shelf());
        // A fresh activity reads the saved order back. After the six top-row nodes come the three
        // shelf tiles in that order, with focus on the first.
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList(">YouTube", "Кинопоиск", "Netflix"), nodes().subList(6, 9));
    }

    @Test
    public void downOpensTheDrawerAndAllAppsOpensTheSheetThatLaunches() {
        start();
        // The drawer item nearest the focused tile takes the focus.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // HDMI 2 is the drawer item nearest the first tile.
        assertEquals("HDMI 2", focused());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // While the sheet is open, the provider lists only its two apps, with the first focused.
        assertEquals(Arrays.asList(">Player, 1 of 2", "EgoTV, 2 of 2"), nodes());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("EgoTV, 2 of 2", focused());
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on the sheet's first app starts its package.
        assertEquals("com.example.player", started().getComponent().getPackageName());
    }

    @Test
    public void backAndHomeReturnToTheShelf() {
        start();
        // DOWN, then RIGHT to All Apps; OK opens the sheet, and BACK closes it and leaves focus on
        // All Apps.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK);
        assertEquals("All Apps", focused());
        // Out of the drawer onto the tile nearest the drawer item; BACK on the shelf does nothing.
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertEquals("YouTube", focused());
        // BACK from the top row also returns to the tile that was left.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BACK);
        assertEquals("YouTube", focused());
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // A HOME intent while the sheet is open closes it and puts the focus back on the first
        // tile.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle(500);
        assertEquals("Кинопоиск", focused());
        // The sheet's items are gone with it.
        assertEquals(15, nodes().size());
    }

    @Test
    public void nightTurnsTheHomeDark() {
        Prefs.setTheme("light");
        start();
        List<Integer> day = new ArrayList<>();
        texts(1, day);
        Prefs.setTheme("dark");
        // The 15 s check finds the night and fades to it in 2 s.
        idle(18000);
        List<Integer> night = new ArrayList<>();
        texts(1, night);
        // The first text of the top row is drawn dark on the light theme and light on the dark
        // one.
        assertEquals(0xFF1D1D1F, (int) day.get(0));
        assertEquals(0xFFF5F5F7, (int) night.get(0));
    }

    @Test
    public void talkBackReadsEveryItemAndMovesTheFocus() {
        start();
        // Fifteen nodes: six top-row items, three shelf tiles and six drawer items, in that order.
        assertEquals(Arrays.asList("Explore, tab 1 of 3", "Movies, tab 2 of 3", "Shows, tab 3 of 3", "Live TV", "HDMI Inputs",
                "Settings", ">Кинопоиск", "YouTube", "Netflix", "Live TV", "HDMI 1", "HDMI 2", "All Apps", "Home Settings",
                "TV Settings"), nodes());
        // Focus set on a drawer item from TalkBack opens the drawer there.
        view().getAccessibilityNodeProvider().performAction(3002, AccessibilityNodeInfo.ACTION_FOCUS, null);
        // The node given focus through the provider is the first drawer item, and the drawer opens
        // on it.
        assertEquals("HDMI 1", focused());
    }

    @Test
    public void afterRepeatedCrashesOnlyTheNoticeShowsAndTheOldHomeIsAskedBack() throws Exception {
        long now = System.currentTimeMillis();
        // Three crash times, all set to now, in home-crashes.txt put the home into its fallback at
        // start.
        Files.writeString(new File(app.getFilesDir(), "home-crashes.txt").toPath(), now + "\n" + now + "\n" + now + "\n");
        start();
        View shown = ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // In place of HomeView, the content holds a plain TextView with the notice.
        assertTrue(((TextView) shown).getText().toString().startsWith("EgoTV's home screen ran into a problem."));
        List<String> jobs = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) jobs.add(job.getExtras().getString("action"));
        // Only the revert job is pending after this start.
        assertEquals(Arrays.asList("revert"), jobs);
    }
}
