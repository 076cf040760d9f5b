/*
 * Records, for the notification helper, whether a tap on a posted local notification opened this
 * Unity activity, and whether that tap started the app or reached it while it was running.
 */
package com.milera.bitesizeandroid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class BitesizeActivity extends UnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("BitesizeActivity", "onCreate called!");
        checkIfLaunchedFromLocalNotification(getIntent(), NotificationPoster.LAUNCHED_FROM_SCRATCH);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Source 1 marks an activity that was already alive; setIntent then makes later getIntent
        // calls return this newer intent.
        checkIfLaunchedFromLocalNotification(intent, NotificationPoster.CALLED_ON_EXISTING_APP);
        setIntent(intent);
    }

    private void checkIfLaunchedFromLocalNotification(Intent intent, int source)
    {
        if (intent.hasExtra("NotificationMetadata"))
            LocalNotificationServiceHelper.getInstance().onAppLaunchedWithNotificationIntent(intent, source);
    }
}
