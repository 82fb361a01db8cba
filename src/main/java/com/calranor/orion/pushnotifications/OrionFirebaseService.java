/*
 * Firebase Cloud Messaging service that only logs. onMessageReceived prints the sender, the data
 * map and the notification body, and onNewToken prints the refreshed token, each gated by a static
 * debug flag set from OrionNotificationManager.enableDebug. Nothing is stored or forwarded, so the
 * manager's cached token is not updated here.
 */
package com.calranor.orion.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class OrionFirebaseService extends FirebaseMessagingService {

    private static boolean debugLog = false;

    public static void enableDebug(Boolean isEnabled) {
        debugLog = isEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo(debugLog, "OrionFirebaseService: onCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logInfo(debugLog, "OrionFirebaseService: onMessageReceived from " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // The data map is printed only when it has entries.
        if (data.size() > 0) {
            Logger.logInfo(debugLog, "OrionFirebaseService: Message data: " + data);
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification part, so the body is logged only when one
        // exists.
        if (notification != null) {
            Logger.logInfo(debugLog, "OrionFirebaseService: Message Notification Body: " + notification.getBody());
        }
    }

    @Override
    public void onNewToken(String newToken)
    {
        Logger.logInfo(debugLog, "Refreshed token: " + newToken);
    }
}
