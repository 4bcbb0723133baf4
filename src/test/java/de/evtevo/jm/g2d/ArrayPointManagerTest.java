package de.evtevo.jm.g2d;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ArrayPointManagerTest {

    private final ArrayPointManager<Object, Object> points = new ArrayPointManager<>(Object.class, Object.class);

    @Test
    public void aDistanceSearchKeepsOnlyPointsWithinTheDistance() {
        int near = points.addPoint(3, 4);
        // in the corner of the square searched for distance 4, but 4.24 away
        int corner = points.addPoint(-3, -3);
        assertArrayEquals(new int[] {corner, near}, points.findPoints(0, 0, 5));
        assertArrayEquals(new int[0], points.findPoints(0, 0, 4));
        // 56569 away; its squares overflow an int
        points.addPoint(40_000, 40_000);
        assertArrayEquals(new int[] {corner, near}, points.findPoints(0, 0, 50_000));
    }

    @Test
    public void aRectangleSearchWithAnOddSpanKeepsOnlyPointsInside() {
        // column 8 lies just past the rectangle 2..7 x 2..4
        points.addPoint(8, 3);
        assertArrayEquals(new int[0], points.findPoints(2, 2, 7, 4));
        int inside = points.addPoint(7, 4);
        assertArrayEquals(new int[] {inside}, points.findPoints(2, 2, 7, 4));
    }
}
