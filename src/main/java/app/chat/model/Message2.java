/*
 * Base chat message holding ids, type, time, sender side, delivery status, raw data and terminal,
 * home and user links, plus the schema of the local table that stores every message kind in one
 * row layout. copy is the only logic. It picks a subclass from the type code and fills the shared
 * fields. Each subclass override calls it first and then adds its own fields. The type code and
 * the concrete class must therefore agree for a copy to succeed.
 */
package app.chat.model;

import app.model.User;

import java.io.Serializable;

public class Message2 implements Serializable {

    public static final String TABLE_NAME = "t_message";
    /**
     * One row layout covers every message kind, with columns for text content, audio duration,
     * image size and local and network URLs side by side.
     */
    public static final String CREATE_SQL = "create table " + TABLE_NAME + "(id integer PRIMARY KEY AUTOINCREMENT,"
            + "messageId integer,"
            + "type integer,"
            + "time text,"
            + "userType integer,"
            + "status integer,"
            + "content text,"
            + "audioDuration integer,"
            + "imageWidth integer,"
            + "imageHeight integer,"
            + "localUrl text,"
            + "networkUrl text,"
            + "data text,"
            + "terminalId integer,"
            + "sendUserId integer,"
            + "userId integer,"
            + "houseId integer);";

    /**
     * Type codes that copy reads to choose the subclass: 0 for text, 1 for audio, 2 for image and
     * 3 for system.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_SYSTEM = 3;

    /**
     * Which side a message belongs to: 0 for the local user and 1 for the other party.
     */
    public static final int USER_TYPE_SELF = 0;
    public static final int USER_TYPE_OTHER = 1;

    /**
     * Delivery states. Failure is -1, and the other states count up from 0.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_UN_READ = 2;
    public static final int STATUS_FAILURE = -1;

    public static final String TEXT = "text";
    public static final String FILE_URL = "file_url";
    public static final String LOCAL_MESSAGE_ID = "localMessageId";
    public static final String EXTRAS = "extras";

    private int id;
    private int messageId;
    private int type;
    private long time;
    private int userType;
    private int status;

    private int sendUserId;

    private String data;

    private int terminalId;

    private int homeId;

    private int userId;
    private User user;

    /**
     * Builds the subclass that matches type, so that a subclass override can cast the result to
     * itself. The copy is shallow: user and data refer to the same objects as in the original.
     */
    public Message2 copy() {
        Message2 message = null;
        switch (this.type) {
            case TYPE_TEXT:
                message = new TextMessage();
                break;
            case TYPE_AUDIO:
                message = new AudioMessage();
                break;
            case TYPE_IMAGE:
                message = new ImageMessage();
                break;
            case TYPE_SYSTEM:
                message = new ContentMessage();
                break;

            default:
                break;
        }

        // Private fields can be assigned directly on the subclass instance because this code runs
        // inside Message2.
        message.id = this.id;
        message.messageId = this.messageId;
        message.type = this.type;
        message.status = this.status;
        message.sendUserId = this.sendUserId;
        message.data = this.data;

        message.time = this.time;
        message.userType = this.userType;

        message.terminalId = this.terminalId;
        message.homeId = this.homeId;
        message.userId = this.userId;
        message.user = this.user;

        return message;
    }

    public String getData() {
        return data;
    }

    public int getHomeId() {
        return homeId;
    }

    public int getId() {
        return this.id;
    }

    public int getMessageId() {
        return this.messageId;
    }

    public int getSendUserId() {
        return this.sendUserId;
    }

    public int getStatus() {
        return this.status;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public long getTime() {
        return this.time;
    }

    public int getType() {
        return this.type;
    }

    public User getUser() {
        return user;
    }

    public int getUserId() {
        return userId;
    }

    public int getUserType() {
        return this.userType;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setHomeId(int homeId) {
        this.homeId = homeId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setSendUserId(int sendUserId) {
        this.sendUserId = sendUserId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
