/*
 * Projector data model: no capabilities or properties, and a status whose state and online both
 * start at -1.
 */
package com.syvitor.smarthome.device.ui.media.projector;

import com.syvitor.smarthome.device.bean.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectorDevice extends Device {

    @Override
    protected void initCapabilities() {
        capabilities = new JSONObject();
    }

    @Override
    protected void initProperties() {
        properties = new JSONObject();
    }

    @Override
    protected void initStatus() {
        try {
            status = new JSONObject();
            // With -1, ProjectorFragment shows offline and an unchecked toggle, and its first
            // click sends 1.
            status.put("state", -1);
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
