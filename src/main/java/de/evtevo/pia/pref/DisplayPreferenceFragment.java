/*
 * Builds the display settings screen from an XML resource and attaches the inherited change
 * listener to three preferences, each looked up by a resource key that must equal a constant. The
 * line auto-update entry is kept in a field so that onPreferenceChange can remove it from the
 * display group or add it back as single-line mode is switched, before passing each change to the
 * superclass.
 */
package de.evtevo.pia.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import de.evtevo.and.general.pref.ForwardingPreferenceFragment;
import de.evtevo.pia.CommonConstants;
import de.evtevo.pia.R;

public class DisplayPreferenceFragment extends ForwardingPreferenceFragment {

    /**
     * Set in onCreate, so onPreferenceChange depends on onCreate having run first.
     */
    private PreferenceGroup prefGroupDisplay;
    /**
     * Held here so the same object can be added back after it has been removed from the group.
     */
    private Preference lineAutoupate;

    @Override
    @SuppressWarnings({"ConstantConditions"})
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        addPreferencesFromResource(R.xml.pia_preference_gui);

        final Preference.OnPreferenceChangeListener cl = listener();

        // Display preferences...

        prefGroupDisplay = (PreferenceGroup) findPreference(getString(R.string.way_prefs_display));

        final String sl = getString(R.string.pref_key_single_line);
        // onPreferenceChange matches this key by PREF_GUI_PIA_SINGLE_LINE, so creation fails
        // at once if the resource key ever differs from it.
        if (!CommonConstants.PREF_GUI_PIA_SINGLE_LINE.equals(sl)) {
            throw new IllegalStateException(sl + " != " + CommonConstants.PREF_GUI_PIA_SINGLE_LINE);
        }
        Preference cb = findPreference(sl);
        cb.setOnPreferenceChangeListener(cl);
        final SharedPreferences sharedPrefs = cb.getSharedPreferences();
        // Sets the starting visibility from the stored value; with nothing stored this is false
        // and the entry stays shown.
        final boolean singeLineEnabled = sharedPrefs.getBoolean(sl, false);

        final String plau = getString(R.string.pref_key_pia_line_auto_update);
        if(!CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE.equals(plau)){
            throw new IllegalStateException(plau + " != " + CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE);
        }
        cb = findPreference(plau);
        cb.setOnPreferenceChangeListener(cl);
        lineAutoupate = cb;

        // Makes the screen match the stored state on creation; later switches are handled in
        // onPreferenceChange.
        if(singeLineEnabled) {
            prefGroupDisplay.removePreference(lineAutoupate);
        }

        final String lad = getString(R.string.pref_key_line_auto_delete);
        if(CommonConstants.PREF_GUI_LINE_AUTO_DELETE.equals(lad)){
            cb = findPreference(lad);
            cb.setOnPreferenceChangeListener(cl);
        }
        else {
            throw new IllegalStateException(lad + " != " + CommonConstants.PREF_GUI_LINE_AUTO_DELETE);
        }
    }

    @Override
    protected void onPreferenceChange(String key, Object newValue) {
        if (CommonConstants.PREF_GUI_PIA_SINGLE_LINE.equals(key)) {
            // Any value that is not a Boolean counts as false, so for example Boolean.TRUE removes
            // the entry while a String "true" adds it back.
            final Boolean singeLineEnabled = newValue instanceof Boolean ? (boolean) newValue : false;
            if (singeLineEnabled) {
                prefGroupDisplay.removePreference(lineAutoupate);
            } else {
                prefGroupDisplay.addPreference(lineAutoupate);
            }
        }
        // Runs for every key, and for the single-line key only after the group has been updated.
        super.onPreferenceChange(key, newValue);
    }

}
