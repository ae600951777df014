/*
 * Category grouping for device types: numeric category ids, plus a record holding id, name, int
 * logo and backGround values, a sort key, a selection flag and a device list. CREATE_SQL stores
 * only id and name, so logo, backGround, sort, selected and devices exist only in memory.
 */
package com.syvitor.smarthome.device.bean;

import java.io.Serializable;
import java.util.List;

public class SubDeviceType implements Serializable{

    public static final String TABLE_NAME = "t_sub_device_type";
    public static final String CREATE_SQL = "create table " + TABLE_NAME + "(id integer PRIMARY KEY,name text);";

    /**
     * Category ids run from 1 to 7 without gaps. Unlike the DeviceType codes, none of these are
     * switched on in Device.
     */
    public static final int LIGHT = 1;
    public static final int ENVIRONMENT = 2;
    public static final int MEDIA = 3;
    public static final int SECURITY = 4;
    public static final int SINGLE = 5;
    public static final int SENSOR = 6;
    public static final int CURTAIN = 7;

    private int id;
    private String name;
    private int logo;
    private int backGround;
    private boolean selected;
    /**
     * A concrete List<Device>, unlike DeviceType's wildcard list, so devices can be added through
     * the list the getter returns.
     */
    private List<Device> devices;
    private int sort;

    public int getBackGround() {
        return backGround;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public int getId() {
        return id;
    }

    public int getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public int getSort() {
        return sort;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setBackGround(int backGround) {
        this.backGround = backGround;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLogo(int logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
