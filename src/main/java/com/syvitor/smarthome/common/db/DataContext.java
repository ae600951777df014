/*
 * Redirects database files to a SmartHome folder on external storage when that storage is mounted,
 * and otherwise falls back to the base context's usual database path. Both openOrCreateDatabase
 * overrides open the file that getDatabasePath resolves, so every database opened through this
 * wrapper follows the same location choice.
 */
package com.syvitor.smarthome.common.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class DataContext extends ContextWrapper {
    public DataContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File result = null;
        // Only the mounted state counts; any other storage state goes straight to the base
        // context's path and writes an error log.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartHome";
            String filePath = path + "/" + name;
            File dir = new File(path);
            if (!dir.exists()) {
                // The mkdirs result is not checked; if the folder can't be made, createNewFile
                // below fails and the path resolves to null.
                dir.mkdirs();
            }
            File file = new File(filePath);
            boolean is;
            // An existing file is used as it is; a missing one is created empty so that SQLite can
            // open it.
            if (!file.exists()) {
                try {
                    is = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    is = false;
                }
            } else {
                is = true;
            }

            // When creation fails, result stays null and null is returned rather than the internal
            // path.
            if (is) {
                result = file;
            }
        } else {
            Log.e("SD卡管理：", "SD卡不存在，请加载SD卡");
            result = super.getDatabasePath(name);
        }
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode and factory arguments are ignored, and a null cursor factory is always passed.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // The error handler is ignored as well, so this overload opens the database the same way
        // as the one above.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
