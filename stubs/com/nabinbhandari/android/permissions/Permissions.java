// Stand-in for the com.nabinbhandari.android.permissions library: checks the permissions, asks for the missing ones and tells the handler.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

public class Permissions {

    private static int requests;

    /**
     * Texts of the library's rationale and settings dialogs; this stand-in shows no such dialog.
     */
    public static class Options {
        String settingsDialogTitle, settingsDialogMessage;

        public Options setSettingsDialogTitle(String title) {
            settingsDialogTitle = title;
            return this;
        }

        public Options setSettingsDialogMessage(String message) {
            settingsDialogMessage = message;
            return this;
        }
    }

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        check(context, new String[]{permission}, rationale, null, handler);
    }

    public static void check(Context context, String[] permissions, int rationaleId, Options options,
                             PermissionHandler handler) {
        check(context, permissions, context.getString(rationaleId), options, handler);
    }

    /**
     * The rationale and options are ignored here, whereas the library shows a rationale dialog
     * before asking and a settings dialog after a lasting denial.
     */
    public static void check(final Context context, String[] permissions, String rationale, Options options,
                             final PermissionHandler handler) {
        final ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
        } else if (context instanceof ComponentActivity) {
            // The registry asks through ActivityCompat.requestPermissions and brings the answer back.
            final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
            ActivityResultLauncher<String[]> ask = ((ComponentActivity) context).getActivityResultRegistry()
                    .register("permissions#" + (++requests), new ActivityResultContracts.RequestMultiplePermissions(),
                            (Map<String, Boolean> result) -> {
                                launcher[0].unregister();
                                ArrayList<String> denied = new ArrayList<>();
                                for (String permission : missing) {
                                    if (!Boolean.TRUE.equals(result.get(permission))) denied.add(permission);
                                }
                                if (denied.isEmpty()) handler.onGranted();
                                else handler.onDenied(context, denied);
                            });
            launcher[0] = ask;
            ask.launch(missing.toArray(new String[0]));
        } else if (context instanceof Activity) {
            // The handler is never called on this path, whereas the library reports every result
            // to it through its own request activity.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), 6739);
        } else {
            // Any other context is denied without asking, whereas the library asks through its own
            // activity from any context.
            handler.onDenied(context, missing);
        }
    }
}
