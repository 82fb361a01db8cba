/*
 * Writes to the Android log under the "PushNotifications" tag. Info and warning lines appear only
 * when their debug flag is true, and errors are logged whatever the flag.
 */
package com.calranor.orion.pushnotifications;

import android.util.Log;

public class Logger {

    public static final String TAG = "PushNotifications";

    public static void logInfo(boolean debug, String text) {
        if(debug) {
            Log.i(TAG, text);
        }
    }

    public static void logWarninig(boolean debug, String text) {
        if(debug) {
            Log.w(TAG, text);
        }
    }

    public static void logError(boolean debug, String text) {
        Log.e(TAG, text);
    }
}
