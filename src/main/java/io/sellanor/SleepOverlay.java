/*
 * Floats a small pill with a moon icon and the minutes left on the sleep timer over other apps,
 * and ignores touches, while a timer runs. update() packs the timer's end time, place, theme,
 * sunrise, sunset and language into an intent, then starts or stops this foreground service.
 * onCreate builds the view once; each onStartCommand takes the new extras, moves the window if its
 * place changed and restarts the tick. The tick redraws every 15 seconds and stops the service
 * once the end time passes. When only the overlay permission is missing, allow() grants it over
 * ADB on a background thread, polls for it and calls update() again on the main thread.
 */
package io.sellanor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

// Foreground service that floats the sleep timer's countdown over other apps.
public class SleepOverlay extends Service {
    /**
     * The tick and the retry posted by allow() both run on the main thread through this handler,
     * so view updates never race.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView view;
    private GradientDrawable pill;
    private BitmapDrawable moon;
    private WindowManager.LayoutParams layout;
    /**
     * Wall-clock end time in milliseconds; a missing extra gives 0, so the first tick stops the
     * service.
     */
    private long endsAt;
    private long sunset, sunrise;
    private String language;
    private String theme = "auto";
    private int margin;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (now >= endsAt) stopSelf();
            else {
                // Rounds up to whole minutes: 61 s left gives (61000 + 59999) / 60000 = 2, so "Off
                // in 2 min"; even 1 ms left shows 1 min.
                view.setText(Ui.trf("Off in {time}", "time",
                        SleepTimer.duration(
                                (int) ((endsAt - now + 59_999) / 60_000))));
                // The whole palette follows the app's theme and time
                // of day: text, moon and pill stay readable on the
                // home screen in both modes. "auto" follows the
                // location's sunset and sunrise.
                boolean dark = HomeData.isNight(theme, now, sunrise, sunset);
                int fg = dark ? 0xEBFFFFFF : 0xFF1D1D1F;
                view.setTextColor(fg);
                moon.setTint(fg);
                pill.setColor(dark ? 0xCC1C1C1E : 0xE6F5F5F7);
                // Redraws every 15 s, so the text and the day or night colors can lag by up to
                // that long.
                handler.postDelayed(this, 15_000);
            }
        }
    };

    // The corners and edge centers an overlay can be anchored to.
    private static final int[] GRAVITY = {
            Gravity.TOP | Gravity.CENTER_HORIZONTAL,
            Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
            Gravity.BOTTOM | Gravity.LEFT,
            Gravity.TOP | Gravity.LEFT};

    /**
     * Used as the modulus in onStartCommand, so any non-negative place number picks one of the six
     * anchors.
     */
    static final int PLACES = GRAVITY.length;

    /**
     * Cases follow the GRAVITY order; 0 and any number outside 1 to 5 give "Top center".
     */
    static String placeName(int place) {
        switch (place) {
        case 1:
            return Ui.tr("Top right");
        case 2:
            return Ui.tr("Bottom right");
        case 3:
            return Ui.tr("Bottom center");
        case 4:
            return Ui.tr("Bottom left");
        case 5:
            return Ui.tr("Top left");
        default:
            return Ui.tr("Top center");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("sleep",
                        Ui.tr("Sleep Timer"),
                        NotificationManager.IMPORTANCE_MIN));
        // A service started with startForegroundService must call startForeground soon after,
        // hence this runs before any view work.
        startForeground(1, new Notification.Builder(this, "sleep")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(Ui.tr("Sleep Timer"))
                .build());
        Ui.init(this);
        // Stops the timer whenever the screen turns off.
        SleepTimer.listen(this);
        // Scales every size to a 1920 px wide design: on a 1280 px screen k is about 0.667, so
        // text is 16 px and the margin 32 px.
        float k = getResources().getDisplayMetrics().widthPixels / 1920f;
        view = new TextView(this);
        view.setTypeface(Ui.regular);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * k);
        pill = new GradientDrawable();
        pill.setCornerRadius(40 * k);
        view.setBackground(pill);
        view.setPadding(Math.round(24 * k), Math.round(12 * k),
                Math.round(28 * k), Math.round(12 * k));
        moon = new BitmapDrawable(getResources(),
                Symbols.get(this, "bedtime"));
        moon.setBounds(0, 0, Math.round(26 * k), Math.round(26 * k));
        view.setCompoundDrawables(moon, null, null, null);
        view.setCompoundDrawablePadding(Math.round(12 * k));
        margin = Math.round(48 * k);
        layout = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // The y margin is measured from the top or the bottom edge, depending on the gravity.
        layout.y = margin;
        getSystemService(WindowManager.class).addView(view, layout);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent carries no end time or place, so the service stops instead of drawing.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        endsAt = intent.getLongExtra("endsAt", 0);
        String lang = intent.getStringExtra("language");
        // Applies the language only when it changes, not on every start.
        if (lang != null && !lang.equals(language)) {
            language = lang;
            Ui.applyLanguage(lang);
        }
        theme = intent.getStringExtra("theme");
        sunrise = intent.getLongExtra("sunrise", 0);
        sunset = intent.getLongExtra("sunset", 0);
        // Place 7 gives 7 % 6 = 1, the top right corner.
        int gravity = GRAVITY[intent.getIntExtra("place", 0) % PLACES];
        // Skips the window update when the place is unchanged.
        if (layout.gravity != gravity) {
            layout.gravity = gravity;
            // Centered places need no x offset; the corners keep the
            // margin from the edge.
            layout.x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
                    == Gravity.CENTER_HORIZONTAL ? 0 : margin;
            getSystemService(WindowManager.class).updateViewLayout(
                    view, layout);
        }
        // Drops any pending tick before running one now, so only one 15 s chain is ever queued.
        handler.removeCallbacks(tick);
        tick.run();
        // Asks the system to restart the service with the last intent if its process is killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Removes the tick first so it cannot touch a view that is no longer attached.
        handler.removeCallbacks(tick);
        if (view != null)
            getSystemService(WindowManager.class).removeView(view);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // Mirrors the overlay's current state to its service: it runs while
    // the overlay is enabled, a timer is running and drawing is permitted,
    // and stops otherwise. When only the permission is missing, it is
    // requested over ADB.
    static void update(Context ctx) {
        HomeData.Weather w = HomeData.get(ctx).weather;
        Intent i = new Intent(ctx, SleepOverlay.class)
                .putExtra("endsAt", Prefs.sleepAt())
                .putExtra("place", Prefs.sleepPlace())
                .putExtra("theme", Prefs.theme())
                .putExtra("sunrise", w.sunrise)
                .putExtra("sunset", w.sunset)
                .putExtra("language", Prefs.language());
        // Shown only while the setting is on and the timer still has minutes left.
        boolean shown = Prefs.sleepShown() && SleepTimer.minutesLeft(ctx) > 0;
        if (shown && Settings.canDrawOverlays(ctx)) ctx.startForegroundService(i);
        else {
            ctx.stopService(i);
            // Permission is the only thing missing here, so a grant is attempted when
            // Capabilities.overlay allows it.
            if (shown && Capabilities.overlay(ctx))
                allow(ctx.getApplicationContext());
        }
    }

    // Grants the overlay permission over ADB, then reads it back a few
    // times instead of trusting the command alone.
    private static final AtomicBoolean allowing = new AtomicBoolean();

    private static void allow(final Context ctx) {
        // Lets only one grant attempt run at a time; calls during an attempt return at once.
        if (!allowing.compareAndSet(false, true)) return;
        new Thread(() -> {
            try (Adb adb = Adb.connect(ctx, 10_000, null)) {
                adb.shell("appops set io.sellanor SYSTEM_ALERT_WINDOW allow");
            } catch (IOException e) {
                AppLog.w("over other apps: " + e.getMessage());
                // Clears the flag on a failed connection so a later update() can try again.
                allowing.set(false);
                return;
            }
            boolean ok = Settings.canDrawOverlays(ctx);
            // Polls up to five more times, 200 ms apart, about one second in all.
            for (int i = 0; i < 5 && !ok; i++) {
                SystemClock.sleep(200);
                ok = Settings.canDrawOverlays(ctx);
            }
            Capabilities.prove(ctx, "overlay", ok);
            allowing.set(false);
            // On success, update() runs again on the main thread and now starts the service.
            if (ok) new Handler(Looper.getMainLooper())
                    .post(() -> SleepOverlay.update(ctx));
        }).start();
    }
}
