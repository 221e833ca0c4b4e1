/*
 * Manual run against a real MQTT server, with Robolectric's log routed to standard output. It
 * starts the service the way the host app would, waits for the connection, sends one keep-alive
 * and disconnects. It prints the connection state before and after the disconnect.
 */
package com.lorredex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host app (and, through Robolectric, Android) against the push server given by
 * -Dpush.server, printing the log. Surefire's default includes skip it: run it with -Dtest=PushExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AdpLog.setLogLevel(LogLevel.DEBUG);
        Application app = RuntimeEnvironment.getApplication();
        AdpPushClient.init(app, System.getProperty("push.server"));
        // A started activity makes isForeground true, which performAction needs before it starts
        // the service.
        Robolectric.buildActivity(Activity.class).setup();

        PushService.performAction(app, "START");
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        // Polls up to 100 times at 100 ms intervals, so it gives up after about 10 s.
        for (int i = 0; i < 100 && !PushConnectionManager.connection.isConnected(); i++) {
            Thread.sleep(100);
        }
        System.out.println("connected: " + PushConnectionManager.connection.isConnected());

        service.withIntent(new Intent(app, PushService.class).setAction("KEEP_ALIVE")).startCommand(0, 2);
        // The publish runs asynchronously, so this pause gives it time to reach the server before
        // the disconnect.
        Thread.sleep(1000);
        service.withIntent(new Intent(app, PushService.class).setAction("DISCONNECT")).startCommand(0, 3);
        System.out.println("connected: " + PushConnectionManager.connection.isConnected());
        service.destroy();
    }
}
