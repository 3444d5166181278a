/*
 * Full-screen live TV screen for a remote-driven device. It downloads three M3U playlists on a
 * background pool, parses them into a world list grouped by genre, an Indian list and a sports
 * list, and shows them three ways: a dashboard of shelves, a chip-filtered grid, or a left-side
 * list. The mode field (HOME, LIST or PLAY) decides which layer is visible and how
 * dispatchKeyEvent() treats keys. Before playback, redirects are followed off the UI thread, and
 * the final URL goes to a Media3 ExoPlayer drawing into a SurfaceView. Player errors mark streams
 * dead and step through alternates that share a tvg-id. Bookmarks, play counts and dead streams
 * persist as tab-separated files in app storage, and background results reach the views through
 * runOnUiThread or View.post.
 */
package io.sellanor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live TV. Downloads the public iptv-org playlists and lets the user watch a channel
 * full-screen. Playback happens in Media3/ExoPlayer, which plays directly into a SurfaceView.
 */
public final class IptvActivity extends Activity {

    /**
     * Prefix joined directly with the relative playlist paths in SOURCES, so it must keep its
     * trailing slash.
     */
    private static final String BASE = "https://iptv-org.github.io/iptv/";
    /**
     * Sent as the User-Agent both by the player's HTTP factory and by resolve(), so the redirect
     * probe and the real playback request identify themselves the same way.
     */
    private static final String UA = "VLC/3.0.20 LibVLC/3.0.20";
    /**
     * One day in milliseconds. A cached playlist or guide file whose lastModified time is older
     * than this is downloaded again before it is read.
     */
    private static final long MAX_AGE = 24 * 60 * 60 * 1000L;
    /** The fixed chips ahead of the playlist groups; HOME is also the home mode. */
    private static final int HOME = 0, INDIA = 1, SPORTS = 2;

    /**
     * A gzip-compressed XMLTV guide. loadGuide() caches it as epg-in.xml.gz and reads it through a
     * GZIPInputStream.
     */
    private static final String GUIDE_URL = "https://epg.pw/xmltv/epg_IN.xml.gz";

    /**
     * Each pair is {local file name, download URL}. load() depends on this order: index 0 is the
     * world list, 1 the Indian list and 2 sports. Reordering the pairs would hand each list to the
     * wrong consumer.
     */
    private static final String[][] SOURCES = {
            {"iptv.m3u", BASE + "index.m3u"},
            {"iptv-in.m3u", "https://raw.githubusercontent.com/iptv-org/iptv/refs/heads/master/streams/in.m3u"},
            {"iptv-sports.m3u", BASE + "categories/sports.m3u"},
    };
    /** "Name (720p)": the name, then what the trailing brackets hold. */
    private static final Pattern QUALITY = Pattern.compile("^(.*?)\\s*[(\\[]([^)\\]]*)[)\\]]$");

    // ---- data ----
    /** group name -> [name, url] */
    private final TreeMap<String, List<String[]>> groups = new TreeMap<>();
    /** The best-known Indian channels, in {@link #POPULAR} order. */
    private final List<String[]> india = new ArrayList<>();
    /**
     * Every channel of the Indian playlist as {name, url}. The grid shows it when the India chip
     * is chosen with its "All" sub-chip, and indiaGroups splits the same arrays by genre.
     */
    private final List<String[]> indiaAll = new ArrayList<>();
    /** Every channel of the sports playlist. */
    private final List<String[]> sports = new ArrayList<>();
    /** url -> logo url, from every source that had one. */
    private final Map<String, String> logos = new ConcurrentHashMap<>();
    /** {name, url} the user bookmarked. */
    private final List<String[]> favs = new ArrayList<>();
    /**
     * Recently played: url -> {name, url, count}, most recent last. LinkedHashMap because
     * re-inserting a key moves it to the end, which is exactly the ordering wanted.
     */
    private final LinkedHashMap<String, String[]> plays = new LinkedHashMap<>();
    /** Home dashboard, rebuilt from favs/plays/india. */
    private ScrollView dash;
    /**
     * Vertical content of the dashboard scroll view. buildDash() empties and refills it on every
     * rebuild.
     */
    private LinearLayout dashBody;
    /** Filter chips across the top (Home / India / Sports / each group). */
    private HorizontalScrollView chipScroll;
    /**
     * Holds the main filter chips. buildChips() clears and refills it each time the groups change.
     */
    private LinearLayout chipRow;
    /**
     * One list of cards per dashboard row, in the order the rows were added, with the hero row
     * first when there is one. Each card stores its row index r and column c into this structure,
     * and atEdge() and buildDash() refocusing read them back.
     */
    private final List<List<ChannelCard>> shelfCards = new ArrayList<>();
    /** India's channels by group; shown as sub-chips under the India chip. */
    private final TreeMap<String, List<String[]>> indiaGroups = new TreeMap<>();
    /**
     * Parallel to chipNames by index. The filter field indexes both lists.
     */
    private final List<TextView> chips = new ArrayList<>();
    /**
     * Parallel to subNames by index. subFilter indexes both lists.
     */
    private final List<TextView> subChips = new ArrayList<>();
    /**
     * "All" first, then the keys of indiaGroups in sorted order.
     */
    private final List<String> subNames = new ArrayList<>();
    private HorizontalScrollView subScroll;
    private LinearLayout subRow;
    /** Index of the "Recent Plays" shelf, so long-press can offer removal there. */
    private int recentRow = -1;
    /**
     * Index into subNames. Zero is "All", which makes select() show indiaAll.
     */
    private int subFilter = 0;
    private final List<String> chipNames = new ArrayList<>();
    private GridView grid;
    private BaseAdapter gridAdapter;
    /**
     * The list the grid adapter reads. select() replaces the reference rather than editing the
     * list, then notifies the adapter.
     */
    private List<String[]> gridList = new ArrayList<>();
    /** 0 home, 1 browse-list, 2 player. */
    private int mode = HOME;
    private LinearLayout ui;
    /** Index of the selected filter chip; -1 = search results. */
    private int filter = HOME;
    /** Results of the last search. */
    private List<String[]> found = new ArrayList<>();

    // ---- browse ----
    private ListView list;
    /**
     * Backed by the rows list. Code that changes rows must call notifyDataSetChanged() afterwards.
     */
    private ArrayAdapter<String> adapter;
    private final List<String> rows = new ArrayList<>();
    /** null = top level, a group name, or {@link #FAVS_KEY}/{@link #SEARCH_KEY}. */
    private String level;
    /** What the shown rows map back to, parallel to {@link #rows}. */
    private List<String[]> shown = new ArrayList<>();

    // ---- playback ----
    private ExoPlayer player;
    /**
     * Kept so that start() can swap in each stream's own request headers before prepare().
     */
    private DefaultHttpDataSource.Factory http;
    private SurfaceView video;
    private TextView loading;
    /**
     * The stream URL being attempted right now. It may be an alternate rather than playing[1], and
     * the ready and error callbacks key off it.
     */
    private String current;
    /**
     * The {name, url} the user chose. Background results compare against it by reference and are
     * discarded once another channel has been picked.
     */
    private String[] playing;
    /** The URL handed to the player last. */
    private String urlNow;
    /** The same wallpaper, small and blurred, for the glass surfaces to show through. */
    private Bitmap frost;
    /** The wallpaper behind the menus. */
    private Bitmap wall;
    /**
     * Set when the playlists have been merged in. The dashboard and the list read it to choose
     * between a loading line and an empty message.
     */
    private boolean loaded;
    private boolean night;
    /** Text, secondary text and glass colours for the current theme. */
    private int ink, sub, glass;
    /**
     * Three worker threads shared by playlist loading, logo fetching, redirect probing and guide
     * reading. onDestroy() shuts it down.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Logo URLs whose fetch or decode failed. loadLogo() skips them for the rest of this
     * instance's life. Workers add to the set, so every access synchronizes on the set itself.
     */
    private final Set<String> failed = new HashSet<>();
    /**
     * Memory cache of decoded logos, capped at 6 MiB (6 << 20 bytes) and measured by each bitmap's
     * byte count, so a few large logos evict many small ones.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(6 << 20) {
        @Override protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * Accent colour shared by the hero card's focus ring and the programme progress bar.
     */
    private static final int RING = 0xFF0A84FF;

    /**
     * Builds the whole view tree in code, bottom to top: a black frame, the video surface, the
     * loading label, the home UI (header, chips, sub-chips, and a frame shared by the dashboard
     * and the grid), the side list, and the guide strip. Saved bookmarks and plays are read before
     * the chips and dashboard are built, so the first dashboard already shows them. The playlists
     * load last, on the pool.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The theme is fixed for the life of this instance. onResume() recreates the activity when
        // isNight() changes, so these colours are never updated in place.
        night = isNight();
        ink = night ? 0xFFFFFFFF : 0xFF000000;
        sub = night ? 0xB3FFFFFF : 0xB3000000;
        glass = night ? 0xB32A2A2E : 0xB3FFFFFF;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        video = new SurfaceView(this);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        loading = new TextView(this);
        loading.setText(Ui.tr("Loading…"));
        loading.setTextColor(0xCCFFFFFF);
        loading.setTextSize(22);
        loading.setVisibility(View.GONE);
        root.addView(loading, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // Generous timeouts and cross-protocol redirects, with a VLC user agent.
        http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(UA)
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(15000);
        // Every media request goes through the http factory, so the user agent, the timeouts and
        // any per-stream headers set in start() apply to playback.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(http))
                .build();
        player.setVideoSurfaceView(video);

        // Read before any card is bound, so kind() badges and offlineLast() ordering reflect
        // earlier failures from the first draw.
        readDead();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int st) {
                // The buffering label is driven only in PLAY mode. Outside it, mode() has already
                // hidden the label, and a late state change must not show it again.
                if (mode == PLAY) loading.setVisibility(st == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // A stream that reached READY is alive again.
                if (st == Player.STATE_READY && current != null) {
                    // Both the URL being attempted and the channel's own URL are cleared, because
                    // a working alternate means the channel plays. The file is rewritten only when
                    // an entry was actually removed.
                    boolean a = dead.remove(current) != null;
                    boolean b = playing != null && dead.remove(playing[1]) != null;
                    if (a || b) writeDead();
                }
            }

            // Failure handling runs in a fixed order: one HLS retry of the same URL, then the next
            // untried alternate, then a toast and a return to HOME.
            @Override public void onPlayerError(PlaybackException e) {
                // An unrecognised container is retried once as HLS.
                if (!retriedHls && playing != null
                        && e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
                    // Set before start(), so that if the HLS attempt fails too, the next error
                    // falls through to markDead(). attempt() clears it for each new URL.
                    retriedHls = true;
                    start(urlNow, "application/x-mpegURL");
                    return;
                }
                // Record the failure and move on to another stream of the same channel.
                markDead(current);
                // nextAlt() skips URLs that are in tried or dead, and attempt() adds each URL to
                // tried, so this chain ends after each alternate has been tried once.
                String[] alt = nextAlt();
                if (alt != null) {
                    AppLog.w("IPTV player: " + e.getErrorCodeName() + ", trying another stream");
                    attempt(alt[1]);
                    return;
                }
                AppLog.w("IPTV player: " + e.getErrorCodeName());
                toast(Ui.tr("Couldn't play this channel."));
                // mode(HOME) also stops the player and hides the loading label.
                mode(HOME);
            }
        });

        ui = new LinearLayout(this);
        ui.setOrientation(LinearLayout.VERTICAL);
        // The first sky() call decodes the wallpaper and builds frost. Glass surfaces read frost
        // when they are constructed, so this call must come before any glass() call below.
        ui.setBackground(sky());

        TextClock clock = new TextClock(this);
        // The translated title is wrapped in single quotes so the clock prints it literally, and
        // any apostrophe inside is doubled, which is the escape for a literal quote in these
        // patterns. A title L'TV becomes 'L''TV · 'h:mm a.
        clock.setFormat12Hour("'" + Ui.tr("Live TV").replace("'", "''") + " · 'h:mm a");
        clock.setFormat24Hour("'" + Ui.tr("Live TV").replace("'", "''") + " · 'HH:mm");
        clock.setTextColor(ink);
        clock.setTextSize(30);
        clock.setTypeface(Ui.displaySemibold);
        clock.setSingleLine();
        clock.setPadding(dp(56), dp(16), dp(56), 0);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setClipChildren(false);
        header.setPadding(0, dp(12), 0, dp(14));
        // Focused header buttons scale up past their row; don't clip them.
        ui.setClipChildren(false);
        header.addView(clock, new LinearLayout.LayoutParams(0, -2, 1));
        // open(null) runs before mode(LIST) so the list always reopens at its top level, not
        // inside the group the user last browsed.
        header.addView(headerButton(0, 20, v -> {
            open(null);
            mode(LIST);
        }));
        header.addView(headerButton(2, 20, v -> search()));
        // The last button gets a right margin of 80 units on the 1920-wide scale; the others get
        // 20.
        header.addView(headerButton(1, 80, v -> pickWallpaper()));
        ui.addView(header);

        // Focused chips scale up and cast a shadow, so nothing around them may clip.
        chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setClipToPadding(false);
        chipScroll.setClipChildren(false);
        chipScroll.setPadding(dp(48), dp(22), dp(48), dp(22));
        chipRow = new LinearLayout(this);
        chipRow.setClipChildren(false);
        chipScroll.addView(chipRow);
        ui.addView(chipScroll);

        // Sub-chips only while India is the chosen chip.
        subScroll = new HorizontalScrollView(this);
        subScroll.setHorizontalScrollBarEnabled(false);
        subScroll.setClipToPadding(false);
        subScroll.setClipChildren(false);
        subScroll.setPadding(dp(48), 0, dp(48), dp(18));
        subRow = new LinearLayout(this);
        subRow.setClipChildren(false);
        subScroll.addView(subRow);
        subScroll.setVisibility(View.GONE);
        ui.addView(subScroll);

        // The dashboard and the grid share the space below the chips.
        FrameLayout dockFrame = new FrameLayout(this);
        dash = new ScrollView(this);
        dash.setVerticalScrollBarEnabled(false);
        dash.setVerticalFadingEdgeEnabled(true);
        dash.setFadingEdgeLength(dp(36));
        dash.setClipChildren(false);
        dash.setClipToPadding(false);
        dashBody = new LinearLayout(this);
        dashBody.setOrientation(LinearLayout.VERTICAL);
        dashBody.setClipChildren(false);
        dashBody.setPadding(0, dp(12), 0, dp(72));
        dash.addView(dashBody);
        dockFrame.addView(dash, new FrameLayout.LayoutParams(-1, -1));

        // The grid itself takes focus and moves its selection; the cells are never focused.
        grid = new GridView(this);
        // atEdge() reads getNumColumns(), so changing the column count here also moves the left
        // and right edges it reports.
        grid.setNumColumns(7);
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(12));
        grid.setPadding(dp(56), dp(32), dp(56), dp(72));
        grid.setClipToPadding(false);
        grid.setClipChildren(false);
        grid.setVerticalFadingEdgeEnabled(true);
        grid.setFadingEdgeLength(dp(36));
        // A transparent selector, because ChannelCard.style() draws the selection itself.
        grid.setSelector(new android.graphics.drawable.ColorDrawable(0));
        grid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        grid.setVisibility(View.GONE);  // the dashboard is what opens
        // A recycled view is reused only if it is already a ChannelCard. A new card gets a fixed
        // 82dp row height. bind() receives row 0 and the position as its column.
        gridAdapter = new BaseAdapter() {
            @Override public int getCount() { return gridList.size(); }
            @Override public Object getItem(int p) { return gridList.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int pos, View v, ViewGroup p) {
                ChannelCard card = v instanceof ChannelCard ? (ChannelCard) v : new ChannelCard();
                if (!(v instanceof ChannelCard)) card.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, dp(82)));
                card.bind(gridList.get(pos), 0, pos);
                // Cards in the grid never take focus, but touch clicks still reach them and play
                // the channel they are bound to.
                card.setOnClickListener(cv -> play(((ChannelCard) cv).ch));
                return card;
            }
        };
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener((p, v, pos, id) -> play(gridList.get(pos)));
        // Selection moves inside the grid never reach the cards as focus changes, so restyle
        // on every selection.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { restyleGrid(); }
            @Override public void onNothingSelected(AdapterView<?> p) { restyleGrid(); }
        });
        // Focus entering or leaving the grid changes whether its selected cell counts as focused
        // in style(), so every visible cell is restyled.
        grid.setOnFocusChangeListener((v, f) -> {
            for (int i = 0; i < grid.getChildCount(); i++) ((ChannelCard) grid.getChildAt(i)).style();
        });
        dockFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        // A weight of 1 with zero height gives the dashboard and grid all the height left under
        // the header and chip rows.
        ui.addView(dockFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(ui, new FrameLayout.LayoutParams(-1, -1));

        list = new ListView(this);
        list.setBackground(sky());
        list.setDivider(null);
        // The list highlights its selected row with a translucent rounded fill, lighter at night.
        list.setSelector(shape(night ? 0x40FFFFFF : 0x80FFFFFF, 14));
        list.setPadding(dp(24), dp(24), dp(24), dp(64));
        list.setClipToPadding(false);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
            @Override public View getView(int pos, View v, ViewGroup p) {
                TextView t = (TextView) super.getView(pos, v, p);
                t.setTextColor(ink);
                t.setTextSize(20);
                t.setTypeface(Ui.medium);
                t.setSingleLine();
                return t;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> pick(pos));
        // A 520dp panel pinned to the left edge. mode() shows it only in LIST mode.
        root.addView(list, new FrameLayout.LayoutParams(dp(520), -1, Gravity.LEFT));

        // Anchored to the bottom edge, over the picture.
        guideBox = new GuideView(this);
        guideBox.setVisibility(View.GONE);
        // A 158dp strip at the bottom, above the video. showGuide() makes it visible and a delayed
        // hideGuide hides it.
        root.addView(guideBox, new FrameLayout.LayoutParams(-1, dp(158), Gravity.BOTTOM));

        setContentView(root);
        // Bookmarks and plays must be in memory before buildChips() and mode(HOME), because
        // mode(HOME) builds the dashboard from them.
        readFavs();
        readPlays();
        buildChips();
        open(null);
        mode(HOME);
        // The playlist load runs on the pool. When it finishes it fills the data on the UI thread
        // and rebuilds the chips and list.
        pool.execute(this::load);
    }

    /**
     * Returns a focusable glyph button whose size and margin scale with the screen width. On a
     * 1280-wide screen s is 0.667, so the button is round(68 × 0.667) = 45px square. Focusing it
     * turns it white with a black glyph, raises its elevation and scales it to 1.1.
     */
    private View headerButton(final int glyph, int rightMargin, final View.OnClickListener go) {
        // A canvas-drawn glyph, sized for a 1920-wide screen.
        final HeaderIcon b = new HeaderIcon(this, glyph);
        b.setFocusable(true);
        String tip = glyph == 0 ? Ui.tr("All channels") : glyph == 2 ? Ui.tr("Search channels") : Ui.tr("Wallpaper");
        b.setContentDescription(tip);
        b.setBackground(glass(b, 17));
        b.setElevation(dp(3));
        b.color = ink;
        b.setOnFocusChangeListener((v, f) -> {
            b.setBackground(f ? shape(0xFFFFFFFF, 17) : glass(b, 17));
            b.color = f ? 0xFF000000 : ink;
            b.invalidate();
            b.setElevation(dp(f ? 12 : 4));
            b.animate().scaleX(f ? 1.1f : 1).scaleY(f ? 1.1f : 1).setDuration(120).start();
        });
        b.setOnClickListener(go);
        float s = getResources().getDisplayMetrics().widthPixels / 1920f;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(68 * s), Math.round(68 * s));
        lp.rightMargin = Math.round(rightMargin * s);
        b.setLayoutParams(lp);
        return b;
    }

    /** 0 dawn 1 day 2 dusk 3 night. */
    private int phase() {
        String m = Prefs.theme();
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        if (m.equals("dark")) return 3;
        if (m.equals("light")) return (h >= 17 && h < 19) ? 2 : (h >= 5 && h < 8) ? 0 : 1;
        if (h >= 5 && h < 8) return 0;
        if (h >= 8 && h < 17) return 1;
        return (h >= 17 && h < 19) ? 2 : 3;
    }

    /**
     * The wallpaper setting beats the clock: a name starting with "night" or "day" decides
     * directly. "auto" and any other value fall back to phase().
     */
    private boolean isNight() {
        String w = Prefs.iptvWall();
        if (w.startsWith("night")) return true;
        if (w.startsWith("day")) return false;
        return phase() == 3;
    }

    /** Re-apply the theme if night arrived while this screen was open. */
    @Override protected void onResume() {
        super.onResume();
        Prefs.reload();
        if (isNight() != night) recreate();
    }

    /**
     * Shows ten wallpaper tiles from the assets and a blur switch. "auto" is mapped to the theme's
     * first wallpaper so that a tile can be outlined as current. Any choice stores the setting and
     * recreates the activity, because wall and frost are decoded once per instance.
     */
    private void pickWallpaper() {
        final String[] names = {"day1","day2","day3","day4","day5","night1","night2","night3","night4","night5"};
        String cur = Prefs.iptvWall();
        if (cur.equals("auto")) cur = night ? "night1" : "day1";
        final Dialog d = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(24), dp(20), dp(24), dp(20));
        sheet.setBackground(shape(night ? 0xE61C1C20 : 0xE6F2F2F5, 28));
        TextView head = new TextView(this);
        head.setText(Ui.tr("Wallpaper"));
        head.setTextColor(ink);
        head.setTextSize(24);
        head.setTypeface(Ui.displaySemibold);
        head.setPadding(dp(8), 0, 0, dp(12));
        sheet.addView(head);

        LinearLayout row = null;
        android.view.View selected = null;
        for (int i = 0; i < names.length; i++) {
            // Five tiles per row.
            if (i % 5 == 0) { row = new LinearLayout(this); sheet.addView(row); }
            final String name = names[i];
            FrameLayout tile = new FrameLayout(this);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
            // Decoding at a quarter of the size in each dimension cuts memory use to about a
            // sixteenth.
            opt.inSampleSize = 4;     // about as many px as the tile needs
            try (java.io.InputStream in = getAssets().open("wallpapers/" + name + ".jpg")) {
                iv.setImageBitmap(android.graphics.BitmapFactory.decodeStream(in, null, opt));
            } catch (Exception ignored) {}
            tile.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            TextView lbl = new TextView(this);
            // The label is the translated prefix plus the name's last character, so "night3" reads
            // "Night 3". This relies on single-digit names.
            lbl.setText(Ui.tr(name.startsWith("day") ? "Day" : "Night") + " " + name.charAt(name.length()-1));
            lbl.setTextColor(0xFFFFFFFF);
            lbl.setTextSize(14);
            lbl.setTypeface(Ui.semibold);
            lbl.setShadowLayer(dp(3), 0, dp(1), 0xAA000000);
            lbl.setPadding(dp(10), 0, 0, dp(6));
            tile.addView(lbl, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT));
            tile.setFocusable(true);
            tile.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(android.view.View v, android.graphics.Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(16)); }});
            tile.setClipToOutline(true);
            // Only the tile for the current wallpaper gets the white outline.
            tile.setForeground(name.equals(cur) ? shapeStroke(dp(3)) : null);
            tile.setOnFocusChangeListener((v, f) -> {
                v.animate().scaleX(f ? 1.06f : 1f).scaleY(f ? 1.06f : 1f).setDuration(120).start();
                v.setElevation(f ? dp(8) : 0);
            });
            tile.setOnClickListener(v1 -> { Prefs.setIptvWall(name); d.dismiss(); recreate(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(168), dp(95));
            lp.setMargins(dp(6), dp(6), dp(6), dp(6));
            row.addView(tile, lp);
            // Ends as the tile for the current wallpaper, or the first tile when none matches.
            // That tile receives focus once the dialog is shown.
            if (name.equals(cur) || selected == null) selected = tile;
        }
        Switch blur = new Switch(this);
        blur.setText(Ui.tr("Blur wallpaper"));
        blur.setTextColor(ink);
        blur.setTextSize(18);
        blur.setChecked(Prefs.iptvBlur());
        blur.setPadding(dp(8), dp(12), dp(8), dp(8));
        // Toggling blur also closes the dialog and recreates the activity, since the blurred wall
        // is built in sky().
        blur.setOnCheckedChangeListener((b, on) -> {
            Prefs.setIptvBlur(on); d.dismiss(); recreate();
        });
        sheet.addView(blur);
        // Focused tiles scale past their rows; don't clip them.
        sheet.setClipChildren(false);
        d.setContentView(sheet);
        // A transparent window background lets the sheet's rounded corners show instead of the
        // dialog's default frame.
        d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        d.show();
        if (selected != null) selected.requestFocus();
    }

    /**
     * A rounded outline with no fill, used as a foreground so that it draws over a tile's picture.
     */
    private android.graphics.drawable.GradientDrawable shapeStroke(int w) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(dp(16));
        g.setStroke(w, 0xFFFFFFFF);
        return g;
    }

    /** A surface that shows the blurred wallpaper through a light tint, with a lit rim. */
    private android.graphics.drawable.Drawable glass(android.view.View v, int r) {
        return new Glass(v, night ? 0x59101014 : 0x4DFFFFFF, r);
    }

    /** Frosted glass: the blurred wallpaper behind the surface. {@link #frost} is scaled to the
     * screen and offset by where this surface sits in it, so the blur lines up with what's
     * actually behind the glass. */
    private final class Glass extends android.graphics.drawable.Drawable {
        private final android.view.View v;
        private final int tint, rad;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Matrix m = new Matrix();
        private final int[] loc = new int[2];
        private BitmapShader shader;
        Glass(android.view.View v, int tint, int radDp) {
            this.v = v; this.tint = tint; this.rad = dp(radDp);
            fill.setFilterBitmap(true);
            // The shader exists only if frost was built before this drawable was created. Without
            // it, draw() paints just the tint, the lighting and the rim.
            if (frost != null) shader = new BitmapShader(frost,
                    android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(dp(1));
            rim.setColor(night ? 0x26FFFFFF : 0x80FFFFFF);
        }
        @Override public void draw(Canvas c) {
            r.set(getBounds());
            if (shader != null) {
                v.getLocationInWindow(loc);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Scales frost up to screen size, then shifts it by the view's window position.
                // With frost at 160x90 on a 1920x1080 screen, both scales are 12, and a view at
                // (240, 120) samples frost from (20, 10) at its top-left corner.
                m.setScale(dm.widthPixels / (float) frost.getWidth(), dm.heightPixels / (float) frost.getHeight());
                m.postTranslate(-loc[0], -loc[1]);
                shader.setLocalMatrix(m);
                fill.setShader(shader);
                c.drawRoundRect(r, rad, rad, fill);
            }
            // The tint goes over the blur so that text stays legible whatever the wallpaper shows.
            fill.setShader(null);
            fill.setColor(tint);
            c.drawRoundRect(r, rad, rad, fill);
            // Lighting: brighter at the top, like a glass edge catching the light.
            fill.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    new int[]{night ? 0x30FFFFFF : 0x66FFFFFF, 0, 0},
                    new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rad, rad, fill);
            fill.setShader(null);
            // Insets by half the stroke width so the rim's stroke lies fully inside the bounds and
            // is not cut off at the edges.
            r.inset(rim.getStrokeWidth()/2, rim.getStrokeWidth()/2);
            c.drawRoundRect(r, rad, rad, rim);
        }
        /**
         * Alpha and colour filters are ignored; translucency comes from the tint and the frost
         * alone.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        /**
         * Gives elevation shadows and outline clipping the same rounded shape the glass draws.
         */
        @Override public void getOutline(android.graphics.Outline o) { o.setRoundRect(getBounds(), rad); }
    }

    /** Scales to w x h and box-blurs; three box passes approximate a gaussian. */
    private static Bitmap blur(Bitmap src, int w, int h, int r) {
        Bitmap b = Bitmap.createScaledBitmap(src, w, h, true);
        int[] px = new int[w*h], tmp = new int[w*h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) { hBlur(px, tmp, w, h, r); hBlur(tmp, px, h, w, r); }
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }
    /** One horizontal box pass, written transposed so the next call blurs the other axis. */
    private static void hBlur(int[] in, int[] out, int w, int h, int r) {
        int d = r*2+1;
        for (int y = 0; y < h; y++) {
            int ti = y*w, a = 0, rd = 0, g = 0, bl = 0;
            for (int x = -r; x <= r; x++) { int p = in[ti+Math.max(0,Math.min(w-1,x))]; a+=p>>>24; rd+=p>>16&255; g+=p>>8&255; bl+=p&255; }
            for (int x = 0; x < w; x++) {
                // Each channel is an integer average of the window, including alpha, and is
                // written at x*h + y, which transposes the image for the next call.
                out[x*h+y] = (a/d<<24)|((rd/d)<<16)|((g/d)<<8)|(bl/d);
                // Slides the window one pixel: adds the pixel entering at x+r+1 and drops the one
                // leaving at x-r, both clamped to the row.
                int add = in[ti+Math.min(w-1,x+r+1)], sub = in[ti+Math.max(0,x-r)];
                a += (add>>>24)-(sub>>>24); rd += (add>>16&255)-(sub>>16&255); g += (add>>8&255)-(sub>>8&255); bl += (add&255)-(sub&255);
            }
        }
    }

    /** The chosen wallpaper under a scrim, or the painted sky if none decodes. */
    private android.graphics.drawable.Drawable sky() {
        // Decoded once and reused by every surface.
        if (wall == null) {
            String c = Prefs.iptvWall();
            String name = c.equals("auto") ? (night ? "night1" : "day1") : c;
            try (java.io.InputStream in = getAssets().open("wallpapers/" + name + ".jpg")) {
                wall = android.graphics.BitmapFactory.decodeStream(in);
                // A small blurred copy backs the glass surfaces.
                if (wall != null) {
                    // frost is built from the unblurred original at 160x90 with radius 4, so the
                    // glass surfaces look the same whether or not the wallpaper blur is on.
                    frost = blur(wall, 160, 90, 4);
                    // With blur on, wall is replaced by a 400x225 blurred copy that BitmapDrawable
                    // stretches to the screen.
                    if (Prefs.iptvBlur()) wall = blur(wall, 400, 225, 8);
                }
            } catch (Exception | OutOfMemoryError ignored) {}
        }
        if (wall != null) {
            android.graphics.drawable.BitmapDrawable bd =
                    new android.graphics.drawable.BitmapDrawable(getResources(), wall);
            bd.setFilterBitmap(true);
            return new LayerDrawable(new android.graphics.drawable.Drawable[]{
                    bd, new android.graphics.drawable.ColorDrawable(night ? 0x59000000 : 0x1F000000)});
        }
        // The painted fallback. A new Sky is created on each call, while a decoded wallpaper is
        // shared.
        return new Sky(phase(), getResources().getDisplayMetrics().density);
    }

    /** App accent — one hue everywhere so focus reads the same on menu, row and dock. */
    private android.graphics.drawable.GradientDrawable ring(int r, int fill) {
        android.graphics.drawable.GradientDrawable g = shape(fill, r);
        g.setStroke(dp(2), RING);
        return g;
    }
    private android.graphics.drawable.GradientDrawable ring(int r) { return ring(r, 0xFFFFFFFF); }

    /**
     * A rounded fill. Translucent fills also get a vertical lift, lighter at the top, and a
     * hairline edge, so they read as a lit panel rather than a flat patch.
     */
    private android.graphics.drawable.GradientDrawable shape(int color, int r) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(r));
        if (color != 0 && ((color >>> 24) < 0xF0)) {
            int top = blend(color & 0xFFFFFF, 0xFFFFFF, night ? .16f : .30f);
            // The raised top alpha is capped at 255, so a fill just below 0xF0 still yields a
            // valid colour.
            g.setColors(new int[]{(Math.min(255, (color >>> 24) + 48) << 24) | top, color});
            g.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
            g.setStroke(dp(1), night ? 0x26FFFFFF : 0x80FFFFFF);
        }
        return g;
    }

    /**
     * The badge a channel card carries when its stream is likely to be a problem, or null.
     */
    private String kind(String[] c) {
        if (isDead(c[1])) return "OFFLINE";
        String u = c[1].toLowerCase(Locale.ROOT);
        // iptv-org marks geo-restricted entries with a (Geo-blocked) label rather than hiding them.
        if (c[0].toLowerCase(Locale.ROOT).contains("geo-blocked")) return "GEO";
        if (u.contains(".mpd")) return "DASH";
        if (u.startsWith("http://")) return "HTTP";
        if (u.contains("tinyurl.com/") || u.contains("bit.ly/")) return "LINK";
        return null;                          // the common case needs no label
    }

    /**
     * Expects initials' parent to be the card's colour box, whose tag holds the caption view as
     * ChannelCard sets it up. It hides the name text, swaps that box's backdrop and shows the
     * caption.
     */
    private void logoShown(TextView initials) {
        View card = (View) initials.getParent();
        initials.setVisibility(View.GONE);
        // A calmer backdrop once the logo replaces the name.
        if (night) card.setBackground(shape(0x66202024, 18));
        else card.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x8C9A9AA2, 0xB0606068}) {{ setCornerRadius(dp(18)); }});
        ((View) card.getTag()).setVisibility(View.VISIBLE);
    }

    /** Shows a logo from memory or loads it in the background; the name stays until it lands. */
    private void loadLogo(String url, ImageView iv, TextView initials) {
        iv.setTag(url);
        Bitmap cached = bitmaps.get(url);
        if (cached != null) { iv.setImageBitmap(cached); logoShown(initials); return; }
        initials.setVisibility(View.VISIBLE);
        synchronized (failed) { if (failed.contains(url)) return; }
        pool.execute(() -> {
            try {
                Bitmap b = fetchLogo(url);
                // A null decode is treated as a failure, so the URL joins failed and is not
                // fetched again in this instance.
                if (b == null) throw new java.io.IOException("not an image");
                bitmaps.put(url, b);
                // View.post hands the result back to the UI thread.
                iv.post(() -> { if (url.equals(iv.getTag())) { iv.setImageBitmap(b); logoShown(initials); } });
            } catch (Throwable t) { synchronized (failed) { failed.add(url); } }
        });
    }

    /**
     * The disk cache file is named by the MD5 of the URL in hex; BigInteger drops leading zeros,
     * so names vary in length but still differ per digest. A file is used while it is under 30
     * days old (30L keeps the multiplication in long).
     */
    private Bitmap fetchLogo(String url) throws Exception {
        // Cached on disk, keyed by hash, for a month.
        byte[] b = null;
        byte[] md = java.security.MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        File cache = new File(getCacheDir(), "iptv-logos");
        File f = new File(cache, new java.math.BigInteger(1, md).toString(16));
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < 30L * 24 * 60 * 60 * 1000) {
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                b = new byte[(int) f.length()];
                // A short read counts as a cache miss, and the logo is fetched from the network
                // again.
                if (in.read(b) != b.length) b = null;
            }
        }
        boolean fromNetwork = b == null;
        if (fromNetwork) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            // A non-200 response returns null without touching the disk cache, and loadLogo() then
            // records the URL as failed.
            if (c.getResponseCode() != 200) return null;
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                // Reading stops once about 2 MB have been collected. The size is checked before
                // each write, so the total can exceed the cap by up to one 8 KB buffer.
                int n; while ((n = in.read(buf)) > 0 && bos.size() < 2_000_000) bos.write(buf, 0, n);
            }
            b = bos.toByteArray();
        }
        // Decode at roughly 256px; a full-resolution logo is wasted on a card.
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length, o);
        // Sample size from the larger side. A 1024x512 logo gives 1024/256 = 4 and decodes near
        // 256x128. Anything under 512px on its larger side gives 1 and decodes at full size.
        o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 256);
        o.inJustDecodeBounds = false;
        Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length, o);
        // Only network bytes that decoded are written to disk, so a bad response never enters the
        // cache. A failed write deletes the partial file.
        if (bmp != null && fromNetwork) {
            cache.mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) { out.write(b); }
            catch (IOException e) { f.delete(); }
        }
        return bmp;
    }

    // ---- data ----

    private void load() {
        try {
            List<List<String[]>> all = new ArrayList<>();
            for (String[] s : SOURCES) {
                File f = new File(getFilesDir(), s[0]);
                // A failed download keeps any earlier copy on disk. If no copy exists, that source
                // contributes an empty list.
                if (!f.exists() || System.currentTimeMillis() - f.lastModified() > MAX_AGE) download(s[1], f);
                all.add(f.exists() ? parse(f) : new ArrayList<>());
            }
            List<String[]> chans = all.get(0), in = all.get(1), sp = all.get(2);
            if (chans.isEmpty() && in.isEmpty()) throw new java.io.IOException("no playlist");

            // Index the world list by tvg-id so the other lists can borrow its logos and groups.
            Map<String, String[]> byId = new HashMap<>();
            TreeMap<String, List<String[]>> grouped = new TreeMap<>();
            String other = Ui.tr("Other");
            for (String[] c : chans) {
                // Keeps the first entry for each tvg-id, replacing it only while the kept entry
                // has no logo. For entries A (no logo), B (logo) and C (logo), B is kept.
                if (!c[4].isEmpty() && (!byId.containsKey(c[4]) || byId.get(c[4])[3].isEmpty())) byId.put(c[4], c);
                if (!c[3].isEmpty()) logos.put(c[1], c[3]);
                // Channels without a group-title are filed under the translated "Other".
                String g = c[2].isEmpty() ? other : c[2];
                List<String[]> l = grouped.get(g);
                if (l == null) { l = new ArrayList<>(); grouped.put(g, l); }
                // Grouped entries are trimmed to {name, url}, the shape every list and card uses.
                l.add(new String[]{c[0], c[1]});
            }
            // India is browsed by genre.
            TreeMap<String, List<String[]>> indiaByGroup = new TreeMap<>();
            // Passing indiaByGroup makes withLogos() also split the Indian list by genre. Sports
            // is passed null because it is shown ungrouped.
            List<String[]> indiaList = withLogos(in, byId, indiaByGroup);
            List<String[]> sportsList = withLogos(sp, byId, null);
            // Alternate streams come from the world and India lists together.
            groupAlts(chans, in);
            List<String[]> top = popular(indiaList);

            // Bookmarks are seeded from both lists.
            List<String[]> everything = new ArrayList<>(chans);
            everything.addAll(in);
            runOnUiThread(() -> {
                // The activity may be finishing by the time this runs, and then nothing is
                // applied.
                if (isFinishing()) return;
                // First run only: a new user should see something they recognise.
                seedFavs(everything);
                groups.putAll(grouped);
                indiaAll.addAll(indiaList);
                indiaGroups.putAll(indiaByGroup);
                india.addAll(top);
                sports.addAll(sportsList);
                loaded = true;
                // Rebuilt here because the groups and India sub-groups only exist from this point
                // on.
                buildChips();
                // The list is refreshed only at its top level, so a user browsing inside a group
                // is not moved.
                if (level == null) open(null);
                if (mode == HOME) select(filter);
                if (mode == HOME && filter == HOME) enterContent();
            });
        } catch (Throwable t) {
            // Any failure, including a parse error, is logged, and a toast on the UI thread
            // reports it.
            AppLog.w("IPTV playlist: " + t);
            runOnUiThread(() -> toast(Ui.tr("Couldn't load the channel list.")));
        }
    }

    /**
     * For each entry, the logo comes from the entry itself or else from the world entry with the
     * same tvg-id, and the group is chosen the same way, falling back to "Other". The same {name,
     * url} array goes into both out and the group list, so both hold the identical object.
     */
    private List<String[]> withLogos(List<String[]> src, Map<String, String[]> byId,
            TreeMap<String, List<String[]>> grouped) {
        List<String[]> out = new ArrayList<>();
        for (String[] c : src) {
            String[] meta = byId.get(c[4]);
            String logo = !c[3].isEmpty() ? c[3] : meta != null ? meta[3] : "";
            if (!logo.isEmpty()) logos.put(c[1], logo);
            String[] ch = new String[]{c[0], c[1]};
            out.add(ch);
            if (grouped != null) {
                String g = !c[2].isEmpty() ? c[2]
                        : meta != null && !meta[2].isEmpty() ? meta[2] : Ui.tr("Other");
                List<String[]> l = grouped.get(g);
                if (l == null) { l = new ArrayList<>(); grouped.put(g, l); }
                l.add(ch);
            }
        }
        return out;
    }

    /**
     * Downloads into a ".tmp" sibling and renames it over the target only after the whole body was
     * copied. The finally block deletes the temporary file, which after a successful rename no
     * longer exists. Redirects are not followed, so a 3xx returns early like any other non-200
     * response.
     */
    private static void download(String url, File f) {
        File tmp = new File(f.getPath() + ".tmp");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != 200) return;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[16384];
                for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
            }
            tmp.renameTo(f);
            // A failure leaves the previous copy untouched rather than a truncated file.
        } catch (IOException e) { AppLog.w("IPTV download: " + e); }
        finally { tmp.delete(); }
    }

    /** Returns {name, url, group, logo, tvg-id}. */
    private static List<String[]> parse(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String name = null, group = "", logo = "", id = "";
            Map<String, String> opts = new HashMap<>();
            for (String line; (line = r.readLine()) != null;) {
                if (line.startsWith("#EXTVLCOPT:http-user-agent=")) {
                    opts.put("User-Agent", line.substring(line.indexOf('=') + 1).trim());
                } else if (line.startsWith("#EXTVLCOPT:http-referrer=")
                        || line.startsWith("#EXTVLCOPT:http-referer=")) {
                    opts.put("Referer", line.substring(line.indexOf('=') + 1).trim());
                } else if (line.startsWith("#EXTINF")) {
                    name = line.substring(line.lastIndexOf(',') + 1).trim();
                    // A group-title like "Movies;Kids" keeps only "Movies".
                    group = attr(line, "group-title").split(";")[0].trim();
                    logo = attr(line, "tvg-logo");
                    id = attr(line, "tvg-id");
                } else if (name != null && (line.startsWith("https://")
                        || line.startsWith("http://"))) {
                    out.add(new String[]{name, line.trim(), group, logo, id});
                    // Headers the entry asked for, sent whenever this stream is requested.
                    if (!opts.isEmpty()) HEADERS.put(line.trim(), opts);
                    // A fresh map rather than clear(), because the old map object was just stored
                    // in HEADERS.
                    opts = new HashMap<>();
                    name = null;
                }
            }
        }
        return out;
    }

    /** url -> headers a stream demanded, applied to the player before prepare(). */
    private static final java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>
            HEADERS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns the quoted value after key=". For a line containing tvg-id="X.in", attr(line,
     * "tvg-id") returns X.in. The start index skips the key plus the two characters =". A missing
     * key or a missing closing quote yields "".
     */
    private static String attr(String line, String key) {
        int i = line.indexOf(key + "=\"");
        if (i < 0) return "";
        int s = i + key.length() + 2, e = line.indexOf('"', s);
        return e >= 0 ? line.substring(s, e) : "";
    }

    /**
     * Lowercase substrings matched against channel names. Their order is the order of the "Popular
     * in India" shelf.
     */
    private static final String[] POPULAR = {"aaj tak", "india today", "abp news", "ndtv india",
            "ndtv 24", "republic", "zee news", "news18 india", "times now", "india tv",
            "dd national", "dd news", "zee tv", "star plus", "sony sab", "sony entertainment",
            "colors", "& tv", "sun tv", "star bharat", "zee cinema", "star gold",
            "sony max", "b4u", "mtv india", "zee marathi", "star pravah", "zee tamil",
            "asianet", "mazhavil"};

    /** The first channel matching each of {@link #POPULAR}, in that order. */
    private static List<String[]> popular(List<String[]> all) {
        List<String[]> keep = new ArrayList<>();
        for (String want : POPULAR) for (String[] c : all) {
            if (c[0].toLowerCase(Locale.ROOT).contains(want) && !keep.contains(c)) { keep.add(c); break; }
        }
        return keep;
    }

    /**
     * Stores one line per channel: count, name and URL, tab-separated, oldest play first.
     */
    private File playsFile() { return new File(getFilesDir(), "iptv-plays.txt"); }

    /**
     * Reads back into {name, url, count}. The file is in play order, so inserting in file order
     * restores recency. Limit 3 keeps any tabs after the second one inside the URL.
     */
    private void readPlays() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(playsFile()), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null;) {
                String[] p = line.split("\t", 3);
                if (p.length == 3) plays.put(p[2], new String[]{p[1], p[2], p[0]});
            }
        } catch (IOException ignored) {}
    }

    /**
     * Rewrites the whole file on each call. Tabs in names become spaces so the three columns stay
     * aligned.
     */
    private void writePlays() {
        StringBuilder sb = new StringBuilder();
        for (String[] c : plays.values())
            sb.append(c[2]).append('\t').append(c[0].replace('\t', ' ')).append('\t').append(c[1]).append('\n');
        try (OutputStream o = new FileOutputStream(playsFile())) { o.write(sb.toString().getBytes("UTF-8")); }
        catch (IOException e) { AppLog.w("IPTV plays: " + e); }
    }

    /** Long-press menu for "Recent Plays" cards. */
    private void recentOptions(final ChannelCard card) {
        final String[] ch = card.ch;
        final int[] wherefav = {-1};
        for (int fi = 0; fi < favs.size(); fi++) if (favs.get(fi)[1].equals(ch[1])) { wherefav[0] = fi; break; }
        final String[] items = {Ui.tr(wherefav[0] >= 0 ? "Remove bookmark" : "Bookmark"), Ui.tr("Remove from Recent Plays")};
        new AlertDialog.Builder(this).setItems(items, (d, which) -> {
            if (which == 0) { toggleFav(ch); }
            else { plays.remove(ch[1]); writePlays(); buildDash(card.r, Math.max(0, card.c - 1), true); }
        }).show();
    }

    /**
     * A new channel starts at "0" and is incremented to "1". A count of "3" becomes "4". The
     * second put leaves the entry last in the map, so it reads back as the most recent.
     */
    private void countPlay(String[] c) {
        // Re-inserting moves the key to the end, so the map reads back in play order.
        String[] v = plays.remove(c[1]);
        if (v == null) { v = new String[]{c[0], c[1], "0"}; plays.put(c[1], v); }
        v[2] = String.valueOf(Integer.parseInt(v[2]) + 1);
        plays.put(c[1], v);
        writePlays();
    }

    /** Most-recently-played first, capped at 20. */
    private List<String[]> recentPlays() {
        List<String[]> all = new ArrayList<>(plays.values());
        Collections.reverse(all);
        List<String[]> out = new ArrayList<>();
        for (String[] c : all.subList(0, Math.min(20, all.size())))
            out.add(new String[]{c[0], c[1]});
        return out;
    }

    /**
     * One line per bookmark: name and URL, tab-separated.
     */
    private File favFile() { return new File(getFilesDir(), "iptv-favs3.txt"); }

    /**
     * Limit 2 splits each line into {name, url}. Lines without a tab are skipped.
     */
    private void readFavs() {
        favs.clear();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(favFile()), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null;) {
                String[] p = line.split("\t", 2);
                if (p.length == 2) favs.add(p);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Linear search by URL. Bookmarks are identified by URL, never by name.
     */
    private int favIndex(String url) {
        for (int i = 0; i < favs.size(); i++) if (favs.get(i)[1].equals(url)) return i;
        return -1;
    }

    /** Channels bookmarked on first run, matched by name prefix. */
    private static final String[] DEFAULT_FAVS = {
        "Sony Entertainment", "Zee Cinema APAC", "Colors HD", "StarPlus (United Kingdom)",
        "DD National", "Animax Asia India", "Sanskar", "9XM", "Star Bharat",
    };

    /**
     * Lowercases and keeps only ASCII letters and digits. "StarPlus (United Kingdom)" becomes
     * "starplusunitedkingdom".
     */
    private static String key(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /**
     * Runs only when no bookmark file exists yet. For each default name it scans entries whose key
     * starts with that name, skipping URLs already bookmarked and URLs containing "9xjio". An
     * entry with "1080" in its name wins at once; otherwise the first match is used. saveFavs()
     * writes the file even when nothing matched, so seeding is not repeated.
     */
    private void seedFavs(List<String[]> catalogue) {
        if (favFile().exists()) return;
        for (String want : DEFAULT_FAVS) {
            String k = key(want);
            String[] best = null;
            for (String[] c : catalogue) {
                if (!key(c[0]).startsWith(k) || favIndex(c[1]) >= 0) continue;
                if (c[1].contains("9xjio")) continue;
                if (c[0].contains("1080")) { best = c; break; }   // prefer a 1080 copy
                if (best == null) best = c;
            }
            if (best != null) favs.add(new String[]{best[0], best[1]});
        }
        saveFavs();
    }

    private void saveFavs() {
        try (OutputStream o = new FileOutputStream(favFile())) {
            StringBuilder sb = new StringBuilder();
            for (String[] f : favs) sb.append(f[0].replace('\t', ' ')).append('\t').append(f[1]).append('\n');
            o.write(sb.toString().getBytes("UTF-8"));
        } catch (IOException e) { AppLog.w("IPTV bookmarks: " + e); }
    }

    /**
     * Removes the bookmark if the URL is present, otherwise adds it, then saves and refreshes
     * whichever view is on screen.
     */
    private void toggleFav(String[] ch) {
        int i = favIndex(ch[1]);
        if (i >= 0) favs.remove(i); else favs.add(ch);
        saveFavs();
        toast(Ui.tr(i >= 0 ? "Bookmark removed" : "Bookmarked"));
        if (mode == HOME && filter == HOME) {
            // Rebuild but keep focus where it was.
            View f = getCurrentFocus();
            ChannelCard fc = f instanceof ChannelCard ? (ChannelCard) f : null;
            buildDash(fc == null ? 0 : fc.r, fc == null ? 0 : fc.c, true);
        }
        else if (mode == HOME) gridAdapter.notifyDataSetChanged();
        else if (FAVS_KEY.equals(level)) open(FAVS_KEY);
        else refreshRows();
    }

    /**
     * Needed because the grid reports selection changes, not focus changes, for its cells.
     */
    private void restyleGrid() {
        for (int i = 0; i < grid.getChildCount(); i++) ((ChannelCard) grid.getChildAt(i)).style();
    }

    /**
     * Adds a focusable text chip to the given row and to its list. Small chips are the India
     * sub-chips: 30dp tall with smaller text and padding.
     */
    private TextView chip(String name, LinearLayout into, List<TextView> keep, boolean small) {
        TextView t = new TextView(this);
        t.setText(name);
        t.setTextSize(small ? 13 : 16);
        t.setSingleLine();
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(small ? 16 : 22), 0, dp(small ? 16 : 22), 0);
        t.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(small ? 30 : 44));
        lp.rightMargin = dp(small ? 10 : 8);
        into.addView(t, lp);
        keep.add(t);
        return t;
    }

    /**
     * Chip indices are filter values: 0 Home, 1 India and 2 Sports are fixed, followed by the
     * world groups in sorted order. A group named "sports" in any case is skipped because the
     * Sports chip already covers it. This runs once at start, before any groups exist, and again
     * after loading.
     */
    private void buildChips() {
        chipRow.removeAllViews();
        chips.clear();
        chipNames.clear();
        chipNames.add(Ui.tr("Home"));
        chipNames.add(Ui.tr("India"));
        chipNames.add(Ui.tr("Sports"));
        for (String g : groups.keySet()) if (!g.equalsIgnoreCase("sports")) chipNames.add(g);
        for (int i = 0; i < chipNames.size(); i++) {
            TextView t = chip(chipNames.get(i), chipRow, chips, false);
            final int ix = i;
            t.setOnFocusChangeListener((v, f) -> {
                // Select on focus, so the content below follows the chip.
                if (f && filter != ix) select(ix);
                styleChips();
            });
            t.setOnClickListener(v -> enterContent());
        }
        subRow.removeAllViews();
        subChips.clear();
        subNames.clear();
        subNames.add(Ui.tr("All"));
        subNames.addAll(indiaGroups.keySet());
        for (int i = 0; i < subNames.size(); i++) {
            TextView t = chip(subNames.get(i), subRow, subChips, true);
            final int ix = i;
            t.setOnFocusChangeListener((v, f) -> {
                // Changing the sub-filter re-runs the India selection so the grid shows that
                // genre.
                if (f && subFilter != ix) { subFilter = ix; select(INDIA); }
                styleChips();
            });
            t.setOnClickListener(v -> enterContent());
        }
        styleChips();
    }

    private void styleChips() {
        styleList(chips, filter, false);
        styleList(subChips, subFilter, true);
    }

    /**
     * A focused main chip turns white with black text, the selected one gets glass, and the rest
     * stay transparent. Only main chips scale and gain elevation; sub-chips just change fill and
     * colour.
     */
    private void styleList(List<TextView> views, int selected, boolean small) {
        for (int i = 0; i < views.size(); i++) {
            TextView c = views.get(i);
            boolean f = c.isFocused();
            boolean on = i == selected;
            c.setBackground(small ? (f ? glass(c, 10) : shape(0, 10))
                    : f ? shape(0xFFFFFFFF, 22) : on ? glass(c, 22) : shape(0, 22));
            c.setTextColor(small ? (on || f ? ink : sub) : f ? 0xFF000000 : on ? ink : sub);
            c.setTypeface(on || f ? Ui.medium : Ui.regular);
            if (!small) {
                c.setElevation(dp(f ? 6 : 0));
                c.animate().scaleX(f ? 1.03f : 1f).scaleY(f ? 1.03f : 1f).setDuration(120).start();
            }
        }
    }

    /**
     * Negative means search results. Other values are clamped to the chip range, so with 5 chips
     * select(9) chooses 4.
     */
    private void select(int i) {
        filter = i < 0 ? -1 : Math.min(i, Math.max(0, chipNames.size() - 1));
        subScroll.setVisibility(filter == INDIA ? View.VISIBLE : View.GONE);
        styleChips();
        if (filter == HOME) {
            grid.setVisibility(View.GONE);
            dash.setVisibility(View.VISIBLE);
            buildDash(0, 0, false);   // rebuilt on return so favs reflect changes made elsewhere
            return;
        }
        List<String[]> src;
        if (filter < 0) src = found;
        else if (filter == INDIA) src = subFilter <= 0 || subFilter >= subNames.size()
                ? indiaAll : indiaGroups.get(subNames.get(subFilter));
        else if (filter == SPORTS) src = sports;
        else src = groups.get(chipNames.get(filter));
        gridList = src != null ? offlineLast(src) : new ArrayList<>();
        dash.setVisibility(View.GONE);
        grid.setVisibility(View.VISIBLE);
        gridAdapter.notifyDataSetChanged();
        grid.setSelection(0);
    }

    /**
     * On Home, focus goes to the first card of the first non-empty shelf. Otherwise it goes to the
     * grid at position 0. An empty grid leaves focus where it is.
     */
    private void enterContent() {
        if (filter == HOME) {
            for (List<ChannelCard> shelf : shelfCards)
                if (!shelf.isEmpty()) { shelf.get(0).requestFocus(); return; }
        } else if (!gridList.isEmpty()) {
            grid.requestFocus();
            grid.setSelection(0);
        }
    }

    /**
     * The home dashboard: a hero of the last channel played, then shelves of bookmarks,
     * recent plays and popular Indian channels, and a reset button.
     */
    private void buildDash(int keepRow, int keepCol, boolean refocus) {
        dashBody.removeAllViews();
        shelfCards.clear();
        hero();
        shelf(Ui.tr("Bookmarked"), favs, Ui.tr("Hold OK on a channel to bookmark it."), true);
        // recentRow pins this shelf's index so a long press there can offer removal.
        recentRow = shelfCards.size();
        // recentRow is 2 when a hero row exists and 1 otherwise, because the hero row is only
        // added when there are recent plays.
        shelf(Ui.tr("Recent Plays"), recentPlays(), Ui.tr("Channels you watch show up here."), false);
        shelf(Ui.tr("Popular in India"), india,
                Ui.tr(loaded ? "No Indian channels found." : "Loading channels…"), false);
        // One click back to the defaults.
        final TextView reset = new TextView(this);
        reset.setText(Ui.tr("Reset preferences"));
        reset.setTextColor(sub);
        reset.setTextSize(14);
        reset.setPadding(dp(18), dp(8), dp(18), dp(8));
        reset.setFocusable(true);
        reset.setBackground(glass(reset, 17));
        reset.setOnFocusChangeListener((v, f) -> {
            reset.setBackground(f ? shape(0xFFFFFFFF, 17) : glass(reset, 17));
            reset.setTextColor(f ? 0xFF000000 : sub);
        });
        reset.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(Ui.tr("Reset bookmarks, recent plays, wallpaper and everything else to the defaults?"))
                .setPositiveButton(Ui.tr("Reset"), (d, w) -> resetAll())
                .setNegativeButton(Ui.tr("Cancel"), null).show());
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-2, -2);
        rl.setMargins(dp(68), dp(12), dp(68), dp(32));
        dashBody.addView(reset, rl);
        if (!refocus) return;
        // keepRow can be past the rows that exist after the rebuild, so it is range-checked before
        // use.
        ChannelCard target = keepRow < shelfCards.size() && !shelfCards.get(keepRow).isEmpty()
                ? shelfCards.get(keepRow).get(Math.min(keepCol, shelfCards.get(keepRow).size() - 1))
                : null;
        if (target == null) for (List<ChannelCard> shelf : shelfCards)
            if (!shelf.isEmpty()) { target = shelf.get(0); break; }
        if (target != null) target.requestFocus();
    }

    /** The most recently played channel, with what's on it now when the guide knows. */
    private void hero() {
        List<String[]> t = recentPlays();
        if (t.isEmpty()) return;
        final String[] live = t.get(0);
        List<ChannelCard> row = new ArrayList<>();
        shelfCards.add(row);

        final ChannelCard art = new ChannelCard();
        art.hero = true;
        art.bind(live, shelfCards.size() - 1, 0);
        art.setOnClickListener(v -> play(live));
        row.add(art);

        LinearLayout stage = new LinearLayout(this);
        stage.setGravity(Gravity.CENTER_VERTICAL);
        stage.setClipChildren(false);
        stage.setPadding(dp(68), dp(28), dp(68), dp(24));
        stage.addView(art, new LinearLayout.LayoutParams(dp(200), dp(116)));

        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(24), 0, 0, 0);
        TextView kicker = new TextView(this);
        kicker.setText(Ui.tr("Continue watching").toUpperCase(Locale.getDefault()));
        kicker.setTextColor(sub);
        kicker.setTextSize(12);
        kicker.setLetterSpacing(0.12f);
        kicker.setTypeface(Ui.semibold);
        TextView name = new TextView(this);
        name.setText(live[0]);
        name.setTextColor(ink);
        name.setTextSize(26);
        name.setTypeface(Ui.displaySemibold);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        TextView prog = new TextView(this);   // replaced in place when the guide arrives
        prog.setTextColor(sub);
        prog.setTextSize(17);
        prog.setTypeface(Ui.regular);
        prog.setSingleLine();
        prog.setEllipsize(TextUtils.TruncateAt.END);
        // Progress through the current programme.
        final float[] frac = {0};
        final android.graphics.Paint bp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        // Draws the track, then the filled part at least as wide as the bar is tall, so a
        // programme that has just started still shows a round dot.
        final View bar = new View(this) {
            @Override protected void onDraw(Canvas c) {
                float h = getHeight();
                bp.setColor(night ? 0x33FFFFFF : 0x33000000);
                c.drawRoundRect(0, 0, getWidth(), h, h/2, h/2, bp);
                bp.setColor(RING);
                c.drawRoundRect(0, 0, Math.max(h, getWidth() * frac[0]), h, h/2, h/2, bp);
            }
        };
        bar.setVisibility(View.GONE);
        meta.addView(kicker);
        meta.addView(name);
        meta.addView(prog);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(320), dp(5));
        tp.topMargin = dp(10);
        meta.addView(bar, tp);
        stage.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        dashBody.addView(stage);

        // With a guide entry airing now, the programme becomes the headline.
        Runnable apply = () -> {
            // The guide is keyed by norm() of the channel name, so "Zee News HD (1080p)" finds the
            // entries for "zeenews".
            List<Object[]> l = guide == null ? null : guide.get(norm(live[0]));
            long now = System.currentTimeMillis();
            if (l != null) for (Object[] p : l) {
                long s = (Long) p[0], e = (Long) p[1];
                if (s <= now && now < e) {
                    name.setText((String) p[2]);
                    prog.setText(live[0]);
                    // Elapsed fraction of the programme. For one running 20:00–21:00, at 20:15 it
                    // is 15/60 = 0.25.
                    frac[0] = (now - s) / (float) (e - s);
                    bar.setVisibility(View.VISIBLE);
                    bar.invalidate();
                    return;
                }
            }
            // No programme airing now, or no guide yet: the name stays the headline and the line
            // invites a resume.
            prog.setText(Ui.tr("Press OK to resume"));
        };
        // Applied at once with whatever guide is already in memory. The background load below
        // applies it again when the guide arrives.
        apply.run();
        // The guide is read at most once per instance; a second load waits for the first.
        if (guide == null) pool.execute(() -> {
            // Locks on the activity, the same lock showGuide() takes, so the file is parsed only
            // once.
            synchronized (this) { if (guide == null) guide = loadGuide(); }
            runOnUiThread(() -> { if (!isFinishing()) apply.run(); });
        });
    }

    /** One horizontal shelf. Compact shelves are bookmarks, in a glass well without a heading. */
    private void shelf(String name, List<String[]> all, String empty, boolean compact) {
        final List<String[]> shown = offlineLast(all);
        TextView head = new TextView(this);
        head.setText(name);
        head.setTextColor(ink);
        head.setTextSize(24);
        head.setTypeface(Ui.displaySemibold);
        head.setPadding(dp(56), dp(14), 0, 0);
        if (!compact) dashBody.addView(head);
        List<ChannelCard> row = new ArrayList<>();
        shelfCards.add(row);
        if (shown.isEmpty() && empty != null) {
            TextView e = new TextView(this);
            e.setText(empty);
            e.setTextColor(sub);
            e.setTextSize(16);
            e.setTypeface(Ui.regular);
            e.setPadding(dp(56), dp(8), 0, dp(8));
            dashBody.addView(e);
            return;
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        hs.setClipChildren(false);
        // Room for a focused tile's scale and shadow.
        hs.setPadding(dp(56), dp(24), dp(56), dp(34));
        LinearLayout line = new LinearLayout(this);
        line.setClipChildren(false);
        hs.addView(line);
        // This shelf's row index, stored in every card for edge checks and refocusing.
        int sid = shelfCards.size() - 1;
        for (int i = 0; i < shown.size(); i++) {
            final ChannelCard card = new ChannelCard();
            card.tile = compact;
            card.bind(shown.get(i), sid, i);
            card.setOnClickListener(v -> {
                String[] cc = ((ChannelCard) v).ch;
                // A card whose URL is null acts as a shortcut to the channel list rather than a
                // channel.
                if (cc[1] == null) { open(null); mode(LIST); } else play(cc);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(compact ? 108 : 132), dp(compact ? 70 : 82));
            lp.rightMargin = dp(12);
            line.addView(card, lp);
            row.add(card);
        }
        if (!compact) { dashBody.addView(hs); return; }
        LinearLayout well = new LinearLayout(this);
        well.setClipChildren(false);   // cards grow when focused; the well is what contains them
        well.setBackground(glass(well, 26));
        well.addView(hs, new LinearLayout.LayoutParams(-1, -2));
        // Inside the well the scroll view clips to its padding, so cards stay within the glass
        // while still having room to grow.
        hs.setClipToPadding(true);
        hs.setPadding(0, dp(22), 0, dp(26));
        line.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams wellLp = new LinearLayout.LayoutParams(-1, -2);
        wellLp.setMargins(dp(28), dp(8), dp(28), dp(8));
        dashBody.addView(well, wellLp);
    }

    /** Forgets bookmarks, plays and dead streams, and restores the wallpaper settings. */
    private void resetAll() {
        for (File f : new File[]{favFile(), playsFile(), deadFile()}) f.delete();
        Prefs.setIptvWall("auto");
        Prefs.setIptvBlur(false);
        recreate();
    }

    // ---- playback ----

    private void play(String[] c) {
        playing = c;
        countPlay(c);
        toast(c[0]);
        mode(PLAY);
        tried.clear();
        attempt(c[1]);
    }

    /** Tries one stream of the playing channel; the error handler moves on to alternates. */
    private void attempt(String u) {
        final String[] c = playing;
        tried.add(u);
        current = u;       // the player callbacks key off this, not the original choice
        retriedHls = false;
        loading.setVisibility(View.VISIBLE);
        pool.execute(() -> {
            // Redirects are resolved off the UI thread.
            String probed = resolve(u);
            runOnUiThread(() -> {
                // The result is dropped if another channel was picked (a reference compare), if a
                // later attempt replaced current, or if the activity is finishing.
                if (playing != c || !u.equals(current) || isFinishing()) return;
                // A null MIME type lets the player infer the format from the URL. Only the HLS
                // retry forces one.
                start(probed, null);
            });
        });
    }

    /** Streams that failed, with when; remembered across launches. */
    private final Map<String, Long> dead = new ConcurrentHashMap<>();
    /**
     * URLs already attempted for the current channel, cleared by play().
     */
    private final Set<String> tried = new HashSet<>();

    private File deadFile() { return new File(getFilesDir(), "iptv-dead.txt"); }
    /**
     * Each line is a timestamp, a tab and a URL. The catch sits outside the loop, so a malformed
     * timestamp ends reading and keeps the entries read so far.
     */
    private void readDead() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(deadFile()), "UTF-8"))) {
            for (String s; (s = r.readLine()) != null;) {
                String[] p = s.split("\t", 2);
                if (p.length == 2) dead.put(p[1], Long.parseLong(p[0]));
            }
        } catch (IOException | NumberFormatException ignored) {}
    }
    /**
     * Rewrites the whole file from the map on each change.
     */
    private void writeDead() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : dead.entrySet())
            sb.append(e.getValue()).append('\t').append(e.getKey()).append('\n');
        try (OutputStream o = new FileOutputStream(deadFile())) { o.write(sb.toString().getBytes("UTF-8")); }
        catch (IOException e) { AppLog.w("IPTV dead: " + e); }
    }
    /**
     * The null check covers an error arriving before any attempt has set current.
     */
    private void markDead(String url) {
        if (url == null) return;
        dead.put(url, System.currentTimeMillis());
        writeDead();
    }
    private boolean isDead(String url) { return dead.containsKey(url); }

    /** Dead channels drift to the end of their row instead of leaving it. */
    private List<String[]> offlineLast(List<String[]> in) {
        if (dead.isEmpty()) return in;
        List<String[]> live = new ArrayList<>(), lost = new ArrayList<>();
        for (String[] c : in) (c[1] != null && isDead(c[1]) ? lost : live).add(c);
        live.addAll(lost);
        return live;
    }

    /**
     * Looks up the alternates of the channel's original URL, not the current one, and returns the
     * first that is neither tried nor dead. That list is best resolution first, and the original
     * URL itself is skipped because it is already in tried.
     */
    private String[] nextAlt() {
        List<String[]> a = ALTS.get(playing[1]);
        if (a != null) for (String[] c : a)
            if (!tried.contains(c[1]) && !isDead(c[1])) return c;
        return null;
    }

    /** url -> every stream sharing its tvg-id, best resolution first. */
    private static final Map<String, List<String[]>> ALTS = new java.util.concurrent.ConcurrentHashMap<>();

    @SafeVarargs
    private static void groupAlts(List<String[]>... sources) {
        Map<String, List<String[]>> by = new HashMap<>();
        for (List<String[]> l : sources)
            for (String[] c : l) {
                String id = c[4].split("@")[0];
                if (id.isEmpty()) continue;
                List<String[]> g = by.get(id);
                if (g == null) { g = new ArrayList<>(); by.put(id, g); }
                g.add(new String[]{c[0], c[1]});
            }
        for (List<String[]> g : by.values()) {
            if (g.size() < 2) continue;
            // Best first: every member shares this same list, so the order is chosen once.
            Collections.sort(g, (a, b) -> height(b[0]) - height(a[0]));
            for (String[] c : g) ALTS.put(c[1], g);
        }
    }

    /**
     * The first 3- or 4-digit number followed by "p". "HD (720p)" gives 720; "4K" gives 0.
     */
    private static int height(String name) {
        Matcher m = Pattern.compile("(\\d{3,4})p").matcher(name);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Set once the current stream has been retried as HLS. */
    private boolean retriedHls;

    /**
     * urlNow keeps the resolved URL for the HLS retry. Headers are looked up by current, the
     * playlist URL, because that is how HEADERS is keyed, yet they are sent to the resolved URL.
     * An empty map is passed when the stream has none, so the previous stream's headers are not
     * carried over.
     */
    private void start(String url, String mime) {
        urlNow = url;
        Map<String, String> h = HEADERS.get(current);
        http.setDefaultRequestProperties(h != null ? h : new HashMap<>());
        MediaItem.Builder b = new MediaItem.Builder().setUri(url);
        // Forced only for the HLS retry.
        if (mime != null) b.setMimeType(mime);
        player.setMediaItem(b.build());
        player.prepare();
        player.play();
    }

    /**
     * Follows up to five redirects by hand, sending the stream's own headers, so the player
     * starts on the final URL.
     */
    private static String resolve(String url) {
        for (int i = 0; i < 5; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", UA);
                Map<String, String> h = HEADERS.get(url);
                if (h != null) for (Map.Entry<String, String> e : h.entrySet())
                    c.setRequestProperty(e.getKey(), e.getValue());
                int code = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (code / 100 != 3 || loc == null) return url;
                url = new URL(new URL(url), loc).toString();   // Location is often relative
            } catch (IOException e) { AppLog.w("IPTV resolve: " + e); return url; }
        }
        return url;
    }

    // ---- guide ----

    /** Programme strip over the playing channel, from the epg.pw guide. */
    private GuideView guideBox;
    /**
     * One Runnable instance, so removeCallbacks() can cancel a pending hide.
     */
    private final Runnable hideGuide = () -> guideBox.setVisibility(View.GONE);
    /**
     * Written under the activity's lock on the pool and read on the UI thread, hence volatile.
     */
    private volatile Map<String, List<Object[]>> guide;

    /** Channel name reduced for matching against guide names: no brackets, no "HD". */
    private static String norm(String s) {
        String t = s.replaceAll("[(\\[].*", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return t.endsWith("hd") && t.length() > 3 ? t.substring(0, t.length() - 2) : t;
    }

    /**
     * Every up, down, left, right or OK press restarts the 10-second hide timer. The strip is
     * filled only when it first appears, so later presses while it is visible do no work.
     */
    private void showGuide() {
        final String[] c = playing;
        if (c == null) return;
        guideBox.removeCallbacks(hideGuide);   // every press restarts the countdown
        guideBox.postDelayed(hideGuide, 10000);
        if (guideBox.getVisibility() == View.VISIBLE) return;   // already painted and timed
        // The title goes up at once; the programmes follow when the guide is read.
        guideBox.set(c, null);
        guideBox.setVisibility(View.VISIBLE);
        final String logo = logos.get(c[1]);
        if (logo != null && bitmaps.get(logo) == null) {
            pool.execute(() -> {
                // Fetched for the strip's logo tile. invalidate() redraws, and onDraw() then reads
                // the bitmap from the memory cache.
                try { Bitmap b = fetchLogo(logo); if (b != null) { bitmaps.put(logo, b);
                    runOnUiThread(guideBox::invalidate); } } catch (Throwable ignored) {}
            });
        }
        pool.execute(() -> {
            synchronized (this) { if (guide == null) guide = loadGuide(); }
            // guide is non-null here, because loadGuide() always returns a map, even an empty one.
            final List<Object[]> shows = guide.get(norm(c[0]));
            // Applied only if the same channel is still playing. A missing entry becomes an empty
            // list so the "no guide" message shows.
            runOnUiThread(() -> { if (playing == c) guideBox.set(c, shows != null ? shows : new ArrayList<>()); });
        });
    }

    /**
     * Reads the XMLTV guide into normalised channel name -> {start, stop, title, channel id}.
     * Only programmes that haven't ended are kept. The file is cached and refreshed daily.
     */
    private Map<String, List<Object[]>> loadGuide() {
        Map<String, List<Object[]>> out = new HashMap<>();
        InputStream in = null;
        try {
            File gz = new File(getFilesDir(), "epg-in.xml.gz");
            if (!gz.exists() || System.currentTimeMillis() - gz.lastModified() > MAX_AGE)
                download(GUIDE_URL, gz);
            if (!gz.exists()) return out;
            // Parses XMLTV timestamps: 14 digits, a space, then a numeric zone offset.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            long now = System.currentTimeMillis();
            Map<String, String> names = new HashMap<>();   // channel id -> normalised display name
            org.xmlpull.v1.XmlPullParser xml = android.util.Xml.newPullParser();
            xml.setInput(new java.util.zip.GZIPInputStream(in = new FileInputStream(gz)), "UTF-8");
            String id = null;
            Object[] p = null;
            for (int ev = xml.getEventType(); ev != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                if (ev != org.xmlpull.v1.XmlPullParser.START_TAG) continue;
                String tag = xml.getName();
                if (tag.equals("channel")) id = xml.getAttributeValue(null, "id");
                else if (tag.equals("display-name") && id != null) names.put(id, norm(xml.nextText()));
                else if (tag.equals("programme")) {
                    long stop = f.parse(xml.getAttributeValue(null, "stop")).getTime();
                    // The title follows in its own tag.
                    p = stop > now ? new Object[]{f.parse(xml.getAttributeValue(null, "start")).getTime(), stop, "",
                            xml.getAttributeValue(null, "channel")} : null;
                } else if (tag.equals("title") && p != null) {
                    p[2] = xml.nextText();
                    // Programmes on channels with no earlier display name are dropped.
                    String n = names.get((String) p[3]);
                    if (n != null) {
                        List<Object[]> l = out.get(n);
                        if (l == null) { l = new ArrayList<>(); out.put(n, l); }
                        l.add(p);
                    }
                    p = null;
                }
            }
        } catch (Exception e) { AppLog.w("IPTV guide: " + e); }
        finally { if (in != null) try { in.close(); } catch (IOException ignored) {} }
        return out;
    }

    // ---- channel list (non-playing view) ----

    private void open(String key) {
        level = key;
        rows.clear();
        shown = new ArrayList<>();
        if (key == null) {
            rows.add("🔍 " + Ui.tr("Search"));
            rows.add("★ " + Ui.tr("Bookmarks") + " (" + favs.size() + ")");
            for (String g : groups.keySet()) rows.add(g + " (" + groups.get(g).size() + ")");
            if (!loaded) rows.add(Ui.tr("Loading channels…"));
        } else {
            List<String[]> src = FAVS_KEY.equals(key) ? favs
                    : SEARCH_KEY.equals(key) ? found : groups.get(key);
            shown = src != null ? src : new ArrayList<>();
            // Dead streams sink to the end here too, so rows and shown stay in the same order.
            shown = offlineLast(shown);
            refreshRows();
        }
        adapter.notifyDataSetChanged();
        list.setSelection(0);
    }

    /**
     * Rebuilds the row labels from shown, starring bookmarked URLs. The top level is skipped
     * because its rows are menu entries.
     */
    private void refreshRows() {
        if (level == null) return;   // the top level carries no channel state
        rows.clear();
        for (String[] c : shown) rows.add((favIndex(c[1]) >= 0 ? "★ " : "") + c[0]);
        adapter.notifyDataSetChanged();
    }

    /**
     * Searches only the world groups, matching names by substring in the UI locale, and keeps one
     * entry per URL. Results go to the grid as filter -1. An empty query yields no results.
     */
    private void search() {
        final EditText q = new EditText(this);
        q.setSingleLine();
        q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(Ui.tr("Search channels"))
                .setView(q)
                .setPositiveButton(Ui.tr("Search"), (di, w) -> {
                    String n = q.getText().toString().trim().toLowerCase(Ui.locale());
                    found = new ArrayList<>();
                    // A stream listed in several groups comes back once.
                    HashSet<String> seen = new HashSet<>();
                    if (!n.isEmpty()) for (List<String[]> g : groups.values()) for (String[] c : g)
                        if (c[0].toLowerCase(Ui.locale()).contains(n) && seen.add(c[1])) found.add(c);
                    // mode(HOME) first restores the previous filter; select(-1) then switches the
                    // grid to the results.
                    mode(HOME);
                    select(-1);
                    if (found.isEmpty()) toast(Ui.tr("No channels found"));
                    else enterContent();
                })
                .setNegativeButton(Ui.tr("Cancel"), null)
                .create();
        // The keyboard's search action presses the dialog's Search button, so both paths run the
        // same code.
        q.setOnEditorActionListener((v, a, e) -> { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); return true; });
        d.show();
        // Asks for the keyboard at once, so the user can type without first selecting the field.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * At the top level, 0 opens search, 1 the bookmarks, and 2 onward the groups in sorted order.
     * The loading row lies past the groups and does nothing. Inside a level, a position plays the
     * matching channel.
     */
    private void pick(int pos) {
        if (level == null) {
            if (pos == 0) search();
            else if (pos == 1) open(FAVS_KEY);
            else if (pos - 2 < groups.size()) open(new ArrayList<>(groups.keySet()).get(pos - 2));
            return;
        }
        if (pos < shown.size()) play(shown.get(pos));
    }

    // ---- remote ----

    private void mode(int m) {
        mode = m;
        if (m != PLAY) { player.stop(); loading.setVisibility(View.GONE); }
        ui.setVisibility(m == HOME ? View.VISIBLE : View.GONE);
        list.setVisibility(m == LIST ? View.VISIBLE : View.GONE);
        if (m == HOME) {
            select(filter);
            // filter == -1 means search results: focus goes straight to them.
            if (filter >= 0 && filter < chips.size()) chips.get(filter).requestFocus();
            else if (filter < 0) enterContent();
        }
        // Focus goes to the list so the remote can move through its rows at once.
        if (m == LIST) list.requestFocus();
    }

    /** Set by a long press, so its key-up is swallowed. */
    private boolean held;

    /**
     * The channel a bookmark key should act on. LIST uses the list's selected row inside a level;
     * HOME uses the focused card or the grid's selected cell; PLAY uses the playing channel.
     */
    private String[] selected() {
        if (mode == LIST) {
            int i = list.getSelectedItemPosition();
            return level != null && i >= 0 && i < shown.size() ? shown.get(i) : null;
        }
        if (mode == HOME) {
            View f = getCurrentFocus();
            if (f instanceof ChannelCard) {
                ChannelCard c = (ChannelCard) f;
                return c.ch[1] != null ? c.ch : null;   // a card without a URL is an action, not a channel
            }
            int pos = grid.getSelectedItemPosition();
            return f == grid && pos >= 0 && pos < gridList.size() ? gridList.get(pos) : null;
        }
        return playing;   // PLAY mode: bookmark what's playing
    }

    /** Whether a left (ltr) or right press would leave the focused row. */
    private boolean atEdge(boolean ltr) {
        View f = getCurrentFocus();
        if (f instanceof ChannelCard) {
            ChannelCard cc = (ChannelCard) f;
            return ltr ? cc.c <= 0 : cc.r < shelfCards.size() && cc.c >= shelfCards.get(cc.r).size() - 1;
        }
        if (f == grid) {
            int pos = grid.getSelectedItemPosition();
            int col = grid.getNumColumns();
            return ltr ? pos % col == 0 : pos % col == col - 1 || pos >= gridList.size() - 1;
        }
        int ci = chips.indexOf(f), si = subChips.indexOf(f);
        if (ci >= 0) return ltr ? ci == 0 : ci == chips.size() - 1;
        if (si >= 0) return ltr ? si == 0 : si == subChips.size() - 1;
        return false;
    }

    /**
     * In PLAY mode every key but back and volume is consumed, and the D-pad and OK only bring up
     * the guide. Elsewhere a held OK (first auto-repeat) or a first MENU press toggles a bookmark.
     * Everything else goes to the normal focus handling, apart from blocked row edges and OK on
     * the grid.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        // The release that ends a long press must not also act as a click.
        if (held && e.getAction() == KeyEvent.ACTION_UP) { held = false; return true; }
        if (mode == PLAY && k != KeyEvent.KEYCODE_BACK && k != KeyEvent.KEYCODE_VOLUME_UP
                && k != KeyEvent.KEYCODE_VOLUME_DOWN && k != KeyEvent.KEYCODE_VOLUME_MUTE) {
            if ((k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN)
                    && e.getAction() == KeyEvent.ACTION_DOWN) {
                showGuide();
            }
            else if ((k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER)
                    && e.getAction() == KeyEvent.ACTION_DOWN) {
                showGuide();
            }
            return true;
        }
        // Holding OK shows up as its first auto-repeat; MENU acts on its first press.
        boolean longHold = (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER)
                && e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 1;
        boolean menuPress = k == KeyEvent.KEYCODE_MENU && e.getAction() == KeyEvent.ACTION_DOWN
                && e.getRepeatCount() == 0;
        if (!longHold && !menuPress) {
            // Left/right stays within the focused row.
            if (mode == HOME && (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && atEdge(k == KeyEvent.KEYCODE_DPAD_LEFT)) return true;
            if (mode == HOME) {
                View f = getCurrentFocus();
                // Both the press and the release are consumed, and the channel plays on release,
                // which a held key would not reach because held swallows it.
                if (f == grid && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER)) {
                    int p = grid.getSelectedItemPosition();
                    if (e.getAction() == KeyEvent.ACTION_UP && p >= 0 && p < gridList.size())
                        play(gridList.get(p));
                    return true;
                }
            }
            return super.dispatchKeyEvent(e);
        }
        held = longHold;
        // A long press on a Recent Plays card opens its menu instead of toggling the bookmark.
        View f = getCurrentFocus();
        // Only a Recent Plays card bound to a real URL opens the menu; other long presses toggle
        // the bookmark.
        if (longHold && mode == HOME && f instanceof ChannelCard
                && ((ChannelCard) f).r == recentRow && ((ChannelCard) f).ch[1] != null) {
            recentOptions((ChannelCard) f);
            return true;
        }
        String[] c = selected();
        if (c != null) toggleFav(c);
        return true;
    }

    /**
     * Back unwinds one layer at a time: visible guide, playback, a group inside the list, the list
     * itself, a non-Home chip, and finally the activity.
     */
    @Override public void onBackPressed() {
        if (mode == PLAY && guideBox.getVisibility() == View.VISIBLE) { guideBox.setVisibility(View.GONE); return; }
        if (mode == PLAY) mode(HOME);
        else if (mode == LIST) { if (level != null) open(null); else mode(HOME); }
        else if (filter != HOME && !chips.isEmpty()) chips.get(HOME).requestFocus();
        else finish();
    }

    /**
     * shutdownNow() interrupts running downloads; results posted after this point are dropped by
     * their isFinishing() checks.
     */
    @Override protected void onDestroy() { player.release(); pool.shutdownNow(); super.onDestroy(); }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Painted backdrop when no wallpaper decodes: each phase keeps its gradient and a light
     * source, with stars at night and two ranges of hills.
     */
    private static final class Sky extends android.graphics.drawable.Drawable {
        // {top, bottom, orb, back-hill, front-hill} per phase: dawn, day, dusk, night.
        private static final int[][] C = {
            {0xFFFBE3D6, 0xFFF7EEF3, 0xFFFFC38A, 0x33C98B9B, 0x40B07A90},   // dawn
            {0xFFD6EAFB, 0xFFF5F5F7, 0xFFFFE9A8, 0x3378A9D6, 0x3D5E96C8},   // day
            {0xFFE9D5F2, 0xFFFBE0CC, 0xFFFFA97A, 0x40A77BB8, 0x4D8A62A3},   // dusk
            {0xFF0B1226, 0xFF1B1F3B, 0xFFEDEFFA, 0x66141A33, 0x80080B1C}};  // night
        /**
         * Centre of the light source for each phase, as fractions of width and height.
         */
        private static final float[][] ORB = {{.78f,.30f},{.82f,.16f},{.20f,.34f},{.82f,.16f}};
        private final int phase; private final float dp; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        Sky(int phase, float dp) { this.phase = phase; this.dp = dp; }
        @Override public void draw(Canvas c) {
            int[] t = C[phase];
            float w = getBounds().width(), h = getBounds().height();
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, 0, 0, h, t[0], t[1], Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            float ox = ORB[phase][0] * w, oy = ORB[phase][1] * h;
            // A halo from the orb colour at partial alpha to fully transparent at 0.55 of the
            // height, with a solid disc drawn over it.
            p.setShader(new RadialGradient(ox, oy, .55f * h, t[2] & 0xFFFFFF | 0x77000000, t[2] & 0xFFFFFF, Shader.TileMode.CLAMP));
            c.drawCircle(ox, oy, .55f * h, p);
            p.setShader(null); p.setColor(t[2]);
            c.drawCircle(ox, oy, .055f * h, p);
            if (phase == 3) {   // stars, seeded so the sky is the same every time
                // A fixed seed gives the same 90 stars on every draw, all in the top 60% of the
                // height, with alpha between 60 and 219.
                Random r = new Random(7);
                for (int i = 0; i < 90; i++) {
                    p.setColor(((r.nextInt(160) + 60) << 24) | 0xFFFFFF);
                    c.drawCircle(r.nextFloat() * w, r.nextFloat() * h * .60f, (r.nextFloat() * 1.2f + 0.5f) * dp, p);
                }
            }
            hill(c, w, h, .74f, .07f, 1.3f, t[3]);   // back range
            hill(c, w, h, .86f, .06f, 2.1f, t[4]);   // front range
        }
        /**
         * The ridge is 25 points on a sine running 1.4 periods across the width (6.28 approximates
         * 2π), around base × height with amplitude amp × height. It is then closed along the
         * bottom edge and filled.
         */
        private void hill(Canvas c, float w, float h, float base, float amp, float ph, int col) {
            path.reset(); path.moveTo(0, h);
            for (int i = 0; i <= 24; i++) {
                float x = w * i / 24f;
                path.lineTo(x, h * base + (float) Math.sin(i / 24f * 6.28f * 1.4f + ph) * h * amp);
            }
            path.lineTo(w, h); path.close();
            p.setColor(col); c.drawPath(path, p);
        }
        @Override public void setAlpha(int a) {} @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        /**
         * Reported opaque because the sky gradient colours are fully opaque and cover the whole
         * bounds.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    /** Programme strip over the playing channel: logo, half-hour timeline and a now marker. */
    private final class GuideView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(IptvActivity.this);
        /**
         * Tick labels always use this 12-hour pattern; the live programme's times use the system
         * time format in tf.
         */
        private final java.text.DateFormat rf = new java.text.SimpleDateFormat("hh:mm a", Locale.getDefault());
        private String[] ch;
        private List<Object[]> items;
        GuideView(Context c) { super(c); }
        void set(String[] ch, List<Object[]> items) { this.ch = ch; this.items = items; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            if (ch == null) return;
            float dp = getResources().getDisplayMetrics().density, w = getWidth(), h = getHeight();
            long now = System.currentTimeMillis();
            // The timeline starts at the current local half hour.
            long localNow = (now + java.util.TimeZone.getDefault().getOffset(now));
            // Adding the zone offset before flooring keeps zones with half-hour offsets on local
            // half hours. At +05:30 and 20:17 local, localNow floors to 20:00 local, and subtracting
            // the offset gives 20:00 local as UTC milliseconds.
            long t0 = localNow - localNow % 1_800_000L - java.util.TimeZone.getDefault().getOffset(now);
            float pxPerMin = 5 * dp, x0 = 150 * dp;               // x0: width of the logo column
            p.setShader(new LinearGradient(0, 0, 0, h, 0x00000000, 0xF2000000, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);                            // fade to black over the picture
            p.setShader(null);
            p.setColor(0xFFFFFFFF); p.setTextSize(18 * dp); p.setTypeface(Ui.displaySemibold);
            c.drawText(ch[0], 24 * dp, 30 * dp, p);
            p.setTypeface(null); p.setColor(0xCCFFFFFF); p.setTextSize(14 * dp);
            // Ticks continue until one would fall past the right edge.
            for (int i = 0;; i++) {                               // a tick and time every half hour
                float xx = x0 + i * 30 * pxPerMin;
                if (xx > w) break;
                c.drawRect(xx - dp, 42 * dp, xx, 76 * dp - 6 * dp, p);
                c.drawText(rf.format(new java.util.Date(t0 + i*1800_000L)), xx + 8 * dp, 58 * dp, p);
            }
            if (items != null) for (Object[] it : items) {
                long a = (Long) it[0], b = (Long) it[1];
                // Blocks that started before t0 are clamped to begin at x0, and each block ends
                // 4dp early to leave a gap. Blocks with no visible width, or starting beyond the
                // screen, are skipped.
                float x = Math.max(x0, x0 + (a - t0) / 60_000f * pxPerMin), x2 = x0 + (b - t0) / 60_000f * pxPerMin - 4 * dp;
                if (x2 <= x || x >= w) continue;
                boolean live = a <= now && now < b;
                r.set(x, 76 * dp, Math.min(x2, w), 140 * dp);
                p.setColor(live ? 0xFF2F6FED : 0xFF2A2A30);
                c.drawRoundRect(r, 10 * dp, 10 * dp, p);
                c.save(); c.clipRect(r);
                p.setColor(0xFFFFFFFF); p.setTextSize(17 * dp);
                p.setTypeface(live ? Ui.displaySemibold : null);
                // The live block puts its title higher to leave room for the time range below it.
                c.drawText((String) it[2], x + 14 * dp, 76 * dp + (live ? 28 : 38) * dp, p);
                if (live) {
                    p.setTypeface(null); p.setColor(0xCCFFFFFF); p.setTextSize(14 * dp);
                    c.drawText(tf.format(new java.util.Date(a)) + " - " + tf.format(new java.util.Date(b)),
                            x + 14 * dp, 76 * dp + 49 * dp, p);
                }
                c.restore();
            }
            // An empty list means the guide was read and nothing matched; null (not yet loaded)
            // draws no message.
            if (items != null && items.isEmpty()) {
                p.setColor(0xCCFFFFFF); p.setTypeface(null); p.setTextSize(17 * dp);
                c.drawText(Ui.tr("No program guide for this channel."), x0 + 14 * dp, 76 * dp + 46 * dp, p);
            }
            r.set(24 * dp, 76 * dp, x0 - 8 * dp, 140 * dp);    // logo tile
            p.setColor(0xFFFFFFFF);
            c.drawRoundRect(r, 10 * dp, 10 * dp, p);
            String logo = logos.get(ch[1]);
            Bitmap lb = logo != null ? bitmaps.get(logo) : null;
            if (lb != null) {
                // Scaled to fit the tile, up as well as down.
                float s = Math.min((r.width() - 12 * dp) / lb.getWidth(),
                        (r.height() - 12 * dp) / lb.getHeight());
                float bw = lb.getWidth() * s, bh = lb.getHeight() * s;
                c.drawBitmap(lb, null, new RectF(
                        r.centerX()-bw/2, r.centerY()-bh/2, r.centerX()+bw/2, r.centerY()+bh/2), p);
            } else {
                p.setColor(0xFF000000); p.setTextSize(13 * dp); p.setTextAlign(Paint.Align.CENTER);
                c.save(); c.clipRect(r);
                c.drawText(ch[0], r.centerX(), r.centerY() + 5 * dp, p);
                c.restore(); p.setTextAlign(Paint.Align.LEFT);
            }
            // The marker sits (now - t0) minutes right of x0, so it always falls within the first
            // half hour.
            float x = x0 + (now - t0) / 60_000f * pxPerMin;    // the now marker
            p.setColor(0xFFFFFFFF);
            c.drawRect(x - dp, 52 * dp, x + dp, 140 * dp + 6 * dp, p);
            Path tri = new Path();
            tri.moveTo(x - 6 * dp, 42 * dp); tri.lineTo(x + 6 * dp, 42 * dp); tri.lineTo(x, 53 * dp); tri.close();
            c.drawPath(tri, p);
        }
    }

    /** Header button glyph, drawn on canvas: 0 all channels, 2 search, otherwise wallpaper. */
    private static final class HeaderIcon extends View {
        final int kind; int color; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF(); private final Path path = new Path();
        HeaderIcon(Context c, int kind) { super(c); this.kind = kind; }
        @Override protected void onDraw(Canvas c) {
            paint.setColor(color);
            float u = getWidth() / 48f;   // every coordinate below is in /48ths of the tile
            paint.setStyle(Paint.Style.FILL);
            if (kind == 0) {              // overview: four rounded cells
                for (int i = 0; i < 4; i++) {
                    float x = (i % 2 == 0 ? 14 : 26) * u, y = (i / 2 == 0 ? 14 : 26) * u;
                    r.set(x, y, x + 8 * u, y + 8 * u);
                    // The top-left cell is fully opaque and the other three slightly faded.
                    paint.setAlpha(i == 0 ? 255 : 190);
                    c.drawRoundRect(r, 2.6f * u, 2.6f * u, paint);
                }
            } else if (kind == 2) {       // search: a lens
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.8f * u);
                paint.setStrokeCap(Paint.Cap.ROUND);
                c.drawCircle(22 * u, 22 * u, 8 * u, paint);
                c.drawLine(28 * u, 28 * u, 35 * u, 35 * u, paint);
            } else {                      // wallpaper: a framed picture
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.4f * u);
                paint.setStrokeJoin(Paint.Join.ROUND);
                r.set(12 * u, 14 * u, 36 * u, 34 * u);
                c.drawRoundRect(r, 5 * u, 5 * u, paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(30 * u, 21 * u, 2.6f * u, paint);
                path.reset();
                path.moveTo(13.5f * u, 32 * u); path.lineTo(21 * u, 24 * u);
                path.lineTo(27 * u, 30 * u); path.lineTo(30 * u, 27.5f * u); path.lineTo(34.5f * u, 32 * u);
                path.close();
                c.drawPath(path, paint);
            }
        }
    }

    /** Mixes two RGB colours channel by channel; the result carries no alpha. */
    private static int blend(int a, int b, float t) {
        float u = 1 - t;
        return (int) ((a & 0xFF) * u + (b & 0xFF) * t)
                | ((int) ((a >> 16 & 0xFF) * u + (b >> 16 & 0xFF) * t) << 16)
                | ((int) ((a >> 8 & 0xFF) * u + (b >> 8 & 0xFF) * t) << 8);
    }

    /**
     * A channel as a card: a colour block derived from its name, the name itself, and the
     * logo over it once loaded.
     */
    private final class ChannelCard extends LinearLayout {
        String[] ch;
        int r, c;
        /**
         * Compact bookmark tiles: transparent until focused, never scaled, and without the star.
         */
        boolean tile;
        /**
         * The large "Continue watching" card: never scaled, outlined with the accent ring when
         * focused, and given extra logo padding.
         */
        boolean hero;
        private final FrameLayout box = new FrameLayout(getContext());
        private final TextView initials = new TextView(getContext());
        private final ImageView logo = new ImageView(getContext());
        private final TextView badge = new TextView(getContext()), caption = new TextView(getContext()), star = new TextView(getContext());

        ChannelCard() {
            super(IptvActivity.this);
            setFocusable(true);
            setPadding(0, 0, 0, 0);
            // Clips the colour block and lets the shadow follow the rounded edge.
            box.setOutlineProvider(new android.view.ViewOutlineProvider() {
                public void getOutline(android.view.View v, android.graphics.Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(18));
                }
            });
            box.setClipToOutline(true);
            initials.setTextColor(0xFFFFFFFF);
            initials.setShadowLayer(dp(2), 0, dp(1), 0x66000000);
            initials.setTextSize(15);
            initials.setTypeface(Ui.semibold);
            initials.setGravity(Gravity.CENTER);
            initials.setMaxLines(4);
            initials.setPadding(dp(8), dp(4), dp(8), dp(4));
            box.addView(initials, new FrameLayout.LayoutParams(-1, -1));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(dp(22), dp(12), dp(22), dp(24));
            box.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            // The bookmark mark, in the corner of the card.
            star.setText("★");
            star.setTextColor(0xFFFF9F0A);
            star.setTextSize(14);
            star.setPadding(dp(6), dp(2), dp(8), 0);
            box.addView(star, new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.TOP));
            // Name along the bottom, shown once a logo replaces the initials.
            caption.setTextColor(0xFFFFFFFF);
            caption.setTextSize(9);
            caption.setTypeface(Ui.medium);
            caption.setSingleLine();
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setPadding(dp(8), dp(10), dp(8), dp(5));
            caption.setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xB0000000}));
            caption.setVisibility(View.GONE);
            box.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            box.setTag(caption);   // logoShown() finds the caption through this
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(9);
            badge.setTypeface(Ui.semibold);
            badge.setPadding(dp(6), dp(1), dp(6), dp(1));
            android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
            pill.setColor(0x99000000);
            pill.setCornerRadius(dp(6));
            badge.setBackground(pill);
            badge.setVisibility(View.GONE);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.LEFT | Gravity.TOP);
            blp.setMargins(dp(8), dp(8), 0, 0);
            box.addView(badge, blp);
            addView(box, new LayoutParams(-1, -1));
            style();
        }

        /**
         * Also used when the grid recycles a card. Clearing the logo's tag cancels the previous
         * channel's pending load, and loadLogo() then tags the view with the new URL.
         */
        void bind(String[] ch, int r, int c) {
            this.ch = ch;
            this.r = r;
            this.c = c;
            // A card without a URL is an action, not a channel, and wears no star.
            star.setVisibility(ch[1] != null && !tile && favIndex(ch[1]) >= 0
                    && !(mode == HOME && filter == HOME) ? View.VISIBLE : View.GONE);
            // "Name (720p)": the quality goes on its own, smaller line.
            String full = ch[0].trim(), base = full, quality = "";
            java.util.regex.Matcher m = QUALITY.matcher(full);
            // "Zee TV (720p)" gives base "Zee TV" and quality "720p", which becomes a smaller
            // second line. A name without trailing brackets is shown whole.
            if (m.matches()) { base = m.group(1); quality = m.group(2); }
            android.text.SpannableStringBuilder disp = new android.text.SpannableStringBuilder(base);
            if (!quality.isEmpty()) {
                disp.append('\n').append(quality);
                // The span starts at base.length() + 1 to skip the newline and covers only the
                // quality text.
                disp.setSpan(new android.text.style.RelativeSizeSpan(.72f), base.length() + 1, disp.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                disp.setSpan(new android.text.style.ForegroundColorSpan(0xCCFFFFFF), base.length() + 1, disp.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            initials.setText(disp);
            String k = ch[1] == null ? null : kind(ch);
            badge.setText(k);
            badge.setVisibility(k != null ? View.VISIBLE : View.GONE);
            caption.setText(base);
            caption.setVisibility(View.GONE);
            // The colour block is derived from the name, so a channel keeps its colour.
            int hue = Color.HSVToColor(new float[]{(full.hashCode() & 0x7FFFFFFF) % 360, .5f, .78f});
            int alt = Color.HSVToColor(new float[]{((full.hashCode() & 0x7FFFFFFF) % 360 + 28) % 360, .62f, .52f});
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{hue, alt});
            bg.setCornerRadius(dp(18));
            box.setBackground(bg);
            if (hero) logo.setPadding(dp(40), dp(26), dp(40), dp(44));   // room for the logo AND its name along the bottom
            logo.setImageDrawable(null);
            logo.setTag(null);   // drop a recycled view's pending load
            String url = ch[1] != null ? logos.get(ch[1]) : null;
            if (url != null) loadLogo(url, logo, initials);
            else initials.setVisibility(View.VISIBLE);
            style();
        }

        /**
         * A card counts as focused when it is focused itself, or when it is selected inside a
         * parent that has focus. Unfocused ordinary cards show glass; unfocused tiles are
         * transparent.
         */
        void style() {
            // Grid cells are selected, never focused, so a selected cell in a focused grid counts too.
            boolean f = isFocused() || isSelected() && getParent() instanceof View && ((View) getParent()).hasFocus();
            if (!f && !tile) setBackground(glass(this, 18));
            else {
                int base = tile ? (f ? (night ? 0xFFFFFFFF : 0xFF3C3C43) : 0x00000000)
                        : (night ? 0xFF48484E : 0xFF3C3C43);
                android.graphics.drawable.GradientDrawable g = shape(base, 18);
                if (f && !tile) g.setStroke(dp(1), night ? 0x33FFFFFF : 0x1F000000);
                setBackground(g);
            }
            // Focused cards rise to 10dp (tiles to 4dp); resting cards sit at 2dp and tiles at 0.
            setElevation(f ? dp(tile ? 4 : 10) : tile ? 0 : dp(2));
            // Only ordinary focused cards grow, by 8%.
            float s = hero || tile || !f ? 1f : 1.08f;
            setForeground(hero && f ? ring(18, 0) : null);
            animate().scaleX(s).scaleY(s).setDuration(120).start();
            // Asks the scroll containers to reveal the card plus a small margin, so a grown card
            // is not cut off at the edge.
            if ((f && s > 1f) || (f && tile)) requestRectangleOnScreen(
                    // Keep the grown card and its margin in view.
                    new android.graphics.Rect(-dp(6), -dp(4), getWidth() + dp(6), getHeight() + dp(4)), false
            );
        }

        /**
         * Restyles on every focus change, since the card's look depends on focus.
         */
        @Override protected void onFocusChanged(boolean gained, int direction, Rect previous) {
            super.onFocusChanged(gained, direction, previous);
            style();
        }

        /**
         * Grid selection reaches the cards through setSelected(), so restyling here keeps the
         * grid's highlight current.
         */
        @Override public void setSelected(boolean s) {
            super.setSelected(s);
            style();
        }
    }

    // ---- reusable bits ----

    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * These share one numbering with HOME = 0 for the mode field.
     */
    private static final int LIST = 1, PLAY = 2;
    /**
     * Marker values for level, compared with equals() in open() and toggleFav() to tell bookmarks
     * and search results from group names.
     */
    private static final String FAVS_KEY = "★", SEARCH_KEY = "🔍";
}
