/*
 * Image chat message that adds pixel width and height, a remote URI, a local path and a thumbnail
 * bitmap to Message2's fields; copy carries over everything except the bitmap.
 */
package app.chat.model;

import android.graphics.Bitmap;

public class ImageMessage extends Message2 {
    private int height;

    private String imageUri;

    private String localUrl;

    /**
     * copy does not set this field, so a copied message starts with a null thumbnail.
     */
    private Bitmap thumbnail;

    private int width;

    @Override
    public Message2 copy() {
        // The parent builds an ImageMessage only when type is TYPE_IMAGE; any other code makes
        // this cast throw ClassCastException.
        ImageMessage imageMessage=(ImageMessage)super.copy();
        imageMessage.setLocalUrl(this.localUrl);
        imageMessage.setWidth(this.width);
        imageMessage.setHeight(this.height);
        imageMessage.setImageUri(this.imageUri);
        return imageMessage;
    }

    public int getHeight() {
        return this.height;
    }

    public String getImageUri() {
        return this.imageUri;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
