/*
 * Turns one source bitmap into all the images derived from it at once. make scales the source to
 * the screen width, builds a darkened night copy from its pixels, cuts centred card art, and
 * produces blurred pixel arrays sized for Scene's glass and frost bitmaps. Every field is filled
 * before make returns, so a finished Backdrop can be handed to other threads and only read.
 */
package io.sellanor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Everything drawn from one background picture: the full-screen image and its darker night
 * version, card art cut to the card shapes, and the blurred glass and frost pixels the Scene
 * shows behind its panels. Made on a worker thread, read-only afterwards.
 */
final class Backdrop {

    /** This device's screen width, which the images are made for. */
    static final int W = Resources.getSystem().getDisplayMetrics().widthPixels;

    Bitmap lightImage, nightImage, wide, tall;
    int[] lightGlass, nightGlass, frost, nightFrost;

    private Backdrop() {}

    static Backdrop make(Bitmap source, boolean preview) { return make(source, preview, false); }

    /**
     * preview keeps the images at most 1280 wide; crop cuts the picture to 16:9 first, for
     * photos, which come in any shape.
     */
    static Backdrop make(Bitmap source, boolean preview, boolean crop) {
        // On a 1920-wide screen a preview is 1280 wide; a 1280 screen stays at 1280.
        int width = preview ? Math.min(W, 1280) : W;
        Backdrop b = new Backdrop();
        b.lightImage = crop ? fit(source, width, width * 9 / 16)
                : Bitmap.createScaledBitmap(source, width, Math.max(1, width * source.getHeight() / source.getWidth()), true);
        int w = b.lightImage.getWidth(), h = b.lightImage.getHeight();
        int[] px = new int[w * h];
        b.lightImage.getPixels(px, 0, w, 0, 0, w, h);
        // darken works in place on px, which was read out of lightImage, so the light image itself
        // is unchanged.
        b.nightImage = Bitmap.createBitmap(darken(px), w, h, Bitmap.Config.ARGB_8888);
        // The cards are 1040×442 (focused) and 320×442 at a width of 1920.
        b.wide = fit(b.lightImage, width * 1040 / 1920, width * 442 / 1920);
        b.tall = fit(b.lightImage, width * 320 / 1920, width * 442 / 1920);
        b.lightGlass = blurred(b.lightImage, Scene.GLASS_W, Scene.GLASS_H, 2, 1);
        b.frost = blurred(b.lightImage, Scene.FROST_W, Scene.FROST_H, 3, 3);
        // The arrays are cloned because darken overwrites its argument.
        b.nightGlass = darken(b.lightGlass.clone());
        b.nightFrost = darken(b.frost.clone());
        return b;
    }

    /** The centre of src in the shape of w×h, scaled to w×h. */
    private static Bitmap fit(Bitmap src, int w, int h) {
        int sw = src.getWidth(), sh = src.getHeight();
        // A wider source loses its sides, a taller one its top and bottom.
        int cw = Math.min(sw, sh * w / h), ch = Math.min(sh, sw * h / w);
        Matrix m = new Matrix();
        m.setScale(w / (float) cw, h / (float) ch);
        return Bitmap.createBitmap(src, (sw - cw) / 2, (sh - ch) / 2, cw, ch, m, true);
    }

    /** src squeezed to w×h and blurred (see ScreenBlur.blur). */
    private static int[] blurred(Bitmap src, int w, int h, int radius, int passes) {
        int[] px = new int[w * h];
        Bitmap.createScaledBitmap(src, w, h, true).getPixels(px, 0, w, 0, 0, w, h);
        ScreenBlur.blur(px, w, h, radius, passes);
        return px;
    }

    /** Night in place: 36% red, 40% green and 50% blue, so it is darker and bluer. */
    private static int[] darken(int[] px) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Alpha is kept. White 0xFFFFFFFF becomes red 91, green 102 and blue 127.
            px[i] = c & 0xFF000000 | ((c >> 16) & 0xFF) * 36 / 100 << 16
                    | ((c >> 8) & 0xFF) * 40 / 100 << 8 | (c & 0xFF) / 2;
        }
        return px;
    }
}
