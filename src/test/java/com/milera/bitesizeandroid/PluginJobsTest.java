/*
 * Drives the plugin's services through a Robolectric-built BitesizeActivity and checks what
 * Android would see: launch and tap records, the notification channel, RTC alarms and the saved
 * request-code list, posted notifications and their tap intents, app lookup and launch, haptic
 * pulses and store links. Each test gets a fresh activity and a LocalNotificationService around
 * it. The received source in the shared helper is first reset to -1 so that a tap from an earlier
 * test cannot carry over. Notification tests follow the real order: schedule an alarm, fire it,
 * run the poster service it starts, then hand the posted notification's content intent back to the
 * activity as a new intent.
 */
package com.milera.bitesizeandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The jobs of ../shared/JOBS.md, run as the game runs them: through BitesizeActivity. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    private Application _app;
    private ActivityController<BitesizeActivity> _controller;
    private BitesizeActivity _activity;
    private LocalNotificationService _notifications;
    private NotificationManager _notificationManager;
    private AlarmManager _alarms;

    @Before
    public void setUp() {
        // The helper is process-wide and outlives each test's activity.
        LocalNotificationServiceHelper.getInstance()._receivedNotificationSource = -1;
        _app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its content view and
        // player child exist before any test looks for them.
        _controller = Robolectric.buildActivity(BitesizeActivity.class).setup();
        _activity = _controller.get();
        // Tests read what the activity recorded through this service, so it is bound to the same
        // activity the controller drives.
        _notifications = new LocalNotificationService(_activity);
        _notificationManager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        _alarms = (AlarmManager) _app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Builds a launch intent that carries the NotificationMetadata extra, as a tap on a posted
     * notification would.
     */
    private static Intent withMetadata(String metadata) {
        return new Intent(Intent.ACTION_MAIN).putExtra("NotificationMetadata", metadata);
    }

    /**
     * The preferences file that holds the request codes of scheduled notifications under the
     * intentArray key; cancelling all is expected to empty it.
     */
    private SharedPreferences savedNotifications() {
        return _app.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
    }

    // Fires the next alarm and runs the poster service that it starts, as Android would.
    private void fireNextAlarm() {
        // Only the earliest scheduled alarm is fired; tests that need more alarms fired must call
        // this again.
        shadowOf(_alarms).fireAlarm(shadowOf(_alarms).peekNextScheduledAlarm());
        // Firing the alarm's PendingIntent only records a started service in the shadow
        // application, and nothing runs it, so it is fetched and handled by hand here.
        Intent started = shadowOf(_app).getNextStartedService();
        Robolectric.buildIntentService(LocalNotificationPosterService.class, started).handleIntent();
    }

    @Test
    public void launchRecordsOnlyANotificationThatStartedTheGame() {
        // Before any notification arrives, the content root holds the player FrameLayout and the
        // received source is -1, meaning none.
        assertTrue(((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
        assertEquals(-1, _notifications.getReceivedNotificationSource());

        // A second activity launched with metadata acts as a cold start from a tap; the service
        // bound to the first activity still sees it, so the record is shared across activities.
        Robolectric.buildActivity(BitesizeActivity.class, withMetadata("level=3")).setup();
        assertEquals(NotificationPoster.LAUNCHED_FROM_SCRATCH, _notifications.getReceivedNotificationSource());
        assertEquals("level=3", _notifications.getReceivedNotificationMetadata());
    }

    @Test
    public void notificationTappedWhileRunningIsRecordedAndBecomesTheIntent() {
        Intent tapped = withMetadata("gift");
        // newIntent delivers onNewIntent to the running activity, which should record the tap as
        // CALLED_ON_EXISTING_APP and make it the activity's current intent.
        _controller.newIntent(tapped);
        assertEquals(NotificationPoster.CALLED_ON_EXISTING_APP, _notifications.getReceivedNotificationSource());
        assertEquals("gift", _notifications.getReceivedNotificationMetadata());
        assertSame(tapped, _activity.getIntent());
    }

    @Test
    public void resetForgetsTheReceivedNotification() {
        _controller.newIntent(withMetadata("gift"));
        assertTrue(_notifications.hasReceivedNotification());
        // After the reset the source goes back to -1, the same value as never having received a
        // notification.
        _notifications.resetNotificationInfo();
        assertFalse(_notifications.hasReceivedNotification());
        assertEquals(-1, _notifications.getReceivedNotificationSource());
    }

    @Test
    public void createsTheRetentionChannel() {
        _notifications.createNotificationChannel("Reminders", "Daily bites");
        // The channel id is fixed by the service; only the name and description come from the
        // caller.
        NotificationChannel channel = _notificationManager.getNotificationChannel("retention_note_channel");
        assertEquals("Reminders", channel.getName().toString());
        assertEquals("Daily bites", channel.getDescription());
    }

    @Test
    public void schedulesAnRtcAlarmForThePosterAndSavesItsRequestCode() throws Exception {
        // Times are taken in whole seconds before and after the call, so the trigger must fall
        // between before+60 and after+60 seconds, in milliseconds; for example, before = after =
        // 1000 allows exactly 1,060,000 ms.
        long before = System.currentTimeMillis() / 1000;
        // As the assertions below check, 7 becomes the ID extra, 60 the delay in seconds, "Come
        // back" the Message, "Bitesize" the Title and "level=3" the Metadata.
        _notifications.createLocalNotification(7, 60, "Come back", "", "Bitesize", "level=3");
        long after = System.currentTimeMillis() / 1000;

        ScheduledAlarm alarm = shadowOf(_alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= (before + 60) * 1000 && alarm.triggerAtTime <= (after + 60) * 1000);
        Intent poster = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationPosterService.class.getName(), poster.getComponent().getClassName());
        assertEquals(7, poster.getIntExtra("ID", 0));
        assertEquals("Bitesize", poster.getStringExtra("Title"));
        assertEquals("Come back", poster.getStringExtra("Message"));
        assertEquals("level=3", poster.getStringExtra("Metadata"));

        // With one saved notification, the intentArray value is a JSON object holding the alarm's
        // request code; after a second notification it becomes a two-element array.
        JSONObject saved = new JSONObject(savedNotifications().getString("intentArray", ""));
        assertEquals(shadowOf(alarm.operation).getRequestCode(), saved.getJSONObject("intentArray").getInt("requestCode"));
        _notifications.createLocalNotification(8, 120, "Again", "", "Bitesize", "");
        saved = new JSONObject(savedNotifications().getString("intentArray", ""));
        assertEquals(2, saved.getJSONArray("intentArray").length());
    }

    @Test
    public void firedAlarmPostsANotificationWhoseTapOpensTheGame() throws Exception {
        // The channel is created first so that the posted notification can be checked for its id.
        _notifications.createNotificationChannel("Reminders", "");
        _notifications.createLocalNotification(7, 1, "Come back", "", "Bitesize", "level=3");
        fireNextAlarm();

        Notification posted = shadowOf(_notificationManager).getNotification(7);
        assertEquals("Bitesize", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("retention_note_channel", posted.getChannelId());
        // The small icon must be the drawable named icon in this package; an identifier of 0 would
        // mean no such resource exists.
        int icon = _app.getResources().getIdentifier("icon", "drawable", _app.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, posted.getSmallIcon().getResId());

        // The content intent is replayed through newIntent, just as a tap while the game is
        // running would arrive.
        _controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(NotificationPoster.CALLED_ON_EXISTING_APP, _notifications.getReceivedNotificationSource());
        assertEquals("level=3", _notifications.getReceivedNotificationMetadata());

        // The same id posted again carries its own metadata.
        NotificationPoster.postNotification(_app, 7, "Bitesize", "Come back", "level=4", 0);
        // getNotification(7) now returns the replacement, so its PendingIntent must carry level=4
        // and not the earlier level=3.
        _controller.newIntent(shadowOf(shadowOf(_notificationManager).getNotification(7).contentIntent).getSavedIntent());
        assertEquals("level=4", _notifications.getReceivedNotificationMetadata());
    }

    @Test
    public void tapOnANotificationWithoutMetadataRecordsNothing() {
        // Empty metadata still yields a tap intent aimed at BitesizeActivity, but the activity
        // must not record it as a received notification.
        NotificationPoster.postNotification(_app, 3, "Bitesize", "Come back", "", 0);
        Intent tap = shadowOf(shadowOf(_notificationManager).getNotification(3).contentIntent).getSavedIntent();
        assertEquals(BitesizeActivity.class.getName(), tap.getComponent().getClassName());
        _controller.newIntent(tap);
        assertFalse(_notifications.hasReceivedNotification());
    }

    @Test
    public void cancelAllClearsShownNotificationsAlarmsAndTheSavedList() throws Exception {
        NotificationPoster.postNotification(_app, 3, "Bitesize", "Come back", "", 0);
        _notifications.cancelAllLocalNotifications();
        // size() on the shadow manager counts the notifications currently shown.
        assertEquals(0, shadowOf(_notificationManager).size());

        // One saved entry is stored as an object, several as an array.
        for (int count : new int[] { 1, 3 }) {
            // Delays of 60+i seconds give each alarm its own trigger time; a count of 1 exercises
            // the single-object form and a count of 3 the array form.
            for (int i = 0; i < count; i++)
                _notifications.createLocalNotification(i, 60 + i, "Come back " + i, "", "Bitesize", "");
            _notifications.cancelAllLocalNotifications();
            assertTrue(shadowOf(_alarms).getScheduledAlarms().isEmpty());
            // getAll() being empty means the whole preferences file was cleared, not just the
            // intentArray value.
            assertTrue(savedNotifications().getAll().isEmpty());
        }
    }

    @Test
    public void notificationsAreSupportedAndAllowedUntilTheUserTurnsThemOff() {
        // Notifications are enabled by default in the shadow manager; turning them off there must
        // flip the permission check to false.
        assertTrue(_notifications.supportsLocalNotifications());
        assertTrue(_notifications.hasPermissionForNotifications());
        shadowOf(_notificationManager).setNotificationsEnabled(false);
        assertFalse(_notifications.hasPermissionForNotifications());
    }

    /**
     * Installs a package and gives it a MAIN/LAUNCHER activity named packageId + ".Main", so both
     * an installed-package check and a launch-intent lookup can find it.
     */
    private ComponentName installLaunchableApp(String packageId) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageId;
        shadowOf(_app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageId, packageId + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    @Test
    public void tellsInstalledAppsFromUnknownOnes() {
        installLaunchableApp("com.example.other");
        AppChecker checker = new AppChecker(_activity);
        assertTrue(checker.IsAppInstalled("com.example.other"));
        assertFalse(checker.IsAppInstalled("com.example.unknown"));
    }

    @Test
    public void launchesAnInstalledAppAndNothingForAnUnknownOne() {
        ComponentName main = installLaunchableApp("com.example.other");
        AppChecker checker = new AppChecker(_activity);
        // Launching an unknown package must start no activity at all.
        checker.LaunchApp("com.example.unknown");
        assertNull(shadowOf(_activity).getNextStartedActivity());
        checker.LaunchApp("com.example.other");
        assertEquals(main, shadowOf(_activity).getNextStartedActivity().getComponent());
    }

    /** Unity's player view, counting the pulses it is given from any thread. */
    private static class PlayerView extends FrameLayout {
        /**
         * Volatile because the looping test reads the count on the test thread while pulses may be
         * given on another thread.
         */
        volatile int pulses;
        PlayerView(Context context) { super(context); }
        @Override
        public boolean performHapticFeedback(int feedbackConstant) { pulses++; return true; }
    }

    @Test
    public void eachStyleGivesItsFeedbackConstant() {
        HapticFeedbackService haptics = new HapticFeedbackService(_activity);
        View player = ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        // Style index i must yield expected[i]; for example, style 2 gives constant 6. The other
        // giveFeedback arguments stay 0.
        int[] expected = { 1, 3, 6, 4 };
        for (int style = 0; style < 4; style++) {
            haptics.giveFeedback(0, style, 0, 0);
            // The constant is read from the shadow of the real content child, so this relies on
            // the player view being the first child of the content root.
            assertEquals(expected[style], shadowOf(player).lastHapticFeedbackPerformed());
        }
    }

    @Test
    public void loopsGiveOnePulseNowAndOneMoreEachDuration() throws Exception {
        PlayerView player = new PlayerView(_activity);
        _activity.setContentView(player);
        HapticFeedbackService haptics = new HapticFeedbackService(_activity);
        // Zero loops with a duration, and three loops with zero duration, each give only the
        // immediate pulse, so the two calls total 2.
        haptics.giveFeedback(0, 0, 0, 0.01f);
        haptics.giveFeedback(0, 0, 3, 0);
        assertEquals(2, player.pulses);

        // Three loops at 0.01 add one pulse now and three later, giving 2 + 1 + 3 = 6; the loop
        // polls for up to 5 seconds for them to arrive.
        haptics.giveFeedback(0, 0, 3, 0.01f);
        for (int waited = 0; player.pulses < 6 && waited < 5000; waited += 10)
            Thread.sleep(10);
        // The extra 200 ms lets any surplus pulse land, so the equality also catches too many
        // pulses.
        Thread.sleep(200);
        assertEquals(6, player.pulses);
    }

    @Test
    public void opensTheStoreAppOrElseTheWebPage() {
        PlatformService platform = new PlatformService(_activity);
        // Until activities are checked, any started intent succeeds, so both the store page and
        // the review page open the market: URI.
        platform.openStorePage("com.milera.game");
        platform.openReviewPage("com.milera.game");
        for (int i = 0; i < 2; i++) {
            Intent opened = shadowOf(_activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("market://details?id=com.milera.game", opened.getDataString());
        }

        String web = "https://play.google.com/store/apps/details?id=com.milera.game";
        // Only the web URL gets a resolver, and checkActivities makes startActivity fail for
        // unresolved intents, so the market: URI cannot open and the page falls back to the web
        // address.
        shadowOf(_app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(_app).checkActivities(true);
        platform.openStorePage("com.milera.game");
        assertEquals(web, shadowOf(_activity).getNextStartedActivity().getDataString());
    }
}
