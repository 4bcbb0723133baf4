/*
 * Handles edit and delete dialogs for list entries, which are points or lines (LocationPath), on
 * top of ListManagerDialogs. edit and delete remember the entry and open a dialog; the base class
 * then calls perform, which dispatches to the private edit or remove, both of which change data
 * only through the LocationViewManager. Editing checks the normalized name and description, then
 * either replaces a line with a new FixLocationPath or re-adds a point, possibly as POI, and
 * rewrites the text of its connected lines. perform returns the new entry after an edit, null
 * after a successful delete, and the unchanged entry when checking or deleting fails.
 */
package de.evtevo.pia;

import android.app.Activity;
import android.util.Log;

import de.evtevo.and.general.app.ListManagerDialogs;
import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.jm.geo.FixLocationPath;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.LocationViewManager;
import de.evtevo.jm.geo.map.PointType;

public class LocationListDialogs extends ListManagerDialogs<LocationInfo>
{
    private static Class<LocationListDialogs> CL = LocationListDialogs.class;
    private static String TAG = CL.getSimpleName();

    /**
     * All additions, removals and replacements of points and lines go through this manager.
     */
    private final LocationViewManager<LocationInfo,LocationPath> viewManager;
    private final Activity activity;
    private final boolean autoDeleteLines;
    /**
     * Entry of the last opened dialog; processYesNoAnswer returns it on "yes", and remove clears
     * it.
     */
    private LocationInfo currentLocation;
    /**
     * These texts are loaded from resources on the first failed check and reused afterwards.
     */
    private String txtMissingDataTitle;
    private String txtMissingDataName;
    private String txtMissingDataNumber;
    private String txtYes;
    private String txtNo;

    public LocationListDialogs(final LocationViewManager<LocationInfo,LocationPath> viewManager,
                               final LocationListActivity activity,
                               final boolean autoDeleteLines)
    {
        // The two lambdas give the base class each entry's name and description for the dialog
        // fields.
        super(activity, l -> l.name(), l -> l.description(), null, null, true);
        if ( viewManager == null )
            throw new NullPointerException("viewManaager");
        this.viewManager = viewManager;
        this.activity = activity;
        this.autoDeleteLines = autoDeleteLines;
    }

    public void edit(final LocationInfo location)
    {
        if ( location == null )
            return;    // should not happen
        currentLocation = location;
        // The last dialog flag is false for lines and true for every other entry.
        final boolean showButton = !(location instanceof LocationPath);
        displayDialog(DialogType.EDIT, location, true, showButton);
    }

    public void delete(final LocationInfo location)
    {
        if ( location == null )
            return;    // should not happen
        currentLocation = location;
        displayDialog(DialogType.DELETE, location);
    }

    @Override
    protected LocationInfo perform(final DialogType dialogType, final String name,
                                   final String description, final LocationInfo current)
    {
        // A null type gets a toast and null; types other than EDIT and DELETE fall through the
        // switch to the second toast.
        if ( dialogType == null )
        {
            displayToast("perform  called, but no dialog type given");
            return null;
        }
        switch (dialogType)
        {
            case EDIT:
                return edit(name, description, current);
            case DELETE:
                return remove(current);
        }
        displayToast(TAG + " not supports perform for " + dialogType + " - dialogs");
        return null;
    }

    @Override
    protected void handleNeutralButton(final DialogType dialogType, final String name,
                                       final String description, final LocationInfo current)
    {
        // No action is taken; the Throwable only adds a stack trace showing the caller.
        Log.w(TAG, "handleNeutralButton(" + dialogType + ", " + name + ", " + description
                   + ", " + current + ") - shouldn't happen", new Throwable("just to get the stacktrace"));
    }

    @Override
    protected LocationInfo processYesNoAnswer(final boolean answer, final LocationInfo current)
    {
        // After the check-failure dialog opened by edit, "yes" gives back the entry the dialog
        // started with and "no" keeps the given one.
        return answer ? currentLocation : current;

    }

    private LocationInfo remove(final LocationInfo location)
    {
        // A line counts as removed when removeLine returns an index of 0 or more; a point counts
        // as removed only for REMOVED_COMPLETELY or ATTRIBUTES_REMOVED.
        final boolean isPath = (location instanceof LocationPath);
        boolean ok;
        if ( isPath )
            ok = viewManager.removeLine((LocationPath) location) >= 0;
        else
        {
            if ( autoDeleteLines )  // auto-delete the lines of the location first
                viewManager.removeLinesFor(location);
            final PointManager.RemoveResult result = viewManager.removeLocation(location);
            ok = result == PointManager.RemoveResult.REMOVED_COMPLETELY
                 || result == PointManager.RemoveResult.ATTRIBUTES_REMOVED;
        }
        if ( !ok )
            displayToast(location + " couldn't be deleted");
        currentLocation = null;
        // currentLocation is cleared either way; on failure the entry is returned so it stays.
        return ok ? null : location;
    }

    private LocationInfo edit(final String newName, final String newDescription,
                              final LocationInfo currentLocation)
    {
        // Name is checked before description, so only the first problem is reported: an empty name
        // and an empty description show only the missing-name text.
        final String name = TextUtil.normalize(newName);
        final String description = TextUtil.normalize(newDescription);
        final String errorMessage;
        if ( name.length() == 0 )
        {
            if ( txtMissingDataName == null )
                txtMissingDataName = activity.getString(R.string.list_manager_dialogs_data_error_no_name);
            errorMessage = txtMissingDataName;
        }
        else if ( description.length() == 0 )
        {
            if ( txtMissingDataNumber == null )
                txtMissingDataNumber = activity.getString(R.string.list_manager_dialogs_data_error_no_detail);
            errorMessage = txtMissingDataNumber;
        }
        else
        // input seems to be OK
        errorMessage = null;
        if ( errorMessage != null )
        {
            if ( txtMissingDataTitle == null )
                txtMissingDataTitle = activity.getString(R.string.list_manager_dialogs_data_error_title);
            if ( txtYes == null )
                txtYes = activity.getString(R.string.common_text_edit);
            if ( txtNo == null )
                txtNo = activity.getString(R.string.common_text_cancel);
            // The entry is returned unchanged while the check-failure dialog is open.
            displayYesNoDialog(txtMissingDataTitle, errorMessage, null, txtYes, txtNo);
            return currentLocation;
        }
        // normalization is done, so we can write the data
        final FixLocationInfo info;
        // A line keeps its coordinates, length and timestamp; only its name and description
        // change.
        if ( currentLocation instanceof LocationPath )
        {
            // current location is a line, so create a new path and replace the old one
            final LocationPath oldLine = (LocationPath) currentLocation;
            final FixLocationPath newLine = new FixLocationPath(name, description,
                                                                oldLine.coordinates(), oldLine.length(),
                                                                oldLine.timestamp());
            info = newLine;
            viewManager.replaceLineFeature(oldLine, newLine);
        }
        else
        {
            // create a new location and replace the old one
            info = new FixLocationInfo(currentLocation.lat(), currentLocation.lon(), name,
                                       description, currentLocation.timestamp());
            final PointType type = viewManager.pointTypOfLocation(currentLocation);
            // A CURRENT point must keep the PIA_PRE name prefix and a CUSTOM point the
            // PIA_USER_PRE prefix; otherwise it is re-added as POI. Example: a CUSTOM point
            // renamed without PIA_USER_PRE becomes POI, while other types keep their type.
            final boolean replaceType =    ( type == PointType.CURRENT && !name.startsWith(CommonConstants.PIA_PRE))
                                        || (type == PointType.CUSTOM && !name.startsWith(CommonConstants.PIA_USER_PRE));
            final PointType pt = replaceType ? PointType.POI : type;
            final LocationInfo related = viewManager.addLocation(info, true, pt);
            // The returned entry is expected to equal the old one; a difference is only logged.
            if ( !currentLocation.equals(related) )
                Log.w(TAG, "edit() - related=" + currentLocation + " != " + related);
            // The old name is passed because connected lines still contain it in their
            // descriptions.
            final int renamed = renameLinesFor(info, currentLocation.name());
            Log.d(TAG, "edit() - rename lines for " + info + " - renamed: " + renamed);
        }
        return info;
    }

    /**
     * Line descriptions read as start text, LINE_TEXT_DELIM, target text; lines without the
     * delimiter are skipped. Only the part that matches the trimmed old name is replaced, so other
     * descriptions stay as they are. Returns how many lines were replaced.
     */
    private int renameLinesFor(final LocationInfo location, final String oldName) {
        Log.d(TAG, "renameLinesFor() - location = "
                + location + ", old name = " + oldName);
        final String trimmedOldName = oldName.trim();
        final LocationPath [] lines = viewManager.findLinesOf(location);
        int renamed = 0;
        for (LocationPath path : lines)
        {
            final String desc = path.description();
            final int pos = desc.indexOf(CommonConstants.LINE_TEXT_DELIM);
            if ( pos >= 0 )
            {
                // now there are two cases: rename location is start- or endpoint:
                FixLocationPath replacement = null;
                final Location target = path.target();
                // The start is checked first, so a line whose start and target both match this
                // location only gets its start part renamed.
                if ( location.sameLocationAs(path) )
                {
                    // rename the location from which the line starts
                    final String desc1 = desc.substring(0, pos).trim();
                    // Keeps the delimiter and everything after it. Example: "Home", delimiter,
                    // "Shop" with Home renamed to House becomes "House", delimiter, "Shop".
                    final String desc2 = desc.substring(pos);
                    if ( desc1.equals(trimmedOldName) )
                        // this line should have been created for the selected locattion,
                        // we can now do an automatic replacement
                        replacement = new FixLocationPath(path.name(), location.name() + desc2,
                                                   path.coordinates(), path.length(),
                                                   path.timestamp());
                }
                else if ( location.sameLocationAs(target) )
                {
                    final int len = CommonConstants.LINE_TEXT_DELIM_LENGTH;
                    // Keeps everything up to and including the delimiter, using
                    // LINE_TEXT_DELIM_LENGTH to skip past it.
                    final String desc1 = desc.substring(0, pos + len);
                    if ( desc.substring(pos+len).trim().equals(trimmedOldName) )
                        // this line should have been created for the selected locattion,
                        // we can now do an automatic replacement
                        replacement = new FixLocationPath(path.name(), desc1 + location.name(),
                                path.coordinates(), path.length(), path.timestamp());
                }
                if ( replacement != null )
                {
                    viewManager.replaceLineFeature(path, replacement);
                    renamed++;
                }
            }
        }
        return renamed;
    }
}
