/*
 * Renders text as a 700x700 black-and-white QR code bitmap with ZXing, using UTF-8, error
 * correction level H and no extra margin; a WriterException gives null.
 */
package app.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {

    /**
     * 生成二维码
     * @param content 文本
     * @return 二维码图片
     */
    public static Bitmap createQrCode(String content) {
        int height = 700; //设置生成的二维码的高度
        int width = 700; //设置生成的二维码的宽度
        Map<EncodeHintType, Object> map = new HashMap<EncodeHintType, Object>();//设置二维码质量参数
        //二维码质量最高L(7%)、M(15%)、Q(25%)、H(30%)
        map.put(EncodeHintType.CHARACTER_SET, "utf-8");//编码类型
        map.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);//设置二维码容错
        // Margin 0 adds no quiet zone beyond whatever padding ZXing needs to fill the requested
        // size.
        map.put(EncodeHintType.MARGIN, 0);
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, map);
            // One ARGB int per pixel in row order, so (x=3, y=2) sits at 2*700+3 = 1403.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //判断是否有效
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black and all others opaque white.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

}
