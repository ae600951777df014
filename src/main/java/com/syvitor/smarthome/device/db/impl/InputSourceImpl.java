/*
 * Adds input source rows to t_input_source through the database handle from BaseImpl; insert is
 * its only operation.
 */
package com.syvitor.smarthome.device.db.impl;

import android.content.ContentValues;
import android.content.Context;

import com.syvitor.smarthome.common.db.impl.BaseImpl;
import com.syvitor.smarthome.device.bean.InputSource;

/**
 * @explain 获取数据库接口实现类
 */
public class InputSourceImpl extends BaseImpl<InputSource> {

    public InputSourceImpl(Context context) {
        super(context);
    }

    /**
     * Returns -1 for null input. No id column is written, so the result is the row id
     * SQLiteDatabase.insert reports, or -1 on failure.
     */
    @Override
    public long insert(InputSource inputSource){
        if (inputSource == null)
            return -1;
        ContentValues values = new ContentValues();
        values.put("name",inputSource.getName());
        values.put("channel",inputSource.getChannel());
        values.put("videoMatrixId",inputSource.getVideoMatrixId());
        return database.insert("t_input_source",null,values);
    }

}
