// Stands in for the vendor UI kit's XRadioGroup (com.android.component.views, not served by any
// registry): a LinearLayout whose RadioButtons may sit inside other layouts, checked as one group.
package com.android.component.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class XRadioGroup extends LinearLayout {

    public XRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The RadioButton with this id is checked, every other one in the group unchecked. */
    public void check(int id) {
        check(this, id);
    }

    public void clearCheck() {
        check(this, View.NO_ID);
    }

    private static void check(ViewGroup group, int id) {
        for (int n = 0; n < group.getChildCount(); n++) {
            View child = group.getChildAt(n);
            if (child instanceof RadioButton) {
                ((RadioButton) child).setChecked(id != View.NO_ID && child.getId() == id);
            } else if (child instanceof ViewGroup) {
                check((ViewGroup) child, id);
            }
        }
    }
}
