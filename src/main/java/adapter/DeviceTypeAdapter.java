/*
 * Supplies device types to TabAdapter, which lays them out as equal-width tabs, shows each name
 * and highlights the selected type. reset recomputes tab width after the screen shape changes.
 */
package adapter;

import android.content.Context;

import java.util.List;

import com.syvitor.smarthome.device.bean.DeviceType;

/**
 * 设备类型横向列表适配器, 选中的类型高亮
 */
public class DeviceTypeAdapter extends TabAdapter<DeviceType> {

    public DeviceTypeAdapter(Context context, List<DeviceType> deviceTypes) {
        super(context, deviceTypes);
    }

    /** 屏幕方向改变后重新计算每项宽度 */
    public void reset() {
        updateWidth();
    }

    @Override
    protected String getName(DeviceType deviceType) {
        return deviceType.getName();
    }

    @Override
    protected boolean isSelected(DeviceType deviceType) {
        return deviceType.isSelected();
    }
}
