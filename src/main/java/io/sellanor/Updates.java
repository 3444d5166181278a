/*
 * Checks a remote JSON manifest for a newer build, downloads the APK through the system
 * DownloadManager, copies it into internal storage and verifies it before installing. A single
 * background thread runs the check, download, poll, verify and install-preparation steps, and
 * listeners are notified on the main thread whenever the public volatile fields change. Progress
 * is persisted in SharedPreferences ("release", "download", "ready", "checked", "snooze"), so
 * restore can resume after the process restarts. The usual flow is check, then download, then
 * repeated poll until READY, then prepareInstall.
 */
package io.sellanor;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updates {
    interface Listener { void changed(); }

    /**
     * ERROR carries its cause in the error field as a short key ("network", "sdk", "download",
     * "space", "integrity").
     */
    enum State { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, VERIFYING, READY, ERROR }

    /**
     * Six hours, which is 21,600,000 ms, between automatic manifest checks.
     */
    private static final long TTL = 6L * 60 * 60 * 1000;
    private static final long SNOOZE = 24L * 60 * 60 * 1000;
    /**
     * Manifest bodies above 32,768 bytes are rejected while reading, before any JSON parsing.
     */
    private static final int MANIFEST_LIMIT = 32 * 1024;
    private static final String FILE = "release.apk";
    private static Updates instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * A single thread runs every task in submission order, so restore, queued in the constructor,
     * finishes before any check or download task reads initialized.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Posted on the main handler so schedule can cancel a pending tick, but the poll itself runs
     * on the background thread.
     */
    private final Runnable tick = () -> backgroundExecutor.execute(this::poll);
    volatile State state = State.IDLE;
    volatile UpdateRelease release;
    volatile String error = "network";
    volatile long received;
    volatile boolean waiting;
    private boolean initialized, polling;
    /**
     * -1 means no DownloadManager entry is in progress; the value is mirrored in the "download"
     * preference.
     */
    private long downloadId = -1;

    static synchronized Updates get(Context context) {
        // Holds the application context so the singleton does not keep an Activity alive.
        if (instance == null) instance = new Updates(context.getApplicationContext());
        return instance;
    }

    private Updates(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("updates-v1", Context.MODE_PRIVATE);
        downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        backgroundExecutor.execute(this::restore);
    }

    void add(Listener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    void remove(Listener listener) { listeners.remove(listener); }

    private void changed() {
        main.post(() -> {
            // Iterates over a copy so a listener may add or remove listeners inside its callback.
            for (Listener listener : new ArrayList<>(listeners)) listener.changed();
        });
    }

    private void state(State next) { state = next; changed(); }
    private void fail(String key) { error = key; state(State.ERROR); }
    /**
     * If the package lookup fails this returns Long.MAX_VALUE, so no manifest code can be newer
     * and check reports CURRENT.
     */
    long installedCode() { try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode(); } catch (PackageManager.NameNotFoundException error) { return Long.MAX_VALUE; } }
    static String installedVersion(Context context) { return get(context).installedName(); }
    String installedName() { try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException error) { return ""; } }
    private boolean busy() { return state == State.DOWNLOADING || state == State.VERIFYING || state == State.CHECKING; }

    void check(boolean force) {
        backgroundExecutor.execute(() -> {
            // A READY download is kept, and nothing runs until restore has finished.
            if (!initialized || busy() || state == State.READY) return;
            long now = System.currentTimeMillis();
            long last = prefs.getLong("checked", 0);
            // The now >= last test makes a stored time in the future count as stale; for example
            // last=1000 and now=500 goes on to fetch instead of waiting for the TTL.
            if (!force && now >= last && now - last < TTL) return;
            // The timestamp is stored before the request, so a failed check also waits six hours
            // unless forced.
            prefs.edit().putLong("checked", now).apply();
            state(State.CHECKING);
            HttpURLConnection connection = null;
            try {
                connection = connect("https://updates.example/updates/stable.json");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        // For example, 30,000 bytes already read plus a 4,096-byte chunk gives
                        // 34,096, which exceeds the limit and fails as "network".
                        if (body.size() + count > MANIFEST_LIMIT) throw new IOException("manifest too large");
                        body.write(buffer, 0, count);
                    }
                }
                UpdateRelease parsed = new UpdateRelease(new JSONObject(body.toString("UTF-8")));
                if (parsed.code <= installedCode()) {
                    release = null;
                    state(State.CURRENT);
                } else if (parsed.minSdk > Build.VERSION.SDK_INT) {
                    release = null;
                    fail("sdk");
                } else {
                    release = parsed;
                    state(State.AVAILABLE);
                }
            } catch (Exception error) {
                fail("network");
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Follows at most three redirects by hand, with four connections in total, so that each hop's
     * URI is checked by UpdateRelease.trusted before connecting; a fourth redirect ends in
     * "redirect loop".
     */
    static HttpURLConnection connect(String url) throws Exception {
        for (int hops = 0; hops < 4; hops++) {
            URI uri = new URI(url);
            if (!UpdateRelease.trusted(uri)) throw new IOException("untrusted URL");
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "EgoTV updater");
            connection.setRequestProperty("Cache-Control", "no-cache");
            try {
                int status = connection.getResponseCode();
                // Every 3xx status is treated as a redirect and needs a Location header, which is
                // resolved against the current URI so relative targets work.
                if (status >= 300 && status <= 399) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("redirect");
                    url = uri.resolve(location).toString();
                    connection.disconnect();
                    continue;
                }
                // Only 200 is accepted; the caller owns the returned connection and must
                // disconnect it.
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                return connection;
            } catch (Exception error) {
                connection.disconnect();
                throw error;
            }
        }
        throw new IOException("redirect loop");
    }

    void download() {
        backgroundExecutor.execute(() -> {
            if (!initialized || busy() || state == State.READY || release == null) return;
            try {
                // Drops any earlier DownloadManager entry and stale files so a new download starts
                // from a clean slate.
                clearDownload();
                File directory = context.getExternalFilesDir("updates");
                if (downloads == null || directory == null) throw new IOException("downloads unavailable");
                File old = new File(directory, FILE);
                if (old.exists() && !old.delete()) throw new IOException("old download");
                readyFile(context).delete();
                // The release is committed synchronously before enqueueing so restore can resume
                // this download after a restart; starting a download also clears any snooze.
                prefs.edit().putString("release", release.json.toString()).putBoolean("ready", false).remove("snooze").commit();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url))
                        .setTitle("EgoTV " + release.name)
                        .setDescription(UpdateText.text("downloading"))
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalFilesDir(context, "updates", FILE);
                downloadId = downloads.enqueue(request);
                // Saving the id lets restore resume polling the same DownloadManager entry.
                prefs.edit().putLong("download", downloadId).commit();
                received = 0;
                waiting = false;
                state(State.DOWNLOADING);
                schedule();
            } catch (Exception error) {
                clearDownload();
                fail("download");
            }
        });
    }

    private void restore() {
        try {
            String stored = prefs.getString("release", "");
            if (!stored.isEmpty()) release = new UpdateRelease(new JSONObject(stored));
            downloadId = prefs.getLong("download", -1);
            // A stored release at or below the installed version means the update was installed or
            // is obsolete, so all leftover download state is discarded.
            if (release == null || release.code <= installedCode()) {
                clearDownload(); readyFile(context).delete();
                prefs.edit().remove("release").apply(); release = null;
                return;
            }
            // A file marked ready is re-verified on startup; if verify throws, the catch deletes
            // it and reports "integrity".
            if (prefs.getBoolean("ready", false) && readyFile(context).isFile()) {
                state(State.VERIFYING); verify(readyFile(context), release); received = release.size; state(State.READY);
            } else if (downloadId >= 0) {
                state(State.DOWNLOADING); poll();
            } else state(State.AVAILABLE);
        } catch (Exception error) {
            clearDownload(); readyFile(context).delete(); fail("integrity");
        } finally { initialized = true; changed(); }
    }

    void refreshDownload() {
        backgroundExecutor.execute(this::poll);
    }

    /**
     * Removing the pending tick first keeps at most one poll scheduled, 750 ms ahead.
     */
    private void schedule() { main.removeCallbacks(tick); main.postDelayed(tick, 750); }

    private void poll() {
        if (downloadId < 0 || release == null || state != State.DOWNLOADING || polling) return;
        polling = true;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException("download missing");
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            received = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // waiting tells listeners the download is queued or paused by the system, not stalled.
            waiting = status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING;
            // Stops as soon as the reported byte count passes the manifest size instead of waiting
            // for completion.
            if (received > release.size) throw new IOException("oversize");
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // clearDownload commits ready=false, so ready=true must be written after it; the
                // copy is already in internal storage when the external file is removed.
                state(State.VERIFYING); copyAndVerify(); clearDownload();
                prefs.edit().putBoolean("ready", true).commit(); received = release.size; state(State.READY);
            } else if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                // Only insufficient space gets its own error key; every other failure reason maps
                // to "download".
                clearDownload(); fail(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? "space" : "download");
            } else { changed(); schedule(); }
        } catch (Exception error) {
            AppLog.w("update verification failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            // Any failure here, including a failed hash or signer check, removes both downloaded
            // copies.
            clearDownload(); readyFile(context).delete(); fail("integrity");
        } finally { polling = false; }
    }

    /**
     * Copies the downloaded file from external storage into update.part beside the ready file,
     * syncs it to disk, verifies it and only then renames it into place, so update.apk is never a
     * partly written or unverified file.
     */
    private void copyAndVerify() throws Exception {
        File ready = readyFile(context);
        File partial = new File(ready.getParentFile(), "update.part");
        try {
            File directory = context.getExternalFilesDir("updates");
            if (directory == null) throw new IOException("external storage unavailable");
            try (InputStream input = new FileInputStream(new File(directory, FILE));
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536]; long copied = 0;
                for (int count; (count = input.read(buffer)) != -1;) {
                    // The copy is capped at the manifest size, so an oversized external file fails
                    // before filling internal storage.
                    copied += count; if (copied > release.size) throw new IOException("oversize");
                    output.write(buffer, 0, count);
                }
                output.getFD().sync();
            }
        } catch (Throwable error) {
            partial.delete();
            throw error;
        }
        try {
            verify(partial, release);
            if (!partial.renameTo(ready)) throw new IOException("rename");
        } catch (Throwable error) {
            partial.delete();
            throw error;
        }
        partial.delete();
    }

    /**
     * Checks, in order: exact byte length, SHA-256, package identity and versions, and signing
     * certificates; each failure throws an IOException naming the failed check.
     */
    void verify(File file, UpdateRelease release) throws Exception {
        if (file.length() != release.size) throw new IOException("size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder();
        // Builds lowercase hex, so the manifest hash must be lowercase; for example byte -1
        // becomes 255 and is written as "ff".
        for (byte value : digest.digest()) actual.append(String.format(Locale.US, "%02x", value & 0xff));
        if (!release.sha256.equals(actual.toString())) throw new IOException("SHA-256");
        PackageManager packages = context.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must be the same package, match the manifest's code and name, be strictly
        // newer than the installed build and run on this device.
        if (archive == null || !installed.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != release.code || !release.name.equals(archive.versionName)
                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || archive.signingInfo == null || installed.signingInfo == null) throw new IOException("APK metadata");
        Signature[] newSigners = archive.signingInfo.getApkContentsSigners();
        Signature[] oldSigners = installed.signingInfo.getApkContentsSigners();
        // Equal counts plus containsAll mean the archive must be signed by exactly the installed
        // set of signers.
        if (newSigners.length == 0 || newSigners.length != oldSigners.length
                || !Arrays.asList(newSigners).containsAll(Arrays.asList(oldSigners))) throw new IOException("signer");
    }

    /**
     * Re-verifies the ready file just before handing control to the launch callback on the main
     * thread, since the file may have changed since it was marked ready.
     */
    void prepareInstall(Runnable launch) {
        backgroundExecutor.execute(() -> {
            if (state != State.READY || release == null) return;
            state(State.VERIFYING);
            try {
                verify(readyFile(context), release);
                state(State.READY);
                main.post(launch);
            } catch (Exception error) {
                readyFile(context).delete();
                prefs.edit().putBoolean("ready", false).apply();
                fail("integrity");
            }
        });
    }

    void cancel() {
        backgroundExecutor.execute(() -> {
            // Only an active download can be cancelled; the release stays, so the state goes back
            // to AVAILABLE.
            if (state != State.DOWNLOADING) return;
            clearDownload();
            received = 0;
            state(State.AVAILABLE);
        });
    }

    /**
     * Resets the tick, the DownloadManager entry, the external copy, the stored id and the ready
     * flag, and may be called when nothing is in progress.
     */
    private void clearDownload() {
        main.removeCallbacks(tick);
        if (downloadId >= 0 && downloads != null) {
            try { downloads.remove(downloadId); } catch (RuntimeException error) { AppLog.w("update download cleanup unavailable"); }
        }
        File directory = context.getExternalFilesDir("updates");
        if (directory != null) new File(directory, FILE).delete();
        downloadId = -1;
        prefs.edit().remove("download").putBoolean("ready", false).commit();
    }

    boolean shouldPrompt() {
        // Prompting needs both a release and an offerable state, and stays silent until the snooze
        // time has passed.
        return release != null && (state == State.AVAILABLE || state == State.READY)
                && System.currentTimeMillis() >= prefs.getLong("snooze", 0);
    }

    /**
     * Hides prompts for 24 hours from now; starting a download clears this.
     */
    void snooze() { prefs.edit().putLong("snooze", System.currentTimeMillis() + SNOOZE).apply(); }

    /**
     * Lives in internal storage, and is static so other code can locate the file without holding
     * the singleton.
     */
    static File readyFile(Context context) { return new File(context.getFilesDir(), "update.apk"); }
}
