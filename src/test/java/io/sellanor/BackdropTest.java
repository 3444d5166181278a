/*
 * Builds a Backdrop from a small 64×36 image. It checks that the glass and frost pixel arrays have
 * fixed sizes whatever the source size, and that the night image and night frost are darker than
 * their light ones.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackdropTest {
    @Test
    public void makesGlassFrostAndADarkerNight() {
        int[] px = new int[64 * 36];
        // Red climbs by 4 per column, from 0 to 252, over constant green C0 and blue A0, so the
        // image is neither flat nor black.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | (i % 64 * 4) << 16 | 0xC0A0;
        Backdrop b = Backdrop.make(Bitmap.createBitmap(px, 64, 36, Bitmap.Config.ARGB_8888), true);
        assertEquals(480 * 270, b.lightGlass.length);
        assertEquals(480 * 270, b.nightGlass.length);
        assertEquals(192 * 108, b.frost.length);
        assertEquals(192 * 108, b.nightFrost.length);
        // The centre pixel of each image is compared, with luma from ShadersTest.
        int x = b.lightImage.getWidth() / 2, y = b.lightImage.getHeight() / 2;
        int light = ShadersTest.luma(b.lightImage.getPixel(x, y)), night = ShadersTest.luma(b.nightImage.getPixel(x, y));
        assertTrue(light > 0 && night < light);
        assertTrue(ShadersTest.luma(b.nightFrost[100]) < ShadersTest.luma(b.frost[100]));
    }
}
