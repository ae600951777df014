/*
 * Device-type record plus the numeric type codes that Device.getObject and getSerializable switch
 * on. An instance holds a type's id, subId, name, a selection flag, the devices of that type and
 * its SubDeviceType. Only id, name and subId go into the table defined by CREATE_SQL.
 */
package com.syvitor.smarthome.device.bean;

import java.io.Serializable;
import java.util.List;

public class DeviceType implements Serializable {

    public static final String TABLE_NAME = "t_device_type";
    public static final String CREATE_SQL = "create table " + TABLE_NAME + "(id integer PRIMARY KEY,name text,subId integer);";

    /**
     * Codes are not contiguous and are grouped under the section comments. Each value must stay
     * unique, because Device's switch statements cannot repeat a case value. KEYPAD, DVD and
     * VIDEO_MATRIX have no case there, so they map to a plain Device.
     */
    public static final int SWITCH_LIGHT = 1;
    public static final int BRIGHTNESS_LIGHT = 2;
    public static final int COLOR_LIGHT = 3;
    public static final int COLOR_TEMPERATURE_LIGHT = 4;
    public static final int KEYPAD = 5;
    //环境
    public static final int FLOOR_HEATING = 55;
    public static final int AIR_CONDITIONER = 49;
    public static final int FAN = 41;
    public static final int FRESH_AIR = 48;
    //music
    public static final int MUSIC = 20;
    //传感器
    public static final int HUMIDITY_SENSOR = 80;
    /**
     * The sensor codes run from 80 to 90 without gaps, and every one of them maps to SensorDevice.
     */
    public static final int MOTION_SENSOR = 81;
    public static final int SUNSHINE_SENSOR = 82;
    public static final int DOOR_SENSOR = 83;
    public static final int NOISE_SENSOR = 84;
    public static final int PM_SENSOR = 85;
    public static final int GAS_SENSOR = 86;
    public static final int SMOKE_SENSOR = 87;
    public static final int TEMPERATURE_SENSOR = 88;
    public static final int WATER_SENSOR = 89;
    public static final int PRESSURE_SENSOR = 90;
    //窗帘
    public static final int LEVEL_CURTAIN = 34;
    public static final int SWITCH_CURTAIN = 33;
    //其他
    public static final int SMART_POWER_PLUG = 50;
    public static final int NOTIFY = 93;
    public static final int LOCK = 64;
    public static final int TV = 17;
    public static final int DVD = 19;
    public static final int PROJECTOR = 22;
    public static final int SCREEN = 23;
    public static final int POWER_AMPLIFIER = 24;
    public static final int VIDEO_MATRIX = 25;
    public static final int SCHEDULE = 92;
    public static final int CAMERA = 69;
    /**
     * Shares the CurtainDevice class with LEVEL_CURTAIN and SWITCH_CURTAIN.
     */
    public static final int WINDOW_PUSHER = 66;
    private int id;
    private int subId;
    private String name;
    private boolean selected;
    /**
     * The wildcard type lets a list of any Device subclass be assigned here. Under Java's generics
     * rules, nothing but null can be added through the list this getter returns.
     */
    private List<? extends Device> devices;
    private SubDeviceType subDeviceType;

    public List<? extends Device> getDevices() {
        return devices;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SubDeviceType getSubDeviceType() {
        return subDeviceType;
    }

    public int getSubId() {
        return subId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDevices(List<? extends Device> devices) {
        this.devices = devices;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSubDeviceType(SubDeviceType subDeviceType) {
        this.subDeviceType = subDeviceType;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }
}
