/*
 * Keeps the application context and the activity currently in front, so library code can reach
 * both without being handed them. start stores the context and registers the shared instance for
 * activity lifecycle events. A resume sets the current activity, and a pause clears it only when
 * the paused activity is still the current one.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Started with the game's Application: keeps its context and follows the activity in front.
 */
public class MRGService implements Application.ActivityLifecycleCallbacks {
    private static final MRGService service = new MRGService();
    /**
     * Null until start runs.
     */
    private static Context appContext;
    private Activity currentActivity;

    public static MRGService instance() {
        return service;
    }

    public static void start(Application application) {
        appContext = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(service);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Null while no activity is resumed; MRGSVKTest shows login failing with "No activity
     * attached" after the game activity pauses.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The guard keeps a newer activity current if an older one's pause arrives after it: A
        // resumes, B resumes, A pauses, and B stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
