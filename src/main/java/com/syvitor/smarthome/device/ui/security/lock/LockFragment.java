/*
 * Runs a lock screen built around one check box. A tap sends the opposite of the stored state as a
 * command, and the box and online label are repainted from the LockDevice status JSON.
 * LockStatusParser writes state and online into that same object; updateStatus handles its codes
 * 0, 1 and 144. With isSpecialHost set, a tap only rewrites the stored state and sends nothing.
 */
package com.syvitor.smarthome.device.ui.security.lock;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.syvitor.smarthome.R;

import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

public class LockFragment extends DeviceScheduleFragment<LockDevice> {

    private CheckBox lockSwitch;

    @Override
    protected boolean supportsSchedule() {
        return true;
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        this.nameView = view.findViewById(R.id.device_nameValue);
        this.statusView = view.findViewById(R.id.device_statusValue);
        scheduleIcon = view.findViewById(R.id.schedule_icon);
        this.lockSwitch = view.findViewById(R.id.lock_switch);
        // A CheckBox flips its own checked mark on click. initViews or updateStatus sets it again
        // from the stored state or the frame code.
        this.lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cmdCode = 0;
                try {
                    // State 1 gives 0, and any other value, including the initial -1, gives 1.
                    cmdCode = ((LockDevice) device).status.optInt("state") == 1 ? 0 : 1;
                    if(!isSpecialHost){
                        sendCommand(new int[]{cmdCode,0,0,0},true);
                    }else{
                        ((LockDevice) device).status.put("state",cmdCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
     }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.device_security_lock,null);
    }

    @Override
    protected DeviceStatusParser<LockDevice> createStatusResolver() {
        return new LockStatusParser();
    }

    @Override
    protected void initViews() {
        nameView.setText(device.getName());
        if (((LockDevice) device).status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        // The box is checked only for state 1, so both -1 and 0 leave it unchecked.
        lockSwitch.setChecked(((LockDevice) device).status.optInt("state") == 1);
    }

    @Override
    protected void updateStatus(int cmdCode) {
        // Codes 0 and 1 set the box directly without reading status. 144 refreshes the online
        // label from the value kept in status, and other codes are ignored.
        switch (cmdCode) {
            case 0:
                lockSwitch.setChecked(false);
                break;
            case 1:
                lockSwitch.setChecked(true);
                break;
            case 144:
                if (((LockDevice) device).status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                } else {
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The switch takes its size from the power_button_size dimension, read again for the new
        // configuration, and stays square.
        int size = (int) getResources().getDimension(R.dimen.power_button_size);
        ViewGroup.LayoutParams param = lockSwitch.getLayoutParams();
        param.height = param.width = size;
        lockSwitch.setLayoutParams(param);
    }
}
