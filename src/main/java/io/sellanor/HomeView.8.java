package io.sellanor;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import java.util.ArrayList;
import java.util.List;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {
    private static final String[] TAB_KIND = {null, "movie", "tv"};

    private final HomeData data;
    private final Recs recs;
    private final WatchLinks watchLinks;
    private final Click click;

    private int tab;
    private int cardIndex;
    private
    List<Recs.Pick> cards = new ArrayList<>();

    private final Spring[] topFocus = new Spring[6];
    private final RectF[] topRects = new RectF[6];

    private final Spring[] cardFocus = new Spring[3];
    private final RectF[] cardRects = new RectF[3];

    private
    final List<HomeApps.Item> lightButtons = new ArrayList<>();

    private int topIndex;
    private int cardStart;
    private boolean heroDirty;
    private boolean statusDirty;

    private Paint lTab;
    private Paint lTabOn;
    private Paint lTitle;
    private Paint lDate;
    private Paint lClock;
    private Paint lWeather;
    private Paint lCardMeta;

    private int zone = 2;
    private boolean sheetOpen;
    private boolean reordering;
    private int shelfIndex;
    private int gridIndex;
    private boolean gridDirty;
    private int widgetIndex;
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private List<HomeApps.Item> others = new ArrayList<>();

    private boolean drawerOpen;
    private int drawerIndex;
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);
    private int h;

    private float k = 1f;

    private String dateText = "";
    private String clockText = "";

    private String weatherLine = "";
    private long weatherLineAt = -1;
    private int weatherLinePrefs = -1;
    private String weatherLineLanguage = "";

    private long bgFadeAt;
    private Backdrop bgFrom;
    private Backdrop bgTo;
    private Shader lightGradient;
    private Shader nightGradient;

    private float night;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();

    private final RectF cell = new RectF();

    private final RectF screen = new RectF();

    private final TextPaint fitPaint = new TextPaint();

    private boolean talkBack() {
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && !manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
    }

    private List<Integer> widgets() {
        List<Integer> list = new ArrayList<>();
        // Widgets are only focusable inside the open drawer. Index 0 is weather and index 1 is
        // quotes, and quotes needs at least one active coin.
        if (!drawerOpen) return list;
        if (Prefs.weather()) list.add(0);
        if (Prefs.quotes() && HomeData.active().length > 0) list.add(1);
        return list;
    }

    // Virtual view ids are 1 + group * 1000 + item.
    private void a11yFocus(int id) {
        wake();
        // Decodes ids of the form 1 + group * 1000 + item, so id 2004 gives group 2 and item 3. Id
        // 0 and other out-of-range ids fall through to the final else and are ignored.
        int group = (id - 1) / 1000;
        int item = (id - 1) % 1000;
        // The grid (group 9) is the only target reachable while the sheet is open, so it is
        // handled before the sheet and reorder guard.
        if (group == 9) {
            if (sheetOpen && item < others.size()) {
                gridIndex = item;
                retargetGrid(false);
                gridDirty = true;
                click.move();
            }
            return;
        }
        if (sheetOpen || reordering) return;
        if (group == 2) {
            if (item >= shelf.size()) return;
            if (drawerOpen) closeDrawer();
            shelfIndex = item;
        } else if (group == 3) {
            if (item >= drawerItems.size()) return;
            if (!drawerOpen) openDrawer();
            drawerIndex = item;
        } else if (group == 4) {
            // Top items 0 to 2 are the tabs and only exist when picks are on. Items 3 and up map
            // to the light buttons, which use topRects 3 to 5.
            if (item >= lightButtons.size() + 3 || item < 3 && !picksOn()) return;
            if (drawerOpen) closeDrawer();
            topIndex = item;
            if (item < 3) selectTab(item);
        } else if (group == 5) {
            if (item >= cards.size()) return;
            if (drawerOpen) closeDrawer();
            cardIndex = item;
        } else if (group == 8) {
            if (!widgets().contains(item)) return;
            widgetIndex = item;
        } else {
            return;
        }
        // Zone is set only after the item was validated, so an id that names a missing item leaves
        // focus unchanged.
        zone = group;
        retarget(false);
        click.move();
    }

    /**
     * Returns an empty string instead of throwing when the index is out of range or the label is
     * null.
     */
    private static String label(List<HomeApps.Item> items, int index) {
        return index < 0 || index >= items.size() || items.get(index).label == null ? "" : items.get(index).label;
    }


    /**
     * Builds speech such as "Title, 2021. App: Name". The meta and app parts are dropped when they
     * are null or empty.
     */
    private static String pickText(Recs.Pick pick) {
        if (pick == null) return "";
        StringBuilder out = new StringBuilder(pick.title != null ? pick.title : "");
        if (pick.meta != null && !pick.meta.isEmpty()) out.append(", ").append(pick.meta);
        String app = Recs.serviceName(pick);
        if (app != null && !app.isEmpty()) out.append(". App: ").append(app);
        return out.toString();
    }

    private String weatherText() {
        StringBuilder out = new StringBuilder(Prefs.city().isEmpty() ? Ui.tr("Clima", "Weather") : Prefs.city());
        HomeData.Weather weather = data.weather;
        // A NaN temperature means there is no reading, so only the place name and a no-data
        // sentence are spoken.
        if (Double.isNaN(weather.temp)) return out.append(". ").append(Ui.tr("Sem dados do clima agora.", "No weather data right now.")).toString();
        out.append(". ").append(HomeData.degrees(weather.temp)).append(", ")
           .append(HomeData.condition(weather.code, weather.isDay))
           .append(Ui.tr(". Máxima ", ". High ")).append(HomeData.degrees(weather.max))
           .append(Ui.tr(", mínima ", ", low ")).append(HomeData.degrees(weather.min))
           .append('.');
        int start = HomeData.firstHour(weather, System.currentTimeMillis());
        // Reads at most six hourly entries from the first current hour. The count is zero or less
        // when start is at or past the end of the list.
        int hours = Math.min(6, weather.hours.size() - start);
        if (hours > 0) out.append(Ui.tr(" Próximas horas: ", " Next hours: "));
        for (int i = 0; i < hours; i++) {
            out.append(HomeData.hour(weather.hours.get(start + i), weather.zone)).append(' ')
               .append(HomeData.degrees(weather.hourTemp.get(start + i))).append(i < hours - 1 ? ", " : ".");
        }
        if (weather.sunrise != 0) out.append(Ui.tr(" Nascer do sol ", " Sunrise ")).append(Ui.time(weather.sunrise)).append('.');
        if (weather.sunset != 0) out.append(Ui.tr(" Pôr do sol ", " Sunset ")).append(Ui.time(weather.sunset)).append('.');
        return out.toString();
    }

    private String quotesText() {
        StringBuilder out = new StringBuilder(Ui.tr("Cotações", "Rates"));
        // Prices older than five minutes get an age prefix. Fresh prices are announced as a 24h
        // change instead.
        String stale = HomeData.staleness(data.pricesAt, 5L * 60_000);
        out.append(", ").append(stale.isEmpty() ? Ui.tr("variação em 24 h", "24h change") : Ui.tr("de ", "", "de ") + stale).append('.');
        for (int id : HomeData.active()) {
            out.append(' ').append(HomeData.coinName(id)).append(' ').append(HomeData.money(id, data.prices[id]));
            if (!Double.isNaN(data.changes[id])) out.append(", ").append(HomeData.change(data.changes[id]));
            out.append('.');
        }
        return out.toString();
    }

    private void layoutLight() {
        if (lTab == null) return;

        float left = 26 * k;
        float height = 68 * k;
        // Starts one padding width left of 80k so the first tab's text begins at 80k.
        float x = 80 * k - left;
        for (int i = 0; i < 3; i++) {
            // The width uses the wider of the two tab paints, so a tab does not shift when it
            // switches between selected and plain.
            float width = Math.max(lTabOn.measureText(tabs()[i]), lTab.measureText(tabs()[i])) + 2 * left;
            topRects[i].set(x, 158 * k, x + width, 226 * k);
            x = topRects[i].right + 4 * k;
        }

        // The three round buttons are right-aligned at 1840k, spaced 20k apart and centred on y =
        // 103k.
        x = 1840 * k;
        float y = 103 * k;
        for (int i = 2; i >= 0; i--) {
            topRects[3 + i].set(x - height, y - height / 2, x, y + height / 2);
            x -= height + 20 * k;
        }
        float base = 262 * k;
        float side = 40 * k;
        float small = 320 * k;
        // At k = 1 this is 1760 - 640 - 80 = 1040. The row then spans 1040 + 2 * 320 + 2 * 40 =
        // 1760, from 80 to 1840.
        float focused = 1760 * k - 2 * small - 2 * side;
        // Keeps the three-card window inside the list. With fewer than three cards it stays at 0,
        // then it is moved as needed so cardIndex stays visible.
        cardStart = Math.max(0, Math.min(cardStart, Math.max(0, cards.size() - 3)));
        if (cardIndex < cardStart) cardStart = cardIndex;
        if (cardIndex >= cardStart + 3) cardStart = cardIndex - 2;
        x = 80 * k;
        for (int i = 0; i < 3; i++) {
            int global = cardStart + i;
            float poster = global == cardIndex ? focused : small;
            cardRects[i].set(x, base, x + poster, base + 442 * k);
            x += poster + side;
        }
        recs.prioritizeImages(cards, cardStart, cardIndex);
        statusDirty = true;
        heroDirty = true;
    }

    private void updateCards() {
        List<Recs.Pick> next = recs.now(TAB_KIND[tab]);
        if (!samePicks(next, cards)) {
            cards = next;
            cardIndex = Math.min(cardIndex, Math.max(0, cards.size() - 1));
            // When the focused row empties, focus falls back to zone 2 so it does not rest on a
            // card that is gone.
            if (zone == 5 && cards.isEmpty()) {
                zone = 2;
                retarget(false);
            }
        }
        layoutLight();
        for (int i = cardStart; i < cards.size() && i < cardStart + 3; i++) {
            recs.backdrop(cards.get(i));
            watchLinks.resolve(cards.get(i), null);
        }
        Backdrop background = cards.isEmpty() ? null : recs.backdrop(cards.get(cardIndex));
        // While the focused card's backdrop is not ready yet, the current background is kept
        // instead of being cleared.
        if (cards.isEmpty() || background != null) showBackdrop(background);
        heroDirty = true;
        spoken.focusMoved();
    }

    private void selectTab(int next) {
        if (next == tab) return;
        tab = next;
        // A new tab starts at its first card and first window.
        cardStart = cardIndex = 0;
        updateCards();
        heroDirty = true;
    }

    private void drawLightSky(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // A zero fade start means there is no fade, so the progress is taken as complete.
        float progress = bgFadeAt == 0 ? 1 : fadeEase(bgFadeAt, now);
        boolean fading = bgFadeAt != 0;
        float open = Ui.clamp(drawer.value);
        ColorFilter filter = veil(open * tone(0.32f, 0.42f), blend(0xFFFFFFFF, 0xFF000000, night));
        // The gradient only shows when there is no target image, or during a fade in from nothing.
        if (bgTo == null || fading && bgFrom == null) {
            if (lightGradient == null) {
                lightGradient = new LinearGradient(0, 0, 0, h, 0xFFF5F5F7, 0xFFE2E2E7, Shader.TileMode.CLAMP);
            }
            if (nightGradient == null) {
                nightGradient = new LinearGradient(0, 0, 0, h, 0xFF1C1C1E, 0xFF0B0B0D, Shader.TileMode.CLAMP);
            }
            fill.setColorFilter(filter);
            // Opaque black makes the paint alpha 255, so only the shader colours and the later
            // night alpha show.
            fill.setColor(0xFF000000);
            // The thresholds skip layers that would be fully hidden. The night gradient is faded
            // in over the light one by its alpha.
            if (night < 0.999f) { fill.setShader(lightGradient); canvas.drawRect(screen, fill); }
            if (night > 0.001f) { fill.setShader(nightGradient); fill.setAlpha(Math.round(255 * night)); canvas.drawRect(screen, fill); fill.setAlpha(255); }
            fill.setShader(null);
            fill.setColorFilter(null);
        }

        imagePaint.setColorFilter(filter);
        // The old image fades out only when there is no new one. Otherwise it stays at full
        // strength under the new image as that fades in.
        if (fading && bgFrom != null) drawLightImage(canvas, bgFrom, bgTo == null ? 1 - progress : 1);
        if (bgTo != null) drawLightImage(canvas, bgTo, fading ? progress : 1);
        imagePaint.setColorFilter(null);
    }

    private void drawLightImage(Canvas canvas, Backdrop backdrop, float alpha) {
        // The light image is drawn unless it is fully night and a night image exists.
        if (night < 0.999f || backdrop.nightImage == null) drawImage(canvas, backdrop.lightImage, alpha);
        if (night > 0.001f) drawImage(canvas, backdrop.nightImage, alpha * night);
    }

    private String greeting = "";
    private String greetingLanguage = "";
    private int greetingVersion = -1;
    private float greetingWidth;

    private void refreshGreeting() {
        float width = 1470 * k;
        // The ellipsized greeting is cached until the prefs version, the language or the width
        // changes.
        if (greetingVersion == Prefs.version && greetingLanguage.equals(Ui.language) && greetingWidth == width) return;
        greetingVersion = Prefs.version;
        greetingLanguage = Ui.language;
        greetingWidth = width;
        fitPaint.set(lTitle);
        greeting = TextUtils.ellipsize(Prefs.recommendationTitle(), fitPaint, width, TextUtils.TruncateAt.END).toString();
    }

    private void drawLightTop(Canvas canvas) {
        applyTone();
        refreshGreeting();
        canvas.drawText(greeting, 80 * k - Ui.leftBearing(lTitle, greeting), 130 * k, lTitle);
        if (!picksOn()) {
            drawClock(canvas);
            if (HomeData.coinCount() > 0) drawQuotes(canvas);
            return;
        }

        float barPulse = Ui.clamp(topFocus[tab].value);
        for (int i = 0; i < 3; i++) {
            RectF r = topRects[i];
            if (i == tab && barPulse > 0.01f) {
                // The selected tab pill grows by up to 5% as its focus spring rises, and its
                // shadow drops by up to 8k.
                float expand = 1 + 0.05f * barPulse;
                cell.set(r.centerX() - r.width() * expand / 2, r.centerY() - r.height() * expand / 2, r.centerX() + r.width() * expand / 2, r.centerY() + r.height() * expand / 2);
                float radius = cell.height() / 2;
                if (barPulse > 0.01f) {
                    tmp.set(cell);
                    tmp.offset(0, 8 * k * barPulse);
                    shadow.setColor(Ui.alpha(0xFF000000, tone(0.22f, 0.40f) * barPulse));
                    shadows.draw(canvas, tmp, radius, 26 * k, shadow);
                }
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xFFFFFFFF, barPulse));
                canvas.drawRoundRect(cell, radius, radius, fill);
            }
            Paint text = i == tab ? lTabOn : lTab;
            if (i == tab) lTabOn.setColor(blend(tone(0xFF1D1D1F, 0xFFF5F5F7), 0xFF1D1D1F, barPulse));
            canvas.drawText(tabs()[i], r.centerX() - text.measureText(tabs()[i]) / 2, r.centerY() + Ui.halfCap(text), text);
        }

        int featured = -1; // paint the most-focused card last so it sits above its neighbours
        // Picks the card with the highest focus above 0.02. If none qualifies, every card is drawn
        // in index order.
        for (int i = 0; i < 3; i++) if (cardFocus[i].value > 0.02f && (featured < 0 || cardFocus[i].value > cardFocus[featured].value)) featured = i;
        for (int i = 0; i < 3; i++) if (i != featured) drawLightCard(canvas, i);
        if (featured >= 0) drawLightCard(canvas, featured);
        if (cards.size() > 3) {
            // The cache key changes with both the index and the count. With cardIndex 2 of 10 the
            // text is "‹  3 / 10  ›", and the arrows are dropped at either end.
            String position = Ui.once("cards-position", cardIndex * 1_000 + cards.size(), () -> (cardIndex > 0 ? "‹  " : "") + (cardIndex + 1) + " / " + cards.size()
                    + (cardIndex + 1 < cards.size() ? "  ›" : ""));
            canvas.drawText(position, 1840 * k - lCardMeta.measureText(position), 240 * k, lCardMeta);
        }
        if (HomeData.coinCount() > 0) {
            drawQuotes(canvas);
        }
    }

    private boolean picksOn() {
        return Recs.hasKey(getContext());
    }

    private void drawClock(Canvas canvas) {
        float left = 80 * k;
        canvas.drawText(dateText, left - Ui.leftBearing(lDate, dateText), 330 * k, lDate);
        canvas.drawText(clockText, left - Ui.leftBearing(lClock, clockText), 540 * k, lClock);
        HomeData.Weather weather = data.weather;
        if (!Prefs.weather() || Double.isNaN(weather.temp)) return;
        // The weather line is rebuilt only when new data arrives, the prefs change or the language
        // changes.
        if (data.weatherAt != weatherLineAt || Prefs.version != weatherLinePrefs || !Ui.language.equals(weatherLineLanguage)) {
            weatherLineAt = data.weatherAt;
            weatherLinePrefs = Prefs.version;
            weatherLineLanguage = Ui.language;
            String range = Ui.ru ? "\u041c\u0430\u043a\u0441. " + HomeData.degrees(weather.max) + "  \u041c\u0438\u043d. " + HomeData.degrees(weather.min)
                    : Ui.en ? "H:" + HomeData.degrees(weather.max) + "  L:" + HomeData.degrees(weather.min)
                    : Ui.de ? "H:" + HomeData.degrees(weather.max) + "  T:" + HomeData.degrees(weather.min)
                    : "Máx. " + HomeData.degrees(weather.max) + "  Mín. " + HomeData.degrees(weather.min);
            weatherLine = new StringBuilder().append(HomeData.degrees(weather.temp)).append("  ")
                    .append(HomeData.condition(weather.code, weather.isDay)).append("   ").append(range).toString();
        }
        float size = 40 * k;
        float baseline = 626 * k;
        String symbol = Symbols.weather(weather.code, weather.isDay);
        float width = Symbols.width(getContext(), symbol, size);
        // The symbol is centred in its measured width, and the text starts 16k after it.
        Symbols.draw(getContext(), canvas, symbol, left + width / 2, baseline - Ui.halfCap(lWeather), size, lWeather.getColor());
        canvas.drawText(weatherLine, left + width + 16 * k, baseline, lWeather);
    }

}
