/*
 * Binds each NotifyDevice row to a layout with a name, an optional description and an on/off
 * switch image, and passes taps to two optional listeners. bindView reads the name, the
 * "description" property and the "state" status of the item at the given position. The switch
 * image only shows that state; a tap hands the position to the OnToggleListener, which decides
 * what to change. Row taps and long presses go to the OnItemActionListener. A long press is
 * consumed only while that listener is set.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.NotifyDevice;
import base.BaseDeviceAdapter;
import base.ViewHolder;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceListAdapter extends BaseDeviceAdapter<NotifyDevice> {
    /**
     * Set through setItemListener; null means switch taps are ignored.
     */
    private OnToggleListener toggleListener;
    /**
     * Set through setActionListener; null means row taps are ignored and long presses are not
     * consumed.
     */
    private OnItemActionListener actionListener;

    public DeviceListAdapter(Context context, List<NotifyDevice> items) {
        super(context, items);
    }

    @Override
    public void bindView(ViewHolder holder, final int position) {
        // Only Device members are needed here, so the NotifyDevice is read through that type.
        Device device = items.get(position);

        TextView nameTxt = (TextView) holder.findView(R.id.deviceNameTxt);
        nameTxt.setText(device.getName());

        TextView descTxt = (TextView) holder.findView(R.id.deviceDescTxt);
        String desc = device.properties.optString("description");

        // INVISIBLE keeps the description's space in the row, so rows with and without a
        // description have the same height.
        if (TextUtils.isEmpty(desc)) {
            descTxt.setVisibility(View.INVISIBLE);
            descTxt.setText("--");
        } else {
            descTxt.setVisibility(View.VISIBLE);
            descTxt.setText(desc);
        }

        ImageView toggleImg = (ImageView) holder.findView(R.id.deviceToggleImg);
        int status = device.status.optInt("state");

        // A state of 1 shows the on image; every other value, including 0, shows off.
        if (status == 1) {
            toggleImg.setImageResource(R.drawable.btn_switch_on);
        } else {
            toggleImg.setImageResource(R.drawable.btn_switch_off);
        }

        // The final position is fixed at bind time, so the click reports the index this row was
        // last bound to.
        toggleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleListener != null) {
                    toggleListener.onToggle(position);
                }
            }
        });

        LinearLayout itemLayout = (LinearLayout) holder.findView(R.id.deviceItemLayout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemClick(position);
                }
            }
        });
        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemLongClick(position);
                    return true;
                }

                // With no listener set, returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    public void setActionListener(OnItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setItemListener(OnToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_device_list;
    }

    public interface OnToggleListener {
        void onToggle(int position);
    }

    public interface OnItemActionListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
