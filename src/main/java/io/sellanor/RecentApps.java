package io.sellanor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The open-apps carousel: the TV's own recent tasks as a centred row of large
 * cards that fades in OVER the home screen. Front card full size, +/-1 at 0.88,
 * +/-2 at 0.78, +/-3 at 0.70 - scaled, never rotated.
 *
 * A card needs EITHER a running process OR a saved screenshot in the recents
 * dump, and a launchable package. Until loading finishes the carousel is empty.
 */
final class RecentApps {

    interface Host {
        void repaint();
        void open(HomeApps.Item item);
    }

    /**
     * Matches the "sz=" field of a recents line; a value above zero counts as a saved screenshot.
     */
    private static final Pattern SIZE = Pattern.compile("sz=(\\d+)");
    // The package or activity name after the A= or I= field of a recents line.
    private static final Pattern PACKAGE =
            Pattern.compile("(?:A=(?:\\d+(?:-si)?:)?|I=)([\\w.]+)");

    /**
     * Layout is in units of a 1920-wide screen and is multiplied by density only when a rect is
     * produced.
     */
    private static final float CARD_W = 670;
    private static final float CARD_H = 377;
    private static final float CENTER_X = 960;
    private static final float CENTER_Y = 560;
    // Left edge x of the cards at slots 0,1,2,3 to the right of the front;
    // the cards to the left mirror them.
    private static final float[] LEFT = { 625, 1035, 1625, 2125 };
    /**
     * Slot scales; a fractional slot blends its neighbours and anything past slot 3 stays at 0.70.
     */
    private static final float[] SCALE = { 1.0f, 0.88f, 0.78f, 0.70f };

    private final Activity activity; private final Host host; private final float density;
    private final List<Card> cards = new ArrayList<>();
    // Both animate: showing/hiding eases, and stepping the focus slides.
    private final Spring shown = new Spring(0.3f, 0.85f, 0);
    private final Spring scroll = new Spring(0.3f, 0.82f, 0);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint photo = new Paint(Paint.FILTER_BITMAP_FLAG);
    // Outline of the front card.
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF(), full = new RectF();
    private final Matrix matrix = new Matrix();
    private boolean open;
    // Generation guard: open() is called again before a slow dumpsys returns;
    // the older load must not repaint over the newer one's result.
    private int generation;
    private boolean loading;
    // Set when the load couldn't be done at all, so the empty state says why.
    private String message;
    private Bitmap backdrop;
    // The card under the arrow keys.
    private int focus;

    RecentApps(Activity activity, Host host, float density) {
        this.activity = activity; this.host = host; this.density = density;
        text.setTypeface(Ui.semibold);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(2 * density);
    }

    /**
     * Stays true after close() until the fade-out has run down, so the caller keeps drawing it.
     */
    boolean visible() { return open || shown.value > 0.001f; }
    boolean isOpen() { return open; }
    /**
     * Only once fully faded in over a backdrop does draw() paint every pixel of the screen.
     */
    boolean covering() { return open && shown.value > 0.999f && backdrop != null; }

    /** Opens the carousel empty and loads the open apps in the background. */
    void open() {
        cards.clear();
        focus = 0;
        scroll.snap(0);
        loading = true;
        message = null;
        open = true;
        // Captured by the loader so its result can be matched against the newest open().
        int g = ++generation;
        new Thread(() -> load(g), "recent-apps").start();
    }

    void close() { open = false; }

    /** Hides at once, without the fade. */
    void closeNow() { open = false; shown.snap(0); }
    void setBackdrop(Bitmap bg) { backdrop = bg; }

    /**
     * Zero while closed, even though the cards stay in the list during the fade-out.
     */
    int count() { return open ? cards.size() : 0; }

    int focus() { return focus; }

    void setFocus(int i) { if (i >= 0 && i < cards.size()) focus = i; }

    /** Spoken text for card i. */
    String spoken(int i) {
        // A stale index past the end speaks nothing instead of throwing.
        if (i >= cards.size()) return "";
        Card c = cards.get(i);
        return c.item.label + ", " + Ui.trf("{i} of {n}", "i", i + 1, "n", cards.size())
                + (c.stoppable ? ". " + Ui.tr("Press ▲ on an app to close it") : "");
    }

    void openFocused() {
        if (focus >= cards.size()) return;
        HomeApps.Item item = cards.get(focus).item;
        close();
        host.open(item);
    }

    /**
     * Runs on the recent-apps thread: it builds only locals, and the UI thread swaps them into
     * cards.
     */
    private void load(int g) {
        List<Card> found = new ArrayList<>();
        String fail = null;
        try (Adb adb = Adb.connect(activity.getApplicationContext(), 10_000, null)) {
            String recents = adb.shell("dumpsys activity recents");
            // Names of the running processes.
            String ps = adb.shell("ps -A -o NAME");
            // Accessibility services and the keyboard belong to the TV: their
            // cards get no X.
            Set<String> system = new HashSet<>();
            // A colon-separated list of package/class components; owner() keeps the package part.
            for (String s : adb.shell("settings get secure enabled_accessibility_services")
                    .split(":"))
                system.add(owner(s));
            system.add(owner(adb.shell("settings get secure default_input_method")));
            Set<String> running = new HashSet<>();
            // A package counts as live only if some process is named exactly after it.
            for (String name : ps.split("\n")) running.add(name.trim());
            // Launchable packages and their labels.
            Map<String, String> labels = new HashMap<>();
            for (String[] row : HomeApps.launchable(activity)) labels.put(row[0], row[1]);

            Set<String> seen = new HashSet<>();
            for (String line : recents.split("\n")) {
                // Only task lines carry "Recent #"; every other line of the dump is skipped.
                if (!line.contains("Recent #")) continue;
                Matcher pm = PACKAGE.matcher(line);
                if (!pm.find()) continue;
                // x.y.Main folds to x.y if that is launchable; a name that never matches ends at
                // its first segment and is dropped by the labels check below.
                String pkg = pm.group(1);
                // Fold an activity name to its launchable package.
                while (!labels.containsKey(pkg) && pkg.indexOf('.') > 0)
                    pkg = pkg.substring(0, pkg.lastIndexOf('.'));
                Matcher sm = SIZE.matcher(line);
                // No sz field, or sz=0, means no screenshot.
                boolean hasShot = sm.find() && Integer.parseInt(sm.group(1)) > 0;
                // A card needs a saved screenshot or a running process.
                boolean live = running.contains(pkg);
                if (!hasShot && !live) continue;
                // The launcher itself, unlaunchable names and hidden packages never get a card.
                if (pkg.equals(activity.getPackageName()) || !labels.containsKey(pkg)
                        || HomeApps.isHidden(pkg)) continue;
                if (!seen.add(pkg)) continue;   // already a card for this package
                Card c = new Card();
                c.item = HomeApps.recentItem(activity, pkg, labels.get(pkg));
                c.stoppable = HomeMode.mayStop(pkg) && !system.contains(pkg);
                found.add(c);
            }
            // Scaling the tiles happens here, off the UI thread, before the cards are published.
            for (Card c : found) shade(c);
            // Ask which of the stoppable packages the TV itself needs; those
            // lose their X.
            Set<String> needed = new HashSet<>();
            for (Card c : found) if (c.stoppable) needed.add(c.item.pkg);
            try {
                // Only asked when some card is stoppable; a card keeps its X only if its package
                // is left out of the returned set.
                if (!needed.isEmpty()) needed = HomeMode.neededByTv(adb, needed);
            } catch (IOException e) {
                // Unknown: no card gets an X.
                needed = null;
            }
            // null means the question failed, so every card loses its X.
            for (Card c : found)
                if (needed == null || needed.contains(c.item.pkg)) c.stoppable = false;
        } catch (IOException | RuntimeException e) {
            AppLog.w("recent apps: " + e);
            // A partial list is thrown away; the message is shown instead of half a row.
            found.clear();
            fail = Ui.tr("Couldn't read the recent apps. Allow USB debugging for foxenaTVOS.");
        }
        final String why = fail;
        activity.runOnUiThread(() -> {
            if (g != generation) return;     // a newer open() superseded us
            loading = false;
            message = why;
            // Replaces whatever is there and starts again at the first card.
            cards.clear();
            cards.addAll(found);
            focus = 0;
            scroll.snap(0);
            host.repaint();
        });
    }

    private void shade(Card c) {
        Bitmap bmp = c.item.tile;
        if (bmp == null) return;
        c.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        c.paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The tile's average colour, for its glow.
        Bitmap one = Bitmap.createScaledBitmap(bmp, 1, 1, true);
        c.glow = one.getPixel(0, 0) | 0xff000000;
        // createScaledBitmap can hand back the source itself when it is already 1x1, and that must
        // not be recycled.
        if (one != bmp) one.recycle();
        // Centred on the origin and moved into place with translate() when drawn; full colour out
        // to 15% of the radius, then fading to the same colour at zero alpha.
        c.glowShader = new RadialGradient(0, 0, 340 * density,
                new int[] { c.glow, c.glow & 0x00ffffff },
                new float[] { 0.15f, 1f }, Shader.TileMode.CLAMP);
    }

    private static String owner(String component) {
        component = component.trim();
        // "pkg/.Class" gives "pkg"; no slash, or a slash at the start, gives "".
        int slash = component.indexOf('/');
        return slash > 0 ? component.substring(0, slash) : "";
    }

    /** Whether card i can be closed from the remote. */
    boolean stoppable(int i) { return i < cards.size() && cards.get(i).stoppable; }

    /** Force-stop the focused app over adb. */
    void closeFocused() {
        if (focus >= cards.size()) return;
        Card c = cards.get(focus);
        // A second ▲ while the card is rising does nothing.
        if (c.closing) return;
        String pkg = c.item.pkg;
        if (!c.stoppable) return;
        // Animate first: the card rises out of the row while the stop is sent.
        c.closing = true;
        // step() removes the card once this passes 0.97, whether or not the stop succeeded.
        c.gone.target = 1;
        new Thread(() -> {
            try (Adb adb = Adb.connect(activity.getApplicationContext(), 10_000, null)) {
                adb.shell("am force-stop " + pkg);
            } catch (IOException | RuntimeException e) {
                AppLog.w("close app: " + e);
            }
            // Give the stop a moment, then repaint.
            try { Thread.sleep(900); } catch (InterruptedException ignored) {}
            activity.runOnUiThread(host::repaint);
        }, "close-app").start();
    }

    boolean step(float dt) {
        // Returns true while any spring is still moving, so the caller keeps animating.
        shown.target = open ? 1 : 0;
        boolean busy = shown.step(dt);
        scroll.target = focus;
        busy |= scroll.step(dt);
        // Walks backwards so removing a card leaves the unvisited indices in place.
        for (int i = cards.size() - 1; i >= 0; i--) {
            Card c = cards.get(i);
            busy |= c.gone.step(dt);
            if (!c.closing || c.gone.value <= 0.97f) continue;
            cards.remove(i);
            // A removal before the focused card keeps focus on that card.
            if (i < focus) focus--;
            // Keeps focus on a card after a removal; with no cards left it is 0.
            else if (focus >= cards.size()) focus = Math.max(0, cards.size() - 1);
            scroll.target = focus;
            busy = true;
        }
        return busy;
    }

    void draw(Canvas c, float w, float h) {
        float p = Ui.clamp(shown.value);
        // Nothing is drawn once the fade-out is all but finished.
        if (p <= 0.004f) return;

        // The blurred screen behind, faded in with the carousel.
        if (backdrop != null) {
            photo.setAlpha(Math.round(255 * p));
            full.set(0, 0, w, h);
            c.drawBitmap(backdrop, null, full, photo);
        }

        // Never fully opaque: you are looking AT the home screen here.
        fill.setShader(null);
        // Lighter over the blurred backdrop, darker over the live screen.
        fill.setColor(Ui.alpha(0xff000000,
                (backdrop != null ? 0.55f : 0.85f) * p));
        c.drawRect(0, 0, w, h, fill);

        label(c, Ui.tr("Recent Apps"), 108 * density, 108 * density,
                Ui.alpha(0xffffffff, p), 37 * density, Paint.Align.LEFT);

        if (cards.isEmpty()) {
            label(c, emptyText(), CENTER_X * density, CENTER_Y * density,
                    Ui.alpha(0xffffffff, p * 0.6f), 28 * density, Paint.Align.CENTER);
            return;
        }
        float center = scroll.value;
        int n = cards.size();
        // Far cards first, so nearer ones draw over them; the front card last.
        int base = Math.round(center);
        for (int rank = 3; rank >= 0; rank--) {
            for (int sign : new int[] { 1, -1 }) {
                int i = base + rank * sign;
                if (i < 0 || i >= n) continue;
                if (rank == 0 && sign == -1) continue;   // front card drawn once
                drawCard(c, cards.get(i), i - center, p);
            }
        }
        // The hint shows only when the focused card can be closed.
        if (focus < n && cards.get(focus).stoppable)
            label(c, Ui.tr("Press ▲ on an app to close it"),
                    CENTER_X * density, 975 * density, Ui.alpha(0xffffffff, p * 0.55f),
                    22 * density, Paint.Align.CENTER);
    }

    /** Where card i is drawn, for hit-testing. */
    boolean bounds(int i, RectF out) {
        if (!open || i >= cards.size()) return false;
        place(cards.get(i), i - scroll.value, out);
        return true;
    }

    /** The row's maths, for the drawn rect and the touch target alike.
     *  offset = card position relative to the front; 0 is the front. */
    private float place(Card card, float offset, RectF out) {
        float rank = Math.abs(offset);
        float scale = interpolate(SCALE, rank);
        float cw = CARD_W * scale, ch = CARD_H * scale;
        float x = interpolate(LEFT, rank);
        // Left-hand cards mirror about the 1920 width: offset -1 has width 589.6, so its left edge
        // is 1920 - (1035 + 589.6) = 295.4. The front card spans 625 to 1295 either way, centred
        // on 960.
        if (!(offset >= 0)) x = 1920 - (x + cw);
        // A closing card rises by up to 260 units.
        float y = CENTER_Y - ch / 2 - Ui.clamp(card.gone.value) * 260;
        out.set(x * density, y * density, (x + cw) * density, (y + ch) * density);
        return scale;
    }

    private void drawCard(Canvas c, Card card, float offset, float p) {
        float rank = Math.abs(offset);
        float scale = place(card, offset, r);
        float gone = Ui.clamp(card.gone.value);
        float alpha = p * (1 - gone);
        float rad = 30 * density * scale;

        // The front card casts a glow in its own colour from its left edge.
        if (rank < 0.5f && card.glowShader != null) {
            fill.setShader(card.glowShader);
            // The glow fades out entirely by offset 0.5, so it moves across smoothly during a
            // slide.
            fill.setAlpha(Math.round(0.75f * (1 - rank * 2) * alpha * 255));
            c.save();
            c.translate(r.left + 40 * density, r.centerY());
            c.drawCircle(0, 0, 340 * density, fill);
            c.restore();
            fill.setShader(null);
        }

        // Shadow, then the tile.
        fill.setColor(Ui.alpha(0xff000000, 0.35f * alpha));
        // The shadow is the card rect pushed 10dp down; it is moved back because r is reused for
        // the tile.
        r.offset(0, 10 * density);
        c.drawRoundRect(r, rad, rad, fill);
        r.offset(0, -10 * density);

        if (card.paint != null) {
            // The tile is non-null here because shade() only sets paint when a tile exists.
            float sx = r.width() / card.item.tile.getWidth();
            float sy = r.height() / card.item.tile.getHeight();
            // Fit the tile to the card through the shader's matrix.
            matrix.setScale(sx, sy);
            matrix.postTranslate(r.left, r.top);
            // The rect moves every frame, so the shader is mapped onto it again each time.
            card.paint.getShader().setLocalMatrix(matrix);
            card.paint.setAlpha(Math.round(255 * alpha));
            c.drawRoundRect(r, rad, rad, card.paint);
        } else {
            fill.setColor(Ui.alpha(0xff2c2c2e, alpha));
            c.drawRoundRect(r, rad, rad, fill);
        }
        // An outline on the front card.
        if (rank < 0.5f) {
            rim.setColor(Ui.alpha(0xffffffff, 0.5f * alpha * (1 - rank * 2)));
            c.drawRoundRect(r, rad, rad, rim);
        }

        label(c, card.item.label, r.left + 12 * density, r.top - 16 * density,
                Ui.alpha(0xffffffff, alpha * 0.9f), 22 * density, Paint.Align.LEFT);
    }

    private static float interpolate(float[] xs, float t) {
        // Clamps to the last segment: interpolate(SCALE, 1.5) = 0.88 + (0.78 - 0.88) * 0.5 = 0.83,
        // and t = 5 gives 0.70.
        int i = Math.min(xs.length - 2, (int) t);
        float f = Math.min(1, t - i);
        return xs[i] + (xs[i + 1] - xs[i]) * f;
    }

    private void label(Canvas c, String s, float x, float y, int color, float size, Paint.Align align) {
        text.setTextSize(size); text.setColor(color); text.setTextAlign(align);
        c.drawText(s, x, y, text);
    }

    /** Remote handling while open. LEFT/RIGHT page, OK launches, ▲ closes the
     *  focused app, BACK, ESCAPE, ▼ and the recents key close the carousel. */
    boolean key(KeyEvent e) {
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The key is consumed even at the ends, and while the list is still loading.
                if (down && focus > 0) focus--;
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down && focus < cards.size() - 1) focus++;
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Repeats are ignored, so holding ▲ doesn't close card after card.
                if (down && e.getRepeatCount() == 0) closeFocused();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (down && e.getRepeatCount() == 0) openFocused();
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_APP_SWITCH:
                if (down) close();
                return true;
            default: return false;
        }
    }

    /** What the empty state says - spoken too. */
    String emptyText() {
        return message != null ? message : Ui.tr(loading ? "Looking for open apps…"
                : "No apps are open.");
    }

    void emptyBounds(RectF out) {
        // A 1000 x 60 strip around the empty text drawn at CENTER_X, CENTER_Y.
        out.set(460 * density, 520 * density, 1460 * density, 580 * density);
    }

    private static final class Card {
        HomeApps.Item item;
        Paint paint;
        /**
         * Opaque average colour of the tile.
         */
        int glow;
        RadialGradient glowShader;
        // 0 -> 1 as the card rises and fades once it is being closed.
        final Spring gone = new Spring(0.28f, 0.90f, 0);
        boolean closing;
        // Whether the remote may close this app: HomeMode.mayStop allows it,
        // it is not one of the TV's own components, and the TV does not need it.
        boolean stoppable;
    }
}
