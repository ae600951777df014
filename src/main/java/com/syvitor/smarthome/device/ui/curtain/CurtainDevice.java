package com.syvitor.smarthome.device.ui.curtain;

import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Curtain variant of Device. Status starts as -1 for "not reported", and the capabilities default
 * to a level-controlled curtain.
 */
public class CurtainDevice extends Device {

    @Override
    protected void initProperties() {
        properties = new JSONObject();
    }

    /**
     * <pre>
     * {
     * 	"state": -1,				// Switch Open=1, Close=0
     * 	"level": -1,				// Switch4 current level value
     * 	"degree": -1,				// Switch4 current degree value
     * 	"online": -1 				// reported by the host
     * }
     * </pre>
     */
    @Override
    protected void initStatus() {
        // Every field starts at -1 until the host reports it, including motorState, which the list
        // above omits. On the virtual host, online is later forced to 1.
        try {
            status = new JSONObject();
            status.put("state", -1);
            status.put("motorState", -1);
            status.put("level", -1);
            status.put("degree", -1);
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * {
     * 	"set_stop": true,			// Curtain Stop
     * 	"set_level": true,			// Curtain Set level value
     * 	"level_min_value": 0,		// Curtain level min value
     * 	"level_max_value": 100,		// Curtain level max value
     * 	"set_degree": false,		// Curtain Set degree
     * 	"ramp_degree": false,		// Curtain current degree
     * 	"degree_min_value": 0,		// Curtain degree min value
     * 	"degree_max_value": 180,	// Curtain degree max value
     * 	"ramp_degree_value": 30,	// Curtain One degree period value
     * 	"button_learn": false		// Curtain 绑定
     * }
     * </pre>
     */
    @Override
    protected void initCapabilities() {
        // set_level defaults to true, so open and close go through command 42 with level 100 or 0.
        // Level ranges over 0..100 and degree over 0..180.
        try {
            capabilities = new JSONObject();
            capabilities.put("set_level", true);
            capabilities.put("set_stop", true);

            capabilities.put("level_min_value", 0);
            capabilities.put("level_max_value", 100);

            capabilities.put("set_degree", false);
            capabilities.put("degree_min_value", 0);
            capabilities.put("degree_max_value", 180);
            capabilities.put("ramp_degree", false);

            capabilities.put("ramp_degree_value", 30);

            capabilities.put("button_learn", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
