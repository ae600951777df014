/*
 * Reads and writes the t_room table and builds Room objects with linked data from the device, sub
 * device type and scene classes. A row with isHouse = 1 marks a whole-house entry: getRooms and
 * getRoomsWithDevices skip it, while the sub-type, device-group and scene listings hold it back
 * and put it first. Five of the readers filter by floorId only when it is positive and order rows
 * by sort. Errors are printed and swallowed, except in getRoom and getHouseRoomId, which rethrow
 * them.
 */
package com.syvitor.smarthome.common.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.device.db.impl.SubDeviceTypeImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.Room;

public class RoomImpl extends BaseImpl<Room> {

    public RoomImpl(Context context) {
        super(context);
    }

    public int deleteAll() {
        // Whole-house rows are deleted along with ordinary rooms.
        return database.delete("t_room", null, null);
    }

    @Override
    public long insert(Room room) {
        if (room == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("roomId", room.getRoomId());
        values.put("name", room.getName());
        // Readers treat a room as whole-house only when this column reads back as 1.
        values.put("isHouse", room.isHouse());
        values.put("floorId", room.getFloorId());
        // sort is stored only to order the queries below; no reader copies it onto a Room.
        values.put("sort", room.getSort());
        return database.insert("t_room", null, values);
    }

    public List<Room> getRooms(int floorId) {
        List<Room> rooms = new ArrayList<Room>();
        Cursor cursor = null;
        try {
            String sql = "select * from t_room";
            String[] args = null;
            // A floorId of 0 or less selects rooms on every floor; for example, floorId 3 builds
            // "select * from t_room where floorId=? order by sort" with the argument "3".
            if (floorId > 0) {
                sql += " where " + "floorId" + "=?";
                args = new String[]{String.valueOf(floorId)};
            }
            sql += " order by sort";
            cursor = database.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                int isHouse = cursor.getInt(cursor.getColumnIndex("isHouse"));
                // Whole-house rows are dropped here, so the list holds only real rooms.
                if (isHouse == 1) {
                    continue;
                }
                Room room = new Room();
                room.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
                room.setName(cursor.getString(cursor.getColumnIndex("name")));
                room.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));

                rooms.add(room);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rooms;
    }

    public Room getRoom(int roomId) {
        Room room = null;
        Cursor cursor = null;
        try {
            String sql = "select * from t_room where roomId =?";
            cursor = database.rawQuery(sql, new String[]{String.valueOf(roomId)});
            // Only the first matching row is read; no match leaves the result null.
            if (cursor.moveToFirst()) {
                room = new Room();
                room.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
                room.setName(cursor.getString(cursor.getColumnIndex("name")));
                room.setHouse(cursor.getInt(cursor.getColumnIndex("isHouse")) == 1);
                room.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and then passed on to the caller; the finally block still
            // closes the cursor.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return room;
    }

    /**
     * 获取房间列表及房间下的设备子类型
     */
    public List<Room> getRoomsWithSubDeviceTypes(int floorId) {
        List<Room> rooms = new ArrayList<Room>();
        Cursor cursor = null;
        // If several whole-house rows match, for example when floorId is 0 and spans many floors,
        // only the last one in sort order is kept.
        Room houseRoom = null;
        try {
            String sql = "select * from t_room";
            String[] args = null;
            if (floorId > 0) {
                sql += " where " + "floorId" + "=?";
                args = new String[]{String.valueOf(floorId)};
            }
            sql += " order by sort";
            cursor = database.rawQuery(sql, args);
            SubDeviceTypeImpl subDeviceTypeImpl = new SubDeviceTypeImpl(context);
            while (cursor.moveToNext()) {
                Room room = new Room();
                room.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
                room.setName(cursor.getString(cursor.getColumnIndex("name")));
                room.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));

                boolean isHouse = cursor.getInt(cursor.getColumnIndex("isHouse")) == 1;
                room.setHouse(isHouse);
                if (isHouse) {
                    houseRoom = room;
                } else {
                    // The whole-house row gets no lookup of its own; its types are built from the
                    // other rooms after the loop.
                    room.setSubDeviceTypes(subDeviceTypeImpl.listByRoom(room));
                    rooms.add(room);
                }
            }

            if (houseRoom != null) {
                // the whole-house entry gets the sub device types of all rooms, without duplicates
                Map<Integer, SubDeviceType> deviceTypeMap = new HashMap<Integer, SubDeviceType>();
                for (Room room : rooms) {
                    for (SubDeviceType deviceType : room.getSubDeviceTypes()) {
                        // Keying by id removes duplicates; for example, rooms with ids {1,7} and
                        // {7,2} give {1,7,2}, and id 7 keeps the object from the later room.
                        deviceTypeMap.put(deviceType.getId(), deviceType);
                    }
                }

                List<SubDeviceType> houseTypes = new ArrayList<SubDeviceType>();
                houseTypes.addAll(deviceTypeMap.values());
                // Sorts ascending by getSort; with sorts 3 and 1, the comparison gives 2, so the
                // type with sort 1 comes first.
                Collections.sort(houseTypes, new Comparator<SubDeviceType>() {
                    @Override
                    public int compare(SubDeviceType lhs, SubDeviceType rhs) {
                        return lhs.getSort() - rhs.getSort();
                    }
                });
                houseRoom.setSubDeviceTypes(houseTypes);
                // Putting it at index 0 makes the whole-house entry lead the list, ahead of the
                // rooms in sort order.
                rooms.add(0, houseRoom);
            }
        } catch (Exception e) {
            // On an error, the rooms built so far are returned, and the whole-house entry may be
            // missing.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rooms;
    }

    /**
     * 获取房间列表及房间下的设备子类型
     */
    public List<Room> getRoomsWithDeviceGroups(int floorId) {
        List<Room> rooms = new ArrayList<Room>();
        Cursor cursor = null;
        Room houseRoom = null;
        try {
            String sql = "select * from t_room";
            String[] args = null;
            if (floorId > 0) {
                sql += " where " + "floorId" + "=?";
                args = new String[]{String.valueOf(floorId)};
            }
            sql += " order by sort";
            cursor = database.rawQuery(sql, args);
            DeviceImpl deviceImpl = new DeviceImpl(context);
            while (cursor.moveToNext()) {
                Room room = new Room();
                room.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
                room.setName(cursor.getString(cursor.getColumnIndex("name")));
                room.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));

                room.setHouse(cursor.getInt(cursor.getColumnIndex("isHouse")) == 1);

                // Groups are built in the fixed id order 1, 7, 2, 3, 5, 4 with fixed display
                // names. A group is added only when its query returns at least one device, so a
                // room can end up with an empty list.
                List<SubDeviceType> groups = new ArrayList<SubDeviceType>();
                List<Device> devices;

                // Unlike getRoomsWithSubDeviceTypes, the whole-house row runs its own per-room
                // device queries here instead of merging the other rooms.
                devices = deviceImpl.getDevicesByRoomAndSubType(room, 1);//灯光组
                if (devices != null && devices.size() > 0) {
                    SubDeviceType group = new SubDeviceType();
                    group.setId(1);
                    group.setName("灯光");
                    group.setDevices(devices);
                    groups.add(group);
                }

                devices = deviceImpl.getDevicesByRoomAndSubType(room, 7);//窗帘
                if (devices != null && devices.size() > 0) {
                    SubDeviceType group = new SubDeviceType();
                    group.setId(7);
                    group.setName("窗帘");
                    group.setDevices(devices);
                    groups.add(group);
                }

                devices = deviceImpl.getDevicesByRoomAndSubType(room, 2);//环境类
                if (devices != null && devices.size() > 0) {
                    SubDeviceType group = new SubDeviceType();
                    group.setId(2);
                    group.setName("环境");
                    group.setDevices(devices);
                    groups.add(group);
                }

                devices = deviceImpl.getDevicesByRoomAndSubType(room, 3);//影音类
                if (devices != null && devices.size() > 0) {
                    SubDeviceType group = new SubDeviceType();
                    group.setId(3);
                    group.setName("影音");
                    group.setDevices(devices);
                    groups.add(group);
                }

                devices = deviceImpl.getDevicesByRoomAndSubType(room, 5);

                if (devices != null && devices.size() > 0) {
                    SubDeviceType group = new SubDeviceType();
                    group.setId(5);
                    group.setName("智能单品");
                    group.setDevices(devices);
                    groups.add(group);
                }

                devices = deviceImpl.getDevicesByRoomAndSubType(room, 4);//安防类
                if (devices != null && devices.size() > 0) {
                    SubDeviceType group = new SubDeviceType();
                    group.setId(4);
                    group.setName("安防");
                    group.setDevices(devices);
                    groups.add(group);
                }

                room.setSubDeviceTypes(groups);

                // Only the last whole-house row is kept, and it goes to the front after the loop.
                if (room.isHouse()) {
                    houseRoom = room;
                } else {
                    rooms.add(room);
                }
            }

            if (houseRoom != null) {
                rooms.add(0, houseRoom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rooms;
    }

    /**
     * 获取房间列表及房间下的设备列表
     */
    public List<Room> getRoomsWithDevices(int floorId) {
        List<Room> rooms = new ArrayList<Room>();
        Cursor cursor = null;
        try {
            String sql = "select * from t_room";
            String[] args = null;
            if (floorId > 0) {
                sql += " where " + "floorId" + "=?";
                args = new String[]{String.valueOf(floorId)};
            }
            sql += " order by sort";
            cursor = database.rawQuery(sql, args);
            DeviceImpl deviceImpl = new DeviceImpl(context);
            while (cursor.moveToNext()) {
                int isHouse = cursor.getInt(cursor.getColumnIndex("isHouse"));
                // Whole-house rows are skipped, so no device lookup runs for them.
                if (isHouse == 1) {
                    continue;
                }
                Room room = new Room();
                room.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
                room.setName(cursor.getString(cursor.getColumnIndex("name")));
                room.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));
                // Each room triggers one device query while the room cursor is still open.
                room.setDevices(deviceImpl.getDevicesByRoom(room));
                rooms.add(room);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rooms;
    }

    /**
     * 获取房间列表及房间下的场景列表
     */
    public List<Room> getRoomsWithScenes(int floorId) {
        List<Room> rooms = new ArrayList<Room>();
        Cursor cursor = null;
        Room houseRoom = null;
        try {
            String sql = "select * from t_room";
            String[] args = null;
            if (floorId > 0) {
                sql += " where " + "floorId" + "=?";
                args = new String[]{String.valueOf(floorId)};
            }
            sql += " order by sort";
            cursor = database.rawQuery(sql, args);
            SceneImpl sceneImpl = new SceneImpl(context);
            while (cursor.moveToNext()) {
                Room room = new Room();
                room.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
                room.setName(cursor.getString(cursor.getColumnIndex("name")));
                room.setHouse(cursor.getInt(cursor.getColumnIndex("isHouse")) == 1);
                room.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));
                // The whole-house row also gets its own scene lookup before it is set aside.
                room.setScenes(sceneImpl.getRoomSceneList(room));
                if (room.isHouse()) {
                    houseRoom = room;
                } else {
                    rooms.add(room);
                }
            }

            if (houseRoom != null) {
                rooms.add(0, houseRoom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rooms;
    }

    public int getHouseRoomId(int floorId) {
        int roomId = 0;
        Cursor cursor = null;
        try {
            // floorId is always bound, even when it is 0, so this reads only that floor's
            // whole-house row; the first match wins, and 0 is returned if there is none.
            String sql = "select roomId from t_room where floorId =? and isHouse = 1";
            cursor = database.rawQuery(sql, new String[]{String.valueOf(floorId)});
            if (cursor.moveToFirst()) {
                roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return roomId;
    }

    public int updateName(int roomId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Returns the number of rows changed, which is 0 when the roomId does not exist.
        return database.update("t_room", values, "roomId=?", new String[]{String.valueOf(roomId)});
    }
}
