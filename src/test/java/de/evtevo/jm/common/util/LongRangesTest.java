/*
 * LongRanges starts with 10..20; 30..39 after it and 0..4 before it report true, 22..25 in the gap
 * reports false, and isRangeInside holds at 12 but not at 20.
 */
package de.evtevo.jm.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongRangesTest {

    @Test
    public void rangesAddedAtEitherEndAreReportedAndSingleValuesFound() {
        LongRanges ranges = new LongRanges(10, 20);
        assertTrue(ranges.addRange(30, 39));
        assertTrue(ranges.addRange(0, 4));
        assertFalse(ranges.addRange(22, 25));
        assertTrue(ranges.isRangeInside(12, 1));
        assertFalse(ranges.isRangeInside(20, 1));
    }
}
