package de.evtevo.jm.common.text;

import java.util.Locale;

/**
 * Contract for localized texts: locale() never returns null. Both localFor variants always return
 * a non-null string: the name key itself when no translation exists, and NO_KEY when the key is
 * empty. Keys are resolved relative to the given class.
 */
public interface Localizer {

    /** This constant is used as a substitution if a key is null or empty **/
    public static final String NO_KEY = "(no key)";

    /**
     * Get the locale to which strings will correspond<br/>
     * May not be null
     *
     * @return current locale to which strings will be localized
     */
    Locale locale();

    /**
     * Get name for a phrase in an actual class<br>
     * In any case a not-null result will be set<br>
     * If translation is not defined the name key will be returned<br>
     *
     * @param clazz clazz to which label will correspond
     * @param nameKey symbolic name <br/>
     * nameKey always full dot separated<br>
     *
     * @return actual translation<br>
     * Not null<br>
     * {@link #NO_KEY} if the name key is empty
     */
    String localFor(final Class<?> clazz, final String nameKey);

    /**
     * Get name for a phrase in an actual class<br>
     * In any case a not-null result will be set<br>
     * If translation is not defined the name key will be returned<br>
     * Parameters not contained in the result are appended to the result<br>
     *
     * @param clazz clazz to which label will correspond
     * @param nameKey symbolic name <br/>
     * @param params parameter set to parameterize text
     *
     * @return actual translation<br>
     * Not null<br>
     * {@link #NO_KEY} if the name key is empty
     */
    String localFor(final Class<?> clazz, final String nameKey, final Object ... params);

}
