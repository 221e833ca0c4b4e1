/*
 * Checks the file output of AdpLog. With external storage mounted and the level at INFO, the INFO
 * message is expected in a file under .adp on external storage, named from the package and the
 * process id. The DEBUG message is expected to be left out of that file.
 */
package com.lorredex.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdpLogTest {

    @Test
    public void appendsMessagesAtOrAboveTheLevelToTheLogFile() throws Exception {
        // A null server URI is enough here; init is needed for packageName, which names the log
        // file.
        AdpPushClient.init(RuntimeEnvironment.getApplication(), null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdpLog.setLogLevel(LogLevel.INFO);

        AdpLog.i("AdpLogTest", "kept message");
        AdpLog.d("AdpLogTest", "dropped message");

        File file = new File(Environment.getExternalStorageDirectory(),
                ".adp/" + AdpPushClient.packageName + "_" + Process.myPid() + ".log");
        String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(log.contains("kept message"));
        assertFalse(log.contains("dropped message"));
    }
}
