/*
 * Fires a scheduled local notification when its broadcast arrives. It takes the tap Intent stored
 * in the extras, or an empty Intent when there is none, copies it and adds all broadcast extras.
 * It then passes the result, with title, content and id, to
 * LocalNotificationHelper.showNotification. Afterwards it deletes the saved copy through
 * LocalPreferencesHelper, so the boot receiver will not restore it. Broadcasts without extras are
 * ignored.
 */
package com.calranor.orion.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class OrionNotificationBroadcastReceiver extends BroadcastReceiver {

    private static boolean debugLog = false;

    public static void enableDebug(Boolean isEnabled) {
        debugLog = isEnabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {

            Logger.logInfo(debugLog, "OrionNotificationBroadcastReceiver.onReceive");

            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Logger.logInfo(debugLog,"Key: " + key + " Value: " + value);
            }

            Intent startingIntent = (Intent)extras.get(LocalPreferencesHelper.notificationKeyIntent);

            if (startingIntent == null)
                startingIntent = new Intent();

            // Working on a copy leaves the Intent inside the extras unchanged. NEW_TASK lets the
            // activity start from outside an activity context, and CLEAR_TASK replaces any
            // existing task.
            intent = new Intent(startingIntent);
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // A missing id defaults to "0" here and in the clear call below, so the shown and
            // cleared ids always match.
            LocalNotificationHelper.showNotification(context, intent,
                    extras.getString(LocalPreferencesHelper.notificationKeyTitle, ""),
                    extras.getString(LocalPreferencesHelper.notificationKeyContent, ""),
                    extras.getString(LocalPreferencesHelper.notificationKeyId, "0"));

            //clear notification from sticky preferences
            LocalPreferencesHelper.clearNotification(context,
                    extras.getString(LocalPreferencesHelper.notificationKeyId,"0"));
        }
    }

}
