/*
 * Base model for a stored smart-home device, with factory methods that turn a numeric type code
 * into a concrete subclass. getObject builds a device and runs its three init hooks to fill
 * default JSON, while getSerializable(int) only creates the instance; the instance method
 * getSerializable copies scalar fields and raw JSON strings into such a bare instance. Parsed JSON
 * objects and their string forms are held separately, and toObject parses the strings into the
 * objects, falling back to the subclass defaults for any empty string. Equality and hashing use
 * only id.
 */
package com.syvitor.smarthome.device.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

import app.model.Room;
import app.model.Schedule;
import com.syvitor.smarthome.device.ui.curtain.CurtainDevice;
import com.syvitor.smarthome.device.ui.environment.airConditioner.AirConditionerDevice;
import com.syvitor.smarthome.device.ui.environment.fan.FanDevice;
import com.syvitor.smarthome.device.ui.environment.floorHeating.FloorHeatingDevice;
import com.syvitor.smarthome.device.ui.environment.freshAir.FreshAirConfig;
import com.syvitor.smarthome.device.ui.light.LampDevice;
import com.syvitor.smarthome.device.ui.media.music.MusicDevice;
import com.syvitor.smarthome.device.ui.media.powerAmplifier.PowerAmplifierDevice;
import com.syvitor.smarthome.device.ui.media.projector.ProjectorDevice;
import com.syvitor.smarthome.device.ui.media.screen.ScreenDevice;
import com.syvitor.smarthome.device.ui.media.tv.TvDevice;
import com.syvitor.smarthome.device.ui.security.lock.LockDevice;
import com.syvitor.smarthome.device.ui.sensor.SensorDevice;
import com.syvitor.smarthome.device.ui.single.smarPowerPlug.PowerPlugDevice;

public class Device implements Serializable {

    public static final String TABLE_NAME = "t_device";
    /**
     * DDL for the device table, where capabilities and properties are kept as text columns that
     * match the string fields, not the JSONObject fields.
     */
    public static final String CREATE_SQL = "create table " + TABLE_NAME + "(id integer PRIMARY KEY,name text,type integer," +
            "deviceId integer,roomId integer,scheduleId integer,capabilites text,properties text);";

    /**
     * Key used by equals and hashCode, so two devices of the same runtime class with the same id
     * are equal even when every other field differs.
     */
    protected int id;
    protected String name;
    /**
     * Code matched against the DeviceType constants to choose the subclass in both factory
     * methods.
     */
    protected int type;
    protected int deviceId;
    protected int roomId;
    protected int scheduleId;
    /**
     * Raw JSON text. toObject is the only step here that moves it into capabilities, properties
     * and status; nothing in this class writes the objects back into these strings.
     */
    protected String capabilitiesStr;
    protected String propertiesStr;
    protected String statusStr;
    /**
     * Resolved objects for the type, room and schedule; they are set from outside and are not
     * copied by getSerializable().
     */
    protected DeviceType deviceType;
    protected Room room;
    protected Schedule schedule;
    protected boolean selected;
    /**
     * Parsed JSON that callers read and edit directly. Each field stays null until an init hook or
     * toObject runs, and edits here do not reach the *Str fields.
     */
    public JSONObject capabilities;
    public JSONObject properties;
    public JSONObject status;

    /**
     * Creates the subclass for the type code and fills its JSON defaults. Several codes share a
     * class: SWITCH_LIGHT (1), BRIGHTNESS_LIGHT (2), COLOR_LIGHT (3) and COLOR_TEMPERATURE_LIGHT
     * (4) all give a LampDevice. Codes with no case, such as KEYPAD (5) or DVD (19), fall to a
     * plain Device with empty JSON objects.
     */
    public static Device getObject(int type) {
        Device device;
        switch (type) {
            case DeviceType.SWITCH_LIGHT:
            case DeviceType.BRIGHTNESS_LIGHT:
            case DeviceType.COLOR_TEMPERATURE_LIGHT:
            case DeviceType.COLOR_LIGHT:
                device = new LampDevice();
                break;
            case DeviceType.FLOOR_HEATING:
                device = new FloorHeatingDevice();
                break;
            case DeviceType.AIR_CONDITIONER:
                device = new AirConditionerDevice();
                break;
            case DeviceType.FAN:
                device = new FanDevice();
                break;
            case DeviceType.LEVEL_CURTAIN:
            case DeviceType.SWITCH_CURTAIN:
            case DeviceType.WINDOW_PUSHER:
                device = new CurtainDevice();
                break;
            case DeviceType.SMART_POWER_PLUG:
                device = new PowerPlugDevice();
                break;
            case DeviceType.NOTIFY:
                device = new NotifyDevice();
                break;
            case DeviceType.FRESH_AIR:
                device = new FreshAirConfig();
                break;
            case DeviceType.LOCK:
                device = new LockDevice();
                break;
            case DeviceType.TV:
                device = new TvDevice();
                break;
            case DeviceType.SCREEN:
                device = new ScreenDevice();
                break;
            case DeviceType.PROJECTOR:
                device = new ProjectorDevice();
                break;
            case DeviceType.MUSIC:
                device = new MusicDevice();
                break;
            case DeviceType.POWER_AMPLIFIER:
                device = new PowerAmplifierDevice();
                break;
            case DeviceType.SCHEDULE:
                device = new ScheduleDevice();
                break;
            case DeviceType.CAMERA:
                device = new CameraDevice();
                break;
            case DeviceType.HUMIDITY_SENSOR:
            case DeviceType.MOTION_SENSOR:
            case DeviceType.SUNSHINE_SENSOR:
            case DeviceType.DOOR_SENSOR:
            case DeviceType.NOISE_SENSOR:
            case DeviceType.PM_SENSOR:
            case DeviceType.GAS_SENSOR:
            case DeviceType.SMOKE_SENSOR:
            case DeviceType.TEMPERATURE_SENSOR:
            case DeviceType.WATER_SENSOR:
            case DeviceType.PRESSURE_SENSOR:
                device = new SensorDevice();
                break;
            default:
                device = new Device();
                break;
        }
        // These calls dispatch virtually, so the subclass overrides supply the defaults; the base
        // versions only create empty objects.
        device.initCapabilities();
        device.initProperties();
        device.initStatus();
        return device;
    }

    /**
     * Uses the same type-to-class mapping as getObject but skips the init hooks, so capabilities,
     * properties and status stay null. The two switches have to be changed together when a type is
     * added.
     */
    public static Device getSerializable(int type) {
        Device device;
        switch (type) {
            case DeviceType.SWITCH_LIGHT:
            case DeviceType.BRIGHTNESS_LIGHT:
            case DeviceType.COLOR_TEMPERATURE_LIGHT:
            case DeviceType.COLOR_LIGHT:
                device = new LampDevice();
                break;
            case DeviceType.FLOOR_HEATING:
                device = new FloorHeatingDevice();
                break;
            case DeviceType.AIR_CONDITIONER:
                device = new AirConditionerDevice();
                break;
            case DeviceType.FAN:
                device = new FanDevice();
                break;
            case DeviceType.LEVEL_CURTAIN:
            case DeviceType.SWITCH_CURTAIN:
            case DeviceType.WINDOW_PUSHER:
                device = new CurtainDevice();
                break;
            case DeviceType.SMART_POWER_PLUG:
                device = new PowerPlugDevice();
                break;
            case DeviceType.NOTIFY:
                device = new NotifyDevice();
                break;
            case DeviceType.FRESH_AIR:
                device = new FreshAirConfig();
                break;
            case DeviceType.LOCK:
                device = new LockDevice();
                break;
            case DeviceType.TV:
                device = new TvDevice();
                break;
            case DeviceType.SCREEN:
                device = new ScreenDevice();
                break;
            case DeviceType.PROJECTOR:
                device = new ProjectorDevice();
                break;
            case DeviceType.MUSIC:
                device = new MusicDevice();
                break;
            case DeviceType.POWER_AMPLIFIER:
                device = new PowerAmplifierDevice();
                break;
            case DeviceType.SCHEDULE:
                device = new ScheduleDevice();
                break;
            case DeviceType.CAMERA:
                device = new CameraDevice();
                break;
            case DeviceType.HUMIDITY_SENSOR:
            case DeviceType.MOTION_SENSOR:
            case DeviceType.SUNSHINE_SENSOR:
            case DeviceType.DOOR_SENSOR:
            case DeviceType.NOISE_SENSOR:
            case DeviceType.PM_SENSOR:
            case DeviceType.GAS_SENSOR:
            case DeviceType.SMOKE_SENSOR:
            case DeviceType.TEMPERATURE_SENSOR:
            case DeviceType.WATER_SENSOR:
            case DeviceType.PRESSURE_SENSOR:
                device = new SensorDevice();
                break;
            default:
                device = new Device();
                break;
        }
        return device;
    }

    /**
     * Compares the runtime class as well as id, so a LampDevice and a plain Device that share an
     * id are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        return id == device.id;
    }

    public String getCapabilitiesStr() {
        return capabilitiesStr;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPropertiesStr() {
        return propertiesStr;
    }

    public Room getRoom() {
        return room;
    }

    public int getRoomId() {
        return roomId;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    /**
     * Builds a fresh instance of the class for this type, then copies id, name, type, the three
     * related ids and the three JSON strings. The parsed JSONObjects, deviceType, room, schedule
     * and selected are not copied, so the copy needs toObject before its JSON fields can be used.
     * Edits made to this device's JSONObjects reach the copy only if they were first written into
     * the strings.
     */
    public Device getSerializable() {
        Device device = getSerializable(type);
        if (device != null) {
            device.setId(id);
            device.setName(name);
            device.setType(type);
            device.setDeviceId(deviceId);
            device.setRoomId(roomId);
            device.setScheduleId(scheduleId);
            device.setCapabilitiesStr(capabilitiesStr);
            device.setPropertiesStr(propertiesStr);
            device.setStatusStr(statusStr);
        }
        return device;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public int getType() {
        return type;
    }

    /**
     * Hashes id alone, which matches equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * The default hooks create empty objects, and subclasses override them to preload keys. They
     * run from getObject, and from toObject whenever the matching stored string is empty.
     */
    protected void initCapabilities() {
        capabilities = new JSONObject();
    }

    protected void initProperties() {
        properties = new JSONObject();
    }

    protected void initStatus() {
        status = new JSONObject();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCapabilitiesStr(String capabilitiesStr) {
        this.capabilitiesStr = capabilitiesStr;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPropertiesStr(String propertiesStr) {
        this.propertiesStr = propertiesStr;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Parses each stored string into its JSON field, or resets that field to the subclass default
     * when the string is null or empty. All three steps share one try block: if capabilitiesStr
     * fails to parse, properties and status keep their earlier values, and the exception is only
     * printed.
     */
    public void toObject() {
        try {
            if (!TextUtils.isEmpty(capabilitiesStr)) {
                capabilities = new JSONObject(capabilitiesStr);
            } else {
                initCapabilities();
            }
            if (!TextUtils.isEmpty(propertiesStr)) {
                properties = new JSONObject(propertiesStr);
            } else {
                initProperties();
            }
            if (!TextUtils.isEmpty(statusStr)) {
                status = new JSONObject(statusStr);
            } else {
                initStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
