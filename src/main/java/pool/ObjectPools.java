package pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods and corresponding wrappers that create or implement functionality for
 * {@link Pool Pools}.
 */
public final class ObjectPools {

    /**
     * An interface to reset an item before it is returned to a pool.
     *
     * @param <T> The type of the object used by the pool.
     */
    public interface Resetter<T> {
        void reset(T object);
    }

    /**
     * An interface for objects that can be re-used by a {@link Pool}.
     */
    public interface Poolable {
        /**
         * Returns the state verifier for this object.
         */
        StateVerifier getPoolState();
    }

    /**
     * An interface to allow type agnostic creation of new objects for object pools.
     *
     * @param <T> The type of object to be created.
     */
    public interface Factory<T> {

        /**
         * Returns a new instance of the object.
         */
        T create();
    }

    /**
     * A resetter that does nothing, shared by every pool that needs no reset.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // do nothing.
        }
    };

    /**
     * Wraps the pool with the given factory and a resetter that does nothing.
     *
     * @param pool    The source pool.
     * @param creator The factory to create new instances of T for when the source pool is empty.
     * @param <T>     The type of object to put in the pool.
     */
    private static <T extends Poolable> Pool<T> attachFactory(Pool<T> pool, Factory<T> creator) {
        return wrapPool(pool, creator, ObjectPools.<T>noOpResetter());
    }

    /**
     * Wraps the pool so that a new instance is created by the factory when the pool is empty,
     * objects are reset when they are returned, and objects implementing {@link Poolable} have
     * their recycled state updated on release and acquire.
     *
     * @param source   The pool to use for actual storage.
     * @param factory  Creates new instances when the source pool is empty.
     * @param resetter An object to empty any fields in the object when it is returned to the pool.
     * @param <T>      The type of object being pooled.
     */
    private static <T> Pool<T> wrapPool(
            Pool<T> source,
            Factory<T> factory,
            Resetter<T> resetter) {
        return new ResettingPool<T>(source, factory, resetter);
    }

    /**
     * The unchecked cast is harmless because reset ignores its argument, so this one shared
     * instance can serve every element type.
     */
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * SimplePool rejects a maxPoolSize below 1. At most maxPoolSize idle objects are kept;
     * acquires beyond that create new instances through the factory.
     */
    public static <T extends Poolable> Pool<T> createPool(int maxPoolSize, Factory<T> factory) {
        return attachFactory(new SimplePool<T>(maxPoolSize), factory);
    }

    public static <T> Pool<List<T>> createListPool() {
        // Keeps at most 20 idle lists; any more that are released are dropped.
        return createListPool(20);
    }

    public static <T> Pool<List<T>> createListPool(int maxPoolSize) {
        return wrapPool(new SimplePool<List<T>>(maxPoolSize), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<T>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> object) {
                // Clearing on release means an acquired list always starts empty and the pool
                // holds no references to old elements.
                object.clear();
            }
        });
    }

    /**
     * Wraps a storage pool. An empty source falls back to the factory, and released items are
     * reset before storage. Poolable items get their recycled flag set on release and cleared on
     * acquire.
     */
    private static final class ResettingPool<T> implements Pool<T> {
        private final Pool<T> source;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(Pool<T> source, Factory<T> factory, Resetter<T> resetter) {
            this.source = source;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(T item) {
            // The item is flagged and reset even when the source is full and refuses it. In that
            // case the caller gets false and the item is simply not stored.
            if (item instanceof Poolable) {
                ((Poolable) item).getPoolState().setRecycled(true);
            }
            resetter.reset(item);
            return source.release(item);
        }

        @Override
        public T acquire() {
            // A null from the source means it is empty. Only then is a new instance created, and
            // it is logged under the "FactoryPools" tag when verbose logging is on.
            T result = source.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // The flag is cleared on every acquire, including for freshly created instances.
            if (result instanceof Poolable) {
                ((Poolable) result).getPoolState().setRecycled(false);
            }
            return result;
        }
    }
}
