/*
 * Registers launchable apps with Robolectric's package manager, so launcher queries find them.
 * install() walks the fixed package and label table. install(pkg, label) adds one activity named
 * pkg + ".Main" and puts the label on both the activity and its application. It then attaches a
 * MAIN filter that carries both the launcher and the leanback launcher categories.
 */
package io.sellanor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.robolectric.RuntimeEnvironment;

/** The host's part: apps installed on the TV, each with a launcher activity. */
final class TvApps {
    static final String[][] APPS = {
            {"com.netflix.ninja", "Netflix"},
            {"com.google.android.youtube.tv", "YouTube"},
            {"ru.kinopoisk.tv", "Kinopoisk"},
            {"com.example.player", "Player"},
            {"com.google.android.tv", "Live Channels"},
    };

    private TvApps() {}

    static void install() {
        for (String[] app : APPS) install(app[0], app[1]);
    }

    static void install(String pkg, String label) {
        Context c = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Installing the same package twice keeps the activity already registered rather than
        // adding a second one.
        ActivityInfo info = shadowOf(c.getPackageManager()).addActivityIfNotPresent(main);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
