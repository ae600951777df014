/*
 * Defines the fresh-air unit's device model: integer codes for wind speed and air direction, plus
 * the starting capability flags, empty properties and placeholder status values. FreshAirFragment
 * reads these values and FreshAirParser overwrites them.
 */
package com.syvitor.smarthome.device.ui.environment.freshAir;

import org.json.JSONException;
import org.json.JSONObject;

import com.syvitor.smarthome.device.bean.Device;

public class FreshAirConfig extends Device {

    /**
     * Values stored under status "windSpeed". The fragment and parser pair them with the command
     * codes 53 to 56, in the order high, medium, low, auto.
     */
    public static final int WIND_SPEED_HIGH = 1;
    public static final int WIND_SPEED_MEDIUM = 2;
    public static final int WIND_SPEED_LOW = 3;
    public static final int WIND_SPEED_AUTO = 4;

    /**
     * Values stored under status "direction". These pair with the command codes 67 to 69.
     */
    public static final int DIRECTION_VERTICAL = 1;
    public static final int DIRECTION_HORIZONTAL = 2;
    public static final int DIRECTION_SWINGS = 3;

    @Override
    protected void initCapabilities() {
        try{
            capabilities = new JSONObject();
            capabilities.put("can_auto_windSpeed", false);
            capabilities.put("set_direction",false);
            capabilities.put("has_room_temperature", true);
            capabilities.put("button_learn", false);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void initProperties() {
        properties = new JSONObject();
    }

    @Override
    protected void initStatus() {
        try{
            status = new JSONObject();
            // -1 marks state, speed, direction and online as unknown until a frame sets them.
            status.put("state",-1);
            status.put("windSpeed",-1);
            status.put("direction", -1);
            // -100 is a sentinel: initViews shows "--" unless the temperature is above -100.
            status.put("roomTemperature", -100);
            status.put("online",-1);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
