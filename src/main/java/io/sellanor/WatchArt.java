package io.sellanor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The program pictures, fetched off the main thread and shown as they arrive.
 * Each picture is center-cropped to the card frame rather than squashed.
 */
final class WatchArt {

    /* Card picture size at scale 1. */
    static final int W = 520, H = 292;

    /* The largest decoded source we accept; larger ones are sampled down
       further before decoding. */
    private static final long MAX_PIXELS = 2_000_000L;
    /* Upper bound on the encoded bytes read from a provider. */
    private static final int MAX_BYTES = 8 << 20;
    /* How many decoded pictures are kept. */
    private static final int CACHE_N = 16;
    /* How long a failed read is remembered before it is tried again. */
    private static final long RETRY_MS = 600_000L;

    /* One decode thread shared by every instance. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable onLoaded;
    /* Current frame size; written on the UI thread, read on the decode thread. */
    private volatile int pw = W, ph = H;
    private volatile boolean closed;

    /* Keys being decoded right now; all maps are guarded by the cache monitor. */
    private final Set<String> pending = new HashSet<>();
    /* When each key last failed to load. */
    private final Map<String, Long> failed = new HashMap<>();
    /* The tint taken from each loaded picture. */
    private final Map<String, Integer> colors = new HashMap<>();
    /* One BitmapShader per decoded picture, built at decode time. */
    private final Map<Bitmap, BitmapShader> shaders = new HashMap<>();
    /**
     * Access order makes this an LRU: get() moves a key to the end, so eviction drops the least
     * recently used picture.
     */
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(
            CACHE_N, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) {
            // The entry leaves together with its shader, so shaders stays in step with the cache.
            if (size() <= CACHE_N) return false;
            shaders.remove(e.getValue());
            return true;
        }
    };

    WatchArt(Context ctx, Runnable onLoaded) {
        this.app = ctx.getApplicationContext();
        this.onLoaded = onLoaded;
    }

    /** The program picture, or the app banner once the picture has recently
        failed to load. Null while a load is still pending. */
    Bitmap get(Uri art, String artKey, String bannerKey, String pkg) {
        if (art != null) {
            Bitmap b = fetch(artKey, art, pkg);
            // A pending art load gives null, not the banner. The banner is used only while the art
            // failure is younger than RETRY_MS, and a null art Uri goes to it at once.
            if (b != null || !failedRecently(artKey)) return b;
        }
        return fetch(bannerKey, null, pkg);
    }

    /** A new frame size drops everything decoded for the previous one. */
    void setScale(float scale) {
        // Rounded and kept at least 1, since a zero-sized frame cannot be allocated; scale 1.5
        // gives 780x438.
        int w = Math.max(1, Math.round(W * scale));
        int h = Math.max(1, Math.round(H * scale));
        if (w == pw && h == ph) return;
        pw = w;
        ph = h;
        // Colours and failure stamps do not depend on the frame size, so they survive.
        synchronized (cache) {
            cache.clear();
            shaders.clear();
        }
    }

    BitmapShader shader(Bitmap b) {
        synchronized (cache) { return shaders.get(b); }
    }

    /**
     * Mirrors get(). It gives the art's tint once loaded and the banner's tint only while the art
     * failed within RETRY_MS; while the art is pending it gives null.
     */
    Integer color(String artKey, String bannerKey) {
        synchronized (cache) {
            Integer c = artKey == null ? null : colors.get(artKey);
            Long failedAt = artKey == null ? null : failed.get(artKey);
            if (artKey != null && (c != null || failedAt == null
                    || System.currentTimeMillis() - failedAt >= RETRY_MS))
                return c;
            return colors.get(bannerKey);
        }
    }

    void close() {
        // The flag is set before clearing so queued decodes and posted callbacks see it and do
        // nothing.
        closed = true;
        synchronized (cache) {
            cache.clear();
            shaders.clear();
            colors.clear();
        }
    }

    private boolean failedRecently(String key) {
        synchronized (cache) {
            Long at = failed.get(key);
            return at != null && System.currentTimeMillis() - at < RETRY_MS;
        }
    }

    private Bitmap fetch(String key, Uri art, String pkg) {
        if (closed) return null;
        // The check and the pending mark share one lock, so two callers cannot queue the same key
        // twice.
        synchronized (cache) {
            Bitmap hit = cache.get(key);
            if (hit != null || pending.contains(key)) return hit;
            Long failedAt = failed.get(key);
            if (failedAt != null && System.currentTimeMillis() - failedAt < RETRY_MS)
                return null;
            pending.add(key);
        }
        IO.execute(() -> {
            if (closed) return;
            Bitmap b = null;
            // Any failure, including running out of memory on a large picture, leaves b null and
            // is stamped below, which holds off retries for RETRY_MS.
            try {
                /* A null Uri is this class's explicit banner request. */
                b = art == null ? banner(pkg) : load(art);
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                AppLog.w("continue watching picture: " + e.getMessage());
            }
            // Tint and shader are built outside the lock so UI-thread lookups do not wait on them.
            Integer tint = b == null ? null : colorOf(b);
            BitmapShader shader = b == null ? null
                    : new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            synchronized (cache) {
                // This is cleared even after close, so the key is never left marked pending.
                pending.remove(key);
                if (closed) return;
                // A picture made for a frame size that setScale has since dropped is not kept; the
                // redraw asks for it again at the new size.
                if (b != null && b.getWidth() == pw && b.getHeight() == ph) {
                    shaders.put(b, shader);
                    // An older failure stamp is left in place; get() and color() look at the
                    // loaded picture first.
                    cache.put(key, b);
                    colors.put(key, tint);
                } else if (b == null) failed.put(key, System.currentTimeMillis());
            }
            // This runs after failures too, so the caller can redraw with the banner.
            main.post(() -> { if (!closed) onLoaded.run(); });
        });
        return null;
    }

    /** Decodes toward the output frame: bounds are inspected before pixels,
        inSampleSize halves the picture while it stays at least frame-sized or
        while it is still above MAX_PIXELS, then the result is center-cropped
        and scaled to the frame. */
    private Bitmap load(Uri art) throws IOException {
        byte[] source = read(art);
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        // This pass reads bounds only; no pixels are allocated.
        BitmapFactory.decodeByteArray(source, 0, source.length, probe);
        if (probe.outWidth <= 0 || probe.outHeight <= 0)
            throw new IOException("unreadable picture");

        int tw = pw, th = ph;
        int w = probe.outWidth, h = probe.outHeight;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // A 3840x2160 picture for a 520x292 frame stops at inSampleSize 4, about 960x540: halving
        // again would drop below the frame width, and 960*540 is under MAX_PIXELS. The long cast
        // keeps the pixel product from overflowing.
        for (int s = 1; (w / (s * 2) >= tw && h / (s * 2) >= th)
                || (long) (w / s) * (h / s) > MAX_PIXELS; s *= 2)
            opts.inSampleSize = s * 2;
        Bitmap sampled = BitmapFactory.decodeByteArray(source, 0, source.length, opts);
        if (sampled == null) throw new IOException("unreadable picture");

        int sw = sampled.getWidth(), sh = sampled.getHeight();
        // Aspect test by cross-multiplying in long, so no float rounding is involved. A 960x540
        // source for 520x292 gives 280320 against 280800, so rows are cropped: ch = 539, rows 0 to
        // 539.
        long srcArea = (long) sw * th, dstArea = (long) sh * tw;
        Rect crop;
        if (srcArea > dstArea) {
            int cw = sh * tw / th;
            crop = new Rect((sw - cw) / 2, 0, (sw + cw) / 2, sh);
        } else {
            int ch = sw * th / tw;
            crop = new Rect(0, (sh - ch) / 2, sw, (sh + ch) / 2);
        }
        Bitmap out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawBitmap(sampled, crop, new Rect(0, 0, tw, th),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        sampled.recycle();
        return out;
    }

    /** The average colour of a picture, taken from an 8x5 thumbnail, with
        saturation raised and brightness kept within a middle range. */
    private static int colorOf(Bitmap b) {
        Bitmap small = Bitmap.createScaledBitmap(b, 8, 5, true);
        int[] px = new int[8 * 5];
        small.getPixels(px, 0, 8, 0, 0, 8, 5);
        small.recycle();
        // Averages the 40 pixels with alpha ignored. A saturation of 0.2 becomes 0.38, a pure grey
        // gets 0.08, and brightness 0.95 is held to 0.85.
        long r = 0, g = 0, bl = 0;
        for (int p : px) {
            // Shifts bind tighter than &, so each term is one 8-bit channel.
            r += p >> 16 & 0xff; g += p >> 8 & 0xff; bl += p & 0xff;
        }
        float[] hsv = new float[3];
        Color.RGBToHSV((int) (r / px.length), (int) (g / px.length),
                (int) (bl / px.length), hsv);
        hsv[1] = Math.min(1f, hsv[1] * 1.5f + 0.08f);   /* a grey average gets some colour */
        hsv[2] = Math.max(0.45f, Math.min(0.85f, hsv[2]));
        return Color.HSVToColor(hsv);
    }

    /** The app's banner, or its icon, on a dark frame. A wide drawable fills
        the frame; anything else is drawn centered at half the frame height. */
    private Bitmap banner(String pkg) throws IOException {
        PackageManager pm = app.getPackageManager();
        Drawable art;
        try {
            art = pm.getApplicationBanner(pkg);
            if (art == null) art = pm.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package counts as a load failure and is stamped like any other.
            throw new IOException("no app " + pkg);
        }
        int w = pw, h = ph;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF15161C);
        // Wide drawables are stretched over the whole frame. Others get a centered square, 146 px
        // at scale 1, at (187,73)-(333,219).
        boolean wide = art.getIntrinsicWidth() > art.getIntrinsicHeight();
        int s = Math.round(h * 0.50f);
        if (wide) art.setBounds(0, 0, w, h);
        else art.setBounds((w - s) / 2, (h - s) / 2, (w + s) / 2, (h + s) / 2);
        art.draw(c);
        return b;
    }

    private byte[] read(Uri source) throws IOException {
        try (InputStream is = app.getContentResolver().openInputStream(source)) {
            // The resolver may return no stream, and that is a failure too.
            if (is == null) throw new IOException("no picture there");
            return readAll(is);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 << 10];
        // The cap is checked after each write, so up to one 16 KiB chunk past 8 MiB is read before
        // the throw.
        for (int n; (n = is.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BYTES) throw new IOException("picture too large");
        }
        return out.toByteArray();
    }
}
