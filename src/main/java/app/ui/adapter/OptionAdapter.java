/*
 * Lists Option entries, each with a title and a checked or unchecked image taken from its
 * isChecked flag. The adapter only displays the flag; whoever changes an Option must call
 * notifyDataSetChanged to refresh the images.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Option;
import base.ViewFinder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 选项适配器
 *
 */
public class OptionAdapter extends BaseAdapter
{
    private Context context;
    private List<Option> items;

    public OptionAdapter(Context context, List<Option> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_option, null);

        Option option = items.get(position);

        TextView titleTxt = (TextView) ViewFinder.find(convertView, R.id.optionTitleTxt);
        titleTxt.setText(option.getTitle());

        ImageView checkImg = (ImageView) ViewFinder.find(convertView, R.id.checkImg);

        // Each branch sets an image, so a recycled view never keeps the previous option's mark.
        if(option.isChecked())
            checkImg.setImageResource(R.drawable.option_checked);
        else
            checkImg.setImageResource(R.drawable.option_unchecked);

        return convertView;
    }

    @Override
    public Object getItem(int position)
    {
        // getItem returns null for every position, so callers must read Options from their own
        // list.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Each row has id 0.
        return 0;
    }
}
