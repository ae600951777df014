/*
 * Reads and writes device rows in the t_device table through the database handle from BaseImpl,
 * and turns each row into a Device bean. Each query method follows one pattern. It runs a
 * parameterised query and copies the columns into a bean: either the one Device.getSerializable
 * picks from the type value, or a fixed subclass for the single-type queries. It calls toObject()
 * once the capability and property strings are set, and it closes the cursor in finally.
 * Room-scoped queries can expand a house-level Room to every room on its floor through RoomImpl,
 * and some attach schedules from ScheduleImpl.
 */
package com.syvitor.smarthome.device.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.syvitor.smarthome.common.db.impl.BaseImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.device.bean.CameraDevice;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.NotifyDevice;
import com.syvitor.smarthome.device.bean.ScheduleDevice;

import java.util.ArrayList;
import java.util.List;

import app.model.Room;

/**
 * @explain 获取数据库接口实现类
 */
public class DeviceImpl extends BaseImpl<Device> {

    public DeviceImpl(Context context) {
        super(context);
    }

    /**
     * Passing no where clause removes every row of t_device; the return value is the number of
     * rows deleted.
     */
    public int deleteAll(){
        return database.delete("t_device",null,null);
    }

    /**
     * Returns -1 for null input, the same value SQLiteDatabase.insert gives on failure, and
     * otherwise the new row id.
     */
    @Override
    public long insert(Device device){
        if (device == null)
            return -1;
        ContentValues values = new ContentValues();
        // The bean's id is written as the id column, which getDevice and updateProperties later
        // match on. deviceId is a separate column, matched by updateSchedule, clearSchedule and
        // updatePropertiesByDeviceId.
        values.put("id",device.getId());
        values.put("name",device.getName());
        values.put("type",device.getType());
        values.put("deviceId",device.getDeviceId());
        values.put("roomId",device.getRoomId());
        values.put("scheduleId",device.getScheduleId());
        // Capabilities and properties are stored in string form under the key capabilites. Every
        // reader below uses that same spelling, so this key must stay in step with them.
        values.put("capabilites",device.getCapabilitiesStr());
        values.put("properties",device.getPropertiesStr());
        return database.insert("t_device",null,values);
    }

    /**
     * Matches on the deviceId column, not id, so every row sharing that deviceId is changed. The
     * result is the number of rows updated, 0 when none match.
     */
    public int updateSchedule(int deviceId,int scheduleId){
        ContentValues values = new ContentValues();
        values.put("scheduleId",scheduleId);
        return database.update("t_device",values,"deviceId=?",new String[]{String.valueOf(deviceId)});
    }

    /**
     * Writes 0 as scheduleId. The room queries below only load a schedule when scheduleId is
     * greater than 0, so 0 reads as having no schedule.
     */
    public int clearSchedule(int deviceId){
        ContentValues values = new ContentValues();
        values.put("scheduleId",0);
        return database.update("t_device",values,"deviceId=?",new String[]{String.valueOf(deviceId)});
    }

    /**
     * Looks a device up by its id column. Returns null when no row matches, when getSerializable
     * gives no bean for the stored type, or when the read throws.
     */
    public Device getDevice(int id){
        Device device = null;
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select * from t_device where id =?",new String[]{String.valueOf(id)});
            // Only the first row is read, and scheduleId is not copied onto the bean here.
            if (cursor.moveToFirst()){
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));
                device = Device.getSerializable(type);
                if (device != null){
                    device.setId(id);
                    device.setName(name);
                    device.setType(type);
                    device.setDeviceId(deviceId);
                    device.setRoomId(roomId);
                    device.setCapabilitiesStr(capabilities);
                    device.setPropertiesStr(properties);
                    // toObject is called only after setCapabilitiesStr and setPropertiesStr, the
                    // order every reader in this class keeps.
                    device.toObject();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return device;
    }

    /**
     * Returns every row with type 69, across all rooms, as a CameraDevice built directly rather
     * than through getSerializable. An exception stops the loop and returns the devices read so
     * far.
     */
    public List<CameraDevice> getGatewayDevices(){
        List<CameraDevice> gatewayDevices = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select * from t_device where type=?",new String[]{String.valueOf(69)});
            while (cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));

                CameraDevice cameraDevice = new CameraDevice();
                cameraDevice.setId(id);
                cameraDevice.setName(name);
                cameraDevice.setType(type);
                cameraDevice.setDeviceId(deviceId);
                cameraDevice.setRoomId(roomId);
                cameraDevice.setCapabilitiesStr(capabilities);
                cameraDevice.setPropertiesStr(properties);
                cameraDevice.toObject();
                gatewayDevices.add(cameraDevice);
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return gatewayDevices;
    }

    /**
     * Matches roomId exactly, with no floor expansion and no type filter. Rows whose type gives no
     * bean from getSerializable are dropped. A null room throws inside the try, so the caller gets
     * an empty list.
     */
    public List<Device> getDevicesByRoom(Room room){
        List<Device> deviceList = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select * from t_device where roomId =? ",new String[]{String.valueOf(room.getRoomId())});
            while (cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));
                Device device = Device.getSerializable(type);
                if (device != null){
                    device.setId(id);
                    device.setName(name);
                    device.setType(type);
                    device.setDeviceId(deviceId);
                    device.setRoomId(roomId);
                    device.setCapabilitiesStr(capabilities);
                    device.setPropertiesStr(properties);
                    device.toObject();
                    deviceList.add(device);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return deviceList;
    }

    /**
     * 获取房间内可显示的设备（不含类型69、92、93及子类型为6的设备）
     */
    public List<Device> getVisibleDevicesByRoom(Room room){
        // Rows come back ordered by type, then deviceId. Unlike getDevicesByRoom, scheduleId is
        // copied here, though the Schedule object itself is not loaded.
        List<Device> deviceList = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select * from t_device where roomId =?  order by type,deviceId",new String[]{String.valueOf(room.getRoomId())});

            // One DeviceTypeImpl serves the whole loop. Each row that passes the type check costs
            // one extra t_device_type lookup through getDeviceType.
            DeviceTypeImpl deviceTypeImpl = new DeviceTypeImpl(context);
            while (cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));

                int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));
                // The type test comes first, so the sub-type lookup is never run for types 69, 92
                // and 93.
                if (type != 69 && type != 92&&type !=93){
                    if (6 != deviceTypeImpl.getDeviceType(type).getSubId()){
                        Device device = Device.getSerializable(type);
                        if (device != null){
                            device.setId(id);
                            device.setName(name);
                            device.setType(type);
                            device.setDeviceId(deviceId);
                            device.setRoomId(roomId);

                            device.setScheduleId(scheduleId);
                            device.setCapabilitiesStr(capabilities);
                            device.setPropertiesStr(properties);
                            device.toObject();
                            deviceList.add(device);
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return deviceList;
    }

    /**
     * 根据楼层或房间获取指定设备类型表示
     */
    public List<Device> getDevicesByRoomAndType(Room room,int type){
        // Builds an IN list of room ids. A house-level room expands to every room RoomImpl returns
        // for its floor; any other room contributes only its own id. Rows with a positive
        // scheduleId get their Schedule attached.
        List<Device> deviceList = new ArrayList<>();
        Cursor cursor = null;
        try{
            StringBuilder roomIdStr = new StringBuilder();
            String[] params;
            if(room.isHouse()){
                // 整层时匹配该楼层下所有房间
                List<Room> rooms = new RoomImpl(context).getRooms(room.getFloorId());
                // One slot per room plus a last slot for type, because the type placeholder comes
                // after the IN list in the SQL and parameters bind in order. For rooms 3 and 5
                // this gives " in(?,?)" with params {"3","5",type}.
                params = new String[rooms.size()+1];
                roomIdStr.append(" in(");
                for(int i=0;i<rooms.size();i++){
                    params[i] = String.valueOf(rooms.get(i).getRoomId());
                    // A comma follows every placeholder except the last, so n rooms give n
                    // question marks and n-1 commas.
                    if(i < rooms.size()-1){
                        roomIdStr.append("?");
                        roomIdStr.append(",");
                    }else{
                        roomIdStr.append("?");
                    }
                }
                roomIdStr.append(")");
                params[rooms.size()] = String.valueOf(type);
            }else{
                // A single room still uses the IN form, so one SQL template serves both branches,
                // and its parameter order is again room id first, type second.
                roomIdStr.append(" in(?)");
                params = new String[]{String.valueOf(room.getRoomId()),String.valueOf(type)};
            }
            String sql = "select * from t_device where roomId"+roomIdStr.toString()+" and type=? order by roomId,deviceId";
            cursor = database.rawQuery(sql,params);
            // Created once before the loop and reused for every schedule lookup in it.
            ScheduleImpl scheduleImpl = new ScheduleImpl(context);
            while (cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type1 = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
                int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));

                Device device = Device.getSerializable(type1);
                Log.e("device",name);
                device.setId(id);
                device.setName(name);
                device.setType(type1);
                device.setDeviceId(deviceId);
                device.setRoomId(roomId);
                device.setScheduleId(scheduleId);
                // Only positive ids are looked up, so rows reset by clearSchedule get no Schedule
                // object.
                if(device.getScheduleId() > 0){
                    device.setSchedule(scheduleImpl.getSchedule(device.getScheduleId()));
                }
                device.setCapabilitiesStr(capabilities);
                device.setPropertiesStr(properties);
                device.toObject();
                deviceList.add(device);
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return deviceList;
    }

    /**
     * 根据楼层或房间获取指定设备子类型的列表
     */
    public List<Device> getDevicesByRoomAndSubType(Room room,int subId){
        // Uses the same room expansion as getDevicesByRoomAndType, but filters by sub-type through
        // a join. device.type must equal a t_device_type id whose subId equals the requested
        // sub-type id.
        List<Device> deviceList = new ArrayList<>();
        ScheduleImpl scheduleImpl = new ScheduleImpl(context);
        Cursor cursor = null;
        try{
            StringBuilder roomIdStr = new StringBuilder();
            String[] params;
            if(room.isHouse()){
                // 整层时匹配该楼层下所有房间
                List<Room> rooms = new RoomImpl(context).getRooms(room.getFloorId());
                params = new String[rooms.size()+1];
                roomIdStr.append(" in(");
                for(int i=0;i<rooms.size();i++){
                    params[i] = String.valueOf(rooms.get(i).getRoomId());
                    if(i < rooms.size()-1){
                        roomIdStr.append("?");
                        roomIdStr.append(",");
                    }else{
                        roomIdStr.append("?");
                    }
                }
                roomIdStr.append(")");
                // subId takes the last slot because subType.id=? follows the IN list in the SQL
                // text.
                params[rooms.size()] = String.valueOf(subId);
            }else{
                roomIdStr.append(" in(?)");
                params = new String[]{String.valueOf(room.getRoomId()), String.valueOf(subId)};
            }
            // Only device.* is selected. The column names read below, such as id and name,
            // therefore resolve to t_device columns and not to the id and name of t_device_type.
            // Order is room, then type, then deviceId.
            String sql = "select device.* "+
                    " from t_device device,t_device_type deviceType,t_sub_device_type subType"+
                    " where roomId"+roomIdStr.toString()+" and subType.id =? "+
                    " and device.type =  deviceType.id and deviceType.subId =  subType.id "+
                    "order by device.roomId,device.type,device.deviceId";
            cursor = database.rawQuery(sql,params);

            while (cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
                int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));
                // Types 69, 92 and 93 are skipped after the query rather than in the SQL, so they
                // still count toward the rows the cursor walks.
                if (type == 69 || type==92 || type==93)
                    continue;
                Device device = Device.getSerializable(type);
                if (device != null){
                    device.setId(id);
                    device.setName(name);
                    device.setType(type);
                    device.setDeviceId(deviceId);
                    device.setRoomId(roomId);
                    device.setScheduleId(scheduleId);
                    if (device.getScheduleId() > 0){
                        device.setSchedule(scheduleImpl.getSchedule(device.getScheduleId()));
                    }
                    device.setCapabilitiesStr(capabilities);
                    device.setPropertiesStr(properties);
                    device.toObject();
                    deviceList.add(device);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return deviceList;
    }

    /**
     * Returns every row with type 93, across all rooms, as a NotifyDevice. scheduleId is not read.
     * An exception returns the devices read so far.
     */
    public List<NotifyDevice> getSensorDevices(){
        List<NotifyDevice> sensors = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select * from t_device where type=?",new String[]{String.valueOf(93)});
            while (cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));

                NotifyDevice cameraDevice = new NotifyDevice();
                cameraDevice.setId(id);
                cameraDevice.setName(name);
                cameraDevice.setType(type);
                cameraDevice.setDeviceId(deviceId);
                cameraDevice.setRoomId(roomId);
                cameraDevice.setCapabilitiesStr(capabilities);
                cameraDevice.setPropertiesStr(properties);
                cameraDevice.toObject();
                sensors.add(cameraDevice);
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return sensors;
    }

    /**
     * Returns every row with type 92, across all rooms, as a ScheduleDevice, without reading
     * scheduleId. An exception returns the devices read so far.
     */
    public List<ScheduleDevice> getCurtainDevices(){
        List<ScheduleDevice> curtainDevices = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("select * from t_device where type=?",new String[]{String.valueOf(92)});
            while (cursor.moveToNext()){

                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
                int roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
                String capabilities = cursor.getString(cursor.getColumnIndex("capabilites"));
                String properties = cursor.getString(cursor.getColumnIndex("properties"));

                ScheduleDevice cameraDevice = new ScheduleDevice();
                cameraDevice.setId(id);
                cameraDevice.setName(name);
                cameraDevice.setType(type);
                cameraDevice.setDeviceId(deviceId);
                cameraDevice.setRoomId(roomId);
                cameraDevice.setCapabilitiesStr(capabilities);
                cameraDevice.setPropertiesStr(properties);
                cameraDevice.toObject();
                curtainDevices.add(cameraDevice);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return curtainDevices;
    }

    /**
     * Writes the string form of device.properties to the row whose id matches device.getId() and
     * returns the rows changed. There is no catch, so a null device or null properties throws to
     * the caller.
     */
    public int updateProperties(Device device){
        ContentValues values = new ContentValues();
        values.put("properties",device.properties.toString());
        return database.update("t_device", values, "id=?", new String[]{String.valueOf(device.getId())});
    }

    /**
     * Stores the given string as is on every row with this deviceId; nothing is parsed or checked.
     * Returns the number of rows changed.
     */
    public int updatePropertiesByDeviceId(int deviceId,String properties){
        ContentValues values = new ContentValues();
        values.put("properties",properties);
        return database.update("t_device", values, "deviceId=?", new String[]{String.valueOf(deviceId)});
    }

}
