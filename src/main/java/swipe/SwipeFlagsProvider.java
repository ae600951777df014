package swipe;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 滑动时方向的辅助类,用于自定义滑动时方向的标志.
 */
public interface SwipeFlagsProvider {
    /**
     * 获取滑动方向
     *
     * @return 方向标志值
     */
    int getSwipeFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

    /**
     * 获取拖动方向
     *
     * @return 方向标志值
     */
    int getDragFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
}
