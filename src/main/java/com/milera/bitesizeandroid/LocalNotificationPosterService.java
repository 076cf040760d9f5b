/*
 * Runs when a scheduled alarm fires its PendingIntent. It reads the title, message, id and
 * metadata extras written by LocalNotificationService and posts the notification with a badge of
 * 0. IntentService handles each intent on a worker thread, one at a time.
 */
package com.milera.bitesizeandroid;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LocalNotificationPosterService extends IntentService {
    private static final String LOG_TAG = "LocalNotePosterService";

    public LocalNotificationPosterService() {
        super("LocalNotificationPosterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "On notification intent recieved");

        Bundle b = intent.getExtras();
        int requestCode = b.getInt("ID");
        String title = b.getString("Title");
        String message = b.getString("Message");
        String metadata = b.getString("Metadata");

        NotificationPoster.postNotification(
                getApplicationContext(),
                requestCode,
                title,
                message,
                metadata,
                0);
    }
}
