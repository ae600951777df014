/*
 * Shows a centered message dialog with an optional title, an optional message and one button that
 * cancels it. setTitle and setMessage only store values, which bindViews copies into the layout
 * during onCreate, so they must be called before the dialog is first shown.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.util.AppPreferences;

/**
 * 弹窗提示
 */

public class AlertDialog extends Dialog {

    private Context context;
    private String  title, message;

    public AlertDialog(Context context) {
        super(context, R.style.CustomDialogStyle);
        this.context = context;
    }

    /**
     * Width depends on the aspect ratio. Below a height/width ratio of 1.5 (landscape or
     * near-square) the dialog takes 35% of the screen width, otherwise 70%. For example, 1080×2340
     * gives a ratio of 2.17 and a width of 756.
     */
    private void setWindowSize() {
        Window              window = getWindow();
        WindowManager.LayoutParams lp     = window.getAttributes();
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        int width  = metrics.widthPixels;
        int height = metrics.heightPixels;
        window.setGravity(Gravity.CENTER);
        if (height * 1f / width < 1.5f) {
            lp.width = (int) (width * 0.35);
        } else {
            lp.width = (int) (width * 0.7);
        }
        window.setAttributes(lp);
    }

    private void bindViews() {
        TextView titleView = (TextView) findViewById(R.id.title);
        // An empty title or message leaves whatever text the layout already defines.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        TextView modeView = (TextView) findViewById(R.id.message);
        if (!TextUtils.isEmpty(message)) {
            modeView.setText(message);
            // Lets a long message scroll inside its TextView.
            modeView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        TextView submitBtn = (TextView) findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        // Touches outside do not close the dialog; the button or the back key does.
        setCanceledOnTouchOutside(false);
        setWindowSize();
        bindViews();
    }
}
