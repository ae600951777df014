/*
 * Shows the stored push-notification devices in a swipe list, lets the user switch each one on or
 * off or open it for editing, and keeps the list in step with the host connection. initViews
 * builds the list and its adapter over the shared devices list. initData then registers the packet
 * listener and the host-operation receiver and loads devices from the database, after which each
 * device's status is queried from the host. A toggle sends a control command and shows a loading
 * dialog with an eight-second timeout; a matching packet updates the device's state and cancels
 * that timeout through the shared handler. Edited devices come back through onActivityResult and
 * replace their entry in place.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseFragmentActivity;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.NotifyDevice;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapter.DeviceListAdapter;
import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;
import net.prinono.PacketEncoder;
import packet.encode.ProtocolHelper;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenu;
import app.util.AppPreferences;
import app.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送设备控制
 */
public class NotifyActivity extends BaseFragmentActivity {

    /**
     * Supplies the stored host id and host MAC address that every status query and control command
     * is addressed with; unset values fall back to 0 and an empty string.
     */
    private SharedPreferences prefs;
    /**
     * Tags the launch of the edit screen so onActivityResult handles only that screen's result.
     */
    private final int requestCode = 1;
    /**
     * The adapter is built over this list object, so loadDevices and replaceEditedDevice change
     * its contents in place instead of assigning a new list.
     */
    private List<NotifyDevice> devices;
    private DeviceListAdapter adapter;
    private ConnectionManager deviceService;
    /**
     * Holds both the eight-second command timeout and the delayed dialog dismissal;
     * removeCallbacksAndMessages(null) on it drops both at once.
     */
    private final Handler handler = new Handler();
    // 设备请求监听器
    private final PacketEncoder statusListener = new PacketEncoder() {
        @Override
        public void encode(final byte[] p) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // encode passes isSend true, so the loading dialog is left open.
                    updateDeviceState(true, p);
                }
            });

        }

        @Override
        public void decode(final byte[] p) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // decode passes isSend false, so the loading dialog is closed after the delay.
                    updateDeviceState(false, p);
                }
            });
        }
    };

    /**
     * Asks the host for the current status of every listed device; nothing is sent when the list
     * is empty.
     */
    private void syncDevicesToHost() {
        if (devices != null && devices.size() > 0) {
            int hostId = prefs.getInt("hostId", 0);
            String hostMacAddress = prefs.getString("hostMacAddress", "");
            for (NotifyDevice device : devices) {
                DeviceRequestSender.queryDeviceStatus(hostId, hostMacAddress, device);
            }
        }
    }

    /**
     * The edit screen returns the device under the same "notify" key used to launch it. The device
     * is matched by id and put back at the same index so the list order stays; if no id matches,
     * the list is unchanged but still redrawn.
     */
    private void replaceEditedDevice(Intent data) {
        Device device = (NotifyDevice) data.getSerializableExtra("notify");
        if (device != null) {
            device.toObject();
            int index = -1;
            for (int i = 0; i < devices.size(); i++) {
                Device listDevice = devices.get(i);
                if (device.getDeviceId() == listDevice.getDeviceId()) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                devices.remove(index);
                devices.add(index, (NotifyDevice) device);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void updateDeviceState(boolean isSend, byte[] data) {
        // The packet's sequence number is used as the id of the device it belongs to.
        int deviceId = ProtocolHelper.readSequenceNo(data);
        int commandType = ProtocolHelper.getFrameType(data);
        for (NotifyDevice device : devices) {
            if (deviceId != device.getDeviceId()) {
                continue;
            }
            // Any packet for a listed device cancels the pending timeout from sendDeviceCommand,
            // along with any dismissal still queued.
            handler.removeCallbacksAndMessages(null);
            // Frame type 0 turns a device in state 1 to 0, and frame type 1 turns any other state
            // to 1; e.g. a device in state 1 receiving a type-0 frame becomes state 0 and the list
            // redraws. Other frame types, or a state that already matches, change nothing.
            if (device.status.optInt("state") == 1 && commandType == 0) {
                try {
                    device.status.put("state", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            } else if (device.status.optInt("state") != 1 && commandType == 1) {
                try {
                    device.status.put("state", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
            // Only received packets close the loading dialog, after LoadingDialog.DELAY_MS.
            if (!isSend) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                    }
                }, LoadingDialog.DELAY_MS);
            }
            // Only the first device with this id is handled; if none matches, the timeout stays
            // pending.
            break;
        }
    }

    /**
     * 加载设备
     */
    private void loadDevices() {
        // The database read runs on a worker thread. The list refill, the adapter refresh and the
        // host status query run back on the UI thread.
        new Thread() {
            @Override
            public void run() {
                final List<NotifyDevice> dset = new DeviceImpl(NotifyActivity.this).getSensorDevices();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the null and size check, so a failed or empty read leaves
                        // an empty list rather than stale entries.
                        devices.clear();
                        if (dset != null && dset.size() > 0) {
                            devices.addAll(dset);
                        }
                        adapter.notifyDataSetChanged();
                        // Status queries go out only after the list is refilled, so their replies
                        // can find the devices by id.
                        syncDevicesToHost();
                    }
                });
            }
        }.start();
    }

    /**
     * 设置列表
     */
    private void setupList() {
        SwipeRecyclerView list = findViewById(R.id.swipeRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The menu creator adds no items to either side.
        list.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            }
        });

        adapter = new DeviceListAdapter(NotifyActivity.this, devices);
        adapter.setItemListener(new DeviceListAdapter.OnToggleListener() {
            @Override
            public void onToggle(int pos) {
                NotifyDevice device = devices.get(pos);
                // Flips the stored state: 1 becomes 0, and anything else, including a missing
                // state read as 0, becomes 1. The command array carries the new state followed by
                // three zeros.
                int state = device.status.optInt("state") == 1 ? 0 : 1;
                final int[] resultData = {state, 0, 0, 0};
                sendDeviceCommand(resultData, device);
            }
        });

        adapter.setActionListener(new DeviceListAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int pos) {
                NotifyDevice device = devices.get(pos);
                startEditActivity(device);
            }

            @Override
            public void onItemLongClick(int pos) {

            }
        });
        list.setAdapter(adapter);
    }

    private void startEditActivity(NotifyDevice device) {
        Intent intent = new Intent(NotifyActivity.this, EditNotifyActivity.class);
        // Properties and status are copied into string fields before getSerializable() is taken,
        // so the edit screen receives them as text with the device.
        device.setPropertiesStr(device.properties.toString());
        device.setStatusStr(device.status.toString());
        intent.putExtra("notify", device.getSerializable());
        startActivityForResult(intent, requestCode);
    }

    /**
     * 当前活动初始化时回调该函数
     *
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void initData(Bundle savedInstanceState) {
        // Uses deviceService and, through loadDevices, prefs and the adapter, all set up in
        // initViews, so it must run after initViews.
        deviceService.addDeviceListener(statusListener);
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts do not
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(hostReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(hostReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        }
        loadDevices();
    }

    /**
     * 初始化布局组件/设置组件的属性和方法
     *
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Preferences, connection manager and list are created before setupList, which hands the
        // list to the adapter.
        prefs = AppPreferences.getPreferences(this);
        deviceService = ConnectionManager.getInstance();
        devices = new ArrayList<>();
        setupList();
    }

    /**
     * 设置活动的布局文件
     *
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_swipe_menu);
    }

    /**
     * 设置是否初始化标题 Toolbar
     *
     * @return true:初始化标题 Toolbar，false:不初始化标题 Toolbar
     */
    @Override
    protected boolean showTitleBar() {
        return true;
    }

    /**
     * 设置标题内容
     */
    @Override
    protected String getTitleText() {
        return "推送";
    }

    /**
     * 其他活动修改设备参数时回调该函数
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled edit, goes to the superclass.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) { // 操作完成，修改设备信息
            replaceEditedDevice(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Pending handler tasks are dropped first so no dialog or toast fires after destroy; then
        // the listener and receiver registered in initData are released.
        handler.removeCallbacksAndMessages(null);
        deviceService.removeDeviceListener(statusListener);
        unregisterReceiver(hostReceiver);
        super.onDestroy();
    }

    public void sendDeviceCommand(int[] resultData, NotifyDevice device) {
        // controlDevice reports whether the command could be sent; false means no connection, so
        // no dialog or timeout is started.
        boolean isSend = DeviceRequestSender.controlDevice(prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), resultData, device);
        if (!isSend) {
            ToastUtil.show(NotifyActivity.this, "操作失败,当前连接已断开");
        } else {
            LoadingDialog.show(this);
            // If no packet for the device arrives within 8000 ms, the dialog closes and a timeout
            // toast shows; updateDeviceState cancels this on reply.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                    ToastUtil.show(NotifyActivity.this, "操作超时,请稍后重试");
                }
            }, 8000);
        }
    }

    /**
     * Updates one device's properties from host-operation broadcasts.
     */
    private final BroadcastReceiver hostReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int cmdId = intent.getIntExtra("cmdId", 0);
            // result defaults to -1 and cmdId to 0, so a broadcast missing either extra is
            // ignored.
            int result = intent.getIntExtra("result", -1);
            if ((cmdId == 0x13 || cmdId == 0x15) && result == 0) {
                try {
                    String data = intent.getStringExtra("data");
                    final JSONObject obj = new JSONObject(data);
                    final String type = obj.optString("type");
                    // Only a "device" payload updates an entry: the entry whose id matches gets
                    // its properties replaced, and keeps the old ones if the new string is not
                    // valid JSON.
                    if ("device".equals(type)) {
                        int id = obj.optInt("id");
                        String properties = obj.optString("properties");
                        for (NotifyDevice device : devices) {
                            if (device.getDeviceId() != id) {
                                continue;
                            }
                            try {
                                device.properties = new JSONObject(properties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // The list is redrawn even when no id matched.
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
