/*
 * Singleton link between native code and Android notifications. initialize must run first: it
 * caches the activity and application context used by the scheduling, cancelling and permission
 * calls. It also reports any notification payload on the launch Intent to native code through
 * OnMessageReceived. Tokens come from FirebaseMessaging asynchronously and are cached in a static
 * field. Local notifications go to LocalNotificationHelper with seconds turned into milliseconds,
 * and enableDebug passes the debug flag on to every helper class.
 */
package com.calranor.orion.pushnotifications;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class OrionNotificationManager {

    // Load the native PushNotifications library
    static {
        // Runs when the class is first initialized, so the native OnMessageReceived is bound
        // before any call to it.
        System.loadLibrary("PushNotifications");
    }

    private static final String TAG = "PushNotifications";

    /**
     * Created eagerly, and its constructor logs even when debug logging is off.
     */
    private static final OrionNotificationManager shared = new OrionNotificationManager();

    private static boolean debugLog = false;
    private static final String emptyToken = "";
    /**
     * null means no token has been fetched yet, and empty means a fetch failed; getToken treats
     * both alike.
     */
    private static String deviceToken = null;

    private static final String NotificationPayloadKey = "payload";
    /**
     * Launch-Intent extra read as the remote payload; a non-empty value marks the launch as coming
     * from a remote notification.
     */
    private static final String RemoteNotificationPayloadKey = "custom";

    /**
     * Set only in initialize; scheduling, cancelling and permission calls use these fields without
     * a null check.
     */
    private static Activity launchingActivity = null;
    private static Context launchingContext = null;

    //region Initialization

    // prevent direct access to constructors
    private OrionNotificationManager() {
        Logger.logInfo(true, "OrionNotificationManager()");
    }

    public static OrionNotificationManager getInstance() {
        return shared;
    }

    public static void enableDebug(boolean isEnabled) {

        debugLog = isEnabled;

        Logger.logInfo(isEnabled, "Debug logs for OrionNotificationManager are enabled");
        LocalPreferencesHelper.enableDebug(isEnabled);
        LocalNotificationHelper.enableDebug(isEnabled);
        OrionFirebaseService.enableDebug(isEnabled);
        OrionNotificationBroadcastReceiver.enableDebug(isEnabled);
        OrionNotificationOnBootBroadcastReceiver.enableDebug(isEnabled);
    }

    // stores the activity and reports a notification payload from its starting intent to native code
    public void initialize(Activity mainActivity, long messageReceivedPointer, long userData) {

        Logger.logInfo(debugLog, "initialize(Activity)");

        launchingContext = mainActivity.getApplicationContext();
        launchingActivity = mainActivity;

        if (launchingContext == null)
            Logger.logError(debugLog, "Initialization error: Context is not set!");

        Intent startingIntent = mainActivity.getIntent();

        Bundle bundle = startingIntent.getExtras();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Logger.logInfo(debugLog,"Key: " + key + " Value: " + value);
            }

            String remotePayload = bundle.getString(RemoteNotificationPayloadKey, "");
            String localPayload = bundle.getString(LocalPreferencesHelper.notificationKeyLocalPayload, "");
            boolean isRemote = !remotePayload.isEmpty();
            boolean isLocal = bundle.getBoolean(LocalPreferencesHelper.notificationKeyLocalFlag, false);
            String notificationType = (isLocal ? "LOCAL" : "REMOTE");
            // The local flag wins the choice of payload. With custom "abc", mx_local true and
            // mx_payload "xyz", the payload is "xyz" and the type is LOCAL, yet isRemote is still
            // passed as true.
            String payload = (isLocal ? localPayload : remotePayload);
            boolean isHandledNotification = isRemote || isLocal;

            Logger.logInfo(debugLog,
                    String.format("Orion PushNotifications. Is Local: %b (%s), IsRemote: %b (%s)", isLocal, localPayload, isRemote, remotePayload));

            if (isHandledNotification) {
                Logger.logInfo(debugLog,
                        String.format("Orion PushNotifications %s payload detected, calling back", notificationType));

                OnMessageReceived(messageReceivedPointer, userData, isRemote, payload);
            }

            // clearing payload to handle further activity restarts
            bundle.putString(RemoteNotificationPayloadKey, "");
            bundle.putBoolean(LocalPreferencesHelper.notificationKeyLocalFlag, false);
            bundle.putString(LocalPreferencesHelper.notificationKeyLocalPayload, "");
            // getExtras returns a copy, so the blanked values are merged back into the activity's
            // Intent, and a later initialize on it makes no callback.
            startingIntent.putExtras(bundle);
        }
    }
    //endregion

    //region Public API

    public void registerForRemoteNotifications() {
        Logger.logInfo(debugLog, "registerForRemoteNotifications");

        //ensure firebase auto initialization:
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        requestDeviceToken();
    }

    // Public API Reference: getToken
    public String getToken() {

        // Each call made while the token is missing starts another fetch and returns empty, so
        // callers poll until a token arrives.
        if (deviceToken == null || deviceToken.isEmpty()) {

            Logger.logWarninig(debugLog, "getToken: No Cached APN Token. Requesting FCM. Try again later.");

            requestDeviceToken();

            return emptyToken; //return empty token this time
        }

        Logger.logInfo(debugLog, "getToken: Token = " + deviceToken);
        return deviceToken;
    }

    public void setToken(String token) {
        Logger.logInfo(debugLog, "setToken: new token = " + token);
        deviceToken = token;
    }

    // Public API Reference: scheduleLocalNotificationWithSeconds
    // secondsFromNow - time interval for notification fire from now in seconds
    public int scheduleLocalNotificationWithSeconds(String title, String content, long secondsFromNow, String customPayload) {

        Logger.logInfo(debugLog, "scheduleLocalNotificationWithSeconds: " + secondsFromNow);
        // Example: now 1,000,500 ms and 60 seconds gives (1,000,500 + 60,000) / 1000 = 1060
        // seconds, with the leftover 500 ms dropped.
        return scheduleLocalNotificationWithUnixTime(title, content, (System.currentTimeMillis() + secondsFromNow * 1000) / 1000, customPayload);
    }

    // Public API Reference: scheduleLocalNotificationWithUnixTime
    // unixTimeToFireNotification - time UNIX timestamp in seconds to deliver local notification
    public int scheduleLocalNotificationWithUnixTime(String title, String content, long unixTimeToFireNotification, String customPayload) {

        Logger.logInfo(debugLog, "scheduleLocalNotificationWithUnixTime: " + unixTimeToFireNotification);

        // The target is the launching activity's class, so this needs initialize to have run or
        // launchingActivity is null.
        Intent intent = new Intent(launchingContext, launchingActivity.getClass());

        return LocalNotificationHelper.scheduleNotificationWithUnixTime(
                launchingContext, intent, title, content, unixTimeToFireNotification * 1000, customPayload);
    }

    public void clearAllScheduledNotifications() {
        Logger.logInfo(debugLog, "clearAllScheduledNotifications");
        LocalNotificationHelper.cancelAll(launchingContext);
    }

    public void clearScheduledNotification(int notificationId) {
        Logger.logInfo(debugLog, "clearScheduledNotification, nid: " + notificationId);
        LocalNotificationHelper.cancel(launchingContext, notificationId);
    }

    // request push notification permission - for API 33 and above only
    public void requestNotificationPermission() {

        Logger.logInfo(debugLog, "requestNotificationPermission: " + Build.VERSION.CODENAME + " API " + Build.VERSION.SDK_INT);
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Request code 0 is used, and
        // this class does not handle the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launchingActivity.requestPermissions(new String[] {
                    Manifest.permission.POST_NOTIFICATIONS,
            }, 0);
        }

        // Create the default notification channel
        LocalNotificationHelper.createDefaultChannel(launchingContext);
    }

    // check whether notifications are permitted
    public boolean checkNotificationPermission() {
        Logger.logInfo(debugLog, "checkNotificationPermission");
        return LocalNotificationHelper.checkPermissions(launchingContext);
    }

    //endregion

    //region Implementation helpers

    private void requestDeviceToken() {

        Logger.logInfo(debugLog, "Requesting FCM to get APN token");

        // The token arrives later in the listener, so deviceToken stays as it was until onComplete
        // runs.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            // Get new FCM registration token
                            deviceToken = task.getResult();
                            Logger.logInfo(debugLog, "FCM callback returns APN token: " + deviceToken);
                        } else {
                            Logger.logError(debugLog, "Fetching FCM registration APN token failed");

                            Exception exception = task.getException();
                            if (exception != null) {
                                exception.printStackTrace();
                            }

                            // Resetting to empty makes the next getToken start a new fetch.
                            deviceToken = emptyToken;
                        }
                    }
                });
    }

    /**
     * Implemented in the native library loaded in the static block.
     */
    public native void OnMessageReceived(long messageReceivedPointer, long userData, boolean isRemote, String payload);

    //endregion
}
