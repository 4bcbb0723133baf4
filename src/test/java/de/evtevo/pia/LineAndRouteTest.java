/*
 * Tests the map's line and route flow by touching the GoogleMap view under Robolectric. Setup
 * gives one map a current location and closes it, then starts a new map with an imported friend's
 * location. Tapping the friend's marker and then the info view opens a line dialog, whose negative
 * button draws a line. Tapping that line and the info view opens a route dialog, whose neutral
 * button starts Google Maps directions, or shows an error when no app takes the intent. Shown
 * distances are checked against a haversine distance.
 */
package de.evtevo.pia;

import static de.evtevo.pia.PiaTesting.getCurrentLocation;
import static de.evtevo.pia.PiaTesting.idle;
import static de.evtevo.pia.PiaTesting.mapIntentWithUserLocation;
import static de.evtevo.pia.PiaTesting.startMap;
import static de.evtevo.pia.PiaTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import de.evtevo.jm.geo.FixLocationInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LineAndRouteTest {

    private static final LatLng HERE = new LatLng(52.52, 13.405);
    private static final LatLng FRIEND = new LatLng(52.39, 13.065);

    private MapActivity activity;
    private MapView mapView;
    private GoogleMap map;

    @Rule
    public final PiaTesting.DataStoreReset dataStoreReset = new PiaTesting.DataStoreReset();

    @Before
    public void mapWithCurrentAndImportedLocation() {
        // The first map gets the current location and is shut down; the tests expect the second
        // map to draw from HERE.
        ActivityController<MapActivity> first = startMap(null);
        getCurrentLocation(first.get(), HERE.latitude, HERE.longitude);
        first.pause().stop().destroy();

        // as MessageImportActivity hands an imported location to the map
        activity = startMap(mapIntentWithUserLocation(new FixLocationInfo(FRIEND.latitude, FRIEND.longitude,
                "Friend", "imported", System.currentTimeMillis()))).get();
        // The MapView is the first child of mapview_root, and getMapAsync hands over the
        // GoogleMap; idle lets that callback run before the tests use map.
        ViewGroup root = activity.findViewById(R.id.mapview_root);
        mapView = (MapView) root.getChildAt(0);
        mapView.getMapAsync(googleMap -> map = googleMap);
        idle();
    }

    @Test
    public void markerThenInfoGivesLineDialogWhoseButtonDrawsTheLine() {
        tap(FRIEND);
        clickInfo();

        AlertDialog lineDialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(lineDialog).getMessage().toString();
        assertTrue(message, message.startsWith("PIA - "));
        assertTrue(message, message.contains("Friend"));
        // The distance must be within 0.5 percent of the haversine value. For these points that is
        // about 27.2 km: 14.46 km north-south and 23.04 km east-west at a cosine of 0.609.
        assertEquals(haversineKm(HERE, FRIEND), kmIn(message), 0.005 * haversineKm(HERE, FRIEND));

        // Negative on the line dialog draws the line, and the visible polyline must run from HERE
        // to FRIEND.
        lineDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Polyline line = visibleLine();
        assertNotNull("no line on the map", line);
        List<LatLng> points = line.getPoints();
        assertAt(HERE, points.get(0));
        assertAt(FRIEND, points.get(points.size() - 1));
    }

    @Test
    public void lineThenInfoGivesRouteDialogWhoseButtonStartsGoogleMapsDirections() {
        AlertDialog routeDialog = routeDialogOfDrawnLine();
        String info = text(activity, R.id.mapview_info);
        // The info view shows the line's length, ending in " km".
        assertTrue(info, info.endsWith(" km"));
        assertEquals(haversineKm(HERE, FRIEND), kmIn(info), 0.005 * haversineKm(HERE, FRIEND));

        // Neutral on the route dialog starts the directions intent.
        routeDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        Uri uri = directions.getData();
        // origin and destination are "lat,lng" query parameters, read back by latLng.
        assertAt(HERE, latLng(uri.getQueryParameter("origin")));
        assertAt(FRIEND, latLng(uri.getQueryParameter("destination")));
    }

    @Test
    public void routeWithoutMapsAppShowsErrorDialog() {
        AlertDialog routeDialog = routeDialogOfDrawnLine();
        // With checkActivities on, Robolectric's startActivity fails when nothing resolves the
        // intent, and no maps app is installed here, so the route button leads to the error
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        routeDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Error while calling Google Maps", shadowOf(error).getTitle().toString());
    }

    private AlertDialog routeDialogOfDrawnLine() {
        tap(FRIEND);
        clickInfo();
        // Draws the line as the line dialog test does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        List<LatLng> points = visibleLine().getPoints();
        // a quarter of the way, clear of both marker icons
        LatLng start = points.get(0), end = points.get(points.size() - 1);
        // With ends at HERE and FRIEND, this is about 52.4875, 13.32.
        tap(new LatLng(start.latitude + (end.latitude - start.latitude) / 4,
                start.longitude + (end.longitude - start.longitude) / 4));
        clickInfo();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Polyline visibleLine() {
        // Reads the map object's field named lines by reflection and returns the first visible
        // polyline, or null if there is none.
        List<Polyline> lines = ReflectionHelpers.getField(map, "lines");
        for (Polyline line : lines) {
            if (line.isVisible()) {
                return line;
            }
        }
        return null;
    }

    private void clickInfo() {
        activity.findViewById(R.id.mapview_info).performClick();
        idle();
    }

    /** A finger tap on the map view where the visible region puts the position. */
    private void tap(LatLng position) {
        // x scales linearly with longitude across the visible bounds. y uses the Mercator value,
        // because latitudes are not evenly spaced on the map.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        float x = (float) ((position.longitude - bounds.southwest.longitude)
                / (bounds.northeast.longitude - bounds.southwest.longitude) * mapView.getWidth());
        double top = mercator(bounds.northeast.latitude);
        float y = (float) ((top - mercator(position.latitude))
                / (top - mercator(bounds.southwest.latitude)) * mapView.getHeight());
        // A down and an up at the same point 50 ms apart form one tap. The events are recycled
        // after dispatch, and idle lets the map handle the click.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        mapView.dispatchTouchEvent(down);
        mapView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    private static double mercator(double latitude) {
        // Mercator y is ln(tan(pi/4 + phi/2)), which is 0 at the equator.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double haversineKm(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        // Haversine great-circle distance on a sphere with a mean radius of 6371.0088 km.
        return 2 * 6371.0088 * Math.asin(Math.sqrt(h));
    }

    private static double kmIn(String text) {
        // Takes the first decimal number followed by " km" and fails the test if there is none.
        Matcher km = Pattern.compile("([0-9.]+) km").matcher(text);
        assertTrue(text, km.find());
        return Double.parseDouble(km.group(1));
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    private static LatLng latLng(String text) {
        String[] parts = text.split(",");
        // Expects "lat,lng" separated by one comma.
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }
}
