/*
 * Hosts the launcher screen and forwards lifecycle and key events to the home view and the update
 * UI. onCreate first checks the watchdog. If the app crashed too often, it asks for the factory
 * home screen back, shows a plain full-screen notice and leaves home and updateUi null, so later
 * callbacks skip them. A new Prefs.version seen on resume rebuilds the activity.
 */
package io.sellanor;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The home screen. After repeated crashes it only shows a notice and asks
 * for the TV's original home screen to come back.
 */
public class HomeActivity extends Activity {

    private HomeView home;
    private UpdateUi updateUi;
    /**
     * This is copied when the activity is constructed, so a recreated instance starts level with
     * the current version.
     */
    private int prefsVersion = Prefs.version;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Watchdog.install(this);
        if (Watchdog.crashedTooOften(this)) {
            HomeMode.requestRevertHome(this);
            TextView view = new TextView(this);
            view.setText(Ui.tr(
                    "O Início do EgoTV teve um problema.\n"
                            + "Voltando para o Início original da TV…",
                    "EgoTV's home screen ran into a problem.\n"
                            + "Going back to the TV's original home screen…"));
            view.setTextColor(0xFFFFFFFF);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(0xFF070B1E);
            setContentView(view);
            return;
        }
        Ui.init(this);
        home = new HomeView(this);
        setContentView(home);
        updateUi = new UpdateUi(this);
        // Removing the window background avoids a full-screen fill underneath the home view.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prefsVersion != Prefs.version) {
            prefsVersion = Prefs.version;
            HomeData.get(this).settingsChanged();
            // recreate builds a new instance whose prefsVersion already equals Prefs.version, so
            // this branch does not repeat.
            recreate();
        } else {
            if (home != null) home.resume();
            if (updateUi != null) updateUi.resume();
        }
    }

    @Override
    protected void onPause() {
        if (updateUi != null) updateUi.pause();
        if (home != null) home.pause();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent that arrives while the activity is alive resets the existing view instead
        // of building a new one.
        if (home != null) home.reset(true);
    }

    @Override
    protected void onDestroy() {
        if (updateUi != null) updateUi.destroy();
        if (home != null) home.destroy();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every level numbered at or above RUNNING_LOW triggers this, including UI_HIDDEN and the
        // background levels.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            // Drop cached recommendations and the view's caches.
            Recs.get(this).trim();
            if (home != null) home.trimMemory();
        }
    }

    // Remote keys are handled first, then the home view.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The platform's default dispatch runs only when neither RemoteKeys nor the home view
        // consumes the key.
        if (RemoteKeys.onKey(this, event)) return true;
        return (home != null && home.onKey(event)) || super.dispatchKeyEvent(event);
    }
}
