/*
 * Room screen for audio-video devices, built on BaseDeviceActivity. The overrides supply the
 * layout, view ids, title and category number, and they pick a control fragment for each device
 * type id. They also set every listed device's online status to 1. The base class decides when
 * each hook runs.
 */
package com.syvitor.smarthome.device.ui.media;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.ui.BaseDeviceActivity;
import com.syvitor.smarthome.device.ui.media.music.MusicFragment;
import com.syvitor.smarthome.device.ui.media.powerAmplifier.PowerAmplifierFragment;
import com.syvitor.smarthome.device.ui.media.projector.ProjectorFragment;
import com.syvitor.smarthome.device.ui.media.screen.ScreenFragment;
import com.syvitor.smarthome.device.ui.media.tv.TvRemoteFragment;

import schedule.DeviceScheduleFragment;

import java.util.List;

public class MediaActivity extends BaseDeviceActivity {
    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected String getTitleText() {
        // The title is the room's name followed by a fixed suffix; room comes from the base class.
        return room.getName() + "-影音";
    }

    @Override
    protected int getContainerId() {
        return R.id.lv;
    }

    @Override
    protected int getListViewId() {
        return R.id.lv_of;
    }

    @Override
    protected int getDeviceCategory() {
        return 3;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.entertainment_activity);
    }


    @Override
    protected DeviceScheduleFragment createFragment(DeviceType type) {
        DeviceScheduleFragment fragment = null;
        // Any type id without a case here (anything other than 17, 20, 22, 23 or 24) returns null.
        switch (type.getId()) {
            case 20:
                fragment = new MusicFragment();
                break;
            case 17:
                fragment = new TvRemoteFragment();
                break;
            case 22:
                fragment = new ProjectorFragment();
                break;
            case 23:
                fragment = new ScreenFragment();
                break;
            case 24:
                fragment = new PowerAmplifierFragment();
                break;
        }
        return fragment;
    }


    @Override
    protected void adjustDeviceTypes(List<DeviceType> types) {
        try {
            // Forces online to 1 for every device of every type, which MusicFragment.initViews
            // treats as online.
            for (DeviceType type : types) {
                List<? extends Device> devices = type.getDevices();
                for (Device device : devices) {
                    device.status.put("online", 1);
                }
            }
        } catch (Exception e) {
            // The try wraps both loops, so one failing put or a null device list stops the marking
            // for all remaining devices and types.
            e.printStackTrace();
        }
    }
}
