// Stands in for CalendarPickerView (com.savvi.rangedatepicker, not served by any registry): a
// scrolling list of months from the first date up to (not including) the last; in RANGE mode a
// first tap picks the start day and a second tap on a later day the end day.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps one selection, start and end as Calendars cut to midnight, and every tap follows the range
 * rules whatever mode was asked for. The library's init rejects a minimum date after the maximum
 * with an IllegalArgumentException; this init takes any pair, and getCount then comes out zero or
 * negative.
 */
public class CalendarPickerView extends ListView {

    public enum SelectionMode { RANGE }

    private Calendar min;
    private Calendar max;
    private Calendar start;
    private Calendar end;
    private final MonthAdapter months = new MonthAdapter();

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FluentInitializer init(Date minDate, Date maxDate) {
        min = day(minDate);
        max = day(maxDate);
        start = null;
        end = null;
        setAdapter(months);
        return new FluentInitializer();
    }

    /** Every day from the start day to the end day, both included; just the start before a second tap. */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<>();
        if (start != null) {
            Calendar c = (Calendar) start.clone();
            do {
                dates.add(c.getTime());
                c.add(Calendar.DAY_OF_MONTH, 1);
            } while (end != null && !c.after(end));
        }
        return dates;
    }

    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void tap(Calendar day) {
        if (start == null || end != null || day.before(start)) {
            start = day;
            end = null;
        } else {
            end = day;
        }
        months.notifyDataSetChanged();
    }

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            // The mode is ignored, so taps always pick a range; the library's inMode stores the
            // mode, which is SINGLE by default.
            return this;
        }
    }

    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The maximum is exclusive, so the last month counted is that of the day before max:
            // min in January and max on the 1st of March give last in February, so 0 * 12 + 1 - 0
            // + 1 = 2 months.
            Calendar last = (Calendar) max.clone();
            last.add(Calendar.DAY_OF_MONTH, -1);
            return (last.get(Calendar.YEAR) - min.get(Calendar.YEAR)) * 12
                    + last.get(Calendar.MONTH) - min.get(Calendar.MONTH) + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Calendar day = (Calendar) min.clone();
            day.set(Calendar.DAY_OF_MONTH, 1);
            day.add(Calendar.MONTH, position);
            int month = day.get(Calendar.MONTH);
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setText(day.get(Calendar.YEAR) + "年" + (month + 1) + "月");
            view.addView(title);
            day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
            while (day.get(Calendar.MONTH) == month || day.get(Calendar.DAY_OF_MONTH) > 7) {
                LinearLayout week = new LinearLayout(context);
                for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                    TextView cell = new TextView(context);
                    cell.setGravity(Gravity.CENTER);
                    cell.setPadding(0, 12, 0, 12);
                    if (day.get(Calendar.MONTH) == month) {
                        final Calendar date = (Calendar) day.clone();
                        boolean selectable = !date.before(min) && date.before(max);
                        boolean selected = start != null && !date.before(start)
                                && !date.after(end == null ? start : end);
                        cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                        cell.setTextColor(selected ? Color.WHITE : selectable ? Color.BLACK : Color.LTGRAY);
                        if (selected) {
                            cell.setBackgroundColor(Color.rgb(0x2e, 0x8b, 0xef));
                        }
                        if (selectable) {
                            cell.setOnClickListener(v -> tap(date));
                        }
                    }
                    week.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                view.addView(week);
            }
            return view;
        }
    }
}
