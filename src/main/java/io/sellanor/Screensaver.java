/*
 * A dream service that shows a full-screen DreamView, which takes no input, and runs the view's
 * loop only between the start and the stop of dreaming.
 */
package io.sellanor;

import android.service.dreams.DreamService;

/**
 * The screensaver that HomeMode sets: DreamView while the TV dreams. It runs in the home's process.
 */
public class Screensaver extends DreamService {
    private DreamView view;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        setInteractive(false);
        setContentView(view = new DreamView(this));
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        view.start();
    }

    @Override
    public void onDreamingStopped() {
        view.stop();
        super.onDreamingStopped();
    }
}
