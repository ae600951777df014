/*
 * Stores and lists homes in the t_home table. insert maps a Home's id, name, host, ip, port and
 * MAC address to columns, deleteAll clears the table, and getHomes reads every row back into Home
 * objects.
 */
package com.syvitor.smarthome.common.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.model.Home;

public class HomeImpl extends BaseImpl<Home> {
    public HomeImpl(Context context) {
        super(context);
    }

    public int deleteAll() {
        // A null where clause removes every home row and returns how many were deleted.
        return database.delete("t_home", null, null);
    }

    @Override
    public long insert(Home home) {
        if (home == null) {
            // A null home writes nothing and returns -1, matching the failure value of
            // SQLiteDatabase.insert.
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("homeId", home.getHomeId());
        // The model's name goes into the homeName column, and getHomes reads it back from that
        // same column.
        values.put("homeName", home.getName());
        values.put("hostId", home.getHostId());
        values.put("ip", home.getIp());
        values.put("port", home.getPort());
        values.put("macAddress", home.getMacAddress());
        return database.insert("t_home", null, values);
    }

    /**
     * 获取所有下面的所有家
     */
    public List<Home> getHomes() {
        List<Home> homes = new ArrayList<Home>();
        Cursor cursor = null;
        try {
            // There is no order by clause, so homes come back in whatever order SQLite yields.
            String sql = "select * from t_home";
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Home home = new Home();
                home.setHomeId(cursor.getInt(cursor.getColumnIndex("homeId")));
                home.setName(cursor.getString(cursor.getColumnIndex("homeName")));
                home.setHostId(cursor.getInt(cursor.getColumnIndex("hostId")));
                home.setIp(cursor.getString(cursor.getColumnIndex("ip")));
                home.setPort(cursor.getInt(cursor.getColumnIndex("port")));
                home.setMacAddress(cursor.getString(cursor.getColumnIndex("macAddress")));

                homes.add(home);
            }
        } catch (Exception e) {
            // Errors are printed and the homes read before the failure are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return homes;
    }
}
