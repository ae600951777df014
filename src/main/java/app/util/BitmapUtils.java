/*
 * Loads, encodes, reshapes and locates images on Android. loadCorrectedBitmap decodes a file
 * through decodeSampled, reads its EXIF orientation with readExifRotation and turns the pixels
 * upright with rotateBitmap. saveBitmap writes JPEG or PNG at a quality chosen to fit a size cap.
 * toCircle masks an image to a round shape. getPathFromIntent resolves a picker result Uri to a
 * file path through content queries, and getImageFormat reads a file's MIME type from its header.
 * The methods share no state; several print their failures and return null or the input bitmap
 * instead of throwing.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {
    /**
     * Pairs each format with the MIME string that BitmapFactory reports in outMimeType, so
     * getImageFormat can match on it; JPG and JPEG carry different strings.
     */
    public enum ImageFormat {
        GIF("image/gif"),JPG("image/jpg"),JPEG("image/jpeg"),PNG("image/png");

        private String imageType;

        ImageFormat(String type) {
            this.imageType = type;
        }

        public String getImageType() {
            return imageType;
        }
    }

    /**
     * Encodes into memory only to measure the size, then encodes again at the chosen quality
     * straight to path. Every format but PNG, GIF included, is written as JPEG. The same bitmap
     * comes back whether or not the write worked.
     */
    public static Bitmap saveBitmap(Bitmap bitmap, String path, ImageFormat imageFormat) {
        try {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (imageFormat == ImageFormat.PNG) {
                format = Bitmap.CompressFormat.PNG;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Sets the starting size at full quality, so the loop below runs only when that first
            // encoding is too large.
            bitmap.compress(format, 100, output);
            int quality = 100;
            // Quality drops 100, 90, 80 and so on until the encoded size is at most 2 MB
            // (2,097,152 bytes) or quality reaches 0.
            while (output.toByteArray().length > 2048 * 1024 && quality > 0) {
                // Without reset each attempt would be appended to the earlier bytes, and the
                // measured size could never fall.
                output.reset();
                quality -= 10;
                bitmap.compress(format, quality, output);
            }
            FileOutputStream fos = new FileOutputStream(path);
            bitmap.compress(format, quality, fos);
            fos.close();
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        } catch (UnsatisfiedLinkError e3) {
            e3.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * When the sides differ, target begins as a mutable copy of the centred square cut from the
     * longer side; a square source gives a blank target of the same size. A white rounded rect is
     * drawn on it, and the source is then painted through SRC_IN. An OutOfMemoryError returns the
     * source unchanged.
     */
    public static Bitmap toCircle(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        try {
            int radius = bmp.getWidth() / 2;
            int y = bmp.getHeight() / 2;

            Bitmap target;
            int dirty = bmp.getHeight() - bmp.getWidth();
            if (dirty > 0) {
                // For a 400x600 source, dirty is 200, so the cut starts at y = 100 and is 400x400.
                target = Bitmap.createBitmap(bmp, 0, dirty / 2, bmp.getWidth(), bmp.getWidth())
                        .copy(Bitmap.Config.ARGB_8888, true);
            } else if (dirty < 0) {
                dirty = Math.abs(dirty);
                target = Bitmap.createBitmap(bmp, dirty / 2, 0, bmp.getHeight(), bmp.getHeight())
                        .copy(Bitmap.Config.ARGB_8888, true);
            } else {
                target = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(target);
            RectF rect = new RectF(0.0f, 0.0f, target.getWidth(), target.getHeight());
            Paint paint2 = new Paint();
            paint2.setColor(-1);
            paint2.setAntiAlias(true);
            canvas.drawRoundRect(rect, radius, y, paint2);
            // Flags 3 are ANTI_ALIAS (1) and FILTER_BITMAP (2), added to the draws that follow.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
            // With SRC_IN, the next draw keeps its pixels only where the destination already has
            // alpha.
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // target is always square, so w and h both come out as 1 and the matrix makes no
            // change.
            float w = Float.parseFloat(target.getWidth() + "") / target.getHeight();
            float h = Float.parseFloat(target.getHeight() + "") / target.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(w, h);

            Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            canvas.drawBitmap(scaled, 0, 0, paint2);
            return target;
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
            return bmp;
        }
    }

    /**
     * A null decode goes through rotateBitmap as null. An IOException that readExifRotation
     * rethrows lands in the Exception catch here, so any failure gives null.
     */
    public static Bitmap loadCorrectedBitmap(String imagePath) {
        try {
            Bitmap sourceBitmap = decodeSampled(imagePath, 2048);
            int rotateAngle = readExifRotation(imagePath);
            return rotateBitmap(rotateAngle, sourceBitmap);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null input, or an OutOfMemoryError, returns the input itself; for 90 or 270 the width and
     * height swap.
     */
    private static Bitmap rotateBitmap(int rotation, Bitmap bitmap) {
        Bitmap target = bitmap;
        try {
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                target = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * Returns null for an empty path, an undecodable file or an exception. Above size, the sample
     * factor is the smallest power of two of at least 2 that brings each side to size or less.
     */
    public static Bitmap decodeSampled(String imageFile, int size) {
        try {
            if (TextUtils.isEmpty(imageFile)) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only pass fills outWidth and outHeight without allocating pixels; on a
            // decoding error outWidth is -1, so the plain decode below runs and gives null.
            BitmapFactory.decodeFile(imageFile, options);

            if (options.outWidth > size || options.outHeight > size) {
                int inSampleSize = 1;

                // Here inSampleSize first holds a shift count n. For 5000x3000 and size 2048, n =
                // 1 gives 2500 (still too large) and n = 2 gives 1250, so the factor becomes 4 and
                // the decode is about 1250x750.
                while (options.outWidth >> inSampleSize > size || options.outHeight >> inSampleSize > size) {
                    inSampleSize++;
                }
                inSampleSize = (int) Math.pow(2.0D, inSampleSize);
                options.inSampleSize = inSampleSize;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(imageFile, options);
            }
            return BitmapFactory.decodeFile(imageFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mirrored or transposed orientations, and any others not listed, give 0.
     */
    private static int readExifRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, such as an IOException from opening the
            // file.
            throw rethrowUnchecked(thrown);
        }
        return rotation;
    }

    /**
     * Because generics are erased, the cast to T checks nothing and T is inferred as unchecked at
     * the call, so a checked throwable escapes without a throws clause. It never returns; the
     * return type lets callers write throw so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gets a path by reading the DATA column in one of three ways: media-provider documents are
     * looked up by id, Uris with no authority are taken as plain paths, and any other Uri is
     * queried directly. A missing Uri, another document provider, a null cursor or no matching row
     * gives null.
     */
    public static String getPathFromIntent(Context context, Intent data) {
        Uri photoUri = data.getData();

        String imagePath = null;
        if (photoUri != null) {
            if (DocumentsContract.isDocumentUri(context, photoUri)) {
                // Document ids have the form "type:id", and the part after the colon is matched
                // against the MediaStore _ID. Only the media provider's documents are such ids;
                // others give no path.
                if (!"com.android.providers.media.documents".equals(photoUri.getAuthority())) {
                    return null;
                }
                String wholeID = DocumentsContract.getDocumentId(photoUri);
                //括号中的是固定写法，必须怎么写
                String[] column = {MediaStore.Images.Media.DATA};
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = context.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
                                sel, new String[]{wholeID.split(":")[1]}, null);
                if (null == cursor) {
                    return null;
                }
                // getColumnIndex gives -1 when the column is absent, unlike getColumnIndexOrThrow
                // in the other branch.
                int columnIndex = cursor.getColumnIndex(column[0]);
                if (cursor.moveToFirst()) {
                    imagePath = cursor.getString(columnIndex);
                }
                cursor.close();
            } else if (TextUtils.isEmpty(photoUri.getAuthority())) {
                imagePath = photoUri.getPath();
            } else {
                Cursor cursor = context.getContentResolver().
                        query(photoUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null == cursor) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
                cursor.close();
            }
        }
        return imagePath;
    }

    /**
     * 打开文件，获取文件类型
     */
    public static ImageFormat getImageFormat(File file) {
        // Only the bounds are decoded, so no pixels are allocated; outMimeType is null for a file
        // that is not decodable, and that or any type besides the four gives null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        String mimeType = options.outMimeType;
        ImageFormat format = null;
        if (ImageFormat.JPG.getImageType().equals(mimeType)) {
            format = ImageFormat.JPG;
        } else if (ImageFormat.JPEG.getImageType().equals(mimeType)) {
            format = ImageFormat.JPEG;
        } else if (ImageFormat.PNG.getImageType().equals(mimeType)) {
            format = ImageFormat.PNG;
        } else if (ImageFormat.GIF.getImageType().equals(mimeType)) {
            format = ImageFormat.GIF;
        }
        return format;
    }
}
