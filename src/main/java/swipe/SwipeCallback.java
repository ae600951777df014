/*
 * Wraps a SwipeCallbackImpl that serves both as the ItemTouchHelper callback and as the target of
 * every setter, so settings made after construction change how the helper responds.
 */
package swipe;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * 滑动回调类,基于 {@link SwipeCallbackImpl} 设计.
 */
public class SwipeCallback extends ItemTouchHelper {
    /**
     * The same object handed to super in the private constructor; the public constructor creates
     * it.
     */
    private SwipeCallbackImpl delegate;

    public SwipeCallback() {
        this(new SwipeCallbackImpl());
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        delegate.setLongPressDragEnabled(longPressDragEnabled);
    }

    public void setItemViewSwipeEnabled(boolean itemViewSwipeEnabled) {
        delegate.setItemViewSwipeEnabled(itemViewSwipeEnabled);
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        delegate.setSwipeListener(swipeListener);
    }

    public void setSwipeFlagsProvider(SwipeFlagsProvider flagsProvider) {
        delegate.setSwipeFlagsProvider(flagsProvider);
    }

    public void setSelectedStateListener(SelectedStateListener selectedStateListener) {
        delegate.setSelectedStateListener(selectedStateListener);
    }

    private SwipeCallback(SwipeCallbackImpl delegate) {
        super(delegate);
        this.delegate = delegate;
    }
}
