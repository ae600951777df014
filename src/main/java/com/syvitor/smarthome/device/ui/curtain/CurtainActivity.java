/*
 * Lists the curtain devices of one room and sends their control and timer commands to a host
 * through ConnectionManager, then updates the list rows from the host's replies. initPreferences
 * must run before the other setup methods, because initViews and loadDevices read the preferences,
 * room and lists it creates. initData registers two packet listeners, then loads the devices on a
 * worker thread and queries each device's status and timer once connected. A control command
 * records the device it waits for and posts an 8-second timeout, which a reply from that device
 * cancels. When hostId is 256, commands only change the local status JSON and no queries are sent;
 * onDestroy unregisters the listeners and clears every pending handler callback.
 */
package com.syvitor.smarthome.device.ui.curtain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.ui.menu.EditScheduleCustomActivity;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.device.views.CurtainAnimDialog;

import adapter.DeviceAdapter;
import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;
import net.prinono.PacketEncoder;
import net.prinono.PacketParser;
import app.model.Room;
import app.model.Schedule;
import packet.encode.ProtocolHelper;
import app.util.AppPreferences;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CurtainActivity extends BaseActivity {
    private ConnectionManager deviceManager;
    private SharedPreferences preferences;
    /**
     * Device id whose reply is awaited, or 0 when nothing is pending; set by sendControlCommand
     * and reset by a matching reply, by the timeout, or by cancelling the animation dialog.
     */
    private int pendingDeviceId;
    private DeviceAdapter adapter;
    /**
     * Created on first use by showAnimDialog and reused after that, so its listeners are attached
     * only once.
     */
    private CurtainAnimDialog animDialog;
    /**
     * The same list instance is handed to the adapter, so it is only ever cleared and refilled in
     * place, never reassigned.
     */
    private List<Device> devices;
    private final int scheduleRequestCode = 1;
    private Room room;
    private Handler handler = new Handler();
    /**
     * Holds only the most recently posted control timeout; removeCallbacks in handleDeviceMessage
     * can remove only this one.
     */
    private Runnable controlTimeout;
    private CurtainStatusParser statusParser;
    // On host 256 commands are only applied to the local status
    private boolean isVirtualHost = false;
    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return room.getName()+"-窗帘";
    }

    /**
     * Device packets arrive here; encode passes isSend true and decode passes false, and both post
     * to the UI thread because the handler touches the adapter and dialogs.
     */
    private PacketEncoder statusListener = new PacketEncoder() {

        @Override
        public void encode(final byte[] packet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleDeviceMessage(true, packet);
                }
            });
        }

        @Override
        public void decode(final byte[] packet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleDeviceMessage(false, packet);
                }
            });
        }
    };

    /**
     * Same hand-off to the UI thread as statusListener, but for timer packets, which go to
     * handleScheduleMessage.
     */
    private PacketParser scheduleListener = new PacketParser() {
        @Override
        public void encode(final byte[] packet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleScheduleMessage(true, packet);
                }
            });
        }

        @Override
        public void decode(final byte[] packet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleScheduleMessage(false, packet);
                }
            });
        }
    };

    /**
     * Passes the database id from getId (not getDeviceId) as objectId; the created schedule comes
     * back through onActivityResult under scheduleRequestCode.
     */
    private void openScheduleEditor(Device device) {
        Intent intent = new Intent(this, EditScheduleCustomActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("objectId", device.getId());
        startActivityForResult(intent, scheduleRequestCode);
    }

    private void syncAllDevices() {
        for (Device device : devices) {
            syncDevice(device);
        }
    }

    /**
     * Host id and MAC are read fresh on each call (defaults 0 and empty); the reply comes back
     * through statusListener.
     */
    private void syncDevice(Device device) {
        int hostId = preferences.getInt("hostId", 0);
        String macAddress = preferences.getString("hostMacAddress", "");
        DeviceRequestSender.queryDeviceStatus(hostId, macAddress, device);
    }

    /**
     * Devices without a schedule are skipped; timer replies come back through scheduleListener.
     */
    private void syncAllSchedules() {
        for (Device device : devices) {
            Schedule schedule = device.getSchedule();
            if (schedule != null) {
                sendSchedule(schedule);
            }
        }
    }

    private void sendSchedule(Schedule schedule) {
        int hostId = preferences.getInt("hostId", 0);
        String macAddress = preferences.getString("hostMacAddress", "");
        DeviceRequestSender.queryTimerStatus(hostId, macAddress, schedule);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_devices);
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        preferences = AppPreferences.getPreferences(this);
        deviceManager = ConnectionManager.getInstance();
        statusParser = new CurtainStatusParser();
        devices = new ArrayList<>();
        room = (Room) getIntent().getSerializableExtra("room");
        // hostId 256 selects the local-only mode used by every control callback below.
        isVirtualHost = preferences.getInt("hostId",0)==256;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ListView listView = (ListView) findViewById(R.id.listView);

        adapter = new DeviceAdapter(this, devices);
        adapter.setUserType(preferences.getInt("userType",0));
        adapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(Device device) {
                // A device that already has a schedule toggles it on a click; one without a
                // schedule opens the editor to create it.
                if (device.getSchedule() != null) {
                    toggleSchedule(device.getSchedule());
                } else {
                    openScheduleEditor(device);
                }
            }
        });
        adapter.setOnControlListener(new DeviceAdapter.OnControlListener() {

            @Override
            public void onStop(Device device) {
                try {
                    // On the virtual host stop does nothing, since there is no status field to
                    // change locally.
                    if (!isVirtualHost)
                        sendControlCommand(new int[]{50, 0, 0, 0}, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSetDegree(int degree, Device device) {
                try {
                    if (!isVirtualHost) {
                        sendControlCommand(new int[]{43, degree, 0, 0}, device);
                    } else {
                        // put can throw JSONException, which the catch below logs.
                        device.status.put("degree", degree);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSetLevel(int level, Device device) {
                try {
                    if (!isVirtualHost) {
                        sendControlCommand(new int[]{42, level, 0, 0}, device);
                    } else {
                        device.status.put("level", level);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPause(Device device) {
                try {
                    if (!isVirtualHost)
                        sendControlCommand(new int[]{80, 0, 0, 0}, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(Device device) {
                try {
                    if (!isVirtualHost) {
                        // Devices with the set_level capability (true by default for
                        // CurtainDevice) close through code 42 with level 0, which opens the
                        // animation dialog; the others send code 0, which shows the loading dialog
                        // instead.
                        if (device.capabilities.optBoolean("set_level"))
                            sendControlCommand(new int[]{42, 0, 0, 0}, device);
                        else
                            sendControlCommand(new int[]{0, 0, 0, 0}, device);
                    } else {
                        device.status.put("level", 0);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOpen(Device device) {
                try {
                    if (!isVirtualHost) {
                        // Mirrors onClose: level 100 through code 42 when set_level is true,
                        // otherwise code 1.
                        if (device.capabilities.optBoolean("set_level"))
                            sendControlCommand(new int[]{42, 100, 0, 0}, device);
                        else
                            sendControlCommand(new int[]{1, 0, 0, 0}, device);
                    } else {
                        device.status.put("level", 100);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReverse(Device device) {
                try {
                    if (!isVirtualHost)
                        sendControlCommand(new int[]{81, 0, 0, 0}, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Matches the packet to a device by comparing readSequenceNo with getDeviceId; every listed
     * device must be a CurtainDevice for the cast below.
     */
    private void handleDeviceMessage(boolean isSend, byte[] packet) {
        int deviceId = ProtocolHelper.readSequenceNo(packet);
        for (Device device : devices) {
            if (deviceId != device.getDeviceId())
                continue;
            // Status is updated before branching, so both outgoing and incoming packets change the
            // stored values.
            int packetType = statusParser.parse((CurtainDevice) device, packet);
            if (isSend) {
                // Outgoing packets only redraw; the waiting and dialog logic runs on incoming
                // packets only.
                adapter.notifyDataSetChanged();
            } else {
                // Any reply from the awaited device ends the wait. Only the control timeout is
                // removed; a pending schedule timeout stays.
                if (pendingDeviceId == deviceId) {
                    pendingDeviceId = 0;
                    handler.removeCallbacks(controlTimeout);
                }
                switch (packetType) {
                    // A state reply (0 or 1) ends the loading dialog shown by sendControlCommand
                    // for the same codes.
                    case 0:
                    case 1:
                        LoadingDialog.dismiss();
                        adapter.notifyDataSetChanged();
                        break;
                    // Level replies move the dialog's progress without closing it; a reply
                    // carrying level 60 calls setProgress(60).
                    case 42:
                        if (animDialog != null && animDialog.isShowing())
                            animDialog.setProgress(device.status.optInt("level"));
                        break;
                    // cancel also fires the dialog's cancel listener, which clears pendingDeviceId
                    // and every handler callback.
                    case 50:
                        if (animDialog != null && animDialog.isShowing())
                            animDialog.cancel();
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
            // Only the first device with a matching id is handled.
            break;
        }
    }

    /**
     * Matches by comparing readFrameIndex with getHostScheduleId; unlike handleDeviceMessage there
     * is no break, so every device holding a schedule with that id is updated.
     */
    private void handleScheduleMessage(boolean isSend, byte[] packet) {
        int scheduleId = ProtocolHelper.readFrameIndex(packet);
        int packetType = ProtocolHelper.getFrameType(packet);
        for (Device device : devices) {
            final Schedule schedule = device.getSchedule();
            if (schedule != null && schedule.getHostScheduleId() == scheduleId) {
                // Drops every pending handler runnable, including the toggleSchedule timeout and
                // any control timeout.
                handler.removeCallbacksAndMessages(null);
                // Type 1 marks the schedule open and type 0 closed; any other type leaves it
                // unchanged.
                if (packetType == 1) {
                    schedule.setOpen(true);
                    adapter.notifyDataSetChanged();
                } else if (packetType == 0) {
                    schedule.setOpen(false);
                    adapter.notifyDataSetChanged();
                }
                // Only incoming packets schedule the dismiss and toast, delayed by
                // LoadingDialog.DELAY_MS; isOpen is read when the runnable runs, not when it is
                // posted.
                if (!isSend) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                            if (schedule.isOpen()) {
                                ToastUtil.show(CurtainActivity.this, "定时已开启");
                            } else {
                                ToastUtil.show(CurtainActivity.this, "定时已关闭");
                            }
                        }
                    }, LoadingDialog.DELAY_MS);
                }
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Listeners are registered before loadDevices so that replies to the queries it sends are
        // delivered.
        deviceManager.addDeviceListener(statusListener);
        deviceManager.addTimedListener(scheduleListener);
        loadDevices();
    }

    /**
     * Reads from the database off the UI thread (subtype 7); a JSONException aborts the whole load
     * and leaves the list as it was.
     */
    private void loadDevices() {
        new Thread() {
            @Override
            public void run() {
                try {
                    DeviceImpl deviceImpl = new DeviceImpl(CurtainActivity.this);
                    final List<Device> newDevices = deviceImpl.getDevicesByRoomAndSubType(room, 7);
                    // On the virtual host each loaded device is marked online, since no status
                    // queries follow.
                    if(newDevices!=null && newDevices.size()>0 && isVirtualHost){
                        for (Device device : newDevices){
                            device.status.put("online",1);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refilled on the UI thread because the adapter reads this same list.
                            devices.clear();
                            devices.addAll(newDevices);
                            adapter.notifyDataSetChanged();
                            // When disconnected, only a toast is shown and no status or timer
                            // queries are sent.
                            if (!isVirtualHost){
                                if (deviceManager.isConnected()) {
                                    syncAllDevices();
                                    syncAllSchedules();
                                } else {
                                    ToastUtil.show(getApplicationContext(), "设备状态同步失败,连接已断开");
                                }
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
     * packetTypes[0] is the command code and the rest are its arguments; for example, {42, 60, 0,
     * 0} sets level 60. A failed send shows a toast and redraws the rows from their unchanged
     * status.
     */
    private void sendControlCommand(final int[] packetTypes, final Device device) {
        int hostId = preferences.getInt("hostId", 0);
        String macAddress = preferences.getString("hostMacAddress", "");
        boolean sent = DeviceRequestSender.controlDevice(hostId, macAddress, packetTypes, device);
        if (!sent) {
            ToastUtil.show(getApplicationContext(), "操作失败,连接已断开");
            adapter.notifyDataSetChanged();
        } else {
            // Set before any dialog is shown, so a fast reply can already clear it.
            pendingDeviceId = device.getDeviceId();
            // Codes 0 and 1 show the loading dialog and 42 shows the animation dialog; other codes
            // wait without a dialog.
            switch (packetTypes[0]) {
                case 0:
                case 1:
                    LoadingDialog.show(this);
                    break;
                case 42:
                    showAnimDialog(device);
                    break;
            }
            // Give up waiting for the device's answer after 8 seconds
            controlTimeout = new Runnable() {
                @Override
                public void run() {
                    if (pendingDeviceId == device.getDeviceId()) {
                        pendingDeviceId = 0;
                        switch (packetTypes[0]) {
                            case 0:
                            case 1:
                                LoadingDialog.dismiss();
                                break;
                            case 42:
                                if (animDialog != null)
                                    animDialog.dismiss();
                                break;
                        }
                        ToastUtil.show(getApplicationContext(), "操作超时,请稍后重试");
                        adapter.notifyDataSetChanged();
                        syncDevice(device);
                    }
                }
            };
            // 8000 ms.
            handler.postDelayed(controlTimeout, 1000 * 8);
        }
    }

    /**
     * The inner onDeviceClick parameter shadows this method's device, so stop is sent to whichever
     * device the dialog reports.
     */
    private void showAnimDialog(final Device device) {
        if (animDialog == null) {
            animDialog = new CurtainAnimDialog(this);
            animDialog.setOnDeviceClickListener(new CurtainAnimDialog.OnDeviceClickListener() {
                @Override
                public void onDeviceClick(Device device) {
                    // Cancelling first matters: its listener clears all handler callbacks, so
                    // doing it after sendControlCommand would remove the new stop command's
                    // timeout.
                    animDialog.cancel();
                    sendControlCommand(new int[]{50, 0, 0, 0}, device);
                }
            });
            animDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clears every handler callback, including any pending schedule timeout or
                    // toast.
                    pendingDeviceId = 0;
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }
        // The dialog starts at the stored level, which is -1 until a status reply has been parsed.
        animDialog.showCurtain(device.status.optInt("level"), device);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for scheduleRequestCode with a non-zero scheduleId is applied.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == scheduleRequestCode) {
                int scheduleId = data.getIntExtra("scheduleId", 0);
                if (scheduleId != 0) {
                    ScheduleImpl scheduleImpl = new ScheduleImpl(this);
                    Schedule schedule = scheduleImpl.getSchedule(scheduleId);
                    if (schedule != null) {
                        for (Device device : devices) {
                            // Matches by database id, the same value passed as objectId in
                            // openScheduleEditor.
                            if (device.getId() == schedule.getObjectId()) {
                                device.setScheduleId(scheduleId);
                                device.setSchedule(schedule);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Removes pending timeouts so none touches dialogs or the adapter after destruction; the
        // listeners are removed so no further packets are posted here.
        handler.removeCallbacksAndMessages(null);
        deviceManager.removeDeviceListener(statusListener);
        deviceManager.removeTimedListener(scheduleListener);
        super.onDestroy();
    }

    /**
     * Sends 0 when the schedule is open and 1 when it is closed; a matching reply in
     * handleScheduleMessage removes the 8-second timeout below.
     */
    public void toggleSchedule(final Schedule schedule) {
        boolean sent = DeviceRequestSender.controlTimer(preferences.getInt("hostId", 0), preferences.getString("hostMacAddress", ""), schedule.isOpen() ? 0 : 1, schedule);
        if (!sent) {
            ToastUtil.show(this, "操作失败,连接已断开");
        } else {
            LoadingDialog.show(this);
            // This runnable is not stored, so only removeCallbacksAndMessages(null) can cancel it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                    ToastUtil.show(getApplicationContext(), "操作超时,请稍后重试");
                }
            }, 1000 * 8);
        }
    }
}
