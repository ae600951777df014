/*
 * Holds one weekday for a selectable list: day runs from 0 for Sunday to 6 for Saturday, with a
 * display name, and only the selected flag can change after construction.
 */
package scene;

/**
 * 星期
 */
public class WeekDay
{
    private int day;//0 周日 ... 6 周六
    private String name;//名称
    private boolean selected;//是否选中

    public WeekDay(int day, String name, boolean selected)
    {
        this.day = day;
        this.name = name;
        this.selected = selected;
    }

    public int getDay()
    {
        return day;
    }

    public String getName()
    {
        return name;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
