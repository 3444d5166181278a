package io.sellanor;

import android.app.Activity;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback,
        HomeData.Listener, Recs.Listener {
    /** Single background thread; saves the shelf order after a drop. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final Click click;
    private final WatchLinks watchLinks;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Layer status;
    private final Layer heroLayer;
    private final Layer tiles;

    private int w;
    private int h;

    private boolean running;
    private boolean drawerOpen;
    private boolean sheetOpen;
    private boolean tilesDirty;
    /** OK held since the current press: suppresses its key-up once a long press fired. */
    private boolean okHeld;
    private boolean okDown;
    private boolean holdArmed;
    private boolean backDown;
    /** Bumped on every activation, so a late title-link answer for an older press is ignored. */
    private int watchRequest;

    private int zone = 2;
    private final RectF[] topRects = new RectF[6];
    private final RectF heroButton = new RectF();
    private final RectF[] cardRects = new RectF[3];
    private List<Recs.Pick> cards = new ArrayList<>();
    /** Focused card, and the index of the first visible card within `cards`. */
    private int cardIndex, cardStart;
    private int topIndex;
    private int shelfIndex;
    private final List<HomeApps.Item> lightButtons = new ArrayList<>();

    // Status layer.
    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private RectF[] statusRects = new RectF[0];
    private int statusIndex;

    // Drawer.
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private RectF[] drawerRects = new RectF[0];
    private int drawerIndex;
    private final RectF weatherCard = new RectF();
    private final RectF quotesCard = new RectF();
    private int widgetIndex;

    // Tiles: the main shelf. `others` is the sheet payload.
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private List<HomeApps.Item> others = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    private int gridIndex;

    // Sheet scroller: its target is the first visible row.
    private final Spring scroll = new Spring(0.34f, 1f, 0f);
    private final RectF focusedCell = new RectF();

    /** Layout scale factor. */
    private float k = 1f;

    /** Per-tile gradients; index == shelf position. */
    private LinearGradient[] tileShaders = new LinearGradient[0];

    /** Reused by every accessibility call; touched only on the main thread. */
    private final RectF a11yRect = new RectF();

    // --- Reorder ---

    private int liftIndex = -1;
    private boolean reordering;
    private boolean reorderAnim;
    private Spring[] tileSlide = new Spring[0];
    private final Spring moveLift = new Spring(0.30f, 0.72f, 0f);

    private float wiggle;
    private long reorderAt;
    private List<HomeApps.Item> reorderOrigin;

    /** Long-press OK: enters reorder mode if the press is still held and armed. */
    private final Runnable holdStart = () -> {
        if (okDown && holdArmed) {
            startReorder();
        }
    };

    /** OK on the focused element: drops a reorder, or opens what the current zone points at. */
    private void activate() {
        wake();
        if (reordering) {
            dropReorder();
            return;
        }
        // Bumped before any zone check, so even an OK that opens nothing drops a pending
        // title-link answer. A reorder drop returns first and leaves it unchanged.
        watchRequest++;
        // The widget zone has no OK action.
        if (!sheetOpen && zone == 8) return;
        HomeApps.Item item;
        RectF cell;
        if (sheetOpen) {
            if (others.isEmpty()) return;
            item = others.get(gridIndex);
            cell = focusedCell;
        } else if (zone == 1) {
            Recs.Pick pick = currentPick();
            if (pick == null || pick.pkg == null) return;
            if (WatchLinks.supports(pick)) {
                openRecommendation(pick, heroButton, 1);
                return;
            }
            item = HomeApps.app(pick.pkg, Recs.serviceName(pick));
            cell = heroButton;
        } else if (zone == 0) {
            if (statusItems.isEmpty()) return;
            item = statusItems.get(statusIndex);
            cell = statusRects[statusIndex];
        } else if (zone == 3) {
            if (drawerItems.isEmpty()) return;
            item = drawerItems.get(drawerIndex);
            cell = drawerRects[drawerIndex];
        } else if (zone == 4) {
            // Indexes 0 to 2 are the tabs; light buttons start at 3.
            if (topIndex < 3) {
                selectTab(topIndex);
                return;
            }
            item = lightButtons.get(topIndex - 3);
            cell = topRects[topIndex];
        } else if (zone == 5) {
            Recs.Pick pick = cardIndex < cards.size() ? cards.get(cardIndex) : null;
            if (pick == null || pick.pkg == null) return;
            // Assumes the focused card is one of the three visible ones starting at cardStart.
            cell = cardRects[cardIndex - cardStart];
            if (WatchLinks.supports(pick)) {
                openRecommendation(pick, cell, 5);
                return;
            }
            item = HomeApps.app(pick.pkg, Recs.serviceName(pick));
        } else {
            if (shelf.isEmpty()) return;
            item = shelf.get(shelfIndex);
            cell = tileRects[shelfIndex];
        }
        click.open();
        if (item.kind == 3) {
            openSheet();
            return;
        }
        if (item.kind == 7) {
            openDrawer();
            // Focus goes to the first drawer item of kind 2; if there is none, drawerIndex stays
            // as it was.
            for (int i = 0; i < drawerItems.size(); i++) {
                if (drawerItems.get(i).kind == 2) {
                    drawerIndex = i;
                    break;
                }
            }
            retarget(false);
            return;
        }
        if (!HomeApps.open(activity, item, this, Math.round(cell.left), Math.round(cell.top),
                Math.round(cell.width()), Math.round(cell.height()))) {
            showToast(Ui.tr("Não deu para abrir ", "Couldn't open ") + item.label + ".");
        }
    }

    /** Resolves a title link, then opens it if the same pick is still focused in the same zone. */
    private void openRecommendation(Recs.Pick pick, RectF cell, int fromZone) {
        click.open();
        // The request number and the cell bounds are taken now, because the answer comes later and
        // the cell may have moved by then.
        int request = watchRequest;
        String key = Recs.key(pick);
        int left = Math.round(cell.left);
        int top = Math.round(cell.top);
        int width = Math.round(cell.width());
        int height = Math.round(cell.height());
        showToast(Ui.tr("Abrindo título…", "Opening title…"));
        watchLinks.resolve(pick, uri -> {
            // The answer is ignored if the view stopped, another OK came in, or focus left the
            // zone the press came from.
            if (!running || request != watchRequest || zone != fromZone) return;
            Recs.Pick now;
            if (fromZone == 5) {
                now = cardIndex < cards.size() ? cards.get(cardIndex) : null;
            } else {
                now = currentPick();
            }
            // Compared by key, so a different pick now at the same index is not opened.
            if (now == null || !key.equals(Recs.key(now))) return;
            if (uri == null) {
                showToast(Ui.tr("Não foi possível obter o link. Tente novamente.",
                        "Couldn't get the title link. Try again."));
                return;
            }
            // Built from the pick captured at the press; its key matches the focused one.
            HomeApps.Item item = HomeApps.app(pick.pkg, Recs.serviceName(pick));
            item.uri = uri;
            if (!HomeApps.open(activity, item, this, left, top, width, height)) {
                showToast(Ui.tr("Não deu para abrir ", "Couldn't open ") + pick.title + ".");
            }
        });
    }

    /** Reorder is only possible for an app tile on the shelf, with at least two tiles. */
    private boolean canReorder() {
        if (sheetOpen || zone != 2 || shelfIndex >= shelf.size() || shelf.size() < 2) return false;
        HomeApps.Item item = shelf.get(shelfIndex);
        return item.kind == 0 && item.pkg != null;
    }

    /** Long-press OK lifts the focused tile into reorder mode. */
    private void startReorder() {
        // Clearing the pending callback and disarming stops one hold from firing twice.
        handler.removeCallbacks(holdStart);
        holdArmed = false;
        if (reordering || !canReorder()) return;
        wake();
        // Marks OK as held, so the key-up of this same press does not also activate.
        okHeld = true;
        reorderAnim = true;
        reordering = true;
        // A shallow copy holding the same item objects, which dropReorder compares by reference
        // and cancelReorder finds with indexOf.
        reorderOrigin = new ArrayList<>(shelf);
        liftIndex = shelfIndex;
        reorderAt = SystemClock.uptimeMillis();
        moveLift.target = 1f;
        click.open();
        showToast(Ui.tr("← → para mover · OK para soltar · Voltar para cancelar",
                "← → to move · OK to drop · Back to cancel"));
        retarget(false);
    }

    /** Keys while reordering: Left/Right shift, OK drops, Back cancels; Up/Down are swallowed. */
    private boolean reorderKey(KeyEvent event, boolean down) {
        switch (event.getKeyCode()) {
            // Swallowed so focus cannot leave the shelf while a tile is lifted.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) shiftReorder(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Only the first down of a press drops; repeats are ignored, and the key-up only
                // clears the press flags.
                if (down && event.getRepeatCount() == 0) {
                    okHeld = false;
                    okDown = false;
                    dropReorder();
                } else if (!down) {
                    okHeld = false;
                    okDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (down) {
                    // Back cancels on key-up, and only when its key-down came during this mode and
                    // the event was not canceled.
                    if (event.getRepeatCount() == 0) backDown = true;
                } else {
                    if (backDown && !event.isCanceled()) {
                        cancelReorder(false);
                        click.move();
                    }
                    backDown = false;
                }
                return true;
        }
        return false;
    }

    /** Swaps the lifted item one cell and slides the pair into each other's place. */
    private void shiftReorder(int dir) {
        int from = shelfIndex;
        int j = from + dir;
        // At either end of the shelf the key does nothing.
        if (j < 0 || j >= shelf.size()) return;
        HomeApps.Item item = shelf.get(from);
        shelf.set(from, shelf.get(j));
        shelf.set(j, item);
        Spring focus = tileFocus[from];
        tileFocus[from] = tileFocus[j];
        tileFocus[j] = focus;
        Spring slide = tileSlide[from];
        tileSlide[from] = tileSlide[j];
        tileSlide[j] = slide;
        // After the swap, each spring belongs to the item it moved with. Offsetting by the gap
        // between the two cells makes each tile start where it was drawn. With cells 200 apart and
        // a move right, the lifted tile's spring gains -200 and the other tile's gains +200.
        float dx = tileRects[from].left - tileRects[j].left;
        tileSlide[j].value += dx;
        tileSlide[from].value -= dx;
        // Gradients move with their tiles only when the array matches the shelf size; otherwise it
        // is left untouched.
        if (tileShaders.length == shelf.size()) {
            LinearGradient shader = tileShaders[from];
            tileShaders[from] = tileShaders[j];
            tileShaders[j] = shader;
        }
        liftIndex = j;
        shelfIndex = j;
        reorderAnim = true;
        wake();
        retarget(false);
        click.move();
    }

    /** Ends reorder mode and, if the order changed, saves it in the background. */
    private void dropReorder() {
        if (!reordering) return;
        reordering = false;
        moveLift.target = 0f;
        boolean changed = false;
        // Items are compared by reference with the snapshot from startReorder. Any slot that moved
        // marks the order as changed.
        for (int i = 0; i < shelf.size() && !changed; i++) {
            changed = shelf.get(i) != reorderOrigin.get(i);
        }
        reorderOrigin = null;
        click.open();
        retarget(false);
        if (!changed) return;
        // The package order is copied on the main thread, since shelf can change again before the
        // task runs.
        List<String> order = new ArrayList<>();
        for (HomeApps.Item item : shelf) {
            order.add(item.pkg);
        }
        Context appContext = getContext().getApplicationContext();
        LOADER.execute(() -> {
            List<String> saved = HomeApps.shelfPackages(appContext);
            List<String> merged = new ArrayList<>(saved);
            // Refill the slots that hold shelf packages with the new order.
            int placed = 0;
            // Each stored slot holding a package of the new order takes the next package of that
            // order, so other stored packages keep their positions. Saved [a, x, b, c] with order
            // [c, a, b] becomes [c, x, a, b].
            for (int i = 0; i < merged.size() && placed < order.size(); i++) {
                if (order.contains(merged.get(i))) {
                    merged.set(i, order.get(placed));
                    placed++;
                }
            }
            // Not every shelf package was stored: the new order first, then the rest.
            if (placed < order.size()) {
                merged = new ArrayList<>(order);
                for (String pkg : saved) {
                    if (!order.contains(pkg)) merged.add(pkg);
                }
            }
            List<String> result = merged;
            // The merged order is written on the main thread.
            handler.post(() -> Prefs.setShelf(result));
        });
    }

    /** Restores the original order; with abort, also snaps every reorder spring to rest. */
    private void cancelReorder(boolean abort) {
        // Nothing to undo once the drop is over and the animation has settled.
        if (!reordering && !reorderAnim) return;
        if (reordering) {
            reordering = false;
            moveLift.target = 0f;
            int n = shelf.size();
            // The restore needs a snapshot with the same item count; otherwise the current order
            // stays and only reorder mode ends.
            if (reorderOrigin != null && reorderOrigin.size() == n) {
                HomeApps.Item lifted = shelf.get(shelfIndex);
                Spring[] f = new Spring[n], s = new Spring[n];
                // When the gradients do not match the shelf size, the array is kept as it is and
                // the loop copies nothing into it.
                LinearGradient[] g = tileShaders.length == n ? new LinearGradient[n] : tileShaders;
                for (int i = 0; i < n; i++) {
                    int j = shelf.indexOf(reorderOrigin.get(i));
                    f[i] = tileFocus[j];
                    s[i] = tileSlide[j];
                    // Offsets each spring by the distance from the item's current cell to its
                    // restored one, so the tile slides back instead of jumping.
                    s[i].value += tileRects[j].left - tileRects[i].left;
                    if (g != tileShaders) g[i] = tileShaders[j];
                }
                shelf = reorderOrigin;
                tileFocus = f;
                tileSlide = s;
                tileShaders = g;
                // Focus follows the lifted item back to its original position.
                shelfIndex = liftIndex = shelf.indexOf(lifted);
            }
            reorderOrigin = null;
            retarget(abort);
        }
        // An abort puts every spring and the wiggle at rest at once; otherwise wake keeps frames
        // coming so the tiles slide back.
        if (abort) {
            moveLift.snap(0f);
            for (Spring s : tileSlide) s.snap(0f);
            wiggle = 0f;
            liftIndex = -1;
            reorderAnim = false;
            tilesDirty = true;
        } else {
            wake();
        }
    }

    /** Advances the reorder springs and the lifted tile's wiggle; true while anything moves. */
    private boolean stepReorder(float dt, long now) {
        boolean slid = step(tileSlide, dt);
        // Non-short-circuit: the slide springs and the lift spring both step on every frame.
        boolean moved = moveLift.step(dt) | slid;
        // After a drop the wiggle runs until the lift falls to 0.001, then rests at exactly zero.
        if (!reordering && !(moveLift.value > 0.001f)) {
            wiggle = 0f;
        } else {
            // Swings between -1.5 and 1.5, timed from reorderAt, so every lift starts its wiggle
            // at phase zero.
            wiggle = (float) Math.sin((now - reorderAt) * 0.020943951023931952) * 1.5f;
            moved = true;
        }
        // Cleared once nothing moves, which lets cancelReorder return early afterwards.
        reorderAnim = moved;
        return moved;
    }

    // --- Accessibility ---
    // Virtual ids pack a kind and an index (see a11yId): 2 shelf, 3 drawer, 4 top row,
    // 5 cards, 8 widgets, 9 sheet.

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return spoken;
    }

    private void a11yItems(List<Integer> out) {
        if (sheetOpen) {
            for (int i = 0; i < others.size(); i++) out.add(a11yId(9, i));
        } else {
            // Tab ids are listed only when picksOn() is true. Light buttons keep ids 3 and up
            // either way, matching topRects.
            for (int i = picksOn() ? 0 : 3; i < lightButtons.size() + 3; i++) out.add(a11yId(4, i));
            for (int i = 0; i < cards.size(); i++) out.add(a11yId(5, i));
            for (int i = 0; i < shelf.size(); i++) out.add(a11yId(2, i));
            for (int i = 0; i < drawerItems.size(); i++) out.add(a11yId(3, i));
            if (drawerOpen && Prefs.weather()) out.add(a11yId(8, 0));
            if (drawerOpen && Prefs.quotes() && HomeData.active().length > 0) out.add(a11yId(8, 1));
        }
    }

    private String a11yText(int id) {
        // Reads ids as kind * 1000 + index + 1: id 2004 gives kind 2, index 3. An index of 1000 or
        // more would decode as the next kind.
        int kind = (id - 1) / 1000, i = (id - 1) % 1000;
        switch (kind) {
            case 2:
                if (reordering && i == shelfIndex) {
                    return Ui.tr("Movendo ", "Moving ", "Moviendo ") + label(shelf, i)
                            + Ui.tr(", posição ", ", position ", ", posición ")
                            + (i + 1) + Ui.tr(" de ", " of ") + shelf.size();
                }
                return label(shelf, i);
            case 3: return label(drawerItems, i);
            case 4:
                if (i >= 3) return label(lightButtons, i - 3);
                return tabs()[i] + Ui.tr(", aba ", ", tab ") + (i + 1) + Ui.tr(" de 3", " of 3");
            case 5:
                return i < cards.size() ? pickText(cards.get(i)) : "";
            case 8: return i == 0 ? weatherText() : quotesText();
            case 9: return i < others.size()
                    ? label(others, i) + ", " + (i + 1) + Ui.tr(" de ", " of ") + others.size() : "";
        }
        return "";
    }

    private boolean a11yBounds(int id, Rect out) {
        int kind = (id - 1) / 1000, i = (id - 1) % 1000;
        float dy;
        switch (kind) {
            case 2:
                if (i >= tileRects.length) return false;
                a11yRect.set(tileRects[i]);
                dy = tiles.getTranslationY();
                break;
            case 3:
                if (i >= drawerRects.length) return false;
                a11yRect.set(drawerRects[i]);
                // A closed drawer is shifted down a full height, which the edge clamp below turns
                // into a strip at the bottom.
                dy = drawerOpen ? 0f : h;
                break;
            case 4:
                if (i >= lightButtons.size() + 3) return false;
                a11yRect.set(topRects[i]);
                dy = (i < 3 ? heroLayer : status).getTranslationY();
                break;
            case 5:
                if (i >= cards.size()) return false;
                // Cards outside the visible three get a thin strip at the matching screen edge.
                if (i < cardStart)
                    a11yRect.set(0, 262f * k, k, 704f * k);
                else if (i >= cardStart + 3)
                    a11yRect.set(w - k, 262f * k, w, 704f * k);
                else a11yRect.set(cardRects[i - cardStart]);
                dy = heroLayer.getTranslationY();
                break;
            case 8:
                if (!drawerOpen) return false;
                a11yRect.set(i == 0 ? weatherCard : quotesCard);
                dy = 0f;
                break;
            case 9: {
                if (!sheetOpen || i >= others.size()) return false;
                // Five columns; rows follow the sheet's scroll target.
                float left = (130f + i % 5 * 340f) * k;
                float top = ((i / 5 - scroll.target) * 239f + 196f) * k;
                a11yRect.set(left, top, left + 300f * k, top + 169f * k);
                dy = 0f;
                break;
            }
            default: return false;
        }
        a11yRect.offset(0, dy);
        // Keeps offscreen items reachable as a thin strip at the top or bottom edge.
        float margin = 24f * k;
        // Items below the screen shrink to the last margin's height and items above to the first,
        // so they stay reachable at the edge.
        if (a11yRect.top >= h - margin) a11yRect.set(a11yRect.left, h - margin, a11yRect.right, h);
        else if (a11yRect.bottom <= margin) a11yRect.set(a11yRect.left, 0, a11yRect.right, margin);
        a11yRect.round(out);
        // Zero-sized bounds count as no bounds.
        return out.width() > 0 && out.height() > 0;
    }

    private int a11yFocused() {
        // -1 when nothing in the current place can take focus.
        if (sheetOpen) return others.isEmpty() ? -1 : a11yId(9, gridIndex);
        switch (zone) {
            case 2: return shelf.isEmpty() ? -1 : a11yId(2, shelfIndex);
            case 3: return drawerItems.isEmpty() ? -1 : a11yId(3, drawerIndex);
            case 4: return a11yId(4, topIndex);
            case 5: return cardIndex < cards.size() ? a11yId(5, cardIndex) : -1;
            case 8: return a11yId(8, widgetIndex);
            default: return -1;
        }
    }

}
