// Stands in for the barcode scanner's camera manager (zxing's Android app, not a served library).
// This machine has no camera, so it only gives the scan frame: a square centred on the screen.
package camera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public final class CameraManager {
    private static final CameraManager INSTANCE = new CameraManager();
    private Rect framingRect;

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - size) / 2;
            int top = (metrics.heightPixels - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }
}
