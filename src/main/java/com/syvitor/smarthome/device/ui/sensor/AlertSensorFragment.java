/*
 * Shows one alert-style sensor: its name, an online label, a state icon whose image and background
 * follow status "state", a battery readout and an enable toggle. setupView binds the views and
 * click handlers. initViews then draws everything from device.status and device.capabilities.
 * updateStatus redraws only the part tied to one frame code, and its codes are the same ones
 * SensorStatusParser.parse returns. Tapping the state icon opens the event history, and tapping
 * the enable icon flips "enable".
 */
package com.syvitor.smarthome.device.ui.sensor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.views.BatteryView;
import dialog.EventListDialog;
import parser.DeviceStatusParser;
import schedule.DeviceScheduleFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 报警类传感器
 */
public class AlertSensorFragment extends DeviceScheduleFragment<SensorDevice> {
	/**
	 * Bound in setupView, which must run before initViews, updateStatus or a configuration change
	 * touches these views.
	 */
	private TextView batteryText;
	private ImageView stateIcon, enableIcon;
	private BatteryView batteryView;
	private LinearLayout disableLayout;

	@Override
	protected View createContentView(LayoutInflater inflater) {
		// The null parent means the inflater applies no layout params from the root element of the
		// XML.
		return inflater.inflate(R.layout.fragment_alert_sensor, null);
	}

	@Override
	protected void setupView(View view, Bundle savedInstanceState) {
		nameView = (TextView) view.findViewById(R.id.device_name);
		statusView = (TextView) view.findViewById(R.id.device_status);
		scheduleIcon = (ImageView) view.findViewById(R.id.schedule_icon);
		stateIcon = (ImageView) view.findViewById(R.id.state_icon);
		stateIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEvents();
			}
		});
		batteryText = (TextView) view.findViewById(R.id.battery_text);
		batteryView = (BatteryView) view.findViewById(R.id.battery_view);
		disableLayout = (LinearLayout) view.findViewById(R.id.disable_layout);
		enableIcon = (ImageView) view.findViewById(R.id.enable_icon);
		enableIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Any enable value other than 1, including the -1 default, toggles to 1; only
					// 1 toggles to 0.
					int nextEnable = 1;
					if (device.status.optInt("enable") == 1) {
						nextEnable = 0;
					}
					// A normal host is sent command 0x7A with the new value, and the icon is left
					// as it is here. A special host gets no command, so the status is written
					// locally and updateStatus(0x7A) redraws the icon at once.
					if (!isSpecialHost) {
						sendCommand(new int[] { 0x7A, nextEnable, 0, 0 }, true);
					} else {
						device.status.put("enable", nextEnable);
						updateStatus(0x7A);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected DeviceStatusParser createStatusResolver() {
		return new SensorStatusParser();
	}

	@Override
	protected void initViews() {
		nameView.setText(device.getName());
		if (device.status.optInt("online") == 1) {
			statusView.setText("在线");
			statusView.setTextColor(0xFF00FF00);
		} else {
			statusView.setText("离线");
			statusView.setTextColor(0xFFFF0000);
		}
		// An id or bgId of 0 means leave that part of the icon as it is; both are checked before
		// use below.
		int id = 0;
		// background used by the alert types while in alert state
		int bgId = 2131165853;
		// When state is 1, each known type keeps the bgId set above; otherwise it switches to its
		// normal image and, except type 83, the light-border background. Type 83 only ever sets a
		// background, never an image. Unknown types clear bgId, so the icon is not touched.
		switch (device.getType()) {
		case 81: {
			if (device.status.optInt("state") == 1) {
				id = R.drawable.device_pir_alert;
			} else {
				id = R.drawable.device_pir_normal;
				bgId = R.drawable.bg_round_trans_light_border;
			}
			break;
		}
		case 83: {
			if (device.status.optInt("state") == 1) {
				bgId = R.drawable.round_trans_drawer_on;
			} else {
				bgId = R.drawable.round_trans_drawer_off;
			}
			break;
		}
		case 86: {
			if (device.status.optInt("state") == 1) {
				id = R.drawable.gas_alert;
			} else {
				id = R.drawable.gas_normal;
				bgId = R.drawable.bg_round_trans_light_border;
			}
			break;
		}
		case 87: {
			if (device.status.optInt("state") == 1) {
				id = R.drawable.smoke_alert;
			} else {
				id = R.drawable.smoke_normal;
				bgId = R.drawable.bg_round_trans_light_border;
			}
			break;
		}
		case 89: {
			if (device.status.optInt("state") == 1) {
				id = R.drawable.flood_alert;
			} else {
				id = R.drawable.flood_normal;
				bgId = R.drawable.bg_round_trans_light_border;
			}
			break;
		}
		case 90: {
			if (device.status.optInt("state") == 1) {
				id = R.drawable.pm_alert;
			} else {
				id = R.drawable.pm_normal;
				bgId = R.drawable.bg_round_trans_light_border;
			}
			break;
		}
		default: {
			bgId = 0;
			break;
		}
		}

		if (bgId != 0) {
			stateIcon.setBackgroundResource(bgId);
		}
		if (id != 0) {
			stateIcon.setImageResource(id);
		}

		// Both the percent text and BatteryView read batteryVoltage, which starts at 0 before any
		// battery frame.
		if (device.capabilities.optBoolean("has_batteryVoltage")) {
			batteryText.setVisibility(View.VISIBLE);
			batteryView.setVisibility(View.VISIBLE);
			batteryText.setText(device.status.optInt("batteryVoltage") + "%");
			batteryView.setPower(device.status.optInt("batteryVoltage"));
		} else {
			batteryText.setVisibility(View.GONE);
			batteryView.setVisibility(View.GONE);
		}

		// The toggle row appears only with this capability, which SensorDevice sets to false by
		// default.
		if (device.capabilities.optBoolean("set_disable")) {
			disableLayout.setVisibility(View.VISIBLE);
			if (device.status.optInt("enable") == 1) {
				enableIcon.setImageResource(R.drawable.power_on);
			} else {
				enableIcon.setImageResource(R.drawable.power_off);
			}
		} else {
			disableLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void updateStatus(int code) {
		// Each code refreshes only what its frame changed, and only when the device type matches.
		// For example, code 123 (0x7B) on a type 86 device leaves id at 0, so the icon is
		// untouched. Unlike initViews, the state cases change only the image, except 125, which
		// changes only the background.
		switch (code) {
		case 123: {
			int id = 0;
			switch (device.getType()) {
			case 81: {
				if (device.status.optInt("state") == 1) {
					id = R.drawable.device_pir_alert;
				} else {
					id = R.drawable.device_pir_normal;
				}
				break;
			}
			}
			if (id != 0) {
				stateIcon.setImageResource(id);
			}
			break;
		}
		case 125: {
			int bgId = 0;
			switch (device.getType()) {
			case 83: {
				if (device.status.optInt("state") == 1) {
					bgId = R.drawable.round_trans_drawer_on;
				} else {
					bgId = R.drawable.round_trans_drawer_off;
				}
				break;
			}
			}
			if (bgId != 0) {
				stateIcon.setBackgroundResource(bgId);
			}
			break;
		}
		case 139: {
			int id = 0;
			switch (device.getType()) {
			case 86: {
				if (device.status.optInt("state") == 1) {
					id = R.drawable.gas_alert;
				} else {
					id = R.drawable.gas_normal;
				}
				break;
			}
			}
			if (id != 0) {
				stateIcon.setImageResource(id);
			}
			break;
		}
		case 140: {
			int id = 0;
			switch (device.getType()) {
			case 87: {
				if (device.status.optInt("state") == 1) {
					id = R.drawable.smoke_alert;
				} else {
					id = R.drawable.smoke_normal;
				}
				break;
			}
			}
			if (id != 0) {
				stateIcon.setImageResource(id);
			}
			break;
		}
		case 142: {
			int id = 0;
			switch (device.getType()) {
			case 89: {
				if (device.status.optInt("state") == 1) {
					id = R.drawable.flood_alert;
				} else {
					id = R.drawable.flood_normal;
				}
				break;
			}
			}
			if (id != 0) {
				stateIcon.setImageResource(id);
			}
			break;
		}
		case 143: {
			int id = 0;
			switch (device.getType()) {
			case 90: {
				if (device.status.optInt("state") == 1) {
					id = R.drawable.pm_alert;
				} else {
					id = R.drawable.pm_normal;
				}
				break;
			}
			}
			if (id != 0) {
				stateIcon.setImageResource(id);
			}
			break;
		}
		case 144: {
			if (device.status.optInt("online") == 1) {
				statusView.setText("在线");
				statusView.setTextColor(0xFF00FF00);
			} else {
				statusView.setText("离线");
				statusView.setTextColor(0xFFFF0000);
			}
			break;
		}
		// The battery views are updated even when they are hidden for lack of the capability.
		case 145: {
			batteryText.setText(device.status.optInt("batteryVoltage") + "%");
			batteryView.setPower(device.status.optInt("batteryVoltage"));
			break;
		}
		// Also reached directly from the enable toggle on a special host.
		case 0x7A: {
			if (device.status.optInt("enable") == 1) {
				enableIcon.setImageResource(R.drawable.power_on);
			} else {
				enableIcon.setImageResource(R.drawable.power_off);
			}
			break;
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// getDimension gives pixels as a float, truncated here. This runs on every configuration
		// change, so the icon takes the size for the new configuration.
		int px = (int) getResources().getDimension(R.dimen.device_list_icon_size_big);
		ViewGroup.LayoutParams layoutParams = stateIcon.getLayoutParams();
		layoutParams.height = px;
		layoutParams.width = px;
		stateIcon.setLayoutParams(layoutParams);
	}

	private void showEvents() {
		// A null list is replaced with an empty one stored on the device. This way the dialog
		// always gets a list, and the parser appends later events to it.
		if (device.getEvents() == null) {
			device.setEvents(new ArrayList<SensorEvent>());
		}
		for (SensorEvent e : device.getEvents()) {
			// Messages are rewritten on every event each time the dialog opens. Types 86, 87, 89
			// and 90 get the same alarm text whatever the state, and other types keep their
			// stateMsg.
			switch (device.getType()) {
			case 81: {
				e.setStateMsg(e.getState() == 1 ? "发现有人" : "无人");
				break;
			}
			case 83: {
				e.setStateMsg(e.getState() == 1 ? "有人开门" : "关门");
				break;
			}
			case 86: {
				e.setStateMsg("发生报警");
				break;
			}
			case 87: {
				e.setStateMsg("发生报警");
				break;
			}
			case 89: {
				e.setStateMsg("发生报警");
				break;
			}
			case 90: {
				e.setStateMsg("发生报警");
				break;
			}
			}
		}
		// newest events first
		Collections.sort(device.getEvents(), new Comparator<SensorEvent>() {
			@Override
			public int compare(SensorEvent arg0, SensorEvent arg1) {
				// The arguments are swapped to sort by descending time. The sort works in place on
				// the device's own list, so that order persists.
				return Long.compare(arg1.getTime(), arg0.getTime());
			}
		});

		new EventListDialog(getActivity(), device.getEvents()).show();
	}

}
