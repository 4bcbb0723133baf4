/*
 * Checks toString of a BlockSizeCalculator built with a callback that no class encloses: the text
 * must hold the callback's simple class name and the constructor's number, ending in a space.
 */
package de.evtevo.jm.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlockSizeCalculatorTest {

    @Test
    public void describesATopLevelCallback() {
        assertEquals("BlockSizeCalculator [TopLevelCallback, 4] ",
                new BlockSizeCalculator(new TopLevelCallback(), 4).toString());
    }
}

/** A callback class that no other class encloses. */
class TopLevelCallback implements BlockSizeCalculator.Callback {
    public int capacity() { return 0; }
    public int unused() { return 0; }
    public int enlargeTo(int newSize) { return newSize; }
    public int reduceBy(int delta) { return 0; }
}
