/*
 * Serializable holder of a push message's number and title, with plain getters and setters.
 */
package notice;

import java.io.Serializable;

/**
 * 推送消息
 */
public class PushMessage implements Serializable
{
    private int messageId;//消息编号
    private String title;//消息标题

    public int getMessageId()
    {
        return messageId;
    }

    public void setMessageId(int messageId)
    {
        this.messageId = messageId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
