package cropimage;

import java.util.WeakHashMap;

/**
 * Keeps track of which callers have decoding work that may be cancelled, e.g. when their screen
 * pauses.
 */
public class DecodeManager {

    /**
     * A caller's handle; cancelled handles are told so through isCancelled.
     */
    public static class ThreadSet {
        volatile boolean cancelled;

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private static DecodeManager instance;
    private final WeakHashMap<ThreadSet, Boolean> active = new WeakHashMap<>();

    public static synchronized DecodeManager instance() {
        if (instance == null) instance = new DecodeManager();
        return instance;
    }

    public synchronized void allowDecoding(ThreadSet set) {
        set.cancelled = false;
        active.put(set, Boolean.TRUE);
    }

    public synchronized void cancelDecoding(ThreadSet set) {
        set.cancelled = true;
        active.remove(set);
    }
}
