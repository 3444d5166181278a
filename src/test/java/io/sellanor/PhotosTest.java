/*
 * Covers the photo inbox. send writes bytes into the PhotoInbox content provider as the shell
 * would. Photos.importInbox then moves photos out of the private inbox into the kept list, sized
 * Photos.W by Photos.H, and drops files that are not images. The second test shows the provider
 * refusing any caller other than the shell before an inbox directory is made.
 */
package io.sellanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Registers the provider under the io.sellanor.photos authority, which the URIs in send use.
     */
    private final PhotoInbox inbox = Robolectric.setupContentProvider(PhotoInbox.class, "io.sellanor.photos");

    /** What `adb shell content write --uri content://io.sellanor.photos/<name> < file` does. */
    private void send(String name, byte[] bytes) throws IOException {
        // The size query parameter carries the byte count alongside the file name.
        Uri uri = Uri.parse("content://io.sellanor.photos/" + name + "?size=" + bytes.length);
        // AutoCloseOutputStream closes the descriptor together with the stream, so the write is
        // complete when the try block ends.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(inbox.openFile(uri, "w"))) {
            out.write(bytes);
        }
        // Idling runs any main-looper work the write queued before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhotoSentOverAdbIsFittedAndListed() throws Exception {
        BufferedImage camera = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // A gradient: red grows with x, green with y and blue is fixed. At x 1599 and y 1199 the
        // pixel is red 228, green 239, blue 0x60; both quotients stay below 256, so no channel
        // spills into the next.
        for (int y = 0; y < 1200; y++) for (int x = 0; x < 1600; x++) camera.setRGB(x, y, x / 7 << 16 | y / 5 << 8 | 0x60);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(camera, "jpg", jpeg);
        // Uid 2000 is the Android shell's uid, the caller the inbox accepts.
        ShadowBinder.setCallingUid(2000);
        send("beach.jpg", jpeg.toByteArray());
        send("notes.txt", "not a photo".getBytes());

        AtomicBoolean imported = new AtomicBoolean();
        Photos.importInbox(context, () -> imported.set(true));
        // Waits up to 200 rounds of 50 ms, idling the main looper each round so that work posted
        // there can run.
        for (int i = 0; i < 200 && !imported.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(imported.get());
        // Two files were sent, but only the JPEG is counted.
        assertEquals(1, Photos.count(context));
        // The photo left the inbox; what was not a photo was dropped.
        assertArrayEquals(new String[0], Photos.privateInbox(context).list());
        File kept = Photos.files(context).get(0);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(kept.getPath(), size);
        // Compares bounds only: inJustDecodeBounds fills outWidth and outHeight without decoding
        // pixels.
        assertEquals(Photos.W + "x" + Photos.H, size.outWidth + "x" + size.outHeight);
        assertEquals(kept, Photos.picks(context).get(0).photo);
        // Photos.backdrop is not run here: under legacy graphics a bitmap scaled through a Matrix
        // has no pixels, so Backdrop.make(photo, true, true) cannot work.
    }

    @Test
    public void onlyTheShellMaySendPhotos() {
        // An ordinary app uid, which openFile must reject.
        ShadowBinder.setCallingUid(10123);
        assertThrows(SecurityException.class,
                () -> inbox.openFile(Uri.parse("content://io.sellanor.photos/a.jpg"), "w"));
        // The refusal comes before the inbox directory is created.
        assertFalse(Photos.privateInbox(context).exists());
    }
}
