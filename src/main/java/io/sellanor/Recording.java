/*
 * Records drawing commands once and replays them later, using a RenderNode on API 29 and later and
 * a Picture on older versions. Callers get an instance from create, draw on the canvas returned by
 * beginRecording, then call endRecording, set position, alpha and translation, and finally call
 * draw on a target canvas. Node passes every call straight to its RenderNode, while Pic keeps
 * position, alpha and translation in fields and applies them itself at draw time.
 */
package io.sellanor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RenderNode;
import android.os.Build;

/** Запись отрисовки: RenderNode на API 29+, иначе Picture. */
abstract class Recording {
    static Recording create(String name) {
        // RenderNode only exists from API 29, so older devices fall back to Picture.
        return Build.VERSION.SDK_INT >= 29 ? new Node(name) : new Pic();
    }

    abstract Canvas beginRecording(int width, int height);

    abstract void endRecording();

    abstract void setPosition(int left, int top, int right, int bottom);

    abstract void setUseCompositingLayer(boolean enabled, Paint paint);

    abstract void setAlpha(float value);

    abstract void setTranslationX(float px);

    abstract void setTranslationY(float px);

    abstract void draw(Canvas canvas);

    private static final class Node extends Recording {
        private final RenderNode node;

        Node(String name) { node = new RenderNode(name); }

        @Override Canvas beginRecording(int width, int height) {
            return node.beginRecording(width, height);
        }

        @Override void endRecording() { node.endRecording(); }

        @Override void setPosition(int left, int top, int right, int bottom) {
            node.setPosition(left, top, right, bottom);
        }

        @Override void setUseCompositingLayer(boolean enabled, Paint paint) {
            node.setUseCompositingLayer(enabled, paint);
        }

        @Override void setAlpha(float value) { node.setAlpha(value); }

        @Override void setTranslationX(float px) { node.setTranslationX(px); }

        @Override void setTranslationY(float px) { node.setTranslationY(px); }

        /**
         * The node carries its own position, alpha and translation, so nothing is applied here.
         */
        @Override void draw(Canvas canvas) { canvas.drawRenderNode(node); }
    }

    private static final class Pic extends Recording {
        // Position, translation and alpha are applied by hand when the picture is drawn.
        private final Picture picture = new Picture();
        private float alpha = 1f;
        private int left, top, right, bottom;
        private float tx, ty;

        @Override Canvas beginRecording(int width, int height) {
            return picture.beginRecording(width, height);
        }

        @Override void endRecording() { picture.endRecording(); }

        @Override void setPosition(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Pic has no compositing layer setting; a layer is used only for partial alpha, in draw.
         */
        @Override void setUseCompositingLayer(boolean enabled, Paint paint) {}

        /**
         * Clamped so the rounded layer alpha stays within 0..255, e.g. 1.5 becomes 1 and -0.2
         * becomes 0.
         */
        @Override void setAlpha(float value) { alpha = Math.max(0f, Math.min(1f, value)); }

        @Override void setTranslationX(float px) { tx = px; }

        @Override void setTranslationY(float px) { ty = px; }

        @Override void draw(Canvas canvas) {
            // At 0.004 or less the layer alpha rounds to at most 1 of 255.
            if (alpha <= 0.004f) return; // practically invisible
            // Non-opaque alpha goes through an offscreen layer covering the recording's bounds.
            int restore = alpha < 1f
                    ? canvas.saveLayerAlpha(left + tx, top + ty, right + tx, bottom + ty,
                            Math.round(alpha * 255f))
                    : canvas.save();
            // Layer bounds are given before this translate, so both the layer and the picture
            // start at left + tx, top + ty; left 10 with tx 5 draws from x 15.
            canvas.translate(left + tx, top + ty);
            canvas.drawPicture(picture);
            // Pops both the layer (or save) and the translation in one step.
            canvas.restoreToCount(restore);
        }
    }
}
