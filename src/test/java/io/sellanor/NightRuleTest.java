/*
 * Checks HomeData.isNight against sunrise and sunset times built for today: "auto" and null follow
 * the sun, while "dark" and "light" force night or day at any time.
 */
package io.sellanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NightRuleTest {
    /**
     * Epoch milliseconds for today at the given hour and minute in the default zone; seconds and
     * milliseconds keep their current values, which does not matter at minute precision.
     */
    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void nightFollowsTheSunUnlessTheThemeForcesOne() {
        long rise = today(7, 40), set = today(16, 20);
        assertFalse(HomeData.isNight("auto", today(12, 0), rise, set));
        assertTrue(HomeData.isNight("auto", today(17, 0), rise, set));
        // A null theme behaves like "auto": 7:00 is before the 7:40 sunrise, so it is night.
        assertTrue(HomeData.isNight(null, today(7, 0), rise, set));
        // Unknown sun times fall back to 6:00 and 18:00.
        assertFalse(HomeData.isNight("auto", today(17, 0), 0, 0));
        assertTrue(HomeData.isNight("dark", today(12, 0), rise, set));
        assertFalse(HomeData.isNight("light", today(23, 0), rise, set));
    }
}
