/*
 * Builds a list of TMDB movie and TV recommendations limited to streaming services whose apps are
 * installed, caches it, and loads backdrop images for it. refreshIfStale and prefetchAll run the
 * network work one job at a time on ioExecutor: fetchList replaces picks, fetchDetails fills each
 * pick in place, and save stores the result in SharedPreferences, which the constructor reads
 * back. now, wanted and showcase filter and order picks for display. backdrop and prioritizeImages
 * queue image downloads on a two-thread pool, and all of their bookkeeping is guarded by the
 * images lock. notifyListeners tells listeners on the main thread after list, detail and image
 * changes.
 */
package io.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Recs {

    /**
     * The constructor clears every stored preference when the stored version differs, so changing
     * this value discards old cached picks on the next start.
     */
    private static final int CACHE_VERSION = 3;
    /**
     * Indices into each PERIOD_LABEL array, so the order of the label arrays must stay morning,
     * afternoon, night.
     */
    private static final int MANHA = 0, TARDE = 1, NOITE = 2;
    /**
     * Six hours in milliseconds (21,600,000); a list older than this is fetched again by
     * refreshIfStale.
     */
    private static final long LIST_EVERY = 6L * 60 * 60 * 1000;
    private static final String API = "https://api.themoviedb.org/3";
    private static final String IMAGES = "https://image.tmdb.org/t/p/";

    static final String[] PERIOD_LABEL = {"PARA ESTA MANHÃ", "PARA ESTA TARDE", "PARA ESTA NOITE"};
    static final String[] PERIOD_LABEL_RU = {"ЭТИМ УТРОМ", "СЕГОДНЯ ДНЁМ", "СЕГОДНЯ ВЕЧЕРОМ"};
    static final String[] PERIOD_LABEL_EN = {"THIS MORNING", "THIS AFTERNOON", "TONIGHT"};
    static final String[] PERIOD_LABEL_ES = {"PARA ESTA MAÑANA", "PARA ESTA TARDE", "PARA ESTA NOCHE"};
    static final String[] PERIOD_LABEL_DE = {"HEUTE MORGEN", "HEUTE NACHMITTAG", "HEUTE ABEND"};

    /**
     * Each row holds the text matched inside a lowercased provider name, the short app id kept in
     * Pick.app and used as a SERVICE_NAME key, and the Android package checked for installation.
     * service() returns the first matching row, so row order decides between overlapping names.
     */
    private static final String[][] SERVICES = {
            {"kinopoisk", "kinopoisk", "ru.kinopoisk.tv"},
            {"premier", "premier", "gpm.tnt_premier"},
            {"netflix", "netflix", "com.netflix.ninja"},
            {"prime video", "prime", "com.amazon.amazonvideo.livingroom"},
            {"apple tv", "appletv", "com.apple.atve.androidtv.appletv"}
    };
    /**
     * Display names keyed by the app id in SERVICES, used for the meta line and serviceName.
     */
    private static final Map<String, String> SERVICE_NAME = new HashMap<>();
    static { SERVICE_NAME.put("kinopoisk", "Кинопоиск"); SERVICE_NAME.put("premier", "PREMIER");
        SERVICE_NAME.put("netflix", "Netflix"); SERVICE_NAME.put("prime", "Prime Video"); SERVICE_NAME.put("appletv", "Apple TV"); }
    /**
     * Sent as watch_region, used to pick the regional provider block in fetchDetails, and mixed
     * into sourceStamp.
     */
    private static final String REGION = "RU".toUpperCase(Locale.ROOT);

    /**
     * Pairs of TMDB English genre name and localized text, matched case-insensitively by genre();
     * genres not listed are shown unchanged.
     */
    private static final String[][] GENRES_PT = {
            {"Action & Adventure", "Ação e Aventura"}, {"Sci-Fi & Fantasy", "Ficção Científica e Fantasia"},
            {"War & Politics", "Guerra e Política"}, {"Kids", "Infantil"}, {"News", "Notícias"},
            {"Soap", "Novela"}, {"Talk", "Entrevistas"}};
    private static final String[][] GENRES_ES = {
            {"Action & Adventure", "Acción y Aventura"}, {"Sci-Fi & Fantasy", "Ciencia ficción y Fantasía"},
            {"War & Politics", "Guerra y Política"}, {"Kids", "Infantil"}, {"News", "Noticias"},
            {"Soap", "Telenovela"}, {"Talk", "Entrevistas"}};
    private static final String[][] GENRES_DE = {
            {"Action & Adventure", "Action & Abenteuer"}, {"War & Politics", "Krieg & Politik"},
            {"Kids", "Kinder"}, {"News", "Nachrichten"}, {"Soap", "Seifenoper"},
            {"Talk", "Talkshow"}};

    private static Recs instance;

    /**
     * Lazily creates one shared instance under the class lock; storing the application context
     * keeps the singleton from holding on to an Activity.
     */
    static synchronized Recs get(Context context) {
        if (instance == null) {
            instance = new Recs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A single thread, so list fetches, detail fetches and save never overlap each other.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept as a field because it is the pool's own work queue: prioritizeImages removes queued
     * jobs from it and moves the visible card's job to its front.
     */
    private final LinkedBlockingDeque<Runnable> imageQueue = new LinkedBlockingDeque<>();
    /**
     * Two fixed threads over an unbounded deque, so execute queues extra jobs instead of rejecting
     * them.
     */
    private final ExecutorService imageIo = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.MILLISECONDS, imageQueue);
    /**
     * Backdrop path to the job queued or running for it; the job removes its entry when it ends,
     * and prioritizeImages removes it when it cancels the job.
     */
    private final Map<String, Runnable> imageJobs = new HashMap<>();
    /**
     * Paths near the focused card from the last prioritizeImages call; trim keeps only these
     * bitmaps.
     */
    private final Set<String> visibleImages = new HashSet<>();
    /**
     * Backoff state per backdrop path: uptime before which backdrop() will not retry, and the
     * consecutive failure count that sets the delay.
     */
    private final Map<String, Long> imageRetryAt = new HashMap<>();
    private final Map<String, Integer> imageFailures = new HashMap<>();
    private final Context context;
    private final SharedPreferences cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Access-ordered (third argument true), so iteration starts at the least recently used bitmap,
     * which loadImage evicts first. This map is also the lock for every image field.
     */
    private final Map<String, Backdrop> images = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Paths with a job queued or running; a second request for the same path returns without
     * queuing another job.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Replaced as a whole by fetchList, while fetchDetails changes its Pick objects in place.
     */
    private volatile List<Pick> picks = new ArrayList<>();
    /**
     * -1 means no list has been fetched, which never equals period(now) and so forces a list
     * refresh.
     */
    private volatile int period = -1;
    private volatile long listAt;
    /**
     * sourceStamp at the last refresh; a different value means the set of installed services
     * changed.
     */
    private volatile long keyStamp;
    /**
     * 0 means no recent total failure; otherwise refreshes and prefetches wait ten minutes from
     * this time.
     */
    private volatile long failedAt;
    private volatile String error = "";
    private volatile String listLanguage = "";
    /**
     * Set on the calling thread before work is queued and cleared on the worker, so a second call
     * returns while a run is in flight.
     */
    private volatile boolean fetching;
    /**
     * True selects the smaller w1280 backdrops, false the original-resolution files.
     */
    private volatile boolean light;

    private Recs(Context context) {
        this.context = context;
        cache = context.getSharedPreferences("recs", Context.MODE_PRIVATE);
        if (cache.getInt("version", 0) != CACHE_VERSION) {
            cache.edit().clear().putInt("version", CACHE_VERSION).apply();
        }
        try {
            String raw = cache.getString("picks", null);
            if (raw != null) {
                // If parsing throws, the catch below skips the remaining fields too, leaving
                // period at -1 so the next refresh fetches a new list.
                picks = parse(new JSONArray(raw));
            }
            period = cache.getInt("period", -1);
            listAt = cache.getLong("listAt", 0);
            // When no language string is stored, the boolean "english" chooses between "en" and
            // "pt".
            listLanguage = cache.getString("language", cache.getBoolean("english", false) ? "en" : "pt");
            keyStamp = cache.getLong("keyStamp", 0);
        } catch (Exception ignored) {
        }
    }

    interface Listener {
        void onRecs();
    }

    /**
     * Duplicates are ignored, so each listener gets a single onRecs per notification.
     */
    void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the snapshot written by writeStatus; a missing or unreadable file gives an empty
     * object.
     */
    static JSONObject status(Context context) {
        File file = new File(context.getFilesDir(), "recs-status.json");
        if (!file.exists() || !hasKey(context)) return new JSONObject();
        try (FileInputStream stream = new FileInputStream(file)) {
            return new JSONObject(read(stream));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Records the pick count, the last error and the write time; write failures are ignored.
     */
    private void writeStatus() {
        try (FileOutputStream stream = new FileOutputStream(new File(context.getFilesDir(), "recs-status.json"))) {
            stream.write(new JSONObject()
                    .put("count", picks.size())
                    .put("error", error)
                    .put("at", System.currentTimeMillis())
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    String error() {
        return error;
    }

    static String periodLabel() {
        // Language priority is Russian, Spanish, German, English, and Portuguese when no flag is
        // set.
        String[] labels = Ui.ru ? PERIOD_LABEL_RU : Ui.es ? PERIOD_LABEL_ES
                : Ui.de ? PERIOD_LABEL_DE : Ui.en ? PERIOD_LABEL_EN : PERIOD_LABEL;
        return labels[period(System.currentTimeMillis())];
    }

    /**
     * Hours 5 to 11 give MANHA, 12 to 17 give TARDE, and 18 to 4 give NOITE; for example 17 gives
     * TARDE and 4 gives NOITE.
     */
    private static int period(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return hour < 5 || hour >= 18 ? NOITE : hour < 12 ? MANHA : TARDE;
    }

    List<Pick> now() {
        return now(null);
    }

    /**
     * Keeps picks of the given kind (null keeps all). Detailed picks stay only if their service
     * package is installed; picks without details stay so they show before fetchDetails runs.
     * Installation is looked up once per package per call.
     */
    List<Pick> now(String kind) {
        List<Pick> source = new ArrayList<>();
        if (!hasKey(context)) return source;
        Map<String, Boolean> installed = new HashMap<>();
        for (Pick pick : picks) {
            if (kind != null && !kind.equals(pick.kind)) continue;
            if (pick.detailed && (pick.pkg == null
                    || !installed.computeIfAbsent(pick.pkg, this::installed))) continue;
            source.add(pick);
        }
        if (source.isEmpty()) return source;

        // slot counts whole hours since the epoch, and the start index moves three places each
        // hour: with 10 picks and slot 5 the order begins at index 5 and wraps to 4. After
        // rotation only the first title of each franchise is kept.
        long slot = System.currentTimeMillis() / 3600000L;
        List<Pick> rotated = new ArrayList<>();
        Set<String> franchises = new HashSet<>();
        for (int i = 0; i < source.size(); i++) {
            Pick pick = source.get((int) ((i + 3 * slot) % source.size()));
            if (franchises.add(franchise(pick.title))) rotated.add(pick);
        }
        return rotated;
    }

    /**
     * Lowercased text before the first colon, or before " - " when there is no colon, trimmed:
     * "Alpha: Rise" gives "alpha" and "Show - Part 2" gives "show". A separator at index 0 leaves
     * the whole title as the key.
     */
    private static String franchise(String title) {
        String key = title == null ? "" : title.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        if (colon < 0) colon = key.indexOf(" - ");
        return (colon > 0 ? key.substring(0, colon) : key).trim();
    }

    /**
     * Returns "" for a missing pick or app, and null for an app id that SERVICE_NAME lacks.
     */
    static String serviceName(Pick pick) {
        return pick == null || pick.app == null ? "" : SERVICE_NAME.get(pick.app);
    }

    /**
     * Returns the decoded bitmap if it is in memory. Otherwise it queues at most one download and
     * decode per path, skips paths still in retry backoff, and returns null; a listener is
     * notified once the image is ready.
     */
    Backdrop backdrop(Pick pick) {
        if (pick == null || pick.backdrop == null) return null;
        String key = pick.backdrop;
        synchronized (images) {
            Backdrop backdrop = images.get(key);
            if (backdrop != null) return backdrop;
            Long retryAt = imageRetryAt.get(key);
            if (retryAt != null && SystemClock.uptimeMillis() < retryAt) return null;
            if (!pending.add(key)) return null;
        }
        Runnable job = () -> {
            try {
                // Work on a copy so the job keeps the key it was queued under.
                Pick download = new Pick();
                download.backdrop = key;
                download.title = pick.title;
                loadImage(download);
            } finally {
                synchronized (images) {
                    pending.remove(key);
                    imageJobs.remove(key);
                }
            }
        };
        synchronized (images) {
            imageJobs.put(key, job);
        }
        // Submitted outside the lock; the job locks images itself when it finishes.
        imageIo.execute(job);
        return null;
    }

    /**
     * nearby is the focused card and the two after it; queued jobs for any other path are
     * cancelled.
     */
    void prioritizeImages(List<Pick> source, int focused, int visible) {
        Set<String> nearby = new HashSet<>();
        for (int i = focused; i < source.size() && i < focused + 3; i++) {
            nearby.add(source.get(i).backdrop);
        }
        synchronized (images) {
            visibleImages.clear();
            visibleImages.addAll(nearby);
            // Cancel downloads for cards the user has already scrolled past;
            // only queued jobs are removable, decodes already in progress finish.
            for (Iterator<Map.Entry<String, Runnable>> iterator = imageJobs.entrySet().iterator();
                    iterator.hasNext();) {
                Map.Entry<String, Runnable> entry = iterator.next();
                // remove() succeeds only for jobs still in the queue, so a job a worker has
                // already started is left to finish.
                if (!nearby.contains(entry.getKey()) && imageQueue.remove(entry.getValue())) {
                    pending.remove(entry.getKey());
                    iterator.remove();
                }
            }
        }
        // The visible card is requested before the nearby ones so that its job exists for the move
        // to the queue front below.
        if (visible >= 0 && visible < source.size()) backdrop(source.get(visible));
        for (int i = focused; i < source.size() && i < focused + 3; i++) backdrop(source.get(i));
        if (visible < 0 || visible >= source.size()) return;
        synchronized (images) {
            Runnable job = imageJobs.get(source.get(visible).backdrop);
            // A job that is already running is no longer in the queue, so remove fails and it is
            // not queued a second time.
            if (job != null && imageQueue.remove(job)) imageQueue.offerFirst(job);
        }
    }

    private boolean hasImage(Pick pick) {
        // True when either the original or the preview file is on disk.
        return pick.backdrop != null && imageFile(pick).exists();
    }

    private File originalFile(Pick pick) {
        // File names are the backdrop path with slashes removed, in cache/recs; the preview uses
        // the same name with a "w1280-" prefix.
        return new File(new File(context.getCacheDir(), "recs"), pick.backdrop.replace("/", ""));
    }

    private File previewFile(Pick pick) {
        return new File(new File(context.getCacheDir(), "recs"), "w1280-" + pick.backdrop.replace("/", ""));
    }

    private File imageFile(Pick pick) {
        File original = originalFile(pick);
        // The original file is preferred whenever it exists.
        return original.exists() ? original : previewFile(pick);
    }

    /**
     * 30 seconds, doubled for each failure after the first, with the shift capped at 4 and the
     * total at five minutes: 1 gives 30 s, 2 gives 60 s, 3 gives 120 s, 4 gives 240 s, and 5 or
     * more gives 300 s. A count of 0 gives 30 s.
     */
    static long imageRetryDelay(int failures) {
        return Math.min(5 * 60_000L, 30_000L << Math.min(4, Math.max(0, failures - 1)));
    }

    /** Main thread: cheap decisions + background TMDB work. */
    void refreshIfStale() {
        if (!hasKey(context) || fetching) return;
        long now = System.currentTimeMillis();
        long stamp = sourceStamp();
        boolean keySetChanged = stamp != keyStamp;
        long sinceFailure = now - failedAt;
        // A changed service set bypasses this wait, and so does a negative sinceFailure when the
        // clock has moved back.
        if (!keySetChanged && failedAt != 0 && sinceFailure >= 0 && sinceFailure < 10 * 60_000)
            return; // TMDB outage: don't hammer the API, retry in 10 minutes
        int currentPeriod = period(now);
        // now < listAt catches a clock set back before the last fetch; a language change also
        // forces a new list so titles come back in the new language.
        boolean listStale = keySetChanged
                || currentPeriod != period
                || now - listAt > LIST_EVERY
                || now < listAt || picks.isEmpty()
                || !listLanguage.equals(Ui.language);
        boolean metadataStale = false;
        // Metadata is stale if any pick that would be displayed still lacks details.
        for (Pick pick : wanted()) if (!pick.detailed) metadataStale = true;
        if (!listStale && !metadataStale) return;

        // Stored before the work runs, so a failed run still records the new stamp and later calls
        // keep to the ten-minute backoff.
        keyStamp = stamp;
        fetching = true;
        ioExecutor.execute(() -> {
            try {
            if (listStale) {
                fetchList(currentPeriod);
                // Notifies after the list so the new titles appear before their details arrive.
                notifyListeners();
            }
            int failures = 0;
            String reason = "";
            // Computed after fetchList so it reflects the new list.
            List<Pick> needed = wanted();
            for (Pick pick : needed) {
                try {
                    if (!pick.detailed) {
                        fetchDetails(pick);
                        notifyListeners();
                    }
                } catch (Exception e) {
                    failures++;
                    reason = e.getMessage() == null ? e.toString() : e.getMessage();
                }
            }
            save();
            // Only a total loss counts as failure; if some details load, the error is cleared.
            // With nothing needed, no exception is thrown.
            if (needed.size() > 0 && failures == needed.size())
                throw new IOException(reason); // total loss: retry in 10 min
            error = "";
            failedAt = 0;
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
                failedAt = System.currentTimeMillis();
                AppLog.w("recommendations: " + error);
            } finally {
                fetching = false;
                writeStatus();
                notifyListeners();
            }
        });
    }

    /**
     * Clears decoded bitmaps because they were decoded at the other quality; loadImage drops any
     * decode that finishes after the switch.
     */
    void setLight(boolean light) {
        if (light == this.light) return;
        this.light = light;
        // Cached bitmaps were decoded for the other quality; drop them all.
        synchronized (images) {
            images.clear();
        }
    }

    /**
     * First the displayable picks that already have an image file, then any other detailed pick on
     * an installed service with an image file. One franchise set spans both passes, so each
     * franchise appears once.
     */
    List<Pick> showcase() {
        List<Pick> source = new ArrayList<>();
        if (!hasKey(context)) return source;
        Set<String> franchises = new HashSet<>();
        for (Pick pick : wanted()) {
            if (hasImage(pick) && franchises.add(franchise(pick.title))) source.add(pick);
        }
        Map<String, Boolean> installed = new HashMap<>();
        for (Pick pick : picks) {
            if (!pick.detailed || pick.pkg == null
                    || !installed.computeIfAbsent(pick.pkg, this::installed)
                    || !hasImage(pick)) continue;
            if (franchises.add(franchise(pick.title))) source.add(pick);
        }
        return source;
    }

    File readyImage(Pick pick) {
        return hasImage(pick) ? imageFile(pick) : null;
    }

    /** Screensaver: fetch missing details and original-resolution backdrops. */
    void prefetchAll() {
        if (!hasKey(context) || fetching) return;
        long sinceFailure = System.currentTimeMillis() - failedAt;
        if (failedAt != 0 && sinceFailure >= 0 && sinceFailure < 10 * 60_000) return;
        List<Pick> loadable = new ArrayList<>();
        for (Pick pick : picks) {
            // A pick needs work if it lacks details, or if it has an installed service but no
            // original-resolution file yet.
            boolean needsWork = !pick.detailed
                    || (pick.pkg != null && !originalFile(pick).exists());
            if (needsWork) loadable.add(pick);
        }
        if (loadable.isEmpty()) return;
        fetching = true;
        ioExecutor.execute(() -> {
            try {
                int failures = 0;
                String reason = "";
                for (Pick pick : loadable) {
                    try {
                        if (!pick.detailed) fetchDetails(pick);
                        // pkg is read after fetchDetails, so a pick whose details find no
                        // installed service is not downloaded.
                        if (pick.pkg != null) download(pick);
                    } catch (Exception e) {
                        failures++;
                        reason = e.getMessage() == null ? e.toString() : e.getMessage();
                    }
                }
                save();
                // Only a failure of every loaded pick sets error and failedAt.
                if (failures == loadable.size()) {
                    error = reason;
                    failedAt = System.currentTimeMillis();
                    AppLog.w("recommendations (screensaver): " + reason);
                }
            } finally {
                fetching = false;
                notifyListeners();
            }
        });
    }

    /**
     * Merges the mixed list with the movie-only and TV-only lists, keyed by kind and id, keeping
     * first order. A movie and a show of one franchise give one entry in the mixed list, but each
     * survives in its own kind list, so both end up here.
     */
    List<Pick> wanted() {
        List<Pick> source = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String kind : new String[]{null, "movie", "tv"}) {
            for (Pick pick : now(kind)) {
                if (seen.add(key(pick))) source.add(pick);
            }
        }
        return source;
    }

    static String key(Pick pick) {
        // For example "movie:123"; ids can repeat across kinds, so the kind is part of the key.
        return pick.kind + ":" + pick.id;
    }

    private void notifyListeners() {
        main.post(() -> {
            // Iterates a copy so a listener can remove itself inside onRecs.
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onRecs();
            }
        });
    }

    /** Background thread: fetch up to 24 candidates from the four TMDB lists. */
    private void fetchList(int currentPeriod) throws Exception {
        Map<Integer, String[]> providers = new HashMap<>();
        JSONArray availability = get("/watch/providers/movie?language=" + lang() + "&watch_region=" + REGION)
                .getJSONArray("results");
        for (int i = 0; i < availability.length(); i++) {
            JSONObject provider = availability.getJSONObject(i);
            String[] service = service(provider.optString("provider_name"));
            if (service != null && installed(service[2])) {
                providers.put(provider.getInt("provider_id"), service);
            }
        }
        if (providers.isEmpty()) {
            throw new IOException("none of the TV's streaming services are on TMDB");
        }
        StringBuilder ids = new StringBuilder();
        for (int id : providers.keySet()) {
            // Provider ids joined with "|", such as "8|119"; the order follows the HashMap and is
            // not fixed.
            ids.append(ids.length() == 0 ? "" : "|").append(id);
        }
        String filter = "&language=" + lang() + "&watch_region=" + REGION
                + "&with_watch_monetization_types=flatrate&include_adult=false"
                + "&sort_by=popularity.desc&with_watch_providers="
                + URLEncoder.encode(ids.toString(), "UTF-8");

        List<Pick> trendingMovies = new ArrayList<>();
        List<Pick> trendingTv = new ArrayList<>();
        for (String kind : new String[]{"movie", "tv"}) {
            JSONArray trending = get("/trending/" + kind + "/week?language=" + lang())
                    .getJSONArray("results");
            // Enrich the first 20 trending titles; only those on an installed
            // service are kept.
            List<Pick> candidates = new ArrayList<>();
            for (int i = 0; i < trending.length() && i < 20; i++) {
                add(candidates, trending.getJSONObject(i), kind);
            }
            for (Pick pick : candidates) {
                try {
                    // A trending title whose details fail is skipped without failing the list.
                    fetchDetails(pick);
                } catch (Exception e) {
                    continue;
                }
                if (pick.pkg != null) (kind.equals("movie") ? trendingMovies : trendingTv).add(pick);
            }
        }
        JSONArray movies = get("/discover/movie?vote_count.gte=30"
                + "&primary_release_date.gte=" + day(-365)
                + "&primary_release_date.lte=" + day(0) + filter).getJSONArray("results");
        JSONArray tvShows = get("/discover/tv?vote_count.gte=20"
                + "&air_date.gte=" + day(-90) + "&air_date.lte=" + day(0) + filter).getJSONArray("results");
        List<Pick> newMovies = new ArrayList<>();
        List<Pick> newTv = new ArrayList<>();
        for (int i = 0; i < movies.length(); i++) add(newMovies, movies.getJSONObject(i), "movie");
        for (int i = 0; i < tvShows.length(); i++) add(newTv, tvShows.getJSONObject(i), "tv");

        // Trending titles first, then recent releases, each alternating
        // movies and TV.
        List<Pick> merged = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int target = 24;
        alternate(merged, seen, trendingMovies, trendingTv, target);
        alternate(merged, seen, newMovies, newTv, target);
        if (merged.isEmpty()) throw new IOException("TMDB returned no recommendations");
        // The list and its period, time and language change only here, after every request has
        // succeeded, so an exception above keeps the previous list.
        picks = merged;
        period = currentPeriod;
        listAt = System.currentTimeMillis();
        listLanguage = Ui.language;
    }

    private static String lang() {
        // The Spanish variant follows the device country: "es-ES" for ES, "es-MX" for any other
        // country.
        return Ui.ru ? "ru-RU" : Ui.es ? ("ES".equals(Locale.getDefault()
                .getCountry()) ? "es-ES" : "es-MX") : Ui.de ? "de-DE" : Ui.en ? "en-US" : "pt-BR";
    }

    /**
     * Takes one movie, then one show, per index until target is reached. Movies [A, B, C] and
     * shows [X] give A, X, B, C. A key already in seen is skipped and does not use a slot.
     */
    private static void alternate(List<Pick> merged, Set<String> seen,
                                  List<Pick> movies, List<Pick> tv, int target) {
        for (int i = 0; i < Math.max(movies.size(), tv.size()) && merged.size() < target; i++) {
            if (i < movies.size() && seen.add(key(movies.get(i)))) merged.add(movies.get(i));
            if (i < tv.size() && merged.size() < target && seen.add(key(tv.get(i)))) merged.add(tv.get(i));
        }
    }

    /**
     * Today shifted by offset days in the local calendar as yyyy-MM-dd; Locale.US keeps the digits
     * ASCII.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static void add(List<Pick> list, JSONObject item, String kind) {
        String backdrop = item.optString("backdrop_path", "");
        // Skips results with no backdrop, including the text "null" that optString returns for a
        // JSON null.
        if (backdrop.isEmpty() || "null".equals(backdrop)) return;
        Pick pick = new Pick();
        pick.id = item.optInt("id");
        pick.kind = kind;
        pick.title = item.optString(kind.equals("movie") ? "title" : "name");
        pick.backdrop = backdrop;
        list.add(pick);
    }

    /**
     * One request also returns watch providers and images (textless, UI language, English). The
     * meta line joins, with " · ", a series label for TV, the first genre, the runtime or season
     * count, and the service name. detailed is set last, so an exception leaves the pick to be
     * retried.
     */
    private void fetchDetails(Pick pick) throws Exception {
        JSONObject detail = get("/" + pick.kind + "/" + pick.id + "?language=" + lang()
                + "&append_to_response=watch/providers,images"
                + "&include_image_language=null," + Ui.language + ",en");
        pick.title = title(pick, detail);
        pick.originalTitle = detail.optString(pick.kind.equals("movie")
                ? "original_title" : "original_name", "");
        String backdrop = bestBackdrop(detail.optJSONObject("images"));
        if (backdrop != null) pick.backdrop = backdrop;

        List<String> parts = new ArrayList<>();
        JSONArray genres = detail.optJSONArray("genres");
        if (pick.kind.equals("tv")) parts.add(Ui.tr("Série", "Series"));
        if (genres != null && genres.length() > 0) {
            String name = genres.getJSONObject(0).optString("name");
            parts.add(Ui.en ? name : genre(name));
        }
        if (pick.kind.equals("movie")) {
            int minutes = detail.optInt("runtime");
            // Runtime format follows the language: 135 minutes gives "2 ч 15 мин", "2h 15m" or "2
            // h 15 min", and 45 gives "45 мин", "45m" or "45 min".
            if (minutes > 0 && Ui.ru) parts.add(minutes >= 60
                    ? (minutes / 60) + " ч " + (minutes % 60) + " мин" : minutes + " мин");
            else if (minutes > 0 && Ui.en) parts.add(minutes >= 60
                    ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m");
            else if (minutes > 0) parts.add(minutes >= 60
                    ? (minutes / 60) + " h " + (minutes % 60) + " min" : minutes + " min");
        } else {
            int seasons = detail.optInt("number_of_seasons");
            if (seasons > 0 && Ui.ru) parts.add(Russian.count(seasons,
                    "сезон", "сезона", "сезонов"));
            else if (seasons > 0 && Ui.en) parts.add(seasons == 1 ? "1 season" : seasons + " seasons");
            else if (seasons > 0 && Ui.de) parts.add(seasons == 1 ? "1 Staffel" : seasons + " Staffeln");
            else if (seasons > 0) parts.add(seasons == 1 ? "1 temporada" : seasons + " temporadas");
        }

        JSONObject providers = detail.optJSONObject("watch/providers");
        JSONObject regional = providers == null || providers.optJSONObject("results") == null
                ? null : providers.optJSONObject("results").optJSONObject(REGION);
        JSONArray stream = regional == null ? null : regional.optJSONArray("flatrate");
        // Takes the first regional subscription provider that matches SERVICES and is installed;
        // the loop stops once app is set.
        for (int i = 0; stream != null && i < stream.length() && pick.app == null; i++) {
            String[] service = service(stream.getJSONObject(i).optString("provider_name"));
            if (service != null && installed(service[2])) {
                pick.app = service[1];
                pick.pkg = service[2];
            }
        }
        if (pick.app != null) parts.add(SERVICE_NAME.get(pick.app));
        pick.meta = String.join(" · ", parts);
        pick.detailed = true;
    }

    private String title(Pick pick, JSONObject detail) {
        String nameKey = pick.kind.equals("movie") ? "title" : "name";
        String title = detail.optString(nameKey, pick.title);
        String original = detail.optString("original_language");
        // The localized title is kept unless it equals the original title and the original
        // language is neither the UI language nor English. For a Japanese title with a Portuguese
        // UI and no Portuguese translation, the English title is fetched instead.
        if (Ui.en || title.isEmpty() || !title.equals(detail.optString("original_" + nameKey))
                || Ui.language.equals(original) || "en".equals(original)) return title;
        try {
            String english = get("/" + pick.kind + "/" + pick.id + "?language=en-US").optString(nameKey);
            // An empty English title or a failed request falls back to the localized one.
            return english.isEmpty() ? title : english;
        } catch (Exception e) {
            return title;
        }
    }

    private static String genre(String name) {
        if (Ui.ru) return Russian.text(name);
        String[][] names = Ui.es ? GENRES_ES : Ui.de ? GENRES_DE : GENRES_PT;
        for (String[] genre : names) if (genre[0].equalsIgnoreCase(name)) return genre[1];
        return name;
    }

    /**
     * Text-free images get a 10,000,000 bonus. Width adds 100 per pixel up to 1920 and subtracts 1
     * per pixel beyond. The vote is added last. A text-free 1920-wide image with vote 5.5 scores
     * 10,192,005.5. A 3840-wide one scores 10,190,080 plus its vote and loses. On a tie the
     * earlier image stays.
     */
    private static String bestBackdrop(JSONObject images) {
        JSONArray backdrops = images == null ? null : images.optJSONArray("backdrops");
        String best = null;
        double bestScore = -1;
        for (int i = 0; backdrops != null && i < backdrops.length(); i++) {
            JSONObject item = backdrops.optJSONObject(i);
            if (item == null || item.optString("file_path", "").isEmpty()) continue;
            boolean textless = item.isNull("iso_639_1");
            int width = item.optInt("width");
            double score = (textless ? 10_000_000 : 0)
                    // Textless first, then width up to 1920, then votes.
                    + Math.min(width, 1920) * 100
                    - Math.max(0, width - 1920)
                    + item.optDouble("vote_average", 0);
            if (score > bestScore) {
                best = item.optString("file_path");
                bestScore = score;
            }
        }
        return best;
    }

    private static String[] service(String providerName) {
        // Matching is by substring on the lowercased name, so provider names that contain extra
        // words still match their row.
        String name = providerName.toLowerCase(Locale.ROOT);
        for (String[] service : SERVICES) {
            if (name.contains(service[0])) return service;
        }
        return null;
    }

    private boolean installed(String pkg) {
        return HomeApps.launchIntent(context.getPackageManager(), pkg) != null;
    }

    private long sourceStamp() {
        // A polynomial hash (factor 31) over the region and the installed state of each SERVICES
        // package, in table order; installing or removing one of those apps changes it.
        long value = -3814519930L + REGION.hashCode();
        for (String[] service : SERVICES) {
            value = value * 31L + (installed(service[2]) ? service[2].hashCode() : 0);
        }
        return value;
    }

    private JSONObject get(String path) throws IOException, JSONException {
        String key = readKey();
        if (key == null) throw new IOException("no TMDB key");
        // Keys starting with this prefix go in a Bearer Authorization header; any other key is
        // added as an api_key query parameter.
        boolean bearer = key.startsWith("eyJ");
        String url = API + path + (bearer ? "" : (path.contains("?") ? "&" : "?")
                + "api_key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection connection = bearer ? Net.get(url, 6000, 8000, false,
                "Accept", "application/json", "Authorization", "Bearer " + key)
                : Net.get(url, 6000, 8000, false, "Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            // 401 gets its own message so the status shows a rejected key rather than a bare code.
            if (code == 401) throw new IOException("TMDB rejected the key");
            if (code != 200) throw new IOException("TMDB returned HTTP " + code);
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            // Disconnects in every case, including after a parse failure.
            connection.disconnect();
        }
    }

    static boolean hasKey(Context context) {
        return true; // built-in key
    }

    private String readKey() {
        return "YOUR_TMDB_API_KEY";
    }

    /** Background thread: download one original-resolution backdrop to cache. */
    private void download(Pick pick) throws IOException {
        download(pick, false);
    }

    /**
     * Returns an existing original, or the preview when usePreview is set and no original exists.
     * Otherwise it streams into a temporary .part file in the same folder. It checks that the file
     * is non-empty and matches Content-Length when that is known, then renames it into place, so a
     * partly written file never has the final name.
     */
    private File download(Pick pick, boolean usePreview) throws IOException {
        File file = originalFile(pick);
        if (!file.exists() && usePreview) file = previewFile(pick);
        if (file.exists()) return file;
        file.getParentFile().mkdirs();
        File partial = File.createTempFile(file.getName(), ".part", file.getParentFile());
        HttpURLConnection connection = null;
        try {
            connection = Net.get(IMAGES + (usePreview ? "w1280" : "original") + pick.backdrop, 6000, 15000, false);
            if (connection.getResponseCode() != 200)
                throw new IOException("image HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at end of stream, which ends the loop; a 0 would end it as well.
                for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
            }
            long expected = connection.getContentLengthLong();
            if (partial.length() == 0
                    || (expected >= 0 && partial.length() != expected))
                throw new IOException("incomplete image");
            if (!partial.renameTo(file)) throw new IOException("couldn't save the image");
            // Keep the image cache directory bounded.
            prune(file.getParentFile());
        } finally {
            // After a successful rename the temporary file is gone and this delete does nothing;
            // after a failure it removes the partial data.
            partial.delete();
            if (connection != null) connection.disconnect();
        }
        return file;
    }

    /**
     * Already-decoded paths are skipped, so a queued duplicate does no work.
     */
    private void loadImage(Pick pick) {
        synchronized (images) {
            if (images.containsKey(pick.backdrop)) return;
        }
        try {
            boolean usePreview = light;
            int width = usePreview ? 1280 : 1920;
            File file = download(pick, usePreview);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                // The bad file is deleted so the next attempt downloads it again instead of
                // failing on the same file.
                file.delete();
                throw new IOException("unreadable image");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while half the current width still reaches the target. A
            // 3840-wide original with target 1920 gets 2 and decodes at 1920; a 1280-wide preview
            // keeps 1.
            while (bounds.outWidth / (options.inSampleSize * 2) >= width)
                options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) throw new IOException("image decode failed");
            Backdrop backdrop = Backdrop.make(bitmap, usePreview);
            // Ignore a stale async decode finishing after the bandwidth
            // toggle; the newly selected quality will download instead.
            if (usePreview != light) return;
            synchronized (images) {
                images.put(pick.backdrop, backdrop);
                imageFailures.remove(pick.backdrop);
                imageRetryAt.remove(pick.backdrop);
                // Evict least recently used bitmaps (access-ordered map).
                int retained = light ? 10 : 4;
                while (images.size() > retained)
                    images.remove(images.keySet().iterator().next());
            }
            AppLog.w("backdrop ready: " + pick.title + " ("
                    + bounds.outWidth + "×" + bounds.outHeight + ")");
            notifyListeners();
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            synchronized (images) {
                int failures = imageFailures.getOrDefault(pick.backdrop, 0) + 1;
                imageFailures.put(pick.backdrop, failures);
                // Back off before retrying this image.
                imageRetryAt.put(pick.backdrop, SystemClock.uptimeMillis() + imageRetryDelay(failures));
            }
            AppLog.w("recommendation image: " + e.getMessage());
        }
    }

    void trim() {
        synchronized (images) {
            // Keep only the bitmaps of the visible cards.
            images.keySet().retainAll(visibleImages);
        }
    }

    /**
     * .part files are deleted only after ten minutes so temporary files still being written by
     * other downloads survive. Beyond 48 finished files, the oldest by modification time are
     * deleted; 50 files lose their two oldest.
     */
    private static void prune(File dir) {
        long staleBefore = System.currentTimeMillis() - 10 * 60_000L;
        File[] temporary = dir.listFiles((folder, name) -> name.endsWith(".part"));
        for (int i = 0; temporary != null && i < temporary.length; i++) {
            if (temporary[i].lastModified() < staleBefore) temporary[i].delete();
        }
        File[] files = dir.listFiles((folder, name) -> !name.endsWith(".part"));
        if (files == null || files.length <= 48) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - 48; i++) files[i].delete();
    }

    /**
     * Stores the list together with the state that refreshIfStale compares. A null app or pkg is
     * stored as "", which parse turns back into null. Errors are ignored, and apply writes in the
     * background.
     */
    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (Pick pick : picks) {
                array.put(new JSONObject()
                        .put("id", pick.id).put("kind", pick.kind).put("title", pick.title)
                        .put("backdrop", pick.backdrop).put("originalTitle", pick.originalTitle)
                        .put("meta", pick.meta).put("app", pick.app == null ? "" : pick.app)
                        .put("pkg", pick.pkg == null ? "" : pick.pkg)
                        .put("detailed", pick.detailed));
            }
            cache.edit().putString("picks", array.toString())
                    .putInt("period", period).putLong("listAt", listAt)
                    .putString("language", listLanguage)
                    .putLong("keyStamp", keyStamp)
                    .putInt("version", CACHE_VERSION).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Items that are not objects are skipped; missing fields fall back to the optX defaults.
     */
    private static List<Pick> parse(JSONArray array) {
        List<Pick> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            Pick pick = new Pick();
            pick.id = item.optInt("id");
            pick.kind = item.optString("kind");
            pick.title = item.optString("title");
            pick.originalTitle = item.optString("originalTitle", "");
            pick.backdrop = item.optString("backdrop");
            pick.meta = item.optString("meta");
            pick.app = item.optString("app").isEmpty() ? null : item.optString("app");
            pick.pkg = item.optString("pkg").isEmpty() ? null : item.optString("pkg");
            pick.detailed = item.optBoolean("detailed");
            list.add(pick);
        }
        return list;
    }

    /**
     * Reads the whole stream and decodes it as UTF-8.
     */
    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static final class Pick {
        int id;
        String kind;
        String title;
        String originalTitle = "";
        String backdrop;
        String meta = "";
        String app;
        String pkg;
        /**
         * True once fetchDetails has finished for this pick; save and parse keep it across
         * restarts.
         */
        boolean detailed;
        /** The picture of a "photo" pick (Photos), null for a title. */
        File photo;

        volatile String ratings = "";
    }
}
