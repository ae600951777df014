/*
 * Shows the rooms of the chosen floor as a grid of cards and keeps their temperature, humidity, PM
 * and device on/off state current from two sources. One is raw device packets delivered through a
 * listener on the shared connection manager. The other is a HOST_OPERATION broadcast answering the
 * status query sent after each load. initPreferences fills prefs, the connection manager, the
 * empty roomList and isSpecialHost; initViews builds the floor selector, video button and a grid
 * whose adapter wraps roomList; initData registers both listeners and starts loadRooms. Choosing
 * another floor stores its id under "floor" and reloads.
 */
package com.syvitor.smarthome.home.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.views.AlertDialog;
import com.syvitor.smarthome.device.bean.Device;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.adapter.RoomCardAdapter;
import app.connect.ConnectionManager;
import app.connect.DeviceCommandSender;
import net.prinono.PacketEncoder;
import app.model.Floor;
import app.model.Room;
import app.ui.adapter.NameAdapter;
import packet.encode.ProtocolHelper;
import app.util.AppPreferences;
import app.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 房间列表界面
 */
public class RoomListActivity extends BaseActivity {
    /**
     * Supplies homeName, hostId, floor, terminalId and hostMacAddress; it is set in
     * initPreferences and read by most methods below, so that method has to run first.
     */
    private SharedPreferences prefs;
    // 楼层选择器,只有一个楼层就隐藏
    private TextView floorText;
    // hostId为256时显示帮助,否则隐藏
    private ImageView helpIcon;
    /**
     * Built on the first tap of the floor label and reused afterwards; a tap while it is showing
     * only closes it.
     */
    private PopupWindow floorPopup;
    private NameAdapter floorAdapter;
    private GridView roomGrid;
    private RoomCardAdapter roomAdapter;
    /**
     * One list shared with roomAdapter and read by the grid click handler, the packet handler and
     * the broadcast receiver; it is only cleared and refilled in place, never replaced, so the
     * adapter keeps pointing at the same list.
     */
    private List<Room> roomList;
    private ConnectionManager connectionManager;
    /**
     * Created with the activity on the main thread, so the delayed timeout toast posted to it runs
     * on the UI thread; the receiver clears it when a status reply arrives.
     */
    private Handler handler = new Handler();
    /**
     * True when the stored hostId is 256; then rooms get random climate values, the video button
     * is hidden and no status sync is sent.
     */
    private boolean isSpecialHost = false;
    // 监听设备指令信息
    private PacketEncoder deviceListener = new PacketEncoder() {
        // Both callbacks hand the bytes to handleDeviceData on the UI thread, so encoded and
        // decoded packets are treated alike and roomList is never touched from the connection's
        // thread.
        @Override
        public void encode(byte[] commands) {
            RoomListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RoomListActivity.this.handleDeviceData(commands);
                }
            });
        }

        @Override
        public void decode(byte[] packets) {
            RoomListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RoomListActivity.this.handleDeviceData(packets);
                }
            });
        }
    };

    protected boolean isMainPage() {
        return true;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_homepage);
    }

    @Override
    protected String getTitleText() {
        // Reads prefs, so the title can only be asked for after initPreferences has run.
        return prefs.getString("homeName", "");
    }

    // 添加监听
    @Override
    @SuppressLint("WrongConstant")
    protected void initData(Bundle bundle) {
        // connectionManager must already be set by initPreferences before this runs.
        connectionManager.addDeviceListener(deviceListener);
        // 创建并注册广播接收者并设置监听的事件类型为HOST_OPERATION
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the flag form is available; RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from this app, and older versions use the two-argument form.
            RoomListActivity.this.registerReceiver(operationReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            RoomListActivity.this.registerReceiver(operationReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        }
        // Starts last so both listeners are in place before the status query goes out; its UI step
        // also needs roomAdapter, which setupRoomGrid creates.
        loadRooms();
    }

    @Override
    protected void initPreferences(Bundle bundle) {
        this.prefs = AppPreferences.getPreferences(this);
        this.connectionManager = ConnectionManager.getInstance();
        this.roomList = new ArrayList<Room>();
        // Computed once here; setupVideoButton, setupRoomGrid and loadRooms read this flag rather
        // than prefs.
        this.isSpecialHost = prefs.getInt("hostId", 0) == 256;
    }

    @Override
    protected void initViews(Bundle bundle) {
        this.floorText = findViewById(R.id.txt_floor);
        this.helpIcon = findViewById(R.id.home_help);
        // setupFloorSelector uses helpIcon and floorText, so the two lookups above come first;
        // setupVideoButton and setupRoomGrid depend on isSpecialHost from initPreferences.
        setupFloorSelector();
        setupVideoButton();
        setupRoomGrid();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DisplayMetrics metric = AppPreferences.getDisplayMetrics(this);
        // Same rule as setupRoomGrid; the 1.0f forces float division. A 1280-wide, 1024-high
        // screen gives 0.8 and three columns, a 1080-wide, 1920-high one gives about 1.78 and two.
        if ((metric.heightPixels * 1.0f / metric.widthPixels) < 1.5) {
            this.roomGrid.setNumColumns(3);
        } else {
            this.roomGrid.setNumColumns(2);
        }
        // Redraws the cards for the new column count.
        this.roomAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Detaching both listeners stops packets and broadcasts from reaching this activity once
        // it is gone; unregisterReceiver throws if the receiver was never registered in initData.
        connectionManager.removeDeviceListener(deviceListener);
        // 解绑广播接收者
        unregisterReceiver(operationReceiver);
        super.onDestroy();
    }

    private void syncDeviceStatus() {
        try {
            // Reads the target host and terminal from prefs and passes the currently loaded
            // roomList to sendTimerList.
            int terminalId = prefs.getInt("terminalId", 0);
            boolean success = DeviceCommandSender.sendTimerList(prefs.getString("hostMacAddress", ""), terminalId, roomList);
            // A false return is reported as a lost connection; on true the timeout toast is armed,
            // and the cmdId 7 branch of operationReceiver cancels it when a reply arrives.
            if (!success) {
                ToastUtil.show(this, "设备状态同步失败,连接已断开");
            } else {
                // 8秒后没收到回复则提示超时
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(RoomListActivity.this, "设备状态同步超时,请稍后重试");
                    }
                }, 8000);
            }
        } catch (Exception e) {
            // Exceptions from building or sending are only logged; no toast or timeout is
            // scheduled then.
            e.printStackTrace();
        }
    }

    // 处理设备指令数据
    private void handleDeviceData(byte[] packet) {
        try {
            // The number read from the packet is compared with each device's id; every room is
            // scanned, and within a room only the first matching device is handled.
            int packetDeviceId = ProtocolHelper.readSequenceNo(packet);
            for (Room room : this.roomList) {
                for (Device device : room.getDevices()) {
                    if (packetDeviceId != device.getDeviceId()) {
                        continue;
                    }
                    int commandType = ProtocolHelper.getFrameType(packet);
                    // 获取数据部分的无符号整数值
                    int data0 = (packet[12] & 0xFF);
                    switch (commandType) {
                        // 设备关闭
                        case 0:
                            // States 0 and 1 are written into the device's status map for any
                            // matching device, whatever its name.
                            device.status.put("state", 0);
                            break;
                        // 设备打开
                        case 1:
                            device.status.put("state", 1);
                            break;
                        // 区域温度,最高位为符号位
                        case 107:
                            // Area readings only apply through devices whose name contains "(区域)";
                            // other matching devices leave the room unchanged. Example: data0 133
                            // is at least 128, so 5 remains and the room shows -5.
                            if (device.getName().contains("(区域)")) {
                                if (data0 >= 128) {
                                    data0 -= 128;
                                    room.setTemperature(data0 * -1);
                                } else {
                                    room.setTemperature(data0);
                                }
                            }
                            break;
                        // 区域PM
                        case 127:
                            if (device.getName().contains("(区域)")) {
                                // Big-endian byte pair: bytes 1 and 44 give 1*256+44 = 300.
                                room.setPm(data0 * 256 + (packet[13] & 0xFF));
                            }
                            break;
                        // 区域湿度
                        case 138:
                            if (device.getName().contains("(区域)")) {
                                // Same two-byte form as PM, stored without scaling.
                                room.setHumidity(data0 * 256 + (packet[13] & 0xFF));
                            }
                            break;
                        // 区域温度,带小数部分,小数字节最高位为符号位
                        case 141:
                            if (device.getName().contains("(区域)")) {
                                // Example: bytes 0, 25 and 144 give i = 25 and j = 144; removing
                                // the sign bit leaves j = 16, so the room gets -(25 + 0.16) =
                                // -25.16. The sign lives only in the third byte.
                                int i = data0 * 256 + (packet[13] & 0xFF);
                                int j = packet[14] & 0xFF;
                                if (j >= 128) {
                                    j -= 128;
                                    room.setTemperature(-1 * (i + 0.01f * j));
                                } else {
                                    room.setTemperature(i + 0.01f * j);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Notified after every matching device, even for command types the switch
                    // ignores.
                    roomAdapter.notifyDataSetChanged();
                    // Leaves only this room's device loop; the outer loop goes on, so the same id
                    // in another room is updated too.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a short packet, is only logged; changes made before it stay.
            e.printStackTrace();
        }
    }

    // 获取当前楼层信息,显示楼层控件
    private void setupFloorSelector() {
        // Tests hostId from prefs directly, with the same 256 check that sets isSpecialHost.
        if (prefs.getInt("hostId", 0) == 256) {
            helpIcon.setVisibility(View.VISIBLE);
            floorText.setVisibility(View.GONE);
            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog();
                }
            });
        } else {
            helpIcon.setVisibility(View.GONE);
            // Loaded once from the database; the final list is captured by the click listener, so
            // the popup always offers this snapshot.
            final List<Floor> floors = new FloorImpl(this).getFloors();
            if (floors.size() > 0) {
                // A stored floor of 0 means none chosen yet: the first floor is used and saved. A
                // nonzero id that matches no floor shows the first floor's name while the stored
                // id is kept.
                int floorId = prefs.getInt("floor", 0);
                Floor defaultFloor = floors.get(0);
                if (floorId != 0) {
                    for (int i = 0; i < floors.size(); i++) {
                        if (floorId == floors.get(i).getFloorId()) {
                            defaultFloor = floors.get(i);
                            break;
                        }
                    }
                } else {
                    // commit writes synchronously, so a later read of "floor" sees this id.
                    prefs.edit().putInt("floor", defaultFloor.getFloorId()).commit();
                }
                // The label only appears when there is a choice to make; with one floor or none it
                // stays hidden.
                if (floors.size() > 1) {
                    floorText.setVisibility(View.VISIBLE);
                    floorText.setText(defaultFloor.getName());
                    floorText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFloorPopup(floorText, floors);
                        }
                    });
                } else {
                    floorText.setVisibility(View.GONE);
                }
            } else {
                floorText.setVisibility(View.GONE);
            }
        }
    }

    // 开线程 加载指定的楼层房间信息、房间内设备列表到列表内
    private void loadRooms() {
        new Thread() {
            @Override
            public void run() {
                // Runs on a new background thread so the database query does not block the UI; a
                // stored floor of 0 is passed as is.
                RoomImpl roomImpl = new RoomImpl(RoomListActivity.this);
                final List<Room> rooms = roomImpl.getRoomsWithDevices(prefs.getInt("floor", 0));
                if (rooms != null && rooms.size() > 0) {
                    // Values are written to the background copy before it reaches roomList;
                    // nextInt(5) yields 0 to 4, so temperatures fall in 25-29 and humidity in
                    // 75-79.
                    if (isSpecialHost) {
                        Random rand = new Random();
                        for (Room room : rooms) {
                            room.setTemperature(rand.nextInt(5) + 25);
                            room.setHumidity(rand.nextInt(5) + 75);
                        }
                    }
                }
                // roomList is cleared and refilled only here on the UI thread, so the adapter
                // never sees it change mid-draw; a null or empty result leaves the grid empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomList.clear();
                        if (rooms != null && rooms.size() > 0) {
                            roomList.addAll(rooms);
                        }
                        roomAdapter.notifyDataSetChanged();
                        if (!isSpecialHost) {
                            // The sync runs only after the rooms are loaded, since sendTimerList
                            // is given roomList.
                            syncDeviceStatus();
                        }
                    }
                });
            }
        }.start();
    }

    // 设置init房间列表
    private void setupRoomGrid() {
        // Column count follows the same height-to-width rule as onConfigurationChanged.
        this.roomGrid = findViewById(R.id.grid_rooms);
        DisplayMetrics metric = AppPreferences.getDisplayMetrics(this);
        if ((metric.heightPixels * 1.0f / metric.widthPixels) < 1.5) {
            this.roomGrid.setNumColumns(3);
        } else {
            this.roomGrid.setNumColumns(2);
        }
        this.roomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RoomListActivity.this, RoomActivity.class);
                // The position indexes roomList directly, so roomList must match what the adapter displays.
                intent.putExtra("room", roomList.get(position).getSerializable());
                startActivity(intent);
            }
        });
        // The adapter wraps roomList itself, so later in-place changes show after
        // notifyDataSetChanged.
        this.roomAdapter = new RoomCardAdapter(this, this.roomList);
        this.roomAdapter.setRandomState(isSpecialHost);
        this.roomGrid.setAdapter(roomAdapter);
    }

    private void setupVideoButton() {
        ImageView videoButton = findViewById(R.id.home_gotovideo);
        // Video monitoring is offered only when isSpecialHost is false.
        if (!isSpecialHost) {
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(RoomListActivity.this, VideoMonitorActivity.class));
                }
            });
        } else {
            videoButton.setVisibility(View.GONE);
        }
    }

    private void showHelpDialog() {
        // Reached only from the help icon, which setupFloorSelector shows for hostId 256.
        AlertDialog dialog = new AlertDialog(this);
        dialog.setTitle("功能说明");
        StringBuilder message = new StringBuilder();
        message.append("该界面主要显示房间区域的各种状态，如温度、湿度与pm2.5等。\n");
        message.append("每个区域都有颜色条标识设备的状态，橙色代表该区域至少有一个灯被打开，");
        message.append("红色代表区域至少有一个影音设备被打开，绿色代表该区域至少一台空调被打开。");
        dialog.setMessage(message.toString());
        dialog.show();
    }

    private void showFloorPopup(final View v, final List<Floor> floors) {
        // The popup and its adapter floorAdapter are built once and reused. Later calls only swap in the
        // floor list.
        if (this.floorPopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.popup_window_name, null);
            ListView listView = view.findViewById(R.id.list_name);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Closes the popup first, then stores the floor with commit so loadRooms,
                    // which reads "floor" on its background thread, queries the new id.
                    floorPopup.dismiss();
                    Floor floor = (Floor) floorAdapter.getItem(position);
                    floorText.setText(floor.getName());
                    prefs.edit().putInt("floor", floor.getFloorId()).commit();
                    loadRooms();
                    // Broadcasts REFRESH_UI with type 7 and the chosen floor's name as extras.
                    Intent stateIntent = new Intent("com.syvitor.smarthome.REFRESH_UI");
                    stateIntent.putExtra("type", 7);
                    stateIntent.putExtra("floorName", floor.getName());
                    sendBroadcast(stateIntent);
                }
            });
            this.floorAdapter = new NameAdapter(this, floors);
            listView.setAdapter(this.floorAdapter);
            // Width matches the anchor label; focusable true lets back or an outside tap close it.
            this.floorPopup = new PopupWindow(view, v.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A transparent background is set so touches outside can dismiss the popup.
            this.floorPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            this.floorPopup.setOutsideTouchable(true);
        } else {
            // A second tap on the label while the list is open closes it instead of reopening it.
            if (this.floorPopup.isShowing()) {
                this.floorPopup.dismiss();
                return;
            }
            // Refreshes the reused adapter with the given floors before showing.
            this.floorAdapter.setItems(floors);
            this.floorAdapter.notifyDataSetChanged();
        }
        this.floorPopup.showAsDropDown(v);
    }

    // 监听HOST_OPERATION(com.syvitor.smarthome.HOST_OPERATION)广播事件
    private BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to cmdId 0, which is ignored, and result -1, which counts as
            // failure.
            int type = intent.getIntExtra("cmdId", 0);
            int result = intent.getIntExtra("result", -1);
            String errorMessage = intent.getStringExtra("errorMessage");
            String roomsMessage = intent.getStringExtra("rooms");
            // 处理房间状态查询结果
            switch (type) {
                //查询房间信息状态
                case 7:
                    // This drops every pending runnable on handler, which here is only the 8-second sync
                    // timeout toast. It happens for any cmdId 7 reply, success or failure.
                    handler.removeCallbacksAndMessages(null);
                    if (result == 0) {
                        try {
                            // A malformed rooms string throws JSONException, which is logged,
                            // leaving rooms not yet reached unchanged.
                            JSONArray roomJsonArray = new JSONArray(roomsMessage);
                            // 遍历每个房间
                            for (int i = 0; i < roomJsonArray.length(); i++) {
                                JSONObject roomJson = roomJsonArray.getJSONObject(i);
                                // 找到对应的房间
                                for (Room room : roomList) {
                                    // Each JSON entry is matched to a room by id; an entry with no
                                    // matching room changes nothing but still triggers a redraw.
                                    if (room.getRoomId() == roomJson.getInt("id")) {
                                        // 设置温度等状态
                                        room.setTemperature(BigDecimal.valueOf(roomJson.optDouble("temperature", 0)).floatValue());
                                        room.setHumidity(roomJson.optInt("humidity", 0));
                                        room.setPm(roomJson.optInt("pm", 0));
                                        //处理openLights中的openId（id）将其对应的device进行更新
                                        JSONArray openLights = roomJson.optJSONArray("openLights");
                                        // Listed devices are only ever set to on; a device absent
                                        // from all three lists keeps its previous state.
                                        if (openLights != null) {
                                            for (int j = 0; j < openLights.length(); j++) {
                                                for (Device device : room.getDevices()) {
                                                    JSONObject jsonObject = openLights.getJSONObject(j);
                                                    // getInt throws when an entry has no id, ending the
                                                    // whole parse; rooms updated before that keep their
                                                    // new values.
                                                    if (device.getDeviceId() == jsonObject.getInt("id")) {
                                                        device.status.put("state", 1);
                                                    }
                                                }
                                            }
                                        }
                                        //处理openMedias中的openId（id）将其对应的device进行更新
                                        JSONArray openMedias = roomJson.optJSONArray("openMedias");
                                        if (openMedias != null) {
                                            for (int j = 0; j < openMedias.length(); j++) {
                                                for (Device device : room.getDevices()) {
                                                    JSONObject jsonObject = openMedias.getJSONObject(j);
                                                    if (device.getDeviceId() == jsonObject.getInt("id")) {
                                                        device.status.put("state", 1);
                                                    }
                                                }
                                            }
                                        }
                                        //处理openAirConditioners中的openId（id）将其对应的device进行更新
                                        JSONArray openAirConditioners = roomJson.optJSONArray("openAirConditioners");
                                        if (openAirConditioners != null) {
                                            for (int j = 0; j < openAirConditioners.length(); j++) {
                                                for (Device device : room.getDevices()) {
                                                    JSONObject jsonObject = openAirConditioners.getJSONObject(j);
                                                    if (device.getDeviceId() == jsonObject.getInt("id")) {
                                                        device.status.put("state", 1);
                                                    }
                                                }
                                            }
                                        }
                                        // Stops at the first room with this id.
                                        break;
                                    }
                                }
                                roomAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // On failure the host's error text is appended to the toast; a missing
                        // errorMessage shows as "null".
                        ToastUtil.show(RoomListActivity.this, "房间状态查询失败," + errorMessage);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
