/*
 * Binds each ScheduleDevice row to a layout with a name, an optional description and an on/off
 * switch image, and passes taps to two optional listeners. bindView reads the name, the
 * "description" property and the "state" status from the item at the given position. The switch
 * image only shows that state; tapping it reports the position to the OnToggleListener and leaves
 * the state to the listener. Row taps and long presses go to the OnItemActionListener. Either
 * listener may be unset, and then that tap does nothing.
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
import com.syvitor.smarthome.device.bean.ScheduleDevice;
import base.BaseDeviceAdapter;
import base.ViewHolder;

import java.util.List;

/**
 * 设备列表适配器
 *
 */
public class ControlListAdapter extends BaseDeviceAdapter<ScheduleDevice>
{
    /**
     * Receives taps on the switch image; it is set through setItemListener and may stay null.
     */
    private OnToggleListener itemListener;
    /**
     * Receives row taps and long presses; it is set through setActionListener and may stay null.
     */
    private OnItemActionListener actionListener;

    public ControlListAdapter(Context context, List<ScheduleDevice> items)
    {
        super(context, items);
    }

    @Override
    public void bindView(ViewHolder holder, final int position)
    {
        // Only Device members are used, so each ScheduleDevice is read through its Device type.
        Device device = items.get(position);

        TextView nameTxt = (TextView) holder.findView(R.id.controlNameTxt);
        nameTxt.setText(device.getName());

        TextView descTxt = (TextView) holder.findView(R.id.controlDescTxt);
        String desc = device.properties.optString("description");

        // An empty description is hidden with INVISIBLE rather than GONE, so the row keeps its
        // height and the name does not shift.
        if(TextUtils.isEmpty(desc))
        {
            descTxt.setVisibility(View.INVISIBLE);
            descTxt.setText("--");
        }
        else
        {
            descTxt.setVisibility(View.VISIBLE);
            descTxt.setText(desc);
        }

        ImageView toggleImg = (ImageView) holder.findView(R.id.controlToggleImg);
        int status = device.status.optInt("state");

        // Only a state of exactly 1 shows the on image; 0 or any other number shows the off image.
        if(status == 1)
            toggleImg.setImageResource(R.drawable.btn_switch_on);
        else
            toggleImg.setImageResource(R.drawable.btn_switch_off);

        // The position is captured when the row is bound, so the listener gets the index this row
        // had at its last bind.
        toggleImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(itemListener != null)
                    itemListener.onToggle(position);
            }
        });

        LinearLayout itemLayout = (LinearLayout) holder.findView(R.id.controlItemLayout);
        itemLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(actionListener != null)
                    actionListener.onItemClick(position);
            }
        });
        itemLayout.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(actionListener != null)
                    actionListener.onItemLongClick(position);

                // Returning true consumes the long press, so onItemClick does not also fire when
                // the finger lifts.
                return true;
            }
        });
    }

    public void setActionListener(OnItemActionListener actionListener)
    {
        this.actionListener = actionListener;
    }

    public void setItemListener(OnToggleListener itemListener)
    {
        this.itemListener = itemListener;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.item_control_list;
    }

    public interface OnToggleListener
    {
        void onToggle(int position);
    }

    public interface OnItemActionListener
    {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
