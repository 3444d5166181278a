/*
 * Accessibility service that passes every key event to RemoteKeys.onKey and clears the record of
 * swallowed keys whenever the service connects or is interrupted, so a leftover keyUp is not
 * swallowed.
 */
package io.sellanor;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/** Сервис специальных возможностей для перехвата клавиш пульта. */
public class RemoteKeyService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        RemoteKeys.resetPressed();
    }

    @Override
    protected boolean onKeyEvent(android.view.KeyEvent event) {
        return RemoteKeys.onKey(this, event);
    }

    @Override
    public void onInterrupt() {
        RemoteKeys.resetPressed();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}
}
