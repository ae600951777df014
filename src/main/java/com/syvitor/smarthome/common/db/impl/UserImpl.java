/*
 * Stores User objects in the t_user table and maps rows back into User instances through the
 * inherited database field. insert writes every column, and the two readers map all of them back,
 * one filtered to type 1. updateUser changes only a subset of columns, keyed by userId. The
 * expired and scenePermission flags are stored as 1 or 0 and read back as true only for 1. Readers
 * print any exception, return the rows read so far, and close the cursor in finally.
 */
package com.syvitor.smarthome.common.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserImpl extends BaseImpl<User> {
	public UserImpl(Context context) {
		super(context);
	}

	@Override
	public long insert(User data) {
		// A null user writes nothing and returns -1.
		if (data == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("userId", data.getUserId());
		values.put("name", data.getName());
		values.put("type", data.getType());
		values.put("mobile", data.getMobile());
		values.put("email", data.getEmail());
		values.put("headUrl", data.getHeadUrl());
		values.put("expireTime", data.getExpireTime());
		// Booleans become 1 or 0 here, and the readers compare against 1 to turn them back.
		values.put("expired", data.isExpired() ? 1 : 0);
		values.put("scenePermission", data.hasScenePermission() ? 1 : 0);
		values.put("rooms", data.getRooms());
		return database.insert("t_user", null, values);
	}

	public List<User> getAll() {
		List<User> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			String sql = "select * from t_user";
			cursor = database.rawQuery(sql, null);
			// If a read throws partway through, the catch keeps the users already added, so the
			// list can be partial.
			while (cursor.moveToNext()) {
				User user = new User();
				user.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
				user.setName(cursor.getString(cursor.getColumnIndex("name")));
				user.setType(cursor.getInt(cursor.getColumnIndex("type")));
				user.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
				user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
				user.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
				user.setExpireTime(cursor.getString(cursor.getColumnIndex("expireTime")));
				user.setExpired(cursor.getInt(cursor.getColumnIndex("expired")) == 1);
				user.setScenePermission(cursor.getInt(cursor.getColumnIndex("scenePermission")) == 1);
				user.setRooms(cursor.getString(cursor.getColumnIndex("rooms")));
				list.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public List<User> getAdminUsers() {
		List<User> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			String sql = "select * from t_user where type=?";
			// Only rows whose type equals 1 are returned. The row mapping below repeats getAll's,
			// so a new column has to be added in both places.
			String[] params = {String.valueOf(1)};
			cursor = database.rawQuery(sql, params);
			while (cursor.moveToNext()) {
				User user = new User();
				user.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
				user.setName(cursor.getString(cursor.getColumnIndex("name")));
				user.setType(cursor.getInt(cursor.getColumnIndex("type")));
				user.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
				user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
				user.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
				user.setExpireTime(cursor.getString(cursor.getColumnIndex("expireTime")));
				user.setExpired(cursor.getInt(cursor.getColumnIndex("expired")) == 1);
				user.setScenePermission(cursor.getInt(cursor.getColumnIndex("scenePermission")) == 1);
				user.setRooms(cursor.getString(cursor.getColumnIndex("rooms")));
				list.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public int updateUser(User data) {
		// A null user updates nothing and reports 0 rows.
		if (data == null) {
			return 0;
		}
		// Only type, expireTime, scenePermission and rooms change; name, mobile, email, headUrl
		// and expired keep their stored values.
		ContentValues values = new ContentValues();
		values.put("type", data.getType());
		values.put("expireTime", data.getExpireTime());
		values.put("scenePermission", data.hasScenePermission() ? 1 : 0);
		values.put("rooms", data.getRooms());
		String whereClause = "userId=?";
		String[] whereArgs = {String.valueOf(data.getUserId())};
		return database.update("t_user", values, whereClause, whereArgs);
	}

	public int deleteUser(int userId) {
		String whereClause = "userId=?";
		String[] whereArgs = {String.valueOf(userId)};
		// Returns the count of deleted rows, which is 0 when no row has that userId.
		return database.delete("t_user", whereClause, whereArgs);
	}

	public int clearUsers() {
		// A null where clause and null args delete every row of t_user.
		return database.delete("t_user", null, null);
	}
}
