/*
 * Drives a fresh-air unit's screen: device name, online label, power toggle, room temperature, and
 * two popup pickers for wind speed and air direction. A tap either sends a four-int order through
 * sendCommand, with the code in the first element, or, when isSpecialHost is set, writes the
 * choice straight into device.status. initViews redraws everything from device.status and
 * device.capabilities. updateStatus refreshes single views for a frame type, using the same codes
 * that FreshAirParser.parse stores and returns. Each popup is built on its first tap and then
 * reused, and onConfigurationChanged discards both so they are rebuilt against the new layout.
 */
package com.syvitor.smarthome.device.ui.environment.freshAir;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.component.views.XRadioGroup;
import com.syvitor.smarthome.R;

import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

public class FreshAirFragment extends DeviceScheduleFragment<FreshAirConfig> {

    private TextView roomTemperatureText;
    private TextView windSpeedText;
    private TextView directionText;
    private CheckBox powerCheckBox;

    // 风速PopupWindow
    private XRadioGroup windSpeedGroup; // 风速档位
    private RelativeLayout lowWindLayout; // 低速
    private RadioButton lowWindRadio;
    private RelativeLayout mediumWindLayout; // 中速
    private RadioButton mediumWindRadio;
    private RelativeLayout highWindLayout; // 高速
    private RadioButton highWindRadio;
    private RelativeLayout autoWindLayout; // 自动
    private RadioButton autoWindRadio;

    /**
     * Screen coordinates computed once, when the popup is built, so that the popup's bottom edge
     * meets the anchor's top. They are reused on every later show until the popup is discarded.
     */
    private int windSpeedPopupX;
    private int windSpeedPopupY;

    private PopupWindow windSpeedPopup;

    // 风向PopupWindow
    private XRadioGroup directionGroup;
    private RelativeLayout verticalDirectionLayout;
    private RadioButton verticalDirectionRadio;
    private RelativeLayout horizontalDirectionLayout;
    private RadioButton horizontalDirectionRadio;
    private RelativeLayout swingsDirectionLayout;
    private RadioButton swingsDirectionRadio;

    private int directionPopupX;
    private int directionPopupY;

    private PopupWindow directionPopup;

    /**
     * Reflects the stored direction in the popup's radios. Any value other than 1 to 3, such as
     * the initial -1, leaves the group's check as it is. It is called only after
     * showDirectionPopup has found the radio views.
     */
    private void selectDirectionRadio() {
        int direction = device.status.optInt("direction");
        switch (direction) {
            case FreshAirConfig.DIRECTION_VERTICAL:
                directionGroup.check(verticalDirectionRadio.getId());
                break;

            case FreshAirConfig.DIRECTION_HORIZONTAL:
                directionGroup.check(horizontalDirectionRadio.getId());
                break;

            case FreshAirConfig.DIRECTION_SWINGS:
                directionGroup.check(swingsDirectionRadio.getId());
                break;
        }
    }

    /**
     * Shows the auto row only when the can_auto_windSpeed capability is true. With the default
     * capabilities it stays hidden, so only high, medium and low can be picked.
     */
    private void selectWindSpeedRadio() {

        if (device.capabilities.optBoolean("can_auto_windSpeed")) {
            autoWindLayout.setVisibility(View.VISIBLE);
            autoWindRadio.setTextColor(getResources().getColorStateList(2131034176));

        } else {
            autoWindLayout.setVisibility(View.GONE);
        }
        lowWindRadio.setBackgroundResource(2131165522);
        mediumWindRadio.setBackgroundResource(2131165524);
        highWindRadio.setBackgroundResource(2131165520);

        // As with direction, an unknown or -1 speed checks no radio. initViews clears the group,
        // so the popup then opens with nothing selected.
        int windSpeed = device.status.optInt("windSpeed");
        switch (windSpeed) {
            case FreshAirConfig.WIND_SPEED_HIGH:
                windSpeedGroup.check(highWindRadio.getId());
                break;

            case FreshAirConfig.WIND_SPEED_MEDIUM:
                windSpeedGroup.check(mediumWindRadio.getId());
                break;

            case FreshAirConfig.WIND_SPEED_LOW:
                windSpeedGroup.check(lowWindRadio.getId());
                break;

            case FreshAirConfig.WIND_SPEED_AUTO:
                windSpeedGroup.check(autoWindRadio.getId());
                break;
        }
    }

    /**
     * Toggles the wind speed popup. The first call inflates the layout, wires the rows and
     * computes the position. Later calls dismiss the popup and return if it is showing; otherwise
     * they refresh the selection and show it again. Example: with the anchor's top at y=900 and a
     * popup measured 300 px tall, the popup is placed at y=600.
     */
    private void showWindSpeedPopup(View anchor) {

        if (windSpeedPopup == null) {
            View popupView = LayoutInflater.from(requireActivity())
                    .inflate(2131427536, null);

            windSpeedGroup = (XRadioGroup) popupView.findViewById(R.id.wind_speed_group);

            autoWindLayout = (RelativeLayout) popupView.findViewById(R.id.auto_wind_speed_layout);
            autoWindRadio = (RadioButton) popupView.findViewById(R.id.auto_wind_speed_radio);

            lowWindLayout = (RelativeLayout) popupView.findViewById(R.id.low_wind_speed_layout);
            lowWindRadio = (RadioButton) popupView.findViewById(R.id.low_wind_speed_radio);

            mediumWindLayout = (RelativeLayout) popupView.findViewById(R.id.medium_wind_speed_layout);
            mediumWindRadio = (RadioButton) popupView.findViewById(R.id.medium_wind_speed_radio);

            highWindLayout = (RelativeLayout) popupView.findViewById(R.id.high_wind_speed_layout);
            highWindRadio = (RadioButton) popupView.findViewById(R.id.high_wind_speed_radio);

            // Shared by all four rows: it dismisses the popup and maps the tapped row to a status
            // value and an order code. High maps to 1/53, medium to 2/54, low to 3/55 and auto to
            // 4/56, the same codes FreshAirParser maps back under frame type 108.
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        windSpeedPopup.dismiss();

                        int windSpeed = 0;
                        int order[] = new int[4];
                        switch (v.getId()) {
                            case R.id.high_wind_speed_layout:
                                windSpeed = FreshAirConfig.WIND_SPEED_HIGH;
                                order[0] = 53;
                                break;

                            case R.id.medium_wind_speed_layout:
                                windSpeed = FreshAirConfig.WIND_SPEED_MEDIUM;
                                order[0] = 54;
                                break;

                            case R.id.low_wind_speed_layout:
                                windSpeed = FreshAirConfig.WIND_SPEED_LOW;
                                order[0] = 55;
                                break;

                            case R.id.auto_wind_speed_layout:
                                windSpeed = FreshAirConfig.WIND_SPEED_AUTO;
                                order[0] = 56;
                                break;
                        }
                        // On a normal host a command goes out only when the pick differs from the
                        // stored speed, so tapping the current speed sends nothing, and status is
                        // not changed here. When isSpecialHost is set, status is written directly,
                        // and the next opening of the popup shows the new value.
                        if (!isSpecialHost) {
                            if (windSpeed != device.status.optInt("windSpeed")) {
                                sendCommand(order, true);
                            }
                        } else {
                            device.status.put("windSpeed", windSpeed);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            autoWindLayout.setOnClickListener(onClickListener);
            lowWindLayout.setOnClickListener(onClickListener);
            mediumWindLayout.setOnClickListener(onClickListener);
            highWindLayout.setOnClickListener(onClickListener);

            // The popup is as wide as the anchor and focusable. A background drawable is set
            // together with setOutsideTouchable so that touches outside the popup dismiss it.
            windSpeedPopup = new PopupWindow(popupView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            windSpeedPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            windSpeedPopup.setOutsideTouchable(true);

            // The view is measured without constraints before it is ever shown, so that its height
            // is known for placing it above the anchor.
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int popupHeight = popupView.getMeasuredHeight();

            // The anchor's screen position is read only at build time. If the anchor later moves,
            // the popup keeps showing at the old spot until it is rebuilt.
            int location[] = new int[2];
            anchor.getLocationOnScreen(location);
            windSpeedPopupX = location[0];
            windSpeedPopupY = location[1] - popupHeight;

        } else if (windSpeedPopup.isShowing()) {
            windSpeedPopup.dismiss();
            return;
        }
        // The selection is recomputed on every opening, so it follows status changes made since
        // the last opening.
        selectWindSpeedRadio();

        windSpeedPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, windSpeedPopupX, windSpeedPopupY);
    }

    /**
     * Mirrors showWindSpeedPopup for air direction, with the same toggle, lazy build and placement
     * above the anchor.
     */
    private void showDirectionPopup(final View anchor) {

        if (directionPopup == null) {
            View popupView = LayoutInflater.from(requireActivity())
                    .inflate(2131427535, null);

            directionGroup = (XRadioGroup) popupView.findViewById(R.id.wind_direction_group);

            verticalDirectionLayout = (RelativeLayout) popupView.findViewById(R.id.vertical_wind_direction_layout);
            verticalDirectionRadio = (RadioButton) popupView.findViewById(R.id.vertical_wind_direction_radio);

            horizontalDirectionLayout = (RelativeLayout) popupView.findViewById(R.id.horizontal_wind_direction_layout);
            horizontalDirectionRadio = (RadioButton) popupView.findViewById(R.id.horizontal_wind_direction_radio);

            swingsDirectionLayout = (RelativeLayout) popupView.findViewById(R.id.swings_wind_direction_layout);
            swingsDirectionRadio = (RadioButton) popupView.findViewById(R.id.swings_wind_direction_radio);

            // Maps the tapped row to a direction and an order code: vertical to 1/67, horizontal
            // to 2/68 and swings to 3/69. FreshAirParser decodes these under frame type 110. As
            // with wind speed, a pick equal to the stored direction sends nothing.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        directionPopup.dismiss();

                        int direction = 0;
                        int order[] = new int[4];

                        switch (v.getId()) {
                            case R.id.vertical_wind_direction_layout:
                                direction = FreshAirConfig.DIRECTION_VERTICAL;
                                order[0] = 67;
                                break;

                            case R.id.horizontal_wind_direction_layout:
                                direction = FreshAirConfig.DIRECTION_HORIZONTAL;
                                order[0] = 68;
                                break;

                            case R.id.swings_wind_direction_layout:
                                direction = FreshAirConfig.DIRECTION_SWINGS;
                                order[0] = 69;
                                break;
                        }
                        if (!isSpecialHost) {
                            if (direction != device.status.optInt("direction")) {
                                sendCommand(order, true);
                            }
                        } else {
                            device.status.put("direction", direction);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            verticalDirectionLayout.setOnClickListener(onClickListener);
            horizontalDirectionLayout.setOnClickListener(onClickListener);
            swingsDirectionLayout.setOnClickListener(onClickListener);

            directionPopup = new PopupWindow(popupView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            directionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            directionPopup.setOutsideTouchable(true);

            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int popupHeight = popupView.getMeasuredHeight();

            int location[] = new int[2];
            anchor.getLocationOnScreen(location);
            directionPopupX = location[0];
            directionPopupY = location[1] - popupHeight;

        } else if (directionPopup.isShowing()) {
            directionPopup.dismiss();
            return;
        }
        selectDirectionRadio();

        directionPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, directionPopupX, directionPopupY);
    }

    /**
     * Finds the screen's views and wires the power toggle and the two popup triggers. The popups
     * themselves are not built until their first tap.
     */
    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        nameView = (TextView) view.findViewById(R.id.device_name_text);
        statusView = (TextView) view.findViewById(R.id.device_status_text);
        scheduleIcon = (ImageView)view.findViewById(R.id.img_schedule);
        powerCheckBox = (CheckBox) view.findViewById(R.id.power_check_box);
        // The target state is the opposite of the stored one. Stored 1 sends 0, and anything else,
        // including the initial -1, sends 1. On a normal host, order[0] carries the state itself.
        // When isSpecialHost is set, the state is stored and passed to updateStatus, because 0 and
        // 1 are also the frame types that updateStatus uses for the power background.
        powerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int state = 0;
                    if (device.status.optInt("state") == 1) {
                        state = 0;
                    } else {
                        state = 1;
                    }
                    if (!isSpecialHost) {
                        int order[] = new int[4];
                        order[0] = state;
                        sendCommand(order, true);
                    } else {
                        device.status.put("state", state);
                        updateStatus(state);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        roomTemperatureText = (TextView) view.findViewById(R.id.room_temperature_text);

        windSpeedText = (TextView) view.findViewById(R.id.wind_speed_text);
        // Tapping the label opens the popup, and tapping it again while open closes it, since the
        // label is the popup's anchor.
        windSpeedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedPopup(windSpeedText);
            }
        });

        directionText = (TextView) view.findViewById(R.id.wind_direction_text);
        directionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectionPopup(directionText);
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(2131427475, null);
    }

    @Override
    protected boolean supportsSchedule() {
        return true;
    }

    @Override
    protected DeviceStatusParser createStatusResolver() {
        return new FreshAirParser();
    }

    /**
     * Redraws the whole screen from status and capabilities. The online label shows online only
     * when the value is exactly 1. Both radio groups are cleared if their popups exist, and the
     * power background is set to on only for a state of 1.
     */
    @Override
    protected void initViews() {
        nameView.setText(device.getName());

        if (device.status.optInt("online") == 1) {
            statusView.setText("在线");
            statusView.setTextColor(Color.GREEN);
        } else {
            statusView.setText("离线");
            statusView.setTextColor(Color.RED);
        }
        if (windSpeedGroup != null)
            windSpeedGroup.clearCheck();

        if (directionGroup != null)
            directionGroup.clearCheck();
        if (device.status.optInt("state") == 1) {
            powerCheckBox.setBackgroundResource(2131165365);
        } else {
            powerCheckBox.setBackgroundResource(2131165373);
        }


        if (device.capabilities.optBoolean("has_room_temperature")) {
            roomTemperatureText.setVisibility(View.VISIBLE);
            float roomTemperature = (float)device.status.optDouble("roomTemperature");
            // Example: a stored 23.5 displays as "当前温度: 23.5ºC", while the initial -100 displays
            // as "--".
            if (roomTemperature > -100) {
                roomTemperatureText.setText("当前温度: " + roomTemperature + "ºC");
            } else {
                roomTemperatureText.setText("当前温度: --ºC");
            }
        } else {
            roomTemperatureText.setVisibility(View.GONE);
        }

        // With set_direction false, as in the default capabilities, the label is disabled, so its
        // click listener never fires and the direction popup cannot open.
        if (device.capabilities.optBoolean("set_direction")) {
            directionText.setEnabled(true);
            directionText.setTextColor(Color.WHITE);
        } else {
            directionText.setEnabled(false);
            directionText.setTextColor(Color.GRAY);
        }
    }

    /**
     * 根据帧类型（ameId）更新设备状态
     *
     * @param ameId 帧类型
     */
    @Override
    protected void updateStatus(int ameId) {
        // Handles frame types 1 and 0 (power background), 107 (room temperature) and 144 (online
        // label). Other types, including 108 and 110, change no view here; wind speed and
        // direction appear only in the radios when a popup opens.
        switch (ameId) {
            case 1:
                powerCheckBox.setBackgroundResource(2131165365);
                break;

            case 0:
                powerCheckBox.setBackgroundResource(2131165373);
                break;

            case 107:
                // Unlike initViews, this path does not check for the -100 sentinel before showing
                // the value.
                float roomTemperature = (float)device.status.optDouble("roomTemperature");
                roomTemperatureText.setText("当前温度: " + roomTemperature + "ºC");
                break;

            case 144:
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

    /**
     * Both popups are dismissed and nulled so the next tap rebuilds them with the new anchor width
     * and screen position. The power box is then resized to a square taken from a dimension
     * resource.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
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

        int size = (int) getResources().getDimension(2131099807);
        ViewGroup.LayoutParams params = powerCheckBox.getLayoutParams();
        params.height = size;
        params.width = size;
        powerCheckBox.setLayoutParams(params);
    }
}
