/*
 * Scene model: the columns defined by CREATE_SQL, plus a room, schedule, device list and expanded
 * flag that have no column. DeviceCommandEncoder reads it to build the scene create and update
 * commands.
 */
package scene;

import java.io.Serializable;
import java.util.List;

import app.model.Room;
import app.model.Schedule;
import com.syvitor.smarthome.device.bean.Device;

/**
 * 场景
 */
public class Scene implements Serializable
{
    public static final String TABLE_NAME = "t_scene";
    /**
     * The columns follow the persisted fields. The booleans created and quick are stored in the
     * integer columns isCreated and isQuick.
     */
    public static final String CREATE_SQL = "create table t_scene(sceneId integer PRIMARY KEY," +
            "hostSceneId integer," +
            "type integer," +
            "name text," +
            "imageUrl text," +
            "plistUrl text," +
            "roomId integer," +
            "scheduleId integer," +
            "isCreated integer," +
            "isQuick integer," +
            "sort integer);";

    private int sceneId;//场景编号
    /**
     * Sent to the host as 4-digit zero-padded hex in sceneNumber, while sceneId is sent unchanged.
     */
    private int hostSceneId;//主机场景编号
    private int type;//场景类型
    private String name;//场景名称
    private String imageUrl;//场景图片
    /**
     * Sent unchanged as plistUrl in the scene command.
     */
    private String plistUrl;//场景设备配置
    private int roomId;//房间编号
    private int scheduleId;//定时编号
    private boolean created;//是否本机创建
    private boolean quick;//是否快捷场景
    private int sort;//排序
    /**
     * Serializing a Scene also serializes room, schedule and devices when they are set. Their
     * classes must be Serializable, or writing throws NotSerializableException.
     */
    private Room room;
    private Schedule schedule;
    /**
     * May be null; the encoder then sends an empty device array.
     */
    private List<Device> devices;
    /**
     * Expand/collapse view state with no table column.
     */
    private boolean open;//是否展开

    public int getSceneId()
    {
        return sceneId;
    }

    public void setSceneId(int sceneId)
    {
        this.sceneId = sceneId;
    }

    public int getHostSceneId()
    {
        return hostSceneId;
    }

    public void setHostSceneId(int hostSceneId)
    {
        this.hostSceneId = hostSceneId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getPlistUrl()
    {
        return plistUrl;
    }

    public void setPlistUrl(String plistUrl)
    {
        this.plistUrl = plistUrl;
    }

    public int getRoomId()
    {
        return roomId;
    }

    public void setRoomId(int roomId)
    {
        this.roomId = roomId;
    }

    public int getScheduleId()
    {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId)
    {
        this.scheduleId = scheduleId;
    }

    public boolean isCreated()
    {
        return created;
    }

    public void setCreated(boolean created)
    {
        this.created = created;
    }

    public boolean isQuick()
    {
        return quick;
    }

    public void setQuick(boolean quick)
    {
        this.quick = quick;
    }

    public int getSort()
    {
        return sort;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }

    public Room getRoom()
    {
        return room;
    }

    public void setRoom(Room room)
    {
        this.room = room;
    }

    public Schedule getSchedule()
    {
        return schedule;
    }

    public void setSchedule(Schedule schedule)
    {
        this.schedule = schedule;
    }

    public List<Device> getDevices()
    {
        return devices;
    }

    public void setDevices(List<Device> devices)
    {
        this.devices = devices;
    }

    public boolean isOpen()
    {
        return open;
    }

    public void setOpen(boolean open)
    {
        this.open = open;
    }
}
