/*
 * Serializable summary of a chat: its latest content, message count, message id and sender id,
 * plus the SQL that creates its local table.
 */
package app.chat.model;

import java.io.Serializable;

/**
 * 聊天信息
 */
public class ChatInfo implements Serializable {

    /**
     * CREATE_SQL uses this same constant, so the table name stays in one place.
     */
    public static final String TABLE_NAME="t_home_chat_info";
    /**
     * Creates an auto-increment integer key plus the integer columns hostId, userId, messageCount
     * and messageId.
     */
    public static final String CREATE_SQL="create table "+TABLE_NAME+"(id integer PRIMARY KEY AUTOINCREMENT,"
                                                                              +"hostId integer,userId integer,messageCount integer,messageId integer);";

    private String content;
    /**
     * 消息数
     */
    private int messageCount;

    private int messageId;

    private int sendUserId;

    public String getContent() {
        return this.content;
    }

    public int getMessageCount() {
        return this.messageCount;
    }

    public int getMessageId() {
        return this.messageId;
    }

    public int getSendUserId() {
        return this.sendUserId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setSendUserId(int sendUserId) {
        this.sendUserId = sendUserId;
    }
}
