/*
 * Shows one smart-home scene as two linked lists: the devices chosen for the scene, and a browser
 * of every device grouped by floor and room. Either list can add devices to the scene or change
 * them. Base-class hooks load the scene and host settings, build the views, register a frame
 * listener and a save-result broadcast receiver, and fetch the scene's device list. The fetch
 * chains into floors, then rooms, then binding the scene's room. With live preview on, edits go
 * out as control commands and incoming frames are parsed back into the shared Device objects. One
 * Handler holds every save and command timeout, and pendingDeviceId marks the single command
 * awaiting a reply.
 */
package com.syvitor.smarthome.scene.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.android.component.views.HorizontalListView;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.views.AlertDialog;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import com.syvitor.smarthome.device.ui.curtain.CurtainDevice;
import com.syvitor.smarthome.device.ui.curtain.CurtainStatusParser;
import com.syvitor.smarthome.device.ui.environment.airConditioner.AirConditionerDevice;
import com.syvitor.smarthome.device.ui.environment.airConditioner.AirConditionerStatusParser;
import com.syvitor.smarthome.device.ui.environment.fan.FanDevice;
import com.syvitor.smarthome.device.ui.environment.fan.FanStatusParser;
import com.syvitor.smarthome.device.ui.environment.floorHeating.FloorHeatingDevice;
import com.syvitor.smarthome.device.ui.environment.floorHeating.FloorHeatingParser;
import com.syvitor.smarthome.device.ui.environment.freshAir.FreshAirConfig;
import com.syvitor.smarthome.device.ui.environment.freshAir.FreshAirParser;
import com.syvitor.smarthome.device.ui.light.LampDevice;
import com.syvitor.smarthome.device.ui.light.LampStatusParser;
import com.syvitor.smarthome.device.ui.media.music.MusicDevice;
import com.syvitor.smarthome.device.ui.media.music.MusicStatusParser;
import com.syvitor.smarthome.device.ui.media.powerAmplifier.PowerAmplifierDevice;
import com.syvitor.smarthome.device.ui.media.powerAmplifier.PowerAmplifierParser;
import com.syvitor.smarthome.device.ui.media.projector.ProjectorDevice;
import com.syvitor.smarthome.device.ui.media.projector.ProjectorParser;
import com.syvitor.smarthome.device.ui.media.screen.ScreenDevice;
import com.syvitor.smarthome.device.ui.media.screen.ScreenParser;
import com.syvitor.smarthome.device.ui.media.tv.TvDevice;
import com.syvitor.smarthome.device.ui.media.tv.TvStatusParser;
import com.syvitor.smarthome.device.ui.security.lock.LockDevice;
import com.syvitor.smarthome.device.ui.security.lock.LockStatusParser;
import com.syvitor.smarthome.device.ui.single.smarPowerPlug.PowerPlugDevice;
import com.syvitor.smarthome.device.ui.single.smarPowerPlug.PowerPlugResponseParser;
import com.syvitor.smarthome.device.views.CurtainAnimDialog;
import com.syvitor.smarthome.scene.adapter.DeviceSelectAdapter;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import app.connect.ConnectionManager;
import app.connect.DeviceCommandSender;
import app.connect.DeviceRequestSender;
import app.device.status.DeviceStatusParser;
import app.model.Floor;
import app.model.Room;
import app.ui.adapter.NameAdapter;
import app.util.AppPreferences;
import app.util.ToastUtil;

import device.adapter.DeviceListAdapter;

import room.RoomAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.prinono.PacketEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import packet.encode.ProtocolHelper;

import scene.Scene;

import http.HttpCallback;
import http.HttpClient;

/**
 * Activity screen that shows one scene, browses devices by floor and room, and can preview or save
 * the scene.
 */
public class SceneActivity extends BaseActivity {
    /**
     * App preferences read on every send for hostId, hostMacAddress and terminalId, and once for
     * user permissions.
     */
    private SharedPreferences prefs;
    private ConnectionManager deviceManager;
    private Scene scene;
    /**
     * Devices in the scene; the same list object is handed to the scene and to
     * selectedDeviceAdapter, so it is changed in place and never reassigned.
     */
    private List<Device> selectedDevices;
    /**
     * Expandable room device browser, one group per SubDeviceType of the selected room.
     */
    private ExpandableListView deviceListView;
    private DeviceSelectAdapter deviceSelectAdapter;
    private LinearLayout floorSelector;
    private TextView floorNameView;
    private RoomAdapter roomAdapter;
    /**
     * Rooms of the current floor, cleared and refilled in place by loadRooms so roomAdapter keeps
     * the same list.
     */
    private List<Room> rooms;
    /**
     * Room whose devices are shown in the browser; first read from the database by scene room id,
     * then replaced by the matching instance from loadRooms.
     */
    private Room selectedRoom;
    private NameAdapter floorAdapter;
    private List<Floor> floors;
    /**
     * Single handler for all delayed work; every removeCallbacksAndMessages(null) call here
     * cancels the save timeout, command timeouts and pending loading-dialog dismissals together.
     */
    private Handler handler = new Handler();
    /**
     * Device id of the one control command awaiting a reply; 0 means none, and a later send
     * overwrites an earlier one.
     */
    private int pendingDeviceId;
    private PopupWindow actionPopup;
    private PopupWindow floorPopup;
    /**
     * Mirrors the edit switch and only chooses which of the two bottom layouts is visible.
     */
    private boolean editMode = false;
    /**
     * Mirrors the preview switch; while false, incoming frames are ignored and device edits are
     * not sent to the host.
     */
    private boolean livePreview = false;
    private DeviceListAdapter selectedDeviceAdapter;
    private CurtainAnimDialog curtainDialog;
    /**
     * True from a successful scene send until its result, failure or 12 s timeout, so repeated
     * taps do not send twice.
     */
    private boolean saving = false;
    /**
     * Set when the stored hostId equals 256; in that case preview sends nothing and edits only
     * update the local status.
     */
    private	boolean isPanelHost=false;



    /**
     * 查询设备状态
     * @param device 设备
     */
    private void saveDeviceToHost(Device device) {

        // Host id and MAC default to 0 and the empty string when no host has been stored.
        int hostId=prefs.getInt("hostId",0);
        String hostMacAddress=prefs.getString("hostMacAddress","");
         // Requests the device's current state; the reply comes back as a frame through
         // deviceMessageListener and updates the same Device object.
         DeviceRequestSender.queryDeviceStatus(hostId,hostMacAddress,device);
    }

    /**
     * 提交到服务器保存
     */
    private void saveScene() {
        // Re-entry guard: a second tap while a save is in flight does nothing.
        if (saving) return;
        // An empty scene is never sent, and no message is shown in that case.
        if (selectedDevices.size() > 0) {
            saving = true;
            // The loading dialog stays up until onSaveResult, the send failure branch, an
            // exception or the 12 s timeout below dismisses it.
            LoadingDialog.show(this);
            int terminalId = prefs.getInt("terminalId", 0);
            String hostMacAddress = prefs.getString("hostMacAddress", "");
            try {
                // The whole scene, including the devices list set in initPreferences, is sent with
                // the terminal id rather than the host id.
                boolean success = DeviceCommandSender.sendSceneItem(hostMacAddress, terminalId, scene);
                // A false return means nothing was sent, so the flag and dialog are reset right
                // away instead of waiting for the timeout.
                if (!success) {
                    saving = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showError(getApplicationContext(), "保存失败,连接已断开");
                    return;
                }
                // Fallback if no save broadcast arrives; onSaveResult removes this callback when
                // the result comes first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saving = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(getApplicationContext(), "操作超时,请稍后重试");
                    }
                }, 12000);
            } catch (IOException | JSONException e) {
                // On an I/O or JSON error the flag and dialog are reset, but no message is shown
                // to the user.
                e.printStackTrace();
                saving = false;
                LoadingDialog.dismiss();
            }
        }
    }

    /**
     * Frame listener registered in initData; encode delivers outgoing frames with isT2h true, and
     * decode delivers incoming frames with isT2h false.
     */
    private PacketEncoder deviceMessageListener = new PacketEncoder() {
        @Override
        public void encode(final byte[] data) {
            // The report handlers change adapters and dialogs, so the work is moved onto the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Frames are dropped entirely when live preview is off, so device states are
                    // not updated from the host then.
                    if (livePreview) {
                        // A frame status of 0x22 goes to the curtain-style handler, and any other
                        // status goes to the general per-type parser.
                        int status = ProtocolHelper.getFrameStatus(data);
                        if (status == 0x22) {
                            handleDeviceReport(true, data);
                        } else {
                            handleCommandReport(true, data);
                        }
                    }
                }
            });
        }

        @Override
        public void decode(final byte[] data) {
            // Same dispatch as encode, but flagged as an incoming frame so the handlers update the
            // scene's selected devices and clear the pending command.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (livePreview) {
                        int status = ProtocolHelper.getFrameStatus(data);
                        if (status == 0x22) {
                            handleDeviceReport(false, data);
                        } else {
                            handleCommandReport(false, data);
                        }
                    }
                }
            });
        }
    };

    /**
     * Receives the host-operation broadcast registered in initData and reacts only to the save
     * command result.
     */
    private BroadcastReceiver hostOperationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int cmdId = intent.getIntExtra("cmdId", 0);
            // A missing result extra defaults to -1, so onSaveResult treats it as a failure.
            int result = intent.getIntExtra("result", -1);
            String reason = intent.getStringExtra("errorMessage");

            // 只处理保存操作的结果
            if (cmdId == 0x02) {
                // Passes the result on; 0 means success and any other value shows the reason text.
                onSaveResult(result, reason);
            }
        }
    };

    /**
     * Handles 0x22-status frames: incoming ones update a scene device and the curtain dialog, and
     * outgoing ones update the browser copy of the device.
     */
    private void handleDeviceReport(boolean isT2h,byte[] data) {
        // The frame's sequence number is compared with device ids in both branches.
        int deviceId = ProtocolHelper.readSequenceNo(data);
        // Incoming frame: settle any pending command for this id, then update the matching scene
        // device.
        if (!isT2h) {
            if (pendingDeviceId == deviceId) {
                pendingDeviceId=0;
                // A reply for the awaited device cancels its 8 s timeout; every other queued
                // callback is also cancelled.
                handler.removeCallbacksAndMessages(null);
            }
            // Only the first scene device with this id is updated, because the loop returns after
            // it.
            for (Device device : selectedDevices) {
                if (deviceId == device.getDeviceId()) {
                    // 在重新获取到窗帘状态后立即去除超时回调
                    handler.removeCallbacksAndMessages(null);
                    // Every matched scene device is parsed as a curtain here, and the parser's
                    // return value picks how the dialog responds.
                    CurtainStatusParser curtainParser = new CurtainStatusParser();
                    int status=curtainParser.parse((CurtainDevice)device, data);
                    // Result 0x2A is a progress step: the open dialog follows the level the parser
                    // just stored in device.status.
                    if (status==0x2A){
                        if (curtainDialog != null && curtainDialog.isShowing()) {
                            curtainDialog.setProgress(device.status.optInt("level"));
                        }
                    }else {
                        // Result 0x32 closes an open dialog through cancel, which also runs its
                        // cancel listener and clears pendingDeviceId, then the list redraws.
                        if (status==0x32){
                            if (curtainDialog != null && curtainDialog.isShowing()) {
                                curtainDialog.cancel();
                            }
                            selectedDeviceAdapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
            }
        }else {
            // Outgoing frame: update the matching device inside the selected room's groups, if a
            // room and groups exist.
            if (selectedRoom != null && selectedRoom.getSubDeviceTypes() != null) {
                for (SubDeviceType subDeviceType : selectedRoom.getSubDeviceTypes()) {
                    for (Device device : subDeviceType.getDevices()) {
                        if (deviceId == device.getDeviceId()) {
                            CurtainStatusParser curtainParser = new CurtainStatusParser();
                            curtainParser.parse((CurtainDevice)device, data);
                            selectedDeviceAdapter.notifyDataSetChanged();
                            // The break only leaves the inner loop, so later groups are still
                            // searched for the same id.
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * 处理设备状态回报
     */
    private void handleCommandReport(boolean isT2h,byte[] data) {
        // Handles all other frames by choosing a status parser from the device type code.
        int deviceId = ProtocolHelper.readSequenceNo(data);
        // Incoming frame: the reply settles a pending command and updates the matching scene
        // device.
        if (!isT2h){
            if (pendingDeviceId == deviceId) {
                pendingDeviceId=0;
                // Cancels the 8 s timeout for this device, along with every other queued callback
                // on the shared handler.
                handler.removeCallbacksAndMessages(null);
            }
            for (Device device : selectedDevices) {
                if (deviceId == device.getDeviceId()) {
                    int deviceType = device.getType();
                    // Type codes 0x01 to 0x04 share the lamp parser, and 0x21 and 0x42 share the
                    // curtain parser. A type not listed here is left unparsed, but both lists
                    // still redraw.
                    if (deviceType == 0x01 || deviceType == 0x02 || deviceType == 0x03 || deviceType == 0x04) {
                        LampStatusParser lampParser = new LampStatusParser();
                        lampParser.parse((LampDevice) device, data);
                    } else if (deviceType == 0x11) {
                        TvStatusParser tvStatusParser = new TvStatusParser();
                        tvStatusParser.parse((TvDevice) device, data);
                    } else if (deviceType == 0x14) {
                        MusicStatusParser musicStatusParser = new MusicStatusParser();
                        musicStatusParser.parse((MusicDevice) device, data);
                    } else if (deviceType == 0x21 || deviceType == 0x42) {
                        CurtainStatusParser curtainParser = new CurtainStatusParser();
                        curtainParser.parse((CurtainDevice) device, data);
                    } else if (deviceType == 0x16) {
                        ProjectorParser projectorParser = new ProjectorParser();
                        projectorParser.parse((ProjectorDevice) device, data);
                    } else if (deviceType == 0x17) {
                        ScreenParser screenParser = new ScreenParser();
                        screenParser.parse((ScreenDevice) device, data);
                    } else if (deviceType == 0x18) {
                        PowerAmplifierParser powerAmplifierParser = new PowerAmplifierParser();
                        powerAmplifierParser.parse((PowerAmplifierDevice) device, data);
                    } else if (deviceType == 0x30) {
                        FreshAirParser freshAirParser = new FreshAirParser();
                        freshAirParser.parse((FreshAirConfig) device, data);
                    } else if (deviceType == 0x31) {
                        AirConditionerStatusParser airConditionerStatusParser = new AirConditionerStatusParser();
                        airConditionerStatusParser.parse((AirConditionerDevice) device, data);
                    } else if (deviceType == 0x32) {
                        PowerPlugResponseParser powerPlugResponseParser = new PowerPlugResponseParser();
                        powerPlugResponseParser.parse((PowerPlugDevice) device, data);
                    } else if (deviceType == 0x37) {
                        FloorHeatingParser floorHeatingParser = new FloorHeatingParser();
                        floorHeatingParser.parse((FloorHeatingDevice) device, data);
                    } else if (deviceType == 0x40) {
                        LockStatusParser doorLockParser = new LockStatusParser();
                        doorLockParser.parse((LockDevice) device, data);
                    } else if (deviceType == 0x29) {
                        FanStatusParser fanStatusParser = new FanStatusParser();
                        fanStatusParser.parse((FanDevice) device, data);
                    }
                    // 延迟关闭加载框
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The loading dialog shown by sendCommand is closed after
                            // LoadingDialog.DELAY_MS rather than immediately.
                            LoadingDialog.dismiss();
                        }
                    }, LoadingDialog.DELAY_MS);
                    // Both adapters redraw because a selected device can be the same object shown
                    // in the browser (see bindRoomDevices).
                    selectedDeviceAdapter.notifyDataSetChanged();
                    deviceSelectAdapter.notifyDataSetChanged();
                    // Stops at the first scene device with this id.
                    return;
                }
            }
        }else {
            // Outgoing frame: apply the same type-to-parser mapping to the browser's devices in
            // the selected room.
            if (selectedRoom != null && selectedRoom.getSubDeviceTypes() != null) {
                for (SubDeviceType subDeviceType : selectedRoom.getSubDeviceTypes()) {
                    for (Device device : subDeviceType.getDevices()) {
                        if (device.getDeviceId() == deviceId) {
                            int deviceType = device.getType();
                            if (deviceType == 0x01 || deviceType == 0x02 || deviceType == 0x03 || deviceType == 0x04) {
                                LampStatusParser lampParser = new LampStatusParser();
                                lampParser.parse((LampDevice) device, data);
                            } else if (deviceType == 0x11) {
                                TvStatusParser tvStatusParser = new TvStatusParser();
                                tvStatusParser.parse((TvDevice) device, data);
                            } else if (deviceType == 0x14) {
                                MusicStatusParser musicStatusParser = new MusicStatusParser();
                                musicStatusParser.parse((MusicDevice) device, data);
                            } else if (deviceType == 0x16) {
                                ProjectorParser projectorParser = new ProjectorParser();
                                projectorParser.parse((ProjectorDevice) device, data);
                            } else if (deviceType == 0x17) {
                                ScreenParser screenParser = new ScreenParser();
                                screenParser.parse((ScreenDevice) device, data);
                            } else if (deviceType == 0x18) {
                                PowerAmplifierParser powerAmplifierParser = new PowerAmplifierParser();
                                powerAmplifierParser.parse((PowerAmplifierDevice) device, data);
                            } else if (deviceType == 0x30) {
                                FreshAirParser freshAirParser = new FreshAirParser();
                                freshAirParser.parse((FreshAirConfig) device, data);
                            } else if (deviceType == 0x31) {
                                AirConditionerStatusParser airConditionerStatusParser = new AirConditionerStatusParser();
                                airConditionerStatusParser.parse((AirConditionerDevice) device, data);
                            } else if (deviceType == 0x32) {
                                PowerPlugResponseParser powerPlugResponseParser = new PowerPlugResponseParser();
                                powerPlugResponseParser.parse((PowerPlugDevice) device, data);
                            } else if (deviceType == 0x37) {
                                FloorHeatingParser floorHeatingParser = new FloorHeatingParser();
                                floorHeatingParser.parse((FloorHeatingDevice) device, data);
                            } else if (deviceType == 0x40) {
                                LockStatusParser doorLockParser = new LockStatusParser();
                                doorLockParser.parse((LockDevice) device, data);
                            } else if (deviceType == 0x21 || deviceType == 0x42) {
                                CurtainStatusParser curtainParser = new CurtainStatusParser();
                                curtainParser.parse((CurtainDevice) device, data);
                            } else if (deviceType == 0x29) {
                                FanStatusParser fanStatusParser = new FanStatusParser();
                                fanStatusParser.parse((FanDevice) device, data);
                            }
                            // Only the browser redraws here, since this branch updates devices in
                            // the room groups.
                            deviceSelectAdapter.notifyDataSetChanged();
                            // Leaves only the device loop; later groups are still scanned for the
                            // same id.
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * 保存结果
     * @param result 结果
     * @param reason 原因
     */
    private void onSaveResult(int result, String reason) {
        // Clears the in-flight flag first so the user can save again whatever the result.
        saving = false;
        LoadingDialog.dismiss();
        // Removes the 12 s save timeout so it cannot show a second, contradicting message.
        handler.removeCallbacksAndMessages(null);
        if (result == 0) {
            ToastUtil.showSuccess(getApplicationContext(), "保存成功");
        } else {
            // The host-supplied reason is appended directly to the failure text.
            ToastUtil.showError(getApplicationContext(), "保存失败," + reason);
        }
    }

    private void loadDevices() {
        // A scene with no device list URL, such as a new one, skips the download and starts
        // loading floors straight away.
        if (TextUtils.isEmpty(scene.getPlistUrl())) {
            refreshFloors();
        } else {
            // Downloads the scene's device list; on failure only a toast appears and the floor and
            // room chain never starts.
            HttpClient.get(SceneActivity.this, scene.getPlistUrl(), new HttpCallback() {

                // Returns false so this response is never taken from a cache.
                public boolean shouldCache() {
                    return false;
                }

                @Override
                public void onFailure(int error, String reason) {
                    ToastUtil.showError(getApplicationContext(), reason + "");
                }

                @Override
                public void onSuccess(final String data) {
                    new Thread() {
                        public void run() {
                            // Parsing runs on a worker thread; the resulting list is only handed
                            // to the UI thread after it is complete.
                            final List<Device> devices = DeviceStatusParser.parseDevices(SceneActivity.this, data);

                            SceneActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Clears and refills in place so the adapter and the scene
                                    // keep the same list object.
                                    selectedDevices.clear();
                                    selectedDevices.addAll(devices);
                                    selectedDeviceAdapter.notifyDataSetChanged();
                                    // Floors load only after the devices are present, so
                                    // bindRoomDevices can match them against the room's devices.
                                    refreshFloors();
                                }
                            });
                        }
                    }.start();
                }
            });
        }

    }

    /**
     * Wires the selected-device list to a DeviceListAdapter over selectedDevices, which sends or
     * stores each edit.
     */
    private void initDeviceList() {
        ListView deviceListView = (ListView) findViewById(R.id.lvDevice);
        // The last argument is true only for scenes whose type is 0x00.
        selectedDeviceAdapter = new DeviceListAdapter(this, selectedDevices, scene.getType() == 0x00);
        selectedDeviceAdapter.setDeviceActionListener(new DeviceListAdapter.DeviceActionListener() {
            @Override
            public void onDeviceAction(Device device, int[] command, boolean waitResponse, JSONObject status) {
                // Live preview on a host that is not the panel host turns the edit into a command;
                // type 0x22 goes through sendDeviceCommand, which always waits and can show the
                // curtain dialog.
                if (!isPanelHost && livePreview) {
                    if (device.getType() == 0x22) {
                        sendDeviceCommand(command, device);
                    } else {
                        sendCommand(command, device, waitResponse);
                    }
                } else if (status != null) {
                    // Without live preview, or on the panel host, the new status is only stored on
                    // the device and both lists redraw; a null status changes nothing.
                    device.status = status;
                    selectedDeviceAdapter.notifyDataSetChanged();
                    deviceSelectAdapter.notifyDataSetChanged();
                }
            }
        });
        deviceListView.setAdapter(selectedDeviceAdapter);
    }

    /**
     * Starts the floor to room to device binding chain.
     */
    private void refreshFloors() {
        loadFloorList();
    }

    /**
     * Builds the floor picker, room strip and device browser, in that order.
     */
    private void initViews() {
        initFloorSelector();
        initRoomList();
        initDeviceSelector();
    }

    private void initFloorSelector() {
        floorSelector = (LinearLayout) findViewById(R.id.llSelectFloor);
        floorNameView = (TextView) findViewById(R.id.tvFloorName);
        floorSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the live floors list, so the popup shows whatever loadFloorList last put
                // there.
                showFloorPopup(floorSelector, floors);
            }
        });
    }

    private void loadFloorList() {
        // Floors are read from the database on a worker thread and applied on the UI thread.
        new Thread() {
            public void run() {
                final List<Floor> list = new FloorImpl(SceneActivity.this).getFloors();
                SceneActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Cleared in place so the popup adapter, which holds this list, sees the
                        // change.
                        floors.clear();
                        if (list != null && list.size() > 0) {
                            floors.addAll(list);
                        }
                        // The floor picker is shown only when there are at least two floors.
                        if (floors.size() > 1) {
                            floorSelector.setVisibility(View.VISIBLE);
                        } else {
                            floorSelector.setVisibility(View.GONE);
                        }
                        for (Floor floor : floors) {
                            // Requires selectedRoom to be non-null; the floor that holds the
                            // scene's room gives the label and is the one whose rooms load.
                            if (selectedRoom.getFloorId() == floor.getFloorId()) {
                                floorNameView.setText(floor.getName());
                                loadRooms(floor);
                                break;
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Sets up the menu, add and info buttons and the two switches, then picks their visibility by
     * new or existing scene and host mode.
     */
    private void initSwitches() {
        final LinearLayout llNormal = (LinearLayout) findViewById(R.id.llDefault);
        final LinearLayout llEdit = (LinearLayout) findViewById(R.id.llEdit);
        final ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showActionMenu(ivMenu);
            }
        });

        final TextView tvAdd = (TextView) findViewById(R.id.tvDeviceAdd);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAddScene();
            }
        });

        ImageView ivInfo = (ImageView) findViewById(R.id.ivInfo);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSceneDescription();
            }
        });

        Switch switchEdit = (Switch) findViewById(R.id.switchEdit);
        switchEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The edit switch only swaps the default and edit layouts.
                editMode = isChecked;
                if (editMode) {
                    llNormal.setVisibility(View.GONE);
                    llEdit.setVisibility(View.VISIBLE);
                } else {
                    llNormal.setVisibility(View.VISIBLE);
                    llEdit.setVisibility(View.GONE);
                }
            }
        });
        Switch switchPreview = (Switch) findViewById(R.id.switchPreview);
        switchPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag changes even on the panel host, which gates frame handling, but nothing
                // is sent in that mode.
                livePreview = isChecked;
                if(!isPanelHost) {
                    // Turning preview on replays each selected device's stored status to the host;
                    // turning it off sends nothing.
                    if (livePreview) {
                        for (Device device : selectedDevices) {
                            int deviceType = device.getType();
                            // Each type code is sent through a replay routine; a type not listed
                            // is skipped.
                            if (deviceType == 0x01 || deviceType == 0x02 || deviceType == 0x03 || deviceType == 0x04) {
                                applyLight(device);
                            } else if (deviceType == 0x31) {
                                applyAirConditioner(device);
                            } else if (deviceType == 0x17 || deviceType == 0x16 || deviceType == 0x18 || deviceType == 0x29
                                    || deviceType == 0x32 || deviceType == 0x11 || deviceType == 0x14
                                    || deviceType == 0x30 || deviceType == 0x40) {
                                applySwitch(device);
                            } else if (deviceType == 0x21 || deviceType == 0x22 || deviceType == 0x42) {
                                applyLevelStatus(device);
                            } else if (deviceType == 0x37) {
                                applyFloorHeating(device);
                            }
                        }
                        // Requires selectedRoom to be non-null; the room's devices that are not in
                        // the scene are then asked for their real state.
                        List<SubDeviceType> subDeviceTypes = selectedRoom.getSubDeviceTypes();
                        if (subDeviceTypes != null && subDeviceTypes.size() > 0) {
                            for (SubDeviceType subDeviceType : subDeviceTypes) {
                                for (Device device : subDeviceType.getDevices()) {
                                    if (!device.isSelected()) {
                                        saveDeviceToHost(device);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Scene id 0 means a new scene: the add button replaces the menu and both switches start
        // on.
        if (scene.getSceneId() == 0x00) {
            // 新增场景
            ivMenu.setVisibility(View.GONE);
            tvAdd.setVisibility(View.VISIBLE);
            ivInfo.setVisibility(View.GONE);
            switchPreview.setText("实时效果");
            // Calling setChecked here runs the listeners above at once, so editMode and
            // livePreview are true right after setup.
            switchEdit.setChecked(true); // default editing mode
            switchPreview.setChecked(true); // default preview mode
        } else {
            // 编辑场景
            if(isPanelHost){
                // On the panel host the menu and add buttons are hidden, and the info button
                // appears only for the whole-house room.
                if (selectedRoom.isHouse()) {
                    ivMenu.setVisibility(View.GONE);
                    tvAdd.setVisibility(View.GONE);
                    ivInfo.setVisibility(View.VISIBLE);
                } else {
                    ivMenu.setVisibility(View.GONE);
                    tvAdd.setVisibility(View.GONE);
                    ivInfo.setVisibility(View.GONE);
                }
            }else {
                // Other hosts get the action menu for saving or copying the scene.
                ivMenu.setVisibility(View.VISIBLE);
                tvAdd.setVisibility(View.GONE);
                ivInfo.setVisibility(View.GONE);
            }
            switchPreview.setText("实时预览");
        }
    }

    /**
     * 绑定房间设备
     * @param room 房间
     */
    private void bindRoomDevices(Room room) {
        // Shows a room's device groups in the browser, linking each device already in the scene to
        // the scene's own instance.
        List<SubDeviceType> subDeviceTypes = room.getSubDeviceTypes();
        for (SubDeviceType subDeviceType : subDeviceTypes) {
            List<Device> devices = subDeviceType.getDevices();
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                // Matches by getId, not getDeviceId. If a scene device has id 7, the room's entry
                // with id 7 is replaced by that scene instance and marked selected, so both lists
                // then edit one object.
                for (Device selectedDevice : selectedDevices) {
                    if (selectedDevice.getId() == device.getId()) {
                        selectedDevice.setSelected(true);
                        subDeviceType.getDevices().set(i, selectedDevice);
                        break;
                    }
                }
            }
        }
        // The room's group list is passed to the adapter, and every group is expanded.
        deviceSelectAdapter.setGroups(subDeviceTypes);
        deviceSelectAdapter.notifyDataSetChanged();
        for (int i = 0; i < deviceSelectAdapter.getGroupCount(); i++) {
            deviceListView.expandGroup(i);
        }
        // With preview on, devices not in the scene are asked for their current state so the
        // browser shows real values.
        if (livePreview) {
            for (SubDeviceType subDeviceType : subDeviceTypes) {
                for (Device device : subDeviceType.getDevices()) {
                    if (!device.isSelected()) {
                        // 获取未选中的设备真实状态
                        saveDeviceToHost(device);
                    }
                }
            }
        }
    }

    /**
     * Builds the device browser; selection changes and controls from it go into selectedDevices.
     */
    private void initDeviceSelector() {
        deviceListView = (ExpandableListView) findViewById(R.id.elvDevices);
        deviceSelectAdapter = new DeviceSelectAdapter(SceneActivity.this);
        deviceSelectAdapter.setListener(new DeviceSelectAdapter.DeviceControlListener() {
            @Override
            public void onSelectionChanged(Device device, boolean add) {
                // Adding does not check for duplicates; removal removes the first equal entry.
                if (add) {
                    selectedDevices.add(device);
                } else {
                    selectedDevices.remove(device);
                }
                selectedDeviceAdapter.notifyDataSetChanged();
                deviceSelectAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDeviceControl(Device device, int[] command) {
                // Controlling a device in the browser also adds it to the scene, once.
                device.setSelected(true);
                if (!selectedDevices.contains(device))
                    selectedDevices.add(device);
                selectedDeviceAdapter.notifyDataSetChanged();
                deviceSelectAdapter.notifyDataSetChanged();
                if (livePreview) {
                    // Commands go out only in live preview; type 0x22 goes through
                    // sendDeviceCommand, and all others are sent without waiting for a reply.
                    if (device.getType() == 0x22) {
                        sendDeviceCommand(command, device);
                    } else {
                        sendCommand(command, device, false);
                    }
                }
            }

        });
        deviceListView.setAdapter(deviceSelectAdapter);
    }

    /**
     * Room strip: tapping a room moves the selected mark to it and rebinds the browser.
     */
    private void initRoomList() {
        HorizontalListView lvRooms = (HorizontalListView) findViewById(R.id.hlvRooms);
        lvRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The previous room is unmarked first, so only one room shows as selected.
                if (selectedRoom != null) {
                    selectedRoom.setSelected(false);
                }
                selectedRoom = rooms.get(position);
                selectedRoom.setSelected(true);
                roomAdapter.notifyDataSetChanged();
                bindRoomDevices(selectedRoom);
            }

        });
        roomAdapter = new RoomAdapter(this, rooms);
        lvRooms.setAdapter(roomAdapter);
    }

    /**
     * Loads a floor's rooms with their device groups on a worker thread, then selects the scene's
     * room if it is on this floor.
     */
    private void loadRooms(final Floor floor) {
        new Thread() {
            public void run() {
                final List<Room> list = new RoomImpl(SceneActivity.this).getRoomsWithDeviceGroups(floor.getFloorId());
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Cleared in place so roomAdapter keeps showing the same list object.
                        rooms.clear();
                        if (list != null && list.size() > 0) {
                            rooms.addAll(list);
                        }
                        roomAdapter.notifyDataSetChanged();
                        if (rooms != null && rooms.size() > 0) {
                            for (Room room : rooms) {
                                // Only the room whose id matches the scene's room is bound
                                // automatically; with another floor chosen, the list shows its
                                // rooms and the browser keeps the previous binding.
                                if (scene.getRoomId() == room.getRoomId()) {
                                    selectedRoom = room;
                                    selectedRoom.setSelected(true);
                                    bindRoomDevices(selectedRoom);
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Replays an air conditioner status: off sends 0x00; on sends a single 0x6A command with the
     * setpoint, such as 26 giving [0x6A, 26, 0, 0].
     */
    private void applyAirConditioner(Device device) {
        JSONObject status = device.status;
        int[] command = new int[4];
        if (status.optInt("state", 0) == 0x01) {
            command[0] = 0x01;
            int temperatureSet = status.optInt("temperatureSet", 0);
            // When the state is on but the setpoint is missing or 0, no command is sent.
            if (temperatureSet > 0) {
                command[0] = 0x6A;
                command[1] = temperatureSet;
                sendCommand(command, device,false);
            }
        } else {
            command[0] = 0x00;
            sendCommand(command, device,false);
        }
    }

    /**
     * Replays a level-type device: with the set_level capability it sends only a positive level,
     * otherwise the on or off state.
     */
    private void applyLevelStatus(Device device) {
        JSONObject status = device.status;
        int[] command = new int[4];
        boolean preset = device.capabilities.optBoolean("set_level");
        if (preset) {
            int level = status.optInt("level", 0);
            // A level of 0 sends nothing, so a position of 0 is not replayed; a level of 60 sends
            // [0x2A, 60, 0, 0].
            if (level > 0) {
                command[0] = 0x2A;
                command[1] = level;
                sendCommand(command, device,false);
            }
        } else {
            int state = status.optInt("state", 0);
            // Any state other than 0x01, including a missing one, is sent as off.
            if (state == 0x01) {
                command[0] = 0x01;
            } else {
                command[0] = 0x00;
            }
            sendCommand(command, device,false);
        }
    }

    /**
     * Sends one control command; when wait is true it shows the loading dialog and starts an 8 s
     * reply timeout for this device.
     */
    private void sendCommand(int[] command, final Device device,boolean wait) {
        int id = prefs.getInt("hostId", 0);
        String host_mac = prefs.getString("hostMacAddress", "");
        // Host id and MAC come from preferences on every call, defaulting to 0 and the empty
        // string.
        boolean sent = DeviceRequestSender.controlDevice(id, host_mac, command, device);
        // A false return means nothing was sent; the list redraws so controls show the device's
        // stored state again.
        if (!sent) {
            ToastUtil.show(SceneActivity.this, "操作失败,连接已断开");
            selectedDeviceAdapter.notifyDataSetChanged();
            return;
        } else {
            // Only onDeviceAction can pass true; every replay routine and the curtain dialog send
            // without waiting.
            if(wait) {
                LoadingDialog.show(this);
                // Overwrites any earlier pending id, so only the latest awaited device can be
                // settled by a reply.
                pendingDeviceId = device.getDeviceId();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Acts only if no reply has cleared or replaced the pending id in the
                        // meantime.
                        if (pendingDeviceId == device.getDeviceId()) {
                            pendingDeviceId = 0;
                            LoadingDialog.dismiss();
                            ToastUtil.show(SceneActivity.this, "操作超时,请稍后重试");
                            selectedDeviceAdapter.notifyDataSetChanged();
                            // After a timeout the device's real state is requested so the lists
                            // can correct themselves.
                            saveDeviceToHost(device);
                        }
                    }
                }, 8000);
            }
        }
    }

    /**
     * Replays floor heating: off sends 0x00, and on sends up to two 0x6A setpoint commands.
     */
    private void applyFloorHeating(Device device) {
        JSONObject status = device.status;
        int[] command = new int[4];
        int state = status.optInt("state", 0);
        if (state == 0x01) {
            // 开
            command[0] = 0x01;
            // The room setpoint goes out as [0x6A, t, 0, 0]; for example 22 gives [0x6A, 22, 0,
            // 0].
            int roomTemperatureSet = status.optInt("roomTemperatureSet", 0);
            if (roomTemperatureSet > 0) {
                command[0] = 0x6A;
                command[1] = roomTemperatureSet;
                sendCommand(command, device,false);
            }
            // The floor setpoint reuses the array with slot 3 set to 0x01; for example 28 gives
            // [0x6A, 28, 0, 1]. If both setpoints are 0, nothing is sent while on.
            int floorTemperatureSet = status.optInt("floorTemperatureSet", 0);
            if (floorTemperatureSet > 0) {
                command[0] = 0x6A;
                command[1] = floorTemperatureSet;
                command[3] = 0x01;
                sendCommand(command, device,false);
            }

        } else {
            // 关
            command[0] = 0x00;
            sendCommand(command, device,false);
        }
    }

    /**
     * Replays a light: off sends 0x00, and on sends 0x01 then optional level, color temperature
     * and color commands, each gated by a capability flag.
     */
    private void applyLight(Device device) {
        JSONObject status = device.status;
        int state = status.optInt("state", 0);
        if (state == 0x01) {
            // 开灯
            int[] command = new int[4];
            // The power-on command is always sent first, before any attribute command.
            command[0] = 0x01;
            sendCommand(command, device,false);
            // optBoolean returns false for a missing capability, so that command is skipped.
            boolean preset = device.capabilities.optBoolean("set_level");
            if (preset) {
                int level = status.optInt("level", 0);
                if (level > 0) {
                    // Brightness goes only when above 0; for example 80 gives [0x1A, 80, 0, 0].
                    command[0] = 0x1A;
                    command[1] = level;
                    sendCommand(command, device,false);
                }
            }
            preset = device.capabilities.optBoolean("set_color_temperature");
            if (preset) {
                // -1 marks a missing value, so a color temperature of 0 is still sent as [0x1D, 0,
                // 0, 0].
                int colorTemperature = status.optInt("colorTemperature", -1);
                if (colorTemperature > -1) {
                    command[0] = 0x1D;
                    command[1] = colorTemperature;
                    sendCommand(command, device,false);
                }
            }
            preset = device.capabilities.optBoolean("set_color");
            if (preset) {
                // The color is stored as three comma-separated parts; any other count sends no
                // color command.
                String rgb = status.optString("color", null);
                if (rgb != null) {
                    String colorType = device.capabilities.optString("color_type");
                    // For "rgb", "255,128,0" becomes [0x1B, 255, 128, 0].
                    String[] values = rgb.split(",");
                    if (values.length == 0x03) {
                        command[0] = 0x1B;
                        // optString returns an empty string for a missing color_type, so these
                        // equals calls do not get a null.
                        if (colorType.equals("hsl") || colorType.equals("hsv")) {
                            // Hue 0~360,Saturation,Value(Brightness) 0~1
                            int h = Integer.parseInt(values[0]);
                            // Saturation is parsed as a float in 0 to 1, while hue is parsed as an
                            // integer.
                            float s = Float.parseFloat(values[1]);

                            // h is multiplied as an int and then divided as a float, so hue 0 to
                            // 360 maps onto 0 to 255. For example, h = 180 gives 45900 / 360f =
                            // 127.5, which rounds to 128. s is parsed as a float, so 0 to 1 maps
                            // onto 0 to 255. values[2] is never read, and command[3] is
                            // always sent as 0xFF.
                            command[1] = Math.round(h * 0xFF / 360f);
                            command[2] = Math.round(s * 0xFF);
                            command[3] = 0xFF;
                        } else if (colorType.equals("rgb")) {
                            // The rgb parts are used as given, with no range check.
                            int r = Integer.parseInt(values[0]);
                            int g = Integer.parseInt(values[1]);
                            int b = Integer.parseInt(values[2]);
                            command[1] = r;
                            command[2] = g;
                            command[3] = b;
                        }
                        // Sent once the format matches, whichever color branch ran.
                        sendCommand(command, device,false);
                    }
                }
            }
        } else {
            // Any state other than 0x01 sends off.
            int[] command = new int[4];
            command[0] = 0x00;
            sendCommand(command, device,false);
        }
    }

    /**
     * Replays an on or off device with a single command: state 0x01 sends 0x01, and anything else
     * sends 0x00.
     */
    private void applySwitch(Device device) {
        JSONObject status = device.status;
        int[] command = new int[4];
        if (status.optInt("state", 0) == 0x01) {
            // 开
            command[0] = 0x01;
        } else {
            // 关
            command[0] = 0x00;
        }
        sendCommand(command, device,false);
    }

    /**
     * Opens the curtain progress dialog at the device's stored level, creating it once and reusing
     * it afterwards.
     */
    private void showCurtainDialog(Device device) {
        // The listeners are attached only when the dialog is first built; later calls just show it
        // for the given device.
        if (curtainDialog == null) {
            curtainDialog = new CurtainAnimDialog(this);
            curtainDialog.setOnDeviceClickListener(new CurtainAnimDialog.OnDeviceClickListener() {

                @Override
                public void onDeviceClick(Device device) {
                    curtainDialog.cancel();
                    // A tap on the device in the dialog closes it and sends [0x32, 0, 0, 0]
                    // without waiting for a reply.
                    sendCommand(new int[]{0x32, 0x00, 0x00, 0x00}, device,false);
                }
            });
            curtainDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling clears every pending timeout on the shared handler and forgets
                    // the awaited device.
                    handler.removeCallbacksAndMessages(null);
                    pendingDeviceId = 0;
                }
            });
        }
        // The level defaults to 0 when the status has none.
        curtainDialog.showCurtain(device.status.optInt("level"), device);
    }

    /**
     * Shows a fixed description chosen by exact scene name; any other name shows an empty message.
     */
    private void showSceneDescription() {
        String description = "";
        if ("一键回家".equals(scene.getName())) {
            description = "餐厅空调（开启 26℃ 制冷），餐厅筒灯、餐桌上吊灯、吧台吊灯（亮度80%），餐厅吧台灯带、吧台柜灯带（亮度80% 色温80%），客厅空调（开启 26℃ 制冷），客厅吊灯、客厅上空筒灯（亮度80%），客厅电视墙灯带、客厅上空灯带（亮度80% 色温80%），安防主机（撤防）";
        } else if ("一键离家".equals(scene.getName())) {
            description = "餐厅空调（关闭），餐厅筒灯、餐桌上吊灯、吧台吊灯、餐厅吧台灯带、吧台柜灯带（关闭），客厅空调（关闭），客厅吊灯、客厅上空筒灯、客厅电视墙灯带、客厅上空灯带（关闭），安防主机（布防）";
        } else if ("公区全开".equals(scene.getName())) {
            description = "餐厅空调（开启 26℃ 制冷），餐厅筒灯、餐桌上吊灯、吧台吊灯（亮度80%），餐厅吧台灯带、吧台柜灯带（亮度80% 色温80%），客厅空调（开启 26℃ 制冷），客厅吊灯、客厅上空筒灯（亮度80%），客厅电视墙灯带、客厅上空灯带（亮度80% 色温80%），公卫空调（开启 26℃ 制冷），公卫壁柜灯带、公卫洗漱筒灯（亮度80% 色温80%）";
        } else if ("公区全关".equals(scene.getName())) {
            description = "餐厅空调（关闭），餐厅筒灯、餐桌上吊灯、吧台吊灯、餐厅吧台灯带、吧台柜灯带（关闭），客厅空调（关闭），客厅吊灯、客厅上空筒灯、客厅电视墙灯带、客厅上空灯带（关闭），公卫空调（关闭），公卫壁柜灯带、公卫洗漱筒灯（关闭）";
        } else if ("制冷模式".equals(scene.getName())) {
            description = "该场景针对中央空调，主要用于切换模式时使用。将所有空调进行关闭，关闭后切换到制冷模式";
        } else if ("制热模式".equals(scene.getName())) {
            description = "该场景针对中央空调，主要用于切换模式时使用。将所有空调进行关闭，关闭后切换到制热模式";
        } else if ("窗帘闭锁".equals(scene.getName())) {
            description = "保护窗帘意外受损。在窗打开时，窗帘将拒动，以防止风压对帘布产生伤害";
        }
        // The dialog appears even when no description matched.
        AlertDialog alertDialog = new AlertDialog(SceneActivity.this);
        alertDialog.setTitle("场景说明");
        alertDialog.setMessage(description);
        alertDialog.show();
    }

    /**
     * Toggles the floor dropdown: the first call builds it, a call while it is open closes it, and
     * any other call refreshes its items first.
     */
    private void showFloorPopup(View anchor, List<Floor> floors) {
        // The popup takes the anchor's width as measured when it is first built.
        if (floorPopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.window_select_one, null);
            ListView lvList = (ListView) layout.findViewById(R.id.lvList);
            lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    floorPopup.dismiss();
                    // A picked floor updates the label and reloads its rooms.
                    Floor floor = (Floor) floorAdapter.getItem(position);
                    floorNameView.setText(floor.getName());
                    loadRooms(floor);
                }
            });
            floorAdapter = new NameAdapter(this, floors);
            lvList.setAdapter(floorAdapter);
            floorPopup = new PopupWindow(layout, anchor.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            floorPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            floorPopup.setOutsideTouchable(true);
        } else if (floorPopup.isShowing()) {
            // A second tap on the floor selector closes the open popup instead of showing it
            // again.
            floorPopup.dismiss();
            return;
        } else {
            // Refreshes the reused adapter from the current floors list before showing it again.
            floorAdapter.setItems(floors);
            floorAdapter.notifyDataSetChanged();
        }
        floorPopup.showAsDropDown(anchor);
    }

    /**
     * 显示场景操作弹出框
     * @param anchor 锚点
     */
    private void showActionMenu(View anchor) {
        // Builds the action menu once, then toggles it on later taps.
        if (actionPopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.window_action_scene, null);
            // 提交
            TextView tvSave = (TextView) layout.findViewById(R.id.tvSave);
            // The save item appears only for type 0x00 scenes that report isCreated; it is decided
            // when the menu is first built.
            if (scene.getType() == 0x00) {
                if (scene.isCreated()) {
                    // 只有用户场景才允许提交保存操作
                    tvSave.setVisibility(View.VISIBLE);
                    tvSave.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            actionPopup.dismiss();
                            saveScene();
                        }

                    });
                }else {
                    tvSave.setVisibility(View.GONE);
                }
            }else {
                tvSave.setVisibility(View.GONE);
            }

            // 添加
            TextView tvAdd = (TextView) layout.findViewById(R.id.tvAdd);
            // The add item always shows and opens the new-scene screen with the current selection.
            tvAdd.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    actionPopup.dismiss();
                    openAddScene();
                }
            });

            // Like the floor popup, it is focusable, as wide as the anchor, and closes on an
            // outside touch.
            actionPopup = new PopupWindow(layout, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            actionPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            actionPopup.setOutsideTouchable(true);
        } else if (actionPopup.isShowing()) {
            // A tap while the menu is open closes it.
            actionPopup.dismiss();
            return;
        }
        actionPopup.showAsDropDown(anchor);
    }

    /**
     * Opens AddSceneActivity with the current selection, if the user type is 1 or the scene
     * permission flag is set.
     */
    private void openAddScene() {
        int userType = prefs.getInt("userType", 0x00);
        boolean scenePermission = prefs.getBoolean("userScenePermission", false);
        if (userType != 1 && !scenePermission) {
            ToastUtil.showWarning(getApplicationContext(), "您没有新增自定义场景的权限");
        } else {
            // At least one device must be selected before the new-scene screen opens.
            if (selectedDevices.size() == 0) {
                ToastUtil.show(SceneActivity.this, "请选择设备");
                return;
            }
            Intent intent = new Intent(SceneActivity.this, AddSceneActivity.class);
            ArrayList<Object> devices = new ArrayList<>();
            for (Device device : selectedDevices) {
                // Each device's status JSON is copied into its string field before its
                // serializable form is added to the intent.
                device.setStatusStr(device.status.toString());
                devices.add(device.getSerializable());
            }
            // The new scene inherits this scene's room id.
            intent.putExtra("roomId", scene.getRoomId());
            intent.putExtra("devices", devices);
            startActivity(intent);
        }
    }

    @Override
    protected String getTitleText() {
        // A new scene, with id 0, gets the add-devices title; otherwise the scene's own name is
        // used.
        if (scene.getSceneId() == 0x00) {
            return "添加设备";
        } else {
            return scene.getName();
        }
    }

    /**
     * Registers the frame listener and the save-result receiver, then starts the device, floor and
     * room loading chain.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void initData(Bundle savedInstanceState) {
        // 注册设备监听器
        deviceManager.addDeviceListener(deviceMessageListener);
        // 注册广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver needs an explicit exported flag, and this one is
            // registered as exported.
            registerReceiver(hostOperationReceiver,
                    new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"),
                    RECEIVER_EXPORTED);
        } else {
            // Older API levels take no flag.
            registerReceiver(hostOperationReceiver,
                    new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        }
        // 请求设备数据
        loadDevices();
    }

    /**
     * Reads preferences, creates the shared lists, loads or creates the scene and resolves its
     * room before any view is built.
     */
    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        deviceManager = ConnectionManager.getInstance();
        selectedDevices = new ArrayList<>();
        floors = new ArrayList<>();
        rooms = new ArrayList<>();
        int sceneId = getIntent().getIntExtra("sceneId", 0);
        // An id of 0 starts a new, empty scene in the room passed by the caller.
        if (sceneId == 0) {
            int roomId = getIntent().getIntExtra("roomId", 0);
            scene = new Scene();
            scene.setRoomId(roomId);
        } else {
            scene = new SceneImpl(SceneActivity.this).findBySceneId(sceneId);
        }
        // Resolves the room from the database; loadFloorList, bindRoomDevices and the preview
        // switch later read it without a null check.
        selectedRoom = new RoomImpl(SceneActivity.this).getRoom(scene.getRoomId());
        // Hands selectedDevices to the scene, so no separate device list is built when saving.
        scene.setDevices(selectedDevices);
        // 256 is the only hostId that selects panel-host behavior.
        isPanelHost=prefs.getInt("hostId",0)==256;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The switches are wired first; for a new scene their listeners run during this call,
        // before the lists exist.
        initSwitches();
        initDeviceList();
        initViews();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_scene);
    }

    /**
     * 发送设备控制命令
     * @param command 命令
     * @param device 设备
     */
    public void sendDeviceCommand(int[] command, Device device) {
        // Sends a command that always waits for a reply; in this file it is used for type 0x22
        // devices.
        int id = prefs.getInt("hostId", 0);
        String host_mac = prefs.getString("hostMacAddress", "");
        // Uses the same send and failure handling as sendCommand, but never shows the loading
        // dialog.
        boolean sent = DeviceRequestSender.controlDevice(id, host_mac, command, device);
        if (!sent) {
            ToastUtil.show(SceneActivity.this, "操作失败,连接已断开");
            selectedDeviceAdapter.notifyDataSetChanged();
        } else {
            // This device becomes the awaited one, replacing any earlier pending id.
            pendingDeviceId = device.getDeviceId();
            // Command 0x2A opens the curtain dialog, which handleDeviceReport then moves with each
            // progress frame.
            if (command[0] == 0x2A) {
                showCurtainDialog(device);
            }
            // An 8 s timeout closes the curtain dialog, shows a timeout message and asks for the
            // device's real state, unless a reply came first.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (pendingDeviceId == device.getDeviceId()) {
                        pendingDeviceId = 0;
                        // dismiss is used here rather than cancel, so the dialog's cancel listener
                        // does not run again.
                        if (command[0] == 0x2A && curtainDialog != null) {
                            curtainDialog.dismiss();
                        }
                        ToastUtil.show(SceneActivity.this, "操作超时,请稍后重试");
                        selectedDeviceAdapter.notifyDataSetChanged();
                        saveDeviceToHost(device);
                    }
                }
            }, 8000);
        }
    }



    /**
     * Undoes the setup from initData and drops every pending timeout before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        // Clears queued callbacks first so no timeout can touch views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        deviceManager.removeDeviceListener(deviceMessageListener);
        unregisterReceiver(hostOperationReceiver);
        super.onDestroy();
    }
    /**
     * Returns true unconditionally to the base class.
     */
    protected boolean shouldRegisterReceiver()
    {
        return true;
    }
}
