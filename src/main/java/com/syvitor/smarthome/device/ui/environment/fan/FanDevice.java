/*
 * Sets a fan's starting capabilities, empty properties and status, which the fan parser and screen
 * then read and update. Status values of -1 stand for a state not yet reported.
 */
package com.syvitor.smarthome.device.ui.environment.fan;

import com.syvitor.smarthome.device.bean.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class FanDevice extends Device {

    @Override
    protected void initCapabilities() {
        try {
            capabilities = new JSONObject();
            // With these defaults the fan screen hides the shake and speed-up/down controls, since
            // it shows them only when "shake" or "ramp_windSpeed" is true.
            capabilities.put("set_windSpeed", false);
            capabilities.put("ramp_windSpeed", false);
            capabilities.put("windSpeed_gears", 5);
            capabilities.put("shake", false);
            capabilities.put("button_learn", false);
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
            status.put("state", -1);
            status.put("windSpeed", -1);
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
