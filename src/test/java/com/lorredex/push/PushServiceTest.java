/*
 * Drives PushService through its actions against an embedded Moquette broker. It asserts on what
 * the broker saw, on scheduled alarms, on the static connection and cache of
 * PushConnectionManager, and on registered receivers. setUp starts the broker and points
 * AdpPushClient at it; helpers build the service, send actions and wait for broker events, where a
 * null event means nothing happened within the timeout. Paho callbacks run on their own threads,
 * so tests wait on the event queue and on alarms rather than assuming the connection is ready when
 * startCommand returns.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * PushService against a Moquette broker on 127.0.0.1, which records the connects and publishes it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private static final int PORT = 18830;

    /**
     * Filled from broker threads and drained by the test thread, hence a blocking queue read with
     * a timed poll.
     */
    private final BlockingQueue<String> brokerEvents = new LinkedBlockingQueue<>();
    private Server broker;
    private Application app;
    private ShadowAlarmManager alarms;
    private ServiceController<PushService> service;

    @Before
    public void setUp() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(PORT));
        // Anonymous access lets the client connect with default MqttConnectOptions, and disabled
        // persistence leaves no broker state behind between tests.
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "events";
            }

            @Override
            public void onConnect(InterceptConnectMessage message) {
                brokerEvents.add("connect");
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                brokerEvents.add("publish " + message.getTopicName());
                super.onPublish(message);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        app = RuntimeEnvironment.getApplication();
        AdpPushClient.init(app, "tcp://127.0.0.1:" + PORT);
        // Clears the static flag, so every test starts with the SDK enabled whatever a previous
        // test set.
        AdpPushClient.setDisabledSdk(false);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service is expected to close the connection, and it runs before the
            // broker stops.
            service.destroy();
        }
        broker.stopServer();
    }

    private Intent intent(String action) {
        return new Intent(app, PushService.class).setAction(action);
    }

    private void send(String action) {
        service.withIntent(intent(action)).startCommand(0, 1);
    }

    private String nextBrokerEvent(long seconds) throws InterruptedException {
        return brokerEvents.poll(seconds, TimeUnit.SECONDS);
    }

    private void startConnected() throws InterruptedException {
        // START is expected to produce one broker connect within 10 s.
        service = Robolectric.buildService(PushService.class, intent("START")).create().startCommand(0, 1);
        assertEquals("connect", nextBrokerEvent(10));
        awaitConnected();
    }

    /** Waits until the client is connected and the keep-alive alarm is set. */
    private void awaitConnected() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s in all; the keep-alive alarm is set in the success
        // callback, so waiting only for isConnected could check the alarms too early.
        for (int i = 0; i < 200 && (alarms.getScheduledAlarms().isEmpty() || !PushConnectionManager.connection.isConnected()); i++) {
            Thread.sleep(50);
        }
        assertTrue(PushConnectionManager.connection.isConnected());
    }

    @Test
    public void performActionStartsTheServiceOnlyInTheForegroundWithTheSdkEnabled() {
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        PushService.performAction(app, "START");
        // getNextStartedService consumes the started intent, so each later null means that call
        // started nothing.
        assertEquals("START", shadowApp.getNextStartedService().getAction());

        AdpPushClient.setDisabledSdk(true);
        PushService.performAction(app, "START");
        assertNull(shadowApp.getNextStartedService());

        AdpPushClient.setDisabledSdk(false);
        // Stopping the only activity brings the started count to zero, so isForeground is false.
        activity.pause().stop();
        PushService.performAction(app, "START");
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void isRunningLooksForThePushServiceAmongTheRunningServices() {
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName(app, "com.example.OtherService");
        ActivityManager.RunningServiceInfo push = new ActivityManager.RunningServiceInfo();
        push.service = new ComponentName(app, PushService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        shadowOf(manager).setServices(Collections.singletonList(other));
        // Only the other service is listed, so isRunning must stay false until PushService's
        // component is added.
        assertFalse(PushService.isRunning(app));
        shadowOf(manager).setServices(Arrays.asList(other, push));
        assertTrue(PushService.isRunning(app));
    }

    @Test
    public void startConnectsToTheServerAndRestoresCachedData() throws Exception {
        // commit writes synchronously, so the set is stored before the service starts and restores
        // it.
        PreferencesHelper.getSharedPreferences(app).edit().putStringSet("dataCache", Collections.singleton("cached")).commit();
        startConnected();
        assertTrue(PushConnectionManager.dataCache.contains("cached"));
        // No second connect within a second: one START opens one connection.
        assertNull(nextBrokerEvent(1));
    }

    @Test
    public void keepAliveReachesTheServerOnlyWhenConnected() throws Exception {
        startConnected();
        send("KEEP_ALIVE");
        assertEquals("publish " + PushConnectionManager.KEEP_ALIVE_TOPIC, nextBrokerEvent(10));

        send("DISCONNECT");
        send("KEEP_ALIVE");
        // After DISCONNECT the keep-alive finds no connected client, so nothing is published.
        assertNull(nextBrokerEvent(1));
    }

    @Test
    public void restartAndReconnectOpenTheConnectionAgainButRestartNotWhenOffline() throws Exception {
        startConnected();
        send("RESTART");
        // RESTART and RECONNECT must each lead to a new broker connect; awaitConnected between
        // them keeps the next action from hitting a connection that is still opening.
        assertEquals("connect", nextBrokerEvent(10));
        awaitConnected();
        send("RECONNECT");
        assertEquals("connect", nextBrokerEvent(10));
        awaitConnected();

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("RESTART");
        assertNull(nextBrokerEvent(1));
        // Offline, RESTART opens nothing new, and the connection opened before stays up.
        assertTrue(PushConnectionManager.connection.isConnected());
    }

    @Test
    public void disconnectAndDestroyCloseTheConnectionAndCancelTheAlarms() throws Exception {
        startConnected();
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        send("DISCONNECT");
        assertFalse(PushConnectionManager.connection.isConnected());
        // DISCONNECT is expected to cancel the alarms as well as close the client.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        PushConnectionManager.dataCache.add("kept");
        service.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        assertNull(PushConnectionManager.connection);
        // The value added just before destroy is expected in the stored set, which shows that
        // destroy persists the cache.
        assertTrue(PreferencesHelper.getSharedPreferences(app).getStringSet("dataCache", null).contains("kept"));
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof PushConnectionManager.ScreenStateReceiver);
        }
    }

    @Test
    public void startCommandIsStickyWhenTheClientSaysSo() {
        service = Robolectric.buildService(PushService.class).create();
        // An unknown action still returns the sticky mode from AdpPushClient: sticky by default
        // and not sticky after setSticky(false).
        assertEquals(Service.START_STICKY, service.get().onStartCommand(intent("UNKNOWN"), 0, 1));
        AdpPushClient.get().setSticky(false);
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(intent("UNKNOWN"), 0, 2));
    }

    @Test
    public void tracksTheScreenAndConnectsWhenTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        // Started offline with no action, so nothing should reach the broker.
        service = Robolectric.buildService(PushService.class, new Intent(app, PushService.class)).create().startCommand(0, 1);
        assertNull(nextBrokerEvent(1));

        connectivity.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Robolectric delivers the broadcasts on the main looper, so idling it runs the
        // connectivity and screen receivers before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity broadcast reaching the network listener is what opens the connection
        // here.
        assertEquals("connect", nextBrokerEvent(10));
        assertFalse(PushConnectionManager.isScreenOn());
    }
}
