/*
 * Shows a projector's name, online label and power toggle, driven by the device's JSON status.
 * Clicking the toggle sends an on or off command, or for a special host writes the new state
 * straight into the status. ProjectorParser turns frames into status changes, and updateStatus
 * mirrors frame codes 0, 1 and 0x90 onto the toggle and label. setupView finds every view that
 * initViews, updateStatus and onConfigurationChanged later use.
 */
package com.syvitor.smarthome.device.ui.media.projector;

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

public class ProjectorFragment extends DeviceScheduleFragment<ProjectorDevice> {

    /**
     * Checked exactly when the status state is 1.
     */
    private CheckBox powerCheckBox;

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        nameView = (TextView)view.findViewById(R.id.device_name);
        statusView = (TextView)view.findViewById(R.id.device_status);
        scheduleIcon = (ImageView)view.findViewById(R.id.schedule_icon);
        powerCheckBox = (CheckBox)view.findViewById(R.id.powerBtn);
        powerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Starting from the stored state, 1 becomes 0 and anything else becomes 1; the
                    // initial -1 and a missing key (read as 0 by optInt) both give 1.
                    int newState = 1;
                    if(device.status.optInt("state") == 1){
                        newState = 0;
                    }
                    // Only the non-special path sends a command; a special host gets just the
                    // status write, while the CheckBox has already toggled its own mark on click.
                    if(!isSpecialHost){
                        // The state leads the four-value command; the status is not written on
                        // this path.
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
        View view = inflater.inflate(R.layout.ct_sr_projector_ui, null);
        return view;
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new ProjectorParser();
    }

    @Override
    protected void initViews() {
        nameView.setText(device.getName());
        // 初始化状态显示
        if(device.status.optInt("online") == 1){
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        }else{
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        // Same rule for power: only state 1 checks the toggle, so -1 starts it unchecked.
        if(device.status.optInt("state") == 1){
            powerCheckBox.setChecked(true);
        }else{
            powerCheckBox.setChecked(false);
        }
    }

    @Override
    protected void updateStatus(int dcmd) {
        // Follows ProjectorParser's codes: 0 unchecks, 1 checks, 0x90 redraws the online label
        // from the status; other codes leave the views alone.
        switch (dcmd) {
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
        // Re-reads the dimension because it may resolve differently under the new configuration;
        // the float pixel size is truncated and applied to both sides.
        int width = (int)getResources().getDimension(R.dimen.midButtonWidth);
        ViewGroup.LayoutParams  ps= powerCheckBox.getLayoutParams();

        ps.height = width;
        ps.width = width;
        powerCheckBox.setLayoutParams(ps);
    }
}
