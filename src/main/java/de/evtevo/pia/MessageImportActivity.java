/*
 * Handles text shared to the app: if it starts with the data prefix, it is decoded into a packed
 * location and a timestamp, the location is shown, and the user picks a stored user, no one, or a
 * new contact to assign it to. Decoding in onCreate leads to displayPiaData, which loads the
 * UserManager, fills the spinner and creates the contact dialogs. A contact picked in the contact
 * app is parked in editName/editNumber and handed to the add dialog in onResume. Import stores the
 * new location on the assigned user, saves the manager, and opens the map with the new and any old
 * location.
 */
package de.evtevo.pia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import de.evtevo.and.general.app.ComponentUtil;
import de.evtevo.and.general.app.ListManagerDialogs;
import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.GeographicUtil;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.pia.data.Calculations;
import de.evtevo.pia.data.DataStore;
import de.evtevo.pia.data.User;
import de.evtevo.pia.data.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements ListManagerDialogs.Caller so the add-user dialog reports back through dialogResult.
 */
public class MessageImportActivity extends Activity implements ListManagerDialogs.Caller<User> {

    /**
     * Request code given to ContactListDialogs for the contact picker and matched again in
     * onActivityResult.
     */
    private static final int SUB_CONTACT_APP = 1;

    private static final String KEY_ASSIGNED_USER = "assigned_user";
    /**
     * Starts with a space because it is appended directly to CommonConstants.PIA_USER_PRE in the
     * assignment label.
     */
    private static final String DEFAULT_ASSIGNMENT_TEXT = " imported location";

    private static final Class CLASS_MAP_ACTIVITY = MapActivity.class;

    private static final String TAG = MessageImportActivity.class.getSimpleName();

    private TextView txvLocationTitle;
    private TextView txvLocation;

    private TextView txvAssign;
    private TextView txvAssignTitle;
    private AdapterView<ArrayAdapter<String>> avPiaUser;

    private TextView txvAddTitle;
    private TextView txeAdd;

    private Button btnCancel;
    private Button btnImport;

    /**
     * Packed location with latitude in the upper and longitude in the lower 32 bits;
     * Long.MIN_VALUE means nothing has been decoded yet.
     */
    private long geodata;
    /**
     * Long.MIN_VALUE means no decoded time; the import click replaces it with the current time.
     */
    private long timestamp;

    /**
     * Null means the location is not assigned to anyone, so import only shows it on the map
     * without storing it.
     */
    private User assignedUser;

    private DataStore datastore;
    private UserManager userManager;
    /**
     * Set when a user is added or a location assigned; only a successful store clears it, so a
     * failed save is retried in onStop.
     */
    private boolean userManagerChanged;

    private String txtNoPiaData;
    private String txtNoData;
    private String txtInvalidPiaDataPre;

    private String txtLocation;

    private String txtNotAssignUser;

    private String txtNewUser;

    // local storage for contact app data
    private String editName;
    private String editNumber;
    /**
     * Created once by displayPiaData, so it stays null when the shared text could not be decoded.
     */
    private ContactListDialogs dialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_import);

		Toolbar toolbar = (Toolbar) findViewById(R.id.message_import_toolbar);
		toolbar.setSubtitle(R.string.message_import_headline);

		setActionBar(toolbar);

        txvLocationTitle = (TextView) findViewById(R.id.message_import_location_title);
        txvLocation = (TextView) findViewById(R.id.message_import_location);

        txvAssign = (TextView) findViewById(R.id.message_import_assign);
        txvAssignTitle = (TextView) findViewById(R.id.message_import_assign_title);
        // Unchecked cast; the spinner's adapter is the ArrayAdapter<String> that displayPiaData
        // builds.
        avPiaUser = (AdapterView<ArrayAdapter<String>>) findViewById(R.id.message_import_assign_spinner);
        avPiaUser.setOnItemSelectedListener(new AdapterViewSelectionListener());

        txvAddTitle = (TextView) findViewById(R.id.message_import_add_title);
        txeAdd = (EditText) findViewById(R.id.message_import_add);

        btnCancel = (Button) findViewById(R.id.message_import_btn_cancel);
        btnImport = (Button) findViewById(R.id.message_import_btn_import);
        // Stays disabled unless displayPiaData runs, so invalid or missing data can only be
        // cancelled.
        btnImport.setEnabled(false);

        ButtonListener buttonListener = new ButtonListener();
        btnCancel.setOnClickListener(buttonListener);
        btnImport.setOnClickListener(buttonListener);

        String infoTitle = null;
        String infoText = null;
        String extraInfo = null;
        // Restored before decoding so displayPiaData reuses this manager, with its unsaved users,
        // instead of reading the store again.
        if (savedInstanceState != null) {
            userManager = (UserManager) savedInstanceState.getSerializable(CommonConstants.KEY_USER_MANAGER);
            assignedUser = (User) savedInstanceState.getSerializable(KEY_ASSIGNED_USER);
        }
        Intent intent = getIntent();
        this.geodata = Long.MIN_VALUE;
        this.timestamp = Long.MIN_VALUE;
        if (intent == null) {
            if (txtNoData == null) {
                txtNoData = getString(R.string.message_import_txt_no_data);
            }
            infoTitle = txtNoData;
        } else {
            String piaText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (piaText != null) {
                // Trimmed so leading whitespace in the shared text does not defeat the prefix
                // check.
                piaText = piaText.trim();
            }
            if (piaText != null && piaText.startsWith(Calculations.DATA_FORMAT_PREFIX)) {
                long[] geoAndTime = null;
                try {
                    // A RuntimeException marks the text invalid and shows it with the exception
                    // message; if null is returned without an exception, no error is shown and
                    // Import stays disabled.
                    geoAndTime = Calculations.locationAndTimestampOfPia(Calculations.DATA_FORMAT_CURRENT_VERSION, piaText, System.currentTimeMillis(), null, true);
                } catch (RuntimeException rex) {
                    if (txtInvalidPiaDataPre == null) {
                        txtInvalidPiaDataPre = getString(R.string.message_import_invalid_pia_data_pre);
                    }
                    infoTitle = txtInvalidPiaDataPre;
                    infoText = piaText;
                    extraInfo = rex.getMessage();
                }
                if (geoAndTime != null) {
                    // Index 0 holds the packed location and index 1 the timestamp.
                    this.geodata = geoAndTime[0];
                    this.timestamp = geoAndTime[1];
                    displayPiaData(piaText);
                }
            } else {
                if (txtNoPiaData == null) {
                    txtNoPiaData = getString(R.string.message_import_txt_no_pia_data);
                }
                infoTitle = txtNoPiaData;
                // show the intent's info
                infoText = ComponentUtil.infoOf(intent, null);
            }
        }

        // Only the error paths set infoTitle, so a successful decode never reaches this.
        if (infoTitle != null) {
            displayErrorInfo(infoTitle, infoText, extraInfo);
        }
    }

    @Override
    protected  void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, when the spinner is filled; the user is matched by its toString
        // text, and if it is not in the list the selection stays unchanged.
        if (assignedUser != null) {
            // look in spinner list for assigned user
            int pos = avPiaUser.getAdapter().getPosition(assignedUser.toString());
            if (pos >= 0) {
                avPiaUser.setSelection(pos);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // insert user manager
        outState.putSerializable(CommonConstants.KEY_USER_MANAGER, userManager);
        outState.putSerializable(KEY_ASSIGNED_USER, assignedUser);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled contact pick arrives here and is only logged.
        if (resultCode != RESULT_OK) {
            Log.w(TAG, "onActivityResult(request code: " + requestCode + ", result code: " + resultCode + ", data) - data = " + data);
            return;
        }

        switch (requestCode) {
            case SUB_CONTACT_APP:
                Uri contactUri = data.getData();
                if (contactUri != null) {
                    // The projection asks for exactly two columns, display name and phone number,
                    // which the column check below relies on.
                    String[] selection = new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor rows = getContentResolver().query(contactUri, selection, null, null, null);
                    // An empty cursor leaves editName and editNumber unchanged, so onResume opens
                    // no dialog.
                    if (rows.moveToFirst()) {
                        // use only the very first row
                        int columns = rows.getColumnCount();
                        if (columns == 2) {
                            editName = rows.getString(0);
                            editNumber = rows.getString(1);
                        } else {
                            Log.w(TAG, "onActivityResult - query, first row with " + columns + " columns != 2");
                        }
                        // Extra rows are only logged; the first row has already been used.
                        int rowCount = rows.getCount();
                        if (rowCount != 1) {
                            Log.w(TAG, "onActivityResult - query, with " + rowCount + " rows != 1");
                        }
                    }
                    rows.close();
                }
                break;
            default:
                Log.w(TAG, "onActivityResult(...) - called with unknown request code: " + requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // add contact if exists
        if (editName != null || editNumber != null) {
            // onActivityResult runs before onResume, so the picked contact reaches the add dialog
            // here; both fields are then cleared so a later resume does not add it again.
            addUser(editName, editNumber);
            editName = null;
            editNumber = null;
        }
    }

    @Override
    protected void onStop() {
        if (dialogs != null) {
            dialogs.reset();
        }
        // Persists users added or assigned during this visit before the activity leaves the
        // screen.
        if (userManagerChanged) {
            saveUserManagerCurrentState();
        }
        super.onStop();
    }

    @Override
    public void dialogResult(ListManagerDialogs.DialogType type, User dialogData, boolean success) {
        switch (type) {
            case ADD:
                if (success) {
                    userManagerChanged = true;
                    ArrayAdapter<String> assigners = avPiaUser.getAdapter();
                    // The last entry is always the new-contact item, so inserting at count - 1
                    // keeps it at the end; e.g. [no assignment, A, B, new] has count 4, so the new
                    // user goes to index 3, giving [no assignment, A, B, X, new], unsorted.
                    int newUserPos = assigners.getCount() - 1;
                    assigners.insert(dialogData.toString(), newUserPos);
                    assigners.notifyDataSetChanged();
                    // The new user becomes the assignment at once, whatever the spinner shows.
                    this.assignedUser = dialogData;
                    this.txvAssign.setText(CommonConstants.PIA_USER_PRE + dialogData.name());
                }
                break;
            // Only ADD results are handled; any other type is logged and shown as a toast.
            default: {
                String errText = type + " - Dialog result currently not supported by " + TAG;
                Log.w(TAG, "dialogResult(...) " + errText);
                dialogs.displayToast(errText);
            }
        }
    }

    /**
     * The three texts go into the location and assignment fields, and the assignment and
     * additional-text controls are hidden because there is nothing to import.
     */
    private void displayErrorInfo(String info, String text, String extra) {
        txvLocationTitle.setText(TextUtil.normalize(info));
        txvLocation.setText(TextUtil.normalize(text));
        txvAssign.setText(TextUtil.normalize(extra));

        txvAssignTitle.setVisibility(View.GONE);
        avPiaUser.setVisibility(View.GONE);
        txvAddTitle.setVisibility(View.GONE);
        txeAdd.setVisibility(View.GONE);
    }

    private void displayPiaData(String piaAdditionalText) {
        if (txtLocation == null) {
            txtLocation = getString(R.string.location);
        }
        txvLocationTitle.setText(txtLocation);
        txvAssignTitle.setVisibility(View.VISIBLE);
        avPiaUser.setVisibility(View.VISIBLE);
        txvAddTitle.setVisibility(View.VISIBLE);
        txeAdd.setVisibility(View.VISIBLE);

        // upper 32 bits latitude, lower 32 bits longitude
        int latIntVal = (int)((this.geodata & Calculations.FIRST_32_BIT_MASK) >> 32);
        int lonIntVal = (int)(this.geodata & Calculations.LAST_32_BIT_MASK);

        // Reads the stored manager only when none was restored from the saved state; a read
        // failure is logged and handled by the fallback below.
        if (userManager == null) {
        	// assume there exists a UserManager
        	datastore = DataStore.instanceFor(this);
        	try {
        		userManager = (UserManager)datastore.storedSerializable(CommonConstants.USER_MANAGER_STORE);
        	} catch (Exception ex) {
        		Log.w(TAG, "onCreate(...) - read stored serializable 'Pia.pum'", ex);
        	}
        }
		if (userManager == null) {
			// With no stored manager the list starts empty; a new user marks it changed, and it is
			// then saved.
			userManager = new UserManager(Locale.getDefault());
		}

        User[] userArray;
        if (userManager == null) {
            userArray = new User[0];
        } else {
            userArray = userManager.currentUsers();
            Arrays.sort(userArray, CommonConstants.PIA_USER_COMPARATOR_BY_NAMES);
        }
        this.txvLocation.setText(GeographicUtil.locationToString(de.evtevo.jm.geo.Calculations.intToDegree(latIntVal), de.evtevo.jm.geo.Calculations.intToDegree(lonIntVal)));
        this.txvAssign.setText(CommonConstants.PIA_USER_PRE + DEFAULT_ASSIGNMENT_TEXT);
        if (txtNotAssignUser == null) {
            txtNotAssignUser = getString(R.string.message_import_txt_no_assignment);
        }
        if (txtNewUser == null) {
            txtNewUser = getString(R.string.message_import_new_contact);
        }

        // Layout is fixed: the no-assignment text first, the sorted users, and the new-contact
        // text last, hence capacity 2 + users; dialogResult and the selection listener depend on
        // this order.
        List<String> assignUsers = new ArrayList<String>(2+userArray.length);
        assignUsers.add(txtNotAssignUser);
        for (User user : userArray) {
            assignUsers.add(user.toString());
        }
        assignUsers.add(txtNewUser);

        ArrayAdapter<String> userChoices = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, assignUsers);
        userChoices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        avPiaUser.setAdapter(userChoices);

        // The additional text is whatever follows the second word; e.g. "ab  cd ef g" finds the
        // first space at 2, skips to 4, finds the next space at 6, and the field gets "ef g".
        String addText = piaAdditionalText;
        int addLen = addText.length();
        int spacePos = addText.indexOf(' '); // end of the first word
        // skip additional spaces
        while (spacePos > 0 && spacePos < addLen && addText.charAt(spacePos) == ' ') {
            spacePos++;
        }
        // If the first indexOf found nothing, spacePos is -1. Here it counts as 0 and finds no space
        // again, so the field stays empty.
        spacePos = addText.indexOf(' ', spacePos); // maybe not found (no additional text)
        // additional text starts after the second word
        if (spacePos > 0) {
            this.txeAdd.setText(addText.substring(spacePos).trim());
        }

        if (dialogs == null) {
            // Created once with the current manager, so users added through the dialogs land in
            // the same manager that is saved.
            dialogs = new ContactListDialogs(userManager, this, SUB_CONTACT_APP);
        }

        btnImport.setEnabled(true); // because we have valid data
    }

    private void addUser() {
        // Used when the new-contact entry is selected, so no contact data is passed to the dialog.
        addUser(null, null);
    }

    private void addUser(String name, String number) {
        dialogs.addUser(name, number);
    }

    private void saveUserManagerCurrentState() {
    	// Without pending changes nothing is written, so calling this from both onStop and import
    	// is cheap.
    	if (! userManagerChanged) {
    		return;
    	}
		if (datastore == null) {
			datastore = DataStore.instanceFor(this);
		}
		try {
			datastore.store(CommonConstants.USER_MANAGER_STORE, userManager, true);
			// Cleared only after the store succeeds; on an exception the flag stays set for the
			// next attempt.
			userManagerChanged = false;
		} catch (Exception ex) {
			Log.w(TAG, "saveUserManagerCurrentState() - store user manager 'Pia.pum'", ex);
		}
    }

    private class ButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View clicked) {
            if (clicked == btnCancel) {
                finish();
            } else if (clicked == btnImport) {
                LocationInfo oldLocationInfo = null;
                // Unpacked the same way as in displayPiaData so the stored location matches the
                // one displayed.
                int latVal = (int)((geodata & Calculations.FIRST_32_BIT_MASK) >> 32);
                int lonVal = (int)(geodata & Calculations.LAST_32_BIT_MASK);
                if (timestamp == Long.MIN_VALUE) {
                    timestamp = System.currentTimeMillis();
                }
                // The label text, prefix plus user name or the default text, is saved with the
                // location as its assignment description.
                String assignedText = txvAssign.getText().toString();
                String additionalText = txeAdd.getText().toString().trim();
                FixLocationInfo newLocationInfo = new FixLocationInfo(de.evtevo.jm.geo.Calculations.intToDegree(latVal), de.evtevo.jm.geo.Calculations.intToDegree(lonVal), assignedText, additionalText, timestamp);
                // Only an assigned user gets the location; their previous location is kept so the
                // map can show both, and the manager is saved at once because finish follows.
                if (assignedUser != null) {
                    oldLocationInfo = assignedUser.currentLocation();
                    assignedUser.currentLocation(newLocationInfo);
                    userManagerChanged = true;
                    saveUserManagerCurrentState();
                }
				Intent singleShowing = new Intent(MessageImportActivity.this, CLASS_MAP_ACTIVITY);
				if (oldLocationInfo != null) {
                    // old location info can only exist if assigned user is returned
					singleShowing.putExtra(CommonConstants.KEY_PIA_USER_OLD_LOCATION, oldLocationInfo);
				}
				singleShowing.putExtra(CommonConstants.KEY_PIA_USER_LOCATION, newLocationInfo);
            	MessageImportActivity.this.startActivity(singleShowing);
            	// Finishing after starting the map keeps Back from returning to this import
            	// screen.
            	finish();
            } else {
                // Only the two buttons register this listener, so any other view means a listener
                // was wired without a matching branch.
                throw new IllegalStateException("missing click functionality for " + clicked);
            }
        }
    }

    private class AdapterViewSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent == avPiaUser) {
                String selected = avPiaUser.getSelectedItem().toString();
                // Choosing the new-contact entry opens the add dialog, whose result arrives in
                // dialogResult.
                if (txtNewUser.equals(selected)) {
                    // new User
                    MessageImportActivity.this.addUser();
                } else {
                    // rindex of '/'
                    int slashPos = selected.lastIndexOf(User.NAME_NUMBER_DELIM);
                    String user = (slashPos == -1) ? DEFAULT_ASSIGNMENT_TEXT : selected.substring(0, slashPos).trim();
                    MessageImportActivity.this.assignedUser = (slashPos == -1) ? null : MessageImportActivity.this.userManager.currentUserByName(user);
                    MessageImportActivity.this.txvAssign.setText(CommonConstants.PIA_USER_PRE + user);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (parent == avPiaUser) {
                // With nothing selected the location is left unassigned, as with the no-assignment
                // entry.
                MessageImportActivity.this.assignedUser = null;
                MessageImportActivity.this.txvAssign.setText(CommonConstants.PIA_USER_PRE + DEFAULT_ASSIGNMENT_TEXT);
            }
        }
    }
}
