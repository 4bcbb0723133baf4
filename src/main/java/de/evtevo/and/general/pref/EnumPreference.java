package de.evtevo.and.general.pref;

import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import de.evtevo.jm.common.data.Unit;

import java.util.Arrays;

/**
 * Preferences view to set {@link Enum}s.<br>
 * <br>
 * For the enum class a string array with the <b>translated</b> names of its values is searched. If no array could be found
 * the default names are used ({@link Unit#unitName()} for {@link Unit}s, the field name otherwise).<br>
 * <br>
 * The name of the array is the part of the canonical class name after the last period.
 */
public class EnumPreference extends ListPreference
{
    private static final String TAG = EnumPreference.class.getSimpleName();

    /**
     * the values to display.<br>
     * The indices of the fields of this {@link EnumPreference} correspond to the entries index.
     */
    private Enum<?>[] values;
    /**
     * the names to display.<br>
     * The indices of the fields of this {@link EnumPreference} correspond to the entries index.
     */
    private String[] names;

    /**
     * Create {@link EnumPreference}.
     *
     * @param context the logical view
     */
    public EnumPreference(Context context)
    {
        super(context);
    }

    /**
     * Create {@link EnumPreference}.
     *
     * @param context the logical view
     * @param attrs   {@link AttributeSet}  with XML attributes
     */
    public EnumPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Set possible values of dialog.
     *
     * @param cl the enum class lists the possible values
     */
    public void setValues(Class<? extends Enum<?>> cl)
    {
        // getEnumConstants returns null for classes that are not enums.
        this.values = cl.getEnumConstants();
        if (values == null)
        {
            throw new IllegalArgumentException(cl + " is not an enum class");
        }
        int len = values.length;
        // An enum without constants would leave the list with nothing to choose.
        if (len == 0)
        {
            throw new IllegalArgumentException(cl + " has no values");
        }
        String[] options = new String[len];
        names = new String[len];
        StringBuilder builder = new StringBuilder();

        String canonicalName = cl.getCanonicalName();
        // Only the simple part is used as the resource name: "a.b.Outer.Speed" looks up the string
        // array "Speed" in the app package.
        String normalized = canonicalName.substring(canonicalName.lastIndexOf('.')+1);
        Context ctx = getContext();
        String pkg = ctx.getPackageName();
        Resources res = ctx.getResources();
        int id = res.getIdentifier(normalized, "array", pkg);
        String[] arrayFields = null;
        // getIdentifier returns 0 when no such array exists, so the default names are used then.
        if (id > 0)
        {
            try
            {
                arrayFields = res.getStringArray(id);
            }
            catch (Resources.NotFoundException ignore) // should never occur (as id is valid)
            {
            }
        }
        if (arrayFields == null)
        {
            Log.i(TAG, "setValues() - no string array for name: " + normalized);
        }
        else if (arrayFields.length == 0)
        {
            Log.i(TAG, "setValues() - empty string array for name: " + normalized);
        }
        else
        {
            // Entry 0 of the array is expected to hold the canonical class name. A mismatch is
            // only logged, and the array is still used for translations.
            if (!canonicalName.equals(arrayFields[0]))
            {
                builder.append("setValues() - string array for name: ").append(normalized).append(" doesn't belongs to ").append(canonicalName)
                        .append(" - first entry is: ").append(arrayFields[0]);
                Log.i(TAG, builder.toString());
                builder.delete(0, builder.length());
            }
        }

        // Unit constants are shown as "symbol (name)", for example "km (Kilometer)". Other
        // constants are shown by translation or field name.
        boolean units = Unit.class.isAssignableFrom(cl);

        for (int i = 0; i < len; i++)
        {
            Enum<?> enumValue = values[i];
            String fieldName = enumValue.name();

            // Entry values are always the constant names, so the stored preference value is
            // Enum.name() regardless of translation.
            options[i] = fieldName;
            if (units)
            {
                String fallback = ((Unit)enumValue).unitName();
                String translation;
                if (arrayFields == null)
                {
                    translation = fallback;
                }
                else
                {
                    // Pairs start after the header pair. Constant i is expected at index 2*(i+1),
                    // so the first constant's name is at index 2 and its translation at index 3.
                    translation = nameFor(i+1, fallback, arrayFields);
                }
                builder.append(((Unit) enumValue).symbol()).append(" (").append(translation).append(')');

                names[i] = builder.toString();
                builder.delete(0, builder.length());
            }
            else
            {
                names[i] = arrayFields == null ? fieldName : nameFor(i+1, fieldName, arrayFields);
            }
        }
        // Calls the superclass directly, because this class's own setters always throw.
        super.setEntries(names);
        super.setEntryValues(options);
    }

    /**
     * Not supported operation - use {@link #setValues(Class)} instead.
     *
     * @param entries not used
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setEntries(CharSequence[] entries)
    {
        // Entries are set only through setValues(), so that values, names and entry values stay in
        // the same order.
        throw new UnsupportedOperationException("don't set entries directly - use setValues(Class cl)");
    }

    /**
     * Not supported operation - use {@link #setValues(Class)} instead.
     *
     * @param entryValues not used
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setEntryValues(CharSequence[] entryValues)
    {
        throw new UnsupportedOperationException("don't set entry values directly - use setValues(Class cl)");
    }

    /**
     * Get the name of the {@link EnumPreference} field with the given value.
     *
     * @param value the value - hopefully within the {@link EnumPreference}'s values
     * @return the name of the {@link EnumPreference}' field having the given value. If not found (including errors) the
     * value itself is returned.
     */
    public String nameOfValue(String value)
    {
        String result = value;

        int index = findIndexOfValue(result);
        // names is in the same order as the entry values, so the found index selects the matching
        // display name.
        if (index >= 0 && index < names.length)
        {
            result = names[index];
        }
        return result;
    }

    /**
     * Get the name of the {@link EnumPreference} field with the currently selected value.
     *
     * @return the name of the {@link EnumPreference}' field having the value. If not found (including errors) the
     * value itself is returned.
     */
    public String nameOfCurrentValue()
    {
        return nameOfValue(getValue());
    }

    /**
     * Get name for value.
     *
     * @param ndx            index of value
     * @param value          value of field
     * @param translatedName translations for all values - pairs (value, translation) expected at index {@code 2*ndx}
     * @return either {@code value} (if there is no translation) or the translation for {@code value}
     */
    private String nameFor(int ndx, String value, String[] translatedName)
    {
        if (translatedName == null)
        {
            return value;
        }
        int lower = 2*ndx;
        int upper = lower+1;
        // If the array is too short to hold the expected pair, the whole array is searched
        // instead.
        if (translatedName.length < upper+1)
        {
            return searchFor(value, translatedName);
        }
        if (value.equals(translatedName[lower]))
        {
            return translatedName[upper];
        }
        // If the name is not at its expected position, the array order differs from the enum
        // order. This is logged, and a full search follows.
        Log.i(TAG, "nameFor(...) - found " + value + " not at expected index " + lower + ", names[" + lower + "] = " + translatedName[lower]);
        return searchFor(value, translatedName);
    }

    /**
     * Search for name of value.
     *
     * @param value          value of field
     * @param translatedName translations for all values - pairs (value, translation)
     * @return either {@code value} (if there is no translation) or the translation for {@code value}
     */
    private String searchFor(String value, String[] translatedName)
    {
        if (translatedName == null)
        {
            return value;
        }
        int i, len = translatedName.length;
        // The array holds (name, translation) pairs. An odd length would leave the last name
        // without a translation, so the search is refused.
        if ((len & 0x0001) == 1)
        {
            Log.w(TAG, "searchFor(...) - need array with even length to search for " + value + " but not " + Arrays.toString(translatedName));
            return value;
        }

        for (i=0; i < len; i+=2)
        {
            if (value.equals(translatedName[i]))
            {
                return translatedName[i+1];
            }
        }
        // If the name is not found, the untranslated value is returned.
        Log.w(TAG, "searchFor(...) - " + value + " not found in " + Arrays.toString(translatedName));
        return value;
    }
}
