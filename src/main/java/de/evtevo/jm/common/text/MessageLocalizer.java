package de.evtevo.jm.common.text;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *  Key value store based language manager to deliver translated user texts versus symbolic names.<br>
 *
 * <p>
 *  This class is implemented for purpose to store general messages concerning a
 *  general class of object in resource property bundles:</br>
 *  There is no real mapping but a fallback solution only<br>
 *  The keys can be used inside any source :-)
 *
 * <p>No cache: resource facility has own cache</p>
 *
 */
public class MessageLocalizer extends BasicLocalizer<ResourceBundle> {

    //------------------------- constants -------------------------

    public static final String BUNDLE_BASICNAME = "resources.Messages";

    //------------------------- code -------------------------

    private static final Class<MessageLocalizer> CL = MessageLocalizer.class;
    private static final String CN = CL.getSimpleName();

    /** Only one instance for each locale */
    private static final Map<Locale, MessageLocalizer> instances = new HashMap<>();

    //------------------------- initialization -------------------------

    /**
     * Instantiation for a selected local
     *
     * @param locale language to which texts should be delivered
     */
    private MessageLocalizer(Locale locale) {
        super(locale);
    }

    /**
     * Get actual instance to deliver texts related to selected local
     *
     * @param loc language to which texts should be delivered, the default locale if null
     * @return resource manager to mediate texts related to decided language
     */
    public static synchronized MessageLocalizer instanceFor(Locale loc) {
        // Null maps to the current default locale, so instanceFor(null) shares the instance
        // registered for that locale.
        Locale locale = (loc != null) ? loc : Locale.getDefault();
        MessageLocalizer mgr = instances.get(locale);
        // One instance per locale, created on first request; entries are never removed from the
        // map.
        if (mgr == null) {
            mgr = new MessageLocalizer(locale);
            instances.put(locale, mgr);
        }
        return mgr;
    }


    //------------------------- infrastructure interfaces -------------------------

    /**
     * Get corresponding ResourceBundle: "resources.Messages", prefixed by the package name if given.
     *
     * @param name identifier to find ResourceBundle - can be null or dot separated package name
     * @param thatLocal decided locale for lookup, the default locale if null
     * @return the bundle or null if not found
     */
    private static ResourceBundle getResourceBundle(String name, Locale thatLocal) {
        String loc = (thatLocal == null) ? "null" : thatLocal.toString();
        System.out.println(CN + "\n   .getResourceBundle(" + name + ", " + loc + ")");

        String packageName = TextUtil.normalize(name);
        // Example: package "a.b" gives bundle "a.b.resources.Messages"; an empty name gives
        // "resources.Messages".
        String prefixName = (packageName.length() > 0) ? packageName + "." : packageName;
        String bundleName = prefixName + BUNDLE_BASICNAME;

        Locale locale = (thatLocal != null) ? thatLocal : Locale.getDefault();

        // Bundles are loaded only through the system class loader, so they must be visible on its
        // class path.
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();

        ResourceBundle result = null;
        try {
            // A missing bundle is not an error here. Null is returned and kept by the caller as
            // "no mapper".
            result = ResourceBundle.getBundle(bundleName, locale, classLoader);
        } catch (MissingResourceException e) {
            // accepted
        } catch (NullPointerException e) {
        }

        return result;
    }

    //------------------------- overwrite template methods -------------------------

    /**
     * Create the specific mapper object <br>
     *
     * @param name package name to which a properties file may be related, null for the general one
     * @param pLocale locale for the lookup
     *
     * @return The mapping store related to language manager - may be null
     */
    @Override
    protected ResourceBundle findMapper(String name, Locale pLocale) {
        return getResourceBundle(name, pLocale);
    }

    /**
     * Get mapping for a symbolic name out of the class related
     * mapping store. <br/>
     *
     * @param mapper stores available in long term for name keys
     * @param nameKey symbolic name <br/>
     * nameKey always full dot separated and no conversions are applied in advance
     *
     * @return actual translation - the nameKey itself if not found
     */
    @Override
    protected String mappingFor(ResourceBundle mapper, String nameKey) {
        // Never returns null. A null mapper or a missing key yields the key itself, and a
        // non-String entry yields "key? (class name)".
        System.out.println(this + "\n   .mappingFor(" + mapper + ", " + nameKey + ")");
        String result = null;

        Object entry = null;
        if (mapper != null) {
            try {
                // getObject also searches the parent bundles of the locale chain.
                entry = mapper.getObject(nameKey);
            } catch (java.util.MissingResourceException e) {
                // no mapping found: entry = null
            }
        }

        if (entry == null) {
            // no mapping found: identity for messages
            result = nameKey;
        } else {
            try {
                // String entries are returned trimmed, so leading or trailing blanks in a property
                // value are dropped.
                result = ((String)entry).trim();
            } catch (ClassCastException e) {
                result = nameKey + "? (" + entry.getClass().getName() + ")";
            }
        }

        return result;
    }

}
