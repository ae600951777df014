/*
 * Caches image resources by key, measured by each resource's own size, and calls an optional
 * listener for every resource it evicts. `trim` maps Android memory-trim levels onto the cache: it
 * empties the cache or halves it.
 */
package app.cache.memory;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;

public class LruResourceCache extends LruCache<Key, Resource<?>> implements MemoryCache {
  private ResourceRemovedListener removedListener;

  public LruResourceCache(long size) {
    super(size);
  }

  @Override
  @SuppressLint("InlinedApi")
  public void trim(int level) {
    // Background-or-worse levels drop every entry. UI-hidden levels and running-critical keep half
    // the capacity: with a max of 100, entries are evicted until the total size is at most 50.
    if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
      clearMemory();
    } else if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
        || level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
      trimToSize(getMaxSize() / 2);
    }
  }

  @Override
  public void setResourceRemovedListener(ResourceRemovedListener listener) {
    removedListener = listener;
  }

  @Override
  protected int getSize(@Nullable Resource<?> resource) {
    // A null value falls back to the parent's default size, so a null `put` still counts toward
    // capacity.
    if (resource == null) return super.getSize(null);
    return resource.getSize();
  }

  @Override
  protected void onItemEvicted(@NonNull Key key, Resource<?> resource) {
    // The listener is told only about non-null resources, and only if one has been registered.
    if (removedListener != null && resource != null) {
      removedListener.onResourceRemoved(resource);
    }
  }
}
