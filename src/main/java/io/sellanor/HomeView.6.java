package io.sellanor;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final Scene scene = new Scene();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences ui;
    private final Layer toastLayer;
    private int w;

    // Focus zone: 0 status row, 1 hero button, 2 shelf, 8 widgets, the drawer otherwise.
    private int zone = 2;
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private RectF[] tileRects = new RectF[0];
    private int shelfIndex;
    private Hero hero;

    // Status row.
    private int statusIndex;
    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private RectF[] statusRects = new RectF[0];

    // Drawer zone and the widgets below it.
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private int drawerIndex;
    private int widgetIndex;

    private int h;

    private final Shadows shadows = new Shadows();
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Click click;

    // Key state.
    private long lastInteractionAt;
    private boolean reordering;
    private boolean okDown;
    private boolean okHeld;
    private boolean holdArmed;
    private boolean backDown;
    // Posted when OK goes down; enters reorder if OK is still held.
    private final Runnable holdStart = () -> {
        // A release or any other key clears holdArmed and removes this callback, so it only fires
        // while OK is still held.
        if (okDown && holdArmed) {
            startReorder();
        }
    };

    // The All Apps sheet: a five-column grid whose scroll spring moves row by row.
    private static final int COLS = 5;
    private static final int VISIBLE_ROWS = 3;
    private List<HomeApps.Item> others = new ArrayList<>();
    private Spring[] gridFocus = new Spring[0];
    private final Spring sheet = new Spring(0.38f, 0.9f, 0f);
    private final Spring scroll = new Spring(0.34f, 1f, 0f);
    private int gridIndex;
    private boolean sheetOpen;
    private boolean gridDirty;
    private final RectF focusedCell = new RectF();
    private Paint sheetTitle;
    private TextPaint gridLabel;
    private String[] gridLabels;

    // Toasts: queued messages, shown one at a time for 6 seconds.
    private final ArrayDeque<String> toasts = new ArrayDeque<>();
    private StaticLayout toast;
    private long toastAt;

    private float k = 1f;
    private float cardSheenH;
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient cardSheen;
    private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();

    private final RectF cell = new RectF();
    private final RectF gridCell = new RectF();
    private TextPaint toastPaint;

    private void setOthers(List<HomeApps.Item> others) {
        this.others = others;
        gridFocus = new Spring[others.size()];
        // Every item gets its own spring, so the springs line up one to one with others by index.
        for (int i = 0; i < gridFocus.length; i++) gridFocus[i] = new Spring(0.30f, 0.82f, 0f);
        // Forces drawSheet to ellipsize the labels again for the new items.
        gridLabels = null;
        // Keeps the focused index inside the new list, or 0 when it is empty, so
        // gridFocus[gridIndex] and gridLabels stay in range.
        gridIndex = Math.min(gridIndex, Math.max(0, others.size() - 1));
        retargetGrid(true);
        gridDirty = true;
    }

    private void openSheet() {
        sheetOpen = true;
        gridIndex = 0;
        scroll.snap(0f);
        retargetGrid(true);
        retarget(false);
        sheet.target = 1f;
        gridDirty = true;
    }

    private void closeSheet() {
        sheetOpen = false;
        sheet.target = 0f;
        retarget(false);
    }

    private void retargetGrid(boolean instant) {
        for (int i = 0; i < gridFocus.length; i++) {
            gridFocus[i].target = (sheetOpen && i == gridIndex) ? 1f : 0f;
            if (instant) gridFocus[i].snap(gridFocus[i].target);
        }
        // Rows are rounded up and never below 1, so an empty grid still gives a valid window. For
        // 17 items: rows 4, visible 3.
        int rows = Math.max(1, (others.size() + COLS - 1) / COLS);
        int visible = Math.min(rows, VISIBLE_ROWS);
        int row = gridIndex / COLS;
        // Minimal scrolling: move only when the row would fall outside the window.
        float top = scroll.target;
        if (row < top) top = row; else if (row > top + visible - 1) top = row - visible + 1;
        scroll.target = Math.max(0, Math.min(rows - visible, top));
        if (instant) scroll.snap(scroll.target);
        spoken.focusMoved();
    }

    private void drawSheet(Canvas canvas) {
        canvas.drawColor(0xa8000000);
        float s = k;
        // 239 is the row pitch, so a scroll value of 1 moves the grid up by exactly one row.
        float offset = scroll.value * 239f * s;
        canvas.drawText(Ui.tr("Todos os Apps", "All Apps"), w / 2f, 124f * s - offset, sheetTitle);
        int count = others.size();
        // Labels are ellipsized once and cached. They are rebuilt only after setOthers clears them
        // or the count changes.
        if (gridLabels == null || gridLabels.length != count) {
            gridLabels = new String[count];
            for (int i = 0; i < count; i++) {
                gridLabels[i] = TextUtils.ellipsize(others.get(i).label, gridLabel, 290f * s, TextUtils.TruncateAt.END).toString();
            }
        }
        float left = 130f * s;
        float top = 196f * s;
        for (int i = 0; i < count; i++) {
            int row = i / COLS;
            int col = i % COLS;
            float y = top + row * 239f * s - offset;
            // Rows entirely above or below the view are skipped.
            if (y > h || y + 239f * s < 0) continue;
            float x = left + col * 340f * s;
            gridCell.set(x, y, x + 300f * s, y + 169f * s);
            float f = gridFocus[i].value;
            drawCard(canvas, others.get(i).tile, gridCell, 22f * s, f, 0.08f);
            // cell holds the scaled rect that drawCard just computed, so focusedCell gets the
            // grown bounds rather than the layout slot.
            if (sheetOpen && i == gridIndex) focusedCell.set(cell);
            gridLabel.setColor(blend(0x99ffffff, 0xffffffff, Ui.clamp(f)));
            canvas.drawText(gridLabels[i], gridCell.centerX(), gridCell.bottom + (40f + 6f * f) * s, gridLabel);
        }
    }

    private void drawCard(Canvas canvas, Bitmap tile, RectF r, float radius, float focus, float boost) {
        // Focus grows the card. With boost 0.08 and focus 1 it is drawn at 1.08 times its size.
        float scale = 1f + boost * focus;
        float cx = r.centerX();
        float cy = r.centerY();
        cell.set(cx - r.width() * scale / 2f, cy - r.height() * scale / 2f,
                cx + r.width() * scale / 2f, cy + r.height() * scale / 2f);
        float rr = radius * scale;
        float focal = Ui.clamp(focus);

        if (focus > 0.01f) {
            tmp.set(cell);
            tmp.offset(0f, 16f * k * focus);
            shadow.setColor(Ui.alpha(0xff000000, 0.55f * focal));
            shadows.draw(canvas, tmp, rr, 26f * k, shadow);
        }

        if (tile != null) roundImage(canvas, tile, cell, rr);

        if (focus > 0.01f) {
            float h = r.height();
            // The sheen is built in the card's unscaled local space and cached by height. The
            // translate and scale below fit it to the grown card.
            if (cardSheen == null || cardSheenH != h) {
                cardSheen = new LinearGradient(0f, -h / 2f, 0f, 0f, 0x1affffff, 0x00ffffff, Shader.TileMode.CLAMP);
                cardSheenH = h;
            }
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(scale, scale);
            tmp.set(-r.width() / 2f, -h / 2f, r.width() / 2f, h / 2f);
            sheen.setShader(cardSheen);
            sheen.setAlpha(Math.round(255 * focal));
            canvas.drawRoundRect(tmp, radius, radius, sheen);
            sheen.setAlpha(255);
            canvas.restore();
        }

        if (focal < 0.99f) {
            veil.setColor(Ui.alpha(0xff000000, 0.08f * (1f - focal)));
            canvas.drawRoundRect(cell, rr, rr, veil);
        }

        border.setColor(0x14ffffff);
        canvas.drawRoundRect(cell, rr, rr, border);

        if (focus > 0.01f) {
            rim.setShader(null);
            rim.setColor(Ui.alpha(0xffffffff, 0.40f * focal));
            rim.setStrokeWidth(1.5f * k);
            canvas.drawRoundRect(cell, rr, rr, rim);
            rim.setStrokeWidth(2.5f * k);
        }
    }

    void showToast(String message) {
        toasts.add(message);
        announceForAccessibility(message);
        wake();
    }

    // Expires the current toast, shows the next queued one; true while it fades in or out.
    private boolean tickToast(long uptime) {
        if (toast != null && uptime - toastAt > 6000L) {
            toast = null;
            toastLayer.invalidate();
        }
        // Nothing is dequeued until toastPaint exists; until then messages wait in the queue.
        if (toast == null && toastPaint != null) {
            String next = toasts.poll();
            if (next != null) {
                toast = layout(next);
                toastAt = uptime;
            }
        }
        if (toast == null) return false;
        long age = uptime - toastAt;
        // True only during the first 350 ms (fade-in) and after 5550 ms (fade-out), which covers
        // drawToast's 0.3 s ramp up and its ramp down over the last 0.4 s. In between the toast is
        // static and needs no frames.
        boolean live = age < 350L || age > 5550L;
        if (live) toastLayer.invalidate();
        return live;
    }

    private void drawToast(Canvas canvas) {
        if (toast == null) return;
        float age = (SystemClock.uptimeMillis() - toastAt) / 1000f;
        // Alpha climbs over 0.3 s and falls over the final 0.4 s, reaching 0 at 6 s.
        float alpha = Math.min(Ui.clamp(age / 0.3f), Ui.clamp((6f - age) / 0.4f));
        if (alpha <= 0f) return;
        float padX = 28f * k;
        float padY = 18f * k;
        float gap = 16f * k;
        float iconSize = 26f * k;
        float iconW = Symbols.width(getContext(), "bell", iconSize);
        float pillW = iconW + gap + toast.getWidth() + padX * 2f;
        float pillH = toast.getHeight() + padY * 2f;
        float slide = (1f - alpha) * 16f * k;
        tmp.set((w - pillW) / 2f, 64f * k - slide, (w + pillW) / 2f, 64f * k - slide + pillH);
        // The layer reaches 4 px past the pill so its edge isn't clipped while the whole pill
        // fades as one.
        int save = canvas.saveLayerAlpha(tmp.left - 4f, tmp.top - 4f, tmp.right + 4f, tmp.bottom + 4f, Math.round(alpha * 255f));
        scene.glass(canvas, tmp, Math.min(tmp.height() / 2f, 32f * k), 0xff111113, 0.55f, 0, 0f, 0.02f, 1f);
        Symbols.draw(getContext(), canvas, "bell", tmp.left + padX + iconW / 2f, tmp.centerY(), iconSize, 0xebffffff);
        canvas.translate(tmp.left + padX + iconW + gap, tmp.top + padY);
        toast.draw(canvas);
        canvas.restoreToCount(save);
    }

    private StaticLayout layout(String message) {
        int max = Math.round(720f * k);
        // The width is capped at 720 scaled px, and longer text wraps to at most two lines. An
        // empty message measures 0, so the width is kept at least 1.
        int width = (int) Math.min(max, Math.ceil(Layout.getDesiredWidth(message, toastPaint)));
        return StaticLayout.Builder.obtain(message, 0, message.length(), toastPaint, Math.max(1, width))
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    // Notices newer than the last one seen and from the last 24h show as toasts.
    private void checkNotices() {
        Context appContext = getContext().getApplicationContext();
        LOADER.execute(() -> {
            JSONArray notices = HomeMode.state(appContext).optJSONArray("notices");
            if (notices == null) return;
            long seen = ui.getLong("seenNotice", 0);
            long day = System.currentTimeMillis() - 86400000L;
            List<String> fresh = new ArrayList<>();
            long newest = seen;
            // Walks from the end of the array. A notice is skipped when it is not newer than the
            // stored mark or is older than 24 hours.
            for (int i = notices.length() - 1; i >= 0; i--) {
                JSONObject notice = notices.optJSONObject(i);
                if (notice == null) continue;
                long at = notice.optLong("at");
                if (at <= seen || at < day) continue;
                fresh.add(notice.optString("text"));
                newest = Math.max(newest, at);
            }
            // The mark moves to the newest shown notice before any toast appears, so each notice
            // is shown at most once.
            if (newest > seen) ui.edit().putLong("seenNotice", newest).apply();
            if (fresh.isEmpty()) return;
            // Toasts are queued on the main thread, which owns the toast queue.
            handler.post(() -> {
                for (String text : fresh) showToast(text);
            });
        });
    }

    private void reload() {
        // Lists load off the main thread; the fields change on it.
        Context c = getContext().getApplicationContext();
        LOADER.execute(() -> {
            List<HomeApps.Item> nextShelf = HomeApps.shelf(c, true);
            List<HomeApps.Item> nextStatus = statusList(c);
            List<HomeApps.Item> nextDrawer = drawerList(c);
            List<HomeApps.Item> nextOthers = HomeApps.others(c);
            handler.post(() -> {
                setShelf(nextShelf);
                setStatusItems(nextStatus);
                setDrawerItems(nextDrawer);
                // While the sheet is open its list is left alone, so items don't shift under the
                // focused cell.
                if (!sheetOpen) setOthers(nextOthers);
            });
        });
    }

    // OK: a tap fires on release, a hold enters reorder.

    boolean onKey(KeyEvent event) {
        lastInteractionAt = SystemClock.uptimeMillis();
        wake();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (reordering) return reorderKey(event, down);
        int code = event.getKeyCode();
        // Any key other than OK going down cancels a pending hold.
        if (down && code != KeyEvent.KEYCODE_DPAD_CENTER
                && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            holdArmed = false;
            handler.removeCallbacks(holdStart); // any other input kills a pending hold
        }
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                if (down) {
                    // Back acts on release, and only if its first down was seen here and the event
                    // wasn't canceled. Repeats while held do nothing.
                    if (event.getRepeatCount() == 0) backDown = true;
                } else {
                    if (backDown && !event.isCanceled()) back();
                    backDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (down) {
                    // Only the first down arms the 500 ms hold timer; repeats only check for the
                    // system long press.
                    if (event.getRepeatCount() == 0) {
                        okDown = true;
                        okHeld = false;
                        handler.removeCallbacks(holdStart);
                        holdArmed = canReorder();
                        if (holdArmed) handler.postDelayed(holdStart, 500L);
                    } else if (okDown && holdArmed && event.isLongPress()) {
                        // The system's own long press also enters reorder.
                        startReorder();
                    }
                } else {
                    holdArmed = false;
                    handler.removeCallbacks(holdStart);
                    // A tap fires only on release, only after a down was seen, and not after a
                    // hold. It also needs spoken.keyClick() to return true.
                    if (okDown && !okHeld && !event.isCanceled() && spoken.keyClick()) activate();
                    okHeld = false;
                    okDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (down) move(-1, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) move(1, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (down) move(0, -1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down) move(0, 1);
                return true;
            default:
                return false;
        }
    }

    private void back() {
        if (sheetOpen) {
            closeSheet();
        } else if (zone == 3 || zone == 8) {
            closeDrawer();
            retarget(false);
        } else if (zone == 2) {
            // Back on the shelf is a no-op and plays no click.
            return;
        } else {
            zone = 2;
            retarget(false);
        }
        click.move();
    }

    // The open sheet's grid takes the d-pad; otherwise focus moves within and between zones.
    private void move(int dx, int dy) {
        if (sheetOpen) {
            moveGrid(dx, dy);
            return;
        }
        // When moveLight handles the move, zone changes and the click are skipped.
        if (moveLight(dx, dy)) return;
        switch (zone) {
            case 0:
                if (dx != 0) {
                    int next = Math.max(0, Math.min(statusItems.size() - 1, statusIndex + dx));
                    if (next == statusIndex) return;
                    statusIndex = next;
                } else {
                    // Up from the status row does nothing.
                    if (dy <= 0) return;
                    if (hero != null && hero.button) {
                        zone = 1;
                    } else {
                        zone = 2;
                        if (!shelf.isEmpty()) {
                            // Down from the status row lands on the tile horizontally closest to
                            // the focused status item.
                            shelfIndex = nearest(tileRects, statusRects[statusIndex].centerX());
                        }
                    }
                }
                break;
            case 1:
                if (dx != 0) {
                    // Left or right on the hero button goes to browse(); when it returns false,
                    // nothing changes and no click plays.
                    if (!browse(dx)) return;
                } else if (dy < 0) {
                    if (statusItems.isEmpty()) return;
                    zone = 0;
                    statusIndex = 0;
                } else {
                    zone = 2;
                }
                break;
            case 2:
                if (dx != 0) {
                    int next = Math.max(0, Math.min(shelf.size() - 1, shelfIndex + dx));
                    if (next == shelfIndex) return;
                    shelfIndex = next;
                } else if (dy < 0) {
                    if (hero != null && hero.button) {
                        zone = 1;
                    } else {
                        if (statusItems.isEmpty()) return;
                        zone = 0;
                        statusIndex = shelf.isEmpty() ? 0
                                : nearest(statusRects, tileRects[shelfIndex].centerX());
                    }
                } else {
                    // Down from the shelf opens the drawer only when it has items.
                    if (drawerItems.isEmpty()) return;
                    openDrawer();
                }
                break;
            case 8: {
                List<Integer> list = widgets();
                // indexOf gets a boxed Integer, so it looks up the widget id as a value, not as a
                // position. When the id is gone from the list or up is pressed, focus goes back to
                // zone 3.
                int at = list.indexOf(widgetIndex);
                if (dy >= 0 && at >= 0) {
                    if (dx == 0) return;
                    int next = at + dx;
                    if (next < 0 || next >= list.size()) return;
                    widgetIndex = list.get(next);
                } else {
                    zone = 3;
                }
                break;
            }
            default:
                if (dx != 0) {
                    int next = Math.max(0, Math.min(drawerItems.size() - 1, drawerIndex + dx));
                    if (next == drawerIndex) return;
                    drawerIndex = next;
                } else if (dy < 0) {
                    closeDrawer();
                } else {
                    // The widget zone is reachable only when talkBack() is true and there is at
                    // least one widget.
                    if (!talkBack() || widgets().isEmpty()) return;
                    zone = 8;
                    widgetIndex = widgets().get(0);
                }
                break;
        }
        retarget(false);
        click.move();
    }

    // Index of the rect whose horizontal centre is closest to x.
    private static int nearest(RectF[] rects, float x) {
        // Ties keep the earlier rect. An empty array returns 0.
        float best = Float.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < rects.length; i++) {
            float distance = Math.abs(rects[i].centerX() - x);
            if (distance < best) {
                index = i;
                best = distance;
            }
        }
        return index;
    }

    private void moveGrid(int dx, int dy) {
        int count = others.size();
        if (count == 0) return;
        int col = gridIndex % COLS;
        int row = gridIndex / COLS;
        int rows = (count + COLS - 1) / COLS;
        int target = gridIndex;
        if (dx != 0) {
            int next = gridIndex + dx;
            // Left and right stay within the current row and never wrap to the next one.
            if (next >= 0 && next < count && next / COLS == row) target = next;
        } else {
            int nextRow = row + dy;
            if (nextRow >= 0 && nextRow < rows) {
                // Up or down onto a shorter last row lands on the last item. With 12 items, moving
                // down from index 9 gives min(11, 14) = 11.
                target = Math.min(count - 1, nextRow * COLS + col);
            }
        }
        if (target != gridIndex) {
            gridIndex = target;
            retargetGrid(false);
            click.move();
            gridDirty = true;
        }
    }

    private static final class Hero {
        String label = "";
        String title = "";
        String meta = "";
        boolean button;
        boolean clock;
        int dot;
        int dots;
        StaticLayout titleLayout;

        /**
         * Compares only clock and the three strings; button, dot, dots and the layout are ignored.
         */
        boolean sameText(Hero other) {
            return other != null && clock == other.clock
                    && label.equals(other.label) && title.equals(other.title)
                    && meta.equals(other.meta);
        }
    }
}
