/*
 * Describes a member of a home with role type, contact details, avatar address, expiry, and scene
 * and room permissions, plus the SQL for table t_user. Equality and hashing use only userId, so
 * two objects with the same id count as one in sets and maps whatever their other fields hold.
 * onLine and selected have no column in the table.
 */
package app.model;

import java.io.Serializable;

public class User implements Serializable
{
    public static final String CREATE_SQL = "create table t_user(userId integer PRIMARY KEY," +
            "name text," +
            "type integer," +
            "mobile text," +
            "email text," +
            "headUrl text," +
            "expireTime text," +
            "expired integer," +
            "scenePermission integer," +
            "rooms text);";

    public static final String TABLE_NAME = "t_user";

    private int userId;//用户ID

    private String name;//成员昵称

    private int type;//权限角色类型

    private String mobile;//成员手机

    private String email;//成员邮箱

    /**
     * 该用户是否在此控制器在线
     */
    private boolean onLine;
    /**
     * 此成员头像地址
     */
    private String headUrl;

    /**
     * Expiry is kept as text here and in the expireTime column, with expired as a separate flag;
     * nothing in this class keeps the two in step.
     */
    private String expireTime;

    private boolean expired;

    private boolean selected;

    private boolean scenePermission;

    /**
     * Rooms are held as one string here and in the rooms text column, not as a list of Room
     * objects.
     */
    private String rooms;

    public String getEmail() {
        return email;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Values for type; type is a plain int, so any other number can also be set.
     */
    public final static int TYPE_OWNER =1;
    public final static int TYPE_MEMBER =2;
    public final static int TYPE_OTHER =3;
    public final static int TYPE_TEST =4;


    @Override
    public boolean equals(Object object){
        // Casts the argument to User and compares ids only, which keeps it in agreement with
        // hashCode below.
        return this.userId ==((User)object).getUserId();
    }

    @Override
    public int hashCode() {
        return userId;
    }

    /**
     * Named hasScenePermission rather than is..., paired with setScenePermission below; it matches
     * the scenePermission integer column.
     */
    public boolean hasScenePermission() {
        return scenePermission;
    }

    public String getRooms() {
        return rooms;
    }

    public void setRooms(String rooms) {
        this.rooms = rooms;
    }

    public void setScenePermission(boolean scenePermission) {
        this.scenePermission = scenePermission;
    }
}
