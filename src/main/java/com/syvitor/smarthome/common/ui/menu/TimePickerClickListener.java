/*
 * Opens a 24-hour TimePickerDialog for the activity's schedule. The dialog starts at the
 * schedule's stored time or, when that is empty, at the current hour and minute. The picked value
 * reaches TimeSetListener, which writes it back to the schedule and to timeView.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.app.TimePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

class TimePickerClickListener implements View.OnClickListener {
    final EditScheduleCustomActivity activity;
    final TextView timeView;

    TimePickerClickListener(EditScheduleCustomActivity activity, TextView timeShowTextView) {
        this.activity = activity;
        timeView = timeShowTextView;
    }

    /**
     * 选择时间
     */
    @Override
    public void onClick(View view) {
        //TimePickerDialog：系统提供的选择时间的dialog
        //开始时间为空,定位到当前时刻
        int hour;
        int minute;
        if (TextUtils.isEmpty(activity.schedule.getTime())) {
            //获得当前时间
            Calendar calendar = Calendar.getInstance(Locale.CANADA);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        //设置开始时间
        else {
            // Expects "hours:minutes" with integer parts, so "07:30" opens at hour 7, minute 30;
            // any part after the minutes is ignored.
            String[] time = activity.schedule.getTime().split(":");
            hour = Integer.parseInt(time[0]);
            minute = Integer.parseInt(time[1]);
        }
        new TimePickerDialog(activity,
                new TimeSetListener(this),
                hour, minute, true).show();
    }
}
