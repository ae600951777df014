/*
 * Turns a drawable resource into bytes by dispatching on the drawable's runtime type. A
 * BitmapDrawable's bitmap is wrapped in a BitmapResource tied to the bitmap pool and handed to the
 * bitmap transcoder. A GifDrawable resource goes to the GIF transcoder. Any other drawable
 * produces null.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableTranscoder implements ResourceTranscoder<Drawable, byte[]> {

    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableTranscoder(BitmapPool bitmapPool,
                              ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
                              ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Drawable> resource, Options options) {
        Drawable drawable = resource.get();
        if (drawable instanceof BitmapDrawable) {
            // The bitmap transcoder receives a new wrapper, not the original drawable resource. If
            // that transcoder is a BitmapTranscoder, it recycles the wrapper after compressing.
            Resource<Bitmap> bitmap = BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(),
                bitmapPool);
            return bitmapTranscoder.transcode(bitmap, options);
        } else if (drawable instanceof GifDrawable) {
            return gifTranscoder.transcode(castToGifDrawable(resource), options);
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Resource<GifDrawable> castToGifDrawable(Resource<Drawable> resource) {
        // A Resource<Drawable> cannot be cast straight to Resource<GifDrawable>, so the cast goes
        // through a wildcard type. The instanceof check in transcode is what makes this cast
        // valid.
        return (Resource<GifDrawable>)(Resource<?>) resource;
    }
}
