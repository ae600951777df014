/*
 * Shows one device's status and its optional schedule, sends status, control and timer requests
 * through DeviceRequestSender, and reacts to replies from the ConnectionManager listeners.
 * onPreSetup fills prefs, deviceManager and statusResolver; onPostSetup then registers both
 * listeners and calls loadState, so setDevice must have been called before that. Status queries,
 * timer toggles and commands sent with showLoading post an 8 second timeout on the shared handler,
 * and a matching reply cancels every pending callback before updating the view. Subclasses draw
 * the views, turn parsed status codes into UI and may enable the schedule icon.
 */
package schedule;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.ui.menu.EditScheduleCustomActivity;
import com.syvitor.smarthome.device.bean.Device;

import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;
import app.model.Schedule;
import app.ui.tabs.BaseViewFragment;
import app.util.AppPreferences;
import app.util.ToastUtil;
import parser.DeviceStatusParser;
import net.prinono.PacketEncoder;
import net.prinono.PacketParser;
import packet.encode.ProtocolHelper;

/**
 * 设备基本信息显示，定时显示
 */
public abstract class DeviceScheduleFragment<M extends Device> extends BaseViewFragment {
    /**
     * Checked in onActivityResult so that only results from the editor opened by
     * openScheduleEditor are handled.
     */
    private final int requestCode = 1;

    protected ImageView scheduleIcon;
    protected TextView nameView, statusView;
    protected M device;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the fragment. All
     * timeouts and delayed dismissals share it, so removeCallbacksAndMessages(null) cancels every
     * one of them at once.
     */
    protected Handler handler = new Handler();
    protected SharedPreferences prefs;
    protected ConnectionManager deviceManager;

    /**
     * Null when createStatusResolver returns null; handleDeviceStatus then skips parsing and never
     * calls updateStatus.
     */
    protected DeviceStatusParser statusResolver;
    protected boolean isSpecialHost = false;

    /**
     * 发送定时请求
     *
     * @param schedule
     */
    private void sendSchedule(Schedule schedule) {
        // Falls back to hostId 0 and an empty MAC when those preferences are missing; the reply
        // arrives through scheduleStatusListener.
        DeviceRequestSender.queryTimerStatus(prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), schedule);
    }

    /***
     * 处理设备状态
     * @param isReceived
     * @param data
     */
    private void handleDeviceStatus(boolean isReceived, byte[] data) {
        // Replies are matched by comparing the sequence number read from the packet with the
        // current device id. Packets for other devices are ignored and leave pending timeouts
        // running.
        int deviceId = ProtocolHelper.readSequenceNo(data);
        if (device.getDeviceId() == deviceId) {
            // Cancels the 8 second timeout from sendCommand or syncDeviceState, along with any
            // other callback pending on the handler.
            handler.removeCallbacksAndMessages(null);
            if (statusResolver != null) {
                int status = statusResolver.parse(device, data);
                updateStatus(status);
            }
            // Only the isReceived == false path dismisses the loading dialog, after
            // LoadingDialog.DELAY_MS.
            if (!isReceived) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                    }
                }, LoadingDialog.DELAY_MS);
            }
        }
    }

    /***
     * 处理定时状态
     * @param isReceived
     * @param data
     */
    private void handleScheduleStatus(boolean isReceived, byte[] data) {
        // Replies are matched by comparing the frame index with the host schedule id. Without a
        // schedule, or on a mismatch, the packet is ignored.
        int scheduleNo = ProtocolHelper.readFrameIndex(data);
        int type = ProtocolHelper.getFrameType(data);
        Schedule schedule = device.getSchedule();
        if (schedule == null || schedule.getHostScheduleId() != scheduleNo) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        // 0: 定时关闭, 1: 定时开启
        if (type == 0) {
            schedule.setOpen(false);
            scheduleIcon.setImageResource(2131165827);
        } else if (type == 1) {
            schedule.setOpen(true);
            scheduleIcon.setImageResource(2131165828);
        }
        if (!isReceived) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                    if (schedule.isOpen()) {
                        ToastUtil.show(requireActivity(), "定时已开启");
                    } else {
                        ToastUtil.show(requireActivity(), "定时已关闭");
                    }
                }
            }, LoadingDialog.DELAY_MS);
        }
    }

    private void refreshScheduleIcon() {
        // The icon shows only when a subclass overrides supportsSchedule to return true and the
        // stored userType is 1. Otherwise it is hidden and no click handler is set.
        if (supportsSchedule() && prefs.getInt("userType", 0) == 1) {
            scheduleIcon.setVisibility(View.VISIBLE);
            // A positive scheduleId with no loaded Schedule object shows the closed image; a
            // scheduleId of 0 or less shows a third image.
            if (device.getScheduleId() > 0) {
                if (device.getSchedule() != null && device.getSchedule().isOpen()) {
                    scheduleIcon.setImageResource(2131165828);
                } else {
                    scheduleIcon.setImageResource(2131165827);
                }
            } else {
                scheduleIcon.setImageResource(2131165305);
            }
            scheduleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping toggles a loaded schedule. With none loaded it opens the editor,
                    // whose result comes back in onActivityResult.
                    if (device.getSchedule() != null) {
                        toggleSchedule(device.getSchedule());
                    } else {
                        openScheduleEditor();
                    }
                }
            });
        } else {
            scheduleIcon.setVisibility(View.GONE);
        }
    }

    private void openScheduleEditor() {
        Intent intent = new Intent(requireActivity(), EditScheduleCustomActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("objectId", device.getId());
        // The result returns to onActivityResult under this requestCode; the editor receives type
        // 0 and the device id as objectId.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPostSetup() {
        // Uses deviceManager from onPreSetup. Both listeners stay registered until onDestroy
        // removes them.
        deviceManager.addDeviceListener(deviceStatusListener);
        deviceManager.addTimedListener(scheduleStatusListener);
        loadState();
    }

    @Override
    protected void onPreSetup() {
        // Must run before onPostSetup, which uses deviceManager directly and, through loadState,
        // prefs and statusResolver.
        prefs = AppPreferences.getPreferences(requireActivity());
        deviceManager = ConnectionManager.getInstance();
        statusResolver = createStatusResolver();
        // 主机ID为256时不主动同步设备状态
        isSpecialHost = prefs.getInt("hostId", 0) == 256;
    }

    /**
     * 同步设备状态
     */
    protected void syncDeviceState() {
        // True only means the request was sent. The reply is handled in handleDeviceStatus, and if
        // no matching reply arrives within 8 seconds the posted runnable shows a timeout error.
        boolean success = DeviceRequestSender.queryDeviceStatus(prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), device);
        if (success) {
            // 8秒之后判断是否超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showError(requireActivity(), "设备状态同步超时,请稍后重试");
                }
            }, 8000L);
        } else {
            ToastUtil.showError(requireActivity(), "设备状态同步失败,连接已断开");
        }
    }


    /**
     * The schedule query goes out only when a Schedule object is loaded, so a device that has just
     * a scheduleId gets the status query alone.
     */
    protected void syncDeviceAndSchedule() {
        syncDeviceState();
        if (device.getSchedule() != null) {
            sendSchedule(device.getSchedule());
        }
    }

    protected void loadState() {
        initViews();
        refreshScheduleIcon();
        // With hostId 256 the views are drawn from the stored device data and no request is sent.
        if (!isSpecialHost) {
            syncDeviceAndSchedule();
        }
    }

    /**
     * Receives the code parsed by statusResolver on a reply, or the fallback value from
     * sendCommand on timeout or send failure.
     */
    protected abstract void updateStatus(int status);

    /***
     * 发送指令  动画显示
     * @param commands
     * @param showLoading
     */
    protected void sendCommand(final int[] commands, boolean showLoading) {
        // commands must hold at least one value, because commands[0] is passed to updateStatus on
        // timeout or on send failure. A power code (0/1) is the new state, so the stored state is
        // passed in its place.
        boolean success = DeviceRequestSender.controlDevice(prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), commands, device);
        // Without showLoading no timeout is posted, so an unanswered command brings no error
        // message and no status rollback.
        if (success) {
            if (showLoading) {
                LoadingDialog.show(requireActivity());
                // 8秒之后判断是否超时
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        ToastUtil.showError(requireActivity(), "操作超时,请稍后重试");
                        updateStatus(commands[0] > 1 ? commands[0] : device.status.optInt("state"));
                        // After the timeout the device is queried again, and that query posts its
                        // own 8 second timeout.
                        syncDeviceState();
                    }
                }, 8000L);
            }
        } else {
            ToastUtil.showError(requireActivity(), "操作失败,连接已断开");
            updateStatus(commands[0] > 1 ? commands[0] : device.status.optInt("state"));
        }
    }

    /***
     * 发送开启、停止定时指令   动画显示
     * @param schedule
     */
    public void toggleSchedule(Schedule schedule) {
        // Sends 1 when the schedule is closed and 0 when it is open, the same 0/1 codes that
        // handleScheduleStatus reads from the frame type.
        boolean success = DeviceRequestSender.controlTimer(prefs.getInt("hostId", 0),
                prefs.getString("hostMacAddress", ""), !schedule.isOpen() ? 1 : 0, schedule);
        if (success) {
            // 展示小加载动画
            LoadingDialog.show(requireActivity());
            // 8秒之后判断是否超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                    ToastUtil.showError(requireActivity(), "操作超时,请稍后重试");
                }
            }, 8000L);
        } else {
            ToastUtil.show(requireActivity(), "操作失败,连接已断开");
        }
    }

    public void setDevice(M device) {
        this.device = device;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            // A scheduleId of 0 leaves the device unchanged. If the id is set but the database
            // lookup returns null, only the id is stored and the icon keeps its image.
            int scheduleId = data.getIntExtra("scheduleId", 0);
            if (scheduleId != 0) {
                device.setScheduleId(scheduleId);
                Schedule schedule = new ScheduleImpl(requireActivity()).getSchedule(scheduleId);
                if (schedule != null) {
                    device.setScheduleId(scheduleId);
                    device.setSchedule(schedule);
                    if (device.getSchedule().isOpen()) {
                        scheduleIcon.setImageResource(2131165828);
                    } else {
                        scheduleIcon.setImageResource(2131165827);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to false, which keeps the schedule icon hidden in refreshScheduleIcon.
     */
    protected boolean supportsSchedule() {
        return false;
    }


    /**
     * 刷新设备信息显示
     */
    protected abstract void initViews();

    /**
     * 创建设备状态解析器
     */
    protected abstract DeviceStatusParser createStatusResolver();


    /**
     * Replaces the shown device and reloads its views and state. Pending callbacks are cleared
     * first so that a timeout meant for the previous device cannot show an error for the new one.
     */
    public void updateDevice(M device) {
        // 停止之前设备加载
        handler.removeCallbacksAndMessages(null);
        this.device = device;
        loadState();
    }

    /***
     * 监听
     */
    private PacketEncoder deviceStatusListener = new PacketEncoder() {
        @Override
        public void encode(final byte[] data) {
            // 接触UI线程外    进行主线程修改UI
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 收到
                    handleDeviceStatus(true, data);
                }
            });
        }

        @Override
        public void decode(final byte[] data) {
            // 接触UI线程外    进行主线程修改UI
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 未收到
                    handleDeviceStatus(false, data);
                }
            });
        }
    };
    /**
     * Timer frames follow the same pattern: encode passes isReceived true and decode passes false,
     * so only decode leads to the delayed dismissal and toast.
     */
    private PacketParser scheduleStatusListener = new PacketParser() {
        @Override
        public void encode(final byte[] data) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleScheduleStatus(true, data);
                }
            });
        }

        @Override
        public void decode(final byte[] data) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleScheduleStatus(false, data);
                }
            });
        }
    };


    @Override
    public void onDestroy() {
        // Pending runnables are cancelled first because they call requireActivity and update views
        // after their delay.
        handler.removeCallbacksAndMessages(null);
        deviceManager.removeDeviceListener(deviceStatusListener);
        deviceManager.removeTimedListener(scheduleStatusListener);
        super.onDestroy();
    }
}
