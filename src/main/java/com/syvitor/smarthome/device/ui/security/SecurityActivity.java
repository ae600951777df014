/*
 * Sets up a room's security screen on the shared device activity. It supplies the layout, list and
 * container ids, category number 4, and a title made of the room name plus a fixed suffix. Device
 * type id 64 maps to a LockFragment, and any other type gets null. adjustDeviceTypes sets every
 * device of every listed type to online.
 */
package com.syvitor.smarthome.device.ui.security;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.ui.BaseDeviceActivity;
import com.syvitor.smarthome.device.ui.security.lock.LockFragment;

import schedule.DeviceScheduleFragment;

import java.util.Iterator;
import java.util.List;

public class SecurityActivity extends BaseDeviceActivity {

    @Override
    protected String getTitleText() {
        return room.getName()+"-安防";
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_security);
    }

    @Override
    protected DeviceScheduleFragment createFragment(DeviceType type) {
        switch (type.getId()) {
            case 64:
                return new LockFragment();
        }
        return null;
    }

    @Override
    protected void adjustDeviceTypes(List<DeviceType> data) {
        try {
            for (Iterator<DeviceType> it = data.iterator(); it.hasNext(); ) {
                DeviceType deviceType = it.next();
                for (Iterator<? extends Device> iterator = deviceType.getDevices().iterator(); iterator.hasNext(); ) {
                    Device device = iterator.next();
                    // Each device's online flag is forced to 1, so a fragment's initViews shows it
                    // as online whatever the device reported. Because the try wraps both loops, a
                    // failure on one device is logged and the rest are skipped.
                    device.status.put("online",1);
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
        return R.id.security_listView;
    }

    @Override
    protected int getDeviceCategory() {
        return 4;
    }
}
