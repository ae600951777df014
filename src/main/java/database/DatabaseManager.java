/*
 * Opens the app's SQLite file and creates the tables from the model classes' CREATE_SQL strings
 * the first time the database is created. getInstance caches one helper built on the application
 * context, and getDatabase returns the writable database that helper opens.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.chat.model.ChatInfo;
import app.chat.model.Message2;
import app.model.Floor;
import app.model.Home;
import app.model.Room;
import app.model.Schedule;
import app.model.User;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.bean.InputSource;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import notice.Remind;
import scene.Scene;

/**
 * 本地数据库, 每个应用一个实例
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "smarthome.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseManager instance;
    private final Context context;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. Any context is reduced to
     * its application context, and a cached helper built on a different application context is
     * closed and replaced.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseManager(appContext);
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper opens the writable database on the first call, runs onCreate if the file is
     * new, and returns the same open database on later calls.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Home.CREATE_SQL);
        db.execSQL(Floor.CREATE_SQL);
        db.execSQL(Room.CREATE_SQL);
        db.execSQL(User.CREATE_SQL);
        db.execSQL(Schedule.CREATE_SQL);
        db.execSQL(Scene.CREATE_SQL);
        db.execSQL(Device.CREATE_SQL);
        db.execSQL(DeviceType.CREATE_SQL);
        db.execSQL(SubDeviceType.CREATE_SQL);
        db.execSQL(InputSource.CREATE_SQL);
        db.execSQL(Message2.CREATE_SQL);
        db.execSQL(ChatInfo.CREATE_SQL);
        db.execSQL(Remind.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
