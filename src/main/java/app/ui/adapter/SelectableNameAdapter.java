/*
 * Lists Home objects, each row showing the home's name and a select image that is visible only for
 * homes whose selected flag is set. The adapter only displays the flag; setting it and calling
 * notifyDataSetChanged is left to the caller.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Home;
import base.ViewFinder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 可选择的名称适配器
 */
public class SelectableNameAdapter extends BaseAdapter
{
    private Context context;
    /**
     * A null list is treated as empty by getCount.
     */
    private List<Home> items;

    public SelectableNameAdapter(Context context, List<Home> items)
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
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_selectable_name, null);

        Home home = items.get(position);

        TextView nameTxt = (TextView) ViewFinder.find(convertView, R.id.homeNameTxt);
        nameTxt.setText(home.getName());

        ImageView selectImg = (ImageView) ViewFinder.find(convertView, R.id.homeSelectImg);

        // GONE removes the image from layout for unselected homes, and each branch sets visibility
        // so a recycled row never keeps the previous home's state.
        if(home.isSelected())
            selectImg.setVisibility(View.VISIBLE);
        else
            selectImg.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public Object getItem(int position)
    {
        // getItem returns null, so callers must read the Home from their own list at the clicked
        // position.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Each row reports id 0.
        return 0;
    }
}
