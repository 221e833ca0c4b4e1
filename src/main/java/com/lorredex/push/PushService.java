/*
 * Android service that hosts the push connection. onCreate sets up the shared
 * PushConnectionManager singleton and starts it. onStartCommand turns intent actions into connect,
 * restart, keep-alive, reconnect and disconnect operations on that manager. Other code sends those
 * actions through performAction. Low memory and task removal stop the connection and dismiss the
 * client, destruction only stops the connection, and the client's shouldBeSticky setting decides
 * whether the system restarts the service.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.util.Set;

public class PushService extends Service {

    private static final String className = PushService.class.getName();

    /**
     * Does nothing while the SDK is disabled. From Android O the system refuses service starts
     * from the background, so the intent is sent only while the client reports the app as
     * foreground; any exception from startService is logged and swallowed.
     */
    public static void performAction(Context context, String action) {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        Intent i = new Intent(context, PushService.class);
        i.setAction(action);
        AdpLog.d(className, "PushService action " + action);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!AdpPushClient.get().isForeground()) {
                    return;
                }
            }
            context.startService(i);
        } catch (Exception e) {
            AdpLog.w(className, "Couldn't start service in foreground (" + AdpPushClient.get().isForeground() + ") with action " + action);
            e.printStackTrace();
        }
    }

    /**
     * Tests whether this service is currently running.
     *
     * @param ctx the context
     * @return <code>true</code> if the service is running.<code>false</code> otherwise.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the limit on returned entries; a match is made on class name
        // alone.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AdpLog.d(className, "Creating Chabok PushService");
        PushConnectionManager connectionManager = PushConnectionManager.getInstance(this);
        connectionManager.initialize();
        connectionManager.wifiManager = (WifiManager) connectionManager.context.getSystemService(Context.WIFI_SERVICE);
        connectionManager.alarmManager = (AlarmManager) connectionManager.context.getSystemService(Context.ALARM_SERVICE);
        // Pending keep-alive and reconnect schedules are cancelled before the connection is
        // started again.
        connectionManager.cancelKeepAlive();
        connectionManager.cancelReconnect();

        // restore the data cached in the shared preferences
        Set<String> cachedData = PreferencesHelper.getSharedPreferences(connectionManager.context).getStringSet("dataCache", null);
        if (cachedData != null) {
            // Entries saved under the "dataCache" preference are merged into the static cache, so
            // they are available to the new connection.
            PushConnectionManager.dataCache.addAll(cachedData);
        }
        connectionManager.eventBus.register(connectionManager);
        connectionManager.weakHandler = connectionManager.new WeakHandler<>(connectionManager);
        // An existing network receiver is kept, so re-creation does not build a second one.
        if (connectionManager.networkReceiver == null) {
            connectionManager.networkReceiver = new NetworkConnectionIntentReceiver(connectionManager.context, connectionManager.new NetworkStateListener());
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // A new screen receiver is created on each onCreate for screen on and off broadcasts; if
        // registering on the application context throws, the service context is tried, and a
        // second failure only prints the stack trace.
        connectionManager.screenStateReceiver = connectionManager.new ScreenStateReceiver();
        if (connectionManager.context != null) {
            // register on the application context first, fall back to the plain context
            try {
                connectionManager.context.getApplicationContext().registerReceiver(connectionManager.screenStateReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    connectionManager.context.registerReceiver(connectionManager.screenStateReceiver, filter);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        // The connection is static and outlives a service instance; an existing one is kept with a
        // warning instead of being replaced.
        if (PushConnectionManager.connection == null) {
            PushConnectionManager.connection = connectionManager.new PushConnection();
        } else {
            AdpLog.w(PushConnectionManager.className, "Already have a connection? Is this service being created twice?");
        }
        connectionManager.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AdpLog.i(className, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onStartCommand " + flags + ", " + startId);
        // A null intent, which the system delivers when it restarts a sticky service, or a missing
        // action falls through to a plain connect().
        if (intent != null && intent.getAction() != null) {
            AdpLog.i(className, "PushService action " + intent.getAction()
                    + ", foreground:" + AdpPushClient.get().isForeground()
                    + ", screenOn:" + PushConnectionManager.isScreenOn());

            switch (intent.getAction()) {
                case "START":
                    PushConnectionManager.getInstance(this).connect();
                    break;
                case "RESTART": {
                    PushConnectionManager connectionManager = PushConnectionManager.getInstance(this);
                    // Restart runs only when the SDK is enabled, realtime mode is on and the
                    // device is online; a connected or connecting client is disconnected first,
                    // before the restart task begins.
                    if (!AdpPushClient.isDisabledSdk() && AdpPushClient.get().isEnabledRealtime()) {
                        if (!NetworkUtils.isConnected(connectionManager.context)) {
                            AdpLog.d(PushConnectionManager.className, "We are not online, Don't restart!");
                            break;
                        }
                        if (PushConnectionManager.connection != null
                                && (PushConnectionManager.connection.isConnecting() || PushConnectionManager.connection.isConnected())) {
                            AdpLog.w(PushConnectionManager.className, "Attempt to disconnect existing client first");
                            PushConnectionManager.connection.disconnectExistingClient();
                        }
                        AdpLog.d(PushConnectionManager.className, "Restart connection");
                        // RestartTask runs on the shared thread pool rather than the serial
                        // AsyncTask executor, so other queued tasks do not hold it up.
                        connectionManager.new RestartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    }
                    break;
                }
                case "KEEP_ALIVE": {
                    PushConnectionManager connectionManager = PushConnectionManager.getInstance(this);
                    // Keep-alives go out only while connected; otherwise the request is logged and
                    // dropped.
                    if (PushConnectionManager.connection.isConnected()) {
                        AdpLog.i(PushConnectionManager.className, "send keepalive");
                        connectionManager.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                        break;
                    }
                    AdpLog.w(PushConnectionManager.className, "Don't send keepalive, not connected.");
                    break;
                }
                case "RECONNECT":
                    PushConnectionManager.getInstance(this).reconnect();
                    break;
                case "DISCONNECT":
                    // Scheduled reconnects and keep-alives are cancelled first, then the client is
                    // disconnected if a connection object exists.
                    PushConnectionManager.getInstance(this).cancelReconnect();
                    PushConnectionManager.getInstance(this).cancelKeepAlive();
                    if (PushConnectionManager.connection != null) {
                        PushConnectionManager.connection.disconnectExistingClient();
                    }
                    break;
                case "BackgroundTimeExceeded":
                    PushConnectionManager.getInstance(this).stopConnection();
                    break;
                default:
                    AdpLog.w(className, "Unrecognized action " + intent.getAction());
                    break;
            }
        } else {
            AdpLog.i(className, "Start PushService with empty action");
            PushConnectionManager.getInstance(this).connect();
        }

        // START_STICKY has the system recreate the service after it is killed and call this method
        // again with a null intent; START_NOT_STICKY leaves it stopped.
        if (AdpPushClient.get().shouldBeSticky()) {
            AdpLog.d(className, "service is sticky");
            return START_STICKY;
        } else {
            AdpLog.d(className, "service is not sticky");
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AdpLog.w(className, "PushService removed: " + rootIntent.getAction() + rootIntent);
        PushConnectionManager.getInstance(this).stopConnection();
        AdpPushClient.get().dismiss();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        AdpLog.w(className, "push service low memory...");
        PushConnectionManager.getInstance(this).stopConnection();
        AdpPushClient.get().dismiss();

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        AdpLog.w(className, "push service trim memory " + level);
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        AdpLog.i(className, "destroying push service");
        // Only the connection is stopped here; unlike onTaskRemoved and onLowMemory, the client is
        // not dismissed.
        PushConnectionManager.getInstance(this).stopConnection();

        super.onDestroy();
    }
}
