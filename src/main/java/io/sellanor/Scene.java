/*
 * Holds the pixels and shaders for a sky background and for glass panels drawn over it. Callers
 * fill palette and call applyPalette before drawBackground, and load pixels with setGlassImage,
 * setGlassImages and setFrost. glass and liquid then paint rounded panels by filling a path with
 * those small bitmaps, stretched to the size given by setSize and shifted by setOffset, and then
 * wash and stroke on top. One Paint, one Matrix and shared Paths serve every call, so calls must
 * not overlap.
 */
package io.sellanor;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * What lies behind the glass: a sky background drawn from the palette, and two small images of
 * the backdrop stretched over the whole screen, the glass image that liquid panels bend and the
 * frost image that frosted panels show.
 */
final class Scene {

    /** Both images are 16:9; their pixel arrays are exactly this size. */
    static final int GLASS_W = 480, GLASS_H = 270, FROST_W = 192, FROST_H = 108;

    /** Sky colours {top, horizon, glow}, filled by Shaders.sky and taken up by applyPalette. */
    final int[] palette = new int[3];

    /**
     * Each shader wraps its bitmap once, so new pixels written with setPixels show without making
     * a new shader.
     */
    private final Bitmap glass = Bitmap.createBitmap(GLASS_W, GLASS_H, Bitmap.Config.ARGB_8888);
    private final Bitmap glassTo = Bitmap.createBitmap(GLASS_W, GLASS_H, Bitmap.Config.ARGB_8888);
    private final Bitmap frost = Bitmap.createBitmap(FROST_W, FROST_H, Bitmap.Config.ARGB_8888);
    private final BitmapShader glassShader = shader(glass), glassToShader = shader(glassTo),
            frostShader = shader(frost);
    /** Light across a unit square from the top left; its matrix lays it over each rim. */
    private final LinearGradient rimShader = new LinearGradient(0, 0, 1, 1,
            new int[]{0xFFFFFFFF, 0x26FFFFFF, 0xB3FFFFFF}, null, Shader.TileMode.CLAMP);
    /**
     * Both are null until applyPalette has run, and drawBackground uses them unchecked.
     */
    private LinearGradient skyShader;
    private RadialGradient glowShader;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path path = new Path(), ring = new Path();
    private final RectF inner = new RectF();
    /**
     * The screen size the images are stretched to; it stays 1920×1080 until setSize is called.
     */
    private int w = 1920, h = 1080;
    private float offsetX, offsetY;
    /** While pair is set, glassMix cross-fades glass into glassTo. */
    private boolean pair;
    private float glassMix;
    /** Strength and drift speed of the background's glow, and the seconds it has run. */
    private float glow, speed, time;

    Scene() {
        rim.setStyle(Paint.Style.STROKE);
        ring.setFillType(Path.FillType.EVEN_ODD);
    }

    private static BitmapShader shader(Bitmap b) {
        return new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    void setSize(int w, int h) { this.w = w; this.h = h; }

    /** How far the layer being drawn is moved on screen, so the images stay lined up with it. */
    void setOffset(float x, float y) { offsetX = x; offsetY = y; }

    /** The glow's strength (0..1) and drift speed; at speed 0 the background stands still. */
    void setMotion(float glow, float speed) { this.glow = glow; this.speed = speed; }

    boolean animatedBackground() { return speed > 0; }

    /** Seconds since the background started; the glow's position follows them. */
    void advance(float seconds) { time = seconds; }

    /** Rebuilds the background gradients from palette, in a unit square drawBackground scales. */
    void applyPalette() {
        // The gradients are built in a unit square, and drawBackground scales them to the screen
        // and to the glow's radius, so a size change needs no rebuild.
        skyShader = new LinearGradient(0, 0, 0, 1, palette[0], palette[1], Shader.TileMode.CLAMP);
        // The glow fades from palette[2] to the same colour at zero alpha, so its edge blends out
        // without darkening the sky.
        glowShader = new RadialGradient(0, 0, 1, palette[2], palette[2] & 0xFFFFFF, Shader.TileMode.CLAMP);
    }

    void drawBackground(Canvas c) {
        matrix.setScale(w, h);
        skyShader.setLocalMatrix(matrix);
        paint.setShader(skyShader);
        paint.setAlpha(255);
        c.drawRect(0, 0, w, h, paint);
        // The glow circles slowly around a point high on the right, once every 2π / speed seconds.
        float a = time * speed, r = 0.7f * h;
        float cx = w * (0.72f + 0.08f * (float) Math.cos(a)), cy = h * (0.22f + 0.06f * (float) Math.sin(a));
        matrix.setScale(r, r);
        matrix.postTranslate(cx, cy);
        glowShader.setLocalMatrix(matrix);
        paint.setShader(glowShader);
        // The paint's alpha scales the shader's own, so glow sets the overall strength, clamped to
        // 0..1.
        paint.setAlpha(Math.round(Ui.clamp(glow) * 255));
        c.drawCircle(cx, cy, r, paint);
        // The shader is cleared so that later wash calls paint a flat colour.
        paint.setShader(null);
    }

    // The pixels are copied in, so callers may reuse their arrays.
    void setGlassImage(int[] px) {
        glass.setPixels(px, 0, GLASS_W, 0, 0, GLASS_W, GLASS_H);
        // A single image ends any cross-fade.
        pair = false;
    }

    /** Two glass images that setGlassMix cross-fades, starting on from. */
    void setGlassImages(int[] from, int[] to) {
        glass.setPixels(from, 0, GLASS_W, 0, 0, GLASS_W, GLASS_H);
        glassTo.setPixels(to, 0, GLASS_W, 0, 0, GLASS_W, GLASS_H);
        pair = true;
        // glassMix is reset so the fade starts fully on from.
        glassMix = 0;
    }

    void setGlassMix(float t) { glassMix = t; }

    void setFrost(int[] px) { frost.setPixels(px, 0, FROST_W, 0, 0, FROST_W, FROST_H); }

    void glass(Canvas c, RectF r, float radius, int tint, float fill, int edge, float edgeWidth,
               float sheen, float frosted) {
        glass(c, r, radius, tint, fill, edge, edgeWidth, sheen, frosted, 1f);
    }

    /**
     * Frosted glass: the frost image at strength frosted, washed with tint by fill and with white
     * by sheen, and an edge line of that colour when edgeWidth is above 0. alpha fades it all.
     */
    void glass(Canvas c, RectF r, float radius, int tint, float fill, int edge, float edgeWidth,
               float sheen, float frosted, float alpha) {
        path.reset();
        path.addRoundRect(r, radius, radius, Path.Direction.CW);
        // image clamps frosted × alpha, so values above 1 act as 1.
        image(c, path, frost, frostShader, r, 1f, frosted * alpha);
        wash(c, tint, fill * alpha);
        wash(c, 0xFFFFFFFF, sheen * alpha);
        if (edgeWidth > 0) {
            // The edge is a flat colour, not the rim light that liquid uses.
            rim.setShader(null);
            rim.setColor(Ui.alpha(edge, alpha));
            stroke(c, r, radius, edgeWidth);
        }
    }

    /**
     * Liquid glass: the glass image through a lens, bent harder in a band bend wide along the
     * edge, washed with tint by fill and with white by sheen, and a rim lit from the top left at
     * strength light, an eighth of depth thick. alpha fades it all.
     */
    void liquid(Canvas c, RectF r, float radius, int tint, float fill, float sheen, float bend,
                float depth, float light, float alpha) {
        path.reset();
        path.addRoundRect(r, radius, radius, Path.Direction.CW);
        glassImage(c, path, r, 1f, alpha);
        inner.set(r);
        // inner is the panel shrunk by bend on every side. With the even-odd fill, the ring
        // between the two outlines is the band.
        inner.inset(bend, bend);
        ring.reset();
        ring.addRoundRect(r, radius, radius, Path.Direction.CW);
        // The inner corners shrink by bend too, floored at 0 so small radii don't go negative.
        ring.addRoundRect(inner, Math.max(0, radius - bend), Math.max(0, radius - bend), Path.Direction.CW);
        // The band shows the image shrunk toward the centre, so what lies just outside the edge
        // is pulled in: for a button 80 across with bend 12, by 0.7.
        glassImage(c, ring, r, 1f - bend / (Math.min(r.width(), r.height()) / 2f), alpha);
        wash(c, tint, fill * alpha);
        wash(c, 0xFFFFFFFF, sheen * alpha);
        // The rim gradient spans the panel's own box: opaque white at the top left, faint in the
        // middle, and strong again at the bottom right.
        matrix.setScale(r.width(), r.height());
        matrix.postTranslate(r.left, r.top);
        rimShader.setLocalMatrix(matrix);
        rim.setShader(rimShader);
        rim.setColor(Ui.alpha(0xFFFFFFFF, light * alpha));
        // A depth of 24 gives a 3-pixel rim.
        stroke(c, r, radius, depth / 8f);
        rim.setShader(null);
    }

    private void glassImage(Canvas c, Path p, RectF r, float zoom, float alpha) {
        image(c, p, glass, glassShader, r, zoom, alpha);
        // glassTo is drawn over glass at strength glassMix, so at 1 it covers it completely.
        if (pair) image(c, p, glassTo, glassToShader, r, zoom, alpha * glassMix);
    }

    /** Fills p with the bitmap stretched over the screen, scaled by zoom about r's centre. */
    private void image(Canvas c, Path p, Bitmap b, BitmapShader s, RectF r, float zoom, float alpha) {
        // Bitmap pixels map to screen pixels, so 480 wide across 1920 is ×4. The layer's offset is
        // then undone so the image lines up with the screen behind, and finally the image is
        // zoomed about the panel's centre.
        matrix.setScale(w / (float) b.getWidth(), h / (float) b.getHeight());
        matrix.postTranslate(-offsetX, -offsetY);
        matrix.postScale(zoom, zoom, r.centerX(), r.centerY());
        s.setLocalMatrix(matrix);
        paint.setShader(s);
        paint.setAlpha(Math.round(Ui.clamp(alpha) * 255));
        c.drawPath(p, paint);
        paint.setShader(null);
    }

    private void wash(Canvas c, int color, float amount) {
        paint.setColor(Ui.alpha(color, amount));
        // This always fills the shared path, the whole panel outline set by glass or liquid, never
        // the ring.
        c.drawPath(path, paint);
    }

    /** A line of this width just inside r's edge, in the rim paint. */
    private void stroke(Canvas c, RectF r, float radius, float width) {
        rim.setStrokeWidth(width);
        inner.set(r);
        // The line is inset by half its width so the whole stroke lies inside r, and the radius
        // shrinks to match.
        inner.inset(width / 2, width / 2);
        c.drawRoundRect(inner, Math.max(0, radius - width / 2), Math.max(0, radius - width / 2), rim);
    }
}
