/*
 * Supplies ItemTouchHelper with drag and swipe directions, the enable switches and event
 * forwarding. Directions come from a SwipeFlagsProvider when one is set, and otherwise from the
 * layout manager's type and orientation. Swipes and moves go to the SwipeListener and selection
 * changes to the SelectedStateListener, while a swiped item fades with its offset. Both enable
 * flags start false, so nothing can be dragged or swiped until they are set.
 */
package swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 滑动回调实现.
 * <p>
 * 可根据布局布线来设置滑动事件的方向,支持布局管理器
 * 如果想设置自定义滑动事件的方向,可通过 {@link SwipeFlagsProvider}
 * 来设置.
 */
class SwipeCallbackImpl extends ItemTouchHelper.Callback {

    private boolean longPressDragEnabled;
    private boolean itemViewSwipeEnabled;
    private SwipeListener swipeListener;
    private SwipeFlagsProvider flagsProvider;
    private SelectedStateListener selectedStateListener;

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.longPressDragEnabled = longPressDragEnabled;
    }

    public void setItemViewSwipeEnabled(boolean itemViewSwipeEnabled) {
        this.itemViewSwipeEnabled = itemViewSwipeEnabled;
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setSwipeFlagsProvider(SwipeFlagsProvider flagsProvider) {
        this.flagsProvider = flagsProvider;
    }

    public void setSelectedStateListener(SelectedStateListener selectedStateListener) {
        this.selectedStateListener = selectedStateListener;
    }

    public SwipeCallbackImpl() {
        super();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // When a provider is set it replaces the layout-based defaults for every item.
        if (flagsProvider != null) {
            return makeMovementFlags(
                    flagsProvider.getDragFlags(recyclerView, viewHolder),
                    flagsProvider.getSwipeFlags(recyclerView, viewHolder)
            );
        }
        // 方向标志: 1 上, 2 下, 4 左, 8 右; 布局方向: 0 水平, 1 垂直
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // GridLayoutManager is tested first because it extends LinearLayoutManager. Example: a
        // vertical grid gives drag 15 (all four directions) and swipe 12 (left and right), while a
        // horizontal grid swipes up and down (3).
        if (layoutManager instanceof GridLayoutManager) {
            int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
            if (orientation == 0) {
                return makeMovementFlags(15, 3);
            } else {
                return makeMovementFlags(15, 12);
            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
            // Linear lists drag along their axis and swipe across it: a horizontal list gives drag
            // 12 and swipe 3, a vertical list drag 3 and swipe 12.
            if (orientation == 0) {
                return makeMovementFlags(12, 3);
            } else {
                return makeMovementFlags(3, 12);
            }
        } else {
            // Any other layout manager gets no directions, so its items can be neither dragged nor
            // swiped.
            return makeMovementFlags(0, 0);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return itemViewSwipeEnabled;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only the view holder is forwarded; the swipe direction is not passed on.
        if (swipeListener != null) {
            swipeListener.onSwiped(viewHolder);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is not forwarded here. clearView reports it with 0 after the item is released, so
        // listeners see the non-idle state and then 0.
        super.onSelectedChanged(viewHolder, actionState);
        // 0 为空闲状态
        if (selectedStateListener != null && actionState != 0) {
            selectedStateListener.onSelectedStateChanged(viewHolder, actionState);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (selectedStateListener != null) {
            selectedStateListener.onSelectedStateChanged(viewHolder, 0);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (swipeListener != null) {
            // The listener's return value tells ItemTouchHelper whether the item moved. With no
            // listener every move is refused.
            return swipeListener.onMove(viewHolder, target);
        }
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 为滑动状态
        if (actionState == 1) {
            float alpha = 1.0f;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Alpha falls with the offset across the list axis. Example: in a vertical list, an
            // item 200 px wide swiped 50 px gets alpha 1 - 50/200 = 0.75. Non-linear managers keep
            // alpha at 1.
            if (layoutManager instanceof LinearLayoutManager) {
                int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
                if (orientation == 0) {
                    alpha = 1.0f - Math.abs(dY) / viewHolder.itemView.getHeight();
                } else if (orientation == 1) {
                    alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
                }
            }
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
