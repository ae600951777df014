/*
 * Displays one sensor's name, online state, reading, battery level and enable switch. initViews
 * draws all of these from the device's status, properties and capabilities JSON and registers
 * statusReceiver. updateStatus redraws only the item tied to one command id, and the receiver
 * rewrites the reading line when a host reply for this device arrives. Tapping the reading opens
 * the event list, newest first, and tapping the power icon toggles enable either by command or
 * locally. The receiver registered in initViews is released in onDestroyView, and
 * receiverRegistered tracks whether it is registered.
 */
package com.syvitor.smarthome.device.ui.sensor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.views.BatteryView;

import dialog.EventListDialog;

import parser.DeviceStatusParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import schedule.DeviceScheduleFragment;

/**
 * 传感器控制详情界面
 */
public class SensorDetailFragment extends DeviceScheduleFragment<SensorDevice> {
    private TextView valueText, batteryText;
    private BatteryView batteryView;
    private LinearLayout powerLayout;
    private ImageView powerIcon, deviceIcon;
    /**
     * Set once the receiver is registered in initViews and cleared when it is unregistered, so
     * onDestroyView only unregisters a registered receiver; unregistering one that is not
     * registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    /**
     * Handles host-operation broadcasts, but acts only on command 19 with result 0, and only when
     * the JSON reply names this device, so replies for other devices are ignored.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to command 0 and result -1, which match no handled case, so
            // such intents do nothing.
            int cmdType = intent.getIntExtra("cmdId", 0);
            int result = intent.getIntExtra("result", -1);
            switch (cmdType) {
                case 19:
                    if (result == 0) {
                        try {
                            String response = intent.getStringExtra("data");
                            JSONObject jsonObject = new JSONObject(response);
                            // The reply must have type "device" and an id equal to this device's
                            // id.
                            if ("device".equals(jsonObject.optString("type")) && jsonObject.optInt("id") == device.getDeviceId()) {
                                // The cached properties are replaced by the reply's when it has
                                // them, so the name and unit shown below come from this reply.
                                JSONObject properties = jsonObject.optJSONObject("properties");
                                if (properties != null) device.properties = properties;
                                String valueName = device.properties.optString("valueName"); //数值名称
                                String valueUnit = device.properties.optString("valueUnit");//数值单位

                                String text;
                                // The reading comes from the cached status rather than the reply;
                                // a value of -100 or lower means no reading, so value 23 with unit
                                // % gives "name: 23 %" and value -100 gives "name: -- %".
                                if (device.status.optInt("value") > -100) {
                                    text = valueName + ": " + device.status.optString("value") + " " + valueUnit;
                                } else {
                                    text = valueName + ": -- " + valueUnit;
                                }
                                valueText.setText(text);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 显示事件列表
     */
    private void showEvents() {
        // A null event list is replaced by an empty one stored on the device, so the loop, the
        // sort and the dialog always get a list.
        if (this.device.getEvents() == null) this.device.setEvents(new ArrayList<>());
        // For types 80, 82, 88, 84 and 85 every event's state message is blanked before display;
        // events of other types keep theirs.
        for (SensorEvent event : this.device.getEvents()) {
            switch (this.device.getType()) {
                case 80:
                case 82:
                case 88:
                case 84:
                case 85:
                    event.setStateMsg("");
                    break;
            }
        }
        // Sorts the device's own list in place, newest first: with o1 at time 100 and o2 at 200,
        // Long.compare(200, 100) is positive, so the event at 100 goes after the one at 200.
        Collections.sort(this.device.getEvents(), new Comparator<SensorEvent>() {
            @Override
            public int compare(SensorEvent o1, SensorEvent o2) {
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });

        // The dialog receives the same list object that was just sorted.
        new EventListDialog(this.requireActivity(), this.device.getEvents()).show();
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        this.nameView = (TextView) view.findViewById(R.id.tv_device_name);
        this.statusView = (TextView) view.findViewById(R.id.tv_status);
        this.scheduleIcon = (ImageView) view.findViewById(R.id.iv_schedule);
        this.deviceIcon = (ImageView) view.findViewById(R.id.iv_device_icon);

        // The reading line also works as the button that opens the event list.
        this.valueText = (TextView) view.findViewById(R.id.tv_value);
        //查看事件
        this.valueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEvents();
            }
        });
        this.batteryText = (TextView) view.findViewById(R.id.tv_battery);
        this.batteryView = (BatteryView) view.findViewById(R.id.batteryView);

        this.powerLayout = (LinearLayout) view.findViewById(R.id.layout_power);
        this.powerIcon = (ImageView) view.findViewById(R.id.iv_power);
        this.powerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Toggles between 1 and 0: any enable value other than 1, including a missing
                    // key, becomes 1.
                    int state = device.status.optInt("enable") == 1 ? 0 : 1;
                    // On a normal host the new state is only sent with command 122 and the local
                    // status is left unchanged here. On a special host the state is written into
                    // status directly and updateStatus(122) redraws the icon at once.
                    if (!isSpecialHost) sendCommand(new int[]{
                            122, state, 0, 0
                    }, true);
                    else {
                        device.status.put("enable", state);
                        updateStatus(122);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_sensor_detail, null);
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new SensorStatusParser();
    }

    @SuppressLint({"WrongConstant", "InlinedApi"})
    @Override
    protected void initViews() {
        // From API 33 an export flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver; the SuppressLint above covers that
        // constant.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            requireActivity().registerReceiver(statusReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        else requireActivity().registerReceiver(statusReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        receiverRegistered = true;

        this.nameView.setText(this.device.getName());
        // Only online == 1 counts as online; a missing key or any other value shows offline in
        // red.
        if (this.device.status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        String text = "";
        String valueName = "";
        String valueUnit = "";
        // Gives a fixed label and unit to four types; type 85 and any other type leave both empty
        // here.
        switch (this.device.getType()) {
            case 80:
                text = "湿度";
                valueUnit = "%";
                break;
            case 82:
                text = "照度";
                valueUnit = "lux";
                break;
            case 88:
                text = "温度";
                valueUnit = "℃";
                break;
            case 84:
                text = "噪音";
                valueUnit = "dB";
                break;
        }
        // Every type except 85 takes this branch with the fixed label and unit, so a type outside
        // the four named ones shows only the value and separators.
        switch (this.device.getType()) {
            case 80:
            case 82:
            case 88:
            case 84:
            default:
                if (this.device.status.optInt("value") > -100) {
                    text += ": " + this.device.status.optString("value") + " " + valueUnit;
                } else {
                    text += ": -- " + valueUnit;
                }
                this.valueText.setText(text);
                break;

            // Type 85 takes its label and unit from the device properties, using -- for each one
            // that is missing or empty; for example, an empty name and unit with value 23 shows
            // "--: 23 --".
            case 85:
                valueName = this.device.properties.optString("valueName");
                valueUnit = this.device.properties.optString("valueUnit");
                if (TextUtils.isEmpty(valueName)) {
                    valueName = "--";
                }
                if (TextUtils.isEmpty(valueUnit)) {
                    valueUnit = "--";
                }
                if (this.device.status.optInt("value") > -100) {
                    text = valueName + ": " + this.device.status.optString("value") + " " + valueUnit;
                } else {
                    text = valueName + ": -- " + valueUnit;
                }
                this.valueText.setText(text);
                break;
        }
        // The battery views appear only when the capability is true; the status value is shown as
        // a percent, so 87 gives "87%", and the same value is passed to BatteryView.
        if (this.device.capabilities.optBoolean("has_batteryVoltage")) {
            this.batteryText.setVisibility(View.VISIBLE);
            this.batteryView.setVisibility(View.VISIBLE);
            batteryText.setText(this.device.status.optInt("batteryVoltage") + "%");
            batteryView.setPower(this.device.status.optInt("batteryVoltage"));
        } else {
            this.batteryText.setVisibility(View.GONE);
            this.batteryView.setVisibility(View.GONE);
        }
        // The power row appears only for devices with the set_disable capability; enable == 1
        // shows the open icon and anything else the closed one.
        if (this.device.capabilities.optBoolean("set_disable")) {
            this.powerLayout.setVisibility(View.VISIBLE);
            if (this.device.status.optInt("enable") == 1) {
                this.powerIcon.setImageResource(R.mipmap.open);
            } else {
                this.powerIcon.setImageResource(R.mipmap.close);
            }
        } else {
            this.powerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateStatus(int cmdId) {
        String text = "";
        // Each command id redraws only its own item. The reading ids act only when the device type
        // matches (138 for 80, 124 for 82, 141 for 88, 127 for 85, 126 for 84), and any other id
        // changes nothing.
        switch (cmdId) {
            case 122:
                if (this.device.status.optInt("enable") == 1) {
                    this.powerIcon.setImageResource(R.mipmap.open);
                } else {
                    this.powerIcon.setImageResource(R.mipmap.close);
                }
                break;

            case 138:
                if (this.device.getType() == 80) {
                    text = "湿度: " + shownValue(this.device.status.optInt("value")) + " %";
                    this.valueText.setText(text);
                }
                break;

            case 124:
                if (this.device.getType() == 82) {
                    text = "照度: " + shownValue(this.device.status.optInt("value")) + " lux";
                    this.valueText.setText(text);
                }
                break;

            case 141:
                if (this.device.getType() == 88) {
                    // Temperature passes the value as a string, so a value such as 23.5 keeps its
                    // fraction, whereas optInt in the other cases would give 23.
                    text = "温度: " + shownValue(this.device.status.optString("value")) + " ℃";
                    this.valueText.setText(text);
                }
                break;

            case 127:
                if (this.device.getType() == 85) {
                    String valueName = this.device.properties.optString("valueName");
                    String valueUnit = this.device.properties.optString("valueUnit");
                    if (TextUtils.isEmpty(valueName)) {
                        valueName = "--";
                    }
                    if (TextUtils.isEmpty(valueUnit)) {
                        valueUnit = "--";
                    }
                    text = valueName + ": " + shownValue(this.device.status.optInt("value")) + " " + valueUnit;
                    this.valueText.setText(text);
                }
                break;

            case 126:
                if (this.device.getType() == 84) {
                    text = "噪音: " + shownValue(this.device.status.optInt("value")) + " db";
                    this.valueText.setText(text);
                }
                break;

            // Battery is redrawn from status the same way as in initViews.
            case 145:
                batteryText.setText(this.device.status.optInt("batteryVoltage") + "%");
                batteryView.setPower(this.device.status.optInt("batteryVoltage"));
                break;

            case 144:
                if (this.device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                } else {
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
                break;
        }
    }

    /**
     * Returns "--" when the value is -100 or below (no reading), otherwise the given value.
     */
    private String shownValue(Object value) {
        // The check reads the cached status value, not the argument, so the argument only decides
        // how a present reading is printed: the string form keeps decimals, the int form drops
        // them.
        return this.device.status.optInt("value") > -100 ? String.valueOf(value) : "--";
    }

    @Override
    public void onDestroyView() {
        if (receiverRegistered) {
            requireActivity().unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
        super.onDestroyView();
    }

    //如果横竖屏状态是在创建视图后切换，需要在这里面自行处理
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //修改背景板图标大小
        int size = (int) getResources().getDimension(R.dimen.device_list_icon_size);
        // The icon size is read again after a configuration change because the dimension resource
        // can differ between orientations; only the width and height of the existing layout params
        // change.
        ViewGroup.LayoutParams params = this.deviceIcon.getLayoutParams();
        params.height = size;
        params.width = size;
        this.deviceIcon.setLayoutParams(params);
    }
}
