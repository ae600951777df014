/*
 * A TextSwitcher whose two white single-line TextViews come from makeView. Each time the text
 * changes, the outgoing view slides up by its own height while the new one slides in from below
 * over 500 ms.
 */
package com.syvitor.smarthome.home.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * 首页公告: 每次设置文字时, 旧文字向上滚出, 新文字从下方滚入
 */
public class AutoVerticalScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    public AutoVerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(this);
        setInAnimation(scroll(1f, 0f));
        setOutAnimation(scroll(0f, -1f));
    }

    private static Animation scroll(float fromY, float toY) {
        // The offsets are fractions of the view's own height: 1 to 0 enters from one full height
        // below, and 0 to -1 leaves one full height upward, while x stays fixed.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        return animation;
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine(true);
        return textView;
    }
}
