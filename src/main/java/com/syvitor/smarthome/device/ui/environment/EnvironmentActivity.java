/*
 * Supplies the base device screen with the settings for one room's environment devices: the layout
 * with its container and list ids, a title and a category number. It also picks a fragment for
 * each device type id. Before use, adjustDeviceTypes overwrites parts of the status of devices
 * under four known type ids with fixed values; devices under other ids are left as they are.
 */
package com.syvitor.smarthome.device.ui.environment;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.ui.BaseDeviceActivity;
import com.syvitor.smarthome.device.ui.environment.airConditioner.AirConditionerFragment;
import com.syvitor.smarthome.device.ui.environment.fan.FanFragment;
import com.syvitor.smarthome.device.ui.environment.floorHeating.FloorHeatingFragment;
import com.syvitor.smarthome.device.ui.environment.freshAir.FreshAirFragment;

import schedule.DeviceScheduleFragment;

import java.util.List;

public class EnvironmentActivity extends BaseDeviceActivity {

    @Override
    protected String getTitleText() {
        // The title is the room name plus a fixed suffix, so room must be non-null by the time
        // this runs.
        return room.getName() + "-环境";
    }


    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_environment);
    }

    // Chooses the fragment by device type id
    @Override
    protected DeviceScheduleFragment createFragment(DeviceType deviceType) {
        switch (deviceType.getId()) {
            case 49:
                return new AirConditionerFragment();
            case 55:
                return new FloorHeatingFragment();
            case 41:
                return new FanFragment();
            case 48:
                return new FreshAirFragment();
            default:
                // Every id other than 49, 55, 41 and 48 gets no fragment, and the caller receives
                // null.
                return null;
        }
    }

    @Override
    protected void adjustDeviceTypes(List<DeviceType> deviceTypes) {
        // One try wraps both loops, so an exception from any put or a null devices list ends the
        // whole pass, and later devices keep their prior status.
        try {
            for (DeviceType deviceType : deviceTypes) {
                for (Device device : deviceType.getDevices()) {
                    // Keys not put here keep their earlier values.
                    switch (deviceType.getId()) {
                        case 41:
                            device.status.put("online", 1);
                            break;
                        case 55:
                            device.status.put("online", 1);
                            device.status.put("mode", 1);
                            // Set-points are written above the readings, 26 against 22, for both
                            // room and floor.
                            device.status.put("roomTemperatureSet", 26);
                            device.status.put("roomTemperature", 22);
                            device.status.put("floorTemperatureSet", 26);
                            device.status.put("floorTemperature", 22);
                            break;
                        case 48:
                            device.status.put("online", 1);
                            device.status.put("state", 1);
                            device.status.put("windSpeed", 1);
                            break;
                        case 49:
                            device.status.put("online", 1);
                            device.status.put("mode", 1);
                            // Here the set-point of 22 is below the room reading of 28; mode 1 and
                            // windSpeed 1 equal MODE_COOL and WIND_SPEED_HIGH in
                            // AirConditionerDevice.
                            device.status.put("temperatureSet", 22);
                            device.status.put("roomTemperature", 28);
                            device.status.put("windSpeed", 1);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only printed, and the method returns normally.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected int getContainerId() {
        return R.id.fl_container;
    }

    @Override
    protected int getListViewId() {
        return R.id.shListView;
    }

    @Override
    protected int getDeviceCategory() {
        return 2;
    }

}
