/*
 * Draws one rounded rectangle with the caller's paint, which already carries the shadow colour and
 * the blur filter that softens its edge.
 */
package io.sellanor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Soft drop shadows under rounded shapes.
 */
final class Shadows {

    /**
     * The caller's paint carries the colour and a BlurMaskFilter of radius blur, which does the
     * softening, so the shape is drawn with it as it is.
     */
    void draw(Canvas canvas, RectF rect, float radius, float blur, Paint paint) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
