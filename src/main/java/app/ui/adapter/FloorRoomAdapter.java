/*
 * Shows floors as groups and their rooms as children of an expandable list, and lets the user mark
 * rooms by tapping each room's select image. Group views show the floor name and an arrow that
 * points up while the group is expanded. Child views show the room name and a check image when the
 * room is selected. A tap flips the Room's own selected flag and then redraws the list, so the
 * selection lives in the Floor and Room objects the caller passed in, and the caller reads it back
 * from them.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Floor;
import app.model.Room;
import base.ViewFinder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 楼层房间选择适配器
 *
 */
public class FloorRoomAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * The caller's list is kept by reference, so changes made to it or to its rooms show up on the
     * next redraw.
     */
    private List<Floor> floors;

    public FloorRoomAdapter(Context context, List<Floor> floors) {
        this.context = context;
        this.floors = floors;
    }

    @Override
    public int getGroupCount() {
        // A null floor list gives an empty list with no groups.
        return floors == null ? 0 : floors.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Room> rooms = floors.get(groupPosition).getRooms();
        // A floor whose room list is null shows as a group with no children.
        return rooms == null ? 0 : rooms.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * Group and child ids come from the floor and room ids, but hasStableIds returns false, so the
     * list does not rely on them across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return floors.get(groupPosition).getFloorId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return floors.get(groupPosition).getRooms().get(childPosition).getRoomId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; every field it shows is set again below, so no state
        // from its previous floor remains.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_floor, null);

        final Floor floor = floors.get(groupPosition);

        TextView nameTxt = (TextView) ViewFinder.find(convertView, R.id.floorGroupNameTxt);
        nameTxt.setText(floor.getName());

        ImageView arrowImg = (ImageView) ViewFinder.find(convertView, R.id.arrowImg);

        if (isExpanded)
            arrowImg.setImageResource(R.drawable.icon_arrow_up);
        else
            arrowImg.setImageResource(R.drawable.icon_arrow_down);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_room, null);

        final Room room = floors.get(groupPosition).getRooms().get(childPosition);

        TextView nameTxt = (TextView) ViewFinder.find(convertView, R.id.roomNameTxt);
        nameTxt.setText(room.getName());

        ImageView selectImg = (ImageView) ViewFinder.find(convertView, R.id.roomSelectImg);

        // Resource 0 clears the image, so an unselected room shows no mark even when the recycled
        // view had one.
        if (room.isSelected())
            selectImg.setImageResource(R.drawable.icon_selected);
        else
            selectImg.setImageResource(0);

        // The room is final and captured here, so a tap toggles the room this view was bound to,
        // and notifyDataSetChanged redraws every row with the new flag.
        selectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                room.setSelected(!room.isSelected());
                FloorRoomAdapter.this.notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Returning false makes children unselectable as list items, so selection goes only through
     * the image tap.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
