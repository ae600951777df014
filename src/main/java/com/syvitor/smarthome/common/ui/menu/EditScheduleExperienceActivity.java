/*
 * A screen for editing one schedule received through the launching intent. It covers the start
 * time, a list of channels, the weekly repeat period and a list of excluded dates. Start time,
 * period and excluded dates are written back into the schedule's properties JSON under
 * "startTime", "period" and "eliminateDate" as soon as the user changes them. Channels are kept
 * only in the in-memory list. The schedule must be read (initPreferences) and the views bound
 * (initViews) before initData fills the views from the stored properties.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.CalendarDialog;
import com.syvitor.smarthome.common.views.ChannelDialog;
import com.syvitor.smarthome.common.views.TimePickerDialog;
import com.syvitor.smarthome.device.bean.ScheduleDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.ui.adapter.TextTagAdapter;
import app.ui.adapter.WeekAdapter;
import scene.WeekDay;
import app.util.AppPreferences;
import app.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each section pairs a backing list with an adapter and a view that is shown or hidden by whether
 * the list has entries.
 */
public class EditScheduleExperienceActivity extends BaseActivity {
    /**
     * Read from the intent in initPreferences; every handler below reads and writes its properties
     * object.
     */
    private ScheduleDevice schedule;

    private TextTagAdapter channelAdapter;
    private List<String> channelList;
    private View channelEmptyView;

    private WeekAdapter weekAdapter;
    private List<WeekDay> weekDays;
    private TextView periodView;

    private TextTagAdapter dateAdapter;
    private List<String> dateList;
    private View dateEmptyView;

    private TextView startTimeView;
    private TextView descriptionView;

    private SharedPreferences preferences;
    protected Handler handler = new Handler();

    /**
     * Builds the period summary text. A null or empty array gives "", and exactly seven entries
     * give the every-day label. Any other count joins the names with "、" and drops the trailing
     * separator; for example ["周一","周三"] builds "周一、周三、" and returns "周一、周三".
     */
    private String formatPeriod(JSONArray array) {
        if (array == null || array.length() == 0)
            return "";
        // The count of entries is checked, not which days they are, so any seven-element array
        // collapses to the every-day label.
        if (array.length() == 7)
            return "每天";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            builder.append(array.optString(i))
                    .append("、");
        }
        return builder.toString()
                .substring(0, builder.toString().length() - 1);
    }


    /**
     * The view bound as channelEmptyView is made visible while the list has entries and hidden
     * when it is empty; the adapter is then refreshed.
     */
    private void updateChannelView() {
        if (channelList.size() > 0) {
            channelEmptyView.setVisibility(View.VISIBLE);
        } else {
            channelEmptyView.setVisibility(View.GONE);
        }
        channelAdapter.notifyDataSetChanged();
    }

    private void initChannelList() {
        ListView listView = (ListView) findViewById(R.id.channelList);
        channelEmptyView = findViewById(R.id.channelEmptyView);
        channelList = new ArrayList<>();
        channelAdapter = new TextTagAdapter(this, channelList);
        // Tapping a tag removes it by position; the view is hidden only when the last entry goes.
        channelAdapter.setClickListener(new TextTagAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                channelList.remove(index);
                channelAdapter.notifyDataSetChanged();
                if (channelList.size() == 0) {
                    channelEmptyView.setVisibility(View.GONE);
                }
            }
        });
        listView.setAdapter(channelAdapter);

        findViewById(R.id.addChannelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelDialog dialog = new ChannelDialog(EditScheduleExperienceActivity.this);
                dialog.setListener(new ChannelDialog.ChannelListener() {
                    @Override
                    public void onChannelConfirmed(String channel) {
                        // Blank input from the dialog is ignored, so no empty tag is added.
                        if (!TextUtils.isEmpty(channel)) {
                            channelList.add(channel);
                            channelAdapter.notifyDataSetChanged();
                            if (channelEmptyView.getVisibility() == View.GONE) {
                                channelEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }


    /**
     * Appends the stored excluded dates to dateList, skipping blank entries. It does not clear the
     * list first, so it is meant to run once after initDateList has created the list and adapter.
     */
    private void loadEliminateDates() {
        JSONArray dates = schedule.properties.optJSONArray("eliminateDate");
        if (dates != null && dates.length() > 0) {
            for (int i = 0; i < dates.length(); i++) {
                String s = dates.optString(i);
                if (!TextUtils.isEmpty(s)) {
                    dateList.add(s);
                }
            }
        }
        if (dateList.size() > 0) {
            dateEmptyView.setVisibility(View.VISIBLE);
        } else {
            dateEmptyView.setVisibility(View.GONE);
        }
        dateAdapter.notifyDataSetChanged();
    }

    private void initDateList() {
        ListView listView = (ListView) findViewById(R.id.dateList);
        dateEmptyView = findViewById(R.id.dateEmptyView);
        dateList = new ArrayList<>();

        dateAdapter = new TextTagAdapter(this, dateList);
        // After removing a tag, the whole "eliminateDate" array is rebuilt from dateList and
        // replaces the stored one, so properties always mirrors the list's order and contents.
        dateAdapter.setClickListener(new TextTagAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                dateList.remove(index);
                JSONArray array = new JSONArray();
                for (String s : dateList) {
                    array.put(s);
                }
                try {
                    schedule.properties.put("eliminateDate", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dateAdapter.notifyDataSetChanged();
                if (dateList.size() == 0) {
                    dateEmptyView.setVisibility(View.GONE);
                }
            }
        });
        listView.setAdapter(dateAdapter);

        findViewById(R.id.addDateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDialog dialog = new CalendarDialog(EditScheduleExperienceActivity.this);
                dialog.setListener(new CalendarDialog.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        // The picked date is appended as given, and the stored array is rebuilt
                        // the same way as on removal.
                        dateList.add(date);
                        JSONArray array = new JSONArray();
                        for (String s : dateList) {
                            array.put(s);
                        }
                        try {
                            schedule.properties.put("eliminateDate", array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dateAdapter.notifyDataSetChanged();
                        if (dateEmptyView.getVisibility() == View.GONE) {
                            dateEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private void initVirtualButton() {
        findViewById(R.id.virtualBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.show(EditScheduleExperienceActivity.this, "虚拟体验不支持");
            }
        });
    }

    /**
     * Only a non-empty stored value replaces the label, so the layout's default text stays when no
     * start time is saved.
     */
    private void loadStartTime() {
        String time = schedule.properties.optString("startTime");
        if (!TextUtils.isEmpty(time)) {
            startTimeView.setText(time);
        }
    }

    private void initStartTime() {
        LinearLayout startTimeLayout = (LinearLayout) findViewById(R.id.startTimeLayout);
        startTimeView = (TextView) findViewById(R.id.startTimeView);
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored time is read on each click, so the picker opens at the last saved
                // value rather than the value at screen start.
                final String time = schedule.properties.optString("startTime");
                showTimePicker(time, new TimeSelectListener() {
                    @Override
                    public void onTimeSelected(String s) {
                        try {
                            schedule.properties.put("startTime", s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startTimeView.setText(s);
                    }
                });
            }
        });
    }

    /**
     * Marks the matching week rows as selected and shows the summary text; a missing period still
     * sets the text, to "" via formatPeriod.
     */
    private void loadPeriod() {
        JSONArray period = schedule.properties.optJSONArray("period");
        if (period != null && period.length() > 0) {
            try {
                // mark the week days whose names appear in the stored period
                String s = period.join(",");
                for (WeekDay day : weekDays) {
                    // Matching is by substring of the joined text, so a day is selected if its
                    // name appears anywhere in the stored entries.
                    if (s.contains(day.getName())) {
                        day.setSelected(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        periodView.setText(formatPeriod(period));
        weekAdapter.notifyDataSetChanged();
    }

    /**
     * Builds seven day rows with indices 0 to 6 starting from Sunday, then wires the period
     * section. The header toggles between the option list and the summary, and tapping the mask
     * closes the options.
     */
    private void initWeek() {
        weekDays = new ArrayList<>();
        WeekDay day0 = new WeekDay(0, "周日", false);
        WeekDay day1 = new WeekDay(1, "周一", false);
        WeekDay day2 = new WeekDay(2, "周二", false);
        WeekDay day3 = new WeekDay(3, "周三", false);
        WeekDay day4 = new WeekDay(4, "周四", false);
        WeekDay day5 = new WeekDay(5, "周五", false);
        WeekDay day6 = new WeekDay(6, "周六", false);
        weekDays.add(day0);
        weekDays.add(day1);
        weekDays.add(day2);
        weekDays.add(day3);
        weekDays.add(day4);
        weekDays.add(day5);
        weekDays.add(day6);
        final LinearLayout summaryLayout = (LinearLayout) findViewById(R.id.periodSummaryLayout);
        LinearLayout periodHeader = (LinearLayout) findViewById(R.id.periodHeaderLayout);
        periodView = (TextView) findViewById(R.id.periodView);
        final LinearLayout optionLayout = (LinearLayout) findViewById(R.id.periodOptionLayout);
        ListView listView = (ListView) findViewById(R.id.weekListView);
        RelativeLayout maskLayout = (RelativeLayout) findViewById(R.id.maskLayout);
        periodHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionLayout.getVisibility() == View.VISIBLE) {
                    optionLayout.setVisibility(View.GONE);
                    summaryLayout.setVisibility(View.VISIBLE);
                } else {
                    optionLayout.setVisibility(View.VISIBLE);
                    summaryLayout.setVisibility(View.GONE);
                }
            }
        });
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionLayout.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.VISIBLE);
            }
        });

        weekAdapter = new WeekAdapter(this, weekDays);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped day, then rebuilds "period" from all selected rows in list
                // order (Sunday first), not in the order they were tapped. For example, tapping
                // Wednesday and then Monday stores ["周一","周三"].
                WeekDay day = weekDays.get(position);
                day.setSelected(!day.isSelected());
                weekAdapter.notifyDataSetChanged();

                JSONArray array = new JSONArray();
                for (WeekDay d : weekDays) {
                    if (d.isSelected()) {
                        array.put(d.getName());
                    }
                }
                try {
                    schedule.properties.put("period", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                periodView.setText(formatPeriod(array));
            }
        });
        listView.setAdapter(weekAdapter);
    }

    /**
     * The dialog starts from the current time unless s splits into exactly three parts on ":", in
     * which case hour, minute and second are taken from it. A value like "08:30" therefore leaves
     * the picker at the current time.
     */
    private void showTimePicker(String s, final TimeSelectListener listener) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(s)) {
            String[] times = s.split(":");
            if (times.length == 3) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                calendar.set(Calendar.SECOND, Integer.parseInt(times[2]));
            }
        }
        TimePickerDialog dialog = new TimePickerDialog(this);
        dialog.setTime(calendar);
        dialog.setListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute, int second) {
                // Zero-pads each field to two digits, so hour 9, minute 5, second 0 become
                // "09:05:00", the same "HH:mm:ss" shape the parser above expects.
                String time = hour < 10 ? "0" + hour : "" + hour;
                time = minute < 10 ? time + ":0" + minute : time + ":" + minute;
                time = second < 10 ? time + ":0" + second : time + ":" + second;
                if (listener != null) {
                    listener.onTimeSelected(time);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadStartTime();
        updateChannelView();
        loadPeriod();
        loadEliminateDates();
        descriptionView.setText(schedule.properties.optString("description"));
    }

    @Override
    protected void initPreferences(Bundle bundle) {
        preferences = AppPreferences.getPreferences(this);
        // The intent extra is cast without a null check, and toObject is called before any handler
        // reads schedule.properties.
        schedule = (ScheduleDevice) getIntent().getSerializableExtra("schedule");
        schedule.toObject();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ((TextView)findViewById(R.id.scheduleNameView)).setText(schedule.getName()+"");
        descriptionView = (TextView) findViewById(R.id.descriptionView);
        initStartTime();
        initChannelList();
        initWeek();
        initDateList();
        initVirtualButton();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_edit_schedule_experience);
    }

    @Override
    protected String getTitleText() {
        return "编辑定时";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }


    /**
     * Receives the time as the zero-padded "HH:mm:ss" string built in showTimePicker.
     */
    public interface TimeSelectListener {
        void onTimeSelected(String s);
    }
}
