package io.sellanor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

	private final HomeData data;

	private final Recs recs;

	private final WatchLinks watchLinks;

	private int zone = 2;

	private List<Recs.Pick> cards = new ArrayList<>();

	private int topIndex, cardIndex, cardStart, shelfIndex, statusIndex, drawerIndex, drawerInputs;

	private boolean tilesDirty, statusDirty, heroDirty, drawerDirty;

	private boolean sheetOpen;

	private final Spring[] topFocus = new Spring[6];

	private final Spring[] cardFocus = new Spring[3];

	private Spring[] tileFocus = new Spring[0], statusFocus = new Spring[0];

	private final Spring heroFocus = new Spring(0.28f, 0.85f, 0f);

	private List<HomeApps.Item> drawerItems = new ArrayList<>();

	private Spring[] drawerFocus = new Spring[0];

	private RectF[] drawerRects = new RectF[0];

	private final RectF weatherCard = new RectF(), quotesCard = new RectF();

	private float k = 1f;

	private final Paint shadow = new Paint(1);

	private final Paint fill = new Paint(1);

	private Paint rowTitle, cardTitle, cardText, cardDim, cardDimRight, bigTemp,

			hourPaint, hourTemp, pricePaint, changePaint, drawerLabel;

	private final Shadows shadows = new Shadows();

	private final RectF tmp = new RectF(), cell = new RectF();

	private final TextPaint fitPaint = new TextPaint();

	private HomeData.Weather textWeather;

	private long textWeatherHour = -1, textFiatAt = -1, textPricesAt = -1, textMinute = -1;

	private int textPrefs = -1, weatherHourStart;

	private String textLanguage;

	private String weatherTitle, nowTemp, highLow, sunriseText, sunsetText, staleText;

	private final String[] hourText = new String[6], hourTempText = new String[6],

			priceText = new String[HomeData.COINS.length], changeText = new String[HomeData.COINS.length];

	private final Snapshot weatherSnapshot = new Snapshot(), quotesSnapshot = new Snapshot();

	private void drawerCard(Canvas canvas, RectF card) {
		drawerGlass(canvas, card, 30f * k, 0.72f, 0x1a000000, 10f * k);
	}

	private void drawDrawer(Canvas canvas) {
		// With no drawer items, the weather and rates cards are not drawn either.
		if (drawerItems.isEmpty()) {
			return;
		}
		rowTitle.setColor(tone(-9539981, -1275068417));
		cardTitle.setColor(tone(-9539981, -1275068417));
		cardText.setColor(drawerInk(0.95f));
		cardDim.setColor(tone(-9539981, -1375731713));
		cardDimRight.setColor(tone(-7434605, -1711276033));
		bigTemp.setColor(drawerInk(1f));
		hourPaint.setColor(tone(-9539981, -1375731713));
		hourTemp.setColor(drawerInk(0.95f));
		pricePaint.setColor(drawerInk(0.95f));
		float mid = 518f * k;
		if (drawerInputs > 0) {
			// Inputs occupy indices 0 up to drawerInputs; drawerInputs is the index of the first
			// shortcut.
			canvas.drawText(Ui.tr("Entradas", "Inputs"), drawerRects[0].left + 4f * k, mid, rowTitle);
		}
		if (drawerInputs < drawerItems.size()) {
			canvas.drawText(Ui.tr("Atalhos", "Shortcuts"), drawerRects[drawerInputs].left + 4f * k, mid, rowTitle);
		}
		// The most focused tile is drawn last so it lies on top of its neighbours.
		int front = -1;
		for (int index = 0; index < drawerItems.size(); index++) {
			// Only tiles above 0.02 focus qualify, and on equal values the earlier index wins. If
			// none qualify, front stays -1 and all tiles are drawn in order.
			if (drawerFocus[index].value > 0.02f && (front < 0 || drawerFocus[index].value > drawerFocus[front].value)) {
				front = index;
			}
		}
		for (int index = 0; index < drawerItems.size(); index++) {
			if (index != front) {
				drawDrawerTile(canvas, index);
			}
		}
		if (front >= 0) {
			drawDrawerTile(canvas, front);
		}
		if (Prefs.weather()) {
			drawWeatherCard(canvas, weatherCard);
		}
		if (Prefs.quotes() && HomeData.active().length > 0) {
			drawQuotesCard(canvas, quotesCard);
		}
	}

	private void drawDrawerTile(Canvas canvas, int index) {
		HomeApps.Item item = drawerItems.get(index);
		float on = Ui.clamp(drawerFocus[index].value);
		// A fully focused tile grows by 7%, so a 200 unit tile becomes 214.
		float grow = 1f + 0.07f * on;
		RectF rect = drawerRects[index];
		float cx = rect.centerX(), cy = rect.centerY();
		cell.set(cx - rect.width() * grow / 2f, cy - rect.height() * grow / 2f,
				cx + rect.width() * grow / 2f, cy + rect.height() * grow / 2f);
		float radius = 20f * k * grow;
		if (on > 0.01f) {
			tmp.set(cell);
			tmp.offset(0, 12f * k * on);
			shadow.setColor(Ui.alpha(0xFF000000, 0.45f * on));
			shadows.draw(canvas, tmp, radius, 26f * k, shadow);
		}
		// The glass is skipped once the tile is almost fully focused, since the opaque fill then
		// covers it.
		if (on < 0.99f) {
			drawerGlass(canvas, cell, radius, 0.7f, 0x14000000, 6f * k);
		}
		if (on > 0.01f) {
			fill.setShader(null);
			fill.setColor(Ui.alpha(0xFFF5F5F7, on));
			canvas.drawRoundRect(cell, radius, radius, fill);
		}
		boolean fade = (item.kind == 2) && !item.connected;
		int color = blend(tone(fade ? -7434605 : -14869217, fade ? 1811939327 : -218103809),
				-14935010, on);
		Symbols.draw(getContext(), canvas, item.symbol, cx, cell.top + cell.height() * 0.4f,
				34f * k * grow, color);
		drawerLabel.setColor(color);
		drawerLabel.setTextSize(23f * k * grow);
		float inner = cell.width() - 16f * k;
		float wide = drawerLabel.measureText(item.label);
		if (wide > inner) {
			// The label is scaled down to fit, but not below 18 units; TextUtils.ellipsize then
			// cuts what still overflows. For example, 300 wide into 200 gives 23 * 2/3 ≈ 15.3,
			// which is raised to 18.
			drawerLabel.setTextSize(Math.max(18f * k * grow, 23f * k * grow * inner / wide));
		}
		// fitPaint copies the adjusted size so the ellipsis is measured at the size actually
		// drawn.
		fitPaint.set(drawerLabel);
		canvas.drawText(TextUtils.ellipsize(item.label, fitPaint, inner, TextUtils.TruncateAt.END).toString(),
				cx, cell.top + cell.height() * 0.8f, drawerLabel);
		drawerLabel.setTextSize(23f * k);
	}

	private void drawWeatherCard(Canvas canvas, RectF card) {
		drawerCard(canvas, card);
		if (Ui.LEGACY) {
			weatherSnapshot.draw(canvas, card, drawerCardsKey(), c -> drawWeather(c, card));
			return;
		}
		drawWeather(canvas, card);
	}

	private void drawWeather(Canvas canvas, RectF card) {
		// This must run first, because every string drawn below comes from its cache.
		refreshDrawerText();
		float pad = 34f * k;
		float left = card.left + pad;
		canvas.drawText(weatherTitle, left, card.top + 54f * k, cardTitle);
		HomeData.Weather weather = textWeather;
		// A NaN temperature means no data, so only the title and this notice are shown.
		if (Double.isNaN(weather.temp)) {
			canvas.drawText(Ui.tr("Sem dados do clima agora.", "No weather data right now."),
					left, card.top + 120f * k, cardDim);
			return;
		}
		String icon = Symbols.weather(weather.code, weather.isDay);
		float iconSize = 52f * k;
		float iconWide = Symbols.width(getContext(), icon, iconSize);
		Symbols.draw(getContext(), canvas, icon, left + iconWide / 2f, card.top + 132f * k, iconSize, drawerInk(0.95f));
		canvas.drawText(nowTemp, left + iconWide + 18f * k - Ui.leftBearing(bigTemp, nowTemp),
				card.top + 170f * k, bigTemp);
		canvas.drawText(HomeData.condition(weather.code, weather.isDay), left,
				card.top + 220f * k, cardText);
		canvas.drawText(highLow, left, card.top + 258f * k, cardDim);
		float divide = card.left + 392f * k;
		fill.setShader(null);
		fill.setColor(tone(0x1a000000, 0x24FFFFFF));
		canvas.drawRoundRect(divide - k, card.top + 34f * k, divide + k,
				card.bottom - 34f * k, k, k, fill);
		float strip = divide + 30f * k;
		float cell = (card.right - 30f * k - strip) / 6f;
		// The hourText slots are relative to weatherHourStart, the same start refreshDrawerText
		// used to fill them. At most 6 hours are shown.
		for (int slot = weatherHourStart; slot < weather.hours.size() && slot < weatherHourStart + 6; slot++) {
			float cx = strip + (slot - weatherHourStart + 0.5f) * cell;
			canvas.drawText(hourText[slot - weatherHourStart], cx, card.top + 96f * k, hourPaint);
			Symbols.draw(getContext(), canvas, Symbols.weather(weather.hourCode.get(slot), weather.hourDay.get(slot)),
					cx, card.top + 142f * k, 30f * k, drawerInk(0.9f));
			canvas.drawText(hourTempText[slot - weatherHourStart], cx, card.top + 196f * k, hourTemp);
		}
		float footY = card.top + 258f * k;
		float footX = strip;
		// A zero time means the value is absent. Sunset then starts at the beginning of the strip
		// instead of 36 units after sunrise.
		if (weather.sunrise != 0) {
			footX = sunItem(canvas, "sunrise", sunriseText, footX, footY) + 36f * k;
		}
		if (weather.sunset != 0) {
			sunItem(canvas, "sunset", sunsetText, footX, footY);
		}
	}

	private void refreshDrawerText() {
		HomeData.Weather weather = data.weather;
		// A change of preferences or language forces both the weather and the price text to be
		// rebuilt.
		boolean flipped = Prefs.version != textPrefs || !Ui.language.equals(textLanguage);
		textPrefs = Prefs.version;
		textLanguage = Ui.language;
		long now = System.currentTimeMillis();
		// This is the hour count in the forecast's own time zone, so the text is rebuilt when the
		// local hour changes even if the data doesn't.
		long hour = (now + weather.zone.getOffset(now)) / 3_600_000L;
		if (weather != textWeather || flipped || hour != textWeatherHour) {
			textWeatherHour = hour;
			weatherHourStart = HomeData.firstHour(weather, System.currentTimeMillis());
			textWeather = weather;
			weatherTitle = Prefs.city().isEmpty() ? Ui.tr("Clima", "Weather") : Prefs.city();
			nowTemp = HomeData.degrees(weather.temp);
			highLow = Ui.ru
					? "Макс. " + HomeData.degrees(weather.max) + "   Мин. " + HomeData.degrees(weather.min)
					: Ui.en
					? "H:" + HomeData.degrees(weather.max) + "   L:" + HomeData.degrees(weather.min)
					: Ui.de
					? "H:" + HomeData.degrees(weather.max) + "   T:" + HomeData.degrees(weather.min)
					: "Máx. " + HomeData.degrees(weather.max) + "   Mín. " + HomeData.degrees(weather.min);
			for (int slot = weatherHourStart; slot < weather.hours.size() && slot < weatherHourStart + 6; slot++) {
				hourText[slot - weatherHourStart] = HomeData.hour(weather.hours.get(slot), weather.zone);
				hourTempText[slot - weatherHourStart] = HomeData.degrees(weather.hourTemp.get(slot));
			}
			sunriseText = Ui.tr("Nascer ", "Sunrise ") + Ui.time(weather.sunrise);
			sunsetText = Ui.tr("Pôr do sol ", "Sunset ") + Ui.time(weather.sunset);
		}
		// This refreshes at least once a minute, because the staleness text depends on the current
		// time.
		long minute = System.currentTimeMillis() / 60_000L;
		if (data.pricesAt != textPricesAt || data.fiatAt != textFiatAt || minute != textMinute || flipped) {
			textFiatAt = data.fiatAt;
			textPricesAt = data.pricesAt;
			textMinute = minute;
			boolean coin = false, fiat = false;
			for (int id : HomeData.active()) {
				if (HomeData.fiat(id)) {
					fiat = true;
				} else {
					coin = true;
				}
			}
			String age = HomeData.staleness(data.pricesAt, 300_000L);
			// Crypto shows its age, or a fixed label when fresh. Fiat appends its source date, or
			// a dash when there is none.
			staleText = coin ? (age.isEmpty() ? Ui.tr("Cripto 24h", "Crypto 24h") : age) : "";
			if (fiat) {
				staleText += (coin ? " · " : "") + Ui.tr("BC ", "CBR ") + (data.fiatDate.isEmpty() ? "—" : data.fiatDate);
			}
			for (int id = 0; id < HomeData.COINS.length; id++) {
				priceText[id] = HomeData.money(id, data.prices[id]);
				changeText[id] = HomeData.change(data.changes[id]);
			}
		}
	}

	private float sunItem(Canvas canvas, String icon, String text, float left, float baseline) {
		float size = 22f * k;
		float wide = Symbols.width(getContext(), icon, size);
		Symbols.draw(getContext(), canvas, icon, left + wide / 2f, baseline - Ui.halfCap(cardDim), size,
				tone(-9539981, -1275068417));
		canvas.drawText(text, left + wide + 10f * k, baseline, cardDim);
		// Returns the right edge of the drawn text so the next item can follow it.
		return left + wide + 10f * k + cardDim.measureText(text);
	}

	private void drawQuotesCard(Canvas canvas, RectF card) {
		drawerCard(canvas, card);
		if (Ui.LEGACY) {
			quotesSnapshot.draw(canvas, card, drawerCardsKey(), c -> drawPrices(c, card));
			return;
		}
		drawPrices(canvas, card);
	}

	/**
	 * The minute and the dark level are part of the key so that LEGACY snapshots follow the clock
	 * and theme changes. Anything new that drawWeather or drawPrices reads should also go into
	 * this key.
	 */
	private String drawerCardsKey() {
		return data.weatherAt + "|" + data.fiatAt + "|" + data.pricesAt + "|" + Prefs.version
				+ "|" + Ui.language + "|" + Float.floatToIntBits(dark())
				+ "|" + (System.currentTimeMillis() / 60_000L);
	}

	private void drawPrices(Canvas canvas, RectF card) {
		float left = card.left + 34f * k;
		float right = card.right - 34f * k;
		refreshDrawerText();
		canvas.drawText(Ui.tr("Cotações", "Rates"), left, card.top + 54f * k, cardTitle);
		canvas.drawText(staleText, right, card.top + 54f * k, cardDimRight);
		int[] coins = HomeData.active();
		// Row pitch is unscaled and multiplied by k below: 3 coins give min(52, 65.3) = 52, 4 give
		// 49, 6 give about 32.7.
		float row = Math.min(52f, 196f / Math.max(1, coins.length));
		// These paints are shared with the weather card, so their sizes are saved here and
		// restored after the loop.
		float nameSize = cardText.getTextSize(), valueSize = pricePaint.getTextSize();
		cardText.setTextSize((coins.length > 4 ? 24 : 29) * k);
		pricePaint.setTextSize((coins.length > 4 ? 23 : 26) * k);
		float icon = Ui.cap(cardText);
		for (int slot = 0; slot < coins.length; slot++) {
			int id = coins[slot];
			float baseline = card.top + (100f + row * slot) * k;
			float cx = left, cy = baseline - icon / 2f;
			float wide = Glyphs.width(getContext(), HomeData.COINS[id], icon);
			Glyphs.coin(getContext(), canvas, HomeData.COINS[id], cx + 14f * k, cy, icon, tone(-9539981, -855638017));
			canvas.drawText(HomeData.coinName(id), cx + 30f * k + Math.max(wide, 28f * k) / 2f, baseline, cardText);
			canvas.drawText(priceText[id], right - 128f * k, baseline, pricePaint);
			double change = data.changes[id];
			if (!Double.isNaN(change)) {
				int tone = change >= 0
						? tone(-14382531, -13577896)
						: tone(-2686955, -47814);
				// The pill half-height stays at least 1.5 units under half a row, so neighbouring
				// pills never touch: a row of 32.7 gives (32.7 - 3) / 2 ≈ 14.8 instead of 17.
				float pill = Math.min(17f, (row - 3f) / 2f) * k;
				tmp.set(right - 108f * k, cy - pill, right, cy + pill);
				fill.setShader(null);
				fill.setColor(Ui.alpha(tone, 0.2f));
				canvas.drawRoundRect(tmp, 17f * k, 17f * k, fill);
				changePaint.setColor(tone);
				canvas.drawText(changeText[id], tmp.centerX(), cy + Ui.halfCap(changePaint), changePaint);
			}
		}
		cardText.setTextSize(nameSize);
		pricePaint.setTextSize(valueSize);
	}

	private void retarget(boolean immediate) {
		layoutLight();
		if (!cards.isEmpty()) {
			// cardIndex is clamped so a shrunken card list cannot index past its end.
			Recs.Pick pick = cards.get(Math.min(cardIndex, cards.size() - 1));
			Backdrop first = recs.backdrop(pick);
			if (first != null) {
				showBackdrop(first);
			}
			watchLinks.resolve(pick, null);
		}
		// Zones: 0 status, 1 hero, 2 shelf tiles, 3 drawer, 4 top row, 5 cards.
		boolean repaint = aim(tileFocus, !sheetOpen && zone == 2 ? shelfIndex : -1, immediate);
		boolean chrome = aim(statusFocus, !sheetOpen && zone == 0 ? statusIndex : -1, immediate);
		boolean grid = aim(drawerFocus, !sheetOpen && zone == 3 ? drawerIndex : -1, immediate);
		// This must be computed before the next line assigns the target, since it compares against
		// the previous one.
		boolean moved = heroFocus.target != (sheetOpen || zone != 1 ? 0 : 1);
		heroFocus.target = sheetOpen || zone != 1 ? 0f : 1f;
		if (immediate) {
			heroFocus.snap(heroFocus.target);
		}
		// Top-row focus moves both the hero area and the status chrome.
		boolean scrolled = aim(topFocus, !sheetOpen && zone == 4 ? topIndex : -1, immediate);
		moved |= scrolled;
		chrome |= scrolled;
		// cardFocus is indexed relative to cardStart; an index outside 0..2 leaves no card
		// focused.
		moved |= aim(cardFocus, !sheetOpen && zone == 5 ? cardIndex - cardStart : -1, immediate);
		repaint |= immediate;
		chrome |= immediate;
		moved |= immediate;
		// The flags are OR'd in, so a redraw that is still pending is never cancelled here.
		tilesDirty |= repaint;
		statusDirty |= chrome;
		heroDirty |= moved;
		drawerDirty |= grid || immediate;
		spoken.focusMoved();
	}

	/**
	 * Sets index `at` to 1 and all others to 0; -1 clears the whole run. Returns true if any
	 * target changed. With immediate, each spring jumps to its target.
	 */
	private static boolean aim(Spring[] run, int at, boolean immediate) {
		boolean moved = false;
		for (int index = 0; index < run.length; index++) {
			float target = index == at ? 1f : 0f;
			moved |= run[index].target != target;
			run[index].target = target;
			if (immediate) {
				run[index].snap(target);
			}
		}
		return moved;
	}
}
