package io.sellanor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    @Test
    public void anOldZoneNameLeadsThroughItsLinkToCountryCityAndCurrency() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Nicosia"));
        try {
            assertEquals("CY", Place.region());
            assertEquals("EUR", Place.currency());
            assertEquals("Nicosia", Place.city());
            assertEquals("35.1667", Place.latitude());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
