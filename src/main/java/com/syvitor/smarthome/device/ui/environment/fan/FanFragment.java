/*
 * Fan control screen. setupView finds the views and attaches click handlers. initViews paints the
 * name, online text, power box and optional controls from the device's status and capabilities.
 * updateStatus refreshes part of the screen for the frame type that FanStatusParser returns.
 * Clicks either send a command or, when isSpecialHost is set, change only the local status.
 */
package com.syvitor.smarthome.device.ui.environment.fan;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import com.syvitor.smarthome.R;
import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

public class FanFragment extends DeviceScheduleFragment<FanDevice> {

    private CheckBox powerCheckBox;

    private ImageView shakeView;

    private ImageView speedUpView;

    private ImageView speedDownView;

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.layout_device_fan, null);
    }

    @Override
    protected boolean supportsSchedule() {
        return true;
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new FanStatusParser();
    }

    @Override
    protected void initViews() {
        // Uses views assigned in setupView, so setupView must already have run or these calls
        // throw.
        nameView.setText(device.getName());
        // optInt gives 0 for a missing key, and the initial -1 also fails the check, so the screen
        // shows offline until a 0x90 frame stores 1.
        if (device.status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(0xff00ff00);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(0xffff0000);
        }

        //开关状态
        if (device.status.optInt("state") == 1) {
            powerCheckBox.setChecked(true);
        } else {
            powerCheckBox.setChecked(false);
        }

        //是否支持抖头
        if (device.capabilities.optBoolean("shake")) {
            shakeView.setVisibility(View.VISIBLE);
        } else {
            shakeView.setVisibility(View.GONE);
        }

        //是否支持升降速
        if (device.capabilities.optBoolean("ramp_windSpeed")) {
            speedUpView.setVisibility(View.VISIBLE);
            speedDownView.setVisibility(View.VISIBLE);
        } else {
            speedUpView.setVisibility(View.GONE);
            speedDownView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {

        nameView = view.findViewById(R.id.name);
        statusView = view.findViewById(R.id.status);
        scheduleIcon = view.findViewById(R.id.schedule);

        powerCheckBox = view.findViewById(R.id.power);
        powerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Toggles from the stored state: 1 gives 0, while 0, -1 or any other value
                    // gives 1.
                    int value = 0;
                    if (device.status.optInt("state") == 1) value = 0;
                    else value = 1;
                    if (!isSpecialHost) {
                        // Only the command is sent here; the stored state is not written and
                        // changes only when a parsed frame updates it.
                        sendCommand(new int[]{value, 0, 0, 0}, true);
                    } else {
                        // Without a device link, writes the new state and reuses updateStatus:
                        // value 0 or 1 matches its 0x00 or 0x01 case and sets the check box.
                        device.status.put("state", value);
                        updateStatus(value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        shakeView = view.findViewById(R.id.shake);
        shakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSpecialHost) {
                    // The shake and speed buttons send fixed codes and do nothing at all when
                    // isSpecialHost is set.
                    sendCommand(new int[]{70, 0, 0, 0}, false);
                }
            }
        });
        speedUpView = view.findViewById(R.id.speedUp);
        speedUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSpecialHost) {
                    sendCommand(new int[]{81, 0, 0, 0}, false);
                }
            }
        });
        speedDownView = view.findViewById(R.id.speedDown);
        speedDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSpecialHost) {
                    sendCommand(new int[]{80, 0, 0, 0}, false);
                }
            }
        });

    }

    @Override
    protected void updateStatus(int type) {
        // type is the frame type returned by FanStatusParser.parse; the wind-speed frame 0x41 and
        // any other type leave the views unchanged.
        switch (type) {

            //开关状态
            case 0x00:
                powerCheckBox.setChecked(false);
                break;
            case 0x01:
                powerCheckBox.setChecked(true);
                break;

            //设备在离线
            case 0x90:
                // Reads the online value the parser stored from the same frame.
                if (device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(0xff00ff00);
                } else {
                    statusView.setText("离线");
                    statusView.setTextColor(0xffff0000);
                }

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //设置按钮尺寸
        int size = (int) getResources().getDimension(R.dimen.device_status_ui_width);
        ViewGroup.LayoutParams lp = powerCheckBox.getLayoutParams();
        lp.height = size;
        lp.width = size;
        powerCheckBox.setLayoutParams(lp);

        // The power box gets the large size, while the three small icons share this smaller one.
        int smallSize = (int) getResources().getDimension(R.dimen.device_small_icon_width);
        lp = speedDownView.getLayoutParams();
        lp.height = smallSize;
        lp.width = smallSize;
        speedDownView.setLayoutParams(lp);

        lp = shakeView.getLayoutParams();
        lp.height = smallSize;
        lp.width = smallSize;
        shakeView.setLayoutParams(lp);

        lp = speedUpView.getLayoutParams();
        lp.height = smallSize;
        lp.width = smallSize;
        speedUpView.setLayoutParams(lp);

    }

}
