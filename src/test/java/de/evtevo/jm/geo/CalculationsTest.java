/*
 * Checks that areaOf for longitudes 170, -170 and -160 spans from 170 to -160 across the 180
 * meridian.
 */
package de.evtevo.jm.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculationsTest {

    @Test
    public void anAreaAcrossThe180MeridianGrowsTowardsTheNearerSide() {
        Area area = Calculations.areaOf(new double[] {0, 170, 1, -170, 2, -160});
        assertEquals(170, area.lonLeft(), 0);
        assertEquals(-160, area.lonRight(), 0);
    }
}
