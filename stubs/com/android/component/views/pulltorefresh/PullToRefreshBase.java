// Stands in for the vendor UI kit's pulltorefresh.PullToRefreshBase (com.android.component.views,
// not served by any registry): a vertical layout holding a header and the refreshable view; pulling
// the view down past its top shows the header and, once let go far enough, calls the listener's
// onPullDownToRefresh until onPullDownRefreshComplete hides the header again.
package com.android.component.views.pulltorefresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private final TextView header;
    private final T refreshableView;
    private final int touchSlop;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing;
    private boolean pulling;
    private float downY;
    private OnRefreshListener<T> listener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context);

    /** True when the refreshable view shows its very top. */
    protected abstract boolean isReadyForPullDown();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /** Pulling up to load more is not part of this stand-in: its one caller turns it off. */
    public void setPullLoadEnabled(boolean enabled) {
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void onPullDownRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    private int threshold() {
        return touchSlop * 6;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pullRefreshEnabled && !refreshing
                && ev.getY() - downY > touchSlop && isReadyForPullDown()) {
            pulling = true;
        }
        return pulling;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return false;
        }
        float distance = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                header.setVisibility(VISIBLE);
                header.setText(distance > threshold() ? "松开刷新" : "下拉刷新");
                header.setPadding(0, (int) Math.max(0, distance / 2 - header.getLineHeight()), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                header.setPadding(0, 0, 0, 0);
                if (distance > threshold() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    header.setText("正在加载...");
                    if (listener != null) {
                        listener.onPullDownToRefresh(this);
                    }
                } else {
                    header.setVisibility(GONE);
                }
                break;
        }
        return true;
    }

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }
}
