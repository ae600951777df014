/*
 * Reads a QR code's text from an image file with ZXing. The file is decoded to a Bitmap, copied
 * into an ARGB pixel array, turned into a binary image with HybridBinarizer, and passed to
 * QRCodeReader with UTF-8 and try-harder hints.
 */
package sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * 从图片文件中识别二维码
 */
public class QrCodeDecoder {

    /**
     * 识别图片中的二维码, 没有可识别的二维码时返回null.
     * 照片中的二维码带边框; 应用自己生成的二维码没有边框(MARGIN 0), 按纯二维码再识别一次.
     */
    public static String decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile returns null for a missing or unreadable file, and that case gives the same
        // null as finding no code.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied out, so the bitmap can be freed before decoding.
        bitmap.recycle();
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (ReaderException e) {
            // The same hints map is reused, so the second attempt keeps UTF-8 and TRY_HARDER and
            // adds PURE_BARCODE.
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                return new QRCodeReader().decode(image, hints).getText();
            } catch (ReaderException e2) {
                return null;
            }
        }
    }
}
