/*
 * Sets a floor heating unit's starting mode codes, capabilities and status. The capabilities allow
 * mode setting and setpoints with separate room and floor ranges. Every status value starts unset
 * until frames report it.
 */
package com.syvitor.smarthome.device.ui.environment.floorHeating;

import com.syvitor.smarthome.device.bean.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorHeatingDevice extends Device {

    /**
     * Codes for the status "mode" value; the initial -1 matches none of them, so no mode is known
     * until one is reported.
     */
    public static final int MODE_ALL = 0x01;
    public static final int MODE_ROOM = 0x02;
    public static final int MODE_FLOOR = 0x03;

    @Override
    protected void initCapabilities() {
        try {
            capabilities = new JSONObject();
            capabilities.put("set_mode", true);
            capabilities.put("can_all_temperatureSet", true);
            capabilities.put("can_room_temperatureSet", true);
            // Room setpoints run 5 to 35 and floor setpoints 20 to 35; the all-temperature
            // capability has no range of its own here.
            capabilities.put("room_temperature_min_value", 5);
            capabilities.put("room_temperature_max_value", 35);
            capabilities.put("can_floor_temperatureSet", true);
            capabilities.put("floor_temperature_min_value", 20);
            capabilities.put("floor_temperature_max_value", 35);
            capabilities.put("has_room_temperature", true);
            capabilities.put("has_floor_temperature", true);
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
            status.put("mode", -1);
            status.put("roomTemperatureSet", -1);
            // Measured temperatures start at -100 and setpoints at -1. At -100 the measured value
            // lies below both setpoint ranges.
            status.put("roomTemperature", -100);
            status.put("floorTemperatureSet", -1);
            status.put("floorTemperature", -100);
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
