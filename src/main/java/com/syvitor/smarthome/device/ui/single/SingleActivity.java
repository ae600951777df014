/*
 * Lists a room's smart single-product devices and builds the detail fragment for a chosen device
 * type, with type id 50 mapped to PowerPlugFragment. The overrides configure the base activity:
 * layout, title bar, container and list view ids, and device category 5.
 */
package com.syvitor.smarthome.device.ui.single;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.ui.BaseDeviceActivity;
import com.syvitor.smarthome.device.ui.single.smarPowerPlug.PowerPlugFragment;

import schedule.DeviceScheduleFragment;

import java.util.List;

public class SingleActivity extends BaseDeviceActivity {
    /**
     * 标题文本
     */
    @Override
    protected String getTitleText() {
        // The title is the room name followed by a fixed suffix, so a room named Kitchen gives
        // "Kitchen-智能单品".
        return this.room.getName() + "-智能单品";
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_single);
    }

    /**
     * 创建智能单品设备的Fragment
     *
     * @param type 设备类别
     * @return 不支持的设备类别返回null
     */
    @Override
    protected DeviceScheduleFragment createFragment(DeviceType type) {
        // Only type id 50 has a fragment here.
        switch (type.getId()) {
            case 50:
                return new PowerPlugFragment();


        }

        return null;
    }

    @Override
    protected void adjustDeviceTypes(List<DeviceType> deviceTypes) {
        // Marks every device of every type as online. Because the catch sits outside both loops,
        // an exception on one device skips all the devices after it.
        try {
            for (DeviceType type : deviceTypes) {
                for (Device device : type.getDevices()) {
                    device.status.put("online", 1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected int getContainerId() {
        return R.id.container_content;
    }

    @Override
    protected int getListViewId() {
        return R.id.lv_subdevices;
    }

    @Override
    protected int getDeviceCategory() {
        return 5;
    }
}
