package io.calrivel.global.utils;

import android.os.Build;

/**
 * Device details for support messages.
 */
public class DeviceUtils {

    /**
     * "Manufacturer Model", or the model alone when it already starts with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) model = "";
        if (manufacturer == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
