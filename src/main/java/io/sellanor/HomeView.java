/*
 * Runs a full-screen TV home screen as one ViewGroup that owns all state and eight child Layer
 * views, which paint the sky, top area, round buttons, shelf platter, shelf tiles, drawer, app
 * sheet and toast. Each Layer.onDraw calls back into HomeView by its kind, so every layer reads
 * the same fields and paints. A Choreographer loop in doFrame steps the focus and motion springs
 * and the fades. It then invalidates only the layers whose dirty flag is set or whose springs
 * moved, and drops to one frame a second when nothing animates. D-pad keys go through onKey to
 * move, moveLight or the reorder handlers, which change the zone and index fields and then call
 * retarget to aim the springs. Data callbacks and a 15 s tick mark layers dirty, and list reloads
 * run on the LOADER thread and are posted back to the main handler; resume and pause must come in
 * pairs because they register and remove every listener.
 */
package io.sellanor;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.tv.TvInputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-screen home surface: live sky, status controls, shelf and apps. */
final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

    // Keeps a drawing in a bitmap and repaints it only when its key or size changes.
    private static final class Snapshot {
        /**
         * The cached rendering; it is replaced whenever the pixel size of the rectangle changes,
         * which also clears the stored key.
         */
        private Bitmap bitmap;
        private String key = "";

        /**
         * Rounds the rectangle to whole pixels, with at least 1x1. For example, rect (10.4, 20.6,
         * 110.5, 70.2) gives left 10, top 21, width 111 - 10 = 101 and height 70 - 21 = 49. The
         * consumer runs only when the key differs from the one last painted, so callers must put
         * everything that changes the picture into the key; otherwise the old bitmap is blitted
         * again.
         */
        void draw(Canvas canvas, RectF rect, String key, Consumer<Canvas> consumer) {
            int left = Math.round(rect.left);
            int top = Math.round(rect.top);
            int width = Math.max(1, Math.round(rect.right) - left);
            int height = Math.max(1, Math.round(rect.bottom) - top);
            Bitmap bitmap = this.bitmap;
            if (bitmap == null || bitmap.getWidth() != width || this.bitmap.getHeight() != height) {
                this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                this.key = "";
            }
            if (!key.equals(this.key)) {
                // Clears to transparent first, because the consumer paints over whatever the
                // bitmap already holds.
                this.bitmap.eraseColor(0);
                Canvas target = new Canvas(this.bitmap);
                // Shifts the offscreen canvas so the consumer can draw with the same view
                // coordinates it would use on the real canvas.
                target.translate(-left, -top);
                consumer.accept(target);
                this.key = key;
            }
            canvas.drawBitmap(this.bitmap, left, top, null);
        }
    }

    /**
     * Text state of the top area: either the clock mode or one pick with title, meta, page dots
     * and a launch button flag.
     */
    private static final class Hero {
        boolean button;
        boolean clock;
        int dot;
        int dots;
        StaticLayout titleLayout;
        String label = "";
        String title = "";
        String meta = "";

        /**
         * Compares only the clock flag and the three strings; a null argument counts as different,
         * so the first hero built always counts as changed.
         */
        boolean sameText(Hero hero) {
            return hero != null && clock == hero.clock && label.equals(hero.label) && title.equals(hero.title)
                    && meta.equals(hero.meta);
        }
    }

    /**
     * Sizes and positions are in a 1920-wide design space and are multiplied by k (view width /
     * 1920) where they are used.
     */
    private static final float BUTTON = 56f;
    private static final float CAPSULE_H = 68f;
    private static final float CAPSULE_TOP = 46f;
    private static final float CARDS_H = 300f;
    private static final float CARDS_TOP = 708f;
    private static final int COLUMNS = 5;
    /**
     * Right edge of the content area in design units: 1920 - 80 = 1840.
     */
    private static final float CONTENT_R = 1920f - HomeView.MARGIN;
    private static final float DEEP_BLUR = 30f;
    private static final int DOWN_COLOR = -47814;
    /**
     * Layer kinds (SKY 0 to TOAST 7) pick which drawing a Layer runs in Layer.onDraw; WIDGETS is
     * not a layer kind but a focus zone.
     */
    private static final int DRAWER = 5;
    /**
     * Duration of the backdrop and hero cross-fades, used by fadeEase(long, long).
     */
    private static final long FADE_MS = 800L;
    private static final float FOCUS_GROW = 0.2f;
    private static final int GRID = 9;
    private static final float GRID_GAP = 40f;
    private static final float GRID_H = 169f;
    private static final float GRID_RADIUS = 22f;
    private static final float GRID_ROW = 239f;
    private static final float GRID_TOP = 196f;
    private static final float GRID_W = 300f;
    private static final int HERO = 1;
    private static final float HERO_TITLE_W = 900f;
    /**
     * How long OK must stay down before holdStart lifts the focused shelf tile into reorder mode.
     */
    private static final long HOLD_MS = 500L;
    private static final int INK = -14935010;
    private static final float LIFT_GROW = 0.08f;
    private static final float L_BUTTON = 68f;
    private static final float L_BUTTON_CY = 103f;
    private static final float L_BUTTON_GAP = 20f;
    private static final float L_CARDS_TOP = 262f;
    private static final float L_CARD_GAP = 40f;
    private static final float L_CARD_H = 442f;
    private static final float L_CLOCK_BASE = 540f;
    private static final float L_DATE_BASE = 330f;
    private static final int L_DIM = -9539981;
    private static final int L_FAINT = -7434605;
    private static final int L_INK = -14869217;
    private static final float L_PLATTER_TOP = 814f;
    private static final float L_QUOTES_BASE = 694f;
    private static final float L_TABBAR_H = 68f;
    private static final float L_TABBAR_TOP = 158f;
    private static final float L_TALL_W = 320f;
    private static final float L_TILE_H = 126f;
    private static final float L_TITLE_BASE = 130f;
    private static final float L_WEATHER_BASE = 626f;
    private static final float MARGIN = 80f;
    private static final long NIGHT_MS = 2000L;
    private static final int PLATTER = 3;
    private static final float ROW_H = 126f;
    private static final float ROW_TITLE = 518f;
    private static final float ROW_TOP = 540f;
    private static final float SHADOW_BLUR = 26f;
    private static final int SHEET = 6;
    private static final float SHELF_PAD = 40f;
    private static final float SHIFT = 560f;
    private static final int SKY = 0;
    private static final int SMOKE = -15658733;
    private static final int STATUS = 2;
    private static final int TILES = 4;
    private static final float TILE_GAP = 48f;
    private static final float TILE_MAX_W = 270f;
    private static final float TILE_RADIUS = 22f;
    private static final int TOAST = 7;
    /**
     * Lifetime of each toast; drawToast fades in over the first 0.3 s and out over the last 0.4 s
     * of these 6 s.
     */
    private static final long TOAST_MS = 6000L;
    private static final int UP_COLOR = -13577896;
    private static final int VISIBLE_ROWS = 3;
    private static final int WHITE = -657929;
    private static final int WIDGETS = 8;
    private static final float WIGGLE_DEG = 1.5f;
    private static final long WIGGLE_MS = 300L;
    /**
     * Focus zones. The shelf, drawer, top row, card and WIDGETS numbers are also the accessibility
     * group numbers (2, 3, 4, 5, 8), which lets a11yFocus set zone straight from the group.
     */
    private static final int Z_CARDS = 5;
    private static final int Z_DRAWER = 3;
    private static final int Z_HERO = 1;
    private static final int Z_SHELF = 2;
    private static final int Z_STATUS = 0;
    private static final int Z_TOP = 4;
    /**
     * One static worker thread shared by every HomeView. List reloads, notice checks and shelf
     * saves therefore run one at a time in submission order, and their results are posted back
     * through handler.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    /**
     * Tab labels for the top row; tabs() picks a translated set from the Ui language flags and
     * falls back to this one.
     */
    private static final String[] TABS = {"Explorar", "Filmes", "S\u00e9ries"};
    private static final String[] TABS_RU = {"\u041e\u0431\u0437\u043e\u0440", "\u0424\u0438\u043b\u044c\u043c\u044b",
            "\u0421\u0435\u0440\u0438\u0430\u043b\u044b"};
    private static final String[] TABS_EN = {"Explore", "Movies", "Shows"};
    private static final String[] TABS_ES = {"Explorar", "Pel\u00edculas", "Series"};
    private static final String[] TABS_DE = {"Entdecken", "Filme", "Serien"};
    // Content kind asked of the recommendations for each tab; the first tab mixes all kinds.
    private static final String[] TAB_KIND = {null, "movie", "tv"};
    /**
     * Style per shelf item key: gradient top colour, gradient bottom colour and a logo ink mode.
     * Mode 1 tints the logo white, mode 2 uses the dark logo when the item has one, and mode 0
     * draws the logo as it is.
     */
    private static final Map<String, int[]> TILE_STYLE = new HashMap<>();
    /**
     * Set only by a first Back press seen here, so a Back release whose press went elsewhere does
     * not trigger back().
     */
    private boolean backDown;
    /**
     * Uptime at which the backdrop cross-fade from bgFrom to bgTo began, or 0 when no fade is
     * running.
     */
    private long bgFadeAt;
    private Backdrop bgFrom;
    private Backdrop bgTo;
    private Paint bigTemp;
    private Paint buttonPaint;
    private float capsuleInfoW;
    private Paint capsuleText;
    private Paint cardDim;
    private Paint cardDimRight;
    /**
     * Index into cards of the focused card; cardStart is the index of the first of the three
     * visible card slots.
     */
    private int cardIndex;
    private LinearGradient cardSheen;
    private float cardSheenH;
    private int cardStart;
    private Paint cardText;
    private Paint cardTitle;
    private Paint changePaint;
    private Paint clockPaint;
    /**
     * Dirty flags. Many methods set them; doFrame reads them once per frame, invalidates the
     * matching layer and clears them all.
     */
    private boolean drawerDirty;
    private int drawerIndex;
    private int drawerInputs;
    private Paint drawerLabel;
    private boolean drawerOpen;
    private boolean drawerWasMoving;
    private float greetingWidth;
    private boolean gridDirty;
    private int gridIndex;
    private TextPaint gridLabel;
    private String[] gridLabels;
    private int h;
    private Hero hero;
    private boolean heroDirty;
    /**
     * Start of the hero text cross-fade; heroFrom keeps the outgoing hero alive until the fade
     * ends.
     */
    private long heroFadeAt;
    private Hero heroFrom;
    private String highLow;
    /**
     * True between an OK press on a reorderable tile and either the hold firing or any other key
     * arriving.
     */
    private boolean holdArmed;
    private Paint hourPaint;
    private Paint hourTemp;
    /**
     * True when doFrame last scheduled the slow one-second frame; wake() uses it to switch back to
     * every-frame callbacks.
     */
    private boolean idle;
    private Paint lCardMeta;
    private Paint lCardTitle;
    private Paint lClock;
    private Paint lClockQuote;
    private Paint lDate;
    private Paint lQuote;
    private Paint lTab;
    private Paint lTabOn;
    private Paint lTip;
    private Paint lTitle;
    private Paint lWeather;
    private Paint labelPaint;
    /**
     * Frames keep running at full rate for one second after the last key press.
     */
    private long lastInteractionAt;
    private long lastNanos;
    private long lastStep;
    private Shader lightGradient;
    private Paint metaPaint;
    /**
     * Day-to-night amount from 0 (day) to 1 (night). nightAt is the uptime of a running
     * transition, or 0 if none; nightFrom is the amount it started from.
     */
    private float night;
    private long nightAt;
    private float nightFrom;
    private Shader nightGradient;
    /**
     * True while the scene holds bgTo's light and night glass as a pair, so that night fades only
     * have to call setGlassMix. Any call that installs other glass images clears it.
     */
    private boolean nightPair;
    private boolean nightTarget;
    private String nowTemp;
    /**
     * okDown tracks an OK press seen here. okHeld marks that the press already started reorder, so
     * its release must not also activate.
     */
    private boolean okDown;
    private boolean okHeld;
    private int pickIndex;
    private Paint pricePaint;
    private Paint quotePaint;
    private Quotes quotes;
    private boolean reorderAnim;
    private long reorderAt;
    private List<HomeApps.Item> reorderOrigin;
    private boolean reordering;
    private long resumedAt;
    private Paint rowTitle;
    /**
     * True between resume() and pause(); doFrame, tick and the link callback all stop when it is
     * false.
     */
    private boolean running;
    private boolean sheetOpen;
    private Paint sheetTitle;
    private int shelfIndex;
    private Paint staleQuote;
    private String staleText;
    private boolean statusDirty;
    private int statusIndex;
    private String sunriseText;
    private String sunsetText;
    private int tab;
    private String textLanguage;
    private HomeData.Weather textWeather;
    private LinearGradient tileGlow;
    private float tileShaderH;
    private boolean tilesDirty;
    private Paint tipPaint;
    private TextPaint titlePaint;
    private StaticLayout toast;
    private long toastAt;
    private TextPaint toastPaint;
    private int topIndex;
    private int veilColor;
    private ColorFilter veilFilter;
    private int w;
    /**
     * Bumped by pause() and by every activate(). A pending link resolve captures the value and
     * ignores its result once it has changed.
     */
    private int watchRequest;
    private int weatherHourStart;
    private String weatherTitle;
    private int widgetIndex;
    /**
     * Current rotation in degrees of the lifted tile, set by stepReorder.
     */
    private float wiggle;
    private final Scene scene = new Scene();
    /**
     * A change in watch-link data only marks the top area for repaint.
     */
    private final Runnable watchDataChanged = () -> {
        wake();
        heroDirty = true;
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Accessibility node provider that reaches the view's virtual items through these callbacks.
     */
    private final Spoken spoken = new Spoken(this, new Spoken.Source() {
        @Override
        public void items(List<Integer> out) {
            HomeView.this.a11yItems(out);
        }

        @Override
        public String text(int id) {
            return HomeView.this.a11yText(id);
        }

        @Override
        public boolean bounds(int id, Rect out) {
            return HomeView.this.a11yBounds(id, out);
        }

        @Override
        public int focused() {
            return HomeView.this.a11yFocused();
        }

        @Override
        public void focus(int id) {
            HomeView.this.a11yFocus(id);
        }

        @Override
        public void click(int id) {
            // Acts on whatever is focused at that moment; the id is not used.
            HomeView.this.activate();
        }

        @Override
        public boolean clickable(int id) {
            // Widget items are read out but cannot be clicked.
            return (id - 1) / 1000 != WIDGETS;
        }
    });
    private final RectF a11yRect = new RectF();
    private int zone = Z_SHELF;
    /**
     * Scratch pixel buffers reused for day/night and fade mixes, so no frame allocates. The mix
     * loops index the backdrop arrays by these lengths, so backdrop glass and frost arrays are
     * expected to be at least this long.
     */
    private final int[] glassNight = new int[129600];
    private final int[] frostNight = new int[20736];
    private final int[] neutralGlassPx = new int[129600];
    private final int[] neutralFrostPx = new int[20736];
    private List<Recs.Pick> cards = new ArrayList<>();
    /**
     * Six top-row slots: 0..2 are the tabs and 3..5 are the round buttons, in both topFocus and
     * topRects.
     */
    private final Spring[] topFocus = new Spring[6];
    private final RectF[] topRects = new RectF[6];
    /**
     * One focus spring and one rectangle per visible card slot, not per card; slot i shows
     * cards[cardStart + i].
     */
    private final Spring[] cardFocus = new Spring[3];
    private final RectF[] cardRects = new RectF[3];
    /**
     * Per-slot fitted text, together with the source strings and width it was fitted from, so
     * fitCardText can skip ellipsizing when nothing changed.
     */
    private final String[] cardTitleText = new String[3];
    private final String[] cardMetaText = new String[3];
    private final String[] cardTitleSource = new String[3];
    private final String[] cardMetaSource = new String[3];
    private final float[] cardTextWidth = new float[3];
    private final List<HomeApps.Item> lightButtons = new ArrayList<>();
    private String greeting = "";
    private String greetingLanguage = "";
    private int greetingVersion = -1;
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    /**
     * Downscaled logo bitmaps keyed by item key, source bitmap identity and tile width;
     * layoutShelf clears them whenever tile sizes may change.
     */
    private final Map<String, Bitmap> crispLogos = new HashMap<>();
    private final PorterDuffColorFilter whiteLogo = new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN);
    private final RectF platterRect = new RectF();
    /**
     * Shelf index of the tile drawn lifted and wiggling, or -1 when none is.
     */
    private int liftIndex = -1;
    /**
     * Horizontal pixel offsets of shelf tiles. Their target stays 0; a reorder swap sets a value
     * so the tile slides back into its slot.
     */
    private Spring[] tileSlide = new Spring[0];
    private final Spring moveLift = new Spring(0.3f, 0.72f, 0f);
    /**
     * Runs HOLD_MS after OK goes down and starts reorder only if OK is still down and the hold was
     * not disarmed by another key.
     */
    private final Runnable holdStart = () -> {
        if (okDown && holdArmed) {
            startReorder();
        }
    };
    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private Spring[] statusFocus = new Spring[0];
    private RectF[] statusRects = new RectF[0];
    private final RectF capsuleRect = new RectF();
    private List<Recs.Pick> picks = new ArrayList<>();
    private int heroSlide = HERO;
    private final Spring heroFocus = new Spring(0.28f, 0.85f, 0f);
    private final RectF heroButton = new RectF();
    /**
     * Scratch buffer for the per-pixel frost blend during a backdrop fade.
     */
    private final int[] frostMix = new int[20736];
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private Spring[] drawerFocus = new Spring[0];
    private RectF[] drawerRects = new RectF[0];
    private final RectF weatherCard = new RectF();
    private final RectF quotesCard = new RectF();
    /**
     * Drawer pull from 0 (closed) to 1 (open). updateMotion clamps it for alpha but uses the raw
     * value for the slide, so any overshoot moves the layers.
     */
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);
    private List<HomeApps.Item> others = new ArrayList<>();
    private Spring[] gridFocus = new Spring[0];
    private final Spring sheet = new Spring(0.38f, 0.9f, 0f);
    /**
     * Sheet scroll position in grid rows, not pixels.
     */
    private final Spring scroll = new Spring(0.34f, 1.0f, 0f);
    private final RectF focusedCell = new RectF();
    // Toasts waiting their turn; one is shown at a time.
    private final ArrayDeque<String> toasts = new ArrayDeque<>();
    /**
     * Starts true so the first frame positions and fades the layers.
     */
    private boolean motionDirty = true;
    private float k = 1f;
    private String clockText = "";
    private String dateText = "";
    private String weatherLine = "";
    /**
     * The -1 and empty starting values force the first drawClock to build the weather line.
     */
    private long weatherLineAt = -1L;
    private int weatherLinePrefs = -1;
    private String weatherLineLanguage = "";
    private long clockMinute = -1L;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowSoft = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    /**
     * LruCache.create builds a shader on a miss, so get() with a bitmap always returns one; at
     * most 32 bitmaps keep shaders.
     */
    private final LruCache<Bitmap, BitmapShader> imageShaders = new LruCache<Bitmap, BitmapShader>(32) {
        @Override
        protected BitmapShader create(Bitmap bitmap) {
            return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    };
    private final Matrix imageMatrix = new Matrix();
    private final Paint imageFill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tileFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF tmp = new RectF();
    private final RectF cell = new RectF();
    private final RectF screen = new RectF();
    private final TextPaint fitPaint = new TextPaint();
    private final RectF gridCell = new RectF();
    private LinearGradient[] tileShaders = new LinearGradient[0];
    private LinearGradient[] lightSheens = new LinearGradient[0];
    private LinearGradient[] lightRims = new LinearGradient[0];
    private float[] lightShaderW = new float[0];
    private float veilAmount = -1f;
    /**
     * Cache keys for refreshDrawerText; the -1 start values force the first call to build every
     * string.
     */
    private long textWeatherHour = -1L;
    private long textFiatAt = -1L;
    private long textPricesAt = -1L;
    private long textMinute = -1L;
    private int textPrefs = -1;
    private final String[] hourText = new String[6];
    private final String[] hourTempText = new String[6];
    private final String[] priceText = new String[HomeData.COINS.length];
    private final String[] changeText = new String[HomeData.COINS.length];
    /**
     * A single Runnable instance, so handler.removeCallbacks(reloadSoon) can cancel an earlier
     * pending reload.
     */
    private final Runnable reloadSoon = this::reload;
    // Any change to the TV inputs reloads the page, batched by reloadSoon().
    private final TvInputManager.TvInputCallback inputCallback = new TvInputManager.TvInputCallback() {
        @Override
        public void onInputStateChanged(String inputId, int state) {
            HomeView.this.reloadSoon();
        }

        @Override
        public void onInputAdded(String inputId) {
            HomeView.this.reloadSoon();
        }

        @Override
        public void onInputRemoved(String inputId) {
            HomeView.this.reloadSoon();
        }
    };
    // Periodic refresh while the view is running.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself, so this check is what ends the chain after pause() if a run
            // was already queued.
            if (!HomeView.this.running) {
                return;
            }
            HomeView.this.wake();
            HomeView.this.data.refreshIfStale();
            HomeView.this.recs.refreshIfStale();
            HomeView.this.checkNotices();
            HomeView.this.updatePalette();
            HomeView.this.checkNight(true);
            HomeView.this.updatePicks();
            // Reposts at the end, so ticks are spaced 15 s after each run finishes.
            HomeView.this.handler.postDelayed(this, 15000L);
        }
    };
    private final Snapshot weatherSnapshot = new Snapshot();
    private final Snapshot quotesSnapshot = new Snapshot();
    private final Activity activity;
    private final HomeData data;
    private final Recs recs;
    private final WatchLinks watchLinks;
    private final Click click;
    private final SharedPreferences ui;
    private final TvInputManager tvInputs;
    private final Layer sky;
    private final Layer heroLayer;
    private final Layer status;
    private final Layer platter;
    private final Layer tiles;
    private final Layer drawerLayer;
    private final Layer sheetLayer;
    private final Layer toastLayer;

    static {
        // Each entry is {top colour, bottom colour, ink mode} as described at TILE_STYLE.
        TILE_STYLE.put("netflix", new int[]{-16119286, -16777216, 0});
        TILE_STYLE.put("youtube", new int[]{-14935010, -16185078, 0});
        TILE_STYLE.put("prime", new int[]{-13981441, -16095020, 1});
        TILE_STYLE.put("appletv", new int[]{-14935010, -16777216, 0});
    }

    /**
     * Builds the layers and springs, then loads first lists synchronously so the first frame has
     * content. Paints do not exist until onSizeChanged, so layout and drawing paths guard on a
     * null paint until then.
     */
    HomeView(Activity activity) {
        super(activity);
        this.activity = activity;
        data = HomeData.get(activity);
        recs = Recs.get(activity);
        watchLinks = WatchLinks.get(activity);
        click = new Click(activity);
        ui = activity.getSharedPreferences("home-ui", Context.MODE_PRIVATE);
        tvInputs = (TvInputManager) activity.getSystemService(Context.TV_INPUT_SERVICE);
        setFocusable(true);
        sky = new Layer(activity, SKY);
        heroLayer = new Layer(activity, HERO);
        status = new Layer(activity, STATUS);
        platter = new Layer(activity, PLATTER);
        tiles = new Layer(activity, TILES);
        drawerLayer = new Layer(activity, DRAWER);
        sheetLayer = new Layer(activity, SHEET);
        toastLayer = new Layer(activity, TOAST);
        View[] views = {heroLayer, status, platter, tiles, drawerLayer, sheetLayer};
        // The six middle layers get hardware layers unless Ui.LEGACY; the sky and toast layers
        // stay without one.
        for (int i = 0; i < 6; i++) {
            views[i].setLayerType(Ui.LEGACY ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);
        }
        View[] layers = {sky, heroLayer, status, platter, tiles, drawerLayer, sheetLayer, toastLayer};
        for (int i = 0; i < 8; i++) {
            View view = layers[i];
            // Accessibility goes through Spoken, not through the individual layers.
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Adding in this order sets the z-order: the sky is at the bottom and the toast on
            // top.
            addView(view);
        }
        setContentDescription("EgoTV");
        drawerLayer.setVisibility(View.INVISIBLE);
        for (int i = 0; i < 6; i++) {
            topFocus[i] = new Spring(0.26f, 0.85f, 0f);
            topRects[i] = new RectF();
        }
        for (int i = 0; i < 3; i++) {
            cardFocus[i] = new Spring(0.32f, 0.78f, 0f);
            cardRects[i] = new RectF();
        }
        makeLightButtons();
        recs.setLight(true);
        // running is still false here, so the night amount snaps to its value without fading.
        checkNight(false);
        sheetLayer.setVisibility(View.INVISIBLE);
        scene.setMotion(0.6f, 0f);
        updatePalette();
        // These first lists come from the main thread; reload() later replaces them with lists
        // built on LOADER.
        setShelf(HomeApps.shelf(activity, false));
        setStatusItems(statusList(activity));
        setDrawerItems(drawerList(activity));
    }

    // Coalesces bursts of input changes into one reload.
    private void reloadSoon() {
        // Removing before posting debounces. For example, three input callbacks 200 ms apart
        // produce one reload 500 ms after the third.
        handler.removeCallbacks(reloadSoon);
        handler.postDelayed(reloadSoon, 500L);
    }

    /**
     * Does nothing if already running. Every listener, callback and the tick registered here is
     * removed again in pause(), so the two must stay paired.
     */
    void resume() {
        if (running) {
            return;
        }
        running = true;
        checkNight(false);
        resumedAt = SystemClock.uptimeMillis();
        // Clearing the frame time makes the first dt a nominal 1/60 s instead of the whole paused
        // gap.
        lastNanos = 0L;
        lastStep = 0L;
        data.addListener(this);
        recs.addListener(this);
        watchLinks.addListener(watchDataChanged);
        data.refreshIfStale();
        recs.refreshIfStale();
        TvInputManager tvInputs = this.tvInputs;
        if (tvInputs != null) {
            tvInputs.registerCallback(inputCallback, handler);
        }
        handler.postDelayed(tick, 15000L);
        checkNotices();
        reload();
        updatePalette();
        updatePicks();
        if (sheetOpen) {
            closeSheet();
        }
        // Settles the sheet spring at its target so it does not animate in from its state before
        // the pause.
        Spring sheet = this.sheet;
        sheet.snap(sheet.target);
        motionDirty = true;
        invalidateAll();
        idle = false;
        Choreographer.getInstance().postFrameCallback(this);
        // Asks Spoken to read the current state again after the view comes back.
        spoken.readAgain();
    }

    /**
     * Undoes resume(). The counter bump cancels pending link opens, and the reorder is cancelled
     * with springs snapped so no half-moved shelf survives a pause.
     */
    void pause() {
        if (!running) return;
        running = false;
        watchRequest++;
        cancelReorder(true);
        handler.removeCallbacks(holdStart);
        holdArmed = okHeld = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // Drop deferred work instead of letting it queue against an unmounted view.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(reloadSoon);
        data.removeListener(this);
        recs.removeListener(this);
        watchLinks.removeListener(watchDataChanged);
        if (tvInputs != null) tvInputs.unregisterCallback(inputCallback);
    }

    /**
     * Final teardown: stops everything through pause(), drops cached shaders and releases click.
     */
    void destroy() {
        pause();
        trimMemory();
        click.release();
    }

    /** Drop the per-view image shader cache. */
    void trimMemory() {
        imageShaders.evictAll();
    }

    /**
     * Returns focus to the first shelf tile and closes the drawer and sheet. With animate the
     * springs glide to their new targets; without it they snap, and retarget snaps the focus
     * springs too.
     */
    void reset(boolean animate) {
        wake();
        cancelReorder(!animate);
        zone = Z_SHELF;
        shelfIndex = 0;
        drawerOpen = sheetOpen = false;
        if (animate) {
            sheet.target = 0f;
            drawer.target = 0f;
        } else {
            sheet.snap(0f);
            drawer.snap(0f);
        }
        // The pick index only needs resetting when it is not already 0 and picks exist.
        if (pickIndex != 0 && !picks.isEmpty()) {
            pickIndex = 0;
            updatePicks();
        }
        if (tab != 0) selectTab(0);
        retarget(!animate);
        motionDirty = true;
    }

    /**
     * Fills top-row slots 3..5 in left-to-right order; layoutLight places them from the right edge
     * leftwards.
     */
    private void makeLightButtons() {
        lightButtons.clear();
        lightButtons.add(HomeApps.action(
                1, "live", Ui.tr("TV aberta", "Live TV"), "live_tv"));
        lightButtons.add(HomeApps.action(
                7, "inputs", Ui.tr("Entradas HDMI", "HDMI Inputs"), "hdmi"));
        lightButtons.add(HomeApps.action(
                4, "settings", Ui.tr("Configurações", "Settings"), "settings"));
    }

    /**
     * Checks the language flags in order and the first true one wins; TABS is the fallback.
     */
    private static String[] tabs() {
        return Ui.ru ? TABS_RU
                : Ui.es ? TABS_ES : Ui.de ? TABS_DE : Ui.en ? TABS_EN : TABS;
    }

    /**
     * Called when weather or price data arrives. It recomputes the sky palette and day/night state
     * and rebuilds the status capsule, which may hold temperature text.
     */
    @Override
    public void onData() {
        wake();
        updatePalette();
        checkNight(true);
        layoutStatus();
        drawerDirty = statusDirty = heroDirty = true;
        platter.invalidate();
    }

    /**
     * Called when recommendations change; updatePicks rebuilds the cards and backdrop.
     */
    @Override
    public void onRecs() {
        wake();
        updatePicks();
    }

    /**
     * Leaves out the sheet and toast layers, which invalidate themselves from their own state.
     */
    private void invalidateAll() {
        for (View v : new View[]{sky, heroLayer, status, platter, tiles, drawerLayer}) {
            v.invalidate();
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Children get fixed design sizes scaled by width / 1920. For width 1280, m = 0.667: hero
        // 790 * m = 527 px tall and status 1160 * m = 773 px wide.
        int width = MeasureSpec.getSize(wSpec);
        int fullHeight = MeasureSpec.getSize(hSpec);
        float m = width / 1920f;
        measure(sky, width, fullHeight);
        measure(heroLayer, width, Math.round(790f * m));
        measure(status, Math.round(1160f * m), Math.round(240f * m));
        measure(platter, width, Math.round(320f * m));
        measure(tiles, width, Math.round(270f * m));
        measure(drawerLayer, width, Math.round(600f * m));
        measure(sheetLayer, width, fullHeight);
        measure(toastLayer, Math.round(1000f * m), Math.round(220f * m));
        setMeasuredDimension(width, fullHeight);
    }

    private static void measure(View v, int w, int h) {
        v.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Positions the children; Layer.onDraw later translates by each layer's left and top, so
        // all drawing code works in this view's coordinates.
        int w = right - left, h = bottom - top;
        float m = w / 1920f;
        sky.layout(0, 0, w, h);
        place(heroLayer, 0, 0);
        place(status, w - status.getMeasuredWidth(), 0);
        place(platter, 0, Math.round(750f * m));
        place(tiles, 0, Math.round(790f * m));
        place(drawerLayer, 0, Math.round(470f * m));
        sheetLayer.layout(0, 0, w, h);
        // The pivot at the centre makes the sheet's 1.04-to-1 scale in updateMotion zoom about the
        // screen centre.
        sheetLayer.setPivotX(w / 2f);
        sheetLayer.setPivotY(h / 2f);
        place(
                toastLayer,
                (w - toastLayer.getMeasuredWidth()) / 2,
                0);
    }

    private static void place(View v, int left, int top) {
        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The order matters: k first, then paints (which depend on k), then texts and layouts that
        // measure with those paints, then the picks, which need labelPaint.
        this.w = w;
        this.h = h;
        k = w / 1920f;
        screen.set(0, 0, w, h);
        scene.setSize(this.w, this.h);
        makePaints();
        // Clearing these forces the grid labels and the clock text to be rebuilt at the new size.
        gridLabels = null;
        clockMinute = -1;
        updateClock();
        layoutShelf();
        layoutStatus();
        layoutDrawer();
        layoutLight();
        // Hero layouts were measured with the old paints, so both are dropped and rebuilt by
        // updatePicks.
        hero = null;
        heroFrom = null;
        updatePicks();
        motionDirty = true;
        wake();
    }

    /**
     * Creates every paint with sizes scaled by k; it runs on each size change, so nothing else may
     * keep a reference to an old paint across resizes.
     */
    private void makePaints() {
        labelPaint = Ui.text(Ui.medium, 25 * k, 0xC7FFFFFF);
        labelPaint.setLetterSpacing(.10f);
        titlePaint = new TextPaint(Ui.text(Ui.displayMedium, 76 * k, 0xFFFFFFFF));
        titlePaint.setLetterSpacing(.005f);
        metaPaint = Ui.text(Ui.medium, 29 * k, 0xD1FFFFFF);
        metaPaint.setLetterSpacing(.014f);
        clockPaint = Ui.numbers(Ui.thin, 176 * k, 0xFFFFFFFF);
        clockPaint.setLetterSpacing(-.010f);
        // The four white-text paints get a soft drop shadow whose blur and offset scale with k.
        for (Paint p : new Paint[]{labelPaint, titlePaint, metaPaint, clockPaint}) {
            p.setShadowLayer(22 * k, 0, 2 * k, 0x59000000);
        }
        lTitle = Ui.text(Ui.displaySemibold, 76 * k, 0xFF1D1D1F);
        lTitle.setLetterSpacing(.004f);
        lTab = Ui.text(Ui.medium, 30 * k, 0xFF6E6E73);
        lTabOn = Ui.text(Ui.semibold, 30 * k, 0xFF1D1D1F);
        lCardTitle = Ui.text(Ui.semibold, 31 * k, 0xFF1D1D1F);
        lCardTitle.setLetterSpacing(.012f);
        lCardMeta = Ui.text(Ui.medium, 25 * k, 0xFF6E6E73);
        lQuote = Ui.numbers(Ui.regular, 21 * k, 0xFF8E8E93);
        lTip = Ui.text(Ui.semibold, 25 * k, 0xFF1D1D1F);
        lTip.setTextAlign(Paint.Align.CENTER);
        lDate = Ui.text(Ui.semibold, 34 * k, 0xFF6E6E73);
        lClock = Ui.numbers(Ui.light, 200 * k, 0xFF1D1D1F);
        lClock.setLetterSpacing(-.010f);
        lWeather = Ui.text(Ui.medium, 34 * k, 0xFF6E6E73);
        lClockQuote = Ui.numbers(Ui.medium, 28 * k, 0xFF6E6E73);
        // Dropped so drawLightSky rebuilds the gradient for the new height.
        lightGradient = null;
        buttonPaint = Ui.text(Ui.semibold, 29 * k, 0xFF1C1C1E);
        capsuleText = Ui.numbers(Ui.medium, 29 * k, 0xF2FFFFFF);
        tipPaint = Ui.text(Ui.semibold, 25 * k, 0xF2FFFFFF);
        tipPaint.setTextAlign(Paint.Align.CENTER);
        tipPaint.setShadowLayer(16 * k, 0, 1 * k, 0x99000000);
        quotePaint = Ui.numbers(Ui.regular, 21 * k, 0xB8FFFFFF);
        quotePaint.setShadowLayer(14 * k, 0, 1 * k, 0x99000000);
        staleQuote = Ui.text(Ui.medium, 21 * k, 0x99FFFFFF);
        staleQuote.setTextAlign(Paint.Align.RIGHT);
        rowTitle = Ui.text(Ui.semibold, 25 * k, 0xB3FFFFFF);
        drawerLabel = Ui.text(Ui.medium, 23 * k, 0xEBFFFFFF);
        drawerLabel.setTextAlign(Paint.Align.CENTER);
        cardTitle = Ui.text(Ui.semibold, 25 * k, 0xB3FFFFFF);
        cardText = Ui.text(Ui.medium, 29 * k, 0xF2FFFFFF);
        cardDim = Ui.numbers(Ui.medium, 23 * k, 0xADFFFFFF);
        cardDimRight = Ui.text(Ui.medium, 21 * k, 0x99FFFFFF);
        cardDimRight.setTextAlign(Paint.Align.RIGHT);
        bigTemp = Ui.numbers(Ui.light, 100 * k, 0xFFFFFFFF);
        hourPaint = Ui.numbers(Ui.medium, 22 * k, 0xADFFFFFF);
        hourPaint.setTextAlign(Paint.Align.CENTER);
        hourTemp = Ui.numbers(Ui.medium, 26 * k, 0xF2FFFFFF);
        hourTemp.setTextAlign(Paint.Align.CENTER);
        pricePaint = Ui.numbers(Ui.medium, 26 * k, 0xF2FFFFFF);
        pricePaint.setTextAlign(Paint.Align.RIGHT);
        changePaint = Ui.numbers(Ui.semibold, 21 * k, 0xFFFFFFFF);
        changePaint.setTextAlign(Paint.Align.CENTER);
        sheetTitle = Ui.text(Ui.displaySemibold, 40 * k, 0xFFFFFFFF);
        sheetTitle.setTextAlign(Paint.Align.CENTER);
        gridLabel = new TextPaint(Ui.text(Ui.medium, 24 * k, 0x99FFFFFF));
        gridLabel.setTextAlign(Paint.Align.CENTER);
        toastPaint = new TextPaint(Ui.text(Ui.medium, 26 * k, 0xF2FFFFFF));
        // Blur radii scale with k so shadows look the same at any resolution.
        shadow.setMaskFilter(new BlurMaskFilter(SHADOW_BLUR * k, BlurMaskFilter.Blur.NORMAL));
        shadowSoft.setMaskFilter(new BlurMaskFilter(12 * k, BlurMaskFilter.Blur.NORMAL));
        shadowDeep.setMaskFilter(new BlurMaskFilter(DEEP_BLUR * k, BlurMaskFilter.Blur.NORMAL));
        halo.setMaskFilter(new BlurMaskFilter(22 * k, BlurMaskFilter.Blur.NORMAL));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * k);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(2.5f * k);
    }

    @Override
    public void doFrame(long nanos) {
        if (!running) return;
        // First frame after a wake uses 1/60 s; otherwise the gap is capped at 0.05 s. A frame
        // that arrives 200 ms late therefore still advances springs by only 50 ms.
        float dt = lastNanos == 0 ? 1 / 60f : Math.min(0.05f, (nanos - lastNanos) / 1e9f);
        lastNanos = nanos;
        long now = SystemClock.uptimeMillis();

        // Springs and fades are stepped first, then the layer motion is updated, and only then are
        // layers invalidated, so each draw sees this frame's values.
        boolean tilesMoving = step(tileFocus, dt);
        if (reorderAnim) tilesMoving |= stepReorder(dt, now);
        boolean statusMoving = step(statusFocus, dt);
        boolean heroMoving = heroFocus.step(dt);
        boolean topMoving = step(topFocus, dt);
        boolean cardsMoving = step(cardFocus, dt);
        if (topMoving) status.invalidate();
        boolean focus = heroMoving | topMoving | cardsMoving;
        boolean drawerFocusMoving = step(drawerFocus, dt);
        boolean gridMoving = step(gridFocus, dt) | scroll.step(dt);
        boolean movingDrawer = drawer.step(dt);
        boolean movingSheet = sheet.step(dt);
        boolean toastFading = tickToast(now);
        boolean heroFade = tickHeroFade(now);
        boolean bgFade = tickBackgroundFade(now);
        boolean nightFade = tickNight(now);
        // Alpha and translation of the layers change only with the drawer or sheet springs, or
        // when something asked for it through motionDirty.
        if (movingDrawer || movingSheet || motionDirty) updateMotion();

        if (tilesMoving || tilesDirty) tiles.invalidate();
        if (statusMoving || statusDirty || bgFade) status.invalidate();
        if (focus || heroDirty || heroFade) heroLayer.invalidate();
        if (drawerFocusMoving || drawerDirty || bgFade) drawerLayer.invalidate();
        if (gridMoving || gridDirty) sheetLayer.invalidate();
        if (movingDrawer || bgFade) sky.invalidate();
        // One last invalidate as the drawer settles.
        if (bgFade || (movingDrawer != drawerWasMoving && !movingDrawer)) platter.invalidate();
        drawerWasMoving = movingDrawer;
        // All flags are cleared after being consumed; anything that sets them later during this
        // frame's draws will be seen next frame.
        motionDirty = gridDirty = drawerDirty = heroDirty = statusDirty = tilesDirty = false;
        if (updateClock()) {
            drawerLayer.invalidate();
            layoutStatus();
            status.invalidate();
            // A hero showing the clock is refreshed when the clock changes.
            if (hero != null && hero.clock) {
                refreshHero(false);
                heroLayer.invalidate();
            }
            // Without picks the top layer shows the clock, so a new minute repaints it.
            if (!picksOn()) heroLayer.invalidate();
        }

        // Any running spring, fade, toast, reorder or a key in the last second keeps full-rate
        // frames. Otherwise one frame a second is scheduled, which is enough to roll the clock
        // over each minute.
        boolean animating = tilesMoving || statusMoving || focus || drawerFocusMoving || gridMoving
                || movingDrawer || movingSheet || toastFading || heroFade || bgFade
                || nightFade || reordering || now - lastInteractionAt < 1000
                || toast != null || !toasts.isEmpty();
        idle = !animating;
        if (animating) {
            Choreographer.getInstance().postFrameCallback(this);
        } else {
            Choreographer.getInstance().postFrameCallbackDelayed(this, 1000);
        }
    }

    /**
     * Works only while running and idle. The pending delayed callback is removed first so two
     * callbacks are never queued at once, and lastNanos is reset so the idle gap is not taken as
     * dt.
     */
    private void wake() {
        if (!running || !idle) return;
        idle = false;
        lastNanos = 0;
        Choreographer.getInstance().removeFrameCallback(this);
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Uses |= rather than || so every spring steps even after one has reported movement.
     */
    private static boolean step(Spring[] springs, float dt) {
        boolean moving = false;
        for (Spring spring : springs) {
            moving |= spring.step(dt);
        }
        return moving;
    }

    /**
     * Derives layer alpha and offset from the drawer and sheet springs. The top layers fade out in
     * the first third of the pull; for example, pull 0.16 gives smoothstep(0, 0.32, 0.16) = 0.5,
     * so home alpha is half. With k = 1 and the drawer fully open, every layer above moves up 560
     * px while the drawer layer, which starts 560 px low, reaches 0.
     */
    private void updateMotion() {
        float drawerValue = drawer.value;
        float pull = Ui.clamp(drawerValue);
        float sheet = Ui.clamp(this.sheet.value);
        float base = 1f - sheet;
        float home = base * (1f - smoothstep(0f, 0.32f, pull));
        float travel = k * SHIFT;
        float offset = -drawerValue * travel;
        show(heroLayer, home, offset);
        show(status, home, offset);
        // Platter and tiles follow the sheet but not the pull, so they stay visible while sliding
        // up with the drawer.
        show(platter, base, offset);
        show(tiles, base, offset);

        // The drawer fades in between 10 % and 60 % of the pull, after the top layers have mostly
        // gone.
        float drawerAlpha = base * smoothstep(0.10f, 0.60f, pull);
        drawerLayer.setTranslationY((1f - drawerValue) * travel);
        drawerLayer.setAlpha(drawerAlpha);
        drawerLayer.setVisibility(drawerAlpha > 0.002f ? View.VISIBLE : View.INVISIBLE);

        // The sheet stays visible while sheetOpen even at alpha 0, so the first frames of opening
        // are drawn.
        sheetLayer.setVisibility(sheet > 0.001f || sheetOpen ? View.VISIBLE : View.INVISIBLE);
        sheetLayer.setAlpha(sheet);
        // The sheet scales from 1.04 when closed to 1.0 when fully open.
        float scale = 1.04f - 0.04f * sheet;
        sheetLayer.setScaleX(scale);
        sheetLayer.setScaleY(scale);
    }

    /**
     * Layers below 0.002 alpha are made invisible so they skip drawing entirely.
     */
    private static void show(View view, float alpha, float yOffset) {
        view.setAlpha(alpha);
        view.setTranslationY(yOffset);
        view.setVisibility(alpha > 0.002f ? View.VISIBLE : View.INVISIBLE);
    }

    // Refreshes the clock and date texts once per wall-clock minute.
    private boolean updateClock() {
        long now = System.currentTimeMillis();
        // The minute number since the epoch; it returns false before paints exist so onSizeChanged
        // can build the first text.
        long minute = now / 60_000L;
        if (minute == clockMinute || clockPaint == null) return false;
        clockMinute = minute;
        clockText = Ui.clock(now);
        dateText = Ui.date(now);
        return true;
    }

    /**
     * Computes the sky palette from the current time and today's sunrise and sunset, then applies
     * it to the scene.
     */
    private void updatePalette() {
        HomeData.Weather weather = data.weather;
        Shaders.sky(scene.palette, System.currentTimeMillis(),
                weather.sunrise, weather.sunset);
        scene.applyPalette();
    }

    private Recs.Pick currentPick() {
        // Clamps pickIndex to the last pick in case the list shrank.
        if (picks.isEmpty()) return null;
        return picks.get(Math.min(pickIndex, picks.size() - 1));
    }

    private void updatePicks() {
        // Does nothing before the first onSizeChanged, since the card layout needs the paints.
        if (labelPaint == null) return;
        updateCards();
    }

    /**
     * Two pick lists are equal when they have the same length and the same Recs.key at every
     * position.
     */
    private static boolean samePicks(List<Recs.Pick> a, List<Recs.Pick> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
            if (!Recs.key(a.get(i)).equals(Recs.key(b.get(i)))) return false;
        return true;
    }

    /**
     * Rebuilds the hero and returns early when text, dot count, dot position and button flag are
     * all unchanged. The cross-fade starts only when the title or the clock mode changed, not for
     * label or meta changes. The first hero counts as a clock change, so the capsule layout is
     * always refreshed then.
     */
    private void refreshHero(boolean animate) {
        Hero next = makeHero();
        if (next.sameText(hero) && hero.dots == next.dots
                && hero.dot == next.dot && hero.button == next.button) return;
        boolean clockChanged = hero == null || hero.clock != next.clock;
        boolean textChanged = hero != null && (hero.clock != next.clock
                || !hero.title.equals(next.title));
        if (animate && textChanged) {
            // The outgoing hero keeps drawing while it fades out.
            heroFrom = hero;
            heroFadeAt = SystemClock.uptimeMillis();
        }
        hero = next;
        heroDirty = true;
        // Switching between clock and pick changes the status capsule's info part.
        if (clockChanged) layoutStatus();
    }

    private Hero makeHero() {
        Hero hero = new Hero();
        Recs.Pick pick = currentPick();
        if (pick == null) {
            // Without a pick the hero shows the clock with the date as label.
            hero.clock = true;
            // The date label is upper-cased with the UI locale so it matches the language of the
            // rest of the text.
            hero.label = Ui.date(System.currentTimeMillis()).toUpperCase(Ui.locale());
            return hero;
        }
        hero.label = Recs.periodLabel();
        hero.title = pick.title != null ? pick.title : "";
        hero.meta = pick.meta != null ? pick.meta : "";
        hero.button = pick.pkg != null;
        hero.dots = picks.size();
        hero.dot = pickIndex;
        // The title layout is built here so drawing never measures.
        hero.titleLayout = StaticLayout.Builder.obtain(hero.title, 0, hero.title.length(),
                        titlePaint, Math.max(1, Math.round(k * HERO_TITLE_W)))
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(0f, 0.94f).setIncludePad(false).build();
        return hero;
    }

    /**
     * Moves to the next or previous pick and wraps around; with 4 picks, index 3 and direction +1
     * gives (3 + 1 + 4) % 4 = 0. In the hero zone, picks without a package are skipped. If none
     * qualify, the loop returns to pickIndex after picks.size() steps and browse reports no move.
     */
    private boolean browse(int direction) {
        if (picks.size() < 2) return false;
        int next = pickIndex;
        for (int step = 0; step < picks.size(); step++) {
            next = (next + direction + picks.size()) % picks.size();
            // With the hero focused, skip picks that cannot be launched.
            if (zone != Z_HERO || picks.get(next).pkg != null) break;
        }
        if (next == pickIndex) return false;
        pickIndex = next;
        this.heroSlide = direction;
        refreshHero(true);
        Backdrop styled = recs.backdrop(currentPick());
        if (styled != null) showBackdrop(styled);
        spoken.focusMoved();
        return true;
    }

    // ── Backdrops ────────────────────────────────────────────────────────────

    private void showBackdrop(Backdrop backdrop) {
        // Ignores the backdrop already showing. Otherwise it restarts the cross-fade from now and
        // clears the night pair, since new glass images replace it below.
        if (backdrop == bgTo) return;
        wake();
        sky.invalidate();
        long now = SystemClock.uptimeMillis();
        // A change that lands before mid-fade keeps fading from the old source.
        if (bgFadeAt == 0L || fadeEase(bgFadeAt, now) >= 0.5f) bgFrom = bgTo;
        bgTo = backdrop;
        bgFadeAt = now;
        nightPair = false;
        // With both backdrops having glass, the scene gets the two images to blend through
        // setGlassMix during the fade; otherwise the new frost and glass are installed directly.
        if (backdrop != null && glassOf(backdrop) != null) {
            if (bgFrom != null && glassOf(bgFrom) != null) {
                scene.setGlassImages(glassOf(bgFrom), glassOf(backdrop));
            } else {
                scene.setFrost(frostOf(backdrop));
                scene.setGlassImage(glassOf(backdrop));
            }
        }
    }

    /** The glass pixels of a backdrop for the current night amount. */
    private int[] glassOf(Backdrop backdrop) {
        // Picks the light or night glass at the ends of the range. In between, only bgTo is
        // blended pixel by pixel into the shared glassNight buffer; any other backdrop gets
        // whichever end is nearer. The returned buffer is overwritten by the next call for bgTo.
        if (backdrop.nightGlass == null || night <= 0.001f) return backdrop.lightGlass;
        if (night >= 0.999f) return backdrop.nightGlass;

        if (backdrop != bgTo) {
            return night < 0.5f ? backdrop.lightGlass : backdrop.nightGlass;
        }

        for (int i = 0; i < glassNight.length; i++) {
            glassNight[i] = mix(backdrop.lightGlass[i], backdrop.nightGlass[i], night);
        }
        return glassNight;
    }

    // Without a backdrop the glass is a flat colour between day and night.
    private void neutralGlass() {
        // At night 0 this is the first colour and at 1 the second; the same colour fills both
        // buffers, so the glass has no texture.
        int color = blend(0xFFEBEBF0, 0xFF141416, night);
        Arrays.fill(neutralFrostPx, color);
        Arrays.fill(neutralGlassPx, color);
        scene.setFrost(neutralFrostPx);
        scene.setGlassImage(neutralGlassPx);
        nightPair = false;
    }

    /** The frost pixels of a backdrop for the current night amount. */
    private int[] frostOf(Backdrop backdrop) {
        // Same rule as glassOf, for the smaller frost image and its frostNight buffer.
        if (backdrop.nightFrost == null || night <= 0.001f) return backdrop.frost;
        if (night >= 0.999f) return backdrop.nightFrost;

        if (backdrop != bgTo) {
            return night < 0.5f ? backdrop.frost : backdrop.nightFrost;
        }

        for (int i = 0; i < frostNight.length; i++) {
            frostNight[i] = mix(backdrop.frost[i], backdrop.nightFrost[i], night);
        }
        return frostNight;
    }

    // ── Night ─────────────────────────────────────────────────────────────────

    /** Follows the day/night state; fades only when animated and running. */
    private void checkNight(boolean animate) {
        // Acts only when the computed state differs from the current target. When not animating or
        // not running, the amount snaps and the scene is updated at once; otherwise tickNight
        // fades it.
        boolean now = data.isNight(System.currentTimeMillis());
        if (now == nightTarget) return;
        nightTarget = now;
        if (!animate || !running) {
            night = now ? 1f : 0f;
            nightAt = 0L;
            nightChanged();
        } else {
            nightFrom = night;
            nightAt = SystemClock.uptimeMillis();
        }
    }

    /**
     * Eases over 2 s from nightFrom toward the target with smoothstep. For example, 1000 ms into a
     * fade from 0 to 1 gives t = 0.5, eased 0.5, night 0.5. Returns true on every frame of the
     * fade, including the one that finishes it.
     */
    private boolean tickNight(long now) {
        if (nightAt == 0L) return false;
        float t = Ui.clamp((now - nightAt) / 2000f);
        float to = nightTarget ? 1f : 0f;
        float eased = t * t * (3f - 2f * t);
        night = nightFrom + (to - nightFrom) * eased;
        if (t >= 1f) {
            night = to;
            nightAt = 0L;
        }

        nightChanged();
        return true;
    }

    /**
     * Updates the scene glass for the new night amount, but only when no backdrop fade runs,
     * because tickBackgroundFade handles glass during a fade. During a night fade the pair is
     * installed once and then only the mix value changes.
     */
    private void nightChanged() {
        if (bgFadeAt == 0L && bgTo != null && bgTo.lightGlass != null) {
            scene.setFrost(frostOf(bgTo));
            if (nightAt != 0L && bgTo.nightGlass != null) {
                if (!nightPair) {
                    scene.setGlassImages(bgTo.lightGlass, bgTo.nightGlass);
                    nightPair = true;
                }
                scene.setGlassMix(night);
            } else {
                scene.setGlassImage(glassOf(bgTo));
                nightPair = false;
            }
        } else if (bgFadeAt == 0L && bgTo == null) {
            neutralGlass();
        }
        // Every layer draws with toned colours, so all are marked for repaint.
        drawerDirty = true;
        tilesDirty = true;
        statusDirty = true;
        heroDirty = true;
        sky.invalidate();
        platter.invalidate();
    }

    /** How far the scene's colours have moved toward night, 0 day to 1 night. */
    private float dark() {
        return night;
    }

    /**
     * Blends the day and night colours by the night amount; the float version does the same for
     * numbers, so tone(0.42f, 0.12f) at night 0.5 gives 0.27.
     */
    private int tone(int day, int night) { return blend(day, night, dark()); }

    private float tone(float day, float night) {
        return day + (night - day) * dark();
    }

    /** Pushes the current night amount into every toned text colour. */
    private void applyTone() {
        lTitle.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lTab.setColor(tone(0xFF6E6E73, 0xFF8E8E93));
        lTabOn.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lCardTitle.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lCardMeta.setColor(tone(0xFF6E6E73, 0xFF98989D));
        lQuote.setColor(tone(0xFF8E8E93, 0xB8FFFFFF));
        lTip.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lDate.setColor(tone(0xFF6E6E73, 0xFF98989D));
        lClock.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lWeather.setColor(tone(0xFF6E6E73, 0xFF98989D));

        lClockQuote.setColor(tone(0xFF6E6E73, 0xFF98989D));
        staleQuote.setColor(tone(0xFF8E8E93, 0x99FFFFFF));
    }

    /**
     * Advances the backdrop fade each frame. The per-pixel frost blend runs only while the drawer
     * layer is visible or a toast is up; otherwise only the glass mix value moves. When the fade
     * ends it installs the final glass, or the neutral glass if the fade was to no backdrop.
     * Returns true on every frame of the fade.
     */
    private boolean tickBackgroundFade(long now) {
        if (bgFadeAt == 0L) return false;
        float eased = fadeEase(bgFadeAt, now);
        if (bgTo != null && bgFrom != null
                && glassOf(bgFrom) != null && glassOf(bgTo) != null) {
            boolean dockShaded = drawerLayer.getVisibility() == VISIBLE
                    || toast != null;
            if (dockShaded) {
                int[] from = frostOf(bgFrom), to = frostOf(bgTo);
                for (int i = 0; i < frostMix.length; i++)
                    frostMix[i] = mix(from[i], to[i], eased);
                scene.setFrost(frostMix);
            }
            scene.setGlassMix(eased);
        }
        if (eased >= 1f) {
            bgFadeAt = 0L;
            bgFrom = null;
            if (bgTo == null) neutralGlass();
            else {
                scene.setFrost(frostOf(bgTo));
                if (glassOf(bgTo) != null) scene.setGlassImage(glassOf(bgTo));
            }
        }
        return true;
    }

    /**
     * Drops heroFrom once the 800 ms fade is done; returns true for every frame the fade runs,
     * including the last.
     */
    private boolean tickHeroFade(long now) {
        if (heroFadeAt == 0L) return false;
        if (fadeEase(heroFadeAt, now) >= 1f) {
            heroFadeAt = 0L;
            heroFrom = null;
        }
        return true;
    }

    /**
     * Smoothstep of elapsed over duration; 400 ms into an 800 ms fade gives t = 0.5 and eased 0.5.
     */
    private float fadeEase(long startedAt, long now) {
        return fadeEase(startedAt, now, FADE_MS);
    }

    private static float fadeEase(long startedAt, long now, float millis) {
        float t = Ui.clamp((now - startedAt) / millis);
        return t * t * (3f - 2f * t);
    }

    /**
     * Mixes the RGB channels and forces alpha opaque. For example, mix(0xFF000000, 0xFFFFFFFF,
     * 0.25f) gives 64 per channel, 0xFF404040.
     */
    private static int mix(int a, int b, float t) {
        float inv = 1f - t;
        int r = Math.round(((a >> 16) & 0xFF) * inv + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * inv + ((b >> 8) & 0xFF) * t);
        int c = Math.round((a & 0xFF) * inv + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | c;
    }

    private void drawSky(Canvas canvas) {
        drawLightSky(canvas);
    }

    /** A colour filter that pulls RGB toward {@code color} by {@code amount}, cached per 1/255 step. */
    private ColorFilter veil(float amount, int color) {
        if (amount <= 0.002f) return null;
        float step = Math.round(amount * 255f) / 255f;
        if (step == veilAmount && color == veilColor) return veilFilter;
        veilAmount = step;
        veilColor = color;
        float keep = 1f - step;
        return veilFilter = new ColorMatrixColorFilter(new float[]{
                keep, 0f, 0f, 0f, ((color >> 16) & 0xFF) * step,
                0f, keep, 0f, 0f, ((color >> 8) & 0xFF) * step,
                0f, 0f, keep, 0f, (color & 0xFF) * step,
                0f, 0f, 0f, 1f, 0f});
    }

    private void drawImage(Canvas canvas, Bitmap bitmap, float alpha) {
        // Stretches the bitmap over the whole screen rectangle at the given alpha, capped at 1.
        if (bitmap == null || alpha <= 0.004f) return;
        imagePaint.setAlpha(Math.round(Math.min(1f, alpha) * 255f));
        canvas.drawBitmap(bitmap, null, screen, imagePaint);
    }

    private static void text(Canvas canvas, String s, float x, float y, Paint paint,
            int color, float alpha) {
        // Skips null or empty text and applies the alpha factor to the colour before drawing.
        if (s == null || s.isEmpty()) return;
        paint.setColor(Ui.alpha(color, alpha));
        canvas.drawText(s, x, y, paint);
    }

    private static List<HomeApps.Item> statusList(Context context) {
        // Status row contents: the shortcuts followed by the settings item.
        List<HomeApps.Item> list = new ArrayList<>();
        list.addAll(HomeApps.shortcuts(context));
        list.add(HomeApps.settings());
        return list;
    }

    /**
     * Replaces the status items and keeps focus on the same key if it is still there. If a focused
     * key moves from index 2 to 0, statusIndex becomes 0; if it is gone, the old index is clamped.
     * Springs are rebuilt only when the keys or the size differ.
     */
    private void setStatusItems(List<HomeApps.Item> items) {
        boolean same = items.size() == statusItems.size();
        for (int i = 0; same && i < items.size(); i++)
            same = items.get(i).key.equals(statusItems.get(i).key);
        String selected = statusIndex < statusItems.size()
                ? statusItems.get(statusIndex).key : null;
        statusItems = items;
        if (!same || statusFocus.length != items.size()) {
            statusFocus = new Spring[items.size()];
            statusRects = new RectF[items.size()];
            int kept = Math.min(statusIndex, Math.max(0, items.size() - 1));
            for (int i = 0; i < statusFocus.length; i++) {
                statusFocus[i] = new Spring(0.26f, 0.85f, 0f);
                statusRects[i] = new RectF();
                if (items.get(i).key.equals(selected)) kept = i;
            }
            statusIndex = kept;
            // An empty status row cannot keep focus; it moves to the shelf.
            if (zone == Z_STATUS && items.isEmpty()) zone = Z_SHELF;
            aim(statusFocus, zone == Z_STATUS ? statusIndex : -1, true);
            statusDirty = true;
        }
        layoutStatus();
    }

    /**
     * The capsule shows clock and weather only while the hero shows a pick, since the clock is
     * drawn elsewhere otherwise.
     */
    private boolean showInfo() { return hero != null && !hero.clock; }

    /** Lays out the status capsule: an optional clock/weather part, then the
     *  shortcut icons against its right edge. */
    private void layoutStatus() {
        // Icons are packed against the right edge and the info part grows leftwards. With k = 1, 3
        // icons and no info: icons take 3 * 56 + 2 * 4 = 176, x = 1840 - 6 - 176 = 1658, and the
        // capsule runs from 1652 to 1840.
        if (capsuleText == null) return;
        int count = statusItems.size();
        float slot = BUTTON * k;
        float gap = 4f * k;
        float pad = 6f * k;
        float infoW;
        if (showInfo()) {
            float w = k * 26f + capsuleText.measureText(clockText);
            HomeData.Weather weather = data.weather;
            if (!Double.isNaN(weather.temp) && Prefs.weather()) {
                w += k * 22f
                        + Symbols.width(getContext(), Symbols.weather(weather.code, weather.isDay), k * 24f)
                        + k * 8f + capsuleText.measureText(HomeData.degrees(weather.temp));
            }
            infoW = w + k * 22f;
        } else {
            infoW = 0f;
        }
        capsuleInfoW = infoW;
        float iconsW = count * slot + Math.max(0, count - 1) * gap;
        float right = CONTENT_R * k;
        float top = CAPSULE_TOP * k;
        float x = right - pad - iconsW;
        float left = x - (infoW > 0f ? 12f * k + infoW : pad);
        capsuleRect.set(left, top, right, k * CAPSULE_H + top);
        float centerY = capsuleRect.centerY();
        for (int i = 0; i < count; i++) {
            float half = slot / 2f;
            statusRects[i].set(x, centerY - half, x + slot, half + centerY);
            x += slot + gap;
        }
        statusDirty = true;
    }

    /**
     * Replaces the shelf. Reorder is cancelled first because it holds indexes into the old list,
     * and cached tile gradients are dropped. Springs and rectangles are rebuilt only when keys or
     * size differ, so an unchanged list keeps its focus animation.
     */
    private void setShelf(List<HomeApps.Item> next) {
        wake();
        cancelReorder(true);
        tileShaders = new LinearGradient[0];
        boolean same = next.size() == shelf.size();
        for (int i = 0; same && i < next.size(); i++)
            same = next.get(i).key.equals(shelf.get(i).key);
        shelf = next;
        if (!same || tileFocus.length != next.size()) {
            tileFocus = new Spring[next.size()];
            tileSlide = new Spring[next.size()];
            tileRects = new RectF[next.size()];
            for (int i = 0; i < tileFocus.length; i++) {
                tileFocus[i] = new Spring(0.34f, 0.74f, 0f);
                tileSlide[i] = new Spring(0.32f, 0.86f, 0f);
                tileRects[i] = new RectF();
            }
            shelfIndex = Math.min(shelfIndex, Math.max(0, next.size() - 1));
            retarget(true);
            layoutShelf();
        }
        tilesDirty = true;
        platter.invalidate();
    }

    // ── Layout
    private void layoutShelf() {
        // Centres n tiles of equal width. With k = 1 and 5 tiles: tw = min(270, (1760 - 4 * 48) /
        // 5 = 313.6) = 270, total 1542, x = (1920 - 1542) / 2 = 189; the platter then spans
        // 149..1771 and runs 206 tall from 814.
        int n = shelf.size();
        float gap = TILE_GAP * k, pad = SHELF_PAD * k, logoH = L_TILE_H * k;
        int gaps = Math.max(0, n - 1);
        float tw = Math.min(TILE_MAX_W * k, (1760f * k - gaps * gap) / Math.max(1, n));
        float total = n * tw + gaps * gap;
        float x = (w - total) / 2f;
        float top = L_PLATTER_TOP * k;
        platterRect.set(x - pad, top, x + total + pad, top + logoH + 2f * pad);
        float y = top + pad;
        for (int i = 0; i < n; i++) {
            tileRects[i].set(x, y, x + tw, y + logoH);
            x += tw + gap;
        }
        // Tile sizes may have changed, so the downscaled logos are stale.
        crispLogos.clear();
    }

    // ── The tile platter: liquid glass holding the shelf.
    private void drawPlatter(Canvas c) {
        // Draws the platter's offset shadow, then the liquid glass; the glass colours and
        // strengths move between day and night values through tone.
        if (shelf.isEmpty()) return;
        float r = 62f * k;
        tmp.set(platterRect);
        tmp.offset(0f, 18f * k);
        shadow.setColor(tone(0x1F000000, 0x52000000));
        shadows.draw(c, tmp, r, SHADOW_BLUR * k, shadow);
        scene.liquid(c, platterRect, r, tone(0xFFFFFFFF, 0xFF111113), tone(0.42f, 0.12f),
                tone(0.03f, 0.08f), tone(30, 34) * k, tone(22, 28) * k, tone(0.65f, 0.95f), 1f);
    }

    // ── Quote line: coin glyphs with their prices, plus a staleness label.
    private void drawQuotes(Canvas c) {
        // Draws the coin prices on one line. With picks on they are right-aligned near the top and
        // fade out while a round button has focus; without picks they are left-aligned under the
        // clock. The shared paint's colour is restored before every return.
        boolean picks = picksOn();
        float right = CONTENT_R * k;
        applyTone();
        Paint fontPaint = picks ? lQuote : lClockQuote;
        // With picks on, the line fades while any of the top items 3..5 holds focus.
        float a = 1f;
        if (picks) for (int i = 3; i < 6; i++) a = Math.min(a, 1f - Ui.clamp(topFocus[i].value));
        if (a <= 0.01f) return;
        int col = fontPaint.getColor();
        fontPaint.setColor(Ui.alpha(col, a));
        int n = HomeData.coinCount();
        if (n == 0) { fontPaint.setColor(col); return; }
        int[] coins = HomeData.active();
        // Glyph and value measurements are cached and rebuilt only when the active set,
        // the prices or the text size change.
        Quotes q = quotes;
        if (q == null || !q.matches(coins, data.prices, fontPaint.getTextSize())) {
            q = new Quotes(coins, data.prices, fontPaint);
            quotes = q;
        }
        // With picks the baseline centres the line on 192 design units; without picks it sits on a
        // fixed baseline.
        float cy = picks ? 192f * k + q.halfCap : L_QUOTES_BASE * k;
        float gapC = (picks ? 6f : 8f) * k;
        float gapCoin = (picks ? 24f : 32f) * k;
        // Total width is all glyphs, their gaps and values, plus one coin gap between each pair,
        // so the line can be right-aligned.
        float total = (n - 1) * gapCoin;
        for (int i = 0; i < n; i++) total += q.glyphs[i] + gapC + q.widths[i];
        float x = picks ? right - total : MARGIN * k;
        int glyphCol = picks ? Ui.alpha(tone(0xB38E8E93, 0x8CFFFFFF), a) : fontPaint.getColor();
        for (int i = 0; i < n; i++) {
            Glyphs.coin(getContext(), c, HomeData.COINS[coins[i]], x + q.glyphs[i] / 2f,
                    cy - q.cap / 2f, q.cap, glyphCol);
            x += q.glyphs[i] + gapC;
            c.drawText(q.values[i], x, cy, fontPaint);
            x += q.widths[i] + gapCoin;
        }
        fontPaint.setColor(col);
        // Past the five-minute mark, say so in line next to the quotes.
        String stale = HomeData.staleness(data.pricesAt, 300_000L);
        if (!stale.isEmpty()) {
            float gap = 24f * k;
            if (!picks) {
                c.drawText(stale, x - gapCoin + gap + staleQuote.measureText(stale), cy, staleQuote);
                return;
            }
            c.drawText(stale, right - total - gap, cy, staleQuote);
        }
    }

    // ── Shelf tiles: the raised tile (focused, or lifted during a move) is drawn last.
    private void drawTiles(Canvas c) {
        // Finds the most focused tile above 0.02, or the lifted tile while it rises, so it can be
        // drawn over its neighbours.
        int raise = -1;
        float max = 0.02f;
        for (int i = 0; i < shelf.size(); i++)
            if (tileFocus[i].value > max) {
                max = tileFocus[i].value;
                raise = i;
            }
        if (liftIndex >= 0 && liftIndex < shelf.size() && moveLift.value > 0.02f) raise = liftIndex;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < shelf.size(); i++) {
                // Pass 0 draws every tile except the raised one and pass 1 draws only it; with
                // raise 2, pass 0 skips tile 2 and pass 1 skips all others.
                if ((pass == 0) == (i == raise)) continue;
                float push = i < tileSlide.length ? tileSlide[i].value : 0f;
                float ang = (i == liftIndex) ? wiggle * moveLift.value : 0f;
                if (push == 0f && ang == 0f) drawShelfTile(c, i);
                else {
                    c.save();
                    c.translate(push, 0f);
                    c.rotate(ang, tileRects[i].centerX(), tileRects[i].centerY());
                    drawShelfTile(c, i);
                    c.restore();
                }
            }
        }
    }

    /**
     * Draws one shelf tile scaled about its centre. Full focus grows it by 20 % and a full lift
     * adds 8 %, giving 1.28. The shadow is drawn in the scaled canvas so its offset and blur grow
     * with the tile. cell gets the scaled bounds in view coordinates for the non-gradient paths
     * and the logo.
     */
    private void drawShelfTile(Canvas c, int i) {
        HomeApps.Item it = shelf.get(i);
        float lift = i == liftIndex ? Math.max(0f, moveLift.value) : 0f;
        float f = tileFocus[i].value;
        float fc = Ui.clamp(f);
        float scale = 1f + f * FOCUS_GROW + lift * LIFT_GROW;
        RectF r = tileRects[i];
        float w = r.width(), h = r.height();
        float rad = TILE_RADIUS * k;
        // The tile's scaled bounds in view coordinates.
        float cx = r.centerX(), cy = r.centerY();
        cell.set(cx - w * scale / 2f, cy - h * scale / 2f, cx + w * scale / 2f, cy + h * scale / 2f);
        float radS = rad * scale;
        c.save();
        c.translate(cx, cy);
        c.scale(scale, scale);
        float ox = -w / 2f, oy = -h / 2f;
        // Drop shadow grows with focus and lift.
        tmp.set(ox, oy, ox + w, oy + h);
        tmp.offset(0f, (4f + f * 14f + lift * 6f) * k);
        shadowDeep.setColor(Ui.alpha(0xFF000000, tone(0.14f, 0.30f) + tone(0.18f, 0.30f) * fc
                + Ui.clamp(lift) * 0.14f));
        shadows.draw(c, tmp, rad, DEEP_BLUR * k, shadowDeep);
        c.restore();
        int[] style = TILE_STYLE.get(it.key);
        if (it.logo != null && style != null) {
            // Branded tile: vertical gradient, plus a glow from the top edge while focused.
            if (tileShaders.length != shelf.size() || tileShaderH != h) {
                tileShaders = new LinearGradient[shelf.size()];
                tileShaderH = h;
                tileGlow = new LinearGradient(0, oy, 0, 0, 0x14FFFFFF,
                        0xFFFFFF, Shader.TileMode.CLAMP);
            }
            if (tileShaders[i] == null)
                tileShaders[i] = new LinearGradient(0, oy, 0, oy + h,
                        style[0], style[1], Shader.TileMode.CLAMP);
            c.save();
            c.translate(cx, cy);
            c.scale(scale, scale);
            tmp.set(ox, oy, ox + w, oy + h);
            tileFill.setShader(tileShaders[i]);
            tileFill.setAlpha(0xFF);
            c.drawRoundRect(tmp, rad, rad, tileFill);
            if (fc > 0.01f) {
                tileFill.setShader(tileGlow);
                tileFill.setAlpha(Math.round(255f * fc));
                c.drawRoundRect(tmp, rad, rad, tileFill);
                tileFill.setAlpha(0xFF);
            }
            tileFill.setShader(null);
            c.restore();
            drawLogo(c, it, cell, scale, style[2]);
        } else if (it.logo != null) {
            // No style: the logo on a plain dark seat.
            tileFill.setShader(null);
            tileFill.setColor(0xFF161618);
            c.drawRoundRect(cell, radS, radS, tileFill);
            drawLogo(c, it, cell, scale, 0);
        } else if (it.tile != null) {
            roundImage(c, it.tile, cell, radS);
        }
    }

    private void drawLogo(Canvas c, HomeApps.Item it, RectF r, float scale, int ink) {
        // Ink mode 2 uses the dark logo when the item has one; mode 1 tints the logo white below.
        Bitmap bm = crispLogo(it, ink == 2 && it.logoDark != null);
        if (bm == null) return;
        // The logo is pre-scaled for a 1.2x tile, so it is drawn at scale / 1.2.
        float s = scale / 1.2f;
        float w = bm.getWidth() * s, h = bm.getHeight() * s;
        float pixelX = r.centerX() - w / 2f;
        float pixelY = r.centerY() - h / 2f;
        // At scale 1.2 (full focus), s is 1 and the logo is snapped to whole pixels to stay sharp;
        // while smaller, fractional positions are kept so it does not jitter as it scales.
        if (s > 0.998f) {
            pixelX = Math.round(pixelX);
            pixelY = Math.round(pixelY);
        }
        tmp.set(pixelX, pixelY, pixelX + w, pixelY + h);
        bitmapPaint.setColorFilter(ink == 1 ? whiteLogo : null);
        c.drawBitmap(bm, null, tmp, bitmapPaint);
        bitmapPaint.setColorFilter(null);
    }

    // Downsample a source logo to the painted size so a large asset is not resampled every frame.
    private Bitmap crispLogo(HomeApps.Item it, boolean dark) {
        Bitmap source = dark ? it.logoDark : it.logo;
        if (tileRects.length == 0) return source;
        // All shelf tiles share one width, so the first tile's width stands for all of them in the
        // key.
        String key = it.key + "@" + System.identityHashCode(source) + "@" + Math.round(tileRects[0].width());
        Bitmap cached = crispLogos.get(key);
        if (cached != null) return cached;
        float maxW = tileRects[0].width() * 1.2f, maxH = tileRects[0].height() * 1.2f;
        float sw = source.getWidth(), sh = source.getHeight();
        // Ink coverage is floored at 0.08 so a very thin logo is not blown up without bound.
        float ink = Math.max(0.08f, it.logoInk);
        float sizeFit = (float) Math.sqrt(maxW * maxH * 0.085f / (sw * sh * ink))
                * it.logoScale;
        float fit = Math.min(sizeFit, Math.min(maxW * 0.76f / sw, maxH * 0.58f / sh));
        int tw = Math.round(sw * fit), th = Math.round(sh * fit);
        Bitmap out = downscale(source, tw, th);
        crispLogos.put(key, out);
        return out;
    }

    /**
     * Halves the bitmap while both halves stay at or above the target, then does one final scale,
     * which keeps quality better than a single big reduction. Example: 1000x500 to 183x46 goes
     * 500x250, 250x125, then 183x46. Intermediate bitmaps are recycled, never the source.
     */
    private static Bitmap downscale(Bitmap source, int width, int height) {
        int targetWidth = Math.max(1, width), targetHeight = Math.max(1, height);
        Bitmap current = source;
        while (current.getWidth() / 2 >= targetWidth && current.getHeight() / 2 >= targetHeight) {
            Bitmap next = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            if (current != source) current.recycle();
            current = next;
        }
        Bitmap out = Bitmap.createScaledBitmap(current, targetWidth, targetHeight, true);
        if (current != source && current != out) current.recycle();
        return out;
    }

    private void roundImage(Canvas c, Bitmap bm, RectF r, float rad) {
        // Outside legacy mode the bitmap is clipped to a rounded path; legacy mode uses a cached
        // BitmapShader instead.
        if (!Ui.LEGACY) {
            // Clip to the rounded rect and draw the bitmap into it.
            clip.reset();
            clip.addRoundRect(r, rad, rad, Path.Direction.CW);
            c.save();
            c.clipPath(clip);
            c.drawBitmap(bm, null, r, bitmapPaint);
            c.restore();
            return;
        }
        BitmapShader bsh = imageShaders.get(bm);
        // Map the bitmap onto r with a scale-only shader matrix.
        float sx = r.width() / bm.getWidth(), sy = r.height() / bm.getHeight();
        imageMatrix.setScale(sx, sy);
        imageMatrix.postTranslate(r.left, r.top);
        bsh.setLocalMatrix(imageMatrix);
        imageFill.setShader(bsh);
        c.drawRoundRect(r, rad, rad, imageFill);
        imageFill.setShader(null);
    }

    // ── Drawer ──────────────────────────────────────────────────────────────

    private static List<HomeApps.Item> drawerList(Context context) {
        // Inputs come first and shortcuts after, which setDrawerItems relies on to count the
        // inputs group.
        List<HomeApps.Item> list = HomeApps.allInputs(context);
        list.addAll(HomeApps.drawerShortcuts());
        return list;
    }

    /**
     * Counts the leading inputs and replaces the list. Repaint is needed when a key or a connected
     * flag differs, and springs are rebuilt only when the count changes.
     */
    private void setDrawerItems(List<HomeApps.Item> items) {
        // Leading items of kind 1 or 2 form the inputs group.
        int inputs = 0;
        while (inputs < items.size() && (items.get(inputs).kind == 2 || items.get(inputs).kind == 1)) inputs++;
        boolean same = items.size() == drawerItems.size();
        for (int i = 0; same && i < items.size(); i++)
            same = items.get(i).key.equals(drawerItems.get(i).key)
                    && items.get(i).connected == drawerItems.get(i).connected;
        drawerItems = items;
        drawerInputs = inputs;
        if (drawerFocus.length != items.size()) {
            drawerFocus = new Spring[items.size()];
            drawerRects = new RectF[items.size()];
            for (int i = 0; i < drawerFocus.length; i++) {
                drawerFocus[i] = new Spring(0.28f, 0.85f, 0f);
                drawerRects[i] = new RectF();
            }
            drawerIndex = Math.min(drawerIndex, Math.max(0, items.size() - 1));
            retarget(true);
        }
        layoutDrawer();
        if (!same) drawerDirty = true;
    }

    private void layoutDrawer() {
        // Tile width fits all items and gaps into the span, capped at 230 design units. With 6
        // items and 3 inputs (two groups): (1760 - 4 * 18 - 56) / 6 = 272, so tiles are 230 wide.
        int n = drawerItems.size();
        float left = MARGIN * k, right = CONTENT_R * k, gap = 18f * k, groupGap = 56f * k;
        // Inputs and shortcuts form two groups when both are present.
        int groups = drawerInputs > 0 && drawerInputs < n ? 2 : 1;
        float span = right - left;
        float tw = Math.min(230f * k, (span - Math.max(0, n - groups) * gap - (groups - 1) * groupGap) / Math.max(1, n));
        float top = ROW_TOP * k;
        float x = left;
        for (int i = 0; i < n; i++) {
            // At the first shortcut, adding groupGap - gap on top of the normal gap makes the
            // space between groups exactly groupGap.
            if (i == drawerInputs && i > 0) x += groupGap - gap;
            drawerRects[i].set(x, top, x + tw, top + ROW_H * k);
            x += tw + gap;
        }
        float cardTop = CARDS_TOP * k;
        // The weather card takes 58.5 % of the span and the quotes card the rest, with 16 units on
        // each side of the split; either card takes the full width when the other is turned off.
        float split = span * 0.585f + left;
        boolean weather = Prefs.weather();
        boolean showQuotes = Prefs.quotes() && HomeData.active().length > 0;
        weatherCard.set(left, cardTop, showQuotes ? split - 16f * k : right, cardTop + CARDS_H * k);
        quotesCard.set(weather ? split + 16f * k : left, cardTop, right, cardTop + CARDS_H * k);
        drawerDirty = true;
    }

    /**
     * Opens the drawer and focuses the drawer item closest horizontally to the focused shelf tile,
     * snapping its spring so the focus appears at once; callers run retarget afterwards.
     */
    private void openDrawer() {
        if (drawerItems.isEmpty()) return;
        drawerOpen = true;
        drawer.target = 1f;
        zone = Z_DRAWER;
        drawerIndex = shelf.isEmpty() ? 0 : nearest(drawerRects, tileRects[shelfIndex].centerX());
        for (int i = 0; i < drawerFocus.length; i++) drawerFocus[i].snap(i == drawerIndex ? 1f : 0f);
        drawerDirty = true;
    }

    /**
     * Mirrors openDrawer: the shelf tile closest to the focused drawer item gets focus.
     */
    private void closeDrawer() {
        drawerOpen = false;
        drawer.target = 0f;
        zone = Z_SHELF;
        for (Spring spring : drawerFocus) spring.snap(0f);
        if (!shelf.isEmpty() && drawerIndex < drawerRects.length)
            shelfIndex = nearest(tileRects, drawerRects[drawerIndex].centerX());
    }

    private int drawerInk(float alpha) {
        // Drawer text colour: dark by day, white at night, with the given alpha.
        return Ui.alpha(tone(0xFF1D1D1F, 0xFFFFFFFF), alpha);
    }

    // Light glass with a drop shadow, cross-faded into dark glass by dark().
    private void drawerGlass(Canvas c, RectF r, float rad, float fill, int shadowColor, float drop) {
        // During a day/night change both glasses are drawn, the light one weighted by 1 - dark and
        // the dark one by dark.
        float dark = dark();
        if (dark < 0.999f) {
            tmp.set(r);
            tmp.offset(0f, drop);
            float light = 1f - dark;
            shadow.setColor(Ui.alpha(shadowColor, light));
            shadows.draw(c, tmp, rad, SHADOW_BLUR * k, shadow);
            scene.glass(c, r, rad, 0xFFFFFFFF, fill, 0, 0f, 0.02f, 1f, light);
        }
        if (dark > 0.001f) {
            scene.glass(c, r, rad, 0xFF111113, 0.4f, 0, 0f, 0.02f, 1f, dark);
        }
    }

	private void drawerCard(Canvas canvas, RectF card) {
		// Rounded glass behind a drawer card, with a faint shadow dropped 10 units.
		drawerGlass(canvas, card, 30f * k, 0.72f, 0x1a000000, 10f * k);
	}

	private void drawDrawer(Canvas canvas) {
		// Paint colours are set on each draw because they follow the night amount.
		if (drawerItems.isEmpty()) {
			return;
		}
		rowTitle.setColor(tone(L_DIM, -1275068417));
		cardTitle.setColor(tone(L_DIM, -1275068417));
		cardText.setColor(drawerInk(0.95f));
		cardDim.setColor(tone(L_DIM, -1375731713));
		cardDimRight.setColor(tone(L_FAINT, -1711276033));
		bigTemp.setColor(drawerInk(1f));
		hourPaint.setColor(tone(L_DIM, -1375731713));
		hourTemp.setColor(drawerInk(0.95f));
		pricePaint.setColor(drawerInk(0.95f));
		float mid = ROW_TITLE * k;
		if (drawerInputs > 0) {
			// Group titles sit above the first input and the first shortcut.
			canvas.drawText(Ui.tr("Entradas", "Inputs"), drawerRects[0].left + 4f * k, mid, rowTitle);
		}
		if (drawerInputs < drawerItems.size()) {
			canvas.drawText(Ui.tr("Atalhos", "Shortcuts"), drawerRects[drawerInputs].left + 4f * k, mid, rowTitle);
		}
		// The most focused tile is drawn last so it lies on top of its neighbours.
		int front = -1;
		for (int index = 0; index < drawerItems.size(); index++) {
			if (drawerFocus[index].value > 0.02f && (front < 0 || drawerFocus[index].value > drawerFocus[front].value)) {
				front = index;
			}
		}
		for (int index = 0; index < drawerItems.size(); index++) {
			if (index != front) {
				drawDrawerTile(canvas, index);
			}
		}
		if (front >= 0) {
			drawDrawerTile(canvas, front);
		}
		if (Prefs.weather()) {
			drawWeatherCard(canvas, weatherCard);
		}
		if (Prefs.quotes() && HomeData.active().length > 0) {
			drawQuotesCard(canvas, quotesCard);
		}
	}

	/**
	 * Draws one drawer tile, grown up to 7 % with focus. The glass is skipped when fully focused,
	 * since the opaque light fill covers it. Unconnected inputs (kind 2) use faint colours, which
	 * blend toward INK as focus rises.
	 */
	private void drawDrawerTile(Canvas canvas, int index) {
		HomeApps.Item item = drawerItems.get(index);
		float on = Ui.clamp(drawerFocus[index].value);
		float grow = 1f + 0.07f * on;
		RectF rect = drawerRects[index];
		float cx = rect.centerX(), cy = rect.centerY();
		cell.set(cx - rect.width() * grow / 2f, cy - rect.height() * grow / 2f,
				cx + rect.width() * grow / 2f, cy + rect.height() * grow / 2f);
		float radius = 20f * k * grow;
		if (on > 0.01f) {
			tmp.set(cell);
			tmp.offset(0, 12f * k * on);
			shadow.setColor(Ui.alpha(0xFF000000, 0.45f * on));
			shadows.draw(canvas, tmp, radius, SHADOW_BLUR * k, shadow);
		}
		if (on < 0.99f) {
			drawerGlass(canvas, cell, radius, 0.7f, 0x14000000, 6f * k);
		}
		if (on > 0.01f) {
			fill.setShader(null);
			fill.setColor(Ui.alpha(0xFFF5F5F7, on));
			canvas.drawRoundRect(cell, radius, radius, fill);
		}
		boolean fade = (item.kind == 2) && !item.connected;
		int color = blend(tone(fade ? L_FAINT : L_INK, fade ? 1811939327 : -218103809),
				INK, on);
		Symbols.draw(getContext(), canvas, item.symbol, cx, cell.top + cell.height() * 0.4f,
				34f * k * grow, color);
		drawerLabel.setColor(color);
		drawerLabel.setTextSize(23f * k * grow);
		float inner = cell.width() - 16f * k;
		float wide = drawerLabel.measureText(item.label);
		// Shrinks long labels proportionally, but not below 18 units; for example, inner 200 and
		// measured 250 gives 23 * 200 / 250 = 18.4. Anything still too wide is ellipsized below.
		if (wide > inner) {
			drawerLabel.setTextSize(Math.max(18f * k * grow, 23f * k * grow * inner / wide));
		}
		fitPaint.set(drawerLabel);
		canvas.drawText(TextUtils.ellipsize(item.label, fitPaint, inner, TextUtils.TruncateAt.END).toString(),
				cx, cell.top + cell.height() * 0.8f, drawerLabel);
		// Puts back the base size so the next tile measures from it.
		drawerLabel.setTextSize(23f * k);
	}

	/**
	 * In legacy mode the card text is cached in a Snapshot keyed by drawerCardsKey, so it is
	 * painted again only when the data, language, theme or minute changes.
	 */
	private void drawWeatherCard(Canvas canvas, RectF card) {
		drawerCard(canvas, card);
		if (Ui.LEGACY) {
			weatherSnapshot.draw(canvas, card, drawerCardsKey(), c -> drawWeather(c, card));
			return;
		}
		drawWeather(canvas, card);
	}

	private void drawWeather(Canvas canvas, RectF card) {
		// All strings come from refreshDrawerText's caches, so this method only measures and
		// draws.
		refreshDrawerText();
		float pad = 34f * k;
		float left = card.left + pad;
		canvas.drawText(weatherTitle, left, card.top + 54f * k, cardTitle);
		HomeData.Weather weather = textWeather;
		if (Double.isNaN(weather.temp)) {
			canvas.drawText(Ui.tr("Sem dados do clima agora.", "No weather data right now."),
					left, card.top + 120f * k, cardDim);
			return;
		}
		String icon = Symbols.weather(weather.code, weather.isDay);
		float iconSize = 52f * k;
		float iconWide = Symbols.width(getContext(), icon, iconSize);
		Symbols.draw(getContext(), canvas, icon, left + iconWide / 2f, card.top + 132f * k, iconSize, drawerInk(0.95f));
		canvas.drawText(nowTemp, left + iconWide + 18f * k - Ui.leftBearing(bigTemp, nowTemp),
				card.top + 170f * k, bigTemp);
		canvas.drawText(HomeData.condition(weather.code, weather.isDay), left,
				card.top + 220f * k, cardText);
		canvas.drawText(highLow, left, card.top + 258f * k, cardDim);
		float divide = card.left + 392f * k;
		fill.setShader(null);
		fill.setColor(tone(0x1a000000, 0x24FFFFFF));
		canvas.drawRoundRect(divide - k, card.top + 34f * k, divide + k,
				card.bottom - 34f * k, k, k, fill);
		float strip = divide + 30f * k;
		// The hour strip is split into six equal cells, starting at the first upcoming hour chosen
		// in refreshDrawerText.
		float cell = (card.right - 30f * k - strip) / 6f;
		for (int slot = weatherHourStart; slot < weather.hours.size() && slot < weatherHourStart + 6; slot++) {
			float cx = strip + (slot - weatherHourStart + 0.5f) * cell;
			canvas.drawText(hourText[slot - weatherHourStart], cx, card.top + 96f * k, hourPaint);
			Symbols.draw(getContext(), canvas, Symbols.weather(weather.hourCode.get(slot), weather.hourDay.get(slot)),
					cx, card.top + 142f * k, 30f * k, drawerInk(0.9f));
			canvas.drawText(hourTempText[slot - weatherHourStart], cx, card.top + 196f * k, hourTemp);
		}
		float footY = card.top + 258f * k;
		float footX = strip;
		if (weather.sunrise != 0) {
			// sunItem returns its right end, so sunset is placed 36 units after the sunrise text.
			footX = sunItem(canvas, "sunrise", sunriseText, footX, footY) + 36f * k;
		}
		if (weather.sunset != 0) {
			sunItem(canvas, "sunset", sunsetText, footX, footY);
		}
	}

	/**
	 * Keeps two text caches. Weather strings are rebuilt when the weather object, the local hour,
	 * prefs or language change; price strings when the price or fiat timestamps, the minute, prefs
	 * or language change. The hour is taken in the weather's time zone.
	 */
	private void refreshDrawerText() {
		HomeData.Weather weather = data.weather;
		boolean flipped = Prefs.version != textPrefs || !Ui.language.equals(textLanguage);
		textPrefs = Prefs.version;
		textLanguage = Ui.language;
		long now = System.currentTimeMillis();
		long hour = (now + weather.zone.getOffset(now)) / 3_600_000L;
		if (weather != textWeather || flipped || hour != textWeatherHour) {
			textWeatherHour = hour;
			weatherHourStart = HomeData.firstHour(weather, System.currentTimeMillis());
			textWeather = weather;
			weatherTitle = Prefs.city().isEmpty() ? Ui.tr("Clima", "Weather") : Prefs.city();
			nowTemp = HomeData.degrees(weather.temp);
			highLow = Ui.ru
					? "Макс. " + HomeData.degrees(weather.max) + "   Мин. " + HomeData.degrees(weather.min)
					: Ui.en
					? "H:" + HomeData.degrees(weather.max) + "   L:" + HomeData.degrees(weather.min)
					: Ui.de
					? "H:" + HomeData.degrees(weather.max) + "   T:" + HomeData.degrees(weather.min)
					: "Máx. " + HomeData.degrees(weather.max) + "   Mín. " + HomeData.degrees(weather.min);
			for (int slot = weatherHourStart; slot < weather.hours.size() && slot < weatherHourStart + 6; slot++) {
				hourText[slot - weatherHourStart] = HomeData.hour(weather.hours.get(slot), weather.zone);
				hourTempText[slot - weatherHourStart] = HomeData.degrees(weather.hourTemp.get(slot));
			}
			sunriseText = Ui.tr("Nascer ", "Sunrise ") + Ui.time(weather.sunrise);
			sunsetText = Ui.tr("Pôr do sol ", "Sunset ") + Ui.time(weather.sunset);
		}
		long minute = System.currentTimeMillis() / 60_000L;
		if (data.pricesAt != textPricesAt || data.fiatAt != textFiatAt || minute != textMinute || flipped) {
			textFiatAt = data.fiatAt;
			textPricesAt = data.pricesAt;
			textMinute = minute;
			boolean coin = false, fiat = false;
			for (int id : HomeData.active()) {
				if (HomeData.fiat(id)) {
					fiat = true;
				} else {
					coin = true;
				}
			}
			String age = HomeData.staleness(data.pricesAt, 300_000L);
			// Coins show the staleness text, or a 24-hour label when fresh; fiat rates add their
			// source date, joined with a dot if both kinds are active.
			staleText = coin ? (age.isEmpty() ? Ui.tr("Cripto 24h", "Crypto 24h") : age) : "";
			if (fiat) {
				staleText += (coin ? " · " : "") + Ui.tr("BC ", "CBR ") + (data.fiatDate.isEmpty() ? "—" : data.fiatDate);
			}
			for (int id = 0; id < HomeData.COINS.length; id++) {
				priceText[id] = HomeData.money(id, data.prices[id]);
				changeText[id] = HomeData.change(data.changes[id]);
			}
		}
	}

	/**
	 * Draws a small symbol and its text on one baseline and returns the x where the text ends.
	 */
	private float sunItem(Canvas canvas, String icon, String text, float left, float baseline) {
		float size = 22f * k;
		float wide = Symbols.width(getContext(), icon, size);
		Symbols.draw(getContext(), canvas, icon, left + wide / 2f, baseline - Ui.halfCap(cardDim), size,
				tone(L_DIM, -1275068417));
		canvas.drawText(text, left + wide + 10f * k, baseline, cardDim);
		return left + wide + 10f * k + cardDim.measureText(text);
	}

	private void drawQuotesCard(Canvas canvas, RectF card) {
		drawerCard(canvas, card);
		if (Ui.LEGACY) {
			quotesSnapshot.draw(canvas, card, drawerCardsKey(), c -> drawPrices(c, card));
			return;
		}
		drawPrices(canvas, card);
	}

	/**
	 * Everything that changes a cached drawer card is in this key. The float bits of the night
	 * amount make each fade step repaint, and the minute makes staleness labels update.
	 */
	private String drawerCardsKey() {
		return data.weatherAt + "|" + data.fiatAt + "|" + data.pricesAt + "|" + Prefs.version
				+ "|" + Ui.language + "|" + Float.floatToIntBits(dark())
				+ "|" + (System.currentTimeMillis() / 60_000L);
	}

	/**
	 * Lays out one row per active coin. Row pitch is min(52, 196 / count), so 5 coins get 39.2
	 * units; more than 4 coins also use smaller text. The two text sizes are saved and restored so
	 * other users of the paints are unaffected.
	 */
	private void drawPrices(Canvas canvas, RectF card) {
		float left = card.left + 34f * k;
		float right = card.right - 34f * k;
		refreshDrawerText();
		canvas.drawText(Ui.tr("Cotações", "Rates"), left, card.top + 54f * k, cardTitle);
		canvas.drawText(staleText, right, card.top + 54f * k, cardDimRight);
		int[] coins = HomeData.active();
		float row = Math.min(52f, 196f / Math.max(1, coins.length));
		float nameSize = cardText.getTextSize(), valueSize = pricePaint.getTextSize();
		cardText.setTextSize((coins.length > 4 ? 24 : 29) * k);
		pricePaint.setTextSize((coins.length > 4 ? 23 : 26) * k);
		float icon = Ui.cap(cardText);
		for (int slot = 0; slot < coins.length; slot++) {
			int id = coins[slot];
			float baseline = card.top + (100f + row * slot) * k;
			float cx = left, cy = baseline - icon / 2f;
			float wide = Glyphs.width(getContext(), HomeData.COINS[id], icon);
			Glyphs.coin(getContext(), canvas, HomeData.COINS[id], cx + 14f * k, cy, icon, tone(L_DIM, -855638017));
			canvas.drawText(HomeData.coinName(id), cx + 30f * k + Math.max(wide, 28f * k) / 2f, baseline, cardText);
			canvas.drawText(priceText[id], right - 128f * k, baseline, pricePaint);
			double change = data.changes[id];
			if (!Double.isNaN(change)) {
				int tone = change >= 0
						? tone(-14382531, UP_COLOR)
						: tone(-2686955, DOWN_COLOR);
				// The change pill's half height is 17 units or half the row less 3 units,
				// whichever is smaller, so pills never touch.
				float pill = Math.min(17f, (row - 3f) / 2f) * k;
				tmp.set(right - 108f * k, cy - pill, right, cy + pill);
				fill.setShader(null);
				fill.setColor(Ui.alpha(tone, 0.2f));
				canvas.drawRoundRect(tmp, 17f * k, 17f * k, fill);
				changePaint.setColor(tone);
				canvas.drawText(changeText[id], tmp.centerX(), cy + Ui.halfCap(changePaint), changePaint);
			}
		}
		cardText.setTextSize(nameSize);
		pricePaint.setTextSize(valueSize);
	}

	/**
	 * Re-aims every focus spring group at the current zone and index. Only the active zone's group
	 * gets a target of 1, and an open sheet turns all of them off. It also relays out the top row,
	 * shows the focused card's backdrop and starts resolving its link ahead of time.
	 */
	private void retarget(boolean immediate) {
		layoutLight();
		if (!cards.isEmpty()) {
			Recs.Pick pick = cards.get(Math.min(cardIndex, cards.size() - 1));
			Backdrop first = recs.backdrop(pick);
			if (first != null) {
				showBackdrop(first);
			}
			watchLinks.resolve(pick, null);
		}
		// Zones: 0 status, 1 hero, 2 shelf tiles, 3 drawer, 4 top row, 5 cards.
		boolean repaint = aim(tileFocus, !sheetOpen && zone == Z_SHELF ? shelfIndex : -1, immediate);
		boolean chrome = aim(statusFocus, !sheetOpen && zone == Z_STATUS ? statusIndex : -1, immediate);
		boolean drawerMoved = aim(drawerFocus, !sheetOpen && zone == Z_DRAWER ? drawerIndex : -1, immediate);
		// Compared before assignment so a change of the hero target marks the top layer dirty.
		boolean moved = heroFocus.target != (sheetOpen || zone != Z_HERO ? 0 : 1);
		heroFocus.target = sheetOpen || zone != Z_HERO ? 0f : 1f;
		if (immediate) {
			heroFocus.snap(heroFocus.target);
		}
		boolean topMoved = aim(topFocus, !sheetOpen && zone == Z_TOP ? topIndex : -1, immediate);
		moved |= topMoved;
		chrome |= topMoved;
		moved |= aim(cardFocus, !sheetOpen && zone == Z_CARDS ? cardIndex - cardStart : -1, immediate);
		repaint |= immediate;
		chrome |= immediate;
		moved |= immediate;
		tilesDirty |= repaint;
		statusDirty |= chrome;
		heroDirty |= moved;
		drawerDirty |= drawerMoved || immediate;
		spoken.focusMoved();
	}

	/**
	 * Sets target 1 at index at and 0 elsewhere, so -1 turns the whole group off; returns whether
	 * any target changed.
	 */
	private static boolean aim(Spring[] run, int at, boolean immediate) {
		boolean moved = false;
		for (int index = 0; index < run.length; index++) {
			float target = index == at ? 1f : 0f;
			moved |= run[index].target != target;
			run[index].target = target;
			if (immediate) {
				run[index].snap(target);
			}
		}
		return moved;
	}

    /**
     * Replaces the sheet list and rebuilds every grid spring and label.
     */
    private void setOthers(List<HomeApps.Item> others) {
        this.others = others;
        gridFocus = new Spring[others.size()];
        for (int i = 0; i < gridFocus.length; i++) gridFocus[i] = new Spring(0.30f, 0.82f, 0f);
        gridLabels = null;
        gridIndex = Math.min(gridIndex, Math.max(0, others.size() - 1));
        retargetGrid(true);
        gridDirty = true;
    }

    /**
     * Opens the sheet at the first app with the scroll reset; retarget then turns off all home
     * focus because sheetOpen is now true.
     */
    private void openSheet() {
        sheetOpen = true;
        gridIndex = 0;
        scroll.snap(0f);
        retargetGrid(true);
        retarget(false);
        sheet.target = 1f;
        gridDirty = true;
    }

    private void closeSheet() {
        sheetOpen = false;
        sheet.target = 0f;
        retarget(false);
    }

    /**
     * Keeps the focused row inside a window of up to three rows. With 23 apps (5 rows) and
     * gridIndex 17 (row 3), a scroll of 0 becomes 3 - 3 + 1 = 1. The result is clamped to 0..rows
     * - visible, here 0..2.
     */
    private void retargetGrid(boolean instant) {
        for (int i = 0; i < gridFocus.length; i++) {
            gridFocus[i].target = (sheetOpen && i == gridIndex) ? 1f : 0f;
            if (instant) gridFocus[i].snap(gridFocus[i].target);
        }
        int rows = Math.max(1, (others.size() + COLUMNS - 1) / COLUMNS);
        int visible = Math.min(rows, VISIBLE_ROWS);
        int row = gridIndex / COLUMNS;
        // Minimal scrolling: move only when the row would fall outside the window.
        float top = scroll.target;
        if (row < top) top = row; else if (row > top + visible - 1) top = row - visible + 1;
        scroll.target = Math.max(0, Math.min(rows - visible, top));
        if (instant) scroll.snap(scroll.target);
        spoken.focusMoved();
    }

    private void drawSheet(Canvas canvas) {
        // A translucent black wash covers the home screen behind the grid.
        canvas.drawColor(0xa8000000);
        float s = k;
        float offset = scroll.value * GRID_ROW * s;
        canvas.drawText(Ui.tr("Todos os Apps", "All Apps"), w / 2f, 124f * s - offset, sheetTitle);
        int count = others.size();
        // Labels are ellipsized once per list size, then reused.
        if (gridLabels == null || gridLabels.length != count) {
            gridLabels = new String[count];
            for (int i = 0; i < count; i++) {
                gridLabels[i] = TextUtils.ellipsize(others.get(i).label, gridLabel, 290f * s, TextUtils.TruncateAt.END).toString();
            }
        }
        float left = 130f * s;
        float top = GRID_TOP * s;
        for (int i = 0; i < count; i++) {
            int row = i / COLUMNS;
            int col = i % COLUMNS;
            float y = top + row * GRID_ROW * s - offset;
            // Rows fully above or below the screen are skipped.
            if (y > h || y + GRID_ROW * s < 0) continue;
            float x = left + col * 340f * s;
            gridCell.set(x, y, x + GRID_W * s, y + GRID_H * s);
            float f = gridFocus[i].value;
            drawCard(canvas, others.get(i).tile, gridCell, GRID_RADIUS * s, f, 0.08f);
            // drawCard has just left the scaled bounds in cell, which activate() later passes as
            // the launch origin.
            if (sheetOpen && i == gridIndex) focusedCell.set(cell);
            gridLabel.setColor(blend(0x99ffffff, 0xffffffff, Ui.clamp(f)));
            canvas.drawText(gridLabels[i], gridCell.centerX(), gridCell.bottom + (40f + 6f * f) * s, gridLabel);
        }
    }

    /**
     * Draws an app card grown by boost * focus about its centre, with a shadow, sheen and rim that
     * fade in with focus and a light dark veil that fades out.
     */
    private void drawCard(Canvas canvas, Bitmap tile, RectF r, float radius, float focus, float boost) {
        float scale = 1f + boost * focus;
        float cx = r.centerX();
        float cy = r.centerY();
        cell.set(cx - r.width() * scale / 2f, cy - r.height() * scale / 2f,
                cx + r.width() * scale / 2f, cy + r.height() * scale / 2f);
        float rr = radius * scale;
        float focal = Ui.clamp(focus);

        if (focus > 0.01f) {
            tmp.set(cell);
            tmp.offset(0f, 16f * k * focus);
            shadow.setColor(Ui.alpha(0xff000000, 0.55f * focal));
            shadows.draw(canvas, tmp, rr, SHADOW_BLUR * k, shadow);
        }

        if (tile != null) roundImage(canvas, tile, cell, rr);

        if (focus > 0.01f) {
            float h = r.height();
            // The sheen runs from the top edge to the centre in card-local coordinates, so one
            // gradient serves every card of that height.
            if (cardSheen == null || cardSheenH != h) {
                cardSheen = new LinearGradient(0f, -h / 2f, 0f, 0f, 0x1affffff, 0x00ffffff, Shader.TileMode.CLAMP);
                cardSheenH = h;
            }
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(scale, scale);
            tmp.set(-r.width() / 2f, -h / 2f, r.width() / 2f, h / 2f);
            sheen.setShader(cardSheen);
            sheen.setAlpha(Math.round(255 * focal));
            canvas.drawRoundRect(tmp, radius, radius, sheen);
            sheen.setAlpha(255);
            canvas.restore();
        }

        if (focal < 0.99f) {
            veil.setColor(Ui.alpha(0xff000000, 0.08f * (1f - focal)));
            canvas.drawRoundRect(cell, rr, rr, veil);
        }

        border.setColor(0x14ffffff);
        canvas.drawRoundRect(cell, rr, rr, border);

        if (focus > 0.01f) {
            rim.setShader(null);
            rim.setColor(Ui.alpha(0xffffffff, 0.40f * focal));
            // The rim is drawn thinner here and the shared paint's usual width is put back
            // afterwards.
            rim.setStrokeWidth(1.5f * k);
            canvas.drawRoundRect(cell, rr, rr, rim);
            rim.setStrokeWidth(2.5f * k);
        }
    }

    /**
     * Queues the message for display and announces it to accessibility at once; tickToast shows it
     * when earlier toasts are done.
     */
    void showToast(String message) {
        toasts.add(message);
        announceForAccessibility(message);
        wake();
    }

    // Expires the current toast, shows the next queued one; true while it fades in or out.
    private boolean tickToast(long uptime) {
        // The toast layer is only invalidated while the toast fades in (first 350 ms) or out
        // (after 5550 ms); the rest of the time it stays still.
        if (toast != null && uptime - toastAt > TOAST_MS) {
            toast = null;
            toastLayer.invalidate();
        }
        // Waits for the paints, so toasts queued before the first layout appear once the size is
        // known.
        if (toast == null && toastPaint != null) {
            String next = toasts.poll();
            if (next != null) {
                toast = layout(next);
                toastAt = uptime;
            }
        }
        if (toast == null) return false;
        long age = uptime - toastAt;
        boolean live = age < 350L || age > 5550L;
        if (live) toastLayer.invalidate();
        return live;
    }

    private void drawToast(Canvas canvas) {
        if (toast == null) return;
        float age = (SystemClock.uptimeMillis() - toastAt) / 1000f;
        // Alpha is the smaller of the 0.3 s fade-in and the 0.4 s fade-out before 6 s; at age 5.8
        // s it is (6 - 5.8) / 0.4 = 0.5. The pill also slides up to 16 units as it fades.
        float alpha = Math.min(Ui.clamp(age / 0.3f), Ui.clamp((6f - age) / 0.4f));
        if (alpha <= 0f) return;
        float padX = 28f * k;
        float padY = 18f * k;
        float gap = 16f * k;
        float iconSize = 26f * k;
        float iconW = Symbols.width(getContext(), "bell", iconSize);
        float pillW = iconW + gap + toast.getWidth() + padX * 2f;
        float pillH = toast.getHeight() + padY * 2f;
        float slide = (1f - alpha) * 16f * k;
        tmp.set((w - pillW) / 2f, 64f * k - slide, (w + pillW) / 2f, 64f * k - slide + pillH);
        // The pill is drawn into an offscreen layer 4 px larger on each side so glass, icon and
        // text fade together.
        int save = canvas.saveLayerAlpha(tmp.left - 4f, tmp.top - 4f, tmp.right + 4f, tmp.bottom + 4f, Math.round(alpha * 255f));
        scene.glass(canvas, tmp, Math.min(tmp.height() / 2f, 32f * k), 0xff111113, 0.55f, 0, 0f, 0.02f, 1f);
        Symbols.draw(getContext(), canvas, "bell", tmp.left + padX + iconW / 2f, tmp.centerY(), iconSize, 0xebffffff);
        canvas.translate(tmp.left + padX + iconW + gap, tmp.top + padY);
        toast.draw(canvas);
        canvas.restoreToCount(save);
    }

    private StaticLayout layout(String message) {
        // Width is the text's natural width up to 720 design units and at least 1; long text wraps
        // to at most two lines with an ellipsis.
        int max = Math.round(720f * k);
        int width = (int) Math.min(max, Math.ceil(Layout.getDesiredWidth(message, toastPaint)));
        return StaticLayout.Builder.obtain(message, 0, message.length(), toastPaint, Math.max(1, width))
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    // Notices newer than the last one seen and from the last 24h show as toasts.
    private void checkNotices() {
        Context appContext = getContext().getApplicationContext();
        LOADER.execute(() -> {
            // Runs on LOADER. Notices are read from last to first, and the newest seen time is
            // saved before posting, so the same notice is not shown twice even if this view stops
            // first.
            JSONArray notices = HomeMode.state(appContext).optJSONArray("notices");
            if (notices == null) return;
            long seen = ui.getLong("seenNotice", 0);
            long day = System.currentTimeMillis() - 86400000L;
            List<String> fresh = new ArrayList<>();
            long newest = seen;
            for (int i = notices.length() - 1; i >= 0; i--) {
                JSONObject notice = notices.optJSONObject(i);
                if (notice == null) continue;
                long at = notice.optLong("at");
                // Skips notices already seen and those older than 24 hours.
                if (at <= seen || at < day) continue;
                fresh.add(notice.optString("text"));
                newest = Math.max(newest, at);
            }
            if (newest > seen) ui.edit().putLong("seenNotice", newest).apply();
            if (fresh.isEmpty()) return;
            handler.post(() -> {
                for (String text : fresh) showToast(text);
            });
        });
    }

    /**
     * Builds all four lists on LOADER and applies them in one posted runnable, so the fields only
     * ever change on the main thread.
     */
    private void reload() {
        // Lists load off the main thread; the fields change on it.
        Context c = getContext().getApplicationContext();
        LOADER.execute(() -> {
            List<HomeApps.Item> nextShelf = HomeApps.shelf(c, true);
            List<HomeApps.Item> nextStatus = statusList(c);
            List<HomeApps.Item> nextDrawer = drawerList(c);
            List<HomeApps.Item> nextOthers = HomeApps.others(c);
            handler.post(() -> {
                setShelf(nextShelf);
                setStatusItems(nextStatus);
                setDrawerItems(nextDrawer);
                // The sheet list is kept while the sheet is open so its grid index stays valid.
                if (!sheetOpen) setOthers(nextOthers);
            });
        });
    }

    // OK: a tap fires on release, a hold enters reorder.

    boolean onKey(KeyEvent event) {
        // Every key counts as interaction and wakes the frame loop. Reorder mode takes keys first,
        // and any key other than OK disarms a pending hold.
        lastInteractionAt = SystemClock.uptimeMillis();
        wake();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (reordering) return reorderKey(event, down);
        int code = event.getKeyCode();
        if (down && code != KeyEvent.KEYCODE_DPAD_CENTER
                && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            holdArmed = false;
            handler.removeCallbacks(holdStart); // any other input kills a pending hold
        }
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                // Back acts on release, and only for a press seen here that was not cancelled.
                if (down) {
                    if (event.getRepeatCount() == 0) backDown = true;
                } else {
                    if (backDown && !event.isCanceled()) back();
                    backDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // The first OK press arms the hold timer only if the focused tile can be
                // reordered. A release activates the focus unless the hold already started
                // reorder, the press was cancelled, or Spoken declines the click.
                if (down) {
                    if (event.getRepeatCount() == 0) {
                        okDown = true;
                        okHeld = false;
                        handler.removeCallbacks(holdStart);
                        holdArmed = canReorder();
                        if (holdArmed) handler.postDelayed(holdStart, HOLD_MS);
                    } else if (okDown && holdArmed && event.isLongPress()) {
                        // The system's own long press also enters reorder.
                        startReorder();
                    }
                } else {
                    holdArmed = false;
                    handler.removeCallbacks(holdStart);
                    if (okDown && !okHeld && !event.isCanceled() && spoken.keyClick()) activate();
                    okHeld = false;
                    okDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (down) move(-1, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) move(1, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (down) move(0, -1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down) move(0, 1);
                return true;
            default:
                return false;
        }
    }

    /**
     * Back closes the sheet first, then the drawer or widget zone; on the shelf it does nothing
     * and makes no sound, and from any other zone it returns to the shelf.
     */
    private void back() {
        if (sheetOpen) {
            closeSheet();
        } else if (zone == Z_DRAWER || zone == WIDGETS) {
            closeDrawer();
            retarget(false);
        } else if (zone == Z_SHELF) {
            return;
        } else {
            zone = Z_SHELF;
            retarget(false);
        }
        click.move();
    }

    // The open sheet's grid takes the d-pad; otherwise focus moves within and between zones.
    private void move(int dx, int dy) {
        if (sheetOpen) {
            moveGrid(dx, dy);
            return;
        }
        // moveLight handles the shelf-to-cards, top row and card moves, so the switch below sees
        // only what it declines.
        if (moveLight(dx, dy)) return;
        switch (zone) {
            case Z_STATUS:
                // Left and right are clamped; at either end nothing changes and no click sounds.
                if (dx != 0) {
                    int next = Math.max(0, Math.min(statusItems.size() - 1, statusIndex + dx));
                    if (next == statusIndex) return;
                    statusIndex = next;
                } else {
                    // Down goes to the hero when it has a launch button, otherwise to the shelf
                    // tile nearest the focused icon.
                    if (dy <= 0) return;
                    if (hero != null && hero.button) {
                        zone = Z_HERO;
                    } else {
                        zone = Z_SHELF;
                        if (!shelf.isEmpty()) {
                            shelfIndex = nearest(tileRects, statusRects[statusIndex].centerX());
                        }
                    }
                }
                break;
            case Z_HERO:
                if (dx != 0) {
                    if (!browse(dx)) return;
                } else if (dy < 0) {
                    if (statusItems.isEmpty()) return;
                    zone = Z_STATUS;
                    statusIndex = 0;
                } else {
                    zone = Z_SHELF;
                }
                break;
            case Z_SHELF:
                if (dx != 0) {
                    int next = Math.max(0, Math.min(shelf.size() - 1, shelfIndex + dx));
                    if (next == shelfIndex) return;
                    shelfIndex = next;
                } else if (dy < 0) {
                    if (hero != null && hero.button) {
                        zone = Z_HERO;
                    } else {
                        if (statusItems.isEmpty()) return;
                        zone = Z_STATUS;
                        statusIndex = shelf.isEmpty() ? 0
                                : nearest(statusRects, tileRects[shelfIndex].centerX());
                    }
                } else {
                    if (drawerItems.isEmpty()) return;
                    openDrawer();
                }
                break;
            case WIDGETS: {
                // Left and right move among the available widget cards; up, or any key when the
                // current widget is not listed, returns to the drawer.
                List<Integer> list = widgets();
                int at = list.indexOf(widgetIndex);
                if (dy >= 0 && at >= 0) {
                    if (dx == 0) return;
                    int next = at + dx;
                    if (next < 0 || next >= list.size()) return;
                    widgetIndex = list.get(next);
                } else {
                    zone = Z_DRAWER;
                }
                break;
            }
            default:
                // In the drawer, left and right are clamped, up closes it, and down enters the
                // widget cards only when a spoken-feedback service is on.
                if (dx != 0) {
                    int next = Math.max(0, Math.min(drawerItems.size() - 1, drawerIndex + dx));
                    if (next == drawerIndex) return;
                    drawerIndex = next;
                } else if (dy < 0) {
                    closeDrawer();
                } else {
                    if (!talkBack() || widgets().isEmpty()) return;
                    zone = WIDGETS;
                    widgetIndex = widgets().get(0);
                }
                break;
        }
        retarget(false);
        click.move();
    }

    // Index of the rect whose horizontal centre is closest to x.
    private static int nearest(RectF[] rects, float x) {
        // Strict less-than keeps the first of equally near rectangles; with centres 100 and 300
        // and x = 200, index 0 wins.
        float best = Float.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < rects.length; i++) {
            float distance = Math.abs(rects[i].centerX() - x);
            if (distance < best) {
                index = i;
                best = distance;
            }
        }
        return index;
    }

    /**
     * Left and right stay within the current row. Up and down keep the column and clamp to the
     * last item; with 12 apps, index 7 moving down gives row 2, 10 + 2 = 12, clamped to 11.
     */
    private void moveGrid(int dx, int dy) {
        int count = others.size();
        if (count == 0) return;
        int col = gridIndex % COLUMNS;
        int row = gridIndex / COLUMNS;
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int target = gridIndex;
        if (dx != 0) {
            int next = gridIndex + dx;
            if (next >= 0 && next < count && next / COLUMNS == row) target = next;
        } else {
            int nextRow = row + dy;
            if (nextRow >= 0 && nextRow < rows) {
                target = Math.min(count - 1, nextRow * COLUMNS + col);
            }
        }
        if (target != gridIndex) {
            gridIndex = target;
            retargetGrid(false);
            click.move();
            gridDirty = true;
        }
    }

    /** OK on the focused element: drops a reorder, or opens what the current zone points at. */
    private void activate() {
        wake();
        if (reordering) {
            dropReorder();
            return;
        }
        // Bumping the counter cancels any link still resolving from an earlier OK.
        watchRequest++;
        // The widget zone has no OK action.
        if (!sheetOpen && zone == WIDGETS) return;
        HomeApps.Item item;
        RectF cell;
        if (sheetOpen) {
            if (others.isEmpty()) return;
            item = others.get(gridIndex);
            cell = focusedCell;
        } else if (zone == Z_HERO) {
            Recs.Pick pick = currentPick();
            if (pick == null || pick.pkg == null) return;
            if (WatchLinks.supports(pick)) {
                openRecommendation(pick, heroButton, Z_HERO);
                return;
            }
            item = HomeApps.app(pick.pkg, Recs.serviceName(pick));
            cell = heroButton;
        } else if (zone == Z_STATUS) {
            if (statusItems.isEmpty()) return;
            item = statusItems.get(statusIndex);
            cell = statusRects[statusIndex];
        } else if (zone == Z_DRAWER) {
            if (drawerItems.isEmpty()) return;
            item = drawerItems.get(drawerIndex);
            cell = drawerRects[drawerIndex];
        } else if (zone == Z_TOP) {
            // Top slots 0..2 are tabs, which select in place instead of launching.
            if (topIndex < 3) {
                selectTab(topIndex);
                return;
            }
            item = lightButtons.get(topIndex - 3);
            cell = topRects[topIndex];
        } else if (zone == Z_CARDS) {
            Recs.Pick pick = cardIndex < cards.size() ? cards.get(cardIndex) : null;
            if (pick == null || pick.pkg == null) return;
            cell = cardRects[cardIndex - cardStart];
            if (WatchLinks.supports(pick)) {
                openRecommendation(pick, cell, Z_CARDS);
                return;
            }
            item = HomeApps.app(pick.pkg, Recs.serviceName(pick));
        } else {
            if (shelf.isEmpty()) return;
            item = shelf.get(shelfIndex);
            cell = tileRects[shelfIndex];
        }
        click.open();
        // Kind 3 opens the all-apps sheet; kind 7 opens the drawer with focus on its first kind-2
        // item.
        if (item.kind == 3) {
            openSheet();
            return;
        }
        if (item.kind == 7) {
            openDrawer();
            for (int i = 0; i < drawerItems.size(); i++) {
                if (drawerItems.get(i).kind == 2) {
                    drawerIndex = i;
                    break;
                }
            }
            retarget(false);
            return;
        }
        // The launch rectangle is rounded to whole pixels; a failed open shows a toast naming the
        // item.
        if (!HomeApps.open(activity, item, this, Math.round(cell.left), Math.round(cell.top),
                Math.round(cell.width()), Math.round(cell.height()))) {
            showToast(Ui.tr("Não deu para abrir ", "Couldn't open ") + item.label + ".");
        }
    }

    /** Resolves a title link, then opens it if the same pick is still focused in the same zone. */
    private void openRecommendation(Recs.Pick pick, RectF cell, int fromZone) {
        click.open();
        // The request number, key and bounds are captured now because focus, the counter and the
        // shared rectangles may change before the link arrives.
        int request = watchRequest;
        String key = Recs.key(pick);
        int left = Math.round(cell.left);
        int top = Math.round(cell.top);
        int width = Math.round(cell.width());
        int height = Math.round(cell.height());
        showToast(Ui.tr("Abrindo título…", "Opening title…"));
        watchLinks.resolve(pick, uri -> {
            // The callback opens only if the view is running, no newer activate ran, focus is
            // still in the same zone and the same pick is still focused.
            if (!running || request != watchRequest || zone != fromZone) return;
            Recs.Pick now;
            if (fromZone == Z_CARDS) {
                now = cardIndex < cards.size() ? cards.get(cardIndex) : null;
            } else {
                now = currentPick();
            }
            if (now == null || !key.equals(Recs.key(now))) return;
            if (uri == null) {
                showToast(Ui.tr("Não foi possível obter o link. Tente novamente.",
                        "Couldn't get the title link. Try again."));
                return;
            }
            HomeApps.Item item = HomeApps.app(pick.pkg, Recs.serviceName(pick));
            item.uri = uri;
            if (!HomeApps.open(activity, item, this, left, top, width, height)) {
                showToast(Ui.tr("Não deu para abrir ", "Couldn't open ") + pick.title + ".");
            }
        });
    }

    /** Reorder is only possible for an app tile on the shelf, with at least two tiles. */
    private boolean canReorder() {
        // The sheet must be closed, focus must be on a valid shelf tile, and the shelf needs at
        // least two tiles.
        if (sheetOpen || zone != Z_SHELF || shelfIndex >= shelf.size() || shelf.size() < 2) return false;
        HomeApps.Item item = shelf.get(shelfIndex);
        return item.kind == 0 && item.pkg != null;
    }

    /** Long-press OK lifts the focused tile into reorder mode. */
    private void startReorder() {
        // Reached from the hold timer or the system long press, so it disarms the timer itself to
        // avoid running twice.
        handler.removeCallbacks(holdStart);
        holdArmed = false;
        if (reordering || !canReorder()) return;
        wake();
        // Marks the OK press as used, so its release does not also activate the tile.
        okHeld = true;
        reorderAnim = true;
        reordering = true;
        // A copy of the list from before the moves, used by dropReorder to detect a change and by
        // cancelReorder to restore.
        reorderOrigin = new ArrayList<>(shelf);
        liftIndex = shelfIndex;
        reorderAt = SystemClock.uptimeMillis();
        moveLift.target = 1f;
        click.open();
        showToast(Ui.tr("← → para mover · OK para soltar · Voltar para cancelar",
                "← → to move · OK to drop · Back to cancel"));
        retarget(false);
    }

    /** Keys while reordering: Left/Right shift, OK drops, Back cancels; Up/Down are swallowed. */
    private boolean reorderKey(KeyEvent event, boolean down) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) shiftReorder(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Only the first press drops; repeats are ignored and a release just clears the OK
                // state.
                if (down && event.getRepeatCount() == 0) {
                    okHeld = false;
                    okDown = false;
                    dropReorder();
                } else if (!down) {
                    okHeld = false;
                    okDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (down) {
                    if (event.getRepeatCount() == 0) backDown = true;
                } else {
                    if (backDown && !event.isCanceled()) {
                        cancelReorder(false);
                        click.move();
                    }
                    backDown = false;
                }
                return true;
        }
        return false;
    }

    /** Swaps the lifted item one cell and slides the pair into each other's place. */
    private void shiftReorder(int dir) {
        // Swaps the lifted item with its neighbour, moving its focus spring, slide spring and
        // gradient with it. The slide keeps each tile on screen where it was and then springs to
        // 0. Example with k = 1: moving from slot 2 to 3 gives dx = -318, so the lifted tile is
        // drawn at slot 2's place and glides right.
        int from = shelfIndex;
        int j = from + dir;
        if (j < 0 || j >= shelf.size()) return;
        HomeApps.Item item = shelf.get(from);
        shelf.set(from, shelf.get(j));
        shelf.set(j, item);
        Spring focus = tileFocus[from];
        tileFocus[from] = tileFocus[j];
        tileFocus[j] = focus;
        Spring slide = tileSlide[from];
        tileSlide[from] = tileSlide[j];
        tileSlide[j] = slide;
        float dx = tileRects[from].left - tileRects[j].left;
        tileSlide[j].value += dx;
        tileSlide[from].value -= dx;
        if (tileShaders.length == shelf.size()) {
            LinearGradient shader = tileShaders[from];
            tileShaders[from] = tileShaders[j];
            tileShaders[j] = shader;
        }
        liftIndex = j;
        shelfIndex = j;
        reorderAnim = true;
        wake();
        retarget(false);
        click.move();
    }

    /** Ends reorder mode and, if the order changed, saves it in the background. */
    private void dropReorder() {
        // Items are compared by identity with the saved copy, so only a real order change is
        // stored.
        if (!reordering) return;
        reordering = false;
        moveLift.target = 0f;
        boolean changed = false;
        for (int i = 0; i < shelf.size() && !changed; i++) {
            changed = shelf.get(i) != reorderOrigin.get(i);
        }
        reorderOrigin = null;
        click.open();
        retarget(false);
        if (!changed) return;
        List<String> order = new ArrayList<>();
        for (HomeApps.Item item : shelf) {
            order.add(item.pkg);
        }
        Context appContext = getContext().getApplicationContext();
        LOADER.execute(() -> {
            // The merge runs on LOADER and the result is stored on the main thread.
            List<String> saved = HomeApps.shelfPackages(appContext);
            // Refill the slots that hold shelf packages with the new order.
            // Each stored slot holding a package of the new order takes the next package of that
            // order, so other stored packages keep their positions. Saved [a, x, b, c] with order
            // [c, a, b] becomes [c, x, a, b].
            List<String> merged = VisibleOrder.replace(saved, order);
            // Not every shelf package was stored (replace appended it): the new order first, then
            // the rest.
            if (merged.size() > saved.size()) {
                merged = new ArrayList<>(order);
                for (String pkg : saved) {
                    if (!order.contains(pkg)) merged.add(pkg);
                }
            }
            List<String> result = merged;
            handler.post(() -> Prefs.setShelf(result));
        });
    }

    /** Restores the original order; with abort, also snaps every reorder spring to rest. */
    private void cancelReorder(boolean abort) {
        // Restores the order from before reorder. Each original item's springs and gradient are
        // found by its current index, and its slide is offset by the distance so the tile glides
        // back to its old slot. Without abort the lift settles by animation; with abort everything
        // snaps at once.
        if (!reordering && !reorderAnim) return;
        if (reordering) {
            reordering = false;
            moveLift.target = 0f;
            int n = shelf.size();
            if (reorderOrigin != null && reorderOrigin.size() == n) {
                HomeApps.Item lifted = shelf.get(shelfIndex);
                Spring[] focus = new Spring[n], slide = new Spring[n];
                // When the gradient array is out of step with the shelf it is kept as it is
                // instead of being reordered.
                LinearGradient[] shaders = tileShaders.length == n ? new LinearGradient[n] : tileShaders;
                for (int i = 0; i < n; i++) {
                    int j = shelf.indexOf(reorderOrigin.get(i));
                    focus[i] = tileFocus[j];
                    slide[i] = tileSlide[j];
                    slide[i].value += tileRects[j].left - tileRects[i].left;
                    if (shaders != tileShaders) shaders[i] = tileShaders[j];
                }
                shelf = reorderOrigin;
                tileFocus = focus;
                tileSlide = slide;
                tileShaders = shaders;
                // Focus follows the lifted item back to its original slot.
                shelfIndex = liftIndex = shelf.indexOf(lifted);
            }
            reorderOrigin = null;
            retarget(abort);
        }
        if (abort) {
            moveLift.snap(0f);
            for (Spring s : tileSlide) s.snap(0f);
            wiggle = 0f;
            liftIndex = -1;
            reorderAnim = false;
            tilesDirty = true;
        } else {
            wake();
        }
    }

    /** Advances the reorder springs and the lifted tile's wiggle; true while anything moves. */
    private boolean stepReorder(float dt, long now) {
        // The wiggle keeps running while reordering and until the lift has nearly settled;
        // reorderAnim turns off once nothing moves, which stops doFrame calling this.
        boolean slid = step(tileSlide, dt);
        boolean moved = moveLift.step(dt) | slid;
        if (!reordering && !(moveLift.value > 0.001f)) {
            wiggle = 0f;
        } else {
            // A sine of the time since reorder began, scaled to WIGGLE_DEG degrees either way.
            wiggle = (float) Math.sin((now - reorderAt) * 0.020943951023931952) * WIGGLE_DEG;
            moved = true;
        }
        reorderAnim = moved;
        return moved;
    }

    // --- Accessibility ---
    // Virtual ids pack a kind and an index (see a11yId): 2 shelf, 3 drawer, 4 top row,
    // 5 cards, 8 widgets, 9 sheet.

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return spoken;
    }

    /**
     * The sheet replaces everything else. Otherwise the tabs are listed only with picks on (ids
     * start at slot 3 otherwise), and the widget cards only while the drawer is open.
     */
    private void a11yItems(List<Integer> out) {
        if (sheetOpen) {
            for (int i = 0; i < others.size(); i++) out.add(a11yId(9, i));
        } else {
            for (int i = picksOn() ? 0 : 3; i < lightButtons.size() + 3; i++) out.add(a11yId(4, i));
            for (int i = 0; i < cards.size(); i++) out.add(a11yId(5, i));
            for (int i = 0; i < shelf.size(); i++) out.add(a11yId(2, i));
            for (int i = 0; i < drawerItems.size(); i++) out.add(a11yId(3, i));
            if (drawerOpen && Prefs.weather()) out.add(a11yId(8, 0));
            if (drawerOpen && Prefs.quotes() && HomeData.active().length > 0) out.add(a11yId(8, 1));
        }
    }

    private String a11yText(int id) {
        // For example, id 2004 gives kind (2004 - 1) / 1000 = 2 and index 3, the fourth shelf
        // tile.
        int kind = (id - 1) / 1000, i = (id - 1) % 1000;
        switch (kind) {
            case 2:
                if (reordering && i == shelfIndex) {
                    return Ui.tr("Movendo ", "Moving ", "Moviendo ") + label(shelf, i)
                            + Ui.tr(", posição ", ", position ", ", posición ")
                            + (i + 1) + Ui.tr(" de ", " of ") + shelf.size();
                }
                return label(shelf, i);
            case 3: return label(drawerItems, i);
            case 4:
                if (i >= 3) return label(lightButtons, i - 3);
                return tabs()[i] + Ui.tr(", aba ", ", tab ") + (i + 1) + Ui.tr(" de 3", " of 3");
            case 5:
                return i < cards.size() ? pickText(cards.get(i)) : "";
            case 8: return i == 0 ? weatherText() : quotesText();
            case 9: return i < others.size()
                    ? label(others, i) + ", " + (i + 1) + Ui.tr(" de ", " of ") + others.size() : "";
        }
        return "";
    }

    /**
     * Maps a virtual id to screen bounds, using the layer translation so items follow the drawer
     * motion.
     */
    private boolean a11yBounds(int id, Rect out) {
        int kind = (id - 1) / 1000, i = (id - 1) % 1000;
        float dy;
        switch (kind) {
            case 2:
                if (i >= tileRects.length) return false;
                a11yRect.set(tileRects[i]);
                dy = tiles.getTranslationY();
                break;
            case 3:
                if (i >= drawerRects.length) return false;
                a11yRect.set(drawerRects[i]);
                // A closed drawer's items are pushed a screen height down, and the edge rule below
                // turns them into a strip along the bottom.
                dy = drawerOpen ? 0f : h;
                break;
            case 4:
                if (i >= lightButtons.size() + 3) return false;
                a11yRect.set(topRects[i]);
                dy = (i < 3 ? heroLayer : status).getTranslationY();
                break;
            case 5:
                if (i >= cards.size()) return false;
                // Cards outside the visible three get a thin strip at the matching screen edge.
                if (i < cardStart)
                    a11yRect.set(0, L_CARDS_TOP * k, k, 704f * k);
                else if (i >= cardStart + 3)
                    a11yRect.set(w - k, L_CARDS_TOP * k, w, 704f * k);
                else a11yRect.set(cardRects[i - cardStart]);
                dy = heroLayer.getTranslationY();
                break;
            case 8:
                if (!drawerOpen) return false;
                a11yRect.set(i == 0 ? weatherCard : quotesCard);
                dy = 0f;
                break;
            case 9: {
                if (!sheetOpen || i >= others.size()) return false;
                // Five columns; rows follow the sheet's scroll target.
                float left = (130f + i % COLUMNS * 340f) * k;
                float top = ((i / COLUMNS - scroll.target) * GRID_ROW + GRID_TOP) * k;
                a11yRect.set(left, top, left + GRID_W * k, top + GRID_H * k);
                dy = 0f;
                break;
            }
            default: return false;
        }
        a11yRect.offset(0, dy);
        // Keeps offscreen items reachable as a thin strip at the top or bottom edge.
        float margin = 24f * k;
        // With h = 1080 and k = 1, a drawer row at 540 + 1080 = 1620 becomes the strip 1056..1080,
        // so screen readers can still reach it.
        if (a11yRect.top >= h - margin) a11yRect.set(a11yRect.left, h - margin, a11yRect.right, h);
        else if (a11yRect.bottom <= margin) a11yRect.set(a11yRect.left, 0, a11yRect.right, margin);
        a11yRect.round(out);
        return out.width() > 0 && out.height() > 0;
    }

    /**
     * The hero and status zones have no virtual ids here and report -1.
     */
    private int a11yFocused() {
        if (sheetOpen) return others.isEmpty() ? -1 : a11yId(9, gridIndex);
        switch (zone) {
            case Z_SHELF: return shelf.isEmpty() ? -1 : a11yId(2, shelfIndex);
            case Z_DRAWER: return drawerItems.isEmpty() ? -1 : a11yId(3, drawerIndex);
            case Z_TOP: return a11yId(4, topIndex);
            case Z_CARDS: return cardIndex < cards.size() ? a11yId(5, cardIndex) : -1;
            case WIDGETS: return a11yId(8, widgetIndex);
            default: return -1;
        }
    }

    private boolean talkBack() {
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // True only when accessibility is on and at least one enabled service gives spoken
        // feedback.
        return manager != null && manager.isEnabled() && !manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
    }

    /**
     * Widget ids are 0 for weather and 1 for quotes, listed only while the drawer is open and the
     * card is turned on.
     */
    private List<Integer> widgets() {
        List<Integer> list = new ArrayList<>();
        if (!drawerOpen) return list;
        if (Prefs.weather()) list.add(0);
        if (Prefs.quotes() && HomeData.active().length > 0) list.add(1);
        return list;
    }

    // Virtual view ids are 1 + group * 1000 + item.
    private void a11yFocus(int id) {
        wake();
        int group = (id - 1) / 1000;
        int item = (id - 1) % 1000;
        if (group == 9) {
            if (sheetOpen && item < others.size()) {
                gridIndex = item;
                retargetGrid(false);
                gridDirty = true;
                click.move();
            }
            return;
        }
        if (sheetOpen || reordering) return;
        if (group == 2) {
            if (item >= shelf.size()) return;
            if (drawerOpen) closeDrawer();
            shelfIndex = item;
        } else if (group == 3) {
            if (item >= drawerItems.size()) return;
            if (!drawerOpen) openDrawer();
            drawerIndex = item;
        } else if (group == 4) {
            // Tabs can only be focused when picks are on, since they are not listed otherwise.
            if (item >= lightButtons.size() + 3 || item < 3 && !picksOn()) return;
            if (drawerOpen) closeDrawer();
            topIndex = item;
            if (item < 3) selectTab(item);
        } else if (group == 5) {
            if (item >= cards.size()) return;
            if (drawerOpen) closeDrawer();
            cardIndex = item;
        } else if (group == 8) {
            if (!widgets().contains(item)) return;
            widgetIndex = item;
        } else {
            return;
        }
        zone = group;
        retarget(false);
        click.move();
    }

    private static String label(List<HomeApps.Item> items, int index) {
        // Out-of-range indexes and null labels give an empty string.
        return index < 0 || index >= items.size() || items.get(index).label == null ? "" : items.get(index).label;
    }

    /**
     * Spoken form: title, then meta after a comma, then the service name.
     */
    private static String pickText(Recs.Pick pick) {
        if (pick == null) return "";
        StringBuilder out = new StringBuilder(pick.title != null ? pick.title : "");
        if (pick.meta != null && !pick.meta.isEmpty()) out.append(", ").append(pick.meta);
        String app = Recs.serviceName(pick);
        if (app != null && !app.isEmpty()) out.append(". App: ").append(app);
        return out.toString();
    }

    /**
     * Builds the spoken weather summary from the same data as the weather card: current values, up
     * to six coming hours, then sunrise and sunset when known.
     */
    private String weatherText() {
        StringBuilder out = new StringBuilder(Prefs.city().isEmpty() ? Ui.tr("Clima", "Weather") : Prefs.city());
        HomeData.Weather weather = data.weather;
        if (Double.isNaN(weather.temp)) return out.append(". ").append(Ui.tr("Sem dados do clima agora.", "No weather data right now.")).toString();
        out.append(". ").append(HomeData.degrees(weather.temp)).append(", ")
           .append(HomeData.condition(weather.code, weather.isDay))
           .append(Ui.tr(". Máxima ", ". High ")).append(HomeData.degrees(weather.max))
           .append(Ui.tr(", mínima ", ", low ")).append(HomeData.degrees(weather.min))
           .append('.');
        int start = HomeData.firstHour(weather, System.currentTimeMillis());
        // Fewer than six hours may remain in the forecast; with none, the hours part is left out.
        int hours = Math.min(6, weather.hours.size() - start);
        if (hours > 0) out.append(Ui.tr(" Próximas horas: ", " Next hours: "));
        for (int i = 0; i < hours; i++) {
            out.append(HomeData.hour(weather.hours.get(start + i), weather.zone)).append(' ')
               .append(HomeData.degrees(weather.hourTemp.get(start + i))).append(i < hours - 1 ? ", " : ".");
        }
        if (weather.sunrise != 0) out.append(Ui.tr(" Nascer do sol ", " Sunrise ")).append(Ui.time(weather.sunrise)).append('.');
        if (weather.sunset != 0) out.append(Ui.tr(" Pôr do sol ", " Sunset ")).append(Ui.time(weather.sunset)).append('.');
        return out.toString();
    }

    /**
     * Spoken summary of the rates card: staleness or the 24 h label, then each active coin's price
     * and change.
     */
    private String quotesText() {
        StringBuilder out = new StringBuilder(Ui.tr("Cotações", "Rates"));
        String stale = HomeData.staleness(data.pricesAt, 5L * 60_000);
        out.append(", ").append(stale.isEmpty() ? Ui.tr("variação em 24 h", "24h change") : Ui.tr("de ", "", "de ") + stale).append('.');
        for (int id : HomeData.active()) {
            out.append(' ').append(HomeData.coinName(id)).append(' ').append(HomeData.money(id, data.prices[id]));
            if (!Double.isNaN(data.changes[id])) out.append(", ").append(HomeData.change(data.changes[id]));
            out.append('.');
        }
        return out.toString();
    }

    private void layoutLight() {
        // Runs only after paints exist, since it measures tab text.
        if (lTab == null) return;

        // Each tab is as wide as its text in the wider of the two paints plus 26 units on each
        // side, and starts 26 units left of the margin so the text lines up with it.
        float left = 26 * k;
        float height = L_BUTTON * k;
        float x = MARGIN * k - left;
        for (int i = 0; i < 3; i++) {
            float width = Math.max(lTabOn.measureText(tabs()[i]), lTab.measureText(tabs()[i])) + 2 * left;
            topRects[i].set(x, L_TABBAR_TOP * k, x + width, 226 * k);
            x = topRects[i].right + 4 * k;
        }

        // The three round buttons are placed right to left from the content edge, 68 units wide
        // with 20 units between.
        x = CONTENT_R * k;
        float y = L_BUTTON_CY * k;
        for (int i = 2; i >= 0; i--) {
            topRects[3 + i].set(x - height, y - height / 2, x, y + height / 2);
            x -= height + L_BUTTON_GAP * k;
        }
        float base = L_CARDS_TOP * k;
        float side = L_CARD_GAP * k;
        float small = L_TALL_W * k;
        // The focused card is wide and the others narrow: 1760 - 2 * 320 - 2 * 40 = 1040 design
        // units.
        float focused = 1760 * k - 2 * small - 2 * side;
        // Clamps the window start and then slides it so the focused card is one of the three
        // slots. With 10 cards, cardIndex 5 and cardStart 2, cardStart becomes 5 - 2 = 3 and the
        // focused card is the wide third slot.
        cardStart = Math.max(0, Math.min(cardStart, Math.max(0, cards.size() - 3)));
        if (cardIndex < cardStart) cardStart = cardIndex;
        if (cardIndex >= cardStart + 3) cardStart = cardIndex - 2;
        x = MARGIN * k;
        for (int i = 0; i < 3; i++) {
            int global = cardStart + i;
            float poster = global == cardIndex ? focused : small;
            cardRects[i].set(x, base, x + poster, base + L_CARD_H * k);
            x += poster + side;
        }
        recs.prioritizeImages(cards, cardStart, cardIndex);
        statusDirty = true;
        heroDirty = true;
    }

    private void updateCards() {
        // Replaces the cards only when their keys differ, so unchanged lists keep focus. Card
        // focus falls back to the shelf if the list empties.
        List<Recs.Pick> next = recs.now(TAB_KIND[tab]);
        if (!samePicks(next, cards)) {
            cards = next;
            cardIndex = Math.min(cardIndex, Math.max(0, cards.size() - 1));
            if (zone == Z_CARDS && cards.isEmpty()) {
                zone = Z_SHELF;
                retarget(false);
            }
        }
        layoutLight();
        // Starts loading backdrops and links for the visible cards ahead of use.
        for (int i = cardStart; i < cards.size() && i < cardStart + 3; i++) {
            recs.backdrop(cards.get(i));
            watchLinks.resolve(cards.get(i), null);
        }
        Backdrop background = cards.isEmpty() ? null : recs.backdrop(cards.get(cardIndex));
        // An empty list fades to no backdrop; if the focused card's backdrop is not ready yet, the
        // current one stays.
        if (cards.isEmpty() || background != null) showBackdrop(background);
        heroDirty = true;
        spoken.focusMoved();
    }

    /**
     * Switching tabs restarts at the first card of the new kind.
     */
    private void selectTab(int next) {
        if (next == tab) return;
        tab = next;
        cardStart = cardIndex = 0;
        updateCards();
        heroDirty = true;
    }

    private void drawLightSky(Canvas canvas) {
        // Draws the day/night gradient when there is no backdrop or the fade began from none, then
        // the backdrop images. A veil tied to the drawer pull is drawn over both; with the drawer
        // fully open by day it pulls 32 % toward white.
        long now = SystemClock.uptimeMillis();
        float progress = bgFadeAt == 0 ? 1 : fadeEase(bgFadeAt, now);
        boolean fading = bgFadeAt != 0;
        float open = Ui.clamp(drawer.value);
        ColorFilter filter = veil(open * tone(0.32f, 0.42f), blend(0xFFFFFFFF, 0xFF000000, night));
        if (bgTo == null || fading && bgFrom == null) {
            if (lightGradient == null) {
                lightGradient = new LinearGradient(0, 0, 0, h, 0xFFF5F5F7, 0xFFE2E2E7, Shader.TileMode.CLAMP);
            }
            if (nightGradient == null) {
                nightGradient = new LinearGradient(0, 0, 0, h, 0xFF1C1C1E, 0xFF0B0B0D, Shader.TileMode.CLAMP);
            }
            fill.setColorFilter(filter);
            fill.setColor(0xFF000000);
            if (night < 0.999f) { fill.setShader(lightGradient); canvas.drawRect(screen, fill); }
            if (night > 0.001f) { fill.setShader(nightGradient); fill.setAlpha(Math.round(255 * night)); canvas.drawRect(screen, fill); fill.setAlpha(255); }
            fill.setShader(null);
            fill.setColorFilter(null);
        }

        imagePaint.setColorFilter(filter);
        // The outgoing image stays at full alpha under the incoming one, and fades out only when
        // the fade is to no backdrop.
        if (fading && bgFrom != null) drawLightImage(canvas, bgFrom, bgTo == null ? 1 - progress : 1);
        if (bgTo != null) drawLightImage(canvas, bgTo, fading ? progress : 1);
        imagePaint.setColorFilter(null);
    }

    private void drawLightImage(Canvas canvas, Backdrop backdrop, float alpha) {
        // The night image is drawn over the light one with alpha weighted by the night amount.
        if (night < 0.999f || backdrop.nightImage == null) drawImage(canvas, backdrop.lightImage, alpha);
        if (night > 0.001f) drawImage(canvas, backdrop.nightImage, alpha * night);
    }

    private void refreshGreeting() {
        float width = 1470 * k;
        // The title is ellipsized again only when prefs, language or the available width change.
        if (greetingVersion == Prefs.version && greetingLanguage.equals(Ui.language) && greetingWidth == width) return;
        greetingVersion = Prefs.version;
        greetingLanguage = Ui.language;
        greetingWidth = width;
        fitPaint.set(lTitle);
        greeting = TextUtils.ellipsize(Prefs.recommendationTitle(), fitPaint, width, TextUtils.TruncateAt.END).toString();
    }

    private void drawLightTop(Canvas canvas) {
        applyTone();
        refreshGreeting();
        canvas.drawText(greeting, MARGIN * k - Ui.leftBearing(lTitle, greeting), L_TITLE_BASE * k, lTitle);
        // Without picks the top area shows the clock, weather and quotes instead of tabs and
        // cards.
        if (!picksOn()) {
            drawClock(canvas);
            if (HomeData.coinCount() > 0) drawQuotes(canvas);
            return;
        }

        // The pill behind the selected tab follows that tab's focus spring and grows 5 % with it.
        float barPulse = Ui.clamp(topFocus[tab].value);
        for (int i = 0; i < 3; i++) {
            RectF r = topRects[i];
            if (i == tab && barPulse > 0.01f) {
                float expand = 1 + 0.05f * barPulse;
                cell.set(r.centerX() - r.width() * expand / 2, r.centerY() - r.height() * expand / 2, r.centerX() + r.width() * expand / 2, r.centerY() + r.height() * expand / 2);
                float radius = cell.height() / 2;
                if (barPulse > 0.01f) {
                    tmp.set(cell);
                    tmp.offset(0, 8 * k * barPulse);
                    shadow.setColor(Ui.alpha(0xFF000000, tone(0.22f, 0.40f) * barPulse));
                    shadows.draw(canvas, tmp, radius, SHADOW_BLUR * k, shadow);
                }
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xFFFFFFFF, barPulse));
                canvas.drawRoundRect(cell, radius, radius, fill);
            }
            Paint text = i == tab ? lTabOn : lTab;
            // The selected tab's text blends toward dark as the white pill fades in, so it stays
            // readable at night.
            if (i == tab) lTabOn.setColor(blend(tone(0xFF1D1D1F, 0xFFF5F5F7), 0xFF1D1D1F, barPulse));
            canvas.drawText(tabs()[i], r.centerX() - text.measureText(tabs()[i]) / 2, r.centerY() + Ui.halfCap(text), text);
        }

        int featured = -1; // paint the most-focused card last so it sits above its neighbours
        for (int i = 0; i < 3; i++) if (cardFocus[i].value > 0.02f && (featured < 0 || cardFocus[i].value > cardFocus[featured].value)) featured = i;
        for (int i = 0; i < 3; i++) if (i != featured) drawLightCard(canvas, i);
        if (featured >= 0) drawLightCard(canvas, featured);
        // The position label is cached by Ui.once under a key from index and count; card 0 of 12
        // gives "1 / 12  ›".
        if (cards.size() > 3) {
            String position = Ui.once("cards-position", cardIndex * 1_000 + cards.size(), () -> (cardIndex > 0 ? "‹  " : "") + (cardIndex + 1) + " / " + cards.size()
                    + (cardIndex + 1 < cards.size() ? "  ›" : ""));
            canvas.drawText(position, CONTENT_R * k - lCardMeta.measureText(position), 240 * k, lCardMeta);
        }
        if (HomeData.coinCount() > 0) {
            drawQuotes(canvas);
        }
    }

    private boolean picksOn() {
        return Recs.hasKey(getContext());
    }

    /**
     * Date and clock are aligned to the margin by their left bearing. The weather line is rebuilt
     * only when the weather timestamp, prefs or language change.
     */
    private void drawClock(Canvas canvas) {
        float left = MARGIN * k;
        canvas.drawText(dateText, left - Ui.leftBearing(lDate, dateText), L_DATE_BASE * k, lDate);
        canvas.drawText(clockText, left - Ui.leftBearing(lClock, clockText), L_CLOCK_BASE * k, lClock);
        HomeData.Weather weather = data.weather;
        if (!Prefs.weather() || Double.isNaN(weather.temp)) return;
        if (data.weatherAt != weatherLineAt || Prefs.version != weatherLinePrefs || !Ui.language.equals(weatherLineLanguage)) {
            weatherLineAt = data.weatherAt;
            weatherLinePrefs = Prefs.version;
            weatherLineLanguage = Ui.language;
            String range = Ui.ru ? "\u041c\u0430\u043a\u0441. " + HomeData.degrees(weather.max) + "  \u041c\u0438\u043d. " + HomeData.degrees(weather.min)
                    : Ui.en ? "H:" + HomeData.degrees(weather.max) + "  L:" + HomeData.degrees(weather.min)
                    : Ui.de ? "H:" + HomeData.degrees(weather.max) + "  T:" + HomeData.degrees(weather.min)
                    : "Máx. " + HomeData.degrees(weather.max) + "  Mín. " + HomeData.degrees(weather.min);
            weatherLine = new StringBuilder().append(HomeData.degrees(weather.temp)).append("  ")
                    .append(HomeData.condition(weather.code, weather.isDay)).append("   ").append(range).toString();
        }
        float size = 40 * k;
        float baseline = L_WEATHER_BASE * k;
        String symbol = Symbols.weather(weather.code, weather.isDay);
        float width = Symbols.width(getContext(), symbol, size);
        Symbols.draw(getContext(), canvas, symbol, left + width / 2, baseline - Ui.halfCap(lWeather), size, lWeather.getColor());
        canvas.drawText(weatherLine, left + width + 16 * k, baseline, lWeather);
    }

	// One card of the light style: shadow, artwork (wide when focused), a focus
	//   sheen and rim, the ratings badge and the fitted title and meta lines.
	private void drawLightCard(Canvas canvas, int slot) {
		// The focused card shows wide artwork and the others tall artwork; a flat toned fill
		// stands in until it loads. The card lifts 6 units with focus.
		RectF r = cardRects[slot];
		Recs.Pick pick = cardStart + slot < cards.size() ? cards.get(cardStart + slot) : null;
		float f = cardFocus[slot].value;
		float on = Ui.clamp(f);
		float zoom = 1 + 0.05f * f;
		float w = r.width();
		float h = r.height();
		float rad = 18 * k;
		float cx = r.centerX();
		float cy = r.centerY() - 6 * k * f;
		cell.set(cx - w * zoom / 2, cy - h * zoom / 2, cx + w * zoom / 2, cy + h * zoom / 2);
		float scaledRad = rad * zoom;
		canvas.save();
		canvas.translate(cx, cy);
		canvas.scale(zoom, zoom);
		tmp.set(-w / 2, -h / 2, w / 2, h / 2);
		tmp.offset(0, k * (14 * on + 10));
		shadowDeep.setColor(Ui.alpha(0xFF000000,
				tone(0.14f, 0.32f) + tone(0.2f, 0.28f) * on));
		shadows.draw(canvas, tmp, rad, DEEP_BLUR * k, shadowDeep);
		canvas.restore();

		Backdrop artwork = pick == null ? null : recs.backdrop(pick);
		Bitmap backdrop = artwork == null ? null
				: cardStart + slot == cardIndex ? artwork.wide : artwork.tall;
		if (backdrop != null) {
			roundImage(canvas, backdrop, cell, scaledRad);
		} else {
			fill.setShader(null);
			fill.setColor(tone(0xFFDADADF, 0xFF2C2C2E));
			canvas.drawRoundRect(cell, scaledRad, scaledRad, fill);
		}
		if (on > 0.01f) {
			if (lightSheens.length != cardRects.length) {
				lightSheens = new LinearGradient[cardRects.length];
				lightRims = new LinearGradient[cardRects.length];
				lightShaderW = new float[cardRects.length];
			}
			if (lightSheens[slot] == null || lightShaderW[slot] != w) {
				lightSheens[slot] = new LinearGradient(-w / 2, -h / 2, 0, h / 2,
						0x38FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
				lightRims[slot] = new LinearGradient(0, -h / 2, 0, h / 2,
						0xE6FFFFFF, 0x59FFFFFF, Shader.TileMode.CLAMP);
				lightShaderW[slot] = w;
			}
			int alpha = Math.round(255 * on);
			canvas.save();
			canvas.translate(cx, cy);
			canvas.scale(zoom, zoom);
			tmp.set(-w / 2, -h / 2, w / 2, h / 2);
			sheen.setShader(lightSheens[slot]);
			sheen.setAlpha(alpha);
			canvas.drawRoundRect(tmp, rad, rad, sheen);
			sheen.setAlpha(255);
			rim.setShader(lightRims[slot]);
			rim.setAlpha(alpha);
			// The stroke is divided by zoom because the canvas is scaled, so the rim stays 2.5*k
			// wide on screen; after the draw the unscaled width is put back for other users of rim.
			rim.setStrokeWidth(2.5f * k / zoom);
			canvas.drawRoundRect(tmp, rad, rad, rim);
			rim.setStrokeWidth(2.5f * k);
			rim.setAlpha(255);
			canvas.restore();
		}

		if (pick != null) {
			if (!pick.ratings.isEmpty()) {
				fitPaint.set(lCardMeta);
				fitPaint.setColor(0xFFF5F5F7);
				float width = Math.min(w - 32 * k,
						fitPaint.measureText(pick.ratings) + 24 * k);
				tmp.set(r.left + 16 * k, r.top + 16 * k,
						r.left + 16 * k + width, r.top + 52 * k);
				fill.setShader(null);
				fill.setColor(0xC01C1C1E);
				canvas.drawRoundRect(tmp, 9 * k, 9 * k, fill);
				canvas.drawText(pick.ratings, tmp.left + 12 * k,
						tmp.centerY() + Ui.halfCap(fitPaint), fitPaint);
			}
			fitCardText(slot, pick, w);
			canvas.drawText(cardTitleText[slot], r.left, r.bottom + 46 * k, lCardTitle);
			if (cardStart + slot == cardIndex && pick.meta != null && !pick.meta.isEmpty()) {
				canvas.drawText(cardMetaText[slot], r.left, r.bottom + 80 * k, lCardMeta);
			}
		}
	}

	/**
	 * Ellipsizes title and meta to the card width, reusing the cached result while width and
	 * source strings are unchanged.
	 */
	private void fitCardText(int slot, Recs.Pick pick, float width) {
		if (cardTitleText[slot] != null && cardTextWidth[slot] == width
				&& Objects.equals(cardTitleSource[slot], pick.title)
				&& Objects.equals(cardMetaSource[slot], pick.meta)) {
			return;
		}
		cardTextWidth[slot] = width;
		cardTitleSource[slot] = pick.title;
		cardMetaSource[slot] = pick.meta;
		fitPaint.set(lCardTitle);
		cardTitleText[slot] = TextUtils.ellipsize(pick.title == null ? "" : pick.title,
				fitPaint, width, TextUtils.TruncateAt.END).toString();
		fitPaint.set(lCardMeta);
		cardMetaText[slot] = TextUtils.ellipsize(pick.meta != null ? pick.meta : "",
				fitPaint, width, TextUtils.TruncateAt.END).toString();
	}

	// The three light-style round buttons. Each keeps its own focus spring and
	//   shadow; the label appears only underneath the focused one.
	private void drawLightButtons(Canvas canvas) {
		// Each button grows 10 % with focus while its glass fades out and a white disc fades in.
		// The tooltip is centred under the button but moved left so it does not pass the content
		// edge.
		applyTone();
		for (int col = 0; col < 3; col++) {
			RectF button = topRects[col + 3];
			float f = Ui.clamp(topFocus[col + 3].value);
			float scale = 1 + 0.1f * f;
			float r = button.width() * 0.5f * scale;
			cell.set(button.centerX() - r, button.centerY() - r,
					button.centerX() + r, button.centerY() + r);
			tmp.set(cell);
			tmp.offset(0, (6 + 8 * f) * k);
			shadow.setColor(Ui.alpha(0xFF000000, tone(0.1f, 0.3f) + tone(0.14f, 0.2f) * f));
			shadows.draw(canvas, tmp, r, SHADOW_BLUR * k, shadow);

			scene.liquid(canvas, cell, r, tone(0xFFFFFFFF, 0xFF111113),
					tone(0.55f, 0.5f), tone(0.020f, 0.010f), 12 * k, 8 * k,
					tone(0.6f, 0.45f), 1 - f);

			if (f > 0.01f) {
				fill.setShader(null);
				fill.setColor(Ui.alpha(0xFFFFFFFF, f));
				canvas.drawCircle(cell.centerX(), cell.centerY(), r, fill);
			}
			Symbols.draw(getContext(), canvas, lightButtons.get(col).symbol,
					cell.centerX(), cell.centerY(), 27 * k * scale,
					blend(tone(0xFF1D1D1F, 0xEBFFFFFF), 0xFF1D1D1F, f));
			if (f > 0.01f) {
				String tip = lightButtons.get(col).label;
				float width = lTip.measureText(tip);
				float maxCenter = CONTENT_R * k - width / 2;
				float center = Math.min(button.centerX(), maxCenter);
				lTip.setAlpha(Math.round(255 * f));
				canvas.drawText(tip, center, button.bottom + (40 + 4 * f) * k, lTip);
			}
		}
	}

	// Moves focus between the shelf (2), the top bar (4) and the cards (5);
	//   returns whether the key was consumed.
	private boolean moveLight(int step, int dy) {
		// Handles the moves that involve the light-style top area and returns false for the rest.
		// Up from the shelf goes to the visible card nearest the focused tile, or to the top row
		// if there are no cards.
		switch (zone) {
			case Z_SHELF:
				if (dy >= 0 || shelf.isEmpty()) return false;
				if (cards.isEmpty()) {
					zone = Z_TOP; topIndex = picksOn() ? tab : 3;
				} else {
					zone = Z_CARDS;
					cardIndex = cardStart + nearest(cardRects, Math.min(3, cards.size() - cardStart), tileRects[shelfIndex].centerX());
				}
				break;
			case Z_TOP:
				if (step != 0) {
					// Without picks the tabs are skipped and the lowest slot is 3; reaching a tab
					// selects it at once.
					int min = picksOn() ? 0 : 3, next = Math.max(min, Math.min(5, topIndex + step));
					if (next == topIndex) return true;
					topIndex = next;
					if (next < 3) selectTab(next);
				} else if (dy > 0) {
					if (cards.isEmpty()) zone = Z_SHELF; else { zone = Z_CARDS; cardIndex = cardStart + nearest(cardRects, Math.min(3, cards.size() - cardStart), topRects[topIndex].centerX()); }
				} else return true;
				break;
			case Z_CARDS:
				// Left and right move through all cards; retarget then runs layoutLight, which
				// shifts the visible window.
				if (step != 0) {
					int next = Math.max(0, Math.min(cards.size() - 1, cardIndex + step));
					if (next == cardIndex) return true;
					cardIndex = next; Backdrop art = recs.backdrop(cards.get(next)); if (art != null) showBackdrop(art);
				} else if (dy < 0) {
					zone = Z_TOP; topIndex = tab;
				} else {
					zone = Z_SHELF; if (!shelf.isEmpty()) shelfIndex = nearest(tileRects, tileRects.length, cardRects[cardIndex - cardStart].centerX());
				}
				break;
			default:
				return false;
		}
		retarget(false);
		click.move();
		return true;
	}

	// The index, among the first count rectangles, whose centre is horizontally
	//   closest to x. NaN never wins (every comparison against it is false).
	private static int nearest(RectF[] rects, int count, float x) {
		float best = Float.MAX_VALUE;
		int index = 0;
		for (int i = 0; i < Math.min(count, rects.length); i++) {
			float d = Math.abs(rects[i].centerX() - x);
			if (d < best) {
				best = d;
				index = i;
			}
		}
		return index;
	}

	private static float smoothstep(float a, float b, float x) {
		// Example: smoothstep(0.1, 0.6, 0.35) gives t = 0.5 and returns 0.5.
		float t = Ui.clamp((x - a) / (b - a));
		return t * t * (3 - 2 * t);
	}

	/**
	 * Unlike mix, blends the alpha channel too. blend(0xFF000000, 0xFFFFFFFF, 0.5f) gives
	 * 0xFF808080.
	 */
	private static int blend(int from, int to, float s) {
		int a = Math.round((from >>> 24) + ((to >>> 24) - (from >>> 24)) * s);
		int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * s);
		int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * s);
		int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * s);
		return a << 24 | r << 16 | g << 8 | b;
	}

	// Accessibility id for an item: zone in the thousands, index (1-based) below.
	private static int a11yId(int zone, int index) {
		// Example: a11yId(5, 0) = 5001, the first card.
		return zone * 1000 + index + 1;
	}

	// One drawing layer of the home screen; kind picks which part it paints.
	private final class Layer extends View {
		/**
		 * Which part this layer draws; see the layer kind constants.
		 */
		private final int kind;

		Layer(Context context, int kind) {
			super(context);
			this.kind = kind;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn before onSizeChanged has created the paints.
			if (labelPaint == null) return;
			// Layers sit at offsets inside the parent, but all drawing code uses the parent's
			// coordinates.
			canvas.translate(-getLeft(), -getTop());
			// All layers but the buttons and the drawer pass their vertical translation to the scene.
			scene.setOffset(0, kind != DRAWER && kind != STATUS ? getTranslationY() : 0);
			switch (kind) {
				case SKY:
					drawSky(canvas);
					break;
				case HERO:
					drawLightTop(canvas);
					break;
				case STATUS:
					drawLightButtons(canvas);
					break;
				case PLATTER:
					drawPlatter(canvas);
					break;
				case TILES:
					drawTiles(canvas);
					break;
				case DRAWER:
					drawDrawer(canvas);
					break;
				case SHEET:
					drawSheet(canvas);
					break;
				default:
					drawToast(canvas);
			}
			// Resets the offset so it does not carry over to the next layer drawn.
			scene.setOffset(0, 0);
		}
	}

	// Measured price quotes for a set of coins, reusable while the prices and
	//   the text size stay the same.
	private final class Quotes {
		/**
		 * Compared by reference in matches, so a new coin array always causes a re-measure.
		 */
		final int[] coins;
		final float size;
		final float cap;
		final float halfCap;
		final double[] prices;
		final String[] values;
		final float[] glyphs;
		final float[] widths;

		Quotes(int[] coins, double[] pricesByCoin, Paint paint) {
			this.coins = coins;
			size = paint.getTextSize();
			cap = Ui.cap(paint);
			halfCap = Ui.halfCap(paint);
			prices = new double[coins.length];
			this.values = new String[coins.length];
			glyphs = new float[coins.length];
			widths = new float[coins.length];
			for (int i = 0; i < coins.length; i++) {
				// pricesByCoin is indexed by coin number, while prices are indexed by position.
				double price = pricesByCoin[coins[i]];
				prices[i] = price;
				this.values[i] = HomeData.compact(price);
				glyphs[i] = Glyphs.width(getContext(), HomeData.COINS[coins[i]], cap);
				widths[i] = paint.measureText(this.values[i]);
			}
		}

		/**
		 * Double.compare treats two NaN prices as equal, so a missing price does not force a
		 * re-measure on every frame.
		 */
		boolean matches(int[] coins, double[] pricesByCoin, float size) {
			if (coins != this.coins || size != this.size) return false;
			for (int i = 0; i < coins.length; i++) {
				if (Double.compare(pricesByCoin[coins[i]], prices[i]) != 0) return false;
			}
			return true;
		}
	}
}
