/*
 * Shows weekdays as rows with a name and a check icon that reflects each day's selected flag. A
 * null list gives zero rows.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import base.ViewFinder;
import com.syvitor.smarthome.R;
import scene.WeekDay;

import java.util.List;

/**
 * 星期适配器: 每行一个星期名称, 选中时打勾
 */
public class WeekAdapter extends BaseAdapter
{
    private Context context;
    private List<WeekDay> items;

    public WeekAdapter(Context context, List<WeekDay> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflates only when no recycled row is offered; the bind below rewrites both title and
        // icon.
        if(convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_option, null);

        WeekDay day = items.get(position);

        TextView titleTxt = (TextView) ViewFinder.find(convertView, R.id.optionTitleTxt);
        titleTxt.setText(day.getName());

        ImageView checkImg = (ImageView) ViewFinder.find(convertView, R.id.checkImg);
        // Both branches set an image, so a reused row never keeps the previous day's check state.
        if(day.isSelected())
            checkImg.setImageResource(R.drawable.option_checked);
        else
            checkImg.setImageResource(R.drawable.option_unchecked);

        // Selection is read from the WeekDay objects; after toggling one, the owner must redraw
        // the list to update the icon.
        return convertView;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the WeekDay itself, so callers can flip its selected state in place.
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
}
