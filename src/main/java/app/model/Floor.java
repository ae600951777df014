/*
 * Holds one floor's id, name, display order and its rooms, plus the SQL that creates its table;
 * the room list has no column in that table.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * 楼层
 */
public class Floor implements Serializable
{
    /**
     * The table name inside this statement must stay equal to TABLE_NAME below if either one is
     * changed.
     */
    public static final String CREATE_SQL = "create table t_floor(floorId integer  PRIMARY KEY," +
            "name text," +
            "sort integer);";

    public static final String TABLE_NAME = "t_floor";

    private int floorId;//编号
    private String name;//楼层名称
    /**
     * Set by callers; getRooms returns this same list reference and never builds one, so it stays
     * null until setRooms is called.
     */
    private List<Room> rooms;
    private int sort;//顺序号

    public int getFloorId()
    {
        return floorId;
    }

    public String getName()
    {
        return name;
    }

    public List<Room> getRooms()
    {
        return rooms;
    }

    public int getSort()
    {
        return sort;
    }

    public void setFloorId(int floorId)
    {
        this.floorId = floorId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setRooms(List<Room> rooms)
    {
        this.rooms = rooms;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }
}
