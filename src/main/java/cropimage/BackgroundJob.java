package cropimage;

/**
 * Runs crop work off the UI thread.
 */
public class BackgroundJob {

    public static void start(Runnable job) {
        new Thread(job, "crop-job").start();
    }
}
