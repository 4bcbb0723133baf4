/*
 * Robolectric tests of the location list screen that the map opens from its menu. They check the
 * rows it shows, and its Edit, Delete and Show buttons. Each test starts the map through the
 * PiaTesting helpers. It builds the list from the intent the map started for a result, and where a
 * result matters the test hands it back to the map by hand. What was persisted is read back from
 * the DataStore under "Pia.pum" (users) and "Pia.lvm" (map locations and lines).
 */
package de.evtevo.pia;

import static de.evtevo.pia.PiaTesting.confirmListDialogWith;
import static de.evtevo.pia.PiaTesting.googleMap;
import static de.evtevo.pia.PiaTesting.idle;
import static de.evtevo.pia.PiaTesting.locationViewManager;
import static de.evtevo.pia.PiaTesting.mapIntentWithUserLocation;
import static de.evtevo.pia.PiaTesting.startMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.LocationViewManager;
import de.evtevo.jm.geo.map.PointType;
import de.evtevo.pia.data.DataStore;
import de.evtevo.pia.data.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LocationListActivityTest {

    @Rule
    public final PiaTesting.DataStoreReset dataStoreReset = new PiaTesting.DataStoreReset();

    /**
     * Collects the names of the manager's current locations into a sorted set, so the comparison
     * ignores the order in which the map holds them and collapses equal names.
     */
    private static Set<String> names(LocationViewManager<LocationInfo, LocationPath> manager) {
        // Called first with null to learn how many locations there are, then again to fill an
        // array of exactly that size.
        LocationInfo[] locations = new LocationInfo[manager.currentLocations(null)];
        manager.currentLocations(locations);
        Set<String> names = new TreeSet<>();
        for (LocationInfo location : locations) {
            names.add(location.name());
        }
        return names;
    }

    /** Name and text of each row, as the list shows them. */
    private static List<String> rows(LocationListActivity list) {
        ListView view = list.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            // Builds each row straight from the adapter with no recycled view, so no layout pass
            // of the ListView is needed.
            View row = view.getAdapter().getView(i, null, view);
            // The name is the second child of the listentry_line1 group, so this depends on the
            // order of views in the row layout.
            TextView name = (TextView) ((ViewGroup) row.findViewById(R.id.listentry_line1)).getChildAt(1);
            // Joins name and text with " / ", for example "PIA: Anna / Berlin".
            rows.add(name.getText() + " / " + ((TextView) row.findViewById(R.id.listentry_text)).getText());
        }
        return rows;
    }

    /**
     * Selects the row first and only then presses the button, since the buttons act on the
     * selected row.
     */
    private static void click(LocationListActivity list, int row, int button) {
        shadowOf(list.getListView()).performItemClick(row);
        list.findViewById(button).performClick();
    }

    @Test
    public void editingOnlyTheTextOfAUsersLocationKeepsItWithTheUser() {
        // Anna becomes the stored current location of the user "Anna" under "Pia.pum", and the map
        // is opened with her location as an import would open it.
        LocationInfo anna = new FixLocationInfo(52.52, 13.405, "PIA: Anna", "Berlin", 1_765_000_000_000L);
        UserManager users = new UserManager(Locale.GERMANY);
        users.userFor("+49 170 1234567", "Anna").currentLocation(anna);
        DataStore.instanceFor(RuntimeEnvironment.getApplication()).store("Pia.pum", users, true);
        MapActivity map = startMap(mapIntentWithUserLocation(anna)).get();
        shadowOf(map).clickMenuItem(R.id.map_menu_locationList);
        ActivityController<LocationListActivity> list = Robolectric.buildActivity(LocationListActivity.class,
                shadowOf(map).getNextStartedActivityForResult().intent).setup();
        assertEquals(Arrays.asList("PIA: Anna / Berlin"), rows(list.get()));

        click(list.get(), 0, R.id.location_list_btnEdit);
        // Keeps the name and changes only the text from "Berlin" to "Berlin Mitte".
        confirmListDialogWith("PIA: Anna", "Berlin Mitte");
        assertEquals(Arrays.asList("PIA: Anna / Berlin Mitte"), rows(list.get()));
        // The stored users are read only after the list is paused and stopped; the stored current
        // location must still equal the original Anna object.
        list.pause().stop();
        UserManager stored = (UserManager) DataStore.instanceFor(map).storedSerializable("Pia.pum");
        assertEquals(anna, stored.currentUserByName("Anna").currentLocation());
    }

    @Test
    public void aTypeSetBeforeTheRowIsShownIsKept() {
        LocationInfo anna = new FixLocationInfo(52.52, 13.405, "Anna", "Berlin");
        // The adapter starts with the type POI for row 0.
        LocationListAdapter adapter = new LocationListAdapter(RuntimeEnvironment.getApplication(),
                new LocationInfo[] {anna}, new PointType[] {PointType.POI});
        // The type is replaced before any row view is built, and the null given here must still be
        // what getType returns afterwards.
        adapter.replaceItemType(0, null);
        assertNull(adapter.getType(0));
    }

    @Test
    public void listEditsDeletesAndShowsTheMapsLocationsAndLines() {
        LocationInfo anna = new FixLocationInfo(52.52, 13.405, "PIA: Anna", "Berlin", 1_765_000_000_000L);
        LocationInfo bert = new FixLocationInfo(48.137, 11.575, "PIA: Bert", "Munich", 1_765_000_100_000L);
        // two imports: each opens the map with its user, the first one is stored on stop
        startMap(mapIntentWithUserLocation(anna)).pause().stop().destroy();
        ActivityController<MapActivity> mapController = startMap(mapIntentWithUserLocation(bert));
        MapActivity map = mapController.get();
        LocationPath line = MapActivity.createDirectLine(anna, bert, map.getString(R.string.info_direct_line));
        // Puts a direct line from Anna to Bert on the map, so the list has a third kind of row.
        locationViewManager(map).addLine(line, false, true);

        shadowOf(map).clickMenuItem(R.id.map_menu_locationList);
        // The started intent is kept so the list's result can be delivered to the map later, when
        // Show is pressed.
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        // The map leaves the foreground as it would when the list covers it.
        mapController.pause().stop();
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class, started.intent).setup().get();
        // Expected order: Bert, then Anna, then the line with its name and description.
        assertEquals(Arrays.asList("PIA: Bert / Munich", "PIA: Anna / Berlin",
                line.name() + " / " + line.description()), rows(list));

        // Edit renames the location, and the line's text follows; OK with nothing changed keeps
        // the dialog open
        click(list, 1, R.id.location_list_btnEdit);
        confirmListDialogWith("PIA: Anna", null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirmListDialogWith("Anna home", null);
        List<String> rows = rows(list);
        assertEquals("Anna home / Berlin", rows.get(1));
        // The line's text now starts with the new name, followed by a no-break space and "---".
        assertTrue(rows.get(2), rows.get(2).startsWith(line.name() + " / Anna home\u00a0---"));

        // Delete ("not display") only hides the line; once hidden, Delete removes it
        Button delete = list.findViewById(R.id.location_list_btnDelete);
        shadowOf(list.getListView()).performItemClick(2);
        assertEquals(list.getString(R.string.location_list_btnNotDisplay), delete.getText().toString());
        delete.performClick();
        // Hiding keeps all three rows, and the button turns into a real Delete.
        assertEquals(3, rows(list).size());
        assertEquals(list.getString(R.string.common_text_delete), delete.getText().toString());
        delete.performClick();
        // Confirms the deletion dialog; idle then runs the posted work before the rows are read
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("PIA: Bert / Munich", "Anna home / Berlin"), rows(list));

        // Show returns to the map: Android restarts it, hands the result over and resumes it
        click(list, 1, R.id.location_list_btnShow);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        mapController.restart();
        shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        mapController.resume();
        idle();

        LocationViewManager<LocationInfo, LocationPath> manager = locationViewManager(map);
        // Back on the map, both locations remain under their current names and no line is left.
        assertEquals(new TreeSet<>(Arrays.asList("Anna home", "PIA: Bert")), names(manager));
        assertEquals(0, manager.currentLines(null));
        // Show was pressed on row 1, Anna, so the camera must be centred on her position.
        LatLng center = googleMap(map).getCameraPosition().target;
        assertEquals(anna.lat(), center.latitude, 1e-6);
        assertEquals(anna.lon(), center.longitude, 1e-6);

        mapController.pause().stop();
        // After stopping the map, the stored "Pia.lvm" manager must hold the same names and also
        // no line.
        LocationViewManager<LocationInfo, LocationPath> stored = (LocationViewManager<LocationInfo, LocationPath>)
                DataStore.instanceFor(map).storedSerializable("Pia.lvm");
        assertEquals(names(manager), names(stored));
        assertEquals(0, stored.currentLines(null));
    }
}
