package swipe;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表项选中状态监听
 */
public interface SelectedStateListener {
    /**
     * 状态修改回调
     *
     * @param viewHolder 列表项
     * @param actionState 选中动作状态
     */
    void onSelectedStateChanged(RecyclerView.ViewHolder viewHolder, int actionState);
}
