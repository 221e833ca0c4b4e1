/*
 * Routes the SDK's log messages to the platform log and, while external storage is mounted, also
 * appends them with a timestamp and class name to a per-process file in the .adp folder of
 * external storage. Each level method checks the configured threshold first, so a filtered message
 * reaches neither destination. addRecordToLog re-reads the storage state on every call and stores
 * it in static fields shared by the class.
 */
package com.lorredex.push;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.FileHandler;

/**
 * Logging adapter that publishes logs using android.util.Log and appends them to a file
 * in the ".adp" folder of the external storage when the storage is mounted.
 *
 * @see android.util.Log
 */
public class AdpLog {

    public static final String TAG = AdpLog.class.getName();

    public static FileHandler logger = null;

    private static final String processId = String.valueOf(android.os.Process.myPid());
    /**
     * Built once at class load from AdpPushClient.packageName and this process's id, so each
     * process writes its own file; a null package name at that moment becomes the text "null" in
     * the name.
     */
    private static String logFileBaseName = AdpPushClient.packageName + "_" + processId;

    static String storageState = Environment.getExternalStorageState();

    /**
     * Threshold used by every level method: a message is emitted only when this level's
     * androidLogLevel is at or below the method's platform level.
     */
    private static LogLevel logLevel = LogLevel.INFO;

    public static void setLogLevel(LogLevel logLevel) {
        AdpLog.logLevel = logLevel;
    }

    public static boolean isLoggable(String tag, int level) {
        return true;
    }

    public static void d(String className, String message) {
        // Example: if the threshold maps to Log.INFO (4), this test is 4 <= 3, which is false, so
        // debug output is dropped; e() passes because 4 <= 6.
        if (logLevel.androidLogLevel <= Log.DEBUG) {
            Log.d(className, "(CHABOK): " + message);
            addRecordToLog(className, "(CHABOK): " + message);
        }
    }

    public static void i(String className, String message) {
        if (logLevel.androidLogLevel <= Log.INFO) {
            Log.i(className, message);
            addRecordToLog(className, "(CHABOK): " + message);
        }
    }

    public static void v(String className, String message) {
        if (logLevel.androidLogLevel <= Log.VERBOSE) {
            Log.v(className, message);
            addRecordToLog(className, "(CHABOK): " + message);
        }
    }

    public static void w(String className, String message) {
        if (logLevel.androidLogLevel <= Log.WARN) {
            Log.w(className, "(CHABOK): " + message);
            addRecordToLog(className, message);
        }
    }

    public static void e(String className, String message) {
        if (logLevel.androidLogLevel <= Log.ERROR) {
            Log.e(className, "(CHABOK): " + message);
            addRecordToLog(className, "ERROR " + message);
        }
    }

    public static void e(String className, String message, Throwable throwable) {
        if (logLevel.androidLogLevel <= Log.ERROR) {
            Log.e(className, "(CHABOK): " + message, throwable);
            addRecordToLog(className, "ERROR " + message);
        }
    }

    static boolean canRead = false;
    static boolean canWrite = false;

    public static void addRecordToLog(String className, String message) {
        storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            //We can read and write the media
            canWrite = true;
            canRead = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            //We can only read the media
            canRead = true;
            canWrite = false;
        } else {
            //Something else is wrong. It may be one of many other states, but all we need
            //to know is we can neither read nor write
            canWrite = false;
            canRead = false;
        }

        // The folder and file are touched only while storage is fully mounted; a read-only or
        // absent medium skips the write entirely.
        File folder = new File(Environment.getExternalStorageDirectory() + "/.adp");
        // have the object build the directory structure, if needed.

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File generalLogFile = new File(Environment.getExternalStorageDirectory() + "/.adp/" + logFileBaseName + ".log");

            if (!generalLogFile.exists()) {
                try {
                    // A failed create is ignored; the FileWriter below opens the file itself, and
                    // failures there are swallowed too, so logging never throws to the caller.
                    generalLogFile.createNewFile();
                } catch (IOException ignored) {
                }
            }

            // Append mode keeps earlier records, and try-with-resources closes the writer after
            // each record, so every call reopens the file.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(generalLogFile, true))) {
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                buf.write(dateFormat.format(new Date()) + " [" + className + "]: " + message + "\r\n");
                buf.newLine();
                buf.flush();
            } catch (Exception ignored) {
            }
        }
    }
}
