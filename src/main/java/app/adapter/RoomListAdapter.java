/*
 * Lists scenes by name and adds one trailing cell that acts as an add button. Every row view holds
 * both a name text and an add text, and getView shows one and hides the other, so any recycled
 * view can take either role. Clicks go to the OnItemActionListener: onItemClick with the row's
 * scene, or onAddClick for the trailing cell. With no listener set, clicks do nothing.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import scene.Scene;

import java.util.List;

import static base.ViewFinder.find;

public class RoomListAdapter extends BaseAdapter {
    private Context context;
    private List<Scene> items;

    public RoomListAdapter(Context context, List<Scene> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Callback for row taps. onItemClick receives the scene bound to the tapped row, and
     * onAddClick fires for the trailing add cell.
     */
    public interface OnItemActionListener {
        void onItemClick(Scene item);

        void onAddClick();
    }

    private OnItemActionListener listener;

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // one extra item at the end for the add button
        if (items == null) {
            // A null list still shows the add cell, alone at position 0.
            return 1;
        }
        // For example, 3 scenes give 4 cells: positions 0 to 2 are scenes and position 3 is the
        // add cell.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home_room_list, null);
        }
        TextView nameTxt = find(convertView, R.id.name);
        TextView addTxt = find(convertView, R.id.add);

        // position == items.size() marks the trailing add cell. A null list sends every position
        // into the add branch.
        if (items != null && position != items.size()) {
            // Both visibilities are set on every bind because a recycled view may last have shown
            // the other role.
            nameTxt.setVisibility(View.VISIBLE);
            addTxt.setVisibility(View.GONE);
            final Scene scene = items.get(position);
            nameTxt.setText(scene.getName());
            // The background is set in both branches, so a recycled row never keeps the open
            // background of an earlier scene.
            if (scene.isOpen()) {
                nameTxt.setBackgroundResource(R.drawable.bg_home_scene_list_open);
            } else {
                nameTxt.setBackgroundResource(R.drawable.bg_home_scene_list_name);
            }
            // The listener field is read at click time, so a listener set after binding still
            // receives the click. The captured final scene is the one bound here.
            nameTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(scene);
                    }
                }
            });
        } else {
            nameTxt.setVisibility(View.GONE);
            addTxt.setVisibility(View.VISIBLE);
            addTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        }
        return convertView;
    }
}
