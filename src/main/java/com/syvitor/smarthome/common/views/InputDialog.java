/*
 * Shows a text-entry dialog with a title, an optional message, an input field and cancel and
 * confirm controls. Callers set the title, message, hint, initial text and listener before showing
 * it, because initViews copies these fields into the views only once, during onCreate. Confirm
 * trims the input. Empty input shows the hint as a toast and keeps the dialog open, while other
 * input closes the dialog and passes the trimmed text to InputListener. Touches outside the window
 * do not close it.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppPreferences;
import app.util.ToastUtil;

public class InputDialog extends Dialog {

    private Context context;
    private InputListener listener;
    private String title;
    private String message;
    private String hint;
    private String text;

    public InputDialog(Context ctx){
        super(ctx, 2131755305);
        context = ctx;
        // hint and text start empty, while title and message stay null until their setters run.
        hint = "";
        text = "";
    }

    /**
     * Windows on screens with a height-to-width ratio below 1.5 get 35% of the width, others 70%.
     * For example, 1080x1920 yields a width of 756 px.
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
        final TextView tvTitle = findViewById(2131231791);
        tvTitle.setText(title);
        TextView tvMsg = findViewById(2131231789);
        // INVISIBLE keeps the message row's space in the layout, so a null or empty message leaves
        // a blank gap rather than collapsing it.
        if(TextUtils.isEmpty(message))
            tvMsg.setVisibility(View.INVISIBLE);
        else {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(message);
        }
        final EditText editText = findViewById(2131230926);
        editText.setHint(hint);
        editText.setText(text);
        TextView tvCancel = findViewById(2131231788);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView txConfirm = findViewById(2131231790);
        txConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so "  " triggers the hint
                // toast instead of a callback.
                String txt = editText.getText().toString().trim();
                // The hint text doubles as the error prompt; if no hint was set, the toast gets an
                // empty string.
                if(TextUtils.isEmpty(txt))
                    ToastUtil.show(getContext(), hint);
                else {
                    dismiss();
                    if(listener != null)
                        listener.onInput(txt);
                }
            }
        });
    }

    /**
     * Like the other setters, this only takes effect if called before onCreate runs, since the
     * view is filled once.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427504);
        setCanceledOnTouchOutside(false);
        //设置窗口大小
        setWindowSize();
        //初始化view控件
        initViews();
    }

    public interface InputListener{
        public void onInput(String text);
    }
}
