/*
 * Walks one notification round trip and prints each step. The game starts with no received source.
 * A channel is created, then a 5-second notification with id 42 and metadata reward=daily. The
 * alarm is fired, the poster service it starts is run by hand, and the posted notification's tap
 * intent is handed back to the running activity. The last line shows the source and metadata
 * recorded from that tap; nothing is asserted, so the printed lines are the result.
 */
package com.milera.bitesizeandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host's part, as Android and the game's scripts would, since Unity can't run
 * here. Run with `mvn -B test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<BitesizeActivity> game = Robolectric.buildActivity(BitesizeActivity.class).setup();
        LocalNotificationService notifications = new LocalNotificationService(game.get());
        System.out.println("Game started: received source " + notifications.getReceivedNotificationSource());
        notifications.createNotificationChannel("Reminders", "Daily reminders");
        notifications.createLocalNotification(42, 5, "Your daily bite is ready", "", "Bitesize", "reward=daily");
        System.out.println("Scheduled notification 42 in 5 seconds");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The shadow fires the alarm at once rather than after 5 seconds, and only records the
        // service start, which is then run by hand.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Intent poster = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(LocalNotificationPosterService.class, poster).handleIntent();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        System.out.println("Posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + ": " + posted.extras.getString(Notification.EXTRA_TEXT));

        // Replaying the content intent through newIntent mirrors a tap while the game is already
        // open.
        game.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        System.out.println("Tapped: received source " + notifications.getReceivedNotificationSource()
                + ", metadata " + notifications.getReceivedNotificationMetadata());
    }
}
