/*
 * Lists a room's sensors and picks a detail fragment by device type: simple value sensors go to
 * SensorDetailFragment and alert sensors go to AlertSensorFragment. Before display,
 * adjustDeviceTypes rewrites each device's status.
 */
package com.syvitor.smarthome.device.ui.sensor;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.ui.BaseDeviceActivity;
import schedule.DeviceScheduleFragment;

import java.util.List;

/**
 * 传感器列表
 */
public class SensorActivity extends BaseDeviceActivity {

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_device_list);
	}

	@Override
	protected String getTitleText() {
		return room.getName() + "-传感器";
	}

	@Override
	protected DeviceScheduleFragment createFragment(DeviceType dt) {

		int type = dt.getId();
		DeviceScheduleFragment fragment = null;
		// Any type id not listed leaves fragment null, and null is returned.
		switch (type) {
		case 80:
		case 82:
		case 84:
		case 85:
		case 88: {
			fragment = new SensorDetailFragment();
			break;
		}
		case 81:
		case 83:
		case 86:
		case 87:
		case 89:
		case 90: {
			fragment = new AlertSensorFragment();
			break;
		}
		}
		return fragment;
	}

	@Override
	protected void adjustDeviceTypes(List<DeviceType> deviceTypes) {
		// Every device is marked online and enabled, and types 80, 82, 84, 85 and 88 get a fixed
		// "value", overwriting the status they held. A JSONException ends the loop, so later
		// devices keep their status.
		try {
			for (DeviceType dt : deviceTypes) {
				for (Device d : dt.getDevices()) {
					d.status.put("online", 1);
					d.status.put("enable", 1);
					int dataType = dt.getId();
					switch (dataType) {
					case 80: {
						d.status.put("value", 66);
						break;
					}
					case 82: {
						d.status.put("value", 1800);
						break;
					}
					case 84: {
						d.status.put("value", 120);
						break;
					}
					case 85: {
						d.status.put("value", 35);
						break;
					}
					case 88: {
						d.status.put("value", 25);
						break;
					}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean showTitleBar() {
		return true;
	}

	@Override
	protected int getContainerId() {
		return R.id.container;
	}

	@Override
	protected int getListViewId() {
		return R.id.dlist;
	}

	@Override
	protected int getDeviceCategory() {
		return 6;
	}

}
