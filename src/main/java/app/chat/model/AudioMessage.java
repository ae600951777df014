/*
 * Audio chat message that adds a remote URI, a local path and a duration to Message2's fields, and
 * extends copy to carry them over.
 */
package app.chat.model;

public class AudioMessage extends Message2 {
    private String audioUri;

    private int duration;

    private String localUrl;

    @Override
    public Message2 copy() {
        // This cast only works when type is TYPE_AUDIO, because the parent copy builds its
        // instance from that code.
        AudioMessage audioMessage=(AudioMessage)super.copy();
        audioMessage.setAudioUri(this.audioUri);
        audioMessage.setDuration(this.duration);
        audioMessage.setLocalUrl(this.localUrl);
        return audioMessage;
    }

    public String getAudioUri() {
        return this.audioUri;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setAudioUri(String audioUri) {
        this.audioUri = audioUri;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

}
