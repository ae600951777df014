/*
 * Pairs an image's asset path with its decoded Bitmap; there is no constructor, so both start null
 * until their setters are called.
 */
package scenemodel;

import android.graphics.Bitmap;

/**
 * 预设图库中的一张图片: assets中的路径与解码后的缩略图
 */
public class GalleryItem {
    private String path;
    private Bitmap bitmap;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
