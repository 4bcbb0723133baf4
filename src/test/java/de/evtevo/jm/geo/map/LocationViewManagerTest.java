/*
 * Tests LocationViewManager on top of an AndroidMapViewManager under Robolectric. Each test starts
 * from two locations with different point types. The tests cover lookup by position and
 * replacement only on request, and how a second CURRENT location displaces the first. They also
 * read the private location ordering by reflection and center on lines across meridians. Further
 * tests cover a direct line between the two locations, with its visibility and removal, and Java
 * serialization of the whole manager after prepareSerialization.
 */
package de.evtevo.jm.geo.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.Calculations;
import de.evtevo.jm.geo.FixLocation;
import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.Sphere;
import de.evtevo.pia.MapActivity;
import de.evtevo.pia.geo.map.AndroidMapViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class LocationViewManagerTest {

    private final LocationInfo anna = new FixLocationInfo(52.52, 13.405, "Anna", "Berlin", 1_765_000_000_000L);
    private final LocationInfo ben = new FixLocationInfo(48.137, 11.575, "Ben", "Munich", 1_765_000_100_000L);
    private AndroidMapViewManager<LocationInfo, LocationPath> manager;
    private LocationViewManager<LocationInfo, LocationPath> lvm;

    @Before
    public void twoLocations() {
        // built as MapActivity builds it
        manager = new AndroidMapViewManager<>(LocationInfo.class, LocationPath.class);
        lvm = new LocationViewManager<>(LocationInfo.class, LocationPath.class, manager);
        // With this on, adding a second CURRENT location takes the first off the map, as the first
        // test checks by position and by count.
        lvm.onlySingleCurrentLocation(true);
        // A null result means nothing stood at that position yet; a later add at the same place
        // returns the location already there.
        assertNull(lvm.addLocation(anna, false, PointType.COMMON));
        assertNull(lvm.addLocation(ben, false, PointType.CUSTOM));
    }

    @Test
    public void locationsAreFoundByPositionAndReplacedOnlyOnRequest() {
        assertSame(anna, lvm.findLocation(52.52, 13.405, true));
        assertSame(ben, lvm.findLocation(48.137, 11.575, true));
        assertEquals(PointType.CUSTOM, lvm.pointTypOfLocation(ben));

        LocationInfo anna2 = new FixLocationInfo(52.52, 13.405, "Anna 2", "Berlin", 1_765_000_200_000L);
        // Without the replace flag, anna stays stored and is returned. With the flag, anna2 takes
        // her place, and anna is still returned as the one replaced.
        assertSame(anna, lvm.addLocation(anna2, false, PointType.COMMON));
        assertSame(anna, lvm.findLocation(52.52, 13.405, true));
        assertSame(anna, lvm.addLocation(anna2, true, PointType.COMMON));
        assertSame(anna2, lvm.findLocation(52.52, 13.405, true));
        // Replacing keeps the count at two.
        assertEquals(2, lvm.currentLocations(null));

        LocationInfo here = new FixLocationInfo(50.0, 8.0, "PIA - here", "", 1L);
        LocationInfo there = new FixLocationInfo(50.1, 8.1, "PIA - here", "", 2L);
        lvm.addLocation(here, false, PointType.CURRENT);
        lvm.addLocation(there, false, PointType.CURRENT);
        assertSame(there, lvm.lastCurrentLocation());
        // Nothing is left at the first current position once the second CURRENT location was
        // added.
        assertNull(lvm.findLocation(50.0, 8.0, false));
        // anna2, ben and the single remaining current location.
        assertEquals(3, lvm.currentLocations(null));
    }

    @Test
    public void theCurrentLocationAddedAgainStaysOnTheMap() {
        LocationInfo here = new FixLocationInfo(50.0, 8.0, "PIA - here", "", 1L);
        lvm.addLocation(here, false, PointType.CURRENT);
        // Adding the same CURRENT object a second time must not remove it as the previous current
        // location.
        lvm.addLocation(here, false, PointType.CURRENT);
        assertSame(here, lvm.findLocation(50.0, 8.0, true));
        assertSame(here, lvm.lastCurrentLocation());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void hiddenPlainLocationsAreSortedBeforeTheOthers() throws Exception {
        // The comparator is read from a private static field by reflection, so renaming that field
        // breaks this test.
        Field field = LocationViewManager.class.getDeclaredField("LOCATION_COMPARATOR");
        field.setAccessible(true);
        Comparator<Location> order = (Comparator<Location>) field.get(null);
        Location plain = new FixLocation(1, 2);
        // Two plain FixLocations compare equal whatever their coordinates, and a plain one sorts
        // before a LocationInfo.
        assertEquals(0, order.compare(plain, new FixLocation(3, 4)));
        assertTrue(order.compare(plain, anna) < 0 && order.compare(anna, plain) > 0);
    }

    @Test
    public void aLineIsCenteredBetweenItsEnds() {
        double[] center = new double[2];
        // along the equator, westwards across the prime meridian
        lvm.center(line(0, 10, 0, -20), 5);
        lvm.currentCenter(center);
        // (10 + -20) / 2 = -5, on the equator.
        assertArrayEquals(new double[] {0, -5}, center, 1e-9);
        // eastwards across the 180 meridian
        lvm.center(line(10, 170, 20, -160), 5);
        lvm.currentCenter(center);
        // From 170 eastwards by 30 degrees to -160, the midpoint is 185, written as -175; the
        // latitude midpoint of 10 and 20 is 15.
        assertArrayEquals(new double[] {15, -175}, center, 1e-9);
    }

    private static LocationPath line(double lat1, double lon1, double lat2, double lon2) {
        // Builds the line with Calculations.shortestLine on EARTH_SPHERE_MEAN, cast to Sphere for
        // that parameter.
        return Calculations.shortestLine(new FixLocation(lat1, lon1), new FixLocation(lat2, lon2), "line", null,
                (Sphere) Calculations.EARTH_SPHERE_MEAN, 0.1, 0, 1L);
    }

    @Test
    public void directLineIsFoundFromBothEndsHiddenShownAndRemovedWithItsLocation() {
        LocationPath line = MapActivity.createDirectLine(anna, ben, "direct line");
        lvm.addLine(line, false, true);
        assertArrayEquals(new LocationPath[] {line}, lvm.findLinesOf(anna));
        assertArrayEquals(new LocationPath[] {line}, lvm.findLinesOf(ben));
        // More than the two locations are counted in the view manager, so the line added points of
        // its own; the last assertion expects them gone again.
        assertTrue(manager.locationCount(null) > 2);

        lvm.setLineVisibility(line, false);
        // Hiding the line is undone by displayLine.
        assertFalse(lvm.shouldLineBeVisible(line));
        lvm.displayLine(line);
        assertTrue(lvm.shouldLineBeVisible(line));

        // The line is taken off through its location first and returned. Then anna herself is
        // removed, which leaves ben with no lines.
        assertArrayEquals(new LocationPath[] {line}, lvm.removeLinesFor(anna));
        assertEquals(PointManager.RemoveResult.REMOVED_COMPLETELY, lvm.removeLocation(anna));
        assertEquals(0, lvm.findLinesOf(ben).length);
        assertEquals(0, lvm.currentLines(null));
        // the vertices of the line went with it
        assertEquals(1, manager.locationCount(null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void managerSurvivesSerialization() throws Exception {
        LocationPath line = MapActivity.createDirectLine(anna, ben, "direct line");
        lvm.addLine(line, false, true);
        lvm.center(50.0, 8.0, 12);
        // Called right before writeObject, so whatever it sets up is in place when the manager is
        // written.
        lvm.prepareSerialization();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writes the manager and everything it references with Java serialization into memory,
            // then reads it back as a new object.
            out.writeObject(lvm);
        }
        LocationViewManager<LocationInfo, LocationPath> read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (LocationViewManager<LocationInfo, LocationPath>) in.readObject();
        }

        // assertEquals and not assertSame: the read locations are new objects, so only equals can
        // hold.
        assertEquals(anna, read.findLocation(52.52, 13.405, true));
        assertEquals(ben, read.findLocation(48.137, 11.575, true));
        assertArrayEquals(new LocationPath[] {line}, read.findLinesOf(ben));
        assertTrue(read.shouldLineBeVisible(line));
        // Zoom and center given to center(50, 8, 12) before writing must come back exactly.
        assertEquals(12, read.currentZoom(), 0);
        double[] center = new double[2];
        read.currentCenter(center);
        assertArrayEquals(new double[] {50.0, 8.0}, center, 0);
    }
}
