/*
 * Shows LocationInfo entries in a list and builds each row's views only once, on the first getView
 * for that entry. It keeps them in a map keyed by the entry, so later calls reuse that row and
 * ignore convertView. A PointType array, indexed like the adapter's items, picks each row's marker
 * icon. The row's root tag also holds the type, and updateItemView copies that tag back into the
 * array. replaceItem, replaceItemType and removeItem keep the item list, the view map and the type
 * array in step, and markSelected checks at most one name field at a time.
 */
package de.evtevo.pia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import de.evtevo.and.general.widget.CustomizedCheckedTextView;
import de.evtevo.jm.common.util.ArrayUtil;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.map.PointType;
import de.evtevo.pia.geo.map.MapViewFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This ArrayAdapter has a 'cache' of all views, so any entry in the list will have
 * exactly one view at any time, until it is removed. It is also possible to
 * replace/modify the content of a cached view if the related object changes.
 */
public class LocationListAdapter extends ArrayAdapter<LocationInfo>
{
    private static final String CN = LocationListAdapter.class.getSimpleName();
    /**
     * Used as both the maximum and the minimum height, so every marker icon gets this fixed height
     * in pixels.
     */
    private static final int ICON_HEIGHT = 48;
    private static final int VIEW_LAYOUT = R.layout.activity_location_list_entry;
    private static final int TABLE_LINE1 = R.id.listentry_line1;
    private static final int TEXTVIEW_DATE = R.id.listentry_date;
    private static final int TEXTVIEW_TEXT = R.id.listentry_text;
    /**
     * Time and date are formatted separately and shown on two lines of the date field, in the
     * default time zone.
     */
    private static final DateFormat TF = new SimpleDateFormat("HH:mm:ss");
    private static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * A single shared Date, reset with setTime before each use in getView, so no new Date is
     * created per row.
     */
    private static final Date DATE_HELPER = new Date(0l);
    /**
     * Holds one type per adapter position; the constructor checks that its length matches the
     * locations, and removeItem shrinks it in step with the list.
     */
    private PointType[] typeArray;
    private Context context;
    /**
     * Each value holds the root, name field, description field and icon, in that order;
     * updateItemView, markSelected and getType read them by these indices.
     */
    private Map<LocationInfo, View[]> cache;
    /**
     * Name field checked last, so markSelected can uncheck it before checking another.
     */
    private Checkable currentSelection;
    private int toSelect;
    /**
     * Loaded from resources the first time an entry without a timestamp is shown.
     */
    private String txtNoTimestamp;

    public LocationListAdapter(final Context context,
                               final LocationInfo[] locations,
                               final PointType[] types)
    {
        // Resource id -1 is passed because getView inflates its own layout; the list is a
        // LinkedList because remove and insert would throw on the fixed-size list from
        // Arrays.asList.
        super(context, -1, modifiableListOf(locations));
        PointType[] ta;
        // Null types become an empty array, which passes the check below only when locations is
        // null or empty.
        if ( types == null )
            ta = new PointType[0];
        else
            ta = types;
        // Example: 3 locations with 2 types throws "lengths of 'locations' (3) and 'types' (2)
        // differ".
        if ( locations != null && locations.length != ta.length )
        {
            final String text = "lengths of 'locations' (" + locations.length
                                   + ") and 'types' (" + ta.length + ") differ";
            throw new IllegalArgumentException(text);
        }
        this.context = context;
        this.typeArray = ta;
        cache = new HashMap<LocationInfo, View[]>(getCount());
        toSelect = -1;
        currentSelection = null;
    }

    /**
     * Null locations give an empty list, so the adapter always starts with a list it can change.
     */
    private final static List<LocationInfo> modifiableListOf(final LocationInfo[] locations)
    {
        return locations == null ? new LinkedList<LocationInfo>()
                                 : new LinkedList<LocationInfo>(Arrays.asList(locations));
    }

    /**
     * A cached row is returned unchanged, so its texts are not refreshed here; updateItemView does
     * that after a replacement.
     */
    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent)
    {
        final LocationInfo info = getItem(position);
        View view;
        final View[] cached = cache.get(info);
        if ( cached != null )
            // already existing view
            view = cached[0];
        else
        {
            // first creation of a view
            final LayoutInflater inflater = LayoutInflater.from(context);
            // set the complete view
            view = inflater.inflate(VIEW_LAYOUT, parent, false);
            // The type is also stored as the root tag; replaceItem and getType compare against it
            // later.
            final PointType type = typeArray[position];
            view.setTag(type);
            // create a view for the type-marker
            final ImageView icon = markerIconFor(type);
            // view for the name
            final CustomizedCheckedTextView nameField = (CustomizedCheckedTextView)
                            inflater.inflate(R.layout.custom_checked_textfield, null);
            nameField.setDisplayCheckMarkAtStart(false);
            // now attach icon and name-view to the first line of our LinearLayout
            final ViewGroup line1 = (ViewGroup) view.findViewById(TABLE_LINE1);
            line1.addView(icon);
            line1.addView(nameField);
            // now the date-view and the description
            final TextView dateField = (TextView) view.findViewById(TEXTVIEW_DATE);
            final TextView descField = (TextView) view.findViewById(TEXTVIEW_TEXT);
            // fill with contents
            nameField.setText(info.name());
            descField.setText(info.description());
            final long ts = info.timestamp();
            // Long.MIN_VALUE marks an entry without a timestamp.
            if ( ts == Long.MIN_VALUE )
            {
                // no timestamp
                if ( txtNoTimestamp == null )
                    txtNoTimestamp = context.getString(R.string.no_timestamp);
                dateField.setText(txtNoTimestamp);
            }
            else
            {
                DATE_HELPER.setTime(ts);
                dateField.setText(DF.format(DATE_HELPER) + "\n" + TF.format(DATE_HELPER));
            }
            // put all created views into the cache
            final View[] views = new View[] { view, nameField, descField, icon };
            cache.put(info, views);
        }
        // Marking only happens once the row's views are cached, since markSelected throws without
        // them; resetting to -1 stops repeated marking on redraws.
        if ( position == toSelect )
        {
            markSelected(position);
            toSelect = -1;
        }
        return view;
    }

    public void replaceItem(final LocationInfo toReplace, final LocationInfo replacement)
    {
        // getPosition gives -1 for an unknown entry, which the other overload logs and ignores; a
        // null type keeps the current type.
        replaceItem(getPosition(toReplace), replacement, null);
    }

    public void replaceItem(final int index,
                            final LocationInfo replacement, final PointType type)
    {
        if ( index < 0 || replacement == null )
        {
            Log.w(CN, "replaceItem(...)    ... index = " + index
                        + ", info = " + replacement);
            return;
        }
        final LocationInfo replaced = getItem(index);
        // Removing and inserting at the same index keeps the entry's position in the list.
        remove(replaced);
        insert(replacement, index);
        // The cached views move to the replacement's key, so the existing row is reused rather
        // than rebuilt.
        final View[] views = cache.get(replaced);
        if ( views != null )
        {
            cache.remove(replaced);
            cache.put(replacement, views);
            final View base = views[0];
            // Compared by identity; only a different non-null type triggers the tag change and an
            // icon redraw, otherwise just the texts are refreshed.
            final boolean setType = type != null && base.getTag() != type;
            if ( setType )
                base.setTag(type);
            updateItemView(index, setType);
        }
        else
        {
            Log.w(CN, "replaceItem(" + index + ", info) - no cached views, info = " + replacement);
            // With no row built yet, the array takes the new type directly, so getView uses it
            // when it first creates the row.
            if ( type != null )
                typeArray[index] = type;
        }
    }

    public void replaceItemType(final int index, final PointType type)
    {
        if ( index < 0 || index >= typeArray.length )
        {
            Log.w(CN, "replaceItemType(...)    ... index (" + index
                      + ") outside 0 ... " + (typeArray.length-1) + ", type = " + type);
            return;
        }
        final LocationInfo replaced = getItem(index);
        final View[] views = cache.get(replaced);
        if ( views != null )
        {
            final View base = views[0];
            // The tag is the source of the new type; updateItemView copies it into typeArray.
            // Without a cached view, typeArray takes the type, and getView builds the view from it.
            base.setTag(type);
            updateItemView(index, true);
        }
        else
        {
            Log.w(CN, "replaceItemType(" + index + ", " + type + ") - no cached views");
            typeArray[index] = type;
        }
    }

    /**
     * Refreshes the cached row's texts and, if asked, takes the type from the root tag, writes it
     * into typeArray and redraws the icon; does nothing when the row was never built.
     */
    private void updateItemView(final int index, final boolean updateIcon)
    {
        final LocationInfo info = getItem(index);
        final View[] views = cache.get(info);
        if ( views == null )
            return;
        final CheckedTextView nameView = (CheckedTextView) views[1];
        final TextView descView = (TextView) views[2];
        nameView.setText(info.name());
        descView.setText(info.description());
        if ( updateIcon )
        {
            final ImageView icon = (ImageView) views[3];
            final PointType type = (PointType) views[0].getTag();
            typeArray[index] = type;
            if ( type == null )
            {
                // Clearing the bitmap is guarded, so a failure is only logged and the icon is
                // still hidden.
                try
                {
                    icon.setImageBitmap(null);
                }
                catch (RuntimeException e)
                {
                    Log.w(CN, "updateItemView(...) - error while set image bitmap to null", e);
                }
                icon.setVisibility(View.INVISIBLE);
            }
            else if ( type == PointType.CURRENT )
            {
                // Visibility is set in every branch because an icon hidden earlier may now need to
                // show.
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.circle_cross);
            }
            else if ( type == PointType.CUSTOM || type == PointType.LINEPOINT )
            {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(type == PointType.CUSTOM ? R.drawable.human : R.drawable.path_symbol);
            }
            else
            {
                final Bitmap bitmap = markerBitmapFor(type);
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                // markerBitmapFor returns a 1x1 placeholder when no marker exists, so a width or
                // height of 1 or less means there is no real image.
                if ( width <= 1 || height <= 1 )
                {
                    try
                    {
                        icon.setImageBitmap(null);
                    }
                    catch (RuntimeException e)
                    {
                        Log.w(CN, "updateItemView(...) - error while set image bitmap to null", e);
                    }
                    icon.setVisibility(View.INVISIBLE);
                }
                else
                {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Throws if the row at this position has never been built; otherwise unchecks the previous
     * selection and checks this one, so repeating the same position leaves it checked.
     */
    public void markSelected(final int selectedPosition)
    {
        final LocationInfo info = getItem(selectedPosition);
        final View[] views = cache.get(info);
        if ( views == null )
            throw new IllegalArgumentException("no known view at position " + selectedPosition);
        else if ( !(views[1] instanceof Checkable) )
        {
            final String text = "(sub-)view (" + views[1] + ") at position " + selectedPosition
                    + " is not a Checkable but "
                    + (views[1]==null ? "null" : views[1].getClass().getName());
            throw new IllegalArgumentException(text);
        }
        if ( currentSelection != null )
            currentSelection.setChecked(false);
        currentSelection = (Checkable) views[1];
        currentSelection.setChecked(true);
    }

    public void removeItem(final LocationInfo info)
    {
        if ( info == null )
            Log.w(CN, "removeItem(...)  - called with 'null'");
        else
        {
            cache.remove(info);
            // Index is read before remove, since afterwards getPosition would no longer find the
            // entry; it is passed to removeFromTypedArray even when logged as out of range.
            final int index = getPosition(info);
            remove(info);
            if ( index < 0 || index >= typeArray.length )
                Log.w(CN, "removeItem(...) - index for " + info + " = " + index
                          + " is outside 0 ... " + (typeArray.length-1));
            typeArray = ArrayUtil.removeFromTypedArray(typeArray, index);
        }
    }


    /**
     * Returns the array value; a mismatch with the cached tag is only logged. Example: with 3
     * types, index 5 throws "5 is outside 0 ... 2".
     */
    public PointType getType(final int index)
    {
        final PointType[] array = typeArray;
        final int len = array.length;
        if ( index < 0 || index >= len )
        {
            final String message;
            if ( index == 0 )
                message = "list is empty";
            else
                message = index + " is outside 0 ... " + (len - 1);
            throw new IllegalArgumentException(message);
        }
        final PointType result = array[index];
        final LocationInfo info = getItem(index);
        final View[] views = cache.get(info);
        // A row not built yet yields null here, so a non-null type for it is also logged as a
        // mismatch.
        final PointType fromCache = views==null ? null : (PointType)views[0].getTag();
        if ( result != fromCache )
            Log.e(CN, "getType(" + index + "): " + result + " <-> " + fromCache);
        return result;
    }

    // helper methodes =======================================================
    private ImageView markerIconFor(final PointType type)
    {
        // Unlike updateItemView, the new icon is visible by default, so branches only need to hide
        // it.
        final ImageView icon = new ImageView(context);
        icon.setMaxHeight(ICON_HEIGHT);
        icon.setMinimumHeight(ICON_HEIGHT);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setAdjustViewBounds(true);
        if ( type == null )
            icon.setVisibility(View.INVISIBLE);
        else if ( type == PointType.CURRENT )
            icon.setImageResource(R.drawable.circle_cross);
        else if ( type == PointType.CUSTOM )
            icon.setImageResource(R.drawable.human);
        else if ( type == PointType.LINEPOINT )
            icon.setImageResource(R.drawable.path_symbol);
        else
        {
            final Bitmap bitmap = markerBitmapFor(type);
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            if ( width <= 1 || height <= 1 )
                icon.setVisibility(View.INVISIBLE);
            else
                icon.setImageBitmap(bitmap);
        }
        return icon;
    }

    /**
     * Returns a 1x1 placeholder instead of null, so callers can read width and height without a
     * null check.
     */
    private Bitmap markerBitmapFor(final PointType type)
    {
        final Resources res = context.getResources();
        final Bitmap result = MapViewFragment.markerBitmapFor(res, type, null);
        return result == null ? Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)
                              : result;
    }
}
