package com.milera.bitesizeandroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Tiny little class to open store pages
 */
public class PlatformService {
    private final static String LOG_TAG = "PlatformService";

    private Activity _activity;

    public PlatformService(Activity activity) {
        _activity = activity;
    }

    /**
     * Open the Google Play page for the app. If Google Play is not installed, open the web page.
     *
     * @param identifier Bundle ID
     */
    public void openStorePage(String identifier) {
        try {
            _activity.startActivity(intentForUrl("market://details?id=" + identifier));
        } catch (ActivityNotFoundException anfe) {
            // Google Play app not find, open web url
            _activity.startActivity(intentForUrl("https://play.google.com/store/apps/details?id=" + identifier));
        }
    }

    /**
     * Open the review page for the app.
     *
     * @param identifier Bundle ID
     */
    public void openReviewPage(String identifier) {
        try {
            _activity.startActivity(intentForUrl("market://details?id=" + identifier));
        } catch (ActivityNotFoundException anfe) {
            // Google Play app not find, open web url
            _activity.startActivity(intentForUrl("https://play.google.com/store/apps/details?id=" + identifier));
        }
    }

    private Intent intentForUrl(String url) {
        Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        );

        // NO_HISTORY keeps the store page off the back stack. MULTIPLE_TASK together with the
        // document flag opens it as its own task each time.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK;


        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            // Same flag bit as NEW_DOCUMENT, under its pre-21 name.
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }

        intent.addFlags(flags);

        return intent;
    }

}
