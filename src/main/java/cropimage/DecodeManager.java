package cropimage;

import java.util.HashSet;

/**
 * Cancels the background decoding threads of a screen, e.g. when it is paused.
 */
public class DecodeManager {

    /** The threads one screen decodes on. */
    public static class ThreadSet extends HashSet<Thread> {
    }

    private static DecodeManager instance;

    public static synchronized DecodeManager instance() {
        if (instance == null) {
            instance = new DecodeManager();
        }
        return instance;
    }

    /** Interrupts the threads of the set that still run, and empties it. */
    public synchronized void cancelDecoding(ThreadSet threads) {
        for (Thread thread : threads) {
            if (thread.isAlive()) {
                thread.interrupt();
            }
        }
        threads.clear();
    }
}
