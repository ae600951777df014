/*
 * Defines the power amplifier's data model as three JSON objects: capability flags, empty
 * properties, and a status that starts off and offline. PowerAmplifierFragment and
 * PowerAmplifierParser read and write the status keys state and online.
 */
package com.syvitor.smarthome.device.ui.media.powerAmplifier;

import com.syvitor.smarthome.device.bean.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerAmplifierDevice extends Device {
    /*
    * status: state 1开0关, online 0离线1在线
    * */

    @Override
    protected void initCapabilities() {
        try {
            capabilities = new JSONObject();
            // Input and output selection are marked as supported, with empty strings as the
            // current input and output, while button learning is marked unsupported.
            capabilities.put("set_input_source", true);
            capabilities.put("input", "");
            capabilities.put("set_output_source", true);
            capabilities.put("output", "");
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
            status.put("state", 0);
            status.put("inputSource", null);
            status.put("outputSource", null);
            status.put("online", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
