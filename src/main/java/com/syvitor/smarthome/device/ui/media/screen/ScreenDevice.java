/*
 * Projection screen data model: one capability, set_stop, marked supported, empty properties, and
 * a status whose state and online start at -1.
 */
package com.syvitor.smarthome.device.ui.media.screen;

import com.syvitor.smarthome.device.bean.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenDevice extends Device {

    @Override
    protected void initCapabilities() {
        try {
            capabilities = new JSONObject();
            // ScreenFragment shows the stop button while this flag reads true and hides it
            // otherwise.
            capabilities.put("set_stop", true);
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
            // ScreenFragment never displays state; only online reaches a view.
            status.put("state", -1);
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
