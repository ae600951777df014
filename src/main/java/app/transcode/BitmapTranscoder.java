/*
 * Compresses a bitmap resource into an in-memory byte array, using JPEG at quality 100 unless
 * another format and quality are given. It then returns the bytes wrapped in a BytesResource.
 */
package app.transcode;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bytes.BytesResource;

public class BitmapTranscoder implements ResourceTranscoder<Bitmap, byte[]> {

    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    public BitmapTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapTranscoder(Bitmap.CompressFormat format, int compressionQuality) {
        compressFormat = format;
        quality = compressionQuality;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Bitmap> resource, Options options) {
        Bitmap bitmap = resource.get();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The quality setting applies to lossy formats such as JPEG. Android ignores it for
        // lossless PNG.
        bitmap.compress(compressFormat, quality, stream);
        // The bitmap is fully compressed into the stream before resource.recycle() is called.
        resource.recycle();
        return new BytesResource(stream.toByteArray());
    }
}
