/*
 * Shows a room's device types as a horizontal strip, opens a dropdown of that type's devices on
 * tap, and displays a schedule fragment for the chosen device. Subclasses supply layout ids, the
 * device category, the fragment factory and a hub-only adjustment of the type list.
 * `loadDeviceTypes` relies on `room` and `isHub` from `initPreferences` and on the strip and
 * adapter from `initViews`. Fragments are kept in a map keyed by device type id, and they are
 * hidden and shown rather than replaced.
 */
package com.syvitor.smarthome.device.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.model.Room;
import app.util.AppPreferences;

import com.android.component.views.HorizontalListView;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseFragmentActivity;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.db.impl.DeviceTypeImpl;

import adapter.DeviceTypeAdapter;
import adapter.SubDeviceAdapter;

import schedule.DeviceScheduleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDeviceActivity extends BaseFragmentActivity {

	protected HorizontalListView typeListView;

	protected List<DeviceType> deviceTypes;
	protected DeviceType selectedType;
	protected Room room;

	protected DeviceTypeAdapter deviceTypeAdapter;
	private SubDeviceAdapter subTypeAdapter;

	protected Map<Integer, DeviceScheduleFragment> fragments;
	protected DeviceScheduleFragment currentFragment;
	private DeviceType previousType;
	protected boolean isHub = false;
	protected SharedPreferences prefs;

	@Override
	protected void initPreferences(Bundle savedInstanceState) {
		this.prefs = AppPreferences.getPreferences(this);
		deviceTypes = new ArrayList<DeviceType>();
		room = (Room) getIntent().getSerializableExtra("room");

		// `isHub` is true only when the stored `hostId` equals 256; a missing key reads as 0,
		// giving false.
		isHub = prefs.getInt("hostId", 0) == 256;

	}

	protected abstract int getListViewId();

	protected abstract int getContainerId();

	@Override
	protected void initViews(Bundle savedInstanceState) {
		typeListView = (HorizontalListView) this
				.findViewById(getListViewId());
		// The adapter is handed the `deviceTypes` list itself, so later `clear`/`addAll` calls
		// plus `notifyDataSetChanged` refresh the strip without a new adapter.
		deviceTypeAdapter = new DeviceTypeAdapter(this, deviceTypes);
		typeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceType deviceType = deviceTypes.get(position);
				showSubTypePopup(view, deviceType);
			}
		});

		typeListView.setAdapter(deviceTypeAdapter);
	}

	/**
	 * Create DeviceScheduleFragment with proper type. Return null if no
	 * fragment created.
	 */
	protected abstract DeviceScheduleFragment createFragment(
			DeviceType deviceType);

	protected abstract int getDeviceCategory();
	
	protected abstract void adjustDeviceTypes(
			List<DeviceType> deviceTypes);

	/**
	 * Load all device types and all the corresponding devices
	 */
	private void loadDeviceTypes() {
		// The database query runs off the main thread. All changes to `deviceTypes` and the views
		// are posted back with `runOnUiThread`, because that list backs the adapter.
		new Thread() {
			public void run() {
				try {
					DeviceTypeImpl deviceTypeImpl = new DeviceTypeImpl(
							BaseDeviceActivity.this);
					final List<DeviceType> deviceTypeList = deviceTypeImpl
							.getDeviceTypesWithDevices(room, getDeviceCategory());
					if (deviceTypeList != null && deviceTypeList.size() > 0) {
						// The hub-only adjustment runs on the worker thread, and only for a
						// non-empty list, so it can edit the list before the UI copies it.
						if (isHub) {
							adjustDeviceTypes(
									deviceTypeList);
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is cleared even when the query returned nothing, so an
							// empty result empties the strip.
							deviceTypes.clear();
							if (deviceTypeList != null && deviceTypeList.size() > 0) {
								deviceTypes.addAll(deviceTypeList);
							}
							deviceTypeAdapter.notifyDataSetChanged();
							if (deviceTypes.size() > 0) {
								selectedType = deviceTypes.get(0);
								selectedType.setSelected(true);
								initFragments();

								// After 1000 ms this simulates a tap on the first strip item,
								// which opens that type's device popup. The step is skipped if no
								// child view exists yet.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										View view = typeListView
												.getChildAt(0);
										if (null != view) {
											typeListView.performItemClick(
													view,
													0,
													typeListView
															.getItemIdAtPosition(0));
										}
									}
								}, 1000);
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void initFragments() {
		// The map is rebuilt on each load. Types for which `createFragment` returns null get no
		// entry, so `showDevice` for them only hides the current fragment.
		fragments = new HashMap<Integer, DeviceScheduleFragment>();
		for (DeviceType deviceType : deviceTypes) {
			DeviceScheduleFragment fragment = createFragment(deviceType);
			if (fragment != null) {
				fragments.put(deviceType.getId(), fragment);
			}
		}
		showDevice(selectedType.getDevices().get(0));
	}

	private PopupWindow popupWindow;

	private void showSubTypePopup(View dropView,
			final DeviceType deviceType) {
		// The popup and `subTypeAdapter` are built once and then reused.
		if (null == popupWindow) {
			View popView = LayoutInflater.from(this).inflate(
					R.layout.popup_list_layout, null);
			ListView subTypeListView = (ListView) popView
					.findViewById(R.id.popList);
			subTypeAdapter = new SubDeviceAdapter(this, deviceType);
			subTypeListView.setAdapter(subTypeAdapter);
			subTypeListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					popupWindow.dismiss();
					Device device = (Device) subTypeAdapter.getItem(position);
					// The highlight moves from `selectedType` to `previousType`, the type whose
					// popup was last opened, before the chosen device's fragment is shown.
					selectedType.setSelected(false);

					selectedType = previousType;
					selectedType.setSelected(true);
					deviceTypeAdapter.notifyDataSetChanged();
					showDevice(device);
				}
			});
			popupWindow = new PopupWindow(popView, dropView.getWidth(),
					LayoutParams.WRAP_CONTENT, true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setOutsideTouchable(true);
		} else {
			// A tap while the popup is open only closes it, leaving `previousType` unchanged.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				return;
			} else {
				// If the tapped type has a different device count than the previous one, the popup
				// is discarded. The method is re-entered with it null, so the creation branch
				// builds a new popup for this type. With an equal count, the existing popup is
				// reused with the adapter pointed at the new type.
				if (null != previousType
						&& previousType.getDevices().size() != deviceType
								.getDevices().size()) {
					popupWindow = null;
					showSubTypePopup(dropView, deviceType);
					return;
				}
				subTypeAdapter.setDeviceType(deviceType);
				subTypeAdapter.notifyDataSetChanged();
			}
		}
		previousType = deviceType;
		popupWindow.showAsDropDown(dropView);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup width was fixed to the anchor's width when it was created. Dropping it here
		// means the next tap builds one at the current width.
		deviceTypeAdapter.reset();
		deviceTypeAdapter.notifyDataSetChanged();
		if (null != popupWindow) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			popupWindow = null;
		}

	}

	protected void showDevice(final Device device) {
		FragmentManager fm = getSupportFragmentManager();
		if (currentFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			// The outgoing fragment is paused by hand and hidden, not removed, so it can be shown
			// again later.
			currentFragment.onPause();
			ft.hide(currentFragment);
			ft.commit();
		}
		// The lookup uses the device's type, which must match the `DeviceType` ids used as keys in
		// `initFragments`.
		currentFragment = fragments.get(device.getType());
		if (currentFragment == null) {
			return;
		}
		// On first display the device is set before `add`, so the fragment has it when attached.
		// Later displays resume and show the fragment, then pass the new device through
		// `updateDevice`.
		if (!currentFragment.isAdded()) {
			FragmentTransaction ft = fm.beginTransaction();
			currentFragment.setDevice(device);
			ft.add(getContainerId(), currentFragment);
			ft.commit();
		} else {
			FragmentTransaction ft = fm.beginTransaction();
			currentFragment.onResume();
			ft.show(currentFragment);
			ft.commit();
			currentFragment.updateDevice(device);
		}
	}

	@Override
	protected void initData(Bundle savedDatas) {
		// Only starts the asynchronous load; the strip and fragments are filled when it finishes.
		loadDeviceTypes();
	}

}
