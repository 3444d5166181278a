package io.sellanor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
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
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

    // Keeps a drawing in a bitmap and repaints it only when its key or size changes.
    private static final class Snapshot {
        private Bitmap bitmap;
        private String key = "";

        /**
         * Paints the drawing into a cached bitmap and blits it at the rounded rect position. The
         * consumer runs only when the key differs from the last painted key or the bitmap had to
         * be reallocated, so a caller must change the key whenever the drawing's content changes.
         */
        void draw(Canvas canvas, RectF f, String key, Consumer<Canvas> consumer) {
            int left = Math.round(f.left);
            int top = Math.round(f.top);
            // Clamped to at least one pixel because Bitmap.createBitmap throws on a zero or
            // negative size.
            int width = Math.max(1, Math.round(f.right) - left);
            int height = Math.max(1, Math.round(f.bottom) - top);
            Bitmap bitmap = this.bitmap;
            if (bitmap == null || bitmap.getWidth() != width || this.bitmap.getHeight() != height) {
                this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // A fresh bitmap starts blank, so the old key is dropped to make the next check
                // repaint it.
                this.key = "";
            }
            if (!key.equals(this.key)) {
                // A reused bitmap still holds the previous drawing, so it is cleared to
                // transparent before repainting.
                this.bitmap.eraseColor(0);
                Canvas target = new Canvas(this.bitmap);
                // The consumer draws in this view's coordinates. Shifting by the rect's origin
                // lands them in the bitmap, so a rect at left 80, top 700 maps view point (80,
                // 700) to bitmap pixel (0, 0).
                target.translate(-left, -top);
                consumer.accept(target);
                this.key = key;
            }
            // Drawn at whole-pixel coordinates, so any fractional part of the rect's origin is
            // lost.
            canvas.drawBitmap(this.bitmap, left, top, null);
        }
    }

    private static final class Hero {
        boolean button;
        boolean clock;
        int dot;
        int dots;
        StaticLayout titleLayout;
        String label = "";
        String title = "";
        String meta = "";

        boolean sameText(Hero hero) {
            // Compares only the text fields and the clock flag. Button, dot, dots and titleLayout
            // are ignored, and the string fields must not be null.
            return hero != null && clock == hero.clock && label.equals(hero.label) && title.equals(hero.title)
                    && meta.equals(hero.meta);
        }
    }

    private static final float BUTTON = 56f;
    private static final float CAPSULE_H = 68f;
    private static final float CAPSULE_TOP = 46f;
    private static final float CARDS_H = 300f;
    private static final float CARDS_TOP = 708f;
    private static final int COLUMNS = 5;
    /**
     * Right edge of the content on a 1920-wide layout: 1920 - 80 = 1840.
     */
    private static final float CONTENT_R = 1920f - HomeView.MARGIN;
    private static final float DEEP_BLUR = 30f;
    /**
     * Colors are packed ARGB ints written as signed values; a negative value means the top (alpha)
     * byte has its high bit set.
     */
    private static final int DOWN_COLOR = -47814;
    private static final int DRAWER = 5;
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
    private static final long TOAST_MS = 6000L;
    private static final int UP_COLOR = -13577896;
    private static final int VISIBLE_ROWS = 3;
    private static final int WHITE = -657929;
    private static final int WIDGETS = 8;
    private static final float WIGGLE_DEG = 1.5f;
    private static final long WIGGLE_MS = 300L;
    private static final int Z_CARDS = 5;
    private static final int Z_DRAWER = 3;
    private static final int Z_HERO = 1;
    private static final int Z_SHELF = 2;
    private static final int Z_STATUS = 0;
    private static final int Z_TOP = 4;
    /**
     * Shared by every instance; tasks run one at a time in the order they are submitted.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    /**
     * Every tab-name array and TAB_KIND hold three entries in the same tab order.
     */
    private static final String[] TABS = {"Explorar", "Filmes", "S\u00e9ries"};
    private static final String[] TABS_RU = {"\u041e\u0431\u0437\u043e\u0440", "\u0424\u0438\u043b\u044c\u043c\u044b",
            "\u0421\u0435\u0440\u0438\u0430\u043b\u044b"};
    private static final String[] TABS_EN = {"Explore", "Movies", "Shows"};
    private static final String[] TABS_ES = {"Explorar", "Pel\u00edculas", "Series"};
    private static final String[] TABS_DE = {"Entdecken", "Filme", "Serien"};
    // Content kind asked of the recommendations for each tab; the first tab mixes all kinds.
    private static final String[] TAB_KIND = {null, "movie", "tv"};
    private static final Map<String, int[]> TILE_STYLE = new HashMap<>();
    private boolean backDown;
    private long bgFadeAt;
    private Backdrop bgFrom;
    private Backdrop bgTo;
    private Paint bigTemp;
    private Paint buttonPaint;
    private float capsuleInfoW;
    private Paint capsuleText;
    private Paint cardDim;
    private Paint cardDimRight;
    private int cardIndex;
    private LinearGradient cardSheen;
    private float cardSheenH;
    private int cardStart;
    private Paint cardText;
    private Paint cardTitle;
    private Paint changePaint;
    private Paint clockPaint;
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
    private long heroFadeAt;
    private Hero heroFrom;
    private String highLow;
    private boolean holdArmed;
    private Paint hourPaint;
    private Paint hourTemp;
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
    private long lastInteractionAt;
    private long lastNanos;
    private long lastStep;
    private Shader lightGradient;
    private Paint metaPaint;
    private float night;
    private long nightAt;
    private float nightFrom;
    private Shader nightGradient;
    private boolean nightPair;
    private boolean nightTarget;
    private String nowTemp;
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
    private int watchRequest;
    private int weatherHourStart;
    private String weatherTitle;
    private int widgetIndex;
    private float wiggle;
    private final Scene scene = new Scene();
    /**
     * Watch-link changes wake the view and mark the hero for a rebuild.
     */
    private final Runnable watchDataChanged = () -> {
        wake();
        heroDirty = true;
    };
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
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
            // The id is not passed on, so activate() acts on whatever is currently focused.
            HomeView.this.activate();
        }

        @Override
        public boolean clickable(int id) {
            // Widget items are read out but cannot be clicked.
            return (id - 1) / 1000 != WIDGETS;
        }
    });
    private final RectF a11yRect = new RectF();
    private int zone = STATUS;
    /**
     * glassNight and neutralGlassPx have the same length, as do frostNight, neutralFrostPx and
     * frostMix.
     */
    private final int[] glassNight = new int[129600];
    private final int[] frostNight = new int[20736];
    private final int[] neutralGlassPx = new int[129600];
    private final int[] neutralFrostPx = new int[20736];
    private List<Recs.Pick> cards = new ArrayList<>();
    /**
     * topFocus and topRects are parallel arrays of six, with one spring and one rect per slot.
     */
    private final Spring[] topFocus = new Spring[6];
    private final RectF[] topRects = new RectF[6];
    /**
     * The card arrays all hold three entries and share one index per card.
     */
    private final Spring[] cardFocus = new Spring[3];
    private final RectF[] cardRects = new RectF[3];
    private final String[] cardTitleText = new String[3];
    private final String[] cardMetaText = new String[3];
    private final String[] cardTitleSource = new String[3];
    private final String[] cardMetaSource = new String[3];
    private final float[] cardTextWidth = new float[3];
    private final List<HomeApps.Item> lightButtons = new ArrayList<>();
    private String greeting = "";
    private String greetingLanguage = "";
    /**
     * -1 so the first greeting check never matches a real version.
     */
    private int greetingVersion = -1;
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    private final Map<String, Bitmap> crispLogos = new HashMap<>();
    /**
     * SRC_IN with opaque white turns every visible logo pixel white while keeping its alpha.
     */
    private final PorterDuffColorFilter whiteLogo = new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN);
    private final RectF platterRect = new RectF();
    /**
     * -1 means no tile is lifted.
     */
    private int liftIndex = -1;
    private Spring[] tileSlide = new Spring[0];
    private final Spring moveLift = new Spring(0.3f, 0.72f, 0f);
    private final Runnable holdStart = () -> {
        // The key may have been released or the hold disarmed before this delayed runnable fires,
        // so both flags are checked again.
        if (okDown && holdArmed) {
            startReorder();
        }
    };
    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private Spring[] statusFocus = new Spring[0];
    private RectF[] statusRects = new RectF[0];
    private final RectF capsuleRect = new RectF();
    private List<Recs.Pick> picks = new ArrayList<>();
    /**
     * The hero slide index starts at 1 (HERO).
     */
    private int heroSlide = HERO;
    private final Spring heroFocus = new Spring(0.28f, 0.85f, 0f);
    private final RectF heroButton = new RectF();
    private final int[] frostMix = new int[20736];
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private Spring[] drawerFocus = new Spring[0];
    private RectF[] drawerRects = new RectF[0];
    private final RectF weatherCard = new RectF();
    private final RectF quotesCard = new RectF();
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);
    private List<HomeApps.Item> others = new ArrayList<>();
    private Spring[] gridFocus = new Spring[0];
    private final Spring sheet = new Spring(0.38f, 0.9f, 0f);
    private final Spring scroll = new Spring(0.34f, 1.0f, 0f);
    private final RectF focusedCell = new RectF();
    // Toasts waiting their turn; one is shown at a time.
    private final ArrayDeque<String> toasts = new ArrayDeque<>();
    /**
     * Starts dirty so the first frame lays out motion.
     */
    private boolean motionDirty = true;
    private float k = 1f;
    private String clockText = "";
    private String dateText = "";
    private String weatherLine = "";
    /**
     * The -1 values mark nothing computed yet, so the first comparison against real data always
     * differs.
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
     * Holds at most 32 shaders, keyed by bitmap identity, and creates a clamped shader on a miss
     * so image edges stretch instead of tiling.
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
    /**
     * Starts below any real amount so the first update always recomputes the veil.
     */
    private float veilAmount = -1f;
    private long textWeatherHour = -1L;
    private long textFiatAt = -1L;
    private long textPricesAt = -1L;
    private long textMinute = -1L;
    private int textPrefs = -1;
    private final String[] hourText = new String[6];
    private final String[] hourTempText = new String[6];
    private final String[] priceText = new String[HomeData.COINS.length];
    private final String[] changeText = new String[HomeData.COINS.length];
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
            // The chain stops as soon as running is false, because the runnable then returns
            // without posting itself again.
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
            // Re-posts itself, so while running this runs once every 15 seconds.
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
        TILE_STYLE.put("netflix", new int[]{-16119286, -16777216, 0});
        TILE_STYLE.put("youtube", new int[]{-14935010, -16185078, 0});
        TILE_STYLE.put("prime", new int[]{-13981441, -16095020, 1});
        TILE_STYLE.put("appletv", new int[]{-14935010, -16777216, 0});
    }

    HomeView(Activity activity) {
        super(activity);
        this.activity = activity;
        data = HomeData.get(activity);
        recs = Recs.get(activity);
        watchLinks = WatchLinks.get(activity);
        click = new Click(activity);
        ui = activity.getSharedPreferences("home-ui", Context.MODE_PRIVATE);
        tvInputs = (TvInputManager) activity.getSystemService(Context.TV_INPUT_SERVICE);
        // Focusable so this view receives the remote's key events itself.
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
        // The count 6 must match the length of views. Sky and toast get no hardware layer, and
        // none of the layers gets one when Ui.LEGACY is set.
        for (int i = 0; i < 6; i++) {
            views[i].setLayerType(Ui.LEGACY ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);
        }
        View[] layers = {sky, heroLayer, status, platter, tiles, drawerLayer, sheetLayer, toastLayer};
        // The count 8 must match the length of layers. Add order sets drawing order, sky first and
        // toast last.
        for (int i = 0; i < 8; i++) {
            View view = layers[i];
            // Accessibility goes through Spoken, not through the individual layers.
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(view);
        }
        setContentDescription("EgoTV");
        // The drawer and, further down, the sheet start hidden until they are opened.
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
        checkNight(false);
        sheetLayer.setVisibility(View.INVISIBLE);
        scene.setMotion(0.6f, 0f);
        updatePalette();
        setShelf(HomeApps.shelf(activity, false));
        setStatusItems(statusList(activity));
        setDrawerItems(drawerList(activity));
    }

    // Coalesces bursts of input changes into one reload.
    private void reloadSoon() {
        // Drops any pending reload before posting a new one. Three input events 100 ms apart give
        // a single reload 500 ms after the last event.
        handler.removeCallbacks(reloadSoon);
        handler.postDelayed(reloadSoon, 500L);
    }

    void resume() {
        // A second resume while already running would double-register the listeners and the tick.
        if (running) {
            return;
        }
        running = true;
        checkNight(false);
        resumedAt = SystemClock.uptimeMillis();
        // Zeroed on every resume, so frame timing starts over instead of carrying values from
        // before the pause.
        lastNanos = 0L;
        lastStep = 0L;
        // Listeners are added before the refreshes below are started, so their results reach this
        // view.
        data.addListener(this);
        recs.addListener(this);
        watchLinks.addListener(watchDataChanged);
        data.refreshIfStale();
        recs.refreshIfStale();
        TvInputManager tvInputs = this.tvInputs;
        // getSystemService returns null when the device has no TV input service.
        if (tvInputs != null) {
            // Passing the main-thread handler means input callbacks run on the UI thread, where
            // reloadSoon() uses the same handler.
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
        Spring sheet = this.sheet;
        // Snapping to the target skips the closing animation, so the sheet is already at rest when
        // the view reappears.
        sheet.snap(sheet.target);
        motionDirty = true;
        invalidateAll();
        idle = false;
        // Restarts the per-frame callback loop; idle is cleared first so the loop keeps running.
        Choreographer.getInstance().postFrameCallback(this);
        spoken.readAgain();
    }
}
