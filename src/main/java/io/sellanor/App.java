/*
 * Sets up settings and place data as each process starts, before any of its components run.
 */
package io.sellanor;

import android.app.Application;

/**
 * Runs first in every process of the app: settings and the place guess need the application context.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        Place.init(this);
    }
}
