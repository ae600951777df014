/*
 * Looks up byte or type converters that were registered as resource-class and output-class pairs.
 * All methods synchronize on the registry, so register and the lookups never see the list
 * half-updated. Lookups scan entries in registration order.
 */
package app.transcode;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {

    private final List<TranscoderEntry<?, ?>> transcoders = new ArrayList<>();

    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(Class<Z> resourceClass,
                                                                      Class<R> transcodeClass) {
        // When the requested output type is already a supertype of the resource type, the resource
        // is returned as is. For example, a Bitmap requested as Object gets the identity
        // transcoder, even if a specific transcoder is registered.
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            return (ResourceTranscoder<Z, R>) IdentityTranscoder.get();
        }

        // The first matching entry wins, so a broad entry registered early hides more specific
        // entries registered after it.
        for (TranscoderEntry<?, ?> entry : transcoders) {
            if (entry.matches(resourceClass, transcodeClass)) {
                @SuppressWarnings("unchecked")
                ResourceTranscoder<Z, R> transcoder = (ResourceTranscoder<Z, R>) entry.transcoder;
                return transcoder;
            }
        }

        // Reached when no entry matches, including when nothing has been registered.
        throw new IllegalArgumentException("No transcoder registered to transcode from " + resourceClass
            + " to " + transcodeClass);
    }

    /**
     * The returned list holds transcodeClass once for each matching entry. Two matching
     * registrations therefore give two identical elements, and no match gives an empty list.
     */
    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(Class<Z> resourceClass,
                                                                  Class<R> transcodeClass) {
        List<Class<R>> transcodeClasses = new ArrayList<>();
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            transcodeClasses.add(transcodeClass);
            return transcodeClasses;
        }
        for (TranscoderEntry<?, ?> entry : transcoders) {
            if (entry.matches(resourceClass, transcodeClass)) {
                transcodeClasses.add(transcodeClass);
            }
        }
        return transcodeClasses;
    }

    public synchronized <Z, R> void register(Class<Z> resourceClass,
                                             Class<R> transcodeClass,
                                             ResourceTranscoder<Z, R> transcoder
    ) {
        // Entries are only ever appended. Registering the same pair twice keeps both, but only the
        // earlier one is ever returned by getTranscoder.
        transcoders.add(new TranscoderEntry<>(resourceClass, transcodeClass, transcoder));
    }

    private static final class TranscoderEntry<Z, R> {

        private final Class<Z> resourceClass;
        private final Class<R> transcodeClass;
        final ResourceTranscoder<Z, R> transcoder;


        TranscoderEntry(Class<Z> resourceClass,
                        Class<R> transcodeClass,
                        ResourceTranscoder<Z, R> transcoder) {
            this.resourceClass = resourceClass;
            this.transcodeClass = transcodeClass;
            this.transcoder = transcoder;
        }

        /**
         * An entry matches when its resource type accepts the requested resource type and its
         * output type can stand in for the requested output type. For example, a
         * Drawable-to-byte[] entry matches a request for BitmapDrawable to byte[].
         */
        public boolean matches(Class<?> resourceClass, Class<?> transcodeClass) {
            return this.resourceClass.isAssignableFrom(resourceClass)
                && transcodeClass.isAssignableFrom(this.transcodeClass);
        }
    }
}
