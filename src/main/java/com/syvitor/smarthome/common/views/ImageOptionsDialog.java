/*
 * Shows a centered dialog with a single confirm control. onCreate inflates the layout, sizes the
 * window from the display metrics and then wires the confirm view. A tap on it closes the dialog
 * and then calls the optional ConfirmListener. The click handler reads the listener field when it
 * fires, so setListener may be called at any time before the tap.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.AppPreferences;

public class ImageOptionsDialog extends Dialog {

    private Context context;
    private ConfirmListener listener;

    public ImageOptionsDialog(Context ctx){
        super(ctx, 2131755305);
        context = ctx;
    }

    /**
     * Picks the window width from the height-to-width ratio. Below 1.5 the screen counts as wide
     * and gets 40% of its width, otherwise 80%. For example, 1080x1920 gives 1.78 and a width of
     * 864 px, while 1920x1200 gives 0.625 and 768 px.
     */
    private void setWindowSize() {
        Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = win.getAttributes();
        DisplayMetrics dm = AppPreferences.getDisplayMetrics(context);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        float ww = (float) h / w;
        if (ww < 1.5)
            params.width = (int) (w * 0.4);
        else
            params.width = (int) (w * 0.8);
        win.setAttributes(params);
    }

    private void initViews() {
        TextView tvConfirm = findViewById(2131231787);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the listener may open another
                // dialog without this one still on screen.
                dismiss();
                if(listener != null)
                    listener.onConfirm();
            }
        });
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427503);
        //设置窗口大小
        setWindowSize();
        //初始化view控件
        initViews();
    }

    public interface ConfirmListener{
        public void onConfirm();
    }
}
