package adapter;

import static base.ViewFinder.find;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.AppPreferences;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.DeviceType;

/**
 * 设备类型横向列表适配器, 选中的类型高亮
 */
public class DeviceTypeAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceType> deviceTypes;
    private int itemWidth;

    public DeviceTypeAdapter(Context context, List<DeviceType> deviceTypes) {
        this.context = context;
        this.deviceTypes = deviceTypes;
        reset();
    }

    /** 按屏幕宽度重新计算每项宽度: 竖屏3列, 横屏6列 */
    public void reset() {
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        int columns = metrics.heightPixels > metrics.widthPixels ? 3 : 6;
        itemWidth = metrics.widthPixels / columns;
    }

    @Override
    public int getCount() {
        return deviceTypes == null ? 0 : deviceTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_category, null);
        }
        DeviceType deviceType = deviceTypes.get(position);
        TextView nameTxt = find(convertView, R.id.category_name);
        nameTxt.setText(deviceType.getName());
        nameTxt.setSelected(deviceType.isSelected());
        convertView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return convertView;
    }
}
