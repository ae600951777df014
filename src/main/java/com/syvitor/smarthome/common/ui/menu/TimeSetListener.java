/*
 * Converts the picked hour and minute to seconds since midnight, stores Schedule.timeToDate of
 * that value as the schedule time, and copies that time into the label.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.model.Schedule;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final TimePickerClickListener clickListener;

    TimeSetListener(TimePickerClickListener timePickerClickListener) {
        this.clickListener = timePickerClickListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // For example 07:30 gives 7*3600 + 30*60 = 27000.
        int second = hourOfDay * 60 * 60 + minute * 60;
        //定时对象更新时间
        this.clickListener.activity.schedule.setTime(Schedule.timeToDate(second));
        //更新定时点
        this.clickListener.timeView.setText(this.clickListener.activity.schedule.getTime());
    }
}
