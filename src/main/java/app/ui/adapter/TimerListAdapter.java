/*
 * Binds Schedule rows to a layout showing the timer name, its time with repeat days, and an on/off
 * switch image from isOpen. formatWeekDays turns the comma-separated day numbers into Chinese
 * weekday labels, which bindView adds after the time. Switch taps go to the OnToggleListener, and
 * row taps and long presses to the OnItemActionListener, each with the bound position. The adapter
 * never changes a Schedule itself; listeners update the data and refresh the list.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Schedule;
import base.BaseDeviceAdapter;
import base.ViewHolder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 定时器列表适配器
 *
 */
public class TimerListAdapter extends BaseDeviceAdapter<Schedule>
{
    /**
     * Set through setOnToggleListener; null means switch taps do nothing.
     */
    private OnToggleListener itemListener;
    /**
     * Set through setOnItemActionListener; null means row taps do nothing, though long presses are
     * still consumed.
     */
    private OnItemActionListener actionListener;

    public TimerListAdapter(Context context, List<Schedule> items)
    {
        super(context, items);
    }

    /**
     * Builds the repeat text from getWeekDays, where 0 is Sunday and 1 to 6 are Monday to
     * Saturday. For example, "1,3,5" gives "周一、周三、周五".
     */
    private String formatWeekDays(Schedule schedule)
    {
        // A null or empty day string gives an empty label, so the description is only the time and
        // a trailing space.
        if(TextUtils.isEmpty(schedule.getWeekDays()))
            return "";

        String[] daysArr = schedule.getWeekDays().split(",");

        StringBuilder builder = new StringBuilder();

        // Exactly seven entries are shown as "every day" (每天) without checking which numbers they
        // are.
        if(daysArr.length == 7)
        {
            builder.append("每天");
        }
        else
        {
            for(int i = 0; i < daysArr.length; i++)
            {
                // An entry that is not a whole number makes parseInt throw NumberFormatException,
                // which stops the bind.
                int day = Integer.parseInt(daysArr[i]);

                switch(day)
                {
                    case 0:
                        builder.append("周日");
                        break;
                    case 1:
                        builder.append("周一");
                        break;
                    case 2:
                        builder.append("周二");
                        break;
                    case 3:
                        builder.append("周三");
                        break;
                    case 4:
                        builder.append("周四");
                        break;
                    case 5:
                        builder.append("周五");
                        break;
                    case 6:
                        builder.append("周六");
                        break;
                }

                // The list separator is added after every entry but the last, so there is no
                // trailing separator.
                if(i != daysArr.length - 1)
                    builder.append("、");
            }
        }

        return builder.toString();
    }

    @Override
    public void bindView(ViewHolder holder, final int position)
    {
        Schedule schedule = items.get(position);

        TextView nameTxt = (TextView) holder.findView(R.id.timerNameTxt);
        nameTxt.setText(schedule.getName());

        TextView descTxt = (TextView) holder.findView(R.id.timerDescTxt);
        // The time is shown as returned by the model, followed by one space and the day text.
        descTxt.setText(schedule.getTime() + " " + formatWeekDays(schedule));

        ImageView toggleImg = (ImageView) holder.findView(R.id.timerToggleImg);

        // The image follows isOpen only; a toggle tap does not change it until the data changes
        // and the row is bound again.
        if(schedule.isOpen())
            toggleImg.setImageResource(R.drawable.btn_switch_on);
        else
            toggleImg.setImageResource(R.drawable.btn_switch_off);

        // The final position is captured at bind time, so each click reports the index this row
        // had when it was bound.
        toggleImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(itemListener != null)
                    itemListener.onToggle(position);
            }
        });

        LinearLayout itemLayout = (LinearLayout) holder.findView(R.id.timerItemLayout);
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

    /**
     * Replaces any earlier listener; passing null turns off row tap handling.
     */
    public void setOnItemActionListener(OnItemActionListener actionListener)
    {
        this.actionListener = actionListener;
    }

    /**
     * Replaces any earlier toggle listener; passing null makes switch taps do nothing.
     */
    public void setOnToggleListener(OnToggleListener itemListener)
    {
        this.itemListener = itemListener;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.item_timer_list;
    }

    public interface OnItemActionListener
    {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    public interface OnToggleListener
    {
        void onToggle(int position);
    }
}
