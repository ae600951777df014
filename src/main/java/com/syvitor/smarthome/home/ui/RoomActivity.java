/*
 * Shows one room's scenes in a horizontal strip and its devices in a list, loading both from the
 * local database on background threads and handing the results to the UI thread. initPreferences
 * must run first: it reads the room extra, the preferences and the ConnectionManager singleton,
 * and creates the two backing lists. initViews then builds the adapters over those lists, and
 * initData registers the packet listeners and starts both loads. Device and scene commands go out
 * through DeviceRequestSender. Replies come back on the listeners, are parsed into the matching
 * Device's status, and settle one pending command, tracked by pendingDeviceId or pendingScene,
 * that has an 8 second timeout on the shared handler.
 */
package com.syvitor.smarthome.home.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.SceneAdapter;
import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;
import app.model.Room;
import app.util.AppPreferences;
import app.util.ToastUtil;

import com.android.component.views.HorizontalListView;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.ui.menu.EditNotifyActivity;
import com.syvitor.smarthome.common.ui.menu.EditScheduleExperienceActivity;
import com.syvitor.smarthome.common.ui.menu.EditScheduleSystemActivity;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.NotifyDevice;
import com.syvitor.smarthome.device.bean.ScheduleDevice;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.device.views.CurtainAnimDialog;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import device.adapter.DeviceListAdapter;

import net.prinono.PacketDecoder;
import net.prinono.PacketEncoder;

import packet.encode.ProtocolHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import scene.Scene;

public class RoomActivity extends BaseActivity {
    /**
     * One main-thread handler holds every scene timeout, device timeout and delayed loading-dialog
     * dismissal, so removeCallbacksAndMessages(null) on it clears all of them together.
     */
    private Handler handler = new Handler();
    private DeviceListAdapter deviceAdapter;
    private List<Scene> scenes;
    private SharedPreferences prefs;
    private SceneAdapter sceneAdapter;
    private ConnectionManager gateway;
    private List<Device> devices;
    /**
     * Scene awaiting a start confirmation; set by startScene and cleared by handleSceneStarted
     * when the host scene ids match.
     */
    private Scene pendingScene;
    /**
     * Kept as a field so handleSceneStarted can remove exactly this runnable.
     */
    private Runnable sceneTimeout;
    /**
     * Holds the timeout of the latest tracked device command; a newer command replaces it, so only
     * that one can be removed by a reply.
     */
    private Runnable deviceTimeout;
    /**
     * Device id of the single command awaiting a reply, with 0 meaning none; a new tracked command
     * overwrites it, so only the latest is ever settled.
     */
    private int pendingDeviceId;
    /**
     * True when the stored hostId equals 256; device actions then change status locally and scene
     * taps only show a toast.
     */
    private boolean demoMode = false;
    private Room room;
    private HorizontalListView sceneList;
    private CurtainAnimDialog curtainDialog;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Listeners are registered before the loads start, so replies to the status queries sent
        // after loadDevices finishes are not missed.
        gateway.addDeviceListener(statusListener);
        gateway.addSceneListener(sceneListener);
        loadScenes();
        loadDevices();
    }

    /**
     * Reads the room's visible devices off the UI thread, fills in random demo states if needed,
     * then swaps them into the adapter's list on the UI thread.
     */
    private void loadDevices() {
        new Thread() {
            @Override
            public void run() {
                try {
                    DeviceImpl deviceService = new DeviceImpl(RoomActivity.this);
                    List<Device> deviceList = deviceService.getVisibleDevicesByRoom(room);
                    if (deviceList != null && deviceList.size() > 0) {
                        // Demo states are written into each device's status before the list is
                        // handed to the UI. Each light (types 1 to 4) gets a random state 0, 1 or
                        // 2 when the room's lights are open. For example, three lamps drawing 0,
                        // 2, 0 leave hasOneOn false, so the third lamp is forced to 1 at the end,
                        // ensuring at least one light shows state 1.
                        if (demoMode) {
                            // 同时开关灯随机数
                            Random random = new Random();
                            com.syvitor.smarthome.device.ui.light.LampDevice lastLightDevice = null;
                            boolean hasOneOn = false;
                            for (Device device : deviceList) {
                                switch (device.getType()) {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 3:
                                        if (room.isLightOpen()) {
                                            lastLightDevice = (com.syvitor.smarthome.device.ui.light.LampDevice) device;
                                            int state = random.nextInt(3);
                                            if (state == 1) {
                                                hasOneOn = true;
                                            }
                                            device.status.put("state", state);
                                        }
                                        break;
                                    case 20:
                                    case 17:
                                        if (room.isMediaOpen()) {
                                            device.status.put("state", 1);
                                        }
                                        break;
                                    case 49:
                                        if (room.isAicOpen()) {
                                            device.status.put("state", 1);
                                        }
                                        break;
                                }
                            }

                            if (!hasOneOn && lastLightDevice != null) {
                                lastLightDevice.status.put("state", 1);
                            }
                        }
                    }
                    // The adapter reads devices, so the list is only changed on the UI thread;
                    // clearing first makes a reload replace rather than append.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            devices.clear();
                            if (deviceList != null && deviceList.size() > 0) {
                                devices.addAll(deviceList);
                            }
                            deviceAdapter.notifyDataSetChanged();
                            if (!demoMode) {
                                // Queries go out only after devices is filled, because
                                // queryAllDeviceStatus iterates that list.
                                queryAllDeviceStatus();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any exception from the lookup or the demo casts ends the thread here, before
                    // runOnUiThread, so the displayed list stays as it was.
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Binds the device list to the shared devices list and routes row actions either to the
     * gateway or, in demo mode, straight into the device's status.
     */
    private void setupDeviceList() {
        ListView deviceList = (ListView) findViewById(R.id.device_list);
        deviceAdapter = new DeviceListAdapter(this, devices, false);
        deviceAdapter.setDeviceActionListener(new DeviceListAdapter.DeviceActionListener() {
            @Override
            public void onDeviceAction(Device device, int[] command, boolean showLoading, JSONObject status) {
                if (!demoMode) {
                    // Type 34 goes through sendCommandWithDialog, which can show the curtain
                    // dialog. Other types use sendCommand with the adapter's showLoading flag
                    // deciding whether a reply is tracked.
                    if (device.getType() == 34) {
                        sendCommandWithDialog(command, device);
                    } else {
                        sendCommand(command, device, showLoading);
                    }
                } else if (status != null) {
                    device.status = status;
                    deviceAdapter.notifyDataSetChanged();
                }

            }
        });
        deviceList.setAdapter(deviceAdapter);
    }

    /**
     * Same background-load and UI-thread handoff as loadDevices, but without exception handling
     * and without a status query afterwards.
     */
    private void loadScenes() {
        new Thread() {
            @Override
            public void run() {
                SceneImpl sceneService = new SceneImpl(RoomActivity.this);
                final List<Scene> roomScenes = sceneService.getRoomScenes(room);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scenes.clear();
                        if (roomScenes != null && roomScenes.size() > 0) {
                            scenes.addAll(roomScenes);
                        }
                        // The strip is hidden whenever the room has no scenes, including when the
                        // lookup returns null.
                        if (scenes.size() > 0) {
                            sceneList.setVisibility(View.VISIBLE);
                        } else {
                            sceneList.setVisibility(View.GONE);
                        }
                        sceneAdapter.notifyDataSetChanged();
                    }
                });

            }

        }.start();

    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        gateway = ConnectionManager.getInstance();
        scenes = new ArrayList<Scene>();
        devices = new ArrayList<Device>();
        room = (Room) getIntent().getSerializableExtra("room");
        // A missing hostId reads as 0, which leaves demo mode off.
        demoMode = prefs.getInt("hostId", 0) == 256;
    }

    /**
     * The strip starts hidden and only becomes visible once loadScenes finds at least one scene.
     */
    private void setupSceneList() {
        sceneList = (HorizontalListView) findViewById(R.id.scene_list);
        sceneList.setVisibility(View.GONE);
        sceneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Scene scene = (Scene) scenes.get(position);
                int type = scene.getType();
                // Types 0 and 1 start the scene (or just toast in demo mode) and open its detail
                // screen either way; type 3 opens the notify editor, type 2 the schedule editor,
                // and any other type does nothing.
                switch (type) {
                    case 0:
                    case 1:
                        if (!demoMode) {
                            startScene(scene);
                        } else {
                            ToastUtil.show(RoomActivity.this, "场景已启动");
                        }

                        openSceneDetail(scene);
                        break;
                    case 3:
                        openNotifyEditor(scene);
                        break;
                    case 2:
                        openScheduleEditor(scene);
                        break;
                }

            }
        });
        sceneAdapter = new SceneAdapter(this, scenes);
        sceneList.setAdapter(sceneAdapter);

    }

    /**
     * Sends the start request with action 1. Only a successful send records the pending scene and
     * posts the 8 s timeout. The timeout toasts only if the pending scene still has the same host
     * scene id when it fires, so a newer scene start or a confirmed one stays silent.
     */
    private void startScene(Scene scene) {
        boolean isOk = DeviceRequestSender.controlScene(prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), 1, scene);
        if (!isOk) {
            ToastUtil.show(RoomActivity.this, "操作失败,连接已断开");
        } else {
            pendingScene = scene;
            sceneTimeout = new Runnable() {
                @Override
                public void run() {
                    if (scene.getHostSceneId() == pendingScene.getHostSceneId()) {
                        ToastUtil.show(RoomActivity.this, "操作超时,请稍后重试");
                    }
                }
            };
            handler.postDelayed(sceneTimeout, 8 * 1000);
        }
    }

    /**
     * The dialog is created once on first use and reused, so its listeners are bound only then.
     * Tapping a device cancels the dialog, which runs the cancel listener and clears
     * pendingDeviceId and every queued handler callback. It then sends {0x32, 0, 0, 0} without
     * tracking a reply. Cancelling also drops any pending scene timeout and delayed loading-dialog
     * dismissal.
     */
    private void showCurtainDialog(Device device) {
        if (curtainDialog == null) {
            curtainDialog = new CurtainAnimDialog(this);
            curtainDialog.setOnDeviceClickListener(new CurtainAnimDialog.OnDeviceClickListener() {
                @Override
                public void onDeviceClick(Device device) {
                    curtainDialog.cancel();
                    sendCommand(new int[]{0x32, 0, 0, 0}, device, false);
                }
            });
            curtainDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    pendingDeviceId = 0;
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }
        // optInt yields 0 when the status has no level, so the dialog then starts from 0.
        curtainDialog.showCurtain(device.status.optInt("level"), device);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.home_room_layout);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setupSceneList();
        setupDeviceList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Item widths depend on the screen width, so they are recomputed before redrawing after a
        // rotation.
        sceneAdapter.computeItemWidth();
        sceneAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler first keeps any queued timeout from toasting or touching the
        // adapter after the screen is gone; the listeners are removed so gateway packets stop
        // reaching this instance.
        handler.removeCallbacksAndMessages(null);
        gateway.removeDeviceListener(statusListener);
        gateway.removeSceneListener(sceneListener);
        super.onDestroy();
    }

    /**
     * Looks up the device by the scene's schedule id on the UI thread and casts it to
     * NotifyDevice, so the scene must point at a notify device.
     */
    private void openNotifyEditor(Scene scene) {
        Intent intent = new Intent(this, EditNotifyActivity.class);
        Device device = new DeviceImpl(RoomActivity.this).getDevice(scene.getScheduleId());
        intent.putExtra("notify", ((NotifyDevice) device).getSerializable());
        startActivity(intent);
    }

    private void openSceneDetail(Scene scene) {
        Intent intent = new Intent(this, SceneActivity.class);
        intent.putExtra("sceneId", scene.getSceneId());
        intent.putExtra("roomName", room.getName());
        startActivity(intent);
    }

    /**
     * A type-2 scene named exactly "少儿模式" opens the experience editor; every other schedule opens
     * the system editor. The looked-up device is cast to ScheduleDevice either way.
     */
    private void openScheduleEditor(Scene scene) {
        Intent intent = new Intent();
        Device device = new DeviceImpl(RoomActivity.this).getDevice(scene.getScheduleId());
        if (scene.getType() == 2 && "少儿模式".equals(scene.getName())) {
            intent.setClass(this, EditScheduleExperienceActivity.class);
        } else {
            intent.setClass(this, EditScheduleSystemActivity.class);
        }
        intent.putExtra("schedule", ((ScheduleDevice) device).getSerializable());
        startActivity(intent);
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return room.getName();
    }

    /**
     * Both callbacks move work to the UI thread, where devices and the dialogs are used. Frame
     * status 34 goes to the curtain handler and everything else to the generic one. encode passes
     * true, so those packets only refresh the view, while decode passes false and can settle a
     * pending command.
     */
    private PacketEncoder statusListener = new PacketEncoder() {
        @Override
        public void encode(final byte[] packet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ProtocolHelper.getFrameStatus(packet) == 34) {
                        dispatchCurtainStatus(true, packet);
                    } else {
                        dispatchDeviceStatus(true, packet);
                    }
                }
            });
        }

        @Override
        public void decode(final byte[] packet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ProtocolHelper.getFrameStatus(packet) == 34) {
                        dispatchCurtainStatus(false, packet);
                    } else {
                        dispatchDeviceStatus(false, packet);
                    }
                }
            });
        }
    };

    /**
     * Only decoded packets matter for scenes; they are passed on the UI thread to
     * handleSceneStarted, and encode ignores its packet.
     */
    private PacketDecoder sceneListener = new PacketDecoder() {
        @Override
        public void decode(final byte[] packet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleSceneStarted(packet);
                }
            });
        }

        @Override
        public void encode(byte[] packet) {
        }
    };

    /**
     * Sends one status query per loaded device; replies arrive later through statusListener.
     */
    private void queryAllDeviceStatus() {
        for (Device device : devices) {
            queryDeviceStatus(device);
        }
    }

    private void queryDeviceStatus(Device device) {
        DeviceRequestSender.queryDeviceStatus(prefs.getInt("hostId", 0), prefs
                .getString("hostMacAddress", ""), device);
    }

    /**
     * Finds the device whose id equals the packet's sequence number, casts it to CurtainDevice and
     * parses the packet into it, stopping at the first match. Encoded packets only refresh the
     * list. Decoded ones settle a pending command for that device. Then a parse result of 42 moves
     * the open dialog's progress to the new level, 50 closes the dialog and refreshes the list,
     * and any other result changes nothing further.
     */
    private void dispatchCurtainStatus(boolean isEncode, byte[] packet) {
        int deviceId = ProtocolHelper.readSequenceNo(packet);
        for (Device device : devices) {
            if (deviceId == device.getDeviceId()) {
                com.syvitor.smarthome.device.ui.curtain.CurtainDevice curtainDevice = (com.syvitor.smarthome.device.ui.curtain.CurtainDevice) device;
                int code = new com.syvitor.smarthome.device.ui.curtain.CurtainStatusParser().parse(curtainDevice, packet);
                if (isEncode) {
                    deviceAdapter.notifyDataSetChanged();
                } else {
                    if (pendingDeviceId == deviceId) {
                        pendingDeviceId = 0;
                        handler.removeCallbacks(deviceTimeout);
                    }
                    if (code == 42) {
                        if (curtainDialog != null && curtainDialog.isShowing()) {
                            curtainDialog.setProgress(device.status.optInt("level"));
                        }
                    } else if (code == 50) {
                        if (curtainDialog != null && curtainDialog.isShowing()) {
                            curtainDialog.cancel();
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    }

    /**
     * Settles a pending command first, then parses the packet into the first device whose id
     * matches and refreshes the list.
     */
    private void dispatchDeviceStatus(boolean isEncode, byte[] packet) {
        int deviceId = ProtocolHelper.readSequenceNo(packet);
        // Only decoded replies settle a pending command. The loading dialog is then dismissed
        // after LoadingDialog.DELAY_MS rather than at once, and the 8 s timeout is cancelled
        // first.
        if (!isEncode) {
            if (pendingDeviceId == deviceId) {
                pendingDeviceId = 0;
                handler.removeCallbacks(deviceTimeout);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                    }
                }, LoadingDialog.DELAY_MS);
            }
        }
        for (Device device : devices) {
            if (device.getDeviceId() == deviceId) {
                // The parser is chosen by device type and the device is cast to that parser's
                // class. An unlisted type is not parsed but the list is still refreshed.
                switch (device.getType()) {
                    case 17:
                        new com.syvitor.smarthome.device.ui.media.tv.TvStatusParser()
                                .parse((com.syvitor.smarthome.device.ui.media.tv.TvDevice) device, packet);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        new com.syvitor.smarthome.device.ui.light.LampStatusParser()
                                .parse((com.syvitor.smarthome.device.ui.light.LampDevice) device, packet);
                        break;
                    case 20:
                        new com.syvitor.smarthome.device.ui.media.music.MusicStatusParser()
                                .parse((com.syvitor.smarthome.device.ui.media.music.MusicDevice) device, packet);
                        break;
                    case 22:
                        new com.syvitor.smarthome.device.ui.media.projector.ProjectorParser()
                                .parse((com.syvitor.smarthome.device.ui.media.projector.ProjectorDevice) device, packet);
                        break;
                    case 23:
                        new com.syvitor.smarthome.device.ui.media.screen.ScreenParser()
                                .parse((com.syvitor.smarthome.device.ui.media.screen.ScreenDevice) device, packet);
                        break;
                    case 24:
                        new com.syvitor.smarthome.device.ui.media.powerAmplifier.PowerAmplifierParser()
                                .parse((com.syvitor.smarthome.device.ui.media.powerAmplifier.PowerAmplifierDevice) device, packet);
                        break;
                    case 49:
                        new com.syvitor.smarthome.device.ui.environment.airConditioner.AirConditionerStatusParser()
                                .parse((com.syvitor.smarthome.device.ui.environment.airConditioner.AirConditionerDevice) device, packet);
                        break;
                    case 55:
                        new com.syvitor.smarthome.device.ui.environment.floorHeating.FloorHeatingParser()
                                .parse((com.syvitor.smarthome.device.ui.environment.floorHeating.FloorHeatingDevice) device, packet);
                        break;
                    case 48:
                        new com.syvitor.smarthome.device.ui.environment.freshAir.FreshAirParser()
                                .parse((com.syvitor.smarthome.device.ui.environment.freshAir.FreshAirConfig) device, packet);
                        break;
                    case 41:
                        new com.syvitor.smarthome.device.ui.environment.fan.FanStatusParser()
                                .parse((com.syvitor.smarthome.device.ui.environment.fan.FanDevice) device, packet);
                        break;
                    case 33:
                    case 66:
                        new com.syvitor.smarthome.device.ui.curtain.CurtainStatusParser()
                                .parse((com.syvitor.smarthome.device.ui.curtain.CurtainDevice) device, packet);
                        break;
                    case 64:
                        new com.syvitor.smarthome.device.ui.security.lock.LockStatusParser()
                                .parse((com.syvitor.smarthome.device.ui.security.lock.LockDevice) device, packet);
                        break;
                    case 50:
                        new com.syvitor.smarthome.device.ui.single.smarPowerPlug.PowerPlugResponseParser()
                                .parse((com.syvitor.smarthome.device.ui.single.smarPowerPlug.PowerPlugDevice) device, packet);
                        break;
                }
                deviceAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The scene id is read with readPayloadLength; a packet is ignored unless a scene is pending
     * and its host scene id equals that value.
     */
    private void handleSceneStarted(byte[] packet) {
        int sceneId = ProtocolHelper.readPayloadLength(packet);
        if (pendingScene != null) {
            if (pendingScene.getHostSceneId() == sceneId) {
                // This cancels the 8 s scene timeout and leaves any other runnable still queued
                // on the handler.
                handler.removeCallbacks(sceneTimeout);
                // Clearing pendingScene also makes an already-running timeout skip its toast, as
                // it compares against this field.
                pendingScene = null;
                ToastUtil.show(this, "场景已启动");
            }
        }
    }

    /**
     * Used for type 34 devices. A failed send toasts and redraws the list. A successful one tracks
     * the device and opens the curtain dialog when command[0] is 42. It then posts an 8 s timeout
     * that fires only if no decoded reply has cleared pendingDeviceId. The timeout closes the
     * dialog for a 42 command, toasts, redraws and queries the device again.
     */
    public void sendCommandWithDialog(int[] command, final Device device) {
        if (!DeviceRequestSender.controlDevice(prefs.getInt(
                "hostId", 0), prefs.getString(
                "hostMacAddress", ""), command, device)) {
            ToastUtil.show(this, "操作失败,连接已断开");
            deviceAdapter.notifyDataSetChanged();
        } else {
            pendingDeviceId = device.getDeviceId();
            if (command[0] == 42) {
                showCurtainDialog(device);
            }
            deviceTimeout = new Runnable() {
                @Override
                public void run() {
                    if (pendingDeviceId == device.getDeviceId()) {
                        pendingDeviceId = 0;
                        if (command[0] == 42
                                && curtainDialog != null) {
                            curtainDialog.dismiss();
                        }
                        ToastUtil.show(RoomActivity.this, "操作超时,请稍后重试");
                        deviceAdapter.notifyDataSetChanged();
                        queryDeviceStatus(device);
                    }
                }
            };
            handler.postDelayed(deviceTimeout, 8 * 1000);
        }
    }

    /**
     * Only needDialog sends track a reply, show the loading dialog and get a timeout; other sends
     * are fire-and-forget. On timeout the dialog is dismissed and the device is queried again so
     * its row can catch up with the real state.
     */
    public void sendCommand(int[] command, final Device device, boolean needDialog) {
        if (!DeviceRequestSender.controlDevice(prefs.getInt(
                "hostId", 0), prefs.getString(
                "hostMacAddress", ""), command, device)) {
            // A failed send toasts and redraws the list so the row is drawn again from the
            // device's current status.
            ToastUtil.show(this, "操作失败,连接已断开");
            deviceAdapter.notifyDataSetChanged();
        } else {
            if (needDialog) {
                LoadingDialog.show(this);
                pendingDeviceId = device.getDeviceId();
                deviceTimeout = new Runnable() {
                    @Override
                    public void run() {
                        if (pendingDeviceId == device.getDeviceId()) {
                            pendingDeviceId = 0;
                            LoadingDialog.dismiss();
                            ToastUtil.show(RoomActivity.this, "操作超时,请稍后重试");
                            deviceAdapter.notifyDataSetChanged();
                            queryDeviceStatus(device);
                        }
                    }
                };
                handler.postDelayed(deviceTimeout, 8 * 1000);
            }
        }
    }
}
