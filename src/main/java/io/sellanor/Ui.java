/*
 * Holds process-wide display state: typefaces, the active interface language, text paints and
 * metrics, translation lookups and date formatting. Typeface fields stay null until init runs. The
 * language and its en, es, de and ru flags are set from the stored preference when the class
 * loads, and applyLanguage replaces them. tr, locale and the formatters branch on those flags, and
 * Portuguese is the case where none is set.
 */
package io.sellanor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Supplier;

final class Ui {
  static final boolean LEGACY = Build.VERSION.SDK_INT < 31;
  static final Locale RU = new Locale("ru", "RU"), PT = new Locale("pt", "BR");
  static Typeface thin, light, regular, medium, semibold, displayMedium, displaySemibold;
  /**
   * Read from the stored preference once, when the class is first used; later changes arrive only
   * through applyLanguage.
   */
  static volatile String language = language();
  static volatile boolean en = "en".equals(language), es = "es".equals(language), de = "de".equals(language), ru = "ru".equals(language);
  private static boolean loaded;
  private static final String FONT = "fonts/InterVariable.ttf";
  private static final Rect BOUNDS = new Rect();
  private static final RectF OVAL = new RectF();
  private static final HashMap<String, String> FORMATTED = new HashMap<>();
  private Ui() {}
  /**
   * Display faces use optical size 32 and text faces 14. Once loaded is set, later calls return at
   * once, even with another context.
   */
  static synchronized void init(final Context context) {
    if (loaded) return;
    loaded = true;
    final AssetManager assets = context.getAssets();
    thin = font(assets, 32, 200);
    light = font(assets, 32, 300);
    displayMedium = font(assets, 32, 500);
    displaySemibold = font(assets, 32, 600);
    regular = font(assets, 14, 400);
    medium = font(assets, 14, 500);
    semibold = font(assets, 14, 600);
  }
  /**
   * Builds the bundled variable font at the given optical size and weight. A missing asset, a null
   * build or a RuntimeException falls back to the default family at that weight, not italic.
   */
  private static Typeface font(final AssetManager assets, final int optical, final int weight) {
    if (has(assets, FONT)) try {
      final Typeface.Builder builder = new Typeface.Builder(assets, FONT);
      final Typeface variation = builder.setFontVariationSettings("'opsz' " + optical + ", 'wght' " + weight).build();
      if (variation != null) return variation;
    } catch (final RuntimeException ignored) {}
    return Typeface.create(Typeface.DEFAULT, weight, false);
  }
  private static String language() {
    return language(Prefs.language());
  }
  /**
   * A preference other than auto is returned unchecked. With auto, the device language is kept
   * only for pt, es, de or ru, so a French device gives en.
   */
  private static String language(final String preference) {
    if (!preference.equals("auto")) return preference;
    final String device = Locale.getDefault().getLanguage();
    return "pt".equals(device) || "es".equals(device) || "de".equals(device) || "ru".equals(device) ? device : "en";
  }
  static void applyLanguage() {
    applyLanguage(Prefs.language());
  }
  /**
   * For a process that gets the preference from its caller instead of reading the settings.
   */
  static void applyLanguage(final String preference) {
    language = language(preference);
    en = "en".equals(language); es = "es".equals(language); de = "de".equals(language); ru = "ru".equals(language);
  }
  private static boolean has(final AssetManager assets, final String path) {
    try {
      final InputStream input = assets.open(path);
      final boolean ok = input != null;
      if (input != null) input.close();
      return ok;
    } catch (final IOException ignored) {
      return false;
    }
  }
  static Paint text(final Typeface face, final float size, final int color) {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    paint.setTypeface(face); paint.setTextSize(size); paint.setColor(color);
    return paint;
  }
  /**
   * Tabular figures give every digit the same advance, so changing numbers do not shift sideways.
   */
  static Paint numbers(final Typeface face, final float size, final int color) {
    final Paint paint = text(face, size, color);
    paint.setFontFeatureSettings("'tnum'");
    return paint;
  }
  /**
   * getTextBounds reports top as a negative offset above the baseline, so its negation is the ink
   * height of H8 in pixels.
   */
  static float cap(final Paint paint) {
    synchronized (BOUNDS) {
      paint.getTextBounds("H8", 0, 2, BOUNDS);
      return -BOUNDS.top;
    }
  }
  static float halfCap(final Paint paint) { return cap(paint) / 2f; }
  /**
   * Measures only the first character: how far its ink starts right of the drawing origin, or 0
   * for an empty string.
   */
  static float leftBearing(final Paint paint, final String value) {
    if (value.isEmpty()) return 0f;
    synchronized (BOUNDS) {
      paint.getTextBounds(value, 0, 1, BOUNDS);
      return BOUNDS.left;
    }
  }
  /**
   * Scales the color's existing alpha by value clamped to 0..1 and keeps RGB, so 0x80FF0000 with
   * 0.5 gives alpha 64, which is 0x40FF0000.
   */
  static int alpha(final int color, final float value) {
    return ((Math.round(((color >>> 24) & 255) * Math.max(0f, Math.min(1f, value))) << 24)) | (color & 0x00ffffff);
  }
  static float clamp(final float value) { return Math.max(0f, Math.min(1f, value)); }
  /**
   * German, Russian and Spanish look up the English text in their tables; English returns en, and
   * with no flag set the pt text is returned.
   */
  static String tr(final String pt, final String en) {
    if (de) return German.text(en);
    if (ru) return Russian.text(en);
    if (es) return Spanish.text(en);
    return Ui.en ? en : pt;
  }
  /**
   * The English text is the key for every table; with no table for Portuguese it stays English.
   */
  static String tr(final String en) {
    return tr(en, en);
  }
  /**
   * Translates the template, then replaces each {name} by the value that follows its name.
   */
  static String trf(final String template, final Object... namesAndValues) {
    String text = tr(template);
    // Walks name-value pairs and ignores a trailing name without a value. Every occurrence of each
    // placeholder is replaced, so trf("{n} left", "n", 3) gives "3 left" in English.
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
      text = text.replace("{" + namesAndValues[i] + "}", String.valueOf(namesAndValues[i + 1]));
    }
    return text;
  }
  static String tr(final String pt, final String en, final String es) {
    if (Ui.de) return German.text(en);
    if (Ui.ru) return Russian.text(en);
    if (Ui.es) return es;
    return Ui.en ? en : pt;
  }
  /**
   * Spanish and German keep the device locale when its language matches, so its region survives.
   * Otherwise they use Spain or Germany, and pt-BR is used when no flag is set.
   */
  static Locale locale() {
    if (ru) return RU;
    if (es) return spanish();
    if (de) return german();
    return en ? Locale.US : PT;
  }
  private static Locale spanish() {
    final Locale device = Locale.getDefault();
    return "es".equals(device.getLanguage()) ? device : new Locale("es", "ES");
  }
  private static Locale german() {
    final Locale device = Locale.getDefault();
    return "de".equals(device.getLanguage()) ? device : Locale.GERMANY;
  }
  static String clock(final long ms) {
    if (en) return new SimpleDateFormat("h:mm", Locale.US).format(new Date(ms));
    return new SimpleDateFormat("HH:mm", locale()).format(new Date(ms));
  }
  static String time(final long ms) {
    // Cached per exact millisecond value. 14:05 gives 2:05 PM in English and 14:05 elsewhere, with
    // no leading zero in the hour.
    return once("time", ms, () -> {
      if (en) return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(ms));
      return new SimpleDateFormat("H:mm", locale()).format(new Date(ms));
    });
  }
  // Caches formatted strings per key, language and value; cleared once it grows past 200 entries.
  static String once(final String key, final double value, final Supplier<String> source) {
    final String id = key + "|" + language + "|" + value;
    synchronized (FORMATTED) {
      String cached = FORMATTED.get(id);
      if (cached == null) {
        // The clear runs only on a miss with more than 200 entries, so the map peaks at 201 and
        // restarts with one.
        if (FORMATTED.size() > 200) FORMATTED.clear();
        cached = source.get();
        FORMATTED.put(id, cached);
      }
      return cached;
    }
  }
  static String date(final long ms) {
    if (ru) return new SimpleDateFormat("EEEE, d MMMM", locale()).format(new Date(ms));
    if (en) return new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date(ms));
    final String pattern = de ? "EEEE, d. MMMM" : "EEEE, d 'de' MMMM";
    return new SimpleDateFormat(pattern, locale()).format(new Date(ms));
  }
  static void spinner(final Canvas canvas, final float cx, final float cy, final float r, final float progress, final Paint paint) {
    // Draws a 270-degree arc, leaving a 90-degree gap, whose start turns with progress: 0.25
    // starts at 90 degrees, and 1.25 wraps to the same place.
    OVAL.set(cx - r, cy - r, cx + r, cy + r);
    canvas.drawArc(OVAL, (progress * 360f) % 360f, 270f, false, paint);
  }
}
