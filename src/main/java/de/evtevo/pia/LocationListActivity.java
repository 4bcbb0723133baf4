/*
 * Lists the points and lines held by a LocationViewManager and lets the user show, edit, hide or
 * delete them. onCreate builds a sorted list with one type per row, either from saved instance
 * state or from the manager passed in the intent. Button clicks go through ButtonListener. Edit
 * and delete first record selectedLocation and relatedLines, then open a LocationListDialogs
 * dialog, and dialogResult applies the outcome using those two fields. Every change sets changed.
 * finish hands the manager and any location to show back to the caller, and onStop writes the
 * manager and the user manager through DataStore.
 */
package de.evtevo.pia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toolbar;

import de.evtevo.and.general.app.ListManagerDialogs;
import de.evtevo.jm.common.util.ArrayUtil;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.LocationViewManager;
import de.evtevo.jm.geo.map.PointType;
import de.evtevo.pia.data.DataStore;
import de.evtevo.pia.data.UserManager;

import java.util.Arrays;
import java.util.Comparator;

public class LocationListActivity extends ListActivity implements ListManagerDialogs.Caller<LocationInfo> {
	private static final String TAG = LocationListActivity.class.getSimpleName();

	private static final String KEY_CURRENT_LOCATIONS = "locations";
	private static final String KEY_CURRENT_TYPES = "types";
	private static final String KEY_CURRENT_CHANGED_STATE = "changed";

	/** order locations (timestamp / name) containing timestamps first, then named locations. */
	private static final Comparator<LocationInfo> LOCATION_INFO_COMPARATOR = (li1, li2) -> {
		// Null entries sort last. Entries with a timestamp come before entries without one, and
		// timed entries are ordered newest first.
		if (li1 == null) {
			return 1;
		}
		if (li2 == null) {
			return -1;
		}
		// Long.MIN_VALUE marks an entry without a timestamp.
		boolean i2NoTime = li2.timestamp() == Long.MIN_VALUE;

		if (li1.timestamp() == Long.MIN_VALUE) {
			if (i2NoTime) {
				final String st1 = li1.name();
				// Two untimed entries are ordered by name, and a null name sorts first.
				return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(st1, li2.name());
			}
			return 1;
		}
		if (li2.timestamp() == Long.MIN_VALUE) {
			return -1;
		}
		// The arguments are swapped, so the order is descending: li1 at 100 and li2 at 200 gives
		// 1, which puts li2 first.
		return Long.compare(li2.timestamp(), li1.timestamp());
	};

	/**
	 * A shared zero-length array used whenever no related lines were found.
	 */
	private static final LocationPath[] EMPTY_LOCATION_PATHS = new LocationPath[0];

	private Button btnEdit;
	private Button btnDelete;
	private Button btnShow;
	private String btnTextDelete, btnTextNotDisplay;
	private LocationListDialogs dialogs;

	private LocationListAdapter adapter;
	/**
	 * -1 means no row is selected, and updateButtons then disables every button.
	 */
	private int selectedIndex;
	private boolean singleLine;
	/** if true, lines are automatically hidden, when start or target-location is removed from list.<br>
	 * otherwise owner has to handle dependencies on his/her own.
	 */
	private boolean autoDeleteLines;
	/** manages information to display */
	private LocationViewManager<LocationInfo, LocationPath> locationViewManager;
	/**
	 * the location to show if something was selected and the <em>show</em> button was clicked.
	 */
	private LocationInfo locationToShow;
	/**
	 * Created lazily, only when something has to be read or stored.
	 */
	private DataStore datastore;
	/** true, if the managed locatins have changed. */
	private boolean changed;
	/**
	 * Loaded lazily from the store by deleteAssignedReferenceInPiaUser.
	 */
	private UserManager userManager;
	/** true, if the managed userManager has changed. */
	private boolean userChanged;
	/**
	 * Captured by editLocation or deleteLocation before a dialog opens, used by dialogResult, then
	 * cleared there.
	 */
	private LocationInfo selectedLocation;
	private LocationPath[] relatedLines;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_list);

		final Toolbar toolbar = findViewById(R.id.location_list_toolbar);
		toolbar.setSubtitle(R.string.location_list_headline);
		setActionBar(toolbar);

		Intent intent = null;
		LocationInfo[] locations = null;
		PointType[] types = null;
		// After a configuration change the already sorted and typed rows are restored as they
		// were, so typesOf is not run again.
		if (savedInstanceState != null) {
			singleLine = savedInstanceState.getBoolean(CommonConstants.PREF_GUI_PIA_SINGLE_LINE);
			autoDeleteLines = savedInstanceState.getBoolean(CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE);
			locationViewManager = (LocationViewManager) savedInstanceState.getSerializable(CommonConstants.KEY_LOCATION_VIEW_MANAGER);
			locations = (LocationInfo[]) savedInstanceState.getSerializable(KEY_CURRENT_LOCATIONS);
			types = (PointType[]) savedInstanceState.getSerializable(KEY_CURRENT_TYPES);
			changed = savedInstanceState.getBoolean(KEY_CURRENT_CHANGED_STATE);
		}
		// If either array is missing, the list is rebuilt from the manager in the intent. The
		// flags read so far serve as defaults for the intent extras.
		if (locations == null || types == null) {
			intent = getIntent();
			singleLine = intent.getBooleanExtra(CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
			autoDeleteLines = intent.getBooleanExtra(CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE, autoDeleteLines);
			locationViewManager = (LocationViewManager) intent.getSerializableExtra(CommonConstants.KEY_LOCATION_VIEW_MANAGER);

			// get all locations, lines and types
			LocationPath[] lines = new LocationPath[locationViewManager.currentLines(null)];
			// A first call with null returns the count used to size the array, and this second
			// call fills it.
			locationViewManager.currentLines(lines);
			final int currentLocations = locationViewManager.currentLocations(null);
			// Points take the front of the array and lines are copied in after them, so a single
			// sort covers both kinds.
			locations = new LocationInfo[currentLocations + lines.length];
			locationViewManager.currentLocations(locations);
			System.arraycopy(lines, 0, locations, currentLocations, lines.length);
			// typesOf sorts and reorders locations in place, so the returned types line up index
			// by index with the array handed to the adapter.
			types = typesOf(locations);
		}
		adapter = new LocationListAdapter(this, locations, types);
		setListAdapter(adapter);
		// No row starts selected, so the three buttons stay disabled until a row is tapped.
		selectedIndex = -1;
		dialogs = new LocationListDialogs(locationViewManager, this, autoDeleteLines);
		relatedLines = EMPTY_LOCATION_PATHS;
		btnTextNotDisplay = this.getString(R.string.location_list_btnNotDisplay);
		btnTextDelete = this.getString(R.string.common_text_delete);
		final ButtonListener clicker = new ButtonListener();
		btnDelete = findViewById(R.id.location_list_btnDelete);
		btnDelete.setEnabled(false);
		btnDelete.setOnClickListener(clicker);
		btnEdit = findViewById(R.id.location_list_btnEdit);
		btnEdit.setEnabled(false);
		btnEdit.setOnClickListener(clicker);
		btnShow = findViewById(R.id.location_list_btnShow);
		btnShow.setEnabled(false);
		btnShow.setOnClickListener(clicker);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_location_list, menu);
		return true;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		setSelected(position);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(CommonConstants.PREF_GUI_PIA_SINGLE_LINE, singleLine);
		outState.putBoolean(CommonConstants.PREF_GUI_PIA_LINE_AUTO_UPDATE, autoDeleteLines);
		outState.putSerializable(CommonConstants.KEY_LOCATION_VIEW_MANAGER, locationViewManager);
		// Copies the adapter's current rows and types, including the null types of hidden rows, so
		// onCreate can restore exactly this state.
		final int count = adapter.getCount();
		final LocationInfo[] locations = new LocationInfo[count];
		final PointType[] types = new PointType[count];
		for (int i = 0; i < count; i++) {
			locations[i] = adapter.getItem(i);
			types[i] = adapter.getType(i);
		}
		outState.putSerializable(KEY_CURRENT_LOCATIONS, locations);
		outState.putSerializable(KEY_CURRENT_TYPES, types);
		outState.putBoolean(KEY_CURRENT_CHANGED_STATE, changed);
	}

	@Override
	protected void onStop() {
		// The store is fetched only when at least one of the two flags calls for a write.
		if ((changed || userChanged) && datastore == null) {
			datastore = DataStore.instanceFor(this);
		}
		if (changed) {
			try {
				datastore.store(CommonConstants.LOCATION_VIEW_MANAGER_STORE, locationViewManager, true);
			} catch (IllegalStateException e) {
				Log.w(TAG, "onStop() - store location-view-manager", e);
			}
			// The flag is cleared whether or not the store succeeded.
			changed = false;
		}

		if (userChanged) {
			try {
				datastore.store(CommonConstants.USER_MANAGER_STORE, userManager, true);
			} catch (IllegalStateException e) {
				Log.w(TAG, "onStop() - store pia-user-manager", e);
			}
			userChanged = false;
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		super.onBackPressed();
		// finish places the result for the caller before the activity closes.
		finish();
	}

	@Override
	public void finish() {
		Log.d(TAG, "finish() - changed / location to show = " + changed + " / " + locationToShow);
		// A result is set only when something changed or a location should be shown, and otherwise
		// the default result stays.
		if (changed || locationToShow != null) {
			setResultForCaller();
		}
		super.finish();
	}

	/**
	 * Handle the selected action (if any).
	 *
	 * @param dialogType Type of dialog that calls back.
	 * @param changedInfo LocationInfo depending on {@code dialogType}:
	 * <ul>
	 * <li>for DELETE:ignored, as the {@code selectedLocation} currently holds the information</li>
	 * <li>for EDIT: holds the new/replaced information</li>
	 * </ul>
	 * @param actionOkay true, if the action was confirmed/okay.
	 */
	@Override
	public void dialogResult(final ListManagerDialogs.DialogType dialogType, LocationInfo changedInfo,
							 final boolean actionOkay) {
		switch (dialogType) {
			case DELETE: {
				if (actionOkay) {
					// The type is read before the row is removed, because selectedIndex refers to
					// the list as it was before removal.
					PointType pointType = adapter.getType(selectedIndex);
					adapter.removeItem(selectedLocation);
					// Only CUSTOM rows may have a reference in the user manager.
					if (pointType == PointType.CUSTOM) {
						deleteAssignedReferenceInPiaUser(selectedLocation);
					}
					changed = true;
					// relatedLines is non-empty only if deleteLocation found lines because
					// autoDeleteLines was set, so with the flag off lines stay in the list.
					for (LocationPath path : relatedLines) {
						adapter.removeItem(path);
					}
					selectedIndex = -1;
					updateButtons();
				}
			}
			break;
			case EDIT: {
				if (actionOkay) {
					PointType pointType = adapter.getType(selectedIndex);
					PointType pt = null;
					// Lines get no new point type, so pt stays null for them.
					final boolean isLine = changedInfo instanceof LocationPath;
					if (!isLine) {
						pt = locationViewManager.pointTypOfLocation(changedInfo);
					}
					// store new type only if changed
					if (pt == pointType) {
						pt = null;
					}

					// A CUSTOM row loses its user reference when its type or its name changes, so
					// the user can be assigned the new entry afterwards.
					if (pointType == PointType.CUSTOM) {
						LocationInfo oldLocation = adapter.getItem(selectedIndex);
						// delete own assignment before user gets probably a new one
						if (pt != null || !oldLocation.name().equals(changedInfo.name()))
							deleteAssignedReferenceInPiaUser(oldLocation);
					}
					adapter.replaceItem(selectedIndex, changedInfo, pt);
					changed = true;
					if (!isLine) {
						// The lines attached to an edited point are swapped for the manager's
						// current versions of them.
						replaceLinesFor(changedInfo, relatedLines);
					}
					selectedIndex = -1;
					updateButtons();
				}
			}
			break;
			default: {
				final String msg = dialogType + " - Dialog result currently not supported by " + TAG;
				Log.w(TAG, "dialogResult(...) " + msg);
				dialogs.displayToast(msg);
			}
		}
		// Cleared for every dialog type, including unsupported ones.
		selectedLocation = null;
		relatedLines = null;
	}

	/**
	 * Sorts the array with the comparator and then moves each kept entry forward. PIA-prefixed
	 * points go to slot 0, CUSTOM points go just after the entries gathered at the front so far,
	 * and other typed points and visible lines go to the next free slot, index. For example, with
	 * sorted A (POI), B (CUSTOM), C (PIA-prefixed): A stays at slot 0 and index becomes 1; B is
	 * moved to slot 0 and piaCustomCount becomes 1; C is moved to slot 0 and piaCustomCount
	 * becomes 2.
	 */
	private PointType[] typesOf(final LocationInfo[] locationInfos) {
		final int arrLen = locationInfos.length;
		final PointType[] types = new PointType[arrLen];

		// order:
		// - own and custom locations first
		// - other typed locations and visible lines after
		// - undefined locations and hidden lines keep no type
		Arrays.sort(locationInfos, LOCATION_INFO_COMPARATOR);
		int index = 0;
		int piaCustomCount = 0;
		for (int i = 0; i < arrLen; i++) {
			final LocationInfo li = locationInfos[i];

			if (li instanceof LocationPath) {
				// A hidden line is skipped: it keeps a null type, is not moved, and index does not
				// advance.
				if (!locationViewManager.shouldLineBeVisible((LocationPath) li)) {
					continue;
				}
				types[i] = PointType.LINEPOINT;
				if (i > index) {
					ArrayUtil.moveElement(locationInfos, i, index);
					ArrayUtil.moveElement(types, i, index);
				}
			} else {
				String locationName = li.name();
				PointType type = locationViewManager.pointTypOfLocation(li);
				// For PIA-prefixed names, checkType forces CURRENT, and the manager is updated
				// when its stored type differs.
				if (locationName.startsWith(CommonConstants.PIA_PRE)) {
					PointType checkedType = checkType(li, type, CommonConstants.PIA_PRE);
					if (checkedType != type) {
						locationViewManager.setPointType(li, checkedType);
						type = checkedType;
					}
					types[i] = type;
					if (i > 0) {
						ArrayUtil.moveElement(locationInfos, i, 0);
						ArrayUtil.moveElement(types, i, 0);
					}
					piaCustomCount++;
				} else if (type != PointType.CUSTOM) {
					if (type == PointType.UNDEFINED) {
						// go "delete"
						continue;
					}
					types[i] = type;
					if (i > index) {
						ArrayUtil.moveElement(locationInfos, i, index);
						ArrayUtil.moveElement(types, i, index);
					}
				} else {
					types[i] = type;
					if (i > piaCustomCount) {
						ArrayUtil.moveElement(locationInfos, i, piaCustomCount);
						ArrayUtil.moveElement(types, i, piaCustomCount);
					}
					piaCustomCount++;
				}
			}
			// Reached only for entries that got a type, so index counts the typed rows placed so
			// far.
			index++;
		}
		return types;
	}

	private void deleteAssignedReferenceInPiaUser(LocationInfo locationToRemove) {
		// On a read failure the error is only logged, userManager stays null, and nothing is
		// removed.
		if (this.userManager == null) {
			if (datastore == null) {
				datastore = DataStore.instanceFor(this);
			}
			try {
				this.userManager = (UserManager) datastore.storedSerializable(CommonConstants.USER_MANAGER_STORE);
			} catch (Exception ex) {
				Log.w(TAG, "deleteAssignedReferenceInPiaUser(...) - read stored serializable 'Pia.pum'", ex);
			}
		}
		if (userManager != null) {
			// userChanged is set only when the manager reports a removal, so onStop writes the
			// user store only then.
			if (userManager.remove(locationToRemove)) {
				userChanged = true;
			}
		}
	}

	private void setSelected(int pos) {
		if (pos < 0) {
			resetSelected();
			return;
		}
		adapter.markSelected(pos);
		selectedIndex = pos;
		updateButtons();
	}

	private void resetSelected() {
		selectedIndex = -1;
		updateButtons();
	}

	private void updateButtons() {
		boolean enabled = selectedIndex >= 0;
		btnShow.setEnabled(enabled);
		btnEdit.setEnabled(enabled);
		// The delete button defaults to the not-display label and switches to the delete label
		// only for untyped or UNDEFINED rows.
		btnDelete.setText(btnTextNotDisplay);
		if (enabled) {
			PointType type = adapter.getType(selectedIndex);
			if (type == null || type == PointType.UNDEFINED) {
				btnDelete.setText(btnTextDelete);
				btnDelete.setEnabled(true);
			} else {
				// POI and LINEPOINT rows can be hidden. Any other typed row, such as CUSTOM or
				// CURRENT, cannot be deleted from here.
				if (type == PointType.POI || type == PointType.LINEPOINT) {
					btnDelete.setEnabled(true);
				} else {
					btnDelete.setEnabled(false);
				}
			}
		} else {
			btnDelete.setEnabled(false);
		}
	}

	private void editLocation() {
		if (selectedIndex < 0) return; // currently nothing to do
		selectedLocation = adapter.getItem(selectedIndex);
		LocationPath[] foundLines;
		boolean isLine = selectedLocation instanceof LocationPath;
		if (isLine) {
			relatedLines = EMPTY_LOCATION_PATHS;
		} else {
			foundLines = locationViewManager.findLinesOf(selectedLocation);

			int newLen = foundLines.length;
			// Keeps only lines that start or end at the selected point, compacting in place. A
			// rejected entry is overwritten by the last candidate, and i does not advance so that
			// candidate is checked next. For example, [L1 keep, L2 drop, L3 keep] leaves L1 and L3
			// in the first two slots with newLen 2.
			for (int i = 0; i < newLen; ) {
				LocationPath lp = foundLines[i];
				if (selectedLocation.sameLocationAs(lp) || selectedLocation.sameLocationAs(lp.target())) {
					i++;
				} else {
					newLen--;
					foundLines[i] = foundLines[newLen];
				}
			}
			if (newLen == 0) {
				relatedLines = EMPTY_LOCATION_PATHS;
			} else {
				// The array is copied only when some entries were filtered out.
				if (newLen == foundLines.length) {
					relatedLines = foundLines;
				} else {
					relatedLines = Arrays.copyOf(foundLines, newLen);
				}
			}
		}
		// The outcome comes back through dialogResult with type EDIT.
		dialogs.edit(selectedLocation);
	}

	private void handleDelete() {
		if (selectedIndex < 0) return; // currently nothing to do
		final PointType type = adapter.getType(selectedIndex);
		// An untyped or UNDEFINED row is really deleted, after a confirmation dialog. A typed row
		// is only hidden: it keeps its place with a null type, so a second press deletes it.
		if (type == null || type == PointType.UNDEFINED) {
			deleteLocation();
			return;
		}
		final LocationInfo selected = adapter.getItem(selectedIndex);
		// The row is only hidden in the manager: a LINEPOINT is made invisible and a POI loses its
		// point type.
		switch (type) {
			case LINEPOINT: {
				LocationPath lp = (LocationPath) selected;
				locationViewManager.setLineVisibility(lp, false);
			}
			break;
			case POI: {
				locationViewManager.setPointType(selected, null);
			}
			break;
			default: {
				String msg = "no action for " + type;
				dialogs.displayToast(msg);
				// Any other type returns before changed is set, so nothing is modified.
				return;
			}
		}
		// The row stays in place with a null type, so the next press offers the real delete.
		adapter.replaceItemType(selectedIndex, null);
		changed = true;
		updateButtons();
	}

	/**
	 * Handle deletion of single/multiple lines or places.
	 */
	private void deleteLocation() {
		if (selectedIndex < 0) return; // currently nothing to do
		selectedLocation = adapter.getItem(selectedIndex);
		LocationPath[] foundLines;
		// Related lines are gathered only when autoDeleteLines is on and the selection is a point.
		// The filter is the same as in editLocation.
		if (autoDeleteLines && !(selectedLocation instanceof LocationPath)) {
			foundLines = locationViewManager.findLinesOf(selectedLocation);

			int newLen = foundLines.length;
			for (int i = 0; i < newLen; ) {
				LocationPath lp = foundLines[i];
				if (selectedLocation.sameLocationAs(lp) || selectedLocation.sameLocationAs(lp.target())) {
					i++;
				} else {
					newLen--;
					foundLines[i] = foundLines[newLen];
				}
			}
			if (newLen == 0) {
				relatedLines = EMPTY_LOCATION_PATHS;
			} else {
				if (newLen == foundLines.length) {
					relatedLines = foundLines;
				} else {
					relatedLines = Arrays.copyOf(foundLines, newLen);
				}
			}
		} else {
			relatedLines = EMPTY_LOCATION_PATHS;
		}
		// The outcome comes back through dialogResult with type DELETE.
		dialogs.delete(selectedLocation);
	}

	private PointType checkType(final LocationInfo li, PointType pt, final String locationStart) {
		final String logInfo;
		String liName = li.name();
		final PointType ptByName;
		// Only the PIA prefix maps to a type, CURRENT. For any other prefix pt is returned
		// unchanged.
		if (liName.startsWith(locationStart)
				&& locationStart.equals(CommonConstants.PIA_PRE)) {
			ptByName = PointType.CURRENT;
		} else {
			ptByName = null;
		}
		if (ptByName != null && ptByName != pt) {
			logInfo = ", as " + li + "s name starts with: " + locationStart;
			Log.w(TAG, "checkType(...) - change type from " + pt + " to " + ptByName + logInfo);
			pt = ptByName;
		}
		return pt;
	}

	/**
	 * Replace old added lines by edited lines.
	 * Added lines without a replacement are removed.
	 *
	 * @param info Location used as reference for added {@code lines}.
	 * @param lines Added Lines to renew (if possible, name &amp; type have to be the same)
	 * @return Number of re-added lines.
	 */
	private int replaceLinesFor(LocationInfo info, LocationPath[] lines) {
		// Fetched after the edit, so this holds the manager's current lines for the point, while
		// the lines parameter holds the rows captured before the edit.
		LocationPath[] oldLines = locationViewManager.findLinesOf(info);
		String msg;
		int numOfAdded = 0;
		int numOfOldLeft = oldLines.length;
		for (LocationPath newLine : lines) {
			LocationPath foundOldLine = null;
			for (int i = 0; i < numOfOldLeft; i++) {
				LocationPath old = oldLines[i];
				// A matched manager line is swapped with the last unmatched one, so the search
				// range shrinks and each manager line is used at most once.
				if (newLine.samePathAs(old)) {
					foundOldLine = old;
					numOfOldLeft--;
					oldLines[i] = oldLines[numOfOldLeft];
					break;
				}
			}
			if (foundOldLine != null) {
				adapter.replaceItem(newLine, foundOldLine);
				numOfAdded++;
			} else {
				msg = "no replacement found for old " + newLine + " (" + newLine.name() + " / " + newLine.description();
				Log.w(TAG, "replaceLinesFor(...) - " + msg);
				// A row with no matching manager line is dropped from the list.
				adapter.removeItem(newLine);
			}
		}
		// Manager lines that matched no row are only logged and are not added to the list. For
		// example, rows [P, Q] against manager lines [Q', R']: P is removed, Q is replaced by Q',
		// R' is logged, and 1 is returned.
		if (numOfOldLeft > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(numOfOldLeft).append(" new line(s) left over: ");
			for (int i = 0; i < numOfOldLeft; i++) {
				LocationPath ll = oldLines[i];
				sb.append(ll).append(" (").append(ll.name())
						.append(" / ").append(ll.description()).append("   ");
			}
			msg = sb.toString();
			Log.w(TAG, "replaceLinesFor(...) - " + msg);
		}
		return numOfAdded;
	}

	private void setResultForCaller() {
		if (changed || locationToShow != null) {
			Intent result = new Intent();
			if (changed) {
				result.putExtra(CommonConstants.KEY_LOCATION_VIEW_MANAGER, locationViewManager);
				// Both flags are cleared after being written into the result, so a repeated finish
				// does not send the result again.
				changed = false;
			}
			if (locationToShow != null) {
				result.putExtra(CommonConstants.KEY_LOCATION_TO_SHOW, locationToShow);
				locationToShow = null;
			}
			setResult(RESULT_OK, result);
		}
	}

	private class ButtonListener implements View.OnClickListener {

		ButtonListener() {
		}

		@Override
		public void onClick(final View v) {
			// Compares by identity against the three buttons wired in onCreate.
			if (v == btnDelete) {
				handleDelete();
			} else if (v == btnEdit) {
				editLocation();
			} else if (v == btnShow) {
				// Show is enabled only while selectedIndex is at least 0.
				locationToShow = adapter.getItem(selectedIndex);
				PointType pType = adapter.getType(selectedIndex);
				// A hidden or untyped entry is made visible again, as a visible line or as a POI,
				// and changed is set so the caller receives the updated manager.
				if (pType == null || pType == PointType.UNDEFINED) {
					pType = PointType.POI;
					LocationInfo selected = adapter.getItem(selectedIndex);
					if (selected instanceof LocationPath) {
						pType = PointType.LINEPOINT;
						LocationPath lp = (LocationPath) selected;
						locationViewManager.setLineVisibility(lp, true);
					} else {
						locationViewManager.setPointType(selected, pType);
					}
					adapter.replaceItemType(selectedIndex, pType);
					changed = true;
				}
				// finish passes locationToShow back to the caller.
				finish();
			} else {
				throw new IllegalStateException("missing click functionality for " + v);
			}
		}
	}
}
