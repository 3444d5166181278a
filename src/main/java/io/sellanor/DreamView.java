/*
 * Draws the screensaver. It cycles through ready recommendation images with a cross-fade, or draws
 * an animated sky until one has been decoded, and overlays the clock, the date, the now-playing
 * text and the image's title. start and stop bracket a Choreographer loop. doFrame moves to the
 * next image every SHOW_MS and chooses between redrawing every frame and redrawing on a slower
 * schedule. Images are decoded on one shared thread and handed back to the main thread, where
 * every field is read and written.
 */
package io.sellanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screensaver face: the recommendations' backdrops one after another (the animated sky while
 * none is ready), the clock and date, and what is playing. The screensaver services and the
 * settings preview host it; start() and stop() run its frame loop and the now-playing watch.
 */
final class DreamView extends View implements Choreographer.FrameCallback {
    /** How long each backdrop stays, and how long the cross-fade to the next one takes. */
    private static final long SHOW_MS = 20_000, FADE_MS = 1_500;

    private final Scene scene = new Scene();
    private final Recs recs;
    /**
     * The watch calls postInvalidate as its callback, and its text is read on every draw.
     */
    private final NowPlaying.Watch watch;
    /** One decoding thread for the process: each preview makes a new view, and none should leave a thread behind. */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint veil = new Paint();
    private final Paint clockPaint, datePaint, titlePaint;
    private final Rect src = new Rect();
    private final RectF dst = new RectF(), bar = new RectF();
    private List<Recs.Pick> show = new ArrayList<>();
    private Bitmap current, previous;
    private String title = "";
    /**
     * Index into show of the next pick. It is 0 at the start and after each wrap, and showNext
     * reloads the list only then.
     */
    private int next;
    /**
     * shownAt times both the fade and the switch to the next image; startedAt drives the sky
     * glow's position.
     */
    private long shownAt, startedAt;
    private boolean running;

    DreamView(Context context) {
        super(context);
        Ui.init(context);
        recs = Recs.get(context);
        watch = new NowPlaying.Watch(context, this::postInvalidate);
        clockPaint = Ui.text(Ui.thin, 1, 0xFFFFFFFF);
        datePaint = Ui.text(Ui.medium, 1, 0xE6FFFFFF);
        titlePaint = Ui.text(Ui.medium, 1, 0xCCFFFFFF);
        clockPaint.setShadowLayer(12, 0, 2, 0x66000000);
        datePaint.setShadowLayer(8, 0, 1, 0x66000000);
        titlePaint.setShadowLayer(8, 0, 1, 0x66000000);
        scene.setMotion(0.5f, 0.2f);
    }

    void start() {
        // A repeated start is ignored, so a second frame callback isn't queued.
        if (running) return;
        running = true;
        startedAt = System.currentTimeMillis();
        recs.prefetchAll();
        watch.start();
        // showNext runs before the first frame, so decoding starts at once.
        showNext();
        Choreographer.getInstance().postFrameCallback(this);
    }

    void stop() {
        if (!running) return;
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // This drops results still queued for the main thread. A decode that finishes later is
        // caught by the running check in its posted task.
        main.removeCallbacksAndMessages(null);
        watch.stop();
    }

    /** Decodes the next ready backdrop off the main thread; the list is read again each round. */
    private void showNext() {
        // shownAt is set even when nothing can be shown, so an empty or unready list is retried
        // every SHOW_MS rather than every frame.
        shownAt = System.currentTimeMillis();
        if (next == 0 || next >= show.size()) {
            show = recs.showcase();
            next = 0;
        }
        if (show.isEmpty()) return;
        final Recs.Pick pick = show.get(next++);
        final File file = recs.readyImage(pick);
        // A pick whose image isn't ready is skipped, since next has already moved past it.
        if (file == null) return;
        DECODER.execute(() -> {
            Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
            main.post(() -> {
                // A failed decode leaves the current image up, and a result that arrives after
                // stop is dropped.
                if (!running || decoded == null) return;
                // The old image is kept as previous so onDraw can fade the new one in over it.
                previous = current;
                current = decoded;
                title = pick.title;
                // shownAt is restamped on arrival, so the fade and the next switch count from when
                // the image can actually be drawn.
                shownAt = System.currentTimeMillis();
            });
        });
    }

    @Override public void doFrame(long frameTimeNanos) {
        if (!running) return;
        long now = System.currentTimeMillis();
        if (now - shownAt >= SHOW_MS) showNext();
        invalidate();
        // Every frame only while a backdrop fades in or the bars move; else the sky every 100 ms
        // and the clock every second, as the settings screen does.
        if (current != null && now - shownAt < FADE_MS || Prefs.nowPlaying() && watch.text != null) {
            Choreographer.getInstance().postFrameCallback(this);
        } else {
            Choreographer.getInstance().postFrameCallbackDelayed(this,
                    current == null && scene.animatedBackground() ? 100 : 1000);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        scene.setSize(w, h);
        // Sizes are laid out for a width of 1920. At 1280, k is 2/3 and the clock text is 120 px.
        float k = w / 1920f;
        clockPaint.setTextSize(180 * k);
        datePaint.setTextSize(36 * k);
        titlePaint.setTextSize(30 * k);
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        float k = getWidth() / 1920f;
        if (current == null) {
            HomeData.Weather weather = HomeData.get(getContext()).weather;
            // Sky colours follow the current time against the day's sunrise and sunset, and the
            // palette is rebuilt into shaders on every sky frame.
            Shaders.sky(scene.palette, now, weather.sunrise, weather.sunset);
            scene.applyPalette();
            scene.advance((now - startedAt) / 1000f);
            scene.drawBackground(canvas);
        } else {
            // fade runs from 0 to 1 over FADE_MS. Until it reaches 1, the previous image is drawn
            // opaque underneath.
            float fade = Ui.clamp((now - shownAt) / (float) FADE_MS);
            if (previous != null && fade < 1) drawCover(canvas, previous, 1f);
            drawCover(canvas, current, fade);
            // A fixed dark veil keeps the white text readable over any image.
            veil.setColor(0x59000000);
            canvas.drawRect(0, 0, getWidth(), getHeight(), veil);
        }
        float left = 96 * k, bottom = getHeight() - 96 * k;
        canvas.drawText(Ui.clock(now), left, bottom - 60 * k, clockPaint);
        canvas.drawText(Ui.date(now), left, bottom, datePaint);
        String playing = Prefs.nowPlaying() ? watch.text : null;
        if (playing != null) {
            // The baseline is one cap height below the top margin, so the tops of capitals sit 96
            // units from the top.
            float y = 96 * k + Ui.cap(titlePaint);
            NowPlaying.drawBars(canvas, left, y, 26 * k, titlePaint, true, bar);
            canvas.drawText(playing, left + NowPlaying.barsWidth(26 * k) + 16 * k, y, titlePaint);
        }
        if (current != null && !title.isEmpty()) {
            // The title is right-aligned by measuring it, and it shares the date's baseline.
            canvas.drawText(title, getWidth() - 96 * k - titlePaint.measureText(title), bottom, titlePaint);
        }
    }

    /** Fills the view with the bitmap, cropped to keep its shape. */
    private void drawCover(Canvas canvas, Bitmap bitmap, float alpha) {
        // The larger scale makes the image cover both dimensions. A 1920×1080 image on a 1920×1200
        // view gives scale ≈ 1.111, so a centred 1728-wide part of the image is shown.
        float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        int w = Math.round(getWidth() / scale), h = Math.round(getHeight() / scale);
        src.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
        dst.set(0, 0, getWidth(), getHeight());
        image.setAlpha(Math.round(255 * alpha));
        canvas.drawBitmap(bitmap, src, dst, image);
    }
}
