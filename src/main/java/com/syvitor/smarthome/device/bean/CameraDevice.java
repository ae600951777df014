/*
 * Camera device model: when Device.getObject builds one, these three init hooks replace the base
 * class's empty JSON objects with camera defaults for capabilities, connection properties and
 * status. If a put fails, each hook only prints the stack trace and keeps the partly filled
 * object.
 */
package com.syvitor.smarthome.device.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraDevice extends Device {

    /**
     * Values for the status "state" key; initStatus starts a new camera at STATUS_INIT.
     */
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_INIT = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_PLAYING = 2;

    @Override
    protected void initCapabilities() {
        try {
            capabilities = new JSONObject();
            capabilities.put("update_password", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initProperties() {
        try {
            properties = new JSONObject();
            properties.put("localUrl", "");
            properties.put("netUrl","");
            properties.put("password", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initStatus() {
        try {
            status = new JSONObject();
            status.put("state", STATUS_INIT);
            status.put("online",-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
