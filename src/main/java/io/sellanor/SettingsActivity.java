/*
 * Runs a TV app's settings screen, drawn by hand on one custom View and driven by the remote's
 * keys. SettingsActivity shows either the SettingsView or a full-screen DreamView preview, pausing
 * and resuming the settings view as they swap. Keys go to the preview, where they only close it,
 * or to SettingsView.onKey, which changes the screen, focus and scroll state that onDraw reads
 * back. A Handler poll reloads the helper's state from HomeMode and Recs, and a Choreographer loop
 * animates the focus springs; both run only while the view's running flag is set. Choices are
 * saved through Prefs, HomeData and HomeMode.
 */
package io.sellanor;

import static io.sellanor.Ui.tr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Swaps its content view between the settings view and a preview, so only one of them is on screen
 * at a time.
 */
public class SettingsActivity extends Activity {

    private SettingsView view;
    /**
     * Non-null exactly while the preview is the content view; dispatchKeyEvent and closePreview
     * branch on it.
     */
    private DreamView preview;
    private UpdateUi updateUi;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Watchdog.install(this);
        // Ui is set up before the SettingsView is created, because the view's paints and texts
        // come from Ui.
        Ui.init(this);
        setContentView(view = new SettingsView(this));
        updateUi = new UpdateUi(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Both resume calls may run more than once; SettingsView.resume returns at once when it is
        // already running.
        view.resume();
        updateUi.resume();
        // Started with the "screensaver" extra: go straight to the preview, once
        if (preview == null && getIntent().getBooleanExtra("screensaver", false)) {
            // Removing the extra keeps later resumes, such as the one after the preview closes,
            // from opening the preview again.
            getIntent().removeExtra("screensaver");
            // showPreview does not pause the settings view itself, so its poll and frame loop are
            // stopped here first, as activate does before its own call.
            view.pause();
            showPreview();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, onResume would keep reading the old intent and miss a new
        // "screensaver" extra.
        setIntent(intent);
    }

    @Override protected void onPause() {
        updateUi.pause();
        // closePreview resumes the settings view, so the pause on the next line must come after it
        // to leave the view stopped.
        closePreview();
        view.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The update UI is released here, after its own pause in onPause.
        updateUi.destroy();
        super.onDestroy();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // While the preview is open, the navigation keys close it on release
        if (preview != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_UP) closePreview();
                    // Both the press and the release are consumed, so the key that closes the
                    // preview never reaches SettingsView.onKey.
                    return true;
            }
            // Keys outside the list, such as volume, keep their normal handling while the preview
            // shows.
            return super.dispatchKeyEvent(event);
        }
        // onKey returns false for keys it does not handle, and for BACK on the main screen, so the
        // activity's default handling runs for those.
        if (view.onKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Callers pause the settings view before this; the view object is kept, so closePreview can
     * put it back with its state.
     */
    void showPreview() {
        setContentView(preview = new DreamView(this));
        preview.start();
    }

    /**
     * Does nothing when no preview is open, so onPause can call it every time.
     */
    private void closePreview() {
        if (preview == null) return;
        preview.stop();
        preview = null;
        // The same SettingsView comes back, with its screen and focus as they were before the
        // preview.
        setContentView(view);
        view.resume();
    }

    /**
     * Draws every settings screen in a 1920-wide design space scaled by k, and drives its own
     * frame loop as a Choreographer callback.
     */
    static final class SettingsView extends View implements Choreographer.FrameCallback {

        private final SettingsActivity activity;
        private final Scene scene = new Scene();
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Runs every 500 ms while busy and every 2 s otherwise, until pause removes it or running
         * is false.
         */
        private final Runnable poll = new Runnable() {
            @Override public void run() {
                if (!running) return;
                state = HomeMode.state(getContext());
                hasKey = Recs.hasKey(getContext());
                recs = Recs.status(getContext());
                boolean nowBusy = !busyText().isEmpty();
                // The frame loop is woken when a busy step starts, so the spinner moves at once
                // instead of waiting for a slow delayed frame.
                if (nowBusy && !wasBusy) wakeFrames();
                // Once the helper reports busy itself, the pending request is dropped, which ends
                // the ten-second grace that busy() gives it.
                if (nowBusy) pendingAt = 0;
                JSONArray notices = state.optJSONArray("notices");
                // When a busy step ends, announce the latest notice
                if (wasBusy && !nowBusy && notices != null && notices.length() > 0) {
                    JSONObject latest = notices.optJSONObject(0);
                    if (latest != null) announceForAccessibility(latest.optString("text"));
                }
                wasBusy = nowBusy;
                invalidate();
                // busy() also holds while pendingAt is recent, so polling stays fast in the gap
                // between a request and the helper's first busy report.
                handler.postDelayed(this, busy() ? 500 : 2000);
            }
        };

        /**
         * Screen ids stored in screen; BACK and activate move between them.
         */
        private static final int MAIN = 0, HOME_CHOICE = 1, HOME_SETTINGS = 2, REMOTE_KEYS = 3, PICKER = 4, SHELF_EDIT = 5;
        /**
         * Index of the User name row in settingLabels; the City row is index 4.
         */
        private static final int NAME_ROW = 6;
        // Settings rows before the per-coin rows
        private static final int COIN_ROWS = 7;
        /**
         * PICK_CITY is the pickFor value for the city picker; PICK_VISIBLE caps how many picker
         * rows show at once.
         */
        private static final int PICK_CITY = 0, PICK_VISIBLE = 9;
        /**
         * Cycle orders for adjust; the index wraps, so moving past the last entry returns to
         * "auto".
         */
        private static final String[] LANGUAGES = {"auto", "pt", "en", "es", "de", "ru"};
        private static final String[] UNITS = {"auto", "C", "F"};
        private static final String[] THEMES = {"auto", "light", "dark"};
        private static final float ROW_GAP = 8f;
        /**
         * Rebuilt only when their inputs change, since the settings list is read on every frame
         * and by accessibility.
         */
        private String[] cachedLabels, cachedValues;
        private String labelsLanguage = "";
        // The values are rebuilt when the prefs, the language or the city status change
        private int valuesVersion = -1;
        private String valuesLanguage = "", valuesCityStatus = "";
        /**
         * Reused for ellipsizing values so drawList does not create a paint per row per frame.
         */
        private final TextPaint valueFit = new TextPaint();
        /**
         * The wrapped error text is kept until the text or the wrap width changes.
         */
        private StaticLayout errorLayout;
        private String errorShown;

        private final Spoken spoken;
        /**
         * focus is the index among the visible rows; on the picker and shelf editor the list index
         * is pickScroll + focus.
         */
        private int screen = MAIN, focus;

        // Focus highlight per row: 1 on the focused row, easing to 0 elsewhere
        private final Spring[] pop = new Spring[HomeData.COINS.length + COIN_ROWS];

        // Installed apps for the remote buttons, sorted by label, with an
        // empty first entry meaning "nothing". Listed again each time the
        // remote screen opens.
        private final List<String> appPkgs = new ArrayList<>();
        /**
         * Parallel to appPkgs: the same index gives an app's package and its label, and index 0 is
         * the "Nothing" entry.
         */
        private final List<String> appLabels = new ArrayList<>();
        // Shelf editor rows, {package, label}: shelf apps first, in order
        private final List<String[]> shelfRows = new ArrayList<>();
        // Apps on the shelf, in order
        private final List<String> shelfOrder = new ArrayList<>();

        /**
         * Labels the picker lists, copied from cities or appLabels when openPicker runs.
         */
        private final List<String> pickLabels = new ArrayList<>();
        private int pickFor; // 0 = city, 1..n = remote key n
        /**
         * pickCurrent is the list index of the current choice, or -1 for none; pickScroll is the
         * first list index shown, and the shelf editor uses it too.
         */
        private int pickCurrent, pickScroll;
        /**
         * Each entry shows [0] as its label and passes [1], [2] and [3] to Prefs.setCity when
         * picked.
         */
        private final List<String[]> cities = new ArrayList<>();
        private String cityStatus = ""; // empty unless searching or failed

        /**
         * running gates both the poll and the frame loop; wasBusy is the busy result of the
         * previous poll.
         */
        private boolean running, wasBusy, hasKey;
        // When a mode switch was requested, until the helper reports busy
        private long pendingAt;
        /**
         * Replaced whole on each poll; drawing reads it with opt calls, so missing keys fall back
         * to defaults.
         */
        private JSONObject state = new JSONObject();
        private JSONObject recs = new JSONObject();
        private int w, h;
        /**
         * Scale from the 1920-wide design space to the view's width, set in onSizeChanged.
         */
        private float k = 1f;
        /**
         * lastNanos of 0 marks a fresh time step; lastSky is the uptime of the last sky update.
         */
        private long startedAt, lastNanos, lastSky;
        // OK and BACK act on release, only for a press that started here
        private boolean okDown, backDown;

        /**
         * Reused on each frame; rowBox hands out focusBox itself, so its result holds only until
         * the next rowBox call.
         */
        private final RectF tmp = new RectF();
        private final RectF rowRect = new RectF();
        private final RectF focusBox = new RectF();

        private Paint title, subtitle, version, rowLabel, rowValue, rowSub,
                warn, spinner, shadow, white;
        private TextPaint notice;
        private Paint header, cellLabel, cellValue;

        SettingsView(SettingsActivity activity) {
            super(activity);
            this.activity = activity;
            // Every row's spring starts at rest at 0, with no highlight.
            for (int i = 0; i < pop.length; i++) pop[i] = new Spring(0.28f, 0.85f, 0);
            HomeData.Weather weather = HomeData.get(activity).weather;
            // The sky palette is picked from the current time and the weather's sunrise and
            // sunset.
            Shaders.sky(scene.palette, System.currentTimeMillis(), weather.sunrise, weather.sunset);
            scene.setMotion(0.5f, 0.2f);
            scene.applyPalette();
            // Focusable so the view, and not a child, receives the remote's keys.
            setFocusable(true);
            setContentDescription("EgoTV");
            // Virtual accessibility nodes, one per visible row, ids starting at 1
            spoken = new Spoken(this, new Spoken.Source() {
                @Override public void items(List<Integer> out) {
                    // Only the rows on screen are exposed; ids are row index plus one.
                    for (int i = 1; i <= rowCount(); i++) out.add(i);
                }
                @Override public String text(int id) {
                    // An id past the current screen's rows reads as empty, since the screen can
                    // change under a stale id.
                    if (id < 1 || id > rowCount()) return "";
                    return rowText(id - 1);
                }
                @Override public boolean bounds(int id, Rect out) {
                    if (id < 1 || id > rowCount()) return false;
                    rowBox(id - 1).round(out);
                    return true;
                }
                // Maps the row focus back to a node id, one higher.
                @Override public int focused() { return focus + 1; }
                @Override public void focus(int id) {
                    // Moving accessibility focus moves the row highlight too.
                    focus = id - 1;
                    wakeFrames();
                    invalidate();
                }
                @Override public void click(int id) {
                    // Acts on the focused row, not on the given id; focus(id) is what moves the
                    // focus first.
                    activate();
                    wakeFrames();
                }
            });
        }

        @Override public AccessibilityNodeProvider getAccessibilityNodeProvider() {
            return spoken;
        }

        /**
         * Builds the spoken text for visible row at on the current screen, matching what the draw
         * method for that screen shows.
         */
        private String rowText(int at) {
            boolean card = screen == HOME_CHOICE;
            // Only the picker and the shelf editor reach this branch; other screen values read as
            // empty.
            if (screen != MAIN && !card && screen != HOME_SETTINGS && screen != REMOTE_KEYS) {
                if (screen == PICKER) {
                    // Row text for scrolling lists is offset by pickScroll, so row 0 is the first
                    // visible entry.
                    int row = pickScroll + at;
                    if (row >= pickLabels.size()) return "";
                    return pickLabels.get(row)
                            + (row == pickCurrent ? tr(", escolhido", ", selected") : "")
                            + ", " + (row + 1) + tr(" de ", " of ") + pickLabels.size();
                }
                if (screen != SHELF_EDIT) return "";
                int row = pickScroll + at;
                if (row >= shelfRows.size()) return "";
                String[] app = shelfRows.get(row);
                // Position 0 in shelfOrder is read as place 1.
                int slot = shelfOrder.indexOf(app[0]);
                return app[1] + ", " + (slot >= 0
                        ? tr("na prateleira, posição ", "on the shelf, place ") + (slot + 1)
                        : tr("fora da prateleira", "not on the shelf"));
            }
            if (screen == HOME_CHOICE) {
                // Row 0 is EgoTV and row 1 is Original; with freeActive true, row 0 reads "In use"
                // and row 1 does not.
                boolean active = at == 0 == freeActive();
                return (at == 0 ? "EgoTV, "
                        + tr("sem anúncios, com a tela de descanso nova", "no ads, with the new screensaver")
                        : "Original, " + tr("o Início de fábrica da TV", "the TV's factory home screen"))
                        + (active ? tr(". Em uso", ". In use") : "") + ", " + (at + 1)
                        + tr(" de 2", " of 2");
            }
            if (screen == REMOTE_KEYS || screen == HOME_SETTINGS) {
                boolean keys = screen == REMOTE_KEYS;
                // Labels and values come from the same builders drawList uses, so speech and
                // screen stay the same.
                String[] labels = keys ? keyLabels() : settingLabels();
                String[] values = keys ? keyValues() : settingValues();
                return at < labels.length ? labels[at] + ", " + values[at] : "";
            }
            // Main screen: the first row reads the current home or the busy step
            String stage = busy()
                    ? (busyText().isEmpty() ? tr("Começando…", "Starting…") : busyText())
                    : freeActive() ? "EgoTV" : tr("Original", "Original");
            if (at == 0) return tr("Início, ", "Home Screen, ") + stage;
            // Rows 1 to 6 of the main screen, looked up at index at - 1.
            String[] plain = {tr("Tela de Descanso, ver agora", "Screensaver, preview"),
                    tr("Ajustes do Início", "Home Settings"), tr("Prateleira", "Shelf"),
                    tr("Botões do Controle", "Remote Buttons"), tr("Ajustes da TV", "TV Settings"),
                    UpdateText.text("updates")};
            return at - 1 < plain.length ? plain[at - 1] : "";
        }

        // Settings rows shrink so the whole list fits on the screen
        private static final float ROW_H = 62f, LIST_TOP = 186f, CHOICE_H = 104f,
                LIST_R = 1824f, LIST_X = 1000f, LIST_ROW_H = 68f, LIST_ROW_GAP = 6f;
        /**
         * With 10 settings rows, 774 / 10 - 6 = 71.4, so the full 68 is kept; with 14 rows, 774 /
         * 14 - 6 gives about 49.3, so the rows shrink to fit.
         */
        private float settingsRowHeight() {
            return Math.min(LIST_ROW_H, 774f / rowCount() - LIST_ROW_GAP);
        }

        /**
         * Repeats the row layout of the draw methods for accessibility bounds; a change to a draw
         * method's spacing needs the same change here.
         */
        private RectF rowBox(int row) {
            float top, height;
            if (screen == MAIN) {
                top = LIST_TOP + row * (ROW_H + ROW_GAP);
                height = ROW_H;
            } else if (screen == HOME_CHOICE) {
                // For example, choice row 1 starts at 186 + 20 + 112 = 318 design units, before
                // scaling by k.
                top = LIST_TOP + 20f + row * (CHOICE_H + ROW_GAP);
                height = CHOICE_H;
            } else if (screen == HOME_SETTINGS) {
                height = settingsRowHeight();
                top = LIST_TOP + 20f + row * (height + LIST_ROW_GAP);
            } else {
                height = LIST_ROW_H;
                top = LIST_TOP + 20f + row * (height + LIST_ROW_GAP);
            }
            focusBox.set(LIST_X * k, top * k, LIST_R * k, (top + height) * k);
            return focusBox;
        }

        /**
         * Safe to call again; the running flag makes repeat calls do nothing.
         */
        void resume() {
            if (running) return;
            running = true;
            startedAt = SystemClock.uptimeMillis();
            // A zero lastNanos makes the first frame use a 1/60 s step instead of the time since
            // the last pause.
            lastNanos = 0;
            handler.post(poll);
            Choreographer.getInstance().postFrameCallback(this);
            // Accessibility services are told to read the rows again after the view comes back.
            spoken.readAgain();
        }

        void pause() {
            running = false;
            // Both loops stop; the poll also checks running, in case a run was already queued.
            handler.removeCallbacks(poll);
            Choreographer.getInstance().removeFrameCallback(this);
        }

        @Override public void doFrame(long nanos) {
            if (!running) return;
            // A step is capped at 0.05 s, so a 200 ms stall moves the springs by 50 ms and not in
            // one jump.
            float dt = lastNanos == 0 ? 1 / 60f : Math.min(0.05f, (nanos - lastNanos) / 1e9f);
            lastNanos = nanos;
            boolean animating = busy();
            int rows = rowCount();
            for (int i = 0; i < pop.length; i++) {
                // Rows past rowCount get target 0, so highlights left over from a longer screen
                // fade out.
                pop[i].target = i == focus && i < rows ? 1 : 0;
                // The loop counts as animating while any spring's step returns true.
                animating |= pop[i].step(dt);
            }
            // An animated sky redraws at most every 100 ms
            if (animating || (scene.animatedBackground()
                    && SystemClock.uptimeMillis() - lastSky >= 100)) {
                invalidate();
            }
            // Animating runs every vsync; otherwise the loop slows to 100 ms for an animated sky
            // or 1 s for a still one.
            if (animating) {
                Choreographer.getInstance().postFrameCallback(this);
            } else {
                Choreographer.getInstance().postFrameCallbackDelayed(this,
                        scene.animatedBackground() ? 100 : 1000);
            }
        }

        // Restarts the frame loop at once, with a fresh time step
        private void wakeFrames() {
            if (!running) return;
            lastNanos = 0;
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }

        /**
         * At 1280 px wide, k is 1280 / 1920, about 0.667, and every paint size below is scaled by
         * it.
         */
        @Override protected void onSizeChanged(int mw, int mh, int ow, int oh) {
            w = mw; h = mh;
            k = mw / 1920f;
            scene.setSize(mw, mh);
            // Paints are built only here, so onDraw waits for a size before drawing anything.
            title = Ui.text(Ui.displaySemibold, 50f * k, 0xFFFFFFFF);
            title.setTextAlign(Paint.Align.CENTER);
            subtitle = Ui.text(Ui.regular, 26f * k, 0x99FFFFFF);
            subtitle.setTextAlign(Paint.Align.CENTER);
            version = Ui.text(Ui.regular, 22f * k, 0x66FFFFFF);
            version.setTextAlign(Paint.Align.CENTER);
            rowLabel = Ui.text(Ui.medium, 30f * k, 0xF2FFFFFF);
            rowValue = Ui.text(Ui.regular, 28f * k, 0x8CFFFFFF);
            rowValue.setTextAlign(Paint.Align.RIGHT);
            rowSub = Ui.text(Ui.regular, 23f * k, 0x8CFFFFFF);
            header = Ui.text(Ui.semibold, 21f * k, 0x73FFFFFF);
            header.setLetterSpacing(0.06f);
            cellLabel = Ui.text(Ui.regular, 25f * k, 0xD9FFFFFF);
            cellValue = Ui.numbers(Ui.regular, 25f * k, 0xD9FFFFFF);
            cellValue.setTextAlign(Paint.Align.RIGHT);
            warn = Ui.text(Ui.regular, 23f * k, 0xFFFFC266);
            notice = new TextPaint(Ui.text(Ui.regular, 23f * k, 0xB3FFFFFF));
            spinner = new Paint(Paint.ANTI_ALIAS_FLAG);
            spinner.setStyle(Paint.Style.STROKE);
            spinner.setStrokeCap(Paint.Cap.ROUND);
            spinner.setStrokeWidth(3.5f * k);
            white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(0xFFF5F5F7);
            shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setMaskFilter(new BlurMaskFilter(22f * k, BlurMaskFilter.Blur.NORMAL));
        }

        /**
         * Reads as (busy text present) or (a request less than 10 s old): a just-sent request
         * shows as busy before the helper reports it.
         */
        private boolean busy() {
            return !busyText().isEmpty() || pendingAt != 0
                    && SystemClock.uptimeMillis() - pendingAt < 10000;
        }

        // The helper's busy text counts only for ten minutes after its stamp
        private String busyText() {
            // busyAt is compared with elapsedRealtime, so the helper must stamp with the same
            // clock.
            long at = state.optLong("busyAt");
            long now = android.os.SystemClock.elapsedRealtime();
            // A stamp later than now, such as one written before elapsedRealtime restarted at
            // boot, is ignored as well.
            if (now < at || now - at > 600000) return "";
            return state.optString("busy");
        }

        private boolean freeActive() {
            // A home that was reverted counts as the original one
            return "free".equals(state.optString("mode"))
                    && !state.optBoolean("homeReverted");
        }

        /**
         * The remote screen falls to the default case, with one row per entry in Prefs.KEYS.
         */
        private int rowCount() {
            switch (screen) {
                case MAIN: return 7;
                case HOME_CHOICE: return 2;
                case HOME_SETTINGS: return settingLabels().length;
                // Picker and shelf editor show at most 9 rows; the rest is reached by scrolling.
                case PICKER: return Math.min(PICK_VISIBLE, pickLabels.size());
                case SHELF_EDIT: return Math.min(9, shelfRows.size());
                default: return Prefs.KEYS.length;
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            // Paints do not exist until onSizeChanged has run.
            if (w == 0) return;
            long now = SystemClock.uptimeMillis();
            float time = (now - startedAt) / 1000f;
            // The sky moves on at most every 100 ms, the same pace as doFrame's sky redraws.
            if (now - lastSky >= 100) {
                lastSky = now;
                scene.advance(time);
            }
            scene.drawBackground(canvas);
            // Left column centre, 500 design units from the left; the row lists start at LIST_X.
            float cx = 500f * k;

            Symbols.draw(getContext(), canvas, "sparkles", cx, 400f * k, 150f * k, 0xEBFFFFFF);
            canvas.drawText("EgoTV", cx, 612f * k, title);
            canvas.drawText(tr("In\u00edcio e tela de descanso da TV",
                    "Your TV's home screen and screensaver"), cx, 660f * k, subtitle);
            canvas.drawText(versionName(getContext()), cx, 704f * k, version);

            // The left column is drawn on every screen; only the right side depends on screen.
            if (screen == MAIN) drawMain(canvas, time);
            else if (screen == HOME_CHOICE) drawChoice(canvas);
            else if (screen == PICKER) drawPicker(canvas);
            else if (screen == SHELF_EDIT) drawShelfEditor(canvas);
            else drawList(canvas);
        }

        /**
         * Draws the seven main rows, then stacks the warning or error, comparison, recommendations
         * and notices below, each step returning the next y.
         */
        private void drawMain(Canvas canvas, float time) {
            boolean busy = busy();
            String bt = busyText();
            String stageValue = freeActive() ? "EgoTV" : tr("Original", "Original");
            String[] labels = {tr("Início", "Home Screen"),
                    tr("Tela de Descanso", "Screensaver"),
                    tr("Ajustes do Início", "Home Settings"),
                    tr("Prateleira", "Shelf"),
                    tr("Botões do Controle", "Remote Buttons"),
                    tr("Ajustes da TV", "TV Settings"),
                    UpdateText.text("updates")};
            Updates fetcher = Updates.get(getContext());
            // While downloading, the value is a percent, for example 3 MB of 12 MB received gives
            // 25%; it is capped at 100.
            String update = fetcher.state == Updates.State.DOWNLOADING
                    && fetcher.release != null
                    ? Math.min(100L, fetcher.received * 100L / fetcher.release.size) + "%"
                    : fetcher.state == Updates.State.READY ? UpdateText.text("install")
                    : fetcher.state == Updates.State.AVAILABLE && fetcher.release != null
                            ? fetcher.release.name : "";
            // Row 0's value is left empty while busy, since the busy text and spinner take its
            // place.
            String[] values = {busy ? "" : stageValue,
                    tr("Ver agora", "Preview"), "", "", "", "", update};
            for (int i = 0; i < 7; i++) {
                float top = LIST_TOP + i * (ROW_H + ROW_GAP);
                rowRect.set(LIST_X * k, top * k, LIST_R * k, (top + ROW_H) * k);
                // drawRowBackground may widen rowRect to the popped card, so the text below is
                // placed on the enlarged card.
                float pg = drawRowBackground(canvas, i);
                rowLabel.setColor(blend(0xF2FFFFFF, 0xFF1C1C1E, pg));
                float baseline = rowRect.centerY() + Ui.halfCap(rowLabel);
                canvas.drawText(labels[i], rowRect.left + 30f * k, baseline, rowLabel);
                float right = rowRect.right - 30f * k;
                // Rows 2 and later open another screen and get a chevron; only row 6 also shows a
                // value, set left of the chevron.
                if (i >= 2) {
                    if (i == 6 && !values[i].isEmpty()) {
                        rowValue.setColor(blend(0xB3FFFFFF, 0xB31C1C1E, pg));
                        canvas.drawText(values[i], right - 48f * k, baseline, rowValue);
                    }
                    float chevronAdvance = Symbols.width(getContext(), "chevron_right", 22f * k);
                    Symbols.draw(getContext(), canvas, "chevron_right",
                            right - chevronAdvance / 2, rowRect.centerY(), 22f * k,
                            blend(0x66FFFFFF, 0x991C1C1E, pg));
                } else if (i == 0 && busy) {
                    String text = bt.isEmpty() ? tr("Começando…", "Starting…") : bt;
                    rowValue.setColor(blend(0xB3FFFFFF, 0xB31C1C1E, pg));
                    // The busy text is cut to 470 design units so it does not run into the row
                    // label.
                    CharSequence fitted = TextUtils.ellipsize(text, new TextPaint(rowValue),
                            470f * k, TextUtils.TruncateAt.END);
                    canvas.drawText(fitted.toString(), right, baseline, rowValue);
                    float sw = rowValue.measureText(fitted.toString());
                    spinner.setColor(blend(0xFFFFFFFF, 0xFF1C1C1E, pg));
                    // The spinner sits just left of the fitted text, at its measured width plus 26
                    // units.
                    Ui.spinner(canvas, right - sw - 26f * k, rowRect.centerY(),
                            12f * k, time * 1.3f, spinner);
                } else {
                    rowValue.setColor(blend(0x8CFFFFFF, 0x8C1C1C1E, pg));
                    canvas.drawText(values[i], right, baseline, rowValue);
                }
            }

            // While the TV shows a permission dialog, tell the user what to pick
            float y = 696f * k;
            String error = state.optString("error");
            // The permission step is matched by words in the busy text in three languages.
            if (busy && (bt.contains("Permitir") || bt.contains("Allow") || bt.contains("разрешите"))) {
                canvas.drawText(tr("Na TV: marque “Sempre permitir” e aperte OK.",
                        "On the TV: tick “Always allow” and press OK."),
                        1000f * k + 30f * k, y, warn);
                y += 46f * k;
            } else if (!busy && !error.isEmpty()) {
                int wrap = Math.round(760f * k);
                // The layout is rebuilt only when the text or the wrap width changes, to avoid
                // rebuilding it on each frame.
                if (errorLayout == null || !error.equals(errorShown) || errorLayout.getWidth() != wrap) {
                    errorShown = error;
                    errorLayout = StaticLayout.Builder.obtain(error, 0, error.length(),
                            new TextPaint(warn), wrap)
                            .setMaxLines(5).setEllipsize(TextUtils.TruncateAt.END).build();
                }
                canvas.save();
                // The translation puts the first line's baseline at y, lined up with single-line
                // text.
                canvas.translate(1000f * k + 30f * k, y - errorLayout.getLineBaseline(0));
                errorLayout.draw(canvas);
                canvas.restore();
                // y moves down by the span from first to last baseline plus the usual 46-unit gap.
                y += errorLayout.getLineBaseline(errorLayout.getLineCount() - 1)
                        - errorLayout.getLineBaseline(0) + 46f * k;
            }
            y = drawComparison(canvas, y);
            // Each section returns its bottom, so the next section starts below it.
            y = drawRecs(canvas, y + 26f * k) + 40f * k;
            drawNotices(canvas, y);
        }

        /**
         * Shows one of three states: no key, an error from recs, or the count, with a fetching
         * message while the count is zero.
         */
        private float drawRecs(Canvas canvas, float y) {
            float x = LIST_X * k + 30f * k;
            canvas.drawText(tr("RECOMENDAÇÕES", "RECOMMENDATIONS"), x, y, header);
            String status = !hasKey
                    ? tr("Sem chave do TMDB: veja o README (config.properties).",
                         "No TMDB key: see the README (config.properties).")
                    : recs.optString("error").isEmpty() ? (recs.optInt("count") > 0
                      ? tr("Ligadas · " + recs.optInt("count") + " títulos nos apps da TV, 3 novos a cada hora.",
                           "On · " + recs.optInt("count") + " titles from the TV's apps, 3 new ones every hour.")
                      : tr("Buscando os títulos…", "Fetching titles…"))
                          : tr("Erro: ", "Error: ")
                        + recs.optString("error") + ".";
            CharSequence fit = TextUtils.ellipsize(status, notice, 790f * k, TextUtils.TruncateAt.END);
            canvas.drawText(fit.toString(), x, y + 42f * k, notice);
            // TMDB attribution
            version.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(tr("Usa a API do TMDB, sem endosso ou certificação do TMDB.",
                    "This product uses the TMDB API but is not endorsed or certified by TMDB."),
                    x, y + 78f * k, version);
            version.setTextAlign(Paint.Align.CENTER);
            // Returns the attribution's baseline; the caller adds the gap before the notices.
            return y + 78f * k;
        }

        // Draws the focus card behind rowRect, scaled and shadowed by the row's
        // pop; returns the pop so the text colors can follow it
        private float drawRowBackground(Canvas canvas, int i) {
            // The spring can overshoot, so its value is clamped before use as a scale and alpha.
            float p = Ui.clamp(pop[i].value);
            // Rows with almost no highlight skip the card.
            if (p > 0.01f) {
                // Full focus scales the card up by 2 percent about the row centre.
                float s = 1 + p * 0.02f;
                float cx = rowRect.centerX(), cy = rowRect.centerY();
                tmp.set(cx - rowRect.width() * s / 2f, cy - rowRect.height() * s / 2f,
                        cx + rowRect.width() * s / 2f, cy + rowRect.height() * s / 2f);
                float r = 18f * k * s;
                // The shadow is drawn 10 units lower at full focus, then the rect is moved back
                // for the white card.
                tmp.offset(0, 10f * k * p);
                shadow.setColor(Ui.alpha(0xFF000000, 0.4f * p));
                canvas.drawRoundRect(tmp, r, r, shadow);
                tmp.offset(0, -10f * k * p);
                white.setAlpha(Math.round(255 * p));
                canvas.drawRoundRect(tmp, r, r, white);
                // rowRect becomes the scaled card so labels and values move with it.
                rowRect.set(tmp);
            }
            return p;
        }

        // Measurements of both homes side by side
        private float drawComparison(Canvas canvas, float y) {
            float x = LIST_X * k + 30f * k;
            float originalX = LIST_R * k - 220f * k;
            float freeX = LIST_R * k - 30f * k;
            canvas.drawText(tr("COMPARAÇÃO", "COMPARISON"), x, y, header);
            cellValue.setColor(0x73FFFFFF);
            canvas.drawText(tr("Original", "Original"), originalX, y, cellValue);
            canvas.drawText("EgoTV", freeX, y, cellValue);
            cellValue.setColor(0xD9FFFFFF);
            JSONObject metrics = state.optJSONObject("metrics");
            // Missing metrics, or a missing side, show as a dash through metric.
            JSONObject original = metrics == null ? null : metrics.optJSONObject("original");
            JSONObject free = metrics == null ? null : metrics.optJSONObject("free");
            String[][] rows = {
                {tr("Botão Início", "Home button"), "homeMs"},
                {tr("Memória livre", "Free memory"), "memAvailableMB"},
                {tr("Memória do Início", "Home screen memory"), "homePssMB"},
            };
            for (int i = 0; i < rows.length; i++) {
                // Rows sit 46, 86 and 126 units below the header.
                float rowY = y + (46 + i * 40) * k;
                canvas.drawText(rows[i][0], x, rowY, cellLabel);
                canvas.drawText(metric(original, rows[i][1]), originalX, rowY, cellValue);
                canvas.drawText(metric(free, rows[i][1]), freeX, rowY, cellValue);
            }
            // 166 units covers the header and the three rows.
            return y + 166f * k;
        }

        /**
         * Shows at most the first two usable entries of notices, skipping entries that are not
         * objects.
         */
        private void drawNotices(Canvas canvas, float y) {
            float x = LIST_X * k + 30f * k;
            canvas.drawText(tr("AVISOS", "NOTICES"), x, y, header);
            JSONArray notices = state.optJSONArray("notices");
            int shown = 0;
            for (int i = 0; notices != null && i < notices.length() && shown < 2; i++) {
                JSONObject entry = notices.optJSONObject(i);
                if (entry == null) continue;
                String line = ago(entry.optLong("at")) + " · "
                        + (Ui.ru ? Russian.text(entry.optString("text"))
                                    : entry.optString("text"));
                CharSequence fit = TextUtils.ellipsize(line, notice, 790f * k, TextUtils.TruncateAt.END);
                canvas.drawText(fit.toString(), x, y + (42 + shown * 38) * k, notice);
                shown++;
            }
            // The empty message shows when notices is missing, empty, or has no object entries.
            if (shown == 0) canvas.drawText(tr("Nenhum ainda.", "None yet."),
                    x, y + 42f * k, notice);
        }

        /**
         * Draws two cards, EgoTV then Original, checking the one freeActive says is in use.
         */
        private void drawChoice(Canvas canvas) {
            Paint head = Ui.text(Ui.displaySemibold, 34f * k, 0xFFFFFFFF);
            canvas.drawText(tr("Início", "Home Screen"), LIST_X * k + 30f * k, 162f * k, head);
            String[][] options = {{"EgoTV", tr("Sem anúncios, com a tela de descanso nova",
                        "No ads, with the new screensaver")},
                    {tr("Original", "Original"),
                        tr("O Início de fábrica da TV", "The TV's factory home screen")}};
            // A reverted free home counts as Original here, as in freeActive.
            int checked = freeActive() ? 0 : 1;
            for (int i = 0; i < 2; i++) {
                float top = LIST_TOP + 20f + i * (CHOICE_H + ROW_GAP);
                rowRect.set(LIST_X * k, top * k, LIST_R * k, (top + CHOICE_H) * k);
                float pg = drawRowBackground(canvas, i);
                rowLabel.setColor(blend(0xF2FFFFFF, 0xFF1C1C1E, pg));
                rowSub.setColor(blend(0x8CFFFFFF, 0x991C1C1E, pg));
                canvas.drawText(options[i][0], rowRect.left + 30f * k,
                        rowRect.top + 44f * k, rowLabel);
                canvas.drawText(options[i][1], rowRect.left + 30f * k,
                        rowRect.top + 80f * k, rowSub);
                if (i == checked) {
                    float checkAdvance = Symbols.width(getContext(), "check", 26f * k);
                    Symbols.draw(getContext(), canvas, "check",
                            rowRect.right - 30f * k - checkAdvance / 2, rowRect.centerY(),
                            26f * k, blend(0xFFFFFFFF, 0xFF1C1C1E, pg));
                }
            }
            Paint hint = Ui.text(Ui.regular, 23f * k, 0x8CFFFFFF);
            canvas.drawText(tr("A troca leva uns segundos e a tela pisca nas medições.",
                    "Switching takes a few seconds; the screen blinks while it measures."),
                    LIST_X * k + 30f * k, 470f * k, hint);
        }

        // Mixes two ARGB colors channel by channel
        private static int blend(int from, int to, float p) {
            int a = from >>> 24;
            int r = from >> 16 & 0xFF;
            int g = from >> 8 & 0xFF;
            int b = from & 0xFF;
            return Math.round(a + ((to >>> 24) - a) * p) << 24
                    | Math.round(r + ((to >> 16 & 0xFF) - r) * p) << 16
                    | Math.round(g + ((to >> 8 & 0xFF) - g) * p) << 8
                    | Math.round(b + ((to & 0xFF) - b) * p);
        }

        /**
         * A missing reading or key gives a dash; homeMs reads as milliseconds, free memory from
         * 1024 MB up as GB, and the rest as MB.
         */
        private static String metric(JSONObject reading, String key) {
            if (reading == null || !reading.has(key)) return "—";
            long v = reading.optLong(key);
            String mb = Ui.ru ? " МБ" : " MB";
            if (key.equals("homeMs")) return v + (Ui.ru ? " мс" : " ms");
            if (key.equals("memAvailableMB") && v >= 1024) {
                // For example, 2048 MB reads as 2.00 GB, with the decimal mark of Ui.locale().
                return String.format(Ui.locale(), Ui.ru ? "%.2f ГБ" : "%.2f GB", v / 1024.0);
            }
            return v + mb;
        }

        /**
         * Times in the future count as now; 90 minutes reads as 1 h, and from 2880 minutes, two
         * days, the count is in days.
         */
        private static String ago(long at) {
            long minutes = Math.max(0, (System.currentTimeMillis() - at) / 60000);
            if (minutes < 1) return tr("agora", "now");
            if (minutes < 60) return tr("há " + minutes + " min", minutes + " min ago");
            if (minutes < 2880) return tr("há " + (minutes / 60) + " h", minutes / 60 + " h ago");
            return tr("há " + (minutes / 1440) + " dias", minutes / 1440 + " days ago");
        }

        private static String versionName(Context c) {
            try {
                // The package's own versionName is added after the app name.
                return "EgoTV " + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // If the package lookup fails, only the app name shows.
            return "EgoTV";
        }

        /**
         * Returns true for the keys it takes, on both press and release; other keys, and BACK on
         * the main screen, return false.
         */
        boolean onKey(KeyEvent event) {
            // Any key restarts the frame loop, so the focus springs start moving at once.
            wakeFrames();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Moves on the press only; the release is still consumed.
                    if (down && focus < rowCount() - 1) focus += 1;
                    // At the last visible row, scroll the long lists instead
                    else if (down && scrolling()
                            && pickScroll + rowCount() < listSize()) pickScroll += 1;
                    // Accessibility is told after every up or down key, also when nothing moved.
                    invalidate(); spoken.focusMoved(); return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (down && focus > 0) focus -= 1;
                    else if (down && scrolling() && pickScroll > 0) pickScroll -= 1;
                    invalidate(); spoken.focusMoved(); return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Left and right reorder on the shelf and change values in the settings list;
                    // on other screens they are consumed and do nothing.
                    if (down && screen == SHELF_EDIT) {
                        moveShelfApp(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                        invalidate();
                    } else if (down && screen == HOME_SETTINGS) {
                        adjust(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                        invalidate();
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Activate on release
                    if (down) { if (event.getRepeatCount() == 0) okDown = true; }
                    else {
                        if (okDown && !event.isCanceled()
                                && spoken.keyClick()) activate();
                        okDown = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // On the main screen BACK goes on to the activity's default handling.
                    if (screen == MAIN) return false;
                    if (down) { if (event.getRepeatCount() == 0) backDown = true; }
                    else {
                        // Back returns to the row that opened this screen
                        if (backDown && !event.isCanceled()) {
                            if (screen == PICKER && pickFor == 0) {
                                // Focus returns to the City row, index 4 of the settings list.
                                focus = 4; screen = HOME_SETTINGS;
                            } else if (screen == PICKER) {
                                // A remote-key picker returns to the row of its key, pickFor - 1.
                                focus = pickFor - 1; screen = REMOTE_KEYS;
                            } else {
                                // Each screen returns to the main row that opened it: 2 for
                                // settings, 3 for the shelf and 4 for the remote buttons.
                                focus = screen == HOME_SETTINGS ? 2
                                        : screen == SHELF_EDIT ? 3
                                        : screen == REMOTE_KEYS ? 4 : 0;
                                screen = MAIN;
                            }
                        }
                        backDown = false;
                    }
                    invalidate(); spoken.focusMoved();
                    return true;
            }
            return false;
        }

        /**
         * Only these two screens scroll, through pickScroll.
         */
        private boolean scrolling() {
            return screen == PICKER || screen == SHELF_EDIT;
        }
        /**
         * The shelf editor scrolls shelfRows; the picker scrolls pickLabels.
         */
        private int listSize() {
            return (screen == SHELF_EDIT ? shelfRows : pickLabels).size();
        }

        /**
         * Reloads the shelf and its candidate apps each time the editor opens, starting at the
         * top.
         */
        private void openShelfEditor() {
            shelfOrder.clear();
            shelfOrder.addAll(HomeApps.shelfPackages(getContext()));
            rebuildShelfRows(HomeApps.shelfCandidates(getContext()));
            pickScroll = 0;
            focus = 0;
            screen = SHELF_EDIT;
        }

        // Shelf apps first, in shelf order, then the rest
        private void rebuildShelfRows(List<String[]> all) {
            shelfRows.clear();
            for (String pkg : shelfOrder) {
                for (String[] app : all) {
                    if (app[0].equals(pkg)) { shelfRows.add(app); break; }
                }
            }
            for (String[] app : all) {
                if (!shelfOrder.contains(app[0])) shelfRows.add(app);
            }
        }

        // Reorders the rows after a change, keeps the changed app in view and
        // saves the shelf
        private void refreshShelfRows(String keepPkg) {
            // A copy is passed because rebuildShelfRows clears shelfRows before reading the list
            // again.
            rebuildShelfRows(new ArrayList<>(shelfRows));
            int i = 0;
            while (i < shelfRows.size()) {
                if (shelfRows.get(i)[0].equals(keepPkg)) {
                    int visible = rowCount();
                    // Keeps the app on screen: at list index 12 with pickScroll 0 and 9 visible
                    // rows, pickScroll becomes 4 and focus 8.
                    if (i < pickScroll) pickScroll = i;
                    else if (i >= pickScroll + visible) pickScroll = i - visible + 1;
                    focus = i - pickScroll;
                    break;
                }
                i++;
            }
            // Each change is saved at once.
            Prefs.setShelf(shelfOrder);
        }

        private void toggleShelfApp() {
            // The row under focus, offset by the scroll.
            String pkg = shelfRows.get(pickScroll + focus)[0];
            if (shelfOrder.contains(pkg)) {
                shelfOrder.remove(pkg);
            } else {
                // A full shelf of 8 ignores OK on an app not on it, and nothing is saved.
                if (shelfOrder.size() >= 8) return;
                shelfOrder.add(pkg);
            }
            refreshShelfRows(pkg);
        }

        private void moveShelfApp(int direction) {
            String pkg = shelfRows.get(pickScroll + focus)[0];
            // Only apps on the shelf move; an app off the shelf, or one at either end, stays put.
            int from = shelfOrder.indexOf(pkg);
            int to = from + direction;
            if (from < 0 || to < 0 || to >= shelfOrder.size()) return;
            shelfOrder.remove(from);
            // With shelf [a, b, c], moving b right gives [a, c, b].
            shelfOrder.add(to, pkg);
            refreshShelfRows(pkg);
        }

        private void drawShelfEditor(Canvas canvas) {
            Paint head = Ui.text(Ui.displaySemibold, 34f * k, 0xFFFFFFFF);
            canvas.drawText(tr("Prateleira", "Shelf"), LIST_X * k + 30f * k, 162f * k, head);
            int rows = rowCount();
            for (int i = 0; i < rows; i++) {
                String[] app = shelfRows.get(pickScroll + i);
                int slot = shelfOrder.indexOf(app[0]);
                float top = LIST_TOP + 20f + i * (LIST_ROW_H + LIST_ROW_GAP);
                rowRect.set(LIST_X * k, top * k, LIST_R * k, (top + LIST_ROW_H) * k);
                float pg = drawRowBackground(canvas, i);
                // Apps off the shelf are drawn at half alpha.
                rowLabel.setColor(blend(slot >= 0 ? 0xF2FFFFFF : 0x80FFFFFF,
                        slot >= 0 ? 0xFF1C1C1E : 0x801C1C1E, pg));
                rowValue.setColor(blend(0xB3FFFFFF, 0xB31C1C1E, pg));
                float baseline = rowRect.centerY() + Ui.halfCap(rowLabel);
                CharSequence fitted = TextUtils.ellipsize(app[1], new TextPaint(rowLabel),
                        520f * k, TextUtils.TruncateAt.END);
                canvas.drawText(fitted.toString(), rowRect.left + 30f * k, baseline, rowLabel);
                // Place 0 in shelfOrder shows as #1.
                canvas.drawText(slot >= 0 ? "#" + (slot + 1)
                        : tr("Fora", "Off"), rowRect.right - 30f * k, baseline, rowValue);
            }
            Paint hint = Ui.text(Ui.regular, 23f * k, 0x8CFFFFFF);
            // Called with a Spanish text as a third form.
            canvas.drawText(tr("OK põe ou tira da prateleira (até 8). ← → mudam a ordem.",
                    "OK adds or removes (up to 8). ← → change the order.",
                    "OK pone o quita del estante (hasta 8). ← → cambian el orden."),
                    LIST_X * k + 30f * k, (206f + rows * 74f + 36f) * k, hint);
        }

        /**
         * forRow 0 is the city picker; forRow n from 1 is remote key n, reading Prefs.KEYS[n - 1].
         */
        private void openPicker(int forRow) {
            pickFor = forRow;
            pickLabels.clear();
            if (forRow == PICK_CITY) {
                for (String[] city : cities) pickLabels.add(city[0]);
                // City results have no current choice, so no row gets a check.
                pickCurrent = -1;
            } else {
                pickLabels.addAll(appLabels);
                // pickLabels is copied from appLabels, so this appPkgs index is also the right
                // picker index.
                pickCurrent = appPkgs.indexOf(Prefs.keyApp(Prefs.KEYS[forRow - 1]));
            }
            // Open with the current choice in view, a few rows below the top
            int size = Math.min(PICK_VISIBLE, pickLabels.size());
            int current = Math.max(0, pickCurrent);
            // With 50 labels and the choice at 20, pickScroll is min(17, 41) = 17 and focus 3; a
            // choice at 48 gives pickScroll 41 and focus 7.
            pickScroll = Math.max(0, Math.min(current - 3, pickLabels.size() - size));
            focus = current - pickScroll;
            screen = PICKER;
        }

        private void drawPicker(Canvas canvas) {
            Paint head = Ui.text(Ui.displaySemibold, 34f * k, 0xFFFFFFFF);
            String heading = pickFor == PICK_CITY ? tr("Cidade", "City") : keyLabels()[pickFor - 1];
            canvas.drawText(heading, LIST_X * k + 30f * k, 162f * k, head);
            int rows = rowCount();
            for (int i = 0; i < rows; i++) {
                int at = pickScroll + i;
                float top = LIST_TOP + 20f + i * (LIST_ROW_H + LIST_ROW_GAP);
                rowRect.set(LIST_X * k, top * k, LIST_R * k, (top + LIST_ROW_H) * k);
                float pg = drawRowBackground(canvas, i);
                rowLabel.setColor(blend(0xF2FFFFFF, 0xFF1C1C1E, pg));
                canvas.drawText(pickLabels.get(at), rowRect.left + 30f * k,
                        rowRect.centerY() + Ui.halfCap(rowLabel), rowLabel);
                if (at == pickCurrent) {
                    float checkAdvance = Symbols.width(getContext(), "check", 26f * k);
                    Symbols.draw(getContext(), canvas, "check",
                            rowRect.right - 30f * k - checkAdvance / 2, rowRect.centerY(),
                            26f * k, blend(0xFFFFFFFF, 0xFF1C1C1E, pg));
                }
            }
            Paint hint = Ui.text(Ui.regular, 23f * k, 0x8CFFFFFF);
            // Shows the focused list position out of the total, for example 18 / 50.
            canvas.drawText((pickScroll + focus + 1) + " / " + pickLabels.size() + "  ·  "
                            + tr("OK escolhe, Voltar cancela.", "OK picks, Back cancels."),
                    LIST_X * k + 30f * k, (206f + rows * 74f + 36f) * k, hint);
        }

        /**
         * Draws the settings list or the remote key list, which share the same row layout.
         */
        private void drawList(Canvas canvas) {
            boolean keys = screen == REMOTE_KEYS;
            String[] labels = keys ? keyLabels() : settingLabels();
            String[] values = keys ? keyValues() : settingValues();
            Paint head = Ui.text(Ui.displaySemibold, 34f * k, 0xFFFFFFFF);
            canvas.drawText(tr(keys ? "Botões do Controle" : "Ajustes do Início",
                    keys ? "Remote Buttons" : "Home Settings"), LIST_X * k + 30f * k, 162f * k, head);

            // Only the settings list shrinks its rows; the key list keeps the full height.
            float height = keys ? LIST_ROW_H : settingsRowHeight();
            for (int i = 0; i < labels.length; i++) {
                float top = LIST_TOP + 20f + i * (height + LIST_ROW_GAP);
                rowRect.set(LIST_X * k, top * k, LIST_R * k, (top + height) * k);
                float pg = drawRowBackground(canvas, i);
                rowLabel.setColor(blend(0xF2FFFFFF, 0xFF1C1C1E, pg));
                // With the quotes widget off, the coin rows are dimmed
                boolean dim = !keys && i >= COIN_ROWS && !Prefs.quotes();
                rowValue.setColor(blend(dim ? 0x59FFFFFF : 0xB3FFFFFF, dim ? 0x591C1C1E : 0xB31C1C1E, pg));
                if (dim) rowLabel.setColor(blend(0x73FFFFFF, 0x731C1C1E, pg));
                float baseline = rowRect.centerY() + Ui.halfCap(rowLabel);
                // The value is ellipsized to the room the label leaves
                canvas.drawText(labels[i], rowRect.left + 30f * k, baseline, rowLabel);
                // The value gets the row width less both paddings and the label width; a long
                // label can leave 0, which ellipsizes the value away.
                float valueRoom = Math.max(0,
                        rowRect.width() - 30f * k - 60f * k - rowLabel.measureText(labels[i]));
                valueFit.set(rowValue);
                CharSequence fitted = TextUtils.ellipsize(values[i], valueFit,
                        valueRoom, TextUtils.TruncateAt.END);
                canvas.drawText(fitted.toString(), rowRect.right - 30f * k, baseline, rowValue);
            }
            Paint hint = Ui.text(Ui.regular, 23f * k, 0x8CFFFFFF);
            // Below the last row by 36 units, using the same row pitch as the loop.
            float hintY = (LIST_TOP + 20f + (labels.length * (height + LIST_ROW_GAP)) + 36f) * k;
            canvas.drawText(tr("OK ou as setas mudam o valor.", "OK or the arrows change the value."),
                    LIST_X * k + 30f * k, hintY, hint);
            if (keys) {
                String note;
                // The note depends on which TV the RemoteKeys flags report.
                if (RemoteKeys.VESTEL || RemoteKeys.HAIER) note = tr(
                        "YouTube, Prime Video e Google Play: a própria TV controla esses botões.",
                        "YouTube, Prime Video and Google Play: the TV itself controls those buttons.");
                else if (!RemoteKeys.supported()) note = tr(
                        "Esses são os botões do controle da TCL: nesta TV, os botões funcionam como sempre.",
                        "These are the TCL remote's buttons: on this TV, the buttons work as they always did.");
                else note = tr(
                        "Disney e Globoplay: a própria TV controla esses botões.",
                        "Disney and Globoplay: the TV itself controls those buttons.");
                canvas.drawText(note, LIST_X * k + 30f * k, hintY + 38f * k, hint);
            }
        }

        // ---- screen model -----------------------------------------------

        private void activate() {
            Context c = getContext();
            if (screen == HOME_CHOICE) {
                boolean free = focus == 0;
                // EgoTV is requested only when freeActive is false; Original only when mode is not
                // "original", a missing mode counting as "original"; nothing is sent while busy.
                if ((free ? !freeActive() : !"original".equals(state.optString("mode", "original")))
                        && !busy()) {
                    HomeMode.request(c, free ? "free" : "original");
                    // Marks the request so busy() holds for up to 10 s until the helper reports
                    // its own busy text.
                    pendingAt = SystemClock.uptimeMillis();
                }
                // Returns to the main screen whether or not a request was sent.
                screen = MAIN;
                focus = 0;
            } else if (screen == PICKER) {
                if (pickFor == PICK_CITY) {
                    // The picked city's fields are saved and HomeData is told the settings
                    // changed.
                    String[] city = cities.get(pickScroll + focus);
                    Prefs.setCity(city[1], city[2], city[3]);
                    HomeData.get(c).settingsChanged();
                    focus = 4; // back on "City"
                    screen = HOME_SETTINGS;
                } else {
                    // pickScroll + focus is also an appPkgs index, since the picker lists
                    // appLabels in order.
                    Prefs.setKeyApp(Prefs.KEYS[pickFor - 1], appPkgs.get(pickScroll + focus));
                    focus = pickFor - 1;
                    screen = REMOTE_KEYS;
                }
            } else if (screen == SHELF_EDIT) {
                // The shelf editor stays open and its springs are not reset, so this returns
                // early.
                toggleShelfApp();
                invalidate();
                return;
            } else if (screen == REMOTE_KEYS) {
                openPicker(focus + 1);
            } else if (screen == HOME_SETTINGS && focus == NAME_ROW) {
                // The dialogs take over from here; their dismiss handlers or results redraw later.
                askUserName();
                return;
            } else if (screen == HOME_SETTINGS && focus == 4) { // City
                askCity();
                return;
            } else if (screen == HOME_SETTINGS) {
                // OK on any other settings row steps its value forward, as the right arrow does.
                adjust(1);
                invalidate();
                return;
            } else {
                switch (focus) {
                    case 0:
                        // No mode change while one is still running
                        if (busy()) return;
                        screen = HOME_CHOICE;
                        focus = freeActive() ? 0 : 1;
                        break;
                    case 1:
                        // The view is paused before the preview replaces it as content.
                        pause();
                        activity.showPreview();
                        break;
                    case 2:
                        screen = HOME_SETTINGS;
                        focus = 0;
                        break;
                    case 3:
                        openShelfEditor();
                        break;
                    case 4:
                        // The remote service is asked for and the app list reloaded each time this
                        // screen opens.
                        HomeMode.ensureRemoteService(c, 0);
                        loadApps();
                        screen = REMOTE_KEYS;
                        focus = 0;
                        break;
                    case 6:
                        activity.updateUi.open();
                        break;
                    // Row 5 falls to the default and opens the system settings in a new task.
                    default:
                        activity.startActivity(new Intent("android.settings.SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            // Every spring drops to 0, so the new screen's highlight grows from nothing.
            for (Spring spring : pop) spring.snap(0);
            invalidate();
            spoken.focusMoved();
        }

        // The catalog index of the index-th available coin
        private int settingCoin(int index) {
            for (int i = 0, seen = 0; i < HomeData.COINS.length; i++) {
                if (!HomeData.available(i)) continue;
                if (seen++ == index) return i;
            }
            return 0;
        }

        // Cached until the language changes
        private String[] settingLabels() {
            // The row order here is what COIN_ROWS, NAME_ROW, the City index 4 and adjust's cases
            // depend on.
            if (cachedLabels != null && labelsLanguage.equals(Ui.language)) return cachedLabels;
            labelsLanguage = Ui.language;
            List<String> out = new ArrayList<>();
            out.add(tr("Idioma", "Language"));
            out.add(tr("Temperatura", "Temperature"));
            out.add(tr("Tema", "Theme"));
            out.add(tr("Widget do clima", "Weather widget"));
            out.add(tr("Cidade", "City"));
            out.add(tr("Widget de cotações", "Quotes widget"));
            out.add(tr("Nome do usuário", "User name"));
            // Coin rows follow the seven fixed rows, one per available coin, in catalog order.
            for (int i = 0; i < HomeData.COINS.length; i++) {
                if (HomeData.available(i)) out.add(HomeData.coinName(i));
            }
            return cachedLabels = out.toArray(new String[0]);
        }

        private String[] settingValues() {
            // The cache holds while Prefs.version, the language and the city status are all
            // unchanged.
            if (cachedValues != null && valuesVersion == Prefs.version
                    && valuesLanguage.equals(Ui.language)
                    && valuesCityStatus.equals(cityStatus)) return cachedValues;
            valuesVersion = Prefs.version;
            valuesLanguage = Ui.language;
            valuesCityStatus = cityStatus;
            int n = settingLabels().length;
            String[] out = new String[n];
            // Unknown or "auto" language values read as automatic.
            out[0] = "pt".equals(Prefs.language()) ? "Português" : "en".equals(Prefs.language()) ? "English" : "es".equals(Prefs.language()) ? "Español" : "de".equals(Prefs.language()) ? "Deutsch" : "ru".equals(Prefs.language()) ? "Русский" : tr("Automático", "Automatic");
            out[1] = "C".equals(Prefs.temperature()) ? "°C" : "F".equals(Prefs.temperature()) ? "°F" : tr("Automática", "Automatic");
            out[2] = "light".equals(Prefs.theme()) ? tr("Claro", "Light") : "dark".equals(Prefs.theme()) ? tr("Escuro", "Dark") : tr("Automático", "Automatic");
            out[3] = onOff(Prefs.weather());
            // While a city search runs or has failed, its status stands in for the city
            out[4] = !cityStatus.isEmpty() ? cityStatus
                    : Prefs.city().isEmpty() ? "—" : Prefs.city();
            out[5] = onOff(Prefs.quotes());
            out[6] = Prefs.userName().isEmpty()
                    ? tr("Não definido", "Not set")
                    : Prefs.userName();
            for (int i = COIN_ROWS; i < n; i++) {
                // With the quotes widget off, every coin reads Off, whatever its own setting.
                out[i] = onOff(Prefs.quotes()
                        && Prefs.coin(settingCoin(i - COIN_ROWS)));
            }
            return cachedValues = out;
        }

        private static String onOff(boolean on) { return on ? tr("Ligado", "On") : tr("Desligado", "Off"); }

        private String[] keyLabels() {
            // On these TVs only the Netflix button is listed.
            if (RemoteKeys.VESTEL || RemoteKeys.HAIER) {
                return new String[]{tr("Botão Netflix", "Netflix button")};
            }
            return new String[]{tr("Botão Netflix", "Netflix button"),
                    tr("Botão YouTube", "YouTube button"),
                    tr("Botão Prime Video", "Prime Video button"),
                    tr("Botão TCL Channel", "TCL Channel button")};
        }

        /**
         * A key set to "" finds index 0 and reads as Nothing; a package not in the loaded list
         * reads as not installed.
         */
        private String[] keyValues() {
            String[] out = new String[Prefs.KEYS.length];
            for (int i = 0; i < out.length; i++) {
                int at = appPkgs.indexOf(Prefs.keyApp(Prefs.KEYS[i]));
                out[i] = at >= 0 ? appLabels.get(at)
                        : tr("Não instalado", "Not installed");
            }
            return out;
        }

        /**
         * Rebuilds appPkgs and appLabels from Leanback launcher activities, sorted by label, with
         * "Nothing" first.
         */
        private void loadApps() {
            PackageManager pm = getContext().getPackageManager();
            // Leanback launcher apps only, once per package
            List<String[]> apps = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)) {
                String pkg = info.activityInfo.packageName;
                // Not this app itself
                if (pkg.equals(getContext().getPackageName())) continue;
                // A package with several launcher activities is listed once, under the label of
                // the first found.
                if (seen.add(pkg)) apps.add(new String[]{pkg, String.valueOf(info.loadLabel(pm))});
            }
            // Labels compare in lower case with the root locale, so sorting ignores case.
            Collections.sort(apps, (a, b) -> a[1].toLowerCase(Locale.ROOT)
                    .compareTo(b[1].toLowerCase(Locale.ROOT)));
            appPkgs.clear();
            appLabels.clear();
            // The empty package stands for "no app" and stays first, outside the sort.
            appPkgs.add("");
            appLabels.add(tr("Nada", "Nothing"));
            for (String[] app : apps) {
                appPkgs.add(app[0]);
                appLabels.add(app[1]);
            }
        }

        /**
         * On the remote screen it steps the focused key's app; in the settings list it cycles or
         * toggles the focused row's value.
         */
        private void adjust(int direction) {
            if (screen == REMOTE_KEYS) {
                int key = focus;
                int n = appPkgs.size();
                int at = appPkgs.indexOf(Prefs.keyApp(Prefs.KEYS[key]));
                // Wraps around at both ends
                int next = at < 0 ? (direction > 0 ? 0 : n - 1) : (at + direction + n) % n;
                Prefs.setKeyApp(Prefs.KEYS[key], appPkgs.get(next));
                return;
            }
            switch (focus) {
                case 0: {
                    String[] langs = LANGUAGES;
                    int i = Arrays.asList(langs).indexOf(Prefs.language());
                    // An unknown language gives index -1, so right lands on "auto" and left on
                    // "de".
                    Prefs.setLanguage(langs[(i + direction + langs.length) % langs.length]);
                    break;
                }
                case 1: {
                    String[] units = UNITS;
                    int i = Arrays.asList(units).indexOf(Prefs.temperature());
                    Prefs.setTemperature(units[(i + direction + units.length) % units.length]);
                    break;
                }
                case 2: {
                    String[] modes = THEMES;
                    int i = Arrays.asList(modes).indexOf(Prefs.theme());
                    Prefs.setTheme(modes[(i + direction + modes.length) % modes.length]);
                    break;
                }
                case 3: Prefs.setWeather(!Prefs.weather()); break;
                case 4: // the city opens its search box on OK, not on arrows
                case NAME_ROW: // the name opens its edit box on OK
                    return;
                case 5: Prefs.setQuotes(!Prefs.quotes()); break;
                default: {
                    // Coin rows do nothing while the quotes widget is off.
                    if (!Prefs.quotes()) return; // the coin rows are dimmed
                    int coin = settingCoin(focus - COIN_ROWS);
                    Prefs.setCoin(coin, !Prefs.coin(coin));
                    break;
                }
            }
            // HomeData is told for every settings change made here; the remote key branch returns
            // before this.
            HomeData.get(getContext()).settingsChanged();
        }

        /**
         * Opens a dialog to edit the user name; the Save button or the keyboard's Done saves, and
         * Cancel leaves it.
         */
        private void askUserName() {
            EditText field = new EditText(activity);
            field.setSingleLine(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            // Names are capped at 40 characters.
            field.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(40)});
            field.setHint(tr("Digite seu nome", "Enter your name"));
            field.setContentDescription(tr("Nome do usuário", "User name"));
            field.setText(Prefs.userName());
            // Typing replaces the saved name
            field.setSelectAllOnFocus(true);
            field.setImeOptions(EditorInfo.IME_ACTION_DONE);

            AlertDialog dialog = new AlertDialog.Builder(activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(tr("Nome do usuário", "User name"))
                    .setMessage(tr("Deixe vazio para mostrar apenas «Para você».",
                            "Leave empty to show only For You."))
                    .setView(field)
                    .setPositiveButton(tr("Salvar", "Save"),
                            (d, which) -> Prefs.setUserName(field.getText().toString()))
                    .setNegativeButton(tr("Cancelar", "Cancel"), null)
                    .create();
            // Done, or Enter on release, saves and closes
            field.setOnEditorActionListener((v, action, event) -> {
                // Goes on only for the Done action or for an Enter release; other actions and an
                // Enter press are left to the field.
                if (action != EditorInfo.IME_ACTION_DONE
                        && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                            || event.getAction() != KeyEvent.ACTION_UP)) return false;
                Prefs.setUserName(field.getText().toString());
                dialog.dismiss();
                return true;
            });
            // However the dialog closes, focus and speech come back to the settings view.
            dialog.setOnDismissListener(d -> {
                invalidate();
                requestFocus();
                spoken.readAgain();
            });
            // Open with the keyboard showing
            dialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            // Focus is put in the field after show, so typing goes there.
            field.requestFocus();
        }

        private void askCity() {
            // A second search is not started while one is running.
            if (tr("Procurando…", "Searching…").equals(cityStatus)) return;
            EditText field = new EditText(activity);
            field.setSingleLine(true);
            field.setHint(tr("Digite o nome da cidade", "Type the city's name"));
            field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

            AlertDialog dialog = new AlertDialog.Builder(activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(tr("Cidade", "City"))
                    .setView(field)
                    .setPositiveButton(tr("Buscar", "Search"),
                            (d, which) -> searchCity(field.getText().toString()))
                    .setNegativeButton(tr("Cancelar", "Cancel"), null)
                    .create();
            // Any editor action, not only Search, closes the dialog and runs the search.
            field.setOnEditorActionListener((v, action, event) -> {
                dialog.dismiss();
                searchCity(field.getText().toString());
                return true;
            });
            dialog.show();
        }

        /**
         * Looks up cities on a worker thread and hands the results back to the main thread, where
         * cityStatus and the picker are changed.
         */
        private void searchCity(String query) {
            // A blank query changes nothing.
            if (query.trim().isEmpty()) return;
            cityStatus = tr("Procurando…", "Searching…");
            invalidate();
            // The lookup runs off the main thread; the result comes back through the handler
            new Thread(() -> {
                List<String[]> found;
                String status;
                try {
                    found = HomeData.findCity(query);
                    // An empty result becomes a message; a non-empty one clears the status.
                    status = found.isEmpty() ? tr("Nenhuma cidade com esse nome.",
                            "No city with that name.") : "";
                } catch (Exception error) {
                    // A failed lookup shows its message in the City row and is logged.
                    found = new ArrayList<>();
                    status = tr("Não deu para buscar agora: ",
                            "Couldn't search now: ") + error.getMessage();
                    AppLog.w("city search: " + error.getMessage());
                }
                // Final copies for the lambda that runs on the main thread.
                List<String[]> results = found;
                String message = status;
                // The result goes back through the main-thread handler, so cityStatus and the
                // lists change only on that thread.
                handler.post(() -> {
                    cityStatus = message;
                    // Open the picker only if the settings screen is still showing
                    if (!results.isEmpty() && screen == HOME_SETTINGS) {
                        cities.clear();
                        cities.addAll(results);
                        openPicker(PICK_CITY);
                        spoken.focusMoved();
                    }
                    invalidate();
                    // A status message clears itself after a few seconds
                    if (!message.isEmpty()) handler.postDelayed(() -> {
                        cityStatus = "";
                        invalidate();
                    }, 4000);
                });
            }).start();
        }
    }
}
