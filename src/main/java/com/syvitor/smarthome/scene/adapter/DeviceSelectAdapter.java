/*
 * Renders a two-level list of device groups and their devices, for selecting devices and
 * presetting their state, and turns taps and slider releases into control commands. getChildView
 * maps each device's numeric type to one of thirteen row layouts through resolveViewType. It
 * inflates that layout only when no recycled view is offered, then runs the matching bind method
 * and, for supported rows, bindSelectionBox. Each bind method reads the device's status and
 * capabilities JSON and writes the user's change back into that same status object before
 * reporting it, so the listener already sees the new values. Until setGroups supplies data the
 * list reports no groups, and setListener is optional because every callback checks it for null.
 */
package com.syvitor.smarthome.scene.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import com.syvitor.smarthome.device.views.ColorPickerDialog;

import base.ViewFinder;

import java.util.List;

import org.json.JSONException;

/**
 * Group rows show a SubDeviceType name, and child rows show one device each with controls chosen
 * by its type; data arrives only through setGroups.
 */
public class DeviceSelectAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Held by reference exactly as passed to setGroups; null means no groups, and each device list
     * inside may be null too.
     */
    private List<SubDeviceType> groups;
    /**
     * May stay null; each callback checks it first, so the device status is still updated even
     * with no listener set.
     */
    private DeviceControlListener listener;
    public interface DeviceControlListener {
        /**
         * order always has four slots. The first holds either the new on/off state (0 or 1) or a
         * fixed code such as 26, 29, 42, 43, 106 or 27, and the rest carry values; for example,
         * releasing the level bar at 60 sends {42, 60, 0, 0}.
         */
        void onDeviceControl(Device device, int[] order);
        /**
         * Called after the device's selected flag has already been flipped, with the flag's new
         * value.
         */
        void onSelectionChanged(Device device, boolean isSelected);
    }
    /**
     * The context is used both to inflate rows and to open the colour picker dialog from a light
     * row.
     */
    public DeviceSelectAdapter(Context context) {
        this.context = context;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The device's own id taken from the nested lists, so both positions must be in range.
        return groups.get(groupPosition).getDevices().get(childPosition).getId();
    }
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Device device = groups.get(groupPosition).getDevices().get(childPosition);
        // Unsupported rows (-1) take the unused type 0: the list adds the child type to the group
        // type count, and -1 would share the group rows' type.
        return Math.max(resolveViewType(device), 0);
    }

    @Override
    public int getChildTypeCount() {

        // Layout types 1 to 13 are in use, 0 by unsupported rows; a count of 14 covers indexes 0
        // through 13.
        return 14;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Device device = groups.get(groupPosition).getDevices().get(childPosition);
        int viewType = resolveViewType(device);

        switch (viewType) {
            case -1: // 不支持的设备
                // Unsupported rows get only their layout: no name, no controls and no selection
                // box are bound.
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_unsupport_item, null);
                }
                break;
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_light_item, null);
                }
                bindLight(convertView,device);
                break;
            case 2:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_level_degree_item, null);
                }
                bindLevelAndDegree(convertView,device);
                break;
            case 3:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_item_switch, null);
                }
                bindSwitchOnly(convertView,device);
                break;
            case 4:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_socket_item, null);
                }
                bindPowerToggle(convertView,device);
                break;
            case 5:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_air_item, null);
                }
                bindThermostat(convertView,device);
                break;
            case 6:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_floor_item, null);
                }
                bindRoomAndFloorHeating(convertView,device);
                break;
            case 7:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_curtain_silent_item, null);
                }
                bindIconToggle(convertView,device);
                break;
            case 8:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_siren_item, null);
                }
                bindOnOffToggle(convertView,device);
                break;
            case 9:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_curtain_item, null);
                }
                bindCurtainToggle(convertView,device);
                break;
            case 10:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_curtain_suspend_state_item, null);
                }
                bindUpDownButtons(convertView,device);
                break;
            case 11:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_others_socket_item, null);
                }
                bindSocketToggle(convertView,device);
                break;
            case 12:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_dark_switch_item, null);
                }
                bindPlainToggle(convertView,device);
                break;
            case 13:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.device_list_windows_item, null);
                }
                bindStateButton(convertView,device);
                break;
            // Not reached, since resolveViewType returns only -1 or one of 1 to 13, and each of
            // those has a case.
            default:
                break;
        }
        // Unsupported rows are left out here as well, so they cannot be selected.
        if(viewType != -1)
            bindSelectionBox(convertView,device);
        return convertView;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose device list is null counts as having no children instead of throwing.
        List<Device> items = groups.get(groupPosition).getDevices();
        return items == null ? 0 : items.size();
    }
    @Override
    public Object getGroup(int groupPosition) {

        return null;
    }
    @Override
    public int getGroupCount() {
        // groups is null until setGroups is called, which gives an empty list rather than an
        // exception.
        return groups == null ? 0 : groups.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        // The group id comes from the SubDeviceType itself, so the group position must be in
        // range.
        return groups.get(groupPosition).getId();
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // All group rows share one layout, so any recycled group view fits; only the title and
        // arrow change per group.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.scene_title, null);
        }
        SubDeviceType type = groups.get(groupPosition);
        TextView textView = ViewFinder.find(convertView, R.id.tv_group_title);
        textView.setText(type.getName());
        ImageView imageView = ViewFinder.find(convertView, R.id.iv_expand);

        // The down arrow marks an expanded group and the up arrow a collapsed one; both branches
        // set an image so a recycled view never keeps the old arrow.
        if (isExpanded)
            imageView.setImageResource(R.drawable.arrow_down_48px);
        else
            imageView.setImageResource(R.drawable.arrow_up_48px);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false keeps rows from taking list-level clicks; all interaction goes through
        // the listeners set on views inside each row.
        return false;
    }
    public void setListener(DeviceControlListener listener) {
        // Replacing the listener affects rows bound afterwards; handlers already attached read the
        // field at the moment they fire, so they pick up the new one too.
        this.listener = listener;
    }
    public void setGroups(List<SubDeviceType> groups) {
        // Stores the reference only and does not notify the list, so the caller must refresh the
        // adapter after replacing groups.
        this.groups = groups;
    }

    // 设备类型 -> 子项布局类型，-1 为不支持的设备
    private int resolveViewType(Device device){
        int viewType = -1;
        // Several device types share a layout: types 1 to 4 all use the light row (1), and 33, 34
        // and 66 the level/degree row (2). Any type not listed here gives -1.
        switch (device.getType()){
            case 1:
            case 2:
            case 3:
            case 4:
                viewType = 1;
                break;
            case 17:
                viewType = 7;
                break;
            case 20:
                viewType = 8;
                break;
            case 41:
                viewType = 3;
                break;
            case 55:
                viewType = 6;
                break;
            case 64:
                viewType = 12;
                break;
            case 33:
            case 34:
            case 66:
                viewType = 2;
                break;
            case 22:
                viewType = 9;
                break;
            case 23:
                viewType = 10;
                break;
            case 24:
                viewType = 11;
                break;
            case 48:
                viewType = 4;
                break;
            case 49:
                viewType = 5;
                break;
            case 50:
                viewType = 13;
                break;
            default:
                viewType = -1;
                break;
        }
        return viewType;
    }

    /**
     * Binds an on/off icon and a target temperature bar. The icon click flips the stored state and
     * sends {state, 0, 0, 0}. The bar sends {106, value, 0, 0} and stores temperatureSet only when
     * a touch drag ends, so dragging itself sends nothing.
     */
    private void bindThermostat(View convertView,Device device){
        //标题
        TextView name = ViewFinder.find(convertView, R.id.tv_ai_title);
        name.setText(device.getName());
        //开关
        ImageView sw = ViewFinder.find(convertView, R.id.iv_aiswitch);
        // optInt returns 0 for a missing state, so a device without one shows as off.
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State is read again at click time instead of from bind time, so repeated taps
                // alternate correctly without the row being rebound: 1 becomes 0, and 0 or any
                // other value becomes 1.
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
        //目标温度滑块
        final TextView temperatureText = ViewFinder.find(convertView, R.id.tv_ai_temperatureText);
        final SeekBar temperatureBar = ViewFinder.find(convertView, R.id.sb_aitempareture);
        temperatureBar.setMax(device.capabilities.optInt("cool_temperature_max_value"));
        temperatureBar.setMin(device.capabilities.optInt("cool_temperature_min_value"));
        temperatureBar.setKeyProgressIncrement(1);
        // A missing temperatureSet reads as 0 and passes this test, so it shows 0. Only a negative
        // value falls back to the capability minimum; for example, -1 with a minimum of 16 shows
        // 16 with the degree suffix.
        if (device.status.optInt("temperatureSet") > -1) {
            temperatureText.setText(device.status.optInt("temperatureSet") + "\u00baC");
            temperatureBar.setProgress(device.status.optInt("temperatureSet"));
        }else{
            temperatureText.setText(device.capabilities.optInt("cool_temperature_min_value") + "\u00baC");
            temperatureBar.setProgress(device.capabilities.optInt("cool_temperature_min_value"));
        }

        temperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                try {
                    device.status.put("temperatureSet",progress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{106,progress,0,0});
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

            }
        });
    }
    /**
     * Shows either a level bar or a pair of open/close buttons, chosen by the set_level
     * capability, and adds a degree bar when set_degree is true. The level bar sends {42, value,
     * 0, 0}, the degree bar {43, value, 0, 0}, and the buttons a fixed state.
     */
    private void bindLevelAndDegree(View convertView,Device device){
        //标题
        TextView name = ViewFinder.find(convertView, R.id.tv_swl_title);
        name.setText(device.getName());
        final LinearLayout levelLayout = ViewFinder.find(convertView, R.id.llswl_level);
        //判断是否支持设置等级
        RelativeLayout onOffR = ViewFinder.find(convertView,R.id.rlswl_onoff);
        // Both branches set visibility on both containers, so a recycled row never shows controls
        // left over from another device.
        if (device.capabilities.optBoolean("set_level")) {
            onOffR.setVisibility(View.GONE);
            levelLayout.setVisibility(View.VISIBLE);
            final SeekBar levelBar = ViewFinder.find(convertView, R.id.sb_swlevel);
            levelBar.setProgress(device.status.optInt("level"));
            levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    try {
                        device.status.put("level",progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device,new int[]{42,progress,0,0});
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                }
            });
        }else{
            onOffR.setVisibility(View.VISIBLE);
            levelLayout.setVisibility(View.GONE);
            ImageView open = ViewFinder.find(convertView, R.id.iv_open);
            ImageView close = ViewFinder.find(convertView, R.id.iv_close);
            // The button for the current state is dimmed to 0.3 alpha: with state 1 the open icon
            // is dimmed, and with any other state the close icon is.
            if (device.status.optInt("state")==1) {
                close.setAlpha((float)1);
                open.setAlpha((float)0.3);
            }else{
                close.setAlpha((float)0.3);
                open.setAlpha((float)1);
            }
            // The open icon stores state 0 and sends {0, 0, 0, 0}; the close icon below stores
            // state 1 and sends {1, 0, 0, 0}. Neither redraws the alpha values, which change only
            // when the row is bound again.
            open.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        device.status.put("state", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device,new int[]{0,0,0,0});
                    }
                }
            });
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        device.status.put("state", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device,new int[]{1,0,0,0});
                    }
                }
            });
        }
        //判断是否拥有角度功能
        LinearLayout degreeLayout = ViewFinder.find(convertView,R.id.llswl_degree);
        // The bar range comes from degree_min_value and degree_max_value, and absent keys read as
        // 0; the starting position is the stored degree.
        if(device.capabilities.optBoolean("set_degree")){
            degreeLayout.setVisibility(View.VISIBLE);
            final SeekBar degreeBar = ViewFinder.find(convertView, R.id.sb_swdegree);
            degreeBar.setMin(device.capabilities.optInt("degree_min_value"));
            degreeBar.setMax(device.capabilities.optInt("degree_max_value"));
            degreeBar.setKeyProgressIncrement(1);
            degreeBar.setProgress(device.status.optInt("degree"));
            degreeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the final position of a touch drag is stored and sent, so one release
                    // produces exactly one command.
                    int progress = seekBar.getProgress();
                    try {
                        device.status.put("degree", progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device, new int[]{43, progress, 0, 0});
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                }
            });
        }else{
            degreeLayout.setVisibility(View.GONE);
        }
    }
    /**
     * A single on/off icon using the same pattern as the other switch rows: read the state at
     * click time, flip 1 to 0 and anything else to 1, store it, then send {state, 0, 0, 0}.
     */
    private void bindSwitchOnly(View convertView,Device device){
        //标题
        TextView title = ViewFinder.find(convertView, R.id.tv_swsecond_title);
        title.setText(device.getName());
        //开关
        ImageView sw = ViewFinder.find(convertView, R.id.iv_swsecond_onoff);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }

    /**
     * Combines the on/off icon with optional room and floor target bars, each shown only when its
     * can_..._temperatureSet capability is true. Both bars send code 106 with the value. The room
     * bar ends with 0 and the floor bar with 1, and that last slot is the only part of the array
     * that tells them apart.
     */
    private void bindRoomAndFloorHeating(View convertView,Device device){
        //标题
        TextView title = ViewFinder.find(convertView, R.id.tv_floor_title);
        title.setText(device.getName());
        //开关
        ImageView sw = ViewFinder.find(convertView, R.id.iv_floor_switch);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
        //目标room温度滑块
        LinearLayout roomLayout = ViewFinder.find(convertView,R.id.llfloor_room);
        if(device.capabilities.optBoolean("can_room_temperatureSet")){
            roomLayout.setVisibility(View.VISIBLE);
            final TextView roomText = ViewFinder.find(convertView, R.id.tv_floor_roomText);
            final SeekBar roomBar = ViewFinder.find(convertView, R.id.sb_roomtempareture);
            roomBar.setMax(device.capabilities.optInt("room_temperature_max_value"));
            roomBar.setMin(device.capabilities.optInt("room_temperature_min_value"));
            roomBar.setKeyProgressIncrement(1);
            // Same fallback as the thermostat: a missing value shows 0, and only a negative one
            // shows the room minimum.
            if (device.status.optInt("roomTemperatureSet") > -1) {
                roomText.setText(device.status.optInt("roomTemperatureSet") + "\u00baC");
                roomBar.setProgress(device.status.optInt("roomTemperatureSet"));
            }else{
                roomText.setText(device.capabilities.optInt("room_temperature_min_value")+"\u00baC");
                roomBar.setProgress(device.capabilities.optInt("room_temperature_min_value"));
            }
            roomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    try {
                        device.status.put("roomTemperatureSet",progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device,new int[]{106,progress,0,0});
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                }
            });
        }else{
            roomLayout.setVisibility(View.GONE);
        }

        //目标floor温度滑块
        LinearLayout floorLayout = ViewFinder.find(convertView,R.id.llfloor_floor);
        if(device.capabilities.optBoolean("can_floor_temperatureSet")){
            floorLayout.setVisibility(View.VISIBLE);
            final TextView floorText = ViewFinder.find(convertView, R.id.tv_floor_floorText);
            final SeekBar floorBar = ViewFinder.find(convertView, R.id.sb_floortempareture);
            floorBar.setMax(device.capabilities.optInt("floor_temperature_max_value"));
            floorBar.setMin(device.capabilities.optInt("floor_temperature_min_value"));
            floorBar.setKeyProgressIncrement(1);
            // The floor bar follows the room bar's rules, using the floor keys and range.
            if (device.status.optInt("floorTemperatureSet") > -1) {
                floorText.setText(device.status.optInt("floorTemperatureSet") + "\u00baC");
                floorBar.setProgress(device.status.optInt("floorTemperatureSet"));
            }else{
                floorText.setText(device.capabilities.optInt("floor_temperature_min_value")+"\u00baC");
                floorBar.setProgress(device.capabilities.optInt("floor_temperature_min_value"));
            }
            floorBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    try {
                        device.status.put("floorTemperatureSet",progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device,new int[]{106,progress,0,1});
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                }
            });
        }else{
            floorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same flip-and-send toggle as bindSwitchOnly, bound to the socket layout's title and switch
     * views.
     */
    private void bindPowerToggle(View convertView,Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_socket_title);
        title.setText(device.getName());
        ImageView sw = ViewFinder.find(convertView, R.id.iv_socket_swtich);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }
    /**
     * Binds the light row: the on/off icon, then brightness, colour temperature and colour palette
     * controls, each present only when its capability flag is set. The controls keep status
     * consistent with each other. Turning the light off clears level, colorTemperature and color.
     * Changing temperature or colour on a light that is off switches it on at level 100.
     */
    private void bindLight(View convertView,Device device){
        // Snapshot of the state at bind time, used only to choose initial control values; the
        // click and seek handlers re-read status.
        boolean isOpen = false;
        if (device.status.optInt("state") == 1) {
            isOpen = true;
        }
        //标题
        TextView name = ViewFinder.find(convertView, R.id.tv_light_title);
        name.setText(device.getName());
        ImageView sw = ViewFinder.find(convertView, R.id.iv_light_on_off);
        if (isOpen) {
            sw.setImageResource(R.drawable.ic_open_light);
        } else {
            sw.setImageResource(R.drawable.ic_close_light);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                    // With brightness support, switching on stores level 100. Switching off stores
                    // -1 for level and colorTemperature and an empty color, the same values the
                    // level bar writes at 0. Either way the command is just {state, 0, 0, 0}.
                    if(device.capabilities.optBoolean("set_level")){
                        if(device.status.optInt("state") == 1)
                            device.status.put("level",100);
                        else{
                            device.status.put("level",-1);
                            device.status.put("colorTemperature",-1);
                            device.status.put("color","");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
        // 亮度条
        LinearLayout levelLayout = ViewFinder.find(convertView, R.id.ll_level);
        final SeekBar level = ViewFinder.find(convertView, R.id.sb_level);
        if (device.capabilities.optBoolean("set_level")) {//支持设置亮度
            levelLayout.setVisibility(View.VISIBLE);
            if (isOpen) {
                // An on light whose level is 0 or missing shows the bar at 100; an off light
                // always shows 0.
                if(device.status.optInt("level")>0)
                    level.setProgress(device.status.optInt("level"));
                else
                    level.setProgress(100);
            } else {
                level.setProgress(0);
            }
            level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    try {
                        // Progress 0 counts as switching off. Releasing at 0 stores state 0 and
                        // the cleared values, and releasing at 40 stores state 1 and level 40; in
                        // both cases {26, progress, 0, 0} is sent.
                        if (progress > 0) {
                            device.status.put("state", 1);
                            device.status.put("level", progress);
                        } else {
                            device.status.put("state", 0);
                            device.status.put("level", -1);
                            device.status.put("colorTemperature", -1);
                            device.status.put("color", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device, new int[]{26, progress, 0, 0});
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                }
            });
        } else {
            levelLayout.setVisibility(View.GONE);
        }
        // 色温条
        LinearLayout colorTemperatureLayout = ViewFinder.find(convertView, R.id.ll_color_temperature);
        final SeekBar colorTemperature = ViewFinder.find(convertView, R.id.sb_color_temperature);
        if (device.capabilities.optBoolean("set_color_temperature")) {//支持设置色温
            colorTemperatureLayout.setVisibility(View.VISIBLE);
            // An off light, or the -1 left behind by switching off, shows the bar at 0.
            if (isOpen && (device.status.optInt("colorTemperature") > -1)) {
                colorTemperature.setProgress(device.status.optInt("colorTemperature"));
            } else {
                colorTemperature.setProgress(0);
            }
            colorTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    try {
                        // Setting a colour temperature turns on an off light at level 100 and
                        // clears color. The colour picker does the reverse with colorTemperature,
                        // so status holds at most one of the two.
                        if (device.status.optInt("state") != 1) {
                            device.status.put("state", 1);
                            device.status.put("level", 100);
                        }
                        device.status.put("colorTemperature", progress);
                        device.status.put("color", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onDeviceControl(device, new int[]{29, progress, 0, 0});
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                }
            });
        } else {
            colorTemperatureLayout.setVisibility(View.GONE);
        }
        // 调色盘
        final ImageView color = ViewFinder.find(convertView, R.id.iv_color_palette);
        if (device.capabilities.optBoolean("set_color")) {//支持设置颜色
            color.setVisibility(View.VISIBLE);
            if (isOpen) {
                // color holds three comma-separated integers. For hsl or hsv types the first is
                // used as a hue in degrees and the second as a saturation percent, drawn at full
                // value, so "120,50,100" gives hsv {120, 0.5, 1} and the third number is ignored.
                // For rgb the three numbers are red, green and blue. A string that does not split
                // into three parts draws white.
                String colorType = device.capabilities.optString("color_type");
                String colorStatus = device.status.optString("color");
                String[] strings = colorStatus.split(",");
                if (strings.length == 3) {
                    int r = Integer.parseInt(strings[0]);
                    int g = Integer.parseInt(strings[1]);
                    int b = Integer.parseInt(strings[2]);
                    if (colorType.equals("hsl") || colorType.equals("hsv")) {
                        float[] hsv = new float[]{r, g / 100f, 1};
                        int cl = Color.HSVToColor(hsv);
                        color.setColorFilter(cl);
                    } else if (colorType.equals("rgb")) {
                        color.setColorFilter(Color.rgb(r, g, b));
                    }
                } else {
                    color.setColorFilter(Color.WHITE);
                }
            } else {
                color.setColorFilter(Color.WHITE);
            }
            color.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Red is the picker's starting colour when the stored colour does not have
                    // three parts, or when the colour type matches neither branch.
                    int defaultColor = Color.RED;
                    String colorType = device.capabilities.optString("color_type");
                    String colorStatus = device.status.optString("color");
                    String[] strings = colorStatus.split(",");
                    if (strings.length == 3) {
                        int x = Integer.parseInt(strings[0]);
                        int y = Integer.parseInt(strings[1]);
                        int z = Integer.parseInt(strings[2]);
                        if (colorType.equals("hsl") || colorType.equals("hsv")) {
                            float[] hsv = new float[]{x, y / 100f, 1};
                            defaultColor = Color.HSVToColor(hsv);
                        } else if (colorType.equals("rgb")) {
                            defaultColor = Color.rgb(x, y, z);
                        }
                    }
                    ColorPickerDialog dialog = null;
                    dialog = new ColorPickerDialog(context);
                    dialog.setColor(defaultColor);
                    dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                        @Override
                        public void onColorChanged(float[] hsv) {
                            try {
                                // params becomes {27, a, b, c}. For hsl/hsv, hue and saturation
                                // are scaled to 0-255 and the last slot is 255: hue 180 with
                                // saturation 0.5 gives {27, 128, 128, 255}, since 127.5 rounds up,
                                // and stores "180,50,100". Any other colour type leaves {27, 0, 0,
                                // 0} and the stored colour unchanged, but the command is still
                                // sent.
                                int[] params = new int[4];
                                params[0] = 27;
                                if (colorType.equals("hsl") || colorType.equals("hsv")) {
                                    params[1] = Math.round(hsv[0] * 255 / 360);
                                    params[2] = Math.round(hsv[1] * 255);
                                    params[3] = 255;
                                    device.status.put("color", ((int) hsv[0] + "," + (int) (hsv[1] * 100) + ",100"));
                                } else if (colorType.equals("rgb")) {
                                    int color = Color.HSVToColor(hsv);
                                    // The masks pick bits 16-23, 8-15 and 0-7 of the ARGB int, and
                                    // the char literal is the 0xFF00 mask. Pure red gives {27,
                                    // 255, 0, 0} and stores "255,0,0".
                                    int red = (color & 16711680) >> 16;
                                    int green = (color & '\uff00') >> 8;
                                    int blue = color & 255;
                                    params[1] = red;
                                    params[2] = green;
                                    params[3] = blue;
                                    device.status.put("color", (red + "," + green + "," + blue));
                                }
                                try {
                                    // As with the colour temperature bar, picking a colour turns
                                    // on an off light at level 100, and it sets colorTemperature
                                    // to -1 because a colour is now chosen.
                                    if (device.status.optInt("state") != 1) {
                                        device.status.put("state", 1);
                                        device.status.put("level", 100);
                                    }
                                    device.status.put("colorTemperature", -1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (listener != null) {
                                    listener.onDeviceControl(device, params);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    });
                    // Each tap builds a new dialog, so the starting colour always reflects the
                    // status stored at the moment of the tap.
                    dialog.show();
                }
            });
        } else {
            color.setVisibility(View.GONE);
        }
    }
    /**
     * Same toggle pattern as bindSwitchOnly, bound to the dark switch layout's views.
     */
    private void bindPlainToggle(View convertView,Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_dark_switch_title);
        title.setText(device.getName());
        ImageView sw = ViewFinder.find(convertView, R.id.iv_dark_switch);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }

    /**
     * Same toggle pattern, drawn with the green open/close images of the siren layout.
     */
    private void bindOnOffToggle(View convertView,Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_siren_title);
        title.setText(device.getName());
        final ImageView sw = ViewFinder.find(convertView, R.id.iv_siren_switch);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open_green);
        } else {
            sw.setImageResource(R.drawable.device_close_green);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }

    /**
     * Same toggle pattern, bound to the socket layout's title and switch views.
     */
    private void bindSocketToggle(View convertView,Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_socket_100w_title);
        title.setText(device.getName());
        ImageView sw = ViewFinder.find(convertView, R.id.iv_socket_100w_switch);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }

    /**
     * Same toggle pattern, bound to the curtain layout's views.
     */
    private void bindCurtainToggle(View convertView,Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_curtain_normal_title);
        title.setText(device.getName());
        ImageView sw = ViewFinder.find(convertView, R.id.iv_curtain_normal_switch);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }

    /**
     * Two buttons instead of a toggle: open stores state 0 and close stores state 1, each sending
     * that fixed state. The button for the current state is dimmed to 0.3 alpha, as in the
     * level/degree row's fallback.
     */
    private void bindUpDownButtons(View convertView,Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_curtain_ss_title);
        title.setText(device.getName());
        final ImageView open = ViewFinder.find(convertView, R.id.iv_curtain_ss_open);
        final ImageView close = ViewFinder.find(convertView, R.id.iv_curtain_ss_close);
        if (device.status.optInt("state") == 1) {
            open.setAlpha((float)0.3);
            close.setAlpha((float)1);
        }else{
            open.setAlpha((float)1);
            close.setAlpha((float)0.3);
        }
        open.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    device.status.put("state", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{0,0,0,0});
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    device.status.put("state", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{1,0,0,0});
                }
            }
        });

    }

    /**
     * Shows the device_on image when the device is selected and clears the image with resource 0
     * otherwise, so a recycled row never keeps a previous mark. A tap flips the selected flag
     * first and then reports the new value; the image is redrawn only when the row is bound again.
     */
    private void bindSelectionBox(View convertView,Device device){
        final ImageView selected = ViewFinder.find(convertView, R.id.iv_item_edit);
        if(device.isSelected())
            selected.setImageResource(R.drawable.device_on);
        else selected.setImageResource(0);
        selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device.setSelected(!device.isSelected());
                if(listener != null)
                    listener.onSelectionChanged(device,device.isSelected());
            }
        });
    }

    /**
     * Same toggle pattern, bound to the window layout's title and switch views.
     */
    private void bindStateButton(View convertView, Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_windows_title);
        title.setText(device.getName());
        ImageView sw = ViewFinder.find(convertView, R.id.iv_windows_switch);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.device_open);
        } else {
            sw.setImageResource(R.drawable.device_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }

    /**
     * Same toggle pattern, drawn with the curtain_silent open/close images instead of the generic
     * switch images.
     */
    private void bindIconToggle(View convertView,Device device){
        TextView title = ViewFinder.find(convertView, R.id.tv_curtain_silent_title);
        title.setText(device.getName());
        ImageView sw = ViewFinder.find(convertView, R.id.iv_curtain_silent_switch);
        if (device.status.optInt("state") == 1) {
            sw.setImageResource(R.drawable.curtain_silent_open);
        } else {
            sw.setImageResource(R.drawable.curtain_silent_close);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = device.status.optInt("state");
                if (state == 1) {
                    state = 0;
                } else
                    state = 1;
                try {
                    device.status.put("state",state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceControl(device,new int[]{state,0,0,0});
                }
            }
        });
    }
}
