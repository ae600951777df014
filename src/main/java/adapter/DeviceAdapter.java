/*
 * Binds a list of Device rows. Every row shows the device name, and only CurtainDevice rows reveal
 * a control panel. That panel holds online status, a schedule icon for userType 1, and buttons and
 * seek bars shown according to the device's capabilities JSON. Actions are not handled here:
 * clicks go to the OnItemClickListener and OnControlListener set by the owner, either of which may
 * be null. Row views are reused, so each bind resets every control's visibility and listener.
 */
package adapter;

import static base.ViewFinder.find;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.ui.curtain.CurtainDevice;

/**
 * 设备列表适配器: 灯光弹出列表只显示名称, 窗帘一行带状态、定时与开、关、停、暂停、反转、开度、角度控制
 */
public class DeviceAdapter extends BaseAdapter {

    private Context context;
    private List<Device> devices;
    private int userType;
    private OnItemClickListener onItemClickListener;
    private OnControlListener onControlListener;

    public DeviceAdapter(Context context, List<Device> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Only the list reference changes; the list view redraws after the owner calls
     * notifyDataSetChanged.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Only the value 1 shows the schedule icon in getView; any other value hides it.
     */
    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnControlListener(OnControlListener listener) {
        this.onControlListener = listener;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new row is inflated without a parent, so the layout
        // root's own layout params are not applied.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, null);
        }
        final Device device = devices.get(position);
        TextView nameTxt = find(convertView, R.id.device_name);
        nameTxt.setText(device.getName());
        View controls = find(convertView, R.id.device_controls);
        // Hiding the panel matters on this early return, because a reused view may still show a
        // curtain row's controls.
        if (!(device instanceof CurtainDevice)) {
            controls.setVisibility(View.GONE);
            return convertView;
        }
        controls.setVisibility(View.VISIBLE);

        TextView statusTxt = find(convertView, R.id.device_status);
        // optInt gives 0 for a missing key, so a status without "online" shows as offline.
        if (device.status.optInt("online") == 1) {
            statusTxt.setText("在线");
            statusTxt.setTextColor(Color.GREEN);
        } else {
            statusTxt.setText("离线");
            statusTxt.setTextColor(Color.RED);
        }

        // 只有主人可设置定时
        ImageView scheduleIcon = find(convertView, R.id.schedule_icon);
        if (userType == 1) {
            scheduleIcon.setVisibility(View.VISIBLE);
            // No schedule shows the add icon, an open schedule the pressed clock, and a closed one
            // the normal clock.
            if (device.getSchedule() == null) {
                scheduleIcon.setImageResource(R.drawable.add_schedule);
            } else if (device.getSchedule().isOpen()) {
                scheduleIcon.setImageResource(R.drawable.scene_alarm_clock_pressed);
            } else {
                scheduleIcon.setImageResource(R.drawable.scene_alarm_clock_normal);
            }
        } else {
            scheduleIcon.setVisibility(View.GONE);
        }
        // The listener is set even when the icon is hidden and captures this row's device;
        // re-setting it on every bind stops a reused row from reporting the previous device.
        scheduleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(device);
                }
            }
        });

        // One listener serves all five buttons and dispatches on the clicked view's id. It checks
        // for null at click time, so a listener set after binding still receives clicks.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onControlListener == null) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.open:
                        onControlListener.onOpen(device);
                        break;
                    case R.id.close:
                        onControlListener.onClose(device);
                        break;
                    case R.id.stop:
                        onControlListener.onStop(device);
                        break;
                    case R.id.pause:
                        onControlListener.onPause(device);
                        break;
                    case R.id.reverse:
                        onControlListener.onReverse(device);
                        break;
                }
            }
        };
        find(convertView, R.id.open).setOnClickListener(buttonListener);
        find(convertView, R.id.close).setOnClickListener(buttonListener);
        View stop = find(convertView, R.id.stop);
        // optBoolean gives false for a missing key, so devices that do not declare "set_stop" get
        // no stop button.
        stop.setVisibility(device.capabilities.optBoolean("set_stop") ? View.VISIBLE : View.GONE);
        stop.setOnClickListener(buttonListener);
        // 百叶角度可连续转动时才有暂停与反转
        int rampVisibility = device.capabilities.optBoolean("ramp_degree") ? View.VISIBLE : View.GONE;
        View pause = find(convertView, R.id.pause);
        pause.setVisibility(rampVisibility);
        pause.setOnClickListener(buttonListener);
        View reverse = find(convertView, R.id.reverse);
        reverse.setVisibility(rampVisibility);
        reverse.setOnClickListener(buttonListener);

        View levelLayout = find(convertView, R.id.levelLayout);
        SeekBar levelBar = find(convertView, R.id.levelSeekBar);
        // The maximum comes from capabilities, defaulting to 100, and progress from status
        // "level", defaulting to 0. For example, level_max_value 10 and level 7 draw the bar at 7
        // of 10.
        if (device.capabilities.optBoolean("set_level")) {
            levelLayout.setVisibility(View.VISIBLE);
            levelBar.setMax(device.capabilities.optInt("level_max_value", 100));
            levelBar.setProgress(device.status.optInt("level"));
        } else {
            levelLayout.setVisibility(View.GONE);
        }
        // setProgress above runs while the previous row's SeekListener may still be attached. It
        // sends nothing, because only onStopTrackingTouch forwards a value.
        levelBar.setOnSeekBarChangeListener(new SeekListener(device, false));

        View degreeLayout = find(convertView, R.id.degreeLayout);
        SeekBar degreeBar = find(convertView, R.id.degreeSeekBar);
        if (device.capabilities.optBoolean("set_degree")) {
            degreeLayout.setVisibility(View.VISIBLE);
            // The default maximum of 180 applies when the capability gives no "degree_max_value".
            degreeBar.setMax(device.capabilities.optInt("degree_max_value", 180));
            degreeBar.setProgress(device.status.optInt("degree"));
        } else {
            degreeLayout.setVisibility(View.GONE);
        }
        degreeBar.setOnSeekBarChangeListener(new SeekListener(device, true));
        return convertView;
    }

    /** 拖动结束时发送开度或角度 */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private final Device device;
        private final boolean degree;

        SeekListener(Device device, boolean degree) {
            this.device = device;
            this.degree = degree;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (onControlListener == null) {
                return;
            }
            if (degree) {
                onControlListener.onSetDegree(seekBar.getProgress(), device);
            } else {
                onControlListener.onSetLevel(seekBar.getProgress(), device);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Device device);
    }

    /**
     * Each method receives the row's device; the level and degree values are in the seek bar's
     * scale, from 0 to the capability maximum.
     */
    public interface OnControlListener {
        void onOpen(Device device);

        void onClose(Device device);

        void onStop(Device device);

        void onPause(Device device);

        void onReverse(Device device);

        void onSetLevel(int level, Device device);

        void onSetDegree(int degree, Device device);
    }
}
