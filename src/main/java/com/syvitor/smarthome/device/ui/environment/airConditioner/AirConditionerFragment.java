/*
 * Shows and controls one air conditioner. It paints the device's power, mode, set and room
 * temperature, wind speed and air direction from its status and capabilities, and turns taps into
 * four-int arrays passed to sendCommand. setupView binds the main views and their listeners.
 * initViews applies the capabilities and the current status, and updateStatus repaints only the
 * part a signal names, with refreshMode covering mode, power colours, the temperature range and
 * the set point. Wind speed and direction live in popups built the first time they are tapped, so
 * their views stay null until then and are refreshed before each showing. When isSpecialHost is
 * true, taps write the new value straight into device.status instead of sending a command.
 */
package com.syvitor.smarthome.device.ui.environment.airConditioner;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.component.views.XRadioGroup;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.views.TemperatureView;

import org.json.JSONException;
import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

/**
 * device comes from the superclass: device.status holds live values such as state, mode,
 * temperatureSet and windSpeed, and device.capabilities holds feature flags and the per-mode
 * temperature limits read throughout.
 */
public class AirConditionerFragment extends DeviceScheduleFragment<AirConditionerDevice> {
    private CheckBox powerCheckBox;
    private RelativeLayout temperatureLayout;
    private TemperatureView temperatureView;
    private TextView temperatureText;
    private TextView roomTemperatureText;
    private ImageView temperatureUpButton;
    private ImageView temperatureDownButton;
    private RadioGroup modeGroup;
    private RadioButton coolModeRadio;
    private RadioButton heatModeRadio;
    private RadioButton windModeRadio;
    private RadioButton dehumidifyModeRadio;
    private TextView directionText;
    private TextView windSpeedText;

    /**
     * Wind speed popup and its views all stay null until showWindSpeedPopup first builds them, and
     * onConfigurationChanged sets the popup back to null so it is rebuilt.
     */
    private PopupWindow windSpeedPopup;
    private XRadioGroup windSpeedGroup;
    private RelativeLayout autoWindSpeedLayout;
    private RadioButton autoWindSpeedRadio;
    private RelativeLayout highWindSpeedLayout;
    private RadioButton highWindSpeedRadio;
    private RelativeLayout midWindSpeedLayout;
    private RadioButton midWindSpeedRadio;
    private RelativeLayout lowWindSpeedLayout;
    private RadioButton lowWindSpeedRadio;
    /**
     * Screen position of the popup's top-left corner, computed only when the popup is built.
     */
    private int windSpeedPopupX;
    private int windSpeedPopupY;

    /**
     * Direction popup state, built lazily and reset exactly like the wind speed popup above.
     */
    private PopupWindow directionPopup;
    private XRadioGroup directionGroup;
    private RelativeLayout directionOneLayout;
    private RadioButton directionOneRadio;
    private RelativeLayout directionTwoLayout;
    private RadioButton directionTwoRadio;
    private RelativeLayout directionThreeLayout;
    private RadioButton directionThreeRadio;
    private int directionPopupX;
    private int directionPopupY;

    /**
     * Syncs the mode radios, the power button and dial theme, the dial's range and the set point
     * text with status, clamping temperatureSet into the active mode's range first.
     */
    private void refreshMode() {
        // Any state other than 1 counts as off.
        boolean isPowerOn = device.status.optInt("state") == 1;

        boolean isHeatMode = false;
        // Modes 1 to 4 check cool, heat, wind and dehumidify; any other value leaves the group as
        // it was, which after initViews' clearCheck means nothing is checked.
        switch (device.status.optInt("mode")) {
            case 1: {
                modeGroup.check(coolModeRadio.getId());
            }
            break;
            case 2: {
                modeGroup.check(heatModeRadio.getId());
                isHeatMode = true;
            }
            break;
            case 3: {
                modeGroup.check(windModeRadio.getId());
            }
            break;
            case 4: {
                modeGroup.check(dehumidifyModeRadio.getId());
            }
            break;
        }

        // Only heat mode (2) gets the orange theme and the heat limits; every other mode,
        // including an unknown one, gets the blue theme and the cool limits.
        if (isHeatMode) {
            if (isPowerOn) {
                temperatureText.setTextColor(getResources().getColor(R.color.orange));
                temperatureView.setMode(2);
                powerCheckBox.setBackgroundResource(R.drawable.device_power_light);
            } else {
                temperatureText.setTextColor(Color.WHITE);
                temperatureView.setMode(0);
                powerCheckBox.setBackgroundResource(R.drawable.device_power);
            }

            int minTemp = device.capabilities.optInt("heat_temperature_min_value");
            int maxTemp = device.capabilities.optInt("heat_temperature_max_value");
            temperatureView.setMinGraduation(minTemp);
            temperatureView.setMaxGraduation(maxTemp);

            //当模式切换时，记录的当前设定温度可能不在新模式的范围内
            try {
                // Values of -1 and below mark an unknown set point and are not clamped; others are
                // pulled into range, e.g. with a range of 16 to 30 a stored 32 becomes 30 and a
                // stored 10 becomes 16.
                if (device.status.optInt("temperatureSet") > -1) {
                    if (device.status.optInt("temperatureSet") < minTemp) {
                        device.status.put("temperatureSet", minTemp);
                    }

                    if (device.status.optInt("temperatureSet") > maxTemp) {
                        device.status.put("temperatureSet", maxTemp);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            if (isPowerOn) {
                temperatureText.setTextColor(getResources().getColor(R.color.light_blue));
                temperatureView.setMode(1);
                powerCheckBox.setBackgroundResource(R.drawable.device_power_blue);
            } else {
                temperatureText.setTextColor(Color.WHITE);
                temperatureView.setMode(0);
                powerCheckBox.setBackgroundResource(R.drawable.device_power);
            }

            // The cool limits also serve wind and dehumidify modes.
            int minTemp = device.capabilities.optInt("cool_temperature_min_value");
            int maxTemp = device.capabilities.optInt("cool_temperature_max_value");
            temperatureView.setMinGraduation(minTemp);
            temperatureView.setMaxGraduation(maxTemp);

            //当模式切换时，记录的当前设定温度可能不在新模式的范围内
            try {
                if (device.status.optInt("temperatureSet") > -1) {
                    if (device.status.optInt("temperatureSet") < minTemp) {
                        device.status.put("temperatureSet", minTemp);
                    }

                    if (device.status.optInt("temperatureSet") > maxTemp) {
                        device.status.put("temperatureSet", maxTemp);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Read back after clamping so the display shows the adjusted value; the dial gets the
        // truncated whole degree (25.5 gives 25) while the text keeps the float, so a stored 25
        // shows as 25.0ºC.
        float temperatureSet = (float) device.status.optDouble("temperatureSet");
        if (temperatureSet > -1) {
            temperatureView.setGraduation((int) temperatureSet);
            temperatureText.setText(temperatureSet + "ºC");
        } else {
            // An unknown set point leaves the dial where it was and shows dashes.
            temperatureText.setText("-- ºC");
        }
    }

    /**
     * Checks the popup radio for direction 1, 2 or 3 and leaves other values unchecked; it reads
     * directionGroup, so it may only run after showDirectionPopup has built the popup.
     */
    private void refreshDirection() {
        switch (device.status.optInt("direction")) {
            case 1: {
                directionGroup.check(directionOneRadio.getId());
            }
            break;

            case 2: {
                directionGroup.check(directionTwoRadio.getId());
            }
            break;

            case 3: {
                directionGroup.check(directionThreeRadio.getId());
            }
            break;
        }
    }

    /**
     * Prepares the wind speed popup before it shows: hides the auto row unless can_auto_windSpeed
     * is set, themes the rows orange in heat mode and blue otherwise, and checks the radio for
     * windSpeed (1 low, 2 mid, 3 high, 4 auto). It touches popup views, so it must follow the
     * popup's creation.
     */
    private void refreshWindSpeed() {
        if (device.capabilities.optBoolean("can_auto_windSpeed")) {
            autoWindSpeedLayout.setVisibility(View.VISIBLE);
        } else {
            autoWindSpeedLayout.setVisibility(View.GONE);
        }

        if (device.status.optInt("mode") == 2) {
            autoWindSpeedRadio.setTextColor(getResources().getColorStateList(R.color.device_white_orange_line_title_selector));

            highWindSpeedRadio.setBackgroundResource(R.drawable.device_line_orange_tab_selector_right);
            midWindSpeedRadio.setBackgroundResource(R.drawable.device_line_orange_tab_selector);
            lowWindSpeedRadio.setBackgroundResource(R.drawable.device_line_orange_tab_selector_left);
        } else {
            autoWindSpeedRadio.setTextColor(getResources().getColorStateList(R.color.device_white_blue_line_title_selector));

            highWindSpeedRadio.setBackgroundResource(R.drawable.device_line_blue_tab_selector_right);
            midWindSpeedRadio.setBackgroundResource(R.drawable.device_line_blue_tab_selector);
            lowWindSpeedRadio.setBackgroundResource(R.drawable.device_line_blue_tab_selector_left);
        }

        switch (device.status.optInt("windSpeed")) {
            case 1: {
                windSpeedGroup.check(lowWindSpeedRadio.getId());
            }
            break;

            case 2: {
                windSpeedGroup.check(midWindSpeedRadio.getId());
            }
            break;

            case 3: {
                windSpeedGroup.check(highWindSpeedRadio.getId());
            }
            break;

            case 4: {
                windSpeedGroup.check(autoWindSpeedRadio.getId());
            }
            break;
        }
    }

    /**
     * Toggles the direction popup anchored on view: the first call builds and places it, a call
     * while it is showing only dismisses it, and any other call refreshes the radios and shows it
     * again at the cached position.
     */
    private void showDirectionPopup(View view) {
        if (directionPopup == null) {
            View contentView = LayoutInflater.from(requireActivity()).inflate(R.layout.device_pop_air_conditioner_direction, null);
            directionGroup = contentView.findViewById(R.id.device_pop_direction_group);
            directionOneLayout = contentView.findViewById(R.id.device_pop_one_layout);
            directionOneRadio = contentView.findViewById(R.id.device_pop_one_radio);
            directionTwoLayout = contentView.findViewById(R.id.device_pop_two_layout);
            directionTwoRadio = contentView.findViewById(R.id.device_pop_two_radio);
            directionThreeLayout = contentView.findViewById(R.id.device_pop_three_layout);
            directionThreeRadio = contentView.findViewById(R.id.device_pop_three_radio);

            // Shared by the three option rows: it dismisses first, then maps the tapped row to a
            // direction value and an array with only its first slot set; the remaining slots stay
            // 0.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        directionPopup.dismiss();

                        int direction = 0;
                        int[] instructions = new int[4];
                        switch (v.getId()) {
                            case R.id.device_pop_one_layout: {
                                direction = 1;
                                instructions[0] = 67;
                            }
                            break;

                            case R.id.device_pop_two_layout: {
                                direction = 2;
                                instructions[0] = 68;
                            }
                            break;

                            case R.id.device_pop_three_layout: {
                                direction = 3;
                                instructions[0] = 69;
                            }
                            break;
                        }

                        // Outside isSpecialHost a command goes out only when the choice differs
                        // from status, so picking the current direction sends nothing; with
                        // isSpecialHost the value is stored without a repaint, and
                        // refreshDirection shows it the next time the popup opens.
                        if (!isSpecialHost) {
                            if (direction != device.status.optInt("direction")) {
                                sendCommand(instructions, true);
                            }
                        } else {
                            device.status.put("direction", direction);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            directionOneLayout.setOnClickListener(listener);
            directionTwoLayout.setOnClickListener(listener);
            directionThreeLayout.setOnClickListener(listener);

            // The popup is as wide as its anchor and focusable, and the transparent background
            // with outside touch enabled lets a tap outside close it.
            directionPopup = new PopupWindow(contentView, view.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            directionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            directionPopup.setOutsideTouchable(true);

            // the popup is placed directly above the anchor view
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Measuring with UNSPECIFIED gives the content's natural height before it has ever
            // been laid out.
            int height = contentView.getMeasuredHeight();

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            directionPopupX = location[0];
            // The top sits one popup height above the anchor's screen top, e.g. an anchor at y=900
            // with a 300-pixel popup gives y=600; this is computed only here, and
            // onConfigurationChanged drops the popup so it is recomputed for a new layout.
            directionPopupY = location[1] - height;
        } else {
            if (directionPopup.isShowing()) {
                directionPopup.dismiss();
                return;
            }
        }

        // Refreshing before each show makes the checked radio follow any status change since the
        // last opening.
        refreshDirection();

        directionPopup.showAtLocation(view, Gravity.NO_GRAVITY, directionPopupX, directionPopupY);
    }

    /**
     * Same toggle, lazy build and above-anchor placement as showDirectionPopup, applied to the
     * four wind speed rows.
     */
    private void showWindSpeedPopup(View view) {
        if (windSpeedPopup == null) {
            View contentView = LayoutInflater.from(requireActivity()).inflate(R.layout.device_pop_air_conditioner_wind_speed, null);
            windSpeedGroup = contentView.findViewById(R.id.device_pop_wind_speed_group);
            autoWindSpeedLayout = contentView.findViewById(R.id.device_pop_auto_wind_speed_layout);
            autoWindSpeedRadio = contentView.findViewById(R.id.device_pop_auto_wind_speed_radio);
            highWindSpeedLayout = contentView.findViewById(R.id.device_pop_high_wind_speed_layout);
            highWindSpeedRadio = contentView.findViewById(R.id.device_pop_high_wind_speed_radio);
            midWindSpeedLayout = contentView.findViewById(R.id.device_pop_mid_wind_speed_layout);
            midWindSpeedRadio = contentView.findViewById(R.id.device_pop_mid_wind_speed_radio);
            lowWindSpeedLayout = contentView.findViewById(R.id.device_pop_low_wind_speed_layout);
            lowWindSpeedRadio = contentView.findViewById(R.id.device_pop_low_wind_speed_radio);

            // Maps the tapped row to windSpeed 1 to 4 and its command array, after dismissing the
            // popup first.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        windSpeedPopup.dismiss();

                        int windSpeed = 0;
                        int[] instructions = new int[4];
                        switch (v.getId()) {
                            case R.id.device_pop_low_wind_speed_layout: {
                                windSpeed = 1;
                                instructions[0] = 53;
                            }
                            break;

                            case R.id.device_pop_mid_wind_speed_layout: {
                                windSpeed = 2;
                                instructions[0] = 54;
                            }
                            break;

                            case R.id.device_pop_high_wind_speed_layout: {
                                windSpeed = 3;
                                instructions[0] = 55;
                            }
                            break;

                            case R.id.device_pop_auto_wind_speed_layout: {
                                windSpeed = 4;
                                instructions[0] = 56;
                            }
                            break;
                        }

                        // As with direction, a command is sent only on a real change, and the
                        // isSpecialHost path stores the value without a repaint.
                        if (!isSpecialHost) {
                            if (windSpeed != device.status.optInt("windSpeed")) {
                                sendCommand(instructions, true);
                            }
                        } else {
                            device.status.put("windSpeed", windSpeed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            autoWindSpeedLayout.setOnClickListener(listener);
            highWindSpeedLayout.setOnClickListener(listener);
            midWindSpeedLayout.setOnClickListener(listener);
            lowWindSpeedLayout.setOnClickListener(listener);

            windSpeedPopup = new PopupWindow(contentView, view.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            windSpeedPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            windSpeedPopup.setOutsideTouchable(true);

            // the popup is placed directly above the anchor view
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height = contentView.getMeasuredHeight();

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            windSpeedPopupX = location[0];
            // E.g. an anchor whose top is at y=1200 with a 400-pixel-tall list places the popup's
            // top at y=800.
            windSpeedPopupY = location[1] - height;
        } else {
            if (windSpeedPopup.isShowing()) {
                windSpeedPopup.dismiss();
                return;
            }
        }

        // Re-run on every opening because the auto row's visibility and the orange or blue theme
        // depend on capabilities and on the current mode.
        refreshWindSpeed();

        windSpeedPopup.showAtLocation(view, Gravity.NO_GRAVITY, windSpeedPopupX, windSpeedPopupY);
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.device_fragment_environment_air_conditioner, null);
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new AirConditionerStatusParser();
    }

    /**
     * Looks up the main views and wires every listener; popup views are left alone because their
     * layouts are inflated later by the show methods.
     */
    @Override
    protected void setupView(View contentView, Bundle savedInstanceState) {
        nameView = contentView.findViewById(R.id.device_fragment_environment_name);
        statusView = contentView.findViewById(R.id.device_fragment_environment_status);
        scheduleIcon = contentView.findViewById(R.id.device_schedule_icon);

        modeGroup = contentView.findViewById(R.id.device_environment_mode_group);
        coolModeRadio = contentView.findViewById(R.id.device_environment_cool_mode);
        heatModeRadio = contentView.findViewById(R.id.device_environment_heat_mode);
        windModeRadio = contentView.findViewById(R.id.device_environment_wind_mode);
        dehumidifyModeRadio = contentView.findViewById(R.id.device_environment_dehumidify_mode);

        temperatureLayout = contentView.findViewById(R.id.device_temperature_layout);
        powerCheckBox = contentView.findViewById(R.id.device_environment_power_check);

        // Power toggle: status 1 targets 0, anything else targets 1, and the target itself fills
        // the first slot of the command.
        powerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int targetState;
                    if (device.status.optInt("state") == 1) {
                        targetState = 0;
                    } else {
                        targetState = 1;
                    }

                    if (!isSpecialHost) {
                        sendCommand(new int[]{targetState, 0, 0, 0}, true);
                    } else {
                        device.status.put("state", targetState);
                        // The target state doubles as the signal, and updateStatus routes 0 and 1
                        // to refreshMode, which repaints the power button and dial colours.
                        updateStatus(targetState);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        temperatureView = contentView.findViewById(R.id.device_environment_temperature_view);
        temperatureText = contentView.findViewById(R.id.device_environment_temperature);
        roomTemperatureText = contentView.findViewById(R.id.device_environment_room_temperature);

        // Maps each mode radio to mode 1 to 4 and a command array with only its first slot set.
        View.OnClickListener modeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int mode = 0;
                    int[] instructions = new int[4];
                    switch (v.getId()) {
                        case R.id.device_environment_cool_mode: {
                            mode = 1;
                            instructions[0] = 64;
                        }
                        break;

                        case R.id.device_environment_heat_mode: {
                            mode = 2;
                            instructions[0] = 57;
                        }
                        break;

                        case R.id.device_environment_wind_mode: {
                            mode = 3;
                            instructions[0] = 65;
                        }
                        break;

                        case R.id.device_environment_dehumidify_mode: {
                            mode = 4;
                            instructions[0] = 66;
                        }
                        break;
                    }

                    // With isSpecialHost the mode is stored and signal 109 runs refreshMode, which
                    // also clamps temperatureSet into the new mode's range; otherwise a command
                    // goes out only on an actual change.
                    if (!isSpecialHost) {
                        if (mode != device.status.optInt("mode")) {
                            sendCommand(instructions, true);
                        }
                    } else {
                        device.status.put("mode", mode);
                        updateStatus(109);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        coolModeRadio.setOnClickListener(modeListener);
        heatModeRadio.setOnClickListener(modeListener);
        dehumidifyModeRadio.setOnClickListener(modeListener);
        windModeRadio.setOnClickListener(modeListener);

        windSpeedText = contentView.findViewById(R.id.device_environment_wind_speed);
        // The wind speed text anchors its own popup, which takes its width from the text.
        windSpeedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedPopup(windSpeedText);
            }
        });

        directionText = contentView.findViewById(R.id.device_environment_direction);
        directionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectionPopup(directionText);
            }
        });

        temperatureUpButton = contentView.findViewById(R.id.device_environment_temperature_up);
        // Raises the set point by one degree, clamped to the heat range in mode 2 and to the cool
        // range otherwise, e.g. 29.5 in cool mode with limits 16 to 30 gives 30.5, which clamps to
        // 30.
        temperatureUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    float temperature;
                    if (device.status.optInt("mode") == 2) {
                        temperature = (float) device.status.optDouble("temperatureSet") + 1;

                        if (temperature < device.capabilities.optInt("heat_temperature_min_value")) {
                            temperature = device.capabilities.optInt("heat_temperature_min_value");
                        }
                        if (temperature > device.capabilities.optInt("heat_temperature_max_value")) {
                            temperature = device.capabilities.optInt("heat_temperature_max_value");
                        }
                    } else {
                        temperature = (float) device.status.optDouble("temperatureSet") + 1;

                        if (temperature < device.capabilities.optInt("cool_temperature_min_value")) {
                            temperature = device.capabilities.optInt("cool_temperature_min_value");
                        }
                        if (temperature > device.capabilities.optInt("cool_temperature_max_value")) {
                            temperature = device.capabilities.optInt("cool_temperature_max_value");
                        }
                    }

                    // A missing or non-numeric temperatureSet makes optDouble return NaN, and
                    // because every comparison with NaN is false the clamps let it through, so
                    // this check stops it before it reaches the command.
                    if (Float.isNaN(temperature)) {
                        return;
                    }

                    // command code, then the whole degrees and the tenths of the temperature
                    int[] instructions = new int[4];
                    instructions[0] = 106;
                    // E.g. 26.5 gives [106, 26, 5, 0], and a whole 26.0 gives a tenths slot of 0.
                    instructions[1] = (int) Math.floor(temperature);
                    instructions[2] = (int) ((temperature * 10) % 10);

                    // Unlike the other controls, the temperature command passes false as the
                    // second argument and is sent even when the value has not changed.
                    if (!isSpecialHost) {
                        sendCommand(instructions, false);
                    } else {
                        // The isSpecialHost path stores the float and replays signal 106 so the
                        // dial and text update at once.
                        device.status.put("temperatureSet", temperature);
                        updateStatus(instructions[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        temperatureDownButton = contentView.findViewById(R.id.device_environment_temperature_down);
        // Mirror of the up button with one degree subtracted, e.g. 16 in cool mode with a minimum
        // of 16 gives 15, which clamps back to 16, so the lower limit holds.
        temperatureDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    float temperature;
                    if (device.status.optInt("mode") == 2) {
                        temperature = (float) device.status.optDouble("temperatureSet") - 1;

                        if (temperature < device.capabilities.optInt("heat_temperature_min_value")) {
                            temperature = device.capabilities.optInt("heat_temperature_min_value");
                        }
                        if (temperature > device.capabilities.optInt("heat_temperature_max_value")) {
                            temperature = device.capabilities.optInt("heat_temperature_max_value");
                        }
                    } else {
                        temperature = (float) device.status.optDouble("temperatureSet") - 1;

                        if (temperature < device.capabilities.optInt("cool_temperature_min_value")) {
                            temperature = device.capabilities.optInt("cool_temperature_min_value");
                        }
                        if (temperature > device.capabilities.optInt("cool_temperature_max_value")) {
                            temperature = device.capabilities.optInt("cool_temperature_max_value");
                        }
                    }

                    if (Float.isNaN(temperature)) {
                        return;
                    }

                    // command code, then the whole degrees and the tenths of the temperature
                    int[] instructions = new int[4];
                    instructions[0] = 106;
                    instructions[1] = (int) Math.floor(temperature);
                    instructions[2] = (int) ((temperature * 10) % 10);

                    if (!isSpecialHost) {
                        sendCommand(instructions, false);
                    } else {
                        device.status.put("temperatureSet", temperature);
                        updateStatus(instructions[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Full repaint from device state: the name, the online label, mode availability, room
     * temperature and direction availability, and finally refreshMode for mode, power and set
     * point.
     */
    @Override
    protected void initViews() {
        nameView.setText(device.getName());

        // Online 1 shows the online label in green; anything else shows the offline label in red.
        if (device.status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }

        // Clearing first means an unknown mode, wind speed or direction code shows nothing checked
        // rather than a stale choice; the popup groups are null-checked because they exist only
        // after their popup has been opened once.
        modeGroup.clearCheck();
        if (windSpeedGroup != null) {
            windSpeedGroup.clearCheck();
        }
        if (directionGroup != null) {
            directionGroup.clearCheck();
        }

        // Each mode radio is enabled only when its capability flag is true, and it gets its mode's
        // theme colours (orange for heat, blue for the rest), or plain gray when disabled.
        if (device.capabilities.optBoolean("can_cool")) {
            coolModeRadio.setEnabled(true);
            coolModeRadio.setTextColor(getResources().getColorStateList(R.color.device_white_blue_line_title_selector));
        } else {
            coolModeRadio.setEnabled(false);
            coolModeRadio.setTextColor(Color.GRAY);
        }

        if (device.capabilities.optBoolean("can_heat")) {
            heatModeRadio.setEnabled(true);
            heatModeRadio.setTextColor(getResources().getColorStateList(R.color.device_white_orange_line_title_selector));
        } else {
            heatModeRadio.setEnabled(false);
            heatModeRadio.setTextColor(Color.GRAY);
        }

        if (device.capabilities.optBoolean("can_wind")) {
            windModeRadio.setEnabled(true);
            windModeRadio.setTextColor(getResources().getColorStateList(R.color.device_white_blue_line_title_selector));
        } else {
            windModeRadio.setEnabled(false);
            windModeRadio.setTextColor(Color.GRAY);
        }

        if (device.capabilities.optBoolean("can_dehumidify")) {
            dehumidifyModeRadio.setEnabled(true);
            dehumidifyModeRadio.setTextColor(getResources().getColorStateList(R.color.device_white_blue_line_title_selector));
        } else {
            dehumidifyModeRadio.setEnabled(false);
            dehumidifyModeRadio.setTextColor(Color.GRAY);
        }

        if (device.capabilities.optBoolean("has_room_temperature")) {
            roomTemperatureText.setVisibility(View.VISIBLE);

            float roomTemperature = (float) device.status.optDouble("roomTemperature");
            // Room temperatures of -100 and below count as unknown and show dashes, while e.g.
            // 23.5 shows as 23.5ºC after the label.
            if (roomTemperature > -100) {
                roomTemperatureText.setText("室温: " + roomTemperature + "ºC");
            } else {
                roomTemperatureText.setText("室温: --ºC");
            }
        } else {
            roomTemperatureText.setVisibility(View.GONE);
        }

        // Without set_direction the direction text is disabled rather than hidden, so its click
        // listener cannot open the popup.
        if (device.capabilities.optBoolean("set_direction")) {
            directionText.setEnabled(true);
            directionText.setTextColor(Color.WHITE);
        } else {
            directionText.setEnabled(false);
            directionText.setTextColor(Color.GRAY);
        }

        refreshMode();
    }

    /**
     * Repaints only what a signal touches: 144 the online label, 106 the set point, 107 the room
     * temperature, and 0, 1 and 109 everything refreshMode covers; other signals do nothing. The
     * local listeners reuse these codes, passing the power target or a command code as the signal.
     */
    @Override
    protected void updateStatus(int signal) {
        switch (signal) {
            case 144: {
                if (device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                } else {
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
            }
            break;

            case 106:
                // Shows temperatureSet as stored, with no range clamp or unknown-value check, and
                // the dial gets the truncated whole degree.
                float temperatureSet = (float) device.status.optDouble("temperatureSet");
                temperatureView.setGraduation((int) temperatureSet);
                temperatureText.setText(temperatureSet + "ºC");
                break;

            case 107:
                float roomTemperature = (float) device.status.optDouble("roomTemperature");
                if (roomTemperature > -100) {
                    roomTemperatureText.setText("室温: " + roomTemperature + "ºC");
                } else {
                    roomTemperatureText.setText("室温: --ºC");
                }
                break;

            case 0:
            case 1:
            case 109:
                refreshMode();
                break;
        }
    }

    @Override
    protected boolean supportsSchedule() {
        return true;
    }

    /**
     * Dismisses and drops both popups so their next opening re-inflates them and recomputes the
     * above-anchor position for the new screen, then reapplies the size resources, which can
     * differ between configurations, to the temperature area.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (windSpeedPopup != null) {
            if (windSpeedPopup.isShowing()) {
                windSpeedPopup.dismiss();
            }

            windSpeedPopup = null;
        }

        if (directionPopup != null) {
            if (directionPopup.isShowing()) {
                directionPopup.dismiss();
            }

            directionPopup = null;
        }

        // Each element is sized as a square from one dimension resource, and the params are set
        // again so the new size takes effect.
        int temperatureSize = (int) getResources().getDimension(R.dimen.device_environment_temperature_layout_size);
        ViewGroup.LayoutParams temperatureLayoutParams = temperatureLayout.getLayoutParams();
        temperatureLayoutParams.height = temperatureSize;
        temperatureLayoutParams.width = temperatureSize;
        temperatureLayout.setLayoutParams(temperatureLayoutParams);

        int temperatureViewSize = (int) getResources().getDimension(R.dimen.device_environment_temperature_size);
        ViewGroup.LayoutParams temperatureViewLayoutParams = temperatureView.getLayoutParams();
        temperatureViewLayoutParams.height = temperatureViewSize;
        temperatureViewLayoutParams.width = temperatureViewSize;
        temperatureView.setLayoutParams(temperatureViewLayoutParams);

        // Both step buttons share one controller size, applied the same way as the sizes above.
        int temperatureControllerSize = (int) getResources().getDimension(R.dimen.device_environment_temperature_controller_size);
        ViewGroup.LayoutParams minusTemperatureLayoutParams = temperatureUpButton.getLayoutParams();
        minusTemperatureLayoutParams.height = temperatureControllerSize;
        minusTemperatureLayoutParams.width = temperatureControllerSize;
        temperatureUpButton.setLayoutParams(minusTemperatureLayoutParams);

        ViewGroup.LayoutParams addTemperatureLayoutParams = temperatureDownButton.getLayoutParams();
        addTemperatureLayoutParams.height = temperatureControllerSize;
        addTemperatureLayoutParams.width = temperatureControllerSize;
        temperatureDownButton.setLayoutParams(addTemperatureLayoutParams);
    }
}
