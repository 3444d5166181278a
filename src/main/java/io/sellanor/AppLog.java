/*
 * Writes warning messages to the Android log under one fixed tag.
 */
package io.sellanor;

import android.util.Log;

/**
 * The app's warning log. Any thread may call it, before or after the app has started.
 */
final class AppLog {
    private static final String TAG = "SellaNor";

    private AppLog() {}

    static void w(String message) {
        Log.w(TAG, message);
    }
}
