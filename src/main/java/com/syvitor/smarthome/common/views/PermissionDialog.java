/*
 * Asks the user a yes/no question with a caller-supplied message. setMessage and setListener must
 * be called before the dialog is shown, because initViews reads the message once in onCreate.
 * Either button closes the dialog and then reports the choice as a boolean to PermissionListener.
 * Touches outside the window do not close it.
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

public class PermissionDialog extends Dialog{

    private Context context;
    private String message;
    private PermissionListener listener;

    public PermissionDialog(Context ctx){
        super(ctx, 2131755305);
        context = ctx;
    }

    /**
     * The width is 35% of the screen width when the height-to-width ratio is below 1.5 and 70%
     * otherwise; for example, a 1200x1920 screen (ratio 1.6) gets 840 px.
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
            params.width = (int) (w * 0.35);
        else
            params.width = (int) (w * 0.7);
        win.setAttributes(params);
    }

    private void initViews() {
        final TextView tvMsg = findViewById(2131231797);
        tvMsg.setText(message);
        TextView tvConfirm = findViewById(2131231798);
        TextView tvCancel = findViewById(2131231796);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The cancel control reports false; the listener runs after dismiss, so it can
                // safely show another dialog.
                if(listener != null)
                    listener.onResult(false);
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The confirm control reports true.
                if(listener != null)
                    listener.onResult(true);
            }
        });
    }

    /**
     * Only takes effect before the dialog is created, because the text view is filled once in
     * onCreate.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427508);
        setCanceledOnTouchOutside(false);
        //设置窗口大小
        setWindowSize();
        //初始化view控件
        initViews();
    }

    public interface PermissionListener{
        public void onResult(boolean result);
    }
}
