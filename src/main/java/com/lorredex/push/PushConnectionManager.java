/*
 * Runs the MQTT side of PushService. connect opens a PushConnection to AdpPushClient's server URI
 * while the device is online. A successful connect sets a repeating KEEP_ALIVE alarm, and a
 * failure or lost connection swaps it for a one-shot RECONNECT alarm; both alarms are delivered to
 * PushService as service intents. The connection, the data cache and the screen flag are static
 * and shared by every manager instance. alarmManager must be set before any schedule or cancel
 * call, and stopConnection undoes the alarms, the connection and the screen receiver, then
 * persists the cache.
 */
package com.lorredex.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.common.eventbus.EventBus;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the MQTT connection of {@link PushService} to the push server that the host app gave
 * {@link AdpPushClient}, with AlarmManager alarms that send KEEP_ALIVE while connected and RECONNECT
 * after the connection is lost or fails.
 */
public class PushConnectionManager {

    static final String className = PushConnectionManager.class.getName();

    static final String KEEP_ALIVE_TOPIC = "keepalive";
    /**
     * Five minutes (300000 ms), used as both the first delay and the repeat period of the
     * keep-alive alarm.
     */
    static final long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000L;
    /**
     * 30000 ms before the single reconnect alarm fires.
     */
    static final long RECONNECT_DELAY = 30 * 1000L;

    private static PushConnectionManager instance;

    static final Set<String> dataCache = new HashSet<>();
    /**
     * Volatile because Paho callback threads and AsyncTask threads read it while the main thread
     * may replace it or clear it; stopConnection sets it to null.
     */
    static volatile PushConnection connection;
    private static volatile boolean screenOn = true;

    final Context context;
    WifiManager wifiManager;
    AlarmManager alarmManager;
    EventBus eventBus;
    WeakHandler<PushConnectionManager> weakHandler;
    NetworkConnectionIntentReceiver networkReceiver;
    ScreenStateReceiver screenStateReceiver;

    private PushConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * @return the manager of the app that the context belongs to
     */
    public static synchronized PushConnectionManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, as with a fresh Application in a new test, gets a new
        // manager, while the static connection stays shared.
        if (instance == null || instance.context != appContext) {
            instance = new PushConnectionManager(appContext);
        }
        return instance;
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    public void initialize() {
        eventBus = new EventBus(className);
        screenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public void start() {
        AdpLog.d(className, "Start connection manager");
        connect();
    }

    /**
     * Opens the connection unless it is open or opening; waits for the network when offline.
     */
    public void connect() {
        // Offline, this returns without scheduling anything; NetworkStateListener calls connect
        // again once a connectivity broadcast reports online.
        if (!NetworkUtils.isConnected(context)) {
            AdpLog.d(className, "We are not online, connect when the network is back");
            return;
        }
        if (connection == null) {
            connection = new PushConnection();
        }
        if (connection.isConnecting() || connection.isConnected()) {
            AdpLog.d(className, "Already connecting or connected");
            return;
        }
        connection.connect();
    }

    public void reconnect() {
        AdpLog.d(className, "Reconnect");
        if (connection != null) {
            // Tearing down first clears both the connecting and the connected state, so when
            // online the connect call opens a fresh client.
            connection.disconnectExistingClient();
        }
        connect();
    }

    /**
     * Cancels the alarms, closes the connection, unregisters the screen receiver and stores the cached data.
     */
    public void stopConnection() {
        AdpLog.d(className, "Stop connection");
        cancelKeepAlive();
        cancelReconnect();
        if (connection != null) {
            connection.disconnectExistingClient();
            connection = null;
        }
        if (screenStateReceiver != null) {
            try {
                context.unregisterReceiver(screenStateReceiver);
            } catch (IllegalArgumentException e) {
                AdpLog.w(className, "Screen receiver was not registered");
            }
            screenStateReceiver = null;
        }
        // A copy is stored so the preferences get their own set rather than the live static one;
        // apply writes it asynchronously.
        PreferencesHelper.getSharedPreferences(context).edit().putStringSet("dataCache", new HashSet<>(dataCache)).apply();
    }

    private PendingIntent servicePendingIntent(String action) {
        Intent intent = new Intent(context, PushService.class).setAction(action);
        // Request code 0 for both actions still gives two distinct PendingIntents because the
        // intents differ in action, and cancel builds an equal intent, so it matches the alarm
        // that was set with it.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    void scheduleKeepAlive() {
        cancelReconnect();
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
        // the alarm first fires at now plus 300000 ms and then every 300000 ms.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL,
                KEEP_ALIVE_INTERVAL, servicePendingIntent("KEEP_ALIVE"));
    }

    void scheduleReconnect() {
        cancelKeepAlive();
        // One-shot: if the next attempt fails too, onFailure schedules another, which gives a 30 s
        // retry cycle.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RECONNECT_DELAY,
                servicePendingIntent("RECONNECT"));
    }

    public void cancelKeepAlive() {
        alarmManager.cancel(servicePendingIntent("KEEP_ALIVE"));
    }

    public void cancelReconnect() {
        alarmManager.cancel(servicePendingIntent("RECONNECT"));
    }

    /**
     * A Handler on the main thread that holds its owner weakly.
     */
    public class WeakHandler<T> extends Handler {

        private final WeakReference<T> owner;

        public WeakHandler(T owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(owner);
        }
    }

    public class NetworkStateListener {

        /**
         * Going offline only cancels the keep-alive alarm and leaves the client as it is; the next
         * online broadcast calls connect, which reopens the connection if it is neither connecting
         * nor connected.
         */
        public void onNetworkStateChanged(boolean online) {
            if (online) {
                AdpLog.d(className, "Network is back, connect");
                connect();
            } else {
                AdpLog.d(className, "Network is lost");
                cancelKeepAlive();
            }
        }
    }

    public class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            AdpLog.d(className, "Screen on: " + screenOn);
        }
    }

    /**
     * The MQTT connection to the push server.
     */
    public class PushConnection implements MqttCallback {

        /**
         * Generated once per PushConnection, so every reconnect through the same object reuses the
         * id, and keep-alives carry it as payload.
         */
        private final String clientId = MqttAsyncClient.generateClientId();
        private volatile MqttAsyncClient client;
        /**
         * True from the start of connect until a connect callback, a thrown exception or
         * disconnectExistingClient clears it; the manager's connect reads it to skip overlapping
         * attempts.
         */
        private volatile boolean connecting;

        public boolean isConnecting() {
            return connecting;
        }

        public boolean isConnected() {
            MqttAsyncClient current = client;
            return current != null && current.isConnected();
        }

        void connect() {
            disconnectExistingClient();
            connecting = true;
            String serverUri = AdpPushClient.get().getServerUri();
            AdpLog.d(className, "Connecting to " + serverUri);
            try {
                client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
                client.setCallback(this);
                client.connect(new MqttConnectOptions(), null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        connecting = false;
                        AdpLog.i(className, "Connected to " + serverUri);
                        scheduleKeepAlive();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        connecting = false;
                        AdpLog.w(className, "Couldn't connect to " + serverUri + ": " + exception);
                        scheduleReconnect();
                    }
                });
            } catch (MqttException e) {
                connecting = false;
                AdpLog.e(className, "Couldn't connect to " + serverUri, e);
                scheduleReconnect();
            }
        }

        void sendKeepAlive() {
            try {
                client.publish(KEEP_ALIVE_TOPIC, clientId.getBytes(), 0, false);
                AdpLog.d(className, "Keepalive sent");
            } catch (MqttException e) {
                AdpLog.w(className, "Couldn't send keepalive: " + e);
            }
        }

        public void disconnectExistingClient() {
            connecting = false;
            MqttAsyncClient current = client;
            // The field is cleared before disconnecting, so isConnected turns false at once and no
            // other caller picks up the closing client.
            client = null;
            if (current == null) {
                return;
            }
            try {
                // Zero quiesce time and up to 1000 ms for the disconnect; a failure is only
                // logged, so close still runs.
                current.disconnectForcibly(0, 1000);
            } catch (MqttException e) {
                AdpLog.d(className, "Disconnect: " + e.getMessage());
            }
            try {
                current.close();
            } catch (MqttException e) {
                AdpLog.d(className, "Close: " + e.getMessage());
            }
            AdpLog.i(className, "Disconnected");
        }

        @Override
        public void connectionLost(Throwable cause) {
            AdpLog.w(className, "Connection lost: " + cause);
            // Switches from the keep-alive alarm to a reconnect in 30 s; the dead client stays in
            // place until the next connect replaces it.
            scheduleReconnect();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            AdpLog.d(className, "Message on " + topic);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    public class RestartTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            connect();
            return null;
        }
    }

    public class KeepAliveTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Read once into a local, so a concurrent stopConnection clearing the static field
            // cannot null it between the check and the send.
            PushConnection current = connection;
            if (current != null && current.isConnected()) {
                current.sendKeepAlive();
            }
            return null;
        }
    }
}
