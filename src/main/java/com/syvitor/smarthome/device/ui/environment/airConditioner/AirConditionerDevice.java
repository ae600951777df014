/*
 * Gives an air-conditioner device its starting status, an empty properties object and a fixed
 * capability set, each built as a new JSONObject in one of the three init overrides. The public
 * constants name the integer codes for mode, wind speed and swing direction.
 */
package com.syvitor.smarthome.device.ui.environment.airConditioner;

import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class AirConditionerDevice extends Device {

    public static final int MODE_COOL = 1;//制冷
    public static final int MODE_HEAT = 2;//制热
    public static final int MODE_WIND = 3;//送风
    public static final int MODE_DEHUMIDIFY = 4;//除湿

    public static final int WIND_SPEED_HIGH = 1;//高风
    public static final int WIND_SPEED_MEDIUM = 2;//中风
    public static final int WIND_SPEED_LOW = 3;//低风
    public static final int WIND_SPEED_AUTO = 4;//自动

    public static final int DIRECTION_VERTICAL = 1;//上下摆风
    public static final int DIRECTION_HORIZONTAL = 2;//左右摆风
    public static final int DIRECTION_SWINGS = 3;//上下左右摆风

    @Override
    protected void initStatus() {
        try {
            // Each key but roomTemperature starts at -1, which lies outside every code range above
            // (modes 1–4, speeds 1–4, directions 1–3).
            status = new JSONObject();
            status.put("state", -1);
            status.put("mode", -1);
            status.put("windSpeed", -1);
            status.put("direction", -1);
            status.put("temperatureSet", -1);
            // roomTemperature alone starts at -100 instead of -1.
            status.put("roomTemperature", -100);
            status.put("online", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void initProperties() {
        // Properties start empty, and this class puts nothing into them.
        properties = new JSONObject();
    }

    @Override
    protected void initCapabilities() {
        try {
            // If any put throws a JSONException, the remaining keys are skipped and capabilities
            // stay partly filled; the error is only printed.
            capabilities = new JSONObject();
            //是否有制冷功能
            capabilities.put("can_cool", true);
            //是否有制热功能
            capabilities.put("can_heat", true);
            //是否有送风功能
            capabilities.put("can_wind", true);
            //是否有除湿功能
            capabilities.put("can_dehumidify", true);
            //是否有自动风速功能
            capabilities.put("can_auto_windSpeed", true);
            //是否有摇头功能
            capabilities.put("set_direction", false);
            //是否有0.5℃的功能
            capabilities.put("half_temperature", false);
            //制冷传输的最小值
            capabilities.put("cool_temperature_min_value", 16);
            //制冷传输的最大值
            capabilities.put("cool_temperature_max_value", 30);
            //制热传输的最小值
            capabilities.put("heat_temperature_min_value", 19);
            //制热传输的最大值
            capabilities.put("heat_temperature_max_value", 30);
            //是否支持室内温度
            capabilities.put("has_room_temperature", true);
            //是否支持学习按钮
            capabilities.put("button_learn", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
