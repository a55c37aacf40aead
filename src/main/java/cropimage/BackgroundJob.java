package cropimage;

/**
 * Runs crop work on a thread of its own, so that it may wait for the UI thread.
 */
public class BackgroundJob {

    public static void start(Runnable job) {
        new Thread(job, "crop-job").start();
    }
}
