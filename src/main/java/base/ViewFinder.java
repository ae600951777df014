/*
 * Finds a child view and casts it to the type the caller assigns it to.
 */
package base;

import android.view.View;

/**
 * 查找子控件并转换为需要的类型
 */
public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View parent, int id) {
        // A mismatched type throws ClassCastException where the result is assigned.
        return (T) parent.findViewById(id);
    }
}
