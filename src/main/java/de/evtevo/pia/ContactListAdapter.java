package de.evtevo.pia;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import de.evtevo.and.general.widget.CustomizedCheckedTextView;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.net.phone.PhoneNumberManager;
import de.evtevo.jm.net.phone.PhoneSubscriberNumber;
import de.evtevo.pia.data.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The specific list adapter to list ways to this current pia.
 */
public class ContactListAdapter
extends ArrayAdapter<User>
{
    
    // for log display
    private static final String CN = ContactListAdapter.class.getSimpleName();

    /**
     * The value is in pixels, since setMaxHeight and setMinimumHeight take pixel values.
     */
    private final static int ICON_HEIGHT = 48;
    
    private static final DateFormat TF = new SimpleDateFormat( "HH:mm:ss" );
    private static final DateFormat DF = new SimpleDateFormat( "yyyy-MM-dd" );
    private static final Date DATE_HELPER = new Date( 0 );

    private final static int VIEW_LAYOUT = R.layout.activity_contact_list_entry;
    private final static int TABLE_LINE1 = R.id.listentry_line1;
    private final static int TEXTVIEW_DATE = R.id.listentry_date;
    private final static int TEXTVIEW_TEXT = R.id.listentry_text;
    
    private Context context;
    /**
     * Holds the built row views per user, keyed by User equality. Index 0 is the row, 1 the check
     * mark field, 2 the number text, and 3 the marker icon or null.
     */
    private Map<User,View[]> cache;
    private int knownPositionCount;
    private int toSelect;
    private Checkable currentSelection;

    public ContactListAdapter( Context ctxt, User[] data ) {
        // The resource id is never used, because getView inflates its own layout. The backing list
        // must be modifiable for add and remove.
        super( ctxt, -1, modifiableListOf( data ) );
        this.context = ctxt;
        this.cache = new HashMap<>( getCount() );
        this.toSelect = -1;
        this.currentSelection = null;
    }
    
    /**
     * Creates a modifiable list from the given data array.
     * @param data - build the modifiable from this non modifiable or null.
     * @return modifiable list build from the given data array or an empty
     *    modifiable list if the data is null.
     */
    private static final List<User> modifiableListOf( User[] data ) {
        // A copy of Arrays.asList is needed because that list is fixed-size, and the adapter's add
        // and remove would throw on it.
        return ( data == null ) ? new LinkedList<>() : new LinkedList<>( Arrays.asList( data ) );
    }

    /**
     * Creates or gets the view for the list entry at the given position.
     * The views will be cached and the cached returned.
     * Do NOT create the same entry twice.
     * 
     * {@see  android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)}
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        
        // get the list entry and check whether it is already cached
        User listEntry = getItem( position );
        // The cached row is returned and convertView is ignored. Each user therefore keeps its own
        // views and check state while scrolling.
        View[] entryViews = cache.get( listEntry );
        View result;
        
        if ( entryViews != null ) {
            result = entryViews[0]; 
        }
        else {
            // no try and build the entry views
            PhoneSubscriberNumber number = listEntry.phoneNumber();
            LocationInfo location = listEntry.currentLocation();
            
            // inflate the layout for this line
            LayoutInflater inflater = LayoutInflater.from( context );
            result = inflater.inflate( VIEW_LAYOUT, parent, false );
            ImageView markerIcon =
                ( location == null ) 
                ? null 
                : markerIconFor(de.evtevo.jm.geo.map.PointType.CUSTOM);
            //
            // separate check mark field is created before (because of initial issues)
            //
            CustomizedCheckedTextView checkMarkField = 
                (CustomizedCheckedTextView) inflater.inflate( R.layout.custom_checked_textfield, null );
            checkMarkField.setDisplayCheckMarkAtStart( true );
            int checkMarkWidth = checkMarkField.currentCheckMarkWidth();
            //
            ViewGroup line1 = result.findViewById( TABLE_LINE1 );
            // show the custom checked text at the first line end
            line1.addView( checkMarkField );
            if ( markerIcon != null ) {
                line1.addView( markerIcon );
            }
            
            TextView date = result.findViewById( TEXTVIEW_DATE );
            TextView text = result.findViewById( TEXTVIEW_TEXT );
            // The number text is indented by the check mark width so it lines up with the name
            // placed after the start check mark.
            text.setPadding(
                text.getPaddingLeft() + checkMarkWidth, 
                text.getPaddingTop(),
                text.getPaddingRight(),  
                text.getPaddingBottom() 
            );
            
            checkMarkField.setText( number.name() );

            text.setText( PhoneNumberManager.formattedPhoneNumber( number ) );
            if ( location != null ) {
                long 
                    timestamp = location.timestamp();
                // Only the date part of the location timestamp is shown.
                DATE_HELPER.setTime( timestamp );
                date.setText( DF.format( DATE_HELPER ) );
            }
            else {
                date.setText( "" );
            }
            
            // finally cache
            entryViews  = new View[] {
                result, checkMarkField, text, markerIcon
            };
            // The array is cached only after all child views are set, so markSelected always finds
            // it complete.
            cache.put( listEntry, entryViews );
        }

        if ( position == toSelect ) {
            // the prepared selection
            markSelected( position );

            // done
            toSelect = -1;
        }
        
        return result;
    }
    
    public void markSelected( int position ) {
        
        // get the list entry and check whether it is already cached
        User listEntry = getItem( position );
        // Only rows already built by getView can be selected. Any other position throws.
        View[] entryViews = cache.get( listEntry );
        
        if ( entryViews == null ) {
            // no known view at this position
            throw new IllegalArgumentException( "no known view at position " + position );
        }
        if ( ! ( entryViews[1] instanceof Checkable ) ) {
            String errInfo = 
                "(sub-)view (" + entryViews[1] + ") at position " + position + " is not a Checkable but " 
                + ( ( entryViews[1] == null ) ? "null" : entryViews[1].getClass().getName() );
            throw new IllegalArgumentException( errInfo );
        }
        
        // Only one row is checked at a time, so the previous check mark is cleared first.
        if ( currentSelection != null ) {
            // deselect current selection
            currentSelection.setChecked( false );
        }
        
        // set assumed marker 
        currentSelection = ( Checkable ) entryViews[1];
        // set selection marker on view
        currentSelection.setChecked( true );
    }

    /**
     * Remove the given item from the list.
     * This implementation supports the internal
     * view cache by also removing the item from
     * the cache.
     * 
     * @param item - to remove or ignored if 'null'.
     * 
     * {@see android.widget.ArrayAdapter#remove(java.lang.Object)}
     */
    public void removeItem( User item ) {
        if ( item == null ) {
            Log.w( CN, "removeItem(...)  - called with 'null'" );
            return;
        }
        
        // The cache entry is removed along with the list item, so a user added again later gets
        // freshly built views.
        cache.remove( item );
        int position = getPosition( item );
        remove( item );
        
        if ( position < knownPositionCount ) {
            -- knownPositionCount;
        }
    }
    
    /**
     * The view's define their icon image regarding a location information containing 
     * known point types, the mapping (point location type -> icon) is as follows:
     * <ul>
     *   <li> 
     *       (de.evtevo.jm.geo.map.PointType.CURRENT) - {@link R.drawable.circle_cross};
     *   </li>
     *   <li> 
     *       (de.evtevo.jm.geo.map.PointType.CUSTOM) - {@link R.drawable.human};
     *   </li>
     *   <li>
     *       (de.evtevo.jm.geo.map.PointType.LINEPOINT) - {@link R.drawable.path_symbol}
     *   </li>
     * </ul>
     * For all other point types the map view fragment defines the icon image 
     * for those type. A missing point type or icon results in an invisible icon view. 
     * 
     * @param type - show the icon of this type.
     * @return the prepared (icon) view for the given point type.
     */
    private ImageView markerIconFor(de.evtevo.jm.geo.map.PointType type) { 
        ImageView result = new ImageView( context);

        // set the icons and set fitting size/dimension
        result.setMaxHeight( ICON_HEIGHT );
        result.setMinimumHeight( ICON_HEIGHT );
        result.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
        result.setAdjustViewBounds( true );
        
        // then set the specific image
        if ( type == null ) {
            result.setVisibility( View.INVISIBLE );
        }
        else if ( type == de.evtevo.jm.geo.map.PointType.CURRENT ) {
            result.setImageResource(R.drawable.circle_cross);
        }
        else if ( type == de.evtevo.jm.geo.map.PointType.CUSTOM ) {
            result.setImageResource(R.drawable.human);
        }
        else if ( type == de.evtevo.jm.geo.map.PointType.LINEPOINT ) {
            result.setImageResource(R.drawable.path_symbol);
        }
        else {
            // for other point types use a marker of the map view
            Bitmap icon = markerBitmapFor( type );
            int 
                bWidth = icon.getWidth(),
                bHeight = icon.getHeight();
            // A bitmap of 1x1 or smaller is the dummy from markerBitmapFor. It leaves the view
            // invisible, but the view still takes its space in the line.
            if ( bWidth > 1  &&  bHeight > 1 ) {
                // but only IF there is an icon larger than the 1x1 dummy
                result.setImageBitmap( icon );
            }
            else {
                // otherwise show a plain space
                result.setVisibility( View.INVISIBLE );
            }
        }
        
        return result;
    }
    
    /**
     * Gets the bit map marker from the map view for the given 
     * point type or an artificial 1x1 dummy bitmap.
     * 
     * @param type - build the view for marker (on map) of this point type.
     * @return the icon bitmap for this type or the 1x1 dummy bitmap if the
     *    map view has none.
     */
    private Bitmap markerBitmapFor( de.evtevo.jm.geo.map.PointType type ) { 

        Bitmap result = 
            de.evtevo.pia.geo.map.MapViewFragment.markerBitmapFor( context.getResources(), type, null );
        
        if ( result == null ) {
            // The dummy lets the caller skip null checks, and its 1x1 size marks it as "no icon".
            result = Bitmap.createBitmap( 1, 1, Bitmap.Config.RGB_565 );
        }
        
        return result;
    }

}
