/*
 * Models a room on a floor, or the whole house when the house flag is set, with its table schema,
 * sensor readings, the scenes, devices and sub-device types in it, and on/off summary flags for
 * light, aic and media. Only roomId, name, isHouse, floorId and sort have columns in t_room;
 * readings, lists, flags and selection live in memory. getSerializable builds a slimmer copy that
 * keeps identity and the three flags.
 */
package app.model;

import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import java.io.Serializable;
import java.util.List;
import scene.Scene;

/**
 * 房间
 */
public class Room implements Serializable
{

    public static final String CREATE_SQL = "create table t_room(roomId integer PRIMARY KEY," +
            "name text," +
            "isHouse integer," +
            "floorId integer," +
            "sort integer);";

    public static final String TABLE_NAME = "t_room";

    private int roomId;//编号
    private String name;//房间名称
    private int floorId;//楼层编号
    /**
     * pm is set to 0 at construction, the same value an int field gets by default, so a fresh Room
     * reports 0 until setPm is called.
     */
    private int pm=0;
    private int humidity;//湿度
    private float temperature;//温度
    private boolean house;//是否为整户
    private boolean selected;//是否被选中
    private int sort;

    /**
     * The three lists start null and no getter creates them, so callers must check for null before
     * iterating.
     */
    private List<Scene> scenes;
    private List<Device> devices;
    private List<SubDeviceType> subDeviceTypes;

    private boolean lightOpen;
    private boolean aicOpen;
    private boolean mediaOpen;

    public List<Device> getDevices()
    {
        return devices;
    }

    public int getFloorId()
    {
        return floorId;
    }

    public int getHumidity()
    {
        return humidity;
    }

    public String getName()
    {
        return name;
    }
    public int getPm()
    {
        return pm;
    }

    public int getRoomId()
    {
        return roomId;
    }

    public List<Scene> getScenes()
    {
        return scenes;
    }

    /**
     * Returns a new Room with roomId, name, house, floorId and the lightOpen, mediaOpen and
     * aicOpen flags copied; scenes, devices and subDeviceTypes stay null, and sort, pm, humidity,
     * temperature and selected keep their defaults of 0, 0, 0, 0.0 and false. For example, a room
     * with sort 3 and five devices comes back with sort 0 and a null device list.
     */
    public Room getSerializable()
    {
        Room room =new Room();
        room.setRoomId(roomId);
        room.setName(name);
        room.setHouse(house);
        room.setFloorId(floorId);
        room.setLightOpen(lightOpen);
        room.setMediaOpen(mediaOpen);
        room.setAicOpen(aicOpen);
        return room;
    }

    public int getSort()
    {
        return sort;
    }

    public List<SubDeviceType> getSubDeviceTypes()
    {
        return subDeviceTypes;
    }

    public float getTemperature()
    {
        return temperature;
    }

    public boolean isAicOpen()
    {
        return aicOpen;
    }

    public boolean isHouse()
    {
        return house;
    }

    public boolean isLightOpen()
    {
        return lightOpen;
    }

    public boolean isMediaOpen()
    {
        return mediaOpen;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setAicOpen(boolean aicOpen)
    {
        this.aicOpen = aicOpen;
    }

    public void setDevices(List<Device> devices)
    {
        this.devices = devices;
    }

    public void setFloorId(int floorId)
    {
        this.floorId = floorId;
    }

    public void setHouse(boolean house)
    {
        this.house = house;
    }

    public void setHumidity(int humidity)
    {
        this.humidity = humidity;
    }

    public void setLightOpen(boolean lightOpen)
    {
        this.lightOpen = lightOpen;
    }

    public void setMediaOpen(boolean mediaOpen)
    {
        this.mediaOpen = mediaOpen;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPm(int pm)
    {
        this.pm = pm;
    }

    public void setRoomId(int roomId)
    {
        this.roomId = roomId;
    }

    public void setScenes(List<Scene> scenes)
    {
        this.scenes = scenes;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }

    public void setSubDeviceTypes(List<SubDeviceType> subDeviceTypes)
    {
        this.subDeviceTypes = subDeviceTypes;
    }

    public void setTemperature(float temperature)
    {
        this.temperature = temperature;
    }
}
