/*
 * Shows a power amplifier's name, online label and power toggle, and keeps them in step with the
 * device's JSON status. A toggle click either sends a power command or, for a special host, writes
 * the new state into the status. PowerAmplifierParser decodes frames into that status, and
 * updateStatus refreshes the views for frame codes 0, 1 and 0x90. setupView looks up the views
 * that initViews, updateStatus and onConfigurationChanged use.
 */
package com.syvitor.smarthome.device.ui.media.powerAmplifier;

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

public class PowerAmplifierFragment extends DeviceScheduleFragment<PowerAmplifierDevice> {

    /**
     * Shown checked exactly when the status state is 1.
     */
    private CheckBox powerCheckBox;

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        nameView = (TextView)view.findViewById(R.id.device_name);
        statusView = (TextView)view.findViewById(R.id.device_status);
        scheduleIcon = (ImageView)view.findViewById(R.id.schedule_icon);
        powerCheckBox = (CheckBox)view.findViewById(R.id.amplifierPowerBtn);
        powerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The toggle is computed from the stored state, not from the checkbox: state 1
                    // gives 0, and any other value, including a missing key that optInt reads as
                    // 0, gives 1.
                    int newState = 1;
                    if(device.status.optInt("state") == 1){
                        newState = 0;
                    }
                    // For a special host no command is sent and only the local status changes; the
                    // CheckBox has already flipped its own checked mark before this listener runs.
                    if(!isSpecialHost){
                        // The new state goes first in the four-value command, and this branch does
                        // not write the status itself.
                        sendCommand(new int[]{newState, 0, 0, 0}, true);
                    }else{
                        device.status.put("state", newState);
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.ct_sr_poweramplifier_ui, null);
        return view;
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new PowerAmplifierParser();
    }

    @Override
    protected void initViews() {
        nameView.setText(device.getName());
        // 初始化状态显示
        int mState = device.status.optInt("online");
        if(mState == 1){
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        }else{
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        boolean isChecked = (device.status.optInt("state")==1);
        powerCheckBox.setChecked(isChecked);
    }

    @Override
    protected void updateStatus(int dcmd) {
        // Codes match those PowerAmplifierParser handles: 0 and 1 set the toggle off and on, and
        // 0x90 redraws the online label from the status online value; any other code changes
        // nothing.
        switch(dcmd){
            case 0:
                powerCheckBox.setChecked(false);
                break;
            case 1:
                powerCheckBox.setChecked(true);
                break;
            case 0x90:
                if(device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                }else{
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
                break;
        }
    }

    @Override
    protected boolean supportsSchedule() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Reloads the button size for the new configuration; getDimension returns pixels as a
        // float, truncated here, and the same value is used for width and height so the button
        // stays square.
        int width = (int)getResources().getDimension(R.dimen.midButtonWidth);
        ViewGroup.LayoutParams  ps= powerCheckBox.getLayoutParams();

        ps.height = width;
        ps.width = width;
        powerCheckBox.setLayoutParams(ps);
    }
}
