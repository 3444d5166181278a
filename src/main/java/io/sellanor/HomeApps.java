package io.sellanor;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App catalog for the home screen: the curated shelf, the shortcuts row (live tv
 * + hdmi inputs + all apps), the "all apps" list and opening of items. Shelf logos
 * come from 'assets/logos/' when present, otherwise they are traced from the app's
 * TV banner and cached; tiles fall back to the banner or the icon on a dark tile.
 */
final class HomeApps {

    static final int APP = 0;
    static final int LIVE_TV = 1;
    static final int INPUT = 2;
    static final int ALL_APPS = 3;
    static final int SETTINGS = 4;
    static final int ANDROID_SETTINGS = 5;
    static final int HOME_ASSISTANT = 6;
    static final int INPUTS = 7;

    static final int MAX_SHELF = 8;

    /** Part of the cached logo file name; bumping it regenerates every cached logo. */
    private static final int LOGO_VERSION = 2;

    // key, label, package, accent color, banner effect, logo scale
    private static final String[][] SHELF = {
            {"kinopoisk", "Кинопоиск", "ru.kinopoisk.tv", "FF5500", "", "1"},
            {"ivi", "Иви", "ru.ivi.client", "EA003D", "", "1"},
            {"premier", "PREMIER", "gpm.tnt_premier", "FFD600", "", "1"},
            {"vkvideo", "VK Видео", "com.vk.tv", "0077FF", "", "1"},
            {"youtube", "YouTube", "com.google.android.youtube.tv", "FF0033", "play", "1"},
            {"appletv", "Apple TV", "com.apple.atve.androidtv.appletv", "B8BCC6", "", "1.1"},
            {"netflix", "Netflix", "com.netflix.ninja", "E50914", "", "1"},
            {"prime", "Prime Video", "com.amazon.amazonvideo.livingroom", "1A98FF", "tint", "0.96"},
    };

    // live tv apps, tried in this order when no tuner input resolves
    static final String[] LIVE_TV_APPS = {
            "com.tcl.tv",
            "com.google.android.tv",
            "com.mediatek.wwtv.tvcenter",
            "com.sony.dtv.tvx",
    };

    static final int TILE_W = 384, TILE_H = 216;
    private static final Map<String, Bitmap> TILES = new HashMap<>();
    private static final Map<String, Bitmap> LOGOS = new HashMap<>();

    // system and vendor packages never offered in the app lists
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
            "com.google.android.play.games",
            "com.tcl.t_solo",
            "com.tcl.waterfall.overseas",
            "com.tcl.dashboard",
            "com.tcl.ocean.instructions",
            "com.tcl.guard",
            "com.homwee.factory",
            "com.mstar.android.tv.disclaimercustomization",
            "com.homwee.chtvmanager",
            "com.homwee.multiscreenshare",
            "com.xiaomi.mitv.manualhelp",
            "com.google.android.videos",
            "com.disney.starplus",
            "com.tcl.exhibit"
    ));

    /** App stores that can be opened, in order of preference. */
    private static final String[] STORES = {"com.android.vending", "com.amazon.venezia"};

    private HomeApps() {}

    /** The first installed app store that can be opened, or null. */
    static String storePackage(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : STORES) if (launchIntent(pm, pkg) != null) return pkg;
        return null;
    }

    /** A Home Assistant entity's tile, keyed by the entity. */
    static Item homeAssistant(HomeAssistant.Control control, String symbol) {
        return shortcut(HOME_ASSISTANT, control.entity, control.name, symbol);
    }

    /** The curated shelf, in order - branded logo, tile as fallback. */
    static List<Item> shelf(Context ctx, boolean generateMissing) {
        List<Item> out = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : shelfPackages(ctx)) {
            // The cap also applies to a saved list longer than MAX_SHELF.
            if (out.size() >= MAX_SHELF) break;
            Intent it = launchIntent(pm, pkg);
            if (it == null) continue; // not installed
            ResolveInfo ri = pm.resolveActivity(it, 0);
            String[] meta = known(pkg);
            Item app = new Item();
            app.kind = APP;
            app.pkg = pkg;
            if (meta == null) {
                // not one of the curated apps: its own label and tile
                app.key = pkg;
                app.label = ri != null ? String.valueOf(ri.loadLabel(pm)) : pkg;
                app.tile = appTile(ctx, null, pkg, 0);
            } else {
                app.key = meta[0];
                app.label = meta[1];
                // own asset first, else the logo traced from the app's banner
                app.logo = shelfLogo(ctx, meta[0], meta[2], meta[4], generateMissing);
                // logo-less apps get a tile tinted with the app's accent color
                if (app.logo == null) app.tile = appTile(ctx, meta[0], meta[2],
                        0xFF000000 | Integer.parseInt(meta[3], 16));
                // Ink is measured only for a logo; tile-only items keep 0.
                if (app.logo != null) app.logoInk = ink(app.logo);
                // optional dark variant of the own asset
                app.logoDark = ownLogoCached(ctx, meta[0] + "-dark");
                // Parsed from the table: "1.1" gives 1.1f.
                app.logoScale = Float.parseFloat(meta[5]);
            }
            out.add(app);
        }
        return out;
    }

    /** Shelf metadata for a package, or null if it isn't a curated app. */
    private static String[] known(String pkg) {
        for (String[] s : SHELF) if (s[2].equals(pkg)) return s;
        return null;
    }

    /** Saved shelf packages, or the installed curated defaults when nothing is saved. */
    static List<String> shelfPackages(Context ctx) {
        List<String> saved = Prefs.shelf();
        // A saved list is returned as it is, even when empty, and uninstalled entries are dropped
        // later by shelf().
        if (saved != null) return saved;
        List<String> found = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        for (String[] s : SHELF)
            if (found.size() < MAX_SHELF && launchIntent(pm, s[2]) != null) found.add(s[2]);
        return found;
    }

    /** Installed leanback apps for the settings picker: {package, label} pairs -
     *  curated defaults first, then everything else alphabetically. Hidden system stuff stays filtered. */
    static List<String[]> shelfCandidates(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<String[]> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // defaults first, fixed order, only the ones really installed
        for (String[] s : SHELF)
            if (launchIntent(pm, s[2]) != null && seen.add(s[2]))
                out.add(new String[]{s[2], s[1]});
        Intent probe = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<String[]> rest = new ArrayList<>();
        for (ResolveInfo r : pm.queryIntentActivities(probe, 0)) {
            String pkg = r.activityInfo.packageName;
            // This app and the hidden system packages are never offered, but the curated defaults
            // above are not checked against HIDDEN.
            if (pkg.equals(ctx.getPackageName()) || HIDDEN.contains(pkg)) continue;
            if (seen.add(pkg)) rest.add(new String[]{pkg, String.valueOf(r.loadLabel(pm))});
        }
        // Labels are compared in lower case so the order ignores capitals.
        Collections.sort(rest,
                (a, b) -> a[1].toLowerCase(Locale.ROOT).compareTo(b[1].toLowerCase(Locale.ROOT)));
        out.addAll(rest);
        return out;
    }

    /**
     * Shortcuts row: live tv (only if {@link #liveTv} resolves), one entry per
     * connected HDMI input, then "All Apps".
     */
    static List<Item> shortcuts(Context ctx) {
        List<Item> out = new ArrayList<>();
        if (liveTv(ctx) != null)
            out.add(shortcut(LIVE_TV, "live", Ui.tr("TV ao Vivo", "Live TV"), "tv"));
        out.addAll(inputs(ctx));
        out.add(shortcut(ALL_APPS, "all", Ui.tr("Todos os Apps", "All Apps"), "apps"));
        return out;
    }

    private static Item shortcut(int kind, String key, String label, String symbol) {
        Item it = new Item();
        it.kind = kind;
        it.key = key;
        it.label = label;
        it.symbol = symbol;
        return it;
    }

    /** Fully explicit action item. */
    static Item action(int kind, String key, String label, String symbol) {
        return shortcut(kind, key, label, symbol);
    }

    static Item settings() {
        return shortcut(SETTINGS, "settings", Ui.tr("Ajustes", "Settings"), "settings");
    }

    /** Drawer entries: all apps, home settings and the system TV settings. */
    static List<Item> drawerShortcuts() {
        List<Item> out = new ArrayList<>();
        out.add(shortcut(ALL_APPS, "all", Ui.tr("Todos os Apps", "All Apps"), "apps"));
        out.add(shortcut(SETTINGS, "settings", Ui.tr("Ajustes do Início", "Home Settings"), "settings"));
        out.add(shortcut(ANDROID_SETTINGS, "tv-settings", Ui.tr("Ajustes da TV", "TV Settings"), "tv_settings"));
        return out;
    }

    /** Plain app item keyed by its package. */
    static Item app(String key, String label) {
        Item it = new Item();
        it.kind = APP;
        it.key = key;
        it.pkg = key;
        it.label = label;
        return it;
    }

    /** Every source: live tv (if it resolves) plus all HDMI inputs, connected or not. */
    static List<Item> allInputs(Context ctx) {
        List<Item> out = new ArrayList<>();
        if (liveTv(ctx) != null)
            out.add(shortcut(LIVE_TV, "live", Ui.tr("TV ao Vivo", "Live TV"), "tv"));
        out.addAll(inputs(ctx, true));
        return out;
    }

    private static List<Item> inputs(Context ctx) {
        return inputs(ctx, false);
    }

    /** {@code includeAll}: false keeps only connected inputs, true lists every HDMI input. */
    private static List<Item> inputs(Context ctx, boolean includeAll) {
        List<Item> hdmi = new ArrayList<>();
        TvInputManager tim = (TvInputManager) ctx.getSystemService(Context.TV_INPUT_SERVICE);
        if (tim == null) return hdmi;
        List<TvInputInfo> hdmiIn = new ArrayList<>();
        // child inputs carry the name of the device plugged into their parent port
        Map<String, String> physicalName = new HashMap<>();
        try {
            for (TvInputInfo in : tim.getTvInputList()) {
                if (in.getType() != TvInputInfo.TYPE_HDMI) continue;
                // A child input stands for the device on its parent port. Its label is kept as the
                // parent's device name, and the child itself is not listed.
                if (in.getParentId() != null) {
                    physicalName.put(in.getParentId(),
                            String.valueOf(in.loadLabel(ctx)).trim());
                    continue;
                }
                hdmiIn.add(in);
            }
        } catch (RuntimeException e) {
            // Any failure while reading the list gives an empty inputs row instead of an
            // exception.
            return hdmi;
        }
        // Sorting by id keeps the position fallback for the port number the same on every call.
        Collections.sort(hdmiIn, (a, b) -> a.getId().compareTo(b.getId()));
        Pattern digit = Pattern.compile("(\\d)");
        for (int i = 0; i < hdmiIn.size(); i++) {
            TvInputInfo in = hdmiIn.get(i);
            // port number from the label, else the position in the sorted list
            Matcher m = digit.matcher(String.valueOf(in.loadLabel(ctx)));
            // Only the first single digit of the label counts: "HDMI 2" gives 2. A label without a
            // digit takes its position in the sorted list, counted from 1.
            int n = m.find() ? Integer.parseInt(m.group(1)) : i + 1;
            int state;
            try {
                state = tim.getInputState(in.getId());
            } catch (RuntimeException e) {
                // An input whose state can't be read is treated as disconnected.
                state = TvInputManager.INPUT_STATE_DISCONNECTED;
            }
            // Checked before loading labels, so disconnected inputs cost nothing when they are not
            // wanted.
            if (!includeAll && state != TvInputManager.INPUT_STATE_CONNECTED) continue;
            CharSequence cs = null;
            try {
                cs = in.loadCustomLabel(ctx);
            } catch (RuntimeException ignored) {}
            String device = physicalName.containsKey(in.getId())
                    ? physicalName.get(in.getId()) : "";
            String label = device;
            // a user-set label wins; the device name only while it is connected
            if (cs != null && cs.length() > 0) label = cs.toString();
            else if (device.isEmpty() || state != TvInputManager.INPUT_STATE_CONNECTED) label = "HDMI " + n;
            // A disconnected port without a custom label keeps the plain "hdmi" symbol. A non-null
            // but empty custom label still goes through deviceSymbol.
            String sym = (state != TvInputManager.INPUT_STATE_CONNECTED && cs == null)
                    ? "hdmi" : deviceSymbol(label);
            Item it = shortcut(INPUT, "hdmi" + n, label, sym);
            it.inputId = in.getId();
            it.number = String.valueOf(n);
            it.connected = state == TvInputManager.INPUT_STATE_CONNECTED;
            hdmi.add(it);
        }
        // Sorted by the port number as a string.
        Collections.sort(hdmi, (a, b) -> a.number.compareTo(b.number));
        return hdmi;
    }

    /** Device symbol by label: first word of the first row with a match, "hdmi" otherwise.
     *  Consoles come first, so 'playstation' isn't taken for a streaming box. */
    private static final String[][] DEVICE_WORDS = {
            {"gamepad", "playstation", "ps5", "ps4", "ps3", "xbox", "nintendo", "switch",
                    "steam deck", "console", "game"},
            {"play", "apple tv", "chromecast", "fire tv", "firetv", "roku", "shield",
                    "mi box", "tv box", "tvbox", "stick", "streaming", "google tv", "android tv"},
            {"speaker", "soundbar", "sound bar", "receiver", "denon", "yamaha", "marantz",
                    "onkyo", "bose", "sonos", "jbl", "audio", "home theater"},
            {"tv", "cable", "set-top", "decoder", "decodificador", "tuner", "sky", "claro", "vivo"},
    };

    static String deviceSymbol(String label) {
        String s = label == null ? "" : label.toLowerCase(Locale.ROOT);
        // Index 0 is the symbol returned and is never matched itself. "Apple TV" hits the
        // streaming row before the bare "tv" of the last row, so row order matters. A null label
        // matches nothing and gives "hdmi".
        for (String[] row : DEVICE_WORDS)
            for (int i = 1; i < row.length; i++) if (s.contains(row[i])) return row[0];
        return "hdmi";
    }

    /**
     * Installed leanback apps that are NOT drawn at home, sorted for the "all apps" view,
     * followed by the settings card.
     */
    static List<Item> others(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Set<String> drawn = new HashSet<>();
        List<String> pkgShelf = shelfPackages(ctx);
        // Only curated packages on the current shelf are left out; a non-curated package saved to
        // the shelf is still listed here.
        for (String[] s : SHELF) if (pkgShelf.contains(s[2])) drawn.add(s[2]);
        drawn.addAll(Arrays.asList(LIVE_TV_APPS));
        drawn.add(ctx.getPackageName());
        drawn.addAll(HIDDEN);

        Intent probe = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<Item> out = new ArrayList<>();
        Set<String> emitted = new HashSet<>(); // one item per package
        for (ResolveInfo r : pm.queryIntentActivities(probe, 0)) {
            String pkg = r.activityInfo.packageName;
            // An app with several leanback activities would otherwise appear once per activity.
            if (drawn.contains(pkg) || !emitted.add(pkg)) continue;
            Item it = new Item();
            it.kind = APP;
            it.pkg = pkg;
            it.key = pkg;
            it.label = String.valueOf(r.loadLabel(pm));
            it.tile = appTile(ctx, null, pkg, 0); // their own banner art or dark tile + icon
            out.add(it);
        }
        Collections.sort(out, (a, b) -> a.label.toLowerCase(Locale.ROOT)
                .compareTo(b.label.toLowerCase(Locale.ROOT)));
        // drop cached tiles of packages that are no longer listed
        synchronized (HomeApps.class) {
            // Shares the lock of the static synchronized appTile and symbolTile. Only keys with a
            // dot are package names; shelf keys such as "youtube" and symbol keys such as
            // "sellanor-settings" have none and are kept.
            TILES.keySet().removeIf(
                    k -> k.contains(".") && !emitted.contains(k));
        }
        // Added after sorting, so the settings card is always last.
        out.add(special(ctx, SETTINGS, "sellanor-settings", "EgoTV", "sparkles"));
        return out;
    }

    private static Item special(Context ctx, int kind, String key, String label, String symbol) {
        Item it = shortcut(kind, key, label, symbol);
        it.tile = symbolTile(ctx, key, symbol);
        return it;
    }

    /** Opens the item with a scale-up animation from the given view rectangle. */
    static boolean open(Activity a, Item it, View from, int x, int y, int w, int h) {
        Intent intent;
        switch (it.kind) {
            case APP:
                intent = it.uri == null ? launchIntent(a.getPackageManager(), it.pkg)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(it.uri)).setPackage(it.pkg);
                // Task reset only for plain launches; a deep link keeps the target's current task.
                if (intent != null && it.uri == null) intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                break;
            case LIVE_TV:
                intent = liveTv(a);
                break;
            case INPUT:
                intent = new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(it.inputId));
                break;
            case SETTINGS:
                intent = new Intent().setComponent(new ComponentName(a, SettingsActivity.class));
                break;
            case ANDROID_SETTINGS:
                intent = new Intent(Settings.ACTION_SETTINGS);
                break;
            default:
                return false;
        }
        if (intent == null) return false;
        // Required for every kind, including the launcher's own settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The start rectangle is kept at least 1×1 even when the view has no size yet.
            Bundle anim = ActivityOptions.makeScaleUpAnimation(
                    from, x, y, Math.max(w, 1), Math.max(h, 1)).toBundle();
            a.startActivity(intent, anim);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            AppLog.w("couldn't open " + it.label + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * What "Live TV" opens.
     *
     * 1. MTK tv center directly on the tuner input
     * 2. the tuner input's channel list through the TV Input Framework
     * 3. MTK tv center without a resolved input
     * 4. any installed live tv app
     * 5. null (the shortcut is hidden)
     */
    static Intent liveTv(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String tuner = tunerInput(ctx);
        Intent mtkCenter = launchIntent(pm, "com.mediatek.wwtv.tvcenter");
        // The tuner's channel URI is sent straight to the MTK component, so no other handler can
        // claim it.
        if (mtkCenter != null && tuner != null) {
            return new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(tuner))
                    .setComponent(mtkCenter.getComponent());
        }
        if (tuner != null) {
            Intent viaTif = new Intent(Intent.ACTION_VIEW,
                    TvContract.buildChannelsUriForInput(tuner));
            // Used only when some activity handles the channels URI; otherwise the next fallback
            // is tried.
            if (viaTif.resolveActivity(pm) != null) return viaTif;
        }
        if (mtkCenter != null) return mtkCenter;
        for (String pkg : LIVE_TV_APPS) {
            Intent it = launchIntent(pm, pkg);
            if (it != null) return it;
        }
        return null;
    }

    /** Input id of the unit's tuner (not a passthrough): a system "/HW" input first,
     *  then any system tuner, then the first tuner found. */
    static String tunerInput(Context ctx) {
        TvInputManager tim = (TvInputManager) ctx.getSystemService(Context.TV_INPUT_SERVICE);
        if (tim == null) return null;
        String vendor = null, first = null;
        try {
            for (TvInputInfo in : tim.getTvInputList()) {
                if (in.getType() != TvInputInfo.TYPE_TUNER
                        || in.isPassthroughInput()) continue;
                if (in.getServiceInfo() != null
                        && in.getServiceInfo().applicationInfo != null
                        && (in.getServiceInfo().applicationInfo.flags
                        & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // A system "/HW" input wins at once; other system tuners are only remembered.
                    if (in.getId().contains("/HW")) return in.getId();
                    if (vendor == null) vendor = in.getId();
                }
                // The first tuner of any kind, used only when no system tuner exists.
                if (first == null) first = in.getId();
            }
        } catch (RuntimeException ignored) {}
        return vendor != null ? vendor : first;
    }

    static Intent launchIntent(PackageManager pm, String pkg) {
        Intent i = pm.getLeanbackLaunchIntentForPackage(pkg);
        return i != null ? i : pm.getLaunchIntentForPackage(pkg);
    }

    /** Shelf logo: own asset, else the cached traced logo, else traced now from the banner
     *  when {@code generateMissing} (a ".none" marker remembers banners that gave nothing). */
    private static Bitmap shelfLogo(Context ctx, String key, String pkg, String fx,
                                    boolean generateMissing) {
        synchronized (LOGOS) {
            // containsKey rather than a null check, because a null logo is cached too and means
            // "no logo".
            if (LOGOS.containsKey(key)) return LOGOS.get(key);
        }
        Bitmap logo = ownLogo(ctx, key);
        File cache = logoFile(ctx, key, pkg);
        File none = new File(cache.getPath() + ".none");
        if (logo == null && cache.exists()) logo = BitmapFactory.decodeFile(cache.getPath());
        if (logo == null && !none.exists()) {
            // Returns without caching, so a later call with generateMissing set can still trace
            // the logo.
            if (!generateMissing) return null;
            // The effect string picks the tracing mode: "tint" recolors white marks, "play" fills
            // small holes.
            logo = bannerLogo(ctx, pkg, fx.equals("tint"), fx.equals("play"));
            saveLogo(logo, cache, none);
        }
        // Mipmaps keep the logo smooth when it is drawn much smaller than its traced size.
        if (logo != null) logo.setHasMipMap(true);
        synchronized (LOGOS) {
            LOGOS.put(key, logo);
            return logo;
        }
    }

    /** Cache file of a traced logo, named after the app's last update time and the logo version. */
    private static File logoFile(Context ctx, String key, String pkg) {
        long ts = 0;
        try {
            // Stays 0 when the package is gone, so the name then reads "key-0-v2.png".
            ts = ctx.getPackageManager().getPackageInfo(pkg, 0).lastUpdateTime; // regenerates after an app update
        } catch (PackageManager.NameNotFoundException ignored) {}
        File dir = new File(ctx.getCacheDir(), "logos");
        return new File(dir, key + "-" + ts + "-v" + LOGO_VERSION + ".png");
    }

    private static void saveLogo(Bitmap logo, File file, File none) {
        File dir = file.getParentFile();
        dir.mkdirs();
        // remove older cached versions of the same logo
        String prefix = file.getName().substring(0,
                file.getName().lastIndexOf('-', file.getName().lastIndexOf("-v") - 1));
        // The prefix is the key: in "youtube-123-v2.png" the dash before "-v2" and the dash before
        // the timestamp are found, leaving "youtube". Every cached version of this logo is
        // deleted, including its ".none" marker and the current file, before the new result is
        // written.
        File[] stale = dir.listFiles((d, n) -> n.matches(Pattern.quote(prefix) + "-\\d+-v\\d+\\.png(\\.none)?"));
        if (stale != null) for (File s : stale) s.delete();
        // Only one of the two files is written: the PNG when tracing worked, else the empty
        // marker. Since the name carries the app's update time, an updated app gets a fresh
        // attempt.
        try (FileOutputStream fos = new FileOutputStream(logo == null ? none : file)) {
            // with no logo an empty marker file is written so the failure is remembered
            if (logo != null) logo.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            AppLog.w("logo not saved: " + e.getMessage());
        }
    }

    /**
     * Share of opaque pixels (alpha above 128) on a sampled grid of the logo,
     * at least 0.08.
     */
    private static float ink(Bitmap b) {
        int W = b.getWidth(), H = b.getHeight();
        int opaque = 0, total = 0;
        // About 96 × 48 samples whatever the size: a 512 px wide logo is read every 5th column.
        for (int y = 0; y < H; y += Math.max(1, H / 48))
            for (int x = 0; x < W; x += Math.max(1, W / 96)) {
                if ((b.getPixel(x, y) >>> 24) > 128) opaque++;
                total++;
            }
        // An empty bitmap gives 0.4. A faint logo never reports less than 0.08.
        return total == 0 ? 0.4f : Math.max(0.08f, (float) opaque / total);
    }

    /**
     * Flood fill from the border marks the outside transparent area. Every other
     * transparent region is a hole; small holes whose opaque surroundings are
     * saturated on average are filled with white.
     */
    private static void fillHoles(int[] px, int W, int H) {
        boolean[] bg = new boolean[W * H];
        int[] queue = new int[W * H];
        int tail = 0;
        // Alpha below 128 is transparent here. Seeding both border rows and columns lets the fill
        // reach every outside region.
        for (int x = 0; x < W; x++)
            for (int y : new int[]{0, H - 1}) {
                int p = y * W + x;
                if (!bg[p] && (px[p] >>> 24) < 128) { bg[p] = true; queue[tail++] = p; }
            }
        for (int y = 0; y < H; y++)
            for (int x : new int[]{0, W - 1}) {
                int p = y * W + x;
                if (!bg[p] && (px[p] >>> 24) < 128) { bg[p] = true; queue[tail++] = p; }
            }
        // Each pixel is marked before it is queued, so it is queued at most once and W*H slots are
        // always enough.
        for (int head = 0; head < tail; head++) {
            int p = queue[head];
            int x = p % W, y = p / W;
            for (int q : new int[]{
                    x > 0 ? p - 1 : -1, x < W - 1 ? p + 1 : -1,
                    y > 0 ? p - W : -1, y < H - 1 ? p + W : -1}) {
                if (q >= 0 && !bg[q] && (px[q] >>> 24) < 128) { bg[q] = true; queue[tail++] = q; }
            }
        }
        // Every unmarked transparent pixel left now lies in a hole enclosed by opaque pixels.
        int[] region = new int[W * H];
        for (int s = 0; s < W * H; s++) {
            if (bg[s] || (px[s] >>> 24) >= 128) continue;
            int size = 0, n = 0;
            float satSum = 0;
            region[size++] = s;
            bg[s] = true; // reused as "visited"
            for (int i = 0; i < size; i++) {
                int p = region[i];
                int x = p % W, y = p / W;
                for (int q : new int[]{
                        x > 0 ? p - 1 : -1, x < W - 1 ? p + 1 : -1,
                        y > 0 ? p - W : -1, y < H - 1 ? p + W : -1}) {
                    if (q < 0) continue;
                    // An opaque pixel bordering several hole pixels is counted once for each, so
                    // long shared edges weigh more.
                    if ((px[q] >>> 24) >= 128) { // opaque neighbour: measure its saturation
                        satSum += sat(new float[]{((px[q] >> 16) & 0xFF) / 255f,
                                ((px[q] >> 8) & 0xFF) / 255f, (px[q] & 0xFF) / 255f});
                        n++;
                        continue;
                    }
                    if (!bg[q]) { bg[q] = true; region[size++] = q; }
                }
            }
            // Only holes under 5% of the area are filled: fewer than 16588 pixels at 768×432.
            if (n > 0 && satSum / n > 0.45f && size < W * H / 20)
                for (int i = 0; i < size; i++) px[region[i]] = 0xFFFFFFFF;
        }
    }

    // trims the logo and adds a transparent margin of 2% of its longer side
    private static Bitmap trimLogo(Bitmap logo) {
        Bitmap trimmed = trim(logo);
        // A 500 px wide logo gets a 10 px margin, and a small one never less than 2 px.
        int pad = Math.max(2, Math.round(Math.max(trimmed.getWidth(), trimmed.getHeight()) * 0.02f));
        Bitmap out = Bitmap.createBitmap(trimmed.getWidth() + 2 * pad, trimmed.getHeight() + 2 * pad,
                Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(trimmed, pad, pad, null);
        return out;
    }

    private static float lum(float[] c) { return c[0] * 0.2126f + c[1] * 0.7152f + c[2] * 0.0722f; }

    private static float sat(float[] c) {
        float mx = Math.max(c[0], Math.max(c[1], c[2])), mn = Math.min(c[0], Math.min(c[1], c[2]));
        // Black gives 0 instead of dividing by zero.
        return mx <= 0 ? 0 : (mx - mn) / mx;
    }

    private static void add(float[] s, int px, float wgt) {
        s[0] += ((px >> 16) & 0xFF) / 255f * wgt;
        s[1] += ((px >> 8) & 0xFF) / 255f * wgt;
        s[2] += (px & 0xFF) / 255f * wgt;
    }

    private static final float LOGO_TOL = 0.07f;       // distance from the background below which a pixel is background
    private static final float LOGO_INK = 0.22f;       // distance above which a pixel is fully logo

    /**
     * Traces the brand mark out of the app's TV banner: the background is estimated as a
     * bilinear blend of the smoothed edge bands, pixels close to it become transparent and
     * the rest is un-mixed from it. Returns null without a banner or when the mark covers
     * less than 1% or more than 60% of it.
     */
    private static Bitmap bannerLogo(Context ctx, String pkg, boolean tintWhite, boolean fillHoles) {
        Drawable banner = bannerDrawable(ctx, pkg);
        if (banner == null) return null;
        // Traced at twice the tile size (384×216) so the logo stays sharp when scaled.
        Bitmap full = Bitmap.createBitmap(768, 432, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(full);
        canvas.drawColor(0xFF15161C); // dark base under transparent banners
        banner.setBounds(0, 0, 768, 432);
        banner.draw(canvas);
        int[] px = new int[768 * 432];
        full.getPixels(px, 0, 768, 0, 0, 768, 432);
        full.recycle();

        // average colors of the left, right, top and bottom edge bands
        int band = Math.round(432 * 0.03f);
        // Each band is round(432 × 0.03) = 13 pixels deep, averaged per row or column.
        float[][] e0 = new float[432][3], e1 = new float[432][3], e2 = new float[768][3],
                e3 = new float[768][3];
        for (int y = 0; y < 432; y++)
            for (int i = 0; i < band; i++) {
                add(e0[y], px[y * 768 + i], 1f / band);
                add(e1[y], px[y * 768 + 767 - i], 1f / band);
            }
        for (int x = 0; x < 768; x++)
            for (int i = 0; i < band; i++) {
                add(e2[x], px[i * 768 + x], 1f / band);
                add(e3[x], px[(431 - i) * 768 + x], 1f / band);
            }
        // Windows of 25 and 41 samples reach 12 and 20 entries to each side, which flattens small
        // details near the edges.
        smooth(e0, 25);
        smooth(e1, 25);
        smooth(e2, 41);
        smooth(e3, 41);

        // The corners come from the ends of the top and bottom bands. The overall base color
        // averages these four, the band midpoints and the side midpoints.
        float[] b00 = e2[0], b10 = e2[767], b01 = e3[0], b11 = e3[767], base = new float[3];
        float[] topMid = e2[384], bottomMid = e3[384], leftMid = e0[216], rightMid = e1[216];
        for (int i = 0; i < 3; i++)
            base[i] = (b00[i] + b10[i] + b01[i] + b11[i] + topMid[i] + bottomMid[i] + leftMid[i] + rightMid[i]) / 8;
        float baseL = lum(base), baseS = sat(base);

        int[] out = new int[768 * 432];
        int logoPx = 0;
        float[] pred = new float[3], c = new float[3];
        for (int y = 0; y < 432; y++) {
            float ty = y / 431f;
            for (int x = 0; x < 768; x++) {
                float tx = x / 767f;
                // predicted background: blend of the edge bands minus the corner terms
                for (int ch = 0; ch < 3; ch++) {
                    // At x = 0 this reduces exactly to the left band, and at x = 767 to the right
                    // band. The prediction is not clamped and may leave 0..1.
                    pred[ch] = (1 - ty) * e2[x][ch] + ty * e3[x][ch]
                            + (1 - tx) * e0[y][ch] + tx * e1[y][ch]
                            - ((1 - tx) * (1 - ty) * b00[ch] + tx * (1 - ty) * b10[ch]
                            + (1 - tx) * ty * b01[ch] + tx * ty * b11[ch]);
                }
                int i = y * 768 + x;
                c[0] = ((px[i] >> 16) & 0xFF) / 255f;
                c[1] = ((px[i] >> 8) & 0xFF) / 255f;
                c[2] = (px[i] & 0xFF) / 255f;
                // Alpha comes from the RMS channel distance to the prediction. A difference of
                // 0.15 in every channel gives t = 0.53 and alpha ≈ 0.55.
                float a = smoothstep(LOGO_TOL, LOGO_INK,
                        (float) Math.sqrt(((c[0] - pred[0]) * (c[0] - pred[0])
                                + (c[1] - pred[1]) * (c[1] - pred[1])
                                + (c[2] - pred[2]) * (c[2] - pred[2])) / 3));
                // Anything under about one alpha step is skipped and left transparent. This also
                // keeps the division by a in the un-mix below bounded.
                if (a <= 0.004f) continue; // background stays transparent
                // un-mix the pixel from the predicted background
                for (int ch = 0; ch < 3; ch++)
                    c[ch] = clamp((c[ch] - (1 - a) * pred[ch]) / a);
                // The un-mix inverts c = a × logo + (1 - a) × background, so the pixel keeps its
                // own color without the banner's.
                float cl = lum(c), cs = sat(c);
                if (baseL > 0.6f && cl < 0.42f && cs < 0.3f) { // dark mark on a light banner turns white
                    c[0] = 1f; c[1] = 1f; c[2] = 1f;
                } else if (tintWhite && baseL <= 0.6f && baseL > 0.1f && baseS > 0.35f && cl > 0.7f && cs < 0.25f) {
                    vivid(pred, c); // white mark on a colored banner takes the banner's hue
                }
                out[i] = (Math.round(a * 255) << 24) | (Math.round(c[0] * 255) << 16)
                        | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
                // Only pixels more than half opaque count toward the coverage check.
                if (a > 0.5f) logoPx++;
            }
        }
        float frac = logoPx / (768f * 432f);
        // At 768×432, fewer than 3318 or more than 199066 such pixels gives no logo.
        if (frac < 0.01f || frac > 0.6f) return null;
        // Done on the full frame, before trimming, so the border flood fill still sees the whole
        // outside.
        if (fillHoles) fillHoles(out, 768, 432);
        return trimLogo(Bitmap.createBitmap(out, 768, 432, Bitmap.Config.ARGB_8888));
    }

    /** The launch activity's banner at 640 dpi, else the application banner. */
    private static Drawable bannerDrawable(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        try {
            Intent intent = launchIntent(pm, pkg);
            if (intent != null && intent.getComponent() != null) {
                ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
                if (info.getBannerResource() != 0) {
                    Resources r = pm.getResourcesForApplication(info.applicationInfo);
                    TypedValue value = new TypedValue();
                    r.getValue(info.getBannerResource(), value, true);
                    // Asks for 640 dpi so the banner is drawn from the largest density available.
                    Drawable d = r.getDrawableForDensity(info.getBannerResource(), 640, null);
                    if (d != null)
                        AppLog.w("TV banner for " + pkg + ": " + value.string
                                + " (" + d.getIntrinsicWidth() + "×" + d.getIntrinsicHeight() + ")");
                    return d;
                }
            }
            return pm.getApplicationBanner(pkg);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /** Box average over the given window, per channel. */
    private static void smooth(float[][] s, int win) {
        int n = s.length, half = win / 2;
        float[][] src = new float[n][];
        for (int i = 0; i < n; i++) src[i] = s[i].clone();
        for (int i = 0; i < n; i++) {
            float[] sum = new float[3];
            int cnt = 0;
            // Reads from the copy, so values already smoothed never feed later windows. Near the
            // ends the window shrinks: with 25, entry 0 averages 13 values.
            for (int j = Math.max(0, i - half); j <= Math.min(n - 1, i + half); j++) {
                for (int ch = 0; ch < 3; ch++) sum[ch] += src[j][ch];
                cnt++;
            }
            for (int ch = 0; ch < 3; ch++) s[i][ch] = sum[ch] / cnt;
        }
    }

    /** Bitmap from assets/logos/<key>.png, downsampled on decode, trimmed and scaled to at most 512px. */
    private static Bitmap ownLogo(Context ctx, String key) {
        Bitmap loaded = null;
        try {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            try (InputStream in = ctx.getAssets().open("logos/" + key + ".png")) {
                BitmapFactory.decodeStream(in, null, probe);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // The sample size doubles while the longer side halved again stays at 640 or more. A
            // 3000 px side decodes at sample 4, so 750 px.
            int side = Math.max(probe.outWidth, probe.outHeight);
            while (side / 2 / opts.inSampleSize >= 640) opts.inSampleSize *= 2;
            try (InputStream in = ctx.getAssets().open("logos/" + key + ".png")) {
                loaded = BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (IOException ignored) {
            // no own asset for this app
        }
        if (loaded != null) {
            Bitmap trimmed = trim(loaded);
            // Only scales down, to a longer side of 512; smaller logos keep their size.
            float f = Math.min(1f, 512f / Math.max(trimmed.getWidth(), trimmed.getHeight()));
            loaded = f < 1f ? Bitmap.createScaledBitmap(trimmed,
                    Math.max(1, Math.round(trimmed.getWidth() * f)),
                    Math.max(1, Math.round(trimmed.getHeight() * f)), true) : trimmed;
        }
        return loaded;
    }

    /** {@link #ownLogo}, cached (also when missing). */
    private static Bitmap ownLogoCached(Context ctx, String key) {
        synchronized (LOGOS) {
            // The "own:" prefix keeps these keys apart from the shelf keys in the same map; null
            // results are cached too.
            if (LOGOS.containsKey("own:" + key)) return LOGOS.get("own:" + key);
        }
        Bitmap own = ownLogo(ctx, key);
        synchronized (LOGOS) {
            LOGOS.put("own:" + key, own);
            return own;
        }
    }

    /** The hue of {@code rgb} at full brightness and a saturation of at least 0.55, into {@code out}. */
    private static void vivid(float[] rgb, float[] out) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Math.round(rgb[0] * 255), Math.round(rgb[1] * 255),
                Math.round(rgb[2] * 255), hsv);
        hsv[1] = Math.max(hsv[1], 0.55f);
        hsv[2] = 1f;
        int lit = Color.HSVToColor(hsv);
        out[0] = ((lit >> 16) & 0xFF) / 255f;
        out[1] = ((lit >> 8) & 0xFF) / 255f;
        out[2] = (lit & 0xFF) / 255f;
    }

    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }

    private static float clamp(float v) { return Math.max(0, Math.min(1, v)); }

    /** Tile cache keyed by shelf key or package: own logo tile, else banner, else icon on a dark tile. */
    private static synchronized Bitmap appTile(Context ctx, String key, String pkg, int accent) {
        String cacheKey = key != null ? key : pkg;
        // The shelf key is used for curated apps and the package otherwise, so the same package
        // can hold two entries.
        if (TILES.containsKey(cacheKey)) return TILES.get(cacheKey);
        // Only curated apps look for an own asset.
        Bitmap cover = key == null ? null : ownLogo(ctx, key);
        Bitmap tile = cover != null ? logoTile(cover, accent) : bannerTile(ctx, pkg);
        // iconTile never returns null, so every call yields a tile.
        if (tile == null) tile = iconTile(ctx, pkg);
        tile.setHasMipMap(true);
        TILES.put(cacheKey, tile);
        return tile;
    }

    private static Bitmap bannerTile(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        Drawable banner = null;
        try {
            Intent intent = launchIntent(pm, pkg);
            if (intent != null && intent.getComponent() != null) {
                ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
                if (info.getBannerResource() != 0) {
                    Resources r = pm.getResourcesForApplication(info.applicationInfo);
                    banner = r.getDrawableForDensity(info.getBannerResource(), 640, null);
                }
            }
            if (banner == null) banner = pm.getApplicationBanner(pkg);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // no banner: the icon fallback takes over
        }
        if (banner == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(TILE_W, TILE_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF15161C); // dark base under transparent banners
        banner.setBounds(0, 0, TILE_W, TILE_H);
        banner.draw(canvas);
        return bitmap;
    }

    /** The app icon centered on the dark tile. */
    private static Bitmap iconTile(Context ctx, String pkg) {
        Bitmap tile = darkTile();
        Canvas canvas = new Canvas(tile);
        Drawable icon = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            if (info.icon != 0) {
                try {
                    // the icon at 640 dpi, sharper than the default density
                    Resources res = pm.getResourcesForApplication(info);
                    icon = res.getDrawableForDensity(info.icon, 640, null);
                } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                    // falls back to the default icon below
                }
            }
            if (icon == null) icon = pm.getApplicationIcon(info);
        } catch (PackageManager.NameNotFoundException ignored) {
            // app gone: the tile stays empty
        }
        if (icon != null) {
            // 121 px square at (131.5, 47.5), with a corner radius of about 27 px.
            int sq = Math.round(TILE_H * 0.56f);
            float sqLeft = (TILE_W - sq) / 2f, sqTop = (TILE_H - sq) / 2f;
            if (icon instanceof AdaptiveIconDrawable) {
                // both adaptive layers, clipped to a rounded square
                AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) icon;
                Path clip = new Path();
                clip.addRoundRect(new RectF(sqLeft, sqTop, sqLeft + sq, sqTop + sq),
                        sq * 0.2237f, sq * 0.2237f, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(clip);
                // Adaptive layers are 108 units with 72 visible, 18 to each side, which is a
                // quarter of the visible size: 30 px here.
                int bleed = sq / 4; // adaptive layers extend past the visible area
                for (Drawable layer : new Drawable[]{adaptive.getBackground(),
                        adaptive.getForeground()}) {
                    if (layer == null) continue;
                    layer.setBounds(Math.round(sqLeft) - bleed, Math.round(sqTop) - bleed,
                            Math.round(sqLeft) + sq + bleed, Math.round(sqTop) + sq + bleed);
                    layer.draw(canvas);
                }
                canvas.restore();
            } else {
                // A plain icon is drawn 99 px square, smaller than the clipped adaptive square.
                int inner = Math.round(TILE_H * 0.46f);
                icon.setBounds((TILE_W - inner) / 2, (TILE_H - inner) / 2,
                        (TILE_W + inner) / 2, (TILE_H + inner) / 2);
                icon.draw(canvas);
            }
        }
        return tile;
    }

    private static final float LOGO_FILL = 0.56f;

    /** Logo centered on the dark tile with a glow of the accent color below; wide logos get a wider, lower box. */
    private static Bitmap logoTile(Bitmap logo, int accent) {
        Bitmap tile = darkTile();
        Canvas canvas = new Canvas(tile);
        Paint glow = new Paint();
        // The glow is centered below the bottom edge (y ≈ 248) with radius 288, fading from 38%
        // accent to transparent.
        glow.setShader(new RadialGradient(
                TILE_W / 2f, TILE_H * 1.15f, TILE_W * 0.75f,
                Ui.alpha(accent, 0.38f), 0, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, TILE_W, TILE_H, glow);
        float lw, lh;
        // A logo more than 1.35 times as wide as tall counts as wide: box 238 × 91 px instead of
        // 154 × 121.
        boolean wide = logo.getWidth() > 1.35f * logo.getHeight();
        float box = TILE_W * (wide ? 0.62f : 0.40f), boxH = TILE_H * (wide ? 0.42f : LOGO_FILL);
        // Fits both sides and may scale up: a 400 × 100 logo gets 0.595 and is drawn 238 × 59.5.
        float scale = Math.min(box / logo.getWidth(), boxH / logo.getHeight());
        lw = logo.getWidth() * scale;
        lh = logo.getHeight() * scale;
        canvas.drawBitmap(logo, null,
                new RectF((TILE_W - lw) / 2f, (TILE_H - lh) / 2f, (TILE_W + lw) / 2f, (TILE_H + lh) / 2f),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return tile;
    }

    private static Bitmap darkTile() {
        Bitmap tile = Bitmap.createBitmap(TILE_W, TILE_H, Bitmap.Config.ARGB_8888);
        Paint base = new Paint();
        base.setShader(new LinearGradient(0, 0, 0, TILE_H,
                0xFF2B2E3A, 0xFF17191F, Shader.TileMode.CLAMP));
        new Canvas(tile).drawRect(0, 0, TILE_W, TILE_H, base);
        return tile;
    }

    /** Dark tile with a centered symbol, cached by key. */
    private static synchronized Bitmap symbolTile(Context ctx, String key, String symbol) {
        if (TILES.containsKey(key)) return TILES.get(key);
        Bitmap tile = darkTile();
        Canvas canvas = new Canvas(tile);
        Symbols.draw(ctx, canvas, symbol,
                TILE_W / 2f, TILE_H / 2f, TILE_H * 0.36f, 0xF2FFFFFF);
        tile.setHasMipMap(true);
        TILES.put(key, tile);
        return tile;
    }

    /** Trims fully transparent borders (alpha up to 10); returns the bitmap itself if nothing is visible. */
    private static Bitmap trim(Bitmap b) {
        int W = b.getWidth(), H = b.getHeight();
        int[] row = new int[W];
        int bottom = -1, right = -1, left = W, top = H;
        for (int y = 0; y < H; y++) {
            b.getPixels(row, 0, W, 0, y, W, 1);
            for (int x = 0; x < W; x++) {
                // Alpha above 10 counts as visible, so faint anti-aliasing fringes are cut.
                if ((row[x] >>> 24) > 10) {
                    if (y < top) top = y;
                    if (x < left) left = x;
                    if (x > right) right = x;
                    bottom = y;
                }
            }
        }
        // A fully transparent bitmap comes back as the same object, not a copy.
        if (bottom < 0) return b;
        return Bitmap.createBitmap(b, left, top, right - left + 1, bottom - top + 1);
    }

    /** A home item: app, live tv, input or action. */
    static final class Item {
        String key, pkg, label, uri, number, inputId, symbol;
        Bitmap tile, logo, logoDark;
        /**
         * Only set for items that have a logo.
         */
        float logoInk; // share of opaque pixels in the logo
        float logoScale = 1f; // per-asset logo scale
        int kind;
        /**
         * Only inputs set this; every other item stays true.
         */
        boolean connected = true;
    }
}
