/*
 * Shows the app's preference headers loaded from XML and passes the class names of the two
 * settings fragments to the forwarding superclass. Activity results go to the superclass first and
 * are then mapped back to a header class name through the request code. Successful results that
 * carry data are only logged for now.
 */
package de.evtevo.pia.pref;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.Log;

import de.evtevo.and.general.pref.ForwardingPreferenceActivity;
import de.evtevo.pia.R;

import java.util.List;

public class PiaPreferenceActivity extends ForwardingPreferenceActivity {

    private static final String TAG = PiaPreferenceActivity.class.getSimpleName();

    /**
     * These are plain strings, so moving or renaming a fragment class is not caught at compile
     * time and they must be kept in step by hand.
     */
    private static final String GUI_PREFS = "de.evtevo.pia.pref.DisplayPreferenceFragment";
    private static final String LOCATION_PREFS = "de.evtevo.pia.pref.LocationsPreferenceFragment";

    private boolean changedValues = false;

    public PiaPreferenceActivity() {
        super(new String[]{GUI_PREFS, LOCATION_PREFS});
    }

    @Override
    public void onBuildHeaders(final List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pia_preference_headers, target);
        // Runs after the headers are loaded, so the superclass sees the complete list.
        checkForAndCreateForwarderIfNeeded(target);
    }

    @Override
    public void pickChangedPrefKey(final String key) {
        super.pickChangedPrefKey(key);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult(request-code: " + requestCode + ", result-code: " + resultCode + ", data: " + data + ") - " + this);

        super.onActivityResult(requestCode, resultCode, data);
        // A null name, like a failed result or missing data, skips the branch below.
        final String clazzName = headerClassNameOf(requestCode);

        if (resultCode == RESULT_OK && data != null && clazzName != null) {


            // There are no case labels yet, so every class name falls through to the default log
            // line.
            switch (clazzName) {
                // react on each value explicitly
                default:
                    Log.v(TAG, "(onActivityResult) - caller with no further adds: " + clazzName);
            }
        }
    }
}
