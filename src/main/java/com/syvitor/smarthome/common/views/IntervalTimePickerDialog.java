/*
 * Lets the user pick an interval, an hour and a minute on three cyclic wheels and reports the
 * selected indices. setInitialValues seeds the wheel positions, which initViews applies in
 * onCreate, so it must run before the dialog is shown. Confirm closes the dialog and passes the
 * three current item indices to TimeSelectListener. Cancel or a touch outside the window closes it
 * without any callback.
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

import com.contrarywind.view.WheelView;

import app.util.AppPreferences;

import app.ui.adapter.NumberWheelAdapter;

public class IntervalTimePickerDialog extends Dialog {

    private Context context;
    private TimeSelectListener listener;
    /**
     * The three fields are wheel item indices and default to 0, meaning the first item of each
     * wheel.
     */
    private int interval;
    private int hour;
    private int minute;

    public IntervalTimePickerDialog(Context ctx){
        super(ctx, 2131755305);
        context = ctx;
        interval = 0;
        hour = 0;
        minute = 0;
    }

    private void setWindowSize() {
        Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = win.getAttributes();
        DisplayMetrics dm = AppPreferences.getDisplayMetrics(context);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // The width rule is the same as in the other dialogs: 35% of the screen width when the
        // height-to-width ratio is below 1.5, otherwise 70%.
        float ww = (float) h / w;
        if (ww < 1.5)
            params.width = (int) (w * 0.35);
        else
            params.width = (int) (w * 0.7);
        win.setAttributes(params);
    }

    private void initViews() {
        final WheelView wvInterval = findViewById(2131232066);
        wvInterval.setCyclic(true);
        // Each wheel gets its own NumberWheelAdapter built with 8, 24 or 60, and the stored index
        // is passed to setCurrentItem without any range check here.
        wvInterval.setAdapter(new NumberWheelAdapter(8));
        wvInterval.setCurrentItem(interval);
        final WheelView wvhour = findViewById(2131232067);
        wvhour.setCyclic(true);
        wvhour.setAdapter(new NumberWheelAdapter(24));
        wvhour.setCurrentItem(hour);
        final WheelView wvminute = findViewById(2131232068);
        wvminute.setCyclic(true);
        wvminute.setAdapter(new NumberWheelAdapter(60));
        wvminute.setCurrentItem(minute);
        TextView tvCancel = findViewById(2131231792);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView txConfirm = findViewById(2131231793);
        txConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheels are read at tap time, after dismiss, so the reported values are
                // whatever the user last scrolled to.
                dismiss();
                if(listener != null)
                    listener.onTimeSelected(wvInterval.getCurrentItem(), wvhour.getCurrentItem(), wvminute.getCurrentItem());
            }
        });
    }

    /**
     * Only stores the values; the wheels pick them up in initViews, so calls made after the dialog
     * is shown have no effect on it.
     */
    public void setInitialValues(int interval, int hour, int minute) {
        this.interval = interval;
        this.hour = hour;
        this.minute = minute;
    }

    public void setListener(TimeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427505);
        setCanceledOnTouchOutside(true);
        //设置窗口大小
        setWindowSize();
        //初始化view控件
        initViews();
    }

    public interface TimeSelectListener{
        public void onTimeSelected(int interval, int hour, int minute);
    }
}
