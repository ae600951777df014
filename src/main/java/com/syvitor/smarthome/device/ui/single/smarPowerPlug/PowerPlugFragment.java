/*
 * Detail screen for a power plug, showing its name, online state and an on/off switch, with
 * schedules enabled. initViews draws from the device status, and updateStatus redraws by frame
 * type, where 0 and 1 set the switch and 144 sets the online label, the same ids
 * PowerPlugResponseParser handles. A tap works out the opposite of the stored state and either
 * sends it or, on a special host, stores it locally.
 */
package com.syvitor.smarthome.device.ui.single.smarPowerPlug;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import parser.DeviceStatusParser;

import schedule.DeviceScheduleFragment;

public class PowerPlugFragment extends DeviceScheduleFragment<PowerPlugDevice> {
    private CheckBox powerSwitch;
    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        this.nameView = (TextView) view.findViewById(R.id.tv_device_name);
        this.statusView = (TextView) view.findViewById(R.id.tv_status);
        this.scheduleIcon = (ImageView) view.findViewById(R.id.iv_schedule);

        powerSwitch = (CheckBox) view.findViewById(R.id.btn_switch);
        powerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any state other than 1, including the initial -1, toggles to 1.
                    int state = device.status.optInt("state")==1?0:1;
                    // The command array carries the new state as its first element. On a special
                    // host nothing is sent and only the stored state changes.
                    if(!isSpecialHost) sendCommand(new int[]{state, 0,0,0},true);
                    else device.status.put("state", state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_power_plug, null);
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new PowerPlugResponseParser();
    }

    @Override
    protected void initViews() {
        this.nameView.setText(this.device.getName());
        if (this.device.status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        // Only state 1 checks the switch, so both -1 and 0 show as off.
        if(this.device.status.optInt("state")==1){
            powerSwitch.setChecked(true);
        }else {
            powerSwitch.setChecked(false);
        }
    }

    @Override
    protected void updateStatus(int cmdId) {
        switch (cmdId){
            case 144:
                if (this.device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                } else {
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
                break;

            // Frame types 0 and 1 are the off and on frames the parser also stores as state; the
            // switch is set from the id itself without reading status again.
            case 0:
                powerSwitch.setChecked(false);
                break;

            case 1:
                powerSwitch.setChecked(true);
                break;
        }
    }

    //如果横竖屏状态是在创建视图后切换，需要在这里面自行处理
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //修改背景板图标大小
        int size = (int) getResources().getDimension(R.dimen.device_list_icon_size_big);
        // Resizes the switch to the big icon dimension after a configuration change, since that
        // resource can differ by orientation.
        ViewGroup.LayoutParams params = this.powerSwitch.getLayoutParams();
        params.height = size;
        params.width = size;
        this.powerSwitch.setLayoutParams(params);
    }

    @Override
    protected boolean supportsSchedule() {
        return true;
    }
}
