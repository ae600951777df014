/*
 * Music player model that fills the base class's capabilities, properties and status JSON objects.
 * MusicFragment reads the capability flags to decide which controls to show, and reads status to
 * draw power and online state.
 */
package com.syvitor.smarthome.device.ui.media.music;

import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicDevice extends Device {

    @Override
    protected void initCapabilities() {
        try {
            capabilities = new JSONObject();
            capabilities.put("on_off", false);
            capabilities.put("set_play_list", false);
            // With these defaults MusicFragment shows the volume and skip controls and hides mute.
            capabilities.put("play", true);
            capabilities.put("mute", false);
            capabilities.put("skip", true);
            capabilities.put("set_volume", false);
            capabilities.put("volume_min_value", false);
            capabilities.put("volume_max_value", false);
            capabilities.put("ramp_volume", true);
            capabilities.put("ramp_volume_value", 5);
            capabilities.put("button_learn", true);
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
            // All status fields start at 0, so a new device is drawn as off and offline until
            // something writes new values.
            status.put("state", 0);
            status.put("playState", 0);
            status.put("mute", 0);
            status.put("volume", 0);
            status.put("online", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
