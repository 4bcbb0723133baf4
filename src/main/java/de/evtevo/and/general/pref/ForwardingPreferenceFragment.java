package de.evtevo.and.general.pref;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * {@link PreferenceFragment} that reports changed settings to its {@link ForwardingPreferenceActivity}.
 */
public abstract class ForwardingPreferenceFragment extends PreferenceFragment
{
    /**
     * Hands every change to {@link #onPreferenceChange(String, Object)} and accepts it.
     */
    private final Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // The summary of an enum preference shows the name of its value.
            if (preference instanceof EnumPreference)
            {
                preference.setSummary(((EnumPreference) preference).nameOfValue((String) newValue));
            }
            ForwardingPreferenceFragment.this.onPreferenceChange(preference.getKey(), newValue);
            return true;
        }
    };

    /**
     * Listener to set on the preferences whose changes are reported.
     *
     * @return the listener of this fragment
     */
    protected Preference.OnPreferenceChangeListener listener()
    {
        return listener;
    }

    /**
     * Called on a change of a preference - reports the key to the {@link ForwardingPreferenceActivity}.
     *
     * @param key      key of the changed preference
     * @param newValue the new value
     */
    protected void onPreferenceChange(String key, Object newValue)
    {
        Activity activity = getActivity();
        if (activity instanceof ForwardingPreferenceActivity)
        {
            ((ForwardingPreferenceActivity) activity).pickChangedPrefKey(key);
        }
    }
}
