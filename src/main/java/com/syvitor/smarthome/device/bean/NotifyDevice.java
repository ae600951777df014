/*
 * Notification device model whose init hooks give a new instance an empty capabilities object, a
 * properties template for timing, trigger condition and delivery settings, and a status object.
 * Device.getObject calls these hooks, and Device.toObject calls each one whenever the matching
 * stored string is empty.
 */
package com.syvitor.smarthome.device.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyDevice extends Device {

    @Override
    protected void initCapabilities() {
        capabilities = new JSONObject();
    }

    @Override
    protected void initProperties() {
        try {
            properties = new JSONObject();
            properties.put("startTime", "");
            properties.put("endTime", "");
            properties.put("intervalTime", "");
            // period, eliminateDate and notifyType start as empty JSONArray values, while every
            // other key holds a string.
            properties.put("period", new JSONArray());
            properties.put("eliminateDate", new JSONArray());
            properties.put("notifyType", new JSONArray());
            //通知触发设置
            properties.put("valueName", "");
            properties.put("value", "");
            // symbol and timbre are the only keys with non-empty defaults; a fresh notify device
            // starts with "alert" and "male".
            properties.put("symbol", "alert");
            //通知方式
            properties.put("email", "");
            properties.put("mobile", "");
            properties.put("volume", "");
            properties.put("timbre", "male");
            properties.put("msg", "");
            properties.put("description", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initStatus() {
        try {
            status = new JSONObject();
            status.put("state", 0);
            status.put("online",-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
