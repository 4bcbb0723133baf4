/*
 * Robolectric tests for the settings activity. They check that a header with an intent is listed,
 * that a screen opened as its own activity reports changes to settings recreated meanwhile, and
 * that changed settings reach MapActivity. Helpers open a header by clicking its row and find the
 * preference fragment shown. They click a preference's row as a user would and read the send
 * format MapActivity puts into its intent for ContactListActivity. Changed keys travel back as the
 * string array extra ForwardingPreferenceActivity.PREF_CHANGE_LIST in each activity's result
 * intent.
 */
package de.evtevo.pia.pref;

import static de.evtevo.pia.PiaTesting.getCurrentLocation;
import static de.evtevo.pia.PiaTesting.idle;
import static de.evtevo.pia.PiaTesting.locationViewManager;
import static de.evtevo.pia.PiaTesting.mapIntentWithUserLocation;
import static de.evtevo.pia.PiaTesting.startMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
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
import de.evtevo.pia.PiaTesting;
import de.evtevo.pia.R;
import de.evtevo.pia.data.Calculations.LocationDataSendformat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PiaPreferenceActivityTest {

    @Rule
    public final PiaTesting.DataStoreReset dataStoreReset = new PiaTesting.DataStoreReset();

    private static PreferenceFragment openHeader(PiaPreferenceActivity settings, int position) {
        // The idle lets the fragment transaction from the click run before the visible fragment is
        // looked up.
        shadowOf(settings.getListView()).performItemClick(position);
        idle();
        return shownPreferences(settings);
    }

    private static PreferenceFragment shownPreferences(PiaPreferenceActivity settings) {
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            // The first visible PreferenceFragment is taken; if none is visible, the test fails
            // here.
            if (fragment instanceof PreferenceFragment && fragment.isVisible()) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no preferences shown");
    }

    /** Clicks the preference's row, as the user does. */
    private static void click(PreferenceFragment fragment, String key) {
        // If the key is unknown, findPreference gives null, no row matches, and the AssertionError
        // names the key.
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matched by identity against the adapter's items, so the click goes through the
            // ListView and the preference's own click handling runs.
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
        // getNextStartedActivityForResult takes the start off the shadow's queue, so each call of
        // this helper sees only the send it has just made.
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(ContactListActivity.class.getName(), intent.getComponent().getClassName());
        return (LocationDataSendformat) intent.getSerializableExtra("pia-locations-send-format");
    }

    /** The settings with one more header, which opens a web page instead of a screen. */
    public static class WithWebHeader extends PiaPreferenceActivity {
        @Override
        public void onBuildHeaders(List<Header> target) {
            // The header is added before the inherited ones, so it is row 0 and the headers from
            // super follow it.
            Header help = new Header();
            help.title = "Help";
            help.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/help"));
            target.add(help);
            super.onBuildHeaders(target);
        }
    }

    @Test
    public void aHeaderWithAnIntentIsListed() {
        // 3 rows: the Help header and the two that PiaPreferenceActivity itself builds.
        assertEquals(3, Robolectric.buildActivity(WithWebHeader.class).setup().get().getListView().getCount());
    }

    @Test
    public void aScreenOpenedBeforeARotationReportsItsChangesToTheNewSettings() {
        ActivityController<PiaPreferenceActivity> controller = Robolectric.buildActivity(PiaPreferenceActivity.class).setup();
        // as Android 5 and 6 open a header in single-pane mode: its screen is an activity of its own
        controller.get().startWithFragment(DisplayPreferenceFragment.class.getName(), null, null, 0, 0, 0);
        // startWithFragment only records a start for result. The test builds that activity itself
        // from the recorded intent.
        Intent toScreen = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        PiaPreferenceActivity screen = Robolectric.buildActivity(PiaPreferenceActivity.class, toScreen).setup().get();
        // Recreated while the screen is open, so the result below reaches a different instance
        // from the one that started the screen.
        controller.recreate();
        click(shownPreferences(screen), "pia_single_line");
        // Robolectric does not pass results between activities built apart. The screen's result
        // code and intent are read from its shadow and handed to the settings by hand.
        screen.finish();
        PiaPreferenceActivity settings = controller.get();
        shadowOf(settings).receiveResult(toScreen, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settings.finish();
        // A list, not a set: exactly one key is expected, so a duplicate entry fails too.
        assertEquals(Arrays.asList("pia_single_line"), Arrays.asList(
                shadowOf(settings).getResultIntent().getStringArrayExtra(ForwardingPreferenceActivity.PREF_CHANGE_LIST)));
    }

    @Test
    public void changedSettingsReachTheMap() {
        LocationInfo anna = new FixLocationInfo(52.52, 13.405, "PIA: Anna", "Berlin", 1_765_000_000_000L);
        LocationInfo bert = new FixLocationInfo(48.137, 11.575, "PIA: Bert", "Munich", 1_765_000_100_000L);
        // Anna's map is finished before Bert's starts, so the second activity can know Anna only
        // through what the first one left behind.
        startMap(mapIntentWithUserLocation(anna)).get().finish();
        MapActivity map = startMap(mapIntentWithUserLocation(bert)).get();
        // Turns GPS on, clicks the location button and delivers a fix at 50.11, 8.68, which the
        // manager then returns as lastCurrentLocation().
        getCurrentLocation(map, 50.11, 8.68);
        // two visible lines from the current location, as the line dialog draws them
        LocationViewManager<LocationInfo, LocationPath> manager = locationViewManager(map);
        LocationInfo current = manager.lastCurrentLocation();
        LocationPath toAnna = MapActivity.createDirectLine(current, anna, map.getString(R.string.info_direct_line));
        LocationPath toBert = MapActivity.createDirectLine(current, bert, map.getString(R.string.info_direct_line));
        manager.addLine(toAnna, false, true);
        manager.addLine(toBert, false, true);
        // Before any settings change, a send uses Lat_Lon_Time.
        assertEquals(LocationDataSendformat.Lat_Lon_Time, sendFormatOfNextSend(map));

        shadowOf(map).clickMenuItem(R.id.map_menu_settings);
        // The settings activity is built from the intent the map started for result, so it gets
        // whatever the map put into that intent.
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        PiaPreferenceActivity settings = Robolectric.buildActivity(PiaPreferenceActivity.class, started.intent)
                .setup().get();
        // Header 0 holds pia_single_line. Back then returns to the headers, so header 1 can be
        // opened next.
        click(openHeader(settings, 0), "pia_single_line");
        settings.onBackPressed();
        PreferenceFragment locations = openHeader(settings, 1);
        EnumPreference format = (EnumPreference) locations.findPreference("pia-locations-send-format");
        click(locations, format.getKey());
        String compact = LocationDataSendformat.Compact_Data.name();
        // The choice is made by index, which findIndexOfValue gives for the name of Compact_Data.
        // The idle lets the choice be stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format.findIndexOfValue(compact));
        idle();
        // The summary shows the chosen value's display name, so the choice was applied.
        assertEquals(format.nameOfValue(compact), format.getSummary().toString());
        settings.onBackPressed();
        // back on the headers finishes the screen (a screen that is not its task's root)
        settings.finish();
        Intent result = shadowOf(settings).getResultIntent();
        // Compared as sets: both keys must be reported, in any order.
        assertEquals(new HashSet<>(Arrays.asList("pia_single_line", "pia-locations-send-format")), new HashSet<>(
                Arrays.asList(result.getStringArrayExtra(ForwardingPreferenceActivity.PREF_CHANGE_LIST))));

        // The settings result is handed to the map by hand. After the change of pia_single_line
        // only the line to Bert stays visible, and the next send uses Compact_Data.
        shadowOf(map).receiveResult(started.intent, shadowOf(settings).getResultCode(), result);
        assertFalse(manager.shouldLineBeVisible(toAnna));
        assertTrue(manager.shouldLineBeVisible(toBert));
        assertEquals(LocationDataSendformat.Compact_Data, sendFormatOfNextSend(map));
    }
}
