/*
 * Turns a `Key` into a hex SHA-256 string built from the bytes the key writes into a digest.
 * Results are memoized in an LRU map of up to 1000 entries. `getKey` reads that map under its lock
 * and computes on a miss without holding the lock, borrowing a `MessageDigest` from a pool. It
 * then stores the result under the lock again.
 */
package app.cache.memory;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.bumptech.glide.load.Key;

import pool.ObjectPools;
import pool.StateVerifier;

import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

public class SafeKeyGenerator {
  private final LruCache<Key, String> keyCache = new LruCache<>(1000);
  private final Pools.Pool<DigestHolder> digestPool =
      ObjectPools.createPool(
          10,
          new ObjectPools.Factory<DigestHolder>() {
            @Override
            public DigestHolder create() {
              try {
                return new DigestHolder(MessageDigest.getInstance("SHA-256"));
              } catch (NoSuchAlgorithmException e) {
                // SHA-256 is a required algorithm on Java platforms, so this path is not expected
                // to run.
                throw new RuntimeException(e);
              }
            }
          });

  public String getKey(final Key key) {
    String resultKey;
    synchronized (keyCache) {
      resultKey = keyCache.get(key);
    }

    // Two threads missing on the same key may both compute it. Both get the same string, so the
    // later store only overwrites an equal value.
    if (resultKey == null) {
      resultKey = computeKey(key);
    }

    synchronized (keyCache) {
      // The result is stored on hits as well as misses.
      keyCache.put(key, resultKey);
    }

    return resultKey;
  }

  private String computeKey(final Key key) {
    final DigestHolder holder = Preconditions.checkNotNull(digestPool.acquire());
    try {
      key.updateDiskCacheKey(holder.digest);
      // `digest()` also resets the `MessageDigest`, so the holder goes back to the pool ready for
      // the next key.
      return Util.sha256BytesToHex(holder.digest.digest());
    } finally {
      // Releasing in `finally` returns the holder even when `updateDiskCacheKey` throws.
      digestPool.release(holder);
    }
  }

  private static final class DigestHolder implements ObjectPools.Poolable {
    private final StateVerifier stateVerifier = StateVerifier.newInstance();
    final MessageDigest digest;

    DigestHolder(MessageDigest digest) {
      this.digest = digest;
    }

    @NonNull
    @Override
    public StateVerifier getPoolState() {
      return stateVerifier;
    }
  }
}
