/*
 * Checks locationToString: negative latitude gives S, negative longitude gives W, and whole
 * degrees drop minutes and seconds.
 */
package de.evtevo.jm.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeographicUtilTest {

    @Test
    public void southernAndWesternPositionsShowTheirHemisphere() {
        // 0.675 degrees is 40.5 minutes, which is written as 40'30''.
        assertEquals("33°30'00''S  70°40'30''W", GeographicUtil.locationToString(new FixLocation(-33.5, -70.675)));
        assertEquals("12°N  8°E", GeographicUtil.locationToString(12, 8));
    }
}
