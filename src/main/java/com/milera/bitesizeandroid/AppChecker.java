package com.milera.bitesizeandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Tiny little class to check if app is installed
 */
public class AppChecker {

    private static final String LOG_TAG = "AppChecker";

    private Activity _activity;

    public AppChecker(Activity a) {
        _activity = a;
    }

    /**
     * Check if an app is installed based on the app id.
     *
     * @param inID App ID (Package ID)
     * @returns True, if app is installed, false otherwise.
     */
    public boolean IsAppInstalled(String inID) {
        PackageManager pm = _activity.getPackageManager();
        boolean installed = false;

        try {

            // Only the throw matters, and the returned info is discarded. An unknown or hidden
            // package throws NameNotFoundException and reads as not installed.
            pm.getPackageInfo(inID, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    public void LaunchApp(String inID) {
        PackageManager pm = _activity.getPackageManager();

        try {
            // Any failure, including a package with no launch intent, is swallowed: nothing starts
            // and the caller is not told.
            Intent i = pm.getLaunchIntentForPackage(inID);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            _activity.startActivity(i);
        }
        catch(Exception e){

        }
    }
}
