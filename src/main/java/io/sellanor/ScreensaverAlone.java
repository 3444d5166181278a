package io.sellanor;

/**
 * The same screensaver as a separate component in its own process, which HomeMode names on
 * Android 11.
 */
public class ScreensaverAlone extends Screensaver {
}
