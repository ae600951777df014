/*
 * Reminder record holding an id and its text. TABLE_NAME and CREATE_SQL define its SQLite table,
 * with remindId as the primary key.
 */
package notice;

/**
 * 提醒
 */
public class Remind
{
    public static final String TABLE_NAME = "t_remind";
    public static final String CREATE_SQL = "create table t_remind(remindId integer PRIMARY KEY," +
            "detail text);";

    private int remindId;//编号
    private String detail;//提醒内容

    public int getRemindId()
    {
        return remindId;
    }

    public void setRemindId(int remindId)
    {
        this.remindId = remindId;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }
}
