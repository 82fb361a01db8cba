/*
 * After a device boot, restores local notifications saved by LocalPreferencesHelper. For each
 * stored entry it rebuilds the tap Intent and deletes the stored copy. If the fire time has
 * passed, it shows the notification at once. Otherwise it schedules it again at the stored
 * millisecond time through LocalNotificationHelper. Other broadcast actions are only logged.
 */
package com.calranor.orion.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class OrionNotificationOnBootBroadcastReceiver extends BroadcastReceiver {

    private static boolean debugLog = false;

    public static void enableDebug(Boolean isEnabled) {
        debugLog = isEnabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(debugLog, "OrionNotificationOnBootBroadcastReceiver.onReceive: " + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            List<Intent> intents = LocalPreferencesHelper.getNotifications(context);

            for(Intent storedIntent : intents) {

                Bundle bundle = storedIntent.getExtras();

                String notificationId = bundle.getString(LocalPreferencesHelper.notificationKeyId, "0");

                Intent startingIntent = (Intent)bundle.get(LocalPreferencesHelper.notificationKeyIntent);

                if (startingIntent == null) {
                    startingIntent = new Intent();
                }

                Intent intentToRestore = new Intent(startingIntent);

                // Removed before either branch runs, so an overdue notification shown below leaves
                // no stored record.
                LocalPreferencesHelper.clearNotification(context, notificationId);

                if (alarmOverdue(bundle)) {
                    Logger.logInfo(debugLog, "Notification expired: " + notificationId);
                    // Built the same way as in the alarm receiver: all stored extras plus launch
                    // flags, shown at once.
                    intentToRestore.putExtras(bundle);
                    intentToRestore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    LocalNotificationHelper.showNotification(context, intentToRestore,
                            bundle.getString(LocalPreferencesHelper.notificationKeyTitle, ""),
                            bundle.getString(LocalPreferencesHelper.notificationKeyContent, ""),
                            bundle.getString(LocalPreferencesHelper.notificationKeyId, "0"));

                } else {
                    Logger.logInfo(debugLog, "Rescheduling notification: " + notificationId);

                    // Only title, content, time and payload are passed on; the other stored extras
                    // are not copied onto intentToRestore in this branch.
                    LocalNotificationHelper.scheduleNotificationWithUnixTime(
                            context, intentToRestore,
                            bundle.getString(LocalPreferencesHelper.notificationKeyTitle, ""),
                            bundle.getString(LocalPreferencesHelper.notificationKeyContent, ""),
                            bundle.getLong(LocalPreferencesHelper.notificationKeyTime, System.currentTimeMillis()),
                            bundle.getString(LocalPreferencesHelper.notificationKeyLocalPayload, ""));
                }
            }
        }
    }

    /**
     * A missing time defaults to now, which counts as overdue, and an equal time is overdue too:
     * stored 5000 with now 5000 gives true.
     */
    private boolean alarmOverdue(Bundle bundle) {

        long currentTime = System.currentTimeMillis();
        long alarmFireTime = bundle.getLong(LocalPreferencesHelper.notificationKeyTime, currentTime);

        return currentTime >= alarmFireTime;
    }
}
