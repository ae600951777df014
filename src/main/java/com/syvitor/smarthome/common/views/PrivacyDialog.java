/*
 * Shows a privacy notice assembled from two string resources, with two fixed character ranges
 * turned into blue clickable links. PrivacyListener receives an operation code for each user
 * action: 1 and 2 for the links, 3 for cancel and 4 for confirm. Both buttons close the dialog
 * with cancel() before reporting. Touches outside the window do not close it.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.AppPreferences;

public class PrivacyDialog extends Dialog {

    private Context context;
    private PrivacyListener listener;

    public PrivacyDialog(Context ctx){
        super(ctx, 2131755305);
        context = ctx;
    }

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
        String msg1 = context.getString(2131689650);
        String msg2 = context.getString(2131689651);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The "\r\n" separator adds two characters, and the span offsets count from the start of
        // msg1. The link positions therefore depend on the exact length and wording of the
        // resource texts, and a combined text shorter than 68 characters makes setSpan throw
        // IndexOutOfBoundsException.
        builder.append(msg1).append("\r\n").append(msg2);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
        // Covers characters 55 to 60, six in all, because the end offset is exclusive; the same
        // range receives the first clickable span.
        builder.setSpan(span,55,61, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clk = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(listener != null)
                    listener.onAction(1);
            }
        };
        builder.setSpan(clk, 55, 61, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan span2 = new ForegroundColorSpan(Color.BLUE);
        // The second link covers characters 62 to 67, leaving character 61 between the two links
        // unstyled.
        builder.setSpan(span2,62,68, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        clk = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(listener != null)
                    listener.onAction(2);
            }
        };
        builder.setSpan(clk, 62,68, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView tvMsg = findViewById(2131231800);
        tvMsg.setText(builder);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan objects; without
        // it the links would be colored but inert.
        tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
        TextView tvConfirm = findViewById(2131231801);
        TextView tvCancel = findViewById(2131231799);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs any registered OnCancelListener before dismissing, unlike the
                // dismiss() calls in the other dialogs.
                cancel();
                if(listener != null)
                    listener.onAction(3);
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if(listener != null)
                    listener.onAction(4);
            }
        });
    }

    public void setListener(PrivacyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427509);
        setCanceledOnTouchOutside(false);
        //设置窗口大小
        setWindowSize();
        //初始化view控件
        initViews();
    }

    /**
     * op is 1 or 2 for the first or second link, 3 for the cancel control and 4 for the confirm
     * control.
     */
    public interface PrivacyListener{
        public void onAction(int op);
    }
}
