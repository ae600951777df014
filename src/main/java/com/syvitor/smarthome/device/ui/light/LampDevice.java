/*
 * Lamp device model that fills the three JSON objects held by the base class. Capabilities get
 * every feature flag off plus fixed ranges, properties mark the device as a lamp, and status gets
 * placeholder values. LampStatusParser later writes frame data into the same status object and
 * reads color_type from these capabilities.
 */
package com.syvitor.smarthome.device.ui.light;

import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class LampDevice extends Device {

    /**
     * Same numeric values as the lamp and belt types in LightGroup; initProperties stores the lamp
     * value under "type".
     */
    public static final int LIGHT_TYPE_LAMP = 1;
    public static final int LIGHT_TYPE_BELT = 2;
    /**
     * One of these strings goes in capabilities "color_type". For HSL or HSV the parser rescales
     * the color bytes; for RGB it keeps them raw.
     */
    public static final String COLOR_TYPE_HSL = "hsl";
    public static final String COLOR_TYPE_HSV = "hsv";
    public static final String COLOR_TYPE_RGB = "rgb";

    @Override
    protected void initCapabilities() {
        try {
            // Each put can throw JSONException, and the catch only prints it, so a failure leaves
            // capabilities holding just the keys added before it.
            capabilities = new JSONObject();
            capabilities.put("set_level", false);
            capabilities.put("ramp_level", false);
            capabilities.put("set_color_temperature", false);
            capabilities.put("set_color", false);
            capabilities.put("level_min_value", 0);//亮度最小值
            capabilities.put("level_max_value", 100);//亮度最大值
            capabilities.put("ramp_level_value", 10);//渐变幅度
            capabilities.put("color_temperature_min_value", 2700);//色温最小值
            capabilities.put("color_temperature_max_value", 6500);//色温最大值
            capabilities.put("set_color", false);
            capabilities.put("color_type", COLOR_TYPE_HSL);
            capabilities.put("button_learn", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initProperties() {
        try {
            properties = new JSONObject();
            properties.put("type", LIGHT_TYPE_LAMP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initStatus() {
        try {
            status = new JSONObject();
            // The parser never writes -1 for state, level or online, so -1 marks a field that no
            // frame has reported yet.
            status.put("state", -1);//0:关，1：开
            status.put("level", -1);
            status.put("colorTemperature", -1);
            status.put("color", "");
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
