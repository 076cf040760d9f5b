/*
 * Process-wide singleton holding the launch source and metadata from the last notification-opened
 * intent. BitesizeActivity writes it, and LocalNotificationService reads and resets it.
 */
package com.milera.bitesizeandroid;

import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationServiceHelper {
    private static LocalNotificationServiceHelper _instance = null;

    public int _receivedNotificationSource = -1; // -1 => no intent received. 0 => launch from scratch. 1 => Called on running app.
    public String _receivedNotificationMetadata = "";

    private LocalNotificationServiceHelper() {
    }

    public static LocalNotificationServiceHelper getInstance() {
        if (_instance == null) {
            _instance = new LocalNotificationServiceHelper();
        }
        return _instance;
    }

    public void onAppLaunchedWithNotificationIntent(Intent intent, int source) {
        // Store extras
        _receivedNotificationSource = source;
        Bundle b = intent.getExtras();
        _receivedNotificationMetadata = b.getString("NotificationMetadata");
    }
}
