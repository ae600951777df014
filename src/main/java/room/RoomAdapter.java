/*
 * Feeds rooms to TabAdapter. Each tab's label comes from the room name and its highlight from the
 * room's selected flag.
 */
package room;

import android.content.Context;

import java.util.List;

import adapter.TabAdapter;
import app.model.Room;

/**
 * 房间横向列表适配器, 选中的房间高亮
 */
public class RoomAdapter extends TabAdapter<Room> {

    public RoomAdapter(Context context, List<Room> rooms) {
        super(context, rooms);
    }

    /** 屏幕方向改变后重新计算每项宽度 */
    public void updateColumns() {
        // Only delegates to TabAdapter.updateWidth; the caller still has to call
        // notifyDataSetChanged.
        updateWidth();
    }

    @Override
    protected String getName(Room room) {
        return room.getName();
    }

    @Override
    protected boolean isSelected(Room room) {
        return room.isSelected();
    }
}
