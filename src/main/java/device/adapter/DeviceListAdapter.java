/*
 * Backs a device list in which each row's layout and controls depend on the device's type code.
 * getView gets a layout number from getItemViewType, which calls resolveLayoutType. It inflates
 * the matching item layout only when no recycled row is passed in, then calls the bind method for
 * that layout. Each bind method fills the row from the device's status and capabilities JSON
 * objects, shows or hides controls by capability flags, and attaches click and seek-bar handlers.
 * Most handlers edit a parsed copy of the status and pass the device, a four-int control array and
 * that copy to the listener set through setDeviceActionListener.
 */
package device.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.views.ColorPickerDialog;

import base.ViewFinder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The position list is indexed directly by getItemViewType and getView, so the adapter reads
 * whatever the caller's list holds at the moment a row is drawn.
 */
public class DeviceListAdapter extends BaseAdapter {
	/**
	 * Used for inflating row layouts and as the owner of the color picker dialog.
	 */
	private Context context;
	/**
	 * The list is held by reference, not copied, so changes the caller makes to it show up on the
	 * next redraw.
	 */
	private List<Device> devices;
	/**
	 * Every handler checks this for null before calling it, so until setDeviceActionListener is
	 * called, taps and slider releases report nothing.
	 */
	private DeviceActionListener listener;

	/**
	 * The third argument is accepted but not stored.
	 */
	public DeviceListAdapter(Context context, List<Device> devices, boolean showRoom) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list asks for no views.
		return devices == null ? 0 : devices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// Maps a device type to the item layout type used by getView, -1 for unsupported devices
	private int resolveLayoutType(Device device) {
		switch (device.getType()) {
			case 1:
			case 2:
			case 3:
			case 4:
				return 1;
			case 17:
				return 7;
			case 20:
				return 8;
			case 22:
				return 9;
			case 23:
				return 10;
			case 24:
				return 11;
			case 33:
			case 34:
			case 66:
				return 2;
			case 41:
				return 3;
			case 48:
				return 4;
			case 49:
				return 5;
			case 50:
				return 13;
			case 55:
				return 6;
			case 64:
				return 12;
		}
		// Any type code not listed above falls through to -1, which getView maps to the
		// unsupported row with no controls bound.
		return -1;
	}

	/**
	 * Builds the row for layout type 5: a power toggle and a temperature slider whose range comes
	 * from the cool temperature capability bounds. Power changes are sent with refresh set to true
	 * and temperature changes with refresh set to false. The slider's onStopTrackingTouch handler
	 * reads the final position, so only the value at release is sent, not every intermediate step.
	 */
	private void bindAirConditioner(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.title);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.power);
		// optInt yields 0 when the key is missing, so a device with no state entry is drawn as
		// off.
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is the inverse of the state shown at bind time: 1 becomes 0 and
				// anything else, including a missing value, becomes 1.
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					// Parsing the serialized status yields a separate object, so the put below
					// does not alter device.status itself.
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					// The first control slot carries the target state directly, for example {1, 0,
					// 0, 0} to switch on.
					if (listener != null) listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		TextView temperatureText = ViewFinder.find(view, R.id.temperatureText);
		SeekBar temperatureSeekBar = ViewFinder.find(view, R.id.temperatureSeekBar);
		// Max is set before min and both come from optInt, so a capability missing from the JSON
		// reads as 0 for that bound.
		temperatureSeekBar.setMax(device.capabilities.optInt("cool_temperature_max_value"));
		temperatureSeekBar.setMin(device.capabilities.optInt("cool_temperature_min_value"));
		temperatureSeekBar.setKeyProgressIncrement(1);
		// A missing temperatureSet reads as 0 through optInt and passes this check. Only an
		// explicit negative value falls back to the capability minimum.
		if (device.status.optInt("temperatureSet") > -1) {
			temperatureText.setText(((device.status.optInt("temperatureSet")) + "ºC"));
			temperatureSeekBar.setProgress(device.status.optInt("temperatureSet"));
		} else {
			temperatureText.setText(((device.capabilities.optInt("cool_temperature_min_value")) + "ºC"));
			temperatureSeekBar.setProgress(device.capabilities.optInt("cool_temperature_min_value"));
		}
		// The label is set only at bind time. Dragging does not update it, because
		// onProgressChanged is empty.
		temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// For example, releasing at 24 sends {106, 24, 0, 0} and a status copy whose
				// temperatureSet is 24.
				int cool = seekBar.getProgress();
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("temperatureSet", cool);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{106, cool, 0, 0}, false, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 2. Open and close send different commands depending on the
	 * set_level capability. With set_level they send a level command, 42, with 0 or 100, and a
	 * position slider is shown. Without it they send state 0 or 1 in the first control slot. The
	 * set_stop capability shows or hides the stop button, and set_degree shows or hides a second
	 * slider whose changes are sent with code 43.
	 */
	private void bindCurtain(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.curtainTitle);
		title.setText(device.getName());
		LinearLayout openClose = ViewFinder.find(view, R.id.openClose);
		ImageView closeBtn = ViewFinder.find(view, R.id.close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject status = new JSONObject(device.status.toString());
					// optBoolean yields false when the capability is absent, so such curtains use
					// the plain state command.
					if (device.capabilities.optBoolean("set_level")) {
						status.put("level", 0);
						if (listener != null)
							listener.onDeviceAction(device, new int[]{42, 0, 0, 0}, true, status);
					} else {
						status.put("state", 0);
						if (listener != null)
							listener.onDeviceAction(device, new int[]{0, 0, 0, 0}, true, status);
					}

				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		ImageView stopBtn = ViewFinder.find(view, R.id.stop);
		// The stop listener below is attached whether or not the button is visible.
		if (device.capabilities.optBoolean("set_stop")) {
			stopBtn.setVisibility(View.VISIBLE);
		} else {
			stopBtn.setVisibility(View.GONE);
		}
		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other handlers this passes device.status itself rather than an edited
				// copy, since stopping sets no new target value.
				if (listener != null)
					listener.onDeviceAction(device, new int[]{50, 0, 0, 0}, false, device.status);
			}
		});
		ImageView openBtn = ViewFinder.find(view, R.id.open);
		openBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject status = new JSONObject(device.status.toString());
					if (device.capabilities.optBoolean("set_level")) {
						status.put("level", 100);
						if (listener != null)
							listener.onDeviceAction(device, new int[]{42, 100, 0, 0}, true, status);
					} else {
						status.put("state", 1);
						if (listener != null)
							listener.onDeviceAction(device, new int[]{1, 0, 0, 0}, true, status);
					}
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		// With set_level, button opacity reflects the current level. At 0 the open button is fully
		// opaque and close is dimmed to 0.3, at 100 the reverse, and any level in between leaves
		// both at full opacity.
		if (device.capabilities.optBoolean("set_level")) {
			openClose.setVisibility(View.VISIBLE);
			if (device.status.optInt("level") == 0) {
				openBtn.setAlpha(1.0f);
				closeBtn.setAlpha(0.3f);
			} else if (device.status.optInt("level") == 100) {
				openBtn.setAlpha(0.3f);
				closeBtn.setAlpha(1.0f);
			} else {
				openBtn.setAlpha(1.0f);
				closeBtn.setAlpha(1.0f);
			}
			SeekBar openSeekBar = ViewFinder.find(view, R.id.openSeekBar);
			// Max is not set here, so the slider keeps the range defined by the layout.
			openSeekBar.setProgress(device.status.optInt("level"));
			openSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Releasing at 40 sends {42, 40, 0, 0} with a status copy whose level is 40.
					int val = seekBar.getProgress();
					try {
						JSONObject status = new JSONObject(device.status.toString());
						status.put("level", val);
						if (listener != null)
							listener.onDeviceAction(device, new int[]{42, val, 0, 0}, false, status);
					} catch (JSONException e) {
						// Invalid JSON format
						e.printStackTrace();
					}
				}
			});
		} else {
			openClose.setVisibility(View.GONE);
			// A curtain that can stop may be partway open, so neither button is dimmed. Otherwise
			// the button for the state it is already in is dimmed, for example open is dimmed when
			// state is 1.
			if (device.capabilities.optBoolean("set_stop")) {
				openBtn.setAlpha(1.0f);
				closeBtn.setAlpha(1.0f);
			} else {
				if (device.status.optInt("state") == 1) {
					openBtn.setAlpha(0.3f);
					closeBtn.setAlpha(1.0f);
				} else {
					openBtn.setAlpha(1.0f);
					closeBtn.setAlpha(0.3f);
				}
			}
		}
		LinearLayout degreeLayout = ViewFinder.find(view, R.id.degreeLayout);
		// The degree range comes from the degree_min_value and degree_max_value capabilities. A
		// missing bound reads as 0.
		if (device.capabilities.optBoolean("set_degree")) {
			degreeLayout.setVisibility(View.VISIBLE);
			SeekBar degreeSeekBar = ViewFinder.find(view, R.id.degreeSeekBar);
			degreeSeekBar.setMax(device.capabilities.optInt("degree_max_value"));
			degreeSeekBar.setMin(device.capabilities.optInt("degree_min_value"));
			degreeSeekBar.setKeyProgressIncrement(1);
			// Only a negative degree leaves the slider at its current position. A missing degree
			// reads as 0 and is applied.
			if (device.status.optInt("degree") > -1) {
				degreeSeekBar.setProgress(device.status.optInt("degree"));
			}
			degreeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Releasing at 30 sends {43, 30, 0, 0} with the status copy's degree set to
					// 30.
					int val = seekBar.getProgress();
					try {
						JSONObject status = new JSONObject(device.status.toString());
						status.put("degree", val);
						if (listener != null)
							listener.onDeviceAction(device, new int[]{43, val, 0, 0}, false, status);
					} catch (JSONException e) {
						// Invalid JSON format
						e.printStackTrace();
					}
				}
			});
		} else {
			degreeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the row for layout type 3: a title and a power button whose icon follows state. A tap
	 * sends the toggled state as the first control value with refresh set to true.
	 */
	private void bindSimpleSwitch(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.simpleSwitchTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.simpleSwitchPower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 6: a power toggle plus optional room and floor temperature
	 * sliders. Each slider is shown only when its can_..._temperatureSet capability is true and is
	 * bounded by its own min and max capabilities. Both sliders send code 106, and the fourth
	 * control slot tells them apart.
	 */
	private void bindHeatingPanel(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.heatingTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.heatingPower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		LinearLayout roomTemperatureLayout = ViewFinder.find(view, R.id.roomTemperatureLayout);
		// When the capability is false or absent the whole room block is hidden, and no listener
		// is attached to its slider.
		if (device.capabilities.optBoolean("can_room_temperatureSet")) {
			roomTemperatureLayout.setVisibility(View.VISIBLE);
			TextView roomTemperatureText = ViewFinder.find(view, R.id.roomTemperatureText);
			SeekBar roomTemperatureSeekBar = ViewFinder.find(view, R.id.roomTemperatureSeekBar);
			roomTemperatureSeekBar.setMax(device.capabilities.optInt("room_temperature_max_value"));
			roomTemperatureSeekBar.setMin(device.capabilities.optInt("room_temperature_min_value"));
			roomTemperatureSeekBar.setKeyProgressIncrement(1);
			// As with the air conditioner, only a negative stored value falls back to the
			// capability minimum. A missing key reads as 0 and is shown.
			if (device.status.optInt("roomTemperatureSet") > -1) {
				roomTemperatureText
						.setText(((device.status.optInt("roomTemperatureSet")) + "ºC"));
				roomTemperatureSeekBar.setProgress(device.status.optInt("roomTemperatureSet"));
			} else {
				roomTemperatureText
						.setText(((device.capabilities.optInt("room_temperature_min_value")) + "ºC"));
				roomTemperatureSeekBar.setProgress(device.capabilities
						.optInt("room_temperature_min_value"));
			}
			roomTemperatureSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Releasing at 21 sends {106, 21, 0, 0} and stores 21 under
							// roomTemperatureSet in the copy.
							int val = seekBar.getProgress();
							try {
								JSONObject status = new JSONObject(device.status.toString());
								status.put("roomTemperatureSet", val);
								if (listener != null)
									listener.onDeviceAction(device, new int[]{106, val, 0, 0},
											false, status);
							} catch (JSONException e) {
								// Invalid JSON format
								e.printStackTrace();
							}
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {

						}
					});
		} else {
			roomTemperatureLayout.setVisibility(View.GONE);
		}
		LinearLayout floorTemperatureLayout = ViewFinder.find(view, R.id.floorTemperatureLayout);
		if (device.capabilities.optBoolean("can_floor_temperatureSet")) {
			floorTemperatureLayout.setVisibility(View.VISIBLE);
			TextView floorTemperatureText = ViewFinder.find(view, R.id.floorTemperatureText);
			SeekBar floorTemperatureSeekBar = ViewFinder.find(view, R.id.floorTemperatureSeekBar);
			floorTemperatureSeekBar.setMax(device.capabilities.optInt("floor_temperature_max_value"));
			floorTemperatureSeekBar.setMin(device.capabilities.optInt("floor_temperature_min_value"));
			floorTemperatureSeekBar.setKeyProgressIncrement(1);
			if (device.status.optInt("floorTemperatureSet") > -1) {
				floorTemperatureText
						.setText(((device.status.optInt("floorTemperatureSet")) + "ºC"));
				floorTemperatureSeekBar.setProgress(device.status.optInt("floorTemperatureSet"));
			} else {
				floorTemperatureText
						.setText(((device.capabilities.optInt("floor_temperature_min_value")) + "ºC"));
				floorTemperatureSeekBar
						.setProgress(device.capabilities.optInt("floor_temperature_min_value"));
			}
			floorTemperatureSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							int val = seekBar.getProgress();
							try {
								JSONObject status = new JSONObject(device.status.toString());
								status.put("floorTemperatureSet", val);
								// The trailing 1 marks the floor setpoint. Releasing at 28 sends
								// {106, 28, 0, 1}, while the room slider sends 0 in that slot.
								if (listener != null)
									listener.onDeviceAction(device, new int[]{106, val, 0, 1},
											false, status);
							} catch (JSONException e) {
								// Invalid JSON format
								e.printStackTrace();
							}
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {

						}
					});
		} else {
			floorTemperatureLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the row for layout type 4: a title and a power button that sends the toggled state as
	 * the first control value, with refresh set to true.
	 */
	private void bindPowerSwitch(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.powerTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.powerSwitchPower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 1, used for device types 1 to 4. It has a bulb toggle, a
	 * brightness slider shown only with set_level, a color temperature slider shown only with
	 * set_color_temperature, and a color button shown only with set_color. The state, level,
	 * colorTemperature and color entries are kept consistent in every copy sent. Turning off or
	 * dragging brightness to 0 resets level and colorTemperature to -1 and clears color. Choosing
	 * a color or color temperature while off also turns the light on at level 100.
	 */
	private void bindDimmerLight(View view, final Device device) {
		// Captured once at bind time and reused by the slider and color setup below, so the row
		// reflects the status as it was when bound.
		boolean isOn = false;
		if (device.status.optInt("state") == 1) {
			isOn = true;
		}
		TextView title = ViewFinder.find(view, R.id.dimmerLightTitle);
		title.setText(device.getName());
		ImageView power = ViewFinder.find(view, R.id.dimmerLightPower);
		if (isOn) {
			power.setImageResource(R.drawable.ic_bulb_on);
		} else {
			power.setImageResource(R.drawable.ic_bulb_off);
		}
		power.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = device.status.optInt("state");
				try {
					// The toggle reads state at tap time from device.status, not from isOn, so it
					// works from the status the device holds at that moment.
					if (state == 1) state = 0;
					else state = 1;
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					// Only dimmable lights get the extra fields. Switching on sets level 100, and
					// switching off resets the level, color temperature and color fields.
					if (device.capabilities.optBoolean("set_level")) {
						if (status.optInt("state") == 1) {
							status.put("level", 100);
						} else {
							status.put("level", -1);
							status.put("colorTemperature", -1);
							status.put("color", "");
						}
					}
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		LinearLayout levelLayout = ViewFinder.find(view, R.id.levelLayout);
		SeekBar levelSeekBar = ViewFinder.find(view, R.id.levelSeekBar);
		if (device.capabilities.optBoolean("set_level")) {
			levelLayout.setVisibility(View.VISIBLE);
			// An on light with no positive level shows 100, and an off light always shows 0,
			// whatever level is stored.
			if (isOn) {
				if (device.status.optInt("level") > 0) {
					levelSeekBar.setProgress(device.status.optInt("level"));
				} else {
					levelSeekBar.setProgress(100);
				}
			} else {
				levelSeekBar.setProgress(0);
			}
			levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int level = seekBar.getProgress();
					try {
						JSONObject status = new JSONObject(device.status.toString());
						// The slider doubles as the switch. For example, releasing at 60 sends
						// {26, 60, 0, 0} with state 1 and level 60, and releasing at 0 sends {26,
						// 0, 0, 0} with state 0 and the reset fields.
						if (level > 0) {
							status.put("state", 1);
							status.put("level", level);
						} else {
							status.put("state", 0);
							status.put("level", -1);
							status.put("colorTemperature", -1);
							status.put("color", "");
						}
						if (listener != null)
							listener.onDeviceAction(device, new int[]{26, level, 0, 0}, false,
									status);
					} catch (JSONException e) {
						// Invalid JSON format
						e.printStackTrace();
					}
				}
			});
		} else {
			levelLayout.setVisibility(View.GONE);
		}
		LinearLayout temperatureLayout = ViewFinder.find(view, R.id.temperatureLayout);
		SeekBar temperatureSeekBar = ViewFinder.find(view, R.id.colorTemperatureSeekBar);
		if (device.capabilities.optBoolean("set_color_temperature")) {
			temperatureLayout.setVisibility(View.VISIBLE);
			// A colorTemperature of -1, which this class writes when turning the light off or
			// choosing a color, or an off light shows the slider at 0.
			if (isOn && device.status.optInt("colorTemperature") > -1) {
				temperatureSeekBar.setProgress(device.status.optInt("colorTemperature"));
			} else {
				temperatureSeekBar.setProgress(0);
			}
			temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int colorTemperature = seekBar.getProgress();
					try {
						JSONObject status = new JSONObject(device.status.toString());
						// The check reads the live device.status, so a light that is off is
						// switched on at full level in the same message.
						if (device.status.optInt("state") != 1) {
							status.put("state", 1);
							status.put("level", 100);
						}
						status.put("colorTemperature", colorTemperature);
						// Setting a color temperature clears the stored color, just as choosing a
						// color sets colorTemperature to -1, so at most one of the two is kept set
						// by these handlers.
						status.put("color", "");
						if (listener != null)
							listener.onDeviceAction(device, new int[]{29, colorTemperature, 0, 0},
									false, status);
					} catch (JSONException e) {
						// Invalid JSON format
						e.printStackTrace();
					}
				}
			});
		} else {
			temperatureLayout.setVisibility(View.GONE);
		}
		ImageView colorBtn = ViewFinder.find(view, R.id.color);
		if (device.capabilities.optBoolean("set_color")) {
			colorBtn.setVisibility(View.VISIBLE);
			if (isOn) {
				String colorType = device.capabilities.optString("color_type");
				// The stored color is three comma-separated integers. Any value that does not
				// split into exactly three parts tints the button white.
				String[] strs = device.status.optString("color").split(",");
				if (strs.length == 3) {
					float[] hsv = new float[3];
					int red = Integer.parseInt(strs[0]);
					int green = Integer.parseInt(strs[1]);
					int blue = Integer.parseInt(strs[2]);
					hsv[0] = red;
					hsv[1] = green;
					hsv[2] = blue;
					// For hsl and hsv devices the parts are hue in degrees and saturation in
					// percent. For example, "120,50,100" becomes {120, 0.5, 1}, and the brightness
					// part is ignored in favour of full brightness. For rgb devices the three
					// parts are used as red, green and blue. Any other color_type leaves the tint
					// unchanged.
					if (colorType.equals("hsl") || colorType.equals("hsv")) {
						// Saturation is stored as a percentage, brightness is shown at full
						hsv[1] /= 100f;
						hsv[2] = 1;
						colorBtn.setColorFilter(Color.HSVToColor(hsv));
					} else if (colorType.equals("rgb")) {
						colorBtn.setColorFilter(Color.rgb((int) hsv[0], (int) hsv[1], (int) hsv[2]));
					}
				} else {
					colorBtn.setColorFilter(Color.WHITE);
				}
			} else {
				colorBtn.setColorFilter(Color.WHITE);
			}
			colorBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog's starting color is derived the same way as the button tint,
					// except that unparseable or unknown-type colors start at red instead of
					// white.
					int color = Color.RED;
					String colorType = device.capabilities.optString("color_type");
					String[] strs = device.status.optString("color").split(",");
					if (strs.length == 3) {
						float[] hsv = new float[3];
						int red = Integer.parseInt(strs[0]);
						int green = Integer.parseInt(strs[1]);
						int blue = Integer.parseInt(strs[2]);
						hsv[0] = red;
						hsv[1] = green;
						hsv[2] = blue;
						if (colorType.equals("hsl") || colorType.equals("hsv")) {
							// Saturation is stored as a percentage, brightness is shown at full
							hsv[1] /= 100f;
							hsv[2] = 1;
							color = Color.HSVToColor(hsv);
						} else if (colorType.equals("rgb")) {
							color = Color.rgb((int) hsv[0], (int) hsv[1], (int) hsv[2]);
						} else {
							// Use red as the default color
							color = Color.RED;
						}
					} else {
						// Use red as the default color
						color = Color.RED;
					}
					ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context);
					colorPickerDialog.setColor(color);
					colorPickerDialog
							.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
								@Override
								public void onColorChanged(float[] hsv) {
									try {
										JSONObject status = new JSONObject(device.status.toString());
										// Code 27 is sent with the converted color in slots 1 to
										// 3. An unknown color_type leaves them at 0 and adds no
										// color to the status.
										int[] control = new int[]{27, 0, 0, 0};
										if (colorType.equals("hsl") || colorType.equals("hsv")) {
											// Hue degrees and saturation fraction are scaled to 0
											// to 255. Hue 180 and saturation 0.5 give round(127.5)
											// = 128 for both, and the third slot is fixed at 255.
											control[1] = Math.round(hsv[0] * 255 / 360);
											control[2] = Math.round(hsv[1] * 255);
											control[3] = 255;
											// The status keeps the human-readable form, so the
											// same pick is stored as "180,50,100". The fractional
											// parts of hue and saturation percentage are dropped
											// by the int casts.
											status.put("color",
													(int) hsv[0] + "," + ((int) (hsv[1] * 100)) + "," + 100);
										} else if (colorType.equals("rgb")) {
											// For rgb devices the picked HSV is turned into an
											// ARGB int and its bytes are masked out. For example,
											// 0xFF3366CC gives red 51, green 102 and blue 204,
											// both in the control array and as "51,102,204" in the
											// status.
											int color = Color.HSVToColor(hsv);
											int red = (0x00ff0000 & color) >> 16;
											int green = (0x0000ff00 & color) >> 8;
											int blue = (0x000000ff & color);
											control[1] = red;
											control[2] = green;
											control[3] = blue;
											status.put("color", red + "," + green + "," + blue);
										}
										// As with the color temperature slider, picking a color on
										// a light that is off also switches it on at level 100.
										if (device.status.optInt("state") != 1) {
											status.put("state", 1);
											status.put("level", 100);
										}
										status.put("colorTemperature", -1);
										if (listener != null)
											listener.onDeviceAction(device, control, false, status);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					// The listener is attached before show, so the first color change reaches it.
					colorPickerDialog.show();
				}
			});
		} else {
			colorBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the row for layout type 12: a title and a power button that sends the toggled state
	 * as the first control value, with refresh set to true.
	 */
	private void bindOutlet(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.outletTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.outletPower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 8: a power button drawn with its own on and off icons, plus
	 * softer and louder buttons that appear only when the ramp_volume capability is true.
	 */
	private void bindRampRemote(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.rampRemoteTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.rampRemotePower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_red_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_red_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		RelativeLayout volumeLayout = ViewFinder.find(view, R.id.rampVolumeLayout);
		if (device.capabilities.optBoolean("ramp_volume")) {
			volumeLayout.setVisibility(View.VISIBLE);
			ImageView softerBtn = ViewFinder.find(view, R.id.softer);
			softerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Volume steps carry no target value, so the control is just {2, 0, 0, 0} for
					// softer or {3, 0, 0, 0} for louder, and the status argument is null.
					if (listener != null)
						listener.onDeviceAction(device, new int[]{2, 0, 0, 0}, false, null);
				}
			});
			ImageView louderBtn = ViewFinder.find(view, R.id.louder);
			louderBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onDeviceAction(device, new int[]{3, 0, 0, 0}, false, null);
				}
			});
		} else {
			volumeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the row for layout type 13: a title and a power button that sends the toggled state
	 * as the first control value, with refresh set to true.
	 */
	private void bindSwitchPanel(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.switchPanelTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.switchPanelPower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 11: a title and a power button that sends the toggled state
	 * as the first control value, with refresh set to true.
	 */
	private void bindLamp(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.lampTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.lampPower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 10. Close, stop and open send fixed commands {0,...},
	 * {50,...} and {1,...}. Unlike the curtain's open and close, these are sent with refresh set
	 * to false, and the buttons are never dimmed by state.
	 */
	private void bindBlind(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.blindTitle);
		title.setText(device.getName());
		ImageView closeBtn = ViewFinder.find(view, R.id.blindClose);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject status = new JSONObject(device.status.toString());
					// Closing always writes state 0 into the copy, whatever the current state is,
					// so repeated taps resend the same command.
					status.put("state", 0);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{0, 0, 0, 0}, false, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		ImageView stopBtn = ViewFinder.find(view, R.id.blindStop);
		if (device.capabilities.optBoolean("set_stop")) {
			stopBtn.setVisibility(View.VISIBLE);
		} else {
			stopBtn.setVisibility(View.GONE);
		}
		// Attached regardless of visibility, and passes the live device.status unchanged.
		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onDeviceAction(device, new int[]{50, 0, 0, 0}, false, device.status);
			}
		});
		ImageView openBtn = ViewFinder.find(view, R.id.blindOpen);
		openBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", 1);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{1, 0, 0, 0}, false, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 9: a title and a power button that sends the toggled state as
	 * the first control value, with refresh set to true.
	 */
	private void bindFan(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.fanTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.fanPower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the row for layout type 7: a power toggle with remote-style icons and softer and
	 * louder buttons. Unlike the ramp remote, these buttons are always active, with no capability
	 * check.
	 */
	private void bindVolumeRemote(View view, final Device device) {
		TextView title = ViewFinder.find(view, R.id.volumeRemoteTitle);
		title.setText(device.getName());
		ImageView powerBtn = ViewFinder.find(view, R.id.volumeRemotePower);
		if (device.status.optInt("state") == 1) {
			powerBtn.setImageResource(R.drawable.ic_remote_power_on);
		} else {
			powerBtn.setImageResource(R.drawable.ic_remote_power_off);
		}
		powerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int state = 0;
				if (device.status.optInt("state") == 1) state = 0;
				else state = 1;
				try {
					JSONObject status = new JSONObject(device.status.toString());
					status.put("state", state);
					if (listener != null)
						listener.onDeviceAction(device, new int[]{state, 0, 0, 0}, true, status);
				} catch (JSONException e) {
					// Invalid JSON format
					e.printStackTrace();
				}
			}
		});
		ImageView softerBtn = ViewFinder.find(view, R.id.volumeSofter);
		softerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends {2, 0, 0, 0} with a null status, the same as the ramp remote's softer
				// button. Louder below sends code 3.
				if (listener != null) listener.onDeviceAction(device, new int[]{2, 0, 0, 0}, false, null);
			}
		});
		ImageView louderBtn = ViewFinder.find(view, R.id.volumeLouder);
		louderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onDeviceAction(device, new int[]{3, 0, 0, 0}, false, null);
			}
		});
	}

	@Override
	public int getViewTypeCount() {
		// The count covers layout numbers 0 to 13, since resolveLayoutType returns at most 13.
		return 14;
	}

	@Override
	public int getItemViewType(int position) {
		// The type is recomputed from the device on every call, so a device whose type changes
		// gets a different layout on the next redraw.
		return resolveLayoutType(devices.get(position));
	}

	/**
	 * Replaces any previous listener. Handlers already attached read the field when they fire, so
	 * they use the new one.
	 */
	public void setDeviceActionListener(DeviceActionListener listener) {
		this.listener = listener;
	}

	public interface DeviceActionListener {

		/**
		 * control is a four-int command whose first slot is either the target state or a command
		 * code, followed by up to three values. refresh is true only for the power toggles and the
		 * curtain's open and close. newStatus is the predicted status, the unchanged live status
		 * for stop, or null for volume steps.
		 */
		public void onDeviceAction(Device device, int[] control, boolean refresh, JSONObject newStatus);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		Device device = devices.get(position);
		// Inflation happens only when convertView is null. A recycled row is rebound in place, so
		// each bind method resets visibility, icons, alpha and listeners every time instead of
		// relying on the layout's defaults.
		switch (type) {
			case 1:
				if (convertView == null) {
					// Inflating with a null parent means the layout's root layout parameters are
					// not applied against the list.
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_dimmer_light, null);
				}
				bindDimmerLight(convertView, device);
				break;

			case 2:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_curtain, null);
				}
				bindCurtain(convertView, device);
				break;

			case 3:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_simple_switch, null);
				}
				bindSimpleSwitch(convertView, device);
				break;

			case 4:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_power_switch, null);
				}
				bindPowerSwitch(convertView, device);
				break;

			case 5:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_air_conditioner, null);
				}
				bindAirConditioner(convertView, device);
				break;

			case 6:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_heating, null);
				}
				bindHeatingPanel(convertView, device);
				break;

			case 7:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_volume_remote, null);
				}
				bindVolumeRemote(convertView, device);
				break;

			case 8:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_ramp_remote, null);
				}
				bindRampRemote(convertView, device);
				break;

			case 9:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_fan, null);
				}
				bindFan(convertView, device);
				break;

			case 10:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_blind, null);
				}
				bindBlind(convertView, device);
				break;

			case 11:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_lamp, null);
				}
				bindLamp(convertView, device);
				break;

			case 12:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_outlet, null);
				}
				bindOutlet(convertView, device);
				break;

			case 13:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_switch_panel, null);
				}
				bindSwitchPanel(convertView, device);
				break;

			// Unsupported devices get a static placeholder row with nothing bound, so no device
			// data is shown in it.
			case -1:
				if (convertView == null) {
					convertView = LayoutInflater.from(context)
							.inflate(R.layout.item_device_unsupported, null);
				}
				break;

			// resolveLayoutType only returns 1 to 13 or -1, so this branch only returns
			// convertView as it was passed in.
			default:
				break;
		}
		return convertView;
	}
}
