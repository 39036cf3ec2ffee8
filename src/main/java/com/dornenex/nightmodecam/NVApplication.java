/*
 * Keeps process-wide state for the other classes. It holds the application context for code with
 * no Activity at hand, such as FileManager reading its folder name, and a count of started
 * activities kept by lifecycle callbacks, which isAnyActivityVisible reads. It also initialises
 * the ImageLoader singleton that the viewer uses to show files.
 */
package com.dornenex.nightmodecam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Holds the application context, counts the started activities and sets up ImageLoader.
 */
public class NVApplication extends Application {
    /**
     * Action of the local broadcast that asks MainActivity to show an interstitial.
     */
    public static final String SHOW_AD = "com.dornenex.nightmodecam.SHOW_AD";

    /**
     * Null until onCreate runs, so getContext cannot be relied on before the Application is
     * created.
     */
    private static Context context;
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        startedActivities = 0;

        // Must run before any displayImage call; those happen only in activities, which start
        // after this.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // An activity counts as visible from onStart to onStop.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Paired with the decrement in onActivityStopped. When one activity opens another,
                // the new one starts before the old one stops, so the count briefly reads 2 and
                // never drops to 0 during the switch.
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isAnyActivityVisible() {
        return startedActivities > 0;
    }
}
