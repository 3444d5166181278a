/*
 * Resolves a movie or TV pick to a normalized hd.kinopoisk.ru watch link and a rating label.
 * resolve answers from a SharedPreferences cache while the entry is fresh. Otherwise it queues one
 * deduplicated Request per key on a two-thread pool. That request searches a GraphQL title
 * catalogue for the node matching the TMDB id, and for the supported app it falls back to an
 * IMDb-to-Kinopoisk id lookup and a redirect probe. Results are cached and delivered through
 * main-thread posts that notify listeners and start a separately throttled ratings fetch on a
 * second pool.
 */
package io.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchLinks {
  interface Callback { void ready(String uri); }

  private static WatchLinks instance;

  /**
   * Lazily creates one shared instance bound to the application context; synchronized so
   * concurrent first calls build only one.
   */
  static synchronized WatchLinks get(Context context) {
    if (instance == null) instance = new WatchLinks(context.getApplicationContext());
    return instance;
  }

  /**
   * For supported picks a result counts only when it yields a valid hd.kinopoisk.ru link, and the
   * redirect fallback may be tried.
   */
  static boolean supports(Recs.Pick pick) {
    return pick != null
        && "kinopoisk".equals(pick.app)
        && "ru.kinopoisk.tv".equals(pick.pkg);
  }

  private final SharedPreferences cache;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
  private final ThreadPoolExecutor ioExecutor =
      new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, queue);
  /**
   * In-flight requests by cache key, so repeated resolves share one lookup; entries are removed on
   * the main thread when the request finishes.
   */
  private final Map<String, Request> pending = new HashMap<>();
  private final ExecutorService ratingsIo = Executors.newFixedThreadPool(2);
  private final Set<String> pendingRatings = new HashSet<>();
  private final Map<String, Long> ratingsTried = new HashMap<>();
  /**
   * Time of the last failed resolve per key, used for a 30-second backoff.
   */
  private final Map<String, Long> failedAt = new HashMap<>();
  private final List<Runnable> listeners = new ArrayList<>();
  private final String country;

  void addListener(Runnable listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  void removeListener(Runnable listener) {
    listeners.remove(listener);
  }

  private void changed() {
    for (Runnable l : listeners) l.run();
  }

  private WatchLinks(Context context) {
    cache = context.getSharedPreferences("watch-data-v2", Context.MODE_PRIVATE);
    String value = "RU".toUpperCase(Locale.ROOT);
    country = value.matches("[A-Z]{2}") ? value : "RU";
  }

  void resolve(Recs.Pick pick, Callback callback) {
    // Only positive ids of kind movie or tv can be looked up; anything else is answered null at
    // once.
    if (pick == null || pick.id <= 0
        || !("movie".equals(pick.kind) || "tv".equals(pick.kind))) {
      if (callback != null) callback.ready(null);
      return;
    }
    String key = country + ":" + Recs.key(pick);
    long now = System.currentTimeMillis();
    long cached = cache.getLong(key + ":at", 0);
    pick.ratings = ratingText(cache.getFloat(key + ":imdb", Float.NaN),
        cache.getFloat(key + ":kp", Float.NaN));
    // Fresh means written under 7 days ago (604,800,000 ms) and not in the future, so a clock
    // moved backwards forces a refresh; supported picks also need a stored link that still
    // normalizes, so a stored empty link triggers a new lookup.
    if (cached > 0 && now >= cached && now - cached < 7L * 24 * 60 * 60 * 1000
        && (!supports(pick) || kinopoiskUri(
            cache.getString(key, "")) != null)) {
      // Fresh cache entry: answer from it and refresh ratings in the background.
      warmRatings(pick, key, cache.getString(key + ":imdbId", ""),
          cache.getFloat(key + ":imdb", Float.NaN));
      if (callback != null) callback.ready(kinopoiskUri(
          cache.getString(key, "")));
      return;
    }
    Request request = pending.get(key);
    if (request == null) {
      Long failed = failedAt.get(key);
      // With no request running, a failure under 30 seconds ago answers null without network, e.g.
      // a failure at t and a call at t+10 s.
      if (failed != null && now >= failed && now - failed < 30_000) {
        if (callback != null) callback.ready(null);
        return;
      }
      request = new Request(key, pick);
      pending.put(key, request);
      if (callback != null) request.callbacks.add(callback);
      ioExecutor.execute(request);
    } else if (callback != null) request.callbacks.add(callback);
    // A request someone is waiting for moves to the front of the queue, so the
    // current item goes first while the fixed two-worker pool caps the fan-out.
    if (callback != null && queue.remove(request)) queue.offerFirst(request);
  }

  private void warmRatings(Recs.Pick pick, String key, String imdbTitleId,
      double imdbScore) {
    // Ratings need an IMDb id of tt plus 5 to 12 digits; an id stored as an empty string stops
    // here.
    if (!imdbTitleId.matches("tt[0-9]{5,12}")) return;
    long now = System.currentTimeMillis();
    long fetched = cache.getLong(key + ":ratingsAt", 0);
    Long tried = ratingsTried.get(key);
    // Skips when ratings were stored within 24 hours, attempted within 5 minutes, or are already
    // in flight; Set.add returning false catches the last case and otherwise marks the key
    // pending.
    if ((fetched > 0 && now >= fetched
              && now - fetched < 24L * 60 * 60 * 1000)
        || (tried != null && now >= tried && now - tried < 5 * 60 * 1000)
        || !pendingRatings.add(key)) {
      return;
    }
    ratingsTried.put(key, now);
    ratingsIo.execute(() -> {
      try {
        double[] scores = kinopoiskRatings(imdbTitleId);
        // An IMDb score from the ratings XML outside (0, 10] falls back to the catalogue score
        // passed in; the Kinopoisk score is stored as is, possibly NaN.
        double imdb = validScore(scores[0]) ? scores[0] : imdbScore;
        cache.edit()
            .putFloat(key + ":imdb", (float) imdb)
            .putFloat(key + ":kp", (float) scores[1])
            .putLong(key + ":ratingsAt", System.currentTimeMillis())
            .apply();
        main.post(() -> { pick.ratings = ratingText(imdb, scores[1]); changed(); });
      } catch (Exception e) {
        // Ratings are optional; a failure is only logged.
        AppLog.w("ratings unavailable: " + key + " ("
            + e.getClass().getSimpleName() + ")");
      } finally {
        // Clearing the mark on the main thread in finally lets a later call retry once the time
        // throttles allow.
        main.post(() -> pendingRatings.remove(key));
      }
    });
  }

  private JSONObject lookup(String title, String kind, int tmdbId) throws Exception {
    // The country code is spliced into the query text while the title goes as a GraphQL variable;
    // up to 10 titles come back with ids, IMDb score and web offers.
    String query = "query($title: String!) { popularTitles(country: " + country
        + ", first: 10, filter: {searchQuery: $title}) { edges { node {"
        + " objectType content(country: " + country + ", language: ru) {"
        + " externalIds { tmdbId imdbId } scoring { imdbScore } }"
        + " offers(country: " + country + ", platform: WEB) {"
        + " package { technicalName } standardWebURL } } } } }";
    HttpURLConnection connection = Net.postJson(
        "https://apis.justwatch.com/graphql",
        new JSONObject().put("query", query)
            .put("variables", new JSONObject().put("title", title)).toString(),
        5_000, 8_000, false);
    JSONObject response = new JSONObject(read(connection));
    return findNode(response, kind, tmdbId);
  }

  /**
   * Work item for one cache key; it copies the pick's fields at creation and collects every
   * callback that asked for this key.
   */
  private final class Request implements Runnable {
    final String key;
    final String title;
    final String originalTitle;
    final String kind;
    final int id;
    final Recs.Pick target;
    final List<Callback> callbacks = new ArrayList<>();

    Request(String key, Recs.Pick target) {
      this.key = key;
      this.target = target;
      kind = target.kind;
      id = target.id;
      title = target.title;
      originalTitle = target.originalTitle;
    }

    @Override public void run() {
      JSONObject node = null;
      try {
        // Searches by the display title, then by the original title only if nothing matched and
        // the original differs; an exception skips the second search and leaves node null.
        node = lookup(title, kind, id);
        if (node == null && originalTitle != null && !originalTitle.isEmpty()
            && !originalTitle.equals(title)) {
          node = lookup(originalTitle, kind, id);
        }
      } catch (Exception e) {
        AppLog.w("title data unavailable: " + kind + ":" + id + " ("
            + e.getClass().getSimpleName() + ")");
      }
      JSONObject found = node;
      String uri = found == null ? null : offerUri(found);
      JSONObject content = found == null ? null : found.optJSONObject("content");
      JSONObject scoring = content == null
          ? null : content.optJSONObject("scoring");
      double imdb = scoring == null
          ? Double.NaN : scoring.optDouble("imdbScore", Double.NaN);
      JSONObject externalIds = content == null
          ? null : content.optJSONObject("externalIds");
      String imdbId = externalIds == null
          ? "" : externalIds.optString("imdbId", "");
      if (uri == null && WatchLinks.supports(target) && imdbId.matches("tt[0-9]{5,12}")) {
        // Without a matching offer, follow the redirect of Kinopoisk's own
        // title page for this IMDb id.
        try {
          String kinopoiskId = kinopoiskId(imdbId);
          if (kinopoiskId != null) uri = kinopoiskRedirect(kinopoiskId);
        } catch (Exception e) {
          AppLog.w("provider link unavailable: " + kind + ":" + id + " ("
              + e.getClass().getSimpleName() + ")");
        }
      }
      String resolved = uri;
      // Written only when a node was found; a missing link is stored as an empty string, fresh for
      // unsupported picks but forcing a new lookup for supported ones.
      if (found != null) cache.edit()
          .putString(key, resolved != null ? resolved : "")
          .putString(key + ":imdbId", imdbId).putFloat(key + ":imdb", (float) imdb)
          .putLong(key + ":at", System.currentTimeMillis()).apply();
      main.post(() -> {
        pending.remove(key);
        // A missing node, or a supported pick left without a link, starts the 30-second backoff;
        // any other result clears it.
        if (found == null || (WatchLinks.supports(target) && resolved == null))
          failedAt.put(key, System.currentTimeMillis());
        else failedAt.remove(key);
        // The Kinopoisk score is not part of this lookup, so the label uses whatever the ratings
        // fetch last cached.
        target.ratings = ratingText(imdb, cache.getFloat(key + ":kp", Float.NaN));
        if (resolved != null) AppLog.w("watch link ready: " + kind + ":" + id
            + " (kinopoisk)");
        changed();
        warmRatings(target, key, imdbId, imdb);
        // Callbacks run after the listeners and the ratings warm-up, each receiving the same link
        // or null.
        for (Callback cb : callbacks) cb.ready(resolved);
      });
    }
  }

  private String kinopoiskId(String imdbTitleId) throws Exception {
    String cached = cache.getString("kp:" + imdbTitleId, "");
    // Mappings are kept under kp: plus the IMDb id with no expiry; a cached value is reused only
    // if it is 1 to 10 digits.
    if (cached.matches("[0-9]{1,10}")) return cached;
    // LIMIT 2 is enough to tell a unique match from an ambiguous one; only exactly one binding is
    // accepted below.
    String query = "SELECT ?kp WHERE { ?item wdt:P345 \"" + imdbTitleId
        + "\"; wdt:P2603 ?kp. } LIMIT 2";
    HttpURLConnection c = Net.get("https://query.wikidata.org/sparql?format=json&query="
        + URLEncoder.encode(query, "UTF-8"), 4_000, 6_000, false,
        "Accept", "application/sparql-results+json");
    JSONArray bindings = new JSONObject(read(c)).getJSONObject("results")
        .getJSONArray("bindings");
    if (bindings.length() != 1) return null;
    String value = bindings.getJSONObject(0).getJSONObject("kp").getString("value");
    if (!value.matches("[0-9]{1,10}")) return null;
    cache.edit().putString("kp:" + imdbTitleId, value).apply();
    return value;
  }

  private double[] kinopoiskRatings(String imdbTitleId) throws Exception {
    String kpId = kinopoiskId(imdbTitleId);
    if (kpId == null) return new double[] { Double.NaN, Double.NaN };
    return parseRatings(read(Net.get("https://rating.kinopoisk.ru/"
        + kpId + ".xml", 4_000, 6_000, true)));
  }

  private String kinopoiskRedirect(String kpId) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)
        new URL("https://www.kinopoisk.ru/film/" + kpId + "/watch/")
            .openConnection(Proxy.NO_PROXY);
    // Redirects are not followed so the Location header can be read; only a 3xx status whose
    // Location normalizes to a film link yields a result.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4_000);
    connection.setReadTimeout(6_000);
    connection.setRequestProperty("User-Agent", "EgoTV");
    try {
      int status = connection.getResponseCode();
      if (status < 300 || status >= 400) return null;
      return kinopoiskUri(connection.getHeaderField("Location"));
    } finally {
      connection.disconnect();
    }
  }

  private static String read(HttpURLConnection connection) throws Exception {
    try {
      // Any status but 200 becomes an IOException for the caller.
      if (connection.getResponseCode() != 200) {
        throw new IOException("title source HTTP " + connection.getResponseCode());
      }
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8_192];
        int read;
        // Reads 8,192-byte chunks and aborts once more than 2,000,000 bytes have arrived; the
        // connection is disconnected in every case.
        while ((read = input.read(chunk)) > 0) {
          output.write(chunk, 0, read);
          if (output.size() > 2_000_000) throw new IOException("response too large");
        }
        return output.toString(StandardCharsets.UTF_8.name());
      }
    } finally {
      connection.disconnect();
    }
  }

  static JSONObject findNode(JSONObject response, String kind, int tmdbId) {
    JSONObject data = response.optJSONObject("data");
    JSONObject titles = data == null ? null : data.optJSONObject("popularTitles");
    JSONArray edges = titles == null ? null : titles.optJSONArray("edges");
    // movie maps to MOVIE and tv to SHOW; any other kind, or a non-positive id, matches nothing.
    String objectType = "movie".equals(kind) ? "MOVIE"
        : "tv".equals(kind) ? "SHOW" : "";
    if (objectType.isEmpty() || tmdbId <= 0) return null;
    for (int i = 0; edges != null && i < edges.length(); i++) {
      JSONObject edge = edges.optJSONObject(i);
      JSONObject node = edge == null ? null : edge.optJSONObject("node");
      if (node == null || !objectType.equals(node.optString("objectType"))) continue;
      JSONObject content = node.optJSONObject("content");
      JSONObject ids = content == null ? null : content.optJSONObject("externalIds");
      // The id is compared as text, e.g. 603 matches a tmdbId of "603"; the first matching edge
      // wins.
      if (ids != null && Integer.toString(tmdbId).equals(ids.optString("tmdbId"))) {
        return node;
      }
    }
    return null;
  }

  static String select(JSONObject response, String kind, int tmdbId) {
    JSONObject node = findNode(response, kind, tmdbId);
    if (node == null) return null;
    return offerUri(node);
  }

  private static String offerUri(JSONObject node) {
    JSONArray offers = node.optJSONArray("offers");
    // Takes the first offer whose package technicalName is kinopoisk and whose standardWebURL
    // normalizes; offers failing normalization are skipped.
    for (int i = 0; offers != null && i < offers.length(); i++) {
      JSONObject offer = offers.optJSONObject(i);
      JSONObject pkg = offer == null ? null : offer.optJSONObject("package");
      if (!"kinopoisk".equals(
          pkg == null ? null : pkg.optString("technicalName"))) continue;
      String uri = kinopoiskUri(offer.optString("standardWebURL"));
      if (uri != null) return uri;
    }
    return null;
  }

  /** Normalizes an hd.kinopoisk.ru film link, or returns null for anything else. */
  static String kinopoiskUri(String value) {
    try {
      // A null or unparseable value throws inside the try and yields null.
      URI uri = new URI(value);
      if ("https".equals(uri.getScheme()) && "hd.kinopoisk.ru".equals(uri.getHost())
          && uri.getUserInfo() == null && uri.getPort() == -1) {
        String path = uri.getPath();
        if (path != null && path.matches("/film/[a-fA-F0-9]{24,32}/?")) {
          return "https://hd.kinopoisk.ru/film/"
              + path.substring(6).replace("/", "").toLowerCase(Locale.ROOT);
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  static double[] parseRatings(String xml) {
    return new double[] { score(xml, "imdb_rating"), score(xml, "kp_rating") };
  }

  private static double score(String xml, String tag) {
    // The tag may carry attributes and the first match is used, e.g. <kp_rating
    // num_vote="12">7.9</kp_rating> gives 7.9, while 0 or 10.5 give NaN.
    Matcher m = Pattern.compile(
        "<" + tag + "(?:\\s[^>]*)?>([0-9]+(?:\\.[0-9]+)?)</" + tag + ">")
        .matcher(xml);
    if (!m.find()) return Double.NaN;
    double value = Double.parseDouble(m.group(1));
    return validScore(value) ? value : Double.NaN;
  }

  static String ratingText(double imdb, double kinopoisk) {
    StringBuilder text = new StringBuilder();
    // Locale.US fixes the decimal point; e.g. 8.0 and 7.63 give "IMDb 8.0 · KP 7.6" with the Latin
    // label, a missing score drops its part and the separator, and two missing scores give an
    // empty string.
    if (validScore(imdb)) text.append(String.format(Locale.US, "IMDb %.1f", imdb));
    if (validScore(kinopoisk)) {
      if (text.length() > 0) text.append(" · ");
      text.append(Ui.ru ? "КП " : "KP ")
          .append(String.format(Locale.US, "%.1f", kinopoisk));
    }
    return text.toString();
  }

  private static boolean validScore(double value) {
    // NaN fails both comparisons, so it counts as invalid, as do zero and anything above 10.
    return value > 0 && value <= 10;
  }
}
