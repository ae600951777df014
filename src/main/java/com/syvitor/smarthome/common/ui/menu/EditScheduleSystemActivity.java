/*
 * Edits one schedule device's properties and sends them to the host. The ScheduleDevice arrives
 * serialized in the launching intent. Its properties JSONObject is the shared state: every time
 * picker, weekday toggle and exclusion-date edit writes into it directly, and refreshUi redraws
 * the screen from it. If no start time is present, the screen asks the host for the device status
 * and waits for a broadcast reply. The save button sends the whole schedule, and a second
 * broadcast reply or a 12 s timeout ends the save. On success the edited schedule goes back to the
 * caller with RESULT_OK.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.CalendarDialog;
import com.syvitor.smarthome.common.views.TimePickerDialog;
import com.syvitor.smarthome.device.bean.ScheduleDevice;

import app.connect.DeviceCommandSender;
import app.connect.DeviceRequestSender;
import app.ui.adapter.TextTagAdapter;
import app.ui.adapter.WeekAdapter;
import app.util.AppPreferences;
import app.util.ToastUtil;

import scene.WeekDay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditScheduleSystemActivity extends BaseActivity {

    /**
     * Seven fixed entries from Sunday (0) to Saturday (6), built in initWeekList; their selection
     * flags back the week list and the period array.
     */
    private List<WeekDay> weekItems;
    private WeekAdapter weekAdapter;
    private TextView periodText;
    private TextView descriptionText;
    private TextView startTimeText;
    private LinearLayout endTimeLayout;
    private TextView endTimeText;
    private View endTimeDivider;
    private LinearLayout intervalLayout;
    private View intervalDivider;
    private TextView intervalTimeText;

    private SharedPreferences prefs;
    /**
     * Deserialized from the launching intent in initPreferences; initViews and initData both read
     * it, so initPreferences must have run before them.
     */
    private ScheduleDevice schedule;

    /**
     * Exclusion dates shown by eliminateAdapter; they are edited in place and then copied into the
     * eliminateDate array of the properties.
     */
    private List<String> eliminateDates;
    private TextTagAdapter eliminateAdapter;
    private View eliminateContainer;

    protected Handler handler = new Handler();
    private boolean saving = false;
    /**
     * Set once in initPreferences from the stored host id; when true, the save button only shows a
     * warning.
     */
    private boolean virtualMode = false;

    /**
     * Handles host replies broadcast on the HOST_OPERATION action; a reply is applied only when
     * its data names a device whose id matches this schedule, so replies for other devices are
     * ignored.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmdId = intent.getIntExtra("cmdId", 0);
            // A missing result reads as -1, which onSaveResult treats as a failure.
            int result = intent.getIntExtra("result", -1);
            String msg = intent.getStringExtra("errorMessage");

            // Status reply: the device's properties string replaces both the stored string and the
            // parsed object, so unsaved edits on screen are overwritten before refreshUi redraws.
            if (cmdId == 19) {
                if (result == 0) {
                    String deviceJsonStr = intent.getStringExtra("data");
                    JSONObject root = null;
                    try {
                        root = new JSONObject(deviceJsonStr);
                        if ("device".equals(root.optString("type"))
                                && root.optInt("id") == schedule.getDeviceId()) {
                            String currentStatusStr = root.optString("properties");
                            schedule.setPropertiesStr(currentStatusStr);
                            schedule.properties = new JSONObject(currentStatusStr);
                            refreshUi();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (cmdId == 21) {
                String deviceJsonStr = intent.getStringExtra("data");
                // A refused save carries no data, so it ends a pending save with the host's error.
                if (deviceJsonStr == null) {
                    if (saving) {
                        onSaveResult(result, msg);
                    }
                    return;
                }
                JSONObject root = null;
                try {
                    root = new JSONObject(deviceJsonStr);
                    if ("device".equals(root.optString("type"))
                            && root.optInt("id") == schedule.getDeviceId()) {
                        onSaveResult(result, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected String getTitleText() {
        return "编辑定时";
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_edit_schedule_system);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void initData(Bundle savedInstanceState) {
        // RECEIVER_NOT_EXPORTED can only be passed from API 33; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(resultReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        }
        // Without a start time, the properties count as not yet loaded: the status query's cmdId
        // 19 reply fills them and calls refreshUi. Otherwise the passed-in values are drawn at
        // once.
        if (TextUtils.isEmpty(schedule.properties.optString("startTime"))) {
            fetchSchedule();
        } else {
            refreshUi();
        }
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        schedule = (ScheduleDevice) getIntent().getSerializableExtra("schedule");
        // Called right after deserialization, before any method reads schedule.properties.
        schedule.toObject();
        // host id 256 marks the virtual demo host
        virtualMode = prefs.getInt("hostId", 0) ==
            256;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.tvDeviceType))
            .setText(schedule.getName() + "");
        descriptionText = (TextView) findViewById(R.id.tvDescription);
        initTimeViews();
        initWeekList();
        initEliminateList();
        initSaveButton();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initData, and drops any pending timeout or finish
        // runnable so neither runs after destruction.
        unregisterReceiver(resultReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The end time and interval rows appear only when the schedule already carries those values,
     * and their click listeners are attached only when the row is shown. Edits change just the
     * properties and the label; nothing is sent until save.
     */
    private void updateTimeViews() {
        final String startTime = schedule.properties.optString("startTime");
        final String endTime = schedule.properties.optString("endTime");
        final String intervalTime =
            schedule.properties.optString("intervelTime");

        if (!TextUtils.isEmpty(startTime)) {
            startTimeText.setText(startTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            endTimeLayout.setVisibility(View.VISIBLE);
            endTimeDivider.setVisibility(View.VISIBLE);
            endTimeText.setText(endTime);
            endTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oldOne =
                        schedule.properties.optString("endTime");
                    // The picker opens at the stored value and writes the new one back under the
                    // same key.
                    showTimePicker(oldOne, new TimeSelectListener() {
                        @Override
                        public void onTimeSelected(String time) {
                            try {
                                schedule.properties.put("endTime", time);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            endTimeText.setText(time);
                        }
                    });
                }
            });
        } else {
            endTimeLayout.setVisibility(View.GONE);
            endTimeDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(intervalTime)) {
            intervalLayout.setVisibility(View.VISIBLE);
            intervalDivider.setVisibility(View.VISIBLE);
            intervalTimeText.setText(intervalTime);
            intervalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oldOne =
                        schedule.properties.optString("intervelTime");
                    showTimePicker(oldOne, new TimeSelectListener() {
                        @Override
                        public void onTimeSelected(String time) {
                            try {
                                schedule.properties.put("intervelTime", time);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intervalTimeText.setText(time);
                        }
                    });
                }
            });
        } else {
            intervalLayout.setVisibility(View.GONE);
            intervalDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The start time row is always clickable because a start time is required before saving; the
     * end and interval views are only looked up here and are wired in updateTimeViews.
     */
    private void initTimeViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layStartTime);
        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentTime =
                    schedule.properties.optString("startTime");
                showTimePicker(currentTime, new TimeSelectListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        try {
                            schedule.properties.put("startTime", time);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startTimeText.setText(time);
                    }
                });
            }
        });
        endTimeLayout = (LinearLayout) findViewById(R.id.layEndTime);
        endTimeText = (TextView) findViewById(R.id.tvEndTime);
        endTimeDivider = findViewById(R.id.divider3);
        intervalLayout = (LinearLayout) findViewById(R.id.layIntervalTime);
        intervalTimeText = (TextView) findViewById(R.id.tvIntervalTime);
        intervalDivider = findViewById(R.id.divider4);
    }

    /**
     * Redraws every part of the screen from schedule.properties; called from initData and after a
     * matching status reply.
     */
    private void refreshUi() {
        updateTimeViews();
        updatePeriodViews();
        updateEliminateList();
        descriptionText
            .setText(schedule.properties.optString("description"));
    }

    /**
     * Marks the weekdays whose names occur in the joined period array. For example, [周一, 周三] joins
     * to "周一","周三" (strings keep their JSON quotes), which still contains both names, so those two
     * entries become selected.
     */
    private void updatePeriodViews() {
        JSONArray periodDay = schedule.properties.optJSONArray(
            "period");
        if (periodDay != null && periodDay.length() > 0) {
            try {
                String days = periodDay.join(",");
                for (WeekDay wd : weekItems) {
                    if (days.contains(wd.getName())) {
                        wd.setSelected(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing or empty array gives an empty label.
        periodText.setText(formatPeriod(periodDay));
        weekAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the seven weekday entries and the collapsible picker: the header button switches
     * between the collapsed summary row and the list, and the close button collapses it.
     */
    private void initWeekList() {
        weekItems = new ArrayList<WeekDay>();
        WeekDay w0 = new WeekDay(0, "周日", false);
        WeekDay w1 = new WeekDay(1, "周一", false);
        WeekDay w2 = new WeekDay(2, "周二", false);
        WeekDay w3 = new WeekDay(3, "周三", false);
        WeekDay w4 = new WeekDay(4, "周四", false);
        WeekDay w5 = new WeekDay(5, "周五", false);
        WeekDay w6 = new WeekDay(6, "周六", false);
        weekItems.add(w0);
        weekItems.add(w1);
        weekItems.add(w2);
        weekItems.add(w3);
        weekItems.add(w4);
        weekItems.add(w5);
        weekItems.add(w6);
        final LinearLayout rlSelectWeek =
            (LinearLayout) findViewById(R.id.rlSelectWeek);
        LinearLayout btnWeekSelect =
            (LinearLayout) findViewById(R.id.btnWeekSelect);
        periodText = (TextView) findViewById(R.id.tvWeekSelected);
        final LinearLayout layWeekList = (LinearLayout) findViewById(
            R.id.layWeekList);
        final ListView lvWeeks = (ListView) findViewById(R.id.lvWeeks);
        RelativeLayout btnClose =
            (RelativeLayout) findViewById(R.id.btnClose);

        btnWeekSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layWeekList.getVisibility() == View.VISIBLE) {
                    layWeekList.setVisibility(View.GONE);
                    rlSelectWeek.setVisibility(View.VISIBLE);
                } else {
                    layWeekList.setVisibility(View.VISIBLE);
                    rlSelectWeek.setVisibility(View.GONE);
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layWeekList.setVisibility(View.GONE);
                rlSelectWeek.setVisibility(View.VISIBLE);
            }
        });
        weekAdapter = new WeekAdapter(this, weekItems);
        lvWeeks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View vi, int pos, long id) {
                // Each toggle rebuilds the period array from all seven entries, so the array is
                // always in Sunday-to-Saturday order whatever the click order.
                WeekDay wd = weekItems.get(pos);
                wd.setSelected(!wd.isSelected());
                weekAdapter.notifyDataSetChanged();
                JSONArray array = new JSONArray();
                for (WeekDay wd1 : weekItems) {
                    if (wd1.isSelected()) {
                        array.put(wd1.getName());
                    }
                }
                try {
                    schedule.properties.put("period", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                periodText.setText(formatPeriod(array));
            }
        });
        lvWeeks.setAdapter(weekAdapter);
    }

    /**
     * Seeds the picker from an HH:mm:ss string; a value that doesn't split into exactly three
     * parts leaves the current time. The chosen time is zero-padded back to HH:mm:ss, so 9, 5, 30
     * becomes 09:05:30, before it is handed to the listener.
     */
    private void showTimePicker(String time, TimeSelectListener listener) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(time)) {
            String[] sp = time.split(":");
            if (sp.length == 3) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sp[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(sp[1]));
                calendar.set(Calendar.SECOND, Integer.parseInt(sp[2]));
            }
        }
        TimePickerDialog dialog = new TimePickerDialog(this);
        dialog.setTime(calendar);
        dialog.setListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute, int second) {
                String timeStr = "";
                if (hour < 10) {
                    timeStr += "0" + hour;
                } else {
                    timeStr += hour;
                }
                if (minute < 10) {
                    timeStr += ":0" + minute;
                } else {
                    timeStr += ":" + minute;
                }
                if (second < 10) {
                    timeStr += ":0" + second;
                } else {
                    timeStr += ":" + second;
                }
                if (listener != null) {
                    listener.onTimeSelected(timeStr);
                }
            }
        });
        dialog.show();
    }


    /**
     * Start time is the only required field; an empty one shows a prompt and blocks saving.
     */
    private boolean checkStartTime() {
        if (TextUtils.isEmpty(schedule.properties.optString("startTime"))) {
            ToastUtil.show(this, "请输入开始时间");
            return false;
        }
        return true;
    }

    /**
     * Callback that showTimePicker uses to hand back the formatted time.
     */
    public interface TimeSelectListener {
        void onTimeSelected(String time);
    }

    /**
     * Asks the host for the device status with the stored host id and MAC (0 and empty when
     * missing); the answer arrives later as a cmdId 19 broadcast handled by resultReceiver.
     */
    private void fetchSchedule() {
        int hostId = prefs.getInt("hostId", 0);
        String hostMac = prefs.getString("hostMacAddress", "");
        DeviceRequestSender.queryDeviceStatus(hostId, hostMac, schedule);
    }

    /**
     * The saving flag blocks repeated taps. It is cleared when the send is refused or fails, when the 12 s
     * timeout fires, or in onSaveResult.
     */
    private void saveSchedule() {
        if (saving) {
            return;
        }
        saving = true;
        String hostMac = prefs.getString("hostMacAddress", "");
        try {
            boolean result = false;
            result = DeviceCommandSender.sendUserInfo(hostMac,
                schedule);
            // A false return means nothing was sent, so the flag is cleared at once and the
            // disconnected message is shown.
            if (!result) {
                saving = false;
                ToastUtil.showError(getApplicationContext(),
                    "保存失败,当前连接已断开");
            } else {
                LoadingDialog.show(this);
                // This 12000 ms timeout stays queued until onSaveResult clears the handler's
                // queue.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saving = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(getApplicationContext(),
                            "保存超时,请稍后重试");
                    }
                }, 12 * 1000);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            saving = false;
            ToastUtil.showError(getApplicationContext(), "保存失败");
        }
    }

    /**
     * Builds the period label: empty for no days, 每天 for all seven, otherwise the names joined
     * with 、; for example, [周一, 周三] gives 周一、周三.
     */
    private String formatPeriod(JSONArray periodDay) {
        if (periodDay == null || periodDay.length() == 0) {
            return "";
        }
        if (periodDay.length() == 7) {
            return "每天";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < periodDay.length(); index++) {
            builder.append(periodDay.optString(index));
            builder.append("、");
        }
        // Each name is followed by 、, so the last character is cut off.
        return builder.toString()
            .substring(0, builder.toString().length() - 1);
    }

    private void onSaveResult(int result, String msg) {
        saving = false;
        // Clearing the whole handler queue drops the save timeout; the finish runnable is posted
        // afterwards, so it is not removed with it.
        handler.removeCallbacksAndMessages(null);
        LoadingDialog.dismiss();
        if (result == 0) {
            ToastUtil.showSuccess(getApplicationContext(),
                "保存成功");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = getIntent();
                    // The edited properties are written back to the string field before the
                    // schedule is serialized into the result, so the caller receives the edits.
                    schedule.setPropertiesStr(schedule.properties.toString());
                    intent.putExtra("schedule", schedule.getSerializable());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }, 1000);
        } else {
            ToastUtil.showError(getApplicationContext(),
                "保存失败," + msg);
        }
    }

    private void updateEliminateList() {
        JSONArray eliminateArray =
            schedule.properties.optJSONArray("eliminateDate");
        // Rebuilt from the properties on every refresh, so a repeated cmdId 19 reply adds nothing.
        eliminateDates.clear();
        if (eliminateArray != null && eliminateArray.length() > 0) {
            for (int index = 0; index < eliminateArray.length(); index++) {
                String date = eliminateArray.optString(index);
                if (!TextUtils.isEmpty(date)) {
                    eliminateDates.add(date);
                }
            }
        }
        if (eliminateDates.size() > 0) {
            eliminateContainer.setVisibility(View.VISIBLE);
        } else {
            eliminateContainer.setVisibility(View.GONE);
        }
        eliminateAdapter.notifyDataSetChanged();
    }

    /**
     * Removing a tag and adding a date from the calendar dialog both rebuild eliminateDate from
     * the whole list, so the properties keep the list's order.
     */
    private void initEliminateList() {
        ListView listView = (ListView) findViewById(R.id.lvEliminate);
        eliminateContainer = findViewById(R.id.layEliminate);
        eliminateDates = new ArrayList<>();
        eliminateAdapter =
            new TextTagAdapter(EditScheduleSystemActivity.this, eliminateDates);
        eliminateAdapter.setClickListener(new TextTagAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                eliminateDates.remove(pos);
                JSONArray array = new JSONArray();
                for (String s : eliminateDates) {
                    array.put(s);
                }
                try {
                    schedule.properties.put("eliminateDate", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                eliminateAdapter.notifyDataSetChanged();
                // The container hides when the last date is removed and shows again on the next
                // add.
                if (eliminateDates.size() == 0) {
                    eliminateContainer.setVisibility(View.GONE);
                }
            }
        });
        listView.setAdapter(eliminateAdapter);
        View btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDialog dialog = new CalendarDialog(
                    EditScheduleSystemActivity.this);
                dialog.setListener(new CalendarDialog.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        eliminateDates.add(date);
                        JSONArray array = new JSONArray();
                        for (String s : eliminateDates) {
                            array.put(s);
                        }
                        try {
                            schedule.properties.put("eliminateDate", array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        eliminateAdapter.notifyDataSetChanged();
                        if (eliminateContainer.getVisibility() == View.GONE) {
                            eliminateContainer
                                .setVisibility(View.VISIBLE);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private void initSaveButton() {
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo hosts get a warning and nothing is sent; otherwise a start time must be set
                // before saveSchedule runs.
                if (virtualMode) {
                    ToastUtil.showWarning(EditScheduleSystemActivity.this, "虚拟体验不支持");
                    return;
                }
                if (checkStartTime()) {
                    saveSchedule();
                }
            }
        });
    }

}
