package io.sellanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Icons drawn from alpha masks, tinted with whatever color is asked for.
 * The name is the filename in assets/symbols/, without ".png".
 */
final class Symbols {

    private Symbols() {}

    /** Mask pixels per point of size. */
    private static final float PX_PER_POINT = 144f;

    /** Symbol name → alpha mask, or null when there's no such symbol. */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    /** Paint and scratch rect reused across draws. */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final RectF RECT = new RectF();

    /** The symbol's mask, cached: null if that symbol doesn't exist. */
    static Bitmap get(Context context, String name) {
        synchronized (CACHE) {
            // Uses containsKey rather than a null check: a cached null means the symbol is known
            // to be missing. The lookup stays under the lock, so each name is read from assets
            // once.
            if (CACHE.containsKey(name)) return CACHE.get(name);
            Bitmap mask = null;
            try (InputStream in = context.getAssets().open("symbols/" + name + ".png")) {
                Bitmap raw = BitmapFactory.decodeStream(in);
                // Keep only the alpha of each pixel, so it takes whatever
                // color is drawn.
                if (raw != null) {
                    mask = raw.extractAlpha();
                    mask.setHasMipMap(true);
                }
            } catch (IOException none) {
                // No such symbol: remember that too, so the assets aren't
                // asked again.
            }
            // A file that doesn't decode is cached as null too, the same as a missing one.
            CACHE.put(name, mask);
            return mask;
        }
    }

    /** Loads the mask before the first draw, and draws it once at this size so its scaled levels are ready. */
    static void warm(Context context, String name, float size) {
        if (get(context, name) == null) return;
        int side = Math.max(1, Math.round(size * 2));
        Bitmap scratch = Bitmap.createBitmap(side, side, Bitmap.Config.ALPHA_8);
        draw(context, new Canvas(scratch), name, side / 2f, side / 2f, size, 0xFFFFFFFF);
        scratch.recycle();
    }

    /** Width (in px) at this size. */
    static float width(Context context, String name, float size) {
        Bitmap mask = get(context, name);
        // For example, a mask 288 px wide at size 24 is 288 × 24 / 144 = 48 px. A missing symbol
        // is 0 wide.
        return mask == null ? 0 : mask.getWidth() * size / PX_PER_POINT;
    }

    /** Draw centered on (x, y) at this size (pt) and color. No-op if the
     *  symbol doesn't exist. */
    static void draw(Context context, Canvas canvas, String name,
                     float x, float y, float size, int color) {
        Bitmap mask = get(context, name);
        if (mask == null) return;
        // The paint and rect are shared.
        synchronized (PAINT) {
            float width = mask.getWidth() * size / PX_PER_POINT;
            float height = mask.getHeight() * size / PX_PER_POINT;
            // Color and rect are set under the lock, so two threads drawing at once can't mix each
            // other's values.
            PAINT.setColor(color);
            RECT.set(x - width / 2, y - height / 2,
                    x + width / 2, y + height / 2);
            canvas.drawBitmap(mask, null, RECT, PAINT);
        }
    }

    /** Which symbol fits the weather: by the WMO weather code, and by day
     *  or night. */
    static String weather(int code, boolean day) {
        // Any code up to 1, negative ones included, counts as clear.
        if (code <= 1) return day ? "sunny" : "clear_night";
        if (code == 2) return day ? "partly_cloudy_day" : "partly_cloudy_night";
        if (code == 3) return "cloud";
        if (code == 45 || code == 48) return "foggy";
        // This is checked before the snow range. Codes not listed anywhere, such as 4 to 44, end
        // up as rainy.
        if ((code >= 95)) return "thunderstorm";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "snowflake";
        return "rainy"; // everything else: drizzle, rain, showers
    }
}
