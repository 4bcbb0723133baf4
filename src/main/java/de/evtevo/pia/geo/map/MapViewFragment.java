package de.evtevo.pia.geo.map;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.common.util.ArrayUtil;
import de.evtevo.jm.common.util.IntKeyDoubleMap;
import de.evtevo.jm.common.util.IntKeyMap;
import de.evtevo.jm.common.util.IntRanges;
import de.evtevo.jm.common.util.NumberUtil;
import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.FixLocation;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.MapProvider;
import de.evtevo.jm.geo.map.MapType;
import de.evtevo.jm.geo.map.MapView;
import de.evtevo.jm.geo.map.MapViewListener;
import de.evtevo.jm.geo.map.MapViewManager;
import de.evtevo.jm.geo.map.PointType;
import de.evtevo.pia.R;

import java.util.Arrays;
import java.util.Set;

/**
 * The abstract basic implementation of {@link MapView} in android.
 * It holds common UI elements and behavior for all library-specific subclasses.
 *
 * @param <LOC>  either the specific type of {@link Location} that is required or {@code Location} itself
 * @param <P>    the specific point implementation of the underlying map provider
 * @param <M>    the specific marker implementation of the underlying map provider
 * @param <C>    the specific circle implementation of the underlying map provider
 * @param <L>    the specific line implementation of the underlying map provider
 * @param <LINE> the specific type of {@link LocationPath} that is required
 */
abstract public class MapViewFragment<LOC extends Location, P, M, C, L, LINE extends LocationPath> extends Fragment implements MapView<LOC, LINE> {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@code MapViewFragment} class.
     * Used for logging only.
     */
    private static final Class<MapViewFragment> CL = MapViewFragment.class;

    /**
     * The tag that is used for logging.
     */
    private static final String TAG = CL.getSimpleName();

    /**
     * The identifier that indicates an non-existent location id reference.
     */
    private static final int ID_NOT_SET = 0;

    /**
     * The standard zoom factor.
     */
    private static final double DEFAULT_ZOOM = 2.0;

    // Pins for various marker (bitmaps) are provided here
    private static final int SRC_IMG_CURRENT = R.drawable.crosshair;
    private static final int SRC_IMG_HUMAN = R.drawable.human_transparent_192;
    private static final int SRC_IMG_POI = R.drawable.pin;

    /**
     * The default {@link PointType} to use for locations added without a {@link MapViewManager}.
     */
    private static final PointType DEFAULT_TYPE = PointType.COMMON;


    /**
     * An array to cache marker bitmaps for all possible {@link PointType}s.
     * Reusing the same image object may save necessary garbage collections.
     */
    private static final Bitmap[] MARKER_ICONS = new Bitmap[PointType.values().length];

    /**
     * Creates and returns a (marker) bitmap for the given {@link PointType}.
     *
     * @param resources  the resources to load a bitmap from
     * @param type       the point type
     * @param pinOffsets an optional array (of length &gt;= 2) to receive the x- and y-offset
     *                   (relative to the width and height of the returned bitmap)
     *                   to use for positioning the resulting bitmap for drawing.
     *                   Can be {@code null} to indicate that this info is not required.
     * @return The (marker) bitmap for the given {@link PointType}
     */
    public static /*@Nullable*/ Bitmap markerBitmapFor(Resources resources, /*@Nullable*/ PointType type, /*@nullable*/ float[] pinOffsets) {
        // default values for: relative offset, resource_id, id legal or not
        float xOffset = 0.5f;
        float yOffset = 0.5f;
        int resourceId = 0;
        boolean offsetsAndIdValid = false;
        // the cached bitmap, if already created
        int index = type.ordinal();
        Bitmap bitmap = MARKER_ICONS[index];

        // calculate values based on the given type
        switch (type) {
            case CURRENT: // CURRENT (marker) is handled as common
            case COMMON:
                xOffset = 0.5f;
                yOffset = 0.5f;
                resourceId = SRC_IMG_CURRENT;
                offsetsAndIdValid = true;
                break;
            case CUSTOM:
                xOffset = 0.5f;
                yOffset = 0.5f;
                resourceId = SRC_IMG_HUMAN;
                offsetsAndIdValid = true;
                break;
            case POI:
                // POI pins are anchored near their bottom edge. Example: for a 100 px high bitmap,
                // the anchor is 90 px from the top.
                xOffset = 0.5f;
                yOffset = 0.9f;
                resourceId = SRC_IMG_POI;
                offsetsAndIdValid = true;
                break;
        }

        // fill the given offset array with the calculated values
        if (pinOffsets != null && pinOffsets.length > 1) {
            pinOffsets[0] = xOffset;
            pinOffsets[1] = yOffset;
        }

        // The cache is static and shared by all instances. The first bitmap created for a type is
        // returned from then on, whatever Resources are passed later.
        if (bitmap == null) {
            // if the respective marker (bitmap) does not exist yet,
            // it has to be created.
            if (offsetsAndIdValid) {
                // according to the calculated resource id
                // a bitmap is produced from that id
                bitmap = BitmapFactory.decodeResource(resources, resourceId);
            } else {
                // otherwise a default bitmap (bitmap with 1 pixel with RGB_565-format) is created
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            }
            // produced bitmap is cached
            MARKER_ICONS[index] = bitmap;
        }

        // delivered bitmap can be returned
        return bitmap;
    }


    /**
     * Searches the given key in an array of key-value pairs.
     *
     * @param key   the key to search for
     * @param pairs the keys at even and the respective values at odd positions
     * @return The value for the key or the key itself if not found.
     */
    private static /*@Nullable*/ String searchFor(/*@Nonnull*/ String key, /*@Nullable*/ String[] pairs) {
        if (pairs == null) {
            return key; // nothing to be done here
        }
        int length = pairs.length;
        // A pair array needs an even length; otherwise pairs[i + 1] would run past the end for the
        // last key. Example: length 5 returns the key unchanged.
        if ((length & 1) == 1) {
            Log.w(TAG, "searchFor(...) - need array with even length to search for " + key + " but not " + Arrays.toString(pairs));
            return key;  // need even length
        }
        // Only even positions are compared as keys, so a value equal to the key is never matched.
        // With duplicate keys the first one wins.
        for (int i = 0; i < length; i += 2) {
            if (key.equals(pairs[i])) {
                return pairs[i + 1];  // this is the one
            }
        }
        Log.w(TAG, "searchFor(...) - " + key + " not found in " + Arrays.toString(pairs));
        return key;  // not found
    }

    /**
     * Localizes the names of given enum constants, if possible.
     * The given names are replaced (in place) by respectively found string resources
     * or retained if no resource is found.
     *
     * @param context The context to be used to resolve string resources
     * @param enumCls The enum class whose constants names are to be localized.
     *                Can be any {@link Class} according to the rules of
     *                {@link Class#getEnumConstants()}
     * @param names   the real names of the enum constants -- one value for one constant in natural order.
     *                The array is manipulated in place as the name is replaced,
     *                if a respective (enum) string resource is found.
     */
    private static void localizeEnumNames(
            /*@NotNull*/ Context context,
            /*@NotNull*/ Class<? extends Enum<?>> enumCls,
            /*@NotNull*/ String[] names) {
        // nothing to be done if no context, enum class or names available
        if (context == null || enumCls == null || names == null) {
            return;
        }
        // the enum must have constants
        Enum<?>[] constants = enumCls.getEnumConstants();
        // getEnumConstants() returns null for a class that is not an enum.
        if (constants == null) {
            throw new IllegalArgumentException(enumCls + " is not an enum class");
        }
        final int count = constants.length;
        if (count == 0) {
            throw new IllegalArgumentException(enumCls + " has no values");
        }
        StringBuilder sb = new StringBuilder();

        // the string array resource is named after the simple enum name by convention
        final String simpleName;
        String canonicalName = enumCls.getCanonicalName();
        {
            int dot = canonicalName.lastIndexOf('.');
            // For a nested enum such as a.b.Outer.Inner, the array name used is "Inner".
            simpleName = canonicalName.substring(dot + 1);
        }
        final String packageName = context.getPackageName();
        Resources resources = context.getResources();
        // getIdentifier() returns 0 when no such resource exists, which is why only positive ids
        // are read.
        int resId = resources.getIdentifier(simpleName, "array", packageName);

        // resolve respective string array
        // (don't be too detailed and display only one message
        //  for all possibly occurring problems)
        String[] strings = null;
        try {
            if (resId > 0) {
                strings = resources.getStringArray(resId);
            }
        } catch (Resources.NotFoundException e) {
            // treated like a missing string array
        }
        // The array's first entry must equal the enum's canonical name; this guards against an
        // unrelated array that happens to share the simple name. Because searchFor() scans pairs
        // from index 0, that name and the entry after it form the first pair, and the whole array
        // must have an even length or no name is replaced. Example layout: {canonical name, any
        // text, "A", "Alpha", "B", "Beta"}.
        if (strings == null) {
            Log.i(TAG, "localizeMapTypeNames() - no string array for name: " + simpleName);
        } else if (strings.length == 0) {
            Log.i(TAG, "localizeMapTypeNames() - empty string array for name: " + simpleName);
            strings = null;
        } else if (!canonicalName.equals(strings[0])) {
            sb.append("localizeMapTypeNames() - ");
            sb.append("string array for name: ").append(simpleName);
            sb.append(" doesn't belongs to ").append(canonicalName);
            sb.append(" - first entry is: ").append(strings[0]);
            Log.i(TAG, sb.toString());
            sb.delete(0, sb.length()); // reuse the string builder
            strings = null;
        }

        // nothing to be done with invalid set of strings
        if (strings == null) {
            return;
        }

        // replace each name with resolved string (if available)
        for (int i = 0; i < names.length; i++) {
            // Names without a translation stay unchanged, but each miss logs a warning.
            names[i] = searchFor(names[i], strings);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  instance variables
    //
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * The map provider.
     */
    private final /*@NotNull*/ MapProvider provider;

    /**
     * The specific type of points (coordinates) used by the provider.
     */
    private final /*@NotNull*/ Class<P> pointClass;

    /**
     * The specific type of markers used by the provider.
     */
    private final /*@NotNull*/ Class<M> markerClass;

    /**
     * The specific type of circles used by the provider.
     */
    private final /*@NotNull*/ Class<C> circleClass;

    /**
     * The specific type of lines used by the provider.
     */
    private final /*@NotNull*/ Class<L> lineClass;

    /**
     * The current context which is set when attached to an activity.
     */
    private /*@Nullable*/ Context context;

    /**
     * The type of map that is used (e.g. satellite, topographic, road, etc.).
     */
    private /*@Nullable*/ MapType type;

    /**
     * The types of map the map provider supports.
     */
    private final /*@NotNull*/ MapType[] supportedTypes;

    /**
     * The (possibly localized) names of the types of map the map provider supports.
     * <p>
     * ATTENTION: {@code typeNames.length == supportedTypes.length} and
     * {@code typeNames[i]} is the name of {@code supportedTypes[i]} for all
     * {@code 0 <= i < supportedTypes.length}!
     */
    private final /*@NotNull*/ String[] typeNames;

    /**
     * The view behind the fragment.
     */
    private /*@Nullable*/ View view;

    /**
     * The container for the (additional) controls on top of the map.
     */
    private /*@Nullable*/ ViewGroup vgControls;

    /**
     * The button to zoom out.
     */
    private ImageButton btnZoomOut;

    /**
     * The button to zoom in.
     */
    private ImageButton btnZoomIn;

    /**
     * The textview to indicate changes.
     */
    private /*@Nullable*/ TextView txvInfo;

    /**
     * Flag indicating whether the fragment is resumed.
     */
    private boolean active;

    /**
     * The {@link LocationPath} that was clicked last.
     */
    private /*@Nullable*/ LINE lastClickedLine;

    /**
     * The {@link Location} that was clicked last.
     */
    private /*@Nullable*/ LOC lastClickedLocation;

    /**
     * The {@link MapViewManager} that is maintaining this {@code MapView} at the moment.
     */
    private /*@Nullable*/ MapViewManager<LOC, LINE> manager;

    /**
     * Registered listener.
     */
    private /*@Nullable*/ MapViewListener<? super LOC, ? super LINE> mapViewListener;

    /**
     * Manages assigned ids for {@link de.evtevo.jm.geo.Location}s.
     * Used only if no {@link MapViewManager} is present.
     */
    private /*@Nullable*/ IntRanges pointIds;

    /**
     * Store for location ids while the fragment is inactive.
     */
    private /*@Nullable*/ IntRanges inactiveLocationIdStore;

    /**
     * The Id of that center point that should be set in the future (if the fragment is inactive
     * during a 'set center' operation). If there was no 'set center' that is relevant
     * for later activity, the value is {@code 0 == ID_NOT_SET}
     */
    private int inactiveCenterId;

    /**
     * The Latitude (value) of that center point that should be set in the future
     * (if the fragment is inactive during a 'set center' operation).
     * If there was no 'set center' that is relevant for later activity, the value is
     * {@code 0 == inactiveLatitude}. <br />
     * Value is only used if {@code inactiveCenterId == ID_NOT_SET}
     */
    private double inactiveLatitude;

    /**
     * The Longitude (value) of that center point that should be set in the future
     * (if the fragment is inactive during a 'set center' operation).
     * If there was no 'set center' that is relevant for later activity, the value is
     * {@code 0 == inactiveLongitude}. <br />
     * Value is only used if {@code inactiveCenterId == ID_NOT_SET}
     */
    private double inactiveLongitude;

    /**
     * The {@code zoom}-value that should be set in the future
     * (if the fragment is inactive during a 'set zoom' operation).
     * If there was no 'set zoom' that is relevant for later activity, the value is {@code 0.0d}
     */
    private double inactiveZoom;

    /**
     * The {@code lat}-value that is currently at the center of the focus of the fragment.
     * If the focus is on a fixed {@link Location} (e.g. by id), the latitude
     * of the Location is used.
     */
    private double currentCenterLat;

    /**
     * The {@code lng}-value that is currently at the center of the focus of the fragment.
     * If the focus is on a fixed {@link Location} (e.g. by id), the longitude
     * of the Location is used.
     */
    private double currentCenterLon;

    /**
     * The current prefix of the zoom display.
     * By default the localized string {@code R.string.mapview_zoom} is used by setting the field
     * in {@link #onAttach(Context)} -- if it is not already set.
     */
    private /*@Nullable*/ String prefixZoom;

    /**
     * The localized title of the map type chooser dialog.
     * It is set in {@link #onAttach(Context)}.
     */
    private /*@Nullable*/ String titleMapTypeDialog;

    /**
     * The mapping of location ids to locations.
     */
    private /*@Nullable*/ IntKeyMap<Location> locationMap;

    /**
     * The mapping of location ids to points in the respective MapView implementation.
     */
    private /*@Nullable*/ IntKeyMap<P> pointMap;

    /**
     * The mapping of location ids to radii.
     */
    private /*@Nullable*/ IntKeyDoubleMap radiusMap;

    /**
     * The mapping of location ids to point types in the respective MapView implementation.
     */
    private /*@Nullable*/ IntKeyMap<PointType> typeMap;

    /**
     * The mapping of location ids to markers in the respective MapView implementation.
     */
    private /*@Nullable*/ IntKeyMap<M> markerMap;

    /**
     * The mapping of location ids to circles in the respective MapView implementation.
     */
    private /*@Nullable*/ IntKeyMap<C> circleMap;

    /**
     * The mapping of line ids to lines in the respective MapView implementation.
     */
    private /*@Nullable*/ IntKeyMap<L> lineMap;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  initialization
    //
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a MapView with a specific map provider.
     *
     * @param provider         The {@link MapProvider}.
     * @param pointClass       The specific type of points (coordinates) used by the provider.
     * @param markerClass      The specific type of markers used by the provider.
     * @param circleClass      The specific type of circles used by the provider.
     * @param lineClass        The specific type of lines used by the provider.
     */
    protected MapViewFragment(
            /*@Nonnull*/ MapProvider provider,
            /*@Nonnull*/ Class<P> pointClass,
            /*@Nonnull*/ Class<M> markerClass,
            /*@Nonnull*/ Class<C> circleClass,
            /*@Nonnull*/ Class<L> lineClass) {
        // All arguments are checked before any field is assigned, so a failed construction leaves
        // no partial state.
        if (provider == null) {
            throw new NullPointerException("provider");
        }
        if (pointClass == null) {
            throw new NullPointerException("point class");
        }
        if (markerClass == null) {
            throw new NullPointerException("marker class");
        }
        if (circleClass == null) {
            throw new NullPointerException("circle class");
        }
        if (lineClass == null) {
            throw new NullPointerException("line class");
        }
        this.provider = provider;
        this.pointClass = pointClass;
        this.markerClass = markerClass;
        this.circleClass = circleClass;
        this.lineClass = lineClass;

        // store types and create name array
        Set<MapType> types = provider.supportedTypes();
        final int len = types.size();
        // The array order is the set's iteration order, which may be arbitrary. typeNames is built
        // from this array in the same order, so index i means the same type in both arrays.
        this.supportedTypes = types.toArray(new MapType[len]);

        // ATTENTION: typeNames's entries are not sorted!!!
        typeNames = new String[len];
        for (int i = 0; i < len; i++) {
            typeNames[i] = supportedTypes[i].name();
        }

        // the fragment gets active via the associated lifecycle state
        active = false;
        // The store exists from construction; onPause() only creates it if it has been lost.
        inactiveLocationIdStore = new IntRanges();

        // create some value maps
        locationMap = new IntKeyMap<Location>(Location.class);
        pointMap = new IntKeyMap<P>(pointClass);
        radiusMap = new IntKeyDoubleMap();
        typeMap = new IntKeyMap<PointType>(PointType.class);
        markerMap = new IntKeyMap<M>(markerClass);
        circleMap = new IntKeyMap<C>(circleClass);
        lineMap = new IntKeyMap<L>(lineClass);
    }

    @Override
    public void onAttach(/*@Nonnull*/ Context context) {
        super.onAttach(context);
        this.context = context;

        // the general title of the map (type) chooser dialog
        titleMapTypeDialog = context.getString(R.string.choose_map_type);

        // localize the map type names if respective string resources exist
        localizeEnumNames(context, MapType.class, typeNames);

        // An existing prefix survives re-attaching, so only the first attach sets it from
        // resources.
        if (prefixZoom == null) {
            // the prefix is set only once
            prefixZoom = context.getString(R.string.mapview_zoom) + ": ";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             /*@Nullable*/ ViewGroup viewGroup,
                             /*@Nullable*/ Bundle unused) {
        // The view is inflated once and reused when the view is recreated. attachToRoot is false
        // because the framework adds the returned view.
        if (view == null) {
            // the view is created only once
            view = inflater.inflate(R.layout.fragment_mapview, viewGroup, false);

            // some layout related instance variables should be set here
            vgControls = view.findViewById(R.id.mapview_controls);

            // only one real listener is sufficient
            ClickListener listener = new ClickListener();

            // image buttons are used here
            btnZoomOut = view.findViewById(R.id.mapview_zoom_out);
            btnZoomIn = view.findViewById(R.id.mapview_zoom_in);

            // fitting to the size (height) of the button frame
            //  to save resources with automatic scaling
            Drawable image = btnZoomOut.getDrawable();
            int w = image.getIntrinsicWidth();
            int h = image.getIntrinsicHeight();
            float mh = btnZoomOut.getMaxHeight();
            // This scales the drawable to the button's maximum height. Example: maxHeight 96 and
            // intrinsic height 48 give a scale of 2.
            float scale = mh / h;
            Matrix matrix = new Matrix();
            matrix.setTranslate(mh - w + 18, 0);  // shift to the right
            // postScale is applied after the translation, so the translation is scaled as well.
            matrix.postScale(scale, scale);
            btnZoomOut.setImageMatrix(matrix);

            image = btnZoomIn.getDrawable();
            w = image.getIntrinsicWidth();
            h = image.getIntrinsicHeight();
            scale = (float) btnZoomIn.getMaxHeight() / h;
            matrix = new Matrix();
            matrix.postScale(scale, scale);
            btnZoomIn.setImageMatrix(matrix);

            btnZoomOut.setOnClickListener(listener);
            btnZoomIn.setOnClickListener(listener);

            // a click on the info text notifies the listener about the last clicked
            //  location or line, or opens the map type chooser
            txvInfo = view.findViewById(R.id.mapview_info);
            txvInfo.setText("Info");
            txvInfo.setOnClickListener(listener);
        }
        return view;
    }

    @Override
    public void onResume() {
        // getActive() runs after super.onResume() so that any pending center and zoom requests are
        // applied to a resumed view.
        super.onResume();
        // The fragment can now be active again!
        getActive();
    }

    @Override
    public void onPause() {
        if (inactiveLocationIdStore == null) {
            inactiveLocationIdStore = new IntRanges();
        }
        // center and zoom requests are stored
        //   until getActive is called again
        active = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Provider objects are recycled before the framework tears down the fragment.
        release();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  properties
    //
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public Set<MapType> supportedTypes() {
        return provider.supportedTypes();
    }

    @Override
    public void setType(MapType type) {
        // A null type is ignored. An unsupported type throws before any state changes.
        if (type != null) {  // no change with null
            Set<MapType> supportedTypes = supportedTypes();
            if (!supportedTypes.contains(type)) {
                String message = type + " is none of " + TAG + "'s supported types: " + supportedTypes;
                throw new IllegalArgumentException(message);
            }
            this.type = type;
            setMapType(type);
        }
    }

    @Override
    public MapType type() {
        return type;
    }


    ///////////////////////////////////////////////////////////////////////////////
    //
    //  MapView methods or related (sharable only as derived class logic)
    //
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public final void initialize(/*@Nullable*/ MapViewManager<LOC, LINE> manager) {
        MapViewManager<LOC, LINE> oldManager = this.manager;
        this.manager = manager;
        // Without a manager this view issues its own ids, so a fresh id store is started every
        // time the manager is removed.
        if (manager == null) {
            if (oldManager != null) {
                oldManager.remove(this);
            }
            // since we have to produce ids ourselves,
            //  we need an id store if no MapViewManager is present
            pointIds = new IntRanges();
        } else {
            // reset everything displayed so far
            release();
            if (pointIds != null) {
                // the ids are now produced by the manager
                pointIds.clear();
                pointIds = null;
            }
            // If the concrete map is not ready, nothing is drawn here.
            // synchronizeWithMapViewManager() must then be called once the map becomes ready.
            if (readyForSynchronize()) {
                synchronizeWithMapViewManager();
            }
        }
    }

    @Override
    public void setMapViewListener(/*@Nullable*/MapViewListener<? super LOC, ? super LINE> listener) {
        mapViewListener = listener;
    }

    /**
     * Called from a {@link MapViewManager} to update the view for the respective {@link Location}.
     *
     * @param id        the id of the {@code Location} to be updated
     * @param isNoMore  marks whether the location is no longer to be displayed
     */
    @Override
    public final void synchronizeLocation(int id, boolean isNoMore) {
        // Synchronization is only defined with a manager; without one this throws
        // IllegalStateException.
        checkState();

        // the concrete map may not be ready yet
        if (!readyForSynchronize()) {
            return;
        }

        boolean updateMarker; // *only* if marker-related things change
        Location location = locationMap.get(id);
        P point = pointMap.get(id);
        // radiusMap yields 0.0 for a missing id, so "radius > 0" doubles as the presence test. A
        // circle exists only for a positive radius.
        double radius = radiusMap.get(id);  // 0.0 for "not exists"
        PointType ptype = typeMap.get(id);  // null for "not exists"
        C circle;

        if (isNoMore) {
            // don't display the respective location any longer

            // remove and dispose everything we have that might be related

            if (point != null) {
                pointMap.remove(id);
            }
            // The circle is recycled before its map entries are removed, so the provider object is
            // released while it can still be looked up.
            if (radius > 0.0d) {
                // only a positive radius has a circle
                circle = circleMap.get(id);
                recycleCircle(circle);
                circleMap.remove(id);
                radiusMap.remove(id);
            }
            if (ptype != null) {
                M marker = markerMap.get(id);
                recycleMarker(marker);
                markerMap.remove(id);
                typeMap.remove(id);
            }
            if (location != null) {
                locationMap.remove(id);
            }
        } else {
            // check (attributes of) location
            //  and add respective structures if locations are to be displayed

            updateMarker = false;

            // query for the given values
            Location now = manager.locationFeature(id);
            double r = manager.locationRadius(id);
            PointType pt = manager.locationType(id);

            // synchronize point styles
            if (point == null) {
                // if no point exists,
                //  it gets created
                if (now != null) {
                    // from a full feature (if possible)
                    point = pointFor(now.lat(), now.lon());
                } else {
                    // from the information available
                    double[] basics = new double[2];
                    // The basic values are the latitude at index 0 and the longitude at index 1,
                    // matching pointFor(lat, lon).
                    manager.locationBasicValues(id, basics);
                    point = pointFor(basics[0], basics[1]);
                }
                // and stored
                pointMap.add(id, point);
            }

            M marker = markerMap.get(id);
            if (now == null) {
                // there is no Location!
                if (pt == null) {
                    // and no type for a marker either
                    // --> remove marker / no marker will exist
                    locationMap.remove(id);
                    if (marker != null) {
                        recycleMarker(marker);
                        marker = null;
                        markerMap.remove(id);
                        updateMarker = false; // not required if marker removed
                    }
                } else {
                    // a type indicates that there is still a marker requested
                    if (location != null && location.getClass() != FixLocation.class) {
                        // displayable location can not be a dynamic one
                        location = new FixLocation(location.lat(), location.lon());
                        locationMap.add(id, location);
                        updateMarker = true;
                    } else {
                        // do nothing here
                    }
                }
            } else if (!now.equals(location)) {
                // the location has changed
                locationMap.add(id, now);
                if (pt == null) {
                    // A location with a feature but no type gets a COMMON marker. The type map
                    // below stores this default.
                    pt = PointType.COMMON;
                }
                location = now;
                updateMarker = true;
            } else {
                // unchanged location -> unchanged marker
                // do nothing
            }

            // The type map follows the manager's type. A changed type only forces a new marker if
            // one is already shown.
            if (pt == null) {
                typeMap.remove(id);
            } else if (pt != ptype) {
                // an existing marker has to be replaced for the new type
                if (marker != null) {
                    updateMarker = true;
                }
                typeMap.add(id, pt);
            }

            // Radii are compared exactly. A radius of 0.0 means "no circle", and any other value
            // creates or resizes the single circle for this id.
            if (r != radius) {
                circle = circleMap.get(id);
                if (r == 0.0d) {
                    if (circle != null) {
                        recycleCircle(circle);
                    }
                    circleMap.remove(id);
                    radiusMap.remove(id);
                } else {
                    radiusMap.add(id, r);
                    // A circle is never shown without its marker, so adding a circle also forces a
                    // marker.
                    if (marker == null) {
                        // a circle needs a marker
                        updateMarker = true;
                    }
                    if (circle == null) {
                        circle = circleFor(point, r);
                        circleMap.add(id, circle);
                    } else {
                        changeCircle(circle, r);
                    }
                }
            }
            // Markers are replaced, not mutated. The old marker is recycled before the new one is
            // stored under the same id.
            if (updateMarker) {
                // (new) marker to be created
                if (marker != null) {
                    recycleMarker(marker);
                }
                marker = markerFor(point, location, pt);
                markerMap.add(id, marker);
            } else {
                // marker already set or no marker is to be created
                // do nothing
            }
        }
    }

    /**
     * Called by a {@link MapViewManager} to update the view for the respective {@link LocationPath}.
     *
     * @param id        the id of the {@code LocationPath} to be updated
     * @param visible   the new visibility state
     * @param isNoMore  marks whether the line is no longer to be displayed
     */
    @Override
    public final void synchronizeLine(int id, boolean visible, boolean isNoMore) {
        checkState();

        // the concrete map may not be ready yet
        if (!readyForSynchronize()) {
            return;
        }

        L line = lineMap.get(id);

        if (isNoMore) {
            if (line != null) {
                recycleLine(line);
                lineMap.remove(id);
            }
        } else {
            // An existing line is never rebuilt here; only its visibility changes. To change its
            // points it must first be synchronized with isNoMore set.
            if (line == null) {
                // retrieve the location ids from the MapViewManager
                //  and create the points of respective locations
                int count = manager.lineLocationsCount(id);
                P[] points = ArrayUtil.emptyArrayFor(pointClass, count);
                // The manager's line positions are 1-based and the point array is 0-based.
                // Example: count 3 reads positions 1, 2 and 3 into points[0], points[1] and
                // points[2].
                for (int i = 1; i <= count; i++) {
                    int locId = manager.lineLocation(id, i);
                    double[] basics = new double[2];
                    manager.locationBasicValues(locId, basics);
                    P p = pointFor(basics[0], basics[1]);
                    points[i - 1] = p;
                }
                // create line in provider specific way
                //  and add to the line map
                line = lineFor(id, points);
                lineMap.add(id, line);
            }
            // change visibility
            changeLineVisibility(line, visible);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  add, change or remove locations
    //
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public int addLocation(double lat, double lon) {
        if (manager != null) {
            return manager.addLocation(lat, lon);
        }
        // Ids are issued above ID_NOT_SET (0), so 0 is never a valid id. This lets
        // inactiveCenterId use 0 as "no pending id".
        int id = pointIds.addNextAbove(ID_NOT_SET);

        Location location = new FixLocation(lat, lon);
        locationMap.add(id, location);
        P point = pointFor(lat, lon);
        pointMap.add(id, point);
        typeMap.add(id, DEFAULT_TYPE);

        // synchronizeLocation needs a manager, so without one the marker is made here.
        if (readyForSynchronize()) {
            markerMap.add(id, markerFor(point, location, DEFAULT_TYPE));
        }

        return id;
    }

    @Override
    public int addLocation(double latDeg, double lngDeg, double radius) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.addLocation(latDeg, lngDeg, radius);
    }

    @Override
    public int addLocation(double latDeg, double lngDeg, PointType type) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.addLocation(latDeg, lngDeg, type);
    }

    @Override
    public int addLocation(double latDeg, double lngDeg, PointType type, double radiusMeter) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.addLocation(latDeg, lngDeg, type, radiusMeter);
    }

    @Override
    public int addLocation(LOC location) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.addLocation(location);
    }

    @Override
    public int addLocation(LOC location, double radiusMeter) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.addLocation(location, radiusMeter);
    }

    @Override
    public int addLocation(LOC location, PointType type) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.addLocation(location, type);
    }

    @Override
    public int addLocation(LOC location, PointType type, double radiusMeter) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.addLocation(location, type, radiusMeter);
    }

    @Override
    public int findLocation(double lat, double lon) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.findLocation(lat, lon);
    }

    @Override
    public double setLocationRadius(int id, double radiusMeter) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.setLocationRadius(id, radiusMeter);
    }

    @Override
    public PointType setLocationType(int id, PointType newType) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.setLocationType(id, newType);
    }

    @Override
    public LOC setLocationFeature(LOC location) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.setLocationFeature(location);
    }

    @Override
    public void removeLocationFeature(int id) {
        if (manager != null) {
            manager.removeLocationFeature(id);
            return;
        }
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void locationBasicValues(int id, double[] values) {
        if (manager != null) {
            manager.locationBasicValues(id, values);
            return;
        }
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public double locationRadius(int id) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.locationRadius(id);
    }

    @Override
    public PointType locationType(int id) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.locationType(id);
    }

    @Override
    public LOC locationFeature(int id) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.locationFeature(id);
    }

    @Override
    public PointManager.RemoveResult removeLocation(int id) {
        if (manager == null) {
            throw new UnsupportedOperationException("TODO");
        }
        return manager.removeLocation(id);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  MapComponent methods or related (sharable only as derived class logic)
    //
    ///////////////////////////////////////////////////////////////////////////////


    /**
     * Centers the map view at the location with the given id and sets the zoom level.
     * <p>
     * ATTENTION: this method should not be called directly, if a MapViewManager is present.
     * Use the {@link MapViewManager} instead.
     * <p>
     * No actual {@code center} operation is performed if the component is inactive!<br/>
     * In that case the id and a non-negative {@code zoom} are stored for later use.
     *
     * @param id   the id of the {@link Location} to be centered.
     * @param zoom a desired zoom level.
     *             Use values less than 0. if the current zoom level should be retained.
     * @return The new zoom level is returned on success.<br/>
     * {@code < 0.0d} indicates failure.
     */
    @Override
    public final double center(int id, double zoom) {
        if (active) {
            // a center operation requires a 'P' -- that could be lacking
            P point = pointMap.get(id);

            // A point missing from pointMap can only be created through the manager. Without a
            // manager an unknown id throws, and the derived point is cached for later calls.
            if (point == null) {
                // if the value is not stored, it is to receive a valid value
                if (manager != null) {

                    Location location = manager.locationFeature(id);
                    if (location != null) {
                        // if a displayable 'Location' is available,
                        //  it is used (to be more precise)
                        currentCenterLat = location.lat();
                        currentCenterLon = location.lon();
                        point = pointFor(location.lat(), location.lon());
                    } else {
                        // otherwise, only base values can be retrieved
                        double[] basics = new double[2];
                        manager.locationBasicValues(id, basics);
                        currentCenterLat = basics[0];
                        currentCenterLon = basics[1];
                        point = pointFor(basics[0], basics[1]);
                    }
                } else {
                    throw new IllegalArgumentException("unknown location id: " + id);
                }
                // a successfully retrieved point can be stored
                //  for later use
                pointMap.add(id, point);
            }

            // the correct point is available
            //  -> 'actual center' can be executed
            double newZoom = centerZoom(point, zoom);
            // A negative zoom keeps the current level, so the zoom display is only refreshed for
            // an explicit request.
            if (zoom >= 0) {
                displayZoom(newZoom);
            }
            return newZoom;
        } else {
            // the fragment is not active
            //  -> no actual 'center' happens
            inactiveCenterId = id;
            // only reasonable values are assigned
            if (zoom >= 0) {
                inactiveZoom = zoom;
            }
            // While inactive the request is only stored. A negative zoom leaves any stored zoom
            // untouched, and -1 signals that nothing was done.
            return -1d;
        }
    }

    /**
     * Centers the map view at the given geographic location and sets the zoom level.
     * <p>
     * No actual center operation is performed if the component is inactive!
     * In that case the coordinates and a non-negative {@code zoom} are stored for later use.
     *
     * @param latDeg a valid latitude value in decimal degrees
     * @param lngDeg a valid longitude value in decimal degrees
     * @param zoom   a desired zoom level.
     *               Use values less than 0. if the current zoom level should be retained.
     * @return The new zoom level is returned on success.<br/>
     * {@code < 0.0d} indicates failure.
     */
    @Override
    public final double center(double latDeg, double lngDeg, double zoom) {
        // if the fragment is active,
        //  the actual logic is applied
        if (active) {

            // if the coordinates are the current center,
            //  only the zoom level is changed
            if (currentCenterLat == latDeg && currentCenterLon == lngDeg) {
                // The coordinates are compared exactly. Only an identical center turns this call
                // into a zoom-only change.
                return zoom(zoom);
            }

            // otherwise:
            double newZoom;

            // an id retrieved by the coordinates -- if possible
            int id;
            if (manager != null) {
                id = manager.findLocation(latDeg, lngDeg);
            } else {
                // Integer.MIN_VALUE is the "no location here" result, the same value
                // findLocation() and currentCenter() use.
                id = Integer.MIN_VALUE;
            }

            if (id == Integer.MIN_VALUE) {
                // if no id (!) is set for the given coordinates,
                //  the coordinates are centered directly
                newZoom = centerZoom(latDeg, lngDeg, zoom);
                if (zoom >= 0) {
                    displayZoom(newZoom);
                }
                currentCenterLat = latDeg;
                currentCenterLon = lngDeg;
                return newZoom;
            } else {
                // otherwise (an id is retrieved):
                P point = pointMap.get(id);
                if (point == null) {
                    // if the value is not existent, it is created
                    point = pointFor(latDeg, lngDeg);
                }
                // the correct point is available
                //  -> 'actual center' can be executed
                newZoom = centerZoom(point, zoom);
                if (zoom >= 0) {
                    displayZoom(newZoom);
                }
                currentCenterLat = latDeg;
                currentCenterLon = lngDeg;
                return newZoom;
            }
        }
        // the else: fragment not active
        //  -> no action taken; parameters stored for later use
        //     in onResume
        inactiveCenterId = ID_NOT_SET;  // indicate coordinates instead of id
        inactiveLatitude = latDeg;
        inactiveLongitude = lngDeg;
        if (zoom >= 0) {
            inactiveZoom = zoom;
        }
        return -1d;
    }

    @Override
    public final double zoom(double zoom) {
        // if the fragment is active,
        //  the actual logic is applied
        if (active) {

            double newZoom = zoomTo(zoom);

            if (zoom >= 0) {
                // actual zoom level is displayed if possible
                displayZoom(newZoom);
            }
            return newZoom;
        }
        // otherwise: fragment not active
        //  -> no action taken; parameters stored for later use
        if (zoom >= 0) {
            inactiveZoom = zoom;
        }
        return -1d;
    }

    /**
     * Removes all stuff (markers, circles, lines and locations).
     */
    @Override
    public final void clear() {

        // all markers, circles and lines are recycled
        int[] keys;
        // Every marker, circle and line is recycled first. clearInternalResources() runs next, and
        // the maps are emptied only after that.
        keys = markerMap.keys();
        for (int key : keys) {
            recycleMarker(markerMap.get(key));
        }
        keys = circleMap.keys();
        for (int key : keys) {
            recycleCircle(circleMap.get(key));
        }
        keys = lineMap.keys();
        for (int key : keys) {
            recycleLine(lineMap.get(key));
        }

        // provider specific clearance happens here
        clearInternalResources();

        // empty every map
        markerMap.clear();
        circleMap.clear();
        lineMap.clear();
        pointMap.clear();
        locationMap.clear();
        radiusMap.clear();
        typeMap.clear();

        // reset location and line
        lastClickedLocation = null;
        lastClickedLine = null;
    }

    /**
     * Same as {@link #clear()} plus removal of the registered listener.
     */
    @Override
    public final void release() { // release MapView
        // Unlike clear(), this also forgets the listener.
        clear();
        mapViewListener = null;
    }

    /**
     * Force synchronization with a possible instance of {@link #manager}.
     * The MapView gets all relevant informations (locations, lines, displayed map area, map type)
     * from the MapViewManager.
     */
    protected void synchronizeWithMapViewManager() {
        MapType type;

        type = this.type;
        if (type != null) {
            // The chosen map type is applied again even when no manager is set.
            setMapType(type);
        }
        if (manager == null) {
            // before initialization an update is not helpful
            return;
        }

        // all locations are synchronized
        int locationsCount = manager.locationCount(null);
        if (locationsCount > 0) {
            int[] ids = new int[locationsCount];
            manager.locationCount(ids);
            for (int id : ids) {
                synchronizeLocation(id, false);
            }
        }
        // all lines are synchronized with their visibility
        int linesCount = manager.lineCount(null);
        if (linesCount > 0) {
            int[] ids = new int[linesCount];
            this.manager.lineCount(ids);
            for (int id : ids) {
                boolean visible = manager.shouldLineBeVisible(id);
                synchronizeLine(id, visible, false);
            }
        }
        // Centering comes last, after the locations are synchronized, so center(id, zoom) can use
        // points that are already in pointMap.
        centerWithMapViewManager();
    }

    /**
     * Centers and zooms the map according to the {@link MapViewManager}, if present.
     *
     * @return {@code false} if no MapViewManager is set
     */
    protected boolean centerWithMapViewManager() {
        if (manager == null) {
            // nothing to center with
            return false;
        }
        // setup (initial) zoom level and center values (lat, lon)
        double zoom = manager.currentZoom();
        {
            // sets current center lat and lon!!!
            double[] valuesLatLon = new double[2];
            // This returns the center location's id, or Integer.MIN_VALUE. In the latter case the
            // array holds the latitude at index 0 and the longitude at index 1.
            int activeId = this.manager.currentCenter(valuesLatLon);
            if (activeId != Integer.MIN_VALUE) {
                /*@Unused*/ double centerZoom = center(activeId, zoom);
            } else {
                /*@Unused*/ double centerZoom = center(valuesLatLon[0], valuesLatLon[1], zoom);
            }
        }
        return true;
    }

    /**
     * Sets the current (latDeg and lngDeg) values and forwards them to the {@link MapViewManager}
     * if available.
     *
     * @param latDeg the current center latitude in decimal degrees
     * @param lngDeg the current center longitude in decimal degrees
     */
    protected void currentCenter(double latDeg, double lngDeg) {
        // The fields are updated before forwarding. If the manager calls back into center(lat,
        // lon, zoom), the equal coordinates make it a zoom-only call.
        currentCenterLat = latDeg;
        currentCenterLon = lngDeg;
        if (manager != null) {
            manager.center(currentCenterLat, currentCenterLon, currentZoom());
        }
    }

    /**
     * Returns the start zoom level.
     *
     * @return The start zoom level.
     */
    protected double startZoom() {
        // Without a manager the start zoom is DEFAULT_ZOOM (2.0).
        return manager == null ? DEFAULT_ZOOM : manager.currentZoom();
    }

    protected /*@Nullable*/ Bitmap markerBitmapFor(/*@Nullable*/ PointType type, /*@nullable*/ float[] pinOffsets) {
        // getResources() throws IllegalStateException while the fragment is not attached.
        return markerBitmapFor(this.getResources(), type, pinOffsets);
    }

    /**
     * A MapView may listen to some click events.
     * Needed action may get triggered.
     *
     * @param lat location's latitude
     * @param lon location's longitude
     * @param fromInfoClick the mapview_info has been clicked (otherwise it's the marker(bitmap))
     */
    protected void onLocationClick(double lat, double lon, boolean fromInfoClick) {
        setInfoText(NumberUtil.roundedString(lat, 6) + ", " + NumberUtil.roundedString(lon, 6));
        int id = findLocation(lat, lon);
        if (id != Integer.MIN_VALUE) {
            LOC loc = locationFeature(id);
            if (loc != null) {
                // This must come after setInfoText(), which resets lastClickedLocation. The info
                // field can then forward this location on its next click.
                lastClickedLocation = loc;
                onLocationClick(loc, fromInfoClick);
            }
        }
    }

    /**
     * Called to indicate that a {@link LOC} has been clicked.
     *
     * @param loc location that has been clicked
     * @param fromInfoClick the mapview_info has been clicked (otherwise it's the marker(bitmap))
     * */
    private void onLocationClick(/*@Nullable*/LOC loc, boolean fromInfoClick) {
        MapViewListener<? super LOC, ? super LINE> listener = this.mapViewListener;
        if (listener != null) {
            listener.onLocationClick(loc, fromInfoClick, this);
        }
    }

    protected void onLineClick(int id) {
        LINE line = null;
        if (lineMap.contains(id)) {
            line = manager.lineFeature(id);
        }
        if (line != null) {
            setInfoText(
                    line.name() +
                            " - " + NumberUtil.roundedString(line.length() / 1000.0, 3) + " km");
            // This must come after setInfoText(), which resets lastClickedLine.
            lastClickedLine = line;
            onLineClick(line, false);
        }
    }

    /**
     * Called to indicate that a {@link LINE} has been clicked.
     *
     * @param line line that has been clicked
     * @param fromInfoClick the mapview_info has been clicked (otherwise it's the line)
     * */
    private void onLineClick(/*@Nullable*/LINE line, boolean fromInfoClick) {
        MapViewListener<? super LOC, ? super LINE> listener = this.mapViewListener;
        if (listener != null) {
            listener.onLineClick(line, fromInfoClick, this);
        }
    }


    /**
     * Opens {@link AlertDialog} for specification of the map type.
     */
    private void onInfoClick() {
        if (context == null) {
            // when not attached to any context,
            //  nothing should happen — even on click
            Log.e(TAG, "onInfoClick() - but context not (yet) set");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // optional title
            if (titleMapTypeDialog != null) {
                builder.setTitle(titleMapTypeDialog);
            }

            // "which" indexes typeNames, and the same index selects the map type in
            // supportedTypes. The two arrays must therefore stay index-aligned.
            builder.setItems(typeNames, (dialog, which) -> {
                setType(supportedTypes[which]);
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Displays a textual representation of the actual zoom level.
     * <p>
     * The prefix is set in {@link #onAttach(Context)}.
     *
     * @param zoomLevel the actual zoom level.
     */
    private void displayZoom(double zoomLevel) {
        // The level is shown with 1 decimal place. Example: 12.34 is shown after the prefix as
        // 12.3.
        setInfoText(prefixZoom + NumberUtil.roundedString(zoomLevel, 1));
    }

    /**
     * Sets info text and removes internal resources
     * pointing to an eventually active click-handler for the old text.
     *
     * @param text the text to display; an empty text hides the info field
     */
    protected void setInfoText(/*@Nullable*/String text) {
        if (txvInfo != null) {
            text = TextUtil.normalize(text);

            // INVISIBLE hides the field but keeps its layout space, so the controls do not shift.
            if (text.isEmpty()) {
                // the infoField is not visible
                txvInfo.setVisibility(View.INVISIBLE);
            } else {
                // the infoField is visible
                txvInfo.setVisibility(View.VISIBLE);
            }
            txvInfo.setText(text);
        }
        // Any new text ends the "click info to forward" state, even when no info view exists yet.
        lastClickedLocation = null;
        lastClickedLine = null;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  internal methods
    //
    ///////////////////////////////////////////////////////////////////////////////

    abstract protected double centerZoom(/*@Nonnull*/P centerPoint, double newZoom);

    /*@Nonnull*/
    abstract protected P pointFor(double lat, double lon);

    abstract protected double centerZoom(double latDeg, double lngDeg, double newZoom);

    abstract protected void setMapType(MapType type);

    abstract protected double zoomTo(double newZoom);

    /*@Nonnull*/
    abstract protected M markerFor(/*@Nonnull*/P point, /*@Nonnull*/Location location, /*@Nonnull*/PointType tPoint);

    /*@Nonnull*/
    abstract protected C circleFor(/*@Nonnull*/P centerPoint, double radius);

    /*@Nonnull*/
    abstract protected L lineFor(int id, /*@Nonnull*/P... points);

    abstract protected void recycleMarker(/*@Nullable*/M marker);

    abstract protected void recycleCircle(/*@Nullable*/C circle);

    abstract protected void recycleLine(L line);

    abstract protected void changeCircle(/*@Nullable*/C circle, double newRadius);

    abstract protected void changeLineVisibility(L line, boolean visible);

    abstract protected void clearInternalResources();

    /**
     * This gates synchronizeLocation(), synchronizeLine(), initialize() and the replay of pending
     * requests in getActive().
     */
    abstract protected boolean readyForSynchronize();

    @Override
    public String toString() {
        return new StringBuilder(super.toString()).append(" [")
                .append(active ? "active" : "inactive").append("] ")
                .toString();
    }

    private void checkState() {
        if (manager == null) {
            throw new IllegalStateException("No MapViewManager set");
        }
    }

    /**
     * Activates the fragment.
     * Processes inactive values in order to be visibly up to date.
     */
    private void getActive() {
        // This must be set before the replay below. center() and zoom() only act while active;
        // otherwise they would just store the values again.
        active = true;
        if (readyForSynchronize()) {
            // 0.0 is not a valid zoom level
            final double defaultZoom = inactiveZoom > 0 ? inactiveZoom : currentZoom();
            // An id stored by center(int, double) takes precedence over stored coordinates. A
            // later center(lat, lon, zoom) while inactive resets the id, so the last request of
            // either kind wins.
            if (inactiveCenterId != ID_NOT_SET) {
                // a stored id is centered
                center(inactiveCenterId, defaultZoom);
                inactiveCenterId = ID_NOT_SET;
            } else {
                // Coordinates (0, 0) count as "not set". A pending center on exactly that point is
                // therefore not replayed; only the stored zoom is applied.
                if (inactiveLatitude != 0. || inactiveLongitude != 0.d) {
                    // queried coordinates are set as center
                    center(inactiveLatitude, inactiveLongitude, defaultZoom);
                } else {
                    // no coordinates (lat, lon) set yet
                    //  -> keep on zoom
                    if (inactiveZoom > 0) {
                        zoom(inactiveZoom);
                    }
                }
            }
        }
        // wipe all state variables
        inactiveCenterId = ID_NOT_SET;
        inactiveLatitude = 0;
        inactiveLongitude = 0;
        inactiveZoom = 0;
    }

    /**
     * A single listener serves the info field and both zoom buttons, distinguished by view
     * identity.
     */
    private class ClickListener implements View.OnClickListener {
        public ClickListener() {
        }

        @Override
        public void onClick(View c) {
            // The info field forwards the last clicked location first, then the last clicked line,
            // and only otherwise opens the map type chooser.
            if (c == txvInfo) {
                if (lastClickedLocation != null) {
                    onLocationClick(lastClickedLocation, true);
                } else if (lastClickedLine != null) {
                    onLineClick(lastClickedLine, true);
                } else {
                    onInfoClick();
                }
            } else if (c == btnZoomIn) {
                // With a manager, zooming goes through it so that the manager's zoom state stays
                // current.
                if (manager == null) {
                    zoomIn(1);
                } else {
                    manager.zoomIn(1);
                }
            } else if (c == btnZoomOut) {
                if (manager == null) {
                    zoomOut(1);
                } else {
                    manager.zoomOut(1);
                }
            }
        }
    }
}
