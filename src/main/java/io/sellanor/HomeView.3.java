package io.sellanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback,
        HomeData.Listener, Recs.Listener {

    private long bgFadeAt;
    private Backdrop bgFrom;
    private Backdrop bgTo;
    private float capsuleInfoW;
    private Paint capsuleText;
    private Paint clockPaint;
    private boolean drawerDirty;
    private Hero hero;
    private boolean heroDirty;
    private long heroFadeAt;
    private Hero heroFrom;
    private Paint lCardMeta;
    private Paint lCardTitle;
    private Paint lClock;
    private Paint lClockQuote;
    private Paint lDate;
    private Paint lQuote;
    private Paint lTab;
    private Paint lTabOn;
    private Paint lTip;
    private Paint lTitle;
    private Paint lWeather;
    private Paint labelPaint;
    private float night;
    private long nightAt;
    private float nightFrom;
    private boolean nightPair;
    private boolean nightTarget;
    private int pickIndex;
    private boolean running;
    private int shelfIndex;
    private Paint staleQuote;
    private boolean statusDirty;
    private int statusIndex;
    private boolean tilesDirty;
    private TextPaint titlePaint;
    private StaticLayout toast;
    private int veilColor;
    private ColorFilter veilFilter;
    private final Scene scene = new Scene();
    private int zone = 2;
    private final int[] glassNight = new int[129600];
    private final int[] frostNight = new int[20736];
    private final int[] neutralGlassPx = new int[129600];
    private final int[] neutralFrostPx = new int[20736];
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    private Spring[] tileSlide = new Spring[0];
    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private Spring[] statusFocus = new Spring[0];
    private RectF[] statusRects = new RectF[0];
    private final RectF capsuleRect = new RectF();
    private List<Recs.Pick> picks = new ArrayList<>();
    private int heroSlide = 1;
    private final int[] frostMix = new int[20736];
    private float k = 1.0f;
    private String clockText = "";
    private String dateText = "";
    private long clockMinute = -1L;
    private final Paint imagePaint = new Paint(6);
    private final Paint veil = new Paint(1);
    private final RectF screen = new RectF();
    private LinearGradient[] tileShaders = new LinearGradient[0];
    private float veilAmount = -1.0f;
    private final HomeData data;
    private final Recs recs;
    private final Layer sky;
    private final Layer platter;
    private final Layer drawerLayer;

    private static final class Hero {
        boolean clock;
        String label = "";
        StaticLayout titleLayout;
        String meta = "";
        boolean button;
        int dots, dot;

        /**
         * Null-safe; the strings compared here start as "" so only other's fields may be empty,
         * never null.
         */
        boolean sameText(Hero other) {
            return other != null && clock == other.clock
                    && label.equals(other.label) && title.equals(other.title)
                    && meta.equals(other.meta);
        }

        String title = "";
    }

    // Refreshes the clock and date texts once per wall-clock minute.
    private boolean updateClock() {
        long now = System.currentTimeMillis();
        long minute = now / 60_000L;
        // clockMinute is left unchanged while paints are missing, so the next call retries.
        if (minute == clockMinute || clockPaint == null) return false;
        clockMinute = minute;
        clockText = Ui.clock(now);
        dateText = Ui.date(now);
        return true;
    }

    private void updatePalette() {
        HomeData.Weather weather = data.weather;
        Shaders.sky(scene.palette, System.currentTimeMillis(),
                weather.sunrise, weather.sunset);
        scene.applyPalette();
    }

    private Recs.Pick currentPick() {
        if (picks.isEmpty()) return null;
        // pickIndex may outlast a shrunk list; it is clamped to the last pick rather than reset.
        return picks.get(Math.min(pickIndex, picks.size() - 1));
    }

    private void updatePicks() {
        if (labelPaint == null) return;
        updateCards();
    }

    private static boolean samePicks(List<Recs.Pick> a, List<Recs.Pick> b) {
        if (a.size() != b.size()) return false;
        // Order matters: the same picks in a different order count as different.
        for (int i = 0; i < a.size(); i++)
            if (!Recs.key(a.get(i)).equals(Recs.key(b.get(i)))) return false;
        return true;
    }

    private void refreshHero(boolean animate) {
        Hero next = makeHero();
        // With no current hero sameText is false, so the hero.dots checks only run once a hero
        // exists.
        if (next.sameText(hero) && hero.dots == next.dots
                && hero.dot == next.dot && hero.button == next.button) return;
        boolean clockChanged = hero == null || hero.clock != next.clock;
        // The first hero never fades in, and a change to meta alone swaps without a fade.
        boolean textChanged = hero != null && (hero.clock != next.clock
                || !hero.title.equals(next.title));
        if (animate && textChanged) {
            // The outgoing hero keeps drawing while it fades out.
            heroFrom = hero;
            heroFadeAt = SystemClock.uptimeMillis();
        }
        hero = next;
        heroDirty = true;
        // Switching between clock and pick changes the status capsule's info part.
        if (clockChanged) layoutStatus();
    }

    private Hero makeHero() {
        Hero hero = new Hero();
        Recs.Pick pick = currentPick();
        if (pick == null) {
            // Without a pick the hero shows the clock with the date as label.
            hero.clock = true;
            hero.label = Ui.date(System.currentTimeMillis()).toUpperCase(Ui.locale());
            return hero;
        }
        hero.label = Recs.periodLabel();
        hero.title = pick.title != null ? pick.title : "";
        hero.meta = pick.meta != null ? pick.meta : "";
        hero.button = pick.pkg != null;
        hero.dots = picks.size();
        hero.dot = pickIndex;
        // The title layout is built here so drawing never measures.
        hero.titleLayout = StaticLayout.Builder.obtain(hero.title, 0, hero.title.length(),
                        titlePaint, Math.max(1, Math.round(k * 900f)))
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(0f, 0.94f).setIncludePad(false).build();
        return hero;
    }

    private boolean browse(int direction) {
        if (picks.size() < 2) return false;
        int next = pickIndex;
        // Bounded to one lap: if every other pick is unlaunchable, next comes back to pickIndex
        // and browsing reports no move.
        for (int step = 0; step < picks.size(); step++) {
            // Adding the size keeps the index non-negative when going back, e.g. (0 - 1 + 3) % 3 =
            // 2.
            next = (next + direction + picks.size()) % picks.size();
            // With the hero focused, skip picks that cannot be launched.
            if (zone != 1 || picks.get(next).pkg != null) break;
        }
        if (next == pickIndex) return false;
        pickIndex = next;
        this.heroSlide = direction;
        refreshHero(true);
        Backdrop styled = recs.backdrop(currentPick());
        if (styled != null) showBackdrop(styled);
        spoken.focusMoved();
        return true;
    }

    // ── Backdrops ────────────────────────────────────────────────────────────

    private void showBackdrop(Backdrop backdrop) {
        // Identity check; the same Backdrop object does not restart the fade.
        if (backdrop == bgTo) return;
        wake();
        sky.invalidate();
        long now = SystemClock.uptimeMillis();
        // A change that lands before mid-fade keeps fading from the old source.
        if (bgFadeAt == 0L || fadeEase(bgFadeAt, now) >= 0.5f) bgFrom = bgTo;
        bgTo = backdrop;
        bgFadeAt = now;
        // The glass images are replaced, so a day/night pair set by nightChanged no longer holds.
        nightPair = false;
        if (backdrop != null && glassOf(backdrop) != null) {
            if (bgFrom != null && glassOf(bgFrom) != null) {
                scene.setGlassImages(glassOf(bgFrom), glassOf(backdrop));
            } else {
                scene.setFrost(frostOf(backdrop));
                scene.setGlassImage(glassOf(backdrop));
            }
        }
    }

    /** The glass pixels of a backdrop for the current night amount. */
    private int[] glassOf(Backdrop backdrop) {
        if (backdrop.nightGlass == null || night <= 0.001f) return backdrop.lightGlass;
        if (night >= 0.999f) return backdrop.nightGlass;

        // glassNight is one shared buffer, so only the target backdrop gets a true blend; any
        // other snaps to its nearer end.
        if (backdrop != bgTo) {
            return night < 0.5f ? backdrop.lightGlass : backdrop.nightGlass;
        }

        // Assumes both pixel arrays hold at least glassNight.length entries. The returned buffer
        // is overwritten by the next call.
        for (int i = 0; i < glassNight.length; i++) {
            glassNight[i] = mix(backdrop.lightGlass[i], backdrop.nightGlass[i], night);
        }
        return glassNight;
    }

    // Without a backdrop the glass is a flat colour between day and night.
    private void neutralGlass() {
        int color = blend(0xFFEBEBF0, 0xFF141416, night);
        Arrays.fill(neutralFrostPx, color);
        Arrays.fill(neutralGlassPx, color);
        scene.setFrost(neutralFrostPx);
        scene.setGlassImage(neutralGlassPx);
        nightPair = false;
    }

    /** The frost pixels of a backdrop for the current night amount. */
    private int[] frostOf(Backdrop backdrop) {
        if (backdrop.nightFrost == null || night <= 0.001f) return backdrop.frost;
        if (night >= 0.999f) return backdrop.nightFrost;

        // Same rule as glassOf: only bgTo may use the shared frostNight buffer.
        if (backdrop != bgTo) {
            return night < 0.5f ? backdrop.frost : backdrop.nightFrost;
        }

        for (int i = 0; i < frostNight.length; i++) {
            frostNight[i] = mix(backdrop.frost[i], backdrop.nightFrost[i], night);
        }
        return frostNight;
    }

    // ── Night ─────────────────────────────────────────────────────────────────

    /** Follows the day/night state; fades only when animated and running. */
    private void checkNight(boolean animate) {
        boolean now = data.isNight(System.currentTimeMillis());
        if (now == nightTarget) return;
        nightTarget = now;
        // Not running or not animated: jump straight to the end state.
        if (!animate || !running) {
            night = now ? 1f : 0f;
            nightAt = 0L;
            nightChanged();
        } else {
            // Starting from the current amount lets a reversal mid-fade continue smoothly.
            nightFrom = night;
            nightAt = SystemClock.uptimeMillis();
        }
    }

    private boolean tickNight(long now) {
        if (nightAt == 0L) return false;
        // 2 s smoothstep: t = 0.25 gives 0.25² × 2.5 = 0.156, t = 0.5 gives 0.5.
        float t = Ui.clamp((now - nightAt) / 2000f);
        float to = nightTarget ? 1f : 0f;
        float eased = t * t * (3f - 2f * t);
        night = nightFrom + (to - nightFrom) * eased;
        if (t >= 1f) {
            night = to;
            nightAt = 0L;
        }

        nightChanged();
        return true;
    }

    private void nightChanged() {
        // While a backdrop fade runs, tickBackgroundFade owns the glass and frost, so night
        // changes only retone.
        if (bgFadeAt == 0L && bgTo != null && bgTo.lightGlass != null) {
            scene.setFrost(frostOf(bgTo));
            if (nightAt != 0L && bgTo.nightGlass != null) {
                // During a night fade the light and night images are set once as a pair and only
                // the mix amount changes per frame, instead of blending every glass pixel. The
                // smaller frost is still blended per pixel.
                if (!nightPair) {
                    scene.setGlassImages(bgTo.lightGlass, bgTo.nightGlass);
                    nightPair = true;
                }
                scene.setGlassMix(night);
            } else {
                scene.setGlassImage(glassOf(bgTo));
                nightPair = false;
            }
        } else if (bgFadeAt == 0L && bgTo == null) {
            neutralGlass();
        }
        drawerDirty = true;
        tilesDirty = true;
        statusDirty = true;
        heroDirty = true;
        sky.invalidate();
        platter.invalidate();
    }

    /** How far the scene's colours have moved toward night, 0 day to 1 night. */
    private float dark() {
        return night;
    }

    private int tone(int day, int night) { return blend(day, night, dark()); }
    private float tone(float day, float night) {
        return day + (night - day) * dark();
    }

    /** Pushes the current night amount into every toned text colour. */
    private void applyTone() {
        lTitle.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lTab.setColor(tone(0xFF6E6E73, 0xFF8E8E93));
        lTabOn.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lCardTitle.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lCardMeta.setColor(tone(0xFF6E6E73, 0xFF98989D));
        // Night quote colours carry their own alpha rather than being opaque.
        lQuote.setColor(tone(0xFF8E8E93, 0xB8FFFFFF));
        lTip.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lDate.setColor(tone(0xFF6E6E73, 0xFF98989D));
        lClock.setColor(tone(0xFF1D1D1F, 0xFFF5F5F7));
        lWeather.setColor(tone(0xFF6E6E73, 0xFF98989D));

        lClockQuote.setColor(tone(0xFF6E6E73, 0xFF98989D));
        staleQuote.setColor(tone(0xFF8E8E93, 0x99FFFFFF));
    }

    private boolean tickBackgroundFade(long now) {
        if (bgFadeAt == 0L) return false;
        float eased = fadeEase(bgFadeAt, now);
        // glassOf can return null when a backdrop has no light glass; then only the timing
        // advances.
        if (bgTo != null && bgFrom != null
                && glassOf(bgFrom) != null && glassOf(bgTo) != null) {
            // Frost is blended per pixel only while the drawer or a toast is showing; otherwise it
            // is set once when the fade ends.
            boolean dockShaded = drawerLayer.getVisibility() == VISIBLE
                    || toast != null;
            if (dockShaded) {
                int[] from = frostOf(bgFrom), to = frostOf(bgTo);
                for (int i = 0; i < frostMix.length; i++)
                    frostMix[i] = mix(from[i], to[i], eased);
                scene.setFrost(frostMix);
            }
            scene.setGlassMix(eased);
        }
        // On completion the final images are set directly, using the night-adjusted versions.
        if (eased >= 1f) {
            bgFadeAt = 0L;
            bgFrom = null;
            if (bgTo == null) neutralGlass();
            else {
                scene.setFrost(frostOf(bgTo));
                if (glassOf(bgTo) != null) scene.setGlassImage(glassOf(bgTo));
            }
        }
        // True for every frame while a fade is pending, including the one that ends it.
        return true;
    }

    private boolean tickHeroFade(long now) {
        if (heroFadeAt == 0L) return false;
        if (fadeEase(heroFadeAt, now) >= 1f) {
            heroFadeAt = 0L;
            heroFrom = null;
        }
        return true;
    }

    private float fadeEase(long startedAt, long now) {
        // 800 ms smoothstep shared by backdrop and hero fades.
        return fadeEase(startedAt, now, 800f);
    }

    private static float fadeEase(long startedAt, long now, float millis) {
        float t = Ui.clamp((now - startedAt) / millis);
        return t * t * (3f - 2f * t);
    }

    /**
     * Per-channel linear blend; the result is always opaque. Example: mix(0xFF000000, 0xFFFFFFFF,
     * 0.5) gives 0xFF808080, as 127.5 rounds to 128.
     */
    private static int mix(int a, int b, float t) {
        float inv = 1f - t;
        int r = Math.round(((a >> 16) & 0xFF) * inv + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * inv + ((b >> 8) & 0xFF) * t);
        int c = Math.round((a & 0xFF) * inv + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | c;
    }

    private void drawSky(Canvas canvas) {
        drawLightSky(canvas);
    }

    /** A colour filter that pulls RGB toward {@code color} by {@code amount}, cached per 1/255 step. */
    private ColorFilter veil(float amount, int color) {
        // Below this a veil would have no visible effect; null means no filter.
        if (amount <= 0.002f) return null;
        // Quantising to 1/255 lets consecutive frames reuse the cached filter instead of building
        // a new one each time. Example: amount 0.5 gives step 128/255; each channel becomes in ×
        // 0.498 + 128 × colour/255.
        float step = Math.round(amount * 255f) / 255f;
        if (step == veilAmount && color == veilColor) return veilFilter;
        veilAmount = step;
        veilColor = color;
        float keep = 1f - step;
        return veilFilter = new ColorMatrixColorFilter(new float[]{
                keep, 0f, 0f, 0f, ((color >> 16) & 0xFF) * step,
                0f, keep, 0f, 0f, ((color >> 8) & 0xFF) * step,
                0f, 0f, keep, 0f, (color & 0xFF) * step,
                0f, 0f, 0f, 1f, 0f});
    }

    private void drawImage(Canvas canvas, Bitmap bitmap, float alpha) {
        // 0.004 is about one alpha step out of 255. Alpha above 1 is clamped.
        if (bitmap == null || alpha <= 0.004f) return;
        imagePaint.setAlpha(Math.round(Math.min(1f, alpha) * 255f));
        canvas.drawBitmap(bitmap, null, screen, imagePaint);
    }

    private static void text(Canvas canvas, String s, float x, float y, Paint paint,
            int color, float alpha) {
        if (s == null || s.isEmpty()) return;
        // Overwrites the shared paint's colour; callers must set it again before other uses.
        paint.setColor(Ui.alpha(color, alpha));
        canvas.drawText(s, x, y, paint);
    }

    private static List<HomeApps.Item> statusList(Context context) {
        List<HomeApps.Item> list = new ArrayList<>();
        list.addAll(HomeApps.shortcuts(context));
        // Settings always comes after the shortcuts.
        list.add(HomeApps.settings());
        return list;
    }

    private void setStatusItems(List<HomeApps.Item> items) {
        boolean same = items.size() == statusItems.size();
        for (int i = 0; same && i < items.size(); i++)
            same = items.get(i).key.equals(statusItems.get(i).key);
        // The selected key is read before the list is replaced so focus can follow the same item.
        String selected = statusIndex < statusItems.size()
                ? statusItems.get(statusIndex).key : null;
        statusItems = items;
        // Springs and rects are rebuilt only when keys or count change, so focus animation
        // survives identical updates.
        if (!same || statusFocus.length != items.size()) {
            statusFocus = new Spring[items.size()];
            statusRects = new RectF[items.size()];
            // Default when the selected item is gone: the same index clamped into the new list, 0
            // if empty.
            int kept = Math.min(statusIndex, Math.max(0, items.size() - 1));
            for (int i = 0; i < statusFocus.length; i++) {
                statusFocus[i] = new Spring(0.26f, 0.85f, 0f);
                statusRects[i] = new RectF();
                if (items.get(i).key.equals(selected)) kept = i;
            }
            statusIndex = kept;
            // An empty status row cannot keep focus; it moves to the shelf.
            if (zone == 0 && items.isEmpty()) zone = 2;
            aim(statusFocus, zone == 0 ? statusIndex : -1, true);
            statusDirty = true;
        }
        layoutStatus();
    }

    private boolean showInfo() { return hero != null && !hero.clock; }

    /** Lays out the status capsule: an optional clock/weather part, then the
     *  shortcut icons against its right edge. */
    private void layoutStatus() {
        if (capsuleText == null) return;
        int count = statusItems.size();
        float slot = 56f * k;
        float gap = 4f * k;
        float pad = 6f * k;
        float infoW;
        if (showInfo()) {
            float w = k * 26f + capsuleText.measureText(clockText);
            HomeData.Weather weather = data.weather;
            if (!Double.isNaN(weather.temp) && Prefs.weather()) {
                w += k * 22f
                        + Symbols.width(getContext(), Symbols.weather(weather.code, weather.isDay), k * 24f)
                        + k * 8f + capsuleText.measureText(HomeData.degrees(weather.temp));
            }
            infoW = w + k * 22f;
        } else {
            infoW = 0f;
        }
        capsuleInfoW = infoW;
        // Icons are packed against the right edge. Example at k = 1 with 3 icons: 3 × 56 + 2 × 4 =
        // 176, x = 1840 − 6 − 176 = 1658, and with no info part left = 1652.
        float iconsW = count * slot + Math.max(0, count - 1) * gap;
        float right = 1840f * k;
        float top = 46f * k;
        float x = right - pad - iconsW;
        float left = x - (infoW > 0f ? 12f * k + infoW : pad);
        capsuleRect.set(left, top, right, k * 68f + top);
        float centerY = capsuleRect.centerY();
        for (int i = 0; i < count; i++) {
            float half = slot / 2f;
            // Relies on statusRects having one entry per status item, which setStatusItems keeps.
            statusRects[i].set(x, centerY - half, x + slot, half + centerY);
            x += slot + gap;
        }
        statusDirty = true;
    }

    private void setShelf(List<HomeApps.Item> next) {
        wake();
        cancelReorder(true);
        // Cached tile gradients are dropped on every shelf update.
        tileShaders = new LinearGradient[0];
        boolean same = next.size() == shelf.size();
        for (int i = 0; same && i < next.size(); i++)
            same = next.get(i).key.equals(shelf.get(i).key);
        shelf = next;
        if (!same || tileFocus.length != next.size()) {
            tileFocus = new Spring[next.size()];
            tileSlide = new Spring[next.size()];
            tileRects = new RectF[next.size()];
            for (int i = 0; i < tileFocus.length; i++) {
                tileFocus[i] = new Spring(0.34f, 0.74f, 0f);
                tileSlide[i] = new Spring(0.32f, 0.86f, 0f);
                tileRects[i] = new RectF();
            }
            // Clamped so focus stays on a tile after the shelf shrinks; 0 when empty.
            shelfIndex = Math.min(shelfIndex, Math.max(0, next.size() - 1));
            retarget(true);
            layoutShelf();
        }
        tilesDirty = true;
        platter.invalidate();
    }

}
