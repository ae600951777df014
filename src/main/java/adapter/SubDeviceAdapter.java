/*
 * Lists the devices of one DeviceType by name in a popup. Every call reads deviceType.getDevices()
 * afresh, so setDeviceType switches the shown list, and a null device list counts as empty. The
 * list redraws once the owner calls notifyDataSetChanged.
 */
package adapter;

import static base.ViewFinder.find;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.DeviceType;

/**
 * 弹出列表: 一个设备类型下的设备
 */
public class SubDeviceAdapter extends BaseAdapter {

    private Context context;
    private DeviceType deviceType;

    public SubDeviceAdapter(Context context, DeviceType deviceType) {
        this.context = context;
        this.deviceType = deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int getCount() {
        // A null device list counts as zero rows rather than failing.
        return deviceType.getDevices() == null ? 0 : deviceType.getDevices().size();
    }

    @Override
    public Object getItem(int position) {
        return deviceType.getDevices().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is offered; otherwise only the name
            // text is rewritten.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_device, null);
        }
        TextView nameTxt = find(convertView, R.id.device_name);
        // The name is looked up on each bind, so changes to the current type's list show after a
        // redraw.
        nameTxt.setText(deviceType.getDevices().get(position).getName());
        return convertView;
    }
}
