package io.sellanor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads what the user was watching from the TV provider: the shared Watch Next
 * shelf and other apps' "continue watching" preview channels.
 */
final class WatchNext {

    static final String PERMISSION = "android.permission.READ_TV_LISTINGS";

    /* Requesting this permission marks a package as a writer of TV provider data. */
    private static final String WRITE_EPG = "com.android.providers.tv.permission.WRITE_EPG_DATA";

    private WatchNext() {}

    /** The key under which a single hidden card is remembered. */
    static String hideKey(Item item) {
        // This uses the title rather than the intent, so every card of one app with the same title
        // is hidden together.
        return item.pkg + "|" + item.title;
    }

    static boolean allowed(Context app) {
        return app.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    static List<Item> load(Context app) {
        // Without the permission nothing is queried.
        if (!allowed(app)) return Collections.emptyList();
        List<Item> items = new ArrayList<>();
        ContentResolver cr = app.getContentResolver();
        items.addAll(read(cr, TvContract.WatchNextPrograms.CONTENT_URI));
        // Preview channels named like a continue-watching row, except this app's own.
        for (long channel : continueChannels(cr, app.getPackageName()))
            items.addAll(read(cr, TvContract.buildPreviewProgramsUriForChannel(channel)));
        /* Drop apps switched off and cards hidden by the user. */
        Set<String> appsOff = Prefs.watchOff();
        Set<String> hiddenCards = Prefs.watchHidden();
        // Filtering happens before the caps, so hidden cards do not use up an app's quota.
        for (Iterator<Item> i = items.iterator(); i.hasNext(); ) {
            Item item = i.next();
            if (appsOff.contains(item.pkg) || hiddenCards.contains(hideKey(item)))
                i.remove();
        }
        /* Most recently engaged first, duplicates dropped, at most PER_APP per
           app and MAX in all. */
        Collections.sort(items, (a, b) -> Long.compare(b.engaged, a.engaged));
        // Preview rows have no engagement column, so they sort after Watch Next rows. The sort is
        // stable, so ties keep read order.
        List<Item> out = new ArrayList<>();
        Map<String, Integer> perApp = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (Item it : items) {
            // An intent, when present, identifies the program, so one show on both the shelf and a
            // preview channel is kept once, at its most recent entry.
            String k = it.pkg + "|" + (it.intent != null ? it.intent : it.title);
            // A duplicate is skipped before it counts against its app's quota. Once an app is
            // full, its further cards are skipped without being marked seen.
            if (perApp.getOrDefault(it.pkg, 0) >= PER_APP || !seen.add(k)) continue;
            perApp.put(it.pkg, perApp.getOrDefault(it.pkg, 0) + 1);
            /* Named after the cap, so only kept cards cost a package lookup. */
            it.app = appName(app, it.pkg);
            out.add(it);
            // With PER_APP 2 and MAX 12, at least six apps are needed to fill the shelf.
            if (out.size() >= MAX) break;
        }
        return out;
    }

    /** The launchable apps that can feed this shelf, as {package, label} pairs
        sorted by label: apps requesting WRITE_EPG plus apps that wrote Watch
        Next rows or preview channels, minus this app and home apps. */
    static List<String[]> sources(Context app) {
        Set<String> candidates = new HashSet<>();
        PackageManager pm = app.getPackageManager();
        try {
            for (PackageInfo pi : pm
                    .getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                // Packages requesting no permissions have a null list.
                if (pi.requestedPermissions == null) continue;
                for (String perm : pi.requestedPermissions)
                    if (WRITE_EPG.equals(perm)) {
                        candidates.add(pi.packageName);
                        break;
                    }
            }
        } catch (RuntimeException e) {
            // A failing package query leaves the provider lists to decide.
            AppLog.w("continue watching apps: " + e.getMessage());
        }
        // The provider tables need the read permission; without it only WRITE_EPG requesters
        // remain.
        if (allowed(app)) {
            ContentResolver cr = app.getContentResolver();
            packages(cr, TvContract.WatchNextPrograms.CONTENT_URI,
                    "package_name", null, candidates);
            /* Only preview channels count, not live EPG channels. */
            packages(cr, TvContract.Channels.CONTENT_URI,
                    "package_name", "type", candidates);
        }
        // This app and home apps are never offered, even if they wrote rows.
        candidates.remove(app.getPackageName());
        Set<String> home = new HashSet<>();
        for (ResolveInfo r : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
            home.add(r.activityInfo.packageName);
        List<String[]> out = new ArrayList<>();
        for (String pkg : candidates)
            if (!home.contains(pkg)
                    && HomeApps.launchIntent(pm, pkg) != null) {
                String label = appName(app, pkg);
                // An empty label, from a package no longer installed, shows the package name
                // instead.
                out.add(new String[] { pkg, label.isEmpty() ? pkg : label });
            }
        // Lower-cased with Locale.ROOT so the order does not depend on the device language.
        Collections.sort(out, (a, b) -> a[1].toLowerCase(Locale.ROOT)
                .compareTo(b[1].toLowerCase(Locale.ROOT)));
        return out;
    }

    private static void packages(ContentResolver cr, Uri table, String column,
                                 String typeFilter, Set<String> into) {
        // The package column is index 0 and the type column index 1; the loop reads them by those
        // positions.
        String[] projection = typeFilter == null
                ? new String[] { column }
                : new String[] { column, typeFilter };
        try (Cursor c = cr.query(table, projection, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                if (typeFilter != null &&
                        !TvContract.Channels.TYPE_PREVIEW.equals(c.getString(1)))
                    continue;
                String pkg = c.isNull(0) ? null : c.getString(0);
                if (pkg != null) into.add(pkg);
            }
        } catch (RuntimeException e) {
            AppLog.w("continue watching apps " + table + ": " + e.getMessage());
        }
    }

    /** Display names of "continue watching" preview channels, lower case. */
    private static final Set<String> CHANNEL_NAMES = new HashSet<>(Arrays.asList(
            "continue watching", "seguir viendo", "continuar viendo",
            "continuar assistindo", "continue assistindo"));

    private static String appName(Context app, String pkg) {
        try {
            PackageManager pm = app.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static List<Long> continueChannels(ContentResolver cr, String ownPkg) {
        List<Long> out = new ArrayList<>();
        try (Cursor c = cr.query(TvContract.Channels.CONTENT_URI,
                new String[] { TvContract.Channels._ID, "display_name", "package_name" },
                null, null, null)) {
            if (c == null) return out;
            int id = c.getColumnIndex(TvContract.Channels._ID);
            int name = c.getColumnIndex("display_name");
            int pkg = c.getColumnIndex("package_name");
            while (c.moveToNext()) {
                // Names are trimmed and lower-cased before matching; a channel with no owner is
                // still taken.
                String display = name < 0 || c.isNull(name) ? null : c.getString(name);
                String owner = pkg < 0 || c.isNull(pkg) ? null : c.getString(pkg);
                if (display != null && CHANNEL_NAMES.contains(
                        display.trim().toLowerCase(java.util.Locale.ROOT))
                        && !ownPkg.equals(owner)) out.add(c.getLong(id));
            }
        } catch (RuntimeException e) {
            AppLog.w("continue watching channels: " + e.getMessage());
        }
        return out;
    }

    /**
     * Preview tables lack the engagement and type columns; text() and number() read absent columns
     * as null and 0.
     */
    private static List<Item> read(ContentResolver cr, Uri uri) {
        List<Item> out = new ArrayList<>();
        List<String> cols = new ArrayList<>(Arrays.asList(
                "browsable", "title", "package_name", "season_display_number",
                "episode_display_number", "episode_title", "duration_millis",
                "last_playback_position_millis", "poster_art_uri", "thumbnail_uri",
                "intent_uri"));
        /* Only the Watch Next table has these columns. */
        boolean watchNext = TvContract.WatchNextPrograms.CONTENT_URI.equals(uri);
        if (watchNext) {
            cols.add("last_engagement_time_utc_millis");
            cols.add("watch_next_type");
        }
        /* A failing provider costs only this read. */
        try (Cursor c = cr.query(uri, cols.toArray(new String[0]),
                null, null, null)) {
            if (c == null) return out;
            while (c.moveToNext()) {
                // Only an explicit "0" hides a row; a missing value counts as browsable.
                if ("0".equals(text(c, "browsable"))) continue;
                /* Watchlist entries were never started. */
                if (number(c, "watch_next_type")
                        == TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST)
                    continue;
                String title = text(c, "title");
                String pkg = text(c, "package_name");
                // Rows without a title or package are dropped.
                if (title == null || pkg == null) continue;
                Item it = new Item(pkg,
                        text(c, "poster_art_uri"),
                        text(c, "thumbnail_uri"));
                it.title = title;
                /* Season and episode numbers when both are given, else the
                   episode title. */
                String season = text(c, "season_display_number");
                String episode = text(c, "episode_display_number");
                it.episode = season != null && episode != null
                        ? Ui.trf("S{season} E{episode}",
                                "season", season, "episode", episode)
                        : text(c, "episode_title");
                /* An episode line that is empty or already in the title is dropped. */
                if (it.episode != null
                        && (it.episode.isEmpty()
                            || it.title.contains(it.episode)))
                    it.episode = null;
                it.duration = number(c, "duration_millis");
                it.position = number(c, "last_playback_position_millis");
                // Stays 0 for preview rows, which puts them last in load().
                it.engaged = number(c, "last_engagement_time_utc_millis");
                it.intent = text(c, "intent_uri");
                out.add(it);
            }
        } catch (RuntimeException e) {
            AppLog.w("continue watching " + uri + ": " + e.getMessage());
        }
        return out;
    }

    private static String text(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static long number(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        // An absent column and a SQL NULL both give 0, which progress() treats as unknown for
        // duration.
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    /** At most this many cards per app. */
    static final int PER_APP = 2;

    /** At most this many cards in all. */
    static final int MAX = 12;

    static final class Item {
        String pkg;
        final Uri pictureUri;
        final String pictureKey;
        final String bannerKey;
        /** The app's label, resolved in load(). */
        String app;
        private final String picture;
        String title, episode, intent;
        long duration, position, engaged;

        Item(String pkg, String posterArt, String thumbnailUri) {
            this.pkg = pkg;
            /* The thumbnail wins over the poster. */
            String art = thumbnailUri != null ? thumbnailUri : posterArt;
            // This is kept even when the picture is not readable, for picture().
            this.picture = art;
            // Other schemes keep pictureUri null, so WatchArt goes straight to the banner. A
            // string with no scheme fails both tests.
            android.net.Uri candidate = art == null ? null : android.net.Uri.parse(art);
            /* Only content and android.resource pictures are read; WatchArt's
               ContentResolver read carries the byte and pixel caps. */
            this.pictureUri = candidate != null
                    && ("content".equalsIgnoreCase(candidate.getScheme())
                        || "android.resource".equalsIgnoreCase(candidate.getScheme()))
                    ? candidate : null;
            // The raw string is the cache key, and only for a readable picture.
            this.pictureKey = pictureUri == null ? null : art;
            this.bannerKey = "banner:" + pkg;
        }

        String picture() { return picture; }

        /** Fraction watched, or -1 when the row carries no usable position. */
        float progress() {
            // Under one second watched, or at or past the end, counts as no progress; 1_800_000 of
            // 3_600_000 gives 0.5.
            return duration > 0 && position >= 1_000 && position < duration
                    ? (float) position / duration : -1;
        }
    }
}
