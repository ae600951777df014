/*
 * Shows a room's lights grouped by kind and lets the user switch, dim, tint and schedule one
 * selected light at a time. loadGroups reads the room's lights on a background thread, buckets
 * them into groups and picks the first light; refreshUi then draws it and asks the host for its
 * status. Control gestures go out through sendCommand with a timeout on the shared handler.
 * Replies come back through the two host listeners, which hop to the UI thread, update the light's
 * status and cancel pending timeouts. In simulated mode the controls write the status object
 * directly instead of sending anything.
 */
package com.syvitor.smarthome.device.ui.light;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import adapter.CategoryAdapter;
import adapter.DeviceAdapter;

import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;

import com.android.component.views.HorizontalListView;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.ui.menu.EditScheduleCustomActivity;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.device.views.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

import net.prinono.PacketEncoder;
import net.prinono.PacketParser;

import app.model.Room;
import app.model.Schedule;

import org.json.JSONException;

import packet.encode.ProtocolHelper;

import app.util.AppPreferences;
import app.util.ToastUtil;

public class LightActivity extends BaseActivity {

    /**
     * Request code for the schedule editor; onActivityResult only acts on results carrying this
     * code.
     */
    private final int scheduleRequestCode = 0x01;

    /**
     * Set in initPreferences, so initData and onDestroy need initPreferences to have run first.
     */
    private ConnectionManager hostManager;

    private Room room;

    /**
     * Holds only non-empty groups, in type order 1, 2, 3; the category list adapter shares this
     * same list object.
     */
    private List<LightGroup> groups;

    /**
     * The light the whole screen shows and controls; null until loadGroups finishes, which is why
     * the power click checks it.
     */
    private Device device;

    private TextView nameText;

    private TextView statusText;

    private ImageView scheduleIcon;

    private CheckBox powerCheck;

    private LinearLayout levelLayout;

    private SeekBar levelBar;

    private LinearLayout colorTempLayout;

    private SeekBar colorTempBar;

    private ImageView colorView;

    private HorizontalListView categoryList;

    private CategoryAdapter categoryAdapter;

    /**
     * Group drawn as selected in the category strip; it moves to the group whose popup a device
     * was picked from.
     */
    private LightGroup selectedGroup;

    /**
     * Built lazily by showDevicePopup and reset to null when it must be rebuilt, such as after a
     * configuration change.
     */
    private PopupWindow popup;

    /**
     * Group whose device popup was last shown; the popup item click promotes it to selectedGroup.
     */
    private LightGroup previousGroup;

    private DeviceAdapter deviceAdapter;

    private SharedPreferences prefs;

    private LampStatusParser statusParser;

    /**
     * One handler carries every timeout and delayed dismissal; any matching reply calls
     * removeCallbacksAndMessages(null), which cancels all of them at once, not only the timeout
     * for that reply.
     */
    private Handler handler = new Handler();

    private boolean isSimulated = false;

    /**
     * Device replies may arrive off the UI thread, so both callbacks post to it; encode passes
     * true and decode false, which decides whether onDeviceMessage schedules the loading dialog's
     * dismissal.
     */
    private PacketEncoder deviceListener = new PacketEncoder() {

        @Override
        public void encode(final byte[] data) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onDeviceMessage(true, data);
                }
            });
        }

        @Override
        public void decode(final byte[] data) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onDeviceMessage(false, data);
                }
            });
        }

    };

    /**
     * Same thread hop for schedule replies, routed to onScheduleMessage with the same true/false
     * split.
     */
    private PacketParser scheduleListener = new PacketParser() {

        @Override
        public void encode(final byte[] data) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onScheduleMessage(true, data);
                }
            });
        }

        @Override
        public void decode(final byte[] data) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onScheduleMessage(false, data);
                }
            });
        }
    };

    /**
     * Redraws the current light and its schedule icon; outside simulation it also asks the host
     * for fresh device and schedule status, whose replies redraw again through the listeners.
     */
    private void refreshUi() {
        bindDevice();
        setupScheduleButton();

        if (!isSimulated) {
            syncSchedule();
        }

    }

    /**
     * Only userType 1 sees the schedule icon. With a schedule id but no loaded schedule, the
     * closed-schedule image is shown; with no id at all, a third image is shown.
     */
    private void setupScheduleButton() {
        if (prefs.getInt("userType", 0) == 1) {
            scheduleIcon.setVisibility(View.VISIBLE);
            if (device.getScheduleId() > 0) {
                if ((device.getSchedule() != null)
                        && device.getSchedule().isOpen()) {
                    scheduleIcon.setImageResource(2131165828);
                } else {
                    scheduleIcon.setImageResource(2131165827);
                }
            } else {
                scheduleIcon.setImageResource(2131165305);
            }

            scheduleIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (device.getSchedule() != null) {
                        toggleSchedule(device.getSchedule());
                    } else {
                        if (prefs.getInt("userType", 2) != 1) {
                            ToastUtil.show(LightActivity.this, "非主人无此权限");
                            return;
                        }

                        openScheduleEditor();
                    }
                }
            });
        } else {
            scheduleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Paints every control from the light's JSON status and capabilities. Unsupported controls are
     * made INVISIBLE, not GONE, so the layout keeps its space.
     */
    private void bindDevice() {
        nameText.setText(device.getName());

        if (device.status.optInt("online") == 1) {
            statusText.setText("在线");
            statusText.setTextColor(Color.GREEN);
        } else {
            statusText.setText("离线");
            statusText.setTextColor(Color.RED);
        }

        // optInt falls back to 0 for missing keys, so a light with no state reads as off and any
        // missing level or temperature reads as 0.
        boolean powerOn = (device.status.optInt("state") == 1);
        int levelRatio = device.status.optInt("level");
        int colorTemperatureRatio = device.status.optInt("colorTemperature");

        powerCheck.setChecked(powerOn);

        if (device.capabilities.optBoolean("set_level")) {
            levelLayout.setVisibility(View.VISIBLE);
            if (powerOn) {
                // A light that is on but reports level 0 is shown at full brightness: state 1,
                // level 0 gives a bar at 100.
                levelRatio = levelRatio > 0 ? levelRatio : 100;
                levelBar.setProgress(levelRatio);
            } else {
                levelBar.setProgress(0);
            }
        } else {
            levelLayout.setVisibility(View.INVISIBLE);
        }

        if (device.capabilities.optBoolean("set_color_temperature")) {
            colorTempLayout.setVisibility(View.VISIBLE);
            // The -1 test does not catch a missing key, since optInt then yields 0 and the bar
            // goes to 0 either way.
            if (powerOn && colorTemperatureRatio > -1) {
                colorTempBar.setProgress(colorTemperatureRatio);
            } else {
                colorTempBar.setProgress(0);
            }
        } else {
            colorTempLayout.setVisibility(View.INVISIBLE);
        }

        if (device.capabilities.optBoolean("set_color")) {
            colorView.setVisibility(View.VISIBLE);
            if (powerOn) {
                applyColorFilter();
            } else {
                colorView.setColorFilter(Color.WHITE);
            }
        } else {
            colorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs the database query off the UI thread and touches views only inside the posted runnable.
     */
    private void loadGroups() {
        new Thread() {
            public void run() {
                try {
                    List<Device> devices = new DeviceImpl(LightActivity.this)
                            .getDevicesByRoomAndSubType(room, 1);

                    LightGroup candleGroup = new LightGroup();
                    candleGroup.setType(1);
                    candleGroup.setName("射灯");
                    List<Device> candles = new ArrayList<Device>();
                    candleGroup.setDevices(candles);

                    LightGroup spotGroup = new LightGroup();
                    spotGroup.setType(2);
                    spotGroup.setName("灯带");
                    List<Device> spots = new ArrayList<Device>();
                    spotGroup.setDevices(spots);

                    LightGroup ceilingGroup = new LightGroup();
                    ceilingGroup.setType(3);
                    ceilingGroup.setName("单体灯");
                    List<Device> ceilings = new ArrayList<Device>();
                    ceilingGroup.setDevices(ceilings);

                    // Any light whose properties type is not 1, 2 or 3 lands in no group and so
                    // never shows on this screen.
                    for (Device device : devices) {
                        int subType = device.properties.optInt("type");
                        switch (subType) {
                            case 1:
                                candles.add(device);
                                break;
                            case 2:
                                spots.add(device);
                                break;
                            case 3:
                                ceilings.add(device);
                                break;
                        }

                        // Simulated lights are forced online so the status line reads as online;
                        // status.put can throw JSONException, which the outer catch absorbs and
                        // which then skips the UI update.
                        if (isSimulated) {
                            device.status.put("online", 1);
                        }
                    }

                    // Empty groups are left out, so every group in the list has at least one
                    // light; the get(0) below relies on this.
                    if (candles.size() > 0) {
                        groups.add(candleGroup);
                    }

                    if (spots.size() > 0) {
                        groups.add(spotGroup);
                    }

                    if (ceilings.size() > 0) {
                        groups.add(ceilingGroup);
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            categoryAdapter.notifyDataSetChanged();

                            if (groups.size() > 0) {
                                selectedGroup = groups.get(0);
                                selectedGroup.setSelected(true);
                                // Starts on the first light of the first group, so the controls
                                // have a device before any user tap.
                                device = selectedGroup.getDevices().get(0);
                                refreshUi();

                                Handler handler = new Handler();
                                // After a second, the first category is clicked programmatically
                                // so its device popup opens. If the list has not laid out a child
                                // yet, or the screen is gone, this is skipped.
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        View v = categoryList.getChildAt(0);
                                        if (v != null && !isDestroyed()) {
                                            categoryList
                                                    .performItemClick(
                                                            v,
                                                            0,
                                                            categoryList
                                                                    .getItemIdAtPosition(0));
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Redraws only what a parsed status code affects: 0 power off, 1 power on, 26 level, 27
     * colour, 29 colour temperature, 144 online flag. Any other code leaves the screen untouched.
     * sendCommand also replays a command's first element through here to restore the controls.
     */
    private void applyStatusCode(int statusCode) {
        switch (statusCode) {
            case 0:
                powerCheck.setChecked(false);
                levelBar.setProgress(0);
                colorTempBar.setProgress(0);
                colorView.setColorFilter(Color.WHITE);
                break;
            // On power-on, level and temperature are redrawn only if positive, so a stored 0 keeps
            // whatever the bar showed.
            case 1:
                powerCheck.setChecked(true);

                if (device.capabilities.optBoolean("set_level")) {
                    int levelRatio = device.status.optInt("level");
                    if (levelRatio > 0) {
                        levelBar.setProgress(levelRatio);
                    }
                }

                if (device.capabilities.optBoolean("set_color_temperature")) {
                    int colorTemperatureRatio = device.status
                            .optInt("colorTemperature");
                    if (colorTemperatureRatio > 0) {
                        colorTempBar.setProgress(colorTemperatureRatio);
                    }
                }

                if (device.capabilities.optBoolean("set_color")) {
                    applyColorFilter();
                }
                break;
            case 26:
                if (device.status.optInt("state") == 1) {
                    int levelRatio = device.status.optInt("level");
                    levelBar.setProgress(levelRatio);
                }
                break;

            // Colour and colour temperature are shown as exclusive: a colour change zeroes the
            // temperature bar, and a temperature change (29) resets the colour tint to white.
            case 27:
                if (device.status.optInt("state") == 1) {
                    colorTempBar.setProgress(0);
                    applyColorFilter();
                }
                break;

            case 29:
                if (device.status.optInt("state") == 1) {
                    int colorTemperatureRatio = device.status
                            .optInt("colorTemperature");
                    colorTempBar.setProgress(colorTemperatureRatio);
                }
                colorView.setColorFilter(Color.WHITE);
                break;

            case 144:
                if (device.status.optInt("online") == 1) {
                    statusText.setText("在线");
                    statusText.setTextColor(Color.GREEN);
                } else {
                    statusText.setText("离线");
                    statusText.setTextColor(Color.RED);
                }
                break;
        }
    }

    /**
     * Tints the colour swatch from the status "color" string, a comma-separated triple. For hsl or
     * hsv types the hue is kept, the second value is read as a 0-100 percentage and brightness is
     * forced to full: "120,50,80" becomes HSV {120, 0.5, 1}, a half-saturated green. For rgb the
     * three numbers are used as channels. A string without exactly three parts gives white; an
     * unknown type with three parts leaves the tint unchanged.
     */
    private void applyColorFilter() {
        String colorType = device.capabilities.optString("color_type");
        String[] colorArr = device.status.optString("color").split(",");
        if (colorArr.length == 3) {
            // Non-numeric parts make parseInt throw NumberFormatException, which nothing in this
            // method catches.
            int h = Integer.parseInt(colorArr[0]);
            int s = Integer.parseInt(colorArr[1]);
            int l = Integer.parseInt(colorArr[2]);

            float[] hsl = {h, s, l};

            if (colorType.equals("hsl") || colorType.equals("hsv")) {
                hsl[1] = hsl[1] / 100.f;
                hsl[2] = 1.0f;
                colorView.setColorFilter(Color.HSVToColor(hsl));
            } else if (colorType.equals("rgb")) {
                int r = (int) hsl[0];
                int g = (int) hsl[1];
                int b = (int) hsl[2];

                colorView.setColorFilter(Color.rgb(r, g, b));
            }
        } else {
            colorView.setColorFilter(Color.WHITE);
        }
    }

    /**
     * Toggles a drop-down list of a group's lights under the tapped category. The first call
     * builds the popup, sized to the anchor's width. Later calls close it if it is open, rebuild
     * it when the group's light count differs from the last shown group, and otherwise swap the
     * adapter's list. The recursive call runs with popup null, so it always takes the building
     * branch.
     */
    private void showDevicePopup(View v, final LightGroup group) {
        if (popup == null) {

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(2131427529, null);
            ListView lv = (ListView) view.findViewById(2131231331);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Picking a light closes the list, moves the selection highlight to the group
                    // this popup was opened for, and shows the chosen light.
                    popup.dismiss();

                    selectedGroup.setSelected(false);
                    selectedGroup = previousGroup;
                    selectedGroup.setSelected(true);
                    categoryAdapter.notifyDataSetChanged();

                    device = (LampDevice) deviceAdapter.getItem(position);

                    refreshUi();

                }
            });

            deviceAdapter = new DeviceAdapter(this, group.getDevices());
            lv.setAdapter(deviceAdapter);

            // Focusable with a transparent background and outside touches allowed, so a tap
            // outside dismisses it.
            popup = new PopupWindow(view, v.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
        } else {

            if (popup.isShowing()) {
                popup.dismiss();
                return;
            }

            if ((previousGroup != null)
                    && (previousGroup.getDevices().size() != group.getDevices()
                            .size())) {
                popup = null;
                showDevicePopup(v, group);
                return;
            }

            deviceAdapter.setDevices(group.getDevices());
            deviceAdapter.notifyDataSetChanged();
        }

        // Recorded before showing so the item click and the next size comparison both refer to
        // this group.
        previousGroup = group;
        popup.showAsDropDown(v);
    }

    /**
     * Type 0 and the device id tell the editor which object the new schedule belongs to; the
     * result comes back in onActivityResult.
     */
    private void openScheduleEditor() {
        Intent intent = new Intent(this, EditScheduleCustomActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("objectId", device.getId());

        startActivityForResult(intent, scheduleRequestCode);
    }

    /**
     * Asks the host for the state of the light's schedule, using the host id and MAC address
     * stored in preferences; the answer arrives through scheduleListener.
     */
    private void pushSchedule() {
        DeviceRequestSender.queryTimerStatus(prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), device.getSchedule());
    }

    private void syncSchedule() {
        syncDeviceStatus();
        if (device.getSchedule() != null) {
            pushSchedule();
        }
    }

    /**
     * Ignores replies for other lights by comparing the id read from the packet with the shown
     * light's device id. A match cancels every pending timeout on the handler, lets the parser
     * update the light's status and returns the code that applyStatusCode redraws.
     */
    private void onDeviceMessage(boolean waitForServer, byte[] data) {
        int senderId = ProtocolHelper.readSequenceNo(data);

        if (device.getDeviceId() == senderId) {
            handler.removeCallbacksAndMessages(null);

            int statusCode = statusParser.parse((LampDevice) device, data);
            applyStatusCode(statusCode);

            // Only the decode path (false) closes the loading dialog, after
            // LoadingDialog.DELAY_MS; replies from the encode path leave it open.
            if (!waitForServer) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                    }
                }, LoadingDialog.DELAY_MS);
            }
        }
    }

    /**
     * Matches the packet's frame index against the attached schedule's host id; frame type 0 marks
     * it closed and 1 open, updating the icon. Any other type still cancels pending timeouts but
     * changes nothing.
     */
    private void onScheduleMessage(boolean waitForServer, byte[] data) {
        int scheduleId = ProtocolHelper.readFrameIndex(data);
        int actionId = ProtocolHelper.getFrameType(data);

        final Schedule schedule = device.getSchedule();
        if ((schedule != null) && (schedule.getHostScheduleId() == scheduleId)) {
            handler.removeCallbacksAndMessages(null);

            switch (actionId) {
                case 0:
                    schedule.setOpen(false);
                    scheduleIcon.setImageResource(2131165827);
                    break;
                case 1:
                    schedule.setOpen(true);
                    scheduleIcon.setImageResource(2131165828);
                    break;
            }

            // The delayed toast reads the schedule after the switch above, so it reports the state
            // the host confirmed.
            if (!waitForServer) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LoadingDialog.dismiss();

                        if (schedule.isOpen()) {
                            ToastUtil.show(LightActivity.this, "定时已开启");
                        } else {
                            ToastUtil.show(LightActivity.this, "定时已关闭");
                        }
                    }
                }, LoadingDialog.DELAY_MS);
            }
        }
    }

    /**
     * Sends a control command for the current light; the first array element is the action code
     * (0/1 power, 26 level, 27 colour, 29 colour temperature) and the rest are its values. With
     * waitForServer true a loading dialog opens and an 8 second timeout is armed; a matching reply
     * in onDeviceMessage cancels it. Without it, no timeout is armed.
     */
    protected void sendCommand(final int[] cmdBytes, final boolean waitForServer) {
        boolean suc = DeviceRequestSender.controlDevice(
                prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), cmdBytes,
                device);
        if (!suc) {
            ToastUtil.show(getApplicationContext(), "操作失败,连接已断开");
            // The first command element doubles as the status code: 0/1 power, 26 level, 27
            // colour, 29 colour temperature. Replaying it redraws the controls from the stored
            // status, undoing the change the user just made on screen. A power code is the new
            // state, so the stored state is replayed in its place.
            applyStatusCode(cmdBytes[0] > 1 ? cmdBytes[0] : device.status.optInt("state"));
        } else {
            if (waitForServer) {
                LoadingDialog.show(this);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "操作超时,请稍后重试");
                        // On timeout the controls roll back just as on a send failure, and a fresh
                        // status query is sent so the screen can catch up if the reply was only
                        // late.
                        applyStatusCode(cmdBytes[0] > 1 ? cmdBytes[0] : device.status.optInt("state"));
                        syncDeviceStatus();
                    }
                }, 8000L);
            }
        }
    }

    /**
     * Asks the host for the light's current status. The reply goes through onDeviceMessage, which
     * also cancels this 8 second timeout toast.
     */
    protected void syncDeviceStatus() {
        boolean suc = DeviceRequestSender.queryDeviceStatus(
                prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), device);
        if (!suc) {
            ToastUtil.show(getApplicationContext(), "设备状态同步失败,连接已断开");
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ToastUtil.show(getApplicationContext(), "设备状态同步超时,请稍后重试");
                }
            }, 8000L);
        }
    }

    /**
     * Sends the opposite of the schedule's current open state: an open schedule is sent 0 and a
     * closed one 1. The new state is applied only when onScheduleMessage receives the reply, which
     * also cancels the 8 second timeout.
     */
    public void toggleSchedule(Schedule schedule) {
        boolean suc = DeviceRequestSender.controlTimer(
                prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""),
                schedule.isOpen() ? 0 : 1, schedule);
        if (!suc) {
            ToastUtil.show(LightActivity.this, "操作失败,连接已断开");
        } else {
            LoadingDialog.show(this);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LoadingDialog.dismiss();
                    ToastUtil.show(getApplicationContext(), "操作超时,请稍后重试");
                }
            }, 8000L);
        }
    }

    @Override
    protected String getTitleText() {
        // room is read from the launching intent in initPreferences; a missing extra leaves it
        // null and this call would throw.
        return room.getName() + "-灯光";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Listeners are registered before loading so replies to the first status query are not
        // missed; onDestroy removes both.
        hostManager.addDeviceListener(deviceListener);
        hostManager.addTimedListener(scheduleListener);
        loadGroups();
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        hostManager = ConnectionManager.getInstance();
        statusParser = new LampStatusParser();
        groups = new ArrayList<>();

        // The launcher must pass a serializable Room under "room"; loadGroups queries by it.
        room = (Room) getIntent().getSerializableExtra("room");

        // on this host, controls update the device status locally instead of sending commands
        isSimulated = prefs.getInt("hostId", 0) == 256;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        categoryList = ((HorizontalListView) findViewById(2131231311));
        // Each tap on a category opens or closes that group's light list under the tapped cell.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                LightGroup group = groups.get(position);
                showDevicePopup(view, group);
            }
        });
        categoryAdapter = new CategoryAdapter(this, groups);
        categoryList.setAdapter(categoryAdapter);

        nameText = (TextView) findViewById(2131231755);
        statusText = (TextView) findViewById(2131231756);

        scheduleIcon = (ImageView) findViewById(2131231056);
        powerCheck = (CheckBox) findViewById(2131230841);
        powerCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (device == null) {
                    return;
                }
                try {
                    // The new power state comes from the stored status, not the checkbox: state 1
                    // sends 0 and any other state sends 1. The checkbox is only redrawn when a
                    // reply arrives, or by a rollback on failure or timeout.
                    int powerRatio = (device.status.optInt("state") == 1) ? 0
                            : 1;
                    if (!isSimulated) {
                        // Power waits for the server, so the user sees the loading dialog until
                        // the reply or the 8 second timeout.
                        sendCommand(new int[]{powerRatio, 0, 0, 0}, true);
                    } else {
                        // Simulated power-on always sets level 100, and power-off sets level 0,
                        // keeping bar and status consistent.
                        if (powerRatio == 1) {
                            device.status.put("state", 1);
                            device.status.put("level", 100);
                            levelBar.setProgress(100);
                        } else {
                            device.status.put("state", 0);
                            device.status.put("level", 0);
                            levelBar.setProgress(0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        levelLayout = (LinearLayout) findViewById(2131231212);
        levelBar = (SeekBar) findViewById(2131231587);
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Only the release sends a command, so dragging across the bar sends one level change,
            // not one per step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int levelRatio = seekBar.getProgress();
                    if (!isSimulated) {
                        sendCommand(new int[]{26, levelRatio, 0,
                                0}, false);
                    } else {
                        // In simulation level 0 counts as off and any positive level as on, and
                        // the power checkbox follows.
                        if (levelRatio == 0) {
                            device.status.put("state", 0);
                            device.status.put("level", 0);
                            powerCheck.setChecked(false);
                        } else {
                            device.status.put("state", 1);
                            device.status.put("level", levelRatio);
                            powerCheck.setChecked(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

            }
        });

        colorTempLayout = (LinearLayout) findViewById(2131231211);
        colorTempBar = (SeekBar) findViewById(2131231586);
        colorTempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Colour temperature is sent as action 29 with the bar value; simulated mode also
                // turns the light on and raises a zero level to 100.
                try {
                    int colorTemperatureRatio = seekBar.getProgress();
                    if (!isSimulated) {
                        sendCommand(new int[]{
                                29,
                                colorTemperatureRatio, 0, 0}, false);
                    } else {
                        device.status.put("state", 1);
                        powerCheck.setChecked(true);

                        if (device.status.optInt("level") == 0) {
                            device.status.put("level", 100);
                            levelBar.setProgress(100);
                        }

                        device.status.put("colorTemperature",
                                colorTemperatureRatio);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }
        });
        colorView = (ImageView) findViewById(2131231044);
        colorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a colour picker seeded with the light's current colour, read the same way
                // as applyColorFilter; without a three-part colour the picker starts at opaque
                // red.
                final String colorType = device.capabilities
                        .optString("color_type");

                int initColor = 0xffff0000;
                String[] colorArr = device.status.optString("color").split(",");
                if (colorArr.length == 3) {
                    int h = Integer.parseInt(colorArr[0]);
                    int s = Integer.parseInt(colorArr[1]);
                    int l = Integer.parseInt(colorArr[2]);

                    float[] hsl = {h, s, l};

                    if (colorType.equals("hsl") || colorType.equals("hsv")) {
                        hsl[1] = hsl[1] / 100.0f;
                        hsl[2] = 1.0f;

                        initColor = Color.HSVToColor(hsl);
                    } else if (colorType.equals("rgb")) {
                        initColor = Color.rgb((int) hsl[0],
                                (int) hsl[1], (int) hsl[2]);
                    }
                }

                final ColorPickerDialog dialog = new ColorPickerDialog(
                        LightActivity.this);

                dialog.setColor(initColor);
                dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                    @Override
                    public void onColorChanged(float[] hsl) {
                        try {
                            int hex = Color.HSVToColor(hsl);
                            // The swatch is tinted at once, before any reply, so the picker feels
                            // immediate.
                            colorView.setColorFilter(hex);

                            int[] cmds = new int[]{27,
                                    0, 0, 0};
                            if (colorType.equals("hsl")
                                    || colorType.equals("hsv")) {
                                cmds[1] = Math
                                        .round(hsl[0] * 255.0f / 360.0f);
                                cmds[2] = Math.round(hsl[1] * 255.0f);
                                cmds[3] = 0xff;
                            } else if (colorType.equals("rgb")) {
                                cmds[1] = (hex & 0xff0000) >> 16;
                                cmds[2] = (hex & 0x00ff00) >> 8;
                                cmds[3] = (hex & 0x0000ff);
                            }

                            if (!isSimulated) {
                                sendCommand(cmds, false);
                            } else {
                                device.status.put("state", 1);
                                powerCheck.setChecked(true);

                                if (device.status.optInt("level", 0) <= 0) {
                                    device.status.put("level", 100);
                                    levelBar.setProgress(100);
                                }

                                // Simulated mode stores the colour back as hue 0-360 and
                                // percentages with integer division, so 128, 128, 255 becomes
                                // "180,50,100"; applyColorFilter later reads it with full
                                // brightness.
                                device.status.put(
                                        "color", (cmds[1] * 360) / 255
                                                + ","
                                                + (cmds[2] * 100) / 255 + ","
                                                + (cmds[3] * 100) / 255);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void initLayout() {
        setContentView(2131427366);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful return from the schedule editor is handled; a zero id means no
        // schedule was saved.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == scheduleRequestCode)) {

            int scheduleId = data.getIntExtra("scheduleId", 0);

            if (scheduleId != 0) {
                device.setScheduleId(scheduleId);
                // Reads the saved schedule from the local database; if it is not found, the id is
                // still recorded but the schedule and icon stay as they were.
                Schedule schedule = new ScheduleImpl(this)
                        .getSchedule(scheduleId);

                if (schedule != null) {
                    device.setSchedule(schedule);

                    if (device.getSchedule().isOpen()) {
                        scheduleIcon.setImageResource(2131165828);
                    } else {
                        scheduleIcon.setImageResource(2131165827);
                    }
                }
            }
        }

        // Called after the handling above so the base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The category adapter recalculates for the new configuration before redrawing.
        categoryAdapter.refresh();
        categoryAdapter.notifyDataSetChanged();

        // The popup's width came from the old anchor width, so it is dropped and the next tap
        // builds a fresh one.
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }

        // The power checkbox is resized to the dimension for the current configuration.
        int size = (int) (getResources()
                .getDimension(2131099805));
        ViewGroup.LayoutParams params = powerCheck.getLayoutParams();
        params.height = size;
        params.width = size;
        powerCheck.setLayoutParams(params);

    }

    @Override
    protected void onDestroy() {
        // Pending timeouts and both listeners are removed so no toast, dialog or reply reaches
        // this screen after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        hostManager.removeDeviceListener(deviceListener);
        hostManager.removeTimedListener(scheduleListener);
        super.onDestroy();
    }
}
