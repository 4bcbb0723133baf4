/*
 * Robolectric tests of importing a location message. PIA text is put on the clipboard and the
 * map's import menu item starts the import screen with it. The screen shows the parsed location
 * and assigns it to a user, and its import button starts the map that shows the result.
 * importScreen builds the text with Calculations.piaOf, puts the map in the background and builds
 * the import activity from the started intent. pressImport returns the intent that startMap then
 * opens. Stored users are read from the DataStore under "Pia.pum".
 */
package de.evtevo.pia;

import static de.evtevo.pia.PiaTesting.confirmListDialogWith;
import static de.evtevo.pia.PiaTesting.idle;
import static de.evtevo.pia.PiaTesting.locationViewManager;
import static de.evtevo.pia.PiaTesting.markers;
import static de.evtevo.pia.PiaTesting.startMap;
import static de.evtevo.pia.PiaTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.maps.model.Marker;

import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.GeographicUtil;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.map.LocationViewManager;
import de.evtevo.pia.data.Calculations;
import de.evtevo.pia.data.Calculations.LocationDataSendformat;
import de.evtevo.pia.data.DataStore;
import de.evtevo.pia.data.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageImportActivityTest {

    /**
     * Fixed epoch milliseconds so the imports do not depend on the clock; the second import uses
     * TIME + 60_000, one minute later.
     */
    private static final long TIME = 1_765_000_000_000L;

    @Rule
    public final PiaTesting.DataStoreReset dataStoreReset = new PiaTesting.DataStoreReset();

    @Test
    public void clipboardPiaTextOpensImportOtherTextGivesHint() {
        MapActivity map = startMap(null).get();
        String pia = Calculations.piaOf("PIA-1",
                new FixLocationInfo(52.52, 13.405, "here", null, TIME), LocationDataSendformat.Lat_Lon_Time);

        // PIA text on the clipboard starts the import screen, carrying the same text as
        // EXTRA_TEXT.
        Intent started = importFromClipboard(map, pia);
        assertEquals(MessageImportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(pia, started.getStringExtra(Intent.EXTRA_TEXT));

        // Other text starts no activity and shows the import hint dialog instead.
        assertNull(importFromClipboard(map, "Hello"));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals(map.getString(R.string.way_importLocationBySmsHintTitle), shadowOf(hint).getTitle());
    }

    @Test
    public void importToNewNameShowsItOnMapStoresUserAndReplacesHerOldLocation() {
        LocationInfo location = new FixLocationInfo(-33.856784, 151.215297, "here", null, TIME);
        ActivityController<MapActivity> start = startMap(null);
        MessageImportActivity screen = importScreen(start, location, LocationDataSendformat.Compact_Data);

        // The screen shows the location formatted by GeographicUtil, here the Compact_Data format
        // for a point in the southern and eastern hemispheres.
        assertEquals(GeographicUtil.locationToString(-33.856784, 151.215297),
                text(screen, R.id.message_import_location));
        Spinner users = screen.findViewById(R.id.message_import_assign_spinner);
        // The last spinner entry leads to the dialog that is confirmed below with a name and a
        // phone number, giving the user "PIA: Anna".
        select(users, users.getCount() - 1);
        confirmListDialogWith("Anna", "+49 170 1234567");
        assertEquals("PIA: Anna", text(screen, R.id.message_import_assign));
        ActivityController<MapActivity> shown = startMap(pressImport(screen));

        LocationInfo marked = onlyLocation(shown.get());
        assertEquals("PIA: Anna", marked.name());
        assertEquals(-33.856784, marked.lat(), 1e-6);
        assertEquals(151.215297, marked.lon(), 1e-6);
        // Exactly one visible marker, with the user's name as its title.
        assertEquals(List.of("PIA: Anna"), markerTitles(shown.get()));
        UserManager stored = (UserManager) DataStore.instanceFor(shown.get()).storedSerializable("Pia.pum");
        // The stored user's current location is the same location the map shows.
        assertEquals(marked, stored.currentUserByName("Anna").currentLocation());

        // Anna sends a new location: assigned to her, it takes the place of the old one
        LocationInfo moved = new FixLocationInfo(-33.870000, 151.208000, "there", null, TIME + 60_000);
        screen = importScreen(shown, moved, LocationDataSendformat.Lat_Lon_Time);
        users = screen.findViewById(R.id.message_import_assign_spinner);
        // Anna now exists, so choosing position 1 assigns the new location to her.
        select(users, 1);
        assertEquals("PIA: Anna", text(screen, R.id.message_import_assign));
        MapActivity map = startMap(pressImport(screen)).get();

        marked = onlyLocation(map);
        assertEquals("PIA: Anna", marked.name());
        assertEquals(-33.87, marked.lat(), 1e-6);
        // Still only one location and one marker: the new fix replaced the old one instead of
        // being added.
        assertEquals(List.of("PIA: Anna"), markerTitles(map));
    }

    @Test
    public void badPiaTextShowsErrorAndLeavesImportOff() {
        // A share intent whose text starts with "PIA-1" but has no valid position.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "PIA-1 not/a/position");
        MessageImportActivity screen = Robolectric.buildActivity(MessageImportActivity.class, intent)
                .setup().get();

        assertEquals(screen.getString(R.string.message_import_invalid_pia_data_pre),
                text(screen, R.id.message_import_location_title));
        assertEquals("PIA-1 not/a/position", text(screen, R.id.message_import_location));
        assertTrue(text(screen, R.id.message_import_assign).startsWith("Invalid location data"));
        // The screen shows the raw text under the invalid-data title, and import stays disabled.
        assertFalse(((Button) screen.findViewById(R.id.message_import_btn_import)).isEnabled());
    }

    private static Intent importFromClipboard(MapActivity map, String text) {
        // Sets the clipboard, then uses the import menu item; returns the next started activity,
        // which is null when nothing was started.
        ClipboardManager clipboard = (ClipboardManager) map.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("PIA", text));
        shadowOf(map).clickMenuItem(R.id.map_menu_importSMS);
        return shadowOf(map).getNextStartedActivity();
    }

    /** The text the contact list sends, copied and imported from the map, which then goes to the background. */
    private static MessageImportActivity importScreen(ActivityController<MapActivity> map,
            LocationInfo location, LocationDataSendformat format) {
        Intent started = importFromClipboard(map.get(), Calculations.piaOf("PIA-1", location, format));
        // The map is paused and stopped, as it would be when the import screen covers it.
        map.pause().stop();
        MessageImportActivity screen = Robolectric.buildActivity(MessageImportActivity.class, started)
                .setup().get();
        // Runs posted work so the screen is fully filled before the test reads it.
        idle();
        return screen;
    }

    private static Intent pressImport(MessageImportActivity screen) {
        // Pressing import must finish the screen; the intent it started is returned for startMap.
        screen.findViewById(R.id.message_import_btn_import).performClick();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void select(Spinner spinner, int position) {
        // idle runs work posted on the main looper, so the effects of the selection are in place
        // before the next check.
        spinner.setSelection(position);
        idle();
    }

    private static LocationInfo onlyLocation(MapActivity map) {
        LocationViewManager<LocationInfo, ?> manager = locationViewManager(map);
        // Count first with null, then fill; exactly one location must be shown.
        LocationInfo[] locations = new LocationInfo[manager.currentLocations(null)];
        manager.currentLocations(locations);
        assertEquals(1, locations.length);
        return locations[0];
    }

    private static List<String> markerTitles(MapActivity map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            // Only visible markers are listed, so hidden ones do not count as shown.
            if (marker.isVisible()) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }
}
