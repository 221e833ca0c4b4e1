/*
 * Holds the app-wide push client. init stores the package name, builds the single instance around
 * the application context and the server URI, and registers a lifecycle tracker that counts
 * started activities. Other code reads the instance through get(), so init must run first;
 * PushConnectionManager takes the server URI from it when connecting. The static disabled flag and
 * the per-instance realtime and sticky switches are plain settings with no logic here.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The push client as the host app sees it: set up once with {@link #init(Context, String)}.
 */
public final class AdpPushClient {

    /**
     * Static and overwritten by every init, so it holds the package of the context passed most
     * recently.
     */
    public static String packageName;

    private static AdpPushClient instance;
    private static boolean disabledSdk;

    private final Context context;
    private final String serverUri;
    /**
     * Activities between onActivityStarted and onActivityStopped; for example, two started and one
     * stopped leaves 1, so isForeground is true.
     */
    private int startedActivities;
    private boolean enabledRealtime = true;
    private boolean sticky = true;

    private AdpPushClient(Context context, String serverUri) {
        this.context = context;
        this.serverUri = serverUri;
    }

    /**
     * Sets the client up for the app.
     *
     * @param context   any context of the app
     * @param serverUri the push server, e.g. tcp://host:1883
     */
    public static AdpPushClient init(Context context, String serverUri) {
        packageName = context.getPackageName();
        // The application context is kept so the instance outlives any activity that was passed
        // in, and the registration cast needs an Application.
        instance = new AdpPushClient(context.getApplicationContext(), serverUri);
        ((Application) instance.context).registerActivityLifecycleCallbacks(instance.new ForegroundTracker());
        // Each call replaces the instance and registers one more tracker; earlier trackers keep
        // counting for the instances they were created with.
        return instance;
    }

    public static AdpPushClient get() {
        return instance;
    }

    public static boolean isDisabledSdk() {
        return disabledSdk;
    }

    public static void setDisabledSdk(boolean disabledSdk) {
        AdpPushClient.disabledSdk = disabledSdk;
    }

    public String getServerUri() {
        return serverUri;
    }

    /**
     * @return <code>true</code> while an activity of the app is started
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    public boolean isEnabledRealtime() {
        return enabledRealtime;
    }

    public void setEnabledRealtime(boolean enabledRealtime) {
        this.enabledRealtime = enabledRealtime;
    }

    public boolean shouldBeSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * Stops the push service.
     */
    public void dismiss() {
        context.stopService(new Intent(context, PushService.class));
    }

    private class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
