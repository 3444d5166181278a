package io.sellanor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Пульт: запуск назначенных приложений по специальным клавишам телевизоров TCL, Vestel и Haier. */
final class RemoteKeys {
    private RemoteKeys() {}

    static final boolean TCL = is("TCL");
    static final boolean VESTEL = is("Vestel");
    static final boolean HAIER = is("Haier");
    // Код кнопки YouTube на пультах TCL; сопоставляется с Prefs.KEY_YOUTUBE.
    private static final int KEY_YOUTUBE_TCL = 4065;

    static boolean supported() { return TCL || VESTEL || HAIER; }

    private static boolean is(String m) {
        // Matches manufacturer or brand, ignoring case. It is evaluated once at class load.
        return m.equalsIgnoreCase(Build.MANUFACTURER) || m.equalsIgnoreCase(Build.BRAND);
    }

    // Клавиши, чей keyDown был поглощён; их keyUp тоже поглощается.
    private static final SparseBooleanArray pressed = new SparseBooleanArray();
    /**
     * One worker thread, so launches run off the key thread and in press order.
     */
    private static final ExecutorService launches = Executors.newSingleThreadExecutor();

    /** true — событие поглощено (запущено приложение либо это keyUp поглощённого keyDown). */
    static boolean onKey(Context ctx, KeyEvent e) {
        return onKey(ctx, e, TCL, VESTEL, HAIER);
    }

    static boolean onKey(Context ctx, KeyEvent e,
            boolean tcl, boolean vestel, boolean haier) {
        // События геймпадов и джойстиков не перехватываются.
        int src = e.getSource();
        // Compared with the whole mask because SOURCE_GAMEPAD shares its class bit with keyboard
        // sources. A nonzero test would also catch remotes.
        if ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
            return false;
        int pref = preferenceKey(e.getKeyCode(), tcl, vestel, haier);
        if (pref < 0) return false;
        if (e.getAction() == KeyEvent.ACTION_UP) {
            // A keyUp is consumed exactly when its keyDown was, so apps never get an unmatched up.
            boolean swallowed = pressed.get(e.getKeyCode());
            pressed.delete(e.getKeyCode());
            return swallowed;
        }
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Repeats of a consumed press are swallowed without reading the assignment again.
        if (pressed.get(e.getKeyCode()) && e.getRepeatCount() > 0) return true; // запущено в начале серии
        String app = Prefs.keyApp(pref);
        // With no assignment, the key reaches the foreground app untouched.
        if (app.isEmpty()) return false;
        // Recorded before the repeat check, so a repeat with no recorded first down is consumed
        // but launches nothing.
        pressed.put(e.getKeyCode(), true);
        // Запуск только на первом keyDown серии повтора.
        if (e.getRepeatCount() != 0) return true;
        Context c = ctx.getApplicationContext();
        int keyCode = e.getKeyCode();
        // The application context has no task, hence FLAG_ACTIVITY_NEW_TASK.
        launches.execute(() -> {
            try {
                Intent i = launchIntent(c.getPackageManager(), app);
                AppLog.w("remote key " + keyCode + " -> " + app + (i == null ? " (not installed)" : ""));
                if (i != null) c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException x) {
                AppLog.w("remote launch failed: " + x.getClass().getSimpleName());
            }
        });
        return true;
    }

    static void resetPressed() {
        pressed.clear();
    }

    // Сначала leanback-вход, затем обычный launch-интент пакета.
    private static Intent launchIntent(PackageManager pm, String app) {
        Intent leanback = pm.getLeanbackLaunchIntentForPackage(app);
        if (leanback != null) return leanback;
        return pm.getLaunchIntentForPackage(app);
    }

    /** Код клавиши → ключ назначения в Prefs, либо -1, если клавиша на этом устройстве не обслуживается. */
    static int preferenceKey(int keyCode, boolean tcl, boolean vestel, boolean haier) {
        // Haier and Vestel both send 0x0109 but store it under different keys. Haier is checked
        // first.
        if (haier) return keyCode == 0x0109 ? Prefs.KEY_NETFLIX : -1;
        if (vestel) return keyCode == 0x0109 ? Prefs.KEY_VESTEL_NETFLIX : -1;
        if (!tcl) return -1;
        // TCL's YouTube code is stored under Prefs.KEY_YOUTUBE. TCL's other codes serve as their
        // own preference keys.
        if (keyCode == KEY_YOUTUBE_TCL) return Prefs.KEY_YOUTUBE;
        if (keyCode == Prefs.KEY_NETFLIX || keyCode == Prefs.KEY_YOUTUBE
                || keyCode == Prefs.KEY_PRIME || keyCode == Prefs.KEY_TCL_CHANNEL)
            return keyCode;
        return -1;
    }
}
