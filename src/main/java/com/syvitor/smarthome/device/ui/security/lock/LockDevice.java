/*
 * Sets up a lock device's capability, property and status JSON objects with fixed starting values.
 * Status starts with state and online at -1. LockFragment only tests these for 1, so it shows an
 * unchecked switch and the offline label until a frame sets them.
 */
package com.syvitor.smarthome.device.ui.security.lock;

import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class LockDevice extends Device {

    @Override
    protected void initCapabilities() {
        try {
            capabilities=new JSONObject();
            capabilities.put("auto_off",true);
            capabilities.put("has_alert",5);
            capabilities.put("has_batteryVoltage",false);
            capabilities.put("button_learn",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initProperties() {
        properties=new JSONObject();
    }

    @Override
    protected void initStatus() {
        try {
            status=new JSONObject();
            status.put("state",-1);
            status.put("batteryVoltage",0);
            status.put("online",-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
