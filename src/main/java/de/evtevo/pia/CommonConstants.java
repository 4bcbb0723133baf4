package de.evtevo.pia;

import android.content.Intent;
import android.net.Uri;

import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.pia.data.Calculations;
import de.evtevo.pia.data.User;

import java.util.Comparator;

/**
 * Constants used by several classes of "PIA".
 */
public class CommonConstants {
    
    // private because its just a collection of static fields and methods
    private CommonConstants() {}

    /**
     * The prefix of the PIA designation which is displayed on GUI 
     * components for a particular user.
     */
    public static final String PIA_USER_PRE = "PIA: ";

    /**
     * The length of the fixed "PIA: " prefix.
     */
    public static final int PIA_USER_PRE_LENGTH = PIA_USER_PRE.length();

    /**
     * The string constant of the application.
     */
    static final String APP_NAME = "Pia";    
    
    /*
     * The constants to access property map values.
     */
    static final String KEY_PIA_LOCATION = "pia_location";
    static final String KEY_LOCATION_TO_SHOW = "poi_location";
    static final String KEY_LOCATIONS_TO_DELETE = "location_to_delete";
    static final String KEY_PIA_USER_LOCATION = "pia_user_location";
    static final String KEY_PIA_USER_OLD_LOCATION = "pia_user_old_location";
    static final String KEY_USER_MANAGER = "usermanager";
    static final String KEY_LOCATION_VIEW_MANAGER = "locationviewmanager";

    /**
     * The store name of the location-view-manager, built from the 
     * application name.
     */
    static final String LOCATION_VIEW_MANAGER_STORE = APP_NAME + ".lvm";
    
    /**
     * The store name of the user manager, built from the 
     * application name.
     */
    static final String USER_MANAGER_STORE = APP_NAME + ".pum";
    
    /**
     * The text delimiter used by various displays and, of course, the 
     * length of the fixed text delimiter.
     */
    static final String LINE_TEXT_DELIM = "\u00A0---\u00A0";
    /**
     * The delimiter is a no-break space, three dashes and another no-break space, so this length
     * is 5. Callers can use it to cut the delimiter off a displayed line.
     */
    static final int LINE_TEXT_DELIM_LENGTH = LINE_TEXT_DELIM.length();
    
    /*
     * These preference configuration keys are accessed from several places, 
     * therefore their constants are defined here.
     */
    public static final String PREF_PIA_LOCATIONS_SEND_FORMAT = "pia-locations-send-format";
    public static final String PREF_PIA_LOCATIONS_SEND_MESSENGER = "pia-locations-send-messenger";
    public static final String PREF_GUI_PIA_SINGLE_LINE = "pia_single_line";
    public static final String PREF_GUI_LINE_AUTO_DELETE = "line_auto_delete";
    public static final String PREF_GUI_PIA_LINE_AUTO_UPDATE = "pia_line_auto_update";

    /**
     * The string constants of the PIA prefix and its length.
     */
    static final String PIA_PRE = "PIA - ";
    /**
     * "PIA - " has 6 characters, so this is 6.
     */
    static final int PIA_PRE_LENGTH = PIA_PRE.length();
    
    /**
     * This is the default value stored as the PIA's initial send format.
     */ 
    public static Calculations.LocationDataSendformat DEFAULT_LOCATION_DATA_SEND_FORMAT 
        = Calculations.LocationDataSendformat.Lat_Lon_Time;

    /**
     * This is the default application to be used to send the PIA's location.
     */ 
    public static final SendMessenger DEFAULT_LOCATION_DATA_SEND_MESSENGER 
        = SendMessenger.SMS;
    
    /**
     * Each constant holds the parts of its start intent. A null type, package or extra key leaves
     * that part of the intent unset.
     */
    public static enum SendMessenger {
        
        // this is the common text sending 
        COMMON( Intent.ACTION_SEND, "text/plain", null, Intent.EXTRA_TEXT ),
        
        // this works for the sms app
        SMS( Intent.ACTION_SENDTO, null, null, "sms_body" ),
        
        // this works for whatsapp app
        WHATS_APP( Intent.ACTION_SEND, "text/plain", "com.whatsapp", Intent.EXTRA_TEXT ),
        ;
        
        private final String action;
        private final String type;
        private final String pkg;
        private final String extraKey;

        private SendMessenger(String action, String type, String pkg, String extraKey) {
            this.action = action;
            this.type = type;
            this.pkg = pkg;
            this.extraKey = extraKey;
        }

        /**
         * Prepares the start intent for the immanent configuration. 
         * 
         * @param toPhoneNumber - start the messenger with this phone number as the 
         *    receivers number.
         * @param piaMsg - the filled PIA message to start an application by its messenger.
         * 
         * @return the prepared intent to be start by the caller.
         */
        public Intent startIntentFor( String toPhoneNumber, String piaMsg ) {
            Intent result = new Intent( action );
            if ( type != null ) {
                result.setType(type);
            }
            if ( pkg != null ) {
                result.setPackage(pkg);
            }
            if ( extraKey != null ) {
                result.putExtra(extraKey, piaMsg );
            }
            
            // The per-messenger addressing is applied after the common parts. A constant without a
            // case here makes the method return null, so callers must check the result.
            switch ( this ) {
                
                case COMMON:
                    // nothing more
                    break;
                case SMS:
                    // SENDTO is resolved by its data URI, so the recipient goes into the smsto URI
                    // rather than into an extra.
                    result.setData( Uri.parse( "smsto:" + toPhoneNumber ) );
                    break;
                case WHATS_APP:
                    String jid =
                        ( toPhoneNumber.charAt(0) != '+' ) 
                            ? toPhoneNumber 
                            : toPhoneNumber.substring(1); 
                    result.putExtra("jid", jid + "@s.whatsapp.net");
                    break;
                    
                default:
                    result = null;
                    break;
            }
            
            return result;
        }
    };
    
    /**
     * The comparator used to order the PIA entries by their names.
     */
    static final Comparator<User> PIA_USER_COMPARATOR_BY_NAMES 
        = ( User pia1, User pia2 ) -> {

        // Null names sort after all non-null names, and two null names compare as equal.
        String name1 = pia1.name();
        String name2 = pia2.name();
        
        if ( name1 == null ) {
            return ( name2 == null ) ? 0 : 1;
        }
        if ( name2 == null ) {
            return -1;
        }
        
        return name1.compareTo( name2 );
        
    };
    
    /**
     * The comparator used to order the PIA entries by their location 
     * timestamps (entries without a location last) and then by their names.
     */
    static final Comparator<User> PIA_USER_COMPARATOR_BY_LOCATION_TS_AND_NAMES 
        = ( User pia1, User pia2 ) -> {

        LocationInfo
            location1 = pia1.currentLocation(),
            location2 = pia2.currentLocation();
            
        // A location whose timestamp is Long.MIN_VALUE counts as no location, so such entries sort
        // after every entry with a real timestamp.
        if ( 
            location1 == null 
            || 
            location1.timestamp() == Long.MIN_VALUE 
        ) {
            // When neither entry has a timestamp, this returns nothing and the names decide the
            // order.
            if ( 
                location2 != null 
                && 
                location2.timestamp() != Long.MIN_VALUE 
            ) {
                return 1;
            }
        }
        else if ( 
            location2 == null 
            || 
            location2.timestamp() == Long.MIN_VALUE 
        ) {
            return -1;
        }
        else if ( location1 != null ) {
            long 
                timestamp1 = location1.timestamp();
            // Ascending order puts the oldest location first. Equal timestamps fall through to the
            // name comparison.
            int result = Long.compare( timestamp1, location2.timestamp() );
            if ( result != 0 ) {
                // yes different timestamps result this
                return result;
            }
        }

        // otherwise order by names
        String name1 = pia1.name();
        String name2 = pia2.name();
        
        // Same rule as the name comparator: null names sort last, and two nulls are equal.
        if ( name1 == null ) {
            return ( name2 == null ) ? 0 : 1;
        }
        if ( name2 == null ) {
            return -1;
        }
        
        return name1.compareTo( name2 );
        
    };

}
