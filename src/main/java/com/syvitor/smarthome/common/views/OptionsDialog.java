/*
 * Base for option menus built from a layout. Each view id passed to the constructor becomes a
 * clickable option, and clicking one closes the dialog and reports that option's index to
 * onOption.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.syvitor.smarthome.R;

/**
 * 选项菜单: 布局中每个选项一个控件, 点击后关闭菜单并报告选项序号
 */
public abstract class OptionsDialog extends Dialog {
    private final int layout;
    private final int[] options;

    protected OptionsDialog(Context context, int layout, int... options) {
        super(context, R.style.dialog);
        this.layout = layout;
        this.options = options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        setCanceledOnTouchOutside(true);
        // The reported option is the position in the options array, not the view id. For example,
        // with ids (a, b), clicking b calls onOption(1).
        for (int i = 0; i < options.length; i++) {
            final int option = i;
            findViewById(options[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before onOption runs, so onOption can open another
                    // dialog without this one still showing.
                    dismiss();
                    onOption(option);
                }
            });
        }
    }

    /** 第option个选项被点击 */
    protected abstract void onOption(int option);
}
