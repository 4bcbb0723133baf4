package de.evtevo.pia.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import de.evtevo.and.general.pref.EnumPreference;
import de.evtevo.and.general.pref.ForwardingPreferenceActivity;
import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.LocationViewManager;
import de.evtevo.pia.ContactListActivity;
import de.evtevo.pia.MapActivity;
import de.evtevo.pia.R;
import de.evtevo.pia.data.Calculations.LocationDataSendformat;
import de.evtevo.pia.data.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PiaPreferenceActivityTest {

    @Before
    @After
    public void forgetStore() {
        // the single instance would keep the data folder of an earlier test's application
        ReflectionHelpers.setStaticField(DataStore.class, "instance", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the map as an import does: with the user's location. */
    private static MapActivity startMap(LocationInfo user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("pia_user_location", user);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
        return map;
    }

    private static PreferenceFragment openHeader(PiaPreferenceActivity settings, int position) {
        shadowOf(settings.getListView()).performItemClick(position);
        idle();
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment && fragment.isVisible()) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("header " + position + " shows no preferences");
    }

    /** Clicks the preference's row, as the user does. */
    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    private static LocationDataSendformat sendFormatOfNextSend(MapActivity map) {
        map.findViewById(R.id.map_btnSendLocation).performClick();
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(ContactListActivity.class.getName(), intent.getComponent().getClassName());
        return (LocationDataSendformat) intent.getSerializableExtra("pia-locations-send-format");
    }

    @Test
    public void changedSettingsReachTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationInfo anna = new FixLocationInfo(52.52, 13.405, "PIA: Anna", "Berlin", 1_765_000_000_000L);
        LocationInfo bert = new FixLocationInfo(48.137, 11.575, "PIA: Bert", "Munich", 1_765_000_100_000L);
        startMap(anna).finish();
        MapActivity map = startMap(bert);
        map.findViewById(R.id.map_imbCurrentLocation).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.11);
        fix.setLongitude(8.68);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        // two visible lines from the current location, as the line dialog draws them
        LocationViewManager<LocationInfo, LocationPath> manager = ReflectionHelpers.getField(map, "locationViewManager");
        LocationInfo current = manager.lastCurrentLocation();
        LocationPath toAnna = MapActivity.createDirectLine(current, anna, map.getString(R.string.info_direct_line));
        LocationPath toBert = MapActivity.createDirectLine(current, bert, map.getString(R.string.info_direct_line));
        manager.addLine(toAnna, false, true);
        manager.addLine(toBert, false, true);
        assertEquals(LocationDataSendformat.Lat_Lon_Time, sendFormatOfNextSend(map));

        shadowOf(map).clickMenuItem(R.id.map_menu_settings);
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        PiaPreferenceActivity settings = Robolectric.buildActivity(PiaPreferenceActivity.class, started.intent)
                .setup().get();
        click(openHeader(settings, 0), "pia_single_line");
        settings.onBackPressed();
        PreferenceFragment locations = openHeader(settings, 1);
        EnumPreference format = (EnumPreference) locations.findPreference("pia-locations-send-format");
        click(locations, format.getKey());
        String compact = LocationDataSendformat.Compact_Data.name();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format.findIndexOfValue(compact));
        idle();
        assertEquals(format.nameOfValue(compact), format.getSummary().toString());
        settings.onBackPressed();
        // back on the headers finishes the screen (a screen that is not its task's root)
        settings.finish();
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(new HashSet<>(Arrays.asList("pia_single_line", "pia-locations-send-format")), new HashSet<>(
                Arrays.asList(result.getStringArrayExtra(ForwardingPreferenceActivity.PREF_CHANGE_LIST))));

        shadowOf(map).receiveResult(started.intent, shadowOf(settings).getResultCode(), result);
        assertFalse(manager.shouldLineBeVisible(toAnna));
        assertTrue(manager.shouldLineBeVisible(toBert));
        assertEquals(LocationDataSendformat.Compact_Data, sendFormatOfNextSend(map));
    }
}
