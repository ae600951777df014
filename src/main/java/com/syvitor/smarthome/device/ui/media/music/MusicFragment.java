/*
 * Control screen for one MusicDevice. setupView binds the buttons, and initViews draws the name,
 * online text, power icon and control visibility from the device's JSON. updateStatus redraws for
 * a status code; the codes it handles, 144, 0 and 1, are the frame types MusicStatusParser acts
 * on, and the click handlers pass 0 or 1 directly. On a normal host, clicks send numeric commands
 * through sendCommand; when isSpecialHost is set, power and play only toggle the local "state"
 * field and redraw. The play button also serves as a spinning indicator while state is 1.
 */
package com.syvitor.smarthome.device.ui.media.music;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

public class MusicFragment extends DeviceScheduleFragment<MusicDevice> {
    private ImageView powerButton;
    private ImageView playButton;
    private ImageView muteButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView albumArt;
    /**
     * Shared by initViews and updateStatus; starting it on the play button makes the button rotate
     * while the device is on.
     */
    private Animation rotateAnimation;
    private RelativeLayout volumeLayout;

    @Override
    protected void onPreSetup() {
        super.onPreSetup();
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_constant);
        // A linear interpolator keeps the rotation speed even, with no easing at the start and end
        // of each cycle.
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        nameView = (TextView) view.findViewById(R.id.tv_name);
        statusView = (TextView) view.findViewById(R.id.tv_status);
        scheduleIcon = (ImageView) view.findViewById(R.id.iv_schedule);

        powerButton = (ImageView) view.findViewById(R.id.iv_power);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A state of 1 toggles to 0; any other value, including the default 0, toggles
                    // to 1.
                    int state = device.status.optInt("state") == 1 ? 0 : 1;
                    // Normal hosts only send the command and leave status untouched here. Special
                    // hosts change status locally and reuse state as the updateStatus code, which
                    // matches its cases 0 and 1.
                    if (!isSpecialHost)
                        sendCommand(new int[]{state, 0, 0, 0}, true);
                    else {
                        device.status.put("state", state);
                        updateStatus(state);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // One listener serves play, mute, next, previous, plus and minus, told apart by view id;
        // plus and minus are not kept in fields.
        View.OnClickListener removeFMTunerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSpecialHost) {
                    // A value of -1 marks a view id with no command, so nothing is sent for it.
                    int option = -1;
                    switch (v.getId()) {
                        case R.id.iv_play:
                            // Play sends the same toggled on/off value as the power button,
                            // computed from "state".
                            option = device.status.optInt("state") == 1 ? 0 : 1;
                            break;
                        case R.id.iv_mute:
                            option = 4;
                            break;
                        case R.id.iv_next:
                            option = 23;
                            break;
                        case R.id.iv_pre:
                            option = 24;
                            break;
                        case R.id.iv_plus:
                            option = 2;
                            break;
                        case R.id.iv_minus:
                            option = 3;
                            break;
                    }
                    if (option != -1) {
                        // Unlike the power button, these commands pass false as sendCommand's
                        // second argument.
                        sendCommand(new int[]{option, 0, 0, 0}, false);
                    }
                } else if (v.getId() == R.id.iv_play) {
                    try {
                        int state = device.status.optInt("state") == 1 ? 0 : 1;
                        device.status.put("state", state);
                        updateStatus(state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        albumArt = (ImageView) view.findViewById(R.id.iv_album_art);
        playButton = (ImageView) view.findViewById(R.id.iv_play);
        playButton.setOnClickListener(removeFMTunerOnClickListener);
        volumeLayout = (RelativeLayout) view.findViewById(R.id.rl_volume);
        view.findViewById(R.id.iv_plus).setOnClickListener(removeFMTunerOnClickListener);
        view.findViewById(R.id.iv_minus).setOnClickListener(removeFMTunerOnClickListener);
        muteButton = (ImageView) view.findViewById(R.id.iv_mute);
        muteButton.setOnClickListener(removeFMTunerOnClickListener);
        nextButton = (ImageView) view.findViewById(R.id.iv_next);
        nextButton.setOnClickListener(removeFMTunerOnClickListener);
        previousButton = (ImageView) view.findViewById(R.id.iv_pre);
        previousButton.setOnClickListener(removeFMTunerOnClickListener);
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.media_music_layout, null);
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new MusicStatusParser();
    }

    @Override
    protected void initViews() {
        nameView.setText(device.getName());
        // Any online value other than 1, such as the default 0, is drawn as offline in red.
        if (device.status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        // The off branch only swaps the icon and does not clear the animation; updateStatus(0) is
        // what stops the rotation.
        if (device.status.optInt("state") == 1) {
            powerButton.setImageResource(R.mipmap.scene_control_button_green);
            playButton.startAnimation(rotateAnimation);
        } else
            powerButton.setImageResource(R.mipmap.scene_control_button);
        // Each control's visibility follows one capability flag, and skip governs next and
        // previous together.
        if (device.capabilities.optBoolean("ramp_volume")) {
            volumeLayout.setVisibility(View.VISIBLE);
        } else {
            volumeLayout.setVisibility(View.GONE);
        }
        if (device.capabilities.optBoolean("mute")) {
            muteButton.setVisibility(View.VISIBLE);
        } else {
            muteButton.setVisibility(View.GONE);
        }
        if (device.capabilities.optBoolean("skip")) {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateStatus(int status) {
        // Codes other than 144, 0 and 1 leave the views as they are.
        switch (status) {
            case 144:
                if (device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                } else {
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
                break;
            case 0:
                powerButton.setImageResource(R.mipmap.scene_control_button);
                playButton.clearAnimation();
                break;
            case 1:
                powerButton.setImageResource(R.mipmap.scene_control_button_green);
                playButton.startAnimation(rotateAnimation);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getDimension returns pixels as a float from the new configuration's resources, cast down
        // to int. The same value is used for width and height, so both views stay square.
        int length = (int) getResources().getDimension(R.dimen.music_album_art_width);
        ViewGroup.LayoutParams params = albumArt.getLayoutParams();
        params.height = length;
        params.width = length;
        albumArt.setLayoutParams(params);

        length = (int) getResources().getDimension(R.dimen.music_album_art_play_button_width);
        params = playButton.getLayoutParams();
        params.height = length;
        params.width = length;
        playButton.setLayoutParams(params);
    }

    @Override
    protected boolean supportsSchedule() {
        return true;
    }
}
