/*
 * Schedule device model whose init hooks set an empty capabilities object, a properties template
 * with time window, interval, period and eliminated-date fields plus a description, and status
 * with state 0 and online -1.
 */
package com.syvitor.smarthome.device.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDevice extends Device{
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
            properties.put("intervelTime", "");
            // period and eliminateDate start as empty JSONArray values; the other properties start
            // as empty strings.
            properties.put("period", new JSONArray());
            properties.put("eliminateDate", new JSONArray());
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
