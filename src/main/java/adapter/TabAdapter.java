/*
 * Base for equal-width horizontal tab lists. Subclasses say how to name an item and whether it is
 * selected, and getView writes both into a shared row layout. The width comes from the display
 * metrics: updateWidth runs in the constructor and must run again after rotation, before the list
 * redraws, or tabs keep the old width.
 */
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

/**
 * 横向分类列表适配器: 每项显示名称, 选中的一项高亮
 */
public abstract class TabAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> items;
    /**
     * Pixel width applied to every row in getView; it is recomputed only by updateWidth.
     */
    private int itemWidth;

    protected TabAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        updateWidth();
    }

    /** 按屏幕宽度计算每项宽度: 竖屏3列, 横屏6列 */
    protected void updateWidth() {
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        // A portrait screen gives 3 columns; landscape or square gives 6. For example, 1080×1920
        // gives 360 px per tab, and 1920×1080 gives 320.
        int columns = metrics.heightPixels > metrics.widthPixels ? 3 : 6;
        itemWidth = metrics.widthPixels / columns;
    }

    protected abstract String getName(T item);

    protected abstract boolean isSelected(T item);

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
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
        T item = items.get(position);
        TextView nameTxt = find(convertView, R.id.category_name);
        nameTxt.setText(getName(item));
        // The selected state drives the text's state-list styling; it is set on every bind, so
        // reused rows do not keep an old highlight.
        nameTxt.setSelected(isSelected(item));
        // Fixed width with full height; this replaces whatever params a reused row carried.
        convertView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return convertView;
    }
}
