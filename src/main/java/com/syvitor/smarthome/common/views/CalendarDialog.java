/*
 * Shows a centered calendar for picking a date range from now up to one year ahead, and reports
 * the choice to a DateSelectListener as text. Submit formats the first and last selected dates;
 * cancel and outside touches just close the dialog without calling the listener.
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

import com.savvi.rangedatepicker.CalendarPickerView;
import com.syvitor.smarthome.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.util.AppPreferences;

/**
 * 日历弹窗
 */

public class CalendarDialog extends Dialog {

  private Context context;
  private DateSelectListener listener;

  public CalendarDialog(Context context) {
    super(context, R.style.CustomDialogStyle);
    this.context = context;
  }

  private void setWindowSize() {
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    window.setGravity(Gravity.CENTER);
    // Below a height/width ratio of 1.5 the dialog takes 35% of the width, otherwise 70%. For
    // example, 1080×1920 (ratio 1.78) gives 756.
    if (height * 1f / width < 1.5f) {
      lp.width = (int) (width * 0.35);
    } else {
      lp.width = (int) (width * 0.7);
    }
    window.setAttributes(lp);
  }

  private void bindViews() {
    final CalendarPickerView calendarView = (CalendarPickerView) findViewById(R.id.calendar);
    // Despite its name, lastDay holds the current moment, which is the start of the selectable
    // range.
    Calendar lastDay = Calendar.getInstance();
    Calendar nextYear = Calendar.getInstance();
    nextYear.add(Calendar.YEAR, 1);
    // RANGE mode lets the user mark a start and an end; the submit handler uses the first and last
    // entries of the selected list as the two ends.
    calendarView.init(lastDay.getTime(), nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE);
    TextView cancelBtn = (TextView) findViewById(R.id.cancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    TextView submitBtn = (TextView) findViewById(R.id.submit);
    submitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        // With nothing selected the listener is not called. One selected day yields a single
        // yyyy-MM-dd string, and two or more yield "first~last" joined by a tilde.
        List<Date> selectedDates = calendarView.getSelectedDates();
        // SimpleDateFormat formats in the default locale and time zone.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd");
        if (selectedDates.size() > 0) {
          String date = sdr.format(selectedDates.get(0));
          if (selectedDates.size() > 1) {
            date = date + "~" + sdr.format(selectedDates.get(selectedDates.size() - 1));
          }
          if (listener != null) {
            listener.onDateSelected(date);
          }
        }
      }
    });
  }

  public void setListener(DateSelectListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_calendar);
    setCanceledOnTouchOutside(true);
    setWindowSize();
    bindViews();
  }

  public interface DateSelectListener {
    void onDateSelected(String selectedDate);
  }
}
