/*
 * Keeps a reference to the activity currently in the foreground. onCreate registers one lifecycle
 * callback object. That object sets currentActivity when an activity starts or resumes and sets it
 * to null when an activity pauses; every other lifecycle event is ignored.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTrackingApp extends Application {

    /**
     * Null before the first activity starts, and again between a pause and the next start or
     * resume, so readers must check for null.
     */
    public Activity currentActivity = null;

    public Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            currentActivity = null;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens once per process start, so every activity's lifecycle reaches the
        // callbacks above.
        registerActivityLifecycleCallbacks(activityCallbacks);
    }

}
