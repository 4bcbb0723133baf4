/*
 * Lists the stored contacts ordered by location timestamp and then by name, and lets the user add,
 * edit or delete them or send the location from the starting intent to the selected contact. The
 * UserManager comes from saved instance state or the data store, is changed through
 * ContactListDialogs, and its results return through dialogResult, which updates the adapter and
 * sets userChanged. onStop and finish write the manager back when it changed and hand the queued
 * locations of edited or deleted users to the caller as the activity result. The selected row
 * index decides whether the Edit and Send buttons are enabled.
 */
package de.evtevo.pia;

import static de.evtevo.pia.CommonConstants.*;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toolbar;

import de.evtevo.and.general.app.ComponentUtil;
import de.evtevo.and.general.app.ListManagerDialogs;
import de.evtevo.and.general.app.ListManagerDialogs.DialogType;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.pia.data.Calculations;
import de.evtevo.pia.data.DataStore;
import de.evtevo.pia.data.User;
import de.evtevo.pia.data.UserManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * This is the list of way users to this current pia.
 */
public class ContactListActivity
extends ListActivity
implements ListManagerDialogs.Caller<User>
{
    
    /**
     * Log tag, also used in the message for unsupported dialog operations.
     */
    static final private String TAG = ContactListActivity.class.getSimpleName();
    
    // the sub activities
    private final static int SUB_CONTACT_APP = 1;
    
    /**
     * The comparator used to order the list entries.
     */
    static final Comparator<User> 
        LIST_ENTRY_COMPARATOR = CommonConstants.PIA_USER_COMPARATOR_BY_LOCATION_TS_AND_NAMES;
    
    /**
     * Reads and writes the user manager under USER_MANAGER_STORE.
     */
    private DataStore datastore;
    /**
     * Shared with the dialogs; the adapter holds its own sorted list of the users taken at
     * creation.
     */
    private UserManager userManager;
    /**
     * Set by every successful add, edit or delete and cleared by saveCurrentState, so a change is
     * stored once even though both onStop and finish try to save.
     */
    private boolean userChanged;
    /**
     * Location to send, taken from the starting intent; while it is null sendLocation does
     * nothing.
     */
    private LocationInfo pia;
    /**
     * May stay null after onCreate; sendLocation then uses DEFAULT_LOCATION_DATA_SEND_FORMAT.
     */
    private Calculations.LocationDataSendformat sendFormat;
    private CommonConstants.SendMessenger sendMessenger;
    /**
     * These are the locations of users that were edited or deleted. They go back to the caller
     * under KEY_LOCATIONS_TO_DELETE; each result set holds all of them.
     */
    private LocationInfo[] locationsToDelete;
    
    // to cache contact input with result from native app
    private String editName, editNumber;
    
    // the current selection
    private int selectedIndex;
    
    /**
     * Holds the displayed users and their cached row views; selectedIndex is a position in this
     * adapter.
     */
    private ContactListAdapter adapter;
    /**
     * Gets SUB_CONTACT_APP as request code; onActivityResult handles that code.
     */
    private ContactListDialogs dialogs;
    
    /**
     * Enabled only while a row is selected, see updateButtons.
     */
    private Button btnEdit, btnSend;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        
        // first get the data store
        datastore = DataStore.instanceFor(this);
        
        // firstly user list
        if ( savedInstanceState != null ) {
            // A saved bundle wins over the stored copy, so changes not yet stored survive
            // recreation of the activity.
            userManager = (UserManager) savedInstanceState.getSerializable( KEY_USER_MANAGER );
        }
        if ( userManager == null ) {
            // A failed read is only logged; the fresh manager created below takes over.
            try {
                userManager = (UserManager) datastore.storedSerializable( USER_MANAGER_STORE );
            }
            catch ( Exception exc ) {
                Log.w(TAG, "onCreate(...) - read stored serializable '" + USER_MANAGER_STORE + "'", exc);
            }
        }
        User[] users;
        // Neither the bundle nor the store gave a manager, so start empty with the device's
        // default locale.
        if ( userManager == null ) {
            userManager = new UserManager( Locale.getDefault() );
            users = new User[0];
        }
        else {
            users = userManager.currentUsers();
            // Sorted with the same comparator the add and edit results use, so the initial order
            // matches later inserts.
            Arrays.sort( users, LIST_ENTRY_COMPARATOR );
        }
        
        dialogs = new ContactListDialogs( userManager, this, SUB_CONTACT_APP );
        adapter = new ContactListAdapter( this, users );
        setListAdapter( adapter );
        // -1 means no row is selected; the buttons are disabled below to match.
        selectedIndex = -1;
        
        Intent intent = getIntent();
        if ( intent != null ) {
            // Missing extras come back as null, so each of these fields may stay null.
            pia = (LocationInfo) intent.getSerializableExtra(KEY_PIA_LOCATION);
            Log.d( TAG, "onCreate() - pia = " + pia );
            
            sendFormat = (Calculations.LocationDataSendformat) intent.getSerializableExtra(PREF_PIA_LOCATIONS_SEND_FORMAT);
            sendMessenger = (CommonConstants.SendMessenger) intent.getSerializableExtra(PREF_PIA_LOCATIONS_SEND_MESSENGER);
        }
        Log.d( TAG, "onCreate() - sendMessenger = " + sendMessenger );
        // No messenger in the intent, so SMS is used as the default.
        if ( sendMessenger == null ) {
            sendMessenger = DEFAULT_LOCATION_DATA_SEND_MESSENGER;
        }
        
        Toolbar actionBar = findViewById(R.id.phonenumber_toolbar);
        actionBar.setSubtitle( R.string.wayuser_list_headline );
        setActionBar( actionBar );
        
        // One listener serves both buttons and tells them apart by view identity.
        ButtonListener buttonListener = new ButtonListener();
        btnEdit = findViewById( R.id.wayuser_list_btnEdit );
        btnEdit.setEnabled( false );
        btnEdit.setOnClickListener( buttonListener );
        
        btnSend = findViewById( R.id.wayuser_list_btnSend );
        btnSend.setEnabled( false );
        btnSend.setOnClickListener( buttonListener );
    
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.activity_contact_list, menu );
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Captures the interaction with the overflow menu.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean done = false;
        switch ( item.getItemId() ) {
            
            case R.id.contact_list_add_user:
                addUser();
                done = true;
                break;
            
            case R.id.contact_list_delete:
                deleteUser();
                done = true;
                break;
        }
        
        // Unhandled items go to the framework default.
        return ( done ) ? true : super.onOptionsItemSelected( item );
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {
        // Clicked rows always have a cached view, so markSelected in setSelected finds it.
        setSelected( position );
    }

    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState ) {
        // The whole manager goes into the bundle, so it must stay Serializable.
        savedInstanceState.putSerializable( KEY_USER_MANAGER, userManager );
        super.onSaveInstanceState( savedInstanceState );
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {

        // A cancelled pick is logged and ignored; data may be null then.
        if ( resultCode != Activity.RESULT_OK ) {
            Log.w( TAG, "onActivityResult(request code: " + requestCode + ", result code: " + resultCode + ", data) - data = " + data );
            return;
        }

        switch ( requestCode ) {
            
            case SUB_CONTACT_APP:
                Uri contactData = data.getData();
                if ( contactData != null ) {
                    String[] 
                        columns = new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        };

                    // The projection fixes the column order: index 0 is the display name, index 1
                    // the phone number.
                    Cursor query = 
                        getContentResolver().query( contactData, columns, null, null, null );
                    if ( query.moveToFirst() ) {
                        int 
                            columnCount = query.getColumnCount();
                        // Only a two-column row fills the cached name and number.
                        if ( columnCount == 2 ) {
                            editName = query.getString( 0 );
                            editNumber = query.getString( 1 );
                        }
                        else {
                            Log.w( TAG, "onActivityResult - query, first row with " + columnCount + " columns != 2" );
                        }
                        int 
                            rowCount = query.getCount();
                        // Only the first row is used; any other row count is just logged.
                        if ( rowCount != 1 ) {
                            Log.w( TAG, "onActivityResult - query, with " + rowCount + " rows != 1" );
                        }
                    }
                    query.close();
                }
                break;

            default:
                Log.w( TAG, "onActivityResult(...) - called with unknown request code: " + requestCode );
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // after return from native contact activity handle any results
        if ( editName != null || editNumber != null ) {
            // handle the results from native contact activity
            addUser( editName, editNumber );
            // Cleared so the add dialog opens only once per pick; onActivityResult runs before
            // onResume, which is why the values are picked up here.
            editName = null;
            editNumber = null;
        }
    }

    @Override
    protected void onStop() {
        // onStop and finish both save and set the result. The user flag is reset on the first run,
        // so each change is stored once; the result always holds every queued location.
        if ( dialogs != null ) {
            dialogs.reset();
        }
        
        // handle any changes
        if ( userChanged ) {
            // Stored only when something changed since the last save.
            saveCurrentState();
        }

        if ( locationsToDelete != null ) {
            // The result is set again on each stop so it holds every location queued so far.
            setResultForCaller();
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.d( TAG, "onBackPressed()" );
        super.onBackPressed();
        // Both paths end in finish, which saves and sets the result; the userChanged flag keeps a
        // change from being stored twice.
        finish();
    }

    @Override
    public void finish() {

        // handle any changes
        if ( userChanged ) {
            // Saved before super.finish so the data store is current when the caller resumes.
            saveCurrentState();
        }

        if ( locationsToDelete != null ) {
            // The result must be set before super.finish, or the caller would not receive it.
            setResultForCaller();
        }

        super.finish();
    }

    @Override
    public void dialogResult( DialogType operation, User listEntry, boolean success ) {
        // Edit and delete act on the row at selectedIndex, not on the listEntry argument, so the
        // selection must still point at the edited user.
        switch ( operation) {
            
            case ADD:
                // getPosition below zero keeps a user that is already listed from being added
                // twice.
                if ( success && adapter.getPosition( listEntry ) < 0 ) {
                    // The selection follows its user, whose row may move with the sort.
                    User selected = ( selectedIndex < 0 ) ? null : adapter.getItem( selectedIndex );
                    adapter.add( listEntry );
                    adapter.sort( LIST_ENTRY_COMPARATOR );
                    if ( selected != null ) {
                        // Example: the selected user is at row 2 and the new user sorts to row 0,
                        // so the selected user moves to row 3 and selectedIndex becomes 3.
                        selectedIndex = adapter.getPosition( selected );
                    }
                    userChanged = true;
                }
                break;

            case EDIT:
                if ( selectedIndex >= 0 && success ) {
                    
                    User toChangeEntry = adapter.getItem( selectedIndex );
                    // The old entry's location is queued before removal because the edited entry
                    // replaces it in the list.
                    addUsersLocationToDeleteList( toChangeEntry );
                    adapter.removeItem( toChangeEntry );

                    // add new changed entry
                    if ( adapter.getPosition( listEntry ) < 0 ) {
                        adapter.add( listEntry );
                        adapter.sort( LIST_ENTRY_COMPARATOR );
                    }
                    userChanged = true;

                    // no new selection made
                    resetSelected();
                }
                break;
                
            case DELETE:
                if ( selectedIndex >= 0 && success ) {
                    
                    User toRemoveEntry = adapter.getItem( selectedIndex );
                    // The location is queued so the caller can remove it as well.
                    addUsersLocationToDeleteList( toRemoveEntry );
                    adapter.removeItem( toRemoveEntry );
                    userChanged = true;

                    // no new selection made
                    resetSelected();
                }
                break;
                
            // unsupported by this listener
            default:
                // Any other operation is reported both in the log and as a toast.
                String info = operation + " - Dialog result currently not supported by " + TAG;
                Log.w( TAG, "dialogResult(...) " + info );
                dialogs.displayToast( info );
                break;
        }

    }

    /**
     * Grows the array by one per call; users without a location add nothing. Example: two queued
     * locations are copied into an array of three and the new one goes to index 2.
     */
    private void addUsersLocationToDeleteList( User toRemoveEntry ) {
        LocationInfo dltLocation = toRemoveEntry.currentLocation();
        if ( dltLocation != null ) {
            if ( locationsToDelete == null ) {
                locationsToDelete = new LocationInfo[] { 
                    dltLocation 
                };
            }
        	else {
        		int oldSize = locationsToDelete.length;
        		locationsToDelete = Arrays.copyOf( locationsToDelete, oldSize + 1 );
        		locationsToDelete[ oldSize ] = dltLocation;
        	}
        }
    }

    private void setSelected( final int position ) {
        if ( position < 0 ) {
            resetSelected();
        }
        else {
            // markSelected throws IllegalArgumentException when the row has no cached view yet.
            adapter.markSelected( position );
            selectedIndex = position;
            updateButtons();
        }
    }

    /**
     * Clears only the index and the buttons; the adapter's check mark is left as it is.
     */
    private void resetSelected() {
        
        // clear selection
        selectedIndex = -1;
        updateButtons();
    }

    private void updateButtons() {

        // Both buttons act on the selected row, so they share one enabled state.
        boolean enable = ( selectedIndex >= 0 );
        btnEdit.setEnabled( enable );
        btnSend.setEnabled( enable );
       
    }

    private void addUser() {
        // Null name and number go the same path that onResume uses with the values picked in the
        // contacts app.
        addUser( null, null );
    }

    private void addUser( String name, String number ) {
        dialogs.addUser( name, number );
    }

    private void editUser() {
        // Without a selection there is no user to edit.
        if ( selectedIndex < 0 ) {

            // nothing to do
            return;
        }

        User currentEntry = adapter.getItem( selectedIndex );
        dialogs.edit( currentEntry );
    }

    private void deleteUser() {
        // Without a selection there is no user to delete.
        if ( selectedIndex < 0 ) {

            // nothing to do
            return;
        }

        User toRemoveEntry = adapter.getItem( selectedIndex );
        dialogs.delete( toRemoveEntry );
    }
    
    /**
     * Launch the message app.
     *  
     * @param sendMessenger - send to this user by a known messaging service ...
     *  (a messaging service may contain an SMS messenger)
     */
    private void sendLocation( SendMessenger sendMessenger ) {
        // Without a location to send the button does nothing.
        if ( pia == null ) {

            // nothing to do
            return;
        }
        
        // The Send button is enabled only while selectedIndex is at least 0, so the lookup has a
        // row.
        String number = adapter.getItem( selectedIndex ).number();
        String countryCode;
        
        // leading '+' -> no country code prefix
        // leading digit -> country code prefix
        // leading ANY -> remove country code prefix (if are any)
        char firstChar = number.charAt( 0 );
        // A number starting with '+' or a digit is taken as is; any other start loses the local
        // country code if the number begins with it, and the rest is trimmed.
        boolean isCleanOrPreCode = ( firstChar == '+' ) || ( Character.isDigit( firstChar ) );
        
        if ( ! isCleanOrPreCode  
            && 
            number.startsWith( ( countryCode = userManager.localCountryCode() ) ) ) {
            number = number.substring( countryCode.length() ).trim();
        }
        
        // All whitespace is removed, e.g. "+12 345 678" becomes "+12345678".
        number = number.replaceAll( "\\s", "" );
                
        if ( sendFormat == null ) {
            sendFormat = DEFAULT_LOCATION_DATA_SEND_FORMAT;
        }
        // The message combines the current data prefix, the location and the send format.
        String piaMsg = Calculations.piaOf( Calculations.DATA_FORMAT_CURRENT_PREFIX, pia, sendFormat );
        
        // send the location to a user
        Intent intent =
            ( sendMessenger == null ) 
            ? null 
            : sendMessenger.startIntentFor( number, piaMsg );

        // resolveActivity returns null when no installed app handles the intent; showing an error
        // here avoids startActivity failing on it.
        if ( intent == null || intent.resolveActivity(getPackageManager()) == null) {
            // no messenger application available to send to phone number
            String info = ComponentUtil.infoOf( intent,
                new StringBuilder( "No app for send location by " ).append( sendMessenger ).append( " to " ).append( number )
                    .append( "\n\nIntent \n" ) );
            dialogs.displayError(info);
        }
        else {
            startActivity(intent);
        }
        // The selection is cleared whether or not a messenger was started.
        resetSelected();
    }
    
    private void saveCurrentState() {
        if ( userChanged ) {
            // The flag is cleared even when storing fails, so a failed store is not retried on the
            // next stop.
            try {
                datastore.store( USER_MANAGER_STORE, userManager, true );
            }
            catch ( IllegalStateException ise ) {
                Log.w( TAG, "saveCurrentState() - store pia-user-manager", ise );
            }
            
            userChanged = false;
        }
    }
    
    private void setResultForCaller() {
        if ( locationsToDelete != null ) {
            // The array field is kept, so a later result still holds locations queued before an
            // earlier stop.
            Intent intent = new Intent();
            // The field keeps its locations, so a later result still holds those queued before
            // an earlier stop.
            intent.putExtra( KEY_LOCATIONS_TO_DELETE, locationsToDelete );
            setResult( Activity.RESULT_OK, intent );
        }
    }
    
    private class ButtonListener
    implements View.OnClickListener {

        @Override
        public void onClick( View view ) {
            // Send uses the messenger chosen in onCreate from the intent or the default.
            if ( view == btnEdit )
                editUser();
            
            else if ( view == btnSend )
                sendLocation( sendMessenger );
        }
        
    }

}
