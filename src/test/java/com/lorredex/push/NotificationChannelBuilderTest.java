/*
 * Checks how NotificationChannelBuilder picks channel ids. Building the same channel again keeps
 * its id, while changing the light colour gives a new id with a numeric suffix and deletes the old
 * channel from NotificationManager. It also checks that the sound string "null" yields a silent
 * channel while another channel keeps a sound.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelBuilderTest {

    @Test
    public void keepsTheIdUntilSoundOrLightChanges() {
        Application app = RuntimeEnvironment.getApplication();
        AdpPushClient.init(app, null);
        // A system notification sound is set so that channels built without setSound are expected
        // to end up with one, as the last assertion checks.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
                "content://media/internal/audio/media/7");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertEquals("news", new NotificationChannelBuilder("news", app).setChannelName("news").build().getId());
        NotificationChannel kept = new NotificationChannelBuilder("news", app).setChannelName("news").build();
        assertEquals("news", kept.getId());
        // Lights are expected to be off when no light colour is given.
        assertFalse(kept.shouldShowLights());

        NotificationChannel changed = new NotificationChannelBuilder("news", app).setChannelName("news")
                .setLightColor(0xff0000ff).build();
        assertEquals("news1", changed.getId());
        assertNull(manager.getNotificationChannel("news"));
        assertNotNull(manager.getNotificationChannel("news1"));

        NotificationChannel silent = new NotificationChannelBuilder("quiet", app).setChannelName("quiet")
                .setSound("null").build();
        assertNull(silent.getSound());
        assertNotNull(manager.getNotificationChannel("news1").getSound());
    }
}
