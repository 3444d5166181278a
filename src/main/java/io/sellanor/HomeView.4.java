package io.sellanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;
import android.view.Choreographer;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Custom home screen: the app shelf on a liquid platter, the quote line, and a
// slide-up drawer with the inputs and shortcuts.
final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener,
        Recs.Listener {

    // key -> { topColor, bottomColor, logoInk }
    //   logoInk 1 = logo forced white;
    //   logoInk 2 = use the item's dark logo variant when it has one.
    // A platform without an entry here draws its logo on a plain dark seat.
    private static final Map<String, int[]> TILE_STYLE = new HashMap<>();

    private final HomeData data;

    private float wiggle;         // rotation of the lifted tile, scaled by moveLift
    private boolean drawerOpen;
    private boolean drawerDirty;  // drawer contents or layout changed

    private int drawerIndex;
    private int drawerInputs;     // number of leading input items in the drawer
    private Paint lClockQuote;
    private Paint lQuote;
    private Quotes quotes;
    private int shelfIndex;
    private Paint staleQuote;
    private LinearGradient tileGlow;
    private float tileShaderH;
    private int w;
    private final Scene scene = new Scene();
    private int zone = 2;
    private final Spring[] topFocus = new Spring[6];
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    private final Map<String, Bitmap> crispLogos = new HashMap<>();
    private final PorterDuffColorFilter whiteLogo = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    private final RectF platterRect = new RectF();
    private int liftIndex = -1;
    private Spring[] tileSlide = new Spring[0];
    private final Spring moveLift = new Spring(0.3f, 0.72f, 0f);
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private Spring[] drawerFocus = new Spring[0];
    private RectF[] drawerRects = new RectF[0];
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);
    private float k = 1f;
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    private final LruCache<Bitmap, BitmapShader> imageShaders = new LruCache<Bitmap, BitmapShader>(32) {
        @Override
        protected BitmapShader create(Bitmap bitmap) {
            return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    };
    private final Matrix imageMatrix = new Matrix();
    private final Paint imageFill = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint tileFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient[] tileShaders = new LinearGradient[0];

    // ── Layout
    private void layoutShelf() {
        int n = shelf.size();
        float gap = 48f * k, pad = 40f * k, logoH = 126f * k;
        int gaps = Math.max(0, n - 1);
        // Tiles are 270 wide unless the shelf would exceed 1760 across. For example, 8 tiles at
        // k=1 give (1760 - 7*48) / 8 = 178.
        float tw = Math.min(270f * k, (1760f * k - gaps * gap) / Math.max(1, n));
        float total = n * tw + gaps * gap;
        float x = (w - total) / 2f;
        float top = 814f * k;
        platterRect.set(x - pad, top, x + total + pad, top + logoH + 2f * pad);
        float y = top + pad;
        for (int i = 0; i < n; i++) {
            tileRects[i].set(x, y, x + tw, y + logoH);
            x += tw + gap;
        }
        // Cached logos were sized for the old tile width, so a relayout drops them.
        crispLogos.clear();
    }

    // ── The tile platter: liquid glass holding the shelf.
    private void drawPlatter(Canvas c) {
        if (shelf.isEmpty()) return;
        float r = 62f * k;
        // The platter shadow sits 18 units below the glass.
        tmp.set(platterRect);
        tmp.offset(0f, 18f * k);
        shadow.setColor(tone(0x1F000000, 0x52000000));
        shadows.draw(c, tmp, r, 26f * k, shadow);
        scene.liquid(c, platterRect, r, tone(0xFFFFFFFF, 0xFF111113), tone(0.42f, 0.12f),
                tone(0.03f, 0.08f), tone(30, 34) * k, tone(22, 28) * k, tone(0.65f, 0.95f), 1f);
    }

    // ── Quote line: coin glyphs with their prices, plus a staleness label.
    private void drawQuotes(Canvas c) {
        boolean picks = picksOn();
        float right = 1840f * k;
        applyTone();
        Paint fontPaint = picks ? lQuote : lClockQuote;
        // With picks on, the line fades while any of the top items 3..5 holds focus.
        float a = 1f;
        // The line's alpha is the least unfocused of the top items 3..5, so the line is fully
        // hidden when any of them is fully focused.
        if (picks) for (int i = 3; i < 6; i++) a = Math.min(a, 1f - Ui.clamp(topFocus[i].value));
        if (a <= 0.01f) return;
        int col = fontPaint.getColor();
        fontPaint.setColor(Ui.alpha(col, a));
        int n = HomeData.coinCount();
        // fontPaint is shared, so its colour is restored on every exit.
        if (n == 0) { fontPaint.setColor(col); return; }
        int[] coins = HomeData.active();
        // Glyph and value measurements are cached and rebuilt only when the active set,
        // the prices or the text size change.
        Quotes q = quotes;
        if (q == null || !q.matches(coins, data.prices, fontPaint.getTextSize())) {
            q = new Quotes(coins, data.prices, fontPaint);
            quotes = q;
        }
        float cy = picks ? 192f * k + q.halfCap : 694f * k;
        float gapC = (picks ? 6f : 8f) * k;
        float gapCoin = (picks ? 24f : 32f) * k;
        // The n coins have n - 1 gaps between them.
        float total = (n - 1) * gapCoin;
        for (int i = 0; i < n; i++) total += q.glyphs[i] + gapC + q.widths[i];
        float x = picks ? right - total : 80f * k;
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
        int raise = -1;
        // The 0.02 floor keeps springs that have almost settled from claiming the raise.
        float max = 0.02f;
        for (int i = 0; i < shelf.size(); i++)
            if (tileFocus[i].value > max) {
                max = tileFocus[i].value;
                raise = i;
            }
        // A tile lifted for a move is raised even when another tile holds more focus.
        if (liftIndex >= 0 && liftIndex < shelf.size() && moveLift.value > 0.02f) raise = liftIndex;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < shelf.size(); i++) {
                // Pass 0 draws every tile except the raised one, and pass 1 draws only the raised
                // one, so it lands on top. With raise at -1, pass 1 draws nothing.
                if ((pass == 0) == (i == raise)) continue;
                // tileSlide can be shorter than the shelf; missing entries mean no push.
                float push = i < tileSlide.length ? tileSlide[i].value : 0f;
                float ang = (i == liftIndex) ? wiggle * moveLift.value : 0f;
                // Skips save/restore when the tile has no push or rotation.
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

    private void drawShelfTile(Canvas c, int i) {
        HomeApps.Item it = shelf.get(i);
        // Clamped at 0 so an undershooting lift spring never shrinks the tile or its shadow.
        float lift = i == liftIndex ? Math.max(0f, moveLift.value) : 0f;
        float f = tileFocus[i].value;
        float fc = Ui.clamp(f);
        // Full focus gives 1.2, and a full lift adds another 0.08.
        float scale = 1f + f * 0.2f + lift * 0.08f;
        RectF r = tileRects[i];
        float w = r.width(), h = r.height();
        float rad = 22f * k;
        // The tile's scaled bounds in view coordinates.
        float cx = r.centerX(), cy = r.centerY();
        // cell is the tile's scaled bounds in view coordinates. The plain seat, the image and the
        // logo draw into it without a canvas transform.
        cell.set(cx - w * scale / 2f, cy - h * scale / 2f, cx + w * scale / 2f, cy + h * scale / 2f);
        float radS = rad * scale;
        c.save();
        // The shadow is drawn around the origin under the scale, so its offset and blur grow with
        // the tile.
        c.translate(cx, cy);
        c.scale(scale, scale);
        float ox = -w / 2f, oy = -h / 2f;
        // Drop shadow grows with focus and lift.
        tmp.set(ox, oy, ox + w, oy + h);
        tmp.offset(0f, (4f + f * 14f + lift * 6f) * k);
        shadowDeep.setColor(Ui.alpha(0xFF000000, tone(0.14f, 0.30f) + tone(0.18f, 0.30f) * fc
                + Ui.clamp(lift) * 0.14f));
        shadows.draw(c, tmp, rad, 30f * k, shadowDeep);
        c.restore();
        int[] style = TILE_STYLE.get(it.key);
        if (it.logo != null && style != null) {
            // Branded tile: vertical gradient, plus a glow from the top edge while focused.
            if (tileShaders.length != shelf.size() || tileShaderH != h) {
                tileShaders = new LinearGradient[shelf.size()];
                tileShaderH = h;
                // The glow runs from the top edge to the centre, fading from faint white to fully
                // transparent.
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
                // Glow strength follows the clamped focus; alpha is reset afterwards because
                // tileFill is shared.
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
        Bitmap bm = crispLogo(it, ink == 2 && it.logoDark != null);
        if (bm == null) return;
        // The logo is pre-scaled for a 1.2x tile, so it is drawn at scale / 1.2.
        float s = scale / 1.2f;
        float w = bm.getWidth() * s, h = bm.getHeight() * s;
        float pixelX = r.centerX() - w / 2f;
        float pixelY = r.centerY() - h / 2f;
        // Snaps to whole pixels only at or near native size. Rounding while the scale animates
        // would make the logo jitter.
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
        // The key holds the source bitmap's identity and the rounded tile width, so a new asset or
        // a new layout never reuses a stale downsample.
        String key = it.key + "@" + System.identityHashCode(source) + "@" + Math.round(tileRects[0].width());
        Bitmap cached = crispLogos.get(key);
        if (cached != null) return cached;
        float maxW = tileRects[0].width() * 1.2f, maxH = tileRects[0].height() * 1.2f;
        float sw = source.getWidth(), sh = source.getHeight();
        // The 0.08 floor keeps a near-empty ink value from blowing sizeFit up.
        float ink = Math.max(0.08f, it.logoInk);
        // Sizes the logo so its inked area covers about 8.5% of the 1.2x tile; sparser logos
        // (lower logoInk) come out larger. With a 270x126 tile, maxW 324, maxH 151.2, a 400x100
        // source and ink 0.5: sqrt(48988.8 * 0.085 / 20000) ≈ 0.456, giving 183x46.
        float sizeFit = (float) Math.sqrt(maxW * maxH * 0.085f / (sw * sh * ink))
                * it.logoScale;
        // Caps the size-based fit at 76% of the width and 58% of the height. In the example above
        // the caps are 0.616 and 0.877, so 0.456 stands.
        float fit = Math.min(sizeFit, Math.min(maxW * 0.76f / sw, maxH * 0.58f / sh));
        int tw = Math.round(sw * fit), th = Math.round(sh * fit);
        Bitmap out = downscale(source, tw, th);
        crispLogos.put(key, out);
        return out;
    }

    private static Bitmap downscale(Bitmap source, int width, int height) {
        int targetWidth = Math.max(1, width), targetHeight = Math.max(1, height);
        Bitmap current = source;
        // Halves with filtering until one more halving would undershoot, then makes one final
        // scale. If the target is not smaller than half the source, this is a single scale, which
        // may enlarge.
        while (current.getWidth() / 2 >= targetWidth && current.getHeight() / 2 >= targetHeight) {
            Bitmap next = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            // Only intermediates are recycled; the caller's source bitmap is never touched.
            if (current != source) current.recycle();
            current = next;
        }
        Bitmap out = Bitmap.createScaledBitmap(current, targetWidth, targetHeight, true);
        // Guards the case where the final scale hands back current itself, which would otherwise
        // recycle the result.
        if (current != source && current != out) current.recycle();
        return out;
    }

    private void roundImage(Canvas c, Bitmap bm, RectF r, float rad) {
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
        // The LruCache create() builds the shader on a miss, so get() never returns null. Up to 32
        // bitmaps keep their shader.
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

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Path clip = new android.graphics.Path();
    private final RectF tmp = new RectF(), cell = new RectF(), weatherCard = new RectF(), quotesCard = new RectF();

    // ── Drawer ──────────────────────────────────────────────────────────────

    private static List<HomeApps.Item> drawerList(Context context) {
        List<HomeApps.Item> list = HomeApps.allInputs(context);
        list.addAll(HomeApps.drawerShortcuts());
        return list;
    }

    private void setDrawerItems(List<HomeApps.Item> items) {
        // Leading items of kind 1 or 2 form the inputs group.
        int inputs = 0;
        while (inputs < items.size() && (items.get(inputs).kind == 2 || items.get(inputs).kind == 1)) inputs++;
        // Order-sensitive comparison of key and connected state.
        boolean same = items.size() == drawerItems.size();
        for (int i = 0; same && i < items.size(); i++)
            same = items.get(i).key.equals(drawerItems.get(i).key)
                    && items.get(i).connected == drawerItems.get(i).connected;
        drawerItems = items;
        drawerInputs = inputs;
        // Springs and rects are rebuilt only when the count changes. drawerIndex is clamped into
        // range, or to 0 when the list is empty.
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
        int n = drawerItems.size();
        float left = 80f * k, right = 1840f * k, gap = 18f * k, groupGap = 56f * k;
        // Inputs and shortcuts form two groups when both are present.
        int groups = drawerInputs > 0 && drawerInputs < n ? 2 : 1;
        float span = right - left;
        // n - groups plain gaps plus one groupGap when there are two groups. For example, 10 items
        // with 4 inputs: (1760 - 8*18 - 56) / 10 = 156, which fills the span exactly.
        float tw = Math.min(230f * k, (span - Math.max(0, n - groups) * gap - (groups - 1) * groupGap) / Math.max(1, n));
        float top = 540f * k;
        float x = left;
        for (int i = 0; i < n; i++) {
            // The first shortcut replaces the plain gap with groupGap.
            if (i == drawerInputs && i > 0) x += groupGap - gap;
            drawerRects[i].set(x, top, x + tw, top + 126f * k);
            x += tw + gap;
        }
        float cardTop = 708f * k;
        // The cards split the span at 58.5%. Each card takes the full width when the other is
        // hidden.
        float split = span * 0.585f + left;
        boolean weather = Prefs.weather();
        boolean showQuotes = Prefs.quotes() && HomeData.active().length > 0;
        weatherCard.set(left, cardTop, showQuotes ? split - 16f * k : right, cardTop + 300f * k);
        quotesCard.set(weather ? split + 16f * k : left, cardTop, right, cardTop + 300f * k);
        drawerDirty = true;
    }

    private void openDrawer() {
        // The drawer does not open with nothing to show.
        if (drawerItems.isEmpty()) return;
        drawerOpen = true;
        drawer.target = 1f;
        zone = 3;
        // Focus moves to the drawer item horizontally nearest the focused shelf tile. closeDrawer
        // maps back the same way.
        drawerIndex = shelf.isEmpty() ? 0 : nearest(drawerRects, tileRects[shelfIndex].centerX());
        // Focus springs snap instead of animating, so only the chosen item starts lit.
        for (int i = 0; i < drawerFocus.length; i++) drawerFocus[i].snap(i == drawerIndex ? 1f : 0f);
        drawerDirty = true;
    }

    private void closeDrawer() {
        drawerOpen = false;
        drawer.target = 0f;
        zone = 2;
        for (Spring spring : drawerFocus) spring.snap(0f);
        // The range check covers an index left over from a drawer list that has since shrunk.
        if (!shelf.isEmpty() && drawerIndex < drawerRects.length)
            shelfIndex = nearest(tileRects, drawerRects[drawerIndex].centerX());
    }

    private int drawerInk(float alpha) {
        return Ui.alpha(tone(0xFF1D1D1F, 0xFFFFFFFF), alpha);
    }

    // Light glass with a drop shadow, cross-faded into dark glass by dark().
    private void drawerGlass(Canvas c, RectF r, float rad, float fill, int shadowColor, float drop) {
        float dark = dark();
        // Each pass is skipped when its weight is negligible. Between the thresholds, light and
        // dark glass are both drawn and cross-faded.
        if (dark < 0.999f) {
            tmp.set(r);
            tmp.offset(0f, drop);
            float light = 1f - dark;
            shadow.setColor(Ui.alpha(shadowColor, light));
            shadows.draw(c, tmp, rad, 26f * k, shadow);
            scene.glass(c, r, rad, 0xFFFFFFFF, fill, 0, 0f, 0.02f, 1f, light);
        }
        if (dark > 0.001f) {
            scene.glass(c, r, rad, 0xFF111113, 0.4f, 0, 0f, 0.02f, 1f, dark);
        }
    }
}
