package de.evtevo.pia.pref;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import de.evtevo.and.general.pref.EnumPreference;
import de.evtevo.and.general.pref.ForwardingPreferenceActivity;
import de.evtevo.pia.data.Calculations.LocationDataSendformat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PiaPreferenceActivityTest {

    private PiaPreferenceActivity activity;

    private PreferenceFragment open(Class<? extends PreferenceFragment> fragmentClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PiaPreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass.getName());
        activity = Robolectric.buildActivity(PiaPreferenceActivity.class, intent).setup().get();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError(fragmentClass + " not shown");
    }

    /** Changes the preference as its click would. */
    private static void change(Preference preference, Object newValue) {
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue);
    }

    private String[] changedKeysOfResult() {
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent()
                .getStringArrayExtra(ForwardingPreferenceActivity.PREF_CHANGE_LIST);
    }

    @Test
    public void singleLineChangeIsReturnedAsChangedKey() {
        PreferenceFragment display = open(DisplayPreferenceFragment.class);

        change(display.findPreference("pia_single_line"), true);

        assertArrayEquals(new String[] {"pia_single_line"}, changedKeysOfResult());
    }

    @Test
    public void sendFormatChangeShowsItsNameAndIsReturned() {
        PreferenceFragment locations = open(LocationsPreferenceFragment.class);
        EnumPreference format = (EnumPreference) locations.findPreference("pia-locations-send-format");
        String value = LocationDataSendformat.Compact_Data.name();

        change(format, value);

        assertEquals(format.nameOfValue(value), format.getSummary().toString());
        assertArrayEquals(new String[] {"pia-locations-send-format"}, changedKeysOfResult());
    }
}
