package room;

import static base.ViewFinder.find;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.Room;
import app.util.AppPreferences;
import com.syvitor.smarthome.R;

/**
 * 房间横向列表适配器, 选中的房间高亮
 */
public class RoomAdapter extends BaseAdapter {

    private Context context;
    private List<Room> rooms;
    private int itemWidth;

    public RoomAdapter(Context context, List<Room> rooms) {
        this.context = context;
        this.rooms = rooms;
        updateColumns();
    }

    /** 按屏幕宽度计算每项宽度: 竖屏4列, 横屏8列 */
    public void updateColumns() {
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        int columns = metrics.heightPixels > metrics.widthPixels ? 4 : 8;
        itemWidth = metrics.widthPixels / columns;
    }

    @Override
    public int getCount() {
        return rooms == null ? 0 : rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_room_tab, null);
        }
        Room room = rooms.get(position);
        TextView nameTxt = find(convertView, R.id.room_name);
        nameTxt.setText(room.getName());
        nameTxt.setSelected(room.isSelected());
        convertView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return convertView;
    }
}
