/*
 * Supplies light groups to the shared tab layout of TabAdapter, which shows each group's name and
 * highlights it from the group's selected flag. refresh recomputes item width after the screen
 * shape changes.
 */
package adapter;

import android.content.Context;

import java.util.List;

import com.syvitor.smarthome.device.ui.light.LightGroup;

/**
 * 灯光分组横向列表适配器, 选中的分组高亮
 */
public class CategoryAdapter extends TabAdapter<LightGroup> {

    public CategoryAdapter(Context context, List<LightGroup> groups) {
        super(context, groups);
    }

    /** 屏幕方向改变后重新计算每项宽度 */
    public void refresh() {
        updateWidth();
    }

    @Override
    protected String getName(LightGroup group) {
        return group.getName();
    }

    @Override
    protected boolean isSelected(LightGroup group) {
        return group.isSelected();
    }
}
