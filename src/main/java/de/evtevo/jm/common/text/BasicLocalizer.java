package de.evtevo.jm.common.text;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Additional subclass level compared to {@link Localizer}
 * <p>Can be used as super type for localizers based on different text
 * information bases, e.g. property bundles, xml-dom based solution, ...</p>
 *
 * <p><b>Lookup order</b></p>
 * <ul>
 * <li>general mapper with the fully qualified key (class name + "." + name key)</li>
 * <li>package related mapper with the simple key (simple class name + "." + name key)</li>
 * <li>general mapper with the name key alone</li>
 * <li>fallback: the normalized name key itself</li>
 * </ul>
 * <p>Package related mappers are cached per package name.</p>
 */
public abstract class BasicLocalizer<M> implements Localizer {

    //------------------------- code -------------------------

    private static final Class<BasicLocalizer> CL = BasicLocalizer.class;
    private static final String CN = CL.getSimpleName();

    private final Locale locale;
    private final M generalMapper;
    private final Map<String, M> mappers;

    /**
     * Protected constructor for subclasses
     *
     * @param locale decided locale, the default locale if null
     */
    protected BasicLocalizer(final Locale locale) {
        // The locale is fixed for the lifetime of the instance.
        this.locale = (locale != null) ? locale : Locale.getDefault();
        M mapper = null;
        try {
            // The general mapper is looked up with a null package name. An AssertionError leaves
            // it null instead of failing construction, so every lookup must allow a null general
            // mapper.
            mapper = findMapper(null, this.locale);
        } catch (AssertionError e) {
            System.err.println(CN + " <init>, find general mapper: " + e);
        }
        generalMapper = mapper;
        
        mappers = new HashMap<>();
    }

    /**
     * Get managers locale - needed because the method parameter for locale can also be empty <br>
     * In this case: manager is initialized with default locale
     *
     * @return locale this manager works with
     */
    @Override
    public Locale locale() {
        return locale;
    }

    /**
     * Get name for a phrase in an actual class<br>
     * In any case a not null result will be set<br>
     * If translation is not defined the normalized name key will be returned<br>
     *
     * @param clazz clazz to which label will correspond
     * @param nameKey symbolic name
     *
     * @return actual translation, {@link #NO_KEY} if the name key is empty
     */
    @Override
    public String localFor(final Class<?> clazz, final String nameKey) {
        System.out.println(this + "\n   .localFor(" + clazz + ", " + nameKey + ")");

        // The class is required even when the name key is empty.
        if (clazz == null) {
            throw new NullPointerException("no class");
        }

        String aNameKey = TextUtil.normalize(nameKey);
        // An empty normalized key ends the call before any mapper is consulted.
        if (aNameKey.isEmpty()) {
            return NO_KEY;
        }

        String result = null;

        // Worked keys for class a.b.Foo and name key "title": packageName "a.b", simpleKey
        // "Foo.title", fullKey "a.b.Foo.title". A nested class keeps its binary name, e.g.
        // simpleKey "Outer$Inner.title".
        String directName = clazz.getName();
        StringBuilder aBuilder = new StringBuilder(directName);
        int index = aBuilder.lastIndexOf(".");
        // A class in the default package has no dot and gets the empty package name.
        final String  packageName = (index < 0) ? "" : aBuilder.substring(0, index);
        aBuilder.append(".").append(aNameKey);
        final String simpleKey = aBuilder.substring(index + 1);
        final String fullKey = aBuilder.toString();

        // Search in general mapping store for fully qualified names:
        M actMapper = generalMapper;
        if (actMapper != null) {
            try {
                result = mappingFor(actMapper, fullKey);
            } catch (AssertionError e) {
                System.err.println(CN + "\n (localFor) ... search for " + fullKey + ": " + e);
            }
        }

        // If not found: search in class context related mapping store:
        if (result == null) {
            // A null mapper is cached as well. Testing containsKey rather than a null result of
            // get keeps a package without its own mapper from being looked up again on every call.
            if (mappers.containsKey(packageName)) {
                actMapper = mappers.get(packageName);
            } else {
                actMapper = findMapper(packageName, this.locale);
                mappers.put(packageName, actMapper);
            }
            if (actMapper != null) {
                try {
                    result = mappingFor(actMapper, simpleKey);
                } catch (AssertionError e) {
                    System.err.println(CN + "\n (localFor) ... search for " + simpleKey + ": " + e);
                }
            }
        }

        // At last search in general mapping store for simple (= non-qualified = global) keys:
        if (result == null) {
            try {
                // This is also reached when the general mapper is null, so mappingFor must accept
                // a null mapper here.
                result = mappingFor(generalMapper, aNameKey);
            } catch (AssertionError e) {
                System.err.println(CN + "\n (localFor) ... search for " + aNameKey + ": " + e);
            }
        }

        // Nothing found then return simple key name instead:
        if (result == null) {
            result = aNameKey;
        }

        return result;
    }

    /**
     * Get name for a phrase in an actual class<br>
     * In any case a not null result will be set<br>
     * If translation is not defined the normalized name key will be returned<br>
     * Parameters without placeholder in the result are appended
     * in " (+ param ...)" format to the result<br>
     *
     * @param clazz clazz to which label will correspond
     * @param nameKey symbolic name
     * @param params parameter set to parameterize text
     *
     * @return actual translation
     */
    @Override
    public String localFor(final Class<?> clazz, final String nameKey, final Object ... params) {

        String actual = localFor(clazz, nameKey);

        // Without parameters the pattern is returned unformatted, so placeholders like {0} stay
        // literal.
        if ((params == null) || (params.length == 0)) {
            return actual;
        }

        // Count the consecutive placeholders {0}, {1}, ... in the pattern;
        // missing parameters are filled with "???", surplus ones appended.
        int count = params.length;
        // Stops at the first n for which "{n" does not occur. Only an unbroken run from {0} is
        // counted, so the result may be smaller or larger than params.length.
        for (int n = 0; n >= 0; n++) {
            int idx = actual.indexOf("{" + n);
            if (idx < 0) {
                count = n;
                break;
            }
        }

        Object[] realParams;
        if (count == params.length) {
            realParams = params;
        } else {
            // Example: pattern "{0} of {1}" with one parameter gives count 2. copyOf pads with
            // null, and the pad is replaced by "???". With surplus parameters copyOf truncates
            // instead.
            realParams = Arrays.copyOf(params, count);
            for (int i = params.length; i < realParams.length; i++) {
                realParams[i] = "???";
            }
        }

        StringBuffer sb = new StringBuffer();
        try {
            // Built inside the try, so a pattern that MessageFormat refuses, e.g. an unbalanced
            // brace, takes the fallback below.
            MessageFormat formatter = new MessageFormat(actual, locale);
            formatter.format(realParams, sb, null);
            // Example: pattern "Saved {0}" with parameters x, y, z gives "Saved x (+ y z)".
            if (count < params.length) {
                sb.append(" (+");
                while (count < params.length) {
                    sb.append(" ").append(params[count]);
                    count++;
                }
                sb.append(")");
            }
        } catch (RuntimeException e) {
            System.err.println(CN + "\n   .getString(" + actual + ", params["
                              + params.length + "], ...), exception = " + e
                              + ", params = " + Arrays.toString(params));
            // The buffer may already hold part of the formatted text. The raw pattern and the
            // exception class name are appended after it.
            sb.append(actual).append(" (RTE:").append(e.getClass().getSimpleName()).append(")");
        }
        return sb.toString();
    }

    //------------------------- infrastructure :: internals -------------------------
    /**
     * Create the specific mapper object <br>
     * Mapper may e.g. be a ResourceBundle<br/>
     *
     * @param packageName package name the mapper belongs to - null for the general mapper
     * @param locale locale for the lookup
     *
     * @return The mapping store related to language manager - may be null
     */
    protected abstract M findMapper(String packageName, Locale locale);

    /**
     * Get mapping for a symbolic name out of the class related
     * mapping store. <br/>
     * Is used by {@link #localFor}.
     *
     * An implementation must return null, if there is no mapping defined within its context
     *
     * @param mapper stores available in long term for name keys
     * @param nameKey symbolic name <br/>
     * nameKey always full dot separated and no conversions are applied in advance
     *
     * @return actual translation - must be null if not defined
     */
    protected abstract String mappingFor(M mapper, String nameKey);

    //------------------------- infrastructure :: tests -------------------------

    /**
     * Get locale and mapper information for debugging
     * @return description of this localizer
     */
    @Override
    public String toString() {
        int cnt = mappers.size();
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append(" [").append(locale).append(", ");
        // "1 + n" counts the general mapper plus the n cached package entries.
        if (generalMapper != null) {
            sb.append(generalMapper.getClass().getSimpleName()).append(" 1 + ").append(cnt).append("] ");
        } else {
            if (cnt > 0) {
                Object mapper = mappers.get(mappers.keySet().iterator().next());
                // A package without its own mapper is cached as null.
                sb.append((mapper != null) ? mapper.getClass().getSimpleName() : "null").append(" 0 + ").append(cnt).append("] ");
            } else {
                sb.append("0 + 0] ");
            }
        }
        return sb.toString();
    }

}
