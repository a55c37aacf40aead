/*
 * Robolectric shadow that replaces PrintManager.print with a recorder. It keeps the job name and
 * document adapter in static fields for tests to read and returns null instead of a PrintJob. The
 * fields persist across tests, so PreviewActivityTest clears jobName in its setUp.
 */
package np.com.njs.autophotos.activities;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow: the device's print service, recording the job handed to it. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    static String jobName;
    static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        return null;
    }
}
