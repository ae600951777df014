/*
 * Serializable bean that groups devices under a name, a light type and a UI selection flag; it
 * only stores and returns these fields.
 */
package com.syvitor.smarthome.device.ui.light;

import com.syvitor.smarthome.device.bean.Device;

import java.io.Serializable;
import java.util.List;

public class LightGroup implements Serializable {
    public static final int LIGHT_TYPE_LAMP = 1;
    public static final int LIGHT_TYPE_BELT = 2;
    /**
     * Types 1 and 2 match LampDevice's constants; type 3 has no counterpart there.
     */
    public static final int LIGHT_TYPE_COLOR = 3;
    private String name;
    private List<Device> devices;
    private int type;
    private boolean selected;

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.devices = devices;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
