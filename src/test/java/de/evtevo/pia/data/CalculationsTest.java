/*
 * Checks the PIA text that Calculations builds and parses. Every send format must give back the
 * position and time through locationAndTimestampOfPia, and text with a wrong prefix or no position
 * must be refused. The decoded position is a long with latitude in its upper 32 bits and longitude
 * in its lower 32. Each half is turned back into degrees with intToDegree.
 */
package de.evtevo.pia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.pia.data.Calculations.LocationDataSendformat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {

    /**
     * A fixed instant in milliseconds, so every run encodes the same time.
     */
    private static final long TIME = 1_765_000_000_000L;

    @Test
    public void everyFormatGivesBackPositionAndTime() {
        FixLocationInfo location = new FixLocationInfo(-33.856784, 151.215297, "Opera", null, TIME);
        for (LocationDataSendformat format : LocationDataSendformat.values()) {
            String pia = Calculations.piaOf("PIA-1", location, format);
            assertTrue(pia, pia.startsWith("PIA-1 "));
            // Decoded with a receive time one minute after the send time; only the first two
            // entries of the result are checked.
            long[] geoAndTime = Calculations.locationAndTimestampOfPia(1, pia, TIME + 60_000, null, true);
            long geodata = geoAndTime[0];
            // A tolerance of 1e-6 degrees is about 0.11 m of latitude.
            assertEquals(format.name(), -33.856784,
                    de.evtevo.jm.geo.Calculations.intToDegree((int) (geodata >> 32)), 1e-6);
            assertEquals(format.name(), 151.215297,
                    de.evtevo.jm.geo.Calculations.intToDegree((int) geodata), 1e-6);
            // the lowest bits of the time are dropped on the way
            assertEquals(format.name(), TIME >> Calculations.TIMESTAMP_REDUCE_BIT_COUNT,
                    geoAndTime[1] >> Calculations.TIMESTAMP_REDUCE_BIT_COUNT);
        }
    }

    @Test
    public void textWithoutPiaDataIsRefused() {
        // With false as the last argument, each case gives null: the wrong word before the data,
        // the wrong number after "PIA-" and data that is no position.
        assertNull(Calculations.locationAndTimestampOfPia(1, "Hello 1.000000/2.000000/3", 0, null, false));
        assertNull(Calculations.locationAndTimestampOfPia(1, "PIA-2 1.000000/2.000000/3", 0, null, false));
        assertNull(Calculations.locationAndTimestampOfPia(1, "PIA-1 not/a/position", 0, null, false));
        // With true, "PIA-1" and no data throws IllegalArgumentException instead of giving null.
        try {
            Calculations.locationAndTimestampOfPia(1, "PIA-1", 0, null, true);
            throw new AssertionError("no data accepted");
        } catch (IllegalArgumentException expected) {
            // refused as corrupted
        }
    }
}
