/*
 * One history entry: the raw state byte, the time in milliseconds, and a display message that
 * AlertSensorFragment fills in before showing it.
 */
package com.syvitor.smarthome.device.ui.sensor;

import java.io.Serializable;

public class SensorEvent implements Serializable {
	private int state;
	private long time;

	private String stateMsg;

	public int getState() {
		return state;
	}

	public String getStateMsg() {
		return stateMsg;
	}

	public long getTime() {
		return time;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStateMsg(String stateMsg) {
		this.stateMsg = stateMsg;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
