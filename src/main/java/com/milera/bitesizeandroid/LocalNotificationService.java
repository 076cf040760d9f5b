/*
 * Schedules local notifications as alarms that later start LocalNotificationPosterService. It
 * keeps a JSON record of each alarm's request code in the "LocalNotifications" shared preferences,
 * so cancelAllLocalNotifications can rebuild and cancel them. On Android O and later,
 * createNotificationChannel must run before notifications posted by NotificationPoster can appear
 * in its channel. The received-notification getters read the singleton
 * LocalNotificationServiceHelper, which BitesizeActivity fills when a notification tap opens the
 * app.
 */
package com.milera.bitesizeandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService {

    private Activity _activity;
    private static final String LOG_TAG = "LocalNoteService";

    public LocalNotificationService(Activity activity) {
        _activity = activity;
    }

    public boolean supportsLocalNotifications() { return true; }

    public void createNotificationChannel(String textTitle, String textDescription) {
        //Branching for android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must equal the one NotificationPoster builds with, or posts on O and
            // later target a channel that does not exist.
            NotificationChannel channel = new NotificationChannel(NotificationPoster.NOTIFICATION_CHANNEL_NAME, textTitle, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(textDescription);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = _activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void cancelAllLocalNotifications() {
        Log.d(LOG_TAG, "Clearing notifications");
        NotificationManager nm = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
        // cancelAll only removes notifications already shown; alarms that have not fired yet are
        // cancelled from the stored list below.
        nm.cancelAll();

        //Get a reference to the Preferences
        final SharedPreferences prefs = _activity.getSharedPreferences("LocalNotifications", Activity.MODE_PRIVATE);
        String intentListString = prefs.getString("intentArray", "");

        //Only proceed if there are pending requests to clear
        if (intentListString.isEmpty()) return;

        JSONObject intentListObject;
        try {
            intentListObject = new JSONObject(intentListString);
        } catch (JSONException e) {
            intentListObject = new JSONObject();
            e.printStackTrace();
        }

        JSONArray intentListJSON = intentListObject.optJSONArray("intentArray");
        //A single accumulated entry is stored as an object, not an array
        if (intentListJSON == null) {
            JSONObject singleIntentJSON = intentListObject.optJSONObject("intentArray");
            if (singleIntentJSON != null) {
                intentListJSON = new JSONArray();
                intentListJSON.put(singleIntentJSON);
            }
        }
        //Return early is there are no elements to cancel
        if(intentListJSON == null) return;

        // For each entry, the stored requestCode rebuilds a matching PendingIntent;
        // FLAG_UPDATE_CURRENT returns the existing one when it is still registered.
        for (int i = 0; i < intentListJSON.length(); i++)
        {
            int requestCode = intentListJSON.optJSONObject(i).optInt("requestCode");
            String message = intentListJSON.optJSONObject(i).optString("message");
            String title = intentListJSON.optJSONObject(i).optString("title");

            // PendingIntent matching ignores extras, so the alarm is found by this service class
            // and the request code alone.
            Intent intent = new Intent(_activity.getApplicationContext(), LocalNotificationPosterService.class);
            intent.putExtra("Title", title);
            intent.putExtra("Message", requestCode);
            intent.putExtra("ID", message);

            PendingIntent pintent = PendingIntent.getService(_activity.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pintent);
        }

        //Wipe all of the old entries
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.clear();
        preferencesEditor.commit();
    }

    public void createLocalNotification(int notID, int seconds, String message, String subtitle, String noteTitle, String metadata) throws Exception
    {
        Log.d(LOG_TAG, "Creating notification");

        // The trigger time is in whole seconds since the epoch: a clock of 1,700,000,000 s and
        // seconds 60 give 1,700,000,060.
        int startTime = (int)(System.currentTimeMillis()/1000) + seconds;

        Context c = _activity.getApplicationContext();

        // XOR of trigger time and message hash gives a per-alarm request code, e.g. 1000 ^ 7 =
        // 1007. The same message at the same second gives the same code, so FLAG_UPDATE_CURRENT
        // reuses the PendingIntent and the later alarm replaces the earlier one.
        int requestCode = startTime ^ message.hashCode();

        Intent intent = new Intent(c, LocalNotificationPosterService.class);
        intent.putExtra("Title", noteTitle);
        intent.putExtra("Message", message);
        intent.putExtra("ID", notID);
        intent.putExtra("Metadata", metadata);
        PendingIntent pintent = PendingIntent.getService(c, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences prefs = _activity.getSharedPreferences("LocalNotifications", Activity.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        String oldIntentListString = prefs.getString("intentArray","");

        JSONObject updatedIntentArrayJSON;
        //Creates a JSON object that stores the list of IntentArrays.  This is updated below and saved
        //to the userspreferences
        if(oldIntentListString.isEmpty()) {
            updatedIntentArrayJSON = new JSONObject();
        }
        else {
            try {
                updatedIntentArrayJSON = new JSONObject(oldIntentListString);
            } catch (JSONException e) {
                updatedIntentArrayJSON = new JSONObject();
                e.printStackTrace();
            }
        }

        //Package the request code and the message into a intent  This is stored in preferences
        //so that this intent can be removed if needed later
        JSONObject newIntentJSON = new JSONObject();
        // JSONObject.accumulate stores the first entry as a bare object and turns the value into
        // an array from the second entry on, which is why the cancel path accepts both shapes.
        try {
            newIntentJSON.put("requestCode", requestCode);
            newIntentJSON.put("message", message);
            //Accumulate the entries under a single key
            updatedIntentArrayJSON.accumulate("intentArray", newIntentJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clearing first leaves intentArray as the only key in the file.
        preferencesEditor.clear();
        preferencesEditor.putString("intentArray", updatedIntentArrayJSON.toString());
        preferencesEditor.commit();

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        // Multiplying by a long avoids int overflow: 1,700,000,060 * 1000 is far above the int
        // maximum of about 2.1 billion.
        long milliTime = startTime * 1000L;
        // RTC uses wall-clock time and does not wake a sleeping device; the alarm is delivered
        // when the device next wakes.
        am.set(AlarmManager.RTC, milliTime, pintent);
    }

    public boolean hasPermissionForNotifications()
    {
        Context context = _activity.getApplicationContext();
        // With no application context, the check reports notifications as allowed.
        if (context == null)
            return true;

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        return manager.areNotificationsEnabled();
    }

    public void resetNotificationInfo()
    {
        // -1 is the helper's "nothing received" value; the stored metadata is left as it is.
        LocalNotificationServiceHelper.getInstance()._receivedNotificationSource = -1;
    }

    public boolean hasReceivedNotification()
    {
        return LocalNotificationServiceHelper.getInstance()._receivedNotificationSource != -1;
    }

    public int getReceivedNotificationSource()
    {
        return LocalNotificationServiceHelper.getInstance()._receivedNotificationSource;
    }

    public String getReceivedNotificationMetadata()
    {
        return LocalNotificationServiceHelper.getInstance()._receivedNotificationMetadata;
    }

 }
