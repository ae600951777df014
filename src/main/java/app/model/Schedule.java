/*
 * Represents a timed task on the host that acts on a device or a scene, with the SQL for table
 * t_schedule and two helpers that convert between "HH:mm" text and seconds since midnight. The
 * task time is kept as text in the time field; dateToTime and timeToDate let callers turn it into
 * a number and back, losing any seconds. The object field is a free slot with no column.
 */
package app.model;

import java.io.Serializable;
import java.util.Locale;

public class Schedule implements Serializable
{
    public static final String CREATE_SQL = "create table t_schedule(scheduleId integer PRIMARY KEY," +
            "hostScheduleId integer," +
            "type integer," +
            "name text," +
            "time text," +
            "weeDays text," +
            "objectId integer," +
            "hostObjectId integer," +
            "operation text," +
            "isOpen integer);";

    public static final String TABLE_NAME = "t_schedule";
    /**
     * 通过字符串获取时间
     */
    public static int dateToTime(String time)
    {
        int i =0;
        try
        {
            // Splits on ':' and reads only the first two parts, so "07:30" gives 7*3600 + 30*60 =
            // 27000, and "07:30:15" also gives 27000.
            String[] t=time.split(":");
            int hour=Integer.parseInt(t[0]);
            int minute=Integer.parseInt(t[1]);
            return hour*60*60+minute*60;
        }
        catch (Exception e)
        {
        }
        // Reached when parsing throws, for example on null, text without a colon, or non-digits,
        // so those inputs yield 0, the same as "00:00".
        return i;
    }
    /**
     * 通过int time获取字符串
     */
    public static String timeToDate(int time)
    {
        // Inverse of dateToTime: 27000 gives hour 7 and minute 450 % 60 = 30, printed as "07:30";
        // leftover seconds are dropped, and 90000 becomes "25:00" since hours are not wrapped at
        // 24.
        int hour=time/60/60;
        int minute=time/60%60;
        return String.format(Locale.CHINA,"%02d",hour)+":"+String.format(Locale.CHINA,"%02d",minute);
    }
    private int scheduleId;//计划任务编号
    private int hostScheduleId;//主机计划任务编号
    private String name;//计划任务名称
    private String time;//计划任务时间
    private String weekDays;//一周中几天
    private int ObjectId;//操作者id
    private int hostObjectId;//设备id或场景id
    private String operation;//执行设备操作
    private int type;//任务类型 0设备计划任务1系统场景计划任务2自维护场景计划任务
    /**
     * Holds whatever the task targets as a plain Object with no column in t_schedule; callers must
     * cast it to use it.
     */
    private Object object;

    private boolean open;//计划任务状态

    public int getHostObjectId()
    {
        return hostObjectId;
    }

    public int getHostScheduleId()
    {
        return hostScheduleId;
    }

    public String getName()
    {
        return name;
    }

    public Object getObject()
    {
        return object;
    }

    public int getObjectId()
    {
        return ObjectId;
    }

    public String getOperation()
    {
        return operation;
    }

    public int getScheduleId()
    {
        return scheduleId;
    }

    public String getTime()
    {
        return time;
    }

    public int getType()
    {
        return type;
    }

    public String getWeekDays()
    {
        return weekDays;
    }

    public boolean isOpen()
    {
        return open;
    }

    public void setHostObjectId(int hostObjectId)
    {
        this.hostObjectId = hostObjectId;
    }

    public void setHostScheduleId(int hostScheduleId)
    {
        this.hostScheduleId = hostScheduleId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setObject(Object object)
    {
        this.object = object;
    }

    public void setObjectId(int objectId)
    {
        ObjectId = objectId;
    }

    public void setOpen(boolean open)
    {
        this.open = open;
    }

    public void setOperation(String operation)
    {
        this.operation = operation;
    }

    public void setScheduleId(int scheduleId)
    {
        this.scheduleId = scheduleId;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setWeekDays(String weekDays)
    {
        this.weekDays = weekDays;
    }

    public final static int TYPE_DEVICE=0;
    public final static int TYPE_SYSTEM_SCENE=1;
    public final static int TYPE_CUSTOM_SCENE=2;

}
