/*
 * Lets the user edit a timer for one device or one scene and sends it to the host. initPreferences
 * loads the stored schedule for the intent's type and objectId, or builds a new one. initViews
 * then builds the target's controls or scene label and wires the name, time, weekday, enable and
 * save rows, all of which write into the shared schedule field. Device controls write the chosen
 * values into the status of the device attached to the schedule. Saving sends the schedule, shows
 * a loading dialog and starts a 12-second timeout; a host broadcast with cmdId 4 or 5 ends the
 * wait through onSaveResult, and on result 0 the screen returns the schedule id to its caller and
 * closes.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.views.InputDialog;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.device.views.ColorPickerDialog;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import app.connect.DeviceCommandSender;

import app.model.Schedule;

import scene.Scene;
import scene.WeekDay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.ToastUtil;
import app.util.AppPreferences;
import base.ViewFinder;

import org.json.JSONException;

import app.ui.adapter.WeekAdapter;

import packet.encode.ProtocolHelper;

public class EditScheduleCustomActivity extends BaseActivity {
    //定时器
    Schedule schedule;
    /**
     * Source of terminalId and hostMacAddress for every send, and of hostId, which decides
     * virtualHost in initPreferences.
     */
    private SharedPreferences prefs;
    /**
     * Main-thread handler that carries both the 12-second save timeout and the delayed finish
     * after success. onSaveResult clears every pending callback on it, so a reply cancels the
     * timeout.
     */
    protected Handler handler = new Handler();
    /**
     * Set just before a send and cleared by a send failure, an exception, the timeout or a result
     * broadcast. saveNewSchedule and updateSchedule return at once while it is set, so repeated
     * taps on save send only one command.
     */
    private boolean saving = false;
    /**
     * True when the stored hostId is 256; the save button then shows a warning and sends nothing.
     */
    private boolean virtualHost = false;

    /**
     * Receives the host-operation broadcast registered in initData. Broadcasts whose cmdId is not
     * 4 or 5 are ignored, so they neither dismiss the loading dialog nor cancel the timeout.
     */
    private BroadcastReceiver hostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmdId = intent.getIntExtra("cmdId", 0);
            // A broadcast without a result extra reads as -1 and so is handled as a failure.
            int result = intent.getIntExtra("result", -1);
            String errorMessage = intent.getStringExtra("errorMessage");
            if (cmdId == 4 || cmdId == 5) {
                // On success the host's id is written into schedule before onSaveResult reads it
                // for the returned intent; a missing extra stores 0.
                if (result == 0) {
                    schedule.setScheduleId(intent.getIntExtra("scheduleId", 0));
                }
                EditScheduleCustomActivity.this.onSaveResult(result, errorMessage);
            }
        }
    };


    /**
     * Shows the device name and a two-image state button. A tap flips status "state" locally;
     * nothing reaches the device until the schedule is saved. Display tests state == 1 while the
     * tap tests state == 0, so an unexpected value such as 2 shows the second image and the first
     * tap sets it to 0.
     */
    private void bindSwitchItem(View view, final Device device) {
        TextView tvName = (TextView) ViewFinder.find(view, 2131231952);
        tvName.setText(device.getName());
        ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231150);
        //显示
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165848);
        } else {
            ImageState.setImageResource(2131165847);
        }
        //设置点击事件
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same name label and local state toggle as bindSwitchItem, bound to this layout's own views.
     */
    private void bindOutletItem(View view, final Device device) {
        TextView tvName = (TextView) ViewFinder.find(view, 2131231953);
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231151);
        tvName.setText(device.getName());
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165848);
        } else {
            ImageState.setImageResource(2131165847);
        }
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Reveals the object-name label and shows the scene name with a scene suffix; called only from
     * loadTargetObject for scene schedules.
     */
    private void showSceneName(Scene scene) {
        TextView tvObjectName = (TextView) findViewById(2131231829);
        tvObjectName.setVisibility(View.VISIBLE);
        tvObjectName.setText(scene.getName() + "(场景)");
    }

    /**
     * Same local state toggle, after forcing the state image visible and hiding a RelativeLayout
     * of the inflated layout.
     */
    private void bindSwitchWithHiddenItem(View view, final Device device) {
        TextView tvName = (TextView) ViewFinder.find(view, 2131231954);
        tvName.setText(device.getName());
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231153);
        final RelativeLayout hiddenArea = (RelativeLayout) ViewFinder.find(view, 2131231567);
        ImageState.setVisibility(View.VISIBLE);
        hiddenArea.setVisibility(View.GONE);
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165848);
        } else {
            ImageState.setImageResource(2131165847);
        }
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Same name label and local state toggle as bindSwitchItem, bound to this layout's own views.
     */
    private void bindSwitchItemB(View view, final Device device) {
        TextView tvName = (TextView) ViewFinder.find(view, 2131231955);
        tvName.setText(device.getName());
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231156);
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165848);
        } else {
            ImageState.setImageResource(2131165847);
        }
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Local state toggle with its own image pair; also hides a RelativeLayout of the inflated
     * layout after the listener is set.
     */
    private void bindLightSwitchItem(View view, final Device device) {
        TextView tvName = (TextView) ViewFinder.find(view, 2131231956);
        tvName.setText(device.getName());
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231157);
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165844);
        } else {
            ImageState.setImageResource(2131165843);
        }
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165844);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165843);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final RelativeLayout hiddenArea = (RelativeLayout) ViewFinder.find(view, 2131231568);
        hiddenArea.setVisibility(View.GONE);
    }

    /*
     * 设置时间选择布局
     * */
    private void setupTimeRow() {
        // With no stored time the label keeps its inflated text. The row's click opens
        // TimePickerClickListener, whose dialog writes the picked time into schedule and then into
        // this same label.
        final TextView mTimeShow = (TextView) findViewById(2131231830);
        if (!TextUtils.isEmpty(schedule.getTime())) {
            mTimeShow.setText(schedule.getTime());
        }
        View view = findViewById(2131231218);
        view.setOnClickListener(new TimePickerClickListener(EditScheduleCustomActivity.this, mTimeShow));
    }


    private void setupWeekDays() {
        //星期数据
        final List<WeekDay> weekDays = new ArrayList<>();
        WeekDay day1 = new WeekDay(0, "周日", false);
        WeekDay day2 = new WeekDay(1, "周一", false);
        WeekDay day3 = new WeekDay(2, "周二", false);
        WeekDay day4 = new WeekDay(3, "周三", false);
        WeekDay day5 = new WeekDay(4, "周四", false);
        WeekDay day6 = new WeekDay(5, "周五", false);
        WeekDay day7 = new WeekDay(6, "周六", false);
        weekDays.add(day1);
        weekDays.add(day2);
        weekDays.add(day3);
        weekDays.add(day4);
        weekDays.add(day5);
        weekDays.add(day6);
        weekDays.add(day7);
        //设置选择"周一" "周二"...
        if (!TextUtils.isEmpty(schedule.getWeekDays())) {
            String[] days = schedule.getWeekDays().split(",");
            for (String day : days) {
                for (WeekDay weekDay : weekDays) {
                    if (Integer.parseInt(day) == weekDay.getDay()) {
                        weekDay.setSelected(true);
                    }
                }
            }
        }
        final LinearLayout weekPanel = (LinearLayout) findViewById(2131231215);
        LinearLayout btnWeekPanel = (LinearLayout) findViewById(2131231220);
        final TextView selectedDayText = (TextView) findViewById(2131231831);
        selectedDayText.setText(formatWeekDays(weekDays));
        final LinearLayout dayPanel = (LinearLayout) findViewById(2131231219);
        ListView lvDays = (ListView) findViewById(2131231320);
        RelativeLayout hiddenWeekPanel = (RelativeLayout) findViewById(2131231532);
        // Swaps between the day list and the week summary panel; after each tap exactly one of the
        // two is visible.
        btnWeekPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayPanel.getVisibility() == View.VISIBLE) {
                    dayPanel.setVisibility(View.GONE);
                    weekPanel.setVisibility(View.VISIBLE);
                } else {
                    dayPanel.setVisibility(View.VISIBLE);
                    weekPanel.setVisibility(View.GONE);
                }
            }
        });
        // Tapping this area always returns to the summary panel.
        hiddenWeekPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayPanel.setVisibility(View.GONE);
                weekPanel.setVisibility(View.VISIBLE);
            }
        });
        final WeekAdapter adapter = new WeekAdapter(this, weekDays);
        lvDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes weekDays directly because the adapter was built from this same
                // list in the same order.
                WeekDay day = weekDays.get(position);
                day.setSelected(!day.isSelected());
                adapter.notifyDataSetChanged();

                // The stored string is rebuilt from the whole list after each tap, so it follows
                // Sunday-to-Saturday order, not tap order: tapping Wednesday then Monday gives
                // "1,3," and, after the trailing comma is cut below, "1,3". With nothing selected
                // "" is stored.
                StringBuilder sb = new StringBuilder();
                List<WeekDay> selectedDays = new ArrayList<>();
                for (WeekDay wd : weekDays) {
                    if (wd.isSelected()) {
                        sb.append(wd.getDay());
                        sb.append(",");
                        selectedDays.add(wd);
                    }
                }
                String selectedDayStr = sb.toString();
                if (selectedDayStr.length() > 0) {
                    schedule.setWeekDays(selectedDayStr.substring(0, selectedDayStr.length() - 1));
                } else {
                    schedule.setWeekDays("");
                }
                // Passing only the selected days gives the same text as the full list, since
                // formatWeekDays also skips unselected entries.
                String days = formatWeekDays(selectedDays);
                selectedDayText.setText(days);
            }
        });
        lvDays.setAdapter(adapter);
    }


    /**
     * Used when scheduleId is 0. A false return from sendTimer shows a disconnected-connection
     * error at once; true shows the loading dialog and waits for hostReceiver. An IOException or
     * JSONException clears saving so the user can try again.
     */
    private void saveNewSchedule() {
        if (saving) {
            return;
        }
        saving = true;
        int terminalId = prefs.getInt("terminalId", 0);
        String hostMacString = prefs.getString("hostMacAddress", "");
        try {
            boolean result = DeviceCommandSender.sendTimer(hostMacString, terminalId, schedule);
            if (!result) {
                saving = false;
                ToastUtil.showError(getApplicationContext(), "保存失败,连接已断开");
            } else {
                LoadingDialog.show(EditScheduleCustomActivity.this);
                // If no broadcast with cmdId 4 or 5 arrives within 12000 ms, this clears saving
                // and dismisses the dialog; onSaveResult removes it when a reply comes first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saving = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(getApplicationContext(), "操作超时,请稍后重试");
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
     * Only name and time are required; an empty weekday string passes. The toast names just the
     * first missing field.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(schedule.getName())) {
            ToastUtil.show(EditScheduleCustomActivity.this, "请输入名称");
            return false;
        }
        if (TextUtils.isEmpty(schedule.getTime())) {
            ToastUtil.show(EditScheduleCustomActivity.this, "请输入时间");
            return false;
        }
        return true;
    }


    /**
     * Same flow as saveNewSchedule but sends with sendTimerItem, and is used when scheduleId is
     * not 0; only the timeout message differs.
     */
    private void updateSchedule() {
        if (saving) {
            return;
        }
        saving = true;
        int terminalId = prefs.getInt("terminalId", 0);
        String hostMacString = prefs.getString("hostMacAddress", "");
        try {
            boolean result = DeviceCommandSender.sendTimerItem(hostMacString, terminalId, schedule);
            if (!result) {
                saving = false;
                ToastUtil.showError(getApplicationContext(), "保存失败,连接已断开");
            } else {
                LoadingDialog.show(EditScheduleCustomActivity.this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saving = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(getApplicationContext(), "保存超时,请稍后重试");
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
     * Joins the names of selected days with "、", for example Monday and Wednesday give "周一、周三". No
     * selection gives "", and all seven give "每天" in place of the list.
     */
    private String formatWeekDays(List<WeekDay> weekDays) {
        StringBuilder sb = new StringBuilder();
        int selectedCount = 0;
        for (WeekDay day : weekDays) {
            if (day.isSelected()) {
                selectedCount++;
                sb.append(day.getName()).append("、");
            }
        }
        if (selectedCount == 0) {
            return "";
        }
        if (selectedCount == 7) {
            return "每天";
        }
        // The separator is one character, so dropping the last character removes exactly the
        // trailing separator.
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    /**
     * Ends a pending save: clears saving, removes every callback on handler (including the
     * 12-second timeout) and dismisses the dialog. On result 0 a success toast shows and the
     * screen closes one second later; any other result shows errorMessage and leaves the screen
     * open for another try.
     */
    private void onSaveResult(int result, String errorMessage) {
        saving = false;
        handler.removeCallbacksAndMessages(null);
        LoadingDialog.dismiss();
        if (result == 0) {
            ToastUtil.showSuccess(getApplicationContext(), "保存成功");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reuses the launching intent, so the caller gets back its own extras together
                    // with scheduleId.
                    Intent data = EditScheduleCustomActivity.this.getIntent();
                    data.putExtra("scheduleId", schedule.getScheduleId());
                    EditScheduleCustomActivity.this.setResult(RESULT_OK, data);
                    EditScheduleCustomActivity.this.finish();
                }
            }, 1000);

        } else {
            ToastUtil.showError(getApplicationContext(), "保存失败," + errorMessage);
        }
    }

    /**
     * Local state toggle plus a temperature SeekBar ranged by the cool_temperature min and max
     * capabilities. A stored temperatureSet above -1 is shown; optInt reads a missing key as 0,
     * which also counts as set, so only negative values fall back to the minimum.
     */
    private void bindThermostatItem(View view, final Device device) {
        TextView tvName = (TextView) ViewFinder.find(view, 2131231938);
        tvName.setText(device.getName());
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231136);
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165848);
        } else {
            ImageState.setImageResource(2131165847);
        }
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final TextView tvTemperaturnum = (TextView) ViewFinder.find(view, 2131231939);
        final SeekBar seekBar = (SeekBar) ViewFinder.find(view, 2131231588);
        seekBar.setMax(device.capabilities.optInt("cool_temperature_max_value"));
        seekBar.setMin(device.capabilities.optInt("cool_temperature_min_value"));
        seekBar.setKeyProgressIncrement(1);
        //默认值设定
        if (device.status.optInt("temperatureSet") > -1) {
            tvTemperaturnum.setText(device.status.optInt("temperatureSet") + "ºC");
            seekBar.setProgress(device.status.optInt("temperatureSet"));
        } else {
            tvTemperaturnum.setText(device.capabilities.optInt("cool_temperature_min_value") + "ºC");
            seekBar.setProgress(device.capabilities.optInt("cool_temperature_min_value"));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            // onProgressChanged does nothing, so the label and temperatureSet change only when a
            // touch drag ends.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int temperaturn = seekBar.getProgress();
                    device.status.put("temperatureSet", temperaturn);
                    tvTemperaturnum.setText(seekBar.getProgress() + "ºC");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Order of checks: virtual host first, then validateInput, then scheduleId 0 sends a new timer
     * and any other id updates the existing one.
     */
    private void setupSaveButton() {
        View saveButton = findViewById(2131232002);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (virtualHost) {
                    ToastUtil.showWarning(EditScheduleCustomActivity.this, "虚拟体验不支持");
                    return;
                }
                if (validateInput()) {
                    if (schedule.getScheduleId() == 0) {
                        saveNewSchedule();
                    } else {
                        updateSchedule();
                    }
                }

            }
        });
    }

    /**
     * With the set_level capability the on/off button is hidden and a level slider stores "level"
     * when a drag ends; without it the local state toggle is used. This toggle tests state == 1
     * first, so an unexpected value such as 2 becomes 1 on the first tap. set_degree independently
     * adds a second slider ranged by the degree capabilities.
     */
    private void bindDimmerItem(View view, final Device device) {
        TextView tvName = (TextView) ViewFinder.find(view, 2131231942);
        tvName.setText(device.getName());
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231139);
        final RelativeLayout hiddenArea = (RelativeLayout) ViewFinder.find(view, 2131231565);
        hiddenArea.setVisibility(View.GONE);
        final LinearLayout ll_degree = (LinearLayout) ViewFinder.find(view, 2131231281);
        final LinearLayout ll_level = (LinearLayout) ViewFinder.find(view, 2131231282);
        //调光值
        if (device.capabilities.optBoolean("set_level")) {
            ImageState.setVisibility(View.GONE);
            ll_level.setVisibility(View.VISIBLE);
            final SeekBar seekBar = (SeekBar) ViewFinder.find(view, 2131231590);
            seekBar.setProgress(device.status.optInt("level"));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int level = seekBar.getProgress();
                        device.status.put("level", level);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ImageState.setVisibility(View.VISIBLE);
            ll_level.setVisibility(View.GONE);
            if (device.status.optInt("state") == 1) {
                ImageState.setImageResource(2131165848);
            } else {
                ImageState.setImageResource(2131165847);
            }
            ImageState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (device.status.optInt("state") == 1) {
                            device.status.put("state", 0);
                            ImageState.setImageResource(2131165847);
                        } else {
                            device.status.put("state", 1);
                            ImageState.setImageResource(2131165848);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (device.capabilities.optBoolean("set_degree")) {
            ll_degree.setVisibility(View.VISIBLE);
            final SeekBar seekBar = (SeekBar) ViewFinder.find(view, 2131231589);
            seekBar.setMax(device.capabilities.optInt("degree_max_value"));
            seekBar.setMin(device.capabilities.optInt("degree_min_value"));
            seekBar.setKeyProgressIncrement(1);
            // A stored degree above -1 (a missing key reads as 0) positions the slider; otherwise
            // it stays where it was inflated.
            if (device.status.optInt("degree") > -1) {
                seekBar.setProgress(device.status.optInt("degree"));
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int tempSeekBar = seekBar.getProgress();
                        device.status.put("degree", tempSeekBar);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ll_degree.setVisibility(View.GONE);
        }

    }

    /**
     * Picks a layout and binder by device type. inflate with attachToRoot true adds the layout to
     * the container and returns the container itself, so each binder looks up its views within the
     * whole container. Types not listed here add nothing.
     */
    private void addDeviceControls(Device device) {
        View view = null;
        RelativeLayout viewGroup = (RelativeLayout) findViewById(2131231531);
        switch (device.getType()) {
            case 1:
            // Types 1 to 4 share the light layout and bindLightItem, just as 33, 34 and 66 share
            // the dimmer binder below.
            case 2:
            case 3:
            case 4:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427545, viewGroup, true);
                bindLightItem(view, device);
                break;
            case 17:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427552, viewGroup, true);
                bindLightSwitchItem(view, device);
                break;
            case 20:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427547, viewGroup, true);
                bindCurtainItem(view, device);
                break;
            case 22:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427549, viewGroup, true);
                bindOutletItem(view, device);
                break;
            case 23:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427550, viewGroup, true);
                bindSwitchWithHiddenItem(view, device);
                break;
            case 24:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427548, viewGroup, true);
                bindSwitchItem(view, device);
                break;
            case 33:
            case 34:
            case 66:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427540, viewGroup, true);
                bindDimmerItem(view, device);
                break;
            case 41:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427542, viewGroup, true);
                bindPlainSwitchItem(view, device);
                break;
            case 48:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427544, viewGroup, true);
                bindToggleItem(view, device);
                break;
            case 49:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427539, viewGroup, true);
                bindThermostatItem(view, device);
                break;
            case 50:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427551, viewGroup, true);
                bindSwitchItemB(view, device);
                break;
            case 55:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427543, viewGroup, true);
                bindClimateItem(view, device);
                break;
            case 64:
                view = LayoutInflater.from(EditScheduleCustomActivity.this).inflate(2131427546, viewGroup, true);
                bindFanItem(view, device);
                break;
        }
        // The container is made visible only when a layout was inflated for the device type.
        if (view != null) {
            viewGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same name label and local state toggle as bindSwitchItem, bound to this layout's own views.
     */
    private void bindPlainSwitchItem(View view, final Device device) {
        final TextView tvItemstateControl = (TextView) ViewFinder.find(view, 2131231943);
        tvItemstateControl.setText(device.getName());
        final ImageView imgItemswitchControl = (ImageView) ViewFinder.find(view, 2131231141);
        if (device.status.optInt("state") == 1) {
            imgItemswitchControl.setImageResource(2131165848);
        } else {
            imgItemswitchControl.setImageResource(2131165847);
        }
        imgItemswitchControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        imgItemswitchControl.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        imgItemswitchControl.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Local state toggle plus two optional sliders: room temperature when can_room_temperatureSet
     * is true and floor temperature when can_floor_temperatureSet is true. Each is ranged by its
     * own min and max capabilities, shows the stored value when above -1 or else its minimum, and
     * writes its status key when a drag ends.
     */
    private void bindClimateItem(View view, final Device device) {
        final TextView tvItemstateControl = (TextView) ViewFinder.find(view, 2131231945);
        tvItemstateControl.setText(device.getName());
        final ImageView imgItemswitchControl = (ImageView) ViewFinder.find(view, 2131231142);
        if (device.status.optInt("state") == 1) {
            imgItemswitchControl.setImageResource(2131165848);
        } else {
            imgItemswitchControl.setImageResource(2131165847);
        }
        imgItemswitchControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        imgItemswitchControl.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        imgItemswitchControl.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //可控房间温度
        LinearLayout ll_room_tempture = (LinearLayout) ViewFinder.find(view, 2131231285);
        if (device.capabilities.optBoolean("can_room_temperatureSet")) {
            ll_room_tempture.setVisibility(View.VISIBLE);
            final TextView tvTemperatureShowRow = (TextView) ViewFinder.find(view, 2131231946);
            final SeekBar sbTemperatureRow = (SeekBar) ViewFinder.find(view, 2131231592);
            sbTemperatureRow.setMax(device.capabilities.optInt("room_temperature_max_value"));
            sbTemperatureRow.setMin(device.capabilities.optInt("room_temperature_min_value"));
            sbTemperatureRow.setKeyProgressIncrement(1);
            if (device.status.optInt("roomTemperatureSet") > -1) {
                tvTemperatureShowRow.setText(device.status.optInt("roomTemperatureSet") + "ºC");
                sbTemperatureRow.setProgress(device.status.optInt("roomTemperatureSet"));
            } else {
                tvTemperatureShowRow.setText(device.capabilities.optInt("room_temperature_min_value") + "ºC");
                sbTemperatureRow.setProgress(device.capabilities.optInt("room_temperature_min_value"));
            }

            sbTemperatureRow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int ishowTemperatureShowRow = seekBar.getProgress();
                        device.status.put("roomTemperatureSet", ishowTemperatureShowRow);
                        tvTemperatureShowRow.setText(ishowTemperatureShowRow + "ºC");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ll_room_tempture.setVisibility(View.GONE);
        }

        //可控地板温度
        LinearLayout ll_floor_tempture = (LinearLayout) ViewFinder.find(view, 2131231284);
        if (device.capabilities.optBoolean("can_floor_temperatureSet")) {
            ll_floor_tempture.setVisibility(View.VISIBLE);
            final TextView tvTemperatureShow = (TextView) ViewFinder.find(view, 2131231944);
            final SeekBar sbTemperature = (SeekBar) ViewFinder.find(view, 2131231591);
            sbTemperature.setMax(device.capabilities.optInt("floor_temperature_max_value"));
            sbTemperature.setMin(device.capabilities.optInt("floor_temperature_min_value"));
            sbTemperature.setKeyProgressIncrement(1);
            if (device.status.optInt("floorTemperatureSet") > -1) {
                tvTemperatureShow.setText(device.status.optInt("floorTemperatureSet") + "ºC");
                sbTemperature.setProgress(device.status.optInt("floorTemperatureSet"));
            } else {
                tvTemperatureShow.setText(device.capabilities.optInt("floor_temperature_min_value") + "ºC");
                sbTemperature.setProgress(device.capabilities.optInt("floor_temperature_min_value"));
            }
            sbTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int ishowTemperature = seekBar.getProgress();
                        device.status.put("floorTemperatureSet", ishowTemperature);
                        tvTemperatureShow.setText(seekBar.getProgress() + "ºC");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ll_floor_tempture.setVisibility(View.GONE);
        }
    }

    /**
     * Same name label and local state toggle as bindSwitchItem, bound to this layout's own views.
     */
    private void bindToggleItem(View view, final Device device) {
        final TextView tvName = (TextView) ViewFinder.find(view, 2131231947);
        tvName.setText(device.getName());
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231143);
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165848);
        } else {
            ImageState.setImageResource(2131165847);
        }
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindLightItem(View view, final Device device) {
        // isON captures the state at bind time and is used only for the initial slider and colour
        // values; later taps read device.status directly.
        final boolean isON;
        if (device.status.optInt("state") == 1) {
            isON = true;
        } else {
            isON = false;
        }

        final TextView tvItemstate = (TextView) ViewFinder.find(view, 2131231948);
        tvItemstate.setText(device.getName());
        final ImageView imgItemswitch = (ImageView) ViewFinder.find(view, 2131231145);

        if (isON) {
            imgItemswitch.setImageResource(2131165841);
        } else {
            imgItemswitch.setImageResource(2131165840);
        }

        final LinearLayout ll_level = (LinearLayout) ViewFinder.find(view, 2131231287);
        final SeekBar sb_level = (SeekBar) ViewFinder.find(view, 2131231594);

        //色温
        final LinearLayout ll_color_temperature = (LinearLayout) ViewFinder.find(view, 2131231286);
        final SeekBar sb_color_temperature = (SeekBar) ViewFinder.find(view, 2131231593);

        final ImageView ivColorSet = (ImageView) ViewFinder.find(view, 2131231144);
        //开关
        imgItemswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Switching off clears the scheduled values the device supports: level and
                    // colorTemperature to -1 and color to "", with both sliders at 0 and the
                    // colour tint white. Switching on restores only level, to 100; colour
                    // temperature and colour stay cleared until set again.
                    if (device.status.optInt("state") == 1) {
                        device.status.put("state", 0);
                        imgItemswitch.setImageResource(2131165840);
                        if (device.capabilities.optBoolean("set_level")) {
                            device.status.put("level", -1);
                            sb_level.setProgress(0);
                        }

                        if (device.capabilities.optBoolean("set_color_temperature")) {
                            device.status.put("colorTemperature", -1);
                            sb_color_temperature.setProgress(0);
                        }

                        if (device.capabilities.optBoolean("set_color")) {
                            device.status.put("color", "");
                            ivColorSet.setColorFilter(Color.WHITE);
                        }
                    } else {
                        device.status.put("state", 1);
                        imgItemswitch.setImageResource(2131165841);

                        if (device.capabilities.optBoolean("set_level")) {
                            device.status.put("level", 100);
                            sb_level.setProgress(100);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //可以调光
        if (device.capabilities.optBoolean("set_level")) {
            ll_level.setVisibility(View.VISIBLE);
            //默认值设定
            if (isON) {
                if (device.status.optInt("level") > 0) {
                    sb_level.setProgress(device.status.optInt("level"));
                } else {
                    sb_level.setProgress(100);
                }
            } else {
                sb_level.setProgress(0);
            }
            sb_level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                // A drag ending at 0 counts as off and clears colour temperature and colour the
                // same way as the switch; any level above 0, for example 35, stores level 35 and
                // sets state 1.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int temp = seekBar.getProgress();
                        device.status.put("level", temp);
                        if (temp > 0) {
                            device.status.put("state", 1);
                            imgItemswitch.setImageResource(2131165841);
                        } else {
                            device.status.put("state", 0);
                            imgItemswitch.setImageResource(2131165840);

                            if (device.capabilities.optBoolean("set_color_temperature")) {
                                device.status.put("colorTemperature", -1);
                                sb_color_temperature.setProgress(0);
                            }

                            if (device.capabilities.optBoolean("set_color")) {
                                device.status.put("color", "");
                                ivColorSet.setColorFilter(Color.WHITE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ll_level.setVisibility(View.GONE);
        }

        //可调色温
        if (device.capabilities.optBoolean("set_color_temperature")) {
            ll_color_temperature.setVisibility(View.VISIBLE);
            if (isON) {
                // The colour temperature slider is positioned only when the light is on and a
                // value above -1 is stored; otherwise it stays as inflated.
                if (device.status.optInt("colorTemperature") > -1) {
                    int temp_tempture = device.status.optInt("colorTemperature");
                    sb_color_temperature.setProgress(temp_tempture);
                }
            }
            sb_color_temperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                // Storing a colour temperature also switches the light on; unlike the level
                // slider, releasing at 0 here does not switch it off.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int temp_level = seekBar.getProgress();
                        device.status.put("colorTemperature", temp_level);

                        if (device.status.optInt("state") != 1) {
                            device.status.put("state", 1);
                            imgItemswitch.setImageResource(2131165841);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ll_color_temperature.setVisibility(View.GONE);
        }

        //可调色
        if (device.capabilities.optBoolean("set_color")) {
            ivColorSet.setVisibility(View.VISIBLE);
            if (isON) {
                // A stored colour is three comma-separated integers. For hsv or hsl the first is
                // hue and the other two are percentages, so "200,50,80" becomes {200, 0.5, 0.8};
                // for rgb they are the red, green and blue channels. Any other color_type leaves
                // the tint unchanged. A parse failure here propagates to the catch in
                // loadTargetObject, which prints it and skips the rest of the binding.
                String colorType = device.capabilities.optString("color_type");
                String strColor = device.status.optString("color");
                if (strColor != null && strColor.length() > 0) {
                    float[] hsv = new float[3];
                    String[] ary = strColor.split(",");
                    hsv[0] = Integer.parseInt(ary[0]);
                    hsv[1] = Integer.parseInt(ary[1]);
                    hsv[2] = Integer.parseInt(ary[2]);
                    if (colorType.equals("hsl") || colorType.equals("hsv")) {
                        hsv[1] = hsv[1] / 100f;
                        hsv[2] = hsv[2] / 100f;
                        ivColorSet.setColorFilter(Color.HSVToColor(hsv));
                    } else if (colorType.equals("rgb")) {
                        int red = (int) hsv[0];
                        int green = (int) hsv[1];
                        int blue = (int) hsv[2];
                        ivColorSet.setColorFilter(Color.rgb(red, green, blue));
                    }
                } else {
                    ivColorSet.setColorFilter(Color.WHITE);
                }
            } else {
                ivColorSet.setColorFilter(Color.WHITE);
            }
            ivColorSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the stored colour when it has exactly three parts,
                    // otherwise on red.
                    String colorType = device.capabilities.optString("color_type");
                    String strColor = device.status.optString("color");
                    int color1 = Color.RED;
                    String[] ps = strColor.split(",");
                    if (ps.length == 3) {
                        float[] hsv = new float[3];
                        hsv[0] = Integer.parseInt(ps[0]);
                        hsv[1] = Integer.parseInt(ps[1]);
                        hsv[2] = Integer.parseInt(ps[2]);
                        if (colorType.equals("hsl") || colorType.equals("hsv")) {
                            hsv[1] = hsv[1] / 100f;
                            hsv[2] = hsv[2] / 100f;
                            color1 = Color.HSVToColor(hsv);
                        } else if (colorType.equals("rgb")) {
                            color1 = Color.rgb((int) hsv[0], (int) hsv[1], (int) hsv[2]);
                        }
                    }

                    ColorPickerDialog d = new ColorPickerDialog(EditScheduleCustomActivity.this);
                    d.setColor(color1);
                    d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                        // Picking a colour drops the colour temperature: slider to 0 and
                        // colorTemperature to -1. For hsv or hsl it stores hue, saturation times
                        // 100 and a fixed 100, so {200, 0.5, 0.8} gives "200,50,100". For rgb the
                        // channels come from the packed colour int, so 0xFF336699 gives
                        // "51,102,153". Any other color_type stores "0,0,0". state is not changed.
                        @Override
                        public void onColorChanged(float[] hsv) {
                            try {
                                sb_color_temperature.setProgress(0);
                                int color2 = Color.HSVToColor(hsv);
                                ivColorSet.setColorFilter(color2);

                                int[] vals = new int[3];
                                if (colorType.equals("hsl") || colorType.equals("hsv")) {
                                    vals[0] = (int) hsv[0];
                                    vals[1] = (int) (hsv[1] * 100);
                                    vals[2] = (int) (100);
                                } else if (colorType.equals("rgb")) {

                                    vals[0] = (color2 & 0xFF0000) >> 16;
                                    vals[1] = (color2 & 0x00FF00) >> 8;
                                    vals[2] = (color2 & 0x0000FF);
                                }
                                device.status.put("colorTemperature", -1);

                                device.status.put("color", vals[0] + "," + vals[1] + "," + vals[2]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    d.show();
                }
            });
        } else {
            ivColorSet.setVisibility(View.GONE);
        }
    }

    /**
     * Same name label and local state toggle as bindSwitchItem, bound to this layout's own views.
     */
    private void bindFanItem(View view, final Device device) {
        final TextView tvitemstate = (TextView) ViewFinder.find(view, 2131231949);
        tvitemstate.setText(device.getName());
        final ImageView ImageState = (ImageView) ViewFinder.find(view, 2131231146);
        if (device.status.optInt("state") == 1) {
            ImageState.setImageResource(2131165848);
        } else {
            ImageState.setImageResource(2131165847);
        }
        ImageState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        ImageState.setImageResource(2131165848);
                    } else {
                        device.status.put("state", 0);
                        ImageState.setImageResource(2131165847);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Local state toggle with its own image pair; also hides a RelativeLayout of the inflated
     * layout.
     */
    private void bindCurtainItem(View view, final Device device) {
        final TextView tvCurtainName_item = (TextView) ViewFinder.find(view, 2131231950);
        tvCurtainName_item.setText(device.getName());
        final ImageView img_curtain = (ImageView) ViewFinder.find(view, 2131231147);
        if (device.status.optInt("state") == 1) {
            img_curtain.setImageResource(2131165846);
        } else {
            img_curtain.setImageResource(2131165845);
        }
        img_curtain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (device.status.optInt("state") == 0) {
                        device.status.put("state", 1);
                        img_curtain.setImageResource(2131165846);
                    } else {
                        device.status.put("state", 0);
                        img_curtain.setImageResource(2131165845);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        RelativeLayout rl_curtain = (RelativeLayout) ViewFinder.find(view, 2131231566);
        rl_curtain.setVisibility(View.GONE);
    }

    /*
     * 设置定时名称
     * */
    private void setupNameRow() {
        // The label shows the current name, which loadTargetObject may already have filled from
        // the device or scene for a new schedule. The row opens an InputDialog prefilled with that
        // name, and the entered text is written to both schedule and the label.
        final TextView nameText = (TextView) findViewById(2131231828);
        if (!TextUtils.isEmpty(schedule.getName())) {
            nameText.setText(schedule.getName());
        }
        View view = findViewById(2131231216);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog dialog = new InputDialog(EditScheduleCustomActivity.this);
                dialog.setDialogTitle("标签");
                dialog.setHint("请输入标签");
                dialog.setText(schedule.getName());
                dialog.setListener(new InputDialog.InputListener() {
                    @Override
                    public void onInput(String inputText) {
                        schedule.setName(inputText);
                        nameText.setText(inputText);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Type 0 schedules target a device; any other type targets a scene. A missing object shows a
     * toast and finishes, but finish does not stop initViews, so the later setup steps still run.
     * A hostObjectId of 0 means the schedule is not yet tied to the host object, so the host-side
     * id is filled in and the name defaults to the object's name. Any exception is printed, and
     * the remaining setup still runs.
     */
    private void loadTargetObject() {
        try {
            if (schedule.getType() == 0) {
                Device device = new DeviceImpl(EditScheduleCustomActivity.this).getDevice(schedule.getObjectId());
                if (device == null) {
                    ToastUtil.show(EditScheduleCustomActivity.this, "设备不存在");
                    finish();
                    return;
                }
                if (schedule.getHostObjectId() == 0) {
                    schedule.setHostObjectId(device.getDeviceId());
                    schedule.setName(device.getName());
                }
                schedule.setObject(device);
                String operation = schedule.getOperation();
                if (!TextUtils.isEmpty(operation)) {
                    // Applies the stored operation onto the device status before the controls are
                    // built, so the controls open on the scheduled values.
                    ProtocolHelper.applyStatusJson(device, operation);
                }
                addDeviceControls(device);
            } else {
                Scene scene = new SceneImpl(EditScheduleCustomActivity.this).findBySceneId(schedule.getObjectId());
                if (scene == null) {
                    ToastUtil.show(EditScheduleCustomActivity.this, "场景不存在");
                    finish();
                    return;
                }
                if (schedule.getHostObjectId() == 0) {
                    schedule.setHostObjectId(scene.getHostSceneId());
                    schedule.setName(scene.getName());
                }
                schedule.setObject(scene);
                showSceneName(scene);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The enable checkbox is shown only when scheduleId is not positive; for existing schedules
     * the row is hidden and the open flag is left as loaded. A new schedule from initPreferences
     * starts with open set to true.
     */
    private void setupEnableCheckbox() {
        LinearLayout enableWrapper = (LinearLayout) findViewById(2131231217);
        if (schedule.getScheduleId() > 0) {
            enableWrapper.setVisibility(View.GONE);
        } else {
            //是否开启
            enableWrapper.setVisibility(View.VISIBLE);
            CheckBox enableBox = (CheckBox) findViewById(2131230846);
            enableBox.setChecked(schedule.isOpen());
            enableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    schedule.setOpen(isChecked);
                }
            });
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initData(Bundle savedInstanceState) {
        // From API 33 the receiver is registered as not exported, so broadcasts sent from outside
        // the app are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(hostReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(hostReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        }
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        // Missing type or objectId extras read as 0. When no stored schedule matches, a new one is
        // built for the same type and objectId with open set to true.
        prefs = AppPreferences.getPreferences(this);
        //定时器(设备+场景)
        int objectType = getIntent().getIntExtra("type", 0);
        int objectId = getIntent().getIntExtra("objectId", 0);
        schedule = new ScheduleImpl(EditScheduleCustomActivity.this).getByTypeAndObject(objectType, objectId);
        if (null == schedule) {
            schedule = new Schedule();
            schedule.setType(objectType);
            schedule.setOpen(true);
            schedule.setObjectId(objectId);
        }

        // A stored hostId of 256 marks the virtual host, which blocks saving in setupSaveButton.
        int selectedHostType = prefs.getInt("hostId", 0);
        if (selectedHostType == 256) {
            virtualHost = true;
        }
    }

    /**
     * Requires schedule from initPreferences. loadTargetObject runs first because it can set the
     * schedule name that setupNameRow then displays.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
    /*定时对象*/
        loadTargetObject();

    /*定时名称*/
        setupNameRow();
    /*  选择时间*/
        setupTimeRow();
    /*  选择星期*/
        setupWeekDays();
    /*是否开启*/
        setupEnableCheckbox();
    /*保存*/
        setupSaveButton();
    }

    @Override
    protected void initLayout() {
        // Sets the screen layout that every later findViewById in this activity searches.
        setContentView(2131427373);
    }


    @Override
    protected void onDestroy() {
        // Matches the registration in initData so the receiver does not outlive the activity.
        unregisterReceiver(hostReceiver);
        super.onDestroy();
    }

    @Override
    protected String getTitleText() {
        // Title text for the edit timer screen.
        return "编辑定时";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }
}
