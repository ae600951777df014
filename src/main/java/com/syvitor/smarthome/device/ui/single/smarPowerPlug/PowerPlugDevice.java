/*
 * Gives a power plug its starting JSON: empty properties, a power reading but no energy total, and
 * a status whose state and online are both -1, so until a frame arrives the plug counts as neither
 * on nor online.
 */
package com.syvitor.smarthome.device.ui.single.smarPowerPlug;

import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerPlugDevice extends Device {
    @Override
    protected void initProperties() {
        properties = new JSONObject();
    }

    @Override
    protected void initCapabilities() {
        try {
            capabilities = new JSONObject();
            capabilities.put("has_power", true);
            capabilities.put("has_powerWH", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initStatus() {
        try {
            status = new JSONObject();
            // -1 matches neither of the == 1 checks in PowerPlugFragment, so the switch starts
            // unchecked and the status starts as offline.
            status.put("state", -1);
            status.put("power", 0);
            status.put("powerWH", 0);
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
