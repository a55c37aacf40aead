package io.calrivel.global;

import np.com.njs.autophotos.activities.MainActivity;

/**
 * The app's push message receiver. A notification opens the main menu, which also reads the
 * rating extra of a pro_rate push.
 */
public class MessagingService extends BaseMessagingService {

    @Override
    public Class getLaunchActivity() {
        return MainActivity.class;
    }
}
