/*
 * Robolectric tests of the map screen: camera and zoom restored on the next start, the zoom
 * buttons and map type chooser, rebuilding the map fragment's view, GPS fixes, the permission and
 * GPS-enabled dialogs, a line that follows the next fix, and GPX export. Before each test the
 * application and its LocationManager are looked up for the permission and provider checks. Map
 * state is read through PiaTesting.googleMap, and the fields "mapType" and "lines" are read by
 * reflection. Markers are looked up by title among the visible ones, and taps are sent as touch
 * events to the centre of the map view.
 */
package de.evtevo.pia;

import static de.evtevo.pia.PiaTesting.enableGps;
import static de.evtevo.pia.PiaTesting.getCurrentLocation;
import static de.evtevo.pia.PiaTesting.googleMap;
import static de.evtevo.pia.PiaTesting.idle;
import static de.evtevo.pia.PiaTesting.installActivity;
import static de.evtevo.pia.PiaTesting.mapIntentWithUserLocation;
import static de.evtevo.pia.PiaTesting.markers;
import static de.evtevo.pia.PiaTesting.simulateGpsFix;
import static de.evtevo.pia.PiaTesting.startMap;
import static de.evtevo.pia.PiaTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.map.MapType;
import de.evtevo.pia.geo.map.gm.GoogleMapViewFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Both fields are set before each test by findApplicationAndLocationManager.
     */
    private Application app;
    private LocationManager locationManager;

    @Rule
    public final PiaTesting.DataStoreReset dataStoreReset = new PiaTesting.DataStoreReset();

    @Before
    public void findApplicationAndLocationManager() {
        app = RuntimeEnvironment.getApplication();
        locationManager = app.getSystemService(LocationManager.class);
    }

    @Test
    public void storedLocationCenterAndZoomComeBackOnStart() {
        // The first start gets a fix in Berlin and a zoom-out click, then is destroyed, so the
        // second start sees only what was stored.
        ActivityController<MapActivity> first = startMap(null);
        getCurrentLocation(first.get(), 52.52, 13.405);
        // away from the fix's zoom 16, so that only the stored zoom gives 15
        first.get().findViewById(R.id.mapview_zoom_out).performClick();
        first.pause().stop().destroy();

        MapActivity map = startMap(null).get();
        // The restored screen still has the map fragment under the tag "Map", an action bar, the
        // export menu item and the send-location button.
        assertTrue(map.getFragmentManager().findFragmentByTag("Map") instanceof GoogleMapViewFragment);
        assertNotNull(map.getActionBar());
        Toolbar toolbar = map.findViewById(R.id.map_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.map_menu_exportPOI));
        assertNotNull(map.findViewById(R.id.map_btnSendLocation));
        // The info field shows the restored zoom as text.
        assertEquals("Zoom: 15.0", text(map, R.id.mapview_info));
        CameraPosition camera = googleMap(map).getCameraPosition();
        assertEquals(15f, camera.zoom, 0f);
        assertEquals(52.52, camera.target.latitude, 1e-6);
        assertEquals(13.405, camera.target.longitude, 1e-6);
        // the marker is drawn at the center: a tap there hits it
        tapCenter(map);
        // After the tap the info field shows the marker's coordinates with six decimals.
        assertEquals("52.520000, 13.405000", text(map, R.id.mapview_info));
        assertNotNull(marker(map, currentLocationName()));
    }

    @Test
    public void zoomButtonsAndMapTypeChooser() {
        MapActivity map = startMap(null).get();
        assertEquals("Zoom: 2.0", text(map, R.id.mapview_info));
        map.findViewById(R.id.mapview_zoom_in).performClick();
        map.findViewById(R.id.mapview_zoom_in).performClick();
        map.findViewById(R.id.mapview_zoom_out).performClick();
        assertEquals("Zoom: 3.0", text(map, R.id.mapview_info));
        assertEquals(3f, googleMap(map).getCameraPosition().zoom, 0f);

        map.findViewById(R.id.mapview_info).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(chooser).getItems());
        // The item is found by its label, the enum name SATELLITE, not by a fixed position in the
        // chooser.
        shadowOf(chooser).clickOnItem(items.indexOf(MapType.SATELLITE.name()));
        // The map type, read by reflection from the map's field "mapType", must be the Google
        // satellite constant.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(googleMap(map), "mapType"));
    }

    @Test
    public void mapFragmentTakesItsViewBackAndAPointWithoutAManager() {
        MapActivity map = startMap(null).get();
        GoogleMapViewFragment fragment = (GoogleMapViewFragment) map.getFragmentManager().findFragmentByTag("Map");
        // the view is built again, as on the way back from the back stack: the map view stays in it
        map.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        map.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertTrue(((ViewGroup) map.findViewById(R.id.mapview_root)).getChildAt(0)
                instanceof com.google.android.gms.maps.MapView);

        // Even after initialize with null, addLocation still draws a marker, titled "location", at
        // the given point.
        fragment.initialize(null);
        fragment.addLocation(48.137, 11.575);
        assertEquals(48.137, marker(map, "location").getPosition().latitude, 1e-6);
    }

    @Test
    public void gpsFixBecomesCurrentLocationMarker() {
        // With GPS enabled, pressing the current-location button first shows the toast that an
        // update was requested; only the simulated fix then adds the marker.
        enableGps();
        MapActivity map = startMap(null).get();
        map.findViewById(R.id.map_imbCurrentLocation).performClick();
        assertEquals(map.getString(R.string.way_gpsUpdateRequested), ShadowToast.getTextOfLatestToast());
        simulateGpsFix(48.137, 11.575);

        Marker marker = marker(map, currentLocationName());
        assertNotNull(marker);
        assertEquals(48.137, marker.getPosition().latitude, 1e-6);
        assertEquals(11.575, marker.getPosition().longitude, 1e-6);
        // The snippet holds the fix time as day.month.year, two spaces, then two two-digit fields
        // separated by a dot.
        assertTrue(marker.getSnippet(), marker.getSnippet().matches("\\d\\d\\.\\d\\d\\.\\d{4}  \\d\\d\\.\\d\\d"));
        // The camera moves to the fix and the zoom becomes 16.
        assertEquals(48.137, googleMap(map).getCameraPosition().target.latitude, 1e-6);
        assertEquals("Zoom: 16.0", text(map, R.id.mapview_info));

        // the same fix again (now through the menu) only tells so
        shadowOf(map).clickMenuItem(R.id.map_menu_currentLocation);
        simulateGpsFix(48.137, 11.575);
        // The toast text carries the prefix "PIA - ".
        assertEquals("PIA - " + map.getString(R.string.way_currentLocationNotChanged),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentLocationNeedsPermissionAndGps() {
        // the settings app stands in for the app details screen
        installActivity(new ComponentName("com.android.settings", "AppDetails"),
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        // No location permission is granted, so the button shows the permission dialog instead of
        // asking for a fix.
        MapActivity map = startMap(null).get();

        map.findViewById(R.id.map_imbCurrentLocation).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.way_needGpsPermission), shadowOf(dialog).getMessage().toString());
        // The negative button opens the application details settings for this package, as a
        // "package:" URI.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent toSettings = shadowOf(map).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.getAction());
        assertEquals("package:" + map.getPackageName(), toSettings.getDataString());

        // With the permission granted but the GPS provider turned off, the second dialog asks for
        // GPS, and still no marker is drawn.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.findViewById(R.id.map_imbCurrentLocation).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.way_needGpsEnabled), shadowOf(dialog).getMessage().toString());
        assertNull(marker(map, currentLocationName()));
    }

    @Test
    public void lineFromCurrentLocationFollowsNextFix() {
        // The first start stores a current location in Munich, so the second start, with Anna
        // imported, has both.
        ActivityController<MapActivity> first = startMap(null);
        getCurrentLocation(first.get(), 48.137, 11.575);
        first.pause().stop().destroy();
        MapActivity map = startMap(imported()).get();
        // a line from the current location to the imported one, drawn through the line dialog
        tapCenter(map);
        map.findViewById(R.id.mapview_info).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // A new fix at 48.2, 11.6 moves the line's first point there, while its last point stays
        // on Anna at 47.5, 9.25.
        getCurrentLocation(map, 48.2, 11.6);
        // The polylines are read by reflection from the map's field "lines"; exactly one must
        // exist.
        List<Polyline> lines = ReflectionHelpers.getField(googleMap(map), "lines");
        assertEquals(1, lines.size());
        List<LatLng> points = lines.get(0).getPoints();
        assertEquals(48.2, points.get(0).latitude, 1e-6);
        assertEquals(11.6, points.get(0).longitude, 1e-6);
        assertEquals(47.5, points.get(points.size() - 1).latitude, 1e-6);
        assertEquals(9.25, points.get(points.size() - 1).longitude, 1e-6);
    }

    @Test
    public void exportWritesEveryLocationAsGpx() throws Exception {
        // The write permission is granted, so export can write to shared storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MapActivity map = startMap(imported()).get();
        getCurrentLocation(map, 48.137, 11.575);

        shadowOf(map).clickMenuItem(R.id.map_menu_exportPOI);
        // The success message is the success prefix followed by the file path, so cutting off the
        // prefix leaves the path.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        File gpx = new File(message.substring(map.getString(R.string.way_export_success_pre).length()));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                gpx.getParentFile());
        // The file lies in the public Downloads folder and is named "PIA-", then eight digits,
        // then ".gpx".
        assertTrue(gpx.getName(), gpx.getName().matches("PIA-\\d{8}\\.gpx"));
        NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx)
                .getElementsByTagName("wpt");
        // Two waypoints: the current location first, then the imported Anna.
        assertEquals(2, points.getLength());
        assertPoint((Element) points.item(0), currentLocationName(), 48.137, 11.575);
        assertPoint((Element) points.item(1), "Anna", 47.5, 9.25);
    }

    /** The map with an imported location, opened the way the import screen opens it. */
    private static Intent imported() {
        // Anna at 47.5, 9.25 with the text "PIA-1 import" and a fixed time, so the results do not
        // depend on the clock.
        return mapIntentWithUserLocation(
                new FixLocationInfo(47.5, 9.25, "Anna", "PIA-1 import", 1_765_000_000_000L));
    }

    /**
     * The title of the current-location marker: "PIA - " followed by the localized name.
     */
    private String currentLocationName() {
        return "PIA - " + app.getString(R.string.way_currentLocation);
    }

    /** The visible marker with the title, or null. */
    private static Marker marker(MapActivity map, String title) {
        for (Marker marker : markers(map)) {
            // Hidden markers are skipped, so a marker that exists but is not visible counts as
            // absent.
            if (marker.isVisible() && title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private static void tapCenter(MapActivity map) {
        // The map view is the first child of mapview_root; the tap goes to its centre, where the
        // centred marker is drawn.
        View mapView = ((ViewGroup) map.findViewById(R.id.mapview_root)).getChildAt(0);
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make one tap, with no meta keys.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void assertPoint(Element point, String name, double lat, double lon) {
        // Each waypoint must have the name as the text of its first "name" element, and lat and
        // lon attributes within 1e-6.
        assertEquals(name, point.getElementsByTagName("name").item(0).getTextContent());
        assertEquals(lat, Double.parseDouble(point.getAttribute("lat")), 1e-6);
        assertEquals(lon, Double.parseDouble(point.getAttribute("lon")), 1e-6);
    }
}
