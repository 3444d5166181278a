package io.sellanor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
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
import java.util.List;

/** Full-screen home surface: live sky, status controls, shelf and apps. */
final class HomeView extends ViewGroup
        implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {
    /**
     * Each language array keeps the same three tabs in the same order, since tab indexes are
     * shared.
     */
    private static final String[] TABS = {"Explorar", "Filmes", "Séries"},
            TABS_RU = {"Обзор", "Фильмы", "Сериалы"},
            TABS_EN = {"Explore", "Movies", "Shows"},
            TABS_ES = {"Explorar", "Películas", "Series"},
            TABS_DE = {"Entdecken", "Filme", "Serien"};

    private Paint bigTemp, buttonPaint, capsuleText, cardDim, cardDimRight, cardText, cardTitle,
            changePaint, clockPaint, drawerLabel, hourPaint, hourTemp, labelPaint, metaPaint,
            pricePaint, quotePaint, rowTitle, sheetTitle, staleQuote, tipPaint;
    private Paint lCardMeta, lCardTitle, lClock, lClockQuote, lDate, lQuote, lTab, lTabOn,
            lTip, lTitle, lWeather;
    private TextPaint gridLabel, titlePaint, toastPaint;
    private boolean drawerDirty, drawerWasMoving, gridDirty, heroDirty, statusDirty, tilesDirty;
    private boolean idle, reorderAnim, running;
    private String[] gridLabels;
    private Hero hero, heroFrom;
    private long lastInteractionAt, lastNanos;
    private Shader lightGradient;
    private StaticLayout toast;

    private final Scene scene = new Scene();
    private final Runnable watchDataChanged = () -> {
        wake();
        heroDirty = true;
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Starts reordering if OK is still held when the hold delay passes. */
    private final Runnable holdStart = () -> {
        // The hold fires only if OK is still down and the hold is still armed when the delay
        // passes.
        if (this.okDown && this.holdArmed) startReorder();
    };

    private final HomeData data;
    private final Recs recs;
    private final WatchLinks watchLinks;
    private final Click click;
    private final TvInputManager tvInputs;
    private final Layer sky;
    private final Layer heroLayer;
    private final Layer status;
    private final Layer platter;
    private final Layer tiles;
    private final Layer drawerLayer;
    private final Layer sheetLayer;
    private final Layer toastLayer;
    private int zone = 2, tab, shelfIndex, pickIndex, watchRequest;
    private boolean drawerOpen, sheetOpen, holdArmed, okHeld, reordering;
    private final Spring[] topFocus = new Spring[6];
    private final Spring[] cardFocus = new Spring[3];
    private Spring[] tileFocus = new Spring[0];
    private Spring[] statusFocus = new Spring[0];
    private List<Recs.Pick> picks = new ArrayList<>();
    private final Spring heroFocus = new Spring(0.28f, 0.85f, 0f);
    private Spring[] drawerFocus = new Spring[0];
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);
    private Spring[] gridFocus = new Spring[0];
    private final Spring sheet = new Spring(0.38f, 0.9f, 0f);
    private final Spring scroll = new Spring(0.34f, 1f, 0f);
    private final ArrayDeque<String> toasts = new ArrayDeque<>();
    private boolean motionDirty = true;
    private int w, h;
    private float k = 1f;
    private long clockMinute = -1L;
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowSoft = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shaders are keyed by bitmap and created on a miss. At most 32 are kept, and trimMemory()
     * empties the cache.
     */
    private final LruCache<Bitmap, BitmapShader> imageShaders = new LruCache<Bitmap, BitmapShader>(32) {
        @Override
        protected BitmapShader create(Bitmap bitmap) {
            return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    };
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF screen = new RectF();
    private final Runnable reloadSoon = this::reload;
    private final List<HomeApps.Item> lightButtons = new ArrayList<>();

    void pause() {
        // A second call returns here, so listeners are removed and the callback is unregistered
        // once.
        if (!running) return;
        running = false;
        watchRequest++;
        cancelReorder(true);
        // Hold state is cleared so a pending hold cannot start a reorder after resuming.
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

    void destroy() {
        // Deferred work and listeners are stopped before the click sound is released.
        pause();
        trimMemory();
        click.release();
    }

    /** Drop the per-view image shader cache. */
    void trimMemory() {
        imageShaders.evictAll();
    }

    void reset(boolean animate) {
        wake();
        // A reset without animation cancels the reorder immediately.
        cancelReorder(!animate);
        zone = 2;
        shelfIndex = 0;
        drawerOpen = sheetOpen = false;
        if (animate) {
            sheet.target = 0f;
            drawer.target = 0f;
        } else {
            sheet.snap(0f);
            drawer.snap(0f);
        }
        // Picks are recomputed only when the selection has moved and there is something to pick.
        if (pickIndex != 0 && !picks.isEmpty()) {
            pickIndex = 0;
            updatePicks();
        }
        if (tab != 0) selectTab(0);
        retarget(!animate);
        motionDirty = true;
    }

    private void makeLightButtons() {
        lightButtons.clear();
        lightButtons.add(HomeApps.action(
                1, "live", Ui.tr("TV aberta", "Live TV"), "live_tv"));
        lightButtons.add(HomeApps.action(
                7, "inputs", Ui.tr("Entradas HDMI", "HDMI Inputs"), "hdmi"));
        lightButtons.add(HomeApps.action(
                4, "settings", Ui.tr("Configurações", "Settings"), "settings"));
    }

    private static String[] tabs() {
        // Russian is checked first, then Spanish, German and English. Anything else falls back to
        // the Portuguese labels.
        return Ui.ru ? TABS_RU
                : Ui.es ? TABS_ES : Ui.de ? TABS_DE : Ui.en ? TABS_EN : TABS;
    }

    @Override
    public void onData() {
        wake();
        updatePalette();
        checkNight(true);
        layoutStatus();
        drawerDirty = statusDirty = heroDirty = true;
        platter.invalidate();
    }

    @Override
    public void onRecs() {
        wake();
        updatePicks();
    }

    private void invalidateAll() {
        // The sheet and toast layers are not included here.
        for (View v : new View[]{sky, heroLayer, status, platter, tiles, drawerLayer}) {
            v.invalidate();
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int width = MeasureSpec.getSize(wSpec);
        int fullHeight = MeasureSpec.getSize(hSpec);
        // Sizes are given for a 1920-wide design and scaled by width. At 1280 wide, m is 0.667 and
        // the hero is 527 px tall.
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
        int w = right - left, h = bottom - top;
        float m = w / 1920f;
        sky.layout(0, 0, w, h);
        place(heroLayer, 0, 0);
        place(status, w - status.getMeasuredWidth(), 0);
        // The platter starts at 750 and the tiles at 790, so they overlap the bottom of the
        // 790-high hero.
        place(platter, 0, Math.round(750f * m));
        place(tiles, 0, Math.round(790f * m));
        place(drawerLayer, 0, Math.round(470f * m));
        sheetLayer.layout(0, 0, w, h);
        // A centred pivot makes the sheet zoom about the screen centre.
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
        this.w = w;
        this.h = h;
        k = w / 1920f;
        screen.set(0, 0, w, h);
        scene.setSize(this.w, this.h);
        makePaints();
        // State built at the old scale is dropped. A clockMinute of -1 makes updateClock() treat
        // the time as changed.
        gridLabels = null;
        clockMinute = -1;
        updateClock();
        layoutShelf();
        layoutStatus();
        layoutDrawer();
        layoutLight();
        hero = null;
        heroFrom = null;
        updatePicks();
        motionDirty = true;
        wake();
    }

    private void makePaints() {
        labelPaint = Ui.text(Ui.medium, 25 * k, 0xC7FFFFFF);
        labelPaint.setLetterSpacing(.10f);
        titlePaint = new TextPaint(Ui.text(Ui.displayMedium, 76 * k, 0xFFFFFFFF));
        titlePaint.setLetterSpacing(.005f);
        metaPaint = Ui.text(Ui.medium, 29 * k, 0xD1FFFFFF);
        metaPaint.setLetterSpacing(.014f);
        clockPaint = Ui.numbers(Ui.thin, 176 * k, 0xFFFFFFFF);
        clockPaint.setLetterSpacing(-.010f);
        for (Paint p : new Paint[]{labelPaint, titlePaint, metaPaint, clockPaint}) {
            // These paints draw white text, and the shadow keeps it readable over the sky.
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
        // Cleared so the gradient is rebuilt for the new size.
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
        shadow.setMaskFilter(new BlurMaskFilter(26 * k, BlurMaskFilter.Blur.NORMAL));
        shadowSoft.setMaskFilter(new BlurMaskFilter(12 * k, BlurMaskFilter.Blur.NORMAL));
        shadowDeep.setMaskFilter(new BlurMaskFilter(30 * k, BlurMaskFilter.Blur.NORMAL));
        halo.setMaskFilter(new BlurMaskFilter(22 * k, BlurMaskFilter.Blur.NORMAL));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * k);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(2.5f * k);
    }

    @Override
    public void doFrame(long nanos) {
        if (!running) return;
        // The first frame after wake() uses a nominal 1/60 s step because lastNanos was reset.
        // Later steps are capped at 0.05 s, so a frame that follows the one-second idle delay
        // advances the springs by 0.05 s instead of 1.0 s and they do not jump.
        float dt = lastNanos == 0 ? 1 / 60f : Math.min(0.05f, (nanos - lastNanos) / 1e9f);
        lastNanos = nanos;
        long now = SystemClock.uptimeMillis();

        boolean tilesMoving = step(tileFocus, dt);
        if (reorderAnim) tilesMoving |= stepReorder(dt, now);
        boolean statusMoving = step(statusFocus, dt);
        boolean heroMoving = heroFocus.step(dt);
        boolean topFocus = step(this.topFocus, dt);
        boolean cardFocus = step(this.cardFocus, dt);
        // Top focus is drawn on the status layer, so it is invalidated here as well as through the
        // hero.
        if (topFocus) status.invalidate();
        boolean focus = heroMoving | topFocus | cardFocus;
        boolean drawerFocus = step(this.drawerFocus, dt);
        boolean gridFocus = step(this.gridFocus, dt) | scroll.step(dt);
        boolean movingDrawer = drawer.step(dt);
        boolean movingSheet = sheet.step(dt);
        boolean toast = tickToast(now);
        boolean heroFade = tickHeroFade(now);
        boolean bgFade = tickBackgroundFade(now);
        boolean nightFade = tickNight(now);
        if (movingDrawer || movingSheet || motionDirty) updateMotion();

        if (tilesMoving || tilesDirty) tiles.invalidate();
        if (statusMoving || statusDirty || bgFade) status.invalidate();
        if (focus || heroDirty || heroFade) heroLayer.invalidate();
        if (drawerFocus || drawerDirty || bgFade) drawerLayer.invalidate();
        if (gridFocus || gridDirty) sheetLayer.invalidate();
        if (movingDrawer || bgFade) sky.invalidate();
        // One last invalidate as the drawer settles.
        if (bgFade || (movingDrawer != drawerWasMoving && !movingDrawer)) platter.invalidate();
        drawerWasMoving = movingDrawer;
        // Dirty flags are cleared only after this frame's invalidates are issued. A flag set
        // between frames is picked up by the next one.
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
            // Without picks the hero layer is redrawn on every clock change, not only when the
            // hero shows the clock.
            if (!picksOn()) heroLayer.invalidate();
        }

        // Frames keep running for one second after the last interaction, and for as long as a
        // toast is shown or queued.
        boolean animating = tilesMoving || statusMoving || focus || drawerFocus || gridFocus
                || movingDrawer || movingSheet || toast || heroFade || bgFade
                || nightFade || reordering || now - lastInteractionAt < 1000
                || this.toast != null || !toasts.isEmpty();
        idle = !animating;
        if (animating) {
            Choreographer.getInstance().postFrameCallback(this);
        } else {
            // When nothing moves, frames continue once a second so updateClock() still sees each
            // minute change.
            Choreographer.getInstance().postFrameCallbackDelayed(this, 1000);
        }
    }

    private void wake() {
        // Only an idle, running view is woken. Removing the delayed callback before posting keeps
        // a single frame callback pending. Resetting lastNanos keeps the idle gap out of the next
        // dt.
        if (!running || !idle) return;
        idle = false;
        lastNanos = 0;
        Choreographer.getInstance().removeFrameCallback(this);
        Choreographer.getInstance().postFrameCallback(this);
    }

    private static boolean step(Spring[] springs, float dt) {
        boolean moving = false;
        for (Spring spring : springs) {
            moving |= spring.step(dt);
        }
        return moving;
    }

    private void updateMotion() {
        float drawerValue = drawer.value;
        float pull = Ui.clamp(drawerValue);
        float sheet = Ui.clamp(this.sheet.value);
        float base = 1f - sheet;
        // Offsets use the raw drawer value, so spring overshoot carries the layers past their rest
        // positions. Alphas use the clamped pull. The home layers fade out over pull 0 to 0.32,
        // and all layers fade with the sheet.
        float home = base * (1f - smoothstep(0f, 0.32f, pull));
        // At 1920 wide the travel is 560 px. At 1280 wide, k is 0.667 and the travel is about 373
        // px.
        float travel = k * 560f;
        float offset = -drawerValue * travel;
        show(heroLayer, home, offset);
        show(status, home, offset);
        show(platter, base, offset);
        show(tiles, base, offset);

        // The drawer starts fading in only at pull 0.10, after the home layers have begun to fade
        // out.
        float drawerAlpha = base * smoothstep(0.10f, 0.60f, pull);
        // At drawer value 0 the drawer sits one full travel below its laid-out top. At value 1 it
        // reaches that top while the home layers have moved up by the same travel.
        drawerLayer.setTranslationY((1f - drawerValue) * travel);
        drawerLayer.setAlpha(drawerAlpha);
        drawerLayer.setVisibility(drawerAlpha > 0.002f ? View.VISIBLE : View.INVISIBLE);

        // The sheet stays visible while sheetOpen is set even at alpha 0, so it can draw from the
        // first frame of opening.
        sheetLayer.setVisibility(sheet > 0.001f || sheetOpen ? View.VISIBLE : View.INVISIBLE);
        sheetLayer.setAlpha(sheet);
        // The sheet scales from 1.04 when closed to 1.0 when fully open, around the centre pivot
        // set in onLayout.
        float scale = 1.04f - 0.04f * sheet;
        sheetLayer.setScaleX(scale);
        sheetLayer.setScaleY(scale);
    }

    private static void show(View view, float alpha, float yOffset) {
        view.setAlpha(alpha);
        view.setTranslationY(yOffset);
        // Nearly transparent layers become INVISIBLE so they are not drawn.
        view.setVisibility(alpha > 0.002f ? View.VISIBLE : View.INVISIBLE);
    }
}
