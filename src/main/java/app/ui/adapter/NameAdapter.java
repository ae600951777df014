/*
 * Shows the names of Floor objects as a plain list, one row each. The list can be swapped through
 * setItems, and rows reuse convertView when one is passed in.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.Floor;
import base.ViewFinder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 楼层名称适配器
 */
public class NameAdapter extends BaseAdapter {
    private Context context;
    private List<Floor> items;

    public NameAdapter(Context context, List<Floor> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The new list is only stored; the caller must call notifyDataSetChanged so the list redraws
     * with it.
     */
    public void setItems(List<Floor> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list, from the constructor or setItems, shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated only when no recycled one is given; the name is set every time
        // either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_floor_name, null);
        }

        Floor floor = items.get(position);

        TextView nameTxt = (TextView) ViewFinder.find(convertView, R.id.floorNameTxt);
        nameTxt.setText(floor.getName());

        return convertView;
    }
}
