/*
 * Checks the time inputs and colours that Shaders works from. timeOfDay turns an instant into
 * local milliseconds since midnight under the default time zone, and uses a fallback when the
 * instant is 0. sky fills a three-element array of packed RGB colours for a given instant, and
 * their brightness must drop from noon to night.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ShadersTest {
    private static final long HOUR = 3_600_000L;

    @Test
    public void timeOfDayIsLocalAndFallsBackWhenUnknown() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is global to the JVM, so it is put back in finally even when an
        // assertion fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            // An instant of 0 means the time is not known, and timeOfDay returns its second
            // argument, here 6 h.
            assertEquals(6 * HOUR, Shaders.timeOfDay(0, 6 * HOUR));
            // 2024-01-01 05:30 UTC is 07:30 at +02:00.
            assertEquals(7 * HOUR + HOUR / 2, Shaders.timeOfDay(1704087000000L, 0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void nightSkyIsDarkerThanNoon() {
        // The instant is shifted by the default zone's offset, so adding 12 h and 23 h lands on
        // the same local hours in any zone.
        long midnight = 1704067200000L - TimeZone.getDefault().getOffset(1704067200000L);
        int[] noon = new int[3], night = new int[3];
        Shaders.sky(noon, midnight + 12 * HOUR, 0, 0);
        Shaders.sky(night, midnight + 23 * HOUR, 0, 0);
        // Each of the three colours must be darker at night than at noon, checked one by one.
        for (int i = 0; i < 3; i++) assertTrue(luma(night[i]) < luma(noon[i]));
    }

    /**
     * The weights of the three channels add up to 1000, so the result runs from 0 for black to 255
     * × 1000 = 255000 for white.
     */
    static int luma(int c) {
        return ((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114;
    }
}
