/*
 * Writes and reads rows of the t_floor table. insert maps a Floor's id, name and sort to columns,
 * and deleteAll empties the table. Both readers return floors in ascending sort order.
 * getFloorsWithRooms also fills each floor with its rooms through RoomImpl, running one room query
 * per floor while the floor cursor is still open.
 */
package com.syvitor.smarthome.common.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.model.Floor;

public class FloorImpl extends BaseImpl<Floor> {

    public FloorImpl(Context context) {
        super(context);
    }

    public int deleteAll() {
        // A null where clause deletes every row; the return value is the number of rows removed.
        return database.delete("t_floor", null, null);
    }

    @Override
    public long insert(Floor floor) {
        if (floor == null) {
            // A null floor returns -1, the same value that SQLiteDatabase.insert returns on
            // failure, so callers can test for both the same way.
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("floorId", floor.getFloorId());
        values.put("name", floor.getName());
        values.put("sort", floor.getSort());
        return database.insert("t_floor", null, values);
    }

    /**
     * 获取家下面的所有楼层
     */
    public List<Floor> getFloors() {
        List<Floor> floors = new ArrayList<Floor>();
        Cursor cursor = null;
        try {
            // The sort column only orders the rows; it is not copied back onto the Floor objects.
            String sql = "select * from t_floor order by sort";
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Floor floor = new Floor();
                floor.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));
                floor.setName(cursor.getString(cursor.getColumnIndex("name")));

                floors.add(floor);
            }
        } catch (Exception e) {
            // A query error is printed and the floors read so far are returned, so a caller can't
            // tell a failure from an empty table.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return floors;
    }

    /**
     * 获取家下面的所有楼层
     */
    public List<Floor> getFloorsWithRooms() {
        List<Floor> floors = new ArrayList<Floor>();
        Cursor cursor = null;
        try {
            String sql = "select * from t_floor order by sort";
            cursor = database.rawQuery(sql, null);
            // One RoomImpl serves every floor in the loop.
            RoomImpl roomImpl = new RoomImpl(context);
            while (cursor.moveToNext()) {
                Floor floor = new Floor();
                floor.setFloorId(cursor.getInt(cursor.getColumnIndex("floorId")));
                floor.setName(cursor.getString(cursor.getColumnIndex("name")));
                // The floor id read from the row filters the rooms only when it is positive;
                // whole-house rows are left out.
                floor.setRooms(roomImpl.getRooms(floor.getFloorId()));

                floors.add(floor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return floors;
    }
}
