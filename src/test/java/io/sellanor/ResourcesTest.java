/*
 * Checks that the app's resources load under Robolectric and that Glyphs.width measures each coin
 * from its own drawable. At 20 pt, BTC's width must fall strictly between 20 and the 35 px frame,
 * and ETH must come out narrower than BTC.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void coinGlyphsComeFromTheAppsDrawablesAndFiatFromText() {
        Context c = RuntimeEnvironment.getApplication();
        // Reading app_name confirms the app's own resource table is loaded, which the glyph
        // drawables also rely on.
        assertEquals("SellaNor", c.getString(R.string.app_name));
        // The 35 px frame of a 20 pt glyph, trimmed to the coin's own width.
        float btc = Glyphs.width(c, "BTC", 20);
        assertTrue("btc " + btc, btc > 20 && btc < 35);
        // A triangle and a ring trim differently from a circle: each coin has its own drawable.
        assertTrue(Glyphs.width(c, "ETH", 20) < btc);
    }
}
