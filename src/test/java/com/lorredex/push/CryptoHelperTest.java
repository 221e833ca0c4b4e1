/*
 * Checks CryptoHelper against the device id. Without ANDROID_ID set, encrypt is expected to return
 * its input unchanged. Once an id is set, the result must differ and decrypt must give the
 * original back, while decrypt passes text that was never encrypted through unchanged.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void encryptsWithTheDeviceIdAndGivesTheValueBackOnFailure() {
        Application app = RuntimeEnvironment.getApplication();
        AdpPushClient.init(app, null);
        assertEquals("secret", CryptoHelper.encrypt(app, "secret"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        String encrypted = CryptoHelper.encrypt(app, "secret");
        assertNotEquals("secret", encrypted);
        assertEquals("secret", CryptoHelper.decrypt(app, encrypted));
        assertEquals("plain", CryptoHelper.decrypt(app, "plain"));
    }
}
