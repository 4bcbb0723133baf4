/*
 * Tests the contact list screen with Robolectric, opened from the map's send button or built
 * directly, with the data store reset by a rule. The map must refuse to send without a current
 * location. Otherwise it must start the list for a result, carrying the location, send format and
 * messenger as extras. In the list, users are added, edited, deleted and sent an SMS through
 * PiaTesting dialog helpers. The result is fed back to the map, or the screen is rebuilt to read
 * what "Pia.pum" holds.
 */
package de.evtevo.pia;

import static de.evtevo.pia.PiaTesting.confirmListDialogWith;
import static de.evtevo.pia.PiaTesting.getCurrentLocation;
import static de.evtevo.pia.PiaTesting.idle;
import static de.evtevo.pia.PiaTesting.installActivity;
import static de.evtevo.pia.PiaTesting.locationViewManager;
import static de.evtevo.pia.PiaTesting.mapIntentWithUserLocation;
import static de.evtevo.pia.PiaTesting.startMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.pia.data.Calculations;
import de.evtevo.pia.data.DataStore;
import de.evtevo.pia.data.User;
import de.evtevo.pia.data.UserManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    /**
     * Current location given to the map; decoded values are compared with these within 1e-6
     * degrees.
     */
    private static final double LAT = 48.137154, LON = 11.576124;

    private Context app;

    @Rule
    public final PiaTesting.DataStoreReset dataStoreReset = new PiaTesting.DataStoreReset();

    @Before
    public void findApplication() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sendLocationNeedsACurrentLocationThenOpensTheContactListWithTheSettings() {
        // Committed before the map starts; the two string values must come back as the matching
        // enum extras on the list intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pia_single_line", true).putBoolean("pia_line_auto_update", true)
                .putBoolean("line_auto_delete", false)
                .putString("pia-locations-send-format", "Geodata_Time")
                .putString("pia-locations-send-messenger", "WHATS_APP").commit();
        MapActivity map = startMap(null).get();
        // With no current location yet, the send button must show the no-location dialog and start
        // no activity.
        map.findViewById(R.id.map_btnSendLocation).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.state_no_current_location_title), shadowOf(alert).getTitle().toString());
        assertNull(shadowOf(map).getNextStartedActivity());
        alert.dismiss();

        // Sets the map's current location through the test helper; the second click must then
        // start the list for a result.
        getCurrentLocation(map, LAT, LON);
        map.findViewById(R.id.map_btnSendLocation).performClick();
        // Read as started for a result, because the map gets the list's answer back later through
        // receiveResult.
        Intent toList = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(ContactListActivity.class.getName(), toList.getComponent().getClassName());
        // The current location travels as a Serializable LocationInfo under pia_location.
        LocationInfo pia = (LocationInfo) toList.getSerializableExtra("pia_location");
        assertEquals(LAT, pia.lat(), 1e-6);
        assertEquals(LON, pia.lon(), 1e-6);
        assertEquals(Calculations.LocationDataSendformat.Geodata_Time, toList.getSerializableExtra("pia-locations-send-format"));
        assertEquals(CommonConstants.SendMessenger.WHATS_APP, toList.getSerializableExtra("pia-locations-send-messenger"));

        // a plain back from the list leaves the map as it was
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, toList).setup().get();
        // Back without any change. Its result code and intent are handed to the map as on a real
        // return, and the map must still show only the current location.
        list.onBackPressed();
        shadowOf(map).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(1, locationCount(map));
    }

    @Test
    public void contactsAreAddedEditedDeletedStoredAndGetTheLocationBySms() {
        // a user with a location, as the import screen leaves it: stored and shown on the map
        LocationInfo bobsLocation = new FixLocationInfo(47.0, 8.0, "PIA: Bob", "", 1_765_000_000_000L);
        // Bob and his location are stored in Pia.pum before the map starts. The same location
        // reaches the map through its start intent, so one location is shown.
        UserManager stored = new UserManager(Locale.getDefault());
        stored.userFor("+41 79 1234567", "Bob").currentLocation(bobsLocation);
        DataStore.instanceFor(app).store("Pia.pum", stored, true);
        MapActivity map = startMap(mapIntentWithUserLocation(bobsLocation)).get();
        assertEquals(1, locationCount(map));
        // Needed before the send button starts the list, as the first test shows.
        getCurrentLocation(map, LAT, LON);
        map.findViewById(R.id.map_btnSendLocation).performClick();
        Intent toList = shadowOf(map).getNextStartedActivityForResult().intent;

        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, toList).setup().get();
        // back on the add dialog closes it, and the next add opens a new one
        shadowOf(list).clickMenuItem(R.id.contact_list_add_user);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(list).clickMenuItem(R.id.contact_list_add_user);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirmListDialogWith("Anna", "+1 212 555 0142");
        // Bob and the new Anna.
        assertEquals(2, list.getListAdapter().getCount());

        // Bob (with his location) is edited to Bobby, then deleted
        select(list, "Bob");
        // Edit works on the user selected just before.
        list.findViewById(R.id.wayuser_list_btnEdit).performClick();
        confirmListDialogWith("Bobby", null);
        // Bob is deleted under his new name, so the rename must have reached the list.
        delete(list, "Bobby");
        assertEquals(1, list.getListAdapter().getCount());

        // Send to Anna: the SMS app (registered here) gets the number and the PIA text
        installActivity(new ComponentName("org.example.sms", "org.example.sms.Compose"), Intent.ACTION_SENDTO,
                "smsto");
        select(list, "Anna");
        // Send is enabled once Anna is selected.
        assertTrue(list.findViewById(R.id.wayuser_list_btnSend).isEnabled());
        list.findViewById(R.id.wayuser_list_btnSend).performClick();
        // The SMS intent must use the smsto scheme, hold the number without spaces, and carry the
        // PIA text in sms_body.
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertEquals("+12125550142", sms.getData().getSchemeSpecificPart());
        String pia = sms.getStringExtra("sms_body");
        assertTrue(pia, pia.startsWith("PIA-1 "));
        // Element 0 packs the latitude into the upper 32 bits and the longitude into the lower 32.
        // Each half goes back to degrees through intToDegree, for example the upper half to
        // 48.137154 within 1e-6.
        long geodata = Calculations.locationAndTimestampOfPia(1, pia, System.currentTimeMillis(), null, true)[0];
        assertEquals(LAT, de.evtevo.jm.geo.Calculations.intToDegree((int) (geodata >> 32)), 1e-6);
        assertEquals(LON, de.evtevo.jm.geo.Calculations.intToDegree((int) geodata), 1e-6);
        // After the send, the button is disabled again.
        assertFalse(list.findViewById(R.id.wayuser_list_btnSend).isEnabled());

        // back to the map: Bob's old location is taken off it
        list.onBackPressed();
        // Back after changes gives RESULT_OK. Given that result, the map must drop Bob's location
        // and keep only the current one.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(map).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals(1, locationCount(map));

        // a new start of the screen reads "Pia.pum": only Anna is left
        ContactListActivity again = Robolectric.buildActivity(ContactListActivity.class, toList).setup().get();
        // A fresh screen reads Pia.pum again, so the add and the delete were stored. Anna's number
        // is kept in its formatted form, with a space after the plus.
        assertEquals(1, again.getListAdapter().getCount());
        assertEquals("Anna", ((User) again.getListAdapter().getItem(0)).name());
        assertEquals("+ 1 212 555 0142", ((User) again.getListAdapter().getItem(0)).number());
    }

    @Test
    public void sendWithoutAnAppAndANumberWithLettersGiveErrors() {
        // Built without the map: the intent carries only the location.
        Intent toList = new Intent(app, ContactListActivity.class)
                .putExtra("pia_location", new FixLocationInfo(LAT, LON, "PIA - here", null, 1_765_000_000_000L));
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, toList).setup().get();

        // Letters in the number get the add refused with an invalid-number dialog naming the
        // number and the user, and nothing is listed.
        addInDialog(list, "Carl", "0170 CALL ME");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.wayuser_list_dialog_invalid_number_title), shadowOf(refused).getTitle().toString());
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("The number 0170 CALL ME of Carl cannot be read"));
        assertEquals(0, list.getListAdapter().getCount());
        // Negative closes the refusal; the valid add that follows then succeeds.
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        addInDialog(list, "Carl", "+49 170 7654321");
        select(list, "Carl");
        // Unlike the SMS test, no SMS app is installed here, so Send must start nothing and show
        // the error dialog.
        list.findViewById(R.id.wayuser_list_btnSend).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.common_dialogs_title_error), shadowOf(error).getTitle().toString());
    }

    @Test
    public void theSelectionFollowsItsUserAndAnUnreadableNumberKeepsTheEditedUser() {
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        addInDialog(list, "Carl", "+49 170 7654321");
        select(list, "Carl");
        // Anna sorts before Carl, and Edit still opens Carl
        addInDialog(list, "Anna", "+1 212 555 0142");
        // Edit must open Carl, the user selected before Anna was added, even though Anna now comes
        // first.
        list.findViewById(R.id.wayuser_list_btnEdit).performClick();
        EditText name = ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(de.evtevo.and.general.R.id.list_manager_dialogs_field_name);
        assertEquals("Carl", name.getText().toString());

        // an unreadable number is refused and cancelled: Carl is still stored
        confirmListDialogWith("Carl", "0170 CALL ME");
        // Negative on the refusal cancels the edit. The rebuilt screen must still list both users,
        // so Carl's stored entry was kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        list.onBackPressed();
        ContactListActivity again = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        assertEquals(2, again.getListAdapter().getCount());
    }

    @Test
    public void theResultKeepsTheLocationsDeletedBeforeAStop() {
        // Two users, each with a location, are stored before the screen starts.
        UserManager stored = new UserManager(Locale.getDefault());
        stored.userFor("+41 79 1234567", "Bob").currentLocation(new FixLocationInfo(47.0, 8.0, "PIA: Bob", "", 1L));
        stored.userFor("+49 170 7654321", "Carl").currentLocation(new FixLocationInfo(48.0, 9.0, "PIA: Carl", "", 2L));
        DataStore.instanceFor(app).store("Pia.pum", stored, true);
        ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
        delete(controller.get(), "Bob");
        // away and back, as to the contacts app
        controller.pause().stop().restart().resume();
        // Bob was deleted before the stop and Carl after it. The result must still list both
        // locations, so the deletion made before the stop is not lost across the restart.
        delete(controller.get(), "Carl");
        controller.get().onBackPressed();
        LocationInfo[] toDelete = (LocationInfo[]) shadowOf(controller.get()).getResultIntent()
                .getSerializableExtra("location_to_delete");
        assertEquals(2, toDelete.length);
    }

    /**
     * Selects the user, picks Delete from the menu, confirms with positive and idles so the
     * deletion runs.
     */
    private static void delete(ContactListActivity list, String name) {
        select(list, name);
        shadowOf(list).clickMenuItem(R.id.contact_list_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the add dialog from the menu and confirms it with the given values; any refusal dialog
     * is left open for the caller.
     */
    private static void addInDialog(ContactListActivity list, String name, String number) {
        shadowOf(list).clickMenuItem(R.id.contact_list_add_user);
        confirmListDialogWith(name, number);
    }

    /**
     * populateItems lays out the ListView so its rows can be clicked. The first row whose user has
     * that name is clicked, and a missing name fails the test.
     */
    private static void select(ContactListActivity list, String name) {
        ListView view = list.getListView();
        shadowOf(view).populateItems();
        for (int i = 0; i < view.getCount(); i++) {
            if (name.equals(((User) view.getItemAtPosition(i)).name())) {
                shadowOf(view).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Counts the map's current locations through its LocationViewManager.
     */
    private static int locationCount(MapActivity map) {
        return locationViewManager(map).currentLocations(null);
    }
}
