/*
 * System notice message carrying text. copy copies the text onto the result of Message2's copy;
 * the cast succeeds only if that returns a ContentMessage.
 */
package app.chat.model;

/** 系统提示消息 (type 3) */
public class ContentMessage extends Message2 {
    private String content;

    @Override
    public Message2 copy() {
        ContentMessage contentMessage = (ContentMessage) super.copy();
        contentMessage.setContent(this.content);
        return contentMessage;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
