package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/**
 * A {@link ResourceTranscoder} that simply returns the input {@link com.bumptech.glide.load.engine.Resource}.
 *
 * @param <Z> The type of resource that will be transcoded as well as the type of the output
 *            {@link com.bumptech.glide.load.engine.Resource}'s that will be returned.
 */
public class IdentityTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    /**
     * One stateless instance serves every Z. The unchecked cast holds because transcode never
     * inspects the type.
     */
    private static final IdentityTranscoder<?> INSTANCE = new IdentityTranscoder<>();

    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> get() {
        return (ResourceTranscoder<Z, Z>) INSTANCE;
    }

    @Override
    public Resource<Z> transcode(Resource<Z> toTranscode, Options options) {
        // Returns the same object, with no copy and no change of ownership.
        return toTranscode;
    }
}
