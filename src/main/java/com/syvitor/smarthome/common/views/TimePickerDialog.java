/*
 * Lets the user pick an hour, minute and second on three cyclic wheels that start from a Calendar,
 * then reports the three wheel positions to a listener when submit is pressed. onCreate reads the
 * time, so setTime must come before the first show. Cancel or a touch outside the dialog only
 * dismisses it and sends no callback.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.contrarywind.view.WheelView;
import com.syvitor.smarthome.R;

import java.util.Calendar;

import app.ui.adapter.NumberWheelAdapter;

/**
 * 时分秒选择: 三个循环滚轮, 确定后回传所选的时、分、秒
 */
public class TimePickerDialog extends Dialog {

    private OnTimeSetListener listener;
    /**
     * Defaults to the moment the dialog object is created, so the wheels open at the current time
     * if setTime is never called.
     */
    private Calendar time = Calendar.getInstance();

    public TimePickerDialog(Context context) {
        super(context, R.style.CustomDialogStyle);
    }

    /**
     * 滚轮的初始位置, 在显示前设置
     */
    public void setTime(Calendar time) {
        this.time = time;
    }

    public void setListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_picker);
        setCanceledOnTouchOutside(true);
        // The wheel index is used directly as the value in both directions: HOUR_OF_DAY 14 selects
        // item 14, and item 14 is reported back as hour 14.
        final WheelView hourWheel = wheel(R.id.wv_hour, 24, time.get(Calendar.HOUR_OF_DAY));
        final WheelView minuteWheel = wheel(R.id.wv_minute, 60, time.get(Calendar.MINUTE));
        final WheelView secondWheel = wheel(R.id.wv_second, 60, time.get(Calendar.SECOND));
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener sees it
                // already closed.
                dismiss();
                if (listener != null) {
                    listener.onTimeSet(hourWheel.getCurrentItem(), minuteWheel.getCurrentItem(), secondWheel.getCurrentItem());
                }
            }
        });
    }

    private WheelView wheel(int id, int count, int current) {
        WheelView wheel = findViewById(id);
        wheel.setCyclic(true);
        wheel.setAdapter(new NumberWheelAdapter(count));
        wheel.setCurrentItem(current);
        return wheel;
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute, int second);
    }
}
