package pool;

/**
 * Records whether a pooled object is currently back in its pool.
 */
public final class StateVerifier {
    private volatile boolean recycled;

    public static StateVerifier newInstance() {
        return new StateVerifier();
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}
