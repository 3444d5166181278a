/*
 * Copies the window into a 96×54 bitmap with PixelCopy, then blurs it on the result callback.
 * Three rounds of box-blur passes, horizontal then vertical, approximate a gaussian; a saturation
 * boost follows. The callback gets the finished bitmap, or null if the copy fails or throws.
 */
package io.sellanor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;

/**
 * A blurred, low-resolution still of whatever is on screen, computed on the CPU.
 */
final class ScreenBlur {
    private ScreenBlur() {}

    /** callback receives null when blur is unavailable; callers just skip it. */
    interface Done { void run(Bitmap blurred); }

    /**
     * PixelCopy scales the window down to this size, so the blur works on only 5184 pixels.
     */
    private static final int W = 96, H = 54;

    static void capture(Activity a, Handler ui, Done done) {
        Bitmap shot = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(a.getWindow(), shot, result -> {
                if (result != PixelCopy.SUCCESS) { done.run(null); return; }
                int[] px = new int[W * H];
                shot.getPixels(px, 0, W, 0, 0, W, H);
                // Radius 3 makes each pass a 7-pixel average; three rounds of horizontal and
                // vertical passes.
                blur(px, W, H, 3, 3);
                shot.setPixels(px, 0, W, 0, 0, W, H);
                done.run(shot);
            }, ui);
        } catch (RuntimeException e) {
            done.run(null);   // capture failed
        }
    }

    /** Separable box-blur passes approximate a gaussian, then saturation is
     *  pushed up. */
    static void blur(int[] px, int w, int h, int radius, int passes) {
        // Each channel moves 30% further from its luma grey: r=200, grey=100 gives 230, clamped to
        // 255.
        final float saturate = 1.3f;
        int[] tmp = new int[px.length];
        for (int p = 0; p < passes; p++) {
            // Horizontal into tmp, then vertical back into px, so each round ends in px.
            box(px, tmp, w, h, radius, true);
            box(tmp, px, w, h, radius, false);
        }
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            px[i] = 0xff000000
                    | clamp(grey + (r - grey) * saturate) << 16
                    | clamp(grey + (g - grey) * saturate) << 8
                    | clamp(grey + (b - grey) * saturate);
        }
    }

    private static int clamp(float v) { return Math.max(0, Math.min(255, Math.round(v))); }

    private static void box(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        int span = horizontal ? w : h, lines = horizontal ? h : w;
        int stride = horizontal ? 1 : w, along = horizontal ? w : 1;
        float norm = 1f / (radius * 2 + 1);
        for (int l = 0; l < lines; l++) {
            int base = l * along;
            float r = 0, g = 0, b = 0;
            // Seeds the window for i=0; clamping repeats the edge pixel, so src[0] counts radius+1
            // times.
            for (int k = -radius; k <= radius; k++) {
                int c = src[base + Math.max(0, Math.min(span - 1, k)) * stride];
                r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < span; i++) {
                dst[base + i * stride] = 0xff000000
                        | Math.round(r * norm) << 16 | Math.round(g * norm) << 8 | Math.round(b * norm);
                // Slides the window one step: adds the pixel entering at i+radius+1 and drops the
                // one leaving at i-radius. Both are clamped to the line's ends, matching the seed.
                int add = src[base + Math.min(span - 1, i + radius + 1) * stride];
                int sub = src[base + Math.max(0, i - radius) * stride];
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }
}
