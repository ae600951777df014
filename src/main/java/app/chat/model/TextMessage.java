/*
 * Text chat message that adds a content string to Message2 and copies it after the parent copy
 * fills the shared fields.
 */
package app.chat.model;

public class TextMessage extends Message2 {
    private String content;

    @Override
    public Message2 copy() {
        TextMessage textMessage=(TextMessage)super.copy();
        textMessage.setContent(this.content);
        return textMessage;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
