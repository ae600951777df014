/*
 * Holds one selectable choice: a title, a hint shown with it, and whether it is checked; unlike
 * the other models here it is not Serializable and has no table.
 */
package app.model;

/**
 * 选择项
 */
public class Option
{
    private String title;
    private String hint;
    private boolean checked;

    public String getTitle()
    {
        return title;
    }

    public String getHint()
    {
        return hint;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }
}
