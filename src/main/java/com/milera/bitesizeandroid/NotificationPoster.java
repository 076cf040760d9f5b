/*
 * Builds and shows a local notification whose tap opens the app's launch activity carrying a
 * metadata string. postNotification resolves the small icon from a drawable named in manifest
 * meta-data, falling back to "icon". It then attaches the PendingIntent from
 * createIntentForLaunchingApp and posts under the given id. The two source constants are the
 * values BitesizeActivity stores in LocalNotificationServiceHelper.
 */
package com.milera.bitesizeandroid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationPoster {

    public static final int LAUNCHED_FROM_SCRATCH = 0;
    public static final int CALLED_ON_EXISTING_APP = 1;

    public static final String NOTIFICATION_CHANNEL_NAME = "retention_note_channel";

    private static String iconName = "icon"; 

    // Reads the notification icon name from the app's meta-data, falling back to the default
    static String getNotificationIconName( final Context context )
    {
        // A missing meta-data bundle makes info.metaData null; the resulting exception lands in
        // the catch, and the default name is returned.
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            String metaDataIconName = info.metaData.getString( "com.milera.notificationposter.icon" );

            if ( metaDataIconName != null )
            {
                return metaDataIconName;
            }
        }
        catch ( final Exception e )
        {
            Log.e( "NotificationPoster", "You should define a notification icon name using meta-data key=com.milera.notificationposter.icon" );
        }

        return iconName;
    }

    public static void postNotification( final Context context, int id, String title, String body, String metadata, int badge )
    {
        NotificationManager manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

        String nameOfIconStr = getNotificationIconName(context);
        // getIdentifier returns 0 when no drawable has that name.
        int appIcon = context.getResources().getIdentifier( nameOfIconStr, "drawable", context.getPackageName() );
        
        NotificationCompat.Builder builder;
        // From O on, the builder must name a channel; NOTIFICATION_CHANNEL_NAME is the id
        // LocalNotificationService registers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_NAME);
        }
        else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon( appIcon );
        builder.setContentTitle( title );
        builder.setContentText( body );

        builder.setContentIntent( createIntentForLaunchingApp(context, id, metadata) );

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // Big-text style lets the expanded notification show the whole body rather than one
        // truncated line.
        bigTextStyle.bigText( body );
        builder.setStyle( bigTextStyle );
        builder.setNumber( badge );
        
        // Posting again with the same id replaces the shown notification instead of adding a
        // second one.
        manager.notify( id, builder.build() );
    }

    static PendingIntent createIntentForLaunchingApp( final Context context, int id, String metadata)
    {
        PackageManager manager = context.getPackageManager();
        // This is the app's own launcher intent. When metadata is empty, no extra is added below,
        // so BitesizeActivity does not treat the launch as coming from a notification.
        Intent intent = manager.getLaunchIntentForPackage( context.getPackageName() );

        // Pass the metadata through to the launched activity
        if (metadata != null && !metadata.isEmpty())
            intent.putExtra("NotificationMetadata", metadata);

        // An existing PendingIntent with the same id and an equal intent is reused, as extras are
        // not compared; FLAG_UPDATE_CURRENT gives it this call's extras. FLAG_IMMUTABLE keeps
        // receivers from altering it.
        return PendingIntent.getActivity( context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
    }

}
