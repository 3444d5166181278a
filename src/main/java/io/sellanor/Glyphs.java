/*
 * Draws a currency code centred on a point of a canvas. USD, EUR and CNY are drawn as text
 * symbols, and every other code is drawn from one of four vector drawables. Each drawable is
 * rendered once per code and size into a cached alpha mask trimmed to its inked width. width
 * measures the same way, so a row can be laid out before drawing. Both methods share one Paint and
 * overwrite its typeface, size or colour on every call.
 */
package io.sellanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Draws a coin's glyph from its vector icon, or a fiat currency's symbol.
 */
final class Glyphs {
    /**
     * The cache is keyed by slot and pixel size. It also stores null for a drawable that failed to
     * load, so the load is not retried.
     */
    private static final SparseArray<Bitmap> BITMAPS = new SparseArray<>();
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private Glyphs() {}

    private static final int[] IDS = {
            R.drawable.coin_btc, R.drawable.coin_eth,
            R.drawable.coin_sol, R.drawable.coin_usdt};

    static void coin(Context ctx, Canvas canvas, String code, float cx,
                     float cy, float glyph, int color) {
        String sym = fiatSymbol(code);
        if (sym != null) {
            // The text is 1.4 times the glyph size, with its baseline glyph/2 below cy.
            PAINT.setTypeface(Ui.medium);
            PAINT.setTextSize(glyph * 1.4f);
            PAINT.setColor(color);
            canvas.drawText(sym, cx - PAINT.measureText(sym) / 2f,
                    cy + glyph / 2f, PAINT);
            return;
        }
        Bitmap bmp = bitmap(ctx, code, frameSize(glyph));
        if (bmp == null) return;
        // The bitmap is an alpha mask, so the paint colour fills it, and one icon can be tinted
        // any colour this way.
        PAINT.setColor(color);
        canvas.drawBitmap(bmp, Math.round(cx - bmp.getWidth() / 2f),
                Math.round(cy - bmp.getHeight() / 2f), PAINT);
    }

    /** Rendered width, so callers can lay a row out. */
    static float width(Context ctx, String code, float glyph) {
        String sym = fiatSymbol(code);
        if (sym != null) {
            PAINT.setTypeface(Ui.medium);
            PAINT.setTextSize(glyph * 1.4f);
            return PAINT.measureText(sym);
        }
        Bitmap bmp = bitmap(ctx, code, frameSize(glyph));
        return bmp == null ? 0 : bmp.getWidth();
    }

    /** Side of the square the vector icon is rendered into. */
    private static int frameSize(float glyph) {
        // Example: glyph 20 gives round(35.0) = 35; glyph 6 gives 11, which is raised to the
        // 12-pixel floor.
        return Math.max(12, Math.round(glyph * 1.75f));
    }

    private static Bitmap bitmap(Context ctx, String code, int size) {
        // The slot goes in the high bits and the size in the low 16 bits, so sizes must stay below
        // 65536 for keys to stay distinct.
        int key = slot(code) << 16 | size;
        synchronized (BITMAPS) {
            if (BITMAPS.indexOfKey(key) >= 0) return BITMAPS.get(key);

            Drawable d = ctx.getDrawable(IDS[slot(code)]);
            Bitmap bmp = null;
            if (d != null) {
                Bitmap out = Bitmap.createBitmap(size, size,
                        Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, size, size);
                d.draw(new Canvas(out));
                // Drop the transparent side margins and keep only the alpha mask.
                bmp = trimSides(out).extractAlpha();
            }
            BITMAPS.put(key, bmp);
            return bmp;
        }
    }

    /** Crop to the horizontal extent of the opaque pixels, keeping the
        full height. */
    private static Bitmap trimSides(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        // left starts past the last column and right before the first. If right < left after the
        // scan, no column had ink.
        int left = w, right = -1;
        int[] col = new int[h];
        for (int x = 0; x < w; x++) {
            src.getPixels(col, 0, 1, x, 0, 1, h);
            for (int y = 0; y < h; y++) {
                // Alpha above 8 out of 255 counts as ink, which ignores faint antialiasing. One
                // such pixel marks its column, and the scan moves to the next column.
                if ((col[y] >>> 24) > 8) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    break;
                }
            }
        }
        // A fully transparent image is returned uncropped.
        if (right < left) return src;
        return Bitmap.createBitmap(src, left, 0, right - left + 1, h);
    }

    private static String fiatSymbol(String code) {
        switch (code) {
            case "USD": return "$";
            case "EUR": return "€";
            case "CNY": return "¥";
        }
        return null;
    }

    private static int slot(String code) {
        switch (code) {
            case "BTC": return 0;
            case "ETH": return 1;
            case "SOL": return 2;
        }
        // Any code that is neither listed here nor a fiat code uses the fourth drawable.
        return 3;
    }
}
