/*
 * Shared helpers for the Robolectric tests. They start MapActivity, drive the location permission,
 * GPS provider and fixes through Robolectric's shadows, register other apps' activities and answer
 * the list dialog. Most helpers end by idling the main looper, so what the app posted has run
 * before the test checks. The accessor helpers reach into private fields of MapActivity and its
 * map by reflection. DataStoreReset clears DataStore's static instance around each test, so each
 * test builds its own store.
 */
package de.evtevo.pia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.LocationViewManager;
import de.evtevo.pia.data.DataStore;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Steps and looks into the app that several tests share. */
public final class PiaTesting {

    /** Drops DataStore's single instance, which would keep the data folder of an earlier test's application. */
    public static final class DataStoreReset extends ExternalResource {
        @Override
        protected void before() {
            // Clearing both before and after keeps another test's instance, from this class or
            // another, out of this test and keeps this test's instance out of the next one.
            ReflectionHelpers.setStaticField(DataStore.class, "instance", null);
        }

        @Override
        protected void after() {
            ReflectionHelpers.setStaticField(DataStore.class, "instance", null);
        }
    }

    /**
     * Runs the tasks on the main looper that are due now, including those the app posted during
     * the step before; the helpers below call it after each action.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<MapActivity> startMap(Intent intent) {
        // setup() brings the activity to resumed and visible. The idle then lets posted work run,
        // such as the map's camera callbacks.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The map intent an import sends: with the user's location. */
    public static Intent mapIntentWithUserLocation(LocationInfo user) {
        // The extra key must match the one MapActivity reads; a different spelling leaves the
        // activity without a user location.
        return new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("pia_user_location", user);
    }

    /** Grants the location permission and turns GPS on. */
    public static void enableGps() {
        // Both are needed: the permission lets the app ask for locations, and the enabled provider
        // makes GPS look available to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public static void simulateGpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current wall-clock and elapsed-realtime times, so the fix looks current
        // whichever clock the app compares.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the listeners registered for the GPS provider; idle then
        // runs what the app posts on receiving it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    /** As the user gets it: GPS on, the current location button, then the fix. */
    public static void getCurrentLocation(MapActivity map, double latitude, double longitude) {
        // Order matters: GPS is on before the button click so the app can request updates, and the
        // fix comes only after that request exists to receive it.
        enableGps();
        map.findViewById(R.id.map_imbCurrentLocation).performClick();
        simulateGpsFix(latitude, longitude);
    }

    /** Another app's activity, as the package manager finds it for the action and data scheme. */
    public static void installActivity(ComponentName activity, String action, String dataScheme) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The component must be known to the package manager before a filter can be attached to
        // it; a second call for the same component leaves the existing entry in place.
        shadowOf(packageManager).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity match only filters with CATEGORY_DEFAULT, so
        // without it the activity would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(dataScheme);
        shadowOf(packageManager).addIntentFilterForActivity(activity, filter);
    }

    /** Types the name (and the detail, if given) into the latest list dialog and presses OK. */
    public static void confirmListDialogWith(String name, String detail) {
        // Throws NullPointerException if no AlertDialog has been shown yet. The field ids come
        // from the de.evtevo.and.general library's resources, not from this app's R.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(de.evtevo.and.general.R.id.list_manager_dialogs_field_name)).setText(name);
        if (detail != null) {
            ((EditText) dialog.findViewById(de.evtevo.and.general.R.id.list_manager_dialogs_field_detail)).setText(detail);
        }
        // Idling after the click lets the dialog's listener, and what it posts, finish before the
        // caller checks the list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static LocationViewManager<LocationInfo, LocationPath> locationViewManager(MapActivity map) {
        // The field is private, so a rename in MapActivity breaks this at run time, not at compile
        // time.
        return ReflectionHelpers.getField(map, "locationViewManager");
    }

    public static GoogleMap googleMap(MapActivity map) {
        // Looks up the framework fragment added under the tag "Map" and takes its GoogleMap from
        // the field map.
        return ReflectionHelpers.getField(map.getFragmentManager().findFragmentByTag("Map"), "map");
    }

    public static List<Marker> markers(MapActivity map) {
        // Returns the map's own list, not a copy, so markers added later show up in it.
        return ReflectionHelpers.getField(googleMap(map), "markers");
    }

    public static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
