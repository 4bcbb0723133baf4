/*
 * Shows stored points and lines on a map and lets the user fetch the GPS position, draw a direct
 * line from the current point to a long-pressed one, open an external route, pass the current
 * point to the contact list, import clipboard data and export all points as GPX. One
 * LocationViewManager holds all points and lines. It moves through the saved-instance bundle, the
 * location-list intent and the DataStore, each time with its map listener detached until onResume
 * attaches it again. Changes set locationsChanged, and saveCurrentState stores the manager when
 * that flag, the center or the zoom has changed.
 */
package de.evtevo.pia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.Toolbar;

import de.evtevo.and.general.app.CommonDialogs;
import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.common.util.NumberUtil;
import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.Calculations;
import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.FixLocationPath;
import de.evtevo.jm.geo.GeographicUtil;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.Sphere;
import de.evtevo.jm.geo.map.LocationViewManager;
import de.evtevo.jm.geo.map.MapProvider;
import de.evtevo.jm.geo.map.MapType;
import de.evtevo.jm.geo.map.MapView;
import de.evtevo.jm.geo.map.MapViewListener;
import de.evtevo.jm.geo.map.PointType;
import de.evtevo.pia.data.DataStore;
import de.evtevo.pia.file.FileUtil;
import de.evtevo.pia.geo.map.AndroidMapViewManager;
import de.evtevo.pia.geo.map.AndroidMapViewProvider;
import de.evtevo.pia.geo.map.MapViewFragment;
import de.evtevo.pia.pref.PiaPreferenceActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Activity for interacting with a map view.
 */
public class MapActivity extends Activity {

    //*    //*    constants, objects and methods for all instances    //*    //

    private static final String TAG = MapActivity.class.getSimpleName();

    /**
     * Target screens opened from the menu and the buttons. Settings, location list and contact
     * list are started for a result; the import screen is started without one.
     */
    private static final Class CLASS_SETTINGS = PiaPreferenceActivity.class;
    private static final Class CLASS_LOCATION_LIST = LocationListActivity.class;
    private static final Class CLASS_PIA_CONTACT_LIST = ContactListActivity.class;
    private static final Class CLASS_PIA_DATA_IMPORT = MessageImportActivity.class;

    private static final String TAG_MAP_FRAGMENT = "Map";
    private static final String KEY_LOCATION_UPDATE_REQUESTED = "location_updated_request";
    private static final String KEY_CURRENT_MAP_TYPE = "current_map_type";

    /**
     * Request codes that onActivityResult switches on to tell which screen has returned.
     */
    private static final int SUB_SETTINGS = 1;
    private static final int SUB_LOCATION_LIST = 2;
    private static final int SUB_PIA_CONTACT_LIST = 3;

    /**
     * 30,000,000 ns is 30 ms. findCurrentLocation drops a last known GPS fix unless its
     * elapsed-realtime stamp is at least this much later than the fix accepted before.
     */
    private static final long LOCATION_MAX_VALID_NS = 30000000L; // 30 ms
    /**
     * Zoom level used when a location from the intent or a new current position is shown.
     */
    private static final int DISPLAY_ZOOM = 16;

    /**
     * File-name stamps for the GPX export, from day precision down to seconds. exportPOIs tries
     * them in this order until a name is free.
     */
    private static final DateFormat YEAR_MONTH_DAY = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat YEAR_MONTH_DAY_HOUR_MINUTE = new SimpleDateFormat("yyyyMMdd'T'HHmm");
    private static final DateFormat YEAR_MONTH_DAY_HOUR_MINUTE_SECOND = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    /**
     * Sort order for the GPX export. Null entries go last, and entries whose timestamp is
     * Long.MIN_VALUE (no time) come after the timed ones. Timed entries are newest first, and two
     * untimed entries are ordered by name. Example: timestamps 5 and 9 sort as 9, 5, and an
     * untimed entry follows both.
     */
    private static final Comparator<LocationInfo> LOCATIONINFO_COMPARATOR = (l1, l2) -> {
        if (l1 == null) {
            return 1;
        }
        if (l2 == null) {
            return -1;
        }
        boolean l2NoTime = l2.timestamp() == Long.MIN_VALUE;
        if (l1.timestamp() == Long.MIN_VALUE) {
            if (l2NoTime) {
                // Both entries are untimed, so they are ordered by name. A null first name sorts
                // first; a null second name with a non-null first name makes String.compareTo
                // throw NullPointerException.
                String l1Name = l1.name();
                return (l1Name == null ? -1 : l1Name.compareTo(l2.name()));
            }
            return 1;
        }
        if (l2.timestamp() == Long.MIN_VALUE) {
            return -1;
        }
        // The arguments are swapped so that larger, later timestamps come first.
        return Long.compare(l2.timestamp(), l1.timestamp());
    };

    /** Creates a direct line path between the given locations.
     * @param previous previous location
     * @param current current location
     * @param lineBaseDescription base description
     * @return path between the given points with assigned name and description
     */
    public static LocationPath createDirectLine (LocationInfo previous, LocationInfo current,
            String lineBaseDescription) {
        // The joined text puts the delimiter between the two point names, so "A" and "B" give "A",
        // delimiter, "B". Together with the base description it goes to Calculations.shortestLine
        // with the WGS-84 sphere, fixed numeric arguments and the current time.
        String name = previous.name() + " " + CommonConstants.LINE_TEXT_DELIM + " " + current.name();
        return Calculations.shortestLine(previous, current, lineBaseDescription,
                name, (Sphere) Calculations.WGS_84, 0.1, 10, System.currentTimeMillis());
    }

    //*    //*    constants, objects and methods for instances of this activity    //*    //

    private Sphere earthModel = (Sphere) Calculations.WGS_84;
    private Button btnSendLocation;
    private ImageButton imbShowCurrentLocation;
    /**
     * Map fragment found by its tag or created in onCreate. It stays null when the provider yields
     * none, and the manager then gets no map view.
     */
    private MapViewFragment<LocationInfo, ?, ?, ?, ?, LocationPath> mapfragment;

    private DataStore datastore;
    /**
     * Holds every point and line shown on the map. It is restored from the bundle or the
     * DataStore, or created fresh, and is replaced by the copy the location list returns.
     */
    private LocationViewManager<LocationInfo, LocationPath> locationViewManager;
    /**
     * Long-click handler for points and lines. It is detached before each serialization of the
     * manager and attached again in onResume.
     */
    private MapViewListener<? super LocationInfo, ? super LocationPath> mapViewListener;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * True while a single GPS update is pending. onSaveInstanceState and onDestroy use it to
     * decide whether the listener must be removed, and it is carried across recreation through the
     * bundle.
     */
    private boolean requestLocationUpdate;
    /**
     * Fix last accepted by setCurrentLocation. It is the reference for how much newer a last known
     * fix must be.
     */
    private Location lastFoundGPSLocation;

    /**
     * Location or line returned by the location list. onResume centers it once and then clears it.
     */
    private LocationInfo locationToProcess;
    /**
     * Endpoints for the direct-line dialog: origin is the last current point and destination is
     * the long-pressed point.
     */
    private LocationInfo origin;
    private LocationInfo destination;
    /**
     * Line last long-pressed. The route dialog and the external route call use it.
     */
    private LocationPath selectedLine;
    /**
     * Dialogs are built on first use and reused; their message is replaced each time they are
     * shown.
     */
    private AlertDialog dialogLineTo;
    private AlertDialog dialogRouteTo;
    private DialogListener dialogListener;
    private CommonDialogs commonDialogs;

    /**
     * Set whenever points or lines change. saveCurrentState and the lifecycle methods check it to
     * decide whether the manager must be stored.
     */
    private boolean locationsChanged;
    /**
     * Map center (latitude, longitude) and zoom recorded at creation or at the last store.
     * saveCurrentState compares against them so that an unchanged view is not stored again.
     */
    private double[] viewCenterValues;
    private double viewStartZoom;
    /**
     * Null until checkPreferences reads the matching keys. sendLocation requests only the missing
     * ones before it starts the contact list.
     */
    private de.evtevo.pia.data.Calculations.LocationDataSendformat locationDataSendFormat;
    private CommonConstants.SendMessenger locationDataSendMessenger;
    /**
     * UI texts loaded from resources on first use and cached in these fields.
     */
    private String txtLocationCoordinates;
    private String txtButtonRouteExtern;
    private String txtNoCurrentLocation;
    private String txtDirectLine;
    private String txtDistance;

    /**
     * Line flags. singleLine hides all but the last displayed line; autoAdaptPiaLine redraws lines
     * from a moved current point; autoDeleteLines removes a point's lines together with the point.
     */
    private boolean singleLine;
    private boolean autoAdaptPiaLine;
    private boolean autoDeleteLines;

    private String txtCurrentLocation;
    private String txtNeedGpsPermission;
    private String txtNeedGpsEnabled;
    private String txtGpsUpdateRequested;
    private String txtCurrentLocationNotChanged;
    private String txtLocationPre;
    private String txtMissingGpsPermissionPre;

    private String txtImportSmsHintTitle;
    private String txtImportSmsHint;
    private String txtNeedStorePermission;
    private String txtExportPoiTitle;
    private String txtExportPoiSuccessPre;
    private String txtExportPoiErrorPre;
    private String txtDefaultBasicDir;

    private String txtStateNoCurrentLocationTitle;
    private String txtStateNoCurrentLocationMessage;

    /**
     * Builds the screen in a fixed order: texts and flags, then the manager, then the center and
     * zoom baseline, then the map fragment attached to the manager, then the buttons. The intent
     * extras come last because they need both the manager and the map.
     */
    protected void onCreate (Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(...) - savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        txtCurrentLocation = CommonConstants.PIA_PRE + getString(R.string.way_currentLocation);
        txtLocationPre = getString(R.string.way_location_pre);

        datastore = DataStore.instanceFor(this);
        // Resource defaults, overridden below by the saved bundle or the shared preferences.
        singleLine = getResources().getBoolean(R.bool.pia_pref_single_line);
        autoAdaptPiaLine = getResources().getBoolean(R.bool.pia_pref_line_auto_update);
        autoDeleteLines = getResources().getBoolean(R.bool.pia_pref_line_auto_delete);
        commonDialogs = new CommonDialogs(this);

        MapType mapType = null;
        // On recreation the flags, the manager and the map type come from the bundle written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            singleLine = savedInstanceState.getBoolean(
                    CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
            autoAdaptPiaLine = savedInstanceState.getBoolean(
                    CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE, autoAdaptPiaLine);
            autoDeleteLines = savedInstanceState.getBoolean(
                    CommonConstants.PREF_GUI_LINE_AUTO_DELETE, autoDeleteLines);

            locationViewManager = (LocationViewManager<LocationInfo, LocationPath>)
                    savedInstanceState.getSerializable(CommonConstants.KEY_LOCATION_VIEW_MANAGER);

            mapType = (MapType) savedInstanceState.getSerializable(KEY_CURRENT_MAP_TYPE);

        } else {    // fresh call (not re-initialized after destroy)

            // read current preferences and if none exist write the default preferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // An editor is created only if at least one of the three keys is missing. All three
            // flags are then written together with the default send format and messenger.
            SharedPreferences.Editor preferencesEditor = null;
            if (sharedPreferences.contains(CommonConstants.PREF_GUI_PIA_SINGLE_LINE)) {
                singleLine = sharedPreferences.getBoolean(
                        CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
            } else {
                preferencesEditor = sharedPreferences.edit();
            }
            if (sharedPreferences.contains(CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE)) {
                autoAdaptPiaLine = sharedPreferences.getBoolean(
                        CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE, autoAdaptPiaLine);
            } else {
                if (preferencesEditor == null) {
                    preferencesEditor = sharedPreferences.edit();
                }
            }
            if (sharedPreferences.contains(CommonConstants.PREF_GUI_LINE_AUTO_DELETE)) {
                autoDeleteLines = sharedPreferences.getBoolean(
                        CommonConstants.PREF_GUI_LINE_AUTO_DELETE, autoDeleteLines);
            } else {
                if (preferencesEditor == null) {
                    preferencesEditor = sharedPreferences.edit();
                }
            }
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean(CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
                preferencesEditor.putBoolean(
                        CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE, autoAdaptPiaLine);
                preferencesEditor.putBoolean(CommonConstants.PREF_GUI_LINE_AUTO_DELETE, autoDeleteLines);
                preferencesEditor.putString(CommonConstants.PREF_PIA_LOCATIONS_SEND_FORMAT,
                        CommonConstants.DEFAULT_LOCATION_DATA_SEND_FORMAT.name());
                preferencesEditor.putString(CommonConstants.PREF_PIA_LOCATIONS_SEND_MESSENGER,
                        CommonConstants.DEFAULT_LOCATION_DATA_SEND_MESSENGER.name());
                preferencesEditor.apply();
                // Re-reads the three flags just written. Send format and messenger stay null on
                // this path and are read later by sendLocation.
                checkPreferences(new String[] {
                        CommonConstants.PREF_GUI_PIA_SINGLE_LINE,
                        CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE,
                        CommonConstants.PREF_GUI_LINE_AUTO_DELETE
                });
            }
        }
        // Second source is the manager stored by saveCurrentState. A read failure is logged and
        // leads to a fresh manager.
        if (locationViewManager == null) {  // if not reloaded with savedInstanceState
            try {
                locationViewManager = (LocationViewManager<LocationInfo, LocationPath>)
                        datastore.storedSerializable(CommonConstants.LOCATION_VIEW_MANAGER_STORE);
            } catch (Exception ex) {
                Log.w(TAG, "onCreate(...) - read stored serializable 'Pia.lvm'", ex);
            }
        }
        // Last fallback: a new manager over an Android map view manager, with
        // onlySingleCurrentLocation set.
        if (locationViewManager == null) {
            AndroidMapViewManager wvmAndroid = new AndroidMapViewManager(
                    LocationInfo.class, LocationPath.class);
            locationViewManager = new LocationViewManager<>(LocationInfo.class, LocationPath.class,
                    wvmAndroid);
            locationViewManager.onlySingleCurrentLocation(true);
        }

        // Baseline for the change test in saveCurrentState.
        viewCenterValues = new double[2];
        locationViewManager.currentCenter(viewCenterValues);
        viewStartZoom = locationViewManager.currentZoom();

        mapViewListener = new LocationOnMapListener();

        // After recreation the fragment manager still holds the earlier map fragment under its
        // tag, so that fragment is reused and only shown. A new one is added only when none
        // exists.
        FragmentManager fragmentManager = getFragmentManager();
        // check if the map fragment already exists
        mapfragment = (MapViewFragment<LocationInfo,?,?,?,?,LocationPath>)
                fragmentManager.findFragmentByTag(TAG_MAP_FRAGMENT);
        MapProvider provider = MapProvider.GM;
        Log.d(TAG, "onCreate(...) -  map provider / type =  " + provider + " / " + mapType);
        if (mapfragment == null) {
            mapfragment = (new AndroidMapViewProvider()).viewFor(provider, mapType);
            if (mapfragment == null) {
                Log.w(TAG, "onCreate(...) - no map fragment for map provider " + provider);
            } else {
                fragmentManager.beginTransaction()
                        .add(R.id.map_map, mapfragment, TAG_MAP_FRAGMENT).commit();
            }
        } else {
            // Applies the map type saved in the bundle to the reused fragment.
            if (mapType != null) {
                mapfragment.setType(mapType);
            }
            fragmentManager.beginTransaction().show(mapfragment).commit();
        }

        if (mapfragment == null) {
            commonDialogs.displayAlertDialog("No map",
                    "could not create map fragment for provider " + provider);
        } else {
            locationViewManager.addMapView(mapfragment);
            locationViewManager.zoom(locationViewManager.currentZoom());
        }

        setActionBar((Toolbar) findViewById(R.id.map_toolbar));
        ButtonListener buttonListener = new ButtonListener();

        // Either button may be missing from the layout. The shared listener tells them apart by
        // reference.
        imbShowCurrentLocation = (ImageButton) findViewById(R.id.map_imbCurrentLocation);
        if (imbShowCurrentLocation != null) {
            imbShowCurrentLocation.setOnClickListener(buttonListener);
        }
        btnSendLocation = (Button) findViewById(R.id.map_btnSendLocation);
        if (btnSendLocation != null) {
            btnSendLocation.setOnClickListener(buttonListener);
        }
        // The intent can replace a user's location. The old one is removed first, with its lines
        // when auto-delete is on. The new one is then shown as a custom point at zoom 16 without
        // replacing an existing point.
        Intent intent = getIntent();
        if (intent != null) {
            LocationInfo old = (LocationInfo) intent.getSerializableExtra(CommonConstants.KEY_PIA_USER_OLD_LOCATION);
            if (old != null) {
                if (autoDeleteLines) {
                    locationViewManager.removeLinesFor(old);
                }
                locationViewManager.removeLocation(old);
            }
            LocationInfo location = (LocationInfo) intent.getSerializableExtra(CommonConstants.KEY_PIA_USER_LOCATION);
            if (location != null) {
                showAndSaveLocation(location, PointType.CUSTOM, 0, false, DISPLAY_ZOOM);
            }
        }
    }

    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_map, menu);
        return true;
    }

    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
        case R.id.map_menu_locationList :
            displayLocationList();
            return true;
        case R.id.map_menu_semdLocation :
            sendLocation();
            return true;
        case R.id.map_menu_currentLocation :
            findCurrentLocation();
            return true;
        case R.id.map_menu_importSMS :
            importLocationFromSMS();
            return true;
        case R.id.map_menu_exportPOI :
            exportPOIs();
            return true;
        // The settings screen returns its changed keys, which are handled under SUB_SETTINGS.
        case R.id.map_menu_settings :
            startActivityForResult((new Intent(this, CLASS_SETTINGS)), SUB_SETTINGS);
            return true;
        default :
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Repeats the GPS request that onSaveInstanceState cancelled. The manager and the listener are
     * created again because the recreated activity starts without them. A SecurityException is
     * logged, and the request flag stays true.
     */
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_LOCATION_UPDATE_REQUESTED)) {
                requestLocationUpdate = true;
                if (locationManager == null) {
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                }
                if (locationListener == null) {
                    locationListener = new UpdateListener();
                }
                try {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener,
                            getMainLooper());
                } catch (SecurityException ex) {
                    // the permission may have been withdrawn while this app was running
                    Log.w(TAG, "onRestoreInstanceState(...) - location_updated_request=true", ex);
                }
            }
        }
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Non-OK results are only logged. For OK results, the extras of the returned intent decide
        // what changes.
        if (resultCode != RESULT_OK) {
            Log.w(TAG, "onActivityResult(request code: " + requestCode + ", result code: "
                    + resultCode + ", data) - data = " + data);
        } else {
            Bundle bundle = (data == null ? null : data.getExtras());
            switch (requestCode){
            case SUB_SETTINGS :
                if (bundle != null) {
                    // The settings screen lists the changed preference keys under this extra name.
                    checkPreferences(
                            bundle.getStringArray("ForwardingPreferenceActivity_changedPreferenceKeys"));
                }
                break;
            case SUB_LOCATION_LIST :
                if (bundle != null) {
                    // The location list returns its own serialized manager, which replaces the
                    // current one. onResume reattaches the listener and the map fragment.
                    LocationViewManager<LocationInfo, LocationPath> lvm
                            = (LocationViewManager<LocationInfo, LocationPath>)
                            bundle.getSerializable(CommonConstants.KEY_LOCATION_VIEW_MANAGER);
                    if (lvm != null) {
                        locationViewManager = lvm;
                    }
                    locationToProcess = (LocationInfo) bundle.getSerializable(CommonConstants.KEY_LOCATION_TO_SHOW);
                    // A selected line is displayed immediately (hiding the previous one in
                    // single-line mode). Every selected location is centered later in onResume
                    // through locationToProcess.
                    if ((locationToProcess != null) && (locationToProcess instanceof LocationPath)) {
                        LocationPath selectedLine = (LocationPath)locationToProcess;
                        if (singleLine) {
                            LocationPath current = locationViewManager.lastDisplayedLine();
                            if ((current != null) && (! current.equals(selectedLine))) {
                                locationViewManager.setLineVisibility(current, false);
                            }
                        }
                        locationViewManager.displayLine(selectedLine);
                    }
                    locationsChanged = true;
                }
                break;
            case SUB_PIA_CONTACT_LIST :
                if (bundle != null) {
                    // Each returned location is removed from the manager, with its lines first
                    // when auto-delete is on. An unknown id is logged and does not count as a
                    // change.
                    LocationInfo[] toDelete = (LocationInfo[]) bundle.getSerializable(CommonConstants.KEY_LOCATIONS_TO_DELETE);
                    for (LocationInfo location : toDelete) {
                        if (autoDeleteLines) {
                            locationViewManager.removeLinesFor(location);
                        }
                        PointManager.RemoveResult removeResult = locationViewManager.removeLocation(location);
                        if (removeResult == PointManager.RemoveResult.UNKNOWN_ID) {
                            Log.w(TAG, "onActivityResult(SUB_PIA_CONTACT_LIST, ...) - remove "
                                    + location + " with result " + removeResult);
                        } else {
                            if (! locationsChanged) {
                                locationsChanged = true;
                            }
                        }
                    }
                }
                break;
            default :
                Log.w(TAG, "onActivityResult(request code: " + requestCode + ", result code: OK, data with bundle: "
                        + bundle + ") without special treatment");
            }
        }
    }

    protected void onResume () {
        super.onResume();

        // The listener is reattached on every resume, because serialization and saveCurrentState
        // set it to null. Results of other screens arrive after onStart, but before onResume.
        locationViewManager.setMapViewListener(mapViewListener);
        if (mapfragment != null) {
            if (! locationViewManager.containsMapView(mapfragment)) {
                locationViewManager.addMapView(mapfragment);
            }
        }
        // A line is centered through the path overload and a point through its coordinates. The
        // field is cleared afterwards so a later resume does not center again.
        if (locationToProcess != null) {
            if (locationToProcess instanceof LocationPath) {
                locationViewManager.center((LocationPath) locationToProcess, -1.0);
            } else {
                locationViewManager.center(locationToProcess.lat(), locationToProcess.lon(), -1.0);
            }
            locationToProcess = null;
        }
    }

    protected void onSaveInstanceState (Bundle outState)
    {
        // A pending GPS request is cancelled and recorded so onRestoreInstanceState can request it
        // again. The flags, the active map type and the manager follow.
        if (requestLocationUpdate) {
            locationManager.removeUpdates(locationListener);
            outState.putBoolean(KEY_LOCATION_UPDATE_REQUESTED, true);
        }
        outState.putBoolean(CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
        outState.putBoolean(CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE, autoAdaptPiaLine);
        outState.putBoolean(CommonConstants.PREF_GUI_LINE_AUTO_DELETE, autoDeleteLines);
        MapView<LocationInfo, LocationPath> activeMap = locationViewManager.activeMapView();
        if (activeMap != null) {
            outState.putSerializable(KEY_CURRENT_MAP_TYPE, activeMap.type());
        }
        // The listener is an inner class of this activity and is detached before the manager is
        // put into the bundle. onResume sets it again.
        locationViewManager.prepareSerialization();
        locationViewManager.setMapViewListener(null);
        outState.putSerializable(CommonConstants.KEY_LOCATION_VIEW_MANAGER, locationViewManager);

        super.onSaveInstanceState(outState);
    }

    public void onBackPressed () {
        // Back always calls saveCurrentState, which stores when the points or the view changed.
        // finish and onStop call it only when locationsChanged is set.
        saveCurrentState();
        super.onBackPressed();
    }

    public void finish () {
        if (locationsChanged) {
            saveCurrentState();
        }
        super.finish();
    }

    protected void onStop () {
        if (locationsChanged) {
            saveCurrentState();
        }
        super.onStop();
    }

    protected void onDestroy () {
        // A pending single update would otherwise keep this activity and act on it after it ended.
        if (requestLocationUpdate) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    //*    //*    map specific    *//

    private String fmtStringDateTime = "dd.MM.yyyy  HH.mm";
    private DateFormat fmtDateTime = new SimpleDateFormat(fmtStringDateTime);

    /**
     * Checks the fine-location permission first and the GPS provider second; the first failure
     * becomes the error. A missing permission leads, after pending changes are stored, to a dialog
     * pointing at the app's settings screen. A disabled provider only shows an error.
     */
    private void findCurrentLocation ( ) {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        String permissionError = null;
        String settingsAction = null;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (txtNeedGpsPermission == null) {
                txtNeedGpsPermission = getString(R.string.way_needGpsPermission);
            }
            permissionError = txtNeedGpsPermission;
            settingsAction = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        }
        if ((permissionError == null) && (! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            if (txtNeedGpsEnabled == null) {
                txtNeedGpsEnabled = getString(R.string.way_needGpsEnabled);
            }
            permissionError = txtNeedGpsEnabled;
        }
        Location location = null;
        if (permissionError == null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A last known fix is used only if a fix was accepted before and the new one is at
                // least LOCATION_MAX_VALID_NS later. Otherwise it is dropped and a single update
                // is requested. Example: previous fix at 1,000,000,000 ns and new one at
                // 1,020,000,000 ns gives a drop; at 1,040,000,000 ns the new fix is used.
                if (lastFoundGPSLocation != null) {
                    if ((location != null) && (location.getElapsedRealtimeNanos() <
                            lastFoundGPSLocation.getElapsedRealtimeNanos() + LOCATION_MAX_VALID_NS)) {
                        location = null;
                    }
                } else {
                    location = null;
                }
            } catch (SecurityException ex) {
                // the permission may have been withdrawn while this app was running
                if (txtMissingGpsPermissionPre == null) {
                    txtMissingGpsPermissionPre = getString(R.string.way_missingGpsPermissionPre);
                }
                permissionError = txtMissingGpsPermissionPre + TextUtil.messageOf(ex);
                Log.w(TAG, "findCurrentLocation() - " + permissionError, ex);
            }
            // The update is delivered on the main looper to UpdateListener, which calls
            // setCurrentLocation and then removes itself.
            if ((permissionError == null) && (location == null)) {
                // no current value -> request one
                if (locationListener == null) {
                    locationListener = new UpdateListener();
                }
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener,
                        getMainLooper());
                requestLocationUpdate = true;
                if (txtGpsUpdateRequested == null) {
                    txtGpsUpdateRequested = getString(R.string.way_gpsUpdateRequested);
                }
                commonDialogs.displayToast(txtGpsUpdateRequested);
            }
        }
        if (permissionError == null) {
            if (location != null) {
                setCurrentLocation(location);
            }
        } else {
            Log.w(TAG, "findCurrentLocation() - can't find: " + permissionError);
            if (settingsAction == null) {
                commonDialogs.displayError(permissionError);
            } else {
                // Pending changes are stored before the settings screen takes the user away from
                // this activity.
                if (locationsChanged) {
                    saveCurrentState();
                }
                commonDialogs.displaySettingsInfoDialog(permissionError, settingsAction, true);
            }
        }
    }

    /**
     * Accepts a fix and records it as the reference for later freshness checks. If its
     * coordinates, after roundDegrees, equal those of the last current point, only a toast is
     * shown. Otherwise the fix is added as the current point in two passes. A null fix is only
     * logged with a stack trace.
     */
    void setCurrentLocation (Location location) {
        if (location == null) {
            Log.w(TAG, "setCurrentLocation(...) called with 'null'", new RuntimeException("just for the stacktrace"));
        } else {
            lastFoundGPSLocation = location;
            LocationInfo last = locationViewManager.lastCurrentLocation();
            if (last != null) {
                de.evtevo.pia.data.Calculations.roundDegrees(location);
                if ((last.lat() == location.getLatitude()) && (last.lon() == location.getLongitude())) {
                    if (txtCurrentLocationNotChanged == null) {
                        txtCurrentLocationNotChanged = CommonConstants.PIA_PRE
                                + getString(R.string.way_currentLocationNotChanged);
                    }
                    commonDialogs.displayToast(txtCurrentLocationNotChanged);
                    return;
                }
            }
            // The name is the PIA-prefixed current-location text and the description is the time
            // in the pattern dd.MM.yyyy  HH.mm.
            Date now = new Date();
            String locationName = txtCurrentLocation;
            String locationDescription = fmtDateTime.format(now);
            long timestamp = now.getTime();
            // The first pass adds the point without replacing anything. If a point comes back, a
            // second pass stores a merged point and replaces the existing one. A returned name M
            // that does not start with the new name N gives "N / M". The time text is put before
            // the returned description unless that description already starts with it.
            LocationInfo newCurrent = showAndSaveLocation(location,
                    locationName, locationDescription, timestamp,
                    PointType.CURRENT, false, DISPLAY_ZOOM);
            if (newCurrent != null) {
                String newCurName = TextUtil.normalize(
                        newCurrent.name(), txtLocationPre + "...");
                if (! newCurName.startsWith(locationName)) {
                    locationName += " / " + newCurName;
                }
                String newCurDesc = TextUtil.normalize(newCurrent.description());
                if (! newCurDesc.startsWith(locationDescription)) {
                    newCurDesc = locationDescription + " / " + newCurDesc;
                } else {
                    newCurDesc = locationDescription;
                }
                showAndSaveLocation(location, locationName, newCurDesc, timestamp, PointType.CURRENT,
                        true, DISPLAY_ZOOM);
            }
        }
    }

    /**
     * These overloads fill in defaults: radius -1, which later becomes 0, and zoom -1, which skips
     * zooming.
     */
    private LocationInfo showAndSaveLocation(Location location, String poiName, String poiDesc,
            long timestamp, PointType pointType, boolean replaceExisting) {
        return showAndSaveLocation(location, poiName, poiDesc, timestamp, pointType,
        		replaceExisting, -1);
    }

    private LocationInfo showAndSaveLocation(Location location, String poiName,
            String poiDesc, long timestamp, PointType pointType, boolean replaceExisting,
            int displayZoom) {
    	return showAndSaveLocation(location, poiName,
                poiDesc, timestamp, pointType, -1, replaceExisting,
                displayZoom);
    }

    private LocationInfo showAndSaveLocation(Location location, String poiName,
            String poiDesc, long timestamp, PointType pointType, double radius,
            boolean replaceExisting) {
        return showAndSaveLocation(location, poiName,
                poiDesc, timestamp, pointType, radius, replaceExisting,
                -1);
    }

    /**
     * Turns an Android fix into a FixLocationInfo. A null fix becomes a Location with that
     * provider text and coordinates 0, 0; any other fix goes through roundDegrees first.
     * TextUtil.normalize gets the location prefix plus "..." for the name, and the fix's toString
     * for the description, as its second argument.
     */
    private LocationInfo showAndSaveLocation(Location location, String poiName,
            String poiDesc, long timestamp, PointType pointType,
            double radius, boolean replaceExisting, int displayZoom) {
        if (location == null) {
            location = new Location("dummy (0, 0)");
        } else {
            de.evtevo.pia.data.Calculations.roundDegrees(location);
        }
        LocationInfo locationInfo = new FixLocationInfo(
                location.getLatitude(), location.getLongitude(),
                TextUtil.normalize(poiName, txtLocationPre + "..."),
                TextUtil.normalize(poiDesc, location.toString()),
                timestamp);
        return showAndSaveLocation(locationInfo, pointType, radius, replaceExisting,
        		displayZoom);
    }

    /**
     * Adds the point to the manager and, for a new current position, adapts lines that started at
     * the previous one. Returns what addLocation returns, or null with a toast when there is no
     * manager.
     */
    private LocationInfo showAndSaveLocation(LocationInfo location, PointType pointType,
            double radius, boolean replaceExisting, int displayZoom) {
        if (locationViewManager == null) {
            Toast.makeText(this, "no location view manager", Toast.LENGTH_LONG).show();
            return null;
        }
        if (radius < 0.0) {
            radius = 0.0;
        }
        LocationPath[] clearLines;
        LocationInfo old;
        // Lines of the previous current point are looked up before the new point is added. Only a
        // new name with the PIA prefix starts this; any other point type leaves clearLines null.
        if (pointType == PointType.CURRENT) {
            old = locationViewManager.lastCurrentLocation();
            if ((old == null) || (! location.name().startsWith(CommonConstants.PIA_PRE))) {
                clearLines = null;
            } else {
                clearLines = locationViewManager.findLinesOf(old);
            }
        } else {
            old = null;
            clearLines = null;
        }
        LocationInfo result = locationViewManager.addLocation(location, replaceExisting, pointType);
        if ((result == null) || (location.equals(result))) {
            // no previous POI with the same name, or replacing the previous one
            locationViewManager.setRadius(location, radius);
            locationViewManager.center(location, -1.0);
            if (0 <= displayZoom) {
                locationViewManager.zoom(displayZoom);
            }

            locationsChanged = true;

            // Each collected line that starts at the old current point and has a PIA-prefixed
            // description is handled. Its end point is looked up by coordinates, and a line
            // without an end point is left alone.
            if (clearLines != null) {
                LocationInfo lineStart;
                LocationInfo lineEnd;

                if (txtDirectLine == null) {
                    txtDirectLine = getString(R.string.info_direct_line);
                }

                boolean followLine = false;
                for (LocationPath current : clearLines) {
                    if ((current.sameLocationAs(old)) && (current.description().startsWith(CommonConstants.PIA_PRE))) {
                        de.evtevo.jm.geo.Location end = current.target();
                        lineStart = location;
                        lineEnd = locationViewManager.findLocation(end.lat(), end.lon(), false);
                        if (lineEnd == null) {
                            // no location at the line end, nothing to adapt
                        } else {
                            // With single-line or auto-adapt on, the line is replaced by a new
                            // direct line from the new position and keeps its visibility.
                            // followLine ends up with the value of the last replaced line and
                            // decides the final centering.
                            if (singleLine || autoAdaptPiaLine) {
                                followLine = locationViewManager.shouldLineBeVisible(current);
                                locationViewManager.removeLine(current);
                                LocationPath newCurrentLine
                                        = createDirectLine(lineStart, lineEnd, txtDirectLine);
                                locationViewManager.addLine(newCurrentLine, false,
                                        followLine);
                            } else {
                                // Otherwise the line stays, but its description is rewritten: the
                                // part from the delimiter on is kept after the current-location
                                // text plus " (outdated)". Example: "X", delimiter, "Y" becomes
                                // that text, " (outdated)", delimiter, "Y". A delimiter at index
                                // 0, or none, leaves the line as it is.
                                String desc = current.description();
                                String toDesc;
                                int toPos = desc.indexOf(CommonConstants.LINE_TEXT_DELIM);
                                if (toPos <= 0) {
                                    toDesc = null;
                                } else {
                                    toDesc = desc.substring(toPos);
                                }
                                if (toDesc != null) {
                                    desc = new StringBuilder().append(txtCurrentLocation)
                                            .append(" (outdated)").append(toDesc).toString();
                                    FixLocationPath outdated = new FixLocationPath(
                                            current.name(), desc, current.coordinates(),
                                            current.length(), current.timestamp());
                                    locationViewManager.replaceLineFeature(current, outdated);
                                }
                            }
                        }
                    }
                }
                if (followLine) {
                    locationViewManager.center(location, displayZoom);
                }
            }
        } else {
            // naming conflict without change at different location
            if (0 <= displayZoom) {
                locationViewManager.zoom(displayZoom);
            }
        }
        return result;
    }

    private void sendLocation () {
        // With no current point, an alert explains that. Otherwise a null send format or messenger
        // is first read through checkPreferences, with only the null ones as keys; if only the
        // messenger is null, the array holds just its key. The contact list then gets point,
        // format and messenger and returns the locations to delete.
        LocationInfo location = locationViewManager.lastCurrentLocation();
        if (location == null) {
            if (txtStateNoCurrentLocationTitle == null) {
                txtStateNoCurrentLocationTitle = getString(R.string.state_no_current_location_title);
            }
            if (txtStateNoCurrentLocationMessage == null) {
                txtStateNoCurrentLocationMessage = getString(R.string.state_no_current_location_text);
            }
            commonDialogs.displayAlertDialog(txtStateNoCurrentLocationTitle,
                    txtStateNoCurrentLocationMessage);
        } else {
            boolean foundFormat = (locationDataSendFormat != null);
            boolean foundMessenger = (locationDataSendMessenger != null);
            if ((! foundFormat) || (! foundMessenger)) {
                int pos = 0;
                int missingCount = 0;
                if (! foundFormat) {
                    missingCount ++;
                }
                if (! foundMessenger) {
                    missingCount ++;
                }
                String[] missing = new String[missingCount];
                if (! foundFormat) {
                    missing[pos] = CommonConstants.PREF_PIA_LOCATIONS_SEND_FORMAT;
                    pos ++;
                }
                if (! foundMessenger) {
                    missing[pos] = CommonConstants.PREF_PIA_LOCATIONS_SEND_MESSENGER;
                    pos ++;
                }
                checkPreferences(missing);
            }
            Intent intent = new Intent(this, CLASS_PIA_CONTACT_LIST);
            intent.putExtra(CommonConstants.KEY_PIA_LOCATION, location);
            intent.putExtra(CommonConstants.PREF_PIA_LOCATIONS_SEND_FORMAT, locationDataSendFormat);
            intent.putExtra(CommonConstants.PREF_PIA_LOCATIONS_SEND_MESSENGER,
                    locationDataSendMessenger);
            startActivityForResult(intent, SUB_PIA_CONTACT_LIST);
        }
    }

    /**
     * Stores pending changes, then serializes the manager into the intent. onActivityResult swaps
     * in the manager that comes back.
     */
    private void displayLocationList () {
        if (locationsChanged) {
            saveCurrentState();
        }
        Intent intent = new Intent(this, CLASS_LOCATION_LIST);
        // The listener is detached before the manager is serialized into the intent, and onResume
        // reattaches it.
        locationViewManager.prepareSerialization();
        locationViewManager.setMapViewListener(null);
        intent.putExtra(CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
        intent.putExtra(CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE, autoDeleteLines);
        intent.putExtra(CommonConstants.KEY_LOCATION_VIEW_MANAGER, locationViewManager);
        startActivityForResult(intent, SUB_LOCATION_LIST);
    }



    /**
     * Only the text of the first clip item is checked; if it starts with the data-format prefix,
     * it is passed to the import screen. Any other clipboard content is written to the log, with
     * its mime types first and then each item. The hint dialog follows, also when the clipboard is
     * empty.
     */
    private void importLocationFromSMS () {
        // code for quick check for clip data
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager.hasPrimaryClip()) {
            // single and ultra simple implementation using a plain-text
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip.getItemCount() > 0) {
                ClipData.Item item = primaryClip.getItemAt(0);
                CharSequence text = item.getText();
                if (text != null) {
                    String textToImport = text.toString();
                    if (textToImport.startsWith(de.evtevo.pia.data.Calculations.DATA_FORMAT_PREFIX)) {
                        Intent dataImportActivityIntent = new Intent(this, CLASS_PIA_DATA_IMPORT);
                        dataImportActivityIntent.putExtra(Intent.EXTRA_TEXT, textToImport);
                        startActivity(dataImportActivityIntent);
                        return;
                    }
                }
            }
            StringBuilder displayText = new StringBuilder();
            ClipDescription primaryClipDescription = clipboardManager.getPrimaryClipDescription();
            int mimeTypeCount = primaryClipDescription.getMimeTypeCount();
            if (mimeTypeCount > 0) {
                displayText.append("clip data, available as: ");
                displayText.append(primaryClipDescription.getMimeType(0));
            }
            for (int pos = 1; pos < mimeTypeCount; pos ++) {
                displayText.append(", ");
                displayText.append(primaryClipDescription.getMimeType(pos));
            }
            int count = primaryClip.getItemCount();
            if (count > 0) {
                if (displayText.length() > 0) {
                    displayText.append("\n\n");
                }
                ClipData.Item item = primaryClip.getItemAt(0);
                clipItemToText(item, this, displayText);
            }
            for (int pos = 1; pos < count; pos ++) {
                displayText.append("\n\n");
                ClipData.Item item = primaryClip.getItemAt(pos);
                clipItemToText(item, this, displayText);
            }
            Log.i(TAG, "importLocationFromSMS() - currently other data than PIA-message text"
                    + " at clip board: " + displayText.toString());
        }

        if (txtImportSmsHintTitle == null) {
            txtImportSmsHintTitle = getString(R.string.way_importLocationBySmsHintTitle);
        }
        if (txtImportSmsHint == null) {
            txtImportSmsHint = getString(R.string.way_importLocationBySmsHint);
        }
    	commonDialogs.displayAlertDialog(txtImportSmsHintTitle, txtImportSmsHint);
    }

    /**
     * Appends a text form of one clip item and returns only what this call appended. startPos is
     * the builder length before appending, so a builder of 10 characters plus "abc" returns "abc".
     * A null builder is replaced by a new one, and the text is then only returned. Order of
     * choice: the item's text, then a URI with a known type, then an intent, then a failure note.
     */
    private static String clipItemToText (ClipData.Item item,
            Context context, StringBuilder addToText) {
        int startPos;
        if (addToText == null) {
            addToText = new StringBuilder();
            startPos = 0;
        } else {
            startPos = addToText.length();
        }
        CharSequence seq = item.getText();
        if (seq != null) {
            addToText.append(seq);
        } else {
            Uri uri = item.getUri();
            ContentResolver contentResolver = context.getContentResolver();
            String type = (uri == null) ? null : contentResolver.getType(uri);
            if (type != null) {
                addToText.append("TODO: get ").append(type).append(" of ").append(uri);
            } else {
                Intent intent = item.getIntent();
                if (intent != null) {
                    addToText.append("TODO: get content of ").append(intent);
                } else {
                    addToText.append("Failure: neither text, uri nor intent found in ").append(item);
                }
            }
        }
        return addToText.toString().substring(startPos);
    }
    
    /**
     * Needs the write-storage permission; without it a settings dialog is shown. Otherwise all
     * points are written to a GPX file in the download folder, and one alert reports the path or
     * the error.
     */
    private void exportPOIs () {
        if (checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (txtNeedStorePermission == null) {
                txtNeedStorePermission = getString(R.string.way_needStorePermission);
            }
            commonDialogs.displaySettingsInfoDialog(txtNeedStorePermission, true);
        } else {
            if (txtExportPoiTitle == null) {
                txtExportPoiTitle = getString(R.string.way_exportPOI);
            }
            
            String msg;
            try {
                Date date = new Date();
                File folder = FileUtil.downloadDirFor(this, false);
                // The name gets finer stamps, from day to minute to second. If all three names
                // exist, nothing is written and the user is asked to try again.
                File file = new File(folder, "PIA-" + YEAR_MONTH_DAY.format(date) + ".gpx");
                if (file.exists()) {
                    file = new File(folder, "PIA-" + YEAR_MONTH_DAY_HOUR_MINUTE.format(date) + ".gpx");
                }
                if (file.exists()) {
                    file = new File(folder, "PIA-" + YEAR_MONTH_DAY_HOUR_MINUTE_SECOND.format(date) + ".gpx");
                }
                if (file.exists()) {
                    msg = file.getName() + " already exists," + " please try it again";
                } else {
                    // The first call with null gives the count used to size the array, and the
                    // second fills it. The points are sorted with LOCATIONINFO_COMPARATOR, and
                    // each gets its point type at the same index.
                    LocationInfo[] locations = new LocationInfo [
                            locationViewManager.currentLocations(null)];
                    locationViewManager.currentLocations(locations);
                    Arrays.sort(locations, LOCATIONINFO_COMPARATOR);
                    PointType[] types = new PointType[locations.length];
                    for (int pos = 0; pos < types.length; pos ++) {
                        types[pos] = locationViewManager.pointTypOfLocation(locations[pos]);
                    }
                    FileUtil.writeGPX(file, "PIA v.0.19.08", "PIA-data-export",
                            "all currently known locations", "PIA-user",
                            date.getTime(), locations, types, null, null);
                    String path = file.getAbsolutePath();
                    // The 20-character primary storage prefix is replaced by a resource text on
                    // its own line. "/storage/emulated/0/Download/PIA-x.gpx" shows as that text
                    // followed by "Download/PIA-x.gpx".
                    if (path.startsWith("/storage/emulated/0/")) {
                        if (txtDefaultBasicDir == null) {
                            txtDefaultBasicDir = getString(R.string.way_export_default_basic_dir);
                        }
                        path = txtDefaultBasicDir + "\n" + path.substring(20);
                    }
                    if (txtExportPoiSuccessPre == null) {
                        txtExportPoiSuccessPre = getString(R.string.way_export_success_pre);
                    }
                    msg = txtExportPoiSuccessPre + path;
                }
            } catch (Exception ex) {
                Log.w(TAG, "exportPOIs", ex);
                if (txtExportPoiErrorPre == null) {
                    txtExportPoiErrorPre = getString(R.string.way_export_error_pre);
                }
                msg = txtExportPoiErrorPre + CommonDialogs.exceptionToString(ex);
            }
            commonDialogs.displayAlertDialog(txtExportPoiTitle, msg);
        }
    }

    /**
     * For each changed key, the matching field is read again from the default shared preferences.
     * A null array returns at once; null entries and unknown keys are logged. Send format and
     * messenger fall back to the defaults when unset, and valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    private void checkPreferences (String[] changedKeys) {
        if (changedKeys == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (String key : changedKeys) {
            if (key == null) {
                Log.w(TAG, "checkPreferences(...) - null in " + Arrays.toString(changedKeys));
            } else {
                switch (key) {
                case CommonConstants.PREF_GUI_PIA_SINGLE_LINE :
                    singleLine = preferences.getBoolean(CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
                    // Turning single-line on hides every visible line except the last displayed
                    // one and marks the change, so the hidden state gets stored.
                    if (singleLine && (locationViewManager != null)) {
                        int count = locationViewManager.currentLines(null);
                        if (count > 1) {
                            LocationPath[] allLines = new LocationPath[count];
                            locationViewManager.currentLines(allLines);
                            LocationPath current = locationViewManager.lastDisplayedLine();
                            for (LocationPath line : allLines) {
                                if ((! line.equals(current)) && locationViewManager.shouldLineBeVisible(line)) {
                                    locationsChanged = true;
                                    locationViewManager.setLineVisibility(line, false);
                                }
                            }
                        }
                    }
                    break;
                case CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE :
                    autoAdaptPiaLine = preferences.getBoolean(CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE,
                            autoAdaptPiaLine);
                    break;
                case CommonConstants.PREF_GUI_LINE_AUTO_DELETE :
                    autoDeleteLines = preferences.getBoolean(CommonConstants.PREF_GUI_LINE_AUTO_DELETE,
                            autoDeleteLines);
                    break;
                case CommonConstants.PREF_PIA_LOCATIONS_SEND_FORMAT :
                    String formatName = preferences.getString(CommonConstants.PREF_PIA_LOCATIONS_SEND_FORMAT,
                                null);
                    if (formatName == null) {
                        formatName = CommonConstants.DEFAULT_LOCATION_DATA_SEND_FORMAT.name();
                        Log.w(TAG, "checkPreferences(...) for key 'pia-locations-send-format'"
                                + " no preference found, use default: " + formatName);
                    }
                    locationDataSendFormat
                    = de.evtevo.pia.data.Calculations.LocationDataSendformat.valueOf(formatName);
                    break;
                case CommonConstants.PREF_PIA_LOCATIONS_SEND_MESSENGER :
                    String messengerName = preferences.getString(
                            CommonConstants.PREF_PIA_LOCATIONS_SEND_MESSENGER, null);
                    if (messengerName == null) {
                        messengerName = CommonConstants.DEFAULT_LOCATION_DATA_SEND_MESSENGER.name();
                        Log.w(TAG, "checkPreferences(...) for key 'pia-locations-send-messenger'"
                                + " no preference found, use default: " + messengerName);
                    }
                    locationDataSendMessenger
                    = CommonConstants.SendMessenger.valueOf(messengerName);
                    break;
                default :
                    Log.w(TAG, "checkPreferences(...)   ... key = " + key + " - what to do?");
                }
            }
        }
    }

    /**
     * Covers three cases. If origin is the PIA-named current point and the destination is null or
     * at the same place, an info alert shows the origin coordinates. If origin is missing or not
     * PIA-named, an info alert shows the destination and a no-current-location note. Otherwise
     * infoText stays empty, and the line dialog shows both points and their distance.
     */
    private void displayLineToDialog () {
        StringBuilder infoText = new StringBuilder();
        boolean isCurrent;
        String textDescription = (origin == null) ? null : origin.name();
        isCurrent = (textDescription != null) && textDescription.startsWith(CommonConstants.PIA_PRE);
        if (isCurrent) {
            if ((destination == null) || origin.sameLocationAs(destination)) {
                infoText.append(textDescription).append("\n");
                infoText.append("(").append(GeographicUtil.locationToString(origin.lat(),
                        origin.lon()));
                infoText.append(")");
            }
        } else {
            if (destination == null) {
                infoText.append("?");
            } else {
                infoText.append(destination.name());
                infoText.append("\n");
                infoText.append("(").append(GeographicUtil.locationToString(destination.lat(),
                        destination.lon()));
                infoText.append(")");
            }

            infoText.append("\n\n");

            if (txtNoCurrentLocation == null) {
                txtNoCurrentLocation = getString(R.string.info_no_current_location);
            }
            infoText.append(txtNoCurrentLocation);
        }
        if (infoText.length() > 0) {
            if (txtLocationCoordinates == null) {
                txtLocationCoordinates = getString(R.string.info_location_coordinates);
            }
            commonDialogs.displayAlertDialog(txtLocationCoordinates, infoText.toString());
        } else {
            if (txtButtonRouteExtern == null) {
                txtButtonRouteExtern = getString(R.string.way_dialog_lineto_call_google_extern);
            }

            if (dialogLineTo == null) {
                if (txtDistance == null) {
                    txtDistance = getString(R.string.info_distance);
                }
                // Built once. OK only closes it; the negative button makes DialogListener call
                // addLine(false).
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.info_direct_line);
                builder.setMessage("location to location");
                if (dialogListener == null) {
                    dialogListener = new DialogListener();
                }
                builder.setPositiveButton(R.string.common_text_ok, dialogListener);
                builder.setNegativeButton(R.string.way_dialog_lineto_display_line, dialogListener);
                dialogLineTo = builder.create();
            }
            infoText.append(origin.name()).append("\n");
            infoText.append("(").append(GeographicUtil.locationToString(origin.lat(),
                    origin.lon())).append(")").append("\n   - \n");
            infoText.append(destination.name()).append("\n");
            infoText.append("(").append(GeographicUtil.locationToString(destination.lat(),
                    destination.lon())).append(")").append("\n\n");
            // The sphere's distance is divided by 1000 for kilometres, so 1234.5 gives 1.2345
            // before rounding to 3 decimals.
            double distance = earthModel.distanceOf(origin, destination) / 1000.0;
            infoText.append(txtDistance).append(": ").append(NumberUtil.roundedString(distance, 3));
            infoText.append(" km");
            dialogLineTo.setMessage(infoText.toString());
            dialogLineTo.show();
        }
    }

    /**
     * Splits the selected line's description at the line delimiter into start text and target
     * text. "A", delimiter, "B" shows A, a dash line and B, followed by the length in km. With the
     * delimiter at index 0, or none, the whole description is shown. The dialog is built once and
     * later only gets a new title and message.
     */
    private void displayRouteToDialog () {
        if (selectedLine == null) {
            commonDialogs.displayToast("no current line");
            return;
        }
        if (txtButtonRouteExtern == null) {
            txtButtonRouteExtern = getString(R.string.way_dialog_lineto_call_google_extern);
        }
        String description = selectedLine.description();
        String lineTarget;
        int pos = description.indexOf(CommonConstants.LINE_TEXT_DELIM);
        if (pos > 0) {
            lineTarget = description.substring(pos + CommonConstants.LINE_TEXT_DELIM_LENGTH).trim();
            description = description.substring(0, pos).trim();
        } else {
            lineTarget = "";
        }
        StringBuilder txt = new StringBuilder(description);
        if (lineTarget.length() > 0) {
            txt.append("\n   - \n");
            txt.append(lineTarget);
        }
        txt.append("\n\n");
        txt.append(NumberUtil.roundedString(selectedLine.length() / 1000.0, 3));
        txt.append(" km");
        if (dialogRouteTo == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(selectedLine.name());
            builder.setMessage(txt.toString());
            if (dialogListener == null) {
                dialogListener = new DialogListener();
            }
            builder.setPositiveButton(R.string.common_text_ok, dialogListener);
            builder.setNeutralButton(txtButtonRouteExtern, dialogListener);
            dialogRouteTo = builder.create();
        } else {
            dialogRouteTo.setTitle(selectedLine.name());
            dialogRouteTo.setMessage(txt.toString());
        }
        dialogRouteTo.show();
    }

    /**
     * Draws a direct line from origin to destination. In single-line mode the last displayed line
     * is hidden first. The new line is then added, shown and centered, and the change is marked.
     */
    private void addLine (boolean replaceExisting) {
        Log.d(TAG, "addLine(remove-all-others:" + replaceExisting + ")");
        if ((origin == null) || (destination == null)) {
            commonDialogs.displayToast("origin or destination or both are null");
        } else {
            if (txtDirectLine == null) {
                txtDirectLine = getString(R.string.info_direct_line);
            }
            LocationPath line = createDirectLine(origin, destination, txtDirectLine);
            if (singleLine) {
                LocationPath current = locationViewManager.lastDisplayedLine();
                if (current != null) {
                    locationViewManager.setLineVisibility(current, false);
                }
            }
            locationViewManager.addLine(line, replaceExisting, true);
            locationViewManager.center(line, -1.0);
            locationsChanged = true;
        }
    }

    /**
     * Builds a Google Maps directions URL from the line's start coordinates to its target and
     * limits the intent to the Google Maps app. An ActivityNotFoundException, a RuntimeException
     * raised when no app can take the intent, is caught and shown.
     */
    private void callRouteExternal () {
        // Create a Uri from an intent string. Use the result to create an Intent.
        if (selectedLine == null) {
            commonDialogs.displayToast("no current line");
        } else {
            de.evtevo.jm.geo.Location lineEnd = selectedLine.target();
            Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1"
                    + "&origin=" + selectedLine.lat() + "," + selectedLine.lon()
                    + "&destination=" + lineEnd.lat() + "," + lineEnd.lon());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Make the Intent explicit by setting the Google Maps package
            mapIntent.setPackage("com.google.android.apps.maps");
    
            // Attempt to start an activity that can handle the Intent
            try {
                startActivity(mapIntent);
            } catch (RuntimeException ex) {
                commonDialogs.displayError("Error while calling Google Maps", ex);
            }
        }
    }
    
    /**
     * Keeps the old center, reads the current one into viewCenterValues, and stores the manager
     * only if points changed or the center or the zoom differs from the baseline. The new zoom
     * becomes the baseline zoom.
     */
    private void saveCurrentState () {
        double centerLat = viewCenterValues[0];
        double centerLon = viewCenterValues[1];
        locationViewManager.currentCenter(viewCenterValues);
        double zoom = locationViewManager.currentZoom();
        if (locationsChanged || (centerLat != viewCenterValues[0])
                || (centerLon != viewCenterValues[1]) || (viewStartZoom != zoom)) {
            viewStartZoom = zoom;
            locationViewManager.prepareSerialization();
            // The listener stays detached until onResume sets it again.
            locationViewManager.setMapViewListener(null);
            try {
                datastore.store(CommonConstants.LOCATION_VIEW_MANAGER_STORE, locationViewManager, true);
            } catch (IllegalStateException ex) {
                Log.w(TAG, "saveCurrentState() - store location-view-manager", ex);
            }
            locationsChanged = false;
        }
    }
    
    /**
     * Reacts only to long clicks. On a point it opens the line dialog from the current point to
     * that point; on a line it opens the route dialog.
     */
    private class LocationOnMapListener
    implements MapViewListener<LocationInfo, LocationPath> {
        public void onLocationClick (LocationInfo location, boolean longClick,
                MapView<? extends LocationInfo, ? extends LocationPath> map) {
            if (longClick) {
                destination = location;
                origin = locationViewManager.lastCurrentLocation();
                displayLineToDialog();
            }
        }

        public void onLineClick (LocationPath line, boolean longClick,
                MapView<? extends LocationInfo, ? extends LocationPath> map) {
            if (longClick) {
                selectedLine = line;
                displayRouteToDialog();
            }
        }
    }

    /**
     * Handles the single GPS update: it clears the pending flag before processing the fix and
     * removes itself afterwards.
     */
    private class UpdateListener
    implements LocationListener {
        public void onLocationChanged (Location location) {
            requestLocationUpdate = false;
            setCurrentLocation(location);
            locationManager.removeUpdates(locationListener);
        }

        public void onStatusChanged (String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled (String provider) {
        }

        public void onProviderDisabled (String provider) {
        }
    }

    /**
     * Dispatches by view identity; a click from any other view raises IllegalStateException.
     */
    private class ButtonListener
    implements View.OnClickListener {
        public void onClick (View source) {
            if (source == imbShowCurrentLocation) {
                findCurrentLocation();
            } else if (source == btnSendLocation) {
                sendLocation();
            } else {
                throw new IllegalStateException("missing click functionality for " + source);
            }
        }
    }

    /**
     * Shared by the line and route dialogs. A click from any other dialog is logged and dismisses
     * it. Errors from the actions are logged and shown rather than passed on, and the dialog is
     * dismissed afterwards.
     */
    private class DialogListener
    implements DialogInterface.OnClickListener {
        public void onClick (DialogInterface dialog, int which) {
            if ((dialog == dialogLineTo) || (dialog == dialogRouteTo)) {
                try {
                    switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // only closes the dialog
                        break;
                    case AlertDialog.BUTTON_NEUTRAL :
                        if (dialog == dialogRouteTo) {
                            callRouteExternal();
                        }
                        break;
                    case AlertDialog.BUTTON_NEGATIVE :
                        if (dialog == dialogLineTo) {
                            addLine(false);
                        }
                        // do nothing for the route dialog
                        break;
                    default :
                        Log.w(TAG, "DialogListener.onClick(dialog, " + which + ") called with " + dialog);
                    }
                } catch (RuntimeException ex) {
                    Log.e(TAG, "DialogListener.onClick(...)   ... dialog = " + dialog + ", which = "
                            + which, ex);
                    commonDialogs.displayError("Error at onLocationClick()", ex);
                }

            } else {
                Log.w(TAG, "DialogListener.onClick(dialog, " + which + ") called with " + dialog);
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
            }
            dialog.dismiss();
        }
    }
}
