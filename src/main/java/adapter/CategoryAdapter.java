package adapter;

import static base.ViewFinder.find;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.AppPreferences;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.ui.light.LightGroup;

/**
 * 灯光分组横向列表适配器, 选中的分组高亮
 */
public class CategoryAdapter extends BaseAdapter {

    private Context context;
    private List<LightGroup> groups;
    private int itemWidth;

    public CategoryAdapter(Context context, List<LightGroup> groups) {
        this.context = context;
        this.groups = groups;
        refresh();
    }

    /** 按屏幕宽度重新计算每项宽度: 竖屏3列, 横屏6列 */
    public void refresh() {
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        int columns = metrics.heightPixels > metrics.widthPixels ? 3 : 6;
        itemWidth = metrics.widthPixels / columns;
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_category, null);
        }
        LightGroup group = groups.get(position);
        TextView nameTxt = find(convertView, R.id.category_name);
        nameTxt.setText(group.getName());
        nameTxt.setSelected(group.isSelected());
        convertView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return convertView;
    }
}
