/*
 * Lists the devices loaded from the local database by getCurtainDevices, where each row can be
 * switched on or off or opened to edit its schedule. Devices are read on a worker thread, put into
 * the adapter's list on the UI thread, and then each device's status is queried from the host. A
 * toggle sends a four-value control array and shows a loading dialog with an 8-second timeout.
 * Packets from the device listener are matched by sequence number against device ids and update
 * that device's JSON status and properties. Broadcasts with cmdId 19 or 21 replace a device's
 * properties from a JSON payload, and an edited device returned from the edit screen replaces its
 * list entry.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.ui.menu.EditScheduleSystemActivity;
import com.syvitor.smarthome.device.bean.ScheduleDevice;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;

import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;
import net.prinono.PacketEncoder;
import app.ui.adapter.ControlListAdapter;
import app.ui.tabs.BaseViewFragment;
import app.util.AppPreferences;
import app.util.ToastUtil;
import packet.encode.ProtocolHelper;

import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemScheduleFragment extends BaseViewFragment {
    /**
     * Passed when opening the edit screen, and onActivityResult only handles results carrying this
     * code.
     */
    private final int requestCode = 1;

    private SharedPreferences prefs;
    private ConnectionManager hostManager;
    /**
     * Shared with the adapter by reference; list callbacks index into it by position, and every
     * change is followed by notifyDataSetChanged.
     */
    private List<ScheduleDevice> devices;
    private ControlListAdapter adapter;
    /**
     * All cleanup here uses removeCallbacksAndMessages(null), so any matching packet cancels every
     * pending timeout, whichever device it was for.
     */
    private final Handler handler = new Handler();

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.layout_fragment_system_schedules, null);
    }

    @Override
    protected void onPreSetup() {
        prefs = AppPreferences.getPreferences(requireActivity());
        hostManager = ConnectionManager.getInstance();
        devices = new ArrayList<>();
    }

    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        setupList(view);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onPostSetup() {
        // Registered before loading, so status replies to the queries sent by syncDevices reach
        // onDeviceStatus.
        hostManager.addDeviceListener(listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(receiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        }
        loadDevices();
    }

    private void loadDevices() {
        // The activity is captured on the calling thread, so the worker thread uses this reference
        // instead of calling requireActivity itself.
        final Activity activity = requireActivity();
        new Thread() {
            @Override
            public void run() {
                final List<ScheduleDevice> data = new DeviceImpl(activity).getCurtainDevices();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devices.clear();
                        // A null or empty result leaves the list empty after the clear.
                        if (null != data && data.size() > 0) {
                            devices.addAll(data);
                        }
                        adapter.notifyDataSetChanged();
                        // Status queries go out only after the list is filled, so replies can be
                        // matched to its entries.
                        syncDevices();
                    }
                });
            }
        }.start();
    }

    private void syncDevices() {
        if (null != devices && devices.size() > 0) {
            int hostId = prefs.getInt("hostId", 0);
            String hostMac = prefs.getString("hostMacAddress", "");
            for (ScheduleDevice dev : devices) {
                // One query per device; results arrive asynchronously through the device listener.
                DeviceRequestSender.queryDeviceStatus(hostId, hostMac, dev);
            }
        }
    }

    private void setupList(View view) {
        final SwipeRecyclerView listView = view.findViewById(R.id.schedule_list);
        listView.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));

        listView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {

            }
        });

        adapter = new ControlListAdapter(requireActivity(), devices);
        adapter.setItemListener(new ControlListAdapter.OnToggleListener() {
            @Override
            public void onToggle(int position) {
                ScheduleDevice device = devices.get(position);
                int state = 0;
                // A state of 1 sends 0; any other value, including a missing key (optInt gives 0),
                // sends 1, e.g. state 1 gives values {0, 0, 0, 0}.
                if (device.status.optInt("state") == 1) {
                    state = 0;
                } else {
                    state = 1;
                }
                int[] values = new int[]{state, 0, 0, 0};
                setDeviceState(values, device);
            }
        });
        adapter.setActionListener(new ControlListAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position) {
                ScheduleDevice data = devices.get(position);
                editSchedule(data);
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });
        listView.setAdapter(adapter);
    }

    private void editSchedule(ScheduleDevice data) {
        Intent intent = new Intent(requireActivity(), EditScheduleSystemActivity.class);
        // The current JSON is copied into string fields so it travels in the serialized object;
        // onScheduleResult calls toObject on the returned copy before using it.
        data.setPropertiesStr(data.properties.toString());
        data.setStatusStr(data.status.toString());
        intent.putExtra("schedule", data.getSerializable());
        startActivityForResult(intent, requestCode);
    }

    public void setDeviceState(int[] values, ScheduleDevice device) {
        int hostId = prefs.getInt("hostId", 0);
        String hostMac = prefs.getString("hostMacAddress", "");
        // Local state is not changed here; the new state comes back through onDeviceStatus.
        boolean success = DeviceRequestSender.controlDevice(hostId, hostMac, values, device);
        if (!success) {
            ToastUtil.showWarning(requireActivity(), "操作失败,连接已断开");
        } else {
            LoadingDialog.show(requireActivity());
            // 8-second timeout, untagged, so any matching packet for any device, or onDestroy,
            // removes it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                    ToastUtil.showError(requireActivity(), "操作超时,请稍后重试");
                }
            }, 8000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                onScheduleResult(data);
            }
        }
    }

    /**
     * 修改设备定时
     */
    private void onScheduleResult(Intent data) {
        // Nothing happens when the result carries no schedule extra.
        Serializable schedule = data.getSerializableExtra("schedule");
        if (null != schedule) {
            ScheduleDevice device = (ScheduleDevice) schedule;
            device.toObject();
            int pos = -1;
            for (int i = 0; i < devices.size(); i++) {
                if (device.getDeviceId() == devices.get(i).getDeviceId()) {
                    pos = i;
                    break;
                }
            }
            // The returned device replaces the entry with the same device id at its old position;
            // if none matches the list is unchanged.
            if (pos != -1) {
                devices.remove(pos);
                devices.add(pos, device);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives frames both sent (encode) and received (decode), and moves them to the UI thread
     * because onDeviceStatus changes the list and the adapter.
     */
    private PacketEncoder listener = new PacketEncoder() {
        @Override
        public void encode(final byte[] frame) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceStatus(true, frame);
                }
            });
        }

        @Override
        public void decode(final byte[] frame) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceStatus(false, frame);
                }
            });
        }
    };

    private void onDeviceStatus(boolean send, byte[] packet) {
        // The frame's sequence number is compared with each device id, and the frame type is read
        // as the reported on/off state.
        int id = ProtocolHelper.readSequenceNo(packet);
        int state = ProtocolHelper.getFrameType(packet);

        for (ScheduleDevice dev : devices) {
            if (id == dev.getDeviceId()) {
                handler.removeCallbacksAndMessages(null);
                // Updates only when the state changes: state 1 with frame type 0 sets open false
                // and state 0, and any other state with frame type 1 sets open true and state 1. A
                // JSONException is logged and the adapter is still refreshed.
                if (dev.status.optInt("state") == 1 && state == 0) {
                    try {
                        dev.properties.put("open", false);
                        dev.status.put("state", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                } else if (dev.status.optInt("state") != 1 && state == 1) {
                    try {
                        dev.properties.put("open", true);
                        dev.status.put("state", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                }
                // Only received frames close the loading dialog, after a 500 ms delay.
                if (send == false) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                        }
                    }, 500);
                }
                break;
            }
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmdId = intent.getIntExtra("cmdId", 0);
            int result = intent.getIntExtra("result", -1);
            // Only cmdId 19 or 21 with result 0 is handled; the data extra is parsed as JSON, and
            // only a payload of type device is applied.
            if (cmdId == 19 ||
                    cmdId == 21) {
                if (result == 0) {
                    try {
                        String data = intent.getStringExtra("data");
                        JSONObject json = new JSONObject(data);
                        String type = json.optString("type");
                        if ("device".equals(type)) {
                            int id = json.optInt("id");
                            String properties = json.optString("properties");
                            for (ScheduleDevice dev : devices) {
                                if (dev.getDeviceId() == id) {
                                    try {
                                        // The device's properties are replaced with the parsed
                                        // payload; if parsing fails the old properties stay.
                                        dev.properties = new JSONObject(properties);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                            // Refreshes the list even when no device had the given id.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pending timeouts are dropped first, then the device listener and receiver registered in
        // onPostSetup are released.
        handler.removeCallbacksAndMessages(null);
        hostManager.removeDeviceListener(listener);
        requireActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }
}
