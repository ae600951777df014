// Stands in for WheelView (com.contrarywind.view, not served by any registry): a vertical wheel of
// its adapter's items, five in view with the current one in the middle; dragging turns it item by
// item, around the ends when cyclic.
package com.contrarywind.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import wheel.Wheel;

/**
 * Selection moves only while a finger drags: each half row of drag steps currentItem by one and
 * leaves the rest in offset, and any other action sets offset straight back to 0. The library's
 * WheelView also flings with inertia, animates back to the nearest row on release and reports the
 * chosen item to an OnItemSelectedListener; here a caller can only read getCurrentItem.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private Wheel<?> adapter;
    private boolean cyclic;
    private int currentItem;
    private float offset;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * density);
        itemHeight = 40 * density;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setAdapter(Wheel<?> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** The item rows away from the current one, or -1 past the end of a wheel that isn't cyclic. */
    private int itemAt(int rows) {
        int size = adapter == null ? 0 : adapter.getSize();
        int index = currentItem + rows;
        if (size == 0 || (!cyclic && (index < 0 || index >= size))) {
            return -1;
        }
        return ((index % size) + size) % size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getHeight() / 2f + offset;
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        for (int rows = -VISIBLE_ITEMS / 2 - 1; rows <= VISIBLE_ITEMS / 2 + 1; rows++) {
            int index = itemAt(rows);
            if (index >= 0) {
                paint.setColor(rows == 0 ? Color.BLACK : Color.GRAY);
                canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f,
                        centre + rows * itemHeight + baseline, paint);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                while (offset > itemHeight / 2 && itemAt(-1) >= 0) {
                    currentItem = itemAt(-1);
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2 && itemAt(1) >= 0) {
                    currentItem = itemAt(1);
                    offset += itemHeight;
                }
                break;
            default:
                offset = 0;
                break;
        }
        lastY = event.getY();
        invalidate();
        return true;
    }
}
