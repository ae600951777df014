/*
 * Stores reminders in the t_remind table through the database handle inherited from BaseImpl.
 * insert writes a reminder's id and detail, getReminders reads every row back ordered by remindId,
 * and deleteAll empties the table.
 */
package com.syvitor.smarthome.home.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syvitor.smarthome.common.db.impl.BaseImpl;

import java.util.ArrayList;
import java.util.List;

import notice.Remind;

public class RemindImpl extends BaseImpl<Remind> {

    public RemindImpl(Context context) {
        super(context);
    }

    /**
     * Returns the number of rows deleted; the null where clause matches every row.
     */
    public int deleteAll() {
        return database.delete("t_remind", null, null);
    }

    @Override
    public long insert(Remind remind) {
        // A null reminder is not written and returns -1, the same value SQLiteDatabase.insert
        // returns on failure.
        if (remind == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("remindId", remind.getRemindId());
        values.put("detail", remind.getDetail());
        return database.insert("t_remind", null, values);
    }

    /**
     * 获取所有提醒
     */
    public List<Remind> getReminders() {
        List<Remind> reminds = new ArrayList<Remind>();
        Cursor cursor = null;
        try {
            // A failure during the query or the read is only logged, so the caller gets the
            // reminders read before the error, possibly an empty list.
            cursor = database.rawQuery("select * from t_remind order by remindId", null);
            while (cursor.moveToNext()) {
                Remind remind = new Remind();
                remind.setRemindId(cursor.getInt(cursor.getColumnIndex("remindId")));
                remind.setDetail(cursor.getString(cursor.getColumnIndex("detail")));

                reminds.add(remind);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return reminds;
    }
}
