/*
 * Runs ListManagerDialogs under Robolectric with two helpers. Host is an activity that records
 * each dialogResult callback as a "type entry changed" string. Names is a subclass whose perform
 * refuses an empty name. The test confirms an empty add dialog and expects it to stay open, then
 * fills the name field and confirms again. It then opens a delete dialog with swapped buttons and
 * presses negative, and compares the recorded results and neutral calls with fixed lists.
 */
package de.evtevo.and.general.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import de.evtevo.and.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListManagerDialogsTest {

    public static class Host extends Activity implements ListManagerDialogs.Caller<String> {
        /**
         * Each callback appends one line, so the list keeps the order of the dialogResult calls,
         * and the test compares it against whole expected lists.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void dialogResult(ListManagerDialogs.DialogType type, String entry, boolean changed) {
            results.add(type + " " + entry + " " + changed);
        }
    }

    /** Names as entries: an empty name is refused, a delete always succeeds. */
    private static class Names extends ListManagerDialogs<String> {
        /**
         * Records each handleNeutralButton call as its type and related value; the test expects no
         * such call.
         */
        final List<String> neutral = new ArrayList<>();

        Names(Host host) {
            super(host, null, null, false);
        }

        @Override
        protected String perform(DialogType type, String name, String detail, String related) {
            // Returns null for every DELETE and for an empty name, and the name itself otherwise;
            // with "" the add dialog is expected to stay showing.
            return type == DialogType.DELETE || name.isEmpty() ? null : name;
        }

        @Override
        protected void handleNeutralButton(DialogType type, String name, String detail, String related) {
            neutral.add(type + " " + related);
        }

        @Override
        protected String processYesNoAnswer(boolean positive, String related) {
            return null;
        }
    }

    /**
     * Clicks a button on the most recent dialog, then idles the main looper so work posted by the
     * click runs. It returns whichever dialog is latest afterwards, which may be a new one rather
     * than the dialog clicked.
     */
    private static AlertDialog press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anAddRefusedByPerformStaysOpenAndACancelledDeleteIsReportedUnchanged() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Names names = new Names(host);

        names.displayDialog(ListManagerDialogs.DialogType.ADD, "", null, null);
        // The empty name makes perform return null, and the latest dialog must still be showing.
        AlertDialog again = press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isShowing());
        ((EditText) again.findViewById(R.id.list_manager_dialogs_field_name)).setText("Anna");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("ADD Anna true"), host.results);

        // swapped buttons, as the add dialog with a neutral action uses them
        names.displayDialog(ListManagerDialogs.DialogType.DELETE, "Anna", null, "Anna", "Contacts", true);
        // Negative on this dialog must report the delete with changed false and must not reach
        // handleNeutralButton.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("ADD Anna true", "DELETE Anna false"), host.results);
        assertEquals(List.of(), names.neutral);
    }
}
