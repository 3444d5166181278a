package io.sellanor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Switches the TV between the original mode and the free mode over ADB. The free mode
 * replaces the home screen and the screensaver and turns off the stock launcher and other
 * preinstalled apps; the original mode turns everything back on. The state is kept in a file.
 */
final class HomeMode {
    static final String PKG = "io.sellanor";
    static final String HOME_ACTIVITY = PKG + "/" + PKG + ".HomeActivity";
    static final String SETTINGS_ACTIVITY = PKG + "/" + PKG + ".SettingsActivity";
    private static final String REMOTE_SERVICE = PKG + "/" + PKG + ".RemoteKeyService";
    static final String GOOGLE_HOME = "com.google.android.apps.tv.launcherx/.home.HomeActivity";
    static final String GOOGLE_SETUP = "com.google.android.tungsten.setupwraith";
    static final String TV_LAUNCHER = "com.google.android.tvlauncher";
    static final String TV_RECOMMENDATIONS = "com.google.android.tvrecommendations";
    /** The screensaver this APK hosts; Android 11 (API 30) uses a separate component. */
    static final String DREAM = PKG + "/" + PKG
            + (Build.VERSION.SDK_INT == 30 ? ".ScreensaverAlone" : ".Screensaver");
    /** Preinstalled apps that the free mode turns off. */
    static final String[] DEBLOAT = {
            "com.google.android.play.games",
            "com.google.android.youtube.tvmusic",
            "com.tcl.magiconnectfree",
            "com.tcl.miracast",
            "com.tcl.waterfall.overseas",
            "com.tcl.channelplus",
            "com.tcl.messagebox",
            "com.tcl.usercenter",
            "com.tcl.exhibit",
            "com.tcl.esticker",
            "com.tcl.hotelmenu",
            "com.tcl.repairguide",
            "com.tcl.ocean.instructions",
            "com.tcl.logkit",
            "tv.anoki.acr.anokiacroptin",
            "fusion.android.tv.demo",
            "com.expressluck.tvhelpmanual",
            "com.homwee.aipont",
            "com.homwee.help",
            "com.miui.tv.analytics",
            "com.xiaomi.statistic",
            "com.mitv.tvhome.mitvplus",
            "com.xm.webcontent",
    };
    /** Assistant packages; the original mode does not turn these back on by itself. */
    static final String[] ASSISTANT = {
            "com.google.android.katniss",
            "com.android.hotwordenrollment.okgoogle",
    };

    static final String ORIGINAL = "original";
    static final String FREE = "free";

    /**
     * Packages that are never turned off: Google services, the Android core, SystemUI,
     * WebView, this app, and the manufacturers' system and factory packages.
     */
    private static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(
            "com.tcl.ttvs", "com.tvos", "com.tcl.systemserver", "com.tcl.systemui.plugin",
            "com.tcl.tv", "com.tcl.tvinput", "com.tcl.hearaid", "com.dolby.android.audio.service",
            "com.tcl.globalkeyoverlay", "com.tcl.autopair", "com.tcl.UpdatePeripheral",
            "com.tcl.dashboard", "com.tcl.suspension", "com.tcl.providers.config",
            "com.tcl.gamebar", "com.tcl.airplay2", "com.mirakulo.astrotv.service",
            "com.tcl.initsetup", "com.tcl.useragreement", "com.tcl.factory.view",
            "com.tcl.guard", "com.tcl.t_solo",
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending",
            "com.google.android.apps.mediashell", "com.google.android.tv.remote.service",
            "com.google.android.inputmethod.latin", "com.google.android.webview",
            "com.android.tv.settings", "com.android.systemui", "android", PKG,
            "org.droidtv", "org.droidtv.ambisvc", "org.droidtv.ui.strings",
            "org.droidtv.tv.packageinfo", "org.droidtv.icp", "org.droidtv.gel", "org.droidtv.eum",
            "com.mediatek.tv.service", "com.mediatek.tvinput", "com.mediatek.network",
            "com.mediatek.wwtv.tvcenter", "com.mediatek.wwtv.setupwizard", "com.mediatek.tv.factory",
            "mediatek.factorymenu.ui", "com.tpv.xmic.ots.cms.client",
            "com.express.bt.autopair", "com.mediatek.autopair", "com.mediatek.hotkey.dispatcher",
            "com.mediatek.android.tv.globalkeyoverlay", "com.cltv.fast", "com.mediatek.wwtv.mediaplayer",
            "com.mediatek.androidbox", "com.expressluck.facmenu", "com.express.at.factory.factorymanager",
            "com.at.factory.androidtvaidlservice", "com.cvte.tv.at", "com.cvte.tv.fac.aging",
            "com.express.fac.test", "com.mediatek.tv.factorykey", "com.mediatek.testpq",
            "com.mediatek.overlay.tvcenter", "com.mediatek.overlay.tvsettings",
            "com.homwee.overlay.tvservice", "com.homwee.synckey", "com.homwee.upgrade",
            "com.homwee.dmt.upgrade", "com.homwee.factory", "com.homwee.chinstallapk",
            "com.homwee.chtvmanager", "com.mstar.android.tv.disclaimercustomization",
            "mitv.service", "com.mi.bluetooth", "com.mitv.livetv.ci_mediatek",
            "com.xiaomi.tvqs.overseas", "com.mitv.tvlock", "com.xiaomi.mitv.updateservice",
            "com.xiaomi.android.tvsetup.partnercustomizer", "com.mitv.overseaservice",
            "com.xiaomi.mitv.tvmanager", "com.xiaomi.wfdsinkhelperservice",
            "com.mitv.milinkservice", "com.xiaomi.mitv.smartshare",
            "android.autoinstalls.config.xiaomi.amelie"));

    /** Keeps one mode transition at a time. */
    private static final Object RUN = new Object();
    /** Serializes reads and writes of the state file. */
    private static final Object FILE_LOCK = new Object();
    /** One package/class entry of the accessibility services setting. */
    private static final Pattern SERVICE = Pattern.compile("[\\w.]+/[\\w.$]+");

    /** The notification listener that NowPlaying runs as. */
    private static final String LISTENER = PKG + "/" + PKG + ".NowPlaying";
    /**
     * Set for a model where turning the stock home off leaves the TV unusable unless the free
     * mode can turn it back on; no model is known to in this build.
     */
    static final boolean BRICKS = false;

    private HomeMode() {
    }

    /** A device that is not a TV: the home switch is not offered there. */
    static boolean phone(Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    static String phoneText() {
        return Ui.tr("Home Screen switching is only for TVs, and this device isn't one.");
    }

    static String bricksText() {
        return Ui.tr("On this TV the switch is only safe over ADB: turn on debugging first.");
    }

    /** Grants what-is-playing access over ADB, off the main thread, and records whether it took. */
    static void nowPlayingAccess(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try (Adb adb = Adb.connect(app, 10000, null)) {
                adb.shell("cmd notification allow_listener " + LISTENER);
            } catch (IOException e) {
                AppLog.w("now playing access: " + e.getMessage());
                return;
            }
            Capabilities.prove(app, Capabilities.LISTENER, NowPlaying.allowed(app));
        }).start();
    }

    static void request(Context context, String mode) {
        ModeJob.schedule(context, "apply", mode, 0);
    }

    static void requestRevertHome(Context context) {
        ModeJob.schedule(context, "revert", null, 0);
    }

    /** After a boot, checks the remote-buttons service and then the saved mode. */
    static void bootCheck(Context context) {
        // This runs 30 s after boot, and the mode check runs 45 s after boot.
        ensureRemoteService(context, 30000);
        ModeJob.schedule(context, "verify", null, 45000);
    }

    /** Schedules a check of the saved mode right away. */
    static void verify(Context context) {
        ModeJob.schedule(context, "verify", null, 0);
    }

    /** Schedules a check of the remote-buttons accessibility service, where it is supported. */
    static void ensureRemoteService(Context context, long delayMs) {
        if (RemoteKeys.supported()) {
            ModeJob.schedule(context, "remote", null, delayMs);
        }
    }

    /** Turns the remote-buttons service on now, if the free mode is on. */
    static void ensureRemoteServiceNow(Context context) {
        if (!RemoteKeys.supported()) {
            return;
        }
        // The service is only wanted in free mode.
        if (!FREE.equals(HomeMode.state(context).optString("mode"))) {
            return;
        }
        try (Adb adb = Adb.connect(context, 10000, null)) {
            remoteService(context, adb, true);
        } catch (IOException e) {
            AppLog.w("remote buttons service: " + e.getMessage());
        }
    }

    /**
     * Turns the remote-buttons accessibility service on or off, leaving every other
     * enabled service in place. Nothing is written if the setting already matches, or if
     * it holds an entry that is not a plain package/class pair.
     */
    private static void remoteService(Context context, Adb adb, boolean enable) throws IOException {
        String saved = adb.shell("settings get secure enabled_accessibility_services").trim();
        // The settings command prints "null" for an unset value, and that must not become an
        // entry.
        if (saved.equals("null")) {
            saved = "";
        }
        List<String> keep = new ArrayList<>();
        for (String part : saved.split(":")) {
            // Our own entry is dropped here and added back at the end only when enabling.
            if (part.isEmpty() || part.equals(REMOTE_SERVICE)) {
                continue;
            }
            // Never write back a value we do not recognise.
            if (!SERVICE.matcher(part).matches()) {
                AppLog.w("accessibility services left as they are: unexpected entry");
                return;
            }
            keep.add(part);
        }
        // This checks the raw setting rather than keep, which never holds our entry.
        boolean present = saved.contains(REMOTE_SERVICE);
        if (enable == present) {
            return;
        }
        List<String> target = new ArrayList<>(keep);
        if (enable) {
            JSONObject state = state(context);
            // Remembers whether accessibility was off, so turning the service off can restore that.
            try {
                // This is recorded only when turning on. Turning off uses it to decide whether
                // accessibility goes back off.
                state.put("accessibilityWasOff",
                        !"1".equals(adb.shell("settings get secure accessibility_enabled").trim()));
            } catch (org.json.JSONException ignored) {
            }
            save(context, state);
            target.add(REMOTE_SERVICE);
        }
        // An empty list deletes the setting instead of writing an empty value.
        adb.shell(target.isEmpty()
                ? "settings delete secure enabled_accessibility_services"
                : "settings put secure enabled_accessibility_services '"
                        + String.join(":", target) + "'");
        if (enable) {
            adb.shell("settings put secure accessibility_enabled 1");
        } else if (target.isEmpty() && state(context).optBoolean("accessibilityWasOff")) {
            adb.shell("settings put secure accessibility_enabled 0");
        }
        AppLog.w("remote buttons service " + (enable ? "on" : "off"));
    }

    static void applyNow(Context context, String mode) {
        // One lock covers the whole transition, including ADB waits of up to 120 s, so verify,
        // revert and memory jobs wait for it.
        synchronized (RUN) {
            if (FREE.equals(mode)) {
                applyFree(context);
            } else {
                applyOriginal(context);
            }
        }
    }

    private static void applyFree(Context context) {
        JSONObject state = state(context);
        try (Adb adb = connect(context, state)) {
            String home = originalHome(state);
            // A recorded home that is our own package is never kept, so a later revert cannot
            // point back at this app. The TV's current holder is asked instead, and an empty
            // result means no home is known.
            if (home.isEmpty() || home.startsWith(HOME_ACTIVITY.split("/")[0] + "/")) {
                String current = currentHome(adb);
                if (current != null) {
                    home = realHome(current);
                } else {
                    home = "";
                }
            }
            // What was there before: the saved screensaver or, if none, the default one.
            String dream = originalDream(state);
            if (dream.isEmpty()) {
                dream = defaultDream(adb);
            }
            // The state is read again rather than reusing the earlier object, so anything saved
            // meanwhile is kept.
            JSONObject save = state(context);
            save.put("originalHome", home)
                    .put("originalDream", dream);
            String screensaver = adb.shell("settings get secure screensaver_components").trim();
            // The list is recorded only while it does not hold our own component. A second switch
            // to free mode therefore never overwrites the TV's original list with ours.
            if (!screensaver.contains(PKG + "/")) {
                // A list with any malformed entry is saved as "", which later means the setting
                // gets cleared.
                save.put("originalScreensaver", safeComponents(screensaver));
            }
            save(context, save);

            // Turning off a package that saved Wi-Fi networks would erase those networks.
            Set<String> owners = wifiOwners(adb);
            boolean setupHome = setupIsHome(adb);
            // Since && binds tighter than ||, this reads as (setupHome and the setup saved Wi-Fi)
            // or (the original home's package saved Wi-Fi). A null home package is never in the
            // set. The throw comes after originalHome and originalDream were saved, so the next
            // attempt reuses them.
            if (setupHome && owners.contains(GOOGLE_SETUP) || owners.contains(packageOf(home))) {
                throw new IOException(Ui.tr(
                        "a configuração inicial da TV salvou o Wi-Fi, e desligá-la apagaria essas redes. "
                        + "Em Configurações → Rede e Internet, esqueça a rede e conecte de novo "
                        + "(as fora de alcance não aparecem lá: o Claude Code apaga pelo computador) "
                        + "e tente outra vez.",
                        "the TV's first setup saved the Wi-Fi, and turning it off would erase "
                        + "those networks. In Settings → Network & Internet, forget the network "
                        + "and connect again (networks out of range don't show there: Claude "
                        + "Code can remove them from your computer), then try once more.",
                        "la configuración inicial del TV guardó el Wi-Fi, y desactivarla "
                        + "borraría esas redes. En Ajustes → Red e Internet, olvida la red y "
                        + "vuelve a conectarte (las fuera de alcance no aparecen ahí: "
                        + "Claude Code las borra desde la computadora) y vuelve a intentarlo."));
            }

            // Measures the original home once, before it is replaced.
            if (metrics(save, ORIGINAL) == null && !home.isEmpty()) {
                // The original home is measured only once, while it is still the home and only if
                // one is known.
                busy(context,
                        Ui.tr("Medindo o Início original…", "Measuring the original home screen…"));
                measureHomeTime(context, adb, ORIGINAL);
                measureMemory(context, adb, ORIGINAL);
            }

            busy(context,
                    Ui.tr("Trocando o Início e a tela de descanso…",
                            "Switching the home screen and screensaver…"));
            Watchdog.clear(context);
            // A rejected home throws before the mode is saved as free, so the state still says
            // original.
            check(adb.shell("cmd package set-home-activity " + HOME_ACTIVITY), "Success",
                    Ui.tr("o Android não aceitou o novo Início", "Android didn't accept the new home screen"));
            adb.shell("settings put secure screensaver_components " + DREAM);
            JSONObject trans = state(context);
            // The mode is saved as free before any app is turned off. If the run stops midway,
            // verifyNow still treats the TV as free and turns off whatever is left.
            trans.put("mode", FREE).put("homeReverted", false).put("setupHome", setupHome);
            save(context, trans);

            // Turns the target apps off; each one is saved as soon as it goes off.
            List<String> targets = targets(home, dream, setupHome);
            // This starts from the earlier record, so packages turned off by a previous run stay
            // listed.
            Set<String> disabled = new HashSet<>(stringList(state(context), "disabled"));
            Set<String> installed = packages(adb, "");
            int done = 0;
            for (String pkg : targets) {
                done++;
                busy(context, Ui.tr("Desligando apps (", "Turning off apps (") + done + "/"
                        + targets.size() + ")…");
                // Protected and uninstalled packages are skipped, and so are Wi-Fi owners, since
                // turning those off would erase saved networks.
                if (PROTECTED.contains(pkg) || !installed.contains(pkg) || owners.contains(pkg)) {
                    continue;
                }
                String out = adb.shell("pm disable-user --user 0 " + pkg);
                // Only output containing "disabled-user" counts as success. Anything else is
                // logged and left out of the record, so the original mode will not try to enable
                // it.
                if (!out.contains("disabled-user")) {
                    AppLog.w("could not turn off " + pkg + ": " + out.trim());
                    continue;
                }
                disabled.add(pkg);
                // The file is saved after each package, so an interrupted run still records
                // everything it turned off and the original mode can turn it back on. The state is
                // read again here so the busy text just written is kept.
                save(context, state(context).put("disabled", new org.json.JSONArray(sorted(disabled))));
            }

            JSONObject finished = state(context);
            finished.put("mode", FREE)
                    .put("since", System.currentTimeMillis())
                    .put("homeReverted", false)
                    .put("disabled", new org.json.JSONArray(sorted(disabled)))
                    .put("setupHome", setupHome);
            save(context, finished);
            // A failure here is only logged, and the switch still counts as done.
            if (RemoteKeys.supported()) {
                try {
                    remoteService(context, adb, true);
                } catch (IOException e) {
                    AppLog.w("remote buttons service: " + e.getMessage());
                }
            }
            notice(context, Ui.tr(
                    "EgoTV ligado: Início e tela de descanso novos, " + disabled.size() + " apps desligados.",
                    "EgoTV is on: new home screen and screensaver, " + disabled.size() + " apps turned off."));
            busy(context, Ui.tr("Medindo o EgoTV…", "Measuring EgoTV…"));
            measureHomeTime(context, adb, FREE);
            done(context, null);
            // Shows the new home screen.
            adb.shell("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
            // Memory is measured two minutes later. measureMemoryNow skips it if the mode has
            // changed by then.
            ModeJob.schedule(context, "memory", FREE, 120000);
        } catch (Exception e) {
            done(context, Ui.tr("Não deu para ligar o EgoTV: ", "Couldn't turn on EgoTV: ")
                    + (Ui.ru ? Russian.text(e.getMessage() == null ? "" : e.getMessage())
                    : e.getMessage()));
        }
    }

    private static void applyOriginal(Context context) {
        JSONObject state = state(context);
        try (Adb adb = connect(context, state)) {
            busy(context, Ui.tr("Religando os apps…", "Turning the apps back on…"));
            String home = originalHome(state);
            // Everything recorded as off goes back on, plus the home, setup and screensaver packages.
            Set<String> pending = new HashSet<>(stringList(state, "disabled"));
            // Passing true always includes the setup package. DEBLOAT and ASSISTANT packages come
            // back only if the record lists them as turned off.
            for (String pkg : targets(home, originalDream(state), true)) {
                if (!Arrays.asList(DEBLOAT).contains(pkg) && !Arrays.asList(ASSISTANT).contains(pkg)) {
                    pending.add(pkg);
                }
            }
            Set<String> installed = packages(adb, "");
            List<String> left = new ArrayList<String>();
            int done = 0;
            // Sorting gives a stable order. The count includes packages that are not installed.
            for (String pkg : sorted(pending)) {
                done++;
                busy(context, Ui.tr("Religando apps (", "Turning apps back on (") + done + "/"
                        + pending.size() + ")…");
                if (!installed.contains(pkg)) {
                    continue;
                }
                // Packages whose output lacks "new state: enabled" become the new record
                // below, so the next switch to original mode retries them.
                if (!adb.shell("pm enable " + pkg).contains("new state: enabled")) {
                    left.add(pkg);
                }
            }
            busy(context, Ui.tr("Devolvendo o Início original…",
                    "Restoring the original home screen…"));
            // This is reported in the final notice, but a failure does not stop the rest.
            boolean homeOk = restoreHome(adb, home);
            restoreScreensaver(adb, state);
            // Best-effort.
            try {
                remoteService(context, adb, false);
            } catch (IOException e) {
                AppLog.w("remote buttons service: " + e.getMessage());
            }
            JSONObject finished = state(context);
            finished.put("mode", ORIGINAL)
                    .put("since", System.currentTimeMillis())
                    .put("homeReverted", false)
                    .put("disabled", new org.json.JSONArray(left));
            save(context, finished);
            if (left.isEmpty() && homeOk) {
                notice(context, Ui.tr("Modo original: Início, tela de descanso e apps de fábrica de volta.",
                        "Original mode: the factory home screen, screensaver and apps are back."));
            } else {
                List<String> problems = new ArrayList<String>(left);
                if (!homeOk) {
                    problems.add(Ui.tr("o Início original", "the original home screen"));
                }
                notice(context, Ui.tr("Modo original, mas não consegui religar: ",
                        "Original mode, but I couldn't turn back on: ")
                        + String.join(", ", problems) + ".");
            }
            busy(context, Ui.tr("Medindo o Início original…",
                    "Measuring the original home screen…"));
            measureHomeTime(context, adb, ORIGINAL);
            done(context, null);
            // Shows the original home screen.
            adb.shell("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
            ModeJob.schedule(context, "memory", ORIGINAL, 120000);
        } catch (Exception e) {
            done(context, Ui.tr("Não deu para voltar ao original: ",
                    "Couldn't go back to the original: ")
                    + (Ui.ru ? Russian.text(e.getMessage() != null ? e.getMessage() : "") : e.getMessage()));
        }
    }

    /** Puts the original home back, whatever it was. Reports whether it worked. */
    private static boolean restoreHome(Adb adb, String home) throws IOException {
        // When no home is recorded, the Google TV home is used if its package is installed.
        if (home.isEmpty() && adb.shell("pm path " + packageOf(GOOGLE_HOME))
                .contains("package:")) {
            home = GOOGLE_HOME;
        }
        if (!home.isEmpty()) {
            // The home only shows up as a home if the app is on.
            adb.shell("pm enable " + packageOf(home));
            if (adb.shell("cmd package set-home-activity '" + home + "'").contains("Success")) {
                return true;
            }
        }
        // Otherwise release the role so the system picks a launcher on its own.
        adb.shell("cmd role remove-role-holder --user 0 android.app.role.HOME " + PKG);
        // This reports success only if we no longer hold the role, even when no launcher was
        // named.
        return !homeHolder(adb).contains(PKG);
    }

    /** Puts the original home screen back when our home crashes 3 times in a row (free mode). */
    static void revertHomeNow(Context context) {
        synchronized (RUN) {
            JSONObject state = state(context);
            try (Adb adb = Adb.connect(context, 10000, null)) {
                // This returns only when we do not hold the Home role and the mode is not free or
                // the home was already reverted. While we still hold the role, the revert runs
                // even in original mode.
                if (!homeHolder(adb).contains(PKG)
                        && (!FREE.equals(state.optString("mode")) || state.optBoolean("homeReverted"))) {
                    return;
                }
                String home = originalHome(state);
                // The setup package is turned on even when the home cannot be restored.
                adb.shell("pm enable " + GOOGLE_SETUP);
                if (!restoreHome(adb, home)) {
                    AppLog.w("could not give the home screen back");
                    return;
                }
                // The home, setup and screensaver packages stay on, so they leave the record.
                String homePkg = packageOf(home);
                String dreamPkg = packageOf(originalDream(state));
                if (dreamPkg != null) {
                    adb.shell("pm enable " + dreamPkg);
                }
                org.json.JSONArray remaining = new org.json.JSONArray();
                for (String pkg : stringList(state, "disabled")) {
                    // The setup, home and screensaver packages were just turned on, so they leave
                    // the record. Everything else stays listed for the original mode to turn back
                    // on.
                    if (!pkg.equals(GOOGLE_SETUP) && !pkg.equals(homePkg) && !pkg.equals(dreamPkg)) {
                        remaining.put(pkg);
                    }
                }
                // Back to the screensaver the TV had.
                restoreScreensaver(adb, state);
                // homeReverted makes verifyNow stop restoring our home and screensaver and stop
                // turning those three packages off.
                state.put("homeReverted", true).put("disabled", remaining);
                save(context, state);
                notice(context,
                        Ui.tr("O Início do EgoTV caiu 3 vezes seguidas; voltei para o Início original.",
                                "EgoTV's home screen crashed 3 times in a row; I switched back to the original one."));
                adb.shell("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
            } catch (Exception e) {
                AppLog.w("could not give the home screen back: " + e.getMessage());
            }
        }
    }

    /**
     * Re-checks the free mode against the TV: turns back off what should be off, and puts
     * our home and screensaver back, then reports what changed and whether the TV was updated.
     */
    static void verifyNow(Context context) {
        synchronized (RUN) {
            JSONObject state = state(context);
            String fingerprint = Build.FINGERPRINT;
            // There is no stored fingerprint on the first run, so the current one is used as the
            // default and the TV does not count as updated.
            boolean upgraded = !fingerprint.equals(state.optString("fingerprint", fingerprint));
            try {
                // This clears a busy text left by a run that never finished. It is saved before
                // the mode check, so the fingerprint is tracked in original mode as well.
                state.put("fingerprint", fingerprint).remove("busy");
                save(context, state);
            } catch (org.json.JSONException ignored) {
            }
            if (!FREE.equals(state.optString("mode"))) {
                return; // Only the free mode needs checking.
            }
            List<String> changed = new ArrayList<>();
            try (Adb adb = Adb.connect(context, 10000, null)) {
                Set<String> installed = packages(adb, "");
                Set<String> off = packages(adb, "-d");
                Set<String> owners = wifiOwners(adb);
                boolean homeReverted = state.optBoolean("homeReverted");
                String home = originalHome(state);
                Set<String> expected = new HashSet<>(stringList(state, "disabled"));
                String dream = originalDream(state);
                // A missing setupHome is treated as true, so the setup package counts as a target.
                for (String pkg : targets(home, dream, state.optBoolean("setupHome", true))) {
                    // After a revert, the original home, the setup and the screensaver stay on.
                    if (!homeReverted || (!pkg.equals(packageOf(home))
                            && !pkg.equals(GOOGLE_SETUP) && !pkg.equals(packageOf(dream)))) {
                        expected.add(pkg);
                    }
                }
                // The new record starts from the old one. Entries are never dropped here, even if
                // they are now protected or no longer installed.
                Set<String> next = new HashSet<>(stringList(state, "disabled"));
                for (String pkg : sorted(expected)) {
                    if (PROTECTED.contains(pkg) || !installed.contains(pkg) || owners.contains(pkg)) {
                        continue;
                    }
                    // A package that is already off is recorded but not reported as changed.
                    if (off.contains(pkg)) {
                        next.add(pkg);
                    } else if (adb.shell("pm disable-user --user 0 " + pkg).contains("disabled-user")) {
                        next.add(pkg);
                        changed.add(pkg);
                    }
                }
                if (!homeReverted && !homeHolder(adb).contains(PKG)) {
                    adb.shell("cmd package set-home-activity " + HOME_ACTIVITY);
                    changed.add(Ui.tr("o Início", "the home screen"));
                }
                if (!homeReverted) {
                    List<String> savers = Arrays.asList(
                            adb.shell("settings get secure screensaver_components").trim().split(","));
                    // Our component must appear as an exact entry of the comma-separated list.
                    // Only then is the setting left alone.
                    if (!savers.contains(DREAM)) {
                        adb.shell("settings put secure screensaver_components " + DREAM);
                        changed.add(Ui.tr("a tela de descanso", "the screensaver"));
                    }
                }
                // The file is read again rather than reusing the object read at the start, so
                // anything saved meanwhile is kept.
                JSONObject update = state(context);
                update.put("disabled", new org.json.JSONArray(sorted(next)));
                save(context, update);
            } catch (Exception e) {
                notice(context, Ui.tr("Não consegui conferir o EgoTV: ",
                        "Couldn't check EgoTV: ")
                        + (Ui.ru ? Russian.text(e.getMessage() == null ? "" : e.getMessage())
                        : e.getMessage()));
                return;
            }
            if (!changed.isEmpty()) {
                notice(context, (upgraded
                        ? Ui.tr("A atualização da TV religou ", "The TV update turned back on ")
                        : Ui.tr("Desliguei o que faltava: ", "Turned off what was missing: "))
                        + String.join(", ", changed) + ".");
            } else if (upgraded) {
                notice(context, Ui.tr("A TV foi atualizada; o EgoTV continua igual.",
                        "The TV was updated; EgoTV is still on."));
            }
        }
    }

    /**
     * What gets turned off in free mode: the original home's package (with the
     * recommendations feed for the old launcher), the Google setup when it can serve as a
     * home, the screensaver's package, and the preinstalled apps in DEBLOAT.
     */
    private static List<String> targets(String home, String dream, boolean setupHome) {
        List<String> out = new ArrayList<>();
        String homePkg = packageOf(home);
        // Our own package is never a target.
        if (homePkg != null && !homePkg.equals(PKG)) {
            out.add(homePkg);
        }
        if (TV_LAUNCHER.equals(homePkg)) {
            out.add(TV_RECOMMENDATIONS);
        }
        if (setupHome) {
            out.add(GOOGLE_SETUP);
        }
        String dreamPkg = packageOf(dream);
        // The screensaver's package is not added twice when it is the home's package.
        if (dreamPkg != null && !dreamPkg.equals(PKG) && !dreamPkg.equals(homePkg)) {
            out.add(dreamPkg);
        }
        Collections.addAll(out, DEBLOAT);
        return out;
    }

    /** Returns the current home activity, or null if there is none or it is our own. */
    private static String currentHome(Adb adb) throws IOException {
        String holder = homeHolder(adb);
        if (holder.isEmpty() || holder.contains(PKG)) {
            return null;
        }
        for (String line : adb.shell("cmd package query-activities --brief --user 0 "
                + "-a android.intent.action.MAIN -c android.intent.category.HOME").split("\n")) {
            line = line.trim();
            // If the role has more than one holder separated by ';', no line starts with that
            // whole string, and null is returned.
            if (line.startsWith(holder + "/")) {
                return line;
            }
        }
        return null;
    }

    /** Which package holds the Home role; falls back to resolving the HOME intent. */
    private static String homeHolder(Adb adb) throws IOException {
        String out = adb.shell("cmd role get-role-holders --user 0 android.app.role.HOME").trim();
        // One or more package names separated by ';' are accepted as they are. Empty or error
        // output falls back to resolving the HOME intent.
        if (out.matches("[\\w.]+(;[\\w.]+)*")) {
            return out;
        }
        String[] lines = adb.shell("cmd package resolve-activity --brief --user 0 "
                + "-a android.intent.action.MAIN -c android.intent.category.HOME").trim().split("\n");
        String line = lines[lines.length - 1].trim();
        // The last line of the output is the resolved component. A component in the "android"
        // package, such as the chooser shown when no default is set, counts as no holder.
        return line.contains("/") && !line.startsWith("android/") ? packageOf(line) : "";
    }

    /** Whether the device's first-boot setup (the Google "tungsten" wizard) can serve as a Home. */
    private static boolean setupIsHome(Adb adb) throws IOException {
        return adb.shell("cmd package query-activities --brief --user 0 "
                + "-a android.intent.action.MAIN -c android.intent.category.HOME")
                .contains(GOOGLE_SETUP + "/");
    }

    /** Packages that saved Wi-Fi networks, from the cname= entries in dumpsys wifi. */
    private static Set<String> wifiOwners(Adb adb) throws IOException {
        Set<String> owners = new HashSet<>();
        java.util.regex.Matcher m = Pattern.compile("cname=([\\w.]+)")
                .matcher(adb.shell("dumpsys wifi | grep -o 'cname=[^ ]*'"));
        while (m.find()) {
            owners.add(m.group(1));
        }
        return owners;
    }

    /**
     * Saved components reach shell commands, so any value that is not a plain
     * package/activity pair is treated as no record.
     */
    private static final Pattern COMPONENT =
            Pattern.compile("[A-Za-z][\\w.]*/[\\w.$]+");

    private static String safeComponent(String value) {
        return COMPONENT.matcher(value).matches() ? value : "";
    }

    /** screensaver_components is a comma-separated list and goes back as one value: whole or not at all, never a truncated token. */
    private static String safeComponents(String value) {
        // For example, "a/.X,b/.Y" is kept whole, while "a/.X,bad" gives "". The value "null",
        // printed for an unset setting, also fails the match, so restoreScreensaver then deletes
        // the setting.
        for (String c : value.split(",")) {
            if (safeComponent(c).isEmpty()) {
                return "";
            }
        }
        return value;
    }

    /** Puts back the saved screensaver list, or clears the setting if none was saved. */
    private static void restoreScreensaver(Adb adb, JSONObject state) throws IOException {
        String value = safeComponents(state.optString("originalScreensaver", ""));
        if (value.isEmpty()) {
            adb.shell("settings delete secure screensaver_components");
        } else {
            adb.shell("settings put secure screensaver_components '" + value + "'");
        }
    }

    private static String originalHome(JSONObject state) {
        return realHome(state.optString("originalHome", ""));
    }

    /** A recorded setup wizard stands for the Google TV launcher; anything else must be a plain component. */
    private static String realHome(String recorded) {
        // A blank or malformed record gives "".
        return recorded.startsWith(GOOGLE_SETUP + "/") ? GOOGLE_HOME : safeComponent(recorded);
    }

    private static String originalDream(JSONObject state) {
        return safeComponent(state.optString("originalDream", ""));
    }

    /** The device's default screensaver, unless it is ours. */
    private static String defaultDream(Adb adb) throws IOException {
        String value = adb.shell("settings get secure screensaver_default_component").trim();
        // An unset setting prints "null", which has no '/' and gives "".
        return value.contains("/") && !value.startsWith(PKG + "/") ? safeComponent(value) : "";
    }

    private static String packageOf(String component) {
        if (component == null || component.isEmpty()) {
            return null;
        }
        int i = component.indexOf('/');
        // For example, "pkg/.Cls" gives "pkg". A value with no '/' or with '/' at index 0 is
        // returned whole.
        return i > 0 ? component.substring(0, i) : component;
    }

    /** Installed packages; "-d" lists only the disabled ones. */
    private static Set<String> packages(Adb adb, String flags) throws IOException {
        Set<String> out = new HashSet<>();
        for (String line : adb.shell("pm list packages " + flags).split("\n")) {
            line = line.trim();
            if (line.startsWith("package:")) {
                // 8 is the length of "package:".
                out.add(line.substring(8));
            }
        }
        return out;
    }

    private static Adb connect(Context context, JSONObject state) throws IOException {
        busy(context, Ui.tr("Conectando…", "Connecting…"));
        Adb adb = Adb.connect(context, 120000, () -> busy(context,
                Ui.tr("Aceite o aviso “Permitir depuração” na TV (marque “Sempre permitir”).",
                        "Accept \u201cAllow USB debugging?\u201d on the TV (tick \u201cAlways allow\u201d).")));
        // The flag is written once, after the first successful connection.
        if (!state.optBoolean("adbAuthorized")) {
            JSONObject authorized = state(context);
            try {
                authorized.put("adbAuthorized", true);
            } catch (org.json.JSONException ignored) {
            }
            save(context, authorized);
        }
        return adb;
    }

    /**
     * A missing marker throws, and the command output is attached to the message.
     */
    private static void check(String out, String expected, String message) throws IOException {
        if (!out.contains(expected)) {
            throw new IOException(message + " (" + out.trim() + ")");
        }
    }

    /**
     * Measures the startup time of the current home screen. Settings is launched before
     * each sample so that the home starts again; the median of 3 samples is kept.
     */
    private static void measureHomeTime(Context context, Adb adb, String mode)
            throws IOException, org.json.JSONException {
        List<Integer> samples = new ArrayList<>();
        Pattern total = Pattern.compile("TotalTime: (\\d+)");
        // Samples whose output has no TotalTime are skipped, so fewer than 3 may be kept, and none
        // means nothing is stored.
        for (int i = 0; i < 3; i++) {
            adb.shell("am start -W -n " + SETTINGS_ACTIVITY);
            SystemClock.sleep(500);
            String out = adb.shell("am start -W -a android.intent.action.MAIN "
                    + "-c android.intent.category.HOME");
            Matcher match = total.matcher(out);
            if (match.find()) {
                samples.add(Integer.parseInt(match.group(1)));
            }
            SystemClock.sleep(600);
        }
        adb.shell("am start -W -n " + SETTINGS_ACTIVITY); // Settings was left on top.
        if (samples.isEmpty()) {
            return;
        }
        Collections.sort(samples);
        // The middle of the sorted samples is kept. For example, 900, 1400 and 1100 sort to 900,
        // 1100, 1400, and 1100 is stored. With two samples, index 1 takes the larger one.
        putMetric(context, mode, "homeMs", samples.get(samples.size() / 2));
    }

    /** Measures one mode's memory, if that mode is still the current one. */
    static void measureMemoryNow(Context context, String mode) {
        synchronized (RUN) {
            if (!mode.equals(state(context).optString("mode"))) {
                return;
            }
            try (Adb adb = Adb.connect(context, 10000, null)) {
                measureMemory(context, adb, mode);
            } catch (Exception e) {
                AppLog.w("memory measurement failed: " + e.getMessage());
            }
        }
    }

    private static void measureMemory(Context context, Adb adb, String mode)
            throws IOException, org.json.JSONException {
        Matcher m = Pattern.compile("MemAvailable:\\s+(\\d+) kB").matcher(adb.shell("cat /proc/meminfo"));
        if (m.find()) {
            // MemAvailable is in kB, and integer division gives whole MB. For example, 3,145,728
            // kB becomes 3072 MB.
            putMetric(context, mode, "memAvailableMB", Long.parseLong(m.group(1)) / 1024);
        }
        // The processes of each mode: the original launcher and its services, or our own home.
        String homePkg = packageOf(originalHome(state(context)));
        String[] packages;
        if (FREE.equals(mode)) {
            packages = new String[] {PKG + ":home"};
        } else {
            // If no original home is known, no process is measured and homePssMB is not stored.
            packages = homePkg == null ? new String[0]
                    : new String[] {homePkg, homePkg + ":coreservices"};
        }
        long totalKb = 0;
        Pattern pss = Pattern.compile("TOTAL PSS:\\s+(\\d+)");
        for (String pkg : packages) {
            Matcher p = pss.matcher(adb.shell("dumpsys meminfo " + pkg));
            if (p.find()) {
                totalKb += Long.parseLong(p.group(1));
            }
        }
        // Zero means no process reported a PSS total, so the earlier value is kept.
        if (totalKb > 0) {
            putMetric(context, mode, "homePssMB", totalKb / 1024);
        }
    }

    private static void putMetric(Context context, String mode, String key, long value)
            throws org.json.JSONException {
        JSONObject state = state(context);
        JSONObject all = state.optJSONObject("metrics");
        if (all == null) {
            all = new JSONObject();
        }
        JSONObject metric = all.optJSONObject(mode);
        if (metric == null) {
            metric = new JSONObject();
        }
        // Each write also stamps "at", so the time shows the last metric written for that mode.
        metric.put(key, value).put("at", System.currentTimeMillis());
        all.put(mode, metric);
        state.put("metrics", all);
        save(context, state);
    }

    private static JSONObject metrics(JSONObject state, String mode) {
        JSONObject all = state.optJSONObject("metrics");
        return all == null ? null : all.optJSONObject(mode);
    }

    static JSONObject state(Context context) {
        synchronized (FILE_LOCK) {
            File file = new File(context.getFilesDir(), "home-state.json");
            // A missing file behaves like a fresh install: the mode is original and nothing is
            // recorded.
            if (!file.exists()) {
                return defaults();
            }
            try (FileInputStream in = new FileInputStream(file)) {
                // The whole file is read in one buffer, sized from its length at this moment.
                byte[] buffer = new byte[(int) file.length()];
                int read = 0;
                while (read < buffer.length) {
                    int n = in.read(buffer, read, buffer.length - read);
                    if (n < 0) break;
                    read += n;
                }
                return new JSONObject(new String(buffer, 0, read, StandardCharsets.UTF_8));
            } catch (IOException | org.json.JSONException e) {
                return defaults(); // The state file is damaged: start from the defaults.
            }
        }
    }

    private static JSONObject defaults() {
        try {
            return new JSONObject().put("mode", ORIGINAL);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    /** Saves atomically: writes and syncs a temporary file, then renames it over the state file. */
    static void save(Context context, JSONObject state) {
        synchronized (FILE_LOCK) {
            File dir = context.getFilesDir();
            File tmp = new File(dir, "home-state.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(state.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            } catch (IOException e) {
                AppLog.w("could not save the state: " + e.getMessage());
                return;
            }
            // The old file is replaced only after the new contents are synced. A failed write
            // returns early and leaves the old file in place.
            if (!tmp.renameTo(new File(dir, "home-state.json"))) {
                AppLog.w("could not replace the state file");
            }
        }
    }

    private static void busy(Context context, String what) {
        JSONObject state = state(context);
        try {
            // Each new step clears the previous error. busyAt is time since boot, so it is not
            // comparable across reboots.
            state.put("busy", what).put("busyAt", SystemClock.elapsedRealtime()).put("error", "");
        } catch (org.json.JSONException ignored) {
        }
        save(context, state);
    }

    private static void done(Context context, String error) {
        JSONObject state = state(context);
        state.remove("busy");
        try {
            state.put("error", error == null ? "" : error);
        } catch (org.json.JSONException ignored) {
        }
        save(context, state);
        // A null error means success: the error field is set to "" and no notice is added.
        if (error != null) {
            AppLog.w(error);
            notice(context, error);
        }
    }

    /** Logs a message and adds it to the front of the saved notices, keeping at most 20. */
    static void notice(Context context, String text) {
        AppLog.w("notice: " + text);
        JSONObject state = state(context);
        org.json.JSONArray old = state.optJSONArray("notices");
        org.json.JSONArray kept = new org.json.JSONArray();
        try {
            kept.put(new JSONObject().put("at", System.currentTimeMillis()).put("text", text));
            if (old != null) {
                // The new entry counts toward the limit, so 19 older notices are kept at most,
                // newest first.
                for (int i = 0; i < old.length() && kept.length() < 20; i++) {
                    kept.put(old.get(i));
                }
            }
            state.put("notices", kept);
        } catch (org.json.JSONException ignored) {
        }
        save(context, state);
    }

    static List<String> stringList(JSONObject state, String key) {
        List<String> out = new ArrayList<>();
        org.json.JSONArray array = state.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                out.add(array.optString(i));
            }
        }
        return out;
    }

    private static List<String> sorted(Set<String> set) {
        List<String> out = new ArrayList<>(set);
        Collections.sort(out);
        return out;
    }
}
