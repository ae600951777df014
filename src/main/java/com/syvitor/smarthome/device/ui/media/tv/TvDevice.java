/*
 * Sets up a TV device's capability, property and status JSON objects with fixed starting values.
 * Status starts with state, mute, volume and online all at zero, so the remote screen shows the
 * power-off icon and the offline label until a parsed frame changes them.
 */
package com.syvitor.smarthome.device.ui.media.tv;

import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class TvDevice extends Device {
    @Override
    protected void initCapabilities() {
        // JSONObject.put throws only for a null key or a non-finite number, and these constant
        // entries hit neither, so the catch only logs.
        try {
            capabilities=new JSONObject();
            capabilities.put("mute",true);
            capabilities.put("set_volume",false);
            capabilities.put("volume_min_value",0);
            capabilities.put("volume_max_value",100);
            capabilities.put("ramp_volume",true);
            capabilities.put("ramp_volume_value",5);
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
            status.put("state", 0);
            status.put("mute", 0);
            status.put("volume", 0);
            status.put("online", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
