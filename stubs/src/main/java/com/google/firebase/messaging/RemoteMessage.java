/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the extras of a delivered intent:
 * "from" is the sender, keys under "gcm.notification." make the notification, and every other
 * string is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String notificationPrefix = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "from" and notification keys are left out of the data here, while Firebase's
            // getData also drops its own reserved keys.
            if (value instanceof String && !key.equals("from") && !key.startsWith(notificationPrefix)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(notificationPrefix)) {
                return new Notification(bundle.getString(notificationPrefix + "body"));
            }
        }
        return null;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
