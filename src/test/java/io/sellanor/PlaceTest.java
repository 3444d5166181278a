/*
 * With no city chosen, Place and Prefs derive region, currency, city and latitude from the default
 * time zone. The test pins that zone to Europe/Nicosia and expects the values tied to it.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    @Test
    public void withNoCityChosenTheZoneGivesThePlaceThroughItsLink() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Nicosia"));
        // The guess is made once per process: this test stands for a process started in that zone.
        ReflectionHelpers.setStaticField(Place.class, "loaded", false);
        try {
            assertEquals("CY", Place.region());
            assertEquals("EUR", Place.currency());
            assertEquals("Nicosia", Prefs.city());
            // Latitude comes back as a string with four decimals.
            assertEquals("35.1667", Prefs.latitude());
        } finally {
            TimeZone.setDefault(zone);
            // Both the zone and the flag are reset, so later tests in the same process derive
            // their place from their own zone.
            ReflectionHelpers.setStaticField(Place.class, "loaded", false);
        }
    }
}
