package de.evtevo.and.general.pref;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import de.evtevo.jm.common.text.TextUtil;

import java.util.Arrays;
import java.util.List;

/**
 * {@link PreferenceActivity} that reports changed settings back to caller.
 */
public abstract class ForwardingPreferenceActivity  extends PreferenceActivity
{
    private static final String TAG = ForwardingPreferenceActivity.class.getSimpleName();

    /**
     * Shared by all instances. It only numbers instances for toString().
     */
    private static int instances;
    /**
     * Id of this instance.
     */
    private final int id;
    /**
     * Bundle key for {@link #changedPrefKeys}.
     */
    public final static String PREF_CHANGE_LIST = "ForwardingPreferenceActivity_changedPreferenceKeys";
    /**
     * Collected keys of changed preferences to send back to caller.
     */
    private String[] changedPrefKeys;
    /**
     * Sorted class names of the headers, used to find the header fragments in {@link #startWithFragment(String, Bundle, Fragment, int, int, int)}.
     */
    private final String[] headerClassNames;
    /**
     * Flag iff any value has changed that could be interesting for caller.
     */
    private boolean changedValues;
    /**
     * Target fragment to return to - managed when using preference screens.
     */
    private Forwarder forwarder;

    /**
     * Create instance - should be called from sub-classes.
     *
     * @param headerClassNames {@link String} with the canonical class name of all headers of this screen
     */
    protected ForwardingPreferenceActivity(String[] headerClassNames)
    {
        super();
        StringBuilder builder = null;
        // Names are normalized in place in the caller's array. All blank entries are collected and
        // reported together, e.g. "null or 'empty' string at index: 1, 3".
        for (int i = 0; i < headerClassNames.length; i++)
        {
            String cl = TextUtil.normalize(headerClassNames[i]);
            if (cl.length() == 0)
            {
                if (builder == null)
                {
                    builder = new StringBuilder();
                }
                else
                {
                    builder.append(", ");
                }
                builder.append(i);
            }
            else
            {
                headerClassNames[i] = cl;
            }
        }

        if (builder != null)
        {
            builder.insert(0, "null or 'empty' string at index: ");
            throw new IllegalArgumentException(builder.toString());
        }

        // Assigned only after validation, so a rejected construction does not use up an id.
        id = ++instances;
        // Sorting is required for every binarySearch on headerClassNames. Note that this sorts the
        // caller's array itself before the copy is taken.
        Arrays.sort(headerClassNames);
        this.headerClassNames = headerClassNames.clone();
        changedValues = false;
    }

    /**
     * Check whether this instance is the top of the hierarchy and if true create a {@link Forwarder} added as target fragment for showing header.
     * Note: Should be called within {@link #onBuildHeaders(List)}-method!
     *
     * @param target the headers
     * @return {@code true} if this instance is the top of the hierarchy.
     * @see #onBuildHeaders(List)
     */
    protected boolean checkForAndCreateForwarderIfNeeded(List<Header> target)
    {
        boolean top = false;

        // A forwarder is only created in single-pane mode, and only when one of the headers names
        // a fragment of this activity.
        if (!onIsMultiPane())
        {
            for (Header header : target)
            {
                String cl = header.fragment;
                // A header that only starts an intent has no fragment name.
                int ndx = cl == null ? -1 : Arrays.binarySearch(headerClassNames, cl);
                if (ndx >= 0)
                {
                    top = true;
                    break;
                }
            }
        }

        if (top) {
            forwarder = new Forwarder();
            forwarder.target = this;
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The forwarder becomes a retained fragment of this activity, so it can receive
            // results of header fragments.
            transaction.add(forwarder, "Forwarder");
            transaction.commit();
        }
        else
        {
            forwarder = null;
        }
        return top;
    }

    /**
     * Get {@link PreferenceActivity}'s header's class name.
     *
     * @param reqId the request code
     * @return {@code null} if no header with class name
     */
    protected String headerClassNameOf(int reqId)
    {
        // Request codes are 1-based positions in the sorted names: reqId 1 gives
        // headerClassNames[0], and 0 or out-of-range codes give null.
        if (reqId > 0 && reqId <= headerClassNames.length)
        {
            return headerClassNames[reqId-1];
        }
        return null;
    }

    /**
     * Start preference {@link Fragment} - for the header fragments of this activity the {@link Forwarder} is used as
     * result target, with the header's position as request code.
     */
    @Override
    public void startWithFragment(String fragmentName, Bundle args, Fragment resultTo, int resultRequestCode, int titleRes, int shortTitleRes)
    {
        Log.d(TAG, "startWithFragment(" + fragmentName + ", args, result-to: "+resultTo+", result-request-code: "+resultRequestCode+", ...) - " + this);

        int ndx = Arrays.binarySearch(headerClassNames, fragmentName);
        Fragment callOn;
        if (ndx < 0)
        {
            callOn = resultTo;
        }
        else
        {
            // A result target set by the caller is kept. The conflict is only logged.
            if (resultTo != null)
            {
                String msg = "can't set a forwarder to "+ this +" for preference screen " + fragmentName +
                        " - as there is already " + resultTo + " with request code "+resultRequestCode+" is assigned to";
                IllegalStateException e = new IllegalStateException(msg);
                Log.e(TAG, "startWithFragment", e);
                callOn = resultTo;
            }
            else
            {
                // A missing forwarder is logged but still passed on as null, so no result will
                // reach this activity.
                if (forwarder == null)
                {
                    IllegalStateException e = new IllegalStateException("no forwarder");
                    Log.e(TAG, "startWithFragment(6-params)", e);
                }
                callOn = forwarder;
                // ndx+1 keeps the request code above 0 and matches headerClassNameOf(int).
                resultRequestCode = ndx+1;
            }
        }

        super.startWithFragment(fragmentName, args, callOn, resultRequestCode, titleRes, shortTitleRes);
    }

    /**
     * Only the header fragments of this activity are valid.
     *
     * @param fragmentName class name of the {@link Fragment} to check
     */
    @Override
    protected boolean isValidFragment (String fragmentName)
    {
        Log.d(TAG, "isValidFragment(" + fragmentName + ") - " + this);
        // Relies on headerClassNames being sorted. Any fragment not named in the constructor is
        // rejected.
        return Arrays.binarySearch(headerClassNames, fragmentName) >= 0;
    }

    /**
     * Pass the keys of changed preferences back to the caller before finishing.
     **/
    @Override
    public void finish()
    {
        // Changed keys are passed back only if a change was reported. The flag is cleared so they
        // are not sent twice.
        if (changedValues)
        {
            forwardToCaller(null);
            changedValues = false;
        }
        super.finish();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        if (result == RESULT_OK && data != null)
        {
            // Keys reported back by child screens are merged into this activity's own changed
            // keys.
            String[] changed = data.getStringArrayExtra(PREF_CHANGE_LIST);
            if (changed != null)
            {
                changedValues = true;
                updateChangedPrefKeys(changed);
            }
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * Report change of a shared preference.
     *
     * @param changed key of the preference that has been changed. If empty nothing will be reported to caller.
     **/
    protected void pickChangedPrefKey(String changed)
    {
        changed = TextUtil.normalize(changed);
        if (changed.length() > 0)
        {
            changedValues = true;
            // Only non-blank keys after normalizing mark the activity as changed.
            updateChangedPrefKeys(changed);
        }
    }

    /**
     * Pick the keys of the changed preferences and store it for notification to caller.
     * @param keys key of the preferences that have been changed - ignored if null or empty.
     */
    protected void pickChangedPrefKeys(String[] keys)
    {
        if (keys != null && keys.length > 0)
        {
            changedValues = true;
            updateChangedPrefKeys(keys);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [").append(id);
        if (hasHeaders())
        {
            builder.append(" - top");
        }
        if (forwarder != null)
        {
            builder.append(", uses forwarder");
        }
        builder.append(", changed: ").append(changedValues).append("] ");
        return builder.toString();
    }

    /**
     * Update location for changed preferences.
     *
     * @param pref reported change of preference
     */
    private void updateChangedPrefKeys(String pref)
    {
        if (changedPrefKeys == null)
        {
            changedPrefKeys = new String[]{pref};
        }
        else
        {
            // Sorted before each search, because appended keys break the order.
            Arrays.sort(changedPrefKeys);
            int ndx = Arrays.binarySearch(changedPrefKeys, pref);
            if (ndx < 0)
            {
                int current = changedPrefKeys.length;
                changedPrefKeys = Arrays.copyOf(changedPrefKeys, current+1);
                changedPrefKeys[current]=pref;
            }
        }
    }

    /**
     * Update location for changed preferences.<br>
     * <br>
     * It's up to the caller to ensure that {@code pref.. != null}
     *
     * @param prefs reported change of preferences
     */
    private void updateChangedPrefKeys(String[] prefs)
    {
        if (changedPrefKeys == null)
        {
            // A copy is stored, so later edits to the caller's array do not change the collected
            // keys.
            changedPrefKeys = prefs.clone();
        }
        else
        {
            int retained = prefs.length;
            Arrays.sort(changedPrefKeys);
            String[] optimized = prefs;
            // optimized is copied on the first overwrite, so prefs itself is never modified.
            boolean notYetCloned = true;
            int p = 0;
            // keys already known are replaced by the last retained key
            while (p < retained)
            {
                // A key that is already known is replaced by the last retained key and checked
                // again. With known {a, c} and prefs {a, b, c}, only b is appended.
                int ndx = Arrays.binarySearch(changedPrefKeys, optimized[p]);
                if (ndx > -1)
                {
                    --retained;
                    if (retained != p)
                    {
                        if (notYetCloned)
                        {
                            notYetCloned = false;
                            optimized = optimized.clone();
                        }
                        optimized[p] = optimized[retained];
                        continue;
                    }
                }
                ++p;
            }

            // Only keys that are not yet known are appended to the end.
            if (retained > 0)
            {
                int current = changedPrefKeys.length;
                changedPrefKeys = Arrays.copyOf(changedPrefKeys, current + retained);
                System.arraycopy(optimized, 0, changedPrefKeys, current, retained);
            }
        }
    }


    /**
     * Pass changes back to caller.
     *
     * @param target the target {@link Intent} to use - if {@code null} a new {@link Intent} will be created
     */
    private void forwardToCaller(Intent target)
    {
        Log.d(TAG, "forwardToCaller("+target+") - "+this);
        if (changedValues)
        {
            if (target == null)
            {
                target = new Intent();
            }
            // Keys are cleared after being sent, so a later call does not send them again.
            if (changedPrefKeys != null) {
                target.putExtra(PREF_CHANGE_LIST, changedPrefKeys);
                changedPrefKeys = null;
            }
        }
        // The result is always RESULT_OK. If there are no changes and no intent was given, the
        // intent is null.
        setResult(RESULT_OK, target);
    }

    /**
     * Helper fragment to forward settings to owning {@link ForwardingPreferenceActivity}.
     */
    public static class Forwarder extends Fragment
    {
        /**
         * Target the preference changes should be sent to.
         */
        private ForwardingPreferenceActivity target;

        /**
         * Create {@link Forwarder}.
         */
        public Forwarder()
        {
            super();
            // Retained fragments are kept across configuration changes of the activity.
            setRetainInstance(true);
        }

        /**
         * A retained forwarder is attached again to the activity recreated after a configuration
         * change, which then becomes its target and uses it.
         *
         * @param activity the activity attached to
         */
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            target = (ForwardingPreferenceActivity) activity;
            target.forwarder = this;
        }

        /**
         * Handle request result to forward the result.
         *
         * @param request request code of handling activity
         * @param result  result code of handling activity
         * @param data    extra data of handling activity
         */
        @Override
        public void onActivityResult(int request, int result, Intent data)
        {
            // target is set by checkForAndCreateForwarderIfNeeded and on each attach. Without it,
            // the result is logged and dropped.
            if (target == null)
            {
                IllegalStateException e = new IllegalStateException("target not (yet) set");
                Log.e(TAG+".Forwarder", "onActivityResult("+request+", "+result+", "+data+")", e);
            }
            else
            {
                // Hands the result to the activity, which merges the reported changed keys.
                target.onActivityResult(request, result, data);
            }
        }
    }
}
