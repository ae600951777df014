/*
 * Sensor model whose status, capabilities and event list the parser fills in and the fragments
 * read.
 */
package com.syvitor.smarthome.device.ui.sensor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.syvitor.smarthome.device.bean.Device;

public class SensorDevice extends Device {

	/**
	 * Null until setEvents is called by the parser's first 0x94 frame or by opening the event
	 * dialog.
	 */
	private List<SensorEvent> events;

	public List<SensorEvent> getEvents() {
		return events;
	}

	@Override
	protected void initCapabilities() {
		try {
			// Battery is shown by default, and the enable toggle is hidden.
			capabilities = new JSONObject();
			capabilities.put("is_alert", false);
			capabilities.put("is_value", false);
			capabilities.put("has_batteryVoltage", true);
			capabilities.put("set_disable", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initProperties() {
		properties = new JSONObject();
	}

	@Override
	protected void initStatus() {
		try {
			status = new JSONObject();
			// With -1 for state, enable and online, none reads as 1, so the UI shows offline, not
			// enabled and the normal icon until frames arrive.
			status.put("state", -1);
			status.put("value", -100);
			status.put("batteryVoltage", 0);
			status.put("enable", -1);
			status.put("online", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void setEvents(List<SensorEvent> events) {
		this.events = events;
	}

}
