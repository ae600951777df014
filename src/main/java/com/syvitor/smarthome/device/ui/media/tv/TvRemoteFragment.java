/*
 * Runs a TV remote screen. It binds the layout's buttons and turns each tap into a four-int
 * command for sendCommand, with the last three ints zero. It repaints the power icon and the
 * online label from the TvDevice status JSON. TvStatusParser writes state and online into that
 * same object and returns the frame type; updateStatus handles the same three types, 0, 1 and 144.
 * When isSpecialHost is set, nothing is sent: the power button flips the stored state itself and
 * the other keys do nothing. onConfigurationChanged resizes the logo and the arrows, so setupView
 * must have bound them first.
 */
package com.syvitor.smarthome.device.ui.media.tv;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvitor.smarthome.R;

import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

public class TvRemoteFragment extends DeviceScheduleFragment<TvDevice> {
    /**
     * The logo and the four arrow buttons are kept as fields because onConfigurationChanged
     * resizes them. The other keys are looked up only to attach a listener.
     */
    private ImageView logo;
    private ImageView powerButton;
    private ImageView upButton;
    private ImageView downButton;
    private ImageView leftButton;
    private ImageView rightButton;
    @Override
    protected boolean supportsSchedule() {
        return true;
    }

    @Override
    protected void setupView(final View v, Bundle state) {
        nameView = v.findViewById(R.id.device_nameValue);
        statusView = v.findViewById(R.id.device_statusValue);
        scheduleIcon=v.findViewById(R.id.schedule_icon);
        logo = v.findViewById(R.id.remote_logo);
        powerButton = v.findViewById(R.id.remote_power_button);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The next power code is the opposite of the stored state: state 1 gives 0,
                    // and any other value, including the initial 0, gives 1.
                    int cmdCode = ((TvDevice) device).status.optInt("state") == 1 ? 0 : 1;
                    if(!isSpecialHost){
                        // Only the power command passes true as the second argument; the shared
                        // key listener below passes false.
                        sendCommand(new int[]{cmdCode,0,0,0},true);
                    }else{
                        ((TvDevice) device).status.put("state",cmdCode);
                        updateStatus(cmdCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // One listener serves all eleven keys and maps the clicked view's id to a fixed command
        // code. The code is sent as the first of four ints.
        View.OnClickListener clickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSpecialHost){
                    // -1 marks an id with no mapping, so a view outside the switch sends nothing.
                    int cmd=-1;
                    switch (v.getId()){
                        case R.id.remote_up:
                            cmd = 17;
                            break;
                        case R.id.remote_down:
                            cmd = 8;
                            break;
                        case R.id.remote_left:
                            cmd = 5;
                            break;
                        case R.id.remote_right:
                            cmd = 7;
                            break;
                        case R.id.remote_ok:
                            cmd = 16;
                            break;
                        case R.id.remote_menu:
                            cmd = 9;
                            break;
                        case R.id.remote_return:
                            cmd = 4;
                            break;
                        case R.id.remote_add_channel:
                            cmd = 2;
                            break;
                        case R.id.remote_sub_channel:
                            cmd = 6;
                            break;
                        case R.id.remote_add_voice:
                            cmd = 3;
                            break;
                        case R.id.remote_mute:
                            cmd = 34;
                            break;
                    }
                    if(cmd!=-1)sendCommand(new int[]{cmd,0,0,0},false);
                }
            }
        };
        upButton = v.findViewById(R.id.remote_up);
        upButton.setOnClickListener(clickListener);
        downButton = v.findViewById(R.id.remote_down);
        downButton.setOnClickListener(clickListener);
        leftButton = v.findViewById(R.id.remote_left);
        leftButton.setOnClickListener(clickListener);
        rightButton = v.findViewById(R.id.remote_right);
        rightButton.setOnClickListener(clickListener);
        // These keys are looked up only to attach the shared listener, and no reference to them is
        // kept.
        v.findViewById(R.id.remote_ok).setOnClickListener(clickListener);
        v.findViewById(R.id.remote_menu).setOnClickListener(clickListener);
        v.findViewById(R.id.remote_return).setOnClickListener(clickListener);
        v.findViewById(R.id.remote_add_channel).setOnClickListener(clickListener);
        v.findViewById(R.id.remote_sub_channel).setOnClickListener(clickListener);
        v.findViewById(R.id.remote_add_voice).setOnClickListener(clickListener);
        v.findViewById(R.id.remote_mute).setOnClickListener(clickListener);
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        // The layout is inflated without a parent, so layout_* attributes on its root element are
        // not applied at this point.
        return inflater.inflate(R.layout.remote_tv,null);
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new TvStatusParser();
    }

    @Override
    protected void initViews() {
        // Paints the whole view from the current status. optInt returns 0 for a missing key, so a
        // status without online reads as offline, and one without state shows the closed icon.
        nameView.setText(device.getName());
        if (((TvDevice) device).status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }

        if(((TvDevice)device).status.optInt("state")==1){
            powerButton.setImageResource(R.drawable.room_open);
        }else{
            powerButton.setImageResource(R.drawable.room_close);
        }
    }

    @Override
    protected void updateStatus(int cmdCode) {
        // Repaints only what a frame type touches. Types 0 and 1 switch the power icon, and 144
        // refreshes the online label from the value kept in status. Any other code changes
        // nothing.
        switch (cmdCode) {
            case 0:
                powerButton.setImageResource(R.drawable.room_close);
                break;
            case 1:
                powerButton.setImageResource(R.drawable.room_open);
                break;
            case 144:
                if (((TvDevice) device).status.optInt("online") == 1) {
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
        //调整logo大小
        int logoSize = (int) getResources().getDimension(R.dimen.logo_size);
        ViewGroup.LayoutParams params1 = logo.getLayoutParams();
        params1.height = logoSize;
        params1.width = logoSize;
        logo.setLayoutParams(params1);
        //调整上下左右
        int i;
        // One margin value pushes each arrow in from its own edge: up from the top, down from the
        // bottom, left from the left and right from the right. The casts need the arrows to sit in
        // a RelativeLayout.
        i = (int) getResources().getDimension(R.dimen.remote_margin);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) upButton.getLayoutParams();
        params.setMargins(0, i, 0, 0);
        upButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) downButton.getLayoutParams();
        params.setMargins(0, 0, 0, i);
        downButton.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
        params.setMargins(i, 0, 0, 0);
        leftButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        params.setMargins(0, 0, i, 0);
        rightButton.setLayoutParams(params);
    }
}
