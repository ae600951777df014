/*
 * Reads and writes device type rows in t_device_type, each holding an id, a name and a subId that
 * groups types into sub-types. getDeviceType resolves a single type, and
 * DeviceImpl.getVisibleDevicesByRoom uses it to check subId. getDeviceTypesWithDevices goes the
 * other way, calling DeviceImpl.getDevicesByRoomAndType for each type, so the two classes query
 * each other.
 */
package com.syvitor.smarthome.device.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syvitor.smarthome.common.db.impl.BaseImpl;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;

import java.util.ArrayList;
import java.util.List;

import app.model.Room;

/**
 * @explain 获取数据信息
 */
public class DeviceTypeImpl extends BaseImpl<DeviceType> {

    public DeviceTypeImpl(Context context) {
        super(context);
    }

    /**
     * Deletes every row of t_device_type and returns the number removed.
     */
    public int deleteAll(){
        return database.delete("t_device_type",null,null);
    }

    /**
     * Returns -1 for null input, otherwise the row id that SQLiteDatabase.insert returns.
     */
    @Override
    public long insert(DeviceType deviceType){
        if (deviceType == null)
            return -1;
        ContentValues values = new ContentValues();
        values.put("id",deviceType.getId());
        values.put("name",deviceType.getName());
        values.put("subId",deviceType.getSubId());
        return database.insert("t_device_type",null,values);

    }

    /**
     * 通过id获取设备类型表示
     */
    public DeviceType getDeviceType(int deviceTypeId){
        // Returns null when no row has this id or the query throws. The id set on the result is
        // the argument, not a value read from the row.
        Cursor cursor = null;
        DeviceType deviceType = null;
        try {
            cursor = database.rawQuery("select * from t_device_type where id =? ",new String[]{String.valueOf(deviceTypeId)});

            if (cursor.moveToNext()){
                deviceType = new DeviceType();
                deviceType.setId(deviceTypeId);
                deviceType.setName(cursor.getString(cursor.getColumnIndex("name")));
                deviceType.setSubId(cursor.getInt(cursor.getColumnIndex("subId")));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return deviceType;
    }

    /**
     * 根据设备子类型id获取设备设备列表
     * @param room：楼层或房间
     * @param subTypeId：子类型id
     */
    public List<DeviceType> getDeviceTypesWithDevices(Room room, int subTypeId){
        // Runs one getDevicesByRoomAndType query per matching type, so cost grows with the number
        // of types in the sub-type. Types with no devices in the room or floor are dropped, so an
        // empty list means none of the sub-type's types has a device there.
        List<DeviceType> deviceTypeList = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select * from t_device_type where subId =?  and id <> 69 and id <> 92 and id<>93 order by id",new String[]{String.valueOf(subTypeId)});
            DeviceImpl deviceImpl = new DeviceImpl(context);
            while (cursor.moveToNext()){
                DeviceType deviceType = new DeviceType();
                deviceType.setId(cursor.getInt(cursor.getColumnIndex("id")));
                deviceType.setName(cursor.getString(cursor.getColumnIndex("name")));
                deviceType.setSubId(subTypeId);
                List<Device> devices = deviceImpl.getDevicesByRoomAndType(room,deviceType.getId());
                deviceType.setDevices(devices);
                if (devices != null && devices.size() > 0){
                    deviceTypeList.add(deviceType);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return deviceTypeList;
    }

}
