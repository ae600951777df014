package swipe;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表项移动和滑动事件的监听
 */
public interface SwipeListener {
    /**
     * 当列表项滑动时回调
     *
     * @param viewHolder 滑动的列表项
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder);

    /**
     * 当列表项移动时回调
     *
     * @param viewHolder       移动的列表项
     * @param targetViewHolder 目标列表项
     * @return 是否已移动
     */
    boolean onMove(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder targetViewHolder);
}
