/*
 * Shows the devices of one scene in a room and lets the user control them. The device list is
 * fetched over HTTP from the scene's plist URL, parsed on a worker thread and shown through a
 * DeviceListAdapter. Status frames from ConnectionManager arrive through deviceCallback, are moved
 * to the UI thread, and are routed to a status parser chosen by frame status or device type, which
 * updates the matching Device before the list is refreshed. Commands go out through
 * DeviceRequestSender using the host id and MAC stored in preferences. A single pendingDeviceId,
 * together with 8-second delayed runnables on the shared handler, tracks the one device whose
 * reply is awaited.
 */
package com.syvitor.smarthome.home.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.device.bean.Device;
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
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import device.adapter.DeviceListAdapter;
import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;
import http.HttpCallback;
import http.HttpClient;
import net.prinono.PacketEncoder;
import packet.encode.ProtocolHelper;
import app.device.status.DeviceStatusParser;
import scene.Scene;
import app.util.AppPreferences;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SceneActivity extends BaseActivity {

    private String roomName;
    private Scene scene;
    private DeviceListAdapter adapter;
    private List<Device> devices;
    /**
     * Holds the devices of type 2, 3 or 4 that report the ramp_level capability and have a level
     * above 0 at load time; only the three control buttons read it.
     */
    private List<Device> dimmableDevices;
    /**
     * Carries every delayed runnable in this screen: both kinds of timeout and the delayed
     * loading-dialog dismiss. Each removeCallbacksAndMessages(null) call drops all of them at
     * once, not just those for one device.
     */
    private Handler handler = new Handler();
    /**
     * Id of the device whose reply is awaited, with 0 meaning none. Only one id is tracked, so a
     * newer command overwrites it and the older command's timeout then does nothing.
     */
    private int pendingDeviceId;
    private SharedPreferences prefs;
    private ConnectionManager deviceManager;
    private CurtainAnimDialog curtainDialog;

    /**
     * Both callbacks post to the UI thread because the handlers change devices and the adapter.
     * Frame status 0x21 or 0x22 goes to the curtain handler and any other value goes to the
     * generic one. encode passes push=true and decode passes false, and the handlers treat these
     * as pushed updates and as replies.
     */
    private PacketEncoder deviceCallback = new PacketEncoder() {
        @Override
        public void encode(final byte[] bytes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int frameType = ProtocolHelper.getFrameStatus(bytes);
                    switch (frameType) {
                        case 0x21:
                        case 0x22:
                            handleCurtainMessage(true, bytes);
                            break;
                        default:
                            handleDeviceMessage(true, bytes);
                            break;
                    }

                }
            });
        }

        @Override
        public void decode(final byte[] bytes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int frameType = ProtocolHelper.getFrameStatus(bytes);
                    switch (frameType) {
                        case 0x21:
                        case 0x22:
                            handleCurtainMessage(false, bytes);
                            break;
                        default:
                            handleDeviceMessage(false, bytes);
                            break;
                    }
                }
            });
        }
    };

    /**
     * Asks the host for the device's current status with the stored host id and MAC; used after a
     * timeout so the list can resync.
     */
    private void queryDeviceStatus(Device device) {
        DeviceRequestSender.queryDeviceStatus(prefs.getInt("hostId", 0), prefs.getString("hostMacAddress", ""), device);
    }

    /**
     * Finds the listed device whose id equals the frame's sequence number and casts it to
     * CurtainDevice, so a frame routed here for a non-curtain device throws ClassCastException.
     * Pushed frames only refresh the list. Replies are acted on only when they match
     * pendingDeviceId, and the parser's result type then picks between updating the dialog,
     * closing it, or refreshing.
     */
    private void handleCurtainMessage(boolean push, byte[] bytes) {
        int deviceId = ProtocolHelper.readSequenceNo(bytes);
        for (Device device : devices) {
            if (deviceId == device.getDeviceId()) {
                CurtainStatusParser parser = new CurtainStatusParser();
                int resultType = parser.parse((CurtainDevice) device, bytes);
                if (push) {
                    adapter.notifyDataSetChanged();
                } else {
                    if (pendingDeviceId == deviceId) {
                        // Drops the pending 8-second timeout so no timeout toast or re-query
                        // follows this reply; pendingDeviceId is not reset here, so further
                        // replies for the same device still reach this branch.
                        handler.removeCallbacksAndMessages(null);
                        if (resultType == 0x2A) {
                            if (curtainDialog != null && curtainDialog.isShowing()) {
                                // Moves the curtain dialog to the parsed level, e.g. a status
                                // level of 60 sets progress 60.
                                curtainDialog.setProgress(device.status.optInt("level"));
                            }
                        } else if (resultType == 0x32) {
                            if (curtainDialog != null && curtainDialog.isShowing()) {
                                // cancel() also fires the dialog's OnCancelListener, which clears
                                // pendingDeviceId and the handler's callbacks.
                                curtainDialog.cancel();
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Stops at the first device with the matching id.
                break;
            }
        }
    }

    /**
     * Any frame whose sequence number equals pendingDeviceId ends the wait, whether pushed or a
     * reply, even if no listed device matches it. The parser is then chosen by device type; for
     * example, type 3 goes to LampStatusParser. A type with no case leaves the status unchanged,
     * but the list is still refreshed.
     */
    private void handleDeviceMessage(boolean push, byte[] bytes) {
        int deviceId = ProtocolHelper.readSequenceNo(bytes);
        if (pendingDeviceId == deviceId) {
            pendingDeviceId = 0;
            // Cancels the 8-second timeout and any earlier pending dismiss, along with every other
            // runnable on the handler.
            handler.removeCallbacksAndMessages(null);
        }

        for (Device device : devices) {
            if (deviceId == device.getDeviceId()) {
                switch (device.getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        new LampStatusParser().parse((LampDevice) device, bytes);
                        break;
                    case 17:
                        new TvStatusParser().parse((TvDevice) device, bytes);
                        break;
                    case 55:
                        new FloorHeatingParser().parse((FloorHeatingDevice) device, bytes);
                        break;
                    case 20:
                        new MusicStatusParser().parse((MusicDevice) device, bytes);
                        break;
                    case 41:
                        new FanStatusParser().parse((FanDevice) device, bytes);
                        break;
                    case 49:
                        new AirConditionerStatusParser().parse((AirConditionerDevice) device, bytes);
                        break;
                    case 48:
                        new FreshAirParser().parse((FreshAirConfig) device, bytes);
                        break;
                    case 64:
                        new LockStatusParser().parse((LockDevice) device, bytes);
                        break;
                    case 22:
                        new ProjectorParser().parse((ProjectorDevice) device, bytes);
                        break;
                    case 23:
                        new ScreenParser().parse((ScreenDevice) device, bytes);
                        break;
                    case 24:
                        new PowerAmplifierParser().parse((PowerAmplifierDevice) device, bytes);
                        break;
                    case 50:
                        new PowerPlugResponseParser().parse((PowerPlugDevice) device, bytes);
                        break;
                    default:
                        break;
                }
                // For replies, the loading dialog closes after LoadingDialog.DELAY_MS rather
                // than at once. A later removeCallbacksAndMessages(null) also drops this pending
                // dismiss.
                if (!push) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                        }
                    }, LoadingDialog.DELAY_MS);
                }
                // Refreshes for both pushed frames and replies, so every matched frame redraws the
                // list.
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * A scene with no plist URL returns at once and keeps an empty list. The worker thread builds
     * both lists, and the shared lists are only touched inside runOnUiThread.
     */
    private void loadSceneDevices() {
        String plistUrl = scene.getPlistUrl();
        if (TextUtils.isEmpty(plistUrl)) {
            return;
        }
        HttpClient.get(this, plistUrl, new HttpCallback() {
            @Override
            public void onFailure(int statusCode, String error) {
                // Concatenating with "" turns a null error into the text "null" rather than
                // failing.
                ToastUtil.show(getApplicationContext(), "" + error);
            }

            @Override
            public void onSuccess(final String response) {
                // Parsing runs on a worker thread, and the list updates and the adapter refresh
                // are posted back to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        final List<Device> deviceList = DeviceStatusParser.parseDevices(SceneActivity.this, response);
                        final List<Device> loadedDimmable = new ArrayList<Device>();

                        for (Device device : deviceList) {
                            // Example: a type 3 device with ramp_level true and level 40 is kept,
                            // while the same device at level 0, or a type 1 device, is skipped.
                            if ((device.getType() == 2
                                    || device.getType() == 4
                                    || device.getType() == 3)
                                    && device.capabilities.optBoolean("ramp_level")) {
                                if (device.status.optInt("level") > 0) {
                                    // The instance returned by getSerializable, after toObject, is
                                    // what gets stored, and the max button later reads its level.
                                    Device dimmableDevice = device.getSerializable();
                                    dimmableDevice.toObject();
                                    loadedDimmable.add(dimmableDevice);
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // dimmableDevices is appended to without clearing, while devices
                                // is cleared and refilled in place. The adapter and the scene hold
                                // this same list instance, so its contents are replaced rather
                                // than assigning a new list.
                                dimmableDevices.addAll(loadedDimmable);
                                devices.clear();
                                devices.addAll(deviceList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }.start();
            }

            public boolean shouldRetry() {
                return false;
            }

        });
    }

    private void initDeviceList() {
        ListView listView = (ListView) findViewById(R.id.list_view);

        // Hands the adapter the same devices list that parsers update and loadSceneDevices
        // refills, so notifyDataSetChanged is enough to show changes.
        adapter = new DeviceListAdapter(this, devices, false);
        adapter.setDeviceActionListener(new DeviceListAdapter.DeviceActionListener() {
            @Override
            public void onDeviceAction(Device device, int[] command, boolean needQueryStatus, JSONObject response) {
                // Types 33 and 34 take the path that always waits for a reply and ignores
                // needQueryStatus; every other type waits only when needQueryStatus is true.
                if (device.getType() == 33 || device.getType() == 34) {
                    sendCommandWithTimeout(command, device);
                } else {
                    sendCommand(command, device, needQueryStatus);
                }
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * All three buttons do nothing when the stored host id is 256. Otherwise each sends one
     * command per dimmable device without waiting for replies, or shows a toast when that list is
     * empty.
     */
    private void initControlButtons() {
        TextView openBtn = (TextView) findViewById(R.id.btn_open);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hostId = prefs.getInt("hostId", 0);
                if (hostId != 256) {
                    if (dimmableDevices.size() > 0) {
                        for (final Device device : dimmableDevices) {
                            sendCommand(new int[]{0x51, 0x00, 0x00, 0x00}, device, false);
                        }
                    } else {
                        ToastUtil.show(SceneActivity.this, "非调光场景");
                    }
                }
            }
        });
        TextView maxBtn = (TextView) findViewById(R.id.btn_max);
        maxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hostId = prefs.getInt("hostId", 0);
                if (hostId != 256) {
                    if (dimmableDevices.size() > 0) {
                        for (Device device : dimmableDevices) {
                            // Sends the level recorded at load time as the second value; for
                            // example, level 80 gives {0x1A, 80, 0x00, 0x00}.
                            int level = device.status.optInt("level");
                            sendCommand(new int[]{0x1A, level, 0x00, 0x00}, device, false);
                        }
                    } else {
                        ToastUtil.show(SceneActivity.this, "非调光场景");
                    }
                }
            }
        });
        TextView closeBtn = (TextView) findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hostId = prefs.getInt("hostId", 0);
                if (hostId != 256) {
                    if (dimmableDevices.size() > 0) {
                        for (final Device device : dimmableDevices) {
                            sendCommand(new int[]{0x50, 0x00, 0x00, 0x00}, device, false);
                        }
                    } else {
                        ToastUtil.show(SceneActivity.this, "非调光场景");
                    }
                }
            }
        });
    }

    /**
     * When DeviceRequestSender.controlDevice returns false, the method shows a toast, refreshes
     * the list so any optimistic state in the row is redrawn, and returns without setting up a
     * wait. When needResponse is true, it shows the loading dialog and arms an 8-second timeout. A
     * reply within that time clears pendingDeviceId, and the handler's callbacks are then dropped.
     */
    private void sendCommand(int[] cmd, final Device device, boolean needResponse) {
        int hostId = prefs.getInt("hostId", 0);
        String macAddress = prefs.getString("hostMacAddress", "");
        boolean connected = DeviceRequestSender.controlDevice(hostId, macAddress, cmd, device);
        if (!connected) {
            ToastUtil.show(getApplicationContext(), "操作失败,连接已断开");
            adapter.notifyDataSetChanged();
            return;
        }
        if (needResponse) {
            LoadingDialog.show(this);
            pendingDeviceId = device.getDeviceId();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check skips the timeout when a reply already arrived or a newer command
                    // replaced the pending id.
                    if (device.getDeviceId() == pendingDeviceId) {
                        LoadingDialog.dismiss();
                        pendingDeviceId = 0;
                        ToastUtil.show(getApplicationContext(), "操作超时,请稍后重试");
                        adapter.notifyDataSetChanged();
                        // After a timeout, the device's status is queried again so a later frame
                        // can correct the row.
                        queryDeviceStatus(device);
                    }
                }
            }, 8000);
        }
    }

    /**
     * The dialog and its listeners are created once and reused on later calls. The click
     * callback's own device parameter shadows the outer one, so the command goes to whichever
     * device the dialog reports.
     */
    private void showCurtainDialog(Device device) {
        if (curtainDialog == null) {
            curtainDialog = new CurtainAnimDialog(this);
            curtainDialog.setOnDeviceClickListener(new CurtainAnimDialog.OnDeviceClickListener() {
                @Override
                public void onDeviceClick(Device device) {
                    curtainDialog.cancel();
                    // Sends the command without waiting for a reply, so no timeout or loading
                    // dialog is set up.
                    sendCommand(new int[]{0x32, 0x00, 0x00, 0x00}, device, false);
                }
            });
            curtainDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Closing the dialog by cancel ends the wait: the curtain timeout and any
                    // other pending runnable are dropped.
                    handler.removeCallbacksAndMessages(null);
                    pendingDeviceId = 0;
                }
            });
        }
        // optInt gives 0 when the status has no level, so the dialog then starts from 0.
        int level = device.status.optInt("level");
        curtainDialog.showCurtain(level, device);
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected String getTitleText() {
        // Builds a title such as "room-scene"; a missing roomName extra gives the text "null" in
        // its place.
        return roomName + "-" + scene.getName();
    }

    @Override
    protected void initData(Bundle bundle) {
        // Registers the frame listener before the list loads; onDestroy removes it again, and it
        // must stay paired with that call.
        deviceManager.addDeviceListener(deviceCallback);
        loadSceneDevices();
    }

    @Override
    protected void initPreferences(Bundle bundle) {
        // Creates prefs, the connection manager and both lists that the other init hooks and the
        // click handlers use, so it has to run before them.
        prefs = AppPreferences.getPreferences(this);
        deviceManager = ConnectionManager.getInstance();
        devices = new ArrayList<Device>();
        dimmableDevices = new ArrayList<Device>();
        int sceneId = getIntent().getIntExtra("sceneId", 0);
        scene = new SceneImpl(this).findBySceneId(sceneId);
        // The scene is handed the same devices list that the adapter shows.
        scene.setDevices(devices);
        roomName = getIntent().getStringExtra("roomName");
    }

    @Override
    protected void initViews(Bundle bundle) {
        initDeviceList();
        initControlButtons();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_home_scene);
    }

    @Override
    protected void onDestroy() {
        // Dropping the callbacks stops timeouts and delayed dismisses from touching the screen
        // after it is destroyed, and removing the listener stops frames from reaching it.
        handler.removeCallbacksAndMessages(null);
        deviceManager.removeDeviceListener(deviceCallback);
        super.onDestroy();
    }

    /**
     * Unlike sendCommand, this always sets pendingDeviceId and arms the 8-second timeout after a
     * successful send, and it shows no loading dialog. A first command value of 0x2A also opens
     * the curtain dialog for the device.
     */
    public void sendCommandWithTimeout(final int[] cmd, final Device device) {
        int hostId = prefs.getInt("hostId", 0);
        String macAddress = prefs.getString("hostMacAddress", "");
        boolean connected = DeviceRequestSender.controlDevice(hostId, macAddress, cmd, device);
        if (!connected) {
            ToastUtil.show(getApplicationContext(), "操作失败,连接已断开");
            adapter.notifyDataSetChanged();
        } else {
            pendingDeviceId = device.getDeviceId();

            if (cmd[0] == 0x2A) {
                showCurtainDialog(device);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingDeviceId == device.getDeviceId()) {
                        pendingDeviceId = 0;
                        // 在操作超时的时候关闭对话框
                        if (cmd[0] == 0x2A && curtainDialog != null) {
                            // dismiss() does not fire the OnCancelListener, but pendingDeviceId
                            // was already cleared just above.
                            curtainDialog.dismiss();
                        }
                        ToastUtil.show(getApplicationContext(), "操作超时,请稍后重试");
                        adapter.notifyDataSetChanged();
                        queryDeviceStatus(device);
                    }
                }
            }, 8000);
        }
    }
}
