/*
 * Defines a key-to-resource cache that callers fill with `put`, empty with `remove`, shrink with
 * `trim` or `clearMemory`, and watch through a removal listener.
 */
package app.cache.memory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Key;

public interface MemoryCache {

  /**
   * Receives resources the cache drops.
   */
  interface ResourceRemovedListener {

    void onResourceRemoved(@NonNull Resource<?> removed);
  }


  void setResourceRemovedListener(@NonNull ResourceRemovedListener listener);


  @Nullable
  Resource<?> remove(@NonNull Key key);


  @Nullable
  Resource<?> put(@NonNull Key key, @Nullable Resource<?> resource);


  void trim(int level);


  void clearMemory();
}
