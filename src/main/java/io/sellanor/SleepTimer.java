package io.sellanor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SleepTimer {
    static final String ACTION = "io.sellanor.SLEEP";

    private static final int STEP = 5;
    private static final int MOST = 240;

    private SleepTimer() {}

    /**
     * Extras don't count toward PendingIntent identity, so a lookup with any setAt finds the armed
     * alarm.
     */
    private static PendingIntent alarm(Context ctx, long at, int flags) {
        return PendingIntent.getBroadcast(ctx, 0,
                new Intent(ACTION).setClass(ctx, HomeReceiver.class)
                        .putExtra("setAt", at),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                        | flags);
    }

    static int minutesLeft(Context ctx) {
        // Having no pending alarm means the timer is off, even if Prefs still holds an end time.
        if (alarm(ctx, 0, PendingIntent.FLAG_NO_CREATE) == null) return 0;
        long left = Prefs.sleepAt() - System.currentTimeMillis();
        return left > 0 ? (int) ((left + 59_999) / 60_000) : 0;
    }

    // Moves the timer to the next 5-minute mark up or down. Down from off
    // starts at the most; up past the most turns it off.
    static void step(Context ctx, int dir) {
        int left = minutesLeft(ctx);
        // Examples: with 12 min left, up goes to 15 and down to 10. With 5 left, down goes to 0
        // (off). From off, down goes to 240. With 240 left, up goes to 245, which turns it off.
        int mark = dir > 0 ? (left / STEP + 1) * STEP
                : left == 0 ? MOST : ((left - 1) / STEP) * STEP;
        set(ctx, mark > MOST ? 0 : mark);  // 0 = off
    }

    // Cancels the alarm and hides the overlay.
    static void stop(Context ctx) {
        cancel(ctx);
        ctx.stopService(new Intent(ctx, SleepOverlay.class));
    }

    /**
     * Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null.
     */
    private static void cancel(Context ctx) {
        PendingIntent pi = alarm(ctx, 0, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ctx.getSystemService(AlarmManager.class).cancel(pi);
            pi.cancel();
        }
    }

    private static boolean listening;

    // Stops the timer whenever the screen turns off; registered once per
    // process.
    static synchronized void listen(Context ctx) {
        if (listening) return;
        listening = true;
        // The application context lets the receiver outlive the service that registers it.
        ctx = ctx.getApplicationContext();
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { stop(c); }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    // "dumpsys power" reports when the device last went to sleep.
    private static final Pattern LAST_SLEEP =
            Pattern.compile("mLastSleepTime=(\\d+)");

    // True when the dump's pending alarm batches are present and none of
    // them is the timer's.
    private static boolean alarmGone(String dump) {
        int a = dump.indexOf("Pending alarm batches");
        int b = dump.indexOf("Pending alarms per uid", a);
        // Looks for the action only between the two section headers.
        return a >= 0 && b > a
                && !dump.substring(a, b).contains(ACTION);
    }

    private static boolean sleptSince(Adb adb, long at) throws IOException {
        Matcher m = LAST_SLEEP.matcher(adb.shell("dumpsys power"));
        // The dump's value is compared with an uptimeMillis mark taken in set.
        return m.find() && Long.parseLong(m.group(1)) > at;
    }

    static void check(Context ctx) {
        if (minutesLeft(ctx) == 0 || !Capabilities.adb(ctx)) return;
        long since = Prefs.sleepFrom();
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try (Adb adb = Adb.connect(app, 10_000, null)) {
                // The timer ended if the TV slept since it was set or its
                // alarm is no longer pending.
                if ((since > 0 && sleptSince(adb, since))
                        || alarmGone(adb.shell("dumpsys alarm")))
                    // Only if the timer wasn't set again meanwhile.
                    if (Prefs.sleepFrom() == since) {
                        AppLog.w("Sleep timer: the TV was turned off"
                                + " since, or the alarm is gone: timer ended");
                        stop(app);
                    }
            } catch (IOException e) {
                AppLog.w("Sleep timer: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Examples: 45 gives "45 min", 120 gives "2 h" and 90 gives "1 h 30 min".
     */
    static String duration(int min) {
        if (min < 60) return Ui.trf("{n} min", "n", min);
        int rest = min % 60;
        return rest == 0 ? Ui.trf("{n} h", "n", min / 60)
                : Ui.trf("{h} h {m} min", "h", min / 60, "m", rest);
    }

    static void set(Context ctx, int min) {
        // Cancelling first leaves at most one alarm pending.
        cancel(ctx);
        // The same uptime mark goes to Prefs and to the alarm, so check and fire can tell whether
        // the TV slept after this set.
        long since = SystemClock.uptimeMillis();
        // The wall-clock end time is for display. The alarm uses elapsedRealtime, so clock changes
        // don't move it.
        Prefs.setSleepAt(min == 0 ? 0 : System.currentTimeMillis() + min * 60_000L,
                since);
        if (min > 0) {
            AlarmManager am = ctx.getSystemService(AlarmManager.class);
            long at = SystemClock.elapsedRealtime() + min * 60_000L;
            PendingIntent pi = alarm(ctx, since, 0);
            try {
                am.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } catch (SecurityException e) {
                am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, at,
                        60_000, pi);
            }
            AppLog.w("Sleep timer: " + min + " min");
        }
        // After set(ctx, 0), minutesLeft is 0, so this hides the overlay.
        SleepOverlay.update(ctx);
    }

    // Puts the TV to sleep when the alarm fires, unless the screen is
    // already off or the TV slept since the timer was set.
    static void fire(Context ctx, long since) {
        // With the screen already off there is nothing to put to sleep.
        if (!ctx.getSystemService(PowerManager.class).isInteractive())
            return;
        try (Adb adb = Adb.connect(ctx, 10_000, null)) {
            if (sleptSince(adb, since)) {
                AppLog.w("Sleep timer: the TV was turned off since, left on");
                return;
            }
            adb.shell("input keyevent KEYCODE_SLEEP");
            AppLog.w("Sleep timer: TV off");
        } catch (IOException e) {
            AppLog.w("Sleep timer: " + e.getMessage());
        }
    }
}
