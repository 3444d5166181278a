/*
 * Shows a small translucent panel in the display's top-left corner whose tiles open system
 * settings screens, with one tile turning the grid into a list of inputs. The activity sizes its
 * window from the display width, builds the tiles and routes every key to PanelView, which holds
 * all panel state. Springs animate the slide-in, the grid-to-list morph, the focus lens and the
 * press; onDraw steps them and keeps posting frames while any still moves. Key presses move the
 * focus and retarget the lens, and select opens intents or an input, or starts the morph. The
 * activity finishes after a successful launch, when it stops, or once a close has slid the panel
 * out.
 */
package io.sellanor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Quick-settings panel: a grid of tiles that open system settings screens,
 * plus an Inputs tile that turns the grid into a list of inputs in place.
 */
@SuppressWarnings("deprecation")
public class QuickPanelActivity extends Activity {
    /**
     * TV settings package: the first intent of Display, Sound and Bluetooth is pinned to it with
     * setPackage, and each of those tiles lists a second, unpinned intent that open tries when the
     * pinned one can't start.
     */
    private static final String TV_SETTINGS = "com.android.tv.settings";

    /** Grid index of the Inputs tile. */
    private static final int INPUTS = 0;

    // Panel position and size at 1920 px display width; scaled by the actual width.
    private static final float MARGIN = 40f;

    /**
     * Window width and height at 1920 px display width; onCreate multiplies them by k, so on a
     * 1280 px wide display the window is round(600 × 0.667) = 400 by 533 px.
     */
    private static final float W = 600, H = 800;

    /** The panel's view; onNewIntent closes it. */
    private PanelView view;

    /** Focus-move and open feedback. */
    private Click click;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        click = new Click(this);
        // k scales every layout constant from the 1920 px design width to this display, e.g. 0.667
        // at 1280 px or 2 at 3840 px; PanelView gets the same factor so its drawing matches the
        // window.
        float k = getResources().getDisplayMetrics().widthPixels / 1920f;

        // Top-left window, sized and placed in proportion to the display.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With TOP | START gravity, lp.x and lp.y are offsets from the top-left corner, so both
        // margins are MARGIN·k px from the display edges.
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        lp.x = Math.round(MARGIN * k);
        lp.y = Math.round(MARGIN * k);
        lp.width = Math.round(W * k);
        lp.height = Math.round(H * k);
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The view animates itself; no window transition.
        overridePendingTransition(0, 0);

        // The view is kept in a field because onNewIntent and dispatchKeyEvent reach it later.
        setContentView(view = new PanelView(this, k, tiles()));
    }

    /**
     * Array order sets the grid position: index i goes to column i % 2 and row i / 2, and index 0
     * must stay Inputs to match INPUTS. PanelView's per-tile arrays hold 8 entries, so the grid
     * takes at most eight tiles. Inputs passes no intents; the others list theirs in the fallback
     * order open tries.
     */
    private Tile[] tiles() {
        return new Tile[] {
                new Tile(Ui.tr("Inputs"), "hdmi", 0xFF30B0C7),
                new Tile(Ui.tr("Display"), "tv_settings", 0xFFFF9F0A,
                        new Intent("android.settings.DISPLAY_SETTINGS").setPackage(TV_SETTINGS),
                        new Intent("android.settings.DISPLAY_SETTINGS")),
                new Tile(Ui.tr("Sound"), "speaker", 0xFFFF375F,
                        new Intent("com.android.tv.action.VIEW_SOUND_SETTINGS").setPackage(TV_SETTINGS),
                        new Intent("android.settings.SOUND_SETTINGS")),
                new Tile(Ui.tr("Network"), "wifi", 0xFF0A84FF,
                        new Intent("android.settings.WIFI_SETTINGS")),
                new Tile(Ui.tr("Bluetooth"), "bluetooth", 0xFF3F7CFF,
                        new Intent("com.android.tv.settings.DEVICES").setPackage(TV_SETTINGS),
                        new Intent("android.settings.BLUETOOTH_SETTINGS")),
                new Tile(Ui.tr("Accessibility"), "accessibility", 0xFF30D158,
                        new Intent("android.settings.ACCESSIBILITY_SETTINGS")),
                new Tile(Ui.tr("Settings"), "settings", 0xFF8E8E9A,
                        new Intent("android.settings.SETTINGS"))
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Launched again while open: close.
        view.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the panel; the isFinishing check skips a second finish when
        // the activity is already closing, e.g. right after select launched a settings screen.
        if (!isFinishing()) finish();   // backgrounded: dismiss
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so it replaces the exit animation; the slide-out in onDraw, a
        // launch from select and onStop all end through this method.
        overridePendingTransition(0, 0);   // no exit transition
    }

    @Override
    protected void onDestroy() {
        // The feedback object made in onCreate is released once, when the activity is destroyed.
        click.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Every key goes to the panel first; only keys onKey returns false for (anything but
        // select, Enter, Back, notification and the D-pad) reach the default handling.
        if (view.onKey(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    /** Start the first of the intents that can be started, as a new task; false if none could. */
    private boolean open(Intent... intents) {
        // Each intent is copied before FLAG_ACTIVITY_NEW_TASK is added, so the Intents stored in a
        // Tile are not changed and can be tried again on a later press. The first start that
        // throws neither caught exception wins; for Display, the pinned TV settings action is
        // tried first and, if no activity handles it, the generic DISPLAY_SETTINGS action.
        for (Intent intent : intents) {
            try {
                startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                // A failed attempt is only logged; the loop moves on to the next fallback.
                AppLog.w("quick panel: couldn't open " + intent + ": " + e.getMessage());
            }
        }
        // Also reached at once for an empty array, as with the Inputs tile; the caller then leaves
        // the panel open.
        return false;
    }

    // -- the drawn state ---------------------------------------------------------

    private final class PanelView extends View {
        // Layout, in px at 1920 px display width (multiply by k).
        private static final float PAD = 40, GAP = 14, GRID_TOP = 184;
        /**
         * TILE_H also sets the height of the tileRim and lens gradients built in onSizeChanged, so
         * those shaders span one tile exactly.
         */
        private static final float TILE_H = 132, CARD_R = 46, TILE_R = 30, SYMBOL = 24;
        private static final float CHIP_R = 25;
        /** Inputs list rows. */
        private static final float ROW_H = 76, ROW_GAP = 10;
        /**
         * At most six rows are drawn, listed for accessibility or given bounds at a time; firstRow
         * picks which six.
         */
        private static final int ROWS_VISIBLE = 6;

        private final float k;
        private final Tile[] tiles;
        /**
         * Decided once in the constructor from HomeData, so ink, focusInk, tileFill and every
         * gradient keep one theme for the life of the view.
         */
        private final boolean night;
        private final int ink;          // label color of unfocused tiles / list rows
        private final int focusInk;     // label color under the lens
        private final int tileFill;     // tile and row card fill

        /**
         * fill is shared by card, tile, lens and chip drawing; shader draws set its alpha back to
         * 255 because setColor(tileFill) leaves a translucent alpha that would also fade the
         * shader. rim is a stroke paint whose shader is cleared after each use so a later setColor
         * takes effect.
         */
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), rim = new Paint(Paint.ANTI_ALIAS_FLAG),
                layer = new Paint(), atop = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF(), card = new RectF();
        private final Paint date, clock, label, rowLabel, title, empty;

        // Built per size in onSizeChanged and shared by every tile and row.
        private LinearGradient tint, sheen, cardRim, tileRim, lens;
        // Centered on the origin; translated into place when drawn.
        private RadialGradient[] glows;
        // Chip shaders, one per base color, built lazily.
        private final int[] chipColor = new int[16];
        /**
         * Parallel cache: chipShader[i] belongs to chipColor[i] for i < chips. Once sixteen colors
         * are stored, drawChip builds a fresh gradient on every call for any further color without
         * caching it.
         */
        private final LinearGradient[] chipShader = new LinearGradient[16];
        private int chips;
        /**
         * Glow centers as fractions of the card size: near the top left, at the right edge a
         * little below mid-height, and near the bottom.
         */
        private final float[] glowX = {0.20f, 0.95f, 0.30f}, glowY = {0.15f, 0.55f, 0.95f};

        /**
         * Top-left corner of each grid tile and its fitted label size, filled by onSizeChanged;
         * eight slots cap the number of tiles.
         */
        private final float[] tileX = new float[8], tileY = new float[8], labelSize = new float[8];
        private float tileW;

        /**
         * inputsOpen decides which level takes keys and shows the lens; the page spring only
         * follows it, so the other level can still be fading out. closing is set once by close and
         * never cleared.
         */
        private boolean inputsOpen, closing;
        /** Focused tile at the top level (index 0 = Inputs). */
        private int focus;
        /** Focused row while the list is out, scrolled to a window of {@value #ROWS_VISIBLE}. */
        private int inputFocus;
        /**
         * The list loaded by select; null while the grid is at rest. It stays set while the list
         * morphs away and onDraw drops it once page is back near 0.
         */
        private List<HomeApps.Item> inputs;

        /** Morph (0 grid .. 1 list). */
        private final Spring page = new Spring(0.40f, 0.9f, 0);
        /** Open amount (0 hidden .. 1 shown). */
        private final Spring show = new Spring(0.50f, 0.78f, 0);
        /** Opens toward fully shown. */
        { show.target = 1f; }
        /**
         * These four springs aim the lens at a tile or row rectangle; aimLens sets their targets,
         * and drawLens also reads the x and y velocities to stretch the lens.
         */
        private final Spring lensX = new Spring(0.36f, 0.72f, 0), lensY = new Spring(0.36f, 0.72f, 0),
                lensW = new Spring(0.36f, 0.80f, 0), lensH = new Spring(0.36f, 0.80f, 0);
        /**
         * 0 at rest and 1 while select is held; it shrinks the lens and the tile zoom by up to 4%.
         */
        private final Spring press = new Spring(0.22f, 0.6f, 0);

        /**
         * Translated once, when the view is built.
         */
        private final String inputsTitle = Ui.tr("Inputs"), noInputs = Ui.tr("No inputs");
        private final Spoken spoken;
        private String dateText = "", clockText = "";
        /** Left bearing of clockText, so the clock's ink lines up with the date. */
        private float clockBearing;
        /**
         * Uptime of the last drawn frame, or 0 after the animation went idle, so the next frame
         * uses a fixed step instead of the idle gap.
         */
        private long lastFrame;

        private final Runnable frame = new Runnable() {
            // onDraw posts this on the next animation frame for as long as any spring is moving.
            @Override public void run() { invalidate(); }
        };
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                long now = System.currentTimeMillis();
                dateText = Ui.date(now);
                clockText = Ui.clock(now);
                // Remeasured with each new clock text because drawHeader shifts the clock left by
                // this amount.
                clockBearing = Ui.leftBearing(clock, clockText);
                invalidate();
                // Waits for the next whole minute: at 42.3 s past the minute, now % 60000 is 42300
                // and the delay is 17700 ms.
                postDelayed(this, 60_000 - now % 60_000);   // next minute boundary
            }
        };

        PanelView(Context context, float scale, Tile[] tiles) {
            super(context);
            k = scale;
            this.tiles = tiles;
            night = HomeData.get(context).isNight(System.currentTimeMillis());
            // focusInk is the opposite of ink because the lens gradient is light at night and dark
            // by day, so a label under the lens inverts.
            ink = night ? 0xFFFFFFFF : 0xFF1D1D1F;
            focusInk = night ? 0xFF1D1D1F : 0xFFFFFFFF;
            tileFill = night ? 0x17FFFFFF : 0x0D000000;

            date = Ui.text(Ui.medium, 24 * k, Ui.alpha(ink, 0.80f));
            clock = Ui.numbers(Ui.displaySemibold, 80 * k, ink);
            // label's size is reset per tile in drawTiles from labelSize, so only its font and
            // color matter here.
            label = Ui.text(Ui.semibold, 24 * k, ink);
            rowLabel = Ui.text(Ui.semibold, 26 * k, ink);
            title = Ui.text(Ui.semibold, 30 * k, ink);
            empty = Ui.text(Ui.medium, 24 * k, Ui.alpha(ink, 0.7f));
            rim.setStyle(Paint.Style.STROKE);
            // Keys reach the panel through the activity's dispatchKeyEvent in any case;
            // focusability lets the view itself hold focus.
            setFocusable(true);

            // Accessibility ids: tiles are 1..n, input rows 1001 and up.
            spoken = new Spoken(this, new Spoken.Source() {
                @Override public void items(List<Integer> out) {
                    if (!inputsOpen) {
                        // Only the current level is listed: every tile on the grid, and in the
                        // list just the rows firstRow makes visible.
                        for (int i = 0; i < tiles.length; i++) out.add(1 + i);
                    } else {
                        int first = firstRow();
                        for (int r = first; r < Math.min(inputs.size(), first + ROWS_VISIBLE); r++)
                            out.add(1001 + r);
                    }
                }
                @Override public String text(int id) {
                    // Ids up to 1000 are tiles, id 1 + i for tile i; an id past the last tile
                    // reads as an empty string.
                    if (id <= 1000) {
                        int i = id - 1;
                        return i < tiles.length ? tiles[i].label : "";
                    }
                    int r = id - 1001;
                    if (inputs == null || r >= inputs.size()) return "";
                    // Rows read as their label plus a position, with r + 1 and the list size
                    // passed for the {i} and {n} placeholders.
                    return inputs.get(r).label + ", " + Ui.trf("{i} of {n}", "i", r + 1, "n", inputs.size());
                }
                // The id is not used; a click acts on the current focus.
                @Override public void click(int id) { select(); }

                @Override public void focus(int id) {
                    // Only the index for the id's range is changed; the other level keeps its
                    // focus.
                    if (id > 1000) inputFocus = id - 1001; else focus = id - 1;
                    aimLens(false);
                    invalidate();
                }

                @Override public int focused() { return inputsOpen ? 1001 + inputFocus : 1 + focus; }

                // Tiles have no bounds while the list is out and rows none while the grid is up,
                // matching items; rectangles come from the same tileX, tileY and rowTop values the
                // drawing uses.
                @Override public boolean bounds(int id, Rect out) {
                    if (id <= 1000) {
                        int i = id - 1;
                        if (inputsOpen || i >= tiles.length) return false;
                        out.set(Math.round(tileX[i]), Math.round(tileY[i]),
                                Math.round(tileX[i] + tileW), Math.round(tileY[i] + TILE_H * k));
                        return true;
                    }
                    int r = id - 1001;
                    if (!inputsOpen || r >= inputs.size()) return false;
                    float y = rowTop(r);
                    out.set(Math.round(PAD * k), Math.round(y),
                            Math.round(getWidth() - PAD * k), Math.round(y + ROW_H * k));
                    return true;
                }
            });
            // SRC_ATOP keeps the destination's alpha, so glows drawn with atop color only pixels
            // the tint card already covers inside drawGlass's layer.
            atop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            // Prepare every symbol before the first draw.
            for (Tile t : tiles) Symbols.warm(context, t.symbol, SYMBOL * k);
            Symbols.warm(context, "tv", SYMBOL * k);
        }

        @Override public AccessibilityNodeProvider getAccessibilityNodeProvider() {
            return spoken;
        }

        /**
         * Everything size-dependent is rebuilt here: tint and sheen span the view height, cardRim
         * runs along the diagonal from top left to bottom right.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            card.set(0, 0, w, h);
            tint = night
                    ? new LinearGradient(0, 0, 0, h, 0xF22C2C30, 0xF71C1C1E, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, 0, 0, h, 0xF7FBFBFD, 0xF2EBEBF0, Shader.TileMode.CLAMP);
            sheen = new LinearGradient(0, 0, 0, h * 0.42f,
                    night ? 0x1FFFFFFF : 0x66FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            cardRim = new LinearGradient(0, 0, w, h, new int[]{0xB3FFFFFF, 0x1AFFFFFF, 0x14FFFFFF, 0x66FFFFFF},
                    new float[]{0f, 0.35f, 0.65f, 1f}, Shader.TileMode.CLAMP);
            tileRim = new LinearGradient(0, 0, 0, TILE_H * k,
                    night ? 0x40FFFFFF : 0x0A000000, night ? 0x0AFFFFFF : 0x1A000000, Shader.TileMode.CLAMP);
            lens = new LinearGradient(0, 0, 0, TILE_H * k,
                    night ? 0xFFFFFFFF : 0xFF3A3A3C, night ? 0xFFE4E8F4 : 0xFF1D1D1F, Shader.TileMode.CLAMP);
            float r = k * 380;
            // Two columns with PAD on each side and one GAP between: at k = 1 and a 600 px wide
            // view, (600 − 80 − 14) / 2 = 253 px per tile.
            tileW = (w - 2 * PAD * k - GAP * k) / 2;
            // Labels too wide for their tile shrink to fit; measured once per size.
            float room = tileW - 44 * k;
            for (int i = 0; i < tiles.length; i++) {
                // Reset before each measure because drawTiles leaves the paint at the last tile's
                // fitted size.
                label.setTextSize(24 * k);
                // A label that fits keeps 24·k, a wider one shrinks by room / width: with room 209
                // px, a 250 px label gets 24 × 209 / 250 ≈ 20.1 px. Math.max(1, …) keeps an empty
                // label from dividing by zero.
                labelSize[i] = 24 * k * Math.min(1f, room / Math.max(1f, label.measureText(tiles[i].label)));
            }
            // Centered on the origin so drawGlass reuses them by translating the canvas; each
            // fades to transparent by radius r = 380·k, inside the 400·k circle it draws.
            glows = new RadialGradient[] {
                    new RadialGradient(0, 0, r, 0x267A4DFF, 0x007A4DFF, Shader.TileMode.CLAMP),
                    new RadialGradient(0, 0, r, 0x2022C4FF, 0x0022C4FF, Shader.TileMode.CLAMP),
                    new RadialGradient(0, 0, r * 0.85f, 0x1AFF3D8B, 0x00FF3D8B, Shader.TileMode.CLAMP)
            };
            for (int i = 0; i < tiles.length; i++) {
                tileX[i] = PAD * k + (i % 2) * (tileW + GAP * k);
                // At k = 1, tile 3 lands in column 1, row 1: x = 40 + 253 + 14 = 307 and y = 184 +
                // 146 = 330; the seventh tile (index 6) starts at y = 184 + 3 × 146 = 622.
                tileY[i] = GRID_TOP * k + (i / 2) * (TILE_H + GAP) * k;
            }
            aimLens(true);   // snap the lens to the new layout
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Runs the tick at once so the header has text on the first frame; it then reschedules
            // itself until onDetachedFromWindow removes it.
            tick.run();
            spoken.readAgain();
        }

        @Override protected void onDetachedFromWindow() {
            // Both runnables post to this view; removing them stops the minute timer and any
            // pending frame.
            removeCallbacks(tick);
            removeCallbacks(frame);
            super.onDetachedFromWindow();
        }

        /** Slide out; onDraw finishes the activity once hidden. */
        void close() {
            // Later calls, e.g. from a second launch or Back while sliding out, change nothing.
            if (closing) return;
            closing = true;
            show.target = 0f;
            invalidate();
        }

        private void aimLens(boolean snap) {
            float x, y, w, h;
            // In the list the lens spans the row width between the pads; on the grid it covers the
            // focused tile.
            if (inputsOpen) {
                x = PAD * k; y = rowTop(inputFocus); w = getWidth() - 2 * PAD * k; h = ROW_H * k;
            } else {
                x = tileX[focus]; y = tileY[focus]; w = tileW; h = TILE_H * k;
            }
            // snap places all four springs at once, as after a resize; otherwise only targets
            // change and onDraw animates toward them.
            if (snap) { lensX.snap(x); lensY.snap(y); lensW.snap(w); lensH.snap(h); }
            else { lensX.target = x; lensY.target = y; lensW.target = w; lensH.target = h; }
        }

        /** First visible row of the scrolled list. */
        private int firstRow() {
            // Keeps the focused row visible as the bottom row without scrolling past the list end:
            // with 10 inputs and focus 8, min(8 − 5, 10 − 6) = 3 so rows 3–8 show; with focus 2
            // the result −3 is raised to 0. Lists of six or fewer rows start at 0.
            return Math.max(0, Math.min(inputFocus - (ROWS_VISIBLE - 1), inputs == null ? 0 : inputs.size() - ROWS_VISIBLE));
        }

        /**
         * The first visible row sits at 242·k and each next one 86·k lower, so the sixth ends at
         * (242 + 5 × 86 + 76)·k = 748·k.
         */
        private float rowTop(int r) { return 242 * k + (r - firstRow()) * (ROW_H + ROW_GAP) * k; }

        @Override protected void onDraw(Canvas c) {
            // Step in seconds, capped; a fixed step for the first frame after idling.
            long now = SystemClock.uptimeMillis();
            // A 200 ms gap is capped to 0.05 s, so no spring advances more than one 50 ms step per
            // frame.
            float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
            lastFrame = now;
            // The non-short-circuit | steps every spring each frame; with || the later springs
            // would stop advancing whenever an earlier one reported motion.
            boolean moving = show.step(dt) | lensX.step(dt) | lensY.step(dt)
                    | lensW.step(dt) | lensH.step(dt) | press.step(dt) | page.step(dt);
            // Finishing waits for this point so the slide-out plays first; nothing else is drawn
            // on that frame.
            if (closing && show.value < 0.03f) { finish(); return; }
            // Only once the list is closed and the morph has nearly returned, so a fading list
            // still has its data.
            if (!inputsOpen && page.value < 0.01f) inputs = null;   // grid back home: drop the list

            // Clamped at 0 so a value below zero can't push the panel further or give a negative
            // alpha.
            float s = Math.max(0f, show.value);
            // Slides in from the left edge.
            c.save();
            // At s = 0 the panel is shifted its full width plus the margin to the left, off the
            // display; at s = 1 there is no shift.
            c.translate(-(1f - s) * (getWidth() + MARGIN * k), 0);
            // Fully opaque before the slide ends.
            c.saveLayerAlpha(card, Math.round(255 * Math.min(1f, s * 1.4f)));
            // At s = 0.5 the layer alpha above is round(255 × 0.7) = 179; from s ≈ 0.71 it is 255.
            drawGlass(c);
            drawHeader(c);
            // The levels cross-fade with page, the grid at 1 − page and the list at page, each
            // skipped when its alpha would be nearly zero; the list also needs its data loaded.
            if (page.value < 0.999f) drawTiles(c, 1f - page.value);
            if (inputs != null && page.value > 0.001f) drawInputs(c, page.value);
            c.restore();
            // These undo the saveLayerAlpha and the slide translation, in that order.
            c.restore();

            // While any spring moves, a frame is posted for the next vsync; otherwise lastFrame is
            // cleared so the next start uses the fixed first step.
            if (moving) postOnAnimation(frame); else lastFrame = 0;
        }

        /** The glass card: tint, glows, sheen and rim. */
        private void drawGlass(Canvas c) {
            float r = CARD_R * k;
            // The tint and glows go into their own layer so SRC_ATOP sees only the card's rounded
            // shape; glow parts outside the corners are dropped when the layer is composited.
            c.saveLayer(card, layer);
            fill.setAlpha(255);
            fill.setShader(tint);
            c.drawRoundRect(card, r, r, fill);
            fill.setShader(null);
            float w = card.width(), h = card.height();
            for (int i = 0; i < glows.length; i++) {
                c.save();
                c.translate(glowX[i] * w, glowY[i] * h);
                atop.setShader(glows[i]);
                // The drawn circle is a little larger than the gradient radius, so the fade ends
                // before the circle edge.
                c.drawCircle(0, 0, k * 400, atop);
                c.restore();
            }
            atop.setShader(null);
            c.restore();
            // Drawn after the layer is restored, over the card and its glows, fading out at 42% of
            // the height.
            fill.setShader(sheen);
            c.drawRoundRect(card, r, r, fill);
            fill.setShader(null);
            rim.setStrokeWidth(k * 1.6f);
            rim.setShader(cardRim);
            rect.set(card);
            // Inset by half the 1.6·k stroke so the rim stays inside the card instead of being cut
            // at its edges.
            rect.inset(k * 0.8f, k * 0.8f);
            c.drawRoundRect(rect, r, r, rim);
            rim.setShader(null);
        }

        private void drawHeader(Canvas c) {
            // Date baseline at 64·k and clock baseline at 156·k both sit above the grid (184·k)
            // and the list title (214·k).
            c.drawText(dateText, PAD * k, 64 * k, date);
            c.drawText(clockText, PAD * k - clockBearing, 156 * k, clock);
        }

        /** Top level: the tile grid, faded by a. */
        private void drawTiles(Canvas c, float a) {
            // One layer for the whole grid so tiles, lens and labels fade together by a instead of
            // overlapping at partial alpha.
            int save = c.saveLayerAlpha(card, Math.round(255 * a));
            c.translate(0, -24 * k * (1f - a));   // rises as it fades out
            float r = TILE_R * k;
            for (int i = 0; i < tiles.length; i++) {
                rect.set(tileX[i], tileY[i], tileX[i] + tileW, tileY[i] + TILE_H * k);
                fill.setColor(tileFill);
                c.drawRoundRect(rect, r, r, fill);
                drawRim(c, rect, r);
            }
            // The lens goes between the card fills and the chips and labels so the focused tile's
            // content is drawn over it; while the list is open drawInputs draws the lens instead.
            if (!inputsOpen) drawLens(c, r);
            for (int i = 0; i < tiles.length; i++) {
                float near = nearness(tileX[i], tileY[i], tileW);   // 1 under the lens
                // A press scales the zoom back: at near 1 and press 1, s is 0.96 and the scale
                // 1.0288 instead of 1.03.
                float s = (1f - press.value * 0.04f) * near;
                float cx = tileX[i] + tileW / 2, cy = tileY[i] + TILE_H * k / 2;
                c.save();
                c.scale(1f + 0.03f * s, 1f + 0.03f * s, cx, cy);   // slightly larger near the lens
                drawChip(c, tileX[i] + 47 * k, tileY[i] + 47 * k, tiles[i].color, tiles[i].symbol, near);
                // The label color moves from ink to focusInk as the lens arrives; at near 0.5 it
                // is the channel midpoint of the two.
                label.setColor(mix(ink, focusInk, near));
                label.setTextSize(labelSize[i]);
                c.drawText(tiles[i].label, tileX[i] + 22 * k, tileY[i] + TILE_H * k - 24 * k, label);
                c.restore();
            }
            c.restoreToCount(save);
        }

        /** The input list: row cards with the lens over the selected row, faded by a. */
        private void drawInputs(Canvas c, float a) {
            int save = c.saveLayerAlpha(card, Math.round(255 * a));
            // The list moves opposite to the grid, so during the morph one rises while the other
            // sinks.
            c.translate(0, 24 * k * (1f - a));   // sinks as it fades out
            c.drawText(inputsTitle, PAD * k, 214 * k, title);
            // An empty list shows only the title and a message, with no lens; select ignores
            // clicks in this state.
            if (inputs.isEmpty()) {
                c.drawText(noInputs, PAD * k, 284 * k, empty);
                c.restoreToCount(save);
                return;
            }
            float r = 24 * k;
            float w = getWidth() - 2 * PAD * k;
            // The same window firstRow gives accessibility, so listed and drawn rows match.
            int first = firstRow(), last = Math.min(inputs.size(), first + ROWS_VISIBLE);
            for (int row = first; row < last; row++) {
                float y = rowTop(row);
                rect.set(PAD * k, y, PAD * k + w, y + ROW_H * k);
                fill.setColor(tileFill);
                c.drawRoundRect(rect, r, r, fill);
                drawRim(c, rect, r);
            }
            if (inputsOpen) drawLens(c, r);

            for (int row = first; row < last; row++) {
                HomeApps.Item it = inputs.get(row);
                float y = rowTop(row);
                float near = nearness(PAD * k, y, ROW_H * k);   // the lens moves a row at a time
                float base = it.connected ? 1f : 0.70f;   // disconnected rows dimmed unless focused
                float x = PAD * k + 46 * k + k * 40;
                float cy = y + ROW_H * k / 2;
                // Rows whose kind is 1 or 20 get the orange chip, others the Inputs teal; a row
                // without a symbol uses "hdmi".
                drawChip(c, x, cy, it.kind == 1 || it.kind == 20
                        ? 0xFFFF9F0A : 0xFF30B0C7, it.symbol != null ? it.symbol : "hdmi", near);
                // Alpha is the larger of base and near, so a disconnected row at 0.7 reaches full
                // alpha only as the lens reaches it.
                rowLabel.setColor(Ui.alpha(mix(ink, focusInk, near), Math.max(base, near)));
                c.drawText(it.label, PAD * k + 92 * k, y + ROW_H * k / 2 + Ui.halfCap(rowLabel), rowLabel);
            }
            c.restoreToCount(save);
        }

        /** 1 at the lens position, falling to 0 at 0.6 span of distance away. */
        private float nearness(float x, float y, float span) {
            // Manhattan distance from the lens's top-left corner to (x, y), over 0.6 of span. At k
            // = 1 a tile's span is 253, so nearness hits 0 at 151.8 px: a neighbour 267 px away
            // stays at 0, and half-way through a move (133 px) gives 1 − 133 / 151.8 ≈ 0.12.
            return Math.max(0, 1f - (Math.abs(lensX.value - x) + Math.abs(lensY.value - y)) / (span * 0.6f));
        }

        /** Gradient rim around a tile or row card. */
        private void drawRim(Canvas c, RectF r, float radius) {
            c.save();
            // Translated to the card corner because tileRim runs from 0 to TILE_H·k from the
            // origin; a 76·k row uses only its upper part.
            c.translate(r.left, r.top);
            rim.setStrokeWidth(k * 1.2f);
            rim.setShader(tileRim);
            // Callers pass the shared rect as r; r.width() and r.height() are read as arguments
            // before rect.set overwrites it, and the 0.6·k inset keeps the 1.2·k stroke inside the
            // card.
            rect.set(k * 0.6f, k * 0.6f, r.width() - k * 0.6f, r.height() - k * 0.6f);
            c.drawRoundRect(rect, radius, radius, rim);
            rim.setShader(null);
            c.restore();
        }

        /** The focus lens: a tinted halo and a gradient card, stretched along its motion and shrunk by a press. */
        private void drawLens(Canvas c, float r) {
            // Velocity is divided by 9000·k and capped at 0.16: at k = 1 a horizontal velocity of
            // 900 gives 0.1, widening the lens 10% and shortening it 5%.
            float skewX = Math.min(0.16f, Math.abs(lensX.velocity) / (k * 9000));
            float skewY = Math.min(0.16f, Math.abs(lensY.velocity) / (k * 9000));
            float w = lensW.value * (1 + skewX - 0.5f * skewY)
                    * (1 - press.value * 0.04f);
            float h = lensH.value * (1 + skewY - 0.5f * skewX)
                    * (1 - press.value * 0.04f);
            // The center uses the unscaled size, so stretch and press grow or shrink the lens
            // around the center of its animated rectangle.
            float cx = lensX.value + lensW.value / 2, cy = lensY.value + lensH.value / 2;
            // The halo takes the focused tile's color on the grid and the Inputs teal in the list.
            int tintColor = inputsOpen ? 0xFF30B0C7 : tiles[focus].color;
            // Three rings at 21·k, 14·k and 7·k outside the lens, largest first; each adds 10% of
            // the tint, so the area next to the lens is covered three times.
            for (int s = 3; s >= 1; s--) {
                float o = s * 7 * k;
                rect.set(cx - w / 2 - o, cy - h / 2 - o, cx + w / 2 + o, cy + h / 2 + o);
                fill.setColor(Ui.alpha(tintColor, 0.10f));
                c.drawRoundRect(rect, r + o, r + o, fill);
            }
            rect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            // The gradient spans from the lens top: draw at the origin, translated down.
            c.save();
            c.translate(0, rect.top);
            fill.setAlpha(255);
            fill.setShader(lens);
            rect.offset(0, -rect.top);
            c.drawRoundRect(rect, r, r, fill);
            fill.setShader(null);
            rim.setStrokeWidth(k * 1.4f);
            // Set after the earlier draws cleared rim's shader, so this plain color is what
            // strokes the lens.
            rim.setColor(night ? 0xFFFFFFFF : 0x33000000);
            c.drawRoundRect(rect, r, r, rim);
            c.restore();
        }

        /** Icon disc: a gradient in the base color, a rim and the symbol. */
        private void drawChip(Canvas c, float x, float y, int base, String symbol, float near) {
            float r = CHIP_R * k;
            LinearGradient g = null;
            // Linear search of the cache by exact ARGB value.
            for (int i = 0; i < chips && g == null; i++) if (chipColor[i] == base) g = chipShader[i];
            if (g == null) {   // built lazily
                // Runs from −r to r on the y axis, so it is drawn around the origin after
                // translating to the chip center: the base mixed 28% toward white at the top, the
                // base itself at the bottom.
                g = new LinearGradient(0, -r, 0, r,
                        mix(base, 0xFFFFFFFF, 0.28f), base, Shader.TileMode.CLAMP);
                if (chips < chipColor.length) {
                    chipColor[chips] = base;
                    chipShader[chips] = g;
                    chips++;
                }
            }
            c.save();
            c.translate(x, y);
            fill.setAlpha(255);
            fill.setShader(g);
            c.drawCircle(0, 0, r, fill);
            fill.setShader(null);
            c.restore();
            rim.setStrokeWidth(k * 1.0f);
            rim.setColor(Ui.alpha(0xFFFFFFFF, 0.35f + 0.3f * near));   // brighter near the lens
            // Drawn in view coordinates after the restore, half a pixel inside the disc edge.
            c.drawCircle(x, y, r - k * 0.5f, rim);
            Symbols.draw(getContext(), c, symbol, x, y, SYMBOL * k, 0xFFFFFFFF);
        }

        boolean onKey(KeyEvent e) {
            // While sliding out every key is consumed, so no focus change, selection or second
            // close happens.
            if (closing) return true;   // closing: swallow keys
            int keyCode = e.getKeyCode();
            boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Only the first down starts the press; auto-repeat downs are ignored.
                    if (down && e.getRepeatCount() == 0) { press.target = 1; invalidate(); }
                    else if (!down) {
                        press.target = 0;
                        invalidate();
                        // select runs on release, and only when spoken.keyClick() returns true.
                        if (spoken.keyClick()) select();
                    }
                    // Handled keys return true on both down and up so the activity's own handling
                    // never sees them; Back in particular is managed here instead of the default.
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    if (!down) {
                        // Back from the list returns to the grid with the grid focus it had before
                        // and inputFocus left as it was.
                        if (inputsOpen) {
                            inputsOpen = false;
                            page.target = 0;
                            aimLens(false);
                            invalidate();
                            spoken.focusMoved();
                        } else close();
                    }
                    return true;
                case KeyEvent.KEYCODE_NOTIFICATION:
                    if (!down) close();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Moves happen on key down only, so holding a key steps through auto-repeat
                    // downs.
                    if (down) move(keyCode);
                    return true;
            }
            return false;
        }

        private void move(int key) {
            if (inputsOpen) {
                int before = inputFocus;
                if (key == KeyEvent.KEYCODE_DPAD_UP) inputFocus = Math.max(0, inputFocus - 1);
                // Left and right do nothing in the list.
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) inputFocus = Math.min(inputs.size() - 1, inputFocus + 1);
                if (inputFocus == before) return;
            } else {
                // The grid is 2 columns: left/right stay within a row.
                int prev = focus;
                // With seven tiles: right from 4 goes to 5, but right from 6 and down from 5 stay
                // put because index 7 doesn't exist; down from 4 goes to 6.
                if (key == KeyEvent.KEYCODE_DPAD_LEFT && focus % 2 == 1) focus--;
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT && focus % 2 == 0 && focus + 1 < tiles.length) focus++;
                if (key == KeyEvent.KEYCODE_DPAD_UP && focus >= 2) focus -= 2;
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && focus + 2 < tiles.length) focus += 2;
                // An unchanged focus returns before the feedback, the lens move and the
                // announcement.
                if (focus == prev) return;
            }
            click.move();
            aimLens(false);
            invalidate();
            spoken.focusMoved();
        }

        private void select() {
            // The open feedback plays on every select, even when nothing then opens.
            click.open();
            if (inputsOpen) {
                if (inputs.isEmpty()) return;
                // The panel finishes only when HomeApps.open reports success; the view and its
                // full size are passed along.
                if (HomeApps.open(QuickPanelActivity.this, inputs.get(inputFocus),
                        this, 0, 0, getWidth(), getHeight()))
                    finish();
                return;
            }
            if (focus == INPUTS) {
                // The list is reloaded on each opening and focus starts at its first row.
                inputs = HomeApps.allInputs(getContext());
                inputsOpen = true;
                inputFocus = 0;
                page.target = 1;   // morph the grid into the list
                aimLens(false);
                invalidate();
                spoken.focusMoved();
                return;
            }
            // Goes through the activity's open; the panel stays up if none of the tile's intents
            // starts.
            if (QuickPanelActivity.this.open(tiles[focus].intents)) finish();
        }
    }

    /** One quick-settings tile; intents are tried in order, none for Inputs. */
    private static final class Tile {
        final String label, symbol;
        final int color;
        final Intent[] intents;

        /**
         * With no intents, varargs give an empty array, so open returns false for that tile.
         */
        Tile(String label, String symbol, int color, Intent... intents) {
            this.label = label;
            this.symbol = symbol;
            this.color = color;
            this.intents = intents;
        }
    }

    /** A + (b - a) * t, channel by channel; t clamped. */
    private static int mix(int a, int b, float t) {
        // t is clamped to 0..1; mix(0xFF000000, 0xFFFFFFFF, 0.5) rounds 127.5 to 128 in each color
        // channel and keeps alpha 255.
        t = Math.max(0, Math.min(1, t));
        return Color.argb(Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }
}
