/*
 * Describes one home and the host controller it connects through, with the ids, ip, port and MAC
 * kept in table t_home and extra host details held only in memory. The table calls its name column
 * homeName while the field is called name. typeName, model, driverVersion and selected have no
 * column in the table, so they keep their defaults of null, 0 and false unless set in code.
 */
package app.model;

import java.io.Serializable;

/**
 * 主机连接对象
 */
public class Home implements Serializable
{
    public static final String CREATE_SQL = "create table t_home(homeId integer PRIMARY KEY," +
            "homeName text," +
            "hostId integer," +
            "ip text," +
            "port integer," +
            "macAddress text);";

    public static final String TABLE_NAME = "t_home";

    /**
     * Static and shared by all Home objects; it is a fixed int home id and is not itself stored in
     * t_home.
     */
    public static final int EXPERIENCE = 256; //体验用户家庭id

    private int homeId;//家庭编号
    private String name;//家庭名称
    private int hostId;//主机编号
    private String macAddress;//主机MAC
    private String typeName;//主机类型名称
    private String ip;//ip地址
    /**
     * setPort does no range check, so any int, including negatives, is stored as given.
     */
    private int port;//端口号
    private String model;//主机型号
    private int driverVersion;//主机的驱动版本
    /**
     * Selection flag held only in memory; it has no column in t_home and starts false on every new
     * object.
     */
    private boolean selected;

    public int getDriverVersion()
    {
        return driverVersion;
    }

    public int getHomeId()
    {
        return homeId;
    }

    public int getHostId()
    {
        return hostId;
    }

    public String getIp()
    {
        return ip;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getModel()
    {
        return model;
    }

    public String getName()
    {
        return name;
    }

    public int getPort()
    {
        return port;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setDriverVersion(int driverVersion)
    {
        this.driverVersion = driverVersion;
    }

    public void setHomeId(int homeId)
    {
        this.homeId = homeId;
    }

    public void setHostId(int hostId)
    {
        this.hostId = hostId;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }
}
