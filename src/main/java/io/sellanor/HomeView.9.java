package io.sellanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

// The home screen, drawn by hand across several layers.
//
// This part holds the drawing of the light-style cards and buttons, the
// movement of focus between zones, and a few small helpers.
final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

	private Hero hero;

	// The focus springs live beside the rectangles because they share indices.
	private final Scene scene = new Scene();
	private int zone = 2;
	private List<Recs.Pick> cards = new ArrayList<>();
	private final Spring[] topFocus = new Spring[6];
	private final RectF[] topRects = new RectF[6];
	private final Spring[] cardFocus = new Spring[3];
	private final RectF[] cardRects = new RectF[3];
	private final String[] cardTitleText = new String[3];
	private final String[] cardMetaText = new String[3];
	private final String[] cardTitleSource = new String[3];
	private final String[] cardMetaSource = new String[3];
	private final float[] cardTextWidth = new float[3];

	private final List<HomeApps.Item> lightButtons = new ArrayList<>();
	private int tab;
	private List<HomeApps.Item> shelf = new ArrayList<>();
	private int topIndex;
	private RectF[] tileRects = new RectF[0];
	private int shelfIndex;
	private int cardIndex;
	private int cardStart;
	private float k = 1;
	private Paint lCardTitle;
	private Paint lCardMeta;

	private Paint lTip;
	private Paint labelPaint;
	private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Shadows shadows = new Shadows();
	private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF tmp = new RectF();
	private final RectF cell = new RectF();
	private final TextPaint fitPaint = new TextPaint();
	private LinearGradient[] lightSheens = new LinearGradient[0];
	private LinearGradient[] lightRims = new LinearGradient[0];
	private float[] lightShaderW = new float[0];
	private final Recs recs;
	private final Click click;

	// One card of the light style: shadow, artwork (wide when focused), a focus
	//   sheen and rim, the ratings badge and the fitted title and meta lines.
	private void drawLightCard(Canvas canvas, int slot) {
		RectF r = cardRects[slot];
		Recs.Pick pick = cardStart + slot < cards.size() ? cards.get(cardStart + slot) : null;
		float f = cardFocus[slot].value;
		// Zoom and lift use the raw spring value, so any overshoot shows; the fades use the
		// clamped value.
		float on = Ui.clamp(f);
		float zoom = 1 + 0.05f * f;
		float w = r.width();
		float h = r.height();
		float rad = 18 * k;
		float cx = r.centerX();
		float cy = r.centerY() - 6 * k * f;
		// cell is the zoomed card in screen space: with w = 300 and f = 1, it is 315 wide around
		// the lifted centre.
		cell.set(cx - w * zoom / 2, cy - h * zoom / 2, cx + w * zoom / 2, cy + h * zoom / 2);
		float scaledRad = rad * zoom;
		canvas.save();
		canvas.translate(cx, cy);
		canvas.scale(zoom, zoom);
		tmp.set(-w / 2, -h / 2, w / 2, h / 2);
		// The shadow is drawn in unzoomed local space under the scale and dropped by 10*k at rest,
		// up to 24*k when fully focused.
		tmp.offset(0, k * (14 * on + 10));
		shadowDeep.setColor(Ui.alpha(0xFF000000,
				tone(0.14f, 0.32f) + tone(0.2f, 0.28f) * on));
		shadows.draw(canvas, tmp, rad, 30 * k, shadowDeep);
		canvas.restore();

		Backdrop artwork = pick == null ? null : recs.backdrop(pick);
		Bitmap backdrop = artwork == null ? null
				: cardStart + slot == cardIndex ? artwork.wide : artwork.tall;
		if (backdrop != null) {
			roundImage(canvas, backdrop, cell, scaledRad);
		} else {
			fill.setShader(null);
			fill.setColor(tone(0xFFDADADF, 0xFF2C2C2E));
			canvas.drawRoundRect(cell, scaledRad, scaledRad, fill);
		}
		if (on > 0.01f) {
			// Shader caches are sized to cardRects; a resize drops every cached gradient.
			if (lightSheens.length != cardRects.length) {
				lightSheens = new LinearGradient[cardRects.length];
				lightRims = new LinearGradient[cardRects.length];
				lightShaderW = new float[cardRects.length];
			}
			// Gradients are cached per slot and rebuilt only when the card width changes.
			if (lightSheens[slot] == null || lightShaderW[slot] != w) {
				lightSheens[slot] = new LinearGradient(-w / 2, -h / 2, 0, h / 2,
						0x38FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
				lightRims[slot] = new LinearGradient(0, -h / 2, 0, h / 2,
						0xE6FFFFFF, 0x59FFFFFF, Shader.TileMode.CLAMP);
				lightShaderW[slot] = w;
			}
			int alpha = Math.round(255 * on);
			canvas.save();
			canvas.translate(cx, cy);
			canvas.scale(zoom, zoom);
			tmp.set(-w / 2, -h / 2, w / 2, h / 2);
			sheen.setShader(lightSheens[slot]);
			sheen.setAlpha(alpha);
			canvas.drawRoundRect(tmp, rad, rad, sheen);
			// sheen and rim are shared paints, so their alpha is put back to full after each use.
			sheen.setAlpha(255);
			rim.setShader(lightRims[slot]);
			rim.setAlpha(alpha);
			// The stroke is divided by zoom because the canvas is scaled, so the rim stays 2.5*k
			// wide on screen; line 134 puts back the unscaled width for other users of rim.
			rim.setStrokeWidth(2.5f * k / zoom);
			canvas.drawRoundRect(tmp, rad, rad, rim);
			rim.setStrokeWidth(2.5f * k);
			rim.setAlpha(255);
			canvas.restore();
		}

		if (pick != null) {
			if (!pick.ratings.isEmpty()) {
				fitPaint.set(lCardMeta);
				fitPaint.setColor(0xFFF5F5F7);
				// The badge is the text plus 24*k of padding, capped so it keeps a 16*k margin on
				// each side of the card.
				float width = Math.min(w - 32 * k,
						fitPaint.measureText(pick.ratings) + 24 * k);
				tmp.set(r.left + 16 * k, r.top + 16 * k,
						r.left + 16 * k + width, r.top + 52 * k);
				fill.setShader(null);
				fill.setColor(0xC01C1C1E);
				canvas.drawRoundRect(tmp, 9 * k, 9 * k, fill);
				canvas.drawText(pick.ratings, tmp.left + 12 * k,
						tmp.centerY() + Ui.halfCap(fitPaint), fitPaint);
			}
			// Text is fitted to the unzoomed width and drawn under r, so it does not grow with
			// focus.
			fitCardText(slot, pick, w);
			canvas.drawText(cardTitleText[slot], r.left, r.bottom + 46 * k, lCardTitle);
			if (cardStart + slot == cardIndex && pick.meta != null && !pick.meta.isEmpty()) {
				canvas.drawText(cardMetaText[slot], r.left, r.bottom + 80 * k, lCardMeta);
			}
		}
	}

	private void fitCardText(int slot, Recs.Pick pick, float width) {
		// Cache hit: same width and same title and meta strings, with nulls compared safely.
		if (cardTitleText[slot] != null && cardTextWidth[slot] == width
				&& Objects.equals(cardTitleSource[slot], pick.title)
				&& Objects.equals(cardMetaSource[slot], pick.meta)) {
			return;
		}
		cardTextWidth[slot] = width;
		cardTitleSource[slot] = pick.title;
		cardMetaSource[slot] = pick.meta;
		fitPaint.set(lCardTitle);
		cardTitleText[slot] = TextUtils.ellipsize(pick.title == null ? "" : pick.title,
				fitPaint, width, TextUtils.TruncateAt.END).toString();
		fitPaint.set(lCardMeta);
		cardMetaText[slot] = TextUtils.ellipsize(pick.meta != null ? pick.meta : "",
				fitPaint, width, TextUtils.TruncateAt.END).toString();
	}

	// The three light-style round buttons. Each keeps its own focus spring and
	//   shadow; the label appears only underneath the focused one.
	private void drawLightButtons(Canvas canvas) {
		applyTone();
		for (int col = 0; col < 3; col++) {
			// The buttons are topRects 3..5; indices 0..2 are the tabs.
			RectF button = topRects[col + 3];
			float f = Ui.clamp(topFocus[col + 3].value);
			float scale = 1 + 0.1f * f;
			// Example: an 80-wide button at full focus gets a radius of 44.
			float r = button.width() * 0.5f * scale;
			cell.set(button.centerX() - r, button.centerY() - r,
					button.centerX() + r, button.centerY() + r);
			tmp.set(cell);
			tmp.offset(0, (6 + 8 * f) * k);
			shadow.setColor(Ui.alpha(0xFF000000, tone(0.1f, 0.3f) + tone(0.14f, 0.2f) * f));
			shadows.draw(canvas, tmp, r, 26 * k, shadow);

			scene.liquid(canvas, cell, r, tone(0xFFFFFFFF, 0xFF111113),
					tone(0.55f, 0.5f), tone(0.020f, 0.010f), 12 * k, 8 * k,
					tone(0.6f, 0.45f), 1 - f);

			if (f > 0.01f) {
				fill.setShader(null);
				fill.setColor(Ui.alpha(0xFFFFFFFF, f));
				canvas.drawCircle(cell.centerX(), cell.centerY(), r, fill);
			}
			Symbols.draw(getContext(), canvas, lightButtons.get(col).symbol,
					cell.centerX(), cell.centerY(), 27 * k * scale,
					blend(tone(0xFF1D1D1F, 0xEBFFFFFF), 0xFF1D1D1F, f));
			if (f > 0.01f) {
				String tip = lightButtons.get(col).label;
				float width = lTip.measureText(tip);
				// This keeps the label centre at least half its width left of 1840*k.
				float maxCenter = 1840 * k - width / 2;
				float center = Math.min(button.centerX(), maxCenter);
				lTip.setAlpha(Math.round(255 * f));
				canvas.drawText(tip, center, button.bottom + (40 + 4 * f) * k, lTip);
			}
		}
	}

	// Moves focus between the shelf (2), the top bar (4) and the cards (5);
	//   returns whether the key was consumed.
	private boolean moveLight(int step, int dy) {
		switch (zone) {
			case 2:
				// Only an upward move is handled from the shelf; anything else returns false for
				// the caller.
				if (dy >= 0 || shelf.isEmpty()) return false;
				if (cards.isEmpty()) {
					zone = 4; topIndex = picksOn() ? tab : 3;
				} else {
					zone = 5;
					// Only up to three cards from cardStart are candidates, and the one nearest
					// the focused tile wins.
					cardIndex = cardStart + nearest(cardRects, Math.min(3, cards.size() - cardStart), tileRects[shelfIndex].centerX());
				}
				break;
			case 4:
				if (step != 0) {
					// Tabs 0..2 are reachable only when picks are on; otherwise the bar starts at
					// button 3.
					int min = picksOn() ? 0 : 3, next = Math.max(min, Math.min(5, topIndex + step));
					// At either end the key is consumed without moving or clicking.
					if (next == topIndex) return true;
					topIndex = next;
					if (next < 3) selectTab(next);
				} else if (dy > 0) {
					if (cards.isEmpty()) zone = 2; else { zone = 5; cardIndex = cardStart + nearest(cardRects, Math.min(3, cards.size() - cardStart), topRects[topIndex].centerX()); }
				} else return true;
				break;
			case 5:
				if (step != 0) {
					// The step is clamped across all cards, not just the three on screen.
					int next = Math.max(0, Math.min(cards.size() - 1, cardIndex + step));
					if (next == cardIndex) return true;
					cardIndex = next; Backdrop art = recs.backdrop(cards.get(next)); if (art != null) showBackdrop(art);
				} else if (dy < 0) {
					zone = 4; topIndex = tab;
				} else {
					// This assumes cardIndex is on screen, so cardIndex - cardStart is 0..2.
					zone = 2; if (!shelf.isEmpty()) shelfIndex = nearest(tileRects, tileRects.length, cardRects[cardIndex - cardStart].centerX());
				}
				break;
			default:
				return false;
		}
		retarget(false);
		click.move();
		return true;
	}

	// The index, among the first count rectangles, whose centre is horizontally
	//   closest to x. NaN never wins (every comparison against it is false).
	private static int nearest(RectF[] rects, int count, float x) {
		float best = Float.MAX_VALUE;
		int index = 0;
		// The count is clipped to the array; with nothing to check, index 0 is returned. On ties
		// the first rectangle wins.
		for (int i = 0; i < Math.min(count, rects.length); i++) {
			float d = Math.abs(rects[i].centerX() - x);
			if (d < best) {
				best = d;
				index = i;
			}
		}
		return index;
	}

	private static float smoothstep(float a, float b, float x) {
		// Example: a = 0, b = 1, x = 0.25 gives 0.15625.
		float t = Ui.clamp((x - a) / (b - a));
		return t * t * (3 - 2 * t);
	}

	private static int blend(int from, int to, float s) {
		// Alpha uses >>> so it stays unsigned. Example: black to white at 0.5 gives 0xFF808080.
		int a = Math.round((from >>> 24) + ((to >>> 24) - (from >>> 24)) * s);
		int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * s);
		int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * s);
		int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * s);
		return a << 24 | r << 16 | g << 8 | b;
	}

	// Accessibility id for an item: zone in the thousands, index (1-based) below.
	private static int a11yId(int zone, int index) {
		// Example: zone 5, index 0 gives 5001.
		return zone * 1000 + index + 1;
	}

	// An offscreen-rendered pane. draw() runs the body only when the key
	//   changed; otherwise the cached bitmap is blitted.
	private static final class Snapshot {
		private Bitmap bitmap;
		private String key = "";

		void draw(Canvas canvas, RectF box, String key, Consumer<Canvas> body) {
			// Each size is at least 1 pixel, because createBitmap rejects zero.
			int l = Math.round(box.left), t = Math.round(box.top), w = Math.max(1, Math.round(box.right) - l), h = Math.max(1, Math.round(box.bottom) - t);
			if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				this.key = "";
			}
			if (!key.equals(this.key)) {
				bitmap.eraseColor(0);
				Canvas offscreen = new Canvas(bitmap);
				// The body draws in the same coordinates as the screen canvas.
				offscreen.translate(-l, -t);
				body.accept(offscreen);
				this.key = key;
			}
			canvas.drawBitmap(bitmap, l, t, null);
		}
	}

	// One drawing layer of the home screen; kind picks which part it paints.
	private final class Layer extends View {
		private final int kind;

		Layer(Context context, int kind) {
			super(context);
			this.kind = kind;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (labelPaint == null) return;
			// Each layer draws in its parent's coordinates.
			canvas.translate(-getLeft(), -getTop());
			// All layers but the buttons and the drawer pass their vertical translation to the scene.
			scene.setOffset(0, kind != 5 && kind != 2 ? getTranslationY() : 0);
			switch (kind) {
				case 0:
					drawSky(canvas);
					break;
				case 1:
					drawLightTop(canvas);
					break;
				case 2:
					drawLightButtons(canvas);
					break;
				case 3:
					drawPlatter(canvas);
					break;
				case 4:
					drawTiles(canvas);
					break;
				case 5:
					drawDrawer(canvas);
					break;
				case 6:
					drawSheet(canvas);
					break;
				default:
					drawToast(canvas);
			}
			// The offset is reset so it does not leak into the next drawing.
			scene.setOffset(0, 0);
		}
	}

	// The hero block's state; sameText compares the text it shows.
	private static final class Hero {
		boolean clock;
		boolean button;
		int dot;
		int dots;
		String label = "";
		String title = "";
		String meta = "";
		StaticLayout titleLayout;

		boolean sameText(Hero other) {
			// button, dot, dots and titleLayout are ignored.
			return other != null && clock == other.clock && label.equals(other.label)
					&& title.equals(other.title) && meta.equals(other.meta);
		}
	}

	// Measured price quotes for a set of coins, reusable while the prices and
	//   the text size stay the same.
	private final class Quotes {
		final int[] coins;
		final float size;
		final float cap;
		final float halfCap;
		final double[] prices;
		final String[] values;
		final float[] glyphs;
		final float[] widths;

		Quotes(int[] coins, double[] values, Paint paint) {
			this.coins = coins;
			size = paint.getTextSize();
			cap = Ui.cap(paint);
			halfCap = Ui.halfCap(paint);
			prices = new double[coins.length];
			this.values = new String[coins.length];
			glyphs = new float[coins.length];
			widths = new float[coins.length];
			for (int i = 0; i < coins.length; i++) {
				// values is indexed by coin number, while prices are indexed by position.
				double price = values[coins[i]];
				prices[i] = price;
				this.values[i] = HomeData.compact(price);
				glyphs[i] = Glyphs.width(getContext(), HomeData.COINS[coins[i]], cap);
				widths[i] = paint.measureText(this.values[i]);
			}
		}

		boolean matches(int[] coins, double[] values, float size) {
			// coins must be the same array instance; equal contents do not match.
			if (coins != this.coins || size != this.size) return false;
			for (int i = 0; i < coins.length; i++) {
				// Double.compare treats NaN as equal to NaN but tells 0.0 from -0.0.
				if (Double.compare(values[coins[i]], prices[i]) != 0) return false;
			}
			return true;
		}
	}
}
