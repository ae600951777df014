package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import java.nio.ByteBuffer;

import gif.GifDrawable;
import options.DecodeOptions;
import bytes.BytesResource;
import util.ByteBufferUtil;

public class GifTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode, DecodeOptions options) {
        GifDrawable gifData = toTranscode.get();
        // The output is whatever getBuffer holds; frames are not re-encoded.
        ByteBuffer byteBuffer = gifData.getBuffer();
        return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
