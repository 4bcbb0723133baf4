/*
 * Checks overflow handling in parseInteger and parseLong, and plain, fixed-decimal output from
 * round and roundedString.
 */
package de.evtevo.jm.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilTest {

    @Test
    public void overflowingNumbersParseToTheNullMarker() {
        // The times-ten step of these wraps to a positive value.
        assertEquals(NumberUtil.INT_NULLMARKER, NumberUtil.parseInteger("9999999999"));
        // Twenty quintillion is above Long.MAX_VALUE, about 9.22e18, so this must give the long
        // null marker.
        assertEquals(NumberUtil.LONG_NULLMARKER, NumberUtil.parseLong("20000000000000000000"));
        // Integer.MAX_VALUE itself must parse and not count as overflow.
        assertEquals(2147483647, NumberUtil.parseInteger("2147483647"));
    }

    @Test
    public void largeAndSmallValuesAreRoundedAndWrittenPlainly() {
        assertEquals(1000.0, NumberUtil.round(1000.0, 16), 0.0);
        assertEquals("12345678", NumberUtil.roundedString(12345678.4, 0));
        assertEquals("0.000120", NumberUtil.roundedString(0.00012, 6));
        assertEquals("12.3400", NumberUtil.roundedString(12.34, 4));
    }
}
