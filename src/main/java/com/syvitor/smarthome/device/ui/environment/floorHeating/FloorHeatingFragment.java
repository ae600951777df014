/*
 * Shows and controls a floor-heating device: setupView binds the widgets and their click handlers,
 * initViews fills them from the device's status and capabilities, and updateStatus repaints only
 * the part tied to one frame type. The power box and the plus/minus buttons build four-int
 * commands. When isSpecialHost is false the command goes out through sendCommand; otherwise the
 * handler writes the new value straight into device.status and calls updateStatus itself. The
 * checked room/floor radio decides which status and capability keys every handler reads, and
 * FloorHeatingParser fills those same status keys from incoming frames.
 */
package com.syvitor.smarthome.device.ui.environment.floorHeating;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.views.TemperatureView;

import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

public class FloorHeatingFragment extends DeviceScheduleFragment<FloorHeatingDevice> {

    private CheckBox powerCheckBox;
    private RadioGroup modeGroup;
    private RadioButton roomModeRadio;
    private RadioButton floorModeRadio;
    private TemperatureView temperatureDial;
    private TextView setTemperatureText;
    private TextView currentTemperatureText;
    private ImageView decreaseButton;
    private ImageView increaseButton;
    /**
     * Kept as a field only so onConfigurationChanged can resize the dial container.
     */
    private RelativeLayout dialLayout;

    @Override
    protected boolean supportsSchedule() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(2131427474, null);
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        // FloorHeatingParser writes into device.status the keys this fragment reads, and returns
        // the same frame codes updateStatus switches on.
        return new FloorHeatingParser();
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        // Inherited fields; initViews and the 0x90 case of updateStatus write to nameView and
        // statusView, so they must be bound here.
        nameView = view.findViewById(R.id.tvName);
        statusView = view.findViewById(R.id.tvStatus);
        scheduleIcon = view.findViewById(R.id.timer_icon);
        dialLayout = view.findViewById(R.id.dial_layout);
        powerCheckBox = view.findViewById(R.id.power_button);
        powerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Flips the stored power state: 1 becomes 0, and any other value becomes 1;
                    // the 0/1 result matches the frame types the parser and updateStatus treat as
                    // off and on.
                    int state = device.status.optInt("state") == 1 ? 0 : 1;
                    if (!isSpecialHost) {
                        int[] cmd = new int[]{state, 0, 0, 0};
                        sendCommand(cmd, true);
                    } else {
                        device.status.put("state", state);
                        updateStatus(state);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        modeGroup = view.findViewById(R.id.mode_group);
        roomModeRadio = view.findViewById(R.id.mode_room);
        roomModeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click handler sets both radios by hand, then updateView re-reads the chosen
                // mode's range, set point and current temperature.
                roomModeRadio.setChecked(true);
                floorModeRadio.setChecked(false);
                updateView();
            }
        });
        floorModeRadio = view.findViewById(R.id.mode_floor);
        floorModeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomModeRadio.setChecked(false);
                floorModeRadio.setChecked(true);
                updateView();
            }
        });
        temperatureDial = view.findViewById(R.id.temperature);
        setTemperatureText = view.findViewById(R.id.set_temperature);
        currentTemperatureText = view.findViewById(R.id.current_temperature);
        increaseButton = view.findViewById(R.id.temperature_increase);
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    float value = 0F;
                    // Steps the checked mode's set point up one degree, then clamps it to the
                    // capability range. The minimum is applied first, so if min exceeds max the
                    // max wins. Example: set 24.5 with range 5–30 gives 25.5; set 30 gives 31,
                    // clamped to 30. With neither radio checked, value stays 0 and is not clamped.
                    if (roomModeRadio.isChecked()) {
                        value = (float) device.status.optDouble("roomTemperatureSet") + 1F;
                        value = value < device.capabilities.optInt("room_temperature_min_value") ? device.capabilities.optInt("room_temperature_min_value") : value;
                        value = value > device.capabilities.optInt("room_temperature_max_value") ? device.capabilities.optInt("room_temperature_max_value") : value;
                    } else if (floorModeRadio.isChecked()) {
                        value = (float) device.status.optDouble("floorTemperatureSet") + 1F;
                        value = value < device.capabilities.optInt("floor_temperature_min_value") ? device.capabilities.optInt("floor_temperature_min_value") : value;
                        value = value > device.capabilities.optInt("floor_temperature_max_value") ? device.capabilities.optInt("floor_temperature_max_value") : value;
                    }
                    // Encodes type 0x6a, whole degrees, tenths digit and a mode flag left 0 for
                    // room or set to 1 for floor, the same layout the parser decodes for 0x6a
                    // frames. Example: 25.5 in room mode gives {0x6a, 25, 5, 0}.
                    int[] cmd = new int[4];
                    cmd[0] = 0x6a;
                    cmd[1] = (int) Math.floor(value);
                    // Tenths digit: 25.5 * 10 = 255, and 255 % 10 = 5; the cast truncates toward
                    // zero.
                    cmd[2] = (int) (value * 10 % 10);
                    if (floorModeRadio.isChecked()) {
                        cmd[3] = 0x01;
                    }
                    if (!isSpecialHost) {
                        sendCommand(cmd, false);
                    } else {
                        // The else branch also covers the case where no radio is checked, writing
                        // into floorTemperatureSet; updateStatus(0x6a) then redraws only the
                        // set-point text and dial.
                        if (roomModeRadio.isChecked()) {
                            device.status.put("roomTemperatureSet", value);
                        } else {
                            device.status.put("floorTemperatureSet", value);
                        }
                        updateStatus(cmd[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseButton = view.findViewById(R.id.temperature_decrease);
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    float value = 0F;
                    // Mirror of the increase handler with a one-degree step down; clamping and
                    // command layout are the same. Example: floor set 18.0 with minimum 20 gives
                    // 17, clamped to 20, sending {0x6a, 20, 0, 1}.
                    if (roomModeRadio.isChecked()) {
                        value = (float) device.status.optDouble("roomTemperatureSet") - 1F;
                        value = value < device.capabilities.optInt("room_temperature_min_value") ? device.capabilities.optInt("room_temperature_min_value") : value;
                        value = value > device.capabilities.optInt("room_temperature_max_value") ? device.capabilities.optInt("room_temperature_max_value") : value;
                    } else if (floorModeRadio.isChecked()) {
                        value = (float) device.status.optDouble("floorTemperatureSet") - 1F;
                        value = value < device.capabilities.optInt("floor_temperature_min_value") ? device.capabilities.optInt("floor_temperature_min_value") : value;
                        value = value > device.capabilities.optInt("floor_temperature_max_value") ? device.capabilities.optInt("floor_temperature_max_value") : value;
                    }
                    int[] cmd = new int[4];
                    cmd[0] = 0x6a;
                    cmd[1] = (int) Math.floor(value);
                    cmd[2] = (int) (value * 10 % 10);
                    if (floorModeRadio.isChecked()) {
                        cmd[3] = 0x01;
                    }
                    if (!isSpecialHost) {
                        sendCommand(cmd, false);
                    } else {
                        if (roomModeRadio.isChecked()) {
                            device.status.put("roomTemperatureSet", value);
                        } else {
                            device.status.put("floorTemperatureSet", value);
                        }
                        updateStatus(cmd[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        nameView.setText(device.getName());
        // Online flag 1 gives green text, any other value red, the same rule as the 0x90 case of
        // updateStatus.
        if (device.status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        // Room mode is preferred whenever its capability is set; otherwise floor is checked even
        // when its own capability is false, leaving it checked but hidden.
        if (device.capabilities.optBoolean("can_room_temperatureSet")) {
            roomModeRadio.setVisibility(View.VISIBLE);
            modeGroup.check(roomModeRadio.getId());
        } else {
            roomModeRadio.setVisibility(View.GONE);
            modeGroup.check(floorModeRadio.getId());
        }
        if (device.capabilities.optBoolean("can_floor_temperatureSet")) {
            floorModeRadio.setVisibility(View.VISIBLE);
        } else {
            floorModeRadio.setVisibility(View.GONE);
        }
        // Must follow the radio selection above because updateView branches on the checked mode.
        updateView();
    }

    /**
     * Repaints for one frame type: 0 and 1 are power off and on, 0x6a a new set point, 0x6b a
     * current reading, 0x90 the online flag; any other code changes nothing.
     */
    @Override
    protected void updateStatus(int cmd) {
        switch (cmd) {
            case 0: {
                // Power off dims the text and zeroes the dial but leaves the set-temperature text
                // as it was.
                setTemperatureText.setTextColor(Color.WHITE);
                temperatureDial.setMode(0);
                temperatureDial.setGraduation(0);
                powerCheckBox.setBackgroundResource(2131165373);
                break;
            }
            case 1: {
                // Power on also redraws the checked mode's set point, since the off case zeroed
                // the dial.
                setTemperatureText.setTextColor(getResources().getColor(2131034140));
                temperatureDial.setMode(2);
                if (roomModeRadio.isChecked()) {
                    float value = (float) device.status.optDouble("roomTemperatureSet");
                    temperatureDial.setGraduation((int) value);
                    setTemperatureText.setText(value + "ºC");
                } else if (floorModeRadio.isChecked()) {
                    float value = (float) device.status.optDouble("floorTemperatureSet");
                    temperatureDial.setGraduation((int) value);
                    setTemperatureText.setText(value + "ºC");
                }
                powerCheckBox.setBackgroundResource(2131165370);
                break;
            }
            case 0x6a: {
                // The cast truncates for the dial while the text keeps the tenths: 25.5 puts the
                // dial at 25 and shows 25.5ºC. Unlike updateView, no -1 cutoff is applied here.
                if (roomModeRadio.isChecked()) {
                    float value = (float) device.status.optDouble("roomTemperatureSet");
                    temperatureDial.setGraduation((int) value);
                    setTemperatureText.setText(value + "ºC");
                } else if (floorModeRadio.isChecked()) {
                    float value = (float) device.status.optDouble("floorTemperatureSet");
                    temperatureDial.setGraduation((int) value);
                    setTemperatureText.setText(value + "ºC");
                }
                break;
            }
            case 0x6b: {
                // Reads the checked mode's stored reading, so a frame for the other mode redraws
                // an unchanged value; readings at or below -100 show as dashes.
                if (roomModeRadio.isChecked()) {
                    if (device.capabilities.optBoolean("has_room_temperature")) {
                        currentTemperatureText.setVisibility(View.VISIBLE);
                        float value = (float) device.status.optDouble("roomTemperature");
                        if (value > -100) {
                            currentTemperatureText.setText("室温: " + value + "ºC");
                        } else {
                            currentTemperatureText.setText("室温: --ºC");
                        }
                    } else {
                        currentTemperatureText.setVisibility(View.GONE);
                    }
                } else if (floorModeRadio.isChecked()) {
                    if (device.capabilities.optBoolean("has_floor_temperature")) {
                        currentTemperatureText.setVisibility(View.VISIBLE);
                        float value = (float) device.status.optDouble("floorTemperature");
                        if (value > -100) {
                            currentTemperatureText.setText("地温: " + value + "ºC");
                        } else {
                            currentTemperatureText.setText("地温: --ºC");
                        }
                    } else {
                        currentTemperatureText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 0x90: {
                // Re-applies the online rule from initViews after the parser stores a new flag.
                if (device.status.optInt("online") == 1) {
                    statusView.setText("在线");
                    statusView.setTextColor(Color.GREEN);
                } else {
                    statusView.setText("离线");
                    statusView.setTextColor(Color.RED);
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are re-read from resources after the change so per-configuration dimension values
        // take effect; each view is made square, and the two buttons share one size.
        int normalSize = (int) getResources().getDimension(2131099807);
        ViewGroup.LayoutParams layoutParam = dialLayout.getLayoutParams();
        layoutParam.height = normalSize;
        layoutParam.width = normalSize;
        dialLayout.setLayoutParams(layoutParam);
        normalSize = (int) getResources().getDimension(2131099806);
        layoutParam = temperatureDial.getLayoutParams();
        layoutParam.height = normalSize;
        layoutParam.width = normalSize;
        temperatureDial.setLayoutParams(layoutParam);
        normalSize = (int) getResources().getDimension(2131099808);
        layoutParam = increaseButton.getLayoutParams();
        layoutParam.height = normalSize;
        layoutParam.width = normalSize;
        increaseButton.setLayoutParams(layoutParam);
        layoutParam = decreaseButton.getLayoutParams();
        layoutParam.height = normalSize;
        layoutParam.width = normalSize;
        decreaseButton.setLayoutParams(layoutParam);
    }

    /**
     * Full refresh from device.status, run from initViews and on each mode change: power styling,
     * dial range, set point and current temperature for the checked mode.
     */
    private void updateView() {
        // Only state 1 counts as on; unlike updateStatus case 0, the off branch here does not zero
        // the dial, which is set to the stored set point below.
        boolean isOpened = device.status.optInt("state") == 1;
        if (isOpened) {
            setTemperatureText.setTextColor(getResources().getColor(2131034140));
            temperatureDial.setMode(2);
            powerCheckBox.setBackgroundResource(2131165370);
        } else {
            setTemperatureText.setTextColor(Color.WHITE);
            temperatureDial.setMode(0);
            powerCheckBox.setBackgroundResource(2131165373);
        }
        if (roomModeRadio.isChecked()) {
            // The dial range uses the same capability keys the plus/minus handlers clamp against.
            temperatureDial.setMinGraduation(device.capabilities.optInt("room_temperature_min_value"));
            temperatureDial.setMaxGraduation(device.capabilities.optInt("room_temperature_max_value"));
            float value = (float) device.status.optDouble("roomTemperatureSet");
            temperatureDial.setGraduation((int) value);
            // A set point at or below -1 shows as dashes, while current readings use a -100 cutoff
            // because the parser can store negative readings from 0x6b frames.
            if (value > -1) {
                setTemperatureText.setText(value + "ºC");
            } else {
                setTemperatureText.setText("--ºC");
            }
            if (device.capabilities.optBoolean("has_room_temperature")) {
                currentTemperatureText.setVisibility(View.VISIBLE);
                value = (float) device.status.optDouble("roomTemperature");
                if (value > -100) {
                    currentTemperatureText.setText("室温: " + value + "ºC");
                } else {
                    currentTemperatureText.setText("室温: --ºC");
                }
            } else {
                currentTemperatureText.setVisibility(View.GONE);
            }
        } else if (floorModeRadio.isChecked()) {
            temperatureDial.setMinGraduation(device.capabilities.optInt("floor_temperature_min_value"));
            temperatureDial.setMaxGraduation(device.capabilities.optInt("floor_temperature_max_value"));
            // Floor branch repeats the room logic with the floor_* capability keys and floor
            // status keys.
            float value = (float) device.status.optDouble("floorTemperatureSet");
            temperatureDial.setGraduation((int) value);
            if (value > -1) {
                setTemperatureText.setText(value + "ºC");
            } else {
                setTemperatureText.setText("--ºC");
            }
            if (device.capabilities.optBoolean("has_floor_temperature")) {
                currentTemperatureText.setVisibility(View.VISIBLE);
                value = (float) device.status.optDouble("floorTemperature");
                if (value > -100) {
                    currentTemperatureText.setText("地温: " + value + "ºC");
                } else {
                    currentTemperatureText.setText("地温: --ºC");
                }
            } else {
                currentTemperatureText.setVisibility(View.GONE);
            }
        }
    }
}
