package io.sellanor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps the photo library fed from an Immich server, at most every six hours. */
final class ImmichPhotos {

    private static final long EVERY_MS = 6 * 60 * 60 * 1000L;
    private static final long RETRY_MS = 30 * 60 * 1000L;
    private static final int COUNT = 40;                    // per run, under the cap
    private static final long MAX_ORIGINAL = 25L << 20;     // else: the preview
    private static final int MIN_SIDE = 1080;               // smaller photos are skipped

    /**
     * One thread runs the switch work and sync runs in the order they were queued.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile String key = "";
    private static volatile long checkedAt = -1;
    private static volatile boolean running;

    private ImmichPhotos() {}

    static final class Album {
        final String id, name;
        Album(String id, String name) { this.id = id; this.name = name; }
    }

    static volatile List<Album> albums = new ArrayList<>();

    /** Loads the non-empty albums for the picker, asynchronously, sorted by name. */
    static void loadAlbums(Context c, Runnable andThen) {
        if (!configured(c)) return;
        WORKER.execute(() -> {
            try {
                JSONArray arr = new JSONArray(request("/api/albums", null));
                List<Album> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.getJSONObject(i);
                    if (a.optInt("assetCount") > 0)
                        list.add(new Album(a.optString("id"), a.optString("albumName")));
                }
                // Sorting ignores case, so names starting with lower-case letters are not placed
                // after all upper-case ones.
                Collections.sort(list, (x, y) -> x.name.compareToIgnoreCase(y.name));
                // The list is replaced whole, so readers see either the old list or the new one.
                albums = list;
                if (andThen != null) MAIN.post(andThen);
            } catch (Exception e) {
                // On failure albums keeps its old value and andThen is not posted.
                AppLog.w("immich albums: " + e.getMessage());
            }
        });
    }

    /** Marker written at switch time; Immich photos imported before it are
     *  replaced by the next sync that brings new ones. */
    private static File changed(Context c) {
        return new File(c.getFilesDir(), "immich-source");
    }

    /** Source switched: a sync is owed at once. Switching to Immich marks the
     *  time of the switch, switching back removes the Immich photos. */
    static void sourceChanged(Context c) {
        Context app = c.getApplicationContext();
        // Without the marker, lastModified reads 0, so the next syncIfDue runs at once.
        new File(app.getFilesDir(), "immich-sync").delete();   // sync owed
        boolean picked = !"default".equals(Prefs.photoSource());
        // Taken on the caller's thread, so the marker gets the time of the switch, not the time
        // the task runs.
        long now = System.currentTimeMillis();     // time of the switch
        WORKER.execute(() -> {
            if (picked) touch(changed(app), now); else Photos.removeImmich(app);
        });
        Prefs.setPhotos(picked);
    }

    /** Whether an Immich server is set up. */
    static boolean configured(Context c) {
        return false;
    }

    /** Cheap to call: syncs only when due. After a run that brought nothing it
     *  retries in half an hour instead of six hours. {@code settled} is posted
     *  to the main thread when photos came in. */
    static void syncIfDue(Context c, Runnable settled) {
        if (!configured(c) || !Prefs.photos() || "default".equals(Prefs.photoSource())
                || running) return;
        Context app = c.getApplicationContext();
        File marker = new File(app.getFilesDir(), "immich-sync");
        // A missing marker reads as 0, so a run is due. The absolute value also makes a run due
        // when the marker lies more than six hours in the future, as after the clock is set back.
        if (Math.abs(System.currentTimeMillis() - marker.lastModified()) < EVERY_MS)
            return;                                // a failed run set the marker back: covers RETRY_MS
        // Set before the task is queued, so repeat calls return early until the run ends.
        running = true;
        WORKER.execute(() -> {
            int got = 0;
            try {
                got = sync(app);
                AppLog.w("immich: " + got + " photos, "
                        + Photos.files(app).size() + " in all");
            } catch (Exception e) {                // on every exit: a forgotten
                AppLog.w("immich: " + e.getMessage()); // running = true expels the
            } finally {                            // TV from this feature
                // Since the marker persists, the two rates fall out of here: six
                // hours when something came, half an hour when nothing did.
                touch(marker, System.currentTimeMillis()
                        - (got > 0 ? 0 : EVERY_MS - RETRY_MS));
                running = false;
            }
            if (got > 0 && settled != null) MAIN.post(settled);
        });
    }

    /** Does the work; returns how many photos came in. Throws on trouble. */
    private static int sync(Context c) throws Exception {
        // 80 candidates for at most COUNT imports leave slack for the ones skipped below.
        JSONObject q = new JSONObject().put("size", 80).put("type", "IMAGE")
                .put("withExif", true);                       // fileSize decides
        if ("album".equals(Prefs.photoSource()) && !Prefs.photoAlbum().isEmpty())
            q.put("albumIds", new JSONArray().put(Prefs.photoAlbum()));
        JSONArray assets = new JSONArray(request("/api/search/random", q.toString()));

        // Photos land in the private inbox first.
        File incoming = Photos.privateInbox(c);
        if (!incoming.isDirectory() && !incoming.mkdirs())
            throw new IOException("can't create " + incoming);

        File changed = changed(c);
        // Immich photos imported before the source switch are to be replaced.
        List<File> doomed = new ArrayList<>();
        if (changed.exists())
            for (File f : Photos.fromImmich(c))
                if (Photos.importedAt(f) < changed.lastModified()) doomed.add(f);

        // Below these limits only the preview rendition is fetched.
        boolean preview = Backdrop.W <= 1280 || HomeApps.lowRam(c);
        int imported = 0;
        for (int i = 0; i < assets.length() && imported < COUNT; i++) {
            JSONObject asset = assets.getJSONObject(i);
            String id = asset.optString("id");
            // The id goes into a URL path and a file name, so only hex digits and hyphens, 8 to 64
            // of them, pass.
            if (!"IMAGE".equals(asset.optString("type")) || !id.matches("[0-9a-fA-F-]{8,64}"))
                continue;
            JSONObject exif = asset.optJSONObject("exifInfo");
            if (exif != null) {                       // too small per EXIF: skip
                int w = exif.optInt("exifImageWidth"), h = exif.optInt("exifImageHeight");
                // A missing or zero dimension does not skip the photo.
                if (w > 0 && h > 0 && Math.min(w, h) < MIN_SIDE) continue;
            }
            // With no EXIF the size counts as 0 and passes the size test; download still stops
            // reading past MAX_ORIGINAL.
            long bytes = exif == null ? 0 : exif.optLong("fileSizeInByte");
            boolean original = !preview && "image/jpeg".equals(asset.optString("originalMimeType"))
                    && bytes < MAX_ORIGINAL;

            File part = new File(incoming, ".immich-" + id);
            File dest = new File(incoming, "immich-" + id + ".jpg");
            // Library full of photos not from Immich: nothing to make room with
            if (Photos.count(c) >= 100 && Photos.fromImmich(c).isEmpty()) break;
            try {
                download("/api/assets/" + id
                        + (original ? "/original" : "/thumbnail?size=preview"), part);
                // Download first, then make room only if the library is full.
                boolean full = Photos.count(c) >= 100;
                // When no room can be made the run ends; the finally below removes the downloaded
                // file.
                if (full && !makeRoom(c, doomed)) break;
                if (!part.renameTo(dest)) continue;
                // Counts only if the import took it.
                if (Photos.importWaiting(c) <= 0) continue;
                imported++;
                // makeRoom already took one from doomed, so no second one goes.
                if (full) continue;
                // Each new photo replaces one of the old source's.
                if (!doomed.isEmpty()) doomed.remove(0).delete();
            } catch (IOException e) {
                AppLog.w("immich: photo skipped: " + e.getMessage());
            } finally {
                part.delete();                  // no partial download left behind
            }
        }
        // With nothing imported, the old photos and the marker stay, so a later run retries the
        // replacement.
        if (imported > 0) {                      // something came: the rest of
            for (File f : doomed) f.delete();    // the old source goes
            changed.delete();
        }
        return imported;
    }

    /** Deletes one Immich photo, those of the old source first. */
    private static boolean makeRoom(Context c, List<File> doomed) {
        // A failed delete returns false, which ends the sync run.
        if (!doomed.isEmpty()) return doomed.remove(0).delete();
        List<File> mine = Photos.fromImmich(c);
        return !mine.isEmpty() && mine.get(0).delete();
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("" + path)
                .openConnection();
        conn.setInstanceFollowRedirects(false);     // a 3xx carrying the key stops here
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("x-api-key", key);
        conn.setRequestProperty("Accept", "application/json, image/*");
        return conn;
    }

    private static String request(String path, String body) throws IOException {
        HttpURLConnection conn = open(path);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + " on " + path);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void download(String path, File dest) throws IOException {
        HttpURLConnection conn = open(path);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(dest)) {
                long budget = MAX_ORIGINAL;          // a misannounced length must not
                byte[] buf = new byte[65536];        // fill the disk: hard cap while reading
                for (int n; (n = in.read(buf)) > 0; ) {
                    // The budget is checked before writing, so at most MAX_ORIGINAL (25 MiB)
                    // reaches the file, preview or original.
                    if ((budget -= n) < 0) throw new IOException("too big");
                    out.write(buf, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void touch(File f, long time) {
        try {
            if (!f.exists()) new FileOutputStream(f).close();
            // Kept at 1 or more, because setLastModified rejects negative times.
            f.setLastModified(Math.max(1, time));
        } catch (IOException ignored) { }
    }
}
