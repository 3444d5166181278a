package io.sellanor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.service.notification.NotificationListenerService;
import android.text.TextUtils;

/**
 * Now playing, for the clock.
 *
 * <p>A notification listener whose grant lets the app read the active media
 * sessions, so the screensaver can say what is playing. The grant is checked
 * by making the call itself.
 */
public class NowPlaying extends NotificationListenerService {

    @Override public void onListenerConnected() {
        // Only the grant is needed, not the notifications.
        requestUnbind();
    }

    // ---- clock integration ----

    /** Resting heights, distinct so the bars read as bars. */
    private static final float[] STILL = {0.55f, 1.00f, 0.75f};
    /** Time scale of each bar's motion, in ms. */
    private static final float[] PERIOD_MS = {170f, 230f, 200f};

    /** Three bars standing on the baseline; when alive they move, otherwise they rest. */
    static void drawBars(Canvas canvas, float left, float baseline, float scale,
                         Paint paint, boolean alive, RectF rect) {
        // Uptime, so the motion does not jump when the wall clock changes.
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Alive heights run from 0.3 to 1.0 of scale. The absolute sine repeats every π
            // periods, about 534 ms for the first bar; the 1.3 rad offsets keep the bars out of
            // step.
            float h = alive ? (0.3f + 0.7f * Math.abs(
                    (float) Math.sin(now / PERIOD_MS[i] + i * 1.3f))) : STILL[i];
            // Bars start at 0, 0.42 and 0.84 of scale, each 0.28 wide with gaps of 0.14.
            float x = left + i * 0.42f * scale;
            rect.set(x, baseline - h * scale, x + 0.28f * scale, baseline);
            // The radius is half the bar width, so the ends are fully round. The caller's rect is
            // overwritten for each bar, so drawing allocates nothing.
            canvas.drawRoundRect(rect, 0.14f * scale, 0.14f * scale, paint);
        }
    }

    static android.content.ComponentName component(Context ctx) {
        return new android.content.ComponentName(ctx, NowPlaying.class);
    }

    /** The call itself is the only check. */
    static boolean allowed(Context ctx) {
        try {
            ctx.getSystemService(android.media.session.MediaSessionManager.class)
                    .getActiveSessions(component(ctx));
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** The bars, measured the way they are drawn — for anything that must not sit under them. */
    static float barsWidth(float scale) {
        return scale * 1.12f; // two offsets of 0.42 plus one bar of 0.28
    }

    static final class Watch implements android.media.session.MediaSessionManager.OnActiveSessionsChangedListener {
        volatile String text;
        volatile String title;
        private final Context context;
        private final Runnable changed;
        /**
         * Session and controller callbacks arrive on the main thread.
         */
        private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        private final java.util.List<android.media.session.MediaController> controllers = new java.util.ArrayList<>();
        private final java.util.Map<String, String> labels = new java.util.HashMap<>();
        private boolean on;

        Watch(Context context, Runnable changed) { this.context = context; this.changed = changed; }

        void start() {
            // Already on means already registered; calling start twice registers once.
            if (on || !Prefs.nowPlaying()) return;
            android.media.session.MediaSessionManager msm = context.getSystemService(android.media.session.MediaSessionManager.class);
            try {
                // on is set only after registering succeeded; the current sessions are read at
                // once rather than waiting for a change.
                msm.addOnActiveSessionsChangedListener(this, component(context), handler);
                on = true;
                onActiveSessionsChanged(msm.getActiveSessions(component(context)));
            } catch (SecurityException e) {
                // No grant yet: ask once, if adb can give it and the user has not refused.
                if (!asked && Capabilities.adb(context) && !Capabilities.refused(context, "listener")) {
                    // asked is static, so this happens once per process across all watches.
                    asked = true;
                    HomeMode.nowPlayingAccess(context);
                }
            }
        }

        void stop() {
            if (!on) return;
            // Cleared before the empty update, so onActiveSessionsChanged registers nothing.
            on = false;
            context.getSystemService(android.media.session.MediaSessionManager.class)
                    .removeOnActiveSessionsChangedListener(this);
            // Null drops every controller callback and clears the text, running changed if
            // something was showing.
            onActiveSessionsChanged(null);
        }

        @Override public void onActiveSessionsChanged(java.util.List<android.media.session.MediaController> sessions) {
            // Old callbacks go first, so no controller stays registered twice.
            for (android.media.session.MediaController c : controllers) c.unregisterCallback(callback);
            controllers.clear();
            // A call arriving after stop registers nothing.
            if (sessions != null && on) for (android.media.session.MediaController c : sessions) {
                c.registerCallback(callback, handler);
                controllers.add(c);
            }
            update();
        }

        private final android.media.session.MediaController.Callback callback = new android.media.session.MediaController.Callback() {
            @Override public void onPlaybackStateChanged(android.media.session.PlaybackState s) { update(); }
            @Override public void onMetadataChanged(android.media.MediaMetadata m) { update(); }
            @Override public void onSessionDestroyed() { update(); }
        };

        private void update() {
            String next = null, nextTitle = null;
            // The first controller in list order that is playing, buffering or connecting wins;
            // paused ones are skipped.
            for (android.media.session.MediaController c : controllers) {
                android.media.session.PlaybackState st = c.getPlaybackState();
                // A missing state counts as 0, which is not playing.
                int state = st == null ? 0 : st.getState();
                if (state != android.media.session.PlaybackState.STATE_PLAYING
                        && state != android.media.session.PlaybackState.STATE_BUFFERING
                        && state != android.media.session.PlaybackState.STATE_CONNECTING) continue;
                String what = describe(c);
                android.media.MediaMetadata md = c.getMetadata();
                CharSequence metaTitle = md == null ? null : md.getDescription().getTitle();
                next = what;
                // The title falls back to the session's package name.
                nextTitle = what == null ? null : (TextUtils.isEmpty(metaTitle) ? c.getPackageName() : metaTitle.toString().trim());
                break;
            }
            // Only a changed text is news.
            if (java.util.Objects.equals(next, text)) return;
            // Both fields are volatile and title is written first, so a reader that sees the new
            // text and then reads title gets this title or a newer one.
            title = nextTitle;
            text = next;
            changed.run();
        }

        /** The title, the subtitle and the app's label, joined; null when there is none. */
        private String describe(android.media.session.MediaController c) {
            java.util.List<String> parts = new java.util.ArrayList<>();
            android.media.MediaDescription d = c.getMetadata() == null ? null
                    : c.getMetadata().getDescription();
            if (d != null && !TextUtils.isEmpty(d.getTitle())) parts.add(d.getTitle().toString().trim());
            if (d != null && !TextUtils.isEmpty(d.getSubtitle()))
                parts.add(d.getSubtitle().toString().trim());
            // One lookup per package; a missing package caches "" and is not looked up again.
            String app = labels.get(c.getPackageName());
            if (app == null) {
                app = "";
                try {
                    android.content.pm.PackageManager pm = context.getPackageManager();
                    app = pm.getApplicationLabel(pm.getApplicationInfo(c.getPackageName(), 0)).toString();
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {}
                labels.put(c.getPackageName(), app);
            }
            // The app's label appears once.
            if (!app.isEmpty() && !parts.contains(app)) parts.add(app);
            // Title "A", subtitle "B" and label "C" give "A · B · C"; null when all three are
            // empty.
            return parts.isEmpty() ? null : TextUtils.join(" \u00b7 ", parts);
        }
    }

    /** Whether the grant was asked for already in this process. */
    private static boolean asked;
}
