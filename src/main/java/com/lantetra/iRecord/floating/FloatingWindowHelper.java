/*
 * Holds one static helper that opens the system details screen for this app, addressed by a
 * package: Uri built from the caller's package name.
 */
package com.lantetra.iRecord.floating;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class FloatingWindowHelper {

    /**
     * Opens this app's settings screen, where its permissions are granted. NEW_TASK lets a service
     * or the application context start it.
     */
    public static void openPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
