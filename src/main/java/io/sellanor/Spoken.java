package io.sellanor;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes the words a view draws as virtual accessibility nodes, one id per
 * item, so a screen reader can read and press them.
 *
 * It speaks "focus is here" when the focus passes, never "clicked": choosing is
 * not activating.
 */
final class Spoken extends AccessibilityNodeProvider {

    /**
     * What the host view supplies. Ids are virtual ids and must never be View.NO_ID (-1), which
     * stands for the host itself. focused() is negative when nothing has focus. bounds() fills the
     * rect relative to the host and returns false for an item that shouldn't appear. An item with
     * empty text() gets no node either.
     */
    interface Source {
        void items(List<Integer> out);

        boolean bounds(int id, Rect out);

        String text(int id);

        int focused();

        void focus(int id);

        void click(int id);

        /**
         * Is this node a button (something to activate) or a plain word (to read,
         * nothing more)? Default: a button.
         */
        default boolean clickable(int id) {
            return true;
        }
    }

    private final View host;
    private final Source source;
    private final AccessibilityManager manager;
    private final List<Integer> ids = new ArrayList<>();
    private final Rect bounds = new Rect();
    private final int[] onScreen = new int[2];

    /**
     * True only while follow() moves the real focus, so a focusMoved() arriving during that move
     * announces nothing.
     */
    private boolean following;
    private int lastFocused = -1;
    private int accessibilityFocused = -1;
    private String lastText = "";
    private long keyAt;
    private long talkBackAt;
    /**
     * A key press and a screen reader click closer together than this count as
     * the same press; also the delay before the tree is refreshed once more
     * after a focus move.
     */
    private static final long SAME_PRESS_MS = 600;
    private final Runnable settled = () ->
            send(View.NO_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);

    Spoken(View host, Source source) {
        this.host = host;
        this.source = source;
        manager = (AccessibilityManager) host.getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * After a focus move: refresh the tree now and once more when it settles,
     * and announce the focused item if it changed.
     */
    void focusMoved() {
        if (!manager.isEnabled()) return;
        send(View.NO_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // Replacing the pending refresh keeps only one queued. Quick moves push the second refresh
        // back until 600 ms after the last move.
        host.removeCallbacks(settled);
        host.postDelayed(settled, SAME_PRESS_MS);
        int focused = source.focused();
        String text = focused < 0 ? "" : source.text(focused);
        // Announces only on a change of item or of its text, so repeated calls with the same focus
        // stay quiet.
        if (focused != lastFocused || !text.equals(lastText)) {
            lastFocused = focused;
            lastText = text;
            if (!following && focused >= 0) {
                send(focused, AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    /** Say where the focus is again, even if it hasn't changed. */
    void readAgain() {
        // Forgetting the last item makes the next focusMoved() see a change and speak, even if the
        // focus never left that item.
        lastFocused = -1;
        host.postDelayed(this::focusMoved, 400);
    }

    /**
     * Records a key press. False when a screen reader click already handled
     * the same press.
     */
    boolean keyClick() {
        keyAt = SystemClock.uptimeMillis();
        // True unless a screen reader click came within 600 ms before. For example, a click at
        // 1000 ms and a key at 1300 ms are 300 ms apart, so this returns false and the caller
        // skips its action.
        return keyAt - talkBackAt > SAME_PRESS_MS;
    }

    // ── The nodes ──

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualId) {
        if (virtualId == View.NO_ID) {
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(host);
            host.onInitializeAccessibilityNodeInfo(root);
            // The id list is rebuilt on every root request, so the children match the items of
            // that moment. Items without bounds are left out.
            ids.clear();
            source.items(ids);
            for (int id : ids) {
                if (source.bounds(id, bounds)) root.addChild(host, id);
            }
            return root;
        }
        String text = source.text(virtualId);
        // No text or no bounds: no node, the same as for an id that doesn't exist.
        if (text.isEmpty() || !source.bounds(virtualId, bounds)) return null;
        boolean clickable = source.clickable(virtualId);
        boolean focused = virtualId == source.focused();
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(host, virtualId);
        node.setPackageName(host.getContext().getPackageName());
        // A button speaks its role; a plain word only reads, with nothing to press.
        node.setClassName((clickable ? Button.class : TextView.class).getName());
        node.setParent(host);
        node.setText(text);
        // Relative to the parent view; absolute on the screen.
        node.setBoundsInParent(bounds);
        // The in-parent bounds are set before the offset, which turns the same scratch rect into
        // screen coordinates.
        host.getLocationOnScreen(onScreen);
        bounds.offset(onScreen[0], onScreen[1]);
        node.setBoundsInScreen(bounds);
        node.setEnabled(true);
        node.setVisibleToUser(true);
        node.setImportantForAccessibility(true);
        node.setFocusable(true);
        node.setFocused(focused);
        node.setClickable(clickable);
        if (clickable) {
            node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        }
        // An item that already has focus isn't offered the focus action again.
        if (!focused) {
            node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS);
        }
        node.setAccessibilityFocused(virtualId == accessibilityFocused);
        node.addAction(virtualId == accessibilityFocused
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        return node;
    }

    @Override
    public boolean performAction(int virtualId, int action, Bundle arguments) {
        if (virtualId == View.NO_ID) {
            // Actions on the root go to the host view itself.
            return host.performAccessibilityAction(action, arguments);
        }
        // A word that is not a button has nothing to press: refuse the click
        // instead of saying one happened.
        if (action == AccessibilityNodeInfo.ACTION_CLICK && !source.clickable(virtualId)) {
            return false;
        }
        switch (action) {
            case AccessibilityNodeInfo.ACTION_FOCUS:
                // Reports success even when the item already had focus; follow() skips the move
                // then.
                follow(virtualId);
                return true;
            case AccessibilityNodeInfo.ACTION_CLICK:
                talkBackAt = SystemClock.uptimeMillis();
                // Skip it when a key press just handled the same press.
                if (talkBackAt - keyAt > SAME_PRESS_MS) {
                    follow(virtualId);
                    source.click(virtualId);
                }
                // Handled either way, so the same press isn't answered twice.
                return true;
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // A repeated request for the same item is refused, so no second focus event goes
                // out.
                if (accessibilityFocused == virtualId) return false;
                accessibilityFocused = virtualId;
                follow(virtualId);
                send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                if (accessibilityFocused != virtualId) return false;
                accessibilityFocused = View.NO_ID;
                send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            default:
                return false;
        }
    }

    /** Move the REAL focus without the echo of the move speaking in its place. */
    private void follow(int virtualId) {
        following = true;
        try {
            // The finally clears the flag even if focus() throws; otherwise every later
            // announcement would stay silent.
            if (source.focused() != virtualId) source.focus(virtualId);
        } finally {
            following = false;
        }
        // Records the resulting focus and text, so the next focusMoved() doesn't speak the move
        // just made.
        lastFocused = source.focused();
        lastText = lastFocused < 0 ? "" : source.text(lastFocused);
    }

    private void send(int virtualId, int type) {
        // Sent through the parent, only while accessibility is on.
        ViewParent parent = host.getParent();
        if (parent == null || !manager.isEnabled()) return;
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        if (virtualId == View.NO_ID) {
            host.onInitializeAccessibilityEvent(event);
            event.setContentChangeTypes(
                    AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        } else {
            event.setSource(host, virtualId);
            event.setPackageName(host.getContext().getPackageName());
            event.setClassName((source.clickable(virtualId) ? Button.class : TextView.class).getName());
            event.setEnabled(true);
            event.getText().add(source.text(virtualId));
        }
        parent.requestSendAccessibilityEvent(host, event);
    }
}
