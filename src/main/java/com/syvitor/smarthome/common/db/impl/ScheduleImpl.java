/*
 * Stores Schedule objects in the t_schedule table and reads them back through the inherited
 * database field. insert writes every column, while the update methods write only subsets keyed by
 * scheduleId or hostScheduleId, and the three readers map the same columns back field by field.
 * The isOpen flag is stored as 1 or 0 and read back as true only when the stored value is 1.
 * Readers catch any exception, print it and return what they have so far, closing the cursor in
 * finally.
 */
package com.syvitor.smarthome.common.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.model.Schedule;

import java.util.ArrayList;
import java.util.List;

public class ScheduleImpl extends BaseImpl<Schedule> {
	public ScheduleImpl(Context context) {
		super(context);
	}

	@Override
	public long insert(Schedule data) {
		// A null schedule writes nothing and returns -1.
		if (data == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("scheduleId", data.getScheduleId());
		values.put("hostScheduleId", data.getHostScheduleId());
		values.put("type", data.getType());
		values.put("name", data.getName());
		values.put("time", data.getTime());
		// The column is spelled weeDays here and in every read and update below, so renaming it
		// means changing all of them together.
		values.put("weeDays", data.getWeekDays());
		values.put("objectId", data.getObjectId());
		values.put("hostObjectId", data.getHostObjectId());
		values.put("isOpen", data.isOpen() ? 1 : 0);
		values.put("operation", data.getOperation());
		return database.insert("t_schedule", null, values);
	}

	public List<Schedule> getAll() {
		List<Schedule> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			String sql = "select * from t_schedule";
			cursor = database.rawQuery(sql, null);
			// Each row becomes one new Schedule; if a read throws partway through, the catch keeps
			// the rows already added, so the returned list can be partial.
			while (cursor.moveToNext()) {
				Schedule schedule = new Schedule();
				schedule.setScheduleId(cursor.getInt(cursor.getColumnIndex("scheduleId")));
				schedule.setHostScheduleId(cursor.getInt(cursor.getColumnIndex("hostScheduleId")));
				schedule.setType(cursor.getInt(cursor.getColumnIndex("type")));
				schedule.setName(cursor.getString(cursor.getColumnIndex("name")));
				schedule.setTime(cursor.getString(cursor.getColumnIndex("time")));
				schedule.setWeekDays(cursor.getString(cursor.getColumnIndex("weeDays")));
				schedule.setObjectId(cursor.getInt(cursor.getColumnIndex("objectId")));
				schedule.setHostObjectId(cursor.getInt(cursor.getColumnIndex("hostObjectId")));
				schedule.setOpen(cursor.getInt(cursor.getColumnIndex("isOpen")) == 1);
				schedule.setOperation(cursor.getString(cursor.getColumnIndex("operation")));
				list.add(schedule);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// cursor is still null if rawQuery itself throws, hence the check before close.
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public Schedule getSchedule(int scheduleId) {
		Schedule schedule = null;
		Cursor cursor = null;
		try {
			String sql = "select * from t_schedule where scheduleId=?";
			String[] params = {String.valueOf(scheduleId)};
			cursor = database.rawQuery(sql, params);
			// Only the first matching row is used; with no match, null is returned.
			if (cursor.moveToNext()) {
				schedule = new Schedule();
				// The id is taken from the argument rather than the cursor, since the where clause
				// pins the row to that value.
				schedule.setScheduleId(scheduleId);
				schedule.setHostScheduleId(cursor.getInt(cursor.getColumnIndex("hostScheduleId")));
				schedule.setType(cursor.getInt(cursor.getColumnIndex("type")));
				schedule.setName(cursor.getString(cursor.getColumnIndex("name")));
				schedule.setTime(cursor.getString(cursor.getColumnIndex("time")));
				schedule.setWeekDays(cursor.getString(cursor.getColumnIndex("weeDays")));
				schedule.setObjectId(cursor.getInt(cursor.getColumnIndex("objectId")));
				schedule.setHostObjectId(cursor.getInt(cursor.getColumnIndex("hostObjectId")));
				schedule.setOpen(cursor.getInt(cursor.getColumnIndex("isOpen")) == 1);
				schedule.setOperation(cursor.getString(cursor.getColumnIndex("operation")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return schedule;
	}

	public Schedule getByTypeAndObject(int type, int objectId) {
		Schedule schedule = null;
		Cursor cursor = null;
		try {
			String sql = "select * from t_schedule where type=? and objectId=?";
			String[] params = {String.valueOf(type), String.valueOf(objectId)};
			cursor = database.rawQuery(sql, params);
			if (cursor.moveToNext()) {
				schedule = new Schedule();
				schedule.setScheduleId(cursor.getInt(cursor.getColumnIndex("scheduleId")));
				schedule.setHostScheduleId(cursor.getInt(cursor.getColumnIndex("hostScheduleId")));
				// type and objectId come from the arguments for the same reason; the remaining
				// fields are read from the first matching row.
				schedule.setType(type);
				schedule.setName(cursor.getString(cursor.getColumnIndex("name")));
				schedule.setTime(cursor.getString(cursor.getColumnIndex("time")));
				schedule.setWeekDays(cursor.getString(cursor.getColumnIndex("weeDays")));
				schedule.setObjectId(objectId);
				schedule.setHostObjectId(cursor.getInt(cursor.getColumnIndex("hostObjectId")));
				schedule.setOpen(cursor.getInt(cursor.getColumnIndex("isOpen")) == 1);
				schedule.setOperation(cursor.getString(cursor.getColumnIndex("operation")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return schedule;
	}

	/**
	 * Only name, time, weeDays, isOpen and operation are written, so ids, type and object ids keep
	 * their stored values. data must be non-null. The result is the update count, which is 0 when
	 * no row has that scheduleId.
	 */
	public int updateSchedule(Schedule data) {
		ContentValues values = new ContentValues();
		values.put("name", data.getName());
		values.put("time", data.getTime());
		values.put("weeDays", data.getWeekDays());
		values.put("isOpen", data.isOpen() ? 1 : 0);
		values.put("operation", data.getOperation());
		String whereClause = "scheduleId=?";
		String[] whereArgs = {String.valueOf(data.getScheduleId())};
		return database.update("t_schedule", values, whereClause, whereArgs);
	}

	public int updateOpenByHostId(int hostScheduleId, int isOpen) {
		ContentValues values = new ContentValues();
		// The int is stored as given, not mapped to 1 or 0. Because readers treat only 1 as open,
		// passing 2 would read back as closed.
		values.put("isOpen", isOpen);
		String whereClause = "hostScheduleId=?";
		String[] whereArgs = {String.valueOf(hostScheduleId)};
		return database.update("t_schedule", values, whereClause, whereArgs);
	}

	public int deleteSchedule(int scheduleId) {
		String whereClause = "scheduleId=?";
		String[] whereArgs = {String.valueOf(scheduleId)};
		return database.delete("t_schedule", whereClause, whereArgs);
	}

	public int clearSchedules() {
		// A null where clause and null args delete every row of t_schedule.
		return database.delete("t_schedule", null, null);
	}
}
