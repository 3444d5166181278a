/*
 * Shows the in-app update flow as a modal dialog and keeps it in step with the shared Updates
 * object, which it listens to. resume() registers for change callbacks, refreshes at once and
 * schedules a background check 8 seconds later; pause() undoes both, and destroy() also dismisses
 * the dialog. Each change callback either redraws an open dialog or, when updates.shouldPrompt()
 * allows it, opens one once per release code and state. The inner dialog's render() maps the
 * current state, plus local permission and install-error flags, to texts, progress, button labels
 * and the primary action. Installing runs updates.prepareInstall and then starts an
 * ACTION_INSTALL_PACKAGE intent for the provider URI.
 */
package io.sellanor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Modal dialog for the in-app updater. */
final class UpdateUi implements Updates.Listener {
    private final Activity activity;
    private final Updates updates;
    /**
     * Bound to the main looper so the delayed automatic check runs on the UI thread and pause()
     * can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built once so removeCallbacks in pause() matches the exact Runnable posted by resume(). It
     * passes false, while a user-opened dialog passes true.
     */
    private final Runnable autoCheck;
    private UpdateDialog dialog;
    /**
     * Gates changed() and the install callback, so events that arrive while paused do nothing.
     */
    private boolean resumed;
    /**
     * Holds the "code:state" key of the last offer shown, so changed() does not reopen the dialog
     * for the same release in the same state after the user closed it. It starts empty, so the
     * first prompt can open.
     */
    private String offered = "";

    UpdateUi(Activity activity) {
        this.activity = activity;
        updates = Updates.get(activity);
        autoCheck = () -> updates.check(false);
    }

    /**
     * Registering before changed() makes the immediate refresh see current state and lets a
     * pending prompt open on return.
     */
    void resume() {
        resumed = true;
        updates.add(this);
        changed();
        // The check fires 8000 ms after resuming, unless pause() removes it first.
        handler.postDelayed(autoCheck, 8000);
    }

    void pause() {
        resumed = false;
        updates.remove(this);
        handler.removeCallbacks(autoCheck);
    }

    void destroy() {
        pause();
        // pause() runs first, clearing resumed and unregistering, so no later callback can bring
        // the dialog back after this dismissal.
        if (dialog != null) dialog.dismiss();
    }

    void open() {
        // A fresh forced check starts only from these resting states; in any other state the
        // dialog simply shows the ongoing work.
        if (updates.state == Updates.State.IDLE || updates.state == Updates.State.CURRENT
                || updates.state == Updates.State.ERROR) {
            updates.check(true);
        }
        show();
    }

    private void show() {
        // A dialog is not attached to an activity that is finishing or already destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // An open dialog is reused and redrawn rather than stacked under a second one.
        if (dialog != null && dialog.isShowing()) {
            dialog.render();
            return;
        }
        UpdateRelease current = updates.release;
        // Recording the key here, for user-opened dialogs too, stops changed() from reopening the
        // same offer once it is dismissed.
        if (current != null) offered = current.code + ":" + updates.state;
        dialog = new UpdateDialog();
        dialog.show();
        Window window = dialog.getWindow();
        // The width is 58% of the screen, e.g. 1920 px gives 1114 px; it is set after show() so it
        // applies to the created window, with height following content.
        int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.58f);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void changed() {
        if (!resumed) return;
        // An open dialog is only redrawn. Otherwise a prompt opens when shouldPrompt() holds and
        // the key differs from offered, so the same release moving from AVAILABLE to READY opens
        // again.
        if (dialog != null && dialog.isShowing()) dialog.render();
        else if (updates.shouldPrompt() && !offered.equals(updates.release.code + ":" + updates.state)) show();
    }

    private void install() {
        // Without the install-unknown-apps permission the dialog switches to the permission view
        // instead; render() drops that view once the permission is granted.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog.permission = true;
            dialog.render();
            return;
        }
        updates.prepareInstall(() -> {
            // The callback may run later, after the activity paused or started finishing, so it is
            // checked again before starting the installer.
            if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                Uri uri = UpdateProvider.uri();
                // The read grant and the clip data let the installer open the content URI.
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.setClipData(ClipData.newRawUri("EgoTV update", uri));
                activity.startActivity(install);
                // Dismissing triggers the dismiss listener, which snoozes while the state is
                // AVAILABLE or READY.
                if (dialog != null) dialog.dismiss();
            } catch (RuntimeException ex) {
                dialog.installError = true;
                dialog.render();
            }
        });
    }

    /**
     * Converts to binary megabytes with one decimal in the UI locale, e.g. 52428800 bytes gives
     * "50.0".
     */
    private static String size(long bytes) {
        return String.format(Ui.locale(), "%.1f %s", bytes / 1048576d, Ui.ru ? "МБ" : "MB");
    }

    private final class UpdateDialog extends Dialog {
        /**
         * Sizes are designed for a 1920 px wide screen; at 1280 px the scale is about 0.667, so
         * px(48) gives 32.
         */
        private final float scale = activity.getResources().getDisplayMetrics().widthPixels / 1920f;
        private final LinearLayout body;
        private final TextView badge;
        private final TextView title;
        private final TextView detail;
        private final TextView notes;
        private final Progress progress;
        private final TextView status;
        private final TextView hint;
        private final TextView primary;
        private final TextView secondary;
        /**
         * Replaced on every render(), so the primary button always performs the action of the
         * state currently shown.
         */
        private Runnable primaryAction;
        /**
         * State of the last render; null at first, so the first render moves focus and makes an
         * announcement.
         */
        private Updates.State previous;
        /**
         * Both flags override the state view in render(); installError is applied after
         * permission, so it wins when both are set.
         */
        private boolean permission;
        private boolean installError;

        UpdateDialog() {
            super(activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams layout = window.getAttributes();
            layout.dimAmount = 0.56f;
            window.setAttributes(layout);

            body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(px(48), px(38), px(48), px(38));
            GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFA293448, 0xFC1B2438, 0xFC282337});
            panel.setCornerRadius(px(36));
            panel.setStroke(Math.max(1, px(1)), 0x55FFFFFF);
            body.setBackground(panel);
            body.setElevation(px(24));

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            // Draws a translucent rounded square with the "sync" symbol centred on it on each
            // redraw.
            View mark = new View(activity) {
                @Override protected void onDraw(Canvas canvas) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(0x224DCCEF);
                    canvas.drawRoundRect(0, 0, getWidth(), getHeight(), px(18), px(18), paint);
                    Symbols.draw(activity, canvas, "sync", getWidth() / 2f,
                            getHeight() / 2f, px(34), 0xFFB8E9FA);
                }
            };
            header.addView(mark, new LinearLayout.LayoutParams(px(68), px(68)));
            badge = label(20, 0xFFBBDBEB, Ui.semibold);
            badge.setLetterSpacing(.12f);
            // -1 and -2 are the match-parent and wrap-content layout constants.
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-1, -2);
            badgeLp.leftMargin = px(24);
            header.addView(badge, badgeLp);
            body.addView(header);

            title = label(42, Color.WHITE, Ui.displaySemibold);
            add(title, 26);
            detail = label(22, 0x99FFFFFF, Ui.regular);
            add(detail, 12);
            notes = label(25, 0xD9FFFFFF, Ui.regular);
            notes.setMaxLines(4);
            notes.setEllipsize(TextUtils.TruncateAt.END);
            add(notes, 24);
            progress = new Progress();
            // The bar gets a fixed height of 10 scaled units instead of wrapping content.
            add(progress, 26, 10);
            status = label(23, 0xFFD4EAF5, Ui.medium);
            // Tabular digits keep the status text from jittering as the percentage and sizes
            // change.
            status.setFontFeatureSettings("'tnum'");
            add(status, 16);
            hint = label(22, 0x99FFFFFF, Ui.regular);
            hint.setMaxLines(3);
            add(hint, 12);

            LinearLayout actions = new LinearLayout(activity);
            primary = button();
            secondary = button();
            primary.setId(View.generateViewId());
            secondary.setId(View.generateViewId());
            // For D-pad use, left and right move between the two buttons, while up and down point
            // at the button itself, so focus cannot leave the action row.
            primary.setNextFocusRightId(secondary.getId());
            secondary.setNextFocusLeftId(primary.getId());
            primary.setNextFocusUpId(primary.getId());
            primary.setNextFocusDownId(primary.getId());
            secondary.setNextFocusUpId(secondary.getId());
            secondary.setNextFocusDownId(secondary.getId());
            LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, px(72), 1);
            first.rightMargin = px(16);
            actions.addView(primary, first);
            actions.addView(secondary, new LinearLayout.LayoutParams(0, px(72), 1));
            add(actions, 32);

            primary.setOnClickListener(v -> {
                if (primaryAction != null) primaryAction.run();
            });
            secondary.setOnClickListener(v -> dismiss());
            setContentView(body);
            // A touch outside does not close it; back still cancels, because the dialog stays
            // cancelable.
            setCanceledOnTouchOutside(false);
            // Every dismissal while an offer is pending snoozes it, whether it comes from "later",
            // back, or starting the installer.
            setOnDismissListener(dialog -> {
                if (updates.state == Updates.State.AVAILABLE
                        || updates.state == Updates.State.READY) updates.snooze();
            });
            render();
            // This runs after render(). When render() has hidden the primary button, or focused
            // Hide during a download, this request is not made.
            if (!secondary.isFocused()) primary.requestFocus();
        }

        /**
         * Clamped to at least 1, so small sizes on small screens never collapse to zero, e.g.
         * px(1) at scale 0.5 is 1.
         */
        private int px(float dp) { return Math.max(1, Math.round(dp * scale)); }
        private TextView label(int size, int color, Typeface type) {
            TextView text = new TextView(activity);
            // Text size is set in raw pixels, so the width scale, not the system font scale,
            // decides it.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
            text.setTextColor(color);
            text.setTypeface(type);
            text.setIncludeFontPadding(false);
            text.setLineSpacing(px(6), 1);
            return text;
        }

        private void add(View view, int topDp) { add(view, topDp, -2); }

        private void add(View view, int topDp, int heightDp) {
            // Negative heights pass through unchanged as layout constants; others are scaled.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,
                    heightDp < 0 ? heightDp : px(heightDp));
            lp.topMargin = px(topDp);
            body.addView(view, lp);
        }

        private TextView button() {
            TextView text = label(24, Color.WHITE, Ui.semibold);
            text.setGravity(Gravity.CENTER);
            text.setFocusable(true);
            text.setClickable(true);
            text.setPadding(px(12), 0, px(12), 0);
            // The background and text colours swap whenever focus moves onto or off the button.
            text.setOnFocusChangeListener((view, focus) -> styleButton(text, focus));
            styleButton(text, false);
            return text;
        }

        private void styleButton(TextView text, boolean focus) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(px(18));
            drawable.setColor(focus ? 0xFFF5F5F7 : 0x18FFFFFF);
            drawable.setStroke(Math.max(1, px(1)), focus ? Color.WHITE : 0x26FFFFFF);
            text.setBackground(drawable);
            text.setTextColor(focus ? 0xFF1C1C1E : 0xE6FFFFFF);
        }

        void render() {
            Updates.State state = updates.state;
            UpdateRelease current = updates.release;
            // Clears the permission view once the permission exists, e.g. after returning from
            // settings, so the READY view with its install action returns.
            if (permission && activity.getPackageManager().canRequestPackageInstalls())
                permission = false;
            boolean inProgress = state == Updates.State.DOWNLOADING
                    || state == Updates.State.VERIFYING;
            // Defaults cover CHECKING, IDLE and any state not matched below: a forced check with
            // the checking texts.
            primaryAction = () -> updates.check(true);
            String titleKey = "checking";
            String notesValue = UpdateText.text("checkingBody");
            String actionKey = "check";
            String hintKey = "source";
            switch (state) {
                case AVAILABLE:
                    titleKey = "available";
                    notesValue = current == null || current.notes().isEmpty()
                            ? UpdateText.text("background") : current.notes();
                    actionKey = "download"; primaryAction = () -> updates.download(); break;
                case DOWNLOADING:
                    titleKey = "downloading"; notesValue = UpdateText.text("background");
                    actionKey = "cancel"; primaryAction = () -> updates.cancel(); break;
                case VERIFYING:
                    // VERIFYING keeps the default check action, but the button is hidden because
                    // the state counts as busy.
                    titleKey = "verifying"; notesValue = UpdateText.text("verifyBody"); break;
                case READY:
                    titleKey = "ready"; notesValue = UpdateText.text("readyBody");
                    actionKey = "install"; hintKey = "installHint";
                    primaryAction = UpdateUi.this::install; break;
                case CURRENT:
                    titleKey = "current"; notesValue = UpdateText.text("currentBody"); break;
                case ERROR:
                    titleKey = "error";
                    // The error value is used directly as a text key, except "download", which
                    // maps to "downloadError".
                    notesValue = UpdateText.text("download".equals(updates.error)
                            ? "downloadError" : updates.error);
                    actionKey = "retry";
                    primaryAction = () -> {
                        // Retry checks again when no release is known or the error was "network";
                        // otherwise it restarts the download.
                        if (updates.release == null || "network".equals(updates.error))
                            updates.check(true);
                        else updates.download();
                    }; break;
                default: break;
            }
            if (permission) {
                titleKey = "permission"; notesValue = UpdateText.text("permissionBody");
                actionKey = "settings"; primaryAction = () -> {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException ex) {
                        installError = true;
                        permission = false;
                        render();
                    }
                };
            }
            if (installError) {
                titleKey = "error"; notesValue = UpdateText.text("downloadError");
                actionKey = "retry"; primaryAction = () -> {
                    installError = false;
                    install();
                };
            }
            badge.setText(UpdateText.text(state == Updates.State.AVAILABLE
                    ? "badge" : "updates").toUpperCase(Ui.locale()));
            title.setText(UpdateText.text(titleKey));
            detail.setText("EgoTV " + updates.installedName()
                    + (current == null ? "" : "  →  " + current.name + "   ·   "
                    + UpdateUi.size(current.size)));
            notes.setText(notesValue);
            progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            // Downloaded share in whole percent, capped at 100, e.g. 26214400 of 52428800 bytes
            // gives 50.
            int percent = current == null ? 0
                    : (int)Math.min(100, updates.received * 100 / current.size);
            progress.percent = percent;
            progress.invalidate();
            status.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            // VERIFYING shows its label, a waiting download shows "waiting", and otherwise percent
            // and sizes appear, e.g. "50%   ·   25.0 MB / 50.0 MB".
            status.setText(state == Updates.State.VERIFYING ? UpdateText.text("verifying")
                    : updates.waiting ? UpdateText.text("waiting")
                    : percent + "%   ·   " + UpdateUi.size(updates.received)
                    + " / " + UpdateUi.size(current == null ? 0 : current.size));
            hint.setText(UpdateText.text(hintKey));
            // In these states no action fits, so the primary button is hidden and only the close
            // button remains.
            boolean busy = state == Updates.State.CHECKING || state == Updates.State.IDLE
                    || state == Updates.State.VERIFYING;
            primary.setVisibility(busy ? View.GONE : View.VISIBLE);
            primary.setText(UpdateText.text(actionKey));
            secondary.setText(UpdateText.text(state == Updates.State.DOWNLOADING ? "hide"
                    : busy || state == Updates.State.CURRENT
                    || state == Updates.State.ERROR ? "close" : "later"));
            // Focus and the announcement change only when the state changes, so progress redraws
            // during a download neither steal focus nor repeat the title.
            if (previous != state) {
                (busy || state == Updates.State.DOWNLOADING ? secondary : primary)
                        .requestFocus();
                title.announceForAccessibility(title.getText());
                previous = state;
            }
        }

        private final class Progress extends View {
            int percent;
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final RectF rect = new RectF();
            Progress() { super(activity); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); }
            @Override protected void onDraw(Canvas canvas) {
                float radius = getHeight() / 2f;
                rect.set(0, 0, getWidth(), getHeight());
                paint.setShader(null);
                paint.setColor(0x22FFFFFF);
                canvas.drawRoundRect(rect, radius, radius, paint);
                // The filled part reaches the same fraction of the width, e.g. 50% of 400 px ends
                // at 200 px.
                rect.right = getWidth() * percent / 100f;
                paint.setColor(Color.WHITE);
                // The gradient spans the full width, so the colour at the end of the fill shows
                // how far along it is; Math.max avoids a zero-length gradient before layout.
                paint.setShader(new LinearGradient(0, 0, Math.max(1, getWidth()), 0,
                        0xFFA7C7FF, 0xFFAAE8DC, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
            @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(info);
                // Reported as an integer progress range from 0 to 100, so accessibility services
                // read it like a standard progress bar.
                info.setClassName("android.widget.ProgressBar");
                info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, 100, percent));
                info.setContentDescription(UpdateText.text("downloading") + ", " + percent + "%");
            }
        }
    }
}
