/*
 * Builds the locations settings screen from an XML resource and sets up two enum-backed
 * preferences: one for the location data send format and one for the messenger. For each, the
 * resource key is checked against a constant and the preference is given its enum class. Its
 * summary is then set to the current value's name, and changes are routed to the inherited
 * listener.
 */
package de.evtevo.pia.pref;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import de.evtevo.and.general.pref.EnumPreference;
import de.evtevo.and.general.pref.ForwardingPreferenceFragment;
import de.evtevo.pia.CommonConstants;
import de.evtevo.pia.R;
import de.evtevo.pia.data.Calculations;

public class LocationsPreferenceFragment extends ForwardingPreferenceFragment {

    private PreferenceGroup prefGroupLocations;

    @Override
    @SuppressWarnings({"ConstantConditions"})
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        addPreferencesFromResource(R.xml.pia_preference_locations);

        final Preference.OnPreferenceChangeListener cl = listener();

        // Location preferences goes here...

        prefGroupLocations = (PreferenceGroup) findPreference(getString(R.string.way_prefscreen_locations));

        // The key constant is checked so that creation fails at once if the resource key changes.
        String helper = getString(R.string.pref_key_locstions_send_format);
        if (!CommonConstants.PREF_PIA_LOCATIONS_SEND_FORMAT.equals(helper)) {
            throw new IllegalStateException(helper + " != " + CommonConstants.PREF_PIA_LOCATIONS_SEND_FORMAT);
        }
        final EnumPreference ep = (EnumPreference) findPreference(helper);
        // The enum class is set before nameOfCurrentValue is called for the summary.
        ep.setValues(Calculations.LocationDataSendformat.class);
        ep.setSummary(ep.nameOfCurrentValue());
        ep.setOnPreferenceChangeListener(cl);

        // The helper variable is reused for the second key and gets the same guard against a
        // mismatched resource key.
        helper = getString(R.string.pref_key_locstions_send_messenger);
        if (!CommonConstants.PREF_PIA_LOCATIONS_SEND_MESSENGER.equals(helper)) {
            throw new IllegalStateException(helper + " != " + CommonConstants.PREF_PIA_LOCATIONS_SEND_MESSENGER);
        }
        final EnumPreference ep2 = (EnumPreference) findPreference(helper);
        ep2.setValues(CommonConstants.SendMessenger.class);
        ep2.setSummary(ep2.nameOfCurrentValue());
        ep2.setOnPreferenceChangeListener(cl);
    }

    @Override
    protected void onPreferenceChange(String key, Object newValue) {
        // Only delegates, so changes to both enum keys are handled entirely by the superclass.
        super.onPreferenceChange(key, newValue);
    }

}
