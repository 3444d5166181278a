package io.sellanor;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * What this TV lets foxenaTVOS do. Per-feature verdicts are remembered as proof files in
 * filesDir ("can-&lt;feature&gt;" / "cannot-&lt;feature&gt;"), so deleting one re-tests that
 * feature.
 * <p>
 * foxenaTVOS mode ({@link #adb}) is not a proof: it is re-read whenever the
 * "home-state.json" file behind it changes.
 */
final class Capabilities {

    static final String LISTENER = "listener";
    static final String NEED_ADB = "adb";
    static final String NEED_APP_STORE = "app-store";
    static final String NEED_LIVE_TV = "live-tv";
    static final String NEED_SWITCH = "switch";

    static final String NEED_REMOTE_BUTTONS = "remote-buttons";

    static final String NEED_HOME_ASSISTANT = "home-assistant";

    static final String NEED_LISTENER = "listener";
    static final String NEED_OVERLAY = "overlay";

    static final String OVERLAY = "overlay";

    private Capabilities() {
    }

    /** The tile and menu text for a missing capability, null when we have it: the one copy
     *  of these sentences, every surface reads it. */
    static String missing(Context context, String capability) {
        // An unknown capability matches no case and answers null, as if we had it. A null
        // capability throws NullPointerException in the string switch.
        switch (capability) {

            case NEED_ADB:
                if (!adb(context))
                    return Ui.tr("Needs foxenaTVOS mode: turn it on in Home Screen.");
                break;

            case NEED_APP_STORE:
                if (HomeApps.storePackage(context) == null)
                    return Ui.tr("This TV has no supported app store to open.");
                break;

            case NEED_LIVE_TV:
                if (HomeApps.liveTv(context) == null)
                    return Ui.tr("This TV has no live TV (antenna or cable) to open.");
                break;

            case NEED_HOME_ASSISTANT:
                if (!HomeAssistant.hasEntities())
                    return Ui.tr("None of home_assistant_entities can be a button (see the README).");
                else if (!HomeAssistant.hasToken(context))
                    return Ui.tr("Send Home Assistant's token from a computer (see the README).");
                break;

            case NEED_REMOTE_BUTTONS:
                if (!remoteButtons())
                    return Ui.tr("This TV's remote has no app buttons that foxenaTVOS knows.");
                break;

            case NEED_LISTENER:
                if (!adb(context))
                    return Ui.tr("Needs foxenaTVOS mode: turn it on in Home Screen.");
                else if (refused(context, NEED_LISTENER))
                    return Ui.tr("This TV doesn't let apps see what's playing.");
                break;

            case NEED_OVERLAY:
                if (!overlay(context))
                    return Ui.tr("This TV doesn't let apps show over other apps: the time"
                            + " left shows on the home screen.");
                break;

            case NEED_SWITCH:
                if (HomeMode.phone(context))
                    return HomeMode.phoneText();
                else if (HomeMode.BRICKS && !adb(context))
                    return HomeMode.bricksText();
                break;
        }
        return null;
    }

    /**
     * Whether foxenaTVOS mode is on: the state file says "free" and the home wasn't reverted.
     * The answer is cached until the file's time or size changes.
     */
    static synchronized boolean adb(Context context) {
        // The stamp mixes modification time and size, for example time 1000 and size 20 give
        // 1000*31+20 = 31020. A missing file gives 0.
        File state = new File(context.getFilesDir(), "home-state.json");
        long stamp = state.lastModified() * 31L + state.length();
        if (stamp != stateStamp) {
            stateStamp = stamp;
            JSONObject mode = HomeMode.state(context);
            adbNow = "free".equals(mode.optString("mode"))
                    && !mode.optBoolean("homeReverted");
        }
        return adbNow;
    }

    static boolean remoteButtons() {
        return RemoteKeys.supported();
    }

    /**
     * Drawing over other apps works with the permission, or in foxenaTVOS mode unless that
     * was proven not to work.
     */
    static boolean overlay(Context context) {
        // && binds tighter than ||, so the permission alone is enough, whatever the mode or proofs
        // say.
        return Settings.canDrawOverlays(context)
                || adb(context) && !refused(context, OVERLAY);
    }

    /** The proof file recording that a feature worked or didn't. */
    private static File proof(Context context, String feature, boolean worked) {
        return new File(context.getFilesDir(), (worked ? "can-" : "cannot-") + feature);
    }

    /** Nobody tried yet (or the proof was forgotten) is for now also false. */
    static boolean refused(Context context, String feature) {
        return proof(context, feature, false).exists();
    }

    /** Drops both verdicts, so the feature gets tested again. */
    static void forget(Context context, String feature) {
        // A missing file just makes delete return false, which is ignored.
        proof(context, feature, true).delete();
        proof(context, feature, false).delete();
    }

    /** Record the verdict so the next run knows, and the logs saw it once. */
    static void prove(Context context, String feature, boolean worked) {
        try {
            // The opposite verdict is deleted first, so at most one proof file exists for a
            // feature and refused() sees the latest verdict.
            proof(context, feature, !worked).delete();
            // createNewFile is false when the file already existed, so each verdict is logged only
            // the first time it is recorded.
            if (proof(context, feature, worked).createNewFile()) {
                AppLog.w("Capability " + feature + ": "
                        + (worked ? "works" : "doesn't"));
            }
        } catch (IOException e) {
            // Amnesia just means we ask again next time.
            AppLog.w("Capability " + feature + ": " + e.getMessage());
        }
    }

    private static boolean adbNow;
    /**
     * Starts at Long.MIN_VALUE so the first call always reads the state file.
     */
    private static long stateStamp = Long.MIN_VALUE;
}
