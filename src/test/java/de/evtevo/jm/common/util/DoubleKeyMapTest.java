/*
 * Removing Double.NaN from a DoubleKeyIntMap and from a DoubleKeyMap holding 1.5 must report false
 * and keep the 1.5 entry, checked by size and by get.
 */
package de.evtevo.jm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DoubleKeyMapTest {

    @Test
    public void removingNaNKeepsTheEntries() {
        DoubleKeyIntMap ints = new DoubleKeyIntMap();
        ints.add(1.5, 7);
        assertFalse(ints.remove(Double.NaN));
        assertEquals(1, ints.size());

        DoubleKeyMap<String> texts = new DoubleKeyMap<>(String.class);
        texts.add(1.5, "a");
        assertFalse(texts.remove(Double.NaN));
        assertEquals("a", texts.get(1.5));
    }
}
