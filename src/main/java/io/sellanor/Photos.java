package io.sellanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Photos sent to the box: imported from the inboxes, fitted once to a 16:9 jpg, and shown
 * as picks and as the hourly background.
 */
final class Photos {
    private Photos() {}

    // what every photo is fitted to, 16:9
    static final int W = 2112;
    static final int H = 1188;
    // photos with a shorter side are skipped
    private static final int MIN_SIDE = 640;
    // most photos kept; the rest wait in the inbox
    static final int MAX = 100;
    // name prefix of photos from Immich, and the suffix they are kept under
    static final String IMMICH = "immich-";
    private static final String IMMICH_END = "-immich.jpg";

    private static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "photos");
    }

    /** the shared inbox, app-specific external storage, which needs no permission; null when unavailable */
    private static File inbox(Context ctx) {
        return ctx.getExternalFilesDir("photos");   // Android/data/io.sellanor/files/photos
    }

    /** the private inbox PhotoInbox writes into */
    static File privateInbox(Context ctx) {
        return new File(ctx.getFilesDir(), "inbox");
    }

    /** everything waiting in both inboxes, ordered by original name */
    private static File[] sent(Context ctx) {
        List<File> all = new ArrayList<>();
        // The external inbox is null when that storage is unavailable and is then skipped.
        for (File box : new File[]{inbox(ctx), privateInbox(ctx)}) {
            File[] got = box == null ? null : box.listFiles();
            if (got == null) continue;
            for (File f : got) if (!f.getName().startsWith(".") || f.getName().startsWith(CLAIM))
                all.add(f);   // dot files are still being written; claims may be left from an unfinished pass
        }
        File[] sorted = all.toArray(new File[0]);
        // Sorting by the pre-claim name keeps a claimed file in its place among the others.
        Arrays.sort(sorted, (a, b) -> original(a.getName()).compareTo(original(b.getName())));
        return sorted;
    }

    // files() cache, listed again only when the photos dir changes
    private static List<File> listed = new ArrayList<>();
    private static long listedStamp = -1;

    /** the imported jpgs, sorted by name */
    static synchronized List<File> files(Context ctx) {
        File dir = dir(ctx);
        // A missing dir stamps 0, so the dir is listed again once it appears.
        long stamp = dir.exists() ? dir.lastModified() : 0;
        if (stamp != listedStamp) {
            List<File> got = new ArrayList<>();
            File[] found = dir.listFiles();
            if (found != null) for (File f : found) if (f.getName().endsWith(".jpg")) got.add(f);
            Collections.sort(got);
            listed = got;
            listedStamp = stamp;
        }
        // The cached list itself is returned; callers must not change it.
        return listed;
    }

    /** photos show when the switch is on and there is at least one */
    static boolean on(Context ctx) {
        return Prefs.photos() && !files(ctx).isEmpty();
    }

    /** one pick per imported photo, its id being its index */
    static List<Recs.Pick> picks(Context ctx) {
        List<Recs.Pick> got = new ArrayList<>();
        if (!on(ctx)) return got;
        List<File> shown = files(ctx);
        for (int i = 0; i < shown.size(); i++) {
            Recs.Pick p = new Recs.Pick();
            p.kind = "photo";
            p.id = i;
            p.photo = shown.get(i);
            got.add(p);
        }
        return got;
    }

    // the current background, the photo it was made from, and the photo being decoded
    private static Backdrop backdrop;
    private static File built;
    private static File building;

    /**
     * the background, a different photo each hour; returns what is ready now, and when a new
     * one has been decoded on the worker, whenReady runs on the main thread
     */
    static synchronized Backdrop backdrop(Context ctx, Runnable whenReady) {
        if (!on(ctx)) { backdrop = null; built = null; return null; }
        List<File> all = files(ctx);
        // The hour count modulo the photo count: hour 472223 with 5 photos shows photo 3. The pick
        // also moves when the count changes.
        File want = all.get((int) (System.currentTimeMillis() / 3_600_000 % all.size()));
        // Checking building keeps a second decode of the same photo from being queued while one
        // runs.
        if (!want.equals(built) && !want.equals(building)) {
            building = want;
            worker.execute(() -> {
                Backdrop made = null;
                try {
                    Bitmap snap = BitmapFactory.decodeFile(want.getPath());
                    if (snap != null) made = Backdrop.make(snap, true, true);
                } catch (RuntimeException | OutOfMemoryError e) {
                    AppLog.w("photos: background from " + want.getName() + ": " + e.getMessage());
                }
                // On failure only building is cleared, so the old background stays and a later
                // call tries again.
                synchronized (Photos.class) {
                    building = null;
                    if (made == null) return;
                    backdrop = made;
                    built = want;
                }
                main.post(whenReady);
            });
        }
        return backdrop;
    }

    // one import at a time
    private static boolean importing;
    // callbacks to run once the running import is done, if it brought anything
    private static final java.util.List<Runnable> waiting = new java.util.ArrayList<>();

    // the one background thread for decoding and importing
    private static final ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    // the last import stamp this process gave out
    private static final java.util.concurrent.atomic.AtomicLong stamped = new java.util.concurrent.atomic.AtomicLong();

    static void importInbox(Context ctx, Runnable then) {
        Context app = ctx.getApplicationContext();
        synchronized (Photos.class) {
            // The callback is queued before the check, so a request made during a run is answered
            // when that run ends.
            if (then != null) waiting.add(then);
            if (importing) return;   // already running; its end runs this callback too
            importing = true;
        }
        worker.execute(() -> {
            int arrivals;
            // Caught so that importing is always reset; a thrown import would otherwise block
            // every later one.
            try { arrivals = importNow(app); }
            catch (RuntimeException e) {
                AppLog.w("photos: import failed: " + e.getMessage());
                arrivals = 0;
            }
            final List<Runnable> callbacks;
            // The flag is cleared and the queue taken under one lock, so a callback added after
            // this starts a new run.
            synchronized (Photos.class) { importing = false; callbacks = new ArrayList<>(waiting); waiting.clear(); }
            if (arrivals > 0) main.post(() -> { for (Runnable r : callbacks) r.run(); });   // nothing new means nothing on screen has changed
        });
    }

    // a file being imported is renamed .claim-<millis>-<name>; claims older than CLAIM_MS are taken again
    private static final String CLAIM = ".claim-";
    /**
     * Ten minutes.
     */
    private static final long CLAIM_MS = 10 * 60_000;

    /** the name a file had before it was claimed: ".claim-17000000-a.jpg" belongs to "a.jpg" */
    private static String original(String claimed) {
        if (!claimed.startsWith(CLAIM)) return claimed;
        int cut = claimed.indexOf('-', CLAIM.length());
        return cut < 0 ? claimed : claimed.substring(cut + 1);
    }

    /** a claim older than CLAIM_MS was left by a pass that never finished */
    private static boolean abandoned(String claimed) {
        int cut = claimed.indexOf('-', CLAIM.length());
        if (cut < 0) return false;   // no stamp to go by
        try {
            // Using abs means a stamp in the future, left by a clock change, also ages out.
            return Math.abs(System.currentTimeMillis() - Long.parseLong(claimed.substring(CLAIM.length(), cut))) > CLAIM_MS;
        } catch (NumberFormatException garbled) { return true; }   // a garbled stamp counts as abandoned
    }

    /** fits everything waiting in the inboxes into the photos dir; returns how many were imported */
    private static int importNow(Context ctx) {
        File[] arrived = sent(ctx);
        if (arrived.length == 0) return 0;
        File dest = dir(ctx);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            AppLog.w("photos: can't create " + dest);
            return 0;
        }
        File[] kept = dest.listFiles((d, name) -> name.endsWith(".jpg"));
        // Counted once; imported adds this pass's photos toward MAX.
        int existing = kept == null ? 0 : kept.length;
        int imported = 0;
        // each file is claimed by renaming before it is decoded, and the claim deleted afterwards
        for (File picture : arrived) {
            if (!picture.isFile()) continue;
            String raw = picture.getName();
            if (raw.startsWith(CLAIM) && !abandoned(raw)) continue;   // another pass is on it
            String name = original(raw);
            if (!image(name.toLowerCase(Locale.ROOT))) {
                // Files that aren't photos are deleted, not left waiting.
                picture.delete();   // not a photo
                continue;
            }
            // Over the cap a file stays in the inbox untouched and is imported once photos are
            // removed.
            if (existing + imported >= MAX) {
                AppLog.w("photos: " + MAX + " already, " + name + " waits");
                continue;
            }
            File claimed = new File(picture.getParentFile(),
                    CLAIM + System.currentTimeMillis() + "-" + name);
            // A failed rename means another pass claimed it first.
            if (!picture.renameTo(claimed)) continue;
            // The Immich suffix lets fromImmich find these. A stamp later than any this process
            // gave keeps names distinct across its passes, and the pid across processes; %013d
            // holds millisecond stamps such as 1700000000000, the 13 digits importedAt reads back.
            String suffix = name.startsWith(IMMICH) ? IMMICH_END
                    : ".jpg";
            // named by import time, so the names sort in import order
            File target = new File(dest, String.format(Locale.US, "%013d-%d%s",
                    stamped.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())),
                    android.os.Process.myPid(), suffix));
            // written as .part and renamed, so files() never lists half a jpg
            File part = new File(dest, target.getName() + ".part");
            try {
                Bitmap fitted = decode(claimed, W, H);
                if (fitted == null) {
                    AppLog.w("photos: skipped " + name + " (too small or unreadable)");
                } else {
                    try (java.io.OutputStream out = new java.io.FileOutputStream(part)) {
                        fitted.compress(Bitmap.CompressFormat.JPEG, 86, out);
                    }
                    fitted.recycle();
                    if (!part.renameTo(target)) { throw new java.io.IOException("can't name " + target.getName()); }
                    imported++;
                }
            } catch (java.io.IOException | RuntimeException | OutOfMemoryError e) {
                part.delete();
                AppLog.w("photos: skipped " + name + ": " + e.getMessage());
            }
            // The claim is deleted whether or not the photo was fitted, so a photo that can't be
            // read is dropped, not retried.
            claimed.delete();
        }
        AppLog.w("photos: imported " + imported + ", " + (existing + imported) + " in all");
        // Any successful import switches photos on, even if they were turned off.
        if (imported > 0) Prefs.setPhotos(true);
        return imported;
    }

    /** imports on the calling thread */
    static int importWaiting(Context ctx) {
        // Not guarded by importing; concurrent passes are kept apart only by the claims.
        return importNow(ctx.getApplicationContext());
    }

    static int count(Context ctx) {
        // Counts straight from the dir, not from the files() cache.
        File[] found = dir(ctx).listFiles((d, name) -> name.endsWith(".jpg"));
        return found == null ? 0 : found.length;
    }

    /** the imported photos that came from Immich, oldest first */
    static List<File> fromImmich(Context ctx) {
        File[] found = dir(ctx).listFiles((d, name) -> name.endsWith(IMMICH_END));
        List<File> got = new ArrayList<>(found == null ? Collections.<File>emptyList()
                : Arrays.asList(found));
        Collections.sort(got);
        return got;
    }

    /** when it was imported, from the stamp in its name; 0 for a name without one */
    static long importedAt(File photo) {
        // A name shorter than 13 characters or with non-digits throws and gives 0.
        try { return Long.parseLong(photo.getName().substring(0, 13)); }
        catch (RuntimeException none) { return 0; }
    }

    /** deletes the Immich photos, imported and still waiting */
    static void removeImmich(Context ctx) {
        for (File kept : fromImmich(ctx))
            kept.delete();
        // Waiting files still carry the name they were sent with, so the prefix is matched
        // anywhere in it; only the private inbox is searched.
        File[] queued = privateInbox(ctx).listFiles((d, name) -> name.contains("immich-"));
        if (queued != null) for (File f : queued) f.delete();
    }

    /** deletes every photo, imported or waiting, and drops the background */
    static void removeAll(Context ctx) {
        clear(dir(ctx));
        // This removes the inbox dir too; PhotoInbox makes it again on the next send.
        clear(privateInbox(ctx));
        File shared = inbox(ctx);
        File[] dropped = shared == null ? null : shared.listFiles();
        // The external inbox loses its files but keeps its directory.
        if (dropped != null) for (File f : dropped) f.delete();
        synchronized (Photos.class) { backdrop = null; built = null; }
    }

    private static boolean image(String lower) {
        // HEIC and HEIF count only from API 28, where BitmapFactory decodes them; before that they
        // are deleted as not photos.
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp")
                || (Build.VERSION.SDK_INT >= 28 && (lower.endsWith(".heic") || lower.endsWith(".heif")));
    }

    /**
     * fits a photo to exactly w x h, upright by its exif: crops the centre to that aspect,
     * decodes only that region where it can, then scales it; null if too small or unreadable
     */
    private static Bitmap decode(File src, int w, int h) throws java.io.IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is read, so the size check costs no pixel memory.
        BitmapFactory.decodeFile(src.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        if (Math.min(bounds.outWidth, bounds.outHeight) < MIN_SIDE) return null;

        int turn = rotation(src);
        boolean sideways = turn == 90 || turn == 270;   // fitted to the turned size, then rotated
        // For a sideways photo the target is 1188 x 2112, which the rotation turns into 2112 x
        // 1188.
        int sw = sideways ? h : w, sh = sideways ? w : h;

        // the largest centred region of the target aspect
        float aspect = sw / (float) sh;
        // For a 4000 x 3000 photo: cw = min(4000, 5333) = 4000, ch = min(3000, 2250) = 2250,
        // giving the region (0,375)-(4000,2625).
        int cw = Math.min(bounds.outWidth, Math.round(bounds.outHeight * aspect));
        int ch = Math.min(bounds.outHeight, Math.round(cw / aspect));
        Rect region = new Rect((bounds.outWidth - cw) / 2, (bounds.outHeight - ch) / 2,
                (bounds.outWidth + cw) / 2, (bounds.outHeight + ch) / 2);

        BitmapFactory.Options sample = new BitmapFactory.Options();
        // For that 4000 x 2250 crop, halving once gives 2000 x 1125, still at least 1900.8 x
        // 1069.2; halving again does not, so the sample is 2.
        sample.inSampleSize = 1;
        // the largest power of two that still leaves at least 90% of the target size
        while (cw / (sample.inSampleSize * 2) >= sw * 0.9f
                && ch / (sample.inSampleSize * 2) >= sh * 0.9f)
            sample.inSampleSize *= 2;

        Bitmap found = null;
        // Region decoding can fail for some formats; any failure falls back to decoding the whole
        // picture.
        try (java.io.FileInputStream in = new java.io.FileInputStream(src)) {
            android.graphics.BitmapRegionDecoder regions =
                    android.graphics.BitmapRegionDecoder.newInstance(in.getFD(), false);
            try { found = regions.decodeRegion(region, sample); }
            finally { regions.recycle(); }
        } catch (java.io.IOException | RuntimeException e) {
            AppLog.w("photos: " + src.getName() + " read whole: " + e.getMessage());
        }
        // On the fallback an 8000 x 6000 photo at sample 1 ends at 4: 48 MP exceeds 4 MP x 4 at
        // sample 2 but not 4 MP x 16 at sample 4.
        if (found != null) {
            // the decoded bitmap is the crop itself
            region = new Rect(0, 0, found.getWidth(), found.getHeight());
        } else {
            // decode the whole picture, sampled down to at most 4 MP, and crop from that
            while ((long) bounds.outWidth * bounds.outHeight >
                    4_000_000L * sample.inSampleSize * sample.inSampleSize)
                sample.inSampleSize *= 2;
            found = BitmapFactory.decodeFile(src.getPath(), sample);
            if (found == null) return null;
            // the crop, scaled into the sampled bitmap
            float sx = found.getWidth() / (float) bounds.outWidth;
            float sy = found.getHeight() / (float) bounds.outHeight;
            region = new Rect(Math.round(region.left * sx), Math.round(region.top * sy),
                    Math.round(region.right * sx), Math.round(region.bottom * sy));
        }

        // Drawing the region into sw x sh crops and scales with filtering in one step.
        Bitmap fitted = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fitted);
        canvas.drawBitmap(found, region, new Rect(0, 0, sw, sh),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        found.recycle();
        if (turn == 0) return fitted;

        Matrix rotate = new Matrix();
        rotate.setRotate(turn);
        Bitmap upright = Bitmap.createBitmap(fitted, 0, 0, sw, sh, rotate, true);
        // createBitmap can hand back its source, which must then not be recycled.
        if (upright != fitted) fitted.recycle();
        return upright;
    }

    /** the clockwise turn the exif orientation asks for, 0 when there is none */
    private static int rotation(File src) {
        try {
            ExifInterface exif = new ExifInterface(src.getPath());
            // Mirrored and transposed orientations fall to the default, so such photos are not
            // turned.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (java.io.IOException | RuntimeException e) { return 0; }
    }

    private static void clear(File d) {
        File[] files = d.listFiles();
        if (files != null) for (File f : files) f.delete();
        // Not recursive: d itself goes only if nothing but plain files was in it.
        d.delete();
    }
}
