/*
 * Shows the rooms of the floor saved under the "floor" preference as horizontal tabs, and a grid
 * of the selected room's device categories. Tapping a category opens that category's screen for
 * the room. rooms and selectedRoom are shared by both adapters and change only on the UI thread.
 * refreshRooms, first run from onPostSetup, reads the database on a worker thread and swaps the
 * list on the UI thread. selectRoom then moves the selected flag and redraws both views.
 */
package room;

import static base.ViewFinder.find;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.component.views.HorizontalListView;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import com.syvitor.smarthome.device.ui.curtain.CurtainActivity;
import com.syvitor.smarthome.device.ui.environment.EnvironmentActivity;
import com.syvitor.smarthome.device.ui.light.LightActivity;
import com.syvitor.smarthome.device.ui.media.MediaActivity;
import com.syvitor.smarthome.device.ui.security.SecurityActivity;
import com.syvitor.smarthome.device.ui.sensor.SensorActivity;
import com.syvitor.smarthome.device.ui.single.SingleActivity;

import java.util.ArrayList;
import java.util.List;

import app.model.Room;
import app.ui.tabs.BaseViewFragment;
import app.util.AppPreferences;

/**
 * 房间页: 当前楼层的房间横向列表, 以及选中房间的设备分类; 点击分类打开该分类的设备界面
 */
public class RoomFragment extends BaseViewFragment {

    private SharedPreferences prefs;
    /**
     * The same list object is held by RoomAdapter, so it is cleared and refilled in place, never
     * replaced.
     */
    private List<Room> rooms;
    /**
     * The room whose selected flag is set, or null when the floor has no rooms. The category grid
     * reads its sub device types.
     */
    private Room selectedRoom;
    private RoomAdapter roomAdapter;
    private CategoryGridAdapter categoryAdapter;

    @Override
    protected void onPreSetup() {
        prefs = AppPreferences.getPreferences(getActivity());
        rooms = new ArrayList<Room>();
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_room, null);
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        HorizontalListView roomList = find(view, R.id.room_list);
        roomAdapter = new RoomAdapter(getActivity(), rooms);
        roomList.setAdapter(roomAdapter);
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes rooms directly because the adapter shows that same list.
                selectRoom(rooms.get(position));
            }
        });

        GridView categoryGrid = find(view, R.id.category_grid);
        categoryAdapter = new CategoryGridAdapter();
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks only reach shown cells, and there are none while selectedRoom is null.
                openCategory(selectedRoom.getSubDeviceTypes().get(position));
            }
        });
    }

    @Override
    protected void onPostSetup() {
        refreshRooms();
    }

    /**
     * 重新加载当前楼层的房间; 之前选中的房间仍在则保持选中, 否则选中第一个
     */
    public void refreshRooms() {
        // Skips calls that arrive before setupView has made the adapters, or while the fragment
        // has no activity.
        if (getActivity() == null || roomAdapter == null) {
            return;
        }
        // The activity is captured so the UI-thread update still has a target if the fragment
        // detaches during the load.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // The database is read off the UI thread; the floor defaults to 0 when it is
                // unset.
                final List<Room> list = new RoomImpl(activity).getRoomsWithSubDeviceTypes(prefs.getInt("floor", 0));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An id of -1 means nothing was selected, so the first room gets chosen.
                        int selectedId = selectedRoom == null ? -1 : selectedRoom.getRoomId();
                        rooms.clear();
                        rooms.addAll(list);
                        // Cleared so that selectRoom does not change the old Room object, which is
                        // no longer in the list.
                        selectedRoom = null;
                        Room room = rooms.isEmpty() ? null : rooms.get(0);
                        // There is no break, so if two rooms share the id the last one wins. With
                        // no match the first room stays chosen, and an empty list selects null.
                        for (Room r : rooms) {
                            if (r.getRoomId() == selectedId) {
                                room = r;
                            }
                        }
                        selectRoom(room);
                    }
                });
            }
        }.start();
    }

    public void updateRoomName(int roomId, String name) {
        if (roomAdapter == null) {
            return;
        }
        // Renames only the first room with that id, in place. An unknown id changes nothing but
        // still redraws.
        for (Room room : rooms) {
            if (room.getRoomId() == roomId) {
                room.setName(name);
                break;
            }
        }
        roomAdapter.notifyDataSetChanged();
    }

    private void selectRoom(Room room) {
        // The old flag is cleared first, so at most one room is highlighted.
        if (selectedRoom != null) {
            selectedRoom.setSelected(false);
        }
        selectedRoom = room;
        if (room != null) {
            room.setSelected(true);
        }
        roomAdapter.notifyDataSetChanged();
        // The grid's count and cells come from selectedRoom, so it shows the new room, or nothing
        // when the room is null.
        categoryAdapter.notifyDataSetChanged();
    }

    private void openCategory(SubDeviceType type) {
        Class<?> screen;
        switch (type.getId()) {
            case SubDeviceType.LIGHT:
                screen = LightActivity.class;
                break;
            case SubDeviceType.ENVIRONMENT:
                screen = EnvironmentActivity.class;
                break;
            case SubDeviceType.MEDIA:
                screen = MediaActivity.class;
                break;
            case SubDeviceType.SECURITY:
                screen = SecurityActivity.class;
                break;
            case SubDeviceType.SINGLE:
                screen = SingleActivity.class;
                break;
            case SubDeviceType.SENSOR:
                screen = SensorActivity.class;
                break;
            case SubDeviceType.CURTAIN:
                screen = CurtainActivity.class;
                break;
            // Unknown category ids open no screen.
            default:
                return;
        }
        Intent intent = new Intent(getActivity(), screen);
        // 设备界面只需房间本身: 编号、名称、楼层与是否整户
        intent.putExtra("room", selectedRoom.getSerializable());
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tab widths are recomputed for the new orientation before the redraw.
        roomAdapter.updateColumns();
        roomAdapter.notifyDataSetChanged();
    }

    /** 选中房间的设备分类: 分类底图、图标与名称 */
    private class CategoryGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero cells while no room is selected, so the other methods never read a null room.
            return selectedRoom == null ? 0 : selectedRoom.getSubDeviceTypes().size();
        }

        @Override
        public Object getItem(int position) {
            return selectedRoom.getSubDeviceTypes().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_room_category, null);
            }
            SubDeviceType type = selectedRoom.getSubDeviceTypes().get(position);
            // Every part of the cell is set on each bind, because convertView may be a recycled
            // cell still showing another category.
            convertView.setBackgroundResource(type.getBackGround());
            ImageView logo = find(convertView, R.id.category_logo);
            logo.setImageResource(type.getLogo());
            TextView name = find(convertView, R.id.category_name);
            name.setText(type.getName());
            return convertView;
        }
    }
}
