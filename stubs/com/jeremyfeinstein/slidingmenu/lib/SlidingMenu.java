// Stands in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not served by any registry):
// takes over the activity's window content, keeps a menu behind it and slides the content aside to
// show the menu. What it does is what MainActivity sets: a left menu, opened by toggle() only (no
// dragging), no fading.
package com.jeremyfeinstein.slidingmenu.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout behind;
    private View above;
    private int behindOffset;
    private boolean showing;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        behind.setVisibility(INVISIBLE);
        addView(behind, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Only TOUCHMODE_NONE (2): the content is never dragged. */
    public void setTouchModeAbove(int mode) {
    }

    /** Only LEFT (0). */
    public void setMode(int mode) {
    }

    /** Width of the content left in view while the menu shows. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        behind.setPadding(0, 0, offset, 0);
    }

    /** Only off. */
    public void setFadeEnabled(boolean enabled) {
    }

    public void setFadeDegree(float degree) {
    }

    /** SLIDING_WINDOW (0): the whole window content, title bar included, slides. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        above = decor.getChildAt(0);
        decor.removeView(above);
        addView(above, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, behind);
    }

    public void toggle() {
        showing = !showing;
        behind.setVisibility(showing ? VISIBLE : INVISIBLE);
        above.animate().translationX(showing ? getWidth() - behindOffset : 0);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    /** While the menu shows, a tap on the strip of content still in view closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return showing && ev.getX() >= getWidth() - behindOffset;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (showing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            toggle();
        }
        return showing;
    }
}
