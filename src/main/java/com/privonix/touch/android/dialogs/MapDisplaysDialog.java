/*
 * Shows a bottom-anchored panel of map display options: a street map or satellite tab plus six
 * switches for employees, locations, alerts and three employee statuses. The Data given to show
 * seeds the controls in onViewCreated and is saved in the instance state, so a recreated dialog
 * rebuilds the same state. Every real change, from a tab or a switch, goes through
 * notifyDataChanged. That method reads the whole UI into a new MapDisplays, hands it to the
 * Callback and stores it back in data. That stored copy is what the listeners compare against to
 * decide whether a change is real, so the UI and data.mapDisplays stay in step.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.models.MapDisplays;
import com.privonix.touch.android.utils.viewHandlers.TabManager;

import java.io.Serializable;

public class MapDisplaysDialog extends BaseDialogFragment {


	private TabManager tabManager;
	private View tabStreetMap;
	private View tabSatellite;
	private SwitchCompat swtEmployees;
	private SwitchCompat swtLocations;
	private SwitchCompat swtAlerts;
	private SwitchCompat swtEmployeesSafe;
	private SwitchCompat swtEmployeesNeedHelp;
	private SwitchCompat swtEmployeesUnknown;
	private View llEmployeeStatuses;
	private View llEmployees;

	private Data data;
	private Callback clientCallback;


	/**
	 * Returns without showing when DialogTracker reports a MapDisplaysDialog as recently active,
	 * so repeated calls do not stack copies. Data and callback are set on the instance before
	 * show, since onViewCreated reads data straight away.
	 */
	public static void show(Data data, Callback clientCallback, FragmentManager fragmentManager) {

		if (DialogTracker.getInstance().wasDialogRecentlyActive(MapDisplaysDialog.class)) {
			return;
		}

		MapDisplaysDialog dialog = new MapDisplaysDialog();
		dialog.setData(data);
		dialog.setCallback(clientCallback);

		DialogParams params =  new DialogParams();
		params.width = 1f;
		params.height = -1f;
		params.dim = 0f;
		params.windowGravity = Gravity.BOTTOM;
		params.animationsId = R.style.windowAnimtaions;
		params.background = new ColorDrawable(Color.TRANSPARENT);
		params.notTouchModal = true;

		dialog.setDialogParams(params);
		dialog.show(fragmentManager, null);
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fragment rebuilt by the framework does not pass through show, so data comes from the
		// bundle written in onSaveInstanceState; on a first creation it stays as setData left it.
		if (savedInstanceState != null) {
			data = (Data) savedInstanceState.getSerializable(Data.SAVING_KEY);
		}

		tabManager = new TabManager(new TabCallback());
		tabManager.setAnimatedTabBackground(R.drawable.rectangle_white_d);
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.dialog_map_displays, container, false);
		tabStreetMap = rootView.findViewById(R.id.tab_streetMap);
		tabSatellite = rootView.findViewById(R.id.tab_satellite);
		swtEmployees = (SwitchCompat) rootView.findViewById(R.id.swt_emplyess);
		swtLocations = (SwitchCompat) rootView.findViewById(R.id.swt_locations);
		swtAlerts = (SwitchCompat) rootView.findViewById(R.id.swt_alerts);
		swtEmployeesSafe = (SwitchCompat) rootView.findViewById(R.id.swt_safe);
		swtEmployeesNeedHelp = (SwitchCompat) rootView.findViewById(R.id.swt_needHelp);
		swtEmployeesUnknown = (SwitchCompat) rootView.findViewById(R.id.swt_unknown);
		llEmployees = rootView.findViewById(R.id.ll_employees);
		llEmployeeStatuses = rootView.findViewById(R.id.ll_employee_status);

		ViewGroup llTabs = (ViewGroup) rootView.findViewById(R.id.ll_tabs);
		tabManager.setTabs(llTabs);

		GlobalSwitchListener switchListener = new GlobalSwitchListener();
		swtEmployees.setOnCheckedChangeListener(switchListener);
		swtLocations.setOnCheckedChangeListener(switchListener);
		swtAlerts.setOnCheckedChangeListener(switchListener);
		swtEmployeesSafe.setOnCheckedChangeListener(switchListener);
		swtEmployeesNeedHelp.setOnCheckedChangeListener(switchListener);
		swtEmployeesUnknown.setOnCheckedChangeListener(switchListener);

		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// reset views state and visibility
		llEmployees.setVisibility(View.GONE);
		llEmployeeStatuses.setVisibility(View.GONE);

		// Both groups start hidden so no earlier visibility carries over; llEmployees shows when
		// either flag is true, llEmployeeStatuses only when the status flag is true.
		if (data.employeeLocationSettingAvailable) {
			llEmployees.setVisibility(View.VISIBLE);
		}

		// The controls are set from the stored MapDisplays; if setTabSelected or setChecked fire
		// the listeners, each finds the new value equal to data.mapDisplays and sends no
		// notification.
		if (data.mapDisplays.isStreetMap) {
			tabManager.setTabSelected(tabStreetMap);
		} else {
			tabManager.setTabSelected(tabSatellite);
		}

		MapDisplays mapDisplays = data.mapDisplays;
		swtEmployees.setChecked(mapDisplays.showEmployees);
		swtLocations.setChecked(mapDisplays.showLocations);
		swtAlerts.setChecked(mapDisplays.showAlerts);
		swtEmployeesSafe.setChecked(mapDisplays.showSafeEmployees);
		swtEmployeesNeedHelp.setChecked(mapDisplays.showNeedHelpEmployees);
		swtEmployeesUnknown.setChecked(mapDisplays.showUnknownEmployees);

		if (data.employeeStatusSettingsAvailable) {
			llEmployees.setVisibility(View.VISIBLE);
			llEmployeeStatuses.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// data is written on every save so onCreate can restore the latest MapDisplays after
		// recreation.
		outState.putSerializable(Data.SAVING_KEY, data);
	}


	/**
	 * Sends a full snapshot, not just the changed field, read from the tab and all six switches
	 * after any cascaded updates. The callback gets it before data.mapDisplays is replaced, and
	 * later events are compared against this snapshot.
	 */
	private void notifyDataChanged() {

		MapDisplays displays = new MapDisplays();
		displays.isStreetMap = tabManager.getCurrentSelectedTab() == tabStreetMap;
		displays.showEmployees = swtEmployees.isChecked();
		displays.showLocations = swtLocations.isChecked();
		displays.showAlerts = swtAlerts.isChecked();
		displays.showSafeEmployees = swtEmployeesSafe.isChecked();
		displays.showNeedHelpEmployees = swtEmployeesNeedHelp.isChecked();
		displays.showUnknownEmployees = swtEmployeesUnknown.isChecked();

		clientCallback.onMapDisplaysChanged(displays);
		data.mapDisplays = displays;
	}


	public void setData(Data data) {
		this.data = data;
	}


	public void setCallback(Callback callback) {
		this.clientCallback = callback;
	}


	/**
	 * Notifies only on a real change of map type: a reselection is ignored, and a tab that already
	 * matches data.mapDisplays.isStreetMap sends nothing.
	 */
	private class TabCallback implements TabManager.Callback {

		@Override
		public void onTabSelected(View selectedView, boolean hasJustReselected) {

			if (hasJustReselected) {
				return;
			}

			if (selectedView == tabStreetMap) {
				if (!data.mapDisplays.isStreetMap) {
					notifyDataChanged();
				}
			} else if (selectedView == tabSatellite) {
				if (data.mapDisplays.isStreetMap) {
					notifyDataChanged();
				}
			}
		}
	}


	/**
	 * Keeps the master employees switch and the three status switches consistent, and turns each
	 * user toggle into at most one notifyDataChanged call.
	 */
	private class GlobalSwitchListener implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Set while this listener itself calls setChecked, so the nested events it triggers return
		 * at once instead of cascading or notifying again.
		 */
		boolean recursionBlock;

		private boolean areAllStatusesUnchecked() {
			return !swtEmployeesUnknown.isChecked() &&
					!swtEmployeesNeedHelp.isChecked() &&
					!swtEmployeesSafe.isChecked();
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (recursionBlock) {
				return;
			}

			recursionBlock = true;
			MapDisplays mapDisplays = data.mapDisplays;

			// Toggling the master switch copies its state to all three statuses. Example: all
			// statuses on, master turned off, all three go off and one snapshot with all four
			// false is sent.
			if (buttonView == swtEmployees) {

				if (isChecked != mapDisplays.showEmployees) {
					swtEmployeesSafe.setChecked(isChecked);
					swtEmployeesNeedHelp.setChecked(isChecked);
					swtEmployeesUnknown.setChecked(isChecked);
					notifyDataChanged();
				}
			} else if (buttonView == swtLocations) {
				if (isChecked != mapDisplays.showLocations) {
					notifyDataChanged();
				}
			} else if (buttonView == swtAlerts) {
				if (isChecked != mapDisplays.showAlerts) {
					notifyDataChanged();
				}
			} else if (buttonView == swtEmployeesSafe) {
				if (isChecked != mapDisplays.showSafeEmployees) {
					swtEmployees.setChecked(!areAllStatusesUnchecked());
					notifyDataChanged();
				}
			} else if (buttonView == swtEmployeesNeedHelp) {
				if (isChecked != mapDisplays.showNeedHelpEmployees) {
					swtEmployees.setChecked(!areAllStatusesUnchecked());
					notifyDataChanged();
				}
			} else if (buttonView == swtEmployeesUnknown) {
				if (isChecked != mapDisplays.showUnknownEmployees) {
					swtEmployees.setChecked(!areAllStatusesUnchecked());
					notifyDataChanged();
				}
			}

			// Cleared only at the end, after every cascaded setChecked has run.
			recursionBlock = false;
		}
	}


	/**
	 * Serializable so the whole object, including its MapDisplays, can go into the instance-state
	 * Bundle under SAVING_KEY.
	 */
	public static class Data implements Serializable {

		static final String SAVING_KEY = "MapDisplaysData";

		public MapDisplays mapDisplays;
		public boolean employeeLocationSettingAvailable;
		public boolean employeeStatusSettingsAvailable;


		public Data(MapDisplays mapDisplays, boolean employeeLocationSettingAvailable, boolean employeeStatusSettingsAvailable) {
			this.mapDisplays = mapDisplays;
			this.employeeLocationSettingAvailable = employeeLocationSettingAvailable;
			this.employeeStatusSettingsAvailable = employeeStatusSettingsAvailable;
		}
	}


	public interface Callback {

		/**
		 * called when one of the settings is changed
		 */
		void onMapDisplaysChanged(MapDisplays newSettings);
	}
}
